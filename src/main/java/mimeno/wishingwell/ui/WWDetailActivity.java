/*
 * Shows the details of one wish. It loads the wish by the id from the launching intent, then fills
 * the title bar, the template-driven content rows, the ordered approvers, the observer avatars,
 * the attachments and the description. The load runs asynchronously through the wishing-well
 * engine, and its success callback builds every section in a fixed order, because each section
 * builder reads the wish, the brief information and the view fields set earlier in that callback.
 * The applicant can edit the wish, which reloads the page on return, or revoke it, which sends a
 * status update and closes the page. Attachments are opened, downloaded or previewed through one
 * download pool, whose completion callbacks post view updates to a main-looper handler.
 */
package mimeno.wishingwell.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.common.Constants;
import mimeno.wishingwell.invokeitems.GetWish;
import mimeno.wishingwell.invokeitems.UpdateWishStatus;
import mimeno.wishingwell.model.BriefInformation;
import mimeno.wishingwell.model.MetaDataProperty;
import mimeno.wishingwell.model.UserWish;
import mimeno.wishingwell.model.Wish;
import mimeno.wishingwell.model.WishExtensionTime;
import mimeno.wishingwell.model.WishParticipant;
import mimeno.wishingwell.model.WishParticipantRole;
import mimeno.wishingwell.model.WishStatus;
import mimeno.wishingwell.model.WishTemplate;
import mimeno.wishingwell.ui.utils.DateFormatUtil;
import mimeno.wishingwell.ui.utils.ReflectUtil;
import mimeno.wishingwell.ui.utils.WWConstDef;
import mimeno.wishingwell.ui.widget.WWDetailApplyItem;
import mimeno.wishingwell.ui.widget.WWDetailApproverItem;
import mimeno.wishingwell.ui.widget.WWDetailAttachmentItem;
import mimeno.wishingwell.ui.widget.WWDetailChangeLineApplyItem;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.attachment.callback.AttachmentStatusListener;
import collaboration.infrastructure.attachment.download.DownloadPool;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentExtension;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.UserDetailDialog;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.OfficeUtil;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.internal.Utils;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The section containers are bound by initView only after the first successful load, so they are
 * null until then. Every method that touches them runs from the load callback or from a user
 * action on a view that callback created.
 */
public class WWDetailActivity extends BaseActivity {
    /**
     * Bound in onCreate and made visible once the wish arrives. It is nulled in onDestroy, and the
     * load callback checks it so it stops building views after the screen is gone.
     */
    private LinearLayout rootViewLl;
    private LinearLayout applyTypeContentLl;
    private LinearLayout approverLl;           //审批人
    private LinearLayout groupObserverLl;
    private LinearLayout attachmentLl;
    private RelativeLayout attachmentRl;
    private AbTitleBar titleBar;

    /**
     * Deserialized from the wish on each load. It supplies the title and the apply-type row's
     * content, so it must be set before againSetAbTitleBar and initTemplate run.
     */
    private BriefInformation briefInformation;

    /**
     * Format string for the total-hours row, read once in initData and filled with the aggregated
     * hours in addApplyTimeViewToContent.
     */
    private String hoursOfAggregation;
    /**
     * Participants split by role in initParticipants. Both lists are only appended to, so
     * clearData empties them before a reload; otherwise every participant would appear twice.
     */
    private List<WishParticipant> approvers = new ArrayList<WishParticipant>();
    private List<WishParticipant> observers = new ArrayList<WishParticipant>();

    /**
     * Used both for image previews and for explicit downloads; each task writes to the path passed
     * to addTask.
     */
    private DownloadPool downloadPool;
    /**
     * Bound to the main looper so download completion callbacks can update views on the UI thread.
     * It is nulled in onDestroy, after which those callbacks skip their view updates.
     */
    private Handler handler;
    /**
     * Holds the most recent attachment action dialog so that the dialog's menu listener can
     * dismiss it.
     */
    private Dialog dialog;
    private ListView menuListView;
    private TextView contentTv;
    private Button revokeWishBtn;
    private TextView editWishBtn;

    /**
     * Read from the launch intent. It is used for the load request, the revoke request and every
     * attachment path and URL.
     */
    private Guid wishId;
    /**
     * Null until the first load succeeds, and null again between clearData and the next successful
     * load.
     */
    private Wish wish;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the root view and the intent data must exist before the title bar
        // and the request, and the rest of the screen is built only when getData's callback
        // returns.
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_ww_detail_actiivty);
        rootViewLl= (LinearLayout) findViewById(R.id.root_view);
        initData();
        initAbTitleBar();
        getData();
    }

    private void initData() {
        // Only the id is read from the intent; the wish itself is fetched by getData on every
        // load.
        wishId = (Guid) getIntent().getSerializableExtra("WishId");
        hoursOfAggregation = getString(R.string.ww_detail_hours_of_aggregation);
        downloadPool = new DownloadPool(this ,128);
        handler = new Handler(Looper.getMainLooper());
    }

    private void getData() {
        // Requests the wish by id, passing the current time as a java.sql.Date. On success the
        // screen is built; on failure the loading indicator is handled according to whether the
        // result came from cache.
        GetWish getWish = new GetWish(wishId,new Date(System.currentTimeMillis()));
        WishingWellApplication.getWishingWellEngine().invokeAsync(getWish,
                4, true, new HttpEngineHandleStatusCallBack(WWDetailActivity.this, HttpEngineHandleStatusCallBack.RequestType.LoadingData,true) {
                    @Override
                    public void handleStatusSuccess(HttpInvokeItem item,boolean isCache) {
                        LoadingView.dismiss();
                        // rootViewLl is nulled in onDestroy, so a response arriving after the
                        // screen is destroyed returns here without touching any view.
                        if (WWDetailActivity.this==null || WWDetailActivity.this.rootViewLl==null){
                            return;
                        }
                        LoadingView.dismiss();

                        wish = ((GetWish) item).getOutput();
                        rootViewLl.setVisibility(View.VISIBLE);
                        // The steps below run in a fixed order. briefInformation and the
                        // participant lists must be filled before the layouts that read them, and
                        // initView must bind the containers before any section adds rows to them.
                        briefInformation = wish.deserializeBriefInformation();
                        againSetAbTitleBar();
                        initParticipants();

                        initView();
                        initWidgetListener();

                        initTemplate();

                        initApproversLayout();
                        initObserversLayout();
                        initAttachmentsLayout();
                        initDescription();
                    }
                    @Override
                    public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                        if (WWDetailActivity.this == null){
                            return;
                        }
                        // A failure reported from the cache keeps the loading indicator up; any
                        // other failure removes it.
                        if (isCache){
                            LoadingView.show(WWDetailActivity.this, WWDetailActivity.this);
                        }else{
                            LoadingView.dismiss();
                        }
                    }
                });
    }
    /**
     * Sets a placeholder title by formatting the title string with an empty value;
     * againSetAbTitleBar replaces it once the wish has loaded.
     */
    private void initAbTitleBar(){
        titleBar = getTitleBar();
        titleBar.setTitleText(String.format(getString(R.string.ww_detail_detail_tile), ""));
        titleBar.setLogo(R.drawable.menu_ww_back_selector);
    }

    private void againSetAbTitleBar(){
        // A null title becomes an empty string before it is formatted into the title text.
        String title = "";
        if (briefInformation.getTitle()!=null){
            title = briefInformation.getTitle();
        }
        titleBar.setTitleText(String.format(getString(R.string.ww_detail_detail_tile), title));

        // Clearing first stops a reload after editing from stacking a second edit button.
        titleBar.clearRightView();
        // Only the applicant gets an edit button, and it is visible only while the wish reports
        // itself editable. Other users get no right-side view at all.
        if(DirectoryConfiguration.getUserId(this).equals(wish.getApplicantUserId())) {
            editWishBtn = new TextView(this);
            editWishBtn.setText(String.format(getString(R.string.ww_detail_edit), ""));
            editWishBtn.setTextColor(Color.parseColor("#1D9CF8"));
            editWishBtn.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            editWishBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            editWishBtn.setPadding(0, 0, DensityUtils.dp2px(18), 0);
            responseToEditWish();
            if (wish != null && wish.isEditable()) {
                editWishBtn.setVisibility(View.VISIBLE);
            } else {
                editWishBtn.setVisibility(View.GONE);
            }
            titleBar.addRightView(editWishBtn);
        }/*如果不是申请者就不显示编辑按钮*/
    }

    private void responseToEditWish() {
        // Opens the edit screen with the loaded wish under request code 9038, which
        // onActivityResult matches to reload the page. Fast repeat taps are ignored, and a null
        // wish shows the network-disabled toast instead.
        editWishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    Intent intent = new Intent(WWDetailActivity.this, WWEditCommonActivity.class);
                    if (wish != null) {
                        intent.putExtra("Wish", wish);
                        startActivityForResult(intent, 9038);
                    } else {
                        Toast.makeText(WWDetailActivity.this, R.string.network_disable, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    private void initView() {
        // Binds the section containers. It runs on every successful load, so it runs again after
        // an edit.
        applyTypeContentLl = (LinearLayout) findViewById(R.id.apply_type_content);
        approverLl = (LinearLayout) findViewById(R.id.ll_approver);
        groupObserverLl = (LinearLayout) findViewById(R.id.ll_observers);
        attachmentLl = (LinearLayout) findViewById(R.id.ll_attachments);
        attachmentRl = (RelativeLayout) findViewById(R.id.rl_attachments);
        contentTv = (TextView) findViewById(R.id.tv_content);
        revokeWishBtn = (Button) findViewById(R.id.bt_backout);

        // The revoke button is shown only to the applicant, and only while the wish is cancelable.
        if(DirectoryConfiguration.getUserId(this).equals(wish.getApplicantUserId())&&wish.isCancelable()){
            revokeWishBtn.setVisibility(View.VISIBLE);
        }else{
            revokeWishBtn.setVisibility(View.GONE);
        }
    }

    private void initWidgetListener(){
        responseToRevokeWish();
    }


    private void responseToRevokeWish() {
        // Tapping revoke asks for confirmation first; the status change itself is sent only from
        // the dialog's positive button.
        revokeWishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    showRevokeWishDialog();
                }
            }
        });
    }

    private void cancelWish() {
        // Sets the wish status to Cancelled on the server. The loading indicator stays up until
        // either callback dismisses it.
        LoadingView.show(this, this);
        UpdateWishStatus updateWishStatus = new UpdateWishStatus(wishId, WishStatus.Cancelled);
        WishingWellApplication.getWishingWellEngine().invokeAsync(updateWishStatus, 3, true, new HttpEngineHandleStatusCallBack(WWDetailActivity.this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
            @Override
            public void handleStatusSuccess(HttpInvokeItem item,boolean isCache) {
                LoadingView.dismiss();
                UpdateWishStatus.Result result = ((UpdateWishStatus) item).getOutput();
                // Code 0 is success, and -1 to -3 each have their own message. -4, -5 and any
                // other code share the generic failure message.
                switch (result.code) {
                    case 0:
                        // The local copy is marked cancelled before it is wrapped in a UserWish
                        // and broadcast, so listeners receive the new status. RESULT_OK and finish
                        // then close this screen.
                        wish.setStatus(WishStatus.Cancelled);
                        NotificationCenter.getInstance().postNotification(WWConstDef.NOTIFICATION_TAG_WISH_STATUS_UPDATED, new UserWish(wish));
                        Toast.makeText(WWDetailActivity.this, R.string.result_code_wishwell_backout_success,Toast.LENGTH_LONG).show();
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case -1:
                        Toast.makeText(WWDetailActivity.this, R.string.result_code_wishwell_updatestatus_1, Toast.LENGTH_LONG).show();
                        break;
                    case -2:
                        Toast.makeText(WWDetailActivity.this, R.string.result_code_wishwell_updatestatus_2, Toast.LENGTH_LONG).show();
                        break;
                    case -3:
                        Toast.makeText(WWDetailActivity.this, R.string.result_code_wishwell_updatestatus_3, Toast.LENGTH_LONG).show();
                        break;
                    case -4:
                    case -5:
                    default:
                        Toast.makeText(WWDetailActivity.this, R.string.result_code_wishwell_backout_failed,Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                LoadingView.dismiss();
            }
        });
    }

    private void initTemplate()
    {
        // Adds the rows for each metadata property in list order; a null or empty list adds
        // nothing. One LayoutParams instance is shared by every row, and each builder sets its top
        // margin to 15dp before adding.
        List<MetaDataProperty> list = wish.deserializeMetaData();
        if(list != null && !list.isEmpty())
        {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            for(MetaDataProperty metaDataProperty : list) {
                addViewToContent(metaDataProperty, layoutParams);
            }
        }
    }

    //将内容添加到申请内容布局中
    private void addViewToContent(MetaDataProperty property,
                                  LinearLayout.LayoutParams layoutParams)
    {
        // Dispatches on the property type string. A type that matches none of the six constants
        // adds no row.
        if(WWConstDef.APPLY_TYPE.equals(property.getType())) {
            addApplyTypeViewToContent(property, layoutParams);
        } else if(WWConstDef.APPLY_TIME.equals(property.getType())) {
            addApplyTimeViewToContent(layoutParams);
        } else if(WWConstDef.APPLY_TOTAL_COUNT.equals(property.getType())) {
            addApplyTotalCountToContent(property, layoutParams);
        } else if(WWConstDef.APPLY_ADDRESS.equals(property.getType())) {
            addApplyAddressToContent(property, layoutParams);
        } else if(WWConstDef.APPLY_NUM.equals(property.getType())) {
            addApplyNumToContent(property, layoutParams);
        } else if(WWConstDef.APPLY_STRING.equals(property.getType())) {
            addApplyStringToContent(property, layoutParams);
        }
    }


    private void addApplyNumToContent(MetaDataProperty property,
                                      LinearLayout.LayoutParams layoutParams)
    {
        // The title is the localized display name, falling back to the raw property name when that
        // is empty; the other row builders use the same rule.
        WWDetailApplyItem applyItem = new WWDetailApplyItem(this);
        layoutParams.setMargins(0, DensityUtils.dp2px(15), 0, 0);
        String displayName = property.getDispalyNames().getName(this);
        if(TextUtils.isEmpty(displayName))
            applyItem.setTitleText(property.getName());
        else
            applyItem.setTitleText(displayName);

        // Reads the value from the first storage field of the wish extension, so the property must
        // list at least one storage field. The cast expects a Long.
        long num = (Long)ReflectUtil.getExtensionValue(
                wish.getExtension(),
                property.getStorageFields().get(0),
                0);
        applyItem.setRightText(num + "");
        applyTypeContentLl.addView(applyItem, layoutParams);
    }

    private void addApplyStringToContent(MetaDataProperty property,
                                         LinearLayout.LayoutParams layoutParams)
    {
        // Uses the line-wrapping item instead of the single-line one and shows the stored string
        // as it is.
        WWDetailChangeLineApplyItem lineApplyItem = new WWDetailChangeLineApplyItem(this);
        layoutParams.setMargins(0,
                DensityUtils.dp2px(15),
                0, 0);

        String displayName = property.getDispalyNames().getName(this);
        if(TextUtils.isEmpty(displayName))
            lineApplyItem.setTitleText(property.getName());
        else
            lineApplyItem.setTitleText(displayName);

        String content = (String)ReflectUtil.getExtensionValue(
                wish.getExtension(),
                property.getStorageFields().get(0),
                0);
        lineApplyItem.setRightText(content);

        applyTypeContentLl.addView(lineApplyItem, layoutParams);
    }

    private void addApplyAddressToContent(MetaDataProperty property,
                                          LinearLayout.LayoutParams layoutParams)
    {
        WWDetailApplyItem applyItem = new WWDetailApplyItem(this);
        String displayName = property.getDispalyNames().getName(this);
        if(TextUtils.isEmpty(displayName))
            applyItem.setTitleText(property.getName());
        else
            applyItem.setTitleText(displayName);

        // The address also comes from the first storage field of the extension.
        String addr = (String)ReflectUtil.getExtensionValue(
                wish.getExtension(),
                property.getStorageFields().get(0),
                0);
        applyItem.setRightText(addr + "");
        layoutParams.setMargins(0, DensityUtils.dp2px(15), 0, 0);
        applyTypeContentLl.addView(applyItem, layoutParams);
    }


    private void addApplyTotalCountToContent(MetaDataProperty property,
                                             LinearLayout.LayoutParams layoutParams)
    {
        WWDetailApplyItem applyItem = new WWDetailApplyItem(this);
        layoutParams.setMargins(0, DensityUtils.dp2px(15), 0, 0);
        String displayName = property.getDispalyNames().getName(this);
        if(TextUtils.isEmpty(displayName))
            applyItem.setTitleText(property.getName());
        else
            applyItem.setTitleText(displayName);

        long total = (Long)ReflectUtil.getExtensionValue(
                wish.getExtension(),
                property.getStorageFields().get(0),
                0);
        // The stored long is divided by 10000 and formatted with at most two decimals. For
        // example, 123456 becomes 12.3456 and shows as 12.35, and 50000 shows as 5 with no decimal
        // point.
        double result = total * 1.0 / 10000;

        DecimalFormat df = new DecimalFormat("#.##");
        applyItem.setRightText(String.format(
                getString(R.string.ww_detail_reimbursement_amount),
                df.format(result)));
        applyTypeContentLl.addView(applyItem, layoutParams);
    }

    private void addApplyTimeViewToContent(
            LinearLayout.LayoutParams layoutParams)
    {
        // Builds a header row, then one indented grey row per time range, then a closing total
        // row. If the JSON cannot be parsed, the header has already been added and the exception
        // is only printed, so the section shows the header alone.
        try {
            WWDetailApplyItem startItem = new WWDetailApplyItem(this);

            layoutParams.setMargins(0, DensityUtils.dp2px(15), 0, 0);
            startItem.setTitleText(R.string.ww_detail_start_time);
            startItem.setRightText(R.string.ww_detail_duration);
            applyTypeContentLl.addView(startItem, layoutParams);

            // The time ranges come from the US0 field of the wish extension, which must hold a
            // JSON object.
            List<WishExtensionTime> extensionTimes = WishExtensionTime.parseWishExtensionTime(
                    new JSONObject(wish.getExtension().getUS0()));

            // Range rows are added without the shared params, so they get the container's default
            // layout params rather than the 15dp top margin.
            for (WishExtensionTime weTime : extensionTimes) {
                WWDetailApplyItem applyItem = new WWDetailApplyItem(this);
                applyItem.setTitleTvMarginLeft(DensityUtils.dp2px(30));
                applyItem.setTitleTextColor("#7E7E7E");
                applyItem.setRightTextColor("#7E7E7E");
                applyItem.setLineTopIsVisible(false);
                applyItem.setLineBottomMarginLeft(DensityUtils.dp2px(30));
                applyItem.setTitleText(weTime.getDateTimeString(this));
                applyItem.setRightText(weTime.getDateDiffInHours(this));
                applyTypeContentLl.addView(applyItem);
            }
            WWDetailApplyItem endItem = new WWDetailApplyItem(this);
            // The aggregated hours are formatted into hoursOfAggregation and passed through
            // Html.fromHtml, so any markup in the result is rendered as styled text.
            endItem.setRightText(Html.fromHtml(
                    String.format(
                            hoursOfAggregation,
                            WishExtensionTime.getHoursOfAggregation(extensionTimes, this))));
            endItem.setLineTopIsVisible(false);
            applyTypeContentLl.addView(endItem);
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }

    private void addApplyTypeViewToContent(MetaDataProperty property,
                                   LinearLayout.LayoutParams layoutParams)
    {
        // Shows the property title, with the brief content from briefInformation as grey
        // right-hand text. briefInformation must already have been set by the load callback.
        WWDetailApplyItem startItem = new WWDetailApplyItem(this);
        String displayName = property.getDispalyNames().getName(this);
        if(TextUtils.isEmpty(displayName))
            startItem.setTitleText(property.getName());
        else
            startItem.setTitleText(displayName);

        startItem.setRightText(briefInformation.getBriefContent());
        startItem.setRightTextColor("#7E7E7E");
        layoutParams.setMargins(0, DensityUtils.dp2px(15), 0, 0);
        applyTypeContentLl.addView(startItem, layoutParams);
    }

    /**
     * 去掉double字符串中末尾不必要的0
     */
    public String subZeroAndDot(String s){
        // Strips trailing zeros and then a trailing dot, but only when a dot appears after the
        // first character. For example, "12.500" becomes "12.5", "3.00" becomes "3", and "100" is
        // left alone. The input must not be null.
        if(s.indexOf(".") > 0){
            s = s.replaceAll("0+?$", "");//去掉多余的0
            s = s.replaceAll("[.]$", "");//如最后一位是.则去掉
        }
        return s;
    }
    public String subZeroAndDot(Double money) {
        // Rounds to two decimals half-up through BigDecimal, converts back to a double string,
        // then strips zeros with the string overload. For example, 3.456 becomes "3.46" and 4.0
        // becomes "4".
        BigDecimal bd = null;
        bd = new BigDecimal(money.doubleValue());
        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        String str = String.valueOf(bd.doubleValue());
        return subZeroAndDot(str);
    }

    private void initParticipants() {
        // Splits the participants into approvers and observers by role. A participant with any
        // other role, or a null participant list, adds nothing. Because the lists are only
        // appended to, clearData must run before a reload.
        List<WishParticipant> participants = wish.getParticipants();
        if (participants != null) {
            for (WishParticipant participant : participants) {
                if (participant.getRole() == WishParticipantRole.Approver) {
                    approvers.add(participant);
                } else if (participant.getRole() == WishParticipantRole.Observer) {
                    observers.add(participant);
                }
            }
        }
    }

    private void initApproversLayout(){
            // Sorts approvers by ascending position. Each row's grade is its 1-based index in that
            // order, so positions 5, 2 and 9 show as grades 2, 1 and 3.
            Collections.sort(approvers, new Comparator<WishParticipant>() {
                @Override
                public int compare(WishParticipant lhs, WishParticipant rhs) {
                    return lhs.getPosition() < rhs.getPosition() ? -1:1;
                }
            });

        int i = 0,size = approvers.size();
        for (i = 0; i < size; i++) {
            final WishParticipant wishParticipant = approvers.get(i);
            final WWDetailApproverItem wwDetailApproverItem = new WWDetailApproverItem(this);
            DirectoryRepository dir = CollaborationHeart.getDirectoryRepository();
            // The avatar is filled in whenever the directory lookup returns, while the row is
            // added right away, so the row can appear before its image. A failed lookup only logs
            // an error.
            dir.getUser(wishParticipant.getUserId(), new DirectoryRepository.OnUserData() {
                @Override
                public void onSuccess(DirectoryUser user, boolean isLocal) {
                    String img = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId,
                            7, Constants.portraitSizeS, Constants.portraitSizeS, "png");
                    if (TextUtils.isEmpty(img) || img.contains(Guid.empty.toString())) //头像地址为空或包含Guid.empty时显示默认头像
                    {
                        wwDetailApproverItem.setApproverDefaultAvatar();
                    } else {
                        BOImageLoader.getInstance().DisplayImage(img, wwDetailApproverItem.getAvatarImageView());
                    }
                }

                @Override
                public void onFailure() {
                    Logger.error(WWDetailActivity.class.getSimpleName(), "Failed to get user from DirectoryRepository");
                }
            });
            wwDetailApproverItem.setApproverGrade(i + 1);
            wwDetailApproverItem.setApproverStatus(wishParticipant.getStatus());
            wwDetailApproverItem.setLineBottomIsVisible(false);
            // Tapping the avatar opens the user detail screen for this approver's user id.
            wwDetailApproverItem.setAvatarOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, UserDetailDialog.class);
                    intent.putExtra("UserId", wishParticipant.getUserId());
                    startActivity(intent);
                }
            });
            approverLl.addView(wwDetailApproverItem);
        }
    }

    private void initObserversLayout(){
        // Hides the observer group when there are no observers. Otherwise it adds one 38dp square
        // avatar per observer, showing the default avatar until the directory lookup supplies an
        // image URL.
        if(observers == null || observers.isEmpty()){
            groupObserverLl.setVisibility(View.GONE);
        }else {
            groupObserverLl.setVisibility(View.VISIBLE);

            for (final WishParticipant wishParticipant:observers){
                final BitmapMemoryImageView image = new BitmapMemoryImageView(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DensityUtils.dp2px(38), DensityUtils.dp2px(38));
                // These margins are raw pixels, unlike the dp-converted size above.
                lp.setMargins(0, 5, 5, 5);
                image.setLayoutParams(lp);
                image.setImageResource(R.drawable.default_avatar);
                DirectoryRepository dir =  CollaborationHeart.getDirectoryRepository();
                dir.getUser(wishParticipant.getUserId(), new DirectoryRepository.OnUserData() {
                    @Override
                    public void onSuccess(DirectoryUser user,boolean isLocal) {
                        String img = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId,
                                7,Constants.portraitSizeS,Constants.portraitSizeS,"png");
                        if (TextUtils.isEmpty(img) || img.contains(Guid.empty.toString())) //头像地址为空或包含Guid.empty时显示默认头像
                        {
                            image.setImageResource(R.drawable.default_avatar);
                        }else {
                            BOImageLoader.getInstance().DisplayImage(img, image);
                        }
                    }

                    @Override
                    public void onFailure() {
                        Logger.error(WWDetailActivity.class.getSimpleName(), "Failed to get user from DirectoryRepository");
                    }
                });

                // Tapping an observer avatar opens the user detail screen for that observer's user
                // id.
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, UserDetailDialog.class);
                        intent.putExtra("UserId", wishParticipant.getUserId());
                        startActivity(intent);
                    }
                });

                groupObserverLl.addView(image);
            }
        }
    }


    private void initAttachmentsLayout() {
        // Parses the materials JSON and adds one view per attachment, passing its index and the
        // total so dividers and numbering can be computed. Empty JSON or an empty list hides the
        // section. A parse error is only printed and leaves the section's visibility unchanged.
        if (!TextUtils.isEmpty(wish.getMaterialsJson())) {
            try {
                ArrayList<Attachment> attachments = Attachment.deserialize(new JSONObject(wish.getMaterialsJson
                        ()));
                if (attachments == null || attachments.isEmpty()) {
                    attachmentRl.setVisibility(View.GONE);
                } else {
                    attachmentRl.setVisibility(View.VISIBLE);
                    int i = 0,size = attachments.size();
                    for(i = 0; i < size; i++) {
                        Attachment attachment = attachments.get(i);
                        initAttachmentView(attachment, i, attachments.size());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            attachmentRl.setVisibility(View.GONE);
        }
    }

    private void initDescription() {
        // The text is set even when the view is hidden, so empty content also clears any earlier
        // text.
        if (TextUtils.isEmpty(wish.getContent())) {
            contentTv.setVisibility(View.GONE);
        } else {
            contentTv.setVisibility(View.VISIBLE);
        }
        contentTv.setText(wish.getContent());
    }

    private void initAttachmentView(final Attachment attachment,int position, int size){
        // The local path is derived from the wish id and the attachment id. Whether that file
        // exists picks the icon variant for non-image rows and decides whether an image preview
        // must be downloaded.
        final String tempAttachmentPath = AttachmentDirectory.getWishingWishAttachmentPath(wishId, attachment.id.toString());
        final File file = new File(tempAttachmentPath);
        final boolean fileExists = file.exists();
        // Images get a preview thumbnail and open in the image viewer. Every other type opens an
        // action dialog that offers to open the local copy or download it.
        switch (attachment.type) {
            default:
                // A divider goes before every attachment except the last, so three attachments get
                // dividers before the first two.
                if ((size - 1) != position) {
                    generateLine(attachmentLl);
                }
                final WWDetailAttachmentItem wwDetailAttachmentItemFile = new WWDetailAttachmentItem(this);
                wwDetailAttachmentItemFile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Existence is checked again at tap time, since a download may have
                        // finished after the row was built.
                        String attachmentUrl = WishingWellApplication.getAttachmentUrl(wishId, attachment.id);
                        String path = AttachmentDirectory.getWishingWishAttachmentPath(wishId, attachment.id.toString());
                        File file = new File(path);
                        if (file.exists()) {
                            showIsDownLoadedOrOpenedActionDialog(true, path, attachmentUrl, attachment, wwDetailAttachmentItemFile);
                        } else {
                            showIsDownLoadedOrOpenedActionDialog(false, path, attachmentUrl, attachment, wwDetailAttachmentItemFile);
                        }
                    }
                });
                wwDetailAttachmentItemFile.setAttachmentPic(AttachmentExtension.getTypeIconResourceId(attachment.mimeType,fileExists));
                wwDetailAttachmentItemFile.setFileName(attachment.name);
                if (attachment.CreatedDate != null) {
                    wwDetailAttachmentItemFile.setFileUpLoadTime(DateFormatUtil.getDateToString(attachment.CreatedDate.getTime(), DateFormatUtil.format3));
                }
                // Row numbers are 1-based.
                wwDetailAttachmentItemFile.setNum(String.valueOf(position + 1));
                attachmentLl.addView(wwDetailAttachmentItemFile);
                break;
            case IMAGE:{
                if ((size - 1) != position) {
                    generateLine(attachmentLl);
                }
                final WWDetailAttachmentItem wwDetailAttachmentItemImage = new WWDetailAttachmentItem(this);
                wwDetailAttachmentItemImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!Utils.isFastDoubleClick()) {
                            String attachmentUrl = WishingWellApplication.getAttachmentUrl(wishId, attachment.id);
                            String path = AttachmentDirectory.getWishingWishAttachmentPath(wishId, attachment.id.toString());
                            Intent intent = CollaborationIntentCenter.createImageDetailIntent(WWDetailActivity.this, attachmentUrl, path);
                            startActivity(intent);
                        }
                    }
                });
                wwDetailAttachmentItemImage.setAttachmentPic(R.drawable.default_image);
                wwDetailAttachmentItemImage.setFileName(attachment.name);
                if (attachment.CreatedDate != null) {
                    wwDetailAttachmentItemImage.setFileUpLoadTime(DateTimeUtility.getDateTimeString(attachment.CreatedDate));
                }
                wwDetailAttachmentItemImage.setNum(String.valueOf(position + 1));
                attachmentLl.addView(wwDetailAttachmentItemImage);
                // Image rows also add a divider after the row when they are not the last one.
                if ((size - 1) != position) {
                    generateLine(attachmentLl);
                }


                // Missing dimensions default to a square of portraitSizeL. Larger images are then
                // scaled so the longer side becomes portraitSizeL and the aspect ratio is kept: an
                // image twice as wide as it is high ends up portraitSizeL wide and half that high.
                // The int cast truncates the scaled side.
                if (attachment.width == 0 || attachment.height == 0) {
                    attachment.width = Constants.portraitSizeL;
                    attachment.height = Constants.portraitSizeL;
                }
                if (attachment.width > Constants.portraitSizeL
                        || attachment.height > Constants.portraitSizeL) {
                    if (attachment.width > attachment.height) {
                        attachment.height = (int)(Constants.portraitSizeL * 1.0 / attachment.width * attachment.height);
                        attachment.width = Constants.portraitSizeL;
                    } else {
                        attachment.width = (int)(Constants.portraitSizeL * 1.0 / attachment.height * attachment.width);
                        attachment.height = Constants.portraitSizeL;
                    }
                }

                // The preview is stored next to the full file, with a _preview suffix.
                final String imagePreviewPath = tempAttachmentPath + "_preview";
                File imagePreviewFile = new File(imagePreviewPath);
                boolean isLoadFileExists = fileExists || imagePreviewFile.exists();
                if (isLoadFileExists) {
                    String loadFilePath;

                    // A local preview is preferred over the full file. If neither exists, the
                    // preview is downloaded at the scaled size and shown when the pool reports
                    // success.
                    loadFilePath = imagePreviewFile.exists() ? imagePreviewPath : tempAttachmentPath;

                    BOImageLoader.getInstance().DisplayLocalFile(loadFilePath, wwDetailAttachmentItemImage.getAttachmentPicView(), attachment.width, attachment.height);
                }
                else {
                    String downloadUrl = WishingWellApplication.getPreviewImageUrl(wishId, attachment.id, attachment.width, attachment.height);
                    attachment.listener = new AttachmentStatusListener() {
                        @Override
                        public void onPublishProgress(int progress, Attachment downloadingAttachment) {
                        }

                        @Override
                        public void completed(final Attachment attachment, final boolean flag) {
                            // The completion may arrive after onDestroy has nulled the handler, in
                            // which case nothing is shown. Posting to the main-looper handler
                            // keeps the view update on the UI thread.
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (flag)
                                            BOImageLoader.getInstance().DisplayLocalFile(imagePreviewPath, wwDetailAttachmentItemImage.getAttachmentPicView(), attachment.width, attachment.height);
                                    }
                                });
                            }
                        }

                        @Override
                        public void completed(Attachment attachment, boolean flag, java.util.Date date) {
                        }
                    };
                    downloadPool.addTask(attachment, downloadUrl, imagePreviewPath);
                }
            }

            break;
        }
    }

    private void generateLine(LinearLayout ll){
        // Adds a 1dp grey divider spanning the full width, indented 70dp from the left.
        RelativeLayout line = new RelativeLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(1));
        lp.setMargins(DensityUtils.dp2px(70), 0, 0, 0);
        line.setBackgroundColor(Color.parseColor("#CBCBCB"));
        ll.addView(line, lp);
    }

    private void showIsDownLoadedOrOpenedActionDialog(final boolean isOpened, final String path, final String attachmentUrl, final Attachment attachment, final WWDetailAttachmentItem wwDetailAttachmentItem) {
        // Builds a two-item menu. Item 0 opens the local file when isOpened is true and starts a
        // download otherwise; item 1 cancels. Any accepted tap dismisses the dialog, and taps
        // inside the fast-double-click window are ignored.
        dialog = new Dialog(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.list_dialog, null, false);
        menuListView = (ListView) v.findViewById(R.id.list_menu);
        if (isOpened) {
            menuListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[]{
                    getString(R.string.dialog_menu_open_file),
                    getString(R.string.dialog_menu_cancel)}));
        } else {
            menuListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[]{
                    getString(R.string.dialog_menu_downloaded_to_the_local),
                    getString(R.string.dialog_menu_cancel)}));
        }
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int menuIndex, long id) {
                if (!Utils.isFastDoubleClick()) {
                    switch (menuIndex) {
                        case 0:
                            if (isOpened) {
                                OfficeUtil.openAppFile(WWDetailActivity.this, path, attachment, false, null, null, null);
                            } else {
                                downloadFile(attachment, attachmentUrl, path, wwDetailAttachmentItem);
                            }
                            break;
                        case 1:
                            dialog.dismiss();
                            break;
                    }
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(v);
        dialog.setTitle(R.string.action_dialog_title);
        dialog.show();
    }

    private void downloadFile(final Attachment attachment, final String attachmentUrl,final String path,final WWDetailAttachmentItem wwDetailAttachmentItem){
        // Queues the full download to path. The listener counts it as done only if the pool
        // reported success and a file now exists at the attachment path.
        downloadPool.addTask(attachment, attachmentUrl, path);
        attachment.listener = new AttachmentStatusListener() {
            public void onPublishProgress(int percentDownloaded, Attachment attachment) {

            }

            public void completed(Attachment attachment, final boolean flag) {
                boolean downloaded = false;
                if (flag) {
                    String tempAttachmentPath = AttachmentDirectory.getWishingWishAttachmentPath(wishId, attachment.id.toString());
                    File file = new File(tempAttachmentPath);
                    if (file.exists()) {
                        downloaded = true;
                    }
                }
                final boolean showMessageFlag = downloaded;
                final String attachmentMimeType = attachment.mimeType;
                if(handler != null) {
                    // On the UI thread, a success swaps the row icon to the downloaded variant;
                    // both outcomes show a toast.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (showMessageFlag) {
                                wwDetailAttachmentItem.setAttachmentPic(AttachmentExtension.getTypeIconResourceId(attachmentMimeType, true));
                                showToast(R.string.download_success);
                            } else {
                                showToast(R.string.download_faield);
                            }
                        }
                    });
                }
            }

            @Override
            public void completed(Attachment attachment, boolean flag, java.util.Date date) {

            }
        };
    }

    private void showRevokeWishDialog() {
        // The positive button dismisses the dialog and calls cancelWish; the negative button only
        // dismisses it. Both ignore fast repeat taps.
        String content = getString(R.string.revoke_wish_dialog_text);
        String btnText = getString(R.string.revoke_wish_dialog_confirm);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.dialog_title);
        alertDialog.setMessage(content);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, btnText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!Utils.isFastDoubleClick()) {
                    alertDialog.dismiss();
                    cancelWish();
                }
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!Utils.isFastDoubleClick()) {
                    alertDialog.dismiss();
                }
            }
        });
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 9038 is the edit screen. On RESULT_OK the page is cleared and reloaded so
        // it shows the edited wish; other codes and non-OK results change nothing.
        super.onActivityResult(requestCode, resultCode, data);
        if(RESULT_OK == resultCode) {
            switch(requestCode){
                case 9038:
                    clearData();
                    getData();
                    break;
                default:
                    break;
            }
        }
    }

    private void clearData(){
        // Empties the participant lists and the four containers that the load callback appends to;
        // without this, a reload would duplicate rows. The title bar is rebuilt separately by
        // againSetAbTitleBar.
        wish = null;
        briefInformation = null;
        if (approvers!=null){
            approvers.clear();
        }
        if (observers!=null){
            observers.clear();
        }
        applyTypeContentLl.removeAllViews();
        approverLl.removeAllViews();
        groupObserverLl.removeAllViews();
        attachmentLl.removeAllViews();
    }
    @Override
    protected void onDestroy() {
        // Drops the references to views, data, the download pool and the handler, then swaps in an
        // empty layout. Pending callbacks check rootViewLl or handler for null and stop once these
        // are cleared.
        super.onDestroy();
        wishId = null;
        wish = null;

        rootViewLl = null;
        applyTypeContentLl = null;
        approverLl =null;
        groupObserverLl=null;
        attachmentLl=null;
        attachmentRl=null;

        briefInformation = null;

        approvers = null;
        observers = null;

        hoursOfAggregation = null;

        downloadPool = null;
        handler = null;
        dialog = null;
        menuListView = null;
        contentTv = null;
        revokeWishBtn = null;
        editWishBtn = null;
        setAbContentView(R.layout.view_null);

    }

    public static void startWWDetailActivity(Activity activity, Wish wish, WishTemplate wishTemplate) {
        // Launches the detail screen for a wish. Of the three extras, only WishId is read by
        // initData, and the wish is then reloaded by that id.
        Intent intent = new Intent(activity, WWDetailActivity.class);
        intent.putExtra("WishId", wish.getId());
        intent.putExtra("Wish", wish);
        intent.putExtra("WishTemplate", wishTemplate);
        activity.startActivity(intent);
    }
}
