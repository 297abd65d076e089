/*
 * Installs one in-memory CookieManager as the process-wide default CookieHandler, so URL
 * connections keep and resend cookies.
 */
package com.jallalin.schoolbuslive;

import android.app.Application;

import java.net.CookieHandler;
import java.net.CookieManager;

public class SchoolBusLive extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CookieManager cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);
    }
}
