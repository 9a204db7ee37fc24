/*
 * Keeps one ad registry per owner screen in a static map, keyed by the uid that an
 * AlradexBaseActivity or AlradexBaseFragment reports. setActivity creates or reuses the registry
 * for an activity, find looks it up by activity, fragment or raw uid, and unsetActivity removes it
 * and destroys its ads. Each registry holds ad objects of any type and passes resume, pause and
 * destroy on to those that are RewardedVideoAd, using the context it was built with.
 */
package com.alradex.android.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alradex.android.AlradexLog;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.AlradexBaseFragment;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdManager {
    private final Context appContext;
    /**
     * Every static accessor synchronizes on this map itself, so registration, removal and lookup
     * from different threads see a consistent map.
     */
    private static final Map<String, AdManager> managersByUid = new HashMap<>();

    public static AdManager setActivity(@NonNull AlradexBaseActivity activity) {
        AdManager adManager;

        synchronized (managersByUid) {
            String uid = activity.getUid();

            // A second setActivity call with the same uid returns the first manager, which keeps
            // the first activity as its context.
            if (managersByUid.containsKey(uid)) {
                adManager = managersByUid.get(uid);
            } else {
                adManager = new AdManager(activity, uid);
                managersByUid.put(uid, adManager);
            }
        }

        return adManager;
    }

    public static AdManager unsetActivity(@NonNull AlradexBaseActivity activity) {
        AdManager adManager;

        synchronized (managersByUid) {
            // The entry is removed before its ads are destroyed, so a concurrent find no longer
            // returns a manager that is being torn down.
            adManager = managersByUid.remove(activity.getUid());
        }

        if (adManager != null) {
            adManager.onDestroy();
        }

        return adManager;
    }

    public static AdManager find(@NonNull AlradexBaseActivity activity) {
        return find(activity.getUid());
    }

    public static AdManager find(@NonNull AlradexBaseFragment fragment) {
        return find(fragment.getUid());
    }

    public static AdManager find(@NonNull String uid) {
        AdManager adManager = null;

        // A null or empty uid returns null without touching the map.
        if (!TextUtils.isEmpty(uid)) {
            synchronized (managersByUid) {
                adManager = managersByUid.get(uid);
            }
        }

        return adManager;
    }

    private final String ownerUid;
    private final List<Object> ads;

    private AdManager(@NonNull Context context, @NonNull String ownerUid) {
        this.appContext = context;
        this.ownerUid = ownerUid;
        this.ads = new ArrayList<>();
    }

    @NonNull
    public String getOwnerUid() {
        return ownerUid;
    }

    public Object put(@NonNull Object ad) {
        if (AlradexLog.DEBUG) AlradexLog.d("put %s", ad);
        // Returns the boxed result of List.add, so the caller gets Boolean.TRUE rather than the
        // ad. Duplicates are stored again.
        return ads.add(ad);
    }

    public Object remove(Object ad) {
        Boolean removed = null;

        // Returns null rather than false when the ad was never put. With duplicates, only the
        // first occurrence is removed.
        if (ads.contains(ad)) {
            removed = ads.remove(ad);

            if (AlradexLog.DEBUG) AlradexLog.d("removed %s", removed);
        } else {
            if (AlradexLog.DEBUG) AlradexLog.d("no ad managed (%s).", ad);
        }

        return removed;
    }

    public void onResume() {
        for (Object ad : ads) {
            // Ads of any other type stay in the list but get no lifecycle call.
            if (ad instanceof RewardedVideoAd) {
                ((RewardedVideoAd)ad).resume(appContext);
            }
        }

        if (AlradexLog.DEBUG) AlradexLog.d("<Ads len=%d>", ads.size());
    }

    public void onPause() {
        for (Object ad : ads) {
            if (ad instanceof RewardedVideoAd) {
                ((RewardedVideoAd)ad).pause(appContext);
            }
        }

        if (AlradexLog.DEBUG) AlradexLog.d("<Ads len=%d>", ads.size());
    }

    public void onDestroy() {
        for (Object ad : ads) {
            if (ad instanceof RewardedVideoAd) {
                ((RewardedVideoAd)ad).destroy(appContext);
            }
        }

        // Cleared after destroying, so the same manager can be reused with an empty list.
        ads.clear();

        if (AlradexLog.DEBUG) AlradexLog.d("<Ads len=%d>", ads.size());
    }

    @Override
    public String toString() {
        return getClass().getName()
            + " <mOwnerUid=" + ownerUid + ", mAds=" + ads + ">";
    }
}
