/*
 * Lets the user pick an address by searching points of interest through the AMap search API, then
 * returns it to the caller. Typing into the search box starts an asynchronous search in the city
 * shown in the city label, and onPoiSearched fills the list only for the latest query. Tapping the
 * city row opens CitySelectActivity, whose result replaces the city and reruns the search. Tapping
 * a list row builds an Address from that PoiItem and finishes with RESULT_OK, carrying the Address
 * under the extra key addressData.
 */
package mimeno.wishingwell.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.wishingwell.model.Address;
import mimeno.wishingwell.ui.adapter.AddAddressAdapter;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.util.KeyboardManager;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.List;

public class AddAddressActivity extends BaseActivity implements PoiSearch.OnPoiSearchListener, View.OnClickListener{
    private Activity mActivity;
    private ListView list;
    private AddAddressAdapter addAddressAdapter = null;
    private EditText editText;
    /**
     * Set only when a list row is tapped, just before the activity finishes with it.
     */
    public Address address;
    private ProgressBar loading;
    /**
     * Latest search result whose query matched the one in flight; replaced on each accepted
     * callback.
     */
    private PoiResult poiResult; // poi返回的结果
    /**
     * Reset to 0 by each doSearchQuery call and changed nowhere else, so only the first page of up
     * to 40 items is requested.
     */
    private int currentPage = 0;// 当前页面，从0开始计数
    /**
     * Query of the most recent search; onPoiSearched compares results against it to drop those
     * from older queries.
     */
    private PoiSearch.Query query;
    private PoiSearch poiSearch;
    private TextView city;                                // 当前城市
    private ImageView leftBtn = null;

    private LinearLayout layout_2;
    private AutoCompleteTextView searchText;

    /**
     * Request code used both to start CitySelectActivity and to recognise its result in
     * onActivityResult.
     */
    private static final int TO_ACTIVITY = 1758;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_address);
        mActivity = this;
        // Must run before the title bar background is set and before any search, because it looks
        // up the loading bar that doSearchQuery shows.
        setTitleBar();
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_itask_bg));
        list = (ListView) this.findViewById(R.id.address_list);
        editText = (EditText) this.findViewById(R.id.search_view);
        addAddressAdapter = new AddAddressAdapter(mActivity);
        list.setAdapter(addAddressAdapter);
        responseToListViewonItemClick();
        city = (TextView) this.findViewById(R.id.city);
        layout_2 = (LinearLayout) this.findViewById(R.id.layout);
        layout_2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Fast repeated taps are ignored so that the city picker is not opened twice.
                if (!Utils.isFastDoubleClick()) {
                    Intent intent = new Intent(mActivity, CitySelectActivity.class);
                    startActivityForResult(intent, TO_ACTIVITY);
                }
            }
        });
        addTextChangedListener();
    }

    /**
     * 搜索框添加监听器
     */
    private void addTextChangedListener() {
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the box starts no search, so the list keeps its last results.
                if(s.length() > 0) {
                    // Fires on every character change and starts a new search each time;
                    // onPoiSearched discards earlier results once their query no longer matches.
                    doSearchQuery();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
    }

    private void responseToListViewonItemClick() {
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                if (!Utils.isFastDoubleClick()) {
                    // The adapter holds the PoiItem list that onPoiSearched passed to setData.
                    PoiItem suggestionInfo = (PoiItem) parent.getAdapter().getItem(position);
                    address = new Address();
                    StringBuilder address_ = new StringBuilder(32);
                    address_.append(getString(R.string.china) + " ");
                    address_.append(suggestionInfo.getProvinceName() + " ");
                    // Example: province Beijing, city Beijing, district Chaoyang and title Park
                    // give the china string followed by Beijing Chaoyang Park, because the city is
                    // skipped when it equals the province.
                    if (!suggestionInfo.getProvinceName().equals(suggestionInfo.getCityName())) {
                        address_.append(suggestionInfo.getCityName() + " ");
                    }
                    address_.append(suggestionInfo.getAdName() + " ");
                    address_.append(suggestionInfo.getTitle());
                    address.setAddress(address_.toString());
                    address.setLatitude(suggestionInfo.getLatLonPoint()
                            .getLatitude());
                    address.setLongitude(suggestionInfo.getLatLonPoint()
                            .getLongitude());

                    Address.OtherJson otherJson = new Address.OtherJson();
                    String city = suggestionInfo.getCityName();
                    // When the POI has no city name, the city label's text is formatted into the
                    // city string resource instead.
                    if(!TextUtils.isEmpty(city)) {
                        otherJson.setCity(city);
                    } else {
                        otherJson.setCity(getString(R.string.city, AddAddressActivity.this.city.getText().toString()));
                    }
                    String province = suggestionInfo.getProvinceName();
                    otherJson.setProvince(province);
                    address.setOtherJson(otherJson);

                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // The caller reads the result under the key addressData.
                    bundle.putParcelable("addressData", address);
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }

        });
    }

    // 自定义actionbar
    public void setTitleBar() {
        leftBtn = (ImageView) this.findViewById(R.id.imageLeftBtn);
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setOnClickListener(this);
        TextView title = (TextView) this.findViewById(R.id.activity_title);
        title.setText(R.string.add_used_address);
        loading = (ProgressBar) this.findViewById(R.id.data_loading);
    }

    @Override
    public void onClick(View v) {
        if (!Utils.isFastDoubleClick()) {
            if (v == leftBtn) {
                this.finish();
            }
        }
    }

    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the screen leaves the foreground.
        KeyboardManager.hideKeyboard(mContext);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * 开始进行poi搜索
     */
    protected void doSearchQuery() {
        // The spinner stays visible until onPoiSearched runs.
        loading.setVisibility(View.VISIBLE);
        currentPage = 0;
        // The keyword is the full box text, the category is empty and the search is limited to the
        // city named in the label.
        query = new PoiSearch.Query(editText.getText().toString(), "", city.getText().toString());
        query.setPageSize(40);
        query.setPageNum(currentPage);

        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        // The result arrives in onPoiSearched; a new call replaces query and poiSearch, so an
        // older response is ignored when it arrives.
        poiSearch.searchPOIAsyn();
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int rCode) {

    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // Hidden on every callback, whatever its result code or query.
        loading.setVisibility(View.GONE);
        // Only 1000 is handled as a successful search; every other code only chooses which message
        // to show.
        if (rCode == 1000) {
            if (result != null && result.getQuery() != null) {  // 搜索poi的结果
                // Drops the results of an earlier query when the text changed before they arrived;
                // nothing is shown in that case.
                if (result.getQuery().equals(query)) {  // 是否是同一条
                    poiResult = result;
                    // 取得第一页的poiitem数据，页数从数字0开始
                    List<PoiItem> poiItems = poiResult.getPois();
                    List<SuggestionCity> suggestionCities = poiResult
                            .getSearchSuggestionCitys();

                    // POI rows take precedence, then the suggested-cities toast, then the no-data
                    // message. Only the first case updates the list, so in the other cases it
                    // keeps its older rows.
                    if (poiItems != null && poiItems.size() > 0) {
                        addAddressAdapter.setData(poiItems);
                    } else if (suggestionCities != null
                            && suggestionCities.size() > 0) {
                        showSuggestCity(suggestionCities);
                    } else {
                        Toast.makeText(mActivity, R.string.no_find_data,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(mActivity, R.string.no_find_data,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (rCode == 1102
                || rCode == 1101
                || rCode == 1802
                || rCode == 1804
                || rCode == 1806
                ) {
            // These five codes all show the network_disable message; 1001 shows error_key, and any
            // other code is appended to error_other.
            Toast.makeText(mActivity,getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
        }else if (rCode == 1001) {
            Toast.makeText(this,R.string.error_key, Toast.LENGTH_SHORT).show();
        }else {
            Toast.makeText(this,getString(R.string.error_other) + rCode, Toast.LENGTH_SHORT).show();
        }
    }

    private void showSuggestCity(List<SuggestionCity> cities) {
        // Builds a heading line and then one line per suggested city, with its name, city code and
        // ad code each after a string-resource label, all shown in one short toast.
        if (cities != null) {
            StringBuilder information = new StringBuilder(64);
            information.append(getString(R.string.recomend_city)).append("\n");
            for (SuggestionCity city : cities) {
                information.append(getString(R.string.city_name)).append(city.getCityName());
                information.append(getString(R.string.city_area_code)).append(city.getCityCode());
                information.append(getString(R.string.city_coding)).append(city.getAdCode()).append("\n");
            }
            Toast.makeText(mActivity, information.toString(), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case TO_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    // The chosen city is read from the extra key city and replaces the label that
                    // doSearchQuery searches in.
                    city.setText(data.getStringExtra("city"));
                    // Reruns the search in the new city only when the box already holds text.
                    if(!TextUtils.isEmpty(editText.getText().toString())) {
                        doSearchQuery();
                    }
                }
                break;
            default:
                break;
        }
    }


}
