/*
 * The module's own ContentProvider at Prefs.AUTHORITY. RemoteSettings in the hooked app reaches it
 * through ContentResolver.call; each method is answered through the Prefs helpers on this
 * provider's context. Toggles never set read as on. The table methods serve nothing.
 */
package io.github.bellavio.fuckxiaobudianad;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * The provider holds no table: only call carries data, and the query, insert, update and delete
 * methods return null or 0.
 */
public class SettingsProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The Prefs helpers act on the provider's own context, so every hooked process that calls
        // in reads and writes the same stored toggles and counts.
        Context context = getContext();
        Bundle out = new Bundle();
        switch (method) {
            case "config":
                for (String key : Prefs.TOGGLE_KEYS) {
                    // Every key of Prefs.TOGGLE_KEYS is put, so the caller gets a full set of
                    // switches keyed by name.
                    out.putBoolean(key, Prefs.toggle(context, key, true));
                }
                return out;
            case "set":
                // arg names the toggle. Bundle.getBoolean gives false for a missing key, so a
                // "set" without "value" turns the toggle off.
                Prefs.setToggle(context, arg, extras.getBoolean("value"));
                return out;
            case "inc":
                // arg names the category. A Bundle without "count" passes 0L.
                Prefs.add(context, arg, extras.getLong("count"));
                return out;
            case "stats":
                // The answer is keyed by name: KEY_TOTAL, then each category, then KEY_LAST_SEEN.
                // The caller reads them back by those keys.
                out.putLong(Prefs.KEY_TOTAL, Prefs.total(context));
                for (String category : Prefs.CATEGORIES) {
                    out.putLong(category, Prefs.category(context, category));
                }
                out.putLong(Prefs.KEY_LAST_SEEN, Prefs.sp(context).getLong(Prefs.KEY_LAST_SEEN, 0L));
                return out;
            case "ping":
                // The time of this answer is stored so a later "stats" can report when the module
                // last answered; 0 there means it never did.
                long now = System.currentTimeMillis();
                Prefs.sp(context).edit().putLong(Prefs.KEY_LAST_SEEN, now).apply();
                out.putLong(Prefs.KEY_LAST_SEEN, now);
                return out;
            case "reset":
                Prefs.reset(context);
                return out;
            default:
                // An unknown method gets null rather than an empty Bundle, so the caller can tell
                // it apart from a known method that returns nothing.
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
