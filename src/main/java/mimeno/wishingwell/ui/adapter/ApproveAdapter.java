/*
 * Shows an ordered list of approvers as a drag-sortable list. Each entry with a real id becomes a
 * name row, and an entry with an empty id becomes the "add approver" row. Name rows show a grade
 * label taken by position and load the user's name from the directory repository in the
 * background. Deleting a row or dropping a dragged row changes the shared list in place and then
 * calls notifyDataSetChanged, so every row is bound again with fresh positions. One position,
 * mDivPos, is kept disabled, and deletes copy it to the SectionController.
 */
package mimeno.wishingwell.ui.adapter;

import android.common.Guid;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import mimeno.wishingwell.ui.R;
import mimeno.wishingwell.ui.WWAddApprovePersonActivity;
import mimeno.wishingwell.ui.utils.WWConstDef;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

public class ApproveAdapter extends BaseAdapter implements DragSortListView.DropListener {
    /**
     * The activity is kept as a concrete type because "add" rows call its
     * switchToPickUserActivity.
     */
    private WWAddApprovePersonActivity context;
    private List<DirectoryUser> list;
    private LayoutInflater inflater;
    private Resources source;
    /**
     * Grade labels indexed by row position, so row 0 gets grade[0], row 1 gets grade[1], and so
     * on.
     */
    private String[] grade;
    /**
     * The one position that isEnabled reports as disabled; deletes reset it to the last index.
     */
    private int mDivPos;
    SectionController controller;
    /**
     * The largest item count at which the "add" row stays visible; it is read from an integer
     * resource.
     */
    private int maxSize =0;

    public void setSectionController(SectionController mSectionController) {
        this.controller = mSectionController;
    }

    public ApproveAdapter(WWAddApprovePersonActivity context, List<DirectoryUser> list) {
        this.context = context;
        grade = context.getResources().getStringArray(R.array.approve_people_grade);
        source = context.getResources();
        // The caller's list is used directly, so drops and deletes change that same list.
        this.list = list;
        if (this.list == null) {
            this.list = new ArrayList<DirectoryUser>();
        }

		// The last index is disabled at the start; an empty list gives -1, which matches no
		// position.
		mDivPos = this.list.size() - 1;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        maxSize = context.getResources().getInteger(R.integer.add_approve_people_max_number);
    }

    @Override
    public int getCount() {
        // After construction list is never null, so this null check only matters before the
        // constructor has set it.
        return null == list ? 0 : list.size();
    }

    @Override
    public DirectoryUser getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so ids change whenever items are removed or reordered.
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType returns 0 or 1, so this constant must be at least 2 for ListView to
        // recycle views per type.
        return WWConstDef.VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        DirectoryUser entity = getItem(position);
        // An entry without an id is the "add approver" row
        if (Guid.isNullOrEmpty(entity.id)) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        final int type = getItemViewType(position);
        ViewHolder viewHolder = null;
        // Only name rows get a ViewHolder; an "add" row needs no lookups after it is inflated.
        if (convertView == null) {
            switch (type) {
                case 0:
                    viewHolder = new ViewHolder();
                    convertView = inflater.inflate(R.layout.select_shenpi_people_item_view, null);
                    viewHolder.approveName = (TextView) convertView.findViewById(R.id.apply_item_right_tv);
                    viewHolder.grade = (TextView) convertView.findViewById(R.id.apply_item_title);
                    viewHolder.delIcon = (LinearLayout) convertView.findViewById(R.id.click_remove);
                    convertView.setTag(viewHolder);
                    break;
                case 1:
                    convertView = inflater.inflate(R.layout.add_approve_people_item_layout, null);
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            context.switchToPickUserActivity();
                        }
                    });
                    break;
            }
        } else {
            switch (type) {
                case 0:
                    viewHolder = (ViewHolder) convertView.getTag();
                    break;
            }
        }
        final DirectoryUser entity = getItem(position);
        if (type == 0) {
            final TextView name = viewHolder.approveName;
            // The tag holds the id this view shows now; each bind overwrites it.
            name.setTag(entity.id);
            convertView.setVisibility(View.VISIBLE);
            CollaborationHeart.getDirectoryRepository().getUser(entity.id, new DirectoryRepository.OnUserData() {
                @Override
                public void onSuccess(DirectoryUser directoryUser, boolean fromNetwork) {
                    // A recycled view may already show another user when the lookup finishes; the
                    // name is written only if the tag still matches the returned id.
                    final Guid previousOwnerId = (Guid) name.getTag();
                    if (previousOwnerId.equals(directoryUser.id)) {
                        name.setText(directoryUser.name);
                    }
                }

                @Override
                public void onFailure() {
                }
            });
            // The grade string comes from the array by position, so the label follows the row's
            // current place in the list.
            viewHolder.grade.setText(source.getString(R.string.approve_people_grade_string, grade[position]));
            viewHolder.delIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position was captured at bind time; notifyDataSetChanged binds every row
                    // again, so later clicks use the new positions.
                    list.remove(position);
                    setmDivPos(list.size() - 1);
                    controller.setmDivPos(list.size() - 1);
                    notifyDataSetChanged();
                }
            });
        } else if (type == 1) {
            // With maxSize 5, a count of 5 keeps the "add" row visible and a count of 6 hides it;
            // getCount includes the "add" row itself.
            if (getCount() <= maxSize) {
                convertView.setVisibility(View.VISIBLE);
            } else {
                convertView.setVisibility(View.GONE);
            }

        }

        return convertView;
    }

    @Override
    public void drop(int from, int to) {
        if (from != to) {
            // The item is removed first, so `to` is read in the shorter list: [A,B,C] with
            // drop(0,2) becomes [B,C] and then [B,C,A].
            DirectoryUser data = list.remove(from);
            list.add(to, data);
            notifyDataSetChanged();
        }
    }


    @Override
    public boolean areAllItemsEnabled() {
        // Returns false because isEnabled turns off the mDivPos row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        if (position != mDivPos) {
            return true;
        } else {
            return false;
        }
    }

    public int getDivPosition() {
        return mDivPos;
    }

    public void setmDivPos(int mDivPos) {
        this.mDivPos = mDivPos;
    }

    class ViewHolder {
        private TextView approveName;
        private TextView grade;
        private LinearLayout delIcon;
    }
}
