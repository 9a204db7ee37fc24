/*
 * Replaces two device services for every test so that they neither fail nor stall: media sources
 * that no test described get default playback info, and the geocoder always returns empty lists,
 * so callers go on to their web look-up.
 */
package com.mimefen.dreamrichsecondlife;

import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** How the device's media player and geocoder answer in every test (robolectric.properties names them). */
public final class DeviceShadows {
    private DeviceShadows() {}

    /** A source no test described plays as one second of sound, as a stream would, instead of failing. */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        @Override
        public void doSetDataSource(DataSource dataSource) {
            // Only unregistered sources get the default, so info a test registered itself is kept;
            // MediaInfo(1000, 0) is 1000 ms of duration with no preparation delay.
            if (getMediaInfo(dataSource) == null) {
                addMediaInfo(dataSource, new MediaInfo(1000, 0));
            }
            super.doSetDataSource(dataSource);
        }
    }

    /**
     * The platform geocoder finds nothing, as on a device without a geocoding service, so look-ups
     * go on to the web service (the stand-in server). Robolectric's own one leaves a look-up by
     * name waiting 15 s for a service.
     */
    @Implements(Geocoder.class)
    public static class NoGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // An empty list, not null, is what a device without results returns, so callers see no
            // match and carry on.
            return new ArrayList<>();
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            return new ArrayList<>();
        }
    }
}
