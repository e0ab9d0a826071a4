/*
 * Shows one appointment's details and lets the current user act on it: respond to the invitation,
 * or cancel the appointment if they created it. The flow starts with the Guid extra
 * "appointmentId": `getData` loads a `GetAppointment.Result` into `detailResult`, then `showData`
 * fills in the title, address, description, local begin and end times, the creator's avatar and
 * the participant groups, and picks which buttons to show. Button taps send
 * `UpdateAppointmentInvitation` or `UpdateAppointmentStatus` requests. On success the in-memory
 * `detailResult` and the visible widgets are patched in place rather than reloaded, and
 * notifications are posted. An observer registered in `onCreate` under key 8245 can replace the
 * loaded appointment and redraw; `onDestroy` removes it. The title-bar menu, built from
 * `detailResult`, opens edit, new-task or chat screens.
 */
package mimeno.app.calendarcenterui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.app.R;
import mimeno.app.talktime.MessageListActivity;
import mimeno.calendarcenter.entity.Appointment;
import mimeno.calendarcenter.entity.AppointmentInvitationResponseStatus;
import mimeno.calendarcenter.entity.AppointmentParticipants;
import mimeno.calendarcenter.entity.AppointmentStatus;
import mimeno.calendarcenter.httpinvokeitems.GetAppointment;
import mimeno.calendarcenter.httpinvokeitems.UpdateAppointmentInvitation;
import mimeno.calendarcenter.httpinvokeitems.UpdateAppointmentStatus;
import mimeno.common.Constants;
import mimeno.taskforce.ui.NewTaskActivity;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository.OnUserData;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.time.YearDataTrans;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.UserDetailDialog;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack.RequestType;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 日程详情页面
 *
 */
public class AppointmentDetailActivity extends BaseActivity implements
        OnClickListener, OnLongClickListener {

    /**
     * Filled from the appointment name in showData.
     */
    private TextView title;
    /**
     * Shows either the appointment address or the no_address placeholder string; onLongClick
     * compares its text with that placeholder so the placeholder is never offered for copying.
     */
    private TextView address;

    // 日程创建者
    private ImageView createAvatar;
    /**
     * Divider shown or hidden together with the description prompt and text, depending on whether
     * the description is empty.
     */
    private View nameBottomLine;

    // 日程描述
    private TextView contentPrompt;
    /**
     * Holds the description and is long-clickable for copying, like the address.
     */
    private TextView content;
    /**
     * Scroll area for all detail content; showData makes it visible and showNoResult hides it in
     * favour of emptyView.
     */
    private ScrollView contentScl;

    // 处理日程
    private RelativeLayout dealButtonRl;
    private LinearLayout dealThreeButtonRl;// 接受,拒绝,再议按钮的布局
    /**
     * Only ever set to GONE in this class, in the branch for a user who is neither the creator nor
     * an invitee.
     */
    private View dealButtonRlLine;
    /**
     * The accept, reject and waiting buttons are restyled together by checkDealButton, so at most
     * one of them looks checked.
     */
    private Button accept;
    private Button reject;
    private Button waiting;
    /**
     * Also used as a disabled grey "canceled" label once the appointment is cancelled, instead of
     * a separate view.
     */
    private Button cancelAppointment;// 取消日程按钮

    /**
     * Row shown only when the user's invitation status is IKNOWN; its iknown button sends OBSOLETE
     * through dealUserResponse.
     */
    private RelativeLayout dealIknownRl;
    private Button iknown;
    private TextView iknownPrompt;

    /**
     * Stays null until getData receives Code 0. After that it holds the appointment and the
     * current user's invitation (null when the user is not an invitee). Response and cancel
     * callbacks mutate it in place, and the popup menu and the response handlers read it.
     */
    private GetAppointment.Result detailResult;
    // 参与者
    private RelativeLayout participantsRl;
    /**
     * Shown instead of participantsRl when the participant count, excluding the creator, is zero.
     */
    private TextView noParticipants;
    /**
     * Each group below pairs a count label with a LinearLayout of avatars; analysisParticipants
     * fills the four pairs.
     */
    private TextView participantsCount;
    private TextView participantsAcceptCount;
    private LinearLayout acceptGrid;
    private TextView participantsRejectCount;
    private LinearLayout rejectGrid;
    private TextView waitingCount;
    private LinearLayout waitingGrid;
    private TextView participantsUnknownCount;
    private LinearLayout unknownGrid;

    // 时间
    private TextView beginDate;
    /**
     * Separator between begin and end times, hidden for full-day appointments, which show allDay
     * instead of clock times.
     */
    private LinearLayout timeCenterPlace;
    private TextView beginTime;
    private TextView endDate;
    private TextView endTime;
    private TextView allDay;

    private TextView emptyView;// 空数据显示

    // popupWindow
    private PopupWindow mPopupWindow;
    
    // 更新日程的通知
    private Observer updateAppointmentReceived = new Observer() {
        
        // Swaps in the appointment delivered with notification 8245 and redraws everything. If
        // detailResult is still null, because loading has not finished or failed, the update is
        // dropped, since there is no invitation data to attach it to.
        @Override
        public void update(Observable observable, Object data) {
            if(data != null && data instanceof Appointment && detailResult != null){
                detailResult.appointment = (Appointment) data;
                showData();
            }
        }
    };

    /**
     * 初始化Activity
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set and initView must look up every widget before
        // getIntentData runs, because a missing id calls showNoResult synchronously, and it
        // touches those widgets.
        super.onCreate(savedInstanceState);
        this.setAbContentView(R.layout.appointment_detail);
        initAbTitleBar();
        initView();
        // Starts the asynchronous load, or shows the empty state at once when no usable id was
        // passed.
        getIntentData();
        setListener();

        // When the module may not be created, the expired dialog is shown; the load started above
        // is not cancelled.
        if(!AppProfileUtils.allowCreatingMoudle(this, CalendarCenterApplication.canlendarAppId)){
            DialogUtility.showExpiredDialog(this);
        }

        // Registers under key 8245; onDestroy removes the same observer instance under the same
        // key, so the two calls must stay paired.
        NotificationCenter.getInstance().addObserver(8245,updateAppointmentReceived);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // 日程标题，地址
        title = (TextView) findViewById(R.id.title);
        // All widgets are looked up once here and kept in fields; later methods only toggle
        // visibility and text, never look them up again.
        beginDate = (TextView) findViewById(R.id.begin_date);
        beginTime = (TextView) findViewById(R.id.begin_time);
        endDate = (TextView) findViewById(R.id.end_date);
        endTime = (TextView) findViewById(R.id.end_time);
        address = (TextView) findViewById(R.id.address);

        // 时间
        timeCenterPlace = (LinearLayout) findViewById(R.id.time_center_place);
        allDay = (TextView) findViewById(R.id.all_day);

        // 日程创建者
        createAvatar = (ImageView) findViewById(R.id.create_avatar);
        nameBottomLine = findViewById(R.id.create_bottom_line);

        // 日程描述
        content = (TextView) findViewById(R.id.content);
        contentPrompt = (TextView) findViewById(R.id.content_prompt);

        // 处理日程
        dealButtonRl = (RelativeLayout) findViewById(R.id.deal_button_rl);
        dealThreeButtonRl = (LinearLayout) findViewById(R.id.deal_three_button_rl);
        dealButtonRlLine = findViewById(R.id.deal_button_rl_line);

        accept = (Button) findViewById(R.id.accept);
        reject = (Button) findViewById(R.id.reject);
        waiting = (Button) findViewById(R.id.waiting);
        cancelAppointment = (Button) findViewById(R.id.cancel_appointment);

        dealIknownRl = (RelativeLayout) findViewById(R.id.deal_iknown_rl);
        iknown = (Button) findViewById(R.id.iknown);
        iknownPrompt = (TextView) findViewById(R.id.prompt);

        // The scroll container is toggled as a whole by showData and showNoResult rather than
        // hiding each child.
        contentScl = (ScrollView) findViewById(R.id.content_sl);

        // 参与者
        participantsRl = (RelativeLayout) findViewById(R.id.participants_ll);
        noParticipants = (TextView) findViewById(R.id.no_participants);
        participantsCount = (TextView) findViewById(R.id.participants_count_prompt);

        participantsAcceptCount = (TextView) findViewById(R.id.accept_prompt);
        acceptGrid = (LinearLayout) findViewById(R.id.accept_grid);
        participantsRejectCount = (TextView) findViewById(R.id.reject_prompt);
        rejectGrid = (LinearLayout) findViewById(R.id.reject_grid);
        waitingCount = (TextView) findViewById(R.id.waiting_prompt);
        waitingGrid = (LinearLayout) findViewById(R.id.waiting_grid);
        participantsUnknownCount = (TextView) findViewById(R.id.unknow_prompt);
        unknownGrid = (LinearLayout) findViewById(R.id.unknow_grid);

        // 空数据
        emptyView = (TextView) findViewById(R.id.empty_view);
    }

    /**
     * 设置ABTitleBar
     */
    private void initAbTitleBar() {
        // Title bar setup: a black title, a back logo on the left and a single menu icon on the
        // right.
        AbTitleBar mAbTitleBar = this.getTitleBar();
        mAbTitleBar.setTitleText(R.string.appointment_detail_title);
        mAbTitleBar.getTitleTextButton().setTextColor(Color.BLACK);

        // 左边返回
        mAbTitleBar.setLogo(R.drawable.event_detail_back_selector);
        // The back logo both runs the normal back handling and finishes the activity.
        mAbTitleBar.getLogoView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
                finish();
            }
        });

        // 右上角menu
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundResource(R.drawable.appointment_detail_more_menu_right_selector);
        // Clearing first keeps exactly one menu icon; showNoResult clears the right view again, so
        // the menu disappears when there is no data to build it from.
        mAbTitleBar.clearRightView();
        mAbTitleBar.addRightView(imageView);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a second tap arriving too quickly, so the popup is not created twice.
                if (!Utils.isFastDoubleClick()) {
                    showPopupWindow();
                }
            }
        });
    }

    /**
     * 获取相应传过来的数据
     */
    private void getIntentData() {
        // Reads the appointment Guid that the caller put into the intent as a Serializable extra.
        final Intent data = getIntent();
        final Guid appointmentId = (Guid) data.getSerializableExtra("appointmentId");
        // A null or empty Guid goes straight to the no-content state without any network request;
        // a valid one triggers getData.
        if (appointmentId != null
                && !appointmentId.isEmpty()) {
            getData(appointmentId);
        } else {
            showNoResult(true);
        }
    }

    /**
     * 设置监听
     */
    private void setListener() {
        // Clicks on all five action buttons go through onClick; long clicks on address and content
        // go through onLongClick for copying.
        accept.setOnClickListener(this);
        reject.setOnClickListener(this);
        waiting.setOnClickListener(this);
        iknown.setOnClickListener(this);
        address.setOnLongClickListener(this);
        content.setOnLongClickListener(this);
        cancelAppointment.setOnClickListener(this);
    }

    /**
     * 长按时回响应复制功能
     */
    @Override
    public boolean onLongClick(View v) {
        // Copying from the address is skipped when it shows the no_address placeholder; the
        // description has no placeholder because it is hidden when empty.
        if (v.getId() == R.id.address) {
            final TextView argView = (TextView) v;
            final String text = argView.getText().toString();
            if (!getString(R.string.no_address).equals(text)) {
                responseToAddressAndContentLongClick(argView);
            }
        } else if (v.getId() == R.id.content) {
            final TextView argView = (TextView) v;
            responseToAddressAndContentLongClick(argView);
        }
        // Returns true in every case, so the long press is consumed and no ordinary click follows
        // it.
        return true;
    }

    /**
     * 长按复制的响应
     *
     * @param argView
     */
    private void responseToAddressAndContentLongClick(final TextView argView) {
        // Builds a one-entry menu whose only item, at index 0, is "copy text".
        ArrayList<String> textList = new ArrayList<String>();
        textList.add(getResources().getString(R.string.dialog_menu_copy_text));
        String[] texts = new String[textList.size()];
        final String[] texts1 = textList.toArray(texts);

        // A plain Dialog hosts the inflated list layout; it is dismissed after any item tap.
        final Dialog dlg = new Dialog(this);

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.list_dialog, null, false);

        final ListView menus = (ListView) view.findViewById(R.id.list_menu);
        menus.setTag(texts1);
        menus.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, texts1));
        menus.setOnItemClickListener(new OnItemClickListener() {

            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int menuIndex, long id) {
                // Only index 0 is handled; any other index just falls through to dismiss.
                switch (menuIndex) {
                    case 0: {
                        // Copy Text
                        String text = argView.getText().toString();
                        if (!TextUtils.isEmpty(text)) {
                            // Before Honeycomb the older text-only clipboard API is used; from
                            // Honeycomb on, ClipData with a fixed label goes to the content
                            // clipboard.
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(text);
                            } else {
                                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                String label = "Copied Text";
                                ClipData clip = ClipData.newPlainText(label, text);
                                clipboard.setPrimaryClip(clip);
                            }

                            // The success toast appears only when there was text to copy; with
                            // empty text nothing is copied, but the selection is still cleared and
                            // the dialog closed.
                            Toast.makeText(AppointmentDetailActivity.this, R.string.copy_text_succeed,
                                    Toast.LENGTH_SHORT).show();
                        }
                        // 取消高亮显示
                        argView.setSelected(false);
                    }
                    break;
                }
                // The dialog closes whatever item was tapped.
                dlg.dismiss();
            }
        });
        dlg.setContentView(view);
        dlg.setTitle(R.string.action_dialog_title);
        dlg.show();
    }

    /**
     * 各点击响应处理
     *
     */
    @Override
    public void onClick(View v) {
        // A fast second tap is ignored entirely, so a response request cannot be fired twice by a
        // double tap.
        if(!Utils.isFastDoubleClick()){
            //接受
            if (v.getId() == R.id.accept) {
                responseToAccept();
            }
            //拒绝
            else if (v.getId() == R.id.reject) {
                responseToReject();
            }
            //再议
            else if (v.getId() == R.id.waiting) {
                responseToWaiting();
            }
            //知道了
            else if (v.getId() == R.id.iknown) {
                responseToIknown();
            }
            //取消日程
            else if (v.getId() == R.id.cancel_appointment){
                responseToCancelAppointmentPrompt();
            }
        }
    }

    /**
     * 同意参加该日程
     */
    private void responseToAccept(){
        // 没有接受才可以接受
        if (detailResult.appointmentInvitation.getAppointmentInvitationResponseStatus() != AppointmentInvitationResponseStatus.ACCEPT) {
            // The accept, reject and waiting buttons are made visible only in the showData branch
            // where appointmentInvitation is non-null, so the invitation read here exists. Tapping
            // the button that matches the current status sends nothing.
            dealUserResponse(AppointmentInvitationResponseStatus.ACCEPT);
        }
    }

    /**
     * 拒绝参加该日程
     */
    private void responseToReject(){
        // 没有拒绝才可以拒绝
        if (detailResult.appointmentInvitation.getAppointmentInvitationResponseStatus() != AppointmentInvitationResponseStatus.REJECT) {
            // Same rule as accept: a request goes out only when the status actually changes to
            // REJECT.
            dealUserResponse(AppointmentInvitationResponseStatus.REJECT);
        }
    }

    /**
     * 再议
     */
    private void responseToWaiting(){
        // 没有再议才可以再议
        if (detailResult.appointmentInvitation.getAppointmentInvitationResponseStatus() != AppointmentInvitationResponseStatus.TENTATIVE) {
            // Same rule again: re-selecting the current TENTATIVE status does nothing.
            dealUserResponse(AppointmentInvitationResponseStatus.TENTATIVE);
        }
    }

    /**
     * 知道了
     */
    private void responseToIknown(){
        // Unlike the three response buttons, this sends OBSOLETE without checking the current
        // status.
        dealUserResponse(AppointmentInvitationResponseStatus.OBSOLETE);
    }

    /**
     * 取消日程的提示
     */
    private void responseToCancelAppointmentPrompt(){
        // 取消日程的confirm对话框
        DialogUtility.showPositiveNegativeAlertDialog(AppointmentDetailActivity.this,
                R.string.weather_cancel_appointment, R.string.dialog_yes, R.string.dialog_no,
                new DialogInterface.OnClickListener() {
                    // Positive answer only: the cancel request is sent, then the dialog is closed;
                    // the negative button needs no handler here.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 取消日程
                        responseToCancelAppointment();
                        dialog.dismiss();
                    }
                });
    }

    /**
     * 创建者取消日程
     */
    private void responseToCancelAppointment(){
        // The loading view is shown before the request and dismissed in both the success and
        // failure callbacks.
        LoadingView.show(this, this);
        //Code为0时取消成功
        UpdateAppointmentStatus updateAppointmentStatus = new UpdateAppointmentStatus(
                detailResult.appointment.getId(), AppointmentStatus.CANCELLED);
        // When no engine is available, a generic operation error toast is shown and no request is
        // made.
        final HttpEngine httpEngine = CollaborationHeart.getCalendarGridEngineInstance();
        if (httpEngine != null) {
            httpEngine.invokeAsync(
                    updateAppointmentStatus,
                    3,
                    true,
                    new HttpEngineHandleStatusCallBack(AppointmentDetailActivity.this,
                            RequestType.Operation, true) {

                        @Override
                        public void handleStatusSuccess(HttpInvokeItem item,
                                boolean returnFromCache) {
                            // dismiss loading view
                            LoadingView.dismiss();

                            UpdateAppointmentStatus result = (UpdateAppointmentStatus) item;
                            // Code 0 means the server accepted the cancellation; any other code
                            // leaves all local state untouched and shows a generic error.
                            if (result.getOutput().code == 0) {
                                showToast(R.string.cancel_appointment_success);
                                // Recording CANCELLED locally makes showPopupWindow hide the edit
                                // entry and lets a later showData redraw the cancelled state
                                // without reloading.
                                detailResult.appointment.setStatus(AppointmentStatus.CANCELLED);
                                //点击取消日程后就隐藏所有按钮
                                dealThreeButtonRl.setVisibility(View.GONE);
                                dealIknownRl.setVisibility(View.GONE);
                                cancelAppointment.setVisibility(View.VISIBLE);
                                cancelAppointment.setEnabled(false);

                                cancelAppointment.setText(getString(R.string.appointment_canceled));
                                cancelAppointment
                                        .setTextColor(getResources().getColor(R.color.prompt_gray_color));
                                cancelAppointment
                                        .setBackgroundColor(getResources().getColor(R.color.transparent));
                            } else {
                                // handle error here
                                showToast(R.string.operation_http_error);
                            }
                        }

                        @Override
                        public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                            // dismiss loading view
                            LoadingView.dismiss();
                        }

                    });

        } else {
            showToast(R.string.operation_http_error);
        }

    }

    /**
     * 接受、拒绝、以及再议邀约
     *
     * @param acceptStatus
     */
    private void dealUserResponse(final int acceptStatus) {
        // One path for all four user responses; acceptStatus is the
        // AppointmentInvitationResponseStatus value sent to the server and then written back
        // locally.
        LoadingView.show(this, this);
        UpdateAppointmentInvitation updateAppointmentInvitation = new UpdateAppointmentInvitation(
                detailResult.appointmentInvitation.getId(), acceptStatus);
        final HttpEngine httpEngine = CollaborationHeart.getCalendarGridEngineInstance();
        if (httpEngine != null) {
            httpEngine.invokeAsync(
                    updateAppointmentInvitation,
                    3,
                    true,
                    new HttpEngineHandleStatusCallBack(AppointmentDetailActivity.this,
                            RequestType.Operation, true) {

                        @Override
                        public void handleStatusSuccess(HttpInvokeItem item,
                                                        boolean returnFromCache) {
                            // dismiss loading view
                            LoadingView.dismiss();

                            UpdateAppointmentInvitation result = (UpdateAppointmentInvitation) item;
                            long code = result.getOutput().code;
                            // 0 means success and updates local state; -1 shows the
                            // appointment-not-exist toast; any other code shows a generic error.
                            // Only code 0 changes local data.
                            if (code == 0) {
                                // The appointment and participant list are edited in place, then
                                // written back and redrawn below.
                                Appointment appointment=detailResult.appointment;
                                List<AppointmentParticipants> list = appointment.getAppointmentParticipants();

                                if(acceptStatus == AppointmentInvitationResponseStatus.OBSOLETE){
                                    //点击取消日程后就隐藏所有按钮
                                    dealThreeButtonRl.setVisibility(View.GONE);
                                    dealIknownRl.setVisibility(View.GONE);
                                    cancelAppointment.setVisibility(View.VISIBLE);
                                    cancelAppointment.setEnabled(false);

                                    cancelAppointment.setText(getString(R.string.appointment_canceled));
                                    cancelAppointment
                                            .setTextColor(getResources().getColor(R.color.prompt_gray_color));
                                    cancelAppointment
                                            .setBackgroundColor(getResources().getColor(R.color.transparent));

                                    if(list!=null){
                                        // Removal goes through the Iterator because removing from
                                        // the list inside a for-each loop would throw
                                        // ConcurrentModificationException. Every entry whose user
                                        // id equals the current user is removed, not just the
                                        // first.
                                        for (Iterator<AppointmentParticipants> iter = list.iterator(); iter.hasNext();) {
                                            AppointmentParticipants appointmentParticipants = iter.next();
                                            if (appointmentParticipants.getUserId().equals(DirectoryConfiguration.getUserId(AppointmentDetailActivity.this))) {
                                                iter.remove();
                                            }
                                        }
                                    }

                                    // Notification 8249 carries the appointment id after the
                                    // acknowledgement.
                                    NotificationCenter.getInstance().postNotification(8249,appointment.getId());
                                }else{
                                    // For ACCEPT, REJECT or TENTATIVE, the button highlight moves
                                    // to the new choice, and the first participant entry for the
                                    // current user takes the new status; the loop stops at that
                                    // match.
                                    checkDealButton(acceptStatus);
                                    for(AppointmentParticipants itemAp:list){
                                        if(itemAp.getUserId().equals(DirectoryConfiguration.getUserId(AppointmentDetailActivity.this))){
                                            itemAp.setResponseStatus(acceptStatus);
                                            break;
                                        }
                                    }

                                }
                                //更新UI中邀请确认状态
                                detailResult.appointmentInvitation.setAppointmentInvitationResponseStatus(acceptStatus);
                                // Notification 8246 carries the updated invitation object, and
                                // 8253 is posted with no payload; both follow every successful
                                // response, whichever branch ran.
                                NotificationCenter.getInstance().postNotification(8246,detailResult.appointmentInvitation);
                                //参加者界面刷新
                                NotificationCenter.getInstance().postNotification(8253,null);

                                // analysisParticipants rebuilds every group from scratch, so a
                                // user changing from TENTATIVE to ACCEPT drops the waiting count
                                // by one and raises the accept count by one, with no duplicate
                                // avatars.
                                appointment.setAppointmentParticipants(list);
                                analysisParticipants(appointment);

                            } else if (code == -1) {
                                //邀约不存在，显示被取消
                                showToast(R.string.appointment_not_eixst);
                            } else{
                                // handle error here
                                showToast(R.string.operation_http_error);
                            }
                        }

                        // On failure the loading view is removed and the screen keeps its previous
                        // state.
                        @Override
                        public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                            // dismiss loading view
                            LoadingView.dismiss();
                        }
                    });
        }
    }

    /**
     * 获取数据
     *
     * @param appointmentId 日程ID
     */
    private void getData(final Guid appointmentId) {
        // The loading view covers the screen until either callback dismisses it.
        LoadingView.show(this, this);
        GetAppointment getAppointment = new GetAppointment(appointmentId);

        final HttpEngine httpEngine = CollaborationHeart.getCalendarGridEngineInstance();
        // The request is issued only when an engine exists.
        if (httpEngine != null) {
            httpEngine.invokeAsync(
                    getAppointment,
                    3,
                    true,
                    new HttpEngineHandleStatusCallBack(AppointmentDetailActivity.this,
                            RequestType.LoadingData, true) {

                        // Both callbacks dismiss the loading view first, so it never stays up
                        // after a response arrives.
                        @Override
                        public void handleStatusSuccess(HttpInvokeItem item,
                                boolean returnFromCache) {
                            // dismiss loading view
                            LoadingView.dismiss();

                            final GetAppointment result = (GetAppointment) item;
                            // The server code picks the screen: 0 stores the result and renders
                            // it; -2 shows the invitation-canceled empty state; any other value,
                            // and a transport failure, shows the generic no-content state. For
                            // example, Code -2 calls showNoResult(false).
                            GetAppointment.Result detailResultTemp = result.getOutput();
                            // 没有数据显示
                            if (detailResultTemp.Code == 0) {
                                // detailResult is assigned only here, and replaced only by the
                                // observer; failed loads leave it null.
                                detailResult = detailResultTemp;
                                showData();
                            }
                            else if(detailResultTemp.Code == -2){
                                showNoResult(false);
                            }
                            else {
                                showNoResult(true);
                            }
                        }

                        @Override
                        public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                            // dismiss loading view
                            LoadingView.dismiss();
                            // A failed request is treated like an unknown code: the no-content
                            // message replaces the details.
                            showNoResult(true);
                        }

                    });

        }
    }

    /**
     * 加载数据到View上
     */
    private void showData() {
        // Also reached when called before a successful load; the empty state is shown instead of
        // dereferencing a missing result.
        if (detailResult == null) {
            showNoResult(true);
        } else {
            // 信息显示
            dealButtonRl.setVisibility(View.VISIBLE);
            // Undoes showNoResult's hiding, so a redraw after a notification always shows the
            // content area.
            contentScl.setVisibility(View.VISIBLE);

            Appointment appointment = detailResult.appointment;
            title.setText(appointment.getName());

            // An empty address is replaced by the no_address string, and onLongClick relies on
            // that exact text to skip copying.
            String addressStr = appointment.getAddress();
            if (TextUtils.isEmpty(addressStr)) {
                addressStr = getString(R.string.no_address);
            }
            address.setText(addressStr);

            // 日程描述
            String contentStr = appointment.getDescription();
            // An empty description hides the divider, prompt and text together, so no empty
            // heading is left behind.
            if (TextUtils.isEmpty(contentStr)) {
                nameBottomLine.setVisibility(View.GONE);
                contentPrompt.setVisibility(View.GONE);
                content.setVisibility(View.GONE);
            } else {
                nameBottomLine.setVisibility(View.VISIBLE);
                contentPrompt.setVisibility(View.VISIBLE);
                content.setVisibility(View.VISIBLE);
                content.setText(contentStr);
            }

            // Full-day appointments show the all-day label in place of both clock times and their
            // separator.
            if (appointment.isFullDay()) {
                allDay.setVisibility(View.VISIBLE);
                beginTime.setVisibility(View.GONE);
                endTime.setVisibility(View.GONE);
                timeCenterPlace.setVisibility(View.GONE);
            } else {
                allDay.setVisibility(View.GONE);
                beginTime.setVisibility(View.VISIBLE);
                endTime.setVisibility(View.VISIBLE);
                timeCenterPlace.setVisibility(View.VISIBLE);
            }

            // The current year is read once and compared against the begin and end years to decide
            // whether dates need a year.
            Date nowDate = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(nowDate);
            int nowYear = calendar.get(Calendar.YEAR);

            // Times arrive as UTC strings; they are parsed and converted to local time before any
            // year is read or text formatted, so year checks and displayed times are local.
            Date beginDateAndTimeObjectUtc = DateTimeUtility.covertStringToDate(appointment.getBeginTime());
            Date beginDateAndTimeObject = DateTimeUtility.convertUtcToLocal(beginDateAndTimeObjectUtc);
            Calendar beginCalendar = Calendar.getInstance();
            beginCalendar.setTime(beginDateAndTimeObject);
            int beginYear = beginCalendar.get(Calendar.YEAR);

            // The end time is handled like the begin time, with a full-day adjustment before its
            // year is read.
            Date endDateAndTimeObjectUtc = DateTimeUtility.covertStringToDate(appointment.getEndTime());
            Date endDateAndTimeObject = DateTimeUtility.convertUtcToLocal(endDateAndTimeObjectUtc);
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(endDateAndTimeObject);

            //接口返回的是隔天的0点，所以全天日程需要减去一天
            if (appointment.isFullDay()) {
                // Example: an all-day appointment for a single day comes back ending at 00:00 of
                // the next day; subtracting one day makes the begin and end dates show the same
                // day.
                endCalendar.add(Calendar.DATE, -1);
                endDateAndTimeObject = endCalendar.getTime();
            }

            // The year is read after the adjustment, so a full-day appointment ending at the first
            // midnight of a new year counts as ending in the old one.
            int endYear = endCalendar.get(Calendar.YEAR);;

            // A date outside the current year shows year, month and day; a date in the current
            // year shows only month and day. Begin and end are decided separately.
            if (nowYear != beginYear) {
                beginDate.setText(YearDataTrans.getYMD(beginDateAndTimeObject));
            } else {
                beginDate.setText(YearDataTrans.getMD(beginDateAndTimeObject));
            }

            // Formatted with the HHmm pattern from resources; for full-day appointments the text
            // is still set, but the views are hidden.
            beginTime.setText(DateTimeUtility.getDateTimeString(beginDateAndTimeObject, getString(R.string.HHmm)));

            if (nowYear != endYear) {
                endDate.setText(YearDataTrans.getYMD(endDateAndTimeObject));
            } else {
                endDate.setText(YearDataTrans.getMD(endDateAndTimeObject));
            }

            // The end time uses the same pattern and, for full-day appointments, the
            // already-shifted end value.
            endTime.setText(DateTimeUtility.getDateTimeString(endDateAndTimeObject, getString(R.string.HHmm)));


            // Creator lookup is asynchronous. The avatar and its click handler are set only when a
            // user comes back, so on failure or a null user the layout's default image stays and
            // tapping does nothing.
            CollaborationHeart.getDirectoryRepository().getUser(appointment.getCreateUserId(), new OnUserData() {

                @Override
                public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                    // 头像显示
                    if (user != null) {
                        String portraitUrl = CollaborationHeart.getDirectoryImageHub()
                                .getImageUrl(user.portraitId, 7,
                                        Constants.portraitSizeS, Constants.portraitSizeS, "png");

                        // The portrait URL is built from the user's portraitId at the small
                        // portrait size and loaded into the creator avatar.
                        BOImageLoader.getInstance().DisplayImage(portraitUrl, createAvatar);

                        // Tapping the creator avatar opens UserDetailDialog with the creator's id
                        // under "UserId".
                        createAvatar.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(AppointmentDetailActivity.this,
                                        UserDetailDialog.class);
                                intent.putExtra("UserId", user.id);
                                startActivity(intent);
                            }
                        });
                    }
                }

                @Override
                public void onFailure() {

                }
            });

            // 参与者显示
            analysisParticipants(appointment);

            //自已为创建者的时候
            if(DirectoryConfiguration.getUserId(this).equals(appointment.getCreateUserId())){
                //日程被取消时
                if(appointment.getStatus()==AppointmentStatus.CANCELLED){
                    // Creator viewing an already cancelled appointment: the same disabled grey
                    // label that a successful cancel produces.
                    dealThreeButtonRl.setVisibility(View.GONE);
                    dealIknownRl.setVisibility(View.GONE);
                    cancelAppointment.setVisibility(View.VISIBLE);
                    cancelAppointment.setEnabled(false);

                    cancelAppointment.setText(getString(R.string.appointment_canceled));
                    cancelAppointment.setTextColor(getResources().getColor(R.color.prompt_gray_color));
                    cancelAppointment.setBackgroundColor(getResources().getColor(R.color.transparent));
                }
                //未被取消时只显示取消日程按钮
                else{
                    // Creator viewing a live appointment: only the cancel button, never response
                    // buttons, even though the creator may also appear in the participant list.
                    dealThreeButtonRl.setVisibility(View.GONE);
                    dealIknownRl.setVisibility(View.GONE);
                    cancelAppointment.setVisibility(View.VISIBLE);
                }
            }
            //邀约显示,不为空表示自已为参与人
            else if(detailResult.appointmentInvitation!=null){
                //日程被取消
                if(detailResult.appointmentInvitation.getAppointmentInvitationResponseStatus() == AppointmentInvitationResponseStatus.IKNOWN){
                    // “知道了”的处理显示
                    dealThreeButtonRl.setVisibility(View.GONE);
                    // IKNOWN invitation: only the acknowledgement row, with the canceled prompt
                    // text; tapping it sends OBSOLETE.
                    dealIknownRl.setVisibility(View.VISIBLE);
                    cancelAppointment.setVisibility(View.GONE);

                    iknownPrompt.setText(getString(R.string.appointment_canceled));
                }
                //日程被取消,自已为创建者仍显示取消，不再区分创建者
                else if(appointment.getStatus()==AppointmentStatus.CANCELLED){
                    // Invitee of a cancelled appointment whose invitation is not IKNOWN: the
                    // disabled grey canceled label, as for the creator.
                    dealThreeButtonRl.setVisibility(View.GONE);
                    dealIknownRl.setVisibility(View.GONE);
                    cancelAppointment.setVisibility(View.VISIBLE);
                    cancelAppointment.setEnabled(false);
                    cancelAppointment.setText(getString(R.string.appointment_canceled));
                    cancelAppointment.setTextColor(getResources().getColor(R.color.prompt_gray_color));
                    cancelAppointment.setBackgroundColor(getResources().getColor(R.color.transparent));
                }
                //邀约的处理按钮显示
                else{
                    // Live invitation: the three response buttons, with the current response
                    // highlighted, or none highlighted when there is no ACCEPT, REJECT or
                    // TENTATIVE response yet.
                    dealThreeButtonRl.setVisibility(View.VISIBLE);
                    dealIknownRl.setVisibility(View.GONE);
                    cancelAppointment.setVisibility(View.GONE);
                    //检查接受、拒绝、再议哪一个处于选中状态
                    checkDealButton(detailResult.appointmentInvitation.getAppointmentInvitationResponseStatus());
                }
            }
            //自已不为参与者的时候隐藏所有按钮
            else{
                // Not creator and no invitation: the whole action area, including its divider
                // line, is hidden.
                dealThreeButtonRl.setVisibility(View.GONE);
                dealButtonRlLine.setVisibility(View.GONE);
                dealIknownRl.setVisibility(View.GONE);
                cancelAppointment.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 参与者信息的显示
     *
     * @param appointment
     */
    private void analysisParticipants(Appointment appointment){
        // Sorts participants into four groups by response status, then fills each group's count
        // label and avatar row; called from showData and again after each successful response.
        List<AppointmentParticipants> allData=appointment.getAppointmentParticipants();

        ArrayList<AppointmentParticipants> acceptList = new ArrayList<AppointmentParticipants>();
        ArrayList<AppointmentParticipants> rejectList = new ArrayList<AppointmentParticipants>();
        ArrayList<AppointmentParticipants> unknownList = new ArrayList<AppointmentParticipants>();
        ArrayList<AppointmentParticipants> waitingList = new ArrayList<AppointmentParticipants>();

        // The list is iterated directly, so this method expects getAppointmentParticipants to
        // return a list.
        for (AppointmentParticipants item : allData) {
            // 创建者不显示，所以只获取非创建者的数据
            if (!item.getUserId().equals(appointment.getCreateUserId())) {
                // Statuses other than UNKNOWN, ACCEPT, REJECT and TENTATIVE fall to default and
                // join no group, though they still count in the total below.
                switch (item.getResponseStatus()) {
                    case AppointmentInvitationResponseStatus.UNKNOWN:
                        unknownList.add(item);
                        break;
                    case AppointmentInvitationResponseStatus.ACCEPT:
                        acceptList.add(item);
                        break;
                    case AppointmentInvitationResponseStatus.REJECT:
                        rejectList.add(item);
                        break;
                    case AppointmentInvitationResponseStatus.TENTATIVE:
                        waitingList.add(item);
                        break;
                    default:
                        break;
                }
            }
        }
        //参与者数量不包括创建者，所以减一
        final int allDataSizeOutOfCreate=allData.size()-1;
        // Example: the creator plus three invitees is four entries, so the label shows 3.
        participantsCount.setText(getString(R.string.participants_count,allDataSizeOutOfCreate));
        // With no one but the creator, the group area is replaced by the noParticipants text and
        // no avatar rows are built.
        if(allDataSizeOutOfCreate==0){
            participantsRl.setVisibility(View.GONE);
            noParticipants.setVisibility(View.VISIBLE);
        }
        else{
            participantsRl.setVisibility(View.VISIBLE);
            noParticipants.setVisibility(View.GONE);

            // Each group follows the same rule: an empty list hides its row and shows a count of
            // 0; otherwise the row is shown, the real count is set and the avatars are rebuilt.
            // Groups are handled in the order unknown, accept, waiting, reject.
            if(unknownList.isEmpty()){
                unknownGrid.setVisibility(View.GONE);
                participantsUnknownCount.setText(getString(R.string.participants_unknow_count,0));
            }else {
                unknownGrid.setVisibility(View.VISIBLE);
                participantsUnknownCount.setText(getString(R.string.participants_unknow_count,unknownList.size()));
                // Each group passes its own title, which the arrow tile forwards to the response
                // list screen.
                addPeopleInGroup(unknownGrid,unknownList,getString(R.string.not_response_title));
            }

            if(acceptList.isEmpty()){
                acceptGrid.setVisibility(View.GONE);
                participantsAcceptCount.setText(getString(R.string.participants_accept_count,0));
            }else{
                acceptGrid.setVisibility(View.VISIBLE);
                participantsAcceptCount.setText(getString(R.string.participants_accept_count,acceptList.size()));
                addPeopleInGroup(acceptGrid,acceptList,getString(R.string.deal_accept_title));
            }

            if(waitingList.isEmpty()){
                waitingGrid.setVisibility(View.GONE);
                waitingCount.setText(getString(R.string.participants_waiting_count,0));
            }else{
                waitingGrid.setVisibility(View.VISIBLE);
                waitingCount.setText(getString(R.string.participants_waiting_count,waitingList.size()));
                addPeopleInGroup(waitingGrid,waitingList,getString(R.string.deal_waiting_title));
            }

            if(rejectList.isEmpty()){
                rejectGrid.setVisibility(View.GONE);
                participantsRejectCount.setText(getString(R.string.participants_reject_count,0));
            }else{
                rejectGrid.setVisibility(View.VISIBLE);
                participantsRejectCount.setText(getString(R.string.participants_reject_count,rejectList.size()));
                addPeopleInGroup(rejectGrid,rejectList,getString(R.string.deal_reject_title));
            }
        }
    }

    /**
     * 处理三项按钮的选项选中状态显示
     *
     * @param responseStatus 16为accept，32为reject，48为waiting
     */
    private void checkDealButton(int responseStatus) {
        // 先将三个按钮还原，在设置点中时的效果
        accept.setBackgroundResource(R.drawable.appointment_deal_unchecked);
        // All three buttons are reset to unchecked first, so switching from one choice to another
        // never leaves two highlighted.
        accept.setTextColor(getResources().getColor(R.color.blue_text_color));

        reject.setBackgroundResource(R.drawable.appointment_deal_unchecked);
        reject.setTextColor(getResources().getColor(R.color.blue_text_color));

        waiting.setBackgroundResource(R.drawable.appointment_deal_unchecked);
        waiting.setTextColor(getResources().getColor(R.color.blue_text_color));

        // 选中状态
        switch (responseStatus) {
            // Only ACCEPT, REJECT and TENTATIVE have a checked style; any other value leaves all
            // three unchecked.
            case AppointmentInvitationResponseStatus.ACCEPT:
                accept.setBackgroundResource(R.drawable.appointment_deal_checked);
                accept.setTextColor(getResources().getColor(R.color.white));
                break;

            case AppointmentInvitationResponseStatus.REJECT:
                reject.setBackgroundResource(R.drawable.appointment_deal_checked);
                reject.setTextColor(getResources().getColor(R.color.white));
                break;

            case AppointmentInvitationResponseStatus.TENTATIVE:
                waiting.setBackgroundResource(R.drawable.appointment_deal_checked);
                waiting.setTextColor(getResources().getColor(R.color.white));
                break;
            default:
                break;
        }

    }

    /**
     * 动态添加头像到接受、拒绝、再议及等待回复的布局上
     * @param group 用于放置头像的LinearLayout
     * @param list 联系人list
     * @param responseTitle 联系人列表页的标题
     */
    private void addPeopleInGroup(final LinearLayout group, final List<AppointmentParticipants> list,String responseTitle){
        // Clearing first lets the method be called repeatedly on the same row without piling up
        // avatars.
        group.removeAllViews();

        // Usable row width: the display width minus 15dp padding on each side and five 5dp gaps.
        // If dp2px(15) is 45 and dp2px(5) is 15 on a 1080px screen, allWidth = 1080 − 90 − 75 =
        // 915, and each tile is 915 / 6 = 152px.
        final int allWidth=displayWidth-DensityUtils.dp2px(15)*2-DensityUtils.dp2px(5)*5;

        RelativeLayout.LayoutParams groupParams= (RelativeLayout.LayoutParams)group.getLayoutParams();
        // The row is exactly one tile tall, because every tile is a square allWidth/6 on each
        // side.
        groupParams.height=allWidth/6;
        group.setLayoutParams(groupParams);

        // size counts participants seen so far; at most five avatars are added, and the loop
        // breaks right after the fifth.
        int size=0;
        for(AppointmentParticipants item:list){
            size++;

            if(size<6){
                // The default avatar is shown at once and replaced when the asynchronous portrait
                // lookup succeeds.
                final BitmapMemoryImageView image=new BitmapMemoryImageView(this);
                image.setTag(item);
                image.setImageResource(R.drawable.default_avatar);
                // Square tile of allWidth/6, the same unit used for the row height, the spacer and
                // the arrow tile.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(allWidth/6,allWidth/6);

                if(size!=6){
                    // A 5dp right margin separates each avatar from the next tile.
                    layoutParams.setMargins(0,0,DensityUtils.dp2px(5),0);
                }
                image.setLayoutParams(layoutParams);

                // Portrait loading is asynchronous per participant; on failure the default avatar
                // stays.
                CollaborationHeart.getDirectoryRepository().getUser(item.getUserId(), new OnUserData() {
                    @Override
                    public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                        String portraitUrl = CollaborationHeart.getDirectoryImageHub()
                                .getImageUrl(user.portraitId, 7, Constants.portraitSizeS,
                                        Constants.portraitSizeS, "png");

                        BOImageLoader.getInstance().DisplayImage(portraitUrl, image);
                    }

                    @Override
                    public void onFailure() {

                    }
                });

                // The participant is read back from the view's tag, so each avatar opens
                // UserDetailDialog for its own user.
                image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppointmentParticipants tag= (AppointmentParticipants)view.getTag();
                        Intent intent = new Intent(AppointmentDetailActivity.this,
                                UserDetailDialog.class);
                        intent.putExtra("UserId", tag.getUserId());
                        startActivity(intent);
                    }
                });
                // Avatars are added in list order, so the first five participants of each group
                // are the ones shown.
                group.addView(image);
            }
            if(size==5){
                break;
            }
        }
        // Spacer and arrow tile are added only for a non-empty list; analysisParticipants calls
        // this only for non-empty groups.
        if(list.size()!=0){
            //当不足5个联系人时，以空白的view代替不足的
            if(list.size()<5){
                ImageView marginView=new ImageView(this);
                // Fills the empty slots so the arrow sits in the sixth position. For two
                // participants on the 915px example: 152 × 3 + 15 × 3 = 501px. The division
                // happens before the multiply, so the width is 152 × 3, not 915 × 3 / 6.
                int marginWidth=allWidth/6*(5-list.size())+DensityUtils.dp2px(5)*(5-list.size());
                marginView.setLayoutParams(new LinearLayout.LayoutParams(marginWidth,allWidth/6));
                group.addView(marginView);
            }
            // 最后总是会显示一个详情图标，点击之后，获取点击的状态下的联系人列表，进行展示
            BitmapMemoryImageView image=new BitmapMemoryImageView(this);
            // The arrow tile is centred and unscaled, sized like an avatar, and ends every row.
            image.setImageResource(R.drawable.arrow_to_users);
            image.setScaleType(ImageView.ScaleType.CENTER);

            LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(allWidth/6,allWidth/6);
            image.setLayoutParams(layoutParams);
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    //拼接响应状态的联系人列表
                    ArrayList<Guid> guids=new ArrayList<Guid>();
                    // Ids of every participant in the group are collected, including those beyond
                    // the five shown as avatars.
                    for(AppointmentParticipants item:list){
                        guids.add(item.getUserId());
                    }

                    final Intent intent = new Intent(AppointmentDetailActivity.this,
                            AppointmentResponseListActivity.class);
                    // The list screen receives the group's title under "Title" and the ids as a
                    // serializable list under "ResponseList".
                    intent.putExtra("Title", responseTitle);
                    intent.putExtra("ResponseList", guids);
                    startActivity(intent);
                }
            });
            group.addView(image);
        }

    }

    /**
     * 显示为没有数据的时候的界面
     */
    private void showNoResult(boolean noDataOrCanceled) {
        // Removing the right-hand menu icon keeps showPopupWindow, which reads detailResult, from
        // being opened on an empty screen.
        this.getTitleBar().clearRightView();
        // 不显示信息内容
        dealButtonRl.setVisibility(View.GONE);
        contentScl.setVisibility(View.GONE);

        emptyView.setVisibility(View.VISIBLE);
        // true shows the generic no-content text (missing id, unknown code or failed request);
        // false shows invitation-canceled, used for server code -2.
        if(noDataOrCanceled){
            emptyView.setText(getString(R.string.no_content));
        }else{
            emptyView.setText(getString(R.string.invitation_canceled));
        }
    }

    ////////////////////////////////////
    // ActionBar Right MenuButton
    ////////////////////////////////////

    /**
     * 显示右上角的Menu
     */
    private void showPopupWindow() {
        // A new menu view and PopupWindow are built on every tap, so visibility choices below
        // always reflect the current detailResult.
        View view = View.inflate(this, R.layout.layout_detail_menu, null);
        view.findViewById(R.id.menu_item_edit).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Each item first closes the popup, then acts; a tap arriving after the popup has
                // closed does nothing.
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                    responseToPopMenuEdit();
                }
            }
        });

        view.findViewById(R.id.menu_item_itask).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                    responseToPopMenuItask();
                }

            }
        });

        view.findViewById(R.id.menu_item_italk).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                    responseToPopMenuItalk();
                }

            }
        });

        //如果点击者不是日程的创建者或日程已取消，则隐藏编辑
        if(!DirectoryConfiguration.getUserId(this).equals(detailResult.appointment.getCreateUserId()) ||
                detailResult.appointment.getStatus()==AppointmentStatus.CANCELLED){
            // Edit is offered only to the creator, and not after cancellation; the divider under
            // it is hidden with it.
            view.findViewById(R.id.menu_item_edit).setVisibility(View.GONE);
            view.findViewById(R.id.edit_bottom_line).setVisibility(View.GONE);
        }

        //只有自已一个人时不显示聊一聊
        List<AppointmentParticipants> allData=detailResult.appointment.getAppointmentParticipants();
        // One entry in the participant list leaves no one else to chat with, so the chat entry and
        // its divider are hidden.
        if(allData.size()==1){
            view.findViewById(R.id.menu_item_italk).setVisibility(View.GONE);
            view.findViewById(R.id.italk_bottom_line).setVisibility(View.GONE);
        }

        // A background drawable, even a transparent one, is set so that outside-touch dismissal
        // works; together with setFocusable, a tap outside or the back key closes the popup.
        mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);

        int[] locations =new int[2];
        // The popup's top is placed just under the title bar, using the bar's y position in the
        // window plus its height, right-aligned 9dp from the edge.
        this.getTitleBar().getLocationInWindow(locations);
        mPopupWindow.showAtLocation(this.getWindow().getDecorView().getRootView(), Gravity.TOP | Gravity.RIGHT,
                DensityUtils.dp2px(9), locations[1]+this.getTitleBar().getHeight());
        // The dismiss listener is empty, so closing the popup has no side effects.
        mPopupWindow.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
            }
        });
    }


    /**
     * 响应menu上的编辑按钮
     */
    private void responseToPopMenuEdit() {
        // Editing passes the whole appointment object under "UpdateAppointment" to
        // NewAppointmentActivity.
        if(detailResult != null){
            Intent intent = new Intent(this, NewAppointmentActivity.class);
            intent.putExtra("UpdateAppointment", detailResult.appointment);
            startActivity(intent);
        }
    }

    /**
     * 响应popmenu上的劲任务按钮
     */
    private void responseToPopMenuItask() {
        // A new task is prefilled from the appointment: name as title, description as content, and
        // the appointment end as the task time.
        if(detailResult != null){
            Intent intent = new Intent(this, NewTaskActivity.class);
            intent.putExtra("isFromAppointment", true);
            intent.putExtra("title", detailResult.appointment.getName());
            intent.putExtra("content", detailResult.appointment.getDescription());
            // The stored end time is UTC text; it is converted to local time before formatting, as
            // showData does, but without the full-day minus-one-day adjustment.
            Date taskEndTime = DateTimeUtility.covertStringToDate(detailResult.appointment.getEndTime());
            Date taskEndTimeLocal = DateTimeUtility.convertUtcToLocal(taskEndTime);
            String taskEndTimeLocalStr=DateTimeUtility.getDateTimeString(taskEndTimeLocal);
            intent.putExtra("dateTime", taskEndTimeLocalStr);

            List<AppointmentParticipants> allData=detailResult.appointment.getAppointmentParticipants();
            ArrayList<String> observerIdStringList = new ArrayList<String>();
            if(allData!=null&& !allData.isEmpty()){
                for(AppointmentParticipants item:allData){
                    // Every participant except the current user becomes an observer, passed as
                    // strings under "observerStringIds".
                    if(!item.getUserId().equals(DirectoryConfiguration.getUserId(this))){
                        observerIdStringList.add(item.getUserId().toString());
                    }
                }
            }
            intent.putStringArrayListExtra("observerStringIds", observerIdStringList);
            startActivity(intent);
        }
    }

    /**
     * 响应popmenu上的通讯按钮
     */
    private void responseToPopMenuItalk() {
        // The chat screen gets every participant except the current user as Guids under
        // "appointmentUsers", plus the appointment name.
        if(detailResult != null){
            Intent intent = new Intent(this, MessageListActivity.class);
            intent.putExtra("isFromAppointment",true);
            //获取所有的参与者，但不包括自己
            List<AppointmentParticipants> allData=detailResult.appointment.getAppointmentParticipants();
            ArrayList<Guid> selectIdList=new ArrayList<Guid>();
            if(allData!=null&& !allData.isEmpty()){
                for(AppointmentParticipants item:allData){
                    if(!item.getUserId().equals(DirectoryConfiguration.getUserId(this))){
                        selectIdList.add(item.getUserId());
                    }
                }
            }

            intent.putExtra("appointmentUsers", selectIdList);
            intent.putExtra("appointmentName", detailResult.appointment.getName());
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the observer registered in onCreate so notification 8245 no longer reaches this
        // destroyed activity.
        super.onDestroy();
        NotificationCenter.getInstance().removeObserver(8245,updateAppointmentReceived);
    }
}
