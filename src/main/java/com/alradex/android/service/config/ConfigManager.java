/*
 * Process-wide holder of the last fetched Config. init starts one asynchronous fetch, and only a
 * 200 result with a non-null Config replaces the stored value. getConfig returns null before that
 * happens, after a failed fetch with nothing stored, or after clearConfig.
 */
package com.alradex.android.service.config;

import android.content.Context;
import android.support.annotation.NonNull;

import com.alradex.android.AlradexLog;

public class ConfigManager {

    private static ConfigManager instance;
    /**
     * Static, so every caller sees the same Config.
     */
    private static Config config;

    public static void init(@NonNull Context context) {
        // Passes an empty user agent string to the request builder.
        ConfigHelper.get(context, "", new ConfigHelper.ConfigCallback() {
            @Override
            public void onResult(int code, String message, Config result) {
                if (AlradexLog.DEBUG) {
                    AlradexLog.d("status: %s, message: %s, config: %s", code, message, result);
                }
                if (code == 200 && result != null) {
                    ConfigManager.getInstance().updateConfig(result);
                }
            }
        });
    }

    /**
     * Lazy creation is synchronized, but the config accessors are not.
     */
    public synchronized static ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    private ConfigManager() {
        // do nothing
    }

    public final void updateConfig(@NonNull Config config) {
        ConfigManager.config = config;
    }

    public final void clearConfig() {
        ConfigManager.config = null;
    }

    public final Config getConfig() {
        return config;
    }

}
