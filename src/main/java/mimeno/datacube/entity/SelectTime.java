package mimeno.datacube.entity;

import android.common.DateTimeUtility;
import android.content.Context;

import java.util.Calendar;
import java.util.Date;

/**
 * 查询时间段：本地时间的起止日历，按整天计（开始于 00:00:00，结束于 23:59:59），
 * 发给服务器时转为 UTC 的 "yyyy-MM-dd HH:mm:ss"
 */
public class SelectTime {

    public static final int TODAY = 0;
    public static final int YESTERDAY = 1;
    public static final int THIS_WEEK = 2;
    public static final int LAST_WEEK = 3;
    public static final int LAST_SEVEN_DAYS = 4;
    public static final int LAST_MONTH = 5;
    public static final int THIS_MONTH = 6;
    public static final int LAST_THIRTY_DAYS = 7;
    public static final int LAST_THREE_MONTHS = 8;
    public static final int THIS_YEAR = 9;

    private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private Calendar beginTime = Calendar.getInstance();
    private Calendar endTime = Calendar.getInstance();

    public SelectTime() {
        setSelectDate(THIS_MONTH);
    }

    /**
     * 选择预设的时间段，参数为上面的常量之一；未知的值按本月处理
     */
    public void setSelectDate(int selectDate) {
        Calendar begin = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        switch (selectDate) {
            case TODAY:
                break;
            case YESTERDAY:
                begin.add(Calendar.DAY_OF_MONTH, -1);
                end.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case THIS_WEEK:
                begin.set(Calendar.DAY_OF_WEEK, begin.getFirstDayOfWeek());
                break;
            case LAST_WEEK:
                begin.set(Calendar.DAY_OF_WEEK, begin.getFirstDayOfWeek());
                begin.add(Calendar.DAY_OF_MONTH, -7);
                end.setTimeInMillis(begin.getTimeInMillis());
                end.add(Calendar.DAY_OF_MONTH, 6);
                break;
            case LAST_SEVEN_DAYS:
                begin.add(Calendar.DAY_OF_MONTH, -6);
                break;
            case LAST_MONTH:
                begin.add(Calendar.MONTH, -1);
                begin.set(Calendar.DAY_OF_MONTH, 1);
                end.set(Calendar.DAY_OF_MONTH, 1);
                end.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case LAST_THIRTY_DAYS:
                begin.add(Calendar.DAY_OF_MONTH, -29);
                break;
            case LAST_THREE_MONTHS:
                begin.add(Calendar.MONTH, -3);
                break;
            case THIS_YEAR:
                begin.set(Calendar.DAY_OF_YEAR, 1);
                break;
            case THIS_MONTH:
            default:
                begin.set(Calendar.DAY_OF_MONTH, 1);
                break;
        }
        setBeginTime(begin);
        setEndTime(end);
    }

    /**
     * 分析页默认的时间段
     */
    public void setSPFToTime(Context context) {
        setSelectDate(THIS_YEAR);
    }

    public Calendar getBeginTime() {
        return beginTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public void setBeginTime(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        setBeginTime(calendar);
    }

    public void setEndTime(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        setEndTime(calendar);
    }

    public void setBeginTime(Calendar begin) {
        beginTime = (Calendar) begin.clone();
        beginTime.set(Calendar.HOUR_OF_DAY, 0);
        beginTime.set(Calendar.MINUTE, 0);
        beginTime.set(Calendar.SECOND, 0);
        beginTime.set(Calendar.MILLISECOND, 0);
    }

    public void setEndTime(Calendar end) {
        endTime = (Calendar) end.clone();
        endTime.set(Calendar.HOUR_OF_DAY, 23);
        endTime.set(Calendar.MINUTE, 59);
        endTime.set(Calendar.SECOND, 59);
        endTime.set(Calendar.MILLISECOND, 0);
    }

    public int getBeginYear() {
        return beginTime.get(Calendar.YEAR);
    }

    public int getEndYear() {
        return endTime.get(Calendar.YEAR);
    }

    /**
     * 本地时间的开始时间
     */
    public String getBeginTimeSer() {
        return DateTimeUtility.getDateTimeString(beginTime.getTime(), SERVER_FORMAT);
    }

    public String getEndTimeSer() {
        return DateTimeUtility.getDateTimeString(endTime.getTime(), SERVER_FORMAT);
    }

    /**
     * 服务器使用的 UTC 开始时间
     */
    public String getUTCBeginTimeSer() {
        return DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(beginTime.getTime()), SERVER_FORMAT);
    }

    public String getUTCEndTimeSer() {
        return DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(endTime.getTime()), SERVER_FORMAT);
    }

    /**
     * 把服务器的 UTC 时间文本转为本地时间的日历；无法解析时为当前时间
     */
    public static Calendar UTCtimeStrToLocalCal(String utcTime) {
        Calendar calendar = Calendar.getInstance();
        Date utcDate = DateTimeUtility.covertStringToDate(utcTime);
        if (utcDate != null) {
            calendar.setTime(DateTimeUtility.convertUtcToLocal(utcDate));
        }
        return calendar;
    }
}
