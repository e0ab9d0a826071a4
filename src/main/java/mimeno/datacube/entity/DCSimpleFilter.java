/*
 * Holds the filter for a list: begin and end time strings in UTC, a list of creator user ids, a
 * tag id and a sort list that the setters keep at one entry. getInstance builds the default
 * filter, copy duplicates it for editing, and selectSort rebuilds the single sort from a type
 * code. The static getFilterJsonStr builds a request body in the same shape, but from a separate
 * FilterEntity rather than from this class.
 */
package mimeno.datacube.entity;

import android.common.Guid;
import android.common.json.JsonWriter;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 *  列表筛选条件实体
 */
public class DCSimpleFilter {

    private String beginTime;
    private String endTime;
    private List<Guid> filterUserIds;
    private Guid filterTagId;
    private List<Sort> sorts;

    /**
     * Defaults are the time range of SelectTime preset 9, no users, Guid.empty as the tag and the
     * sort from Sort.getSort(1, context, null).
     */
    public static DCSimpleFilter getInstance(Context context) {
        DCSimpleFilter simpleFilter = new DCSimpleFilter();
        simpleFilter.setSPFToTime(context);
        simpleFilter.setFilterUserIds(new ArrayList<Guid>());
        simpleFilter.setFilterTagId(Guid.empty);
        simpleFilter.setSort(Sort.getSort(1, context, null));
        return simpleFilter;
    }

    /**
     * The user id list is copied into a new ArrayList, so edits to the copy's users do not reach
     * this filter. The tag id is shared, and only the first sort is carried over, through
     * Sort.copy.
     */
    public DCSimpleFilter copy() {
        DCSimpleFilter cloneFilter = new DCSimpleFilter();
        cloneFilter.setBeginTime(this.beginTime);
        cloneFilter.setEndTime(this.endTime);
        cloneFilter.setFilterTagId(this.filterTagId);
        cloneFilter.setFilterUserIds(new ArrayList<Guid>());
        cloneFilter.getFilterUserIds().addAll(this.filterUserIds);
        cloneFilter.setSort(this.sorts.get(0).copy());

        return cloneFilter;
    }

    @Override
    public boolean equals(Object o) {
        // Equality covers the time strings, the tag id and the user id lists in order, but not the
        // sorts. A null tag id on this side always gives false.
        if (o instanceof DCSimpleFilter){
            DCSimpleFilter filter = (DCSimpleFilter) o;
            return this.beginTime.equals(filter.getBeginTime()) &&
                    this.endTime.equals(filter.getEndTime()) &&
                    this.filterTagId != null &&
                    this.filterTagId.equals(filter.getFilterTagId()) &&
                    this.filterUserIds.equals(filter.getFilterUserIds());
        }
        return false;
    }

    /**
     * Overwrites both bounds from a fresh SelectTime set to preset 9; the context argument is not
     * read.
     */
    public void setSPFToTime(Context context) {
        SelectTime st = new SelectTime();
        st.setSelectDate(9);

        setBeginTime(st.getUTCBeginTimeSer());
        setEndTime(st.getUTCEndTimeSer());
    }

    public void setTime(SelectTime selectTime) {
        setBeginTime(selectTime.getUTCBeginTimeSer());
        setEndTime(selectTime.getUTCEndTimeSer());
    }

    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public List<Guid> getFilterUserIds() {
        return filterUserIds;
    }

    /**
     * Appends to the current list, so filterUserIds must already be set, as getInstance does.
     */
    public void addFilterUserId(Guid filterUserId) {
        this.filterUserIds.add(filterUserId);
    }

    public void setFilterUserIds(List<Guid> filterUserIds) {
        this.filterUserIds = filterUserIds;
    }

    public Guid getFilterTagId() {
        return filterTagId;
    }

    public void setFilterTagId(Guid filterTagId) {
        this.filterTagId = filterTagId;
    }

    public List<Sort> getSorts() {
        return sorts;
    }

    public void setSorts(List<Sort> sorts) {
        this.sorts = sorts;
    }

    /**
     * Replaces the whole sort list with a single entry.
     */
    public void setSort(Sort sort) {
        this.sorts = new ArrayList<Sort>();
        this.sorts.add(sort);
    }

    /**
     * Type codes: 0 sorts by CreatedTime descending and 1 by CreatedTime ascending. Codes 2 and 3
     * sort on the property given by filterTagId, ascending and descending. Any other code gives
     * type -1, sorting by CreatedTime descending. For codes 2 and 3 the tag is read at call time,
     * so set it first.
     */
    public void selectSort(int type) {
        this.sorts = new ArrayList<Sort>();

        Sort sort = new Sort();
        switch (type) {
            case 0:
                sort.setType(0);
                sort.setPropertyId(Guid.empty);
                sort.setPropertyName("CreatedTime");
                sort.setIsAscending(false);

                break;
            case 1:
                sort.setType(1);
                sort.setPropertyId(Guid.empty);
                sort.setPropertyName("CreatedTime");
                sort.setIsAscending(true);

                break;
            case 2:
                sort.setType(2);
                sort.setPropertyId(filterTagId);
                sort.setPropertyName("");

                sort.setIsAscending(true);

                break;
            case 3:
                sort.setType(3);
                sort.setPropertyId(filterTagId);
                sort.setPropertyName("");

                sort.setIsAscending(false);
                break;

            default:
                sort.setType(-1);
                sort.setPropertyId(Guid.empty);
                sort.setPropertyName("CreatedTime");
                sort.setIsAscending(false);
                break;
        }

        this.sorts.add(sort);
    }

    /**
     * Writes an object with Filter (CreatorUserIds, BeginTime, EndTime), an empty
     * IncludedProperties array, and one Sort object per sort.
     */
    public static String getFilterJsonStr(FilterEntity filter) {
        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();

        jsonWriter.name("Filter").beginObject();

        jsonWriter.name("CreatorUserIds").beginArray();
        List<ReportTemplateParticipant> users = filter.getSelectUsers();
        for (ReportTemplateParticipant userItem : users) {
            jsonWriter.value(userItem.getUserId());
        }
        jsonWriter.endArray();

        jsonWriter.name("BeginTime").value(filter.getBeginTime());
        jsonWriter.name("EndTime").value(filter.getEndTime());
        jsonWriter.endObject();

        jsonWriter.name("IncludedProperties").beginArray();
        jsonWriter.endArray();

        jsonWriter.name("Sort").beginArray();
        List<Sort> sorts = filter.getSorts();
        for (Sort sort : sorts) {
            jsonWriter.beginObject();
            jsonWriter.name("PropertyName").value(sort.getPropertyName());

            // For sorts with no property id the flag is inverted before sending. For example,
            // selectSort(0) stores isAscending false, so the JSON carries IsAscending true. A sort
            // with a property id sends the flag unchanged.
            if (!Guid.empty.equals(sort.getPropertyId())) {
                jsonWriter.name("PropertyId").value(sort.getPropertyId());
                jsonWriter.name("IsAscending").value(sort.isAscending());
            } else {
                // PropertyName=createtime --> isDesc
                jsonWriter.name("IsAscending").value(!sort.isAscending());
            }

            jsonWriter.endObject();
        }

        jsonWriter.endArray();

        jsonWriter.endObject();

        // close finishes the writer and returns the built JSON text.
        return jsonWriter.close();
    }

}
