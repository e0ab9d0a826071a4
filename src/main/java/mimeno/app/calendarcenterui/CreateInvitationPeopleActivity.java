/*
 * Looks up the free or busy status of a set of invitees at a proposed appointment time and lists
 * them with busy people first. onCreate reads the begin time, the invitee ids, the all-day flag,
 * and either an end time or a duration from the launching intent. getData then sends the all-day
 * or the timed request, and each request has its own callback. A callback fills the list, posts
 * the status list on NotificationCenter, and shows the server's next mutual free time when anyone
 * is not free. Swiping an invitee away resends the request without that user. Tapping accept
 * returns the mutual free time and any changed invitee ids as the activity result, then closes.
 */
package mimeno.app.calendarcenterui;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mimeno.app.R;
import mimeno.app.calendarcenterui.Utils.TimeFormat;
import mimeno.app.calendarcenterui.adapter.CreateAppointmentInvitationPeopleAdapter;
import mimeno.calendarcenter.entity.UserFreeStatus;
import mimeno.calendarcenter.httpinvokeitems.GetUsersAllDayMutualFreeTime;
import mimeno.calendarcenter.httpinvokeitems.GetUsersMutualFreeTime;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 邀请与会人界面
 */
public class CreateInvitationPeopleActivity extends BaseActivity implements View.OnClickListener, CreateAppointmentInvitationPeopleAdapter.OnSwipeLayoutListener {
    private RelativeLayout commonTimeRl;
    private TextView commonTime;
    private TextView accept;
    private ListView list;
    private CreateAppointmentInvitationPeopleAdapter adapter;
    private TextView emptyView;

    /**
     * Chooses between the two request and callback pairs. It also picks date-only formats over
     * date-time formats, both on screen and in the returned result.
     */
    private boolean isAllDay = false;
    /**
     * The original invitees from the intent. It is never changed after a removal, so
     * responseToAccept compares the adapter's list size against it to tell whether the selection
     * changed.
     */
    private ArrayList<Guid> sendToUserIds;
    private String beginTimeStr; // utc 时间
    private String endTimeStr; // UTC时间
    /**
     * Read only when isAllDay is false, and sent as DurationInSeconds in the timed request body.
     */
    private long durationInSeconds;
    // 约会编号
    private Guid appointmentId;
    /**
     * The last server list after sorting. It is assigned only in the success callbacks, which also
     * create the adapter, so swipes always act on the list that is currently shown.
     */
    private ArrayList<GetUsersMutualFreeTime.UserFreeTimeListItem> listItems;
    // 是否是删除操作
    private boolean isDelete = false;
    // 第一个共同空闲时间本地时间
    private Date nextMutualFreeTimeLocal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.create_invitation_people);
        // initView must run before getData, because getData can call showEmptyView at once, and
        // that method uses list, commonTimeRl and emptyView.
        initView();
        setListener();
        initActionBar();
        getIntentData();
        getData();
    }

    private void initView() {
        list = (ListView) findViewById(R.id.list);
        commonTimeRl = (RelativeLayout) findViewById(R.id.common_free_time);
        commonTime = (TextView) findViewById(R.id.common_time);
        accept = (TextView) findViewById(R.id.accept);
        emptyView = (TextView) findViewById(R.id.empty_view);
    }

    private void setListener() {
        accept.setOnClickListener(this);
    }

    private void initActionBar() {
        AbTitleBar mAbTitleBar = getTitleBar();
        mAbTitleBar.setTitleText(R.string.intelligence_appointment_auxiliary);
        mAbTitleBar.setLogo(R.drawable.event_detail_back_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setBackgroundColor(getResources().getColor(R.color.white));
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mAbTitleBar.clearRightView();
    }

    /**
     * endTime is read only for all-day requests and the duration only for timed ones.
     * appointmentId stays null unless the extra is present, and it is passed unchanged into both
     * request items.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        beginTimeStr = intent.getStringExtra("beginTime");
        // getSerializableExtra gives null when the extra is missing. getData checks for null
        // before any request is built.
        sendToUserIds = (ArrayList<Guid>) intent.getSerializableExtra("selectedUsers");
        isAllDay = intent.getBooleanExtra("isFullDay", false);
        if (isAllDay) {
            endTimeStr = intent.getStringExtra("endTime");
        } else {
            durationInSeconds = intent.getLongExtra("durationInSeconds", 60 * 1000);
        }
        if (intent.hasExtra("ApppointmentId")) { // 更新模式
            appointmentId = (Guid) intent.getSerializableExtra("ApppointmentId");
        }
    }

    /**
     * Empty begin time or no invitees shows the empty view without a request. isDelete is cleared
     * so that a failed first load blanks the screen instead of showing a delete toast.
     */
    private void getData() {
        if (TextUtils.isEmpty(beginTimeStr)) { // 无开始时间
            showEmptyView();
        } else if (sendToUserIds == null || sendToUserIds.isEmpty()) { // 不能发送
            showEmptyView();
        } else {
            isDelete = false;
            if (isAllDay) {
                fullDayGetData(sendToUserIds);
            } else {
                notFullDayGetData(sendToUserIds);
            }
        }
    }

    /**
     * 获取非全天的数据
     */
    private void notFullDayGetData(ArrayList<Guid> userIds) {
        // Builds the body {AppointmentBeginTime, DurationInSeconds, UserIds:[...]}, adding one
        // array entry per id in the given order. For example, two ids give a two-element UserIds
        // array.
        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        jsonWriter.name("AppointmentBeginTime").value(beginTimeStr);
        jsonWriter.name("DurationInSeconds").value(durationInSeconds);
        jsonWriter.name("UserIds");
        jsonWriter.beginArray();
        for (Guid id : userIds) {
            jsonWriter.value(id);
        }
        jsonWriter.endArray();
        jsonWriter.endObject();

        GetUsersMutualFreeTime getUsersMutualFreeTime = new GetUsersMutualFreeTime(
                jsonWriter, appointmentId, beginTimeStr);

        // With no engine, no callback will ever run, so this branch applies the same rule the
        // callbacks use: a toast during a removal, otherwise the empty view.
        HttpEngine httpEngine = CollaborationHeart.getCalendarGridEngineInstance();
        if (httpEngine != null) {
            // The response is handled by httpEngineHandleStatusCallBack.
            httpEngine.invokeAsync(getUsersMutualFreeTime,
					4,
                    true, httpEngineHandleStatusCallBack);
        } else {
            if (isDelete) {
                showToast(R.string.delete_failed);
            } else {
                showEmptyView();
            }
        }
    }

    /**
     * 获取全天时间
     */
    private void fullDayGetData(ArrayList<Guid> userIds) {
        // Same shape as the timed body, except that AppointmentEndTime replaces DurationInSeconds.
        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        jsonWriter.name("AppointmentBeginTime").value(beginTimeStr);
        jsonWriter.name("AppointmentEndTime").value(endTimeStr);
        jsonWriter.name("UserIds");
        jsonWriter.beginArray();
        for (Guid id : userIds) {
            jsonWriter.value(id);
        }
        jsonWriter.endArray();
        jsonWriter.endObject();

        GetUsersAllDayMutualFreeTime getUsersMutualFreeTime = new GetUsersAllDayMutualFreeTime(
                jsonWriter, appointmentId,beginTimeStr);

        HttpEngine httpEngine = CollaborationHeart.getCalendarGridEngineInstance();
        if (httpEngine != null) {
            // The response is handled by fullDayHttpEngineHandleStatusCallBack, which formats the
            // mutual free time as a date without a clock time.
            httpEngine.invokeAsync(getUsersMutualFreeTime,
					4,
                    true, fullDayHttpEngineHandleStatusCallBack);
        } else {
            if (isDelete) {
                showToast(R.string.delete_failed);
            } else {
                showEmptyView();
            }
        }
    }

    /**
     * Clearing nextMutualFreeTimeLocal here means a later accept finishes without setting any
     * result.
     */
    private void showEmptyView() {
        nextMutualFreeTimeLocal = null;
        list.setVisibility(View.GONE);
        commonTimeRl.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * 获取用户忙闲状态
     */
    HttpEngineHandleStatusCallBack httpEngineHandleStatusCallBack = new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
        @Override
        public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
            LoadingView.dismiss();
            GetUsersMutualFreeTime.Result result = ((GetUsersMutualFreeTime) item).getOutput();
             //数据正常
            if (result.Code == 0) {
                if (result.UserFreeTimeList != null && !result.UserFreeTimeList.isEmpty()) {
                    // Posted before the sort below. The sort reorders this same list object in
                    // place.
                    NotificationCenter.getInstance().postNotification(8277, result.UserFreeTimeList); // 传递空闲状态集合
                    // Set as soon as any item's Status is anything other than Free, not only Busy.
                    boolean haveBusyUser = false; // 有忙才展示共同空闲时间
                    for (GetUsersMutualFreeTime.UserFreeTimeListItem userStatusItem : result.UserFreeTimeList) {
                        if (UserFreeStatus.Free != userStatusItem.Status) {
                            haveBusyUser = true;
                            break;
                        }
                    }
                    // The mutual free row appears only when someone is not free. In the else
                    // branch nextMutualFreeTimeLocal is cleared, so accept then returns no result.
                    if (haveBusyUser) { // 有忙碌的用户
                        commonTimeRl.setVisibility(View.VISIBLE);
                        // NextMutualFreeTime is parsed as UTC and then shifted to local time.
                        // nextMutualFreeTimeLocal is kept because responseToAccept sends it back to
                        // the caller.
                        Date nextMutualFreeTime = DateTimeUtility.covertStringToDate(result.NextMutualFreeTime); // 转为utc时间
                        nextMutualFreeTimeLocal = DateTimeUtility.convertUtcToLocal(nextMutualFreeTime);
                        String nextMutualFreeDateLocalStr = DateTimeUtility.getDateTimeString(nextMutualFreeTimeLocal, mContext.getString(R.string.invitation_date_format));
                        String nextMutualFreeTimeLocalStr = DateTimeUtility.getDateTimeString(nextMutualFreeTimeLocal, "HH:mm");
                        String weekStr = TimeFormat.timeFormat(nextMutualFreeTimeLocal);
                        if(!TextUtils.isEmpty(weekStr)){
                            // Joins date, weekday and time. For example, date "D", weekday "W" and
                            // time "14:30" give "D(W) 14:30", and an empty weekday gives "D
                            // 14:30".
                            nextMutualFreeTimeLocalStr = nextMutualFreeDateLocalStr + "("+ weekStr + ") " + nextMutualFreeTimeLocalStr;
                        }else{
                            nextMutualFreeTimeLocalStr = nextMutualFreeDateLocalStr + " "+  nextMutualFreeTimeLocalStr;
                        }
                        commonTime.setText(nextMutualFreeTimeLocalStr);
                    } else {
                        nextMutualFreeTimeLocal = null;
                        commonTimeRl.setVisibility(View.GONE);
                    }
                    list.setVisibility(View.VISIBLE);
                    // A new adapter is built on every success, so after a removal the rows come
                    // from the fresh server response rather than from editing the old list.
                    adapter = new CreateAppointmentInvitationPeopleAdapter(CreateInvitationPeopleActivity.this, isAllDay);
                    adapter.setListener(CreateInvitationPeopleActivity.this);
                    // 进入排序
                    listItems = result.UserFreeTimeList;
                    // Collections.sort is stable, so within the busy group and within the free
                    // group the server's order is kept.
                    Collections.sort(listItems, new FreeTimeCompare());
                    adapter.setList(listItems);
                    list.setAdapter(adapter);

                } else {
                    showEmptyView();
                }
            } else {
                if (isDelete) {
                    showToast(R.string.delete_failed);
                } else {
                    showEmptyView();
                }
            }
        }

        @Override
        public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
            // A cached failure shows the loading view. A real failure dismisses it and follows the
            // same toast-or-empty rule as a nonzero code.
            if (isCache) {
                LoadingView.show(CreateInvitationPeopleActivity.this, CreateInvitationPeopleActivity.this);
            } else {
                LoadingView.dismiss();
                if (isDelete) {
                    showToast(R.string.delete_failed);
                } else {
                    showEmptyView();
                }
            }
        }
    };


    /**
     * 获取全天用户的忙闲状态
     */
    HttpEngineHandleStatusCallBack fullDayHttpEngineHandleStatusCallBack = new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
        @Override
        public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
            LoadingView.dismiss();
            GetUsersAllDayMutualFreeTime.Result result = ((GetUsersAllDayMutualFreeTime) item).getOutput();
            //数据正常
            if (result.Code == 0) {
                if (result.UserFreeTimeList != null && !result.UserFreeTimeList.isEmpty()) {
                    NotificationCenter.getInstance().postNotification(8277, result.UserFreeTimeList); // 传递空闲状态集合

                    boolean haveBusyUser = false; // 有忙才展示共同空闲时间
                    for (GetUsersMutualFreeTime.UserFreeTimeListItem userStatusItem : result.UserFreeTimeList) {
                        if (UserFreeStatus.Free != userStatusItem.Status) {
                            haveBusyUser = true;
                            break;
                        }
                    }
                    if (haveBusyUser) { // 有忙碌的用户
                        commonTimeRl.setVisibility(View.VISIBLE);
                        Date nextMutualFreeTime = DateTimeUtility.covertStringToDate(result.NextMutualFreeTime); // utc时间
                        nextMutualFreeTimeLocal = DateTimeUtility.convertUtcToLocal(nextMutualFreeTime);
                        String nextMutualFreeTimeLocalStr = DateTimeUtility.getDateTimeString(nextMutualFreeTimeLocal, mContext.getString(R.string.invitation_date_format));
                        String weekStr = TimeFormat.timeFormat(nextMutualFreeTimeLocal);
                        if(!TextUtils.isEmpty(weekStr)){
                            // For example, "D" with weekday "W" becomes "D(W)". With an empty
                            // weekday the text is just "D".
                            nextMutualFreeTimeLocalStr = nextMutualFreeTimeLocalStr + "("+ weekStr + ")";
                        }
                        commonTime.setText(nextMutualFreeTimeLocalStr);
                    } else {
                        nextMutualFreeTimeLocal = null;
                        commonTimeRl.setVisibility(View.GONE);
                    }
                    list.setVisibility(View.VISIBLE);
                    adapter = new CreateAppointmentInvitationPeopleAdapter(CreateInvitationPeopleActivity.this, isAllDay);
                    adapter.setListener(CreateInvitationPeopleActivity.this);
                    // 进入排序
                    listItems = result.UserFreeTimeList;
                    Collections.sort(listItems, new FreeTimeCompare());
                    adapter.setList(listItems);
                    list.setAdapter(adapter);
                } else {
                    showEmptyView();
                }
            } else {
                if (isDelete) {
                    showToast(R.string.delete_failed);
                } else {
                    showEmptyView();
                }
            }
        }

        @Override
        public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
            if (isCache) {
                LoadingView.show(CreateInvitationPeopleActivity.this, CreateInvitationPeopleActivity.this);
            } else {
                LoadingView.dismiss();
                if (isDelete) {
                    showToast(R.string.delete_failed);
                } else {
                    showEmptyView();
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Only the accept view has this listener, but the id check keeps other views from
        // triggering accept.
        if (v.getId() == R.id.accept) {
            responseToAccept();
        }
    }

    // 响应点击接受
    private void responseToAccept() {
        Intent intent = new Intent();
        // 添加共同时间
        if (nextMutualFreeTimeLocal != null) {
            String commonBeginTime = DateTimeUtility.getDateTimeString(nextMutualFreeTimeLocal);
            if (isAllDay) {
                // All-day results carry only "yyyy-MM-dd". Timed results use getDateTimeString's
                // default format.
                commonBeginTime = DateTimeUtility.getDateTimeString(nextMutualFreeTimeLocal, "yyyy-MM-dd");
            }
            if (!TextUtils.isEmpty(commonBeginTime)) {
                intent.putExtra("commonBeginTime", commonBeginTime);
                // 添加人
                List<GetUsersMutualFreeTime.UserFreeTimeListItem> nowList = adapter.getList();
                // Only the size is compared. For example, 3 original invitees with 1 swiped away
                // gives 2 rows, and those 2 ids are returned. When the size is unchanged,
                // selectedUsers is left out.
                if (nowList != null && sendToUserIds.size() != nowList.size()) {
                    ArrayList<Guid> newSelectIds = new ArrayList<Guid>();
                    for (GetUsersMutualFreeTime.UserFreeTimeListItem item : nowList) {
                        newSelectIds.add(item.UserId);
                    }
                    if (!newSelectIds.isEmpty()) {
                        intent.putExtra("selectedUsers", newSelectIds);
                    }
                }
                setResult(RESULT_OK, intent);
            }
        }

        finish();
    }

    /**
     * 响应用户移除
     */
    @Override
    public void onSwipeLayoutClicked(int position, GetUsersMutualFreeTime.UserFreeTimeListItem params) {
        ArrayList<Guid> guidList = new ArrayList<Guid>();
        boolean haveDelete = false;
        for (GetUsersMutualFreeTime.UserFreeTimeListItem item : listItems) {
            if (item.UserId.equals(params.UserId)) {
                haveDelete = true;
                continue;
            }
            guidList.add(item.UserId);
        }
        // 是否进行请求
        if (haveDelete) {
            // Removing the last invitee makes no request. A null status list is posted and the
            // empty view is shown.
            if (guidList.isEmpty()) {
                NotificationCenter.getInstance().postNotification(8277, null); // 空闲状态置空
                showEmptyView();
            } else {
                // With isDelete set, a failed refresh shows delete_failed and leaves the current
                // list on screen instead of blanking it.
                isDelete = true;
                if (isAllDay) {
                    fullDayGetData(guidList);
                } else {
                    notFullDayGetData(guidList);
                }
            }
        }
    }

    /**
     * 参加会议人员排序，忙排在前
     */
    class FreeTimeCompare implements Comparator<GetUsersMutualFreeTime.UserFreeTimeListItem> {
        @Override
        public int compare(GetUsersMutualFreeTime.UserFreeTimeListItem lhs, GetUsersMutualFreeTime.UserFreeTimeListItem rhs) {
            if (lhs.Status == UserFreeStatus.Free && rhs.Status == UserFreeStatus.Busy) {
                return 1;
            } else if (lhs.Status == UserFreeStatus.Busy && rhs.Status == UserFreeStatus.Free) {
                return -1;
            } else {
                return 0;
            }
        }

        @Override
        public boolean equals(Object object) {
            return false;
        }
    }
}
