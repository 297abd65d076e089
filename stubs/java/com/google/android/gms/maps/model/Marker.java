// Stand-in for the maps SDK's Marker (a map renderer, not rebuilt).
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

    public void remove() {
        map.remove(this, iconView);
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    /**
     * Without an info window adapter this shows nothing, unlike the SDK.
     */
    public void showInfoWindow() {
        map.showInfoWindow(this);
    }
}
