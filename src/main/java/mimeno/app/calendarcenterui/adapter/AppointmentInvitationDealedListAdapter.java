package mimeno.app.calendarcenterui.adapter;

import android.app.Activity;
import android.common.DateTimeUtility;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mimeno.app.R;
import mimeno.calendarcenter.entity.AppointmentInvitation;
import mimeno.calendarcenter.entity.AppointmentInvitationResponseStatus;

import collaboration.infrastructure.time.MonthWeekNumTrans;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The invitations the user has answered: each with its appointment's title, time and place, and
 * the answer given (or the text the cancellation left). The list's header takes position 0, so
 * position n is the n-th invitation, counted from 1.
 */
public class AppointmentInvitationDealedListAdapter extends BaseAdapter {

    private List<AppointmentInvitation> dataList = new ArrayList<AppointmentInvitation>();
    private Activity mContext;

    public AppointmentInvitationDealedListAdapter(Activity context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The invitation of a clicked row, null for the header or a row past the end.
     */
    public AppointmentInvitation getItemAppointmentInvitation(int position) {
        if (position < 1 || position > dataList.size()) {
            return null;
        }
        return dataList.get(position - 1);
    }

    public void setDataList(List<AppointmentInvitation> dataListParams) {
        dataList = new ArrayList<AppointmentInvitation>();
        addDataList(dataListParams);
    }

    public void addDataList(List<AppointmentInvitation> dataListParams) {
        if (dataListParams != null) {
            dataList.addAll(dataListParams);
        }
        notifyDataSetChanged();
    }

    /**
     * An invitation answered on another screen: it takes the place of the one with its id, or
     * comes first when it was not in the list.
     */
    public void addOrRefreshItem(AppointmentInvitation appointmentInvitation) {
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).getId().equals(appointmentInvitation.getId())) {
                dataList.set(i, appointmentInvitation);
                notifyDataSetChanged();
                return;
            }
        }
        dataList.add(0, appointmentInvitation);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.appointment_invitation_list_item, null);
            view.findViewById(R.id.deal_radio_rl).setVisibility(View.GONE);
            view.findViewById(R.id.iknow).setVisibility(View.GONE);
            view.findViewById(R.id.prompt_and_iknow).setVisibility(View.VISIBLE);
        }
        AppointmentInvitation invitation = dataList.get(position);
        setText(view, R.id.title, invitation.getAppointmentNewName());
        setText(view, R.id.address, invitation.getAppointmentNewAddress());
        Date createTime = DateTimeUtility.convertUtcToLocal(DateTimeUtility.covertStringToDate(invitation.getCreatedTime()));
        // the year 1900 stands for no time
        setText(view, R.id.create_time, createTime == null || DateTimeUtility.convertDateToCalendar(createTime).get(Calendar.YEAR) == 1900
                ? null : DateTimeUtility.getDateTimeString(createTime, "yyyy/MM/dd HH:mm"));
        ((TextView) view.findViewById(R.id.time)).setText(timeText(invitation));
        ((TextView) view.findViewById(R.id.prompt)).setText(responseText(invitation));
        return view;
    }

    private static void setText(View row, int id, String text) {
        TextView view = (TextView) row.findViewById(id);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        view.setText(text);
    }

    private String responseText(AppointmentInvitation invitation) {
        switch (invitation.getAppointmentInvitationResponseStatus()) {
            case AppointmentInvitationResponseStatus.ACCEPT:
                return mContext.getString(R.string.deal_accept_title);
            case AppointmentInvitationResponseStatus.REJECT:
                return mContext.getString(R.string.deal_reject_title);
            case AppointmentInvitationResponseStatus.TENTATIVE:
                return mContext.getString(R.string.deal_waiting_title);
            default:
                return TextUtils.isEmpty(invitation.getText())
                        ? mContext.getString(R.string.invitation_canceled) : invitation.getText();
        }
    }

    /**
     * One day's appointment reads as its date, weekday and hours; a longer or a whole-day one as
     * its first and last dates (a whole day's end is the midnight after it).
     */
    private String timeText(AppointmentInvitation invitation) {
        Date begin = DateTimeUtility.convertUtcToLocal(DateTimeUtility.covertStringToDate(invitation.getAppointmentNewBeginTime()));
        Date end = DateTimeUtility.convertUtcToLocal(DateTimeUtility.covertStringToDate(invitation.getAppointmentNewEndTime()));
        if (begin == null || end == null) {
            return "";
        }
        Calendar endCalendar = DateTimeUtility.convertDateToCalendar(end);
        if (invitation.isAppointmentNewIsFullDay()) {
            endCalendar.add(Calendar.DATE, -1);
            end = endCalendar.getTime();
        }
        Calendar beginCalendar = DateTimeUtility.convertDateToCalendar(begin);
        boolean oneDay = beginCalendar.get(Calendar.YEAR) == endCalendar.get(Calendar.YEAR)
                && beginCalendar.get(Calendar.DAY_OF_YEAR) == endCalendar.get(Calendar.DAY_OF_YEAR);
        if (oneDay && !invitation.isAppointmentNewIsFullDay()) {
            return mContext.getString(R.string.invitation_time_prompt_one_day,
                    DateTimeUtility.getDateTimeString(begin, "yyyy/MM/dd"), MonthWeekNumTrans.getWeek(begin, true, false),
                    DateTimeUtility.getDateTimeString(begin, "HH:mm"), DateTimeUtility.getDateTimeString(end, "HH:mm"));
        }
        return mContext.getString(R.string.invitation_time_prompt_not_one_day,
                DateTimeUtility.getDateTimeString(begin, "yyyy/MM/dd"), MonthWeekNumTrans.getWeek(begin, true, false),
                DateTimeUtility.getDateTimeString(end, "yyyy/MM/dd"), MonthWeekNumTrans.getWeek(end, true, false));
    }
}
