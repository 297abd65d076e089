// Stand-in for the maps SDK's BitmapDescriptorFactory (a map renderer, not rebuilt). The bitmap is
// copied, since the caller's may be a view's drawing cache that is reused.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap.copy(Bitmap.Config.ARGB_8888, false));
    }
}
