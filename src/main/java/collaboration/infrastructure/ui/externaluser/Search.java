package collaboration.infrastructure.ui.externaluser;

import android.common.Guid;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.content.Context;
import android.text.TextUtils;

import collaboration.infrastructure.invokeitems.ExternalUser.SearchExternalAccountUserItem;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

/**
 * Looks up, by account name (an email or a mobile number, typed or read from a QR code), a user of
 * another corporation who can be added as an external user. Oneself and colleagues are refused.
 */
public class Search {

    /** The account types the directory knows account names by. */
    public static final int ACCOUNT_TYPE_EMAIL = 1;
    public static final int ACCOUNT_TYPE_MOBILE = 10;

    private Context context;
    private HandleSuccess handleSuccess;
    private HandleFailure handleFailure;

    public Search(Context context, HandleSuccess handleSuccess, HandleFailure handleFailure) {
        this.context = context;
        this.handleSuccess = handleSuccess;
        this.handleFailure = handleFailure;
    }

    public void search(String accountName) {
        if (TextUtils.isEmpty(accountName)) {
            LoadingView.dismiss();
            handleFailure.handleFailure(R.string.external_user_search_empty);
            return;
        }
        HttpEngine engine = DirectoryApplication.getDirectoryEngineInstance();
        if (engine == null) {
            LoadingView.dismiss();
            handleFailure.handleFailure(R.string.operation_http_error);
            return;
        }
        final String account = accountName.trim();
        int accountType = account.contains("@") ? ACCOUNT_TYPE_EMAIL : ACCOUNT_TYPE_MOBILE;
        SearchExternalAccountUserItem item = new SearchExternalAccountUserItem(
                DirectoryConfiguration.getCorporationId(context), accountType, account);
        engine.invokeAsync(item, 3, true, new HttpEngineHandleStatusCallBack(context,
                HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
            @Override
            public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                LoadingView.dismiss();
                SearchExternalAccountUserItem.Result result = ((SearchExternalAccountUserItem) item).getOutput();
                if (result.code != 0 || result.user == null) {
                    handleFailure.handleFailure(R.string.external_user_search_no_result);
                } else if (result.user.id.equals(DirectoryConfiguration.getUserId(context))) {
                    handleFailure.handleFailure(R.string.external_user_search_is_me);
                } else if (result.corporation != null && Guid.isNullOrEmpty(result.corporation.id) == false
                        && result.corporation.id.equals(DirectoryConfiguration.getCorporationId(context))) {
                    handleFailure.handleFailure(R.string.search_result_is_colleague);
                } else {
                    handleSuccess.handleSuccess(result.user, result.corporation, result.defaultImageHubService);
                }
            }

            @Override
            public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                LoadingView.dismiss();
                handleFailure.handleFailure(R.string.operation_http_error);
            }
        });
    }
}
