// A stand-in for SharedPrefsCookiePersistor (PersistentCookieJar library), written for this
// project: keeps the unexpired cookies in a SharedPreferences file, one entry per cookie.
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SharedPrefsCookiePersistor {

    private final SharedPreferences prefs;

    public SharedPrefsCookiePersistor(Context context) {
        prefs = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    /** The stored cookies that have not expired. */
    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // The key starts with the URL the cookie was set for, which parse needs back.
            HttpUrl url = HttpUrl.parse(entry.getKey().substring(0, entry.getKey().indexOf('|')));
            Cookie cookie = url == null ? null : Cookie.parse(url, String.valueOf(entry.getValue()));
            if (cookie != null && cookie.expiresAt() >= System.currentTimeMillis()) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : cookies) {
            if (cookie.expiresAt() < System.currentTimeMillis()) {
                editor.remove(SetCookieCache.keyOf(cookie));
            } else {
                editor.putString(SetCookieCache.keyOf(cookie), cookie.toString());
            }
        }
        editor.commit();
    }

    public void remove(Cookie cookie) {
        prefs.edit().remove(SetCookieCache.keyOf(cookie)).commit();
    }

    public void clear() {
        prefs.edit().clear().commit();
    }
}
