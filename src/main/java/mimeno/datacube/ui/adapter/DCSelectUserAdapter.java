/*
 * Lists report participants in two groups: the first hasWriteCount positions, then the rest. Each
 * group starts with a title showing its count, and each row has a check mark the user can toggle.
 * Tapping a check mark flips the participant's select flag, adjusts selectCount, reports an
 * unchecked, partial or full status through the OnSelectListener and redraws the list. Callers
 * supply hasWriteCount, toWriteCount and any starting selectCount through the setters, and must
 * register a listener before the first tap, because checkSelectCount calls it.
 */
package mimeno.datacube.ui.adapter;

import android.content.Context;
import android.view.View;

import mimeno.datacube.entity.ReportTemplateParticipant;
import mimeno.datacube.ui.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;

public class DCSelectUserAdapter extends DCAdapter<ReportTemplateParticipant> {
    /**
     * Running count of checked rows; checkSelectCount keeps it between 0 and getCount().
     */
    private int selectCount;

    private int toWriteCount;
    private int hasWriteCount;

    public static final int SELECT_STATUS_UN_CHECK = 0;
    public static final int SELECT_STATUS_PART_CHECK = 1;
    public static final int SELECT_STATUS_ALL_CHECK = 2;

    private OnSelectListener listener;

    public DCSelectUserAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    @Override
    public void convert(final BaseViewHolder holder, final ReportTemplateParticipant item, int position) {
        // With hasWriteCount 3 and toWriteCount 2, titles appear at positions 0 and 3. When
        // hasWriteCount is 0, the first branch is skipped and position 0 matches the second, so
        // only the to-write title is shown.
        if (position == 0 && hasWriteCount != 0) {
            //已填写列表第一个
            holder.setViewText(R.id.tvGroupName, getContext().getString(R.string.dc_view_report_has_writer, hasWriteCount));
            holder.getView(R.id.line_top).setVisibility(View.VISIBLE);
            holder.getView(R.id.tvGroupName).setVisibility(View.VISIBLE);
        } else if (position == hasWriteCount) {
            holder.setViewText(R.id.tvGroupName, getContext().getString(R.string.dc_view_report_to_writer, toWriteCount));
            holder.getView(R.id.line_top).setVisibility(View.VISIBLE);
            holder.getView(R.id.tvGroupName).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.line_top).setVisibility(View.GONE);
            holder.getView(R.id.tvGroupName).setVisibility(View.GONE);
        }

        // A full-width bottom line closes each group and every other row gets the indented
        // separator. With hasWriteCount 3 and 5 rows, positions 2 and 4 get the bottom line.
        if (position == hasWriteCount - 1 || position == getCount() - 1) {
            holder.getView(R.id.line_margin).setVisibility(View.GONE);
            holder.getView(R.id.line_bottom).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.line_margin).setVisibility(View.VISIBLE);
            holder.getView(R.id.line_bottom).setVisibility(View.GONE);
        }

        //impl select
        if (item.isSelect()) {
            holder.setImageResource(R.id.ivSelect, R.drawable.dc_check_icon);
        } else {
            holder.setImageResource(R.id.ivSelect, R.drawable.dc_uncheck_icon);
        }

        //fill data
        holder.setViewText(R.id.tvUserName, "");
        // The row may be reused for another participant before the name arrives.
        holder.getConvertView().setTag(R.id.tvUserName, item);
        // A failed lookup leaves the name cleared just above empty, so a reused row never keeps
        // the previous participant's name.
        CollaborationHeart.getDirectoryRepository().getUser(item.getUserId(), new DirectoryRepository.OnUserData() {
            @Override
            public void onSuccess(DirectoryUser user, boolean isLatest) {
                if (holder.getConvertView().getTag(R.id.tvUserName) == item) {
                    holder.setViewText(R.id.tvUserName, user.name);
                }
            }

            @Override
            public void onFailure() {
                if (holder.getConvertView().getTag(R.id.tvUserName) == item) {
                    holder.setViewText(R.id.tvUserName, "");
                }
            }
        });

        //impl select button
        holder.getView(R.id.ivSelect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag lives on the participant itself, so the check state survives row
                // recycling and is redrawn from item.isSelect() after notifyDataSetChanged.
                if (item.isSelect()) {
                    item.setSelect(false);
                    selectCount--;
                    checkSelectCount();
                } else {
                    item.setSelect(true);
                    selectCount++;
                    checkSelectCount();
                }
                notifyDataSetChanged();
            }
        });

    }

    public void checkSelectCount() {
        // Clamps before reporting. With 5 rows, a count of 6 is reset to 5 and reported as all
        // checked, a count of -1 is reset to 0 and reported as unchecked, and 2 is reported as
        // partly checked.
        if (selectCount <= 0) {
            selectCount = 0;
            listener.setSelectStatus(SELECT_STATUS_UN_CHECK);
        } else if (selectCount >= getCount()) {
            selectCount = getCount();
            listener.setSelectStatus(SELECT_STATUS_ALL_CHECK);
        } else {
            listener.setSelectStatus(SELECT_STATUS_PART_CHECK);
        }
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Receives one of the three SELECT_STATUS values each time checkSelectCount runs.
     */
    public interface OnSelectListener {
        void setSelectStatus(int selectStatus);
    }

    public int getToWriteCount() {
        return toWriteCount;
    }

    public void setToWriteCount(int toWriteCount) {
        this.toWriteCount = toWriteCount;
    }

    public int getHasWriteCount() {
        return hasWriteCount;
    }

    public void setHasWriteCount(int hasWriteCount) {
        this.hasWriteCount = hasWriteCount;
    }

    public int getSelectCount() {
        return selectCount;
    }

    /**
     * Sets the counter only; no status is reported until checkSelectCount runs.
     */
    public void setSelectCount(int selectCount) {
        this.selectCount = selectCount;
    }
}
