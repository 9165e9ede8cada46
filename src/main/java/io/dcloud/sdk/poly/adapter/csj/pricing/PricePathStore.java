/*
 * Keeps one JSON string per cache key in a private SharedPreferences file, behind a lazily created
 * process-wide singleton. init must succeed before getAll, save or remove are called, because
 * those use prefs without a null check. A later init with a null context keeps the preferences
 * already opened. getAll copies only String values into a new map, and save and remove write
 * through apply, which returns before the disk write ends.
 */
package io.dcloud.sdk.poly.adapter.csj.pricing;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the learned price paths across launches: one JSON string per cache key in the app's
 * SharedPreferences.
 */
final class PricePathStore {
    private static final String PREFS_NAME = "gm_price_paths";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance to another thread.
     */
    private static volatile PricePathStore instance;

    private volatile SharedPreferences prefs;

    private PricePathStore() {
    }

    public static PricePathStore getInstance() {
        if (instance == null) {
            synchronized (PricePathStore.class) {
                if (instance == null) {
                    instance = new PricePathStore();
                }
            }
        }
        return instance;
    }

    /**
     * Opens the app's preferences; false while no context has given them.
     */
    public boolean init(Context context) {
        if (context != null) {
            prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        return prefs != null;
    }

    public Map<String, String> getAll() {
        Map<String, String> all = new HashMap<>();
        // Entries stored under another value type are skipped rather than failing the cast.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                all.put(entry.getKey(), (String) entry.getValue());
            }
        }
        return all;
    }

    public void save(String key, String json) {
        prefs.edit().putString(key, json).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
