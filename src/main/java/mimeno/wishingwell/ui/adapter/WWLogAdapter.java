package mimeno.wishingwell.ui.adapter;

import android.app.Activity;
import android.common.Guid;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import mimeno.wishingwell.model.Wish;
import mimeno.wishingwell.model.WishLog;
import mimeno.wishingwell.model.WishLogType;
import mimeno.wishingwell.ui.cells.BaseCell;
import mimeno.wishingwell.ui.cells.ChatFileCell;
import mimeno.wishingwell.ui.cells.ChatGifCell;
import mimeno.wishingwell.ui.cells.ChatImageCell;
import mimeno.wishingwell.ui.cells.ChatLocationCell;
import mimeno.wishingwell.ui.cells.ChatRecordCell;
import mimeno.wishingwell.ui.cells.ChatTextCell;
import mimeno.wishingwell.ui.cells.SystemMessageCell;
import mimeno.wishingwell.ui.cells.UnsupportCell;
import mimeno.wishingwell.ui.utils.MessagesController;

import collaboration.infrastructure.attachment.models.Attachment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A wish's log, oldest entry first: what the service sent and what this device still has to send.
 * Each entry is drawn by the cell of its kind (system line, text, image, animation, voice, file,
 * place); a failed entry's cell offers to send it again.
 */
public class WWLogAdapter extends BaseAdapter implements BaseCell.ChatCellDelegate {

    private static final int TYPE_SYSTEM = 0;
    private static final int TYPE_TEXT = 1;
    private static final int TYPE_IMAGE = 2;
    private static final int TYPE_GIF = 3;
    private static final int TYPE_RECORD = 4;
    private static final int TYPE_FILE = 5;
    private static final int TYPE_LOCATION = 6;
    private static final int TYPE_UNSUPPORTED = 7;

    private final Activity mActivity;
    private final ArrayList<WishLog> wishLogs = new ArrayList<WishLog>();
    private Wish wish;
    private Guid wishId;

    public WWLogAdapter(Activity activity) {
        mActivity = activity;
    }

    public void setWish(Wish wish) {
        this.wish = wish;
    }

    public void setWishId(Guid wishId) {
        this.wishId = wishId;
    }

    /**
     * Shows these entries only.
     */
    public void setData(List<WishLog> logs) {
        wishLogs.clear();
        addLogs(logs);
    }

    /**
     * Adds an older page of entries.
     */
    public void addData(List<WishLog> logs) {
        addLogs(logs);
    }

    /**
     * Adds the entries still waiting in the send box (sending, or failed), unless the list has
     * them already.
     */
    public void addFiledData(List<WishLog> logs) {
        addLogs(logs);
    }

    /**
     * A message this device has just started to send goes last.
     */
    public void appendMessage(WishLog wishLog) {
        if (indexOf(wishLog.getId()) < 0) {
            wishLogs.add(wishLog);
        }
        notifyDataSetChanged();
    }

    /**
     * Puts the entry in the place of the one with the old id (the id a message had while it was
     * being sent).
     */
    public void replaceMessage(Guid oldId, WishLog wishLog) {
        int index = indexOf(oldId);
        if (index >= 0) {
            wishLogs.set(index, wishLog);
        } else if (indexOf(wishLog.getId()) < 0) {
            wishLogs.add(wishLog);
        }
        notifyDataSetChanged();
    }

    private void addLogs(List<WishLog> logs) {
        if (logs != null) {
            for (WishLog log : logs) {
                if (indexOf(log.getId()) < 0) {
                    wishLogs.add(log);
                }
            }
        }
        Collections.sort(wishLogs, new Comparator<WishLog>() {
            @Override
            public int compare(WishLog lhs, WishLog rhs) {
                Date lhsTime = lhs.getCreatedTime();
                Date rhsTime = rhs.getCreatedTime();
                if (lhsTime == null || rhsTime == null) {
                    return lhsTime == rhsTime ? 0 : (lhsTime == null ? 1 : -1);
                }
                return lhsTime.compareTo(rhsTime);
            }
        });
        notifyDataSetChanged();
    }

    private int indexOf(Guid logId) {
        for (int i = 0; i < wishLogs.size(); i++) {
            if (wishLogs.get(i).getId() != null && wishLogs.get(i).getId().equals(logId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return wishLogs.size();
    }

    @Override
    public WishLog getItem(int position) {
        return wishLogs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 8;
    }

    @Override
    public int getItemViewType(int position) {
        WishLog wishLog = getItem(position);
        if (wishLog.getType() == WishLogType.System) {
            return TYPE_SYSTEM;
        }
        if (wishLog.getType() != WishLogType.User) {
            return TYPE_UNSUPPORTED;
        }
        Attachment attachment = WishLog.deserializeAttachment(wishLog);
        if (attachment == null) {
            return TYPE_TEXT;
        }
        switch (attachment.type) {
            case IMAGE:
                return TYPE_IMAGE;
            case GIF:
                return TYPE_GIF;
            case RECORD:
                return TYPE_RECORD;
            case FILE:
                return TYPE_FILE;
            case LOCATION:
                return TYPE_LOCATION;
            default:
                return TYPE_UNSUPPORTED;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseCell cell = (BaseCell) convertView;
        if (cell == null) {
            cell = createCell(getItemViewType(position));
            cell.setChatCellDelegate(this);
        }
        if (cell instanceof ChatImageCell) {
            ((ChatImageCell) cell).setWish(wish);
        } else if (cell instanceof ChatFileCell) {
            ((ChatFileCell) cell).setWish(wish);
        }
        cell.setMessageObject(position, wishId, getItem(position));
        return cell;
    }

    private BaseCell createCell(int type) {
        switch (type) {
            case TYPE_SYSTEM:
                return new SystemMessageCell(mActivity);
            case TYPE_TEXT:
                return new ChatTextCell(mActivity);
            case TYPE_IMAGE:
                return new ChatImageCell(mActivity);
            case TYPE_GIF:
                return new ChatGifCell(mActivity);
            case TYPE_RECORD:
                return new ChatRecordCell(mActivity);
            case TYPE_FILE:
                return new ChatFileCell(mActivity);
            case TYPE_LOCATION:
                return new ChatLocationCell(mActivity);
            default:
                return new UnsupportCell(mActivity);
        }
    }

    @Override
    public void sendFailedPressed(View cell, WishLog wishLog) {
        MessagesController.getInstance().sendRetryMessage(mActivity, wishLog);
    }
}
