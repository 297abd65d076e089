// Stand-in for the maps SDK's Marker (a map renderer, not rebuilt), under the shrunk member names
// the app calls.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public class Marker {
    private final GoogleMap map;
    private final MarkerOptions options;
    private final View iconView;

    public Marker(GoogleMap map, MarkerOptions options, View iconView) {
        this.map = map;
        this.options = options;
        this.iconView = iconView;
    }

    /** remove. */
    public void a() {
        map.remove(this, iconView);
    }

    /** getTitle. */
    public String b() {
        return options.getTitle();
    }

    /** getSnippet. */
    public String c() {
        return options.getSnippet();
    }

    /** showInfoWindow. */
    public void d() {
        map.showInfoWindow(this);
    }
}
