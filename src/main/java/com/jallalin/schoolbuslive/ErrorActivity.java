package com.jallalin.schoolbuslive;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shown instead of the login screen on a device without Google Play services.
 */
public class ErrorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
    }
}
