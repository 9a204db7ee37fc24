/*
 * Records named user events and posts them to the server's access log endpoint. sendEvent runs on
 * the AsyncTask thread pool and appends an AccessLogEntry to the static pending list under LOCK.
 * flushEvents then turns every pending entry into one StatisticsPayload, clears the list and
 * queues a JSON POST with NetworkManager. LOCK guards the pending list across these threads.
 */
package com.alradex.android.statistics;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alradex.android.AlradexLog;
import com.alradex.android.auth.AuthInfo;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.constants.NetworkConstants;
import com.alradex.android.net.JsonNetworkRequest;
import com.alradex.android.net.NetworkManager;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.NetworkRequestInfo;
import com.alradex.android.util.Utils;
import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsUtils {

    private static final String QUEUED_FILE_NAME = "statistics.queued";
    private static final Object LOCK = new Object();
    private static Map<String, Object> queuedData = new HashMap<>();
    private static final List<AccessLogEntry> events = new ArrayList<>();

    public static void sendEvent(@NonNull final Context context, @NonNull final String event) {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object[] params) {
                synchronized (LOCK) {
                    events.add(new AccessLogEntry.AccessLogEntryBuilder(context, event).toEntry());
                }

                // Called outside the first synchronized block, so when two events arrive close
                // together the first flush may send both entries and the second then sends a
                // payload with an empty events list.
                flushEvents(context);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Overwrites the app-private file with the JSON of queuedData; an IOException is only logged.
     */
    private static void saveQueuedData(@NonNull Context context) {
        try {
            FileOutputStream fos = context.openFileOutput(QUEUED_FILE_NAME, Context.MODE_PRIVATE);
            fos.write(new Gson().toJson(queuedData).getBytes());
            fos.close();
        } catch (IOException e) {
            AlradexLog.e(e, "failed to store queued statistics.");
        }
    }

    private static void flushEvents(@NonNull Context context) {
        synchronized (LOCK) {
            StatisticsPayload payload = new StatisticsPayload.StatisticsPayloadBuilder(context)
                    .addEvents(events)
                    .toPayload();

            // Clearing is allowed here because the builder copied the entries into its own list;
            // cleared entries are not kept even if no request is made below.
            events.clear();

            if (AlradexLog.DEBUG) {
                AlradexLog.d("%s", new Gson().toJson(payload));
            }

            NetworkRequest<JSONObject> request = createAccessLogRequest(context, new Gson().toJson(payload), null);

            // A null request means the payload JSON could not be parsed into a JSONObject, and
            // then nothing is queued.
            if (request != null) {
                NetworkManager.getInstance(context).add(request);
            }
        }
    }

    private static NetworkRequest<JSONObject> createAccessLogRequest(@NonNull Context context, String json, @Nullable NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        String url = Utils.getBaseUrl(context);
        NetworkRequestInfo requestInfo = new NetworkRequestInfo(context, NetworkConstants.Http.Method.POST, url + "/dashboard/user_access_log", null, null);
        requestInfo.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);
        requestInfo.setAuthToken(resolveAuthToken(context));

        JsonNetworkRequest result = null;
        try {
            result = new JsonNetworkRequest(context, new JSONObject(json), requestInfo);

            if (listener != null) {
                result.addListener(listener);
            }
        } catch (JSONException e) {}

        return result;
    }

    /**
     * Uses the access token of the current AuthManager session when there is one and it is
     * non-empty; otherwise it falls back to Utils.getToken.
     */
    private static String resolveAuthToken(@NonNull Context context) {
        String authToken = null;
        AuthInfo authInfo = AuthManager.getInstance().getAuth();
        if (authInfo != null) {
            authToken = authInfo.getAccessToken();
        }

        if (TextUtils.isEmpty(authToken)) {
            authToken = Utils.getToken(context);
        }
        return authToken;
    }
}
