package collaboration.infrastructure.ui.externaluser;

import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import collaboration.infrastructure.directory.ExternalUser.ExternalUserRequest;
import collaboration.infrastructure.invokeitems.ExternalUser.GetExternalUserRequestsItem;
import collaboration.infrastructure.invokeitems.ExternalUser.MarkReadNewExternalUserRequest;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.adapter.ExternalUserVerifyAdapter;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;

/**
 * The requests other users sent to become one's external users, each to accept here or to open
 * and answer. Opening the list marks the requests read and clears the unread dots (8280, 8281).
 */
public class ExternalUserVerifyActivity extends BaseActivity {

    private ExternalUserVerifyAdapter adapter;
    private ListView requestList;
    private View noDataView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_external_user_verify);
        AbTitleBar titleBar = getTitleBar();
        titleBar.setTitleText(R.string.external_user_verify_title);
        titleBar.setLogo(R.drawable.btn_iface_selector);
        titleBar.setLogoLine(R.drawable.actionbar_line);
        titleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_iface_bg));
        titleBar.clearRightView();
        titleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        requestList = (ListView) findViewById(R.id.external_user_verify_list);
        noDataView = findViewById(R.id.no_data_container);
        adapter = new ExternalUserVerifyAdapter(this);
        requestList.setAdapter(adapter);
        loadRequests();
        markRead();
    }

    private void loadRequests() {
        HttpEngine engine = DirectoryApplication.getDirectoryEngineInstance();
        if (engine == null) {
            showToast(R.string.loadingdata_http_error);
            return;
        }
        engine.invokeAsync(new GetExternalUserRequestsItem(DirectoryConfiguration.getUserId(this)), 4, true,
                new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                    @Override
                    public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                        LoadingView.dismiss();
                        GetExternalUserRequestsItem.Result result = ((GetExternalUserRequestsItem) item).getOutput();
                        if (adapter == null) {
                            return;
                        }
                        ArrayList<ExternalUserRequest> requests = result.code == 0 ? result.externalUserRequests : null;
                        boolean empty = requests == null || requests.isEmpty();
                        noDataView.setVisibility(empty ? View.VISIBLE : View.GONE);
                        requestList.setVisibility(empty ? View.GONE : View.VISIBLE);
                        adapter.setData(empty ? new ArrayList<ExternalUserRequest>() : requests);
                    }

                    @Override
                    public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                        if (!isCache) {
                            LoadingView.dismiss();
                        }
                    }
                });
    }

    private void markRead() {
        NotificationCenter.getInstance().postNotification(8280, false);
        NotificationCenter.getInstance().postNotification(8281, false);
        HttpEngine engine = DirectoryApplication.getDirectoryEngineInstance();
        if (engine != null) {
            engine.invokeAsync(new MarkReadNewExternalUserRequest(DirectoryConfiguration.getUserId(this)), 3, true,
                    new HttpEngineCallback() {
                        @Override
                        public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                        }

                        @Override
                        public void handleFailure(HttpInvokeItem item, boolean isCache) {
                        }
                    });
        }
    }

    /**
     * A request answered on its own screen comes back with its new status.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ExternalUserConfirmExternalUserActivity.REQUEST_CODE_RETURN_USERREQUEST_STATUS
                && resultCode == RESULT_OK && data != null) {
            ExternalUserRequest request = data.getParcelableExtra("ExternalUserRequest");
            if (request != null) {
                adapter.updateExternalUserRequest(request);
            }
        }
    }

    @Override
    protected void onDestroy() {
        adapter = null;
        super.onDestroy();
    }
}
