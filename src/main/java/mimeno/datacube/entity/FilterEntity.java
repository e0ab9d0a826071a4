/*
 * Holds the state of a report filter: the chosen template, the participants that can be filtered
 * on, metadata properties used as selectable tags, the sort order, and begin/end time strings.
 * setReportTemplated resets the entity and refills the template, tag list and participant list
 * together. Selection methods then mark tags and users, and getters collect the marked ones.
 * getSelectProperty puts the main property first, and getCachekey builds a key from the selected
 * property ids plus the first sort. All fields can be sent through an Android Parcel, written and
 * read in the same order.
 */
package mimeno.datacube.entity;

import android.common.Guid;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import mimeno.datacube.R;
import mimeno.datacube.enums.ReportTemplateParticipantRole;

import collaboration.infrastructure.CollaborationHeart;

import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 * 筛选对象
 */
public class FilterEntity implements Parcelable {

    private ReportTemplate filterTemplate;
    private List<ReportTemplateParticipant> filterUserList;
    /**
     * Tags parsed from the template metadata; also the lookup source for id-based sorting and for
     * every selection method, and stays null until set, which most readers check before use.
     */
    private List<ReportMetadataProperties> filterTagList;
    private List<Sort> sorts;
    /**
     * 开始日期
     */
    private String beginTime;
    /**
     * 结束日期
     */
    private String endTime;

    public FilterEntity() {
    }

    /**
     * @return 报告模板
     */
    public ReportTemplate getFilterTemplate() {
        return filterTemplate;
    }

    public void setFilterTemplate(ReportTemplate filterTemplate) {
        this.filterTemplate = filterTemplate;
    }

    /**
     * @return 用户
     */
    public List<ReportTemplateParticipant> getFilterUserList() {
        return filterUserList;
    }

    public void setFilterUserList(List<ReportTemplateParticipant> filterUserList) {
        this.filterUserList = filterUserList;
    }

    /**
     * @return 分类能力
     */
    public List<ReportMetadataProperties> getFilterTagList() {
        return filterTagList;
    }

    /**
     * @return 排序
     */
    public List<Sort> getSorts() {
        return sorts;
    }

    public void setSorts(List<Sort> sorts) {
        this.sorts = sorts;
    }

    /**
     * Replaces the whole sort list with a new list holding only this sort, so a list handed out
     * earlier by getSorts is not changed.
     */
    public void setSort(Sort sort) {
        this.sorts = new ArrayList<Sort>();
        this.sorts.add(sort);
    }

    /**
     * 空 id 时按创建时间排序，否则按 id 相同的属性排序
     */
    public void setSort(Guid sortId, boolean sortIsAsc) {
        this.sorts = new ArrayList<>();
        // An empty or null id selects the created-time sort, labelled from the app context's
        // string resources.
        if (Guid.isNullOrEmpty(sortId)) {
            Sort newSelectedSort = new Sort();
            newSelectedSort.setPropertyId(Guid.empty);
            newSelectedSort.setPropertyName("CreatedTime");
            newSelectedSort.setSortName(CollaborationHeart.getAppContext().getString(R.string.dc_recent_update));
            newSelectedSort.setIsAscending(sortIsAsc);
            this.sorts.add(newSelectedSort);
        } else {
            // If filterTagList is null or no tag has this id, sorts is left empty, and getCachekey
            // then returns only the property part.
            if (this.filterTagList != null) {
                for (ReportMetadataProperties item : filterTagList) {
                    if (item.getId().equals(sortId)) {
                        Sort newSelectedSort = new Sort();
                        newSelectedSort.setPropertyId(item.getId());
                        newSelectedSort.setPropertyName(item.getDisplayName());
                        newSelectedSort.setSortName(item.getDisplayName());
                        newSelectedSort.setIsAscending(sortIsAsc);
                        sorts.add(newSelectedSort);
                        break;
                    }
                }
            }
        }
    }

    /**
     * @return 开始日期
     */
    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    /**
     * @return 结束日期
     */
    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /**
     * Builds a new list rather than filtering in place, and clears the select flag on each
     * participant it keeps, so users start unselected. The participant objects are the caller's
     * own and are changed, not copied. The argument must not be null.
     */
    public void setFilterSelectUserList(List<ReportTemplateParticipant> filterUserList) {
        List<ReportTemplateParticipant> _filterUserList = new ArrayList<ReportTemplateParticipant>();
        for (ReportTemplateParticipant userItem : filterUserList) {
            int role = ReportTemplateParticipantRole.toInt(userItem.getRole());
            // 只有角色为 0 或 10 的参与者才可以被筛选
            if (role == 0 || role == 10) {
                userItem.setSelect(false);
                _filterUserList.add(userItem);
            }
        }
        this.filterUserList = _filterUserList;
    }

    /**
     * Stores the UTC begin and end strings from the SelectTime as they are; they are not parsed
     * here.
     */
    public void setTime(SelectTime selectTime) {
        this.setBeginTime(selectTime.getUTCBeginTimeSer());
        this.setEndTime(selectTime.getUTCEndTimeSer());
    }

    /**
     * @return 获得筛选标签
     */
    public List<ReportMetadataProperties> getFilterTags() {
        return filterTagList;
    }

    public void setFilterTagList(List<ReportMetadataProperties> filterTagList) {
        this.filterTagList = filterTagList;
    }

    /**
     * Requires filterTagList to be non-null, for example after setFilterTagList or
     * setReportTemplated.
     */
    public void addFilterTag(ReportMetadataProperties filterTag) {
        this.filterTagList.add(filterTag);
    }

    /**
     * 新增 备注 标签
     */
    public void addBeizhuTag(Context context) {
        ReportMetadataProperties filterTag = new ReportMetadataProperties();
        // Because the id is empty, passing this tag's id to setSort(Guid, boolean) takes the
        // created-time branch rather than matching this tag.
        filterTag.setId(Guid.empty);
        filterTag.setDisplayName(context.getResources().getString(R.string.dc_fragment_notes));
        filterTag.setSelect(false);
        addFilterTag(filterTag);
    }

    /**
     * Returns a new list of the ids of participants whose select flag is set, in list order; it is
     * empty, not null, when there are no users.
     */
    public List<Guid> getSelectUserIds() {
        List<Guid> selectedUsers = new ArrayList<Guid>();
        if (filterUserList == null || filterUserList.isEmpty())
            return selectedUsers;
        for (ReportTemplateParticipant user : filterUserList) {
            if (user.isSelect()) {
                selectedUsers.add(user.getUserId());
            }
        }
        return selectedUsers;
    }

    /**
     * Same filter as getSelectUserIds, but returns the participant objects themselves rather than
     * their ids.
     */
    public List<ReportTemplateParticipant> getSelectUsers() {
        List<ReportTemplateParticipant> selectedUsers = new ArrayList<ReportTemplateParticipant>();
        if (filterUserList == null || filterUserList.isEmpty())
            return selectedUsers;
        for (ReportTemplateParticipant user : filterUserList) {
            if (user.isSelect()) {
                selectedUsers.add(user);
            }
        }
        return selectedUsers;
    }

    /**
     * Collects selected tags in list order, except that each main property is inserted at index 0.
     * Example: tags [A, B(main), C], all selected, give [A], then [B, A], then [B, A, C]. If
     * several tags are main, the last one ends up first.
     */
    public List<ReportMetadataProperties> getSelectProperty() {
        List<ReportMetadataProperties> selectedProperties = new ArrayList<ReportMetadataProperties>();
        if (filterTagList == null)
            return selectedProperties;
        for (ReportMetadataProperties property : filterTagList) {
            if (property.isSelect()) {
                if (property.isMainProperty()) {
                    selectedProperties.add(0, property);
                } else {
                    selectedProperties.add(property);
                }
            }
        }
        return selectedProperties;
    }

    /**
     * Returns the first tag that is both selected and main, or null; unlike getSecondProperty it
     * never falls back to a non-main tag.
     */
    public ReportMetadataProperties getFirstProperty() {
        if (filterTagList == null)
            return null;
        for (ReportMetadataProperties property : filterTagList) {
            if (property.isSelect() && property.isMainProperty())
                return property;
        }
        return null;
    }

    /**
     * Uses the order from getSelectProperty. With two or more selected tags it returns index 1;
     * with exactly one it returns that same tag, so first and second can be the same object; with
     * none it returns null. Example: [B(main), A] gives A, and [A] alone gives A.
     */
    public ReportMetadataProperties getSecondProperty() {
        ReportMetadataProperties secondProperty = null;
        List<ReportMetadataProperties> selectedProperties = getSelectProperty();
        if (selectedProperties != null) {
            if (selectedProperties.size() >= 2)
                secondProperty = selectedProperties.get(1);
            else if (selectedProperties.size() >= 1)
                secondProperty = selectedProperties.get(0);
        }
        return secondProperty;
    }

    /**
     * Walks the selected properties with the main one first: a main id replaces the key built so
     * far, and every other id is appended. If a sort exists, the first sort's property id and
     * ascending flag are appended. Example: selected [M, X] with an ascending sort on P gives
     * id(M)+id(X)+id(P)+"true".
     */
    public String getCachekey() {
        String cacheKey = "";

        List<ReportMetadataProperties> selectedProperties = getSelectProperty();
        if (selectedProperties != null) {
            for (ReportMetadataProperties item : selectedProperties) {
                if (item.isMainProperty()) {
                    cacheKey = item.getId().toString();
                } else {
                    cacheKey += item.getId().toString();
                }
            }
        }
        List<Sort> sortList = getSorts();
        if (sortList == null || sortList.isEmpty())
            return cacheKey;
        Sort sort = sortList.get(0);

        return cacheKey + sort.getPropertyId() + sort.isAscending();
    }

    /**
     * 设置日志模板
     */
    public void setReportTemplated(ReportTemplate reportTemplated) {
        // clear() empties the existing lists in place, so a list previously passed in or handed
        // out is emptied too. sorts ends up as an empty list, and the begin and end times are
        // kept.
        this.clear();
        this.setFilterTemplate(reportTemplated);
        // reportTemplated must be non-null. Tags come from its metadata and keep whatever select
        // flags the parser gives them until setDefaultPropertySelect or setPropertySelect runs.
        this.setFilterTagList(ReportTemplate.deserializeMetadataProperties(reportTemplated.getMetadata()));
        this.setFilterSelectUserList(reportTemplated.getParticipants());
    }

    /**
     * 清空
     */
    public void clear() {
        // Keeps the now-empty list objects instead of nulling them, and does not touch beginTime
        // or endTime.
        if (filterTagList != null)
            filterTagList.clear();
        if (filterUserList != null)
            filterUserList.clear();
        if (sorts != null)
            sorts.clear();
        this.filterTemplate = null;
    }

    /**
     * Ignores the context and returns a new entity on each call, with every list null.
     */
    public static FilterEntity getInstance(Context context) {
        return new FilterEntity();
    }

    /**
     * Marks the first tag as the selected main property and the second as selected non-main. Later
     * tags keep their flags. Example: with three tags, tag0 becomes main and selected, tag1
     * becomes selected, and tag2 is unchanged.
     */
    public void setDefaultPropertySelect() {
        if (filterTagList == null)
            return;
        if (filterTagList.size() >= 1) {
            filterTagList.get(0).setSelect(true);
            filterTagList.get(0).setIsMainProperty(true);
        }
        if (filterTagList.size() >= 2) {
            filterTagList.get(1).setSelect(true);
            filterTagList.get(1).setIsMainProperty(false);
        }
    }

    /**
     * Resets every tag. The tag matching oneGuid becomes selected main, the one matching
     * secondGuid becomes selected non-main, and all others are deselected. oneGuid is checked
     * first, so if both ids are equal that tag becomes main only.
     */
    public void setPropertySelect(Guid oneGuid, Guid secondGuid) {
        if (filterTagList == null)
            return;

        for (ReportMetadataProperties item : filterTagList) {
            if (item.getId().equals(oneGuid)) {
                item.setSelect(true);
                item.setIsMainProperty(true);
            } else if (item.getId().equals(secondGuid)) {
                item.setSelect(true);
                item.setIsMainProperty(false);
            } else {
                item.setSelect(false);
                item.setIsMainProperty(false);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the Parcel constructor exactly, because Parcel reads are
     * positional; adding a field means changing both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.filterTemplate, 0);
        dest.writeTypedList(filterUserList);
        dest.writeTypedList(filterTagList);
        dest.writeTypedList(sorts);
        dest.writeString(this.beginTime);
        dest.writeString(this.endTime);
    }

    /**
     * Reads the fields back in the order writeToParcel wrote them; a list written as null by
     * writeTypedList comes back null.
     */
    protected FilterEntity(Parcel in) {
        this.filterTemplate = in.readParcelable(ReportTemplate.class.getClassLoader());
        this.filterUserList = in.createTypedArrayList(ReportTemplateParticipant.CREATOR);
        this.filterTagList = in.createTypedArrayList(ReportMetadataProperties.CREATOR);
        this.sorts = in.createTypedArrayList(Sort.CREATOR);
        this.beginTime = in.readString();
        this.endTime = in.readString();
    }

    /**
     * Parcelable requires a static field named CREATOR, which is used to rebuild instances and
     * arrays from a Parcel.
     */
    public static final Creator<FilterEntity> CREATOR = new Creator<FilterEntity>() {
        public FilterEntity createFromParcel(Parcel source) {
            return new FilterEntity(source);
        }

        public FilterEntity[] newArray(int size) {
            return new FilterEntity[size];
        }
    };
}
