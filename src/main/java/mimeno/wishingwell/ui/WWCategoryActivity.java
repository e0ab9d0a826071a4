/*
 * Lists wish template groups in a ListView so the user can pick a category. onCreate builds the
 * title bar and a list bound to an empty adapter. It then starts one async request, and the shared
 * callback field fills the adapter when the server returns a group list. When a screen launched
 * with WWConstDef.REQUEST_CODE_SWITCH_TO_CREATE_APPLY returns WWConstDef.RESULT_OK with data, this
 * activity sets that same result and intent as its own and finishes. The created result therefore
 * travels back through this screen to the one that opened it.
 */
package mimeno.wishingwell.ui;

import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import mimeno.wishingwell.invokeitems.WishTemplateGroupInvokeItem;
import mimeno.wishingwell.invokeitems.WishTemplateInvokeItem;
import mimeno.wishingwell.model.WishTemplate;
import mimeno.wishingwell.model.WishTemplateBean;
import mimeno.wishingwell.ui.adapter.WishTemplateAdapter;
import mimeno.wishingwell.ui.utils.WWConstDef;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;

import java.util.List;

public class WWCategoryActivity extends BaseActivity {

    /**
     * Created in initView with no data; only the group callback's setData fills it.
     */
    private WishTemplateAdapter adapter;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.layout_ww_category_activity);

        initAbTitleBar();
        // initView must come before the request, because the callback calls adapter.setData and
        // would otherwise find a null adapter.
        initView();

        requestGetWishTemplateGroups();
    }

    private void initAbTitleBar() {
        AbTitleBar titleBar = getTitleBar();
        titleBar.setTitleText(getString(R.string.ww_category_tile));
        titleBar.setLogo(R.drawable.menu_ww_back_selector);
    }

    private void initView() {
        listView = (ListView) findViewById(R.id.listView);
        // The null data list means the ListView starts empty until the groups arrive.
        adapter = new WishTemplateAdapter(null, this);
        listView.setAdapter(adapter);
    }

    private void getWishTemplate() {
        final WishTemplateInvokeItem wishTemplateInvokeItem = new WishTemplateInvokeItem();
        HttpEngine httpEngine = WishingWellApplication.getWishingWellEngine();
        if (httpEngine != null) {
            httpEngine.invokeAsync(wishTemplateInvokeItem, 4, true, new HttpEngineHandleStatusCallBack(this,
                    HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {

                @Override
                public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                    List<WishTemplate> list = ((WishTemplateInvokeItem) item).getOutput();

                    LoadingView.dismiss();
                    if (null != list && !list.isEmpty()) {
                    }

                }

                @Override
                public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {

                    if (isCache && AppProfileUtils.allowCreatingMoudle(
                            WWCategoryActivity.this, WishingWellApplication.WishingWellAppId)) {
                        LoadingView.show(WWCategoryActivity.this, WWCategoryActivity.this);

                    } else {
                        LoadingView.dismiss();

                    }
                }
            });
        }
    }

    private void requestGetWishTemplateGroups() {
        final WishTemplateGroupInvokeItem wishTemplateInvokeItem = new WishTemplateGroupInvokeItem();
        HttpEngine httpEngine = WishingWellApplication.getWishingWellEngine();
        // If the application has no engine, nothing is requested and the list stays empty.
        if (httpEngine != null) {
            httpEngine.invokeAsync(wishTemplateInvokeItem, 4, true, callBack);
        }
    }

    /**
     * This is an instance field built when the activity object is constructed, so every call of
     * requestGetWishTemplateGroups reuses this one callback. It receives the activity as its
     * context.
     */
    private HttpEngineHandleStatusCallBack callBack = new HttpEngineHandleStatusCallBack(this,
            HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {

        @Override
        public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
            List<WishTemplateBean> wishTemplates = ((WishTemplateGroupInvokeItem) item).getOutput();
            LoadingView.dismiss();

            // A null output keeps whatever the adapter already holds. An empty list is passed
            // through and clears it.
            if (null != wishTemplates) {
                adapter.setData(wishTemplates);
            }
        }

        @Override
        public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
            // On failure with isCache set, the loading view is shown again; otherwise it is
            // dismissed.
            if (isCache) {
                LoadingView.show(WWCategoryActivity.this, WWCategoryActivity.this);

            } else {
                LoadingView.dismiss();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The intent is forwarded only when all three checks pass: the request code, RESULT_OK and
        // non-null data. In any other case this screen stays open.
        if (requestCode == WWConstDef.REQUEST_CODE_SWITCH_TO_CREATE_APPLY) {
            if (WWConstDef.RESULT_OK == resultCode) {
                if (data != null) {
                    setResult(WWConstDef.RESULT_OK, data);
                    finish();
                }
            }
        }

    }
}
