package mimeno.app.calendarcenterui.adapter;

import android.app.Activity;
import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.app.R;
import mimeno.calendarcenter.entity.AppointmentInvitation;
import mimeno.calendarcenter.entity.AppointmentInvitationResponseStatus;
import mimeno.calendarcenter.httpinvokeitems.UpdateAppointmentInvitationStatus;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.time.MonthWeekNumTrans;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AppointmentInvitationNotDealListAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied, so later clear, addAll and remove calls also change the
     * caller's list; null until a list is supplied, and getCount then reports 0 rows.
     */
    private List<AppointmentInvitation> dataList;
    /**
     * Used for inflating, strings, colors, toasts and LoadingView; it is cast to Activity whenever
     * a request starts, so it must be an Activity or a click throws ClassCastException.
     */
    private Context mContext;
    private DealInvitationSuccessListener dealInvitationSuccessListener;

    public AppointmentInvitationNotDealListAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView never calls getView and fillValues never
        // reads a null dataList.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList == null ? null : dataList.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its ViewHolder tag, so only a fresh row is inflated; fillValues
        // must then overwrite every field, because a recycled view still shows the previous item's
        // values.
        View v = convertView;
        if (v == null) {
            v = generateView(position, parent);
        }
        fillValues(position, v);
        return v;
    }

    public Guid getItemAppointmentGuid(int position) {
        return dataList == null ? Guid.empty : dataList.get(position - 1).getAppointmentId();
    }

    public void fillValues(final int position, View convertView) {
        // The tag is the ViewHolder created in generateView; a view not produced there would fail
        // this cast.
        final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        // A null entry skips all binding below, so the row keeps whatever text, visibility and
        // listeners it showed last.
        final AppointmentInvitation invitation = dataList.get(position);
        if (invitation != null) {
            if (TextUtils.isEmpty(invitation.getAppointmentNewName())) {
                viewHolder.title.setVisibility(View.GONE);
            } else {
                viewHolder.title.setVisibility(View.VISIBLE);
                viewHolder.title.setText(invitation.getAppointmentNewName());
            }
            String createTimeStr = invitation.getCreatedTime();
            if (TextUtils.isEmpty(createTimeStr)) {
                viewHolder.createTime.setVisibility(View.GONE);
            } else {
                // The string is parsed as UTC and converted to local time before the year is read,
                // so the 1900 check and the shown time both use local fields.
                Date createTimeLocal = DateTimeUtility.convertUtcToLocal(DateTimeUtility.covertStringToDate(createTimeStr));
                Calendar createCalendar = Calendar.getInstance();
                createCalendar.setTime(createTimeLocal);
                int createYear = createCalendar.get(Calendar.YEAR);
                // 1900 年表示没有创建时间
                if (createYear == 1900) {
                    viewHolder.createTime.setVisibility(View.GONE);
                } else {
                    viewHolder.createTime.setVisibility(View.VISIBLE);
                    viewHolder.createTime.setText(DateTimeUtility.getDateTimeString(createTimeLocal, "yyyy/MM/dd HH:mm"));
                }
            }
            String beginTimeStr = invitation.getAppointmentNewBeginTime();
            String endTimeStr = invitation.getAppointmentNewEndTime();
            // Both ends are parsed and converted to local time first, because the same-day test
            // below compares local YEAR and DAY_OF_YEAR values.
            Date beginTimeDateUtc = DateTimeUtility.covertStringToDate(beginTimeStr);
            Date beginTimeDateLocal = DateTimeUtility.convertUtcToLocal(beginTimeDateUtc);
            Date endTimeDateUtc = DateTimeUtility.covertStringToDate(endTimeStr);
            Date endTimeDateLocal = DateTimeUtility.convertUtcToLocal(endTimeDateUtc);
            Calendar calendarBegin = Calendar.getInstance();
            calendarBegin.setTime(beginTimeDateLocal);
            Calendar calendarEnd = Calendar.getInstance();
            calendarEnd.setTime(endTimeDateLocal);
            // A full-day end is pulled back one day before comparing. For example, a full-day
            // range beginning on day-of-year 120 with its end on day 121 becomes 120 to 120, which
            // counts as the same day.
            if (invitation.isAppointmentNewIsFullDay()) {
                calendarEnd.add(Calendar.DATE, -1);
                endTimeDateLocal = calendarEnd.getTime();
            }
            int beginYear = calendarBegin.get(Calendar.YEAR);
            int beginDay = calendarBegin.get(Calendar.DAY_OF_YEAR);
            int endYear = calendarEnd.get(Calendar.YEAR);
            int endDay = calendarEnd.get(Calendar.DAY_OF_YEAR);
            // YEAR is compared along with DAY_OF_YEAR so that, for instance, day 5 of one year and
            // day 5 of the next are not treated as the same day.
            if (beginYear == endYear && beginDay == endDay) {
                // A full-day invitation on a single day still uses the two-date format, so the
                // same date and weekday appear as both begin and end.
                if (invitation.isAppointmentNewIsFullDay()) {
                    String beginWeekDayPromptStr = MonthWeekNumTrans.getWeek(beginTimeDateLocal, true, false);
                    String endWeekDayPromptStr = MonthWeekNumTrans.getWeek(endTimeDateLocal, true, false);
                    String beginDatePromptStr = DateTimeUtility.getDateTimeString(beginTimeDateLocal, "yyyy/MM/dd");
                    String endDatePromptStr = DateTimeUtility.getDateTimeString(endTimeDateLocal, "yyyy/MM/dd");
                    viewHolder.time.setText(mContext.getString(R.string.invitation_time_prompt_not_one_day, beginDatePromptStr, beginWeekDayPromptStr, endDatePromptStr, endWeekDayPromptStr));
                } else {
                    // A timed invitation on one local day shows one date and weekday plus two
                    // clock times. For example, 09:00 to 10:30 shows the date once, then "09:00"
                    // and "10:30". The end here is the unshifted endTimeDateLocal.
                    String weekDayPromptStr = MonthWeekNumTrans.getWeek(beginTimeDateLocal, true, false);
                    String datePromptStr = DateTimeUtility.getDateTimeString(beginTimeDateLocal, "yyyy/MM/dd");
                    String beginTimePromptStr = DateTimeUtility.getDateTimeString(beginTimeDateLocal, "HH:mm");
                    String endTimePromptStr = DateTimeUtility.getDateTimeString(endTimeDateLocal, "HH:mm");
                    viewHolder.time.setText(mContext.getString(R.string.invitation_time_prompt_one_day, datePromptStr, weekDayPromptStr, beginTimePromptStr, endTimePromptStr));

                }
            } else {
                // Ranges that span days show both dates with their weekdays. For a full-day range
                // these dates are the begin and the shifted end.
                String beginWeekDayPromptStr = MonthWeekNumTrans.getWeek(beginTimeDateLocal, true, false);
                String endWeekDayPromptStr = MonthWeekNumTrans.getWeek(endTimeDateLocal, true, false);
                String beginDatePromptStr = DateTimeUtility.getDateTimeString(beginTimeDateLocal, "yyyy/MM/dd");
                String endDatePromptStr = DateTimeUtility.getDateTimeString(endTimeDateLocal, "yyyy/MM/dd");
                viewHolder.time.setText(mContext.getString(R.string.invitation_time_prompt_not_one_day, beginDatePromptStr, beginWeekDayPromptStr, endDatePromptStr, endWeekDayPromptStr));
            }
            if (TextUtils.isEmpty(invitation.getAppointmentNewAddress())) {
                viewHolder.address.setVisibility(View.GONE);
            } else {
                viewHolder.address.setVisibility(View.VISIBLE);
                viewHolder.address.setText(invitation.getAppointmentNewAddress());
            }
            // Only the five listed statuses change the panels; any other value leaves deal and
            // prompt panels as the recycled view had them.
            switch (invitation.getAppointmentInvitationResponseStatus()) {
                // Unanswered: the three-segment chooser is shown with no segment pressed and all
                // labels blue.
                case AppointmentInvitationResponseStatus.UNKNOWN://未处理
                    viewHolder.promptIknowRl.setVisibility(View.GONE);
                    viewHolder.dealll.setVisibility(View.VISIBLE);
                    viewHolder.reject.setBackgroundResource(R.drawable.segment_radio_ww_left);
                    viewHolder.tentative.setBackgroundResource(R.drawable.segment_radio_ww_middle);
                    viewHolder.accept.setBackgroundResource(R.drawable.segment_radio_ww_right);
                    viewHolder.reject.setTextColor(mContext.getResources().getColor(R.color.blue_text_color));
                    viewHolder.tentative.setTextColor(mContext.getResources().getColor(R.color.blue_text_color));
                    viewHolder.accept.setTextColor(mContext.getResources().getColor(R.color.blue_text_color));
                    break;
                // After an answer the chooser is hidden, yet the chosen segment still gets its
                // pressed drawable and white text, and the other two are reset to normal. This
                // keeps recycled views consistent if the panel is shown again.
                case AppointmentInvitationResponseStatus.ACCEPT://接受
                    viewHolder.promptIknowRl.setVisibility(View.GONE);
                    viewHolder.dealll.setVisibility(View.GONE);
                    viewHolder.reject.setBackgroundResource(R.drawable.segment_radio_ww_left);
                    viewHolder.tentative.setBackgroundResource(R.drawable.segment_radio_ww_middle);
                    viewHolder.accept.setBackgroundResource(R.drawable.segment_radio_ww_right_press);
                    viewHolder.reject.setTextColor(mContext.getResources().getColor(R.color.blue_text_color));
                    viewHolder.tentative.setTextColor(mContext.getResources().getColor(R.color.blue_text_color));
                    viewHolder.accept.setTextColor(mContext.getResources().getColor(R.color.white));
                    break;
                case AppointmentInvitationResponseStatus.REJECT://拒绝
                    viewHolder.promptIknowRl.setVisibility(View.GONE);
                    viewHolder.dealll.setVisibility(View.GONE);
                    viewHolder.reject.setBackgroundResource(R.drawable.segment_radio_ww_left_press);
                    viewHolder.tentative.setBackgroundResource(R.drawable.segment_radio_ww_middle);
                    viewHolder.accept.setBackgroundResource(R.drawable.segment_radio_ww_right);
                    viewHolder.reject.setTextColor(mContext.getResources().getColor(R.color.white));
                    viewHolder.tentative.setTextColor(mContext.getResources().getColor(R.color.blue_text_color));
                    viewHolder.accept.setTextColor(mContext.getResources().getColor(R.color.blue_text_color));
                    break;
                case AppointmentInvitationResponseStatus.TENTATIVE://暂定
                    viewHolder.promptIknowRl.setVisibility(View.GONE);
                    viewHolder.dealll.setVisibility(View.GONE);
                    viewHolder.reject.setBackgroundResource(R.drawable.segment_radio_ww_left);
                    viewHolder.tentative.setBackgroundResource(R.drawable.segment_radio_ww_middle_press);
                    viewHolder.accept.setBackgroundResource(R.drawable.segment_radio_ww_right);
                    viewHolder.reject.setTextColor(mContext.getResources().getColor(R.color.blue_text_color));
                    viewHolder.tentative.setTextColor(mContext.getResources().getColor(R.color.white));
                    viewHolder.accept.setTextColor(mContext.getResources().getColor(R.color.blue_text_color));
                    break;
                case AppointmentInvitationResponseStatus.IKNOWN://被取消了
                    viewHolder.promptIknowRl.setVisibility(View.VISIBLE);
                    viewHolder.dealll.setVisibility(View.GONE);
                    viewHolder.iknow.setVisibility(View.VISIBLE);
                    viewHolder.iknow.setBackgroundResource(R.drawable.appointment_deal_unchecked);
                    viewHolder.prompt.setText(mContext.getString(R.string.invitation_canceled));
                    break;
                // Once acknowledged, the button is hidden and the prompt shows the invitation's
                // own text instead of the fixed canceled string.
                case AppointmentInvitationResponseStatus.OBSOLETE://已点过“我知道了”
                    viewHolder.promptIknowRl.setVisibility(View.VISIBLE);
                    viewHolder.dealll.setVisibility(View.GONE);
                    viewHolder.iknow.setVisibility(View.GONE);
                    viewHolder.prompt.setText(invitation.getText());
                    break;
            }
            // Listeners are set again on every bind so that a recycled row acts on the invitation
            // now at this position, not the one it showed before.
            viewHolder.iknow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Acknowledging sends OBSOLETE for this invitation id, the same status the
                    // OBSOLETE branch above renders.
                    UpdateAppointmentInvitationStatus updateAppointmentInvitationStatus = new UpdateAppointmentInvitationStatus(invitation.getId(), AppointmentInvitationResponseStatus.OBSOLETE);
                    HttpEngine httpEngine = CollaborationHeart.getCalendarGridEngineInstance();
                    if (httpEngine != null) {
                        // The loading view is shown before the async call and dismissed in both
                        // callbacks.
                        LoadingView.show(mContext, (Activity) mContext);
                        httpEngine.invokeAsync(updateAppointmentInvitationStatus, 3, true, new HttpEngineHandleStatusCallBack(
                                mContext,
                                HttpEngineHandleStatusCallBack.RequestType.Operation,
                                true) {
                            @Override
                            public void handleStatusSuccess(HttpInvokeItem item, boolean isFromCache) {
                                LoadingView.dismiss();
                                // Code 0 counts as success, -2 shows the canceled message, and any
                                // other code shows the generic error without changing the
                                // invitation.
                                long statusCode = ((UpdateAppointmentInvitationStatus) item).getOutput().code;
                                if (statusCode == 0) {
                                    Toast.makeText(mContext, R.string.operation_http_success, Toast.LENGTH_SHORT).show();
                                    // The status is set on the shared object before notifying, so
                                    // listeners and later binds see OBSOLETE. Three notifications
                                    // follow: the invitation, its appointment id, and one with no
                                    // payload.
                                    invitation.setAppointmentInvitationResponseStatus(AppointmentInvitationResponseStatus.OBSOLETE);
                                    NotificationCenter.getInstance().postNotification(8246, invitation);
                                    NotificationCenter.getInstance().postNotification(8249, invitation.getAppointmentId());
                                    NotificationCenter.getInstance().postNotification(8253, null);
                                } else if (statusCode == -2) {
                                    Toast.makeText(mContext, R.string.invitation_canceled, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(mContext, R.string.operation_http_error, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void handleStatusFailure(HttpInvokeItem item, boolean isFromCache) {
                                // On failure only the loading view is dismissed; the status and
                                // the row stay unchanged.
                                LoadingView.dismiss();
                            }
                        });
                    } else {
                        Toast.makeText(mContext, R.string.operation_http_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            viewHolder.accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the segment that already matches the current status sends no
                    // request.
                    if (invitation.getAppointmentInvitationResponseStatus() != AppointmentInvitationResponseStatus.ACCEPT)
                        dealButtonChangeResponse(AppointmentInvitationResponseStatus.ACCEPT, invitation);
                }
            });
            viewHolder.reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (invitation.getAppointmentInvitationResponseStatus() != AppointmentInvitationResponseStatus.REJECT)
                        dealButtonChangeResponse(AppointmentInvitationResponseStatus.REJECT, invitation);
                }
            });
            viewHolder.tentative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (invitation.getAppointmentInvitationResponseStatus() != AppointmentInvitationResponseStatus.TENTATIVE)
                        dealButtonChangeResponse(AppointmentInvitationResponseStatus.TENTATIVE, invitation);
                }
            });
        }
    }

    /**
     * Sends changeStatus for the invitation and, on code 0, stores it in the invitation and posts
     * two notifications. The adapter does not refresh here, so the row shows the new status when
     * it is next bound. Without an engine only an error toast appears.
     */
    private void dealButtonChangeResponse(final int changeStatus, final AppointmentInvitation appointmentInvitation) {
        UpdateAppointmentInvitationStatus updateAppointmentInvitationStatus = new UpdateAppointmentInvitationStatus(appointmentInvitation.getId(), changeStatus);
        HttpEngine httpEngine = CollaborationHeart.getCalendarGridEngineInstance();
        if (httpEngine != null) {
            LoadingView.show(mContext, (Activity) mContext);
            httpEngine.invokeAsync(updateAppointmentInvitationStatus, 3, true, new HttpEngineHandleStatusCallBack(
                    mContext,
                    HttpEngineHandleStatusCallBack.RequestType.Operation,
                    true) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem item, boolean isFromCache) {
                    LoadingView.dismiss();
                    long statusCode = ((UpdateAppointmentInvitationStatus) item).getOutput().code;
                    if (statusCode == 0) {
                        Toast.makeText(mContext, R.string.operation_http_success, Toast.LENGTH_SHORT).show();
                        // changeStatus is applied only after the server returns 0, so a failed or
                        // rejected request leaves the local status as it was.
                        appointmentInvitation.setAppointmentInvitationResponseStatus(changeStatus);
                        NotificationCenter.getInstance().postNotification(8246, appointmentInvitation);
                        NotificationCenter.getInstance().postNotification(8253, null);
                    } else if (statusCode == -2) {
                        Toast.makeText(mContext, R.string.invitation_canceled, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, R.string.operation_http_error, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void handleStatusFailure(HttpInvokeItem item, boolean isFromCache) {
                    LoadingView.dismiss();
                    Toast.makeText(mContext, R.string.operation_http_error, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(mContext, R.string.operation_http_error, Toast.LENGTH_SHORT).show();
        }
    }

    public View generateView(int position, ViewGroup parent) {
        // The row is inflated without a parent; generateView only builds the view and attaches its
        // holder, leaving all binding to fillValues.
        View v = LayoutInflater.from(mContext).inflate(R.layout.appointment_invitation_list_item, null);
        // All child lookups happen once here and are reused on every later bind of this view.
        v.setTag(new ViewHolder(v, position));
        return v;
    }

    /**
     * Clears the held list, which is also the caller's list, and notifies even when no list is
     * set.
     */
    public void clearData() {
        if (dataList != null) {
            dataList.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * The first non-null list is adopted as is; later lists are appended into it. A null argument
     * is ignored and triggers no refresh.
     */
    public void addDataList(List<AppointmentInvitation> dataListParams) {
        if (dataListParams != null) {
            if (dataList == null) {
                dataList = dataListParams;
            } else {
                dataList.addAll(dataListParams);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the list reference outright; passing null is allowed and makes getCount report 0.
     */
    public void setDataList(List<AppointmentInvitation> dataListParams) {
        dataList = dataListParams;
        notifyDataSetChanged();
    }

    /**
     * Removes by equals, and only the first matching entry; nothing is refreshed when the list is
     * null, empty or lacks the item.
     */
    public void removeItem(AppointmentInvitation appointmentInvitation) {
        if (dataList != null && !dataList.isEmpty()) {
            if (dataList.contains(appointmentInvitation)) {
                dataList.remove(appointmentInvitation);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * 移除某个邀请
     */
    public void removeItemData(Guid appointmentInvitationId) {
        // The id must be non-null. An empty Guid does nothing. Otherwise every non-null entry with
        // this id is removed through the iterator, which avoids a ConcurrentModificationException,
        // and the adapter refreshes even if nothing matched.
        if (!appointmentInvitationId.isEmpty()) {
            if (dataList != null) {
                Iterator<AppointmentInvitation> iterator = dataList.iterator();
                while (iterator.hasNext()) {
                    AppointmentInvitation appointmentInvitation = iterator.next();
                    if (appointmentInvitation != null && appointmentInvitation.getId().equals(appointmentInvitationId)) {
                        iterator.remove();
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Caches the row's child views so fillValues can rebind without searching the view tree on
     * each call.
     */
    private class ViewHolder {
        TextView createTime;
        TextView title;
        TextView time;
        TextView address;
        LinearLayout dealll;
        RelativeLayout promptIknowRl;
        Button reject;
        Button tentative;
        Button accept;
        TextView prompt;
        Button iknow;
        View bottomLine;

        /**
         * Each id must exist in appointment_invitation_list_item, or the field stays null and
         * fillValues fails when it touches it.
         */
        private ViewHolder(View rootView, int position) {
            createTime = (TextView) rootView.findViewById(R.id.create_time);
            title = (TextView) rootView.findViewById(R.id.title);
            time = (TextView) rootView.findViewById(R.id.time);
            address = (TextView) rootView.findViewById(R.id.address);
            dealll = (LinearLayout) rootView.findViewById(R.id.deal_radio_rl);
            reject = (Button) rootView.findViewById(R.id.reject);
            tentative = (Button) rootView.findViewById(R.id.tentative);
            accept = (Button) rootView.findViewById(R.id.accept);
            promptIknowRl = (RelativeLayout) rootView.findViewById(R.id.prompt_and_iknow);
            prompt = (TextView) rootView.findViewById(R.id.prompt);
            iknow = (Button) rootView.findViewById(R.id.iknow);
            bottomLine = rootView.findViewById(R.id.bottom_line);
        }
    }

    public DealInvitationSuccessListener getDealInvitationSuccessListener() {
        return dealInvitationSuccessListener;
    }

    public void setDealInvitationSuccessListener(DealInvitationSuccessListener dealInvitationSuccessListener) {
        this.dealInvitationSuccessListener = dealInvitationSuccessListener;
    }

    public interface DealInvitationSuccessListener {
        public void onSuccess(AppointmentInvitation appointmentInvitation);
    }
}
