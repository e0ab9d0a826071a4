/*
 * Shows one footprint on a detail screen: a map with a single marker, the time, the address, the
 * description, one or more images and a count of tagged users. onCreate reads the intent extras,
 * binds the views and the title bar, and sets up a map with gestures turned off. Nothing is
 * fetched until the map reports it has loaded; then onMapLoaded calls getData, which loads the
 * footprint asynchronously and fills every view from the result. In mark-read mode (opened from a
 * notification, or woken by an event on channel 9) getData also sends a mark-read request, and on
 * success posts event 8287.
 */
package mimeno.footprintgraph.ui;

import android.app.Activity;
import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.footprintgraph.TargetUserId;
import mimeno.footprintgraph.entity.Footprint;
import mimeno.footprintgraph.invokeitems.GetUserFootprint;
import mimeno.footprintgraph.invokeitems.MarkReadUserAtedFootprints;
import mimeno.footprintgraph.ui.view.FootprintImageStubView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack.RequestType;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMap.InfoWindowAdapter;
import com.amap.api.maps2d.AMap.OnCameraChangeListener;
import com.amap.api.maps2d.AMap.OnInfoWindowClickListener;
import com.amap.api.maps2d.AMap.OnMapClickListener;
import com.amap.api.maps2d.AMap.OnMapLoadedListener;
import com.amap.api.maps2d.AMap.OnMarkerClickListener;
import com.amap.api.maps2d.AMap.OnMarkerDragListener;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.ServiceSettings;
import com.handmark.pulltorefresh.library.internal.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FootprintDetailActivity extends BaseActivity implements
		OnMapClickListener, OnCameraChangeListener, Runnable,
		OnMarkerClickListener, OnInfoWindowClickListener, OnMarkerDragListener,
		OnMapLoadedListener, InfoWindowAdapter {
	private BitmapMemoryImageView imageView;
	/**
	 * Static, so every instance shares it; each onCreate rewrites it as the default image service
	 * URL joined with "fg", and image URLs are built on it.
	 */
	private static String rootUrl;
	private AMap aMap;
	private MapView mapView;
	private MarkerOptions markerOption;
	/**
	 * Read from the "FootprintId" extra; when it is null or empty, getData sends no request at
	 * all.
	 */
	private Guid footprintId;
	/**
	 * Null until the first successful load, and replaced on each later one.
	 */
	private Footprint footprint;
	private TextView timeTv;
	private TextView addressTv;
	private EditText messageEt;
	private FootprintImageStubView imagesContent;
	private LinearLayout addAssociation;
	private TextView associationTv;
	private LatLng myLatLng;
	private Activity mActivity;
	/**
	 * Suffix added after an image Guid to request a sized image; if dp2px(200) returned 400, it
	 * would read "_3_400_400.jpg".
	 */
	private String type = "_3_" + DensityUtils.dp2px(200) + "_"
			+ DensityUtils.dp2px(200) + ".jpg";
	private Context mContext;
	/**
	 * From the "FootprintNum" extra, default 0; 0 gives the plain pin icon, and any other value is
	 * drawn as text on the pin.
	 */
	private int footprintNum;
	private TextView message;
	private TextView picture;
	private RelativeLayout linePicture;
	private RelativeLayout lineMessage;
	/**
	 * Modes for getData: NORMAL only loads, while MARKREAD also marks the footprint's mentions as
	 * read.
	 */
	private static int NORMAL = 0, MARKREAD = 1;
	/**
	 * From the "openInNotification" extra; it picks the getData mode on the first map load.
	 */
	private boolean openInNotification;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_detail_footprint);
		mActivity = this;
		mContext = getApplicationContext();
		// Must be set before any image loads, because initImageContent builds its URL from it.
		rootUrl = UrlUtility.combine(
				DirectoryConfiguration.getDefaultImageService(mActivity), "fg");
		initData();
		initView();
		initAbTitleBar();
		mapView = (MapView) findViewById(R.id.map);
		// The MapView must get onCreate with the saved state before init calls getMap on it.
		mapView.onCreate(savedInstanceState);
		init();
		// The expired dialog is only shown; setup above has already run and is not undone.
		if (!AppProfileUtils.allowCreatingMoudle(this,
				FootprintGraphApplication.footprintGraphAppId))
			DialogUtility.showExpiredDialog(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void initData() {
		Intent intent = getIntent();
		// The Guid is passed as a Serializable extra under "FootprintId".
		footprintId = (Guid) intent.getSerializableExtra("FootprintId");
		footprintNum = intent.getIntExtra("FootprintNum", 0);
		openInNotification = intent.getBooleanExtra("openInNotification", false);
	}

	private void initAbTitleBar() {
		AbTitleBar abTitleBar = getTitleBar();
		abTitleBar.setLogo(getResources().getDrawable(
				R.drawable.btn_footprint_back_selector));
		// The logo acts as the back button.
		abTitleBar.getLogoView().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		abTitleBar.setTitleText(R.string.detail_name);
	}

	private void initView() {
		timeTv = (TextView) findViewById(R.id.tv_time);
		addressTv = (TextView) findViewById(R.id.tv_address);
		messageEt = (EditText) findViewById(R.id.et_message);
		imageView = (BitmapMemoryImageView) findViewById(R.id.footprint_detail_image_view);
		imagesContent = (FootprintImageStubView) findViewById(R.id.footprint_detail_images);
		addAssociation = (LinearLayout) findViewById(R.id.add_association);
		addAssociation.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Fast repeated taps are ignored, so only one list screen opens per tap burst.
				if (!Utils.isFastDoubleClick()) {
					// The cast needs the stored list to be an ArrayList, since it goes into the
					// intent as that type.
					if (footprint.footprintats != null)
						startAtMeListActivity((ArrayList<TargetUserId>) footprint.footprintats);
				}
			}
		});
		associationTv = (TextView) findViewById(R.id.tv_association);
		message = (TextView) findViewById(R.id.message);
		picture = (TextView) findViewById(R.id.picture);
		linePicture = (RelativeLayout) findViewById(R.id.line_picture);
		lineMessage = (RelativeLayout) findViewById(R.id.line_message);

	}

	/**
	 * Opens the tagged-user list, passing the ids as the "TargetUserIds" extra.
	 */
	private void startAtMeListActivity(ArrayList<TargetUserId> targetUserIds) {
		Intent intent = new Intent(mActivity, AtMeListActivity.class);
		intent.putExtra("TargetUserIds", targetUserIds);
		startActivity(intent);
	}

	/**
	 * type is NORMAL or MARKREAD; any value other than MARKREAD behaves as NORMAL.
	 */
	public void getData(final int type) {
		if (!Guid.isNullOrEmpty(footprintId)) {
			// The loading overlay is shown only when the module is allowed, but the request is
			// sent either way.
			if (AppProfileUtils.allowCreatingMoudle(this,
					FootprintGraphApplication.footprintGraphAppId))
				LoadingView.show(mActivity, mActivity);
			GetUserFootprint getUserFootprint = new GetUserFootprint(
					footprintId);
			FootprintGraphApplication.getFootprintGraphEngineInstance()
					.invokeAsync(
							getUserFootprint,
							3,
							true,
							new HttpEngineHandleStatusCallBack(
									FootprintDetailActivity.this,
									RequestType.LoadingData, true) {

								@Override
								public void handleStatusSuccess(
										HttpInvokeItem item, boolean isFromCache) {
									// Dismissed first, so the overlay clears even when the guard
									// below returns early.
									LoadingView.dismiss();
									// The views may already be gone by the time the response
									// arrives.
									if (mActivity == null || addressTv == null)
										return;
									GetUserFootprint.Result result = ((GetUserFootprint) item)
											.getOutput();

									// A code of 0 means the server returned the footprint; any
									// other code only shows the error toast.
									if (result.code == 0) {
										// The mark-read call runs beside the view filling, not
										// after it; its failure is ignored, and only a 0 result
										// posts event 8287 with no payload.
										if (type == MARKREAD) {
											final MarkReadUserAtedFootprints markReadUserAtedFootprints = new MarkReadUserAtedFootprints(
													DirectoryConfiguration
															.getUserId(mActivity),
													footprintId);
											FootprintGraphApplication
													.getFootprintGraphEngineInstance()
													.invokeAsync(
															markReadUserAtedFootprints,
															3,
															true,
															new HttpEngineCallback() {

																@Override
																public void handleSuccess(
																		HttpInvokeItem item,
																		boolean isFromCache) {
																	MarkReadUserAtedFootprints.Result result = ((MarkReadUserAtedFootprints) item)
																			.getOutput();
																	long code = result.code;
																	if (0L == code) {
																		NotificationCenter
																				.getInstance()
																				.postNotification(
																						8287,
																						null);
																	}
																}

																@Override
																public void handleFailure(
																		HttpInvokeItem item,
																		boolean isFromCache) {

																}
															});
										}
										footprint = result.footprint;
										if (footprint != null) {
											// Compares the signed-in user id with the footprint
											// owner to log one of two analytics events.
											if (DirectoryConfiguration
													.getUserId(
															FootprintDetailActivity.this)
													.equals(footprint.userId)) {
												MobclickAgent.onEvent(
														mActivity,
														getString(R.string.Home_CheckIn_Detail_Self));
											} else {
												MobclickAgent.onEvent(
														mActivity,
														getString(R.string.Home_CheckIn_Detail_Others));
											}
											// An empty or null address name falls back to the
											// "location empty" text.
											if (!TextUtils
													.isEmpty(footprint.addressName))
												addressTv.setText(footprint
														.getPlaceName(footprint.addressName));
											else
												addressTv
														.setText(R.string.create_footprint_location_empty);
											// The stored time is UTC and is converted to local
											// time before formatting; a null time clears the
											// field.
											if ((footprint.createdTime) != null)
												timeTv.setText(DateTimeUtility
														.getDateTimeString(DateTimeUtility
																.convertUtcToLocal(footprint.createdTime)));
											else
												timeTv.setText("");
											// Exactly one image uses the single image view, more
											// than one uses the stub grid, and zero or null hides
											// the picture label, its divider and both views.
											ArrayList<Guid> imageIds = (ArrayList<Guid>) footprint.imageIds;
											if (imageIds != null
													&& imageIds.size() == 1) {
												picture.setVisibility(View.VISIBLE);
												linePicture
														.setVisibility(View.VISIBLE);
												imageView
														.setVisibility(View.VISIBLE);
												imagesContent
														.setVisibility(View.GONE);
												initImageContent(imageIds
														.get(0));
											} else if (imageIds != null
													&& imageIds.size() > 1) {
												picture.setVisibility(View.VISIBLE);
												linePicture
														.setVisibility(View.VISIBLE);
												imageView
														.setVisibility(View.GONE);
												imagesContent
														.setVisibility(View.VISIBLE);
												initImagesContent(imageIds);
											} else {
												picture.setVisibility(View.GONE);
												linePicture
														.setVisibility(View.GONE);
												imageView
														.setVisibility(View.GONE);
												imagesContent
														.setVisibility(View.GONE);
											}

											// An empty description hides both the label and the
											// text field.
											if (TextUtils
													.isEmpty(footprint.description)) {
												message.setVisibility(View.GONE);
												messageEt
														.setVisibility(View.GONE);
											} else {
												message.setVisibility(View.VISIBLE);
												messageEt
														.setVisibility(View.VISIBLE);
												messageEt
														.setText(footprint.description);
											}
											// The tag row shows only when at least one tagged user
											// exists.
											if (footprint.footprintats != null
													&& footprint.footprintats
															.size() > 0) {
												addAssociation
														.setVisibility(View.VISIBLE);
												setObserverLabels(footprint.footprintats);
											} else {
												addAssociation
														.setVisibility(View.GONE);
											}
											// The separator above the message section hides only
											// when both the description and the tag row are
											// hidden.
											if (message.getVisibility() == View.GONE
													&& addAssociation
															.getVisibility() == View.GONE) {
												lineMessage
														.setVisibility(View.GONE);
											} else {
												lineMessage
														.setVisibility(View.VISIBLE);
											}
											// coordinates are stored as degrees scaled by 10^8
											if (footprint.addressLongitude != 0
													|| footprint.addressLatitude != 0) {
												// Dividing by 10^8 turns the stored value into
												// degrees, e.g. 1234567890 becomes 12.3456789.
												myLatLng = new LatLng(
														footprint.addressLatitude
																* 1.0
																/ Math.pow(10,
																		8),
														footprint.addressLongitude
																* 1.0
																/ Math.pow(10,
																		8));
												// The marker and camera are set only if the map
												// exists; each successful load adds another marker.
												if (aMap != null) {
													addMarkersToMap(
															myLatLng,
															footprint.getDetailsAddressName(footprint.addressName));
													// Centres on the footprint at zoom 18, tilt 30 and
													// bearing 0.
													aMap.moveCamera(CameraUpdateFactory
															.newCameraPosition(new CameraPosition(
																	myLatLng,
																	18, 30, 0)));
												}
											}
										} else {
											// A success code with no footprint is reported as a
											// load error.
											Toast.makeText(
													mActivity,
													R.string.loadingdata_http_error,
													Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(mActivity,
												R.string.loadingdata_http_error,
												Toast.LENGTH_LONG).show();
									}
								}

								@Override
								public void handleStatusFailure(
										HttpInvokeItem item, boolean isFromCache) {
									// Failure only clears the overlay; no message is shown.
									LoadingView.dismiss();
									if (mActivity == null)
										return;
								}
							});
		}
	}

	/**
	 * A placeholder is shown first, and the image loader replaces it with the sized image fetched
	 * from rootUrl + guid + type.
	 */
	public void initImageContent(final Guid guid) {
		imageView.setImageBitmap(ImageUtils.readBitMap(mContext,
				R.drawable.default_image));
		imageView.setScaleType(ScaleType.FIT_XY);
		String url = UrlUtility.combine(rootUrl, guid + type);
		BOImageLoader.getInstance().DisplayImage(url, imageView);
		final ArrayList<Guid> guids = new ArrayList<Guid>();
		guids.add(guid);
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The list holds only this Guid, so the pager always opens at position 0.
				int position = guids.indexOf(guid);
				Intent intent = CollaborationIntentCenter
						.createImagePagerIntent(mContext, guids,
								CollaborationHeart.getFootprintGraphImageHub(),
								position);
				mActivity.startActivity(intent);
			}
		});
	}

	/**
	 * Hands the whole id list to the stub view, which lays out the images itself.
	 */
	public void initImagesContent(ArrayList<Guid> imageIds) {
		imagesContent.setData(imageIds);
	}

	/**
	 * Fills the tagged-user count into the format string; a null list shows 0.
	 */
	private void setObserverLabels(List<TargetUserId> userIds) {
		if (userIds != null)
			associationTv.setText(String.format(
					getString(R.string.create_footprint_association_num),
					userIds.size()));
		else
			associationTv.setText(String.format(
					getString(R.string.create_footprint_association_num), 0));
	}

	/**
	 * Runs once, because aMap is only fetched while null; setUpMap turns zoom controls back on
	 * after this.
	 */
	private void init() {
		if (aMap == null) {
			aMap = mapView.getMap();
			aMap.getUiSettings().setZoomControlsEnabled(false);
			// Map tiles and map service results use Chinese when the system language is Chinese,
			// and English otherwise.
			if (AppProfileUtils.systemLanguageIsCn()) {
				aMap.setMapLanguage("zh_cn");
				ServiceSettings.getInstance().setLanguage("zh-CN");
			} else {
				aMap.setMapLanguage("en");
				ServiceSettings.getInstance().setLanguage("en");
			}
			setUpMap();
		}
	}

	/**
	 * Registers this activity for every map callback, including the info window adapter that
	 * addMarkersToMap later replaces.
	 */
	private void setUpMap() {
		aMap.setOnMapClickListener(this);
		aMap.setOnCameraChangeListener(this);
		aMap.setOnMarkerDragListener(this);
		aMap.setOnMapLoadedListener(this);
		aMap.setOnMarkerClickListener(this);
		aMap.setOnInfoWindowClickListener(this);
		aMap.setInfoWindowAdapter(this);
		final UiSettings uiSettings = aMap.getUiSettings();
		uiSettings.setZoomControlsEnabled(true);
		uiSettings.setScrollGesturesEnabled(false);
		uiSettings.setZoomGesturesEnabled(false);
		// With all gestures off, the map cannot be panned or pinched; only the zoom buttons change
		// it.
		uiSettings.setAllGesturesEnabled(false);
		aMap.setMapType(AMap.MAP_TYPE_NORMAL);
	}

	/**
	 * Skips a null position or one at exactly 0,0, matching the check in getData.
	 */
	private void addMarkersToMap(LatLng latLng, final String address) {
		if (aMap != null && latLng != null
				&& (latLng.latitude != 0 || latLng.longitude != 0)) {
			// The info window shows the address as plain text, capped at the screen width minus
			// 20dp so long addresses wrap.
			InfoWindowAdapter infoWindowAdapter = new InfoWindowAdapter() {

				@Override
				public View getInfoWindow(Marker marker) {
					return null;
				}

				@Override
				public View getInfoContents(Marker marker) {
					TextView textView = new TextView(
							FootprintDetailActivity.this);
					textView.setMaxWidth(DensityUtils
							.getScreenWidth(FootprintDetailActivity.this)
							- DensityUtils.dp2px(20));
					textView.setText(address);
					return textView;
				}
			};
			aMap.setInfoWindowAdapter(infoWindowAdapter);
			markerOption = new MarkerOptions();
			markerOption.position(latLng);
			markerOption.snippet(address);
			// The marker is draggable even though the map's gestures are off.
			markerOption.draggable(true);
			if (footprintNum == 0)
				markerOption.icon(BitmapDescriptorFactory
						.fromBitmap(BitmapFactory.decodeResource(
								getResources(),
								R.drawable.ic_footprint_location)));
			else {
				markerOption
						.icon(BitmapDescriptorFactory
								.fromBitmap(getLocationBitmap(String
										.valueOf(footprintNum))));
			}
			Marker m = aMap.addMarker(markerOption);
			// The info window opens right away, so the address shows without a tap.
			m.showInfoWindow();
		}
	}

	/**
	 * Draws the number in white, centred on the pin bitmap.
	 */
	protected Bitmap getLocationBitmap(String number) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_footprint_location).copy(Config.ARGB_8888, true);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
		Canvas canvas = new Canvas(bitmap);
		TextPaint textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setTextSize(22);
		textPaint.setColor(Color.WHITE);
		FontMetrics fontMetrics = textPaint.getFontMetrics();
		float fontHeight = fontMetrics.bottom - fontMetrics.top;
		// Centres the text box vertically and then lifts it by a tenth of the height; for height
		// 100, fontHeight 30 and bottom 7, the baseline is 100 - 35 - 7 - 10 = 48.
		float textBaseY = height - (height - fontHeight) / 2 - fontMetrics.bottom - height * 0.1F;
		// With CENTER alignment, x is the middle of the text, so width / 2 centres it across the
		// pin.
		canvas.drawText(number, width / 2, textBaseY, textPaint);
		return bitmap;
	}

	@Override
	public void onMapClick(LatLng point) {
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
	}

	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
	}

	/**
	 * MapView needs each lifecycle call forwarded to it to keep rendering and to release
	 * resources.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * Removes the channel 9 observer so later events no longer reload this screen, then destroys
	 * the map view.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		NotificationCenter.getInstance().removeObserver(9, markReadObserver);
		if (mapView != null) {
			mapView.onDestroy();
			mapView = null;
		}
		if (aMap != null) {
			aMap = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void run() {
	}

	/**
	 * Returning false lets the map run its default marker-click handling.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
	}

	@Override
	public void onMarkerDrag(Marker marker) {
		String curDes = marker.getTitle() + getString(R.string.drag_the_current_location) + ":(lat,lng)\n("
				+ marker.getPosition().latitude + ","
				+ marker.getPosition().longitude + ")";
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
	}

	@Override
	public void onMapLoaded() {
		// The first fetch waits for the map to load, so the marker can be placed once data
		// arrives.
		if (openInNotification)
			getData(MARKREAD);
		else
			getData(NORMAL);
		// Each map load adds the observer on channel 9 again; onDestroy removes it. Every
		// notification on that channel reloads the footprint in mark-read mode.
		NotificationCenter.getInstance().addObserver(9, markReadObserver);
	}

	/**
	 * Ignores the event's source and data; any event reloads in mark-read mode.
	 */
	private Observer markReadObserver = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			getData(MARKREAD);
		}
	};

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	/**
	 * Builds the popup from popup_location while this activity is the map's info window adapter.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		View infoContent = getLayoutInflater().inflate(
				R.layout.popup_location, null);
		render(marker, infoContent);
		return infoContent;
	}

	/**
	 * A null title hides the title view; a null snippet leaves the snippet view as the layout sets
	 * it.
	 */
	private void render(Marker marker, View view) {
		final String title = marker.getTitle();
		final TextView titleUi = (TextView) view.findViewById(R.id.title);
		if (title != null) {
			final SpannableString titleText = new SpannableString(title);
			titleUi.setText(titleText);
		} else {
			titleUi.setVisibility(View.GONE);
		}
		final String snippet = marker.getSnippet();
		final TextView snippetUi = (TextView) view.findViewById(R.id.snippet);
		if (snippet != null) {
			final SpannableString snippetText = new SpannableString(snippet);
			snippetUi.setText(snippetText);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
