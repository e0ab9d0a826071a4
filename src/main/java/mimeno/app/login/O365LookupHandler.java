package mimeno.app.login;

import android.app.Activity;
import android.common.http.HttpInvokeItem;
import android.content.Context;

import mimeno.app.MainApplication;
import mimeno.app.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.hubs.UploadFile;
import collaboration.infrastructure.invokeitems.LookupCorporationServices;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

/**
 * The lookup of an Office 365 sign-in: the global directory service finds the corporation and the
 * account from the authorization code of the Office 365 page (account type 365 global, 366 China,
 * as the lookup screen stored it); the account name it answers is stored, and the chain goes on as
 * LookupHandler's does (corporation, install when needed, account user), with the same error codes.
 */
public class O365LookupHandler extends LookupHandler {

    public O365LookupHandler(Context context) {
        super(context);
    }

    public void lookupO365(String authCode, O365LookupCallback callback) {
        mCallback = callback;
        final int accountType = LoginConfiguration.getAccountType(mContext);
        LookupCorporationServices item = new LookupCorporationServices(accountType, authCode,
                LoginConfiguration.isO365Global(mContext));
        CollaborationHeart.getGlobalEngineInstance().invokeAsync(item, 3, true,
                new HttpEngineHandleStatusCallBack((Activity) mContext, R.string.login_failed, true) {
                    @Override
                    public void handleStatusSuccess(HttpInvokeItem item, boolean fromCache) {
                        LookupCorporationServices.Result output = ((LookupCorporationServices) item).getOutput();
                        if (output.code == 0) {
                            boolean isChangedCorporation = !DirectoryConfiguration.getCorporationId(mContext).equals(output.CorporationId);
                            MainApplication.getInstance().handleLookupCorporationServiceResult(output);
                            CollaborationHeart.initializeCorporation(mContext);
                            UploadFile.initialize(output.DefaultImageService, output.DefaultAudioService, "");
                            LoginConfiguration.setAccountName(mContext, output.AccountName);
                            getCorporationInfo(accountType, output.CorporationId, output.AccountName, isChangedCorporation);
                        } else {
                            mCallback.onFailure(ERRORCODE_INVALID_EMAIL, item);
                        }
                    }

                    @Override
                    public void handleStatusFailure(HttpInvokeItem item, boolean fromCache) {
                        mCallback.onFailure(ERRORCODE_HTTP, item);
                    }
                });
    }

    public interface O365LookupCallback extends LookupCallback {
    }
}
