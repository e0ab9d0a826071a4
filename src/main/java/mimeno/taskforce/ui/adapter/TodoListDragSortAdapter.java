/*
 * Backs a drag-and-drop reorderable list of CheckPoint items, where each row shows the item's
 * title plus the assigned user's avatar and name. The name and avatar come back later from an
 * async directory lookup. Rows are recycled through a ViewHolder whose tag records which user the
 * row currently shows, so a late lookup result for a reused row is discarded. drop() reorders the
 * backing list in place and redraws, so the held list always reflects the on-screen order.
 */
package mimeno.taskforce.ui.adapter;

import android.common.Guid;
import android.common.log.Logger;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.common.Constants;
import mimeno.taskforce.ui.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.images.BOImageLoader;

import com.garmedor.taskforce.entity.CheckPoint;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

public class TodoListDragSortAdapter extends BaseAdapter implements DragSortListView.DropListener {
    private String TAG = TodoListDragSortAdapter.class.getName();
    private Context mContext;
    private List<CheckPoint> checkPoints = new ArrayList<CheckPoint>();

    public TodoListDragSortAdapter(Context ctx) {
        mContext = ctx;
    }

    /**
     * Keeps the caller's list by reference rather than copying it, so later drop() calls reorder
     * that same list. A null list would make getCount() throw.
     */
    public void setData(List<CheckPoint> checkPointsList) {
        checkPoints = checkPointsList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return checkPoints.size();
    }

    @Override
    public Object getItem(int position) {
        return checkPoints.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes whenever drop() moves it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.todo_list_drag_sort_item, null);
            viewHolder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            viewHolder.name = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.title = (TextView) convertView.findViewById(R.id.tv_title);
            convertView.setTag(viewHolder);
        } else {
            viewHolder =(ViewHolder) convertView.getTag();
        }
        final CheckPoint checkPoint = checkPoints.get(position);
        // Recorded before the async lookup starts, so the callback can tell whether this row still
        // belongs to the same user when the result arrives.
        viewHolder.tag = checkPoint.userId;
        viewHolder.title.setText(TextUtils.isEmpty(checkPoint.title) ? "" : checkPoint.title);
        setUserAvatarAndName(checkPoint.userId,viewHolder);

        return convertView;
    }

    private void setUserAvatarAndName( final Guid userId,final ViewHolder viewHolder){
        // query user avatar
        CollaborationHeart.getDirectoryRepository().getUser(userId, new DirectoryRepository.OnUserData(){
            //use service to get the user's portrait and name
            @Override
            public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                // The view may have been recycled for another checkpoint while the lookup ran; in
                // that case the result is ignored.
                if( viewHolder.tag.equals(userId)) {
                    if( !Guid.isNullOrEmpty(user.portraitId)){
                        // Requests the portrait at the small square size (portraitSizeS by
                        // portraitSizeS) as png.
                        String imageURI =
                                CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId,
                                        7,
                                        Constants.portraitSizeS,
                                        Constants.portraitSizeS,
                                        "png"
                                );
                        BOImageLoader.getInstance().DisplayImage(imageURI, viewHolder.avatar);
                    }
                    else
                        viewHolder.avatar.setImageResource(R.drawable.all_default_avatar_no_side);
                    // An empty user name falls back to the new_task_all_assign string.
                    viewHolder.name.setText(TextUtils.isEmpty(user.name) ? mContext.getString(R.string.new_task_all_assign) : user.name);
                }

            }

            @Override
            public void onFailure() {
                // Only logs the failure; the row's avatar and name views are not touched.
                Logger.error(TAG, "Failed to get user from DirectoryRepository");
            }
        });
    }

    /**
     * get split line position
     * @return split line position
     */
    public int getDivPosition(){
        // Equals the item count, so the split line sits after the last checkpoint.
        return checkPoints.size();
    }

    @Override
    public void drop(int from, int to) {
        // The target index applies to the list after removal. For example, with [A,B,C], drop(0,2)
        // removes A to give [B,C], then inserts at 2 to give [B,C,A].
        CheckPoint checkPoint = checkPoints.remove(from);
        checkPoints.add(to,checkPoint);
        notifyDataSetChanged();
    }

    /**
     * Cached child views of one row; tag holds the userId of the checkpoint last bound to it.
     */
    class ViewHolder{
        public Guid tag;
        public TextView title;
        public TextView name;
        public ImageView avatar;
    }

}
