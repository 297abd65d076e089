// Stand-in for the maps SDK's MapsInitializer (a map renderer, not rebuilt): nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}
