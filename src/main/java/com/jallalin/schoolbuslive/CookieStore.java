/*
 * Saves the "sessionid" and "csrftoken" cookies of the process-wide CookieManager into
 * SharedPreferences and puts them back later. saveCookies walks every URI in the store and writes
 * each matching cookie field by field, under keys prefixed with the cookie's name. restoreCookies
 * rebuilds a cookie from those keys and adds it under its saved URI, but only when no cookie of
 * that name is already present. Both methods expect CookieHandler's default to have been set to a
 * CookieManager before they run.
 */
package com.jallalin.schoolbuslive;

import android.content.SharedPreferences;
import android.os.Build;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

public class CookieStore {
	// Restore each saved cookie that the cookie store does not hold yet
	public static void restoreCookies(SharedPreferences preferences) {
		String cookieName;
		String cookieUri;
		HttpCookie cookie;
		URI uri;
		CookieManager cm = (CookieManager) CookieHandler.getDefault();
		// The scan checks names only, across all URIs, so a cookie of that name for any domain
		// counts as present.
		List<HttpCookie> cl = cm.getCookieStore().getCookies();
		boolean sessionCookieExists = false;
		boolean csrfCookieExists = false;
		
		for (int i = 0; i < cl.size(); ++i) {
			if (cl.get(i).getName().equals("sessionid"))
				sessionCookieExists = true;
			else
			if (cl.get(i).getName().equals("csrftoken"))
				csrfCookieExists = true;
		}

		// Each cookie is restored in its own try block. If nothing was saved, the URI string is
		// null and new URI throws, and that failure leaves the other cookie's attempt untouched.
		if (sessionCookieExists == false) {
			try {
				cookieName = "sessionid";
				cookie = readCookie(preferences, cookieName);
				cookieUri = readCookieUri(preferences, cookieName);
				uri = new URI(cookieUri);
				cm.getCookieStore().add(uri, cookie);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (csrfCookieExists == false) {
			try {
				cookieName = "csrftoken";
				cookie = readCookie(preferences, cookieName);
				cookieUri = readCookieUri(preferences, cookieName);
				uri = new URI(cookieUri);
				cm.getCookieStore().add(uri, cookie);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads the keys that writeCookie writes. A missing key gives null for strings, 0 for max age
	 * and version, and false for the flags.
	 */
	private static HttpCookie readCookie(SharedPreferences preferences, String cookieName) {
		HttpCookie cookie;

		cookie = new HttpCookie(cookieName, null);
		cookie.setComment(preferences.getString(cookieName + "_comment", null));
		cookie.setCommentURL(preferences.getString(cookieName + "_comment_url", null));
		cookie.setDomain(preferences.getString(cookieName + "_domain", null));
		cookie.setPath(preferences.getString(cookieName + "_path", null));
		cookie.setPortlist(preferences.getString(cookieName + "_port_list", null));
		cookie.setValue(preferences.getString(cookieName + "_value", null));
		cookie.setMaxAge(preferences.getLong(cookieName + "_max_age", 0));
		cookie.setVersion(preferences.getInt(cookieName + "_version", 0));
		cookie.setDiscard(preferences.getBoolean(cookieName + "_discard", false));
		cookie.setSecure(preferences.getBoolean(cookieName + "_secure", false));

		// Same API-level guard as in writeCookie, so the HttpOnly flag is saved and restored only
		// on Android N and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			cookie.setHttpOnly(preferences.getBoolean(cookieName + "_is_http_only", false));

		return cookie;
	}

	/**
	 * All fields go into one batch committed with apply(). Keys depend only on the cookie name, so
	 * if one name appears under several URIs, the last one written wins.
	 */
	private static void writeCookie(SharedPreferences preferences, URI uri, String cookieName, HttpCookie cookie) {
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putString(cookieName + "_uri", uri.toString());
		preferencesEditor.putString(cookieName + "_comment", cookie.getComment());
		preferencesEditor.putString(cookieName + "_comment_url", cookie.getCommentURL());
		preferencesEditor.putString(cookieName + "_domain", cookie.getDomain());
		preferencesEditor.putString(cookieName + "_path", cookie.getPath());
		preferencesEditor.putString(cookieName + "_port_list", cookie.getPortlist());
		preferencesEditor.putString(cookieName + "_value", cookie.getValue());
		preferencesEditor.putLong(cookieName + "_max_age", cookie.getMaxAge());
		preferencesEditor.putInt(cookieName + "_version", cookie.getVersion());
		preferencesEditor.putBoolean(cookieName + "_discard", cookie.getDiscard());
		preferencesEditor.putBoolean(cookieName + "_secure", cookie.getSecure());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			preferencesEditor.putBoolean(cookieName + "_is_http_only", cookie.isHttpOnly());

		preferencesEditor.apply();
	}

	private static String readCookieUri(SharedPreferences preferences, String cookieName) {
		return preferences.getString(cookieName + "_uri", null);
	}

	public static void saveCookies(SharedPreferences preferences) {
		CookieManager cm = (CookieManager) CookieHandler.getDefault();
		List<URI> uriList = cm.getCookieStore().getURIs();

		// Cookies are read per URI so that each one can be saved together with its URI, which
		// restoreCookies needs to add it back.
		for (URI uri : uriList) {
			List<HttpCookie> cookieList = cm.getCookieStore().get(uri);
			for (HttpCookie cookie : cookieList)
				if (cookie.getName().equals("sessionid") || cookie.getName().equals("csrftoken"))
					writeCookie(preferences, uri, cookie.getName(), cookie);
		}
	}
}
