/*
 * Binds a list of breeze notifications to rows whose layout has no delete action, for use in an
 * Android list view. getView inflates a row only when no recycled view is passed in, and
 * fillValues then writes one breeze into the row's cached ViewHolder. The sender's name loads
 * asynchronously from the directory repository. The row's name view is tagged with its breeze so
 * that a late result can be matched to the row it belongs to. The public mutators change the held
 * list in place and, once a change is made, call notifyDataSetChanged so the list redraws.
 */
package mimeno.conchshell.ui.adapter;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.conchshell.entity.Breeze;
import mimeno.conchshell.ui.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.time.TimeFormatCenter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 不可删除提示
 */

public class NotificationAndPromptCannotDelAdapter extends BaseAdapter {
    private Context mContext;
    private List<Breeze> dataList;
    private OnSwipeLayoutListener listener;

    public NotificationAndPromptCannotDelAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public int getCount() {
        // Reports zero rows until setDataList or addDataList supplies a list.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int position) {
        // Maps position to index position - 1, so position 1 yields the first breeze and position
        // 0 would read index -1; fillValues indexes by position directly.
        return dataList == null ? null : dataList.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public Guid getItemGuid(int position) {
        // Uses the same one-off mapping as getItem, and returns Guid.empty while no list is held.
        return dataList == null ? Guid.empty : dataList.get(position - 1).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates only when nothing is recycled; a reused row keeps the ViewHolder that
        // generateView attached as its tag.
        if (convertView == null) {
            convertView = generateView(position, parent);
        }

        // Always rebinds, because a recycled row still shows the values of the breeze it last
        // displayed.
        fillValues(position, convertView);

        return convertView;
    }

    public void fillValues(final int position, View convertView) {
        // The holder was stored as the tag in generateView, so this cast relies on every row
        // coming from that method.
        final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        final Breeze breeze = dataList.get(position);

        //隐藏未读提示
        if (breeze.isHasRead()) {
            viewHolder.unreadImg.setVisibility(View.GONE);
        } else {
            viewHolder.unreadImg.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(breeze.getTitle())) {
            viewHolder.titleTxt.setText(mContext.getResources().getString(R.string.unknown_title));
        } else {
            viewHolder.titleTxt.setText(breeze.getTitle());
        }
        if (TextUtils.isEmpty(breeze.getDescription())) {
            viewHolder.introductionTxt.setText(R.string.content_empty);
        } else {
            viewHolder.introductionTxt.setText(breeze.getDescription());
        }
        // Clears the name first so a recycled row does not show the previous sender while the
        // lookup runs. The tag marks which breeze the row now shows.
        viewHolder.nameTxt.setText("");
        viewHolder.nameTxt.setTag(breeze);
        if (Guid.isNullOrEmpty(breeze.getUserId())) {
            viewHolder.nameTxt.setText(R.string.content_empty);
        } else {
            // The row may have been recycled for another breeze before the callback arrives.
            CollaborationHeart.getDirectoryRepository().getUser(breeze.getUserId(), new DirectoryRepository.OnUserData() {
                @Override
                public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                    // Reference comparison with the tag: if the row was rebound to another breeze
                    // before this callback, the tag differs and the name is dropped.
                    if (user != null && viewHolder.nameTxt.getTag() == breeze) {
                        viewHolder.nameTxt.setText(user.name);
                    }

                }

                @Override
                public void onFailure() {

                }
            });
        }

        // The stored creation time is converted from UTC to local time before it is formatted in
        // the news style.
        viewHolder.timeTxt.setText(TimeFormatCenter.timeFormat(TimeFormatCenter.TimeFormatType.News, DateTimeUtility.convertUtcToLocal(breeze.getCreatedTime())));


        // Only the last row shows the full-width divider. With 5 breezes, position 4 gets
        // lineBottomMatchParent and positions 0 to 3 get lineBottom.
        if (position == dataList.size() - 1) {
            viewHolder.lineBottomMatchParent.setVisibility(View.VISIBLE);
            viewHolder.lineBottom.setVisibility(View.GONE);
        } else {
            viewHolder.lineBottomMatchParent.setVisibility(View.GONE);
            viewHolder.lineBottom.setVisibility(View.VISIBLE);
        }

    }


    public View generateView(int position, ViewGroup parent) {
        // Passing null as parent means the root's layout parameters from the XML are not applied
        // at inflation.
        View v = LayoutInflater.from(mContext).inflate(R.layout.notification_and_prompt_cannot_del_list_item, null);
        v.setTag(new ViewHolder(v, position));
        return v;
    }

    public List<Breeze> getDataList() {
        return dataList;
    }

    public void setDataList(List<Breeze> dataList) {
        // Keeps the caller's list itself, so later adds, removals and clearData also change that
        // list.
        this.dataList = dataList;
        this.notifyDataSetChanged();
    }

    public void addDataToFirst(Breeze breeze) {
        // Does nothing, and does not notify, when no list has been set yet or the breeze is null.
        if (dataList != null && breeze != null) {
            dataList.add(0, breeze);
            notifyDataSetChanged();
        }
    }

    public void addDataList(List<Breeze> addDataList) {
        if (addDataList != null) {
            if (addDataList.size() != 0) {
                if (dataList == null) {
                    // The first non-empty batch is adopted as the held list without copying.
                    dataList = addDataList;
                } else {
                    // Finds duplicates on a copy so retainAll leaves the held list intact. For
                    // example, held [A, B] and incoming [B, C] give intersection [B], incoming
                    // becomes [C], and the held list becomes [A, B, C]. The incoming list passed
                    // by the caller is modified.
                    List<Breeze> currentList = new ArrayList<>(dataList);
                    currentList.retainAll(addDataList);
                    // 已在列表中的消息直接干掉
                    if (currentList.size() > 0) {
                        addDataList.removeAll(currentList);
                    }
                    dataList.addAll(addDataList);
                }
                notifyDataSetChanged();
            }
        }
    }

    public void removeItemData(Breeze breeze) {
        if (dataList != null) {
            // List.remove uses equals and drops only the first matching entry; notify runs even
            // with no list.
            dataList.remove(breeze);
        }
        notifyDataSetChanged();
    }

    public void removeItemData(Guid breezeId) {
        // An empty id is a no-op, with no redraw.
        if (!breezeId.isEmpty()) {
            if (dataList != null) {
                // Removes every entry with this id, not just the first. Null entries are skipped.
                for (Iterator<Breeze> iterator = dataList.iterator(); iterator.hasNext(); ) {
                    Breeze breeze = iterator.next();
                    if (breeze != null && breeze.getId().equals(breezeId)) {
                        iterator.remove();
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    public void setReadData(Guid breezeId) {
        if (!breezeId.isEmpty()) {
            if (dataList != null) {
                // Marks every breeze with the id as read, and the redraw then hides their unread
                // marker.
                for (Breeze breeze : dataList) {
                    if (breeze.getId().equals(breezeId)) {
                        breeze.setHasRead(true);
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    public void clearData() {
        if (dataList != null) {
            // Clears in place, which also empties the list the caller handed to setDataList.
            dataList.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Looks up each child view once per inflated row so that rebinding avoids repeated
     * findViewById calls.
     */
    private class ViewHolder {
        View deleteView;
        ImageView unreadImg;
        TextView titleTxt;
        TextView nameTxt;
        TextView introductionTxt;
        TextView timeTxt;
        View lineBottomMatchParent;
        View lineBottom;

        private ViewHolder(View rootView, int position) {
            deleteView = (View) rootView.findViewById(R.id.delete);
            unreadImg = (ImageView) rootView.findViewById(R.id.unread);
            titleTxt = (TextView) rootView.findViewById(R.id.title);
            introductionTxt = (TextView) rootView.findViewById(R.id.introduction);
            timeTxt = (TextView) rootView.findViewById(R.id.time);
            nameTxt = (TextView) rootView.findViewById(R.id.name);
            lineBottom = rootView.findViewById(R.id.line_bottom);
            lineBottomMatchParent = rootView.findViewById(R.id.line_bottom_match_parent);
        }
    }


    public interface OnSwipeLayoutListener {
        public void onSwipeLayoutClicked(int position, Breeze breeze);

    }
}
