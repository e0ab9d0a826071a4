/*
 * Holds a calendar-center item's type code and the date used to order items; the fields are
 * protected so subclasses can use them directly.
 */
package mimeno.calendarcenter.entity;

import java.util.Date;

public class CalendarCenterBase {
    protected int calendarCenterType;
    protected Date sortDate;

    public int getCalendarCenterType() {
        return calendarCenterType;
    }

    public void setCalendarCenterType(int calendarCenterType) {
        this.calendarCenterType = calendarCenterType;
    }

    public Date getSortDate() {
        return sortDate;
    }

    public void setSortDate(Date sortDate) {
        this.sortDate = sortDate;
    }

    /**
     * Leaves the type at 0, the same value as CalendarCenterType.LOCAL_CALENDAR, and sortDate
     * null.
     */
    public CalendarCenterBase(){

    }

    public CalendarCenterBase(int calendarCenterType, Date sortDate){
        this.calendarCenterType = calendarCenterType;
        this.sortDate = sortDate;
    }
}
