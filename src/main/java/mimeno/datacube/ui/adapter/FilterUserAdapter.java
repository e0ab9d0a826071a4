/*
 * Shows report participants as selectable filter chips, by default limited to the first four. Each
 * participant object holds its own selection flag and display name. Missing names are fetched from
 * the directory repository and stored back on the participant, so later redraws and name queries
 * reuse them. getSelectUser and getSelectUserName turn the selection into a list and a
 * comma-joined label.
 */
package mimeno.datacube.ui.adapter;

import android.content.Context;

import mimeno.datacube.entity.ReportTemplateParticipant;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.utils.DCListUtils;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;

import java.util.ArrayList;
import java.util.List;

public class FilterUserAdapter extends DCAdapter<ReportTemplateParticipant> {

    /**
     * Starts in one-line mode, so getCount shows at most four chips until setOneLine(false) is
     * called.
     */
    private boolean oneLine = true;

    public FilterUserAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    public FilterUserAdapter(Context context, List<ReportTemplateParticipant> filterUserList, int layoutId) {
        super(context, filterUserList, layoutId);
    }

    @Override
    public int getCount() {
        // With 6 participants, one-line mode shows 4 and full mode shows 6; with 3 participants
        // both modes show 3.
        int count = 4;

        if (oneLine) {
            if (super.getCount() <= 4) {
                count = super.getCount();
            }
        } else {
            count = super.getCount();
        }

        return count;
    }

    @Override
    public void convert(BaseViewHolder holder, final ReportTemplateParticipant item, int position) {
        holder.getView(R.id.tvName).setSelected(item.isSelect());
        // The participant is stored as the text view's own tag. The callbacks compare against it,
        // so a late answer for a reused chip does not change its text.
        holder.getView(R.id.tvName).setTag(item);
        // A stored non-empty name is shown directly and no lookup is made.
        if (item.getUserName() != null && !item.getUserName().isEmpty()) {
            holder.setViewText(R.id.tvName, item.getUserName());
        } else {
            CollaborationHeart.getDirectoryRepository().getUser(item.getUserId(),
                    new DirectoryRepository.OnUserData() {
                        @Override
                        public void onSuccess(DirectoryUser data, boolean isLatest) {
                            // The name is stored on the participant even if the chip has since
                            // been rebound, so the next bind of this participant skips the lookup.
                            item.setUserName(data.name);
                            if (holder.getView(R.id.tvName).getTag() == item) {
                                holder.setViewText(R.id.tvName, item.getUserName());
                            }
                        }

                        @Override
                        public void onFailure() {
                            if (holder.getView(R.id.tvName).getTag() == item) {
                                holder.setViewText(R.id.tvName, "");
                            }
                        }
                    });
        }
    }

    /**
     * 获得用户姓名(允许网络请求).
     *
     * @param filterUser the filter user.
     * @return the user name.
     */
    public String getUserName(final ReportTemplateParticipant filterUser) {
        // A non-empty stored name is returned at once, without any request.
        if (filterUser.getUserName() != null && !filterUser.getUserName().isEmpty()) {
            return filterUser.getUserName();
        }

        CollaborationHeart.getDirectoryRepository().getUser(filterUser.getUserId(),
                new DirectoryRepository.OnUserData() {
                    @Override
                    public void onSuccess(DirectoryUser data, boolean isLatest) {
                        filterUser.setUserName(data.name);
                    }

                    @Override
                    public void onFailure() {
                        filterUser.setUserName("");
                    }
                });

        // This read happens right after getUser returns, so it yields whatever name the
        // participant holds at that point, or an empty string if that is still null.
        if (filterUser.getUserName() != null) {
            return filterUser.getUserName();
        }

        return "";
    }

    /**
     * 初始化用户姓名.
     *
     * @param filterUser the filter user.
     */
    public void initUserName(final ReportTemplateParticipant filterUser) {
        // A null or empty name starts a lookup. The lookup's result, or an empty string on
        // failure, is stored on the participant, and callers read it from there later.
        if (filterUser.getUserName() == null || filterUser.getUserName().isEmpty()) {
            CollaborationHeart.getDirectoryRepository().getUser(filterUser.getUserId(),
                    new DirectoryRepository.OnUserData() {
                        @Override
                        public void onSuccess(DirectoryUser data, boolean isLatest) {
                            filterUser.setUserName(data.name);
                        }

                        @Override
                        public void onFailure() {
                            filterUser.setUserName("");
                        }
                    });
        }
    }

    /**
     * 获得选择的用户集合；集合为空说明全选.
     *
     * @return the select user.
     */
    public List<ReportTemplateParticipant> getSelectUser() {
        // Returns a new list in data order; it is empty when no chip is selected.
        List<ReportTemplateParticipant> result = new ArrayList<>();

        for (ReportTemplateParticipant item : getData()) {
            if (item.isSelect()) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * 获得选择用户的用户姓名.
     *
     * @return the select user names.
     */
    public String getSelectUserName() {
        List<ReportTemplateParticipant> selectUserList = getSelectUser();
        StringBuilder builder = new StringBuilder(128);

        for (ReportTemplateParticipant item : selectUserList) {
            // initUserName only starts the lookup, so the name appended here is whatever the
            // participant already holds.
            initUserName(item);
            // Each name is followed by a full-width comma. Selected users A and B build "A，B，",
            // and the trailing comma is removed below, giving "A，B".
            builder.append(item.getUserName()).append("，");
        }

        //删除多余的逗号
        if (selectUserList.size() > 0) {
            builder.delete(builder.length() - 1, builder.length());
        }

        // An empty result is replaced by the all-users label. This happens when nothing is
        // selected, and also when a single selected user has an empty name.
        if (builder.length() == 0) {
            builder.append(getContext().getString(R.string.dc_fragment_all_user));
        }

        return builder.toString();
    }

    /**
     * 清除选择用户标准.
     */
    public void cleanSelect() {
        // Clears every flag and redraws; an empty data list gets neither.
        if (!DCListUtils.isEmpty(getData())) {
            for (ReportTemplateParticipant item : getData()) {
                item.setSelect(false);
            }
            notifyDataSetChanged();
        }
    }

    public void setOneLine(boolean oneLine) {
        this.oneLine = oneLine;
        notifyDataSetChanged();
    }
}
