/*
 * Lets the user create a location check-in with an optional note, up to a few photos and tagged
 * colleagues, then sends it to the footprint service. On start it asks for fine-location
 * permission, fetches an allowed search radius, runs an eight-second location pass, and fills a
 * non-interactive map, the address row and the time label from the server clock. Location,
 * reverse-geocode and POI callbacks all write the shared address fields (addressLatLng,
 * addressTitle, addressDetails), and the submit button reads them. On submit, each photo is
 * uploaded first, and the footprint request is sent only when every upload has reported success.
 * The submit button stays unclickable from the tap until a failure path or the server reply
 * re-enables it.
 */
package mimeno.footprintgraph.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.DeviceUtility;
import android.common.Guid;
import android.common.ImageUtility;
import android.common.MD5;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.common.ModuleApplication;
import mimeno.footprintgraph.TargetUserId;
import mimeno.footprintgraph.entity.Footprint;
import mimeno.footprintgraph.invokeitems.CreateFootprint;
import mimeno.footprintgraph.invokeitems.GetFootprintShares;
import mimeno.footprintgraph.invokeitems.GetServerTime;
import mimeno.footprintgraph.ui.adapter.ImageGridViewAdapter;

import collaboration.common.PhotoOperation;
import collaboration.common.view.ui.BOLocationManager;
import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.hubs.OnUploadStatusListener;
import collaboration.infrastructure.hubs.UploadFile;
import collaboration.infrastructure.invokeitems.ClientSetting;
import collaboration.infrastructure.invokeitems.GetUsers;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.PickFriendsActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.andbase.PickFriendsType;
import collaboration.infrastructure.ui.util.DeviceUtil;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.util.KeyboardManager;
import collaboration.infrastructure.ui.util.PhotoUtility;
import collaboration.infrastructure.ui.util.SettingUtil;
import collaboration.infrastructure.ui.view.ExGridView;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.ServiceSettings;
import com.bo.permission.OnPermissionCallback;
import com.bo.permission.PermissionAlterDialogFactory;
import com.bo.permission.PermissionHelper;
import com.handmark.pulltorefresh.library.internal.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Screen controller that also serves as its own location, reverse-geocode and POI-search listener,
 * so BOLocationManager calls back into it directly. Many map listener methods are empty and only
 * satisfy the interfaces.
 */
public class CreateFootprintActivity extends BaseActivity implements
        AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener,
        AMap.OnMarkerDragListener, AMap.OnMapLoadedListener,
        AMap.InfoWindowAdapter, BOLocationManager.BOLMLocationListener, BOLocationManager.BOLMReGeocodeListener,
        BOLocationManager.BOLMPOISerarchListener{
    /**
     * Request code for the image pager; its result replaces the whole photo list.
     */
    private static final int WATCH_RESULT = 101;
    /**
     * Request code for the address picker; its result supplies a chosen PoiItem.
     */
    private static final int RETURN_FROM_SELECTED_ADDRESS_ACTIVITY = 102;
    /**
     * Static, so the camera output URI survives the activity being recreated while the camera app
     * is open; it is also written to and read from the saved state.
     */
    private static Uri imageUri;
    private TextView tvAssociation;
    private String associationStr;
    private RelativeLayout add_association;
    private EditText messageEt;
    private ExGridView imageGridView;
    /**
     * Local paths of the attached photos, in display order; backs the grid adapter and decides
     * whether the grid shows an add cell.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    private ImageGridViewAdapter imageGridViewAdapter;
    private TextView timeTv;
    private TextView addressTv;
    private TextView atPrompt;
    private Button mButtonCreateFootPrint;
    private ImageView refreshLocation;
    private MapView mapView;
    private AMap aMap;
    /**
     * Coordinates that will be sent; written by the location callback, the reverse-geocode
     * callback and the address picker, whichever runs last.
     */
    private LatLng addressLatLng;
    private String addressDetails;
    private String addressTitle;
    /**
     * Upload IDs gathered in the order the uploads complete; cleared at the start of each submit
     * and assigned to footprint.imageIds once all files are sent.
     */
    private ArrayList<Guid> sentImageGuid = new ArrayList<Guid>();
    /**
     * One entry per photo of the current submit; the sent flags here decide when the footprint
     * request may go out.
     */
    private List<SentFile> sentFiles;
    /**
     * Reused across submit attempts, so fields set in an earlier attempt stay on it unless
     * overwritten.
     */
    private Footprint footprint = new Footprint();
    private Handler handler = new Handler();
    /**
     * IDs of tagged users; replaced by the picker result, saved across recreation and turned into
     * TargetUserId entries on submit.
     */
    private ArrayList<Guid> observerUserIds = new ArrayList<Guid>();

    private RelativeLayout addressRl;
    private ImageView nextAddressIv;
    private BOLocationManager locationManager;
    private PhotoOperation photoOperation;

    /**
     * Number drawn on the map marker icon, taken from the launching intent with a default of 1.
     */
    private int footprintNum;
    private Context mContext;
    private Animation animation;
    /**
     * True while the refresh icon spins; the refresh button ignores taps while it is set.
     */
    private boolean animationStartOrStop = false;
    private static final int OBSERVER_INTENT = 1001;
    /**
     * Last fix from the location service; its province, city and district prefix the detail text
     * of any picked POI.
     */
    private AMapLocation nowLocation;
    private PermissionHelper permissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initData restores imagePaths before initView hands them to the grid
        // adapter, and the view and location manager must exist before checkLocalPermission, which
        // can start location at once.
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_create_footprint);
        initData(savedInstanceState);
        initAbTitleBar();
        initView();
        initBOLocationManager();
        photoOperation = new PhotoOperation(this);
        mapView = (MapView) findViewById(R.id.map);
        // The map view must get onCreate before init() calls getMap().
        mapView.onCreate(savedInstanceState);
        init();
        checkLocalPermission();
        requestSharingData();
        // When allowCreatingMoudle returns false the expired dialog is shown, but the rest of the
        // setup has already run.
        boolean isExpired = AppProfileUtils.allowCreatingMoudle(this, FootprintGraphApplication.footprintGraphAppId);
        if(!isExpired){
            DialogUtility.showExpiredDialog(this);
        }
        // Registers getAddressList so a posted notification 8308 triggers a new POI search;
        // removed again in onDestroy.
        NotificationCenter.getInstance().addObserver(8308, getAddressList);
    }

    /**
     * Fetches the client setting for the fixed GUID and starts location with its allowed radius,
     * or with -1 when the call fails or returns a non-zero code. startLocation ignores values of
     * zero or below, so -1 keeps the location manager's existing radius limits.
     */
    private void getAllRadioMeters() {
        LoadingView.show(this, this);
        ClientSetting clientSetting = new ClientSetting(Guid.parse("814C99FA-35B7-4327-804C-9DA45EA61AC7"), DirectoryConfiguration.getClientInstallationId(this), DirectoryConfiguration.getCorporationId(this));
        HttpEngine httpEngine = CollaborationHeart.getDirectoryEngineInstance();
        if(httpEngine != null) {
            // The work is skipped when the directory engine is null.
            httpEngine.invokeAsync(clientSetting, 3, true, new HttpEngineCallback() {
                @Override
                public void handleSuccess(HttpInvokeItem result, boolean isCache) {
                    LoadingView.dismiss();
                    ClientSetting.Result csResult = ((ClientSetting) result).getOutput();
                    if(csResult.code == 0) {
                        startLocation(csResult.allowedRadiusInMeters);
                    }else {
                        startLocation(-1);
                    }
                }

                @Override
                public void handleFailure(HttpInvokeItem result, boolean isCache) {
                    LoadingView.dismiss();
                    startLocation(-1);
                }
            });
        }
    }

    /**
     * Locks the address row and hides its arrow until a POI search finishes, spins the refresh
     * icon, applies the radius to both POI search and reverse geocode when it is positive, and
     * starts locating. Whatever happens, updates stop after 8 seconds (8 * 1000 ms) and the
     * spinner is stopped.
     */
    private void startLocation(int allowedMeters){
        addressRl.setClickable(false);
        nextAddressIv.setVisibility(View.GONE);
        refreshLocationAnim(true);
        if(allowedMeters > 0) {
            locationManager.setMaxRadiusPoiSearchOffset(allowedMeters);
            locationManager.setMaxRadiusRegeocode(allowedMeters);
        }
        locationManager.startLocation();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity may have been destroyed within the 8 seconds, and onDestroy sets
                // locationManager to null.
                if (locationManager != null) {
                    locationManager.stopLocation();
                }
                refreshLocationAnim(false);
            }
        },8 * 1000);
    }

    /**
     * Restores the photo URI, photo list and tagged users saved by onSaveInstanceState, so a
     * rotation or process kill keeps the draft.
     */
    private void initData(Bundle savedInstanceState) {
        if(savedInstanceState != null){
            imageUri = savedInstanceState.getParcelable("imageUri");
            imagePaths = savedInstanceState.getStringArrayList("imagePaths");
            observerUserIds = (ArrayList)savedInstanceState.getSerializable("observerUserIds");
        }
        mContext = getApplicationContext();
        // Defaults to 1 when the caller passes no count.
        footprintNum = getIntent().getIntExtra("FootprintNum", 1);
    }

    private void initAbTitleBar() {
        AbTitleBar titleBar = getTitleBar();
        titleBar.setLogo(getResources().getDrawable(R.drawable.btn_footprint_back_selector));
        titleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // In English the title text is left empty; otherwise the localized title is shown.
        if (AppProfileUtils.systemLanguageIsEn()) {
            titleBar.setTitleText("");
        } else {
            titleBar.setTitleText(R.string.create_footprint_title_text);
        }
        LinearLayout linearLayoutRightViewParent = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.create_footprint_right_view, null);
        mButtonCreateFootPrint = (Button) linearLayoutRightViewParent.findViewById(R.id.button_check_in);
        // Submit handler: drops fast repeat taps, refuses when the device allows mock locations or
        // the last fix was mocked, then disables the button before running the submit flow. Every
        // early exit in respondsToCreateFootprintButton sets it clickable again.
        mButtonCreateFootPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick()){
                    return;
                }
                // The mock-location checks return before the button is disabled, so the user can
                // tap again at once.
                if(SettingUtil.isAllMockPosition(CreateFootprintActivity.this)){
                    Toast.makeText(CreateFootprintActivity.this, getString(R.string.not_allow_mock_position), Toast.LENGTH_SHORT).show();
                    return;
                }
                if(locationManager.isFromMockPosition()){
                    Toast.makeText(CreateFootprintActivity.this, getString(R.string.not_allow_mock_position), Toast.LENGTH_SHORT).show();
                    return;
                }

                mButtonCreateFootPrint.setClickable(false);
                respondsToCreateFootprintButton();
            }
        });
        titleBar.addRightView(linearLayoutRightViewParent);
    }

    private void initBOLocationManager(){
        // The listeners are set before any location run, so the first fix and the search results
        // come back to this activity.
        locationManager = new BOLocationManager(this, null);
        locationManager.setBOLMLocationListener(this);
        locationManager.setBOLMPOISerarchListener(this);
        locationManager.setBOLMReGeocodeListener(this);
    }

    private void initView() {
        associationStr = getString(R.string.create_footprint_association_num);
        refreshLocation = (ImageView) findViewById(R.id.refresh_location);
        // A tap only counts while no location pass is spinning; it still refuses when mock
        // locations are allowed.
        refreshLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!animationStartOrStop) {
                    if(SettingUtil.isAllMockPosition(CreateFootprintActivity.this)){
                        Toast.makeText(CreateFootprintActivity.this, getString(R.string.not_allow_mock_position), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    respondsToRefreshButton();
                }
            }
        });
        imageGridView = (ExGridView) findViewById(R.id.image_gv);
        imageGridViewAdapter = new ImageGridViewAdapter(mContext);
        imageGridViewAdapter.setDate(imagePaths);
        imageGridView.setAdapter(imageGridViewAdapter);

        imageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With three or more photos every cell opens the pager. With fewer, the cell at
                // index imagePaths.size() starts the camera. For example, with two photos
                // positions 0 and 1 open the pager and position 2 takes a picture.
                if (imagePaths.size() >= 3) {
                    startImagePagerActivity(imagePaths, position);
                } else {
                    if (position == imagePaths.size()) {
                        // Hides the soft keyboard before the camera app opens; the returned URI is
                        // kept in the static imageUri for onActivityResult.
                        KeyboardManager.hideKeyboard(mContext, getWindow().peekDecorView());
                        imageUri = PhotoUtility.takePhoto(CreateFootprintActivity.this);
                        MobclickAgent.onEvent(CreateFootprintActivity.this,
                                getString(R.string.Home_CheckIn_Create_AddPic));
                    } else {
                        startImagePagerActivity(imagePaths, position);
                    }
                }

            }
        });

        timeTv = (TextView) findViewById(R.id.tv_time);
        addressTv = (TextView) findViewById(R.id.tv_address);
        addressTv.setText(R.string.create_footprint_location_empty);
        nextAddressIv = (ImageView) findViewById(R.id.iv_next_address);
        nextAddressIv.setVisibility(View.GONE);
        addressRl = (RelativeLayout) findViewById(R.id.rl_address);
        // The address row stays disabled until onBOPoiSearched enables it, so the picker never
        // opens before results exist.
        addressRl.setClickable(false);
        messageEt = (EditText) findViewById(R.id.et_message);
        add_association = (RelativeLayout) findViewById(R.id.add_association);
        tvAssociation = (TextView) findViewById(R.id.tv_association);
        tvAssociation.setText(String.format(associationStr, 0));
        atPrompt = (TextView) findViewById(R.id.at_prompt);

        addressRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker only once the location manager has a POI list; the later null
                // check cannot trigger under this guard.
                if(!Utils.isFastDoubleClick() && locationManager.getPoiItems() != null){
                    Intent intent = new Intent(CreateFootprintActivity.this, SelectedAddressActivity.class);
                    List<PoiItem> list = locationManager.getPoiItems();
                    if(list == null){
                        list = new ArrayList<PoiItem>();
                    }
                    intent.putParcelableArrayListExtra("PoiItems", (ArrayList)list);
                    // Sends the current title, or an empty string, so the picker can show which
                    // place is active.
                    intent.putExtra("LocatedTitle", !TextUtils.isEmpty(addressTitle) ? addressTitle : "");
                    startActivityForResult(intent, RETURN_FROM_SELECTED_ADDRESS_ACTIVITY);
                }
            }
        });

        add_association.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                Intent intent = new Intent(CreateFootprintActivity.this, PickFriendsActivity.class);
                intent.putExtra("isSingleSelected", false);
                // Passes the current selection so the picker opens with those users already
                // checked.
                intent.putExtra("selectedUsers", observerUserIds);
                intent.putExtra("BackgroundRes", R.drawable.actionbar_footprint_bg);
                intent.putExtra("MainColorRes", R.color.footprint);
                intent.putExtra("Merge", true);
                intent.putExtra("AddLogo", R.drawable.btn_footprint_back_selector);
                intent.putExtra("PickType", PickFriendsType.toInt(PickFriendsType.FOOTPRINT));
                startActivityForResult(intent, OBSERVER_INTENT);
                MobclickAgent.onEvent(CreateFootprintActivity.this, getString(R.string.Home_CheckIn_Create_At));
            }
        });
        // Called here and again in onResume, so the time label is filled from the server clock
        // rather than the device clock.
        getServerTime();
        Toast.makeText(CreateFootprintActivity.this, R.string.create_footprint_location, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the busy flag and starts or clears a rotation around the icon's centre that repeats
     * without end, one full turn every 500 ms. The animation object is built once and reused.
     */
    private void refreshLocationAnim(boolean AnimStart) {
        if (refreshLocation != null) {
            animationStartOrStop = AnimStart;
            if (animation == null) {
                animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                LinearInterpolator interpolator = new LinearInterpolator();
                animation.setInterpolator(interpolator);
                animation.setRepeatCount(Animation.INFINITE);
                animation.setDuration(500);
            }
            if (AnimStart) {
                refreshLocation.startAnimation(animation);
            } else {
                refreshLocation.clearAnimation();
            }
        }
    }

    private void startImagePagerActivity(ArrayList<String> imagePaths, int defaultPosition) {
        Intent intent = CollaborationIntentCenter.createImagePagerIntent(this, imagePaths, defaultPosition);
        startActivityForResult(intent, WATCH_RESULT);
    }

    /**
     * Copies the marker drawable into a mutable ARGB_8888 bitmap and draws the text centred in
     * white at 22 px, a little above the vertical middle. For height 100, line height 30 and font
     * bottom 6: y = (100 - 35) - 6 - 10 = 49.
     */
    protected Bitmap getLocationBitmap(String text) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_footprint_location)
                .copy(Bitmap.Config.ARGB_8888, true);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // createBitmap over the full size returns a bitmap with the same pixels; the Canvas then
        // draws on it.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);

        Canvas canvas = new Canvas(bitmap);
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(22.0f);
        textPaint.setColor(Color.WHITE);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float lineHeight = fm.bottom - fm.top;

        // The first part places the text baseline as if the line were vertically centred;
        // subtracting 10% of the height lifts it into the upper part of the pin.
        float y = (height - (height - lineHeight) / 2) - fm.bottom
                - height * 0.1f;

        canvas.drawText(text, width / 2, y, textPaint);

        return bitmap;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Passes the system result to the helper, which then calls the callback given in
        // checkLocalPermission.
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Builds the helper once and requests fine location on every call. Granted, already granted
     * and not needed all lead to getAllRadioMeters and so to a new location pass; a plain decline
     * does nothing.
     */
    private void checkLocalPermission() {
        if (permissionHelper == null) {
            permissionHelper = PermissionHelper.getInstance(this, new OnPermissionCallback() {
                @Override
                public void onPermissionGranted(@NonNull String[] permissionName) {
                    getAllRadioMeters();
                }

                @Override
                public void onPermissionDeclined(@NonNull String[] permissionName) {
                }

                @Override
                public void onPermissionPreGranted(@NonNull String permissionsName) {
                    getAllRadioMeters();
                }

                @Override
                public void onPermissionNeedExplanation(@NonNull final String permissionName) {
                    final String title = getString(R.string.permission_request_title);
                    final String message = getString(R.string.permission_allow_prompt);
                    final String reason = getString(R.string.why_need_localtion_permission);
                    LoadingView.dismiss();
                    AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog(CreateFootprintActivity.this, title, message, reason, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            permissionHelper.requestAfterExplanation(permissionName);
                        }
                    });
                    if (!alertDialog.isShowing()) {
                        alertDialog.show();
                    }
                }

                @Override
                public void onPermissionReallyDeclined(@NonNull String permissionName) {
                    final String title = getString(R.string.permission_request_title);
                    final String message = getString(R.string.permission_allow_prompt);
                    final String reason = getString(R.string.why_need_localtion_permission);
                    LoadingView.dismiss();
                    AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog(CreateFootprintActivity.this, title, message, reason, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            permissionHelper.openSettingsScreen();
                        }
                    });
                    if (!alertDialog.isShowing()) {
                        alertDialog.show();
                    }
                }

                @Override
                public void onNoPermissionNeeded(@NonNull Object permissionName) {
                    getAllRadioMeters();
                }
            });
        }
        // setForceAccepting(false) is passed to the helper on each request.
        permissionHelper.setForceAccepting(false).request("android.permission.ACCESS_FINE_LOCATION");
    }

    /**
     * Runs the whole permission and location sequence again and reloads the server time.
     */
    private void respondsToRefreshButton() {
        Toast.makeText(CreateFootprintActivity.this, R.string.create_footprint_location, Toast.LENGTH_SHORT).show();
        checkLocalPermission();
        getServerTime();
    }

    /**
     * Checks in order: network, then a non-empty time label, then a usable location or at least
     * one photo. It then fills the footprint and either uploads photos or creates it at once.
     * Every rejection shows a toast and sets the button clickable again.
     */
    private void respondsToCreateFootprintButton() {
        if (!DeviceUtility.isNetWorkAvailable(this)) {
            showToast(R.string.network_disable);
            mButtonCreateFootPrint.setClickable(true);
        } else {
            String time = timeTv.getText().toString().trim();
            Logger.error("CreateFootprintActivity", "time=" + time);
            // The label stays empty until getServerTime succeeds, so a failed time request blocks
            // submitting.
            if (TextUtils.isEmpty(time)) {
                Toast.makeText(this, R.string.create_footprint_get_time_failed, Toast.LENGTH_LONG).show();
                mButtonCreateFootPrint.setClickable(true);
            } else {
                String addressName;
                // With both parts set the name is "Title[Details]", e.g. title "Park" and details
                // "Main St" give "Park[Main St]". With one part only, that part is used alone.
                if (!TextUtils.isEmpty(addressDetails) && !TextUtils.isEmpty(addressTitle)) {
                    addressName = String.format("%1$s[%2$s]", addressTitle, addressDetails);
                } else if (!TextUtils.isEmpty(addressDetails)) {
                    addressName = addressDetails;
                } else if (!TextUtils.isEmpty(addressTitle)) {
                    addressName = addressTitle;
                } else {
                    addressName = addressTitle;
                }
                // Rejects only when location is unusable (no coordinates or no name) and no photos
                // are attached; a photo-only footprint without a location is accepted.
                if ((addressLatLng == null || TextUtils.isEmpty(addressName))
                        && (imagePaths == null || imagePaths.size() == 0)) {
                    Toast.makeText(this, R.string.create_footprint_location_failed, Toast.LENGTH_LONG).show();
                    mButtonCreateFootPrint.setClickable(true);
                } else {
                    footprint.addressName = addressName;
                    if (addressLatLng != null) {
                        // Degrees are scaled by 10^8 and cast to long, which truncates toward
                        // zero; for example latitude 30.5 becomes 3050000000. The same value fills
                        // both the address and created coordinates.
                        footprint.addressLatitude = footprint.createdLatitude = (long) (addressLatLng.latitude * Math.pow(10, 8));
                        footprint.addressLongitude = footprint.createdLongitude = (long) (addressLatLng.longitude * Math.pow(10, 8));
                    }
                    footprint.description = messageEt.getText().toString();
                    if (!TextUtils.isEmpty(footprint.description)) {
                        MobclickAgent.onEvent(this, getString(R.string.Home_CheckIn_Create_AddComments));
                    }
                    if (observerUserIds != null) {
                        // Each tagged user ID is wrapped in a TargetUserId, keeping the picker's
                        // order.
                        List<TargetUserId> list = new ArrayList<>();
                        for (int i = 0; i < observerUserIds.size(); i++) {
                            TargetUserId userId = new TargetUserId();
                            userId.targetUserId = observerUserIds.get(i);
                            list.add(userId);
                        }
                        footprint.footprintats = list;
                    }
                    LoadingView.show(this, this, R.string.create_footprint_creating);
                    // With photos, all uploads start together and createFootprint runs later from
                    // updateAndCheckAndSent; without photos the request goes out at once.
                    if (imagePaths != null && imagePaths.size() > 0) {
                        sentImageGuid.clear();
                        sentFiles = generateSentFileList(imagePaths);
                        for (int i = 0; i < sentFiles.size(); i++) {
                            SentFile sF = sentFiles.get(i);
                            uploadImages(sF);
                        }
                    } else {
                        createFootprint(footprint);
                    }
                    MobclickAgent.onEvent(this, getString(R.string.Home_CheckIn_Create_Commit));
                }
            }
        }
    }

    private ArrayList<SentFile> generateSentFileList(List<String> paths) {
        if (paths == null)
            return new ArrayList<SentFile>();

        ArrayList<SentFile> sentFiles = new ArrayList<SentFile>();
        for (String path : paths) {
            if(path.startsWith("file://")){
                path = path.substring("file://".length());
            }
            SentFile sentFile = new SentFile(path, false);
            sentFiles.add(sentFile);
        }

        return sentFiles;
    }

    /**
     * Asks the server for its time and, on code 0, writes it to the time label in
     * DateTimeUtility's format. On failure the label keeps its previous text.
     */
    private void getServerTime() {
        GetServerTime getServerTime = new GetServerTime();
        CollaborationHeart.getMimeNoEngine().invokeAsync(getServerTime, 3, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem task, boolean isCache) {
                if (CreateFootprintActivity.this != null && timeTv != null) {
                    GetServerTime.Result result = ((GetServerTime) task).getOutput();
                    if (result.code == 0) {
                        Date time = result.time;
                        timeTv.setText(DateTimeUtility.getDateTimeString(time));
                    }
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem task, boolean isCache) {
            }
        });
    }

    /**
     * Uses the device ID as a GUID if it parses as one. Otherwise it parses the MD5 of the ID, and
     * returns null if that also fails.
     */
    private Guid getDeviceIdGuid(String deviceId) {
        Guid deviceIdGuid;
        try {
            deviceIdGuid = Guid.parse(deviceId);
        } catch (IllegalArgumentException e) {
            try {
                String _deviceId = MD5.calculateMD5(deviceId);
                deviceIdGuid = Guid.parse(_deviceId);
            } catch (IllegalArgumentException ex) {
                deviceIdGuid = null;
            }
        }
        return deviceIdGuid;
    }

    /**
     * Adds device identity to the footprint and sends it. On code 0 it posts notification 8285,
     * closes the screen and shows a success toast; any other code shows a failure toast. Both
     * callbacks dismiss the loading view and set the submit button clickable again.
     */
    private void createFootprint(Footprint footprint) {
        if(footprint == null){
            mButtonCreateFootPrint.setClickable(true);
            return;
        }

        String deviceId = DeviceUtil.getDeviceNativeId(this);
        footprint.deviceId = getDeviceIdGuid(deviceId);
        // Device description is "Android_" followed by DeviceUtility's device info string.
        footprint.deviceDescription = "Android_" + DeviceUtility.getDeviceInfo();
        CreateFootprint createFootprint = new CreateFootprint(footprint);
        FootprintGraphApplication.getFootprintGraphEngineInstance().invokeAsync(createFootprint, 3, true, new HttpEngineHandleStatusCallBack(this,
                HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
            @Override
            public void handleStatusSuccess(HttpInvokeItem task, boolean isCache) {
                if (CreateFootprintActivity.this == null) {
                    LoadingView.dismiss();
                    return;
                }

                HttpInvokeItem.HttpInvokeItemStandardOutput result = (HttpInvokeItem.HttpInvokeItemStandardOutput) task.getResultObject();
                if (0L == result.code) {
                    // Notification 8285 carries no payload and goes out before the activity
                    // finishes.
                    NotificationCenter.getInstance().postNotification(8285, null);
                    CreateFootprintActivity.this.finish();
                    Toast.makeText(CreateFootprintActivity.this, R.string.toast_sign_successful, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(CreateFootprintActivity.this, R.string.toast_sign_failed, Toast.LENGTH_LONG).show();
                }
                LoadingView.dismiss();
                mButtonCreateFootPrint.setClickable(true);
            }

            @Override
            public void handleStatusFailure(HttpInvokeItem task, boolean isCache) {
                if (CreateFootprintActivity.this == null) {
                    return;
                }

                LoadingView.dismiss();
                mButtonCreateFootPrint.setClickable(true);
            }
        });
    }

    /**
     * Uploads the photo as full-quality JPEG bytes. On success it records the returned ID and
     * marks the file sent; on failure it re-enables submit and shows the network toast on the UI
     * thread, so the footprint is not sent.
     */
    private void uploadImages(final SentFile sF) {
        UploadFile uploadFile = new UploadFile(UploadFile.UploadFileType.IMAGE,
                UploadFile.UploadArea.FOOTPRINT_GRAPH,
                sF.getFileBytesNotCompress(), 0, new OnUploadStatusListener() {

            @Override
            public void uploadProgress(int percent) {

            }

            @Override
            public void uploadCompleted(boolean result, Guid uploadId) {
                if (CreateFootprintActivity.this == null) {
                    return;
                }

                if (result) {
                    sentImageGuid.add(uploadId);
                    updateAndCheckAndSent(sF.path);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mButtonCreateFootPrint.setClickable(true);
                            LoadingView.dismiss();
                            Toast.makeText(CreateFootprintActivity.this, getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
                            LoadingView.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Marks every SentFile with this path as sent, then scans the list. Only when none is left
     * unsent, and the list is not empty, are the collected IDs attached and the footprint created.
     * With three photos, the first two completions do nothing and the third sends the request.
     */
    private void updateAndCheckAndSent(String path) {

        for (SentFile sf : sentFiles) {
            if (sf.path.equals(path))
                sf.isSent = true;
        }

        boolean isAllSent = true;
        for (SentFile sf : sentFiles) {
            if (!sf.isSent)
                isAllSent = false;
        }

        if (isAllSent && sentFiles.size() > 0) {
            footprint.imageIds = sentImageGuid;
            createFootprint(footprint);
        }
    }

    @Override
    public void onBOLocationChanged(AMapLocation loc) {
        if(loc != null) {
            nowLocation = loc;
            LatLng location = new LatLng(loc.getLatitude(), loc.getLongitude());
            addressLatLng = location;
            addressDetails = loc.getAddress();
            if (TextUtils.isEmpty(addressDetails))
                addressDetails = getString(R.string.unknow_location, Double.toString(addressLatLng.longitude), Double.toString(addressLatLng.latitude));
            // The title is cleared so a POI name from a previous pass does not stick to the new
            // coordinates.
            addressTitle = "";

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (addressLatLng != null) {
                        addressTv.setText(addressDetails);
                        refreshLocationAnim(false);

                        if (aMap != null) {
                            aMap.clear();
                            addMarkersToMap(addressLatLng, addressDetails);
                            // addMarkersToMap moves the camera to zoom 14; this later move sets
                            // zoom 18 with a 30° tilt, so 18 is what remains.
                            aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(addressLatLng, 18f, 30f, 0)));
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onBoLocationFailed() {
        refreshLocationAnim(false);
        addressTv.setText(R.string.create_footprint_location_empty);
    }

    @Override
    public void onBOPoiSearched(int rCode) {
        // Skips the work once onDestroy has cleared mapView.
        if(mContext == null || mapView == null){
            return;
        }
        switch (rCode){
            case BOLocationManager.POI_SEARCH_DONE:
                addressRl.setClickable(true);
                nextAddressIv.setVisibility(View.VISIBLE);
                NotificationCenter.getInstance().postNotification(8309, locationManager.getPoiItems());
                break;
            case BOLocationManager.POI_SEARCH_FAILED:
                addressRl.setClickable(true);
                nextAddressIv.setVisibility(View.VISIBLE);
                NotificationCenter.getInstance().postNotification(8309, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBORegeocodeSearched(PoiItem item) {
        if(mContext == null || mapView == null){
            return;
        }
        if(item == null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(nowLocation != null && addressLatLng != null) {
                        refreshLocationAnim(false);
                        if(TextUtils.isEmpty(addressDetails)) {
                            addressDetails = getString(R.string.unknow_location, Double.toString(addressLatLng.longitude), Double.toString(addressLatLng.latitude));
                        }

                        String pointDetails = "";
                        if (TextUtils.isEmpty(addressTitle)){
                            addressTv.setText(addressDetails);
                            pointDetails = addressDetails;
                        }
                        else {
                            addressTv.setText(addressTitle);
                            // With a title the marker text is "Title(Details)" while the label
                            // shows only the title.
                            pointDetails = String.format("%1$s(%2$s)", addressTitle, addressDetails);
                        }

                        if (aMap != null) {
                            aMap.clear();
                            addMarkersToMap(addressLatLng, pointDetails);
                            aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(addressLatLng, 18f, 30f, 0)));
                        }
                    } else {
                        addressTitle = "";
                        addressDetails = "";
                        addressTv.setText(R.string.create_footprint_location_empty);
                    }
                }
            });
            return;
        }
        addressTitle = item.getTitle();
        addressDetails = item.getSnippet() == null ? "" : item.getSnippet();
        if(nowLocation != null) {
            // Where the province equals the city the city is left out. For example province
            // "Beijing", city "Beijing", district "Chaoyang" and snippet "X Road" give "Beijing
            // Chaoyang X Road".
            if (nowLocation.getProvince() != null && nowLocation.getProvince().equals(nowLocation.getCity())) {
                addressDetails = nowLocation.getProvince() + " " + nowLocation.getDistrict() + " " + addressDetails;
            } else {
                addressDetails = nowLocation.getProvince() + " " + nowLocation.getCity() + " " + nowLocation.getDistrict() + " " + addressDetails;
            }
        }
        // Coordinates are replaced only when the item has a point; otherwise the earlier fix's
        // coordinates stay.
        if (item.getLatLonPoint() != null) {
            addressLatLng = new LatLng(item.getLatLonPoint().getLatitude(), item.getLatLonPoint().getLongitude());
        }

        handler.post(new Runnable() {

            @Override
            public void run() {
                if (addressLatLng != null) {
                    addressTv.setText(addressTitle);
                    refreshLocationAnim(false);

                    String pointDetails = addressTitle;
                    if (!TextUtils.isEmpty(addressDetails))
                        pointDetails = String.format("%1$s(%2$s)", addressTitle, addressDetails);

                    if (aMap != null) {
                        aMap.clear();
                        addMarkersToMap(addressLatLng, pointDetails);
                        aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(addressLatLng, 18f, 30f, 0)));
                    }
                }
            }
        });
    }

    /**
     * Upload state of one photo: its path, a random ID and whether its upload has succeeded.
     */
    class SentFile {
        /**
         * Maximum size passed to the scaled decode in getFileBytes; getFileBytesNotCompress
         * ignores it.
         */
        private static final int IMAGE_WIDTH = 720;
        private static final int IMAGE_HEIGHT = 1280;
        public String path;
        public Guid id = Guid.newGuid();
        public boolean isSent;

        public SentFile(String path, boolean isSent) {
            super();
            this.path = path;
            this.isSent = isSent;
        }

        /**
         * Decodes the file scaled to 720×1280 via ImageUtility and re-encodes it as JPEG at
         * quality 80. If decoding fails the array is empty.
         */
        public byte[] getFileBytes() {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Bitmap bitmap = ImageUtility.getImageWithFilePathAndSize(path, IMAGE_WIDTH, IMAGE_HEIGHT);
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                // The bitmap is recycled right after encoding to free its pixel memory before the
                // next image is read.
                bitmap.recycle();
                bitmap = null;
                System.gc();
            }
            return baos.toByteArray();
        }

        /**
         * Decodes the file at full size and re-encodes it as JPEG at quality 100, so any previous
         * compression is kept. If the decode returns null the result is a zero-length array.
         */
        public byte[] getFileBytesNotCompress() {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                bitmap.recycle();
                bitmap = null;
                System.gc();
            }
            return baos.toByteArray();
        }
    }

    /**
     * Turns off every map gesture and selects the normal map type.
     */
    private void setUpMap() {
        aMap.getUiSettings().setScrollGesturesEnabled(false);
        aMap.getUiSettings().setZoomGesturesEnabled(false);
        aMap.getUiSettings().setAllGesturesEnabled(false);
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);
    }

    /**
     * Sets up the map once: zoom buttons on, all gestures off, so the map only follows the code's
     * camera moves. Map labels and search results use Chinese when the system language is Chinese
     * and English otherwise.
     */
    private void init() {
        if (aMap == null) {
            aMap = mapView.getMap();
            UiSettings settings = aMap.getUiSettings();
            settings.setZoomControlsEnabled(true);
            settings.setScrollGesturesEnabled(false);
            settings.setZoomGesturesEnabled(false);
            settings.setAllGesturesEnabled(false);

            aMap.setMapType(AMap.MAP_TYPE_NORMAL);

            if (AppProfileUtils.systemLanguageIsCn()){
                aMap.setMapLanguage(AMap.CHINESE);
                // ServiceSettings is a shared singleton, so this language choice also applies to
                // later searches made through that service.
                ServiceSettings.getInstance().setLanguage(ServiceSettings.CHINESE);
            } else {
                aMap.setMapLanguage(AMap.ENGLISH);
                ServiceSettings.getInstance().setLanguage(ServiceSettings.ENGLISH);
            }
        }
    }

    /**
     * Replaces everything on the map with one non-draggable marker at the point. The marker shows
     * footprintNum, and its info window is opened at once with the given text. A null point or
     * exactly (0, 0) is skipped, and the map is left as it was.
     */
    private void addMarkersToMap(final LatLng point,
                                 final String pointDetails) {
        if(aMap == null){
            return;
        }

        if(point == null || (point.latitude == 0 && point.longitude == 0)){
            return;
        }

        AMap.InfoWindowAdapter adapter = new AMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(com.amap.api.maps2d.model.Marker marker) {
                return null;
            }
            @Override
            public View getInfoContents(com.amap.api.maps2d.model.Marker marker) {
                TextView textView = new TextView(CreateFootprintActivity.this);
                // Caps the text width at screen width minus 20 dp so long addresses wrap inside
                // the screen.
                textView.setMaxWidth(DensityUtils.getScreenWidth(CreateFootprintActivity.this) - DensityUtils.dp2px(20));
                textView.setText(pointDetails);
                return textView;
            }
        };

        // This adapter replaces whatever adapter was set before, so the text comes from this
        // call's pointDetails.
        aMap.setInfoWindowAdapter(adapter);
        // objects in MarkerOptions
        MarkerOptions markerOption = new MarkerOptions();
        // position
        markerOption.position(point);
        // description
        markerOption.snippet(pointDetails);
        // draggable or noe
        markerOption.draggable(false);
        // icon
        markerOption.icon(BitmapDescriptorFactory.fromBitmap(getLocationBitmap(String.valueOf(footprintNum))));

        // Clears again here, because the callers also clear before calling.
        aMap.clear();

        Marker locationMarker = aMap.addMarker(markerOption);

        locationMarker.showInfoWindow();

        // Zoom 14 with a 30° tilt; callers that move the camera afterwards override this.
        aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(point, 14f, 30f, 0)));
    }

    //---life cycle
    @Override
    protected void onResume() {
        // Forwards the lifecycle to the MapView, which needs it to render, and reloads the server
        // time each time the screen returns.
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        getServerTime();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Besides the map state, saves the draft data that initData reads back: photo URI, photo
        // paths and tagged users.
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
        if(imageUri != null){
            outState.putParcelable("imageUri", imageUri);
        }
        if(imagePaths != null){
            outState.putStringArrayList("imagePaths", imagePaths);
        }
        if(observerUserIds != null){
            outState.putSerializable("observerUserIds", observerUserIds);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops location and drops the manager, map and view. The 8-second stop task and the
        // callbacks check for these nulls.
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        if (aMap != null) {
            aMap = null;
        }
        if(locationManager != null){
            locationManager.stopLocation();
            locationManager = null;
        }
        // Must match the addObserver made in onCreate, or the notification center would keep
        // calling into a destroyed activity.
        NotificationCenter.getInstance().removeObserver(8308, getAddressList);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Restarts location whenever request 1990 returns, whatever the result code.
        if(1990 ==requestCode) {
            Logger.error("onLocationChanged", "onActivityResult");
            locationManager.startLocation();
        }
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PhotoUtility.REQUEST_TAKE_PHOTO) {
                String filePath = PhotoUtility.onPhotoTaken(this, imageUri);
                // The taken photo passes through PhotoOperation first; only the final path it
                // reports is added, then the grid is refreshed.
                photoOperation.performFootprint(filePath, false, false, new PhotoOperation.PhotoOperationDelegate() {
                    @Override
                    public void didFinishPhotoOperation(PhotoOperation photoOperation,
                                                        String finalFilePath, int attachmentWidth, int attachmentHeight) {
                        File takenFile = new File(finalFilePath);
                        if (takenFile != null) {
                            // Makes the new file known to the media store before it is added to
                            // the list.
                            ImageUtils.scanPhotos(takenFile, CreateFootprintActivity.this);
                            imagePaths.add(finalFilePath);
                            imageGridViewAdapter.setDate(imagePaths);
                            imageGridViewAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void didFailedPhotoOperation(PhotoOperation photoOperation) {
                        Toast.makeText(CreateFootprintActivity.this,
                                R.string.image_process_gettakenimage_failed, Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (requestCode == WATCH_RESULT) {
                if (data != null) {
                    ArrayList<String> imageListFilePath = (ArrayList<String>)data.getSerializableExtra("imagePathList");
                    if (imageListFilePath != null) {
                        imagePaths.clear();
                        for (String path : imageListFilePath){
                            if(path.startsWith("file://")){
                                path = path.substring("file://".length());
                            }
                            imagePaths.add(path);
                        }
                    }
                    imageGridViewAdapter.setDate(imagePaths);
                    imageGridViewAdapter.notifyDataSetChanged();
                }
            } else if (requestCode == OBSERVER_INTENT) {
                if(data != null && data.getExtras() != null) {
                    // The picker returns DirectoryUser objects under "users"; they replace the
                    // current tagged set.
                    ArrayList<DirectoryUser> users = (ArrayList<DirectoryUser>) data.getExtras().get("users");
                    setObserverLabels(users);
                }
            } else if(requestCode == RETURN_FROM_SELECTED_ADDRESS_ACTIVITY && resultCode == Activity.RESULT_OK){
                if(data == null){
                    return;
                }
                // The picked POI replaces the address the same way a reverse-geocode result does.
                // The label shows the title and the marker shows "Title(Details)" when details
                // exist.
                PoiItem item = data.getParcelableExtra("POI");
                addressTitle = item.getTitle();
                addressDetails = item.getSnippet() == null ? "" : item.getSnippet();
                if(nowLocation != null) {
                    if (nowLocation.getProvince() != null && nowLocation.getProvince().equals(nowLocation.getCity())) {
                        addressDetails = nowLocation.getProvince() + " " + nowLocation.getDistrict() + " " + addressDetails;
                    } else {
                        addressDetails = nowLocation.getProvince() + " " + nowLocation.getCity() + " " + nowLocation.getDistrict() + " " + addressDetails;
                    }
                }
                if(item.getLatLonPoint() != null){
                    addressLatLng = new LatLng(item.getLatLonPoint().getLatitude(),
                            item.getLatLonPoint().getLongitude());
                }
                addressTv.setText(addressTitle);
                String pointDetails = addressTitle;
                if(!TextUtils.isEmpty(addressDetails)){
                    pointDetails = String.format("%1$s(%2$s)", addressTitle, addressDetails);
                }

                addMarkersToMap(addressLatLng, pointDetails);
            }
        }
    }

    /**
     * Loads the users this user shares footprints with and shows them in the prompt above the
     * form. The loading view is shown only when allowCreatingMoudle returns true and is dismissed
     * in both callbacks.
     */
    public void requestSharingData() {
        Guid userId = DirectoryConfiguration.getUserId(this);
        GetFootprintShares getFootprintShares = new GetFootprintShares(userId);
        boolean isExpired = AppProfileUtils.allowCreatingMoudle(mContext, FootprintGraphApplication.footprintGraphAppId);
        if (isExpired) {
            LoadingView.show(this, this);
        }
        FootprintGraphApplication.getFootprintGraphEngineInstance().invokeAsync(getFootprintShares, 3, true, new HttpEngineHandleStatusCallBack(this,
                HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
            @Override
            public void handleStatusSuccess(HttpInvokeItem task, boolean isCache) {
                GetFootprintShares.Result result = ((GetFootprintShares) task).getOutput();
                LoadingView.dismiss();
                if (result != null && result.code == 0) {
                    ArrayList<Guid> targetUserIds = result.getTargetUserIds();
                    getUsers(targetUserIds);
                }
                LoadingView.dismiss();
            }

            @Override
            public void handleStatusFailure(HttpInvokeItem task, boolean isCache) {
                LoadingView.dismiss();
            }
        });
    }

    /**
     * An empty or null ID list hides the prompt. Otherwise it fetches the users and joins their
     * names with "、". With more than three it shows the first three plus the total count, e.g.
     * five users give "A、B、C" and "5". With three or fewer it shows all names.
     */
    public void getUsers(ArrayList<Guid> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            atPrompt.setVisibility(View.GONE);
            return;
        }

        GetUsers getUsers = new GetUsers(DirectoryConfiguration.getUserId(mContext), userIds);
        HttpEngine directoryEngine = DirectoryApplication.getDirectoryEngineInstance();
        if (directoryEngine != null) {
            directoryEngine.invokeAsync(getUsers, 3, true, new HttpEngineHandleStatusCallBack(
                    mContext, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem task, boolean isCache) {
                    // Sets the shared ModuleApplication flag that the user list has been loaded.
                    ModuleApplication.isUserListLoaded = true;
                    ArrayList<DirectoryUser> result = ((GetUsers) task).getOutput();
                    if (result.size() > 0) {
                        atPrompt.setVisibility(View.VISIBLE);
                        String names = "";
                        if (result.size() > 3) {
                            names += result.get(0).name + "、";
                            names += result.get(1).name + "、";
                            names += result.get(2).name;
                            atPrompt.setText(getString(R.string.share_records_for_sameone_more_than_three,
                                    names, Integer.toString(result.size())));
                        } else {
                            for (int i = 0; i < result.size(); i++) {
                                if (i == result.size() - 1) {
                                    names += result.get(i).name;
                                } else {
                                    names += result.get(i).name + "、";
                                }
                            }
                            atPrompt.setText(getString(R.string.share_records_for_sameone_less_than_three,
                                    names));
                        }
                    } else {
                        atPrompt.setVisibility(View.GONE);
                    }
                }

                @Override
                public void handleStatusFailure(HttpInvokeItem task, boolean isCache) {
                    LoadingView.dismiss();
                }
            });
        }
    }

    /**
     * Updates the counter label and rebuilds the tagged ID list from the picked users in their
     * order. A null list only sets the label to 0.
     */
    private void setObserverLabels(ArrayList<DirectoryUser> users) {
        if (users != null) {
            tvAssociation.setText(String.format(associationStr, users.size()));
            observerUserIds = new ArrayList<>();
            for (DirectoryUser user : users) {
                addObserver(user);
            }
        } else {
            tvAssociation.setText(String.format(associationStr, 0));
        }
    }

    /**
     * Adds only the user's ID; the list is created fresh in setObserverLabels before this is
     * called.
     */
    private void addObserver(DirectoryUser user) {
        if (observerUserIds != null) {
            observerUserIds.add(user.id);
        }
    }

    //---AMap
    @Override
    public boolean onMarkerClick(final Marker marker) {
        // Returning false lets the map run its default click handling.
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMapLoaded() {
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Builds an info window from the popup layout, filled by render.
        View infoContent = getLayoutInflater().inflate(R.layout.popup_location, null);
        render(marker, infoContent);
        return infoContent;
    }

    /**
     * Shows the marker title or hides its view when there is none; the snippet view is filled only
     * when a snippet exists.
     */
    private void render(Marker marker, View view) {
        String title = marker.getTitle();
        TextView titleUi = ((TextView) view.findViewById(R.id.title));
        if (title != null) {
            SpannableString titleText = new SpannableString(title);
            titleUi.setText(titleText);

        } else {
            titleUi.setVisibility(View.GONE);
        }
        String snippet = marker.getSnippet();
        TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
        if (snippet != null) {
            SpannableString snippetText = new SpannableString(snippet);
            snippetUi.setText(snippetText);
        }
    }

    /**
     * Runs a new POI search when notification 8308 arrives; registered in onCreate and removed in
     * onDestroy.
     */
    Observer getAddressList = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            locationManager.refreshPOISearch();
        }
    };
}
