/*
 * Backs a task's log list: it holds TaskLog entries with older entries at the front and turns each
 * one into a row for a notification line, an unsupported message, an attachment bubble or a text
 * bubble. Every method that changes the list first calls updateData() to recompute each entry's
 * badge flag and then calls notifyDataSetChanged(). Attachment downloads report back through the
 * AttachmentStatusListener callbacks, which find their row through the progress views that getView
 * stores on the Attachment. Send results come back through the OnSendingCompleted callbacks, which
 * change an entry's status and refresh the list. The Activity passed to the constructor is cast to
 * TaskLogActivity in several places, so it must be one.
 */
package mimeno.taskforce.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.common.ActionBarStyle;
import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.MimeUtils;
import android.common.StorageUtility;
import android.common.audio.RecordPlayer;
import android.common.exception.ApplicationException;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.common.log.Logger;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.common.Constants;
import mimeno.taskforce.ui.R;
import mimeno.taskforce.ui.TaskForceApplication;
import mimeno.taskforce.ui.TaskLogActivity;
import mimeno.taskforce.ui.UserBadgeDialog;
import mimeno.taskforce.ui.action.SendBox;

import collaboration.common.emoji.EmojiTextView;
import collaboration.common.felipecsl.gifimageview.library.GifImageView;
import collaboration.common.view.ui.LocationActivity;
import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.attachment.callback.AttachmentStatusListener;
import collaboration.infrastructure.attachment.download.DownloadPool;
import collaboration.infrastructure.attachment.download.DownloadStatus;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentExtension;
import collaboration.infrastructure.attachment.models.AttachmentType;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.ExternalUser.DirectoryExternalUser;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.ExternalUser.GetExternalUserDetailItem;
import collaboration.infrastructure.messagecallback.OnSendingCompleted;
import collaboration.infrastructure.time.TimeFormatCenter;
import collaboration.infrastructure.ui.CognitiveServiceActivity;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.externaluser.ExternalUserDetailDialog;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.util.LinkMovementClickMethod;
import collaboration.infrastructure.ui.util.OfficeUtil;
import collaboration.infrastructure.ui.util.TextSizeFormatUtil;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.ui.view.LocationView;
import collaboration.infrastructure.ui.view.PlayRecordView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.garmedor.taskforce.entity.GeneralTask;
import com.garmedor.taskforce.entity.TaskLog;
import com.garmedor.taskforce.entity.TaskLogSendStatus;
import com.garmedor.taskforce.entity.TaskLogType;
import com.garmedor.taskforce.httpinvokeitems.FetchAttachments;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the AttachmentStatusListener of every attachment it binds, so DownloadPool progress
 * reaches this adapter. It is also the OnSendingCompleted callback that resend hands to SendBox.
 */
public class TaskLogAdapter extends BaseAdapter implements AttachmentStatusListener, OnSendingCompleted {

    public static final int REQUEST_CODE_OPENFILE_FROM_OTHERAPP = 99;
    /**
     * The entries shown, one per row. setData stores the caller's list object itself. addData and
     * addDataListEnd either build a new list or append to this one, so nothing outside should keep
     * a reference to it.
     */
    private ArrayList<TaskLog> _taskLogs = new ArrayList<TaskLog>();

    /**
     * Caches one row's child views so a recycled convertView skips the findViewById calls. userId
     * and portraitId are filled by the asynchronous user lookups in getView, not when the row is
     * inflated.
     */
    static class ViewHolder {
        TextView systemText;
        TextView systemDate;
        EmojiTextView content;
        TextView userName;
        View contentBackground;
        TextView createdDate;
        ImageView userAvatarBg;
        ImageView userAvatar;
        ImageView defaultAttachment;
        View attachmentDetail;
        GifImageView gifAttachment;
        Guid taskId;
        Guid imageAttachmentId;
        TextView fileName;
        TextView fileSize;
        ProgressBar progress;
        TextView progressText;
        ProgressBar statusProgress;
        ImageView isFailedMark;
        PlayRecordView attachmentRecord;
        LocationView locationView;
        Guid userId;
        Guid portraitId;
        int imageWidth;
        int imageHeight;
        ImageView userAvatarTaskBadgeBg;
        ImageView userAvatarTaskBadgeLeftBg;
        ImageView imageViewClock;
    }

    /**
     * Cast to TaskLogActivity for the proximity sensor and the list view, and used to start every
     * dialog and activity opened from a row.
     */
    private Activity _activity;
    private Context _context;
    private Guid _taskId;
    /**
     * Bound to the main looper, so download callbacks can post their view updates onto the UI
     * thread.
     */
    private Handler _handler;
    private LayoutInflater _inflater;
    /**
     * Shared download queue. GIF, image preview and record files are queued here from
     * initAttachmentView, and other files from the download choice in the action dialog.
     */
    private DownloadPool _downloadPool;
    private GeneralTask generalTask;
    /**
     * The single player for voice records. initAttachmentView compares each RECORD row's
     * attachment id with the player's current record to decide whether that row animates.
     */
    private RecordPlayer _player;
    private int _width;

    /**
     * Creator ids that get a badge. While this is null, updateData leaves each entry's hasBadge
     * value as it is.
     */
    private List<Guid> appModuleUserBadgeUserIds;

    /**
     * Takes the inflater from the activity rather than from the context. The list starts empty, so
     * rows appear only after one of the add or set methods is called.
     */
    public TaskLogAdapter(Context context, Guid taskId, GeneralTask generalTask, Activity activity,
                          DownloadPool downloadPool, LinearLayout viewGroup, int width) {
        _context = context;
        _inflater = LayoutInflater.from(activity);
        _taskLogs = new ArrayList<TaskLog>();
        _taskId = taskId;
        this.generalTask = generalTask;
        _activity = activity;
        _downloadPool = downloadPool;
        _handler = new Handler(Looper.getMainLooper());
        _width = width;
        // When a record finishes, the proximity sensor is released and the list is redrawn so the
        // RECORD row re-checks the current record and ends its animation.
        _player = new RecordPlayer(new RecordPlayer.OnRecordPlayCompleted() {
            @Override
            public void playCompleted(RecordPlayer.Record record) {
                ((TaskLogActivity) _activity).unregisterProximitySensor();
                updateData();
                TaskLogAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Appends one entry at the bottom, as the newest row, and refreshes every badge and the list.
     */
    public void addDataEnd(TaskLog taskLog) {
        this._taskLogs.add(taskLog);
        updateData();
        this.notifyDataSetChanged();
    }

    /**
     * Replaces the entry that has the same id, searching from the end of the list, and stops at
     * the first match. Null input or an unknown id changes nothing. Badges are not recomputed and
     * the list is not notified, so the caller must call notifyDataSetChanged itself.
     */
    public void updateData(TaskLog taskLog) {
        if (taskLog != null) {
            for (int index = _taskLogs.size() - 1; index >= 0; index--) {
                TaskLog oldTaskLog = _taskLogs.get(index);
                if (taskLog.id.equals(oldTaskLog.id)) {
                    _taskLogs.set(index, taskLog);
                    break;
                }
            }
        }
    }

    /**
     * Appends a page at the bottom. A null or empty page is ignored, so it causes no refresh.
     */
    public void addDataListEnd(List<TaskLog> taskLogs) {
        if (this._taskLogs != null && taskLogs != null && taskLogs.size() > 0) {
            this._taskLogs.addAll(taskLogs);
            updateData();
            this.notifyDataSetChanged();
        }
    }

    /**
     * Prepends a page of older entries. On an empty list the page simply becomes the list. The
     * second check cannot add the page again: localFirstDate stays 0 in that case, so a first date
     * below 0 would be needed.
     */
    public void addData(ArrayList<TaskLog> taskLogs) {
        // Stays 0 when the list is empty. Otherwise it holds the local oldest time in epoch
        // milliseconds and serves as the cutoff for the filter below.
        long localFirstDate = 0;

        if (this._taskLogs != null && this._taskLogs.size() > 0) {
            // This reads the first, oldest local entry. Only the page's entries older than that
            // are prepended. For example, with a local oldest of 10:00 a page of 09:00 and 10:00
            // gets its 09:00 entry prepended; a page starting at 11:00 is dropped.
            localFirstDate = _taskLogs.get(0).createdDate.getTime();
        } else {
            ArrayList<TaskLog> mergedTaskLogs = new ArrayList<TaskLog>();
            mergedTaskLogs.addAll(taskLogs);
            mergedTaskLogs.addAll(this._taskLogs);

            this._taskLogs = mergedTaskLogs;

            updateData();
            this.notifyDataSetChanged();
        }

        // Only looks at the page's first entry to decide whether anything is older. The page is
        // therefore expected to run oldest first, as the local list does.
        if (taskLogs != null && taskLogs.size() > 0 && taskLogs.get(0).createdDate.getTime() < localFirstDate) {
            ArrayList<TaskLog> mergedTaskLogs = new ArrayList<TaskLog>();
            // The comparison is strict, so a page entry whose time equals the local oldest entry's
            // time is dropped and the boundary entry is not shown twice.
            for (TaskLog taskLog : taskLogs) {
                if (taskLog.createdDate.getTime() < localFirstDate) {
                    mergedTaskLogs.add(taskLog);
                }
            }
            mergedTaskLogs.addAll(this._taskLogs);

            this._taskLogs = mergedTaskLogs;

            updateData();
            this.notifyDataSetChanged();
        }
    }

    /**
     * A null or empty list is ignored, so this cannot clear the adapter. It stores the given list
     * object itself and then refreshes badges and rows.
     */
    public void setData(ArrayList<TaskLog> data) {
        if (data != null && data.size() > 0) {
            this._taskLogs = data;

            updateData();
            this.notifyDataSetChanged();
        }
    }

    /**
     * Storing the ids immediately recomputes hasBadge on every entry and redraws, so badges show
     * up without new data arriving.
     */
    public void setAppModuleUserBadgeUserIds(List<Guid> appModuleUserBadgeUserIds) {
        this.appModuleUserBadgeUserIds = appModuleUserBadgeUserIds;
        //刷新adapter
        updateData();
        this.notifyDataSetChanged();
    }

    /**
     * Sets hasBadge to true exactly when the creator id is in the badge list, using List.contains
     * and therefore Guid.equals. For example, ids [A] with creators A, B, A gives true, false,
     * true.
     */
    public void updateData() {
        if (appModuleUserBadgeUserIds != null) {
            for (int i = 0; i < _taskLogs.size(); i++) {
                TaskLog taskLog = _taskLogs.get(i);
                if (appModuleUserBadgeUserIds.contains(taskLog.creatorUserId))
                    taskLog.hasBadge = true;
                else
                    taskLog.hasBadge = false;
            }
        }
    }

    public int getCount() {
        return _taskLogs.size();
    }

    /**
     * Counts only entries in SENT status, leaving out local entries that are still SENDING or
     * SENDFAILED. For example, five entries with one SENDING and one SENDFAILED give 3.
     */
    public int getServerDataCount() {
        int count = 0;
        if (_taskLogs != null) {
            for (TaskLog taskLog : _taskLogs) {
                if (taskLog.status == TaskLogSendStatus.SENT) {
                    count++;
                }
            }
        }
        return count;
    }

    public TaskLog getItem(int index) {
        return _taskLogs.get(index);
    }

    /**
     * The id is just the position, so the ids of existing rows shift whenever addData prepends
     * older entries.
     */
    public long getItemId(int index) {
        return index;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = _inflater.inflate(R.layout.tasklog_item, null);

            holder.systemText = (TextView) convertView.findViewById(R.id.system_text);
            holder.systemDate = (TextView) convertView.findViewById(R.id.system_date);

            holder.content = (EmojiTextView) convertView.findViewById(R.id.tasklog_item_content);
            holder.userName = (TextView) convertView.findViewById(R.id.tasklog_item_user_name);
            holder.contentBackground = convertView.findViewById(R.id.tasklog_item_content_bg);
            holder.createdDate = (TextView) convertView.findViewById(R.id.created_date);
            holder.userAvatarBg = (ImageView) convertView.findViewById(R.id.user_avatar_bg);
            holder.userAvatar = (ImageView) convertView.findViewById(R.id.user_avatar);

            holder.defaultAttachment = (ImageView) convertView.findViewById(R.id.attachment_type_icon);
            holder.gifAttachment = (GifImageView) convertView.findViewById(R.id.attachment_gif);
            holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
            holder.fileSize = (TextView) convertView.findViewById(R.id.file_size);
            holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
            holder.progressText = (TextView) convertView.findViewById(R.id.progress_text);
            holder.statusProgress = (ProgressBar) convertView.findViewById(R.id.progressBar);
            holder.isFailedMark = (ImageView) convertView.findViewById(R.id.send_failed);
            holder.attachmentDetail = convertView.findViewById(R.id.attachment_detail);
            holder.attachmentRecord = (PlayRecordView) convertView.findViewById(R.id.attachment_record);
            holder.locationView = (LocationView) convertView.findViewById(R.id.attachment_location);
            holder.userAvatarTaskBadgeBg = (ImageView) convertView.findViewById(R.id.user_avatar_task_badge_bg);
            holder.userAvatarTaskBadgeLeftBg = (ImageView) convertView.findViewById(R.id.user_avatar_task_badge_left_bg);
            holder.imageViewClock = (ImageView) convertView.findViewById(R.id.image_view_clock);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Text sizes are applied again on every bind, so a change to the default text size setting
        // also reaches recycled rows, not just newly inflated ones.
        holder.content.setMovementMethod(new LinkMovementClickMethod());
        holder.progress.setMax(100);
        TextSizeFormatUtil.setTitleSize(LoginConfiguration.getDefaultTextSize(_context),  holder.content, holder.fileName, holder.attachmentRecord.textView, holder.locationView.address);
        TextSizeFormatUtil.setContentSize(LoginConfiguration.getDefaultTextSize(_context), holder.fileSize);
        TextSizeFormatUtil.setDetailSize(LoginConfiguration.getDefaultTextSize(_context), holder.userName, holder.createdDate, holder.systemDate, holder.progressText);

        // Captured by each listener created below, so a click acts on the entry bound at the
        // moment of this call, even if the row is later recycled.
        final TaskLog currentLog = _taskLogs.get(position);

        //长按内容弹出选项
        holder.content.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View view) {
                // For unknown types, notifications and unknown attachments, the long press is
                // consumed and nothing appears. For every other entry, copyContentMethod opens the
                // copy and translate menu and also returns true.
                return  (currentLog.type == TaskLogType.UNKNOW || currentLog.type == TaskLogType.NOTIFICATION || (currentLog.attachment != null && currentLog.attachment.type == AttachmentType.UNKNOWN)) ? true : copyContentMethod(view);
            }});
        // WEB_URLS links only web URLs in system text; ALL links URLs, emails, phone numbers and
        // map addresses in user text.
        if (currentLog.type == TaskLogType.SYSTEM){
            holder.content.setAutoLinkMask(Linkify.WEB_URLS);
        }else {
            holder.content.setAutoLinkMask(Linkify.ALL);
        }
        // The two badge overlays follow hasBadge as computed by updateData. Notification rows hide
        // them again further down.
        if (currentLog.hasBadge) {
            holder.userAvatarTaskBadgeBg.setVisibility(View.VISIBLE);
            holder.userAvatarTaskBadgeLeftBg.setVisibility(View.VISIBLE);
        } else {
            holder.userAvatarTaskBadgeBg.setVisibility(View.INVISIBLE);
            holder.userAvatarTaskBadgeLeftBg.setVisibility(View.INVISIBLE);
        }

        // SENDING shows a spinner and SENDFAILED shows a tappable failure mark. SENT and any other
        // status hide both.
        switch (currentLog.status) {
            case SENDING:
                holder.isFailedMark.setVisibility(View.GONE);
                holder.statusProgress.setVisibility(View.VISIBLE);
                break;
            case SENDFAILED:
                holder.statusProgress.setVisibility(View.GONE);
                holder.isFailedMark.setVisibility(View.VISIBLE);
                break;
            case SENT:
            default:
                holder.statusProgress.setVisibility(View.GONE);
                holder.isFailedMark.setVisibility(View.GONE);
                break;

        }

        // The mark carries its entry as a tag, so the shared click logic can read it back.
        // showActionDialog does nothing unless the entry is SENDFAILED.
        holder.isFailedMark.setTag(currentLog);
        holder.isFailedMark.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TaskLog local = (TaskLog) v.getTag();
                showActionDialog(local);
            }
        });

        // Restores the normal bubble layout, because the recycled view may have come from a
        // notification row that hid these views. userName is not made visible here; only the user
        // lookup callbacks show it.
        holder.contentBackground.setVisibility(View.VISIBLE);
        holder.userAvatarBg.setVisibility(View.VISIBLE);
        holder.userAvatar.setVisibility(View.VISIBLE);
        holder.createdDate.setVisibility(View.VISIBLE);
        holder.systemText.setVisibility(View.GONE);
        holder.imageViewClock.setVisibility(View.GONE);
        holder.systemDate.setVisibility(View.GONE);

        // Unknown log types hide every attachment view and show the fixed unsupported message as
        // the content.
        if (currentLog.type == TaskLogType.UNKNOW) {
            holder.gifAttachment.setVisibility(View.GONE);
            holder.attachmentRecord.setVisibility(View.GONE);
            holder.defaultAttachment.setVisibility(View.GONE);
            holder.attachmentDetail.setVisibility(View.GONE);
            holder.locationView.setVisibility(View.GONE);
            holder.content.setText(_context.getString(R.string.unsupport_message_or_attachment_type));
            holder.content.setVisibility(View.VISIBLE);
        } else if (currentLog.type == TaskLogType.NOTIFICATION) {
            holder.gifAttachment.setVisibility(View.GONE);
            holder.attachmentRecord.setVisibility(View.GONE);
            holder.defaultAttachment.setVisibility(View.GONE);
            holder.attachmentDetail.setVisibility(View.GONE);
            holder.locationView.setVisibility(View.GONE);
            holder.content.setVisibility(View.GONE);
            holder.userAvatarTaskBadgeBg.setVisibility(View.GONE);
            holder.userAvatarTaskBadgeLeftBg.setVisibility(View.GONE);
            holder.isFailedMark.setVisibility(View.GONE);
            holder.statusProgress.setVisibility(View.GONE);
            holder.contentBackground.setVisibility(View.GONE);
            holder.userAvatarBg.setVisibility(View.GONE);
            holder.userAvatar.setVisibility(View.GONE);
            holder.userName.setVisibility(View.INVISIBLE);
            holder.createdDate.setVisibility(View.GONE);
            holder.systemText.setVisibility(View.VISIBLE);
            holder.imageViewClock.setVisibility(View.VISIBLE);
            holder.systemDate.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(currentLog.text)) {
                holder.systemText.setText(_context.getString(R.string.unsupport_message_or_attachment_type));
            } else {
                // Malformed metadata JSON is rethrown as ApplicationException straight out of
                // getView. Only Notification.CheckPointId is read, and whether it is present
                // selects the colour and the clock icon below.
                String json = currentLog.getMetadataJson();
                String checkPointId = null;
                if (!TextUtils.isEmpty(json)) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(json);
                    } catch (JSONException e) {
                        throw new ApplicationException("task log transJSONObject error: " + e);
                    }
                    if (jsonObject.has("Notification")) {
                        JSONObject notificationObject = jsonObject.optJSONObject("Notification");
                        if (notificationObject != null && notificationObject.has("CheckPointId")) {
                            checkPointId = notificationObject.optString("CheckPointId");
                        }
                    }
                }
                // Without a checkpoint id, the text is red and the clock uses the log delay icon.
                // With one, the text uses the to_do_list_time_delay colour and the normal delay
                // icon.
                if (TextUtils.isEmpty(checkPointId)) {
                    holder.systemText.setTextColor(Color.RED);
                    holder.imageViewClock.setBackground(_context.getResources().getDrawable(R.drawable.icon_clock_log_delay));
                } else {
                    holder.systemText.setTextColor(_context.getResources().getColor(R.color.to_do_list_time_delay));
                    holder.imageViewClock.setBackground(_context.getResources().getDrawable(R.drawable.icon_clock_normal_delay));
                }
                holder.systemText.setText(currentLog.text);
            }

            // The stored date is converted from UTC to local time before formatting. Without a
            // date the line is blanked, so the recycled text is not left behind.
            if (currentLog.createdDate != null) {
                String createdDateString = TimeFormatCenter.timeFormat(TimeFormatCenter.TimeFormatType.InstantTalkDetail, DateTimeUtility.convertUtcToLocal(currentLog.createdDate));
                holder.systemDate.setText(createdDateString);
            } else {
                holder.systemDate.setText("");
            }

        } else if (!TextUtils.isEmpty(currentLog.attachmentsJson)) {
            if (currentLog.attachment == null) {
                ArrayList<Attachment> attachments = Attachment.deserialize(JsonUtility.parseJsonObject(currentLog.attachmentsJson));
                if (attachments != null && !attachments.isEmpty()) {
                    currentLog.attachment = attachments.get(0);
                }
            }

            // For downloadable types, the row's progress views are stored on the Attachment and
            // this adapter is set as its listener. Download callbacks reach the row through these
            // fields. Since the views are recycled, the callbacks compare the progress bar's tag
            // id before touching them.
            if (currentLog.attachment != null && currentLog.attachment.type != AttachmentType.LOCATION && currentLog.attachment.type != AttachmentType.UNKNOWN) {
                currentLog.attachment.progressBar = holder.progress;
                currentLog.attachment.progressText = holder.progressText;

                // The icon and the detail area carry the bubble background as their tag, so the
                // touch listener on the icon can clear the bubble's selected state.
                holder.defaultAttachment.setTag(holder.contentBackground);
                holder.attachmentDetail.setTag(holder.contentBackground);
                holder.gifAttachment.setTag(currentLog.attachment);

                holder.fileName.setTag(currentLog.attachment);
                holder.fileSize.setTag(currentLog.attachment);
                holder.progressText.setTag(currentLog.attachment);
                holder.progress.setTag(currentLog.attachment);
                holder.progress.setVisibility(View.GONE);

                currentLog.attachment.listener = this;
                initAttachmentStatus(currentLog.attachment, holder.fileName, holder.fileSize, holder.progressText);
            }

            // An entry whose attachment failed to parse or is of an unknown type gets the
            // unsupported message instead of any attachment view.
            if (currentLog.attachment == null || currentLog.attachment.type == AttachmentType.UNKNOWN) {
                holder.gifAttachment.setVisibility(View.GONE);
                holder.attachmentRecord.setVisibility(View.GONE);
                holder.defaultAttachment.setVisibility(View.GONE);
                holder.attachmentDetail.setVisibility(View.GONE);
                holder.locationView.setVisibility(View.GONE);
                holder.content.setText(_context.getString(R.string.unsupport_message_or_attachment_type));
                holder.content.setVisibility(View.VISIBLE);
            } else {
                // Shows a placeholder bitmap first. initAttachmentView may then replace it, resize
                // it or hide it, depending on the attachment type.
                holder.defaultAttachment.setImageBitmap(ImageUtils.readBitMap(_context, R.drawable.default_image));
                initAttachmentView(holder, holder.defaultAttachment, holder.gifAttachment, holder.attachmentRecord, holder.attachmentDetail,
                        holder.progressText, currentLog.attachment);
            }
        } else {
            // Text-only entries hide every attachment view, including the progress bar and its
            // text.
            holder.gifAttachment.setVisibility(View.GONE);
            holder.attachmentRecord.setVisibility(View.GONE);
            holder.defaultAttachment.setVisibility(View.GONE);
            holder.attachmentDetail.setVisibility(View.GONE);
            holder.locationView.setVisibility(View.GONE);

            holder.progress.setVisibility(View.GONE);
            holder.progressText.setVisibility(View.GONE);
        }

        // The name is cleared and the view is tagged with this entry. The asynchronous lookups
        // write only while the tag is still this same object (an identity check), so late replies
        // for a recycled row are dropped.
        holder.userName.setText("");
        holder.userName.setTag(currentLog);

        // Sets the colours by log type: white text on the system background for SYSTEM, an olive
        // text colour on the external user background for EXTERNALUSER, and black on the user
        // background for everything else.
        if (currentLog.type.equals(TaskLogType.SYSTEM)) {
            holder.content.setTextColor(Color.WHITE);
            holder.contentBackground.setBackgroundResource(R.drawable.user_task_item_log_selector);
        } else if (currentLog.type.equals(TaskLogType.EXTERNALUSER)) {
            holder.content.setTextColor(Color.parseColor("#64654E"));
            holder.contentBackground.setBackgroundResource(R.drawable.external_user_task_item_bg_selector);
        } else {
            holder.content.setTextColor(Color.BLACK);
            holder.contentBackground.setBackgroundResource(R.drawable.user_task_item_bg_selector);
        }

        //评论用户头像
        if (DirectoryConfiguration.getUserId(_context).equalsBy8(currentLog.creatorUserId)) {
            holder.userAvatarBg.setImageResource(R.drawable.avatar_bg);
        } else {
            holder.userAvatarBg.setImageResource(R.drawable.avatar_external_user_bg);
        }
        holder.userAvatar.setImageResource(R.drawable.default_avatar);

        // Entries without a creator, and notification rows, skip the name lookup. Only the first
        // of these cases reaches the else branch that hides the name.
        if (!Guid.isNullOrEmpty(currentLog.creatorUserId)) {
            if (currentLog.type != TaskLogType.NOTIFICATION) {

                if (DirectoryConfiguration.getUserId(_context).equalsBy8(currentLog.creatorUserId)) {
                    final ViewHolder finalHolder = holder;
                    // The callback writes into the captured holder only while its name view is
                    // still tagged with this log, so a recycled row keeps its own name and portrait.
                    CollaborationHeart.getDirectoryRepository().getUser(currentLog.creatorUserId, new DirectoryRepository.OnUserData() {
                        @Override
                        public void onSuccess(DirectoryUser directoryUser, boolean fromNetwork) {
                            if (finalHolder.userName.getTag() != currentLog) {
                                return;
                            }

                            finalHolder.userName.setText(directoryUser.name);
                            finalHolder.userName.setVisibility(View.VISIBLE);
                            finalHolder.userAvatar.setTag(directoryUser.portraitId);
                            String portraitUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(directoryUser.portraitId, 7, Constants.portraitSizeS, Constants.portraitSizeS, "png");
                            // The default avatar is used when no portrait URL comes back or the
                            // URL contains the empty Guid's text. Otherwise the image loader
                            // fetches the portrait into the avatar.
                            if (TextUtils.isEmpty(portraitUrl) || portraitUrl.contains(Guid.empty.toString())) {
                                finalHolder.userAvatar.setImageResource(R.drawable.default_avatar);
                            } else {
                                BOImageLoader.getInstance().DisplayImage(portraitUrl, finalHolder.userAvatar);
                            }
                            finalHolder.userId = directoryUser.id;
                            finalHolder.portraitId = directoryUser.portraitId;
                        }

                        @Override
                        public void onFailure() {
                            Logger.error("TaskLogAdapter", "Failed to get user from DirectoryRepository");
                        }
                    });
                } else {
                    // In this branch a non-system entry gets black text on the external user
                    // background, replacing the colours chosen above for its type.
                    if (!currentLog.type.equals(TaskLogType.SYSTEM)) {   //SYSTEM的颜色已在上面设置，这里跳过
                        holder.content.setTextColor(Color.BLACK);
                        holder.contentBackground.setBackgroundResource(R.drawable.external_user_task_item_bg_selector);
                    }

                    // The external user's details come from the directory HTTP engine rather than
                    // the directory repository. The success handler then fills the row the same
                    // way the repository branch does.
                    GetExternalUserDetailItem item = new GetExternalUserDetailItem(DirectoryConfiguration.getUserId(_context), currentLog.creatorUserId, true);
                    final TaskLogAdapter.ViewHolder finalHolder = holder;
                    DirectoryApplication.getDirectoryEngineInstance().invokeAsync(item, 4, true, new HttpEngineCallback() {
                        @Override
                        public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean dataFromCache) {
                            if (finalHolder.userName.getTag() != currentLog) {
                                return;
                            }
                            DirectoryExternalUser user = ((GetExternalUserDetailItem) httpInvokeItem).getOutput().externalUser;
                            finalHolder.userName.setText(user.name);
                            finalHolder.userName.setVisibility(View.VISIBLE);
                            finalHolder.userAvatar.setTag(user.portraitId);
                            String portraitUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7, Constants.portraitSizeS, Constants.portraitSizeS, "png");
                            if (TextUtils.isEmpty(portraitUrl) || portraitUrl.contains(Guid.empty.toString())) {
                                finalHolder.userAvatar.setImageResource(R.drawable.default_avatar);
                            } else {
                                BOImageLoader.getInstance().DisplayImage(portraitUrl, finalHolder.userAvatar);
                            }
                            finalHolder.userId = user.id;
                            finalHolder.portraitId = user.portraitId;
                        }

                        @Override
                        public void handleFailure(HttpInvokeItem httpInvokeItem, boolean dataFromCache) {
                            Logger.error("TaskLogAdapter", "Failed to get user from GetExternalUserDetailItem");
                        }
                    });
                }
            }
        } else {
            // With no creator, the avatar is tagged with Guid.empty, shows the default image, and
            // the name keeps its space but is not shown.
            holder.userAvatar.setTag(Guid.empty);
            holder.userAvatar.setImageResource(R.drawable.default_avatar);
            holder.userName.setVisibility(View.INVISIBLE);
        }

        //点击头像弹出Dialog
        holder.userAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Guid.isNullOrEmpty(currentLog.creatorUserId)) {
                    if (DirectoryConfiguration.getUserId(_activity).equalsBy8(currentLog.creatorUserId)) {
                        boolean isOwner = DirectoryConfiguration.getUserId(_activity).equals(generalTask.getOwnerUserId());
                        Intent intent = new Intent(_activity, UserBadgeDialog.class);
                        intent.putExtra("TaskLogId", generalTask.id);
                        intent.putExtra("UserId", currentLog.creatorUserId);
                        intent.putExtra("IsOwner", isOwner);
                        intent.putExtra("Title", generalTask.subject);
                        _activity.startActivity(intent);
                    } else {
                        startExternalUserDetailDialog(currentLog.creatorUserId);
                    }
                }
            }
        });
        // The long press is always consumed. It only hands a user to the listener when one is set
        // and the creator differs from the signed-in user by plain equals. The user is fetched
        // first, and a failed lookup or a null user sends nothing.
        holder.userAvatar.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (!Guid.isNullOrEmpty(currentLog.creatorUserId)) {
                    if (!DirectoryConfiguration.getUserId(_activity).equals(currentLog.creatorUserId)) {
                        if (receiveUserOnLongClickListener != null) {
                            if (DirectoryConfiguration.getUserId(_activity).equalsBy8(currentLog.creatorUserId)) {
                                CollaborationHeart.getDirectoryRepository().getUser(currentLog.creatorUserId, new DirectoryRepository.OnUserData() {
                                    @Override
                                    public void onSuccess(DirectoryUser directoryUser, boolean fromNetwork) {
                                        if (directoryUser != null) {
                                            receiveUserOnLongClickListener.onReceiveUserOnLongClick(directoryUser);
                                        }
                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                });
                            } else {
                                GetExternalUserDetailItem item = new GetExternalUserDetailItem(DirectoryConfiguration.getUserId(_context), currentLog.creatorUserId, true);
                                DirectoryApplication.getDirectoryEngineInstance().invokeAsync(item, 4, true, new HttpEngineCallback() {
                                    @Override
                                    public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean dataFromCache) {
                                        DirectoryExternalUser user = ((GetExternalUserDetailItem) httpInvokeItem).getOutput().externalUser;
                                        if (user != null) {
                                            receiveUserOnLongClickListener.onReceiveUserOnLongClick(user);
                                        }
                                    }

                                    @Override
                                    public void handleFailure(HttpInvokeItem httpInvokeItem, boolean dataFromCache) {

                                    }
                                });
                            }
                        }
                    }
                }
                return true;
            }
        });

        // A new listener per bind carries this entry. It acts only when the entry has an
        // attachment, so taps on plain text bubbles do nothing.
        holder.contentBackground.setOnClickListener(new OnClickAttachmentListener(currentLog));
        holder.attachmentDetail.setOnClickListener(new OnClickAttachmentListener(currentLog));

        // The record view carries the whole entry and the location view carries only the
        // attachment. The shared listeners below read these tags to find their data.
        holder.attachmentRecord.setTag(currentLog);
        holder.attachmentRecord.setOnClickListener(clickRecord);
        holder.attachmentRecord.setOnLongClickListener(longClickRecord);

        holder.locationView.setTag(currentLog.attachment);
        holder.locationView.setOnClickListener(clickLocationView);

        // Sets the content text for every type except UNKNOW, and skips unknown attachments so
        // their unsupported message stays. An empty text hides the content view.
        if (currentLog.type != TaskLogType.UNKNOW) {
            if (currentLog.attachment != null) {
                if (currentLog.attachment.type != AttachmentType.UNKNOWN) {
                    holder.content.setText(currentLog.text);
                    holder.content.setVisibility(TextUtils.isEmpty(currentLog.text) ? View.GONE : View.VISIBLE);
                }
            } else {
                holder.content.setText(currentLog.text);
                holder.content.setVisibility(TextUtils.isEmpty(currentLog.text) ? View.GONE : View.VISIBLE);
            }
        }

        // The created date is stored in UTC and shown in local time, in the instant talk detail
        // format.
        if (currentLog.createdDate != null) {
            String createdDateString = TimeFormatCenter.timeFormat(TimeFormatCenter.TimeFormatType.InstantTalkDetail, DateTimeUtility.convertUtcToLocal(currentLog.createdDate));
            holder.createdDate.setText(createdDateString);
        }

        // The bubble background carries the text when there is any, and the attachment otherwise.
        // copyContentMethod reads this tag as the text to copy or translate.
        if (TextUtils.isEmpty(currentLog.text)) {
            holder.contentBackground.setTag(currentLog.attachment);
        } else {
            holder.contentBackground.setTag(currentLog.text);
        }

        // The content view points to the bubble background, so a touch gives the whole bubble a
        // pressed look: down selects and up or cancel deselects. Returning false lets clicks and
        // long clicks still fire.
        holder.content.setTag(holder.contentBackground);
        holder.content.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction())
                    ((View) view.getTag()).setSelected(false);
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    ((View) view.getTag()).setSelected(true);
                return false;
            }
        });

        // The attachment icon only clears the selection. Its tag is the bubble background set in
        // the attachment branch above.
        holder.defaultAttachment.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction())
                    ((View) view.getTag()).setSelected(false);
                return false;
            }
        });

        return convertView;
    }

    private void startExternalUserDetailDialog(Guid userId) {
        Intent intentDetail = new Intent(_activity, ExternalUserDetailDialog.class);
        intentDetail.putExtra("UserId", userId);
        _activity.startActivity(intentDetail);
    }

    /**
     * Shared by the failed-send dialog and the attachment action dialog. Each call replaces them,
     * and the item handlers dismiss whichever dialog was created last.
     */
    private Dialog dlg;
    private ListView menus;

    /**
     * Menu positions are fixed: 0 previews the file online, 1 either opens the local file
     * (isOpened) or queues a download to path, and 2 cancels. Every choice dismisses the dialog
     * afterwards.
     */
    private void showIsDownLoadedOrOpenedActionDialog(boolean isOpened, final String path, final String attachmentUrl, final Attachment attachment, final TaskLog taskLog) {
        dlg = new Dialog(_activity);
        LayoutInflater li = (LayoutInflater) _activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.list_dialog, null, false);
        menus = (ListView) view.findViewById(R.id.list_menu);
        if (isOpened) {
            menus.setAdapter(new ArrayAdapter<String>(_activity,
                    android.R.layout.simple_list_item_1, new String[]{
                    _context.getResources().getString(R.string.dialog_menu_live_preview),
                    _context.getResources().getString(R.string.dialog_menu_open_file),
                    _context.getResources().getString(R.string.dialog_menu_cancel)}));
        } else {
            menus.setAdapter(new ArrayAdapter<String>(_activity,
                    android.R.layout.simple_list_item_1, new String[]{
                    _context.getResources().getString(R.string.dialog_menu_live_preview),
                    _context.getResources().getString(R.string.dialog_menu_downloaded_to_the_local),
                    _context.getResources().getString(R.string.dialog_menu_cancel)}));
        }

        menus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int menuIndex, long id) {
                switch (menuIndex) {
                    case 0:
                        OfficeUtil.fileOnlinePreview(_activity, _taskId, taskLog.id, OfficeUtil.IdType.Task, attachment.name);
                        break;
                    case 1:
                        if (isOpened) {
                            OfficeUtil.openAppFile(_activity, path, attachment, true, _taskId, taskLog.id, OfficeUtil.IdType.Task);
                        } else {
                            _downloadPool.addTask(attachment, attachmentUrl, path);
                        }
                        break;
                    case 2:
                        dlg.dismiss();
                        break;
                }
                dlg.dismiss();
            }
        });

        dlg.setContentView(view);
        dlg.setTitle(R.string.action_dialog_title);
        dlg.show();
    }

    /**
     * Builds the dialog only for SENDFAILED entries. Resend sets the status to SENDING before
     * sending, so the redraw shows a spinner. Delete removes the entry from the list and from
     * SendBox's database.
     */
    private void showActionDialog(final TaskLog currentLog) {
        if (currentLog.status.equals(TaskLogSendStatus.SENDFAILED)) {
            dlg = new Dialog(_activity);
            LayoutInflater li = (LayoutInflater) _activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = li.inflate(R.layout.list_dialog, null, false);
            menus = (ListView) view.findViewById(R.id.list_menu);
            menus.setAdapter(new ArrayAdapter<String>(_activity,
                    android.R.layout.simple_list_item_1, new String[]{
                    _context.getResources().getString(R.string.dialog_menu_resend),
                    _context.getResources().getString(R.string.dialog_menu_delete),
                    _context.getResources().getString(R.string.dialog_menu_cancel)
            }));

            menus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, final int menuIndex,
                                        long id) {
                    switch (menuIndex) {
                        case 0:
                            currentLog.status = TaskLogSendStatus.SENDING;
                            resend(currentLog);
                            updateData();
                            notifyDataSetChanged();
                            break;
                        case 1:
                            _taskLogs.remove(currentLog);
                            SendBox.deleteTaskLogFromDb(_activity, currentLog.id);
                            updateData();
                            notifyDataSetChanged();
                            break;
                        case 2:
                            dlg.dismiss();
                            break;
                    }
                    dlg.dismiss();
                }
            });

            dlg.setContentView(view);
            dlg.setTitle(R.string.action_dialog_title);
            dlg.show();
        }
    }

    /**
     * Text entries are sent with an empty local path. Entries with an attachment pass the
     * attachment's local file path. Passing this adapter means the result arrives in
     * onSendSuccessful or onSendFailed.
     */
    private void resend(TaskLog taskLog) {
        String localPath = "";
        if (taskLog.attachment == null) {
            SendBox.sendTaskLog(_activity, _taskId, taskLog, localPath, this);
        } else {
            localPath = AttachmentDirectory.getTaskForceAttachmentPath(_taskId, taskLog.attachment.id.toString());
            SendBox.sendTaskLog(_activity, _taskId, taskLog, localPath, this);
        }
    }

    /**
     * Shows a loading view and asks the server for the task's attachments, filtered by a JSON body
     * {"MimeTypes": [...]} listing every image MIME type and stamped with the current time. A
     * success with code 0 and a non-empty list opens a swipeable pager. Every other outcome,
     * including a missing engine, opens the single image view.
     */
    private void responseToImageClick(TaskLog taskLog, Attachment attachment, String attachmentUrl, String localPath) {
        final HttpEngine taskForceEngine = TaskForceApplication.getTaskForceEngine();
        if (taskForceEngine != null) {
            LoadingView.show(_context, _activity);
            JsonWriter writer = new JsonWriter();
            writer.beginObject();
            writer.name("MimeTypes");
            writer.beginArray();
            List<String> imageTypes = MimeUtils.getImageMimeTypeList();
            for (String keyItem : imageTypes) {
                writer.value(keyItem);
            }
            writer.endArray();
            writer.endObject();
            FetchAttachments getAttachments = new FetchAttachments(_taskId, 0, 999,
                    DateTimeUtility.getDateTimeString(new Date()), writer);
            final Attachment finalAttachment = attachment;
            final String finalAttachmentUrl = attachmentUrl;
            final String finalLocalPath = localPath;
            taskForceEngine.invokeAsync(getAttachments, 3, true, new HttpEngineCallback() {
                public void handleFailure(HttpInvokeItem httpInvokeItem, boolean dataFromCache) {
                    LoadingView.dismiss();
                    showImageDetail(finalAttachment, finalAttachmentUrl, finalLocalPath);
                }

                public void handleSuccess(HttpInvokeItem item, boolean dataFromCache) {
                    LoadingView.dismiss();
                    FetchAttachments.Result result = ((FetchAttachments) item).getOutput();
                    if (result.code == 0) {
                        ArrayList<Attachment> attachments = result.attachments;
                        if (attachments == null || attachments.isEmpty()) {
                            showImageDetail(finalAttachment, finalAttachmentUrl, finalLocalPath);
                        } else {
                            showImagesImagePager(attachments, finalAttachmentUrl);
                        }
                    } else {
                        showImageDetail(finalAttachment, finalAttachmentUrl, finalLocalPath);
                    }
                }
            });
        } else {
            showImageDetail(attachment, attachmentUrl, localPath);
        }
    }

    /**
     * Opens the pager at the tapped image's URL. If that URL is not in the list, it opens at
     * position 0.
     */
    private void showImagesImagePager(ArrayList<Attachment> attachments, String attachmentUrl) {
        ArrayList<String> urlList = getImageUrlsViaAttachments(attachments);
        if (urlList != null) {
            int currentPosition = urlList.indexOf(attachmentUrl);
            if (currentPosition < 0)
                currentPosition = 0;
            Intent intent = CollaborationIntentCenter.createImagePagerIntentViaUrls(_context, urlList, currentPosition);
            _context.startActivity(intent);
        }
    }

    /**
     * Keeps only IMAGE attachments, so GIFs and files are left out, then reverses the order. For
     * example, fetched images A, B, C become C, B, A, so the pager indexes refer to the reversed
     * list.
     */
    private ArrayList<String> getImageUrlsViaAttachments(ArrayList<Attachment> attachments) {
        ArrayList<String> urlList = new ArrayList<String>();
        for (Attachment attachment : attachments) {
            if (attachment.type.equals(AttachmentType.IMAGE)) {
                String url = TaskForceApplication.getAttachmentUrl(_taskId, attachment.id);
                urlList.add(url);
            }
        }
        Collections.reverse(urlList);
        return urlList;
    }

    /**
     * Asks for a preview sized by ImageUtils.getReSize from the attachment's dimensions and the
     * screen size. The full URL, the local path and the size (cast to int) go to the detail
     * screen.
     */
    private void showImageDetail(Attachment attachment, String attachmentUrl, String localPath) {
        int screenWidth = DensityUtils.getScreenWidth(_context);
        int screenHeight = DensityUtils.getScreenHeight(_context);
        int[] imageSize = ImageUtils.getReSize(attachment.width, attachment.height, screenWidth, screenHeight);
        String previewUrl = TaskForceApplication.getPreviewImageUrl(_taskId, attachment.id, imageSize[0], imageSize[1]);
        Intent intent = CollaborationIntentCenter.createImageDetailIntent(_context, previewUrl, attachmentUrl, localPath, (int) attachment.size);
        _context.startActivity(intent);
    }

    /**
     * Opens the map screen with the stored address and coordinates, but only when the attachment
     * id is not empty.
     */
    private View.OnClickListener clickLocationView = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Attachment attachment = (Attachment) view.getTag();

            if (!Guid.isNullOrEmpty(attachment.id)) {
                Intent intent = new Intent(_context, LocationActivity.class);
                intent.putExtra("Address", attachment.address);
                intent.putExtra("Lat", attachment.latitude);
                intent.putExtra("Lon", attachment.longitude);
                intent.putExtra("ActionBarStyle", ActionBarStyle.toInt(ActionBarStyle.iTask));
                _context.startActivity(intent);
            }
        }
    };

    /**
     * Plays the record from its local task attachment path, turns on the proximity sensor, then
     * redraws so the matching RECORD row switches to its playing animation.
     */
    private View.OnClickListener clickRecord = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TaskLog currentTaskLog = (TaskLog) view.getTag();

            if (currentTaskLog != null && currentTaskLog.attachment != null) {
                Attachment attachment = currentTaskLog.attachment;

                String path = AttachmentDirectory.getTaskForceAttachmentPath(_taskId, attachment.id.toString());
                _player.playRecord(new RecordPlayer.Record(attachment.id, path));
                ((TaskLogActivity) _activity).registerProximitySensor();
                updateData();
                TaskLogAdapter.this.notifyDataSetChanged();
            }

        }
    };

    /**
     * Offers one menu item, which sends the record's remote URL to the voice-to-text service
     * screen. The long press is always consumed.
     */
    private View.OnLongClickListener longClickRecord = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            TaskLog currentTaskLog = (TaskLog) view.getTag();

            if (currentTaskLog != null && currentTaskLog.attachment != null) {
                final Attachment attachment = currentTaskLog.attachment;

                ArrayList<String> textList = new ArrayList<String>();
                textList.add(_context.getString(R.string.cognitive_trun_into_text));
                String[] texts = new String[textList.size()];
                texts = textList.toArray(texts);

                final String[] menuTexts = texts;

                final Dialog dlg = new Dialog(_context);
                LayoutInflater li = (LayoutInflater) _context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view2 = li.inflate(R.layout.list_dialog, null, false);
                ListView menus = (ListView) view2.findViewById(R.id.list_menu);

                menus.setTag(menuTexts);
                menus.setAdapter(new ArrayAdapter<String>(_context,
                        android.R.layout.simple_list_item_1, menuTexts));

                menus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, final int menuIndex, long id) {
                        switch (menuIndex) {
                            case 0:
                                Intent intent = new Intent(_activity, CognitiveServiceActivity.class);
                                intent.putExtra("CognitiveServiceType", CognitiveServiceActivity.CognitiveServiceType.VoiceToText);
                                intent.putExtra("VoiceUrl", TaskForceApplication.getAttachmentUrl(_taskId, attachment.id));
                                _activity.startActivity(intent);
                                break;
                        }
                        dlg.dismiss();
                    }
                });
                dlg.setContentView(view2);
                dlg.setTitle(R.string.action_dialog_title);
                dlg.show();
            }

            return true;
        }
    };

    //长按消息 弹出复制
    private boolean copyContentMethod(final View contentView) {

        ArrayList<String> textList = new ArrayList<String>();
        textList.add(_context.getResources().getString(R.string.dialog_menu_copy_text));
        textList.add(_context.getResources().getString(R.string.cognitive_translate));
        String[] texts = new String[textList.size()];
        texts = textList.toArray(texts);

        final String[] menuTexts = texts;

        final Dialog dlg = new Dialog(_context);
        LayoutInflater li = (LayoutInflater) _context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.list_dialog, null, false);
        ListView menus = (ListView) view.findViewById(R.id.list_menu);

        menus.setTag(menuTexts);
        menus.setAdapter(new ArrayAdapter<String>(_context,
                android.R.layout.simple_list_item_1, menuTexts));

        menus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int menuIndex,
                                    long id) {
                switch (menuIndex) {
                    case 0:
                        View releaseView = (View) contentView.getTag();
                        String text = (String) releaseView.getTag();
                        if (!TextUtils.isEmpty(text)) {
                            // Below Honeycomb the older android.text ClipboardManager and its
                            // setText are used. From Honeycomb on, a plain-text ClipData is set as
                            // the primary clip.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                ClipboardManager clipboard = (ClipboardManager) _activity
                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(text);
                            } else {
                                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) _activity
                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("Copied Text", text);
                                clipboard.setPrimaryClip(clip);
                            }
                            Toast.makeText(_activity, R.string.copy_text_succeed, Toast.LENGTH_SHORT).show();
                        }
                        // Clears the pressed look that the touch listener set on ACTION_DOWN,
                        // because the long press and dialog may consume the matching up event.
                        releaseView.setSelected(false);

                        break;
                    case 1:
                        View releaseView2 = (View) contentView.getTag();
                        String text2 = (String) releaseView2.getTag();
                        if (!TextUtils.isEmpty(text2)) {
                            Intent intent = new Intent(_activity, CognitiveServiceActivity.class);
                            intent.putExtra("CognitiveServiceType", CognitiveServiceActivity.CognitiveServiceType.TextTranslate);
                            intent.putExtra("TranslateText", text2);
                            _activity.startActivity(intent);
                        }
                        break;
                }
                dlg.dismiss();
            }
        });
        dlg.setContentView(view);
        dlg.setTitle(R.string.action_dialog_title);
        dlg.show();

        return true;
    }

    /**
     * Per attachment type, this decides which of the record, GIF, icon, progress and detail views
     * show. Whether the file exists locally selects the icon variant and whether a download is
     * queued. The location view is hidden first and shown only for LOCATION.
     */
    private void initAttachmentView(ViewHolder holder, ImageView view, GifImageView gif, PlayRecordView record, View detail, TextView progress, Attachment attachment) {
        holder.locationView.setVisibility(View.GONE);

        String filePath = AttachmentDirectory.getTaskForceAttachmentPath(_taskId, attachment.id.toString());
        File file = new File(filePath);
        boolean exist = file.exists();
        switch (attachment.type) {
            case FILE:
                record.setVisibility(View.GONE);
                gif.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                detail.setVisibility(View.VISIBLE);
                view.setImageResource(AttachmentExtension.getTypeIconResourceId(attachment.mimeType, exist));
                view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                break;
            case VIDEO:
                record.setVisibility(View.GONE);
                gif.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
                progress.setVisibility(View.VISIBLE);
                detail.setVisibility(View.VISIBLE);
                view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                view.setImageResource(AttachmentExtension.getTypeIconResourceId(attachment.mimeType, exist));
                break;
            case GIF:
                record.setVisibility(View.GONE);
                gif.setVisibility(View.VISIBLE);
                view.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                detail.setVisibility(View.GONE);

                // A missing or zero-length GIF is queued for download, and the row is bound again
                // once the download completes. Names ending in .jpg or .png are shown as a still
                // image through the loader after clearing the GIF view. Every other name,
                // including an empty one, is animated from the file's bytes.
                if (!exist || file.length() == 0) {
                    String url = TaskForceApplication.getAttachmentUrl(_taskId, attachment.id);
                    _downloadPool.addTask(attachment, url, filePath);
                } else {
                    if (TextUtils.isEmpty(attachment.name)) {
                        gif.setBytes(StorageUtility.getFileBytes(filePath));
                        gif.startAnimation();
                    } else {
                        String gifUrl = attachment.name.toLowerCase();
                        if (gifUrl.endsWith(".jpg") || gifUrl.endsWith(".png")) {
                            gif.clear();
                            BOImageLoader.getInstance().DisplayLocalFile(filePath, gif);
                        } else {
                            gif.setBytes(StorageUtility.getFileBytes(filePath));
                            gif.startAnimation();
                        }
                    }
                }
                break;
            case IMAGE:
                record.setVisibility(View.GONE);
                gif.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
                view.setImageResource(R.drawable.default_image);
                progress.setVisibility(View.GONE);
                detail.setVisibility(View.GONE);
                // With L standing for Constants.portraitSizeL, a zero width or height becomes an L
                // by L box, and a larger image is scaled so its longer side is L. For example, 2L
                // by L becomes L by L/2, and L by 4L becomes L/4 by L.
                int imageWidth = attachment.width;
                int imageHeight = attachment.height;
                if (imageWidth == 0 || imageHeight == 0) {
                    imageWidth = Constants.portraitSizeL;
                    imageHeight = Constants.portraitSizeL;
                }
                if (imageWidth > Constants.portraitSizeL || imageHeight > Constants.portraitSizeL) {
                    if (imageWidth > imageHeight) {
                        imageHeight = (int) ((Constants.portraitSizeL * 1.0) / (imageWidth) * imageHeight);
                        imageWidth = Constants.portraitSizeL;
                    } else {
                        imageWidth = (int) ((Constants.portraitSizeL * 1.0) / (imageHeight) * imageWidth);
                        imageHeight = Constants.portraitSizeL;
                    }
                }
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                layoutParams.width = imageWidth;
                layoutParams.height = imageHeight;
                view.setLayoutParams(layoutParams);

                // The preview is stored next to the full file with a _preview suffix. It is
                // downloaded at the computed box size only when neither file exists, and it is
                // shown in preference to the full file when both exist.
                String imagePreviewFileName = filePath + "_preview";
                File previewFile = new File(imagePreviewFileName);
                if (!exist && !previewFile.exists()) {
                    String url = TaskForceApplication.getPreviewImageUrl(_taskId, attachment.id, imageWidth, imageHeight);
                    _downloadPool.addTask(attachment, url, imagePreviewFileName);
                } else {
                    String useFilePath = previewFile.exists() ? imagePreviewFileName : filePath;
                    BOImageLoader.getInstance().DisplayLocalFile(useFilePath, view, imageWidth, imageHeight);
                }
                break;
            case AUDIO:
                record.setVisibility(View.GONE);
                gif.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
                progress.setVisibility(View.VISIBLE);
                detail.setVisibility(View.VISIBLE);
                view.setImageResource(AttachmentExtension.getTypeIconResourceId(attachment.mimeType, exist));
                view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                break;
            case RECORD:
                record.setVisibility(View.VISIBLE);
                view.setVisibility(View.GONE);
                gif.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);

                detail.setVisibility(View.VISIBLE);

                // A record not yet on disk is queued for download and keeps its current size. Once
                // it exists, the row animates only when its id matches the player's current
                // record.
                if (!exist) {
                    String url = TaskForceApplication.getAttachmentUrl(_taskId, attachment.id);
                    _downloadPool.addTask(attachment, url, filePath);
                } else {
                    if (_player.getCurrentPlayRecord() != null
                            && attachment.id.equals(_player.getCurrentPlayRecord().getId())) {
                        record.startCustomAnimation(R.drawable.ic_moment_record_animation);
                    } else {
                        record.endCustomAnimation(R.drawable.moment_play_record_2);
                    }

                    // attachment.duration is in seconds, and both the view and
                    // computeRecordViewLength take milliseconds.
                    record.setDuration((long) attachment.duration * 1000L);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) record
                            .getLayoutParams();
                    params.width = computeRecordViewLength((long) attachment.duration * 1000);
                    record.setLayoutParams(params);
                }

                // Record rows keep the detail area visible but hide its name and percent text, so
                // only the size text can remain.
                detail.findViewById(R.id.file_name).setVisibility(View.GONE);
                detail.findViewById(R.id.progress_text).setVisibility(View.GONE);
                break;
            case LOCATION:

                holder.locationView.setVisibility(View.VISIBLE);
                holder.locationView.setAddress(attachment.address);

                record.setVisibility(View.GONE);
                gif.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                detail.setVisibility(View.GONE);
                view.setVisibility(View.GONE);
                break;
            default:
                record.setVisibility(View.GONE);
                gif.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                detail.setVisibility(View.GONE);
                view.setVisibility(View.GONE);
                holder.locationView.setVisibility(View.GONE);
                break;
        }
    }


    /**
     * Records and unknown items are ignored. A local IMAGE whose MIME type is in the image list
     * opens the gallery flow; other local images and GIFs open the single image view; other local
     * files open the dialog as opened. When nothing is local, images go to the gallery flow and
     * everything else to the download dialog.
     */
    class OnClickAttachmentListener implements View.OnClickListener {
        private TaskLog taskLog;

        OnClickAttachmentListener(TaskLog taskLog) {
            this.taskLog = taskLog;
        }

        public void onClick(View v) {
            Attachment attachment;
            if ((attachment = taskLog.attachment) != null) {

                if (attachment.type.equals(AttachmentType.RECORD) ||
                        attachment.type.equals(AttachmentType.UNKNOWN) ||
                        taskLog.type == TaskLogType.UNKNOW) {
                    return;
                }

                String attachmentUrl = TaskForceApplication.getAttachmentUrl(_taskId, attachment.id);
                String taskForceAttachmentPath = AttachmentDirectory.getTaskForceAttachmentPath(_taskId, attachment.id.toString());
                File file = new File(taskForceAttachmentPath);
                boolean exist = file.exists();
                if (exist) {
                    if (attachment.type.equals(AttachmentType.IMAGE)) {
                        List<String> imageTypes = MimeUtils.getImageMimeTypeList();
                        if (imageTypes.contains(attachment.mimeType))
                            responseToImageClick(taskLog, attachment, attachmentUrl, taskForceAttachmentPath);
                        else
                            showImageDetail(attachment, attachmentUrl, taskForceAttachmentPath);
                    } else if (attachment.type.equals(AttachmentType.GIF)) {
                        showImageDetail(attachment, attachmentUrl, taskForceAttachmentPath);
                    } else {
                        showIsDownLoadedOrOpenedActionDialog(true, taskForceAttachmentPath, attachmentUrl, attachment, taskLog);
                    }
                } else {
                    if (attachment.type.equals(AttachmentType.IMAGE))
                        responseToImageClick(taskLog, attachment, attachmentUrl, taskForceAttachmentPath);
                    else
                        showIsDownLoadedOrOpenedActionDialog(false, taskForceAttachmentPath, attachmentUrl, attachment, taskLog);
                }
            }
        }
    }

    /**
     * Compares an id with the id of the Attachment stored as the view's tag. The view's tag must
     * hold an Attachment.
     */
    private boolean matchId(Guid id, View view) {
        return ((Attachment) view.getTag()).id.equals(id);
    }

    /**
     * Derives the download status from the files on disk: DOWNLOADED when the full file exists, or
     * for images when the _preview file exists, and NOTDOWNLOAD otherwise. It then sets the
     * progress visibility and the name and size texts.
     */
    private void initAttachmentStatus(Attachment attachment, TextView fileName, TextView fileSize, TextView progressText) {
        String taskForceAttachmentPath = AttachmentDirectory.getTaskForceAttachmentPath(_taskId, attachment.id.toString());
        File file = new File(taskForceAttachmentPath);
        boolean exist = file.exists();

        boolean existPreviewFile = false;
        if (attachment.type == AttachmentType.IMAGE) {
            String imagePreviewFileName = taskForceAttachmentPath + "_preview";
            File previewFile = new File(imagePreviewFileName);
            existPreviewFile = previewFile.exists();
        }

        if (!exist && !existPreviewFile) {
            if (exist && existPreviewFile) {
                attachment.status = DownloadStatus.DOWNLOADING;
            } else {
                attachment.status = DownloadStatus.NOTDOWNLOAD;
            }
        } else {
            attachment.status = DownloadStatus.DOWNLOADED;
        }

        // Hides the progress bar first, because the recycled bar may still show a previous row's
        // download.
        attachment.progressBar.setVisibility(View.GONE);
        switch (attachment.status) {
            case NOTDOWNLOAD:
                attachment.progressBar.setVisibility(View.GONE);
                progressText.setText("");
                break;
            case DOWNLOADING:
                if (attachment.type == AttachmentType.IMAGE) {
                    attachment.progressBar.setVisibility(View.GONE);
                } else {
                    attachment.progressBar.setVisibility(View.VISIBLE);
                }
                break;
            case DOWNLOADED:
                attachment.progressBar.setVisibility(View.GONE);
                progressText.setText("");
                break;
            default:
                Logger.error("TaskLogAdapter", "Unknown AttachmentStatus " + attachment.status);
                break;
        }

        // Each view is shown only when its tagged attachment has this id. getView tags all three
        // with this attachment just before the call.
        fileName.setVisibility(matchId(attachment.id, fileName) ? View.VISIBLE : View.GONE);
        fileSize.setVisibility(matchId(attachment.id, fileSize) ? View.VISIBLE : View.GONE);
        progressText.setVisibility(matchId(attachment.id, progressText) ? View.VISIBLE : View.GONE);
        fileName.setText(attachment.name);

        // Attachments with a non-zero duration get an empty size text. All others show the
        // formatted byte count.
        if (attachment.duration != 0.0f) {
            fileSize.setText("");
        } else {
            fileSize.setText(computeFileSize(attachment.size));
        }
    }

    /**
     * Sizes up to 1024 bytes are shown in bytes and larger ones in KB or MB with at most two
     * decimals. For example, 1024 gives 1024 B, 1536 gives 1.5 KB and 3145728 gives 3 MB. The
     * digits follow the default locale's DecimalFormat.
     */
    private static String computeFileSize(long size) {
        String s;
        DecimalFormat formatter = new DecimalFormat();
        formatter.setMaximumFractionDigits(2);
        if (size > 1024) {
            float kbSize = size / 1024.0f;
            if (kbSize > 1024) {
                float mbSize = kbSize / 1024;
                s = formatter.format(mbSize) + " MB";
            } else {
                s = formatter.format(kbSize) + " KB";
            }
        } else {
            s = String.valueOf(size) + " B";
        }
        return s;
    }

    @Override
    public void onPublishProgress(final int progress, final Attachment attachment) {
        // Acts only when the bar stored on the attachment is still tagged with this attachment's
        // id, so a bar recycled into another row is left alone. The update is posted to the main
        // thread.
        if (attachment.id.equals(((Attachment) attachment.progressBar.getTag()).id)) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // Images never show a progress bar, since only a preview is fetched. Other
                    // types make the bar and its text visible on the first update and then show
                    // the percent, for example 42 gives 42%.
                    if (attachment.type == AttachmentType.IMAGE) {
                        attachment.progressBar.setVisibility(View.GONE);
                        attachment.progressText.setVisibility(View.GONE);
                    } else {
                        if (attachment.progressBar.getVisibility() != View.VISIBLE) {
                            attachment.progressBar.setVisibility(View.VISIBLE);
                            attachment.progressText.setVisibility(View.VISIBLE);
                        }
                        attachment.progressBar.setProgress(progress);
                        attachment.progressText.setText(String.valueOf(progress) + "%");
                    }
                }
            });
        }
    }

    @Override
    public void completed(final Attachment attachment,
                          final boolean isSucceeded) {
        // Uses the same tag check as onPublishProgress. A failed download changes nothing on
        // screen.
        if (attachment.id.equals(((Attachment) attachment.progressBar.getTag()).id)) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isSucceeded) {
                        attachment.progressText.setVisibility(View.GONE);
                        attachment.progressBar.setVisibility(View.GONE);
                        if (((TaskLogActivity) _activity).getListView() != null) {
                            ((TaskLogActivity) _activity).getListView().getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                            updateData();
                            notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void completed(Attachment attachment, boolean isSucceeded, Date timestamp) {

    }

    @Override
    public void onSendSuccessful(Guid taskId, Date returnedTimestamp, Object attachedData) {

        // attachedData must be the TaskLog that was sent. Marking that object SENT removes its
        // spinner on the next draw, and the returned server timestamp becomes the task's
        // timestamp.
        TaskLog taskLog = (TaskLog) attachedData;
        // update the generalTask timestamp
        this.generalTask.timestamp = returnedTimestamp;

        // Once the server has accepted the entry, it is removed from SendBox's local database.
        SendBox.deleteTaskLogFromDb(_activity, taskLog.id);
        taskLog.status = TaskLogSendStatus.SENT;
        updateData();
        super.notifyDataSetChanged();
    }

    @Override
    public void onSendFailed(Guid taskId, Object attachedData) {
        // Stores the failed status in SendBox's database as well as on the entry, so the failure
        // mark and its resend menu can show for it.
        TaskLog taskLog = (TaskLog) attachedData;
        taskLog.status = TaskLogSendStatus.SENDFAILED;
        SendBox.updateTaskLogStatusInDb(_activity, taskLog.id, taskLog.status);
        updateData();
        super.notifyDataSetChanged();
    }

    @Override
    public void onPreview(Object tag) {
    }

    private int getVolumeValue() {
        AudioManager audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void releaseMedia() {
        stopMedia();
    }

    /**
     * Does nothing unless a record is playing. Otherwise it releases the player, turns off the
     * proximity sensor and redraws so the playing animation stops.
     */
    public void stopMedia() {
        if (_player != null && _player.isPlaying()) {
            _player.release();
            ((TaskLogActivity) _activity).unregisterProximitySensor();
            updateData();
            TaskLogAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * Width grows linearly from an 80 dp base for each whole second, reaching screen width minus
     * 150 dp at 60 seconds. At 3 px per dp on a 1080 px screen: 930 minus 240 minus 150 leaves
     * 540, so 30 s gives 540 / 60 * 30 = 270 plus 240, which is 510 px.
     */
    private int computeRecordViewLength(long duration) {
        int screenWidth = DensityUtils.getScreenWidth(_activity) - DensityUtils.dp2px(50);
        int standardRecordWidth = DensityUtils.dp2px(10 * 8);

        int min = (int) (60 * 1.0);
        int difference = screenWidth - standardRecordWidth - DensityUtils.dp2px(50);
        // duration / 1000 is integer division, so the part below one second is dropped. For
        // example, 2.9 s counts as 2.
        double minDifference = difference * 1.0 / min * (duration / 1000);

        return (int) (minDifference + standardRecordWidth);
    }

    public RecordPlayer getRecordPlayer() {
        return _player;
    }

    public GeneralTask getGeneralTask() {
        return generalTask;
    }

    public void setGeneralTask(GeneralTask generalTask) {
        this.generalTask = generalTask;
    }

    /**
     * While this is null, a long press on another user's avatar is consumed but no lookup runs.
     */
    private ReceiveUserOnLongClickListener receiveUserOnLongClickListener;

    public ReceiveUserOnLongClickListener getReceiveUserOnLongClickListener() {
        return receiveUserOnLongClickListener;
    }

    public void setReceiveUserOnLongClickListener(ReceiveUserOnLongClickListener receiveUserOnLongClickListener) {
        this.receiveUserOnLongClickListener = receiveUserOnLongClickListener;
    }

    /**
     * Receives the user fetched by a long press on another user's avatar, in either lookup path.
     */
    public interface ReceiveUserOnLongClickListener {
        void onReceiveUserOnLongClick(DirectoryUser user);
    }
}
