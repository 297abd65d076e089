/*
 * Shows the bus on a map with a marker colored by status, and refreshes it every 15 seconds while
 * the screen is in the foreground. onResume starts a chain of MapUpdateTasks: each fetches through
 * LocationHelper, then calls updateMap, which replaces the marker from AppSettings values. onPause
 * stops the chain. getMapAsync delivers the map to onMapReady, which installs an info-window
 * adapter and draws the first marker; updateMap does nothing until the map is set. The menu
 * switches between normal and hybrid map types, and onPrepareOptionsMenu relabels the menu item to
 * match.
 */
package com.jallalin.schoolbuslive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapViewActivity extends AppCompatActivity implements OnMapReadyCallback {

    MapView mapView;
    Context context;
    GoogleMap map;
    /**
     * The only marker on the map; updateMap removes it before adding the new one, so exactly one
     * bus marker is shown.
     */
    Marker marker;
    /**
     * Built from the bus's position. The camera moves only when the bus has moved, so a user's
     * panning stays while it stands still.
     */
    CameraPosition cameraPosition = null;
    MapUpdateTask updateTask;
    boolean paused = false;
    /**
     * Reset in onResume so the first fetch after resuming skips the 15-second wait.
     */
    boolean firstUpdateDone = false;
    AppSettings busData;
    /**
     * updateMap writes the last chosen icon and color here.
     */
    int markerIcon;
    int markerColor;

    /**
     * One step of a self-rescheduling refresh chain: it fetches in the background, then redraws
     * the map and starts its successor unless the screen is paused or the task was cancelled.
     */
    private class MapUpdateTask extends AsyncTask<Void, Void, Void> {
        final String tag = "UpdateDetails";

        @Override
        protected Void doInBackground(Void... params) {
            if (!paused) {
                try {
                    if (firstUpdateDone) {
                        Thread.sleep(15000);
                    } else {
                        firstUpdateDone = true;
                    }
                } catch (InterruptedException exception) {
                    exception.printStackTrace();
                } finally {
                    // In finally so an interrupted sleep still fetches once.
                    LocationHelper.updateAssetLocation(busData.getVehicle(), context);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // When stopped, updateTask is cleared so onPause finds nothing to cancel.
            if (!isCancelled() && !paused) {
                updateMap();
                updateTask = new MapUpdateTask();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    updateTask.executeOnExecutor(AsyncTaskExecutor.executor);
                } else {
                    updateTask.execute();
                }
            } else {
                updateTask = null;
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Creates a Bitmap which will be used as a Marker for a vehicle.
     * @param iconRes The R.drawable id of the icon if the custom marker
     * @param title Title displayed on the marker
     * @param color Color of the title
     * @return A Bitmap which is suitable to use as a map marker.
     */
    private Bitmap createMarkerBitmap(int iconRes, String title, int color) {
        // The map_marker layout is inflated without a parent, so it has no layout params until it
        // is measured below.
        LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.map_marker, null);
        TextView textView = (TextView) linearLayout.findViewById(R.id.map_marker_text);
        textView.setText(title);
        textView.setTextColor(color);
        ImageView imageView = (ImageView) linearLayout.findViewById(R.id.map_marker_icon);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the drawable is resolved against the current theme.
            imageView.setImageDrawable(getResources().getDrawable(iconRes, getTheme()));
        } else {
            imageView.setImageDrawable(getResources().getDrawable(iconRes));
        }
        // UNSPECIFIED specs let the layout take its natural size; for example, a long vehicle id
        // widens the bitmap.
        linearLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // A view must be laid out before it can be drawn; this places it at its measured size.
        linearLayout.layout(0, 0, linearLayout.getMeasuredWidth(), linearLayout.getMeasuredHeight());
        linearLayout.setDrawingCacheEnabled(true);
        // The drawing cache renders the laid-out view into a Bitmap, which is returned as the
        // marker image.
        linearLayout.buildDrawingCache();
        return linearLayout.getDrawingCache();
    }

    /**
     * Updates the map
     * Creates a marker according to the status of the vehicle
     */
    private void updateMap() {
        if (map != null) {
            if (marker != null) {
                // The old marker is removed first, so refreshes do not pile up markers at earlier
                // positions.
                marker.remove();
            }
            LatLng latLng = new LatLng(busData.getLatitude(), busData.getLongitude());
            int marker_icon;
            int color;
            // Each known status picks an icon and a label color. Any other status, including "Not
            // Updated" and "Unknown", falls to the grey not-connected icon.
            switch (busData.getStatus()) {
                case "Moving":
                    marker_icon = R.drawable.ic_in_motion;
                    color = Color.rgb(2, 131, 51);
                    break;
                case "Ignition On":
                case "Engine On":
                    marker_icon = R.drawable.ic_dormant;
                    color = Color.rgb(255, 163, 2);
                    break;
                case "Stop":
                    marker_icon = R.drawable.ic_stop;
                    color = Color.rgb(227, 36, 39);
                    break;
                case "Not Updated":
                case "Unknown":
                default:
                    marker_icon = R.drawable.ic_not_connected;
                    color = Color.rgb(144, 141, 136);
                    break;
            }
            markerIcon = marker_icon;
            markerColor = color;
            // The marker title is routeId[vehicle]. The snippet lists address, date-time, speed
            // and status on separate lines, and the icon is the bitmap labeled with the vehicle
            // id.
            marker = map.addMarker(
                    new MarkerOptions().position(latLng).title(busData.getRouteId() + "[" + busData.getVehicle() + "]")
                            .snippet("Address: " + busData.getAddress() + "\nDate-Time: " + busData.getDateTime() + "\nSpeed: " + busData.getSpeed() + "\nStatus: " + busData.getStatus()).
                            icon(BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(marker_icon, busData.getVehicle(), color))));

            // The info window is reopened after each refresh, because removing the old marker
            // closes it.
            marker.showInfoWindow();
            // LatLng.equals compares exact coordinates, so any movement recenters the map at zoom
            // 14 and resets the user's zoom.
            if (cameraPosition == null || !cameraPosition.target.equals(latLng)) {
                cameraPosition = CameraPosition.builder().target(latLng).zoom(14).build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The first map delivered is kept.
        if (map == null) {

            map = googleMap;
        }
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the default window frame and fills it with the view from
                // getInfoContents.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // A custom contents view shows the title and the multi-line snippet in the
                // TextViews from info_window_layout.
                View view = getLayoutInflater().inflate(R.layout.info_window_layout, null);
                TextView titleTextView = (TextView) view.findViewById(R.id.marker_title);
                TextView snippetTextView = (TextView) view.findViewById(R.id.marker_snippet);
                titleTextView.setText(marker.getTitle());
                snippetTextView.setText(marker.getSnippet());
                return view;
            }
        });
        // Draws the marker at once instead of waiting for the next refresh.
        updateMap();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapp_view);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        context = this;
        busData = AppSettings.getInstance(context);
        mapView = (MapView) findViewById(R.id.map);
        // MapView needs its host's lifecycle calls forwarded, starting with onCreate; onResume,
        // onPause, onDestroy and onLowMemory below do the same.
        mapView.onCreate(savedInstanceState);
        // The map arrives later in onMapReady; until then map is null and updateMap does nothing.
        mapView.getMapAsync(this);
        MapsInitializer.initialize(this);

        AdView mAdView = (AdView) findViewById(R.id.bannerAd);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_map_view, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();

        switch (id) {
            case R.id.change_map_type:

                if (map != null) {
                    // Normal switches to hybrid, and every other type goes back to normal.
                    if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    } else {
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    }
                }
                // supportInvalidateOptionsMenu makes onPrepareOptionsMenu run again, so the item
                // label follows the new map type.
                mapView.invalidate();
                supportInvalidateOptionsMenu();
                result = true;
                break;
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        paused = true;
        try {
            if (updateTask != null) {
                updateTask.cancel(true);
            }
        } catch (Exception ignore) {

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Item 0 is taken to be the map-type toggle. Its label names the type it switches to:
        // "Satellite" while the map is normal, "Map" otherwise.
        MenuItem item = menu.getItem(0);
        if (map != null) {
            if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                item.setTitle("Satellite");
            } else {
                item.setTitle("Map");
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        paused = false;
        firstUpdateDone = false;
        // A new chain starts on each resume, because onPause cancelled the previous one.
        updateTask = new MapUpdateTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            updateTask.executeOnExecutor(AsyncTaskExecutor.executor);
        } else {
            updateTask.execute();
        }
    }
}
