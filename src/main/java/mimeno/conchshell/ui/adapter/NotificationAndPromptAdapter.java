package mimeno.conchshell.ui.adapter;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.conchshell.entity.Breeze;
import mimeno.conchshell.ui.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.time.TimeFormatCenter;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 可删除提示: breeze rows that swipe open on a delete button, which hands the row's breeze to the
 * OnSwipeLayoutListener.
 */
public class NotificationAndPromptAdapter extends BaseSwipeAdapter {
    private Context mContext;
    private List<Breeze> dataList;
    private OnSwipeLayoutListener listener;

    public NotificationAndPromptAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList == null ? null : dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.notification_and_prompt_list_item, null);
        v.setTag(new ViewHolder(v));
        return v;
    }

    @Override
    public void fillValues(final int position, View convertView) {
        final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        final Breeze breeze = dataList.get(position);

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
        viewHolder.nameTxt.setText("");
        viewHolder.nameTxt.setTag(breeze);
        if (Guid.isNullOrEmpty(breeze.getUserId())) {
            viewHolder.nameTxt.setText(R.string.content_empty);
        } else {
            CollaborationHeart.getDirectoryRepository().getUser(breeze.getUserId(), new DirectoryRepository.OnUserData() {
                @Override
                public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                    if (user != null && viewHolder.nameTxt.getTag() == breeze) {
                        viewHolder.nameTxt.setText(user.name);
                    }
                }

                @Override
                public void onFailure() {
                }
            });
        }

        if (breeze.getCreatedTime() == null) {
            viewHolder.timeTxt.setText("");
        } else {
            viewHolder.timeTxt.setText(TimeFormatCenter.timeFormat(TimeFormatCenter.TimeFormatType.News,
                    DateTimeUtility.convertUtcToLocal(breeze.getCreatedTime())));
        }

        if (position == dataList.size() - 1) {
            viewHolder.lineBottomMatchParent.setVisibility(View.VISIBLE);
            viewHolder.lineBottom.setVisibility(View.GONE);
        } else {
            viewHolder.lineBottomMatchParent.setVisibility(View.GONE);
            viewHolder.lineBottom.setVisibility(View.VISIBLE);
        }

        viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAllItems();
                if (listener != null) {
                    listener.onSwipeLayoutClicked(position, breeze);
                }
            }
        });
    }

    public void setDataList(List<Breeze> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    /**
     * Appends the breezes not shown yet; duplicates are found through Breeze.equals (the id).
     */
    public void addDataList(List<Breeze> addDataList) {
        if (addDataList != null && addDataList.size() != 0) {
            if (dataList == null) {
                dataList = addDataList;
            } else {
                List<Breeze> currentList = new ArrayList<Breeze>(dataList);
                currentList.retainAll(addDataList);
                if (currentList.size() > 0) {
                    addDataList.removeAll(currentList);
                }
                dataList.addAll(addDataList);
            }
            notifyDataSetChanged();
        }
    }

    public void removeItemData(Breeze breeze) {
        if (dataList != null) {
            dataList.remove(breeze);
        }
        closeAllItems();
        notifyDataSetChanged();
    }

    public void setReadData(Guid breezeId) {
        if (!Guid.isNullOrEmpty(breezeId) && dataList != null) {
            for (Breeze breeze : dataList) {
                if (breeze != null && breezeId.equals(breeze.getId())) {
                    breeze.setHasRead(true);
                }
            }
            notifyDataSetChanged();
        }
    }

    public void clearData() {
        if (dataList != null) {
            dataList.clear();
        }
        notifyDataSetChanged();
    }

    public void setListener(OnSwipeLayoutListener listener) {
        this.listener = listener;
    }

    private class ViewHolder {
        View deleteView;
        ImageView unreadImg;
        TextView titleTxt;
        TextView nameTxt;
        TextView introductionTxt;
        TextView timeTxt;
        View lineBottomMatchParent;
        View lineBottom;

        private ViewHolder(View rootView) {
            deleteView = rootView.findViewById(R.id.delete);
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
