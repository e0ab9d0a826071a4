/*
 * Shows one wish's log as a chat-style thread and lets the current user post to it, act on it as
 * an approver, or share and export it. The wish comes either as a UserWish extra or, when opened
 * from a notification, only as an id that getWish fetches first. Either way the same sequence
 * follows: initActionBar sets the title, requestData loads a page of logs into WWLogAdapter, and
 * displayLogStatusView fills the status bar for the wish's status and the user's role. Outgoing
 * text and attachments go through MessagesController, whose progress comes back through
 * didReceivedNotification and updates the adapter. Observers registered in onCreate are removed
 * again in release, which runs on back press and on destroy.
 */
package mimeno.wishingwell.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.common.ActionBarStyle;
import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.StorageUtility;
import android.common.UrlUtility;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.log.Logger;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.datacube.ui.download.DownloadAsyncTask;
import mimeno.datacube.ui.download.DownloadListener;
import mimeno.wishingwell.invokeitems.GetWish;
import mimeno.wishingwell.invokeitems.GetWishDetail;
import mimeno.wishingwell.invokeitems.GetWishLogsInvokeItem;
import mimeno.wishingwell.invokeitems.MarkWishRead;
import mimeno.wishingwell.invokeitems.UpdateParticipantStatus;
import mimeno.wishingwell.model.BriefInformation;
import mimeno.wishingwell.model.MetaDataProperty;
import mimeno.wishingwell.model.UserWish;
import mimeno.wishingwell.model.Wish;
import mimeno.wishingwell.model.WishExtensionTime;
import mimeno.wishingwell.model.WishLog;
import mimeno.wishingwell.model.WishParticipant;
import mimeno.wishingwell.model.WishParticipantRole;
import mimeno.wishingwell.model.WishParticipantStatus;
import mimeno.wishingwell.model.WishStatus;
import mimeno.wishingwell.ui.adapter.WWLogAdapter;
import mimeno.wishingwell.ui.utils.AndroidUtilities;
import mimeno.wishingwell.ui.utils.MessagesController;
import mimeno.wishingwell.ui.utils.WWConstDef;
import mimeno.wishingwell.ui.utils.WWNotificationCenter;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.system.text.ShortMessage;

import collaboration.common.PhotoOperation;
import collaboration.common.emoji.Emoji;
import collaboration.common.emoji.OnEmojiSelectedListener;
import collaboration.common.view.ui.AudioRecordingView;
import collaboration.common.view.ui.OnInputViewSizeChangedListener;
import collaboration.common.view.ui.OnKeyboardOpenedListener;
import collaboration.common.view.ui.OnPhotoTakenListener;
import collaboration.common.view.ui.OnRecordCompletedListener;
import collaboration.common.view.ui.OnRequestRecordPermissionListener;
import collaboration.common.view.ui.OnSendButtonClickedListener;
import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentType;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.albumutils.ImageItem;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.share.ShareActionCallback;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.util.OfficeUtil;
import collaboration.infrastructure.ui.util.PhotoUtility;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.bo.permission.OnPermissionCallback;
import com.bo.permission.PermissionAlterDialogFactory;
import com.bo.permission.PermissionHelper;
import com.garmedor.taskforce.AttachmentExtension;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the WWNotificationCenter delegate so that thumbnail, acknowledgement and send-error
 * events for outgoing messages reach didReceivedNotification.
 */
public class WWLogActivity extends BaseActivity implements WWNotificationCenter.NotificationCenterDelegate {
    /**
     * Inflated content layout; showPopupWindow also uses it as the anchor window for the share
     * menu.
     */
    private View rootView;

    /**
     * Holds exactly one bar view at a time; each show*View method clears it before inflating its
     * own layout.
     */
    private LinearLayout statusBar;

    private Activity mActivity;

    private PullToRefreshListView logListView;

    private WWLogAdapter wwLogAdapter;

    /**
     * Request code for the detail screen; a RESULT_OK answer from it makes onActivityResult finish
     * this activity.
     */
    private static final int REQUEST_CODE_WW_DETAIL_ACTIVITY = 100;

    private PhotoOperation photoOperation;
    /**
     * Camera output target set by the photo-taken listener and read back for REQUEST_TAKE_PHOTO;
     * onSaveInstanceState and onCreate carry it across activity recreation as a path string.
     */
    private Uri imageUri;
    private AudioRecordingView audioRecordingView;

    /**
     * Share modes passed unchanged from shareMenuClickListener through share and
     * getUserNameForShare into getExportPdf, which all switch on them.
     */
    private final int SHARE_MESSAGE = 0;
    private final int SHARE_EMAIL = 1;
    private final int EXPORT_DETAIL = 2;

    /**
     * Sent as the mimeType query parameter of the export URL and reused when opening the
     * downloaded report in another app.
     */
    private static final String EXPORT_PDF_MIMETYPE = "application/pdf";

    /**
     * Key for every request and attachment path in this screen; requestData does nothing while it
     * is null or empty.
     */
    private Guid wishId;

    /**
     * Stays null in the notification path until getWish succeeds; the show*View methods read the
     * wish through it, so it must be set before displayLogStatusView runs.
     */
    private UserWish userWish;

    private PopupWindow mPopupWindow;
    private PlatformActionListener paListener;

    /**
     * Page size for GetWishLogsInvokeItem; a first load asks for logs 0 to 19, and each later pull
     * asks for the next 20 after those already shown.
     */
    private int count = 20;

    private Guid userId;

    /**
     * Unread count captured from the intent before any marking; lets a first page served from
     * cache still trigger markReadLogs, and is zeroed once marking starts.
     */
    private long _originUnreadLogCount = 0;
    /**
     * Filled by initParticipants and read by loadParticipantNames and the append*Text methods, so
     * all three see the same split of participants.
     */
    private List<WishParticipant> approvers = new ArrayList<>();
    private List<WishParticipant> observers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // imageUri was saved with getPath, so it is parsed back here; an empty string leaves the
        // field null.
        if (null != savedInstanceState) {
            String imageUri = savedInstanceState.getString("imageUri");
            if (!TextUtils.isEmpty(imageUri)) {
                this.imageUri = Uri.parse(imageUri);
            }
        }

        mActivity = this;
        // The SDK must be initialised before shareMessage asks it for the short-message platform.
        ShareSDK.initSDK(CollaborationHeart.getAppContext());
        // Builds paListener, which shareMessage later attaches to the platform to report the share
        // result.
        initNotificationCallback();
        rootView = View.inflate(mActivity, R.layout.layout_ww_log_activity, null);
        setAbContentView(rootView);

        userId = DirectoryConfiguration.getUserId(this);

        statusBar = (LinearLayout) findViewById(R.id.wish_log_status_container);

        logListView = (PullToRefreshListView) findViewById(R.id.ww_log_list_view);
        // Pull-down calls requestData with isRefreshAll false, so start is the adapter's current
        // count: with 20 logs shown it asks for logs 20 to 39 and appends them. It reads userWish,
        // so the list must not be pulled before the wish is known. Pull-up does nothing.
        logListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                requestData(userWish.getWish(), false, false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });

        // Must follow setAbContentView, because dealingWithKeyboard looks up the input view in the
        // inflated layout.
        dealingWithKeyboard();

        photoOperation = new PhotoOperation(this);

        wwLogAdapter = new WWLogAdapter(this);
        logListView.setAdapter(wwLogAdapter);

        Intent intent = getIntent();
        // Two entry paths: a notification carries only a WishId and defers all setup to getWish;
        // otherwise a full UserWish is passed and setup runs at once.
        boolean isNotification = intent.getBooleanExtra("IsNotification", false);
        if (isNotification) {
            wishId = (Guid) intent.getSerializableExtra("WishId");
            if (!Guid.isNullOrEmpty(wishId)) {
                getWish(wishId);
            }

        } else {
            // The unread count is copied before requestData, because markReadLogs will reset the
            // one stored in userWish.
            userWish = (UserWish) getIntent().getParcelableExtra("UserWish");
            _originUnreadLogCount = userWish.getUnreadLogCount();
            wwLogAdapter.setWish(userWish.getWish());

            wishId = userWish.getWish().getId();

            // The timestamp set here is sent with the log request and is what updateWishLogs later
            // compares a refreshed wish against.
            userWish.getWish().setTimestamp(new Date());
            wwLogAdapter.setWishId(wishId);
            initActionBar(userWish.getWish());
            requestData(userWish.getWish(), true, true);

            displayLogStatusView(userWish.getWish());
        }

        // Both notifications lead to requestWishLogByWishId; release removes them with the same
        // ids and observer instances.
        NotificationCenter.getInstance().addObserver(8286, didSocketMessageReceived);
        NotificationCenter.getInstance().addObserver(8287, updateWishLogFromEdit);

        // The six ids registered here match the six removed in release; a new id has to be added
        // in both places.
        WWNotificationCenter.getInstance().addObserver(this, WWNotificationCenter.messageThumbGenerated);
        WWNotificationCenter.getInstance().addObserver(this, WWNotificationCenter.FileUploadProgressChanged);
        WWNotificationCenter.getInstance().addObserver(this, WWNotificationCenter.FileDidUpload);
        WWNotificationCenter.getInstance().addObserver(this, WWNotificationCenter.FileDidFailUpload);
        WWNotificationCenter.getInstance().addObserver(this, WWNotificationCenter.messageReceivedByAck);
        WWNotificationCenter.getInstance().addObserver(this, WWNotificationCenter.messageSendError);

        // When the module may not be created, the expired dialog is shown on top of the screen
        // already built; getWish checks the same condition before showing its loading view.
        if (!AppProfileUtils.allowCreatingMoudle(this, WishingWellApplication.WishingWellAppId)) {
            DialogUtility.showExpiredDialog(this);
        }

    }

    private void initNotificationCallback() {
        // From Lollipop on, the white variant of the icon is used for the share-result
        // notification.
        int icon = R.drawable.notification_start;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon = R.drawable.notification_start_white;
        }
        paListener = new ShareActionCallback(this, icon, getString(R.string.app_name));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the path is stored; onCreate parses it back with Uri.parse.
        if (null != imageUri) {
            outState.putString("imageUri", imageUri.getPath());
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Replaces the bar to match the wish. When the stored wish's status differs from the new one,
     * userWish takes the new wish and two notifications tell other screens about the change; this
     * happens before the bar is built because the bar reads the name through userWish.
     */
    private void displayLogStatusView(Wish wish) {
        if (null != wish) {
            if (null != userWish && userWish.getWish().getStatus() != wish.getStatus()) {
                userWish.setWish(wish);
                NotificationCenter.getInstance().postNotification(WWConstDef.NOTIFICATION_TAG_WISH_STATUS_UPDATED, userWish);
                NotificationCenter.getInstance().postNotification(WWConstDef.NOTIFICATION_TAG_FAVORITES_STATUS_UPDATE, userWish);
            }

            WishStatus wishStatus = wish.getStatus();
            Guid currentUserId = DirectoryConfiguration.getUserId(this);
            // Approved shows the bar with sharing; Rejected shows the recreate button only to the
            // applicant; Cancelled has its own bar; any other status shows approve and reject
            // buttons only to an approver whose own entry is still Unread or Read, and otherwise
            // the processing bar.
            switch (wishStatus) {
                case Approved:
                    showApprovedView();
                    break;
                case Rejected:
                    if (wish.isApplicant(currentUserId)) {
                        showRejectView();
                    } else {
                        showNoButtonRejectView();
                    }
                    break;
                case Cancelled:
                    showCancelView();
                    break;
                default:
                    if (wish.isApprover(currentUserId)) {
                        WishParticipant auditor = wish.getParticipantForRole(currentUserId, WishParticipantRole.Approver);
                        // An approver who has already answered falls through to the processing
                        // bar, so the buttons cannot be used twice.
                        if (auditor.getStatus() == WishParticipantStatus.Unread || auditor.getStatus() == WishParticipantStatus.Read) {
                            showAuditorView(auditor);
                        } else {
                            showProcessingView();
                        }
                    } else {
                        showProcessingView();
                    }
                    break;
            }
        }
    }

    /**
     * Like the other bars: remove the old view, inflate and add the new one, then stretch it to
     * fill the container and centre it vertically.
     */
    private void showProcessingView() {
        statusBar.removeAllViews();
        View view = View.inflate(mContext, R.layout.layout_log_bar_processing, null);
        statusBar.addView(view);

        // The cast holds because addView without parameters gives the child LinearLayout's default
        // LinearLayout.LayoutParams.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER_VERTICAL;
        view.setLayoutParams(params);

        // Looked up through the activity; since the previous bar was just removed, the only match
        // is the one in the new bar.
        TextView nameTv = (TextView) findViewById(R.id.processing_bar_name);
        displayUserName(userWish.getWish(), nameTv);

    }

    /**
     * self is the current user's approver entry; both buttons ask for confirmation first, and the
     * status changes only when the dialog's positive button is pressed.
     */
    private void showAuditorView(final WishParticipant self) {
        statusBar.removeAllViews();
        View view = View.inflate(mContext, R.layout.layout_log_bar_auditor, null);
        statusBar.addView(view);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER_VERTICAL;
        view.setLayoutParams(params);

        view.findViewById(R.id.wish_reject_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUpdateParticipantStatusDialog(self, WishParticipantStatus.Rejected);
            }
        });

        view.findViewById(R.id.wish_approved_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUpdateParticipantStatusDialog(self, WishParticipantStatus.Accepted);
            }
        });
    }

    /**
     * Cancelled wishes get a bar with the applicant's name and no actions.
     */
    private void showCancelView() {
        statusBar.removeAllViews();
        View view = View.inflate(mContext, R.layout.layout_log_bar_canceled, null);
        statusBar.addView(view);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER_VERTICAL;
        view.setLayoutParams(params);

        TextView nameTv = (TextView) findViewById(R.id.processing_bar_name);
        displayUserName(userWish.getWish(), nameTv);
    }

    /**
     * Only the approved bar offers sharing; its button opens the share menu under the status bar.
     */
    private void showApprovedView() {
        statusBar.removeAllViews();
        View view = View.inflate(mContext, R.layout.layout_log_bar_approved, null);
        statusBar.addView(view);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER_VERTICAL;
        view.setLayoutParams(params);

        TextView nameTv = (TextView) findViewById(R.id.processing_bar_name);
        displayUserName(userWish.getWish(), nameTv);

        ImageButton sharingBtn = (ImageButton) findViewById(R.id.processing_bar_sharing);
        sharingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupWindow();
            }
        });
    }

    /**
     * Closes the menu before starting the chosen action; any id other than email or message is
     * treated as export.
     */
    View.OnClickListener shareMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != mPopupWindow && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
            if (v.getId() == R.id.tv_share_email) {
                share(SHARE_EMAIL);
            } else if (v.getId() == R.id.tv_share_message) {
                share(SHARE_MESSAGE);
            } else {
                share(EXPORT_DETAIL);
            }
        }
    };

    /**
     * A transparent background together with outside touch and focus lets a tap outside the menu
     * close it.
     */
    private void showPopupWindow() {

        View view = View.inflate(mActivity, R.layout.share_check_option, null);

        mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);

        // Vertical offset is the title bar's top in the window plus its height plus the status
        // bar's height; for example 50 + 96 + 120 puts the menu at y 266, just under the bar, and
        // 5 dp in from the right edge.
        int[] locations = new int[2];
        AbTitleBar titleBar = getTitleBar();
        titleBar.getLocationInWindow(locations);

        mPopupWindow.showAtLocation(rootView, Gravity.TOP | Gravity.RIGHT,
                DensityUtils.dp2px(5),
                locations[1] + ((BaseActivity) mActivity).getTitleBar().getHeight() + statusBar.getMeasuredHeight());

        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
            }
        });

        view.findViewById(R.id.tv_share_email).setOnClickListener(shareMenuClickListener);

        view.findViewById(R.id.tv_share_message).setOnClickListener(shareMenuClickListener);

        view.findViewById(R.id.tv_export_detail).setOnClickListener(shareMenuClickListener);
    }

    /**
     * Fetches the wish again so the shared text and export use current data; the loading view
     * shown here is dismissed only by the later step that ends the flow or by a failure.
     */
    private void share(int type) {

        LoadingView.show(mActivity, mActivity);
        GetWish getWishInfo = new GetWish(wishId, new Date(System.currentTimeMillis()));
        HttpEngine httpEngine = WishingWellApplication.getWishingWellEngine();
        if (httpEngine != null) {
            httpEngine.invokeAsync(getWishInfo, 3, true, new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {

                @Override
                public void handleStatusSuccess(HttpInvokeItem httpItem, boolean cacheData) {
                    GetWish getWish = (GetWish) httpItem;
                    Wish wish = getWish.getOutput();
                    switch (type) {
                        case SHARE_MESSAGE:
                        case SHARE_EMAIL:
                        case EXPORT_DETAIL:
                            // The shared text is built at once, so the participants are looked
                            // up before it.
                            loadParticipantNames(wish, new Runnable() {
                                @Override
                                public void run() {
                                    getUserNameForShare(type, wish);
                                }
                            });
                        default:
                            break;
                    }
                }

                @Override
                public void handleStatusFailure(HttpInvokeItem httpItem, boolean cacheData) {
                    // Failures of cached data are ignored; only a failed network answer dismisses
                    // the loading view and shows an error.
                    if (!cacheData) {
                        LoadingView.dismiss();
                        showToast(R.string.operation_http_error);
                    }

                }

            });
        } else {
            LoadingView.dismiss();
            showToast(R.string.operation_http_error);
        }
    }

    /**
     * Resolves the applicant's display name, which goes into the message title and the report file
     * name. Messages are sent at once after dismissing loading; email and export go on to download
     * the PDF and leave the loading view to getExportPdf.
     */
    private void getUserNameForShare(final int type, final Wish wish) {

        Guid applicantUserId = wish.getApplicantUserId();
        if (!Guid.isNullOrEmpty(applicantUserId)) {

            CollaborationHeart.getDirectoryRepository().getUser(applicantUserId, new DirectoryRepository.OnUserData() {
                @Override
                public void onSuccess(DirectoryUser directoryUser, boolean isCache) {
                    if (null != directoryUser) {

                        String applicantUserName = directoryUser.name;
                        switch (type) {
                            case SHARE_MESSAGE:
                                LoadingView.dismiss();
                                shareMessage(wish, applicantUserName);
                                break;
                            case SHARE_EMAIL:
                                getExportPdf(type, wish, applicantUserName);
                                break;
                            case EXPORT_DETAIL:
                                getExportPdf(type, wish, applicantUserName);
                                break;
                            default:
                                break;
                        }

                    } else {
                        showToast(R.string.operation_http_error);
                    }
                }

                @Override
                public void onFailure() {
                    LoadingView.dismiss();
                    showToast(R.string.operation_http_error);
                }


            });
        } else {
            LoadingView.dismiss();
            showToast(R.string.operation_http_error);
        }
    }

    private void getExportPdf(final int type, final Wish wish, final String applicantUserName) {

        // A second tap in quick succession is dropped here.
        if (Utils.isFastDoubleClick()) {
            return;
        }

        HttpEngine engine = WishingWellApplication.getWishingWellEngine();
        if (null != engine) {
            try {
                // Placeholders are filled by UrlUtility.format with the wish id, the PDF mime type
                // and the current time converted to UTC, then joined to the engine's root URL.
                String WishReportRelativePath = "Wishes/{0}/Export?mimeType={1}&timestamp={2}";
                Date now = new Date();
                Date timeStampUtc = DateTimeUtility.convertLocalToUtc(now);
                String relativeUrl = UrlUtility.format(WishReportRelativePath, wish.getId(), EXPORT_PDF_MIMETYPE, DateTimeUtility.getDateTimeString(timeStampUtc));

                String url = UrlUtility.combine(engine.getRootUrl(), relativeUrl);

                StringBuilder reportName = new StringBuilder();

                BriefInformation briefInformation = wish.deserializeBriefInformation();

                DateTimeUtility.getDateTimeString(now);
                // The report is named from the wish title and the applicant name, for example a
                // title Trip and applicant Lee give Trip_Lee.pdf.
                reportName.append(briefInformation.getTitle())
                        .append("_")
                        .append(applicantUserName)
                        .append(".pdf");

                // Any earlier download with the same name is deleted so the task writes a fresh
                // file.
                String tempLogFile = CollaborationHeart.getAppStorage().getExternalPath(reportName.toString());
                StorageUtility.deleteFile(tempLogFile);


                // The download carries the user's access token; its callbacks dismiss the loading
                // view before acting.
                DownloadAsyncTask downloadTemplateTask = new DownloadAsyncTask(url, DirectoryConfiguration.getAccessToken(getApplication()), tempLogFile, new DownloadListener() {
                    @Override
                    public void onSuccess(Object result) {
                        LoadingView.dismiss();
                        // For email, a missing or failed download still goes on to the permission
                        // check and then to an email without the PDF; for export, it ends with a
                        // toast.
                        if (null != result) {
                            String filePath = (String) result;
                            if (type == SHARE_EMAIL) {
                                checkSdCardPermission(wish, applicantUserName, filePath, reportName.toString());
                            } else {
                                OfficeUtil.openFileToOtherApp(WWLogActivity.this, filePath, reportName.toString(), EXPORT_PDF_MIMETYPE);
                            }
                        } else {
                            if (type == SHARE_EMAIL) {
                                checkSdCardPermission(wish, applicantUserName, null, null);
                            } else {
                                Toast.makeText(WWLogActivity.this, getString(R.string.export_failed), Toast.LENGTH_LONG).show();
                            }
                        }

                    }

                    @Override
                    public void onFailed() {
                        LoadingView.dismiss();
                        if (type == SHARE_EMAIL) {
                            checkSdCardPermission(wish, applicantUserName, null, null);
                        } else {
                            Toast.makeText(WWLogActivity.this, getString(R.string.export_failed), Toast.LENGTH_LONG).show();
                        }
                    }


                });
                downloadTemplateTask.execute();

            } catch (IOException e) {
                Logger.error("WWLogActivity", "export error : " + e);
                e.printStackTrace();
                LoadingView.dismiss();
                if (type == SHARE_EMAIL) {
                    checkSdCardPermission(wish, applicantUserName, null, null);
                } else {
                    Toast.makeText(WWLogActivity.this, getString(R.string.export_failed), Toast.LENGTH_LONG).show();
                }

            }
        }

    }

    /**
     * Used only in the notification path. On success it builds or updates userWish and then runs
     * the same three steps as the intent path in onCreate.
     */
    private void getWish(final Guid wishId) {

        if (AppProfileUtils.allowCreatingMoudle(this, WishingWellApplication.WishingWellAppId)) {
            LoadingView.show(mActivity, mActivity);
        }
        GetWish getWishInfo = new GetWish(wishId, new Date(System.currentTimeMillis()));
        WishingWellApplication.getWishingWellEngine().invokeAsync(getWishInfo, 3, true, new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {

            @Override
            public void handleStatusSuccess(HttpInvokeItem httpItem, boolean cacheData) {

                // userWish gets the new wish before displayLogStatusView, so the status comparison
                // there finds them equal and posts no change notifications for this first load.
                LoadingView.dismiss();
                GetWish getWish = (GetWish) httpItem;
                Wish wish = getWish.getOutput();
                wwLogAdapter.setWish(wish);
                wish.setTimestamp(new Date());
                wwLogAdapter.setWishId(wish.getId());
                if (userWish == null) {
                    userWish = new UserWish();
                }
                userWish.setWish(wish);
                userWish.setWishId(wishId);
                initActionBar(wish);
                requestData(wish, true, true);
                displayLogStatusView(wish);
            }

            @Override
            public void handleStatusFailure(HttpInvokeItem httpItem, boolean cacheData) {
                LoadingView.dismiss();
            }
        });

    }

    /**
     * Sends by short message through the share SDK; the text is the formatted title, a line break,
     * and the shared body without the email ending.
     */
    private void shareMessage(Wish wish, String applicantUserName) {

        BriefInformation briefInformation = wish.deserializeBriefInformation();

        ShortMessage.ShareParams shortMessage = new ShortMessage.ShareParams();
        shortMessage.title = briefInformation.getTitle();

        String title = String.format(mActivity.getString(R.string.ww_home_share_title), applicantUserName, briefInformation.getTitle());
        shortMessage.text = title + "\r\n" + appendText(wish, false);

        Platform shortChat = ShareSDK.getPlatform(mActivity, ShortMessage.NAME);
        shortChat.setPlatformActionListener(paListener);
        shortChat.share(shortMessage);
    }

    /**
     * Builds a multi-attachment send intent with empty recipient and copy lists, the formatted
     * title as subject and the shared body with the email ending. Every file is first copied into
     * the app's external temp folder and exposed through the FileProvider, so the receiving app
     * reads the copies.
     */
    private void shareEmail(Wish wish, String applicantUserName, String pdfFilePath, String pdfFileName) {



        BriefInformation briefInformation = wish.deserializeBriefInformation();

        Intent it = new Intent("android.intent.action.SEND_MULTIPLE");
        String[] destination = new String[0];
        String[] destinationCc = new String[0];
        it.putExtra(android.content.Intent.EXTRA_EMAIL, destination);
        it.putExtra(android.content.Intent.EXTRA_CC, destinationCc);

        String shareText = appendText(wish, true);
        it.putExtra(Intent.EXTRA_TEXT, shareText);
        String title = String.format(mActivity.getString(R.string.ww_home_share_title), applicantUserName, briefInformation.getTitle());
        it.putExtra(Intent.EXTRA_SUBJECT, title);
        ArrayList<Uri> fileUris = new ArrayList<Uri>();

        // The PDF copy replaces any older file of the same name; isPlainFileName keeps the name
        // from pointing outside the temp folder.
        if (null != pdfFilePath) {
            try {

                File pdfFile = new File(pdfFilePath);
                if (pdfFile.exists() && isPlainFileName(pdfFileName)) {
                    String pdfCacheFilePath = new File(CollaborationHeart.getAppStorage().getExternalTempPath()).getAbsolutePath();
                    pdfCacheFilePath = pdfCacheFilePath + File.separator + pdfFileName;
                    File pdfCacheFile = new File(pdfCacheFilePath);
                    if (pdfCacheFile.exists()) {
                        pdfCacheFile.delete();
                    }
                    StorageUtility.copyFile(pdfFile, pdfCacheFile);





                    Uri fileUri = FileProvider.getUriForFile(this, "mimeno.app.fileprovider", pdfCacheFile);
                    fileUris.add(fileUri);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Attachments listed in the wish's materials JSON are added as well; a JSON error drops
        // them all but the email still goes out.
        if (!TextUtils.isEmpty(wish.getMaterialsJson())) {
            try {

                JSONObject jsonValue = new JSONObject(wish.getMaterialsJson());
                ArrayList<Attachment> attachments = Attachment.deserialize(jsonValue);
                if (null != attachments && !attachments.isEmpty()) {
                    for (int i = 0; i < attachments.size(); i++) {
                        Attachment attachment = attachments.get(i);
                        String filePath = "";
                        // An attachment's file is looked for first in the wish's attachment folder
                        // and then in the added-file location; only an existing file is copied.
                        String pathFromTaskLog = AttachmentDirectory.getWishingWishAttachmentPath(wishId, attachment.id.toString());
                        String pathFromAddFile = AttachmentDirectory.getWWAttachmentPath(attachment.id, attachment.mimeType);
                        File imageFrom = new File(pathFromTaskLog);
                        File fileFromAddFile = new File(pathFromAddFile);
                        if (imageFrom.exists()) {
                            filePath = pathFromTaskLog;
                        } else if (fileFromAddFile.exists()) {
                            filePath = pathFromAddFile;
                        }
                        File file = new File(filePath);
                        if (file.exists() && isPlainFileName(attachment.name)) {
                            // Images are decoded and rewritten as JPEG at quality 100 in the temp
                            // folder; if a file of that name is already there it is reused as it
                            // is.
                            if (attachment.type == AttachmentType.IMAGE) {
                                try {
                                    String destAttachmentFilePath = new File(CollaborationHeart.getAppStorage().getExternalTempPath()).getAbsolutePath();
                                    destAttachmentFilePath = destAttachmentFilePath + File.separator + attachment.name;

                                    final File attachmentFile = new File(destAttachmentFilePath);
                                    if (!attachmentFile.exists()) {
                                        attachmentFile.createNewFile();
                                        Bitmap pic = BitmapFactory.decodeFile(filePath);
                                        FileOutputStream out = new FileOutputStream(attachmentFile);
                                        pic.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                        out.flush();
                                        out.close();
                                        Uri attachmentUri = FileProvider.getUriForFile(this, "mimeno.app.fileprovider", attachmentFile);
                                        fileUris.add(attachmentUri);

                                    } else {
                                        Uri attachmentUri = FileProvider.getUriForFile(this, "mimeno.app.fileprovider", attachmentFile);
                                        fileUris.add(attachmentUri);
                                    }

                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                            } else if (attachment.type == AttachmentType.FILE) {
                                try {

                                    String destAttachmentFilePath = new File(CollaborationHeart.getAppStorage().getExternalTempPath()).getAbsolutePath();
                                    destAttachmentFilePath = destAttachmentFilePath + File.separator + attachment.name;

                                    final File attachmentFile = new File(destAttachmentFilePath);
                                    if (!attachmentFile.exists()) {
                                        try {
                                            StorageUtility.copyFile(file, attachmentFile);
                                            Uri attachmentUri = FileProvider.getUriForFile(this, "mimeno.app.fileprovider", attachmentFile);
                                            fileUris.add(attachmentUri);
                                        } catch (IOException e) {
                                            Logger.error("WWLogActivity", "Failed to copy file", e);
                                        }

                                    } else {
                                        Uri attachmentUri = FileProvider.getUriForFile(this, "mimeno.app.fileprovider", attachmentFile);
                                        fileUris.add(attachmentUri);
                                    }

                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The read grant and the stream list are added only when at least one file was attached.
        if (!fileUris.isEmpty()) {
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);

        }

        // setType replaces the earlier value, so the intent is sent as message/rfc822.
        it.setType("image/*");
        it.setType("message/rfc822");

        startActivity(Intent.createChooser(it, "Choose Email Client"));
    }

    /**
     * Accepts only a bare file name: empty, ".", ".." and anything with a path part are refused.
     * For example "report.pdf" passes, while "a/report.pdf" fails because File.getName returns
     * only "report.pdf".
     */
    private static boolean isPlainFileName(String name) {
        return !TextUtils.isEmpty(name)
                && !".".equals(name)
                && !"..".equals(name)
                && name.equals(new File(name).getName());
    }

    /**
     * Builds the shared body in a fixed order: type lines, approvers, observers, description, then
     * the email ending if asked for. The name lookups only answer in time if loadParticipantNames
     * has already loaded them.
     */
    private String appendText(Wish wish, boolean isForEmail) {
        StringBuilder sb = new StringBuilder();
        appendTypeText(wish, sb);

        // The lists are rebuilt from this wish, so the text reflects the wish just fetched and not
        // an earlier one.
        initParticipants(wish);

        appendApproversText(sb);
        appendObserversText(sb);

        appendDescriptionText(wish, sb);

        if (isForEmail) {
            sb.append(getString(R.string.ww_home_email_share_end));
        }
        return sb.toString();

    }

    /**
     * Walks the metadata and adds lines for the known property types: application type, time
     * (description plus one line for each extension time in the US0 JSON), and total count. Other
     * types add nothing.
     */
    private void appendTypeText(Wish wish, StringBuilder sb) {


        BriefInformation briefInformation = wish.deserializeBriefInformation();
        List<MetaDataProperty> list = wish.deserializeMetaData();

        if (null != list && list.size() > 0) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                MetaDataProperty property = list.get(i);
                if (WWConstDef.APPLY_TYPE.equals(property.getType())) {
                    String builderType = String.format(getString(R.string.ww_home_share_application_type), briefInformation.getBriefContent());
                    sb.append(builderType);
                    sb.append("\r\n");
                } else if (WWConstDef.APPLY_TIME.equals(property.getType())) {
                    try {
                        sb.append(briefInformation.getDescription());
                        sb.append("\r\n");

                        if (wish.getExtension().getUS0() != null) {
                            // A JSON error here skips only the extension time lines; the
                            // description line before it is already appended.
                            List<WishExtensionTime> wishExtensionTimes = WishExtensionTime.parseWishExtensionTime(new JSONObject(wish.getExtension().getUS0()));
                            for (int x = 0; x < wishExtensionTimes.size(); x++) {
                                WishExtensionTime wishExtensionTime = wishExtensionTimes.get(x);
                                sb.append(wishExtensionTime.getShareDateTimeDescription(mActivity));
                                sb.append("\r\n");
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (WWConstDef.APPLY_TOTAL_COUNT.equals(property.getType())) {
                    sb.append(briefInformation.getDescription());
                    sb.append("\r\n");
                }
            }
        }
    }

    /**
     * Splits participants by role; other roles are left out, and a null list leaves both lists
     * empty.
     */
    private void initParticipants(Wish wish) {
        approvers.clear();
        observers.clear();
        List<WishParticipant> wishParticipants = wish.getParticipants();

        if (null != wishParticipants) {
            for (int i = 0; i < wishParticipants.size(); i++) {
                WishParticipant wishParticipant = wishParticipants.get(i);
                if (wishParticipant.getRole() == WishParticipantRole.Approver) {
                    approvers.add(wishParticipant);
                } else if (wishParticipant.getRole() == WishParticipantRole.Observer) {
                    observers.add(wishParticipant);
                }
            }
        }
    }

    /**
     * Looks up the wish's approvers and observers, then runs next once every lookup has answered,
     * failed ones included. The users found stay in the directory's memory, so the lookups in
     * appendApproversText and appendObserversText then answer at once and in order.
     */
    private void loadParticipantNames(Wish wish, final Runnable next) {
        initParticipants(wish);
        List<WishParticipant> participants = new ArrayList<>(approvers);
        participants.addAll(observers);
        // A one-element array lets the anonymous callbacks decrement a shared counter; with two
        // approvers and one observer it starts at 3 and the third answer runs next.
        final int[] waiting = {participants.size()};
        // With no participants no lookup will ever answer, so next runs here directly.
        if (participants.isEmpty()) {
            next.run();
        }
        for (final WishParticipant wishParticipant : participants) {
            CollaborationHeart.getDirectoryRepository().getUser(wishParticipant.getUserId(), new DirectoryRepository.OnUserData() {
                private boolean answered;

                @Override
                public void onSuccess(DirectoryUser directoryUser, boolean isCache) {
                    answered();
                }

                @Override
                public void onFailure() {
                    Logger.error("WWLogActivity", "Failed to get user from DirectoryRepository");
                    answered();
                }

                // A stale cached user is answered twice; only the first answer counts.
                private void answered() {
                    if (!answered) {
                        answered = true;
                        if (--waiting[0] == 0) {
                            next.run();
                        }
                    }
                }
            });
        }
    }

    /**
     * Writes approver names on one line: the first is wrapped in the approver label and the rest
     * are bare, joined by "、". For A, B, C the line is the label with A, then "、B、C", then a line
     * break, which is added even when there are no approvers.
     */
    private void appendApproversText(final StringBuilder sb) {
        for (int i = 0; i < approvers.size(); i++) {
            final int finalI = i;
            WishParticipant wishParticipant = approvers.get(i);

            // The text is only complete if the repository answers before this call returns;
            // loadParticipantNames arranges that.
            DirectoryRepository dir = CollaborationHeart.getDirectoryRepository();
            dir.getUser(wishParticipant.getUserId(), new DirectoryRepository.OnUserData() {

                @Override
                public void onSuccess(DirectoryUser directoryUser, boolean isCache) {

                    if (directoryUser != null && !TextUtils.isEmpty(directoryUser.name)) {

                        if (finalI == 0) {
                            String builderSharedEmail = String.format(getString(R.string.ww_home_share_approver), directoryUser.name);
                            sb.append(builderSharedEmail);

                        } else {
                            sb.append(directoryUser.name);

                        }

                        if (finalI != approvers.size() - 1) {
                            sb.append("、");
                        }
                    }

                }

                @Override
                public void onFailure() {
                    Logger.error("WWLogActivity", "Failed to get user from DirectoryRepository");
                }

            });

        }
        sb.append("\r\n");
    }

    /**
     * Same layout as the approver line, using the copy label for the first observer.
     */
    private void appendObserversText(final StringBuilder sb) {
        for (int i = 0; i < observers.size(); i++) {
            final int finalI = i;
            WishParticipant wishParticipant = observers.get(i);
            DirectoryRepository dir = CollaborationHeart.getDirectoryRepository();
            dir.getUser(wishParticipant.getUserId(), new DirectoryRepository.OnUserData() {

                @Override
                public void onSuccess(DirectoryUser directoryUser, boolean isCache) {

                    if (null != directoryUser && !TextUtils.isEmpty(directoryUser.name)) {

                        if (finalI == 0) {
                            String builderCC = String.format(getString(R.string.ww_home_share_cc), directoryUser.name);
                            sb.append(builderCC);
                        } else {
                            sb.append(directoryUser.name);

                        }

                        if (finalI != observers.size() - 1) {
                            sb.append("、");
                        }
                    }
                }

                @Override
                public void onFailure() {
                    Logger.error("WWLogActivity", "Failed to get user from DirectoryRepository");
                }


            });
        }
        sb.append("\r\n");
    }

    /**
     * Adds the description label and the wish content only when the content is not empty.
     */
    private void appendDescriptionText(Wish wish, StringBuilder sb) {
        if (!TextUtils.isEmpty(wish.getContent())) {
            String descriptionStr = getString(R.string.ww_log_description);
            sb.append(descriptionStr);
            sb.append(wish.getContent());
            sb.append("\r\n");
        }
    }

    private void showApprovedNoSharingView() {
        statusBar.removeAllViews();
        View view = View.inflate(mContext, R.layout.layout_log_bar_approved_no_sharing, null);
        statusBar.addView(view);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER_VERTICAL;
        view.setLayoutParams(params);

        TextView nameTv = (TextView) findViewById(R.id.processing_bar_name);
        displayUserName(userWish.getWish(), nameTv);

    }

    /**
     * Rejected bar for users other than the applicant, without the recreate button.
     */
    private void showNoButtonRejectView() {
        statusBar.removeAllViews();
        View view = View.inflate(mContext, R.layout.layout_log_bar_reject_no_btn, null);
        statusBar.addView(view);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER_VERTICAL;
        view.setLayoutParams(params);

        TextView nameTv = (TextView) findViewById(R.id.processing_bar_name);
        displayUserName(userWish.getWish(), nameTv);
    }

    /**
     * Rejected bar for the applicant; its button opens the recreate screen with request code 9039,
     * whose OK result is forwarded by onActivityResult before this screen closes.
     */
    private void showRejectView() {
        statusBar.removeAllViews();
        View view = View.inflate(mContext, R.layout.layout_log_bar_rejected, null);
        statusBar.addView(view);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER_VERTICAL;
        view.setLayoutParams(params);

        TextView nameTv = (TextView) findViewById(R.id.processing_bar_name);
        displayUserName(userWish.getWish(), nameTv);

        view.findViewById(R.id.ww_recreate_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, WWRecreateWishActivity.class);
                Wish wish = userWish.getWish();
                // Without a wish there is nothing to recreate, so a network message is shown.
                if (null != wish) {
                    intent.putExtra("WishId", wish.getId());
                    startActivityForResult(intent, 9039);
                } else {
                    Toast.makeText(mActivity, R.string.network_disable, Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Clears the text first so the old name does not stay visible while the lookup runs; the name
     * is filled in when the directory answers, and tapping it opens the applicant's detail dialog.
     */
    private void displayUserName(final Wish wish, final TextView textView) {
        textView.setText("");
        if (null != userWish) {
            final Guid userId = wish.getApplicantUserId();


            if (!Guid.isNullOrEmpty(userId)) {
                AndroidUtilities.getDirectoryUser(userId, new DirectoryRepository.OnUserData() {

                    @Override
                    public void onSuccess(DirectoryUser directoryUser, boolean isCache) {
                        if (null != directoryUser) {
                            textView.setText(directoryUser.name);
                        }
                    }

                    @Override
                    public void onFailure() {

                    }

                });

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AndroidUtilities.startExternalUserDetailDialog(WWLogActivity.this, userId);
                    }
                });
            }
        }
    }

    /**
     * Sets up the input view: hint, send button style, emoji gifs, photo, voice recording with its
     * permission request, and text sending. Its height changes go to inputViewSizeChangedListener,
     * which resizes the log list.
     */
    private void dealingWithKeyboard() {
        audioRecordingView = (AudioRecordingView) findViewById(R.id.input_view);
        audioRecordingView.setSendButtonBackgroundResource(R.drawable.task_ww_send_button_selector);
        audioRecordingView.getSendEdit().setHint(R.string.sent_edit_hint);
        audioRecordingView.resizeInputViewHeight(false, inputViewSizeChangedListener);
        if (null != WishingWellApplication.moduleApplicationInstance) {
            audioRecordingView.allowedFileMaxSize = WishingWellApplication.moduleApplicationInstance.attachementMaxSize;
        }
        audioRecordingView.setActions(true, false, false, false);
        audioRecordingView.setOnGifSelectedListener(new OnEmojiSelectedListener() {
            @Override
            public void onEmojiSelected(Emoji emojiDescription) {
                sendGifMessage(emojiDescription.sourcePath);
            }

            @Override
            public void onEmojiDeleted() {

            }
        });
        // The input is resized for the keyboard opening and closing, which resizes the list
        // through the same listener.
        audioRecordingView.setOnKeyboardOpenedListener(new OnKeyboardOpenedListener() {

            @Override
            public void open(int keyboardHeight) {
                audioRecordingView.resizeInputViewHeight(true, inputViewSizeChangedListener);
            }

            @Override
            public void close(int keyboardHeight) {
                audioRecordingView.resizeInputViewHeight(false, inputViewSizeChangedListener);
            }
        });

        audioRecordingView.setOnPhotoTakenListener(new OnPhotoTakenListener() {

            // The camera target is kept so onActivityResult can read the photo after the camera
            // returns.
            @Override
            public void takePhoto(Uri uri) {
                imageUri = uri;
            }
        });

        audioRecordingView.setOnRecordCompletedListener(new OnRecordCompletedListener() {

            @Override
            public void sendRecord(String filePath, float duration) {
                sendRecordMessage(filePath,
                        duration);
            }

        });

        audioRecordingView.set_onRequestRecordPermissionListener(new OnRequestRecordPermissionListener() {
            @Override
            public void requestRecordPermission() {
                checkRecordAudioPermission();
            }
        });

        // Text is sent through MessagesController; the message appears in the list when the
        // thumbGenerated notification comes back.
        audioRecordingView.setOnSendButtonClickedListener(new OnSendButtonClickedListener() {
            @Override
            public void onClicked(View v, String message) {
                MessagesController.getInstance().sendMessageTextOnly(WWLogActivity.this, wishId, message);
            }
        });

        audioRecordingView.setInputPartBackgroundColor(Color.parseColor("#EBEBEB"));
        audioRecordingView.setInputAudioButtonTextColor(getResources().getColor(R.color.task_input_text_color));
        audioRecordingView.setActionBarStyle(ActionBarStyle.iTask);
        audioRecordingView.addTextChangedListener(textWatcher);
        audioRecordingView.resizeInputViewHeight(false, inputViewSizeChangedListener);
        if (null != WishingWellApplication.moduleApplicationInstance) {
            audioRecordingView.allowedFileMaxSize = WishingWellApplication.moduleApplicationInstance.attachementMaxSize;
        }
    }

    /**
     * Shared by the storage and audio flows; each check replaces it, so only the most recent
     * request receives permission results.
     */
    private PermissionHelper permissionHelper;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Results are forwarded only after a check has created the helper.
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Write access is needed because shareEmail copies files to external storage. Every outcome
     * that does not need the user's answer ends in shareEmail, with the PDF when granted and
     * without it when declined.
     */
    private void checkSdCardPermission(final Wish wish, final String applicantUserName, final String pdfFilePath, final String pdfFileName) {
        permissionHelper = PermissionHelper.getInstance(this, new OnPermissionCallback() {
            @Override
            public void onPermissionGranted(@NonNull String[] permissionNames) {
                shareEmail(wish, applicantUserName, pdfFilePath, pdfFileName);
            }

            @Override
            public void onPermissionDeclined(@NonNull String[] permissionNames) {
                shareEmail(wish, applicantUserName, null, null);
            }

            @Override
            public void onPermissionPreGranted(@NonNull String permissionsName) {
                shareEmail(wish, applicantUserName, pdfFilePath, pdfFileName);
            }

            // Loading is dismissed before the explanation dialog; its button asks again for the
            // same permission.
            @Override
            public void onPermissionNeedExplanation(@NonNull final String permissionName) {
                LoadingView.dismiss();
                int message = R.string.why_need_sdcard_permission_for_share_ww_pdf;
                AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog(
                        WWLogActivity.this,
                        getString(R.string.permission_request_title),
                        getString(R.string.permission_allow_prompt),
                        getString(message),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                permissionHelper.requestAfterExplanation(permissionName);
                            }
                        }
                );

                if (!alertDialog.isShowing()) {
                    alertDialog.show();
                }
            }

            // After a permanent refusal the dialog's button can only send the user to the system
            // settings.
            @Override
            public void onPermissionReallyDeclined(@NonNull String permissionName) {
                LoadingView.dismiss();
                int message = R.string.why_need_sdcard_permission_for_share_ww_pdf;
                AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog(
                        WWLogActivity.this,
                        getString(R.string.permission_request_title),
                        getString(R.string.permission_allow_prompt),
                        getString(message),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                permissionHelper.openSettingsScreen();
                            }
                        }
                );

                if (!alertDialog.isShowing()) {
                    alertDialog.show();
                }
            }

            @Override
            public void onNoPermissionNeeded(@NonNull Object permission) {

                shareEmail(wish, applicantUserName, pdfFilePath, pdfFileName);
            }
        });

        permissionHelper.setForceAccepting(false).request(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    }



    /**
     * Only a refusal gives visible feedback here; a grant does nothing in this method.
     */
    private void checkRecordAudioPermission() {
        permissionHelper = PermissionHelper.getInstance(this, new OnPermissionCallback() {
            @Override
            public void onPermissionGranted(@NonNull String[] permissionNames) {
            }

            @Override
            public void onPermissionDeclined(@NonNull String[] permissionNames) {
                int message = R.string.why_need_record_audio_permission;
                showToast(message);

            }

            @Override
            public void onPermissionPreGranted(@NonNull String permissionsName) {
            }

            @Override
            public void onPermissionNeedExplanation(@NonNull final String permissionName) {
                LoadingView.dismiss();
                int message = R.string.why_need_record_audio_permission;
                AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog(
                        WWLogActivity.this,
                        getString(R.string.permission_request_title),
                        getString(R.string.permission_allow_prompt),
                        getString(message),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                permissionHelper.requestAfterExplanation(permissionName);
                            }
                        }
                );

                if (!alertDialog.isShowing()) {
                    alertDialog.show();
                }
            }

            @Override
            public void onPermissionReallyDeclined(@NonNull String permissionName) {
                LoadingView.dismiss();
                int message = R.string.why_need_record_audio_permission;
                AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog(
                        WWLogActivity.this,
                        getString(R.string.permission_request_title),
                        getString(R.string.permission_allow_prompt),
                        getString(message),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                permissionHelper.openSettingsScreen();
                            }
                        }
                );

                if (!alertDialog.isShowing()) {
                    alertDialog.show();
                }
            }

            @Override
            public void onNoPermissionNeeded(@NonNull Object permission) {
            }
        });

        permissionHelper.setForceAccepting(false).request(Manifest.permission.RECORD_AUDIO);

    }

    /**
     * Jumps to the last row with a very large negative top offset, so the list clamps to its end
     * and even a tall last row shows its bottom. The same jump is posted again to run after the
     * next layout, when the new row has its real height.
     */
    private void moveScrollToLastMessage() {
        if (logListView == null || wwLogAdapter == null) {
            return;
        }

        final ListView listView = logListView.getRefreshableView();
        listView.setSelectionFromTop(wwLogAdapter.getCount() - 1, -100000 - logListView.getPaddingTop());
        logListView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelectionFromTop(wwLogAdapter.getCount() - 1, -100000 - logListView.getPaddingTop());
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Records that this wish's log is on screen; release clears it only if it still points at
        // this wish.
        LoginConfiguration.setActivityStayAtWishLogId(this, wishId);
    }

    @Override
    protected void onResume() {
        // The input view is told about the resume before the base class runs.
        audioRecordingView.onActivityResumed();
        super.onResume();

        // Tells the app's core service which log is open; onPause sends the matching close action.
        // setPackage keeps the intent inside this app.
        Intent intent = new Intent("mimeno.app.coreservice.ACTION_OPEN_WISH_LOG");
        intent.addCategory("mimeno.app.CoreService");
        intent.putExtra("WishId", wishId);
        intent.setPackage(CollaborationHeart.getAppContext().getPackageName());
        startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Intent intent = new Intent("mimeno.app.coreservice.ACTION_CLOSE_WISH_LOG");
        intent.addCategory("mimeno.app.CoreService");
        intent.setPackage(CollaborationHeart.getAppContext().getPackageName());
        startService(intent);
    }

    /**
     * Socket messages and edits both refresh through requestWishLogByWishId, which reloads logs
     * only when the wish's timestamp changed.
     */
    private Observer didSocketMessageReceived = new Observer() {

        @Override
        public void update(Observable o, Object arg) {
            requestWishLogByWishId();
        }

    };

    private Observer updateWishLogFromEdit = new Observer() {

        @Override
        public void update(Observable o, Object arg) {
            requestWishLogByWishId();
        }

    };

    /**
     * Title is the Title field of the brief information JSON followed by a fixed suffix. The right
     * view is cleared first so repeated calls leave a single detail button.
     */
    private void initActionBar(Wish wish) {
        AbTitleBar mAbTitleBar = getTitleBar();
        mAbTitleBar.getTitleTextButton().setEllipsize(TextUtils.TruncateAt.END);
        JSONObject jsonObject = JsonUtility.parseJsonObject(wish.getBriefInformationJson());
        mAbTitleBar.setTitleText(jsonObject.optString("Title") + getString(R.string.ww_log_activity_title_name));
        mAbTitleBar.setLogo(R.drawable.menu_ww_back_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_itask_backbg));
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        ImageView image = new ImageView(this);
        image.setBackgroundResource(R.drawable.btn_right_ww_detail_selector);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The margin is in raw pixels, not dp.
        layoutParams.rightMargin = 10;
        image.setLayoutParams(layoutParams);
        mAbTitleBar.clearRightView();
        mAbTitleBar.addRightView(image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quick repeated taps are ignored so only one detail screen opens.
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                Intent intent = new Intent(WWLogActivity.this, WWDetailActivity.class);
                intent.putExtra("WishId", wishId);
                startActivityForResult(intent, REQUEST_CODE_WW_DETAIL_ACTIVITY);
            }
        });
    }

    /**
     * With isRefreshAll start is 0 and the adapter's content is replaced; otherwise start is the
     * number of logs shown and the page is appended. For example a first load asks for 0 to 19; a
     * pull with 20 shown asks for 20 to 39.
     */
    private void requestData(final Wish wish, final boolean isScrollToBottom, final boolean isRefreshAll) {
        if (!Guid.isNullOrEmpty(wishId)) {
            final int start;
            if (null == wwLogAdapter || isRefreshAll) {
                start = 0;
            } else {
                start = wwLogAdapter.getCount();
            }

            GetWishLogsInvokeItem getCommentListInvokeItem = new GetWishLogsInvokeItem(wishId, start, count, wish.getTimestamp());
            WishingWellApplication.getWishingWellEngine().invokeAsync(getCommentListInvokeItem, 1, true, new HttpEngineHandleStatusCallBack(WWLogActivity.this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem httpItem, boolean cacheData) {
                    GetWishLogsInvokeItem getWishLogsInvokeItem = (GetWishLogsInvokeItem) httpItem;
                    GetWishLogsInvokeItem.Result result = getWishLogsInvokeItem.getOutput();
                    final List<WishLog> wishLogs = result.wishLogs;

                    if (null != wishLogs && !wishLogs.isEmpty()) {
                        // On a first page, marking as read happens for every network answer, and
                        // for a cached answer only while the original unread count is above zero.
                        if (start == 0) {

                            boolean isShouldMarkReadLogs = false;
                            if (!cacheData) {
                                isShouldMarkReadLogs = true;
                            } else if (_originUnreadLogCount > 0) {
                                isShouldMarkReadLogs = true;
                            }

                            if (isShouldMarkReadLogs) {
                                markReadLogs();
                            }

                            // Fetched logs replace the list, then logs kept in the local database
                            // are added, so locally held messages stay visible after a reload.
                            wwLogAdapter.setData(wishLogs);
                            List<WishLog> wishLogsFromDb = MessagesController.getInstance().getWishLogsFromDb(WWLogActivity.this, wishId);
                            wwLogAdapter.addFiledData(wishLogsFromDb);
                        } else {
                            wwLogAdapter.addData(wishLogs);
                        }

                        if (isScrollToBottom) {

                            moveScrollToLastMessage();
                        } else {
                            // For an appended page the selection moves to the row index equal to
                            // the number of new logs, so the list keeps showing the rows that were
                            // on screen.
                            logListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    logListView.setSelection(wishLogs.size());
                                }
                            });

                        }
                    }

                    // The refresh spinner stops after any success, even an empty page; on failure
                    // only a network failure stops it.
                    logListView.onRefreshComplete();

                }

                @Override
                public void handleStatusFailure(HttpInvokeItem httpItem, boolean cacheData) {
                    if (!cacheData) {
                        if (null != logListView) {
                            logListView.onRefreshComplete();
                        }
                    }
                }
            });
        }
    }

    /**
     * Zeroes both unread counts before the request, so a later first-page load from cache does not
     * mark again. A result code of 0 tells the list screens to update this wish's badge.
     */
    private void markReadLogs() {
        if (!Guid.isNullOrEmpty(userId) && !Guid.isNullOrEmpty(wishId)) {
            _originUnreadLogCount = 0;
            userWish.setUnreadLogCount(0);
            
            MarkWishRead markItem = new MarkWishRead(userId, wishId);
            WishingWellApplication.getWishingWellEngine().invokeAsync(markItem, 3,
                    true, new HttpEngineCallback() {

                @Override
                public void handleSuccess(HttpInvokeItem httpItem, boolean cacheData) {
                    HttpInvokeItem.HttpInvokeItemStandardOutput result = (HttpInvokeItem.HttpInvokeItemStandardOutput) httpItem.getResultObject();
                    if (result.code == 0) {
                        NotificationCenter.getInstance().postNotification(WWConstDef.NOTIFICATION_TAG_WISH_LOG_MARK_READ, wishId);
                        NotificationCenter.getInstance().postNotification(WWConstDef.NOTIFICATION_TAG_FAVORITES_WISH_LOG_MARK_READ, wishId);
                    }
                }

                @Override
                public void handleFailure(HttpInvokeItem httpItem, boolean cacheData) {

                }
            });
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK answers are handled; cancelled pickers and screens change nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == PhotoUtility.REQUEST_SELECT_PHOTOS) {

                ArrayList<ImageItem> selectedImageItem = (ArrayList<ImageItem>) data.getSerializableExtra("selectedImageItem");
                boolean isOrigin = data.getBooleanExtra("isOrigin", false);

                if (null != selectedImageItem && selectedImageItem.size() > 0) {
                    // Each selected photo is copied into the wish's attachment folder under a new
                    // Guid, then processed; the same Guid becomes the attachment id of the message
                    // sent with the processed file and its size.
                    for (ImageItem item : selectedImageItem) {


                        String newFilePath = null;
                        String filePath = PhotoUtility.checkFilePath(item.imagePath, this);

                        File file = new File(filePath);

                        final Guid newGuid = Guid.newGuid();
                        try {
                            newFilePath = AttachmentDirectory.getWishingWishAttachmentPath(
                                    wishId, newGuid.toString());
                            File dscFile = new File(newFilePath);

                            StorageUtility.copyFile(file, dscFile);

                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }

                        photoOperation.perform(newFilePath, true, isOrigin,
                                new PhotoOperation.PhotoOperationDelegate() {
                                    @Override
                                    public void didFailedPhotoOperation(
                                            PhotoOperation operation) {
                                        Toast.makeText(WWLogActivity.this,
                                                R.string.image_process_gettakenimage_failed, Toast.LENGTH_SHORT)
                                                .show();
                                    }


                                    @Override
                                    public void didFinishPhotoOperation(PhotoOperation operation, String finalFilePath, int width, int height) {
                                        File finalFile = new File(finalFilePath);
                                        sendImageMessage(newGuid, finalFile, width, height);

                                    }
                                });
                    }
                }

            } else if (requestCode == PhotoUtility.REQUEST_TAKE_PHOTO_WITH_PREVIEW) {

                // The preview screen returns one path and whether to keep the original quality;
                // handling is the same as for one selected photo.
                String path = data.getStringExtra("ImagePath");
                boolean isOrigin = data.getBooleanExtra("isSendOrigin", false);

                String newFilePath = null;
                File file = new File(path);

                final Guid newGuid = Guid.newGuid();
                try {

                    newFilePath = AttachmentDirectory.getWishingWishAttachmentPath(
                            wishId, newGuid.toString());
                    File dscFile = new File(newFilePath);

                    StorageUtility.copyFile(file, dscFile);

                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                photoOperation.perform(newFilePath, true, isOrigin,
                        new PhotoOperation.PhotoOperationDelegate() {
                            @Override
                            public void didFailedPhotoOperation(
                                    PhotoOperation operation) {
                                Toast.makeText(WWLogActivity.this,
                                        R.string.image_process_gettakenimage_failed, Toast.LENGTH_SHORT)
                                        .show();
                            }


                            @Override
                            public void didFinishPhotoOperation(PhotoOperation operation, String finalFilePath, int width, int height) {
                                File finalFile = new File(finalFilePath);
                                sendImageMessage(newGuid, finalFile, width, height);

                            }
                        });




            } else if (requestCode == PhotoUtility.REQUEST_TAKE_PHOTO) {



                // Reads the camera output from imageUri, which is why that field survives activity
                // recreation; the file is rotated, added to the media scanner, copied, and sent
                // with width and height 0.
                String filePath = PhotoUtility.onPhotoTaken(this, imageUri);

                filePath = PhotoUtility.rotateImage(this, filePath);

                if (!TextUtils.isEmpty(filePath)) {
                    File takePhotoFile = new File(filePath);
                    if (takePhotoFile != null && takePhotoFile.exists()) {
                        ImageUtils.scanPhotos(takePhotoFile, this);
                    }

                    Guid newGuid = Guid.newGuid();
                    String newFilePath = AttachmentDirectory.getWishingWishAttachmentPath(wishId, newGuid.toString());
                    File file = new File(newFilePath);
                    try {
                        StorageUtility.copyFile(new File(filePath), file);
                    } catch (IOException e) {
                        Logger.error("TaskLogActivity", "Failed to copy file", e);
                    }

                    sendImageMessage(newGuid, file);
                }

            } else if (requestCode == PhotoUtility.REQUEST_PICK_IMAGE) {


                String filePath = PhotoUtility.onImagePicked(data, this);

                filePath = PhotoUtility.rotateImage(this, filePath);

                // An empty path means the picked image could not be read, so the user is told and
                // nothing is sent.
                if (TextUtils.isEmpty(filePath)) {
                    Toast.makeText(this, R.string.image_process_gettakenimage_failed, Toast.LENGTH_SHORT).show();
                    return;
                }

                File takePhotoFile = new File(filePath);
                if (takePhotoFile != null && takePhotoFile.exists()) {
                    ImageUtils.scanPhotos(takePhotoFile, this);
                }

                Guid newGuid = Guid.newGuid();
                String newFilePath = AttachmentDirectory.getWishingWishAttachmentPath(wishId, newGuid.toString());
                File file = new File(newFilePath);

                try {
                    StorageUtility.copyFile(new File(filePath), file);
                } catch (IOException e) {
                    Logger.error("TaskLogActivity", "Failed to copy file", e);
                }

                sendImageMessage(newGuid, file);


            } else if (requestCode == AudioRecordingView.PICK_FILE_REQUEST_CODE) {
                try {

                    // A file that cannot be read or copied throws before anything is sent.
                    String path = audioRecordingView.gotFilePath(data);
                    File file = new File(path);

                    sendFileMessage(file);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == AudioRecordingView.GET_LOCATION_ACTION) {
                double[] locationLatLong = audioRecordingView.gotLocationLat(data);
                String address = audioRecordingView.gotLocationAddress(data);

                sendLocationMessage(locationLatLong, address);

            } else if (requestCode == REQUEST_CODE_WW_DETAIL_ACTIVITY) {
                // The detail screen returns OK to close this log as well.
                finish();
            } else if (requestCode == 9039) {
                // Forwards the recreate screen's result data to listeners, then closes this log.
                WWNotificationCenter.getInstance().postNotificationName(WWNotificationCenter.recreateWish, data);
                this.finish();
            }

        }
    }

    /**
     * Copies the file into the wish's attachment folder under a new Guid that also becomes the
     * attachment id; the mime type and size come from the source file. A failed copy throws before
     * the message is sent.
     */
    private void sendFileMessage(File srcfile) throws IOException {

        Attachment attachment = new Attachment();
        attachment.name = srcfile.getName();
        attachment.id = Guid.newGuid();
        String filePath = AttachmentDirectory.getWishingWishAttachmentPath(
                wishId, attachment.id.toString());
        File file = new File(filePath);
        StorageUtility.copyFile(srcfile, file);
        attachment.mimeType = AttachmentExtension.getMimeType(srcfile.getAbsolutePath());
        attachment.size = srcfile.length();
        attachment.type = AttachmentType.FILE;

        MessagesController.getInstance().sendMessageViaAttachment(this, wishId, attachment, file.getPath());
    }

    /**
     * location holds latitude at index 0 and longitude at index 1; size, name and duration are
     * fixed, since the attachment has no file.
     */
    private void sendLocationMessage(double[] location, String address) {
        Attachment attachment = new Attachment();
        attachment.id = Guid.newGuid();
        attachment.mimeType = "application/collaboration.location";
        attachment.type = AttachmentType.LOCATION;
        attachment.size = 0;
        attachment.name = "";
        attachment.duration = 0;
        attachment.latitude = location[0];
        attachment.longitude = location[1];
        attachment.address = address;

        MessagesController.getInstance().sendMessageLocation(this, wishId, attachment);
    }

    /**
     * Used when no dimensions are known; sends with width and height 0.
     */
    private void sendImageMessage(Guid id, File newFile) {
        this.sendImageMessage(id, newFile, 0, 0);
    }

    /**
     * The file must already be in the attachment folder under id; its current length becomes the
     * attachment size.
     */
    private void sendImageMessage(Guid id, File newFile, int width, int height) {
        Attachment attachment = new Attachment();
        attachment.type = AttachmentType.IMAGE;
        attachment.name = newFile.getName();
        attachment.id = id;
        attachment.mimeType = "image/jpeg";
        attachment.size = newFile.length();
        attachment.duration = 0;
        attachment.width = width;
        attachment.height = height;
        MessagesController.getInstance().sendMessageViaAttachment(this, wishId, attachment, newFile.getPath());
    }

    /**
     * Voice notes are copied under a new Guid and sent with their recorded duration; a copy
     * failure is logged and nothing is sent.
     */
    private void sendRecordMessage(String filePath, float duration) {
        try {

            Guid attachmentId = Guid.newGuid();
            File file = new File(filePath);
            String newFilePath = AttachmentDirectory.getWishingWishAttachmentPath(
                    wishId, attachmentId.toString());
            File newFile = new File(newFilePath);
            StorageUtility.copyFile(file, newFile);

            Attachment attachment = new Attachment();

            attachment.id = attachmentId;
            attachment.name = file.getName();
            attachment.mimeType = "audio/collaboration.amr";
            attachment.size = file.length();
            attachment.duration = duration;
            attachment.type = AttachmentType.RECORD;

            MessagesController.getInstance().sendMessageViaAttachment(this, wishId, attachment, newFilePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the chosen gif under a new Guid and takes the size from the copy; any failure is
     * logged and no message is sent.
     */
    private void sendGifMessage(String sourcePath) {
        try {

            final Guid id = Guid.newGuid();
            File file = new File(sourcePath);

            String mimeType = "image/collaboration.gif";

            String filePath = AttachmentDirectory
                    .getWishingWishAttachmentPath(wishId, id.toString());
            File dscFile = new File(filePath);
            StorageUtility.copyFile(file, dscFile);

            Attachment attachment = new Attachment();
            attachment.name = file.getName();
            attachment.id = id;
            attachment.mimeType = mimeType;
            attachment.size = dscFile.length();
            attachment.type = AttachmentType.GIF;
            attachment.duration = 0;

            MessagesController.getInstance().sendMessageViaAttachment(this, wishId, attachment, dscFile.getPath());
        } catch (Exception e) {
            Logger.error("MessageListActivity", "Failed to get gif stream", e);
        }
    }

    private void scrollMyListViewToBottom(final PullToRefreshListView list) {
        list.post(new Runnable() {
            @Override
            public void run() {
                if (list != null && wwLogAdapter != null) {
                    ListView listView = list.getRefreshableView();
                    listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    list.setSelection(wwLogAdapter.getCount() - 1);
                }
            }
        });
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        // args are the new log and a retry flag. A retried message is already in the list, so only
        // a first send appends; both clear the input and scroll down.
        if (id == WWNotificationCenter.messageThumbGenerated) {

            WishLog wishLog = (WishLog) args[0];

            boolean isRetry = (boolean) args[1];
            audioRecordingView.sendMessageStart();
            audioRecordingView.clearText();
            if (!isRetry) {
                wwLogAdapter.appendMessage(wishLog);
            }
            moveScrollToLastMessage();
            wwLogAdapter.notifyDataSetChanged();

        } else if (id == WWNotificationCenter.FileUploadProgressChanged) {
        } else if (id == WWNotificationCenter.FileDidUpload || id == WWNotificationCenter.FileDidFailUpload) {

        } else if (id == WWNotificationCenter.messageReceivedByAck) {
            Guid oldMessageId = (Guid) args[0];
            WishLog newLog = (WishLog) args[1];
            audioRecordingView.sendMessageCompleted();
            wwLogAdapter.replaceMessage(oldMessageId, newLog);
            wwLogAdapter.notifyDataSetChanged();
            moveScrollToLastMessage();

        } else if (id == WWNotificationCenter.messageSendError) {
            Guid oldMessageId = (Guid) args[0];
            WishLog newLog = (WishLog) args[1];
            audioRecordingView.sendMessageCompleted();
            wwLogAdapter.replaceMessage(oldMessageId, newLog);
            wwLogAdapter.notifyDataSetChanged();
            moveScrollToLastMessage();
        }
    }

    /**
     * Only Rejected and Accepted set the dialog text; any other status shows an empty message and
     * button label. The positive button applies the change to the wish held in userWish.
     */
    private void showUpdateParticipantStatusDialog(final WishParticipant self, final WishParticipantStatus status) {

        String message = "";
        String positiveText = "";
        switch (status) {

            case Rejected:
                message = getString(R.string.update_wish_dialog_rejected);
                positiveText = getString(R.string.wish_option_no);
                break;
            case Accepted:
                message = getString(R.string.update_wish_dialog_accepted);
                positiveText = getString(R.string.wish_option_ok);
                break;
            default:
                break;
        }
        final AlertDialog alertDialog = new AlertDialog.Builder(WWLogActivity.this).create();
        alertDialog.setTitle(R.string.dialog_title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveText, new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        UpdateParticipantStatus(self, status, userWish.getWish());
                        alertDialog.dismiss();
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.dialog_cancel), new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        alertDialog.dismiss();
                    }
                });
        alertDialog.show();
    }


    /**
     * Sets the current user's approver status on the server. On code 0 the local wish takes the
     * server's timestamp and status and the user's new participant status, the bar is redrawn and
     * the logs reload; -3 has its own message; the loading view is dismissed on every outcome.
     */
    private void UpdateParticipantStatus(final WishParticipant self, final WishParticipantStatus status, final Wish wish) {
        LoadingView.show(WWLogActivity.this, WWLogActivity.this);
        UpdateParticipantStatus updateWishStatus = new UpdateParticipantStatus(wishId, WishParticipantRole.Approver, userId, status);
        WishingWellApplication.getWishingWellEngine().invokeAsync(updateWishStatus, 3, true,
                new HttpEngineHandleStatusCallBack(WWLogActivity.this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
                    @Override
                    public void handleStatusSuccess(HttpInvokeItem httpItem, boolean cacheData) {
                        UpdateParticipantStatus updateParticipantStatus = (UpdateParticipantStatus) httpItem;
                        UpdateParticipantStatus.Result result = updateParticipantStatus.getOutput();
                        if (result.code == 0) {

                            wish.setTimestamp(result.wishTimestamp);
                            self.setStatus(status);
                            wish.setStatus(result.wishStatus);
                            wish.changeWishParticipantStatus(self.getUserId(), status);

                            // wish is the object held by userWish, so displayLogStatusView sees no
                            // status change; the two notifications are therefore posted here with
                            // a new UserWish wrapper.
                            displayLogStatusView(wish);

                            UserWish userwish = new UserWish();
                            userwish.setWish(wish);
                            NotificationCenter.getInstance().postNotification(WWConstDef.NOTIFICATION_TAG_WISH_STATUS_UPDATED, userwish);
                            NotificationCenter.getInstance().postNotification(WWConstDef.NOTIFICATION_TAG_FAVORITES_STATUS_UPDATE, userwish);
                            Toast.makeText(WWLogActivity.this, getString(R.string.result_code_wishwell_participants_updatestatus_success), Toast.LENGTH_SHORT).show();
                            requestData(wish, true, true);
                        } else if (result.code == -3) {
                            Toast.makeText(WWLogActivity.this, getString(R.string.result_code_wishwell_updatestatus_3), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(WWLogActivity.this, getString(R.string.result_code_wishwell_participants_updatestatus_failed), Toast.LENGTH_SHORT).show();
                        }

                        LoadingView.dismiss();

                    }

                    @Override
                    public void handleStatusFailure(HttpInvokeItem httpItem, boolean cacheData) {
                        LoadingView.dismiss();
                    }
                });
    }

    /**
     * Refreshes after socket or edit events. updateWishLogs and displayLogStatusView run before
     * userWish takes the new wish, so both compare against the previous one; a failed request
     * leaves the screen unchanged.
     */
    private void requestWishLogByWishId() {
        GetWishDetail getWishDetail = new GetWishDetail(wishId, new Date());
        WishingWellApplication.getWishingWellEngine().invokeAsync(getWishDetail, 3, true,
                new HttpEngineHandleStatusCallBack(WWLogActivity.this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                    @Override
                    public void handleStatusSuccess(HttpInvokeItem httpItem, boolean cacheData) {
                        GetWishDetail getWishDetail = (GetWishDetail) httpItem;
                        Wish wish = getWishDetail.getOutput();

                        if (null != wish) {
                            updateWishLogs(wish);
                            displayLogStatusView(wish);

                            userWish.setWish(wish);
                        }
                    }

                    @Override
                    public void handleStatusFailure(HttpInvokeItem httpItem, boolean cacheData) {
                    }
                });
    }


    /**
     * Reloads the whole log only when the refreshed wish's timestamp differs from the stored one;
     * equal timestamps mean no new entries to fetch.
     */
    private void updateWishLogs(Wish wish) {
        if (userWish != null) {
            Date lastTimestamp = userWish.getWish().getTimestamp();
            Date newTimestamp = wish.getTimestamp();
            int result = newTimestamp.compareTo(lastTimestamp);
            if (result != 0) {
                requestData(wish, true, true);
            }
        }

    }

    /**
     * Sets the list height to the reported height minus 60 dp; at density 2, a reported 800 px
     * gives a 680 px list. Transcript mode then keeps the newest rows in view.
     */
    OnInputViewSizeChangedListener inputViewSizeChangedListener = new OnInputViewSizeChangedListener() {

        @Override
        public void onChanged(boolean needRefresh, int height) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) logListView.getLayoutParams();
            if (lp.height - DensityUtils.dp2px(60) != height) {
                lp.height = height - DensityUtils.dp2px(60);
                logListView.setLayoutParams(lp);
                logListView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            }
        }
    };

    /**
     * Watches the input for two cases: text that is the path of an existing file, and text that
     * reaches the length limit.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        private String temp;
        final int max_length = 500;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(final CharSequence charSequence, int start, int before, int count) {
            // If the text names an existing file, a 200 by 200 preview asks whether to send it as
            // a file message; afterTextChanged then clears the input either way.
            final File file = new File(charSequence.toString());
            temp = charSequence.toString();
            if (file.exists() && !file.isDirectory()) {
                ImageView imageView = new ImageView(WWLogActivity.this);
                BOImageLoader.getInstance().DisplayLocalFile(charSequence.toString(), imageView, 200, 200);
                AlertDialog.Builder builder = new AlertDialog.Builder(WWLogActivity.this)
                        .setView(imageView)
                        .setTitle(R.string.send_copy_image)
                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                AttachmentExtension.getMimeType(charSequence.toString());
                                try {
                                    sendFileMessage(file);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface d, int which) {
                        d.dismiss();
                    }
                });
                builder.create();
                builder.show();
            } else if (TextUtils.isEmpty(charSequence)) {
                temp = "";
            } else if (charSequence.length() < max_length) {
                temp = charSequence.toString();
            } else {
                temp = "";
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            final File file = new File(temp);
            if (file.exists() && !file.isDirectory()) {
                audioRecordingView.clearText();
            } else if (TextUtils.isEmpty(temp) && editable.length() > 0) {
                audioRecordingView.setText(editable.subSequence(0, 499));
                audioRecordingView.setSelection(499);
                Toast.makeText(WWLogActivity.this, R.string.input_too_long, Toast.LENGTH_SHORT).show();
            }
        }
    };


    @Override
    public void onBackPressed() {
        // release runs before finishing; onDestroy runs it again.
        release();
        Intent intent = getIntent();
        // Hands the updated UserWish back through the original intent so the caller can refresh
        // its row; without a wish no result is set.
        if (userWish != null && intent != null) {
            intent.putExtra("UserWish", userWish);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Also covers exits other than the back button.
        super.onDestroy();
        release();
    }

    private void release() {
        // Stops an open voice recording before the screen goes away.
        if (audioRecordingView.isOpen) {
            audioRecordingView.close();
        }

        // Clears the on-screen marker only if it still names this wish, so a newer log screen's
        // marker is kept.
        if (wishId != null && wishId.equals(LoginConfiguration.getActivityStayAtWishLogId(this))) {
            LoginConfiguration.setActivityStayAtWishLogId(this, Guid.empty);
        }
        // Removes the same ids and observer instances added in onCreate.
        NotificationCenter.getInstance().removeObserver(8286, didSocketMessageReceived);
        NotificationCenter.getInstance().removeObserver(8287, updateWishLogFromEdit);

        WWNotificationCenter.getInstance().removeObserver(this, WWNotificationCenter.messageThumbGenerated);
        WWNotificationCenter.getInstance().removeObserver(this, WWNotificationCenter.FileUploadProgressChanged);
        WWNotificationCenter.getInstance().removeObserver(this, WWNotificationCenter.FileDidUpload);
        WWNotificationCenter.getInstance().removeObserver(this, WWNotificationCenter.FileDidFailUpload);
        WWNotificationCenter.getInstance().removeObserver(this, WWNotificationCenter.messageReceivedByAck);
        WWNotificationCenter.getInstance().removeObserver(this, WWNotificationCenter.messageSendError);

    }

}
