package collaboration.common.view.ui;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import collaboration.common.R;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.PoiItem;
import com.bo.permission.OnPermissionCallback;
import com.bo.permission.PermissionAlterDialogFactory;
import com.bo.permission.PermissionHelper;

/**
 * A place on the map. Started with "Lat", "Lon" and "Address" it shows that place; started without
 * them it finds where the user is and, on Send, returns the place as "Address", "Lat" and "Lon".
 */
public class LocationActivity extends BaseActivity implements BOLocationManager.BOLMLocationListener,
        BOLocationManager.BOLMReGeocodeListener {

    private static final float ZOOM = 17f;

    private MapView mapView;
    private AMap map;
    private TextView addressView;
    private TextView sendButton;
    private BOLocationManager locationManager;
    private PermissionHelper permissionHelper;

    private LatLng place;
    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.location_view);
        AbTitleBar titleBar = getTitleBar();
        titleBar.setTitleText(R.string.location_title);
        titleBar.setLogo(R.drawable.title_bar_back);
        titleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mapView = (MapView) findViewById(R.id.location_map);
        mapView.onCreate(savedInstanceState);
        map = mapView.getMap();
        addressView = (TextView) findViewById(R.id.location_address);

        Intent intent = getIntent();
        if (intent.hasExtra("Lat") && intent.hasExtra("Lon")) {
            showPlace(new LatLng(intent.getDoubleExtra("Lat", 0), intent.getDoubleExtra("Lon", 0)),
                    intent.getStringExtra("Address"));
        } else {
            sendButton = new TextView(this);
            sendButton.setText(R.string.location_send);
            sendButton.setGravity(Gravity.CENTER);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
            sendButton.setPadding(padding, 0, padding, 0);
            sendButton.setEnabled(false);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendPlace();
                }
            });
            titleBar.addRightView(sendButton);
            checkLocationPermission();
        }
    }

    private void showPlace(LatLng latLng, String placeAddress) {
        place = latLng;
        address = placeAddress == null ? "" : placeAddress;
        addressView.setText(address);
        if (map != null) {
            map.clear();
            map.addMarker(new MarkerOptions().position(latLng).title(address));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, ZOOM));
        }
        if (sendButton != null) {
            sendButton.setEnabled(true);
        }
    }

    private void sendPlace() {
        if (place == null) {
            return;
        }
        Intent data = new Intent();
        data.putExtra("Address", address);
        data.putExtra("Lat", place.latitude);
        data.putExtra("Lon", place.longitude);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void startLocation() {
        if (locationManager == null) {
            locationManager = new BOLocationManager(this, null);
            locationManager.setBOLMLocationListener(this);
            locationManager.setBOLMReGeocodeListener(this);
        }
        addressView.setText(R.string.location_locating);
        locationManager.startLocation();
    }

    @Override
    public void onBOLocationChanged(AMapLocation location) {
        // The first fix is enough; the nearest named place, when found, refines its address.
        locationManager.stopLocation();
        showPlace(new LatLng(location.getLatitude(), location.getLongitude()), location.getAddress());
    }

    @Override
    public void onBoLocationFailed() {
        if (place == null) {
            addressView.setText(R.string.location_failed);
        }
    }

    @Override
    public void onBORegeocodeSearched(PoiItem item) {
        if (item == null || place == null) {
            return;
        }
        String title = item.getTitle();
        if (!TextUtils.isEmpty(title)) {
            String snippet = item.getSnippet();
            showPlace(place, TextUtils.isEmpty(snippet) ? title : title + " (" + snippet + ")");
        }
    }

    private void checkLocationPermission() {
        permissionHelper = PermissionHelper.getInstance(this, new OnPermissionCallback() {
            @Override
            public void onPermissionGranted(@NonNull String[] permissionName) {
                startLocation();
            }

            @Override
            public void onPermissionDeclined(@NonNull String[] permissionName) {
                showToast(R.string.why_need_localtion_permission);
            }

            @Override
            public void onPermissionPreGranted(@NonNull String permissionsName) {
                startLocation();
            }

            @Override
            public void onPermissionNeedExplanation(@NonNull final String permissionName) {
                explain(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionHelper.requestAfterExplanation(permissionName);
                    }
                });
            }

            @Override
            public void onPermissionReallyDeclined(@NonNull String permissionName) {
                explain(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionHelper.openSettingsScreen();
                    }
                });
            }

            @Override
            public void onNoPermissionNeeded(@NonNull Object permissionName) {
                startLocation();
            }
        });
        permissionHelper.setForceAccepting(false).request(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void explain(DialogInterface.OnClickListener onAllow) {
        PermissionAlterDialogFactory.getAlertDialog(this, getString(R.string.permission_request_title),
                getString(R.string.permission_allow_prompt), getString(R.string.why_need_localtion_permission),
                onAllow).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if (locationManager != null) {
            locationManager.stopLocation();
            locationManager = null;
        }
        mapView.onDestroy();
        super.onDestroy();
    }
}
