/*
 * Shows one incoming external-user request passed in through the intent, fetches the requesting
 * user's details asynchronously, and lets the current user approve it directly or reject it after
 * a confirmation dialog. The request object and the loaded external user are kept in fields:
 * initViewData and its detail callback fill them, and responseToExternalUserRequest reads them
 * when the answer is sent. The same request, with its status updated after a successful answer, is
 * handed back to the caller under the "ExternalUserRequest" extra with RESULT_OK. onCreate must
 * bind both buttons before initViewData runs, because that method changes their enabled state and
 * visibility.
 */
package collaboration.infrastructure.ui.externaluser;

import android.app.Activity;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpCacheDb;
import android.common.http.HttpInvokeItem;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.common.Constants;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.ExternalUser.DirectoryExternalUser;
import collaboration.infrastructure.directory.ExternalUser.ExternalUserRequest;
import collaboration.infrastructure.directory.ExternalUser.ExternalUserRequestStatus;
import collaboration.infrastructure.invokeitems.ExternalUser.GetExternalUserDetailItem;
import collaboration.infrastructure.invokeitems.ExternalUser.ResponseExternalUserRequestItem;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.images.OnLoadImageCompleted;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalUserConfirmExternalUserActivity extends BaseActivity implements View.OnClickListener
{

    /**
     * Public request code, not read anywhere in this class.
     */
    public static final int REQUEST_CODE_RETURN_USERREQUEST_STATUS = 100;
    
    private Button rejectButton;

    private Button approvedButton;

    /**
     * Read from the intent extra and returned through the same extra key; its status field is
     * changed in place after a successful answer.
     */
    private ExternalUserRequest externalUserRequest;

    private TextView commentsTv;
    
    /**
     * Application context, used for toasts and user-id lookups inside network callbacks, including
     * toasts shown just before finish.
     */
    private Context mContext;
    
    private Activity mActivity;

    /**
     * Set only when the detail request succeeds; the approve path reads its id, so approval relies
     * on a successful detail load.
     */
    private DirectoryExternalUser externalUser;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.layout_confirm_external_user_activity);
        mContext = getApplicationContext();
        mActivity = this;
        // The title bar is set up before the buttons are bound; its logo handler reads
        // externalUserRequest only when tapped, so a later assignment is fine.
        initActionBar();

        rejectButton = (Button) findViewById(R.id.confirm_page_refuse_btn);
        rejectButton.setOnClickListener(this);

        approvedButton = (Button) findViewById(R.id.confirm_page_ok_btn);
        approvedButton.setOnClickListener(this);

        // Must run after both buttons are bound, since it disables or hides them depending on the
        // request status.
        initViewData();
    }
    
    private void initActionBar()
    {
        AbTitleBar mAbTitleBar = this.getTitleBar();
        mAbTitleBar.setTitleText(getResources().getString(R.string.external_user_confirm_external_user));
        mAbTitleBar.setLogo(R.drawable.btn_iface_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_iface_bg));
        
        mAbTitleBar.clearRightView();
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
                // Going back through the logo still reports RESULT_OK and returns the request as
                // it currently stands, which may be unchanged.
                getIntent().putExtra("ExternalUserRequest", externalUserRequest);
                setResult(RESULT_OK, getIntent());
                finish();
                
            }
        });
    }
    
    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        // Rejecting asks for confirmation and only sends the answer once the positive button is
        // pressed; approving sends it at once.
        if (id == R.id.confirm_page_refuse_btn)
        {
            DialogUtility.showPositiveNegativeAlertDialog(mActivity, R.string.external_user_dialog_message, R.string.external_user_dialog_positive,
                    R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            // The analytics event is logged as soon as the request is sent, not
                            // after the server confirms it.
                            responseToExternalUserRequest(ExternalUserRequestStatus.Rejected);
                            //umeng event
                            MobclickAgent.onEvent(mActivity, getString(R.string.External_User_Reject_AddRequest));
                        }
                    });
        }
        else if(id == R.id.confirm_page_ok_btn)
        {
            // Approval has no dialog; the button is enabled only after the detail load succeeds,
            // so externalUser is set by the time this runs.
            responseToExternalUserRequest(ExternalUserRequestStatus.Approved);
            
            //umeng event
            MobclickAgent.onEvent(mActivity, getString(R.string.External_User_Accept_AddRequest));
        }
    }

    private void initViewData()
    {
        commentsTv = (TextView) findViewById(R.id.input_comments);
        // With no request extra, none of the branches below run and the screen stays unpopulated.
        externalUserRequest = (ExternalUserRequest) getIntent().getParcelableExtra("ExternalUserRequest");
        if (externalUserRequest != null)
        {
            // A waiting request keeps both buttons visible but disabled until the requester's
            // details arrive. Any other status means the request was already answered, so the
            // screen becomes read-only: the buttons are hidden and the comments view cannot be
            // clicked or focused.
            if (externalUserRequest.status == ExternalUserRequestStatus.Waiting)
            {
                rejectButton.setEnabled(false);
                approvedButton.setEnabled(false);
            }
            else
            {
                rejectButton.setVisibility(View.GONE);
                approvedButton.setVisibility(View.GONE);
                commentsTv.setClickable(false);
                commentsTv.setFocusable(false);
            }

            // The current user id and the request's sourceUserId form this query; the approve path
            // builds the same pair to find the cached response, so both places must stay in step.
            GetExternalUserDetailItem detailItem = new GetExternalUserDetailItem(DirectoryConfiguration.getUserId(this), externalUserRequest.sourceUserId);
            DirectoryApplication.getDirectoryEngineInstance().invokeAsync(detailItem, 4, true,
                    new HttpEngineHandleStatusCallBack(ExternalUserConfirmExternalUserActivity.this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {

                        @Override
                        public void handleStatusSuccess(HttpInvokeItem item, final boolean isCache)
                        {
                            LoadingView.dismiss();
                            GetExternalUserDetailItem.Result result = ((GetExternalUserDetailItem) item).getOutput();
                            // A null user leaves the buttons disabled and the fields empty; the
                            // loading view is still dismissed.
                            externalUser = result.externalUser;
                            if (externalUser != null)
                            {
                                rejectButton.setEnabled(true);
                                approvedButton.setEnabled(true);
                                TextView name = (TextView) findViewById(R.id.external_user_name);
                                name.setText(externalUser.name);

                                TextView email = (TextView) findViewById(R.id.external_user_email);
                                email.setText(externalUser.email);
                                try
                                {
                                    // A null additionalInformationJson becomes an empty string,
                                    // which org.json rejects with a JSONException, so the comments
                                    // view keeps its layout text. A valid object with no non-empty
                                    // "Text" shows the "no comments" string instead.
                                    JSONObject jsonComments = new JSONObject(externalUserRequest.additionalInformationJson == null ? "" : externalUserRequest.additionalInformationJson);
                                    if (jsonComments != null)
                                    {
                                        String comments = jsonComments.optString("Text");
                                        commentsTv.setText(TextUtils.isEmpty(comments) ? getResources().getString(R.string.external_user_add_comments_null) : comments);
                                    }
                                }
                                catch (JSONException e1)
                                {
                                    e1.printStackTrace();
                                }
                                try
                                {
                                    TextView company = (TextView) findViewById(R.id.external_user_company);
                                    // externalCorporation holds a JSON object as a string; only
                                    // its "Name" is shown, and optString gives an empty string
                                    // when the key is missing.
                                    JSONObject corporationJsonObj = new JSONObject(externalUser.externalCorporation);
                                    company.setText(corporationJsonObj.optString("Name"));
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }

                                final ImageView avatar = (ImageView) findViewById(R.id.avatarView);
                                avatar.setImageResource(R.drawable.default_avatar);
                                // The user id stored as the tag lets the load callback check
                                // whether the view still belongs to this user.
                                avatar.setTag(externalUser.id);
                                // Portrait URL for the user's portraitId at the small portrait
                                // size in both dimensions, in png format.
                                String portraitUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(externalUser.portraitId, 7, Constants.portraitSizeS, Constants.portraitSizeS, "png"); 
                                BOImageLoader.getInstance().DisplayImage(portraitUrl, avatar, new OnLoadImageCompleted()
                                {
                                    @Override
                                    public void OnLoadImageCompleted(View view, Bitmap bitmap)
                                    {
                                        // the view may have been reused for another user meanwhile
                                        Guid userId = (Guid) view.getTag();
                                        // Compares against the externalUser field as it is when
                                        // the image arrives, not when the load started.
                                        if (externalUser.id.equals(userId))
                                        {
                                            ImageView image = (ImageView) view;
                                            image.setImageBitmap(bitmap);
                                        }
                                        else
                                        {
                                            ImageView image = (ImageView) view;
                                            image.setImageResource(R.drawable.default_avatar);
                                        }
                                    }

                                    @Override
                                    public void OnLoadImageFailed()
                                    {
                                    }
                                });
                            }
                        }

                        @Override
                        public void handleStatusFailure(HttpInvokeItem item, boolean isCache)
                        {
                            // A failed cache read shows the loading view while the request carries
                            // on; a failed network call dismisses it.
                            if (isCache)
                            {
                                LoadingView.show(ExternalUserConfirmExternalUserActivity.this, ExternalUserConfirmExternalUserActivity.this);
                            }
                            else if (!isCache)
                            {
                                LoadingView.dismiss();
                            }
                        }
                    });
        }
    }

    private void responseToExternalUserRequest(final ExternalUserRequestStatus userRequestStatus)
    {
        // The enum is turned into the integer code that the response item sends.
        int status = ExternalUserRequestStatus.toInt(userRequestStatus);
        
        // Shown before sending; both the success and failure callbacks dismiss it.
        LoadingView.show(this, this);
        ResponseExternalUserRequestItem responseExternalUserRequestItem = new ResponseExternalUserRequestItem(
                DirectoryConfiguration.getUserId(this), externalUserRequest.requestId, status, externalUserRequest.additionalInformationJson);
        DirectoryApplication.getDirectoryEngineInstance().invokeAsync(responseExternalUserRequestItem, 3, true, new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {

            @Override
            public void handleStatusSuccess(HttpInvokeItem item, final boolean isCache)
            {
                LoadingView.dismiss();
                ResponseExternalUserRequestItem.Result result = ((ResponseExternalUserRequestItem) item).getOutput();
                // Only code 0 counts as success; any other code shows a generic error toast and
                // leaves the screen open so the user can try again.
                switch ((int) result.code)
                {
                    case 0:
                        switch (userRequestStatus)
                        {
                        case Approved:
                            // Removes the cached detail response for this requester, using the
                            // same key built from the same user pair as the load in initViewData,
                            // so later detail lookups are not served the pre-approval copy.
                            HttpCacheDb.remove(new GetExternalUserDetailItem(DirectoryConfiguration.getUserId(mContext), externalUserRequest.sourceUserId).getCacheKey(DirectoryApplication.getDirectoryEngineInstance().getRootUrl()));
                            // The repository may be null, in which case no local entry is deleted.
                            if(CollaborationHeart.getDirectoryRepository() != null)
                            {
                                CollaborationHeart.getDirectoryRepository().deleteExternalUser(externalUser.id);
                            }

                            // Opens the detail screen for the approved user; this activity then
                            // finishes and returns its own result in the same step.
                            Intent intent = new Intent(ExternalUserConfirmExternalUserActivity.this, ExternalUserDetailActivity.class);
                            intent.putExtra("UserId", externalUserRequest.sourceUserId);
                            startActivityForResult(intent, ExternalUserDetailActivity.EXTERNAL_USER_DETAIL);
                            // The status is updated in place so the request returned to the caller
                            // reflects the approval.
                            externalUserRequest.status = ExternalUserRequestStatus.Approved;
                            
                            NotificationCenter.getInstance().postNotification(8282, null);
                            
                            getIntent().putExtra("ExternalUserRequest", externalUserRequest);
                            setResult(RESULT_OK, getIntent());
                            finish();
                            break;
                        // After a rejection the buttons are hidden, the status is updated in
                        // place, the caller gets the request back, and a success toast is shown
                        // before the screen closes.
                        case Rejected:
                            
                            rejectButton.setVisibility(View.GONE);
                            approvedButton.setVisibility(View.GONE);
                            
                            externalUserRequest.status = ExternalUserRequestStatus.Rejected;
                            
                            getIntent().putExtra("ExternalUserRequest", externalUserRequest);
                            setResult(RESULT_OK, getIntent());
                            Toast.makeText(mContext, R.string.external_use_refuse_success, Toast.LENGTH_SHORT).show();
                            finish();
                            
                            break;
                        }
                        break;
                    default:
                        Toast.makeText(mContext, R.string.operation_http_error, Toast.LENGTH_SHORT).show();
                        break;
                }
            }

            @Override
            public void handleStatusFailure(HttpInvokeItem item, boolean isCache)
            {
                // On a failed call the loading view is dismissed, the status stays unchanged and
                // the screen remains open, so the buttons can be used again.
                LoadingView.dismiss();
            }
        });
    }
}
