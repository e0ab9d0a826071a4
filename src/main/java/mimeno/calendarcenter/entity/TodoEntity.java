package mimeno.calendarcenter.entity;

import android.common.Guid;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TodoEntity {
    public Guid appModuleId;
    public String title;
    public String subTitle;
    public String url;
    public Date beginTime;
    public Date endTime;
    public Metadata_TaskForce metaData_TaskForce;
    public int calendarCenterType;
    public CalendarEntity calendar;
    public OutlookExchangeEntity outlookExchangeEntity;

    public TodoEntity() {
    }

    public TodoEntity(Guid appModuleId, String title, String subTitle, String url, Date beginTime, Date endTime, Metadata_TaskForce metaData_TaskForce,int calendarCenterType,CalendarEntity calendar,OutlookExchangeEntity outlookExchangeEntity) {
        this.appModuleId = appModuleId;
        this.title = title;
        this.subTitle = subTitle;
        this.url = url;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.metaData_TaskForce = metaData_TaskForce;
        this.calendarCenterType = calendarCenterType;
        this.calendar = calendar;
        this.outlookExchangeEntity = outlookExchangeEntity;
    }

    /**
     * Returns null when beginTime is null, otherwise the 24-hour HH:mm of beginTime in the default
     * time zone; getEndTimeByFormat does the same for endTime.
     */
    public String getStartTimeByFormat() {
        String result = null;
        if (beginTime != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            result = simpleDateFormat.format(this.beginTime);
        }
        return result;
    }

    public String getEndTimeByFormat() {
        String result = null;
        if (endTime != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            result = simpleDateFormat.format(this.endTime);
        }
        return result;
    }

    /**
     * Clones the nested calendar and Outlook entities through their own cloneInstance and passes
     * null through unchanged, but shares the Guid, Date and metadata objects with the original.
     */
    public TodoEntity cloneInstance(){
        return new TodoEntity(appModuleId,title,subTitle,url,beginTime,endTime,metaData_TaskForce,
                calendarCenterType,calendar == null ? null: calendar.cloneInstance(),outlookExchangeEntity != null ? outlookExchangeEntity.cloneInstance() : null);
    }
}
