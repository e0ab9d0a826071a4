package collaboration.common.view.ui;

import android.content.Context;
import android.location.Location;

import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds where the user is with the AMap location client, and for each new place also asks AMap
 * for the nearest point of interest (reverse geocoding) and for the points of interest around it,
 * of the kinds chosen in the directory settings (address types).
 * <p>
 * Results go to the listeners that are set: the location or its failure, the nearest point (null
 * when there is none), and the outcome of the search around (POI_SEARCH_DONE with getPoiItems
 * holding what was found, possibly nothing, or POI_SEARCH_FAILED).
 */
public class BOLocationManager implements AMapLocationListener, GeocodeSearch.OnGeocodeSearchListener,
        PoiSearch.OnPoiSearchListener {

    public interface BOLMLocationListener {
        void onBOLocationChanged(AMapLocation location);

        void onBoLocationFailed();
    }

    public interface BOLMReGeocodeListener {
        void onBORegeocodeSearched(PoiItem item);
    }

    public interface BOLMPOISerarchListener {
        void onBOPoiSearched(int rCode);
    }

    /** The search around answered; getPoiItems holds what it found. */
    public static final int POI_SEARCH_DONE = 100;
    /** The search around failed; getPoiItems keeps the earlier result. */
    public static final int POI_SEARCH_FAILED = 101;

    /** AMap's code for a search that succeeded. */
    private static final int AMAP_SUCCESS = 1000;
    private static final long LOCATION_INTERVAL = 2000;
    /** A new fix closer than this to the last searched place brings no new searches. */
    private static final float SEARCH_AGAIN_DISTANCE = 20;
    private static final int POI_PAGE_SIZE = 30;

    private final Context context;
    private final AMapLocationClientOption option;
    private AMapLocationClient client;
    private BOLMLocationListener locationListener;
    private BOLMReGeocodeListener reGeocodeListener;
    private BOLMPOISerarchListener poiSearchListener;

    private int maxRadiusPoiSearchOffset = 1000;
    private int maxRadiusRegeocode = 200;
    private AMapLocation lastLocation;
    private AMapLocation lastSearchedLocation;
    private ArrayList<PoiItem> poiItems;

    /**
     * @param option how to locate; null locates every two seconds with high accuracy and
     *               addresses until stopLocation
     */
    public BOLocationManager(Context context, AMapLocationClientOption option) {
        this.context = context.getApplicationContext();
        if (option == null) {
            option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            option.setInterval(LOCATION_INTERVAL);
            option.setNeedAddress(true);
            // Mock fixes are let through so that isFromMockPosition can tell them.
            option.setMockEnable(true);
        }
        this.option = option;
    }

    public void setBOLMLocationListener(BOLMLocationListener listener) {
        locationListener = listener;
    }

    public void setBOLMReGeocodeListener(BOLMReGeocodeListener listener) {
        reGeocodeListener = listener;
    }

    public void setBOLMPOISerarchListener(BOLMPOISerarchListener listener) {
        poiSearchListener = listener;
    }

    /** The radius in meters of the search for points of interest around. */
    public void setMaxRadiusPoiSearchOffset(int meters) {
        maxRadiusPoiSearchOffset = meters;
    }

    /** The radius in meters within which the nearest point of interest is looked for. */
    public void setMaxRadiusRegeocode(int meters) {
        maxRadiusRegeocode = meters;
    }

    public void startLocation() {
        if (client == null) {
            try {
                client = new AMapLocationClient(context);
            } catch (Exception e) {
                if (locationListener != null) {
                    locationListener.onBoLocationFailed();
                }
                return;
            }
            client.setLocationOption(option);
            client.setLocationListener(this);
        }
        lastSearchedLocation = null;
        client.startLocation();
    }

    /** Stops locating and lets go of the location client; startLocation starts again. */
    public void stopLocation() {
        if (client != null) {
            client.stopLocation();
            client.onDestroy();
            client = null;
        }
    }

    /** True when the last fix came from a mock location provider. */
    public boolean isFromMockPosition() {
        return lastLocation != null && lastLocation.isMock();
    }

    /** The points of interest the last successful search around found, or null before one. */
    public List<PoiItem> getPoiItems() {
        return poiItems;
    }

    /** Searches around the last fix again, for instance after the address types changed. */
    public void refreshPOISearch() {
        if (lastLocation != null) {
            searchAround(lastLocation);
        } else if (poiSearchListener != null) {
            poiSearchListener.onBOPoiSearched(POI_SEARCH_FAILED);
        }
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        if (location == null || location.getErrorCode() != 0) {
            if (locationListener != null) {
                locationListener.onBoLocationFailed();
            }
            return;
        }
        lastLocation = location;
        if (locationListener != null) {
            locationListener.onBOLocationChanged(location);
        }
        if (lastSearchedLocation == null || distanceBetween(lastSearchedLocation, location) >= SEARCH_AGAIN_DISTANCE) {
            lastSearchedLocation = location;
            searchNearest(location);
            searchAround(location);
        }
    }

    private static float distanceBetween(AMapLocation from, AMapLocation to) {
        float[] results = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), results);
        return results[0];
    }

    private void searchNearest(AMapLocation location) {
        GeocodeSearch search = new GeocodeSearch(context);
        search.setOnGeocodeSearchListener(this);
        search.getFromLocationAsyn(new RegeocodeQuery(
                new LatLonPoint(location.getLatitude(), location.getLongitude()), maxRadiusRegeocode, GeocodeSearch.AMAP));
    }

    private void searchAround(AMapLocation location) {
        PoiSearch.Query query = new PoiSearch.Query("", DirectoryConfiguration.getAddressTypeDefaultValue(context),
                location.getCityCode());
        query.setPageSize(POI_PAGE_SIZE);
        query.setPageNum(0);
        PoiSearch search = new PoiSearch(context, query);
        search.setBound(new PoiSearch.SearchBound(
                new LatLonPoint(location.getLatitude(), location.getLongitude()), maxRadiusPoiSearchOffset));
        search.setOnPoiSearchListener(this);
        search.searchPOIAsyn();
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        if (reGeocodeListener == null) {
            return;
        }
        PoiItem nearest = null;
        if (rCode == AMAP_SUCCESS && result != null && result.getRegeocodeAddress() != null) {
            List<PoiItem> pois = result.getRegeocodeAddress().getPois();
            if (pois != null && !pois.isEmpty()) {
                nearest = pois.get(0);
            }
        }
        reGeocodeListener.onBORegeocodeSearched(nearest);
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
        // Only reverse geocoding is asked for.
    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        if (rCode == AMAP_SUCCESS && result != null) {
            poiItems = result.getPois() == null ? new ArrayList<PoiItem>() : result.getPois();
            if (poiSearchListener != null) {
                poiSearchListener.onBOPoiSearched(POI_SEARCH_DONE);
            }
        } else if (poiSearchListener != null) {
            poiSearchListener.onBOPoiSearched(POI_SEARCH_FAILED);
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem item, int rCode) {
        // Only searches by area are made.
    }
}
