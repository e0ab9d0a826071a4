/*
 * Shows on a map the footprint tracks of the users who recorded footprints in a time range, one
 * user at a time or several together. onCreate reads the range, sort and optional user filter from
 * the intent, then requests the user list; the first user's footprints are fetched at once and the
 * others on tap. Each user's footprints become numbered markers joined by a coloured line, and
 * these are kept per user in hashMap so that unchecking the user removes them. The camera is
 * fitted to every marker in hashMap, or to a located position when there are none. Location runs
 * only after the permission check, for at most eight seconds, and its reverse-geocoded result only
 * sets that fallback camera position.
 */
package mimeno.footprintgraph.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.footprintgraph.entity.Footprint;
import mimeno.footprintgraph.entity.Sort;
import mimeno.footprintgraph.invokeitems.GetFootprintUsers;
import mimeno.footprintgraph.invokeitems.GetUsersFootprints;
import mimeno.footprintgraph.ui.adapter.TrackUserListAdapter;

import collaboration.common.view.ui.BOLocationManager;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.timeselect.TimeUtils;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.ServiceSettings;
import com.bo.permission.OnPermissionCallback;
import com.bo.permission.PermissionAlterDialogFactory;
import com.bo.permission.PermissionHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Registers itself as the map's click, camera, drag, load, marker, info-window and
 * info-window-adapter listener in initMap, and as the reverse-geocode listener of the location
 * manager; most of those callbacks are left empty.
 */
public class FootprintLocusActivity extends BaseActivity implements AMap.OnCameraChangeListener,
        AMap.OnMapClickListener,
        AMap.OnMarkerDragListener,
        AMap.OnMapLoadedListener,
        AMap.OnMarkerClickListener,
        AMap.OnInfoWindowClickListener,
        AMap.InfoWindowAdapter,
        BOLocationManager.BOLMReGeocodeListener {

    private MapView mapView;
    private AMap aMap;
    private GridView userList;
    private TextView empty;
    private RelativeLayout guide, content;

    private BOLocationManager locationManager;

    /**
     * Fallback camera centre used when no marker is on the map; set by the first valid footprint
     * if still null, and overwritten by each reverse-geocode result.
     */
    private LatLng defaultLatLng;
    private PermissionHelper permissionHelper;

    /**
     * Created while the activity is constructed, so it posts to the main thread; used for the
     * delayed location stop and the geocode callback.
     */
    private Handler handler = new Handler();

    private TrackUserListAdapter trackUserListAdapter;
    private Date beginCreateTime;
    private Date endCreateTime;
    private Sort sort;
    /**
     * User ids passed in the intent; when present and non-empty, only these users are kept from
     * the server's user list. Null means no filter.
     */
    private ArrayList<Guid> oldUserIds;

    /**
     * Maps each shown user to the Marker and Polyline objects drawn for them, in one mixed list. A
     * user is in this map only while their track is on screen, and moveCameraAllMark collects its
     * markers from here.
     */
    private HashMap<Guid, ArrayList<Object>> hashMap = new HashMap<>();
    /**
     * Twelve marker icons; a user's list position modulo 12 picks one, paired with the colour at
     * the same index below.
     */
    private int[] mapIconArray = new int[]{R.drawable.footprint_mapicon_1, R.drawable.footprint_mapicon_2, R.drawable.footprint_mapicon_3,
            R.drawable.footprint_mapicon_4, R.drawable.footprint_mapicon_5, R.drawable.footprint_mapicon_6, R.drawable.footprint_mapicon_7,
            R.drawable.footprint_mapicon_8, R.drawable.footprint_mapicon_9, R.drawable.footprint_mapicon_10, R.drawable.footprint_mapicon_11,
            R.drawable.footprint_mapicon_12};
    private int[] colorArray = new int[]{R.color.footprint_color_1, R.color.footprint_color_2, R.color.footprint_color_3,
            R.color.footprint_color_4, R.color.footprint_color_5, R.color.footprint_color_6, R.color.footprint_color_7,
            R.color.footprint_color_8, R.color.footprint_color_9, R.color.footprint_color_10, R.color.footprint_color_11,
            R.color.footprint_color_12};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of the calls below matters. The dates are read before the title bar, which
        // shows them. The views are found before the listener and the map are set up. The location
        // manager is created before the permission check, because a granted permission calls
        // startLocation at once.
        super.onCreate(savedInstanceState);

        setAbContentView(R.layout.activity_footprint_locus);
        getIntentData();
        initAbTitleBar();
        initView(savedInstanceState);
        setListener();
        initMap();
        initBOLocationManager();
        checkLocalPermission();
        getUserData();
        // The check runs after the screen is built, so the expired dialog appears over the loaded
        // activity rather than stopping it.
        if (!AppProfileUtils.allowCreatingMoudle(this, FootprintGraphApplication.footprintGraphAppId)) {
            DialogUtility.showExpiredDialog(this);
        }
    }

    private void getIntentData() {
        Intent intent = getIntent();
        // Each missing extra gets a default: today's start and end from TimeUtils, and descending
        // creation time for the sort.
        if (intent.hasExtra("beginTime")) {
            beginCreateTime = (Date) intent.getSerializableExtra("beginTime");
        } else {
            beginCreateTime = TimeUtils.getTimesMorning();
        }
        if (intent.hasExtra("endTime")) {
            endCreateTime = (Date) intent.getSerializableExtra("endTime");
        } else {
            endCreateTime = TimeUtils.getTimesNight();
        }
        if (intent.hasExtra("sort")) {
            sort = (Sort) intent.getSerializableExtra("sort");
        } else {
            sort = Sort.CreatedTimeDescending;
        }
        if (intent.hasExtra("UserIds")) {
            // The cast is unchecked; a non-list extra would fail here with a ClassCastException.
            oldUserIds = (ArrayList<Guid>)getIntent().getSerializableExtra("UserIds");
        }
    }

    private void initAbTitleBar() {
        AbTitleBar abTitleBar = getTitleBar();
        abTitleBar.setLogo(getResources().getDrawable(R.drawable.btn_footprint_back_selector));
        abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The dates are null only if an extra was present with a null value; then the plain title
        // is shown instead of the date range.
        if (beginCreateTime == null || endCreateTime == null) {
            abTitleBar.setTitleText(R.string.footprint_locus);
        } else {
            // Replaces the title text with a custom layout that shows the range as "yyyy/MM/dd -
            // yyyy/MM/dd".
            abTitleBar.clearTitleView();
            LinearLayout titleLayout = abTitleBar.getTitleTextLayout();
            titleLayout.removeAllViews();
            View rootView = View.inflate(this, R.layout.activity_locus_title_bar, null);
            TextView timeText = (TextView) rootView.findViewById(R.id.tvAbTime);

            String beginTimeStr = DateTimeUtility.getDateTimeString(beginCreateTime, "yyyy/MM/dd");
            String endTimeStr = DateTimeUtility.getDateTimeString(endCreateTime, "yyyy/MM/dd");
            timeText.setText(beginTimeStr + " - " + endTimeStr);
            titleLayout.addView(rootView);
        }
    }

    private void initView(Bundle savedInstanceState) {
        mapView = (MapView) findViewById(R.id.locus_map);
        // MapView must receive onCreate with the saved state before getMap is called in initMap.
        mapView.onCreate(savedInstanceState);
        content = (RelativeLayout) findViewById(R.id.content);
        empty = (TextView) findViewById(R.id.empty);
        userList = (GridView) findViewById(R.id.user_list);
        guide = (RelativeLayout) findViewById(R.id.guid_rl);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result;
        // While the guide overlay is visible, the first touch anywhere only hides it and is
        // consumed, so it never reaches the map or the user list.
        if (guide.getVisibility() == View.VISIBLE) {
            guide.setVisibility(View.GONE);
            result = true;
        } else {
            result = super.dispatchTouchEvent(ev);
        }

        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back hides a visible guide instead of leaving the screen; otherwise the default key
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && (guide.getVisibility() == View.VISIBLE)) {
            guide.setVisibility(View.GONE);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void setValue(int userCount, ArrayList<GetFootprintUsers.FootprintUser> userArrayList) {
        // A new adapter is built on each call. The item click listener reads trackUserListAdapter,
        // so it sees the latest one.
        trackUserListAdapter = new TrackUserListAdapter(this);
        trackUserListAdapter.setData(userArrayList);
        userList.setAdapter(trackUserListAdapter);
        // Each user gets a fifth of the screen width. The grid is made exactly userCount columns
        // wide, so all users sit in one row. For example, a 1080 px screen gives 216 px columns,
        // and 8 users give a 1728 px grid.
        int columnWidth = DensityUtils.getScreenWidth(this) / 5;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(userCount * columnWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        userList.setLayoutParams(params);
        userList.setColumnWidth(columnWidth);
        userList.setStretchMode(GridView.NO_STRETCH);
        userList.setNumColumns(userCount);
    }

    private void setListener() {
        userList.setOnItemClickListener(onItemClickListener);
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Tapping a checked user removes their markers and line and unchecks them. Tapping an
            // unchecked user fetches and draws their track, and they are checked only when that
            // request succeeds.
            if (trackUserListAdapter != null) {
                TrackUserListAdapter.TrackUserListItem trackUserListItem = (TrackUserListAdapter.TrackUserListItem) trackUserListAdapter.getItem(position);
                Guid userId = trackUserListItem.footprintUser.userId;
                if (trackUserListItem.isCheck) {
                    if (hashMap.containsKey(userId)) {
                        ArrayList<Object> markLineList = hashMap.get(userId);
                        if (markLineList != null && !markLineList.isEmpty()) {
                            for (Object object : markLineList) {
                                if (object instanceof Marker) {
                                    Marker marker = (Marker) object;
                                    // Markers are removed from the map and also destroyed;
                                    // polylines only need removing.
                                    marker.remove();
                                    marker.destroy();
                                } else if (object instanceof Polyline) {
                                    Polyline polyline = (Polyline) object;
                                    polyline.remove();
                                }
                            }
                        }
                        // The entry is dropped before the camera refit, so the refit covers only
                        // the users still shown.
                        hashMap.remove(userId);
                        //移动中心
                        moveCameraAllMark(false);
                    }
                    trackUserListItem.isCheck = false;
                    // The check is cleared even when the user had no map entry, for example when
                    // all their footprints had no usable address.
                    trackUserListAdapter.setCheck(trackUserListItem);
                } else {
                    requestUserTrack(trackUserListItem, true, position);
                }
            }
        }
    };

    /**
     * 初始化AMap对象,设置相关参数
     */
    private void initMap() {
        // The null guard makes this setup run once per activity instance, since aMap is cleared
        // only in onDestroy.
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.getUiSettings().setZoomControlsEnabled(false);
            aMap.setOnMapClickListener(this);
            aMap.setOnCameraChangeListener(this);
            aMap.setOnMarkerDragListener(this);
            aMap.setOnMapLoadedListener(this);
            aMap.setOnMarkerClickListener(this);
            aMap.setOnInfoWindowClickListener(this);
            aMap.setInfoWindowAdapter(this);

            UiSettings uiSettings = aMap.getUiSettings();
            // 放大、缩小
            uiSettings.setZoomControlsEnabled(true);
            // 滑动
            uiSettings.setScrollGesturesEnabled(true);
            // 缩放
            uiSettings.setZoomGesturesEnabled(true);
            // 支持同时进行手势操作
            uiSettings.setAllGesturesEnabled(true);

            //设置平面图
            aMap.setMapType(AMap.MAP_TYPE_NORMAL);

            //初始化service中的高德地图的语言
            if (AppProfileUtils.systemLanguageIsCn()) {
                aMap.setMapLanguage("zh_cn");
                ServiceSettings.getInstance().setLanguage("zh-CN");
            } else {
                aMap.setMapLanguage("en");
                ServiceSettings.getInstance().setLanguage("en");
            }
        }
    }

    private void initBOLocationManager() {
        // Results come back through onBORegeocodeSearched, which this activity implements.
        locationManager = new BOLocationManager(this, null);
        locationManager.setBOLMReGeocodeListener(this);
    }

    private void startLocation() {
        //启动定位
        locationManager.startLocation();
        // Location stops after 8000 ms whatever has happened by then. The null check covers an
        // activity destroyed in that time, because onDestroy nulls the manager.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(locationManager != null){
                    //8秒后停止定位
                    locationManager.stopLocation();
                }
            }
        }, 8000);
    }

    private void getUserData() {
        //请求参加，获取数据
        GetFootprintUsers getFootprintUsers = new GetFootprintUsers(DirectoryConfiguration.getUserId(this),
                beginCreateTime, endCreateTime, 0, 999, true, false, sort);
        final HttpEngine httpEngine = FootprintGraphApplication.getFootprintGraphEngineInstance();
        if (httpEngine == null) {
            showToast(R.string.loadingdata_http_error);
        } else {
            // On success the user list is shown and the first user's track is requested. A
            // non-zero result code only shows the error toast.
            httpEngine.invokeAsync(getFootprintUsers, 4, true, new HttpEngineHandleStatusCallBack(
                    this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                    LoadingView.dismiss();
                    GetFootprintUsers.Result result = ((GetFootprintUsers) item).getOutput();
                    if (result.code == 0) {
                        if (result.haveDataUsers.size() > 0) {
                            // Removes through the iterator, which keeps only the users whose id is
                            // in oldUserIds. The list can become empty here, hence the second size
                            // check below.
                            if (oldUserIds != null && !oldUserIds.isEmpty()) {
                                Iterator<GetFootprintUsers.FootprintUser> iterator= result.haveDataUsers.iterator();
                                while (iterator.hasNext()) {
                                    GetFootprintUsers.FootprintUser iteratorItem = iterator.next();
                                    boolean haveTheUser = false;
                                    for (Guid userGuid : oldUserIds) {
                                            if (userGuid.equals(iteratorItem.userId)) {
                                                haveTheUser = true;
                                                break;
                                            }
                                    }
                                    if (!haveTheUser) {
                                        iterator.remove();
                                    }
                                }
                            }

                            if (result.haveDataUsers.size() > 0) {
                                //超过5个人且第一次使用时显示引导页
                                if (result.haveDataUsers.size() > 5) {
                                    if (!DirectoryConfiguration.getLocusGuidIsShowed(FootprintLocusActivity.this)) {
                                        guide.setVisibility(View.VISIBLE);
                                        DirectoryConfiguration.setLocusGuidIsShowed(FootprintLocusActivity.this, true);
                                    } else {
                                        guide.setVisibility(View.GONE);
                                    }
                                }
                                //显示有数据的人
                                setValue(result.haveDataUsers.size(), result.haveDataUsers);

                                // Position 0 exists here because haveDataUsers was just checked to
                                // be non-empty.
                                TrackUserListAdapter.TrackUserListItem trackUserListItem = (TrackUserListAdapter.TrackUserListItem) trackUserListAdapter.getItem(0);
                                //显示第一个人的足迹
                                requestUserTrack(trackUserListItem, false, 0);
                            }
                        }
                    } else {
                        showToast(R.string.loadingdata_http_error);
                    }
                }

                @Override
                public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                    // A failed cached read shows the loading view, and a failed network request
                    // dismisses it.
                    if (isCache) {
                        LoadingView.show(FootprintLocusActivity.this, FootprintLocusActivity.this);
                    } else {
                        LoadingView.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Fetches one user's footprints within the activity's time range. It draws them as numbered
     * markers and a line in the icon and colour picked by the user's grid position, then marks the
     * user as checked.
     */
    private void requestUserTrack(final TrackUserListAdapter.TrackUserListItem trackUserListItem, final boolean showLoadingView, final int position) {
        //showLoadingView=false：表示是初始化的时候执行的
        //showLoadingView=true：表示是由点击某个用户触发的
        ArrayList<Guid> filterUserIds = new ArrayList<>();
        filterUserIds.add(trackUserListItem.footprintUser.userId);
        // The sort here is always descending creation time, whatever sort the intent gave for the
        // user list.
        GetUsersFootprints requestItem = new GetUsersFootprints(DirectoryConfiguration.getUserId(mContext), filterUserIds,
                beginCreateTime, endCreateTime, 0, 999, Sort.CreatedTimeDescending);
        final HttpEngine httpEngine = FootprintGraphApplication.getFootprintGraphEngineInstance();
        if (httpEngine == null) {
            showToast(R.string.loadingdata_http_error);
        } else {
            httpEngine.invokeAsync(requestItem, 4, true, new HttpEngineHandleStatusCallBack(
                    this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                    LoadingView.dismiss();
                    GetUsersFootprints.Result result = ((GetUsersFootprints) item).getOutput();
                    if (result.code == 0) {
                        List<Footprint> footprints = result.footprints;
                        ArrayList<LatLng> latLngList = new ArrayList<>();
                        LatLng latLng;
                        int invalidFootprintCount = 0;
                        // Walks the descending list backwards, so the oldest footprint comes
                        // first. Its marker is numbered 1 and the line runs forward in time.
                        for (int i = footprints.size() - 1; i >= 0 ; i--) {
                            Footprint footprint = footprints.get(i);
                            // A point with both coordinates 0, or either coordinate equal to
                            // -18000000000, counts as invalid. It is kept as a (0,0) placeholder
                            // so that later indexes, and so the marker numbers, still match the
                            // footprint order.
                            if ((footprint.addressLatitude == 0 && footprint.addressLongitude == 0)
                                    || footprint.addressLatitude == -18000000000L || footprint.addressLongitude == -18000000000L) {
                                invalidFootprintCount ++;
                                latLng= new LatLng(0, 0);
                                latLngList.add(latLng);
                            } else {
                                // Stored coordinates are integers scaled by 10^8, so 3123456789
                                // becomes 31.23456789 degrees.
                                latLng = new LatLng(footprint.addressLatitude * 1.0 / Math.pow(10, 8),
                                        footprint.addressLongitude * 1.0 / Math.pow(10, 8));
                                latLngList.add(latLng);
                                // Only the oldest footprint can seed defaultLatLng, and only when
                                // it is valid and no earlier value exists.
                                if (i == footprints.size() - 1 && defaultLatLng == null) {
                                    defaultLatLng = latLng;
                                }
                            }
                        }
                        // Also true for an empty footprint list, since both counts are then 0, so
                        // a user with no footprints gets the same toast.
                        if (invalidFootprintCount == footprints.size()) {
                            Toast.makeText(FootprintLocusActivity.this, R.string.no_effective_address, Toast.LENGTH_SHORT).show();
                        } else {
                            //按位置取模选择图标和颜色
                            int resourcePosition = position % 12;
                            //地址图标
                            int footprintMapIconResourceId = mapIconArray[resourcePosition];
                            //轨迹线颜色
                            int footprintColorResourceId = colorArray[resourcePosition];
                            addMarkersToMap(latLngList, footprintMapIconResourceId, footprintColorResourceId, trackUserListItem.footprintUser.userId);
                        }
                        // Set even after the no-address toast, so the user shows as checked with
                        // nothing drawn.
                        trackUserListItem.isCheck = true;
                        trackUserListAdapter.setCheck(trackUserListItem);

                    } else {
                        showToast(R.string.loadingdata_http_error);
                    }
                }

                @Override
                public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                    if (isCache) {
                        // Only a tap-triggered request shows the loading view on a failed cached
                        // read; the automatic first load does not.
                        if (showLoadingView) {
                            LoadingView.show(FootprintLocusActivity.this, FootprintLocusActivity.this);
                        }
                    } else {
                        LoadingView.dismiss();
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Restarts location without the eight-second stop that startLocation adds.
        if (1990 == requestCode) {
            //重新启动定位
            Logger.error("onLocationChanged","onActivityResult");
            locationManager.startLocation();

        }
    }

    protected void onResume() {
        super.onResume();

        if (mapView != null) {
            // MapView needs each lifecycle step forwarded to it; the null checks cover calls after
            // onDestroy has cleared it.
            mapView.onResume();
        }
    }

    protected void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        if (aMap != null) {
            aMap = null;
        }
        if (locationManager != null) {
            // Stops location updates before the manager is dropped, so a pending delayed stop
            // finds it null and does nothing.
            locationManager.stopLocation();
            locationManager = null;
        }
    }


    @Override
    public void onBORegeocodeSearched(PoiItem poiItem) {
        // Ignores results that arrive after the map has been destroyed.
        if (mapView != null && mContext != null) {
            if (poiItem != null) {
                final LatLonPoint latLonPoint = poiItem.getLatLonPoint();
                poiItem.getTitle();
                poiItem.getSnippet();
                // The camera is moved on the main thread through the handler. Passing true leaves
                // the camera where it is while any marker is shown; it is moved to this position
                // only when none are.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (latLonPoint != null) {
                            LatLng latLng = new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
                            defaultLatLng = latLng;
                            moveCameraAllMark(true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Draws a single draggable marker that shows its address at once. It replaces the
     * activity-wide info window adapter with one that shows the address text, at most 20 dp
     * narrower than the screen. A point at (0,0) is not drawn.
     */
    private void addMarkerToMap(LatLng latLngList, final String address) {
        if (aMap != null) {
            if (latLngList != null) {
                 if (latLngList.latitude != 0 || latLngList.longitude != 0) {
                    AMap.InfoWindowAdapter infoWindowAdapter = new AMap.InfoWindowAdapter() {
                        @Override
                        public View getInfoWindow(Marker marker) {
                            return null;
                        }

                        @Override
                        public View getInfoContents(Marker marker) {
                            TextView textView = new TextView(mContext);
                            textView.setMaxWidth(DensityUtils.getScreenWidth(mContext) - DensityUtils.dp2px(20));
                            textView.setText(address);
                            return textView;
                        }
                    };
                    aMap.setInfoWindowAdapter(infoWindowAdapter);
                    MarkerOptions markerOption = new MarkerOptions();
                    markerOption.position(latLngList);
                    markerOption.snippet(address);
                    markerOption.draggable(true);
                    markerOption.icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_footprint_location));
                    Marker m = aMap.addMarker(markerOption);
                    m.showInfoWindow();
                }
            }
        }
    }

    /**
     * 在地图上增加一个marker,不需要congifview
     * @param latLng
     * @param number
     */
    private Marker addMarkerToMapNoInfoView(LatLng latLng, String number, int mapIconResourceId) {

        MarkerOptions markerOption = new MarkerOptions();
        markerOption.position(latLng);
        markerOption.draggable(false);
        markerOption.icon(BitmapDescriptorFactory
                .fromBitmap(getLocationBitmap(number, mapIconResourceId)));
       return aMap.addMarker(markerOption);
    }

    /**
     * 在地图上增加一组marker
     * @param latLngList
     * @param userId
     */
    private void addMarkersToMap(ArrayList<LatLng> latLngList, int mapIconResourceId, int colorResourceId, Guid userId) {
        if (aMap != null) {
            if (latLngList != null && latLngList.size() > 0) {
                ArrayList<Object> markerLineArrayList = new ArrayList<>();
                Polyline polyline = null;
                // A single point gets a marker labelled 1 but no line.
                if (1 == latLngList.size()) {
                    LatLng latLng = latLngList.get(0);
                    if (latLng != null) {
                        if (latLng.latitude != 0 || latLng.longitude != 0) {
                            Marker marker = addMarkerToMapNoInfoView(latLng, "1", mapIconResourceId);
                            if (marker != null) {
                                markerLineArrayList.add(marker);
                            }
                        }
                    }
                } else {
                    float distance = 0;
                    LatLng endLatLng, startLatLng = null;
                    if (latLngList == null) {
                        return;
                    }
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    ArrayList<LatLng> latLngs = new ArrayList<>();
                    int size = latLngList.size();
                    for (int i = 0; i < size; i++) {
                        LatLng latLng = latLngList.get(i);
                        if (latLng != null) {
                            //过滤掉经纬度都为0的点
                            if (latLng.latitude != 0 || latLng.longitude != 0) {
                                endLatLng = latLng;
                                if (startLatLng != null) {
                                    if (startLatLng.latitude != 0 || startLatLng.longitude != 0) {
                                        distance += AMapUtils.calculateLineDistance(startLatLng, endLatLng);
                                    }
                                }
                                startLatLng = latLng;
                                // The label is the index in the full list plus one, so it matches
                                // the footprint's place in time, not the count of drawn markers.
                                Marker marker = addMarkerToMapNoInfoView(latLng, String.valueOf(i + 1), mapIconResourceId);
                                if (marker != null) {
                                    markerLineArrayList.add(marker);
                                    builder.include(latLng);
                                    latLngs.add(latLng);
                                }
                            }
                        }
                    }
                    //将所有的点连接起来
                    if (latLngs != null && latLngs.size() >= 1) {
                        polyline = aMap.addPolyline(new PolylineOptions().
                                addAll(latLngs).width(7).color(getResources().getColor(colorResourceId)));
                        builder.build();
                    }
                }
                // The line goes after the user's markers in the list, which unchecking removes
                // together.
                if (polyline != null) {
                    markerLineArrayList.add(polyline);
                }
                // An existing non-empty entry for the user is kept, and the new markers and line
                // are appended to it, so unchecking the user removes them all.
                if (!hashMap.containsKey(userId)) {
                   hashMap.put(userId, markerLineArrayList);
                } else {
                    ArrayList<Object> value = hashMap.get(userId);
                    if ((value == null) || value.isEmpty()) {
                        hashMap.put(userId, markerLineArrayList);
                    } else {
                        value.addAll(markerLineArrayList);
                    }
                }
                // Fits the camera to every shown user, not just the one just added.
                moveCameraAllMark(false);
            }
        }
    }

    /**
     * Frames all markers in hashMap. One marker gives zoom 18 with a 30 degree tilt; two or more
     * give a bounds fit with 10 dp padding. With no markers the camera goes to defaultLatLng if
     * set. A true fromLocation skips the move only when markers exist.
     */
    private void moveCameraAllMark(boolean fromLocation) {
        Collection<ArrayList<Object>> allList = hashMap.values();
        // The list is filled from the Marker entries only; polylines in the same lists are
        // skipped.
        if (allList != null && allList.size() > 0) {             ArrayList<Marker> allMarkArrayList = new ArrayList<>();
            for (ArrayList<Object> arrayListItem : allList) {
                for (Object objectItem : arrayListItem) {
                    if (objectItem instanceof Marker) {
                        allMarkArrayList.add((Marker)objectItem);
                    }
                }
            }
            if (!allMarkArrayList.isEmpty()) {
                //来自定位回调时不移动地图
                if (!fromLocation) {
                    if (allMarkArrayList.size() == 1) {
                        LatLng latLng = allMarkArrayList.get(0).getPosition();
                        aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                                latLng, 18, 30, 0)));
                    } else {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (Marker marker : allMarkArrayList) {
                            builder.include(marker.getPosition());
                        }
                        LatLngBounds bounds = builder.build();
                        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, DensityUtils.dp2px(10)));
                    }
                }
            } else if (defaultLatLng != null) {
                aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                        defaultLatLng, 18, 30, 0)));
            }
        } else if (defaultLatLng != null) {
            aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(defaultLatLng , 18, 30, 0)));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permissionHelper != null) {
            // Forwards the system result to the helper, which calls the matching callback below.
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 检查定位权限
     */
    private void checkLocalPermission() {
        // The helper is created once and reused. The request below is sent on every call.
        if (permissionHelper == null) {
            permissionHelper = PermissionHelper.getInstance(this, new OnPermissionCallback() {
                @Override
                public void onPermissionGranted(@NonNull String[] permissionName) {

                    // Three callbacks start location: granted, already granted and no permission
                    // needed. A plain decline does nothing.
                    startLocation();
                }

                @Override
                public void onPermissionDeclined(@NonNull String[] permissionName) {
                    //拒绝权限，这里啥都不做
                }

                @Override
                public void onPermissionPreGranted(@NonNull String permissionsName) {
                    startLocation();
                }

                @Override
                public void onPermissionNeedExplanation(@NonNull final String permissionName) {
                    LoadingView.dismiss();
                    AlertDialog alterDialog = PermissionAlterDialogFactory.getAlertDialog(FootprintLocusActivity.this, getString(R.string.permission_request_title), getString(R.string.permission_allow_prompt)
                            , getString(R.string.why_need_localtion_permission), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // After the explanation dialog is confirmed, the permission is
                                    // requested again.
                                    permissionHelper.requestAfterExplanation(permissionName);
                                }
                            });
                    if (!alterDialog.isShowing()) {
                        alterDialog.show();
                    }
                }

                @Override
                public void onPermissionReallyDeclined(@NonNull String permissionName) {
                    LoadingView.dismiss();
                    AlertDialog alterDialog = PermissionAlterDialogFactory.getAlertDialog(FootprintLocusActivity.this
                            , getString(R.string.permission_request_title)
                            , getString(R.string.permission_allow_prompt)
                            , getString(R.string.why_need_localtion_permission)
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // When the permission was declined for good, confirming the
                                    // dialog sends the user to the system settings screen instead.
                                    permissionHelper.openSettingsScreen();
                                }
                            });
                    if (!alterDialog.isShowing()) {
                        alterDialog.show();
                    }
                    //完全拒绝权限，引导用户到权限设置页面
                }

                @Override
                public void onNoPermissionNeeded(@NonNull Object permissionName) {
                    startLocation();
                }
            });
        }
        permissionHelper.setForceAccepting(false).request(Manifest.permission.ACCESS_FINE_LOCATION);
    }


    /**
     * @param number           图中的序号文字
     * @param mapIconResourceId 原图资源
     * @return 绘制序号后的图片
     */
    protected Bitmap getLocationBitmap(String number, int mapIconResourceId) {
        // The decoded resource is copied into a mutable ARGB_8888 bitmap so that a Canvas can draw
        // on it.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), mapIconResourceId).copy(Bitmap.Config.ARGB_8888, true);
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight);
        // set a canvas to a drawn bitmap
        Canvas canvas = new Canvas(bitmap);
        // The text is white, bold and centred on the x-coordinate. The size is 22 px and is not
        // scaled for screen density.
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(22);
        textPaint.setColor(Color.WHITE);
        textPaint.setFakeBoldText(true);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float topHeight = fontMetrics.top;
        float bottomHeight = fontMetrics.bottom;
        float fontHeight = bottomHeight - topHeight;
        //绘制地图上的序号，是在预留了顶部10%以后的空间的
        float y = (bitmapHeight - (bitmapHeight - fontHeight) / 2) - fontMetrics.bottom - bitmapHeight * 0.1f;
        canvas.drawText(number, bitmapWidth / 2, y, textPaint);
        return bitmap;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {

    }

    @Override
    public void onMapClick(LatLng latLng) {

    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

    }

    @Override
    public void onMapLoaded() {

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false leaves marker taps to the map's default handling.
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {

    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null makes the map use its default window frame and fill it with
        // getInfoContents.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Used for markers added while this activity is the map's info window adapter;
        // addMarkerToMap replaces that adapter for the whole map.
        View infoContent = getLayoutInflater().inflate(
                R.layout.popup_location, null);
        render(marker, infoContent);
        return infoContent;
    }

    private void render(Marker marker, View view) {
        String title = marker.getTitle();
        TextView titleUi = ((TextView) view.findViewById(R.id.title));
        // A null title hides its view. A null snippet leaves the layout's own text in place.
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
}
