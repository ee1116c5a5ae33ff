package co.ronash.pushe.storage.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for Pushe's CacheStore (co.ronash.pushe), which Maven Central does not serve. Written
 * for this project from its caller, the first commit's JobCreatorImpl: Pushe's key/value store,
 * kept in SharedPreferences.
 */
public class CacheStore {

    private static CacheStore instance;

    public final SharedPreferences data;

    private CacheStore(Context context) {
        data = context.getSharedPreferences("pushe_cache", Context.MODE_PRIVATE);
    }

    public static synchronized CacheStore getInstance(Context context) {
        if (instance == null) {
            instance = new CacheStore(context.getApplicationContext());
        }
        return instance;
    }

    public int getInt(String key, int defaultValue) {
        return data.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        data.edit().putInt(key, value).apply();
    }
}
