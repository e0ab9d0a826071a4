package mimeno.wishingwell.entity;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * One day's slot of a leave-like application: its start and end, its length in hours and whether
 * it takes the whole day. The time picker keys its slots by the day (yyyy/MM/dd), one slot a day,
 * and hands them back to the application screens as a Serializable extra.
 */
public class TimeEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private Calendar cal;
    private Date startTime;
    private Date endTime;
    private double hours;
    private boolean isFullDay;
    private boolean fullDayBySwitch;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Calendar getCal() {
        return cal;
    }

    public void setCal(Calendar cal) {
        this.cal = cal;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public double getHours() {
        return hours;
    }

    public void setHours(double hours) {
        this.hours = hours;
    }

    /**
     * True when the slot covers the whole working day.
     */
    public boolean isFullDay() {
        return isFullDay;
    }

    public void setIsFullDay(boolean isFullDay) {
        this.isFullDay = isFullDay;
    }

    /**
     * True when the person chose "whole day" with the switch rather than a length.
     */
    public boolean isFullDayBySwitch() {
        return fullDayBySwitch;
    }

    public void setFullDayBySwitch(boolean fullDayBySwitch) {
        this.fullDayBySwitch = fullDayBySwitch;
    }

    /**
     * The length in whole seconds: 1.5 hours give 5400.
     */
    public long getDurationInSeconds() {
        return (long) (hours * 60 * 60);
    }
}
