/*
 * Binds a talk's messages to list rows with three layouts: system or recalled lines, sent bubbles
 * and received bubbles. Each bind loads the sender's name and avatar from the directory and reads
 * the first attachment out of the message's JSON. It then shows the matching attachment view and
 * queues a DownloadPool task when the local file is missing. Because the adapter is the pool's
 * AttachmentStatusListener, progress and completion come back here to update bound views and
 * scroll the host list. setData must run before attachment rows are bound, since every attachment
 * path and URL is built from _talkId.
 */
package mimeno.app.talktime.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.common.ActionBarStyle;
import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.MimeUtils;
import android.common.StorageUtility;
import android.common.SystemUtility;
import android.common.audio.RecordPlayer;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.common.log.Logger;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.app.R;
import mimeno.app.talktime.MessageHistoryListActivity;
import mimeno.app.talktime.MessageListActivity;
import mimeno.app.talktime.TalkTimeApplication;
import mimeno.app.talktime.action.MyURLSpan;
import mimeno.app.talktime.widget.XCRoundRectImageView;
import mimeno.common.Constants;

import collaboration.common.emoji.Emoji;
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
import collaboration.infrastructure.directory.DirectoryRepository.OnUserData;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.messagecallback.OnSendingCompleted;
import collaboration.infrastructure.time.TimeFormatCenter;
import collaboration.infrastructure.time.TimeFormatCenter.TimeFormatType;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.UserDetailActivity;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.util.LinkMovementClickMethod;
import collaboration.infrastructure.ui.util.OfficeUtil;
import collaboration.infrastructure.ui.util.TextSizeFormatUtil;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.ui.view.LocationView;
import collaboration.infrastructure.ui.view.PlayRecordView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.garmedor.talktime.database.MessageDB;
import com.garmedor.talktime.entity.MessageEntity;
import com.garmedor.talktime.entity.MessageRecallStatus;
import com.garmedor.talktime.entity.MessageSendStatus;
import com.garmedor.talktime.entity.MessageType;
import com.garmedor.talktime.invokeitems.talk.FetchAttachments;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row views are reused through ViewHolder tags, so callbacks that finish after a row was rebound
 * compare holder._currentMessage with the message they started for before writing. Click handlers
 * get their message from view tags set during each bind.
 */
public class MessageHistoryAdapter extends BaseAdapter implements
        AttachmentStatusListener {
    private LayoutInflater inflater;
    private Context _context;
    private Activity _activity;
    /**
     * setData stores the caller's list itself rather than a copy. addData and the delete action
     * then change that same list in place.
     */
    private ArrayList<MessageEntity> messageList;
    /**
     * One player serves every row. Rows decide between the playing and idle record animation by
     * comparing their message id with getCurrentPlayRecord().
     */
    private RecordPlayer _player;
    /**
     * Attachments queued from getView carry this adapter as listener, so their progress and
     * results arrive in onPublishProgress and completed.
     */
    private DownloadPool _downloadPool;
    /**
     * Kept in a field so the item-click handler created inside the long-click listener can dismiss
     * the dialog after acting.
     */
    private Dialog dialog;
    private int _position;
    /**
     * Null until setData runs. Attachment URLs, local paths and the FetchAttachments request all
     * take it.
     */
    private Guid _talkId;
    /**
     * Used for the asynchronous sender lookups in getView; card lookups go through
     * CollaborationHeart directly.
     */
    private DirectoryRepository _dir = CollaborationHeart.getDirectoryRepository();

    /**
     * Evaluates to 1210.
     */
    public static final int REQUEST_CODE_OPENFILE_FROM_OTHERAPP = 1000 + 210;

    /**
     * The context inflates rows, reads resources and starts activities. The activity feeds the
     * download pool, runOnUiThread and the casts to the host list activities.
     */
    public MessageHistoryAdapter(Activity activity, Context context) {
        this._context = context;
        this.inflater = LayoutInflater.from(context);
        this._activity = activity;
        messageList = new ArrayList<MessageEntity>();
        _downloadPool = new DownloadPool(_activity, 128);
        // Finishing playback triggers a full rebind, so initAttachmentView sees no current record
        // and switches the row back to its idle animation.
        this._player = new RecordPlayer(new RecordPlayer.OnRecordPlayCompleted() {

            @Override
            public void playCompleted(RecordPlayer.Record record) {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Sorting happens in place using a MessageEntity instance as the Comparator, so the caller's
     * list is reordered too.
     */
    public void setData(ArrayList<MessageEntity> messages, Guid talkId) {
        this.messageList = messages;
        this._talkId = talkId;
        Collections.sort(messageList, new MessageEntity());
        notifyDataSetChanged();
    }

    /**
     * The message is appended unsorted and stays last until the next setData sorts the list again.
     */
    public void addData(MessageEntity message) {
        this.messageList.add(message);
        notifyDataSetChanged();
    }

    public int getCount() {
        return messageList.size();
    }

    public MessageEntity getItem(int position) {
        return messageList.get(position);
    }

    /**
     * The id is just the position, so it does not follow a message when the list is reordered or
     * an item is removed.
     */
    public long getItemId(int position) {
        return position;
    }

    /*
     * ViewType: 0-system message 1-sent message 2-received message
     */
    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns (0, 1 and 2), because ListView only hands
        // back a convertView of the same type, and the holder casts below depend on that.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Recalled messages fall into type 0 even when they are ordinary chat messages, so they
        // reuse the one-line system layout and its systemText.
        MessageEntity message = getItem(position);
        if ((message.Type != MessageType.System)
                && (message.RecallStatus != MessageRecallStatus.Recall))
            return message.CreatorUserId.equals(TalkTimeApplication.getUserId(_context)) ?
            // Sent
                    1 :
                    // Received
                    2;
        else
            return 0;
    }

    /**
     * Builds or reuses a holder for the row's view type, resets visibility and listeners left over
     * from the previous message, then fills the row from the message. Work that needs the
     * directory or the network finishes later in callbacks.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The most recently bound position is stored, not necessarily the clicked or completed
        // row. initAttachmentView uses it for card backgrounds.
        _position=position;
        // ListView passes back only a convertView created for this same type, so the tag cast
        // below always yields a holder whose fields match this layout.
        int type = getItemViewType(position);
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // The system layout fills only systemText and fileIcon (plus time below). Every other
            // holder field stays null, which is why type 0 rows never reach the bubble code
            // further down.
            if (type == 0) {
                convertView = inflater.inflate(R.layout.message_item, null);
                holder.systemText = (TextView) convertView.findViewById(R.id.system_text);
                holder.fileIcon = (ImageView) convertView.findViewById(R.id.attachment_type_icon);
            } else if (type == 1) {
                // Sent rows have no recordView or recordUnreadTag. Those two stay null here, hence
                // the null checks in setAttachmentViewHidden, initAttachmentView and completed.
                convertView = inflater
                        .inflate(R.layout.send_message_item, null);
                holder.avatar = (BitmapMemoryImageView) convertView
                        .findViewById(R.id.sent_avatar);
                holder.text = (EmojiTextView) convertView.findViewById(R.id.sent_text);
                holder.image = (BitmapMemoryImageView) convertView
                        .findViewById(R.id.sent_image);
                holder.gif = (GifImageView) convertView.findViewById(R.id.sent_gif);
                holder.cover = (ImageView) convertView
                        .findViewById(R.id.sent_image_cover);
                holder.record = (PlayRecordView) convertView
                        .findViewById(R.id.sent_record);
                holder.duration = (TextView) convertView
                        .findViewById(R.id.sent_duration);
                holder.status = (ImageView) convertView
                        .findViewById(R.id.send_status);
                holder.loading = convertView
                        .findViewById(R.id.send_loading);
                holder.group = convertView.findViewById(R.id.sent_group);
                holder.location = (LocationView) convertView
                        .findViewById(R.id.sent_location);
                holder.fileRootView = (RelativeLayout) convertView.findViewById(R.id.send_file);
                holder.fileIcon = (ImageView) convertView.findViewById(R.id.attachment_type_icon);
                holder.fileNameTv = (TextView) convertView.findViewById(R.id.file_name);
                holder.fileSizeTv = (TextView) convertView.findViewById(R.id.file_size);
                holder.fileProgressTv = (TextView) convertView.findViewById(R.id.progress_text);
                holder.fileProgressBar = (ProgressBar) convertView.findViewById(R.id.progress);
                holder.tvNickName = (TextView) convertView.findViewById(R.id.tv_nick_name);
                holder.skypeRootView = (RelativeLayout) convertView.findViewById(R.id.send_skype);
                holder.skypeIcon = (ImageView) convertView.findViewById(R.id.skype_icon);
                holder.skypePrompt = (TextView) convertView.findViewById(R.id.skype_prompt);
                holder.cardRootView = (RelativeLayout) convertView.findViewById(R.id.send_card);
                holder.cardAvatar = (XCRoundRectImageView) convertView.findViewById(R.id.card_avatar);
                holder.cardName = (TextView) convertView.findViewById(R.id.card_name);
                holder.cardNum = (TextView) convertView.findViewById(R.id.card_num);
                holder.cardPhone = (ImageView) convertView.findViewById(R.id.card_phone);
            } else if (type == 2) {
                // Only the received layout fills recordView and recordUnreadTag.
                convertView = inflater.inflate(R.layout.receive_message_item,
                        null);
                holder.avatar = (BitmapMemoryImageView) convertView
                        .findViewById(R.id.received_avatar);
                holder.text = (EmojiTextView) convertView.findViewById(R.id.received_text);
                holder.image = (BitmapMemoryImageView) convertView
                        .findViewById(R.id.received_image);
                holder.gif = (GifImageView) convertView.findViewById(R.id.received_gif);
                holder.cover = (ImageView) convertView
                        .findViewById(R.id.received_image_cover);
                holder.record = (PlayRecordView) convertView
                        .findViewById(R.id.received_record);
                holder.recordView = (RelativeLayout) convertView.findViewById(R.id.recordRl);
                holder.recordUnreadTag = (ImageView) convertView.findViewById(R.id.unread_tag);
                holder.duration = (TextView) convertView
                        .findViewById(R.id.received_duration);
                holder.status = (ImageView) convertView
                        .findViewById(R.id.received_status);
                holder.loading = convertView
                        .findViewById(R.id.received_loading);
                holder.group = convertView.findViewById(R.id.received_group);
                holder.location = (LocationView) convertView
                        .findViewById(R.id.received_location);
                holder.fileRootView = (RelativeLayout) convertView.findViewById(R.id.received_file);
                holder.fileIcon = (ImageView) convertView.findViewById(R.id.attachment_type_icon);
                holder.fileNameTv = (TextView) convertView.findViewById(R.id.file_name);
                holder.fileSizeTv = (TextView) convertView.findViewById(R.id.file_size);
                holder.fileProgressTv = (TextView) convertView.findViewById(R.id.progress_text);
                holder.fileProgressBar = (ProgressBar) convertView.findViewById(R.id.progress);
                holder.tvNickName = (TextView) convertView.findViewById(R.id.tv_nick_name);
                holder.skypeRootView = (RelativeLayout) convertView.findViewById(R.id.received_skype);
                holder.skypeIcon = (ImageView) convertView.findViewById(R.id.skype_icon);
                holder.skypePrompt = (TextView) convertView.findViewById(R.id.skype_prompt);
                holder.cardRootView = (RelativeLayout) convertView.findViewById(R.id.received_card);
                holder.cardAvatar = (XCRoundRectImageView) convertView.findViewById(R.id.card_avatar);
                holder.cardName = (TextView) convertView.findViewById(R.id.card_name);
                holder.cardNum = (TextView) convertView.findViewById(R.id.card_num);
                holder.cardPhone = (ImageView) convertView.findViewById(R.id.card_phone);
            }
            // All three layouts contain the time view, so it is looked up once after the branch.
            holder.time = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }
        // Only the bubble layouts have text, so system rows skip this. A new movement method is
        // set on every bind so the rebuilt link spans below respond to touches.
        if(holder.text != null){
            holder.text.setMovementMethod(new LinkMovementClickMethod());
        }

        // Sizes are applied again on each bind so recycled rows follow the current default text
        // size setting.
        TextSizeFormatUtil.setDetailSize(LoginConfiguration.getDefaultTextSize(_context),holder.time);
        if (type == 0) {
            TextSizeFormatUtil.setTitleSize(LoginConfiguration.getDefaultTextSize(_context),holder.systemText);
        } else if (type == 1) {
            TextSizeFormatUtil.setTitleSize(LoginConfiguration.getDefaultTextSize(_context),holder.text,holder.fileNameTv,holder.tvNickName,holder.record.textView,holder.location.address);
            TextSizeFormatUtil.setContentSize(LoginConfiguration.getDefaultTextSize(_context),holder.fileSizeTv);
            TextSizeFormatUtil.setDetailSize(LoginConfiguration.getDefaultTextSize(_context),holder.duration, holder.fileProgressTv);
        } else if (type == 2) {
            TextSizeFormatUtil.setTitleSize(LoginConfiguration.getDefaultTextSize(_context), holder.text, holder.fileNameTv, holder.tvNickName, holder.record.textView, holder.location.address);
            TextSizeFormatUtil.setContentSize(LoginConfiguration.getDefaultTextSize(_context), holder.fileSizeTv);
            TextSizeFormatUtil.setDetailSize(LoginConfiguration.getDefaultTextSize(_context), holder.duration, holder.fileProgressTv);
        }

        // The background is reset because the GIF, IMAGE and CARD cases replace it. Without this a
        // recycled row would keep a transparent or card background.
        if(type==1){
            holder.group.setBackgroundResource(R.drawable.sent_view_bg);
        }else if(type==2){
            holder.group.setBackgroundResource(R.drawable.received_view_bg);
        }

        final MessageEntity message = getItem(position);

        // Identity of this object is what the asynchronous callbacks compare against to detect
        // that the holder was rebound.
        holder._currentMessage = message;
        holder.time.setText(TimeFormatCenter.timeFormat(
                TimeFormatType.InstantTalkDetail, message.CreatedDate));
        holder.time.setVisibility(View.GONE);
        // The time header appears on the first row and wherever the gap to the previous message is
        // over 5 × 60 × 1000 = 300,000 ms. A gap of 299,000 ms hides it, 301,000 ms shows it, and
        // exactly 300,000 ms hides it because the test is strict.
        if (position > 0) {
            long intervalTime = message.CreatedDate.getTime()
                    - getItem(position - 1).CreatedDate.getTime();

            if (intervalTime > 5 * 60 * 1000) {
                holder.time.setVisibility(View.VISIBLE);
            }
        } else {
            holder.time.setVisibility(View.VISIBLE);
        }
        if (message.Type.equals(MessageType.System)) {
            holder.systemText.setText(Emoji.getSpanned(message.Text));
        } else if (message.RecallStatus.equals(MessageRecallStatus.Recall)) {
            // The sender is compared with DirectoryConfiguration.getUserId here, while
            // getItemViewType uses TalkTimeApplication.getUserId. Your own recall gets a fixed
            // string; anyone else's needs a name lookup.
            if (message.CreatorUserId.equals(DirectoryConfiguration
                    .getUserId(_context)))
                holder.systemText.setText(R.string.message_recall_me);
            else {
                final ViewHolder currentHolder = holder;
                _dir.getUser(message.CreatorUserId, new DirectoryRepository.OnUserData() {
                    @Override
                    public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                        // Skip the write if this holder has since been rebound to another message.
                        if (currentHolder._currentMessage == message) {
                            currentHolder.systemText
                                    .setText(_activity.getString(R.string.message_recall_other, user.name));
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (currentHolder._currentMessage == message)
                            currentHolder.systemText
                                    .setText(R.string.message_recall_no_user);
                        Logger.error("MessageAdapter", "Failed to get user from DirectoryRepository:" + message.CreatorUserId.toString());
                    }
                });
            }
        } else {
            try {
                // Send state comes from MessageDB on every bind. SendFailed shows the status icon,
                // Sending shows the spinner, and any other value, null included, hides both.
                MessageSendStatus status = MessageDB.getMessageSendStatus(
                        _context, message.Id);
                if (MessageSendStatus.SendFailed.equals(status)) {
                    holder.status.setVisibility(View.VISIBLE);
                    holder.loading.setVisibility(View.GONE);
                } else if (MessageSendStatus.Sending.equals(status)) {
                    holder.status.setVisibility(View.GONE);
                    holder.loading.setVisibility(View.VISIBLE);
                } else {
                    holder.status.setVisibility(View.GONE);
                    holder.loading.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The group view carries the message for both the long-click menu and clickGroup's
            // record playback.
            holder.group.setTag(message);
            holder.group.setOnLongClickListener(resend);
            holder.avatar.setOnClickListener(new OnClickListener() {// callback
                        // for
                        // avatar
                        @Override
                        public void onClick(View view) {
                            _context.startActivity(
                                    CollaborationIntentCenter.createUserDetailIntent(
                                    _context,message.CreatorUserId));
                        }
                    });
            // The nickname line is shown only on received rows, and only when nickname display is
            // enabled for this talk.
            if (getItemViewType(position) == 2 && DirectoryConfiguration.isShowGroupMemberNickName(_activity, _talkId)) {
                holder.tvNickName.setVisibility(View.VISIBLE);
            } else {
                holder.tvNickName.setVisibility(View.GONE);
            }
            // The default picture goes in first so a recycled row never shows the previous
            // sender's face while the lookup runs.
            holder.avatar.setImageResource(R.drawable.default_avatar);
            final ViewHolder currentHolder = holder;
            // On success the callback writes the avatar, portrait id and nickname only if the
            // holder still shows this message. On failure it only logs, leaving the default
            // avatar.
            _dir.getUser(message.CreatorUserId, new OnUserData() {

                @Override
                public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                    if (currentHolder._currentMessage == message) {
                        String avatarUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7, Constants.portraitSizeS, Constants.portraitSizeS, "png");
                        BOImageLoader.getInstance().DisplayImage(avatarUrl, currentHolder.avatar);
                        currentHolder.portraitId = user.portraitId;
                        currentHolder.tvNickName.setText(user.name);
                    }
                }

                @Override
                public void onFailure() {
                    Logger.error("MessageAdapter", "Failed to get user from DirectoryRepository:" + message.CreatorUserId.toString());
                }
            });

            // A message of type UnKnown gets the unsupported-type string. Otherwise non-empty text
            // is set and its link spans are rebuilt. Empty text is handled later, depending on
            // attachments.
            if (message.Type == MessageType.UnKnown) {
                holder.text.setText(_context
                        .getString(R.string.unsupport_message_or_attachment_type));
            } else if(!TextUtils.isEmpty(message.Text)){
                holder.text.setText(message.Text);
                CharSequence cs = holder.text.getText();
                // Link spans exist only when the view produced a Spannable. Each URLSpan is
                // replaced by a MyURLSpan over the same start and end, so taps go through
                // MyURLSpan. clearSpans empties the copy, so only the rebuilt link spans carry
                // over.
                if (cs instanceof Spannable) {
                    Spannable sb = (Spannable) cs;
                    URLSpan[] spans = sb.getSpans(0, cs.length(), URLSpan.class);
                    SpannableStringBuilder ss = new SpannableStringBuilder(sb);
                    ss.clearSpans();

                    for (URLSpan span : spans) {
                        MyURLSpan myURLSpan = new MyURLSpan(span.getURL(),_context);
                        ss.setSpan(myURLSpan, sb.getSpanStart(span), sb.getSpanEnd(span),
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                    holder.text.setText(ss);
                }
            }
            // Resets the file icon a recycled row may still show before this message's attachment
            // is examined.
            holder.fileIcon.setImageBitmap(ImageUtils.readBitMap(_context, R.drawable.default_image));

            // Every attachment view is hidden first so only the one matching this message becomes
            // visible.
            setAttachmentViewHidden(holder, type);
            try {
                if (!TextUtils.isEmpty(message.AttachmentsJson)) {
                    ArrayList<Attachment> attachments = Attachment
                            .deserialize(new JSONObject(message.AttachmentsJson));

                    if (attachments != null && attachments.size() > 0) {
                        // Only the first attachment is displayed. isEndType stores the view type
                        // (1 sent, 2 received) so record animations pick the right side. MessageId
                        // lets completed find the row again. message.attachment caches the result
                        // for didImageClicked and responseToFileView.
                        final Attachment attachment = attachments.get(0);
                        attachment.isEndType = getItemViewType(position);
                        attachment.listener = this;
                        message.attachment = attachment;
                        attachment.MessageId = message.Id;
                        // Attachments with a null or empty id get no attachment view and none of
                        // the listeners below.
                        if (!Guid.isNullOrEmpty(attachment.id)) {

                            if (attachment.type == AttachmentType.UNKNOWN) {
                                holder.text
                                        .setText(_context
                                                .getString(R.string.unsupport_message_or_attachment_type));
                            } else {
                                initAttachmentView(holder, holder.image,
                                        holder.gif, holder.record, attachment,
                                        holder.duration, holder.location, type);
                            }

                            // Listeners are set on every bind because a recycled view may still
                            // hold the previous message's listeners.
                            holder.image
                                    .setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            didImageClicked(message);
                                        }

                                    });
                            // Passes the stored address and coordinates as the Address, Lat and
                            // Lon extras, plus the ActionBarStyle extra.
                            holder.location
                                    .setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            if (!Guid
                                                    .isNullOrEmpty(attachment.id)) {
                                                Intent intent = new Intent(_context,
                                                        LocationActivity.class);
                                                intent.putExtra("Address",
                                                        attachment.address);
                                                intent.putExtra("Lat",
                                                        attachment.latitude);
                                                intent.putExtra("Lon",
                                                        attachment.longitude);
                                                intent.putExtra("ActionBarStyle", ActionBarStyle.toInt(ActionBarStyle.iChat));
                                                _context.startActivity(intent);
                                            }
                                        }

                                    });
                            // BusinessCard is parsed as a Guid only when the card is clicked, and
                            // that user's detail screen opens.
                            holder.cardRootView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(_context,
                                            UserDetailActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("UserId", Guid.parse(attachment.BusinessCard));
                                    intent.putExtras(bundle);
                                    _context.startActivity(intent);
                                }
                            });

                            // These tags are what the resend long-click listener reads back as the
                            // message.
                            holder.gif.setTag(message);
                            holder.image.setTag(message);
                            holder.loading.setTag(message);

                            holder.gif.setOnLongClickListener(resend);
                            holder.image.setOnLongClickListener(resend);
                            holder.loading.setOnLongClickListener(resend);
                        }
                    } else if (TextUtils.isEmpty(message.Text)) {
                        holder.text
                                .setText(_context
                                        .getString(R.string.unsupport_message_or_attachment_type));
                    }
                } else if (TextUtils.isEmpty(message.Text)) {
                    holder.text
                            .setText(_context
                                    .getString(R.string.unsupport_message_or_attachment_type));
                }
            } catch (JSONException e) {
                Logger.error("MessageAdapter", "Parse json failed", e);
            }
            // These listeners are set on every bubble row, whatever its attachment type.
            holder.group.setOnClickListener(clickGroup);

            holder.record.setTag(message);
            holder.record.setOnClickListener(clickRecord);
            holder.record.setOnLongClickListener(resend);

            holder.fileRootView.setTag(message);
            holder.fileRootView.setOnClickListener(responseToFileView);
            holder.fileRootView.setOnLongClickListener(resend);

            holder.skypeRootView.setOnClickListener(skypeClickGroup);
            holder.skypeRootView.setOnLongClickListener(resend);
            holder.skypeRootView.setTag(message);

        }
        return convertView;
    }

    /**
     * Handle logic when user click image attachment
     */
    private void didImageClicked(MessageEntity messageEntity) {
        // Reads the attachment cached on the message during getView. Mime types in MimeUtils'
        // image list go to the gallery fetch; anything else opens the single-item detail view.
        Attachment attachment = messageEntity.attachment;
        if (!Guid.isNullOrEmpty(attachment.id)) {
            String attachmentUrl = TalkTimeApplication.getAttachmentUrl(
                    _talkId, attachment.id);
            String path = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId,
                    attachment.id.toString());
                List<String> imageTypes = MimeUtils.getImageMimeTypeList();
                if (imageTypes.contains(attachment.mimeType)) {
                    responseToImageClick(messageEntity, attachment,
                            attachmentUrl, path);
                } else {
                    showImageDetail(messageEntity, attachment);
                }
        }
    }

    private void responseToImageClick(final MessageEntity messageEntity,
                                      final Attachment attachment, final String attachmentUrl,
                                      final String path) {
        // Without an engine, or on any failure, non-zero result code or empty result, this falls
        // back to showImageDetail for the one clicked attachment.
        HttpEngine httpEngine = TalkTimeApplication.getTalkTimeEngine();
        if (httpEngine != null) {

            // The loading view is dismissed in both callbacks, so every completed request removes
            // it.
            LoadingView.show(_context, _activity);

            // Builds the filter body {"MimeTypes": [each image mime type]} so the server returns
            // only image attachments of the talk.
            JsonWriter jsonWriter = new JsonWriter();
            jsonWriter.beginObject();
            jsonWriter.name("MimeTypes");
            jsonWriter.beginArray();
            List<String> imageTypes = MimeUtils.getImageMimeTypeList();
            for (String keyItem : imageTypes) {
                jsonWriter.value(keyItem);
            }
            jsonWriter.endArray();
            jsonWriter.endObject();

            // Passes the talk, the values 0 and 999, the current time as a string, and the mime
            // filter.
            FetchAttachments getAttachments = new FetchAttachments(_talkId, 0,
                    999, DateTimeUtility.getDateTimeString(new Date()),
                    jsonWriter);
            httpEngine.invokeAsync(getAttachments, 3, true,
                    new HttpEngineCallback() {

                        @Override
                        public void handleFailure(HttpInvokeItem item,
                                                  boolean isFromCache) {
                            LoadingView.dismiss();
                            showImageDetail(messageEntity, attachment);
                        }

                        @Override
                        public void handleSuccess(HttpInvokeItem item,
                                                  boolean isFromCache) {
                            LoadingView.dismiss();
                            FetchAttachments.Result result = ((FetchAttachments) item)
                                    .getOutput();
                            if (result.code == 0) {
                                ArrayList<Attachment> attachments = result.attachments;
                                if (attachments != null && !attachments.isEmpty()) {
                                    showImagesImagePager(attachments,
                                            attachmentUrl);
                                } else {
                                    showImageDetail(messageEntity, attachment);
                                }
                            } else {
                                showImageDetail(messageEntity, attachment);
                            }
                        }

                    });
        } else {
            showImageDetail(messageEntity, attachment);
        }
    }

    /**
     * Opens the pager on the clicked image when its URL is found in the list, otherwise on the
     * first page. Example: for the list [C, B, A], clicking A opens page 2, and an unmatched URL
     * opens page 0.
     */
    private void showImagesImagePager(ArrayList<Attachment> attachments, String attachmentUrl) {
        ArrayList<String> urlList = getImageUrlsViaAttachments(attachments);
        if(urlList!=null){
            int currentPosition = urlList.indexOf(attachmentUrl);
            currentPosition = currentPosition < 0 ? 0 : currentPosition;
            Intent intent = CollaborationIntentCenter.createImagePagerIntentViaUrls(_context, urlList, currentPosition);
            _context.startActivity(intent);
        }
    }

    /**
     * Keeps only IMAGE entries, so GIFs drop out, and builds each URL with the same function as
     * the clicked one so indexOf can match them.
     */
    private ArrayList<String> getImageUrlsViaAttachments(ArrayList<Attachment> attachments) {
        ArrayList<String> urlList = new ArrayList<String>();
        for (Attachment attachment : attachments) {
            if (attachment.type.equals(AttachmentType.IMAGE)) {
                String url = TalkTimeApplication.getAttachmentUrl(_talkId,
                        attachment.id);
                urlList.add(url);
            }
        }
        // reverse the array
        Collections.reverse(urlList);
        return urlList;
    }

    /**
     * FILE attachments open in an external viewer when the file is on disk and are otherwise
     * queued for download. Every other type opens the image detail screen.
     */
    private void showImageDetail(final MessageEntity messageEntity,
                                 final Attachment attachment) {

        String filePath = AttachmentDirectory.getTalkTimeAttachmentPath(
                _talkId, attachment.id.toString());
        File attachmentFile = new File(filePath);
        if (attachment.type == AttachmentType.FILE) {
            try {
                if (attachmentFile.exists()) {
                    File tempFolder = new File(CollaborationHeart.getUserStorage().getInternalTempPath());
                    if (!tempFolder.exists()) {
                        tempFolder.mkdirs();
                    }
                    // Only the last path segment of the attachment name is used. The
                    // canonical-path test then requires the copy to sit directly inside the temp
                    // folder. A name of ".." keeps ".." as its segment, resolves to the folder's
                    // parent and is rejected.
                    File tempFile = new File(tempFolder, new File(attachment.name).getName());
                    if (!tempFile.getCanonicalPath().startsWith(
                            tempFolder.getCanonicalPath() + File.separator)) {
                        throw new SecurityException("Invalid attachment name");
                    }
                    StorageUtility.copyFile(new File(filePath), tempFile);
                    Intent intent = new Intent(
                            Intent.ACTION_VIEW);
                    // The copy is shared as a FileProvider content URI with read permission
                    // granted, so the receiving app can open it without file-path access.
                    Uri uri = FileProvider.getUriForFile(_context,"mimeno.app.fileprovider",tempFile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri,
                            attachment.mimeType);

                    _context.startActivity(intent);
                } else {
                    // The file is not opened after downloading; the user has to click again once
                    // it arrives.
                    _downloadPool.addTask(attachment, TalkTimeApplication
                            .getAttachmentUrl(_talkId, attachment.id),
                            filePath);
                }
            } catch (Exception ex) {
                Toast.makeText(_context,
                        R.string.no_app_for_this_file_type,
                        Toast.LENGTH_SHORT).show();
            }

        } else {
            // ImageUtils.getReSize fits the stored size to the screen, and that size is requested
            // for the preview URL.
            int[] imageSize = ImageUtils.getReSize(attachment.width,
                    attachment.height,
                    DensityUtils.getScreenWidth(_context),
                    DensityUtils.getScreenHeight(_context));
            String url = TalkTimeApplication.getAttachmentUrl(_talkId, attachment.id);
            String previewUrl = TalkTimeApplication.getPreviewImageUrl(_talkId, attachment.id, imageSize[0], imageSize[1]);
            // Requires the host activity to be a MessageListActivity, otherwise the cast throws.
            // Request code 119 is passed as it stands.
            Intent intent = CollaborationIntentCenter.createImageDetailIntent(_context,previewUrl,url,filePath, (int) attachment.size,true,messageEntity);
            ((MessageListActivity) _activity).startActivityForResult(intent, 119);
        }
    }

    /**
     * index is 1-based over the option texts. For ["Forward", "Copy"], index 2 picks "Copy", and
     * index 3 fails the length test and does nothing. The option is chosen by comparing its text
     * with localized strings, so the dialog must show exactly those resource strings.
     */
    private void setAction(int index, String[] listTexts, MessageEntity message) {
        if (listTexts.length >= index) {
            String text = listTexts[index - 1];
            if (text.equals(_context.getResources().getString(R.string.delete))) {
                // Removes the message from the in-memory list only; nothing in this method touches
                // MessageDB.
                messageList.remove(message);
                notifyDataSetChanged();
            } else if(text.equals(_context.getResources().getString(R.string.resend))) {
                resendMessage(message);
            } else if(text.equals(_context.getResources().getString(R.string.copy_text))) {
                String messageText = message.Text;
                if(!TextUtils.isEmpty(messageText)){
                    // Below Honeycomb only the older text ClipboardManager exists, so the service
                    // is cast to that type there and to the content ClipboardManager with a
                    // ClipData otherwise.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) _context.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(messageText);
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) _context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Copied Text", messageText);
                        clipboard.setPrimaryClip(clip);
                    }
                    Toast.makeText(_context, R.string.text_is_copied, Toast.LENGTH_LONG).show();
                }
            } else if(text.equals(_context.getResources().getString(R.string.forward))){
                ((MessageHistoryListActivity)_activity).startForwardMessagePickFriend(message);
            }
        }
    }

    private void resendMessage(MessageEntity message) {
    }

    /**
     * Builds the option list from the message. Messages with attachment JSON other than empty or
     * "{}" offer only Forward; plain text messages offer Forward and Copy.
     */
    OnLongClickListener resend = new OnLongClickListener() {

        @Override
        public boolean onLongClick(final View v) {
            boolean canShow = false;
            final MessageEntity message = (MessageEntity) v.getTag();
            ArrayList<String> textList = new ArrayList<String>();
            if(!TextUtils.isEmpty(message.AttachmentsJson)&&!"{}".equals(message.AttachmentsJson)){
                textList.add(_context.getResources().getString(R.string.forward));
            }else{
                textList.add(_context.getResources().getString(R.string.forward));
                textList.add(_context.getResources().getString(R.string.copy_text));
            }

            final String[] texts = new String[textList.size()];
            final String[] items = textList.toArray(texts);

            // The dialog opens only when canShow is true. Its item handler expects the list view's
            // tag to hold the option texts.
            if(canShow){
                dialog = DialogUtility.showNewDialog(_context, items, new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        final String[] listTexts = (String[]) parent.getTag();
                        // Menu positions 0 to 3 map to 1-based option indexes 1 to 4.
                        switch (position) {
                            case 0:
                                setAction(1, listTexts, message);
                                break;
                            case 1:
                                setAction(2, listTexts, message);
                                break;
                            case 2:
                                setAction(3, listTexts, message);
                                break;
                            case 3:
                                setAction(4, listTexts, message);
                                break;
                            default:
                                break;
                        }
                        dialog.dismiss();
                    }
                });
            }


            // Returning true consumes the long press, so a click listener on the same view does
            // not also fire.
            return true;
        }
    };

    /**
     * Parses the first attachment fresh from the message JSON rather than reading
     * message.attachment, and returns null when there is none or parsing fails.
     */
    private Attachment firstAttachment(MessageEntity messageEntity) {
        Attachment attachment = null;
        // Empty, "{}" and "[]" JSON are skipped before parsing. A parsed object with no
        // attachments leaves attachment null.
        if (!TextUtils.isEmpty(messageEntity.AttachmentsJson)
                && !messageEntity.AttachmentsJson.equals("{}")
                && !messageEntity.AttachmentsJson.equals("[]")) {
            try {
                ArrayList<Attachment> attachments = Attachment.deserialize(
                        new JSONObject(messageEntity.AttachmentsJson));
                if (attachments != null && !attachments.isEmpty()) {
                    attachment = attachments.get(0);
                }
            } catch (JSONException e) {
                Logger.error("MessageAdapter", "Parse attachment failed", e);
            }
        }
        return attachment;
    }

    /**
     * Plays the message's record when its first attachment is a RECORD. Any other attachment is
     * ignored.
     */
    private OnClickListener clickRecord = new OnClickListener() {

        @Override
        public void onClick(View view) {
            MessageEntity messageEntity = (MessageEntity) view.getTag();
            Attachment attachment = firstAttachment(messageEntity);

            if (attachment != null
                    && attachment.type.equals(AttachmentType.RECORD)) {
                playRecord(attachment, messageEntity.Id);
            }

        }
    };

    /**
     * Same record playback for taps on the whole bubble, whose tag was set to the message in
     * getView.
     */
    private OnClickListener clickGroup = new OnClickListener() {

        @Override
        public void onClick(View view) {
            MessageEntity messageEntity = (MessageEntity) view.getTag();
            Attachment attachment = firstAttachment(messageEntity);

            if (attachment != null
                    && AttachmentType.RECORD.equals(attachment.type)) {
                playRecord(attachment, messageEntity.Id);
            }

        }
    };
    private OnClickListener skypeClickGroup = new OnClickListener() {

        @Override
        public void onClick(View view) {
        }
    };
    /**
     * After a send succeeds or fails, one more message than currently shown is reloaded from
     * MessageDB and passed to setData, which sorts it. onPreview appends the outgoing message at
     * once through addData.
     */
    private OnSendingCompleted sentCallback = new OnSendingCompleted() {

        @Override
        public void onSendSuccessful(Guid talkId, Date timestamp, Object message) {
            MessageEntity entity = (MessageEntity) message;
            try {
                ArrayList<MessageEntity> messages = MessageDB.getMessages(_activity, _talkId, getCount() + 1);
                setData(messages, _talkId);
            } catch (Exception e) {
                Logger.error("MessageAdapter", "Get message from db failed", e);
            }
        }

        @Override
        public void onSendFailed(Guid talkId, Object message) {
            MessageEntity entity = (MessageEntity) message;
            try {
                ArrayList<MessageEntity> messages = MessageDB.getMessages(_context, _talkId, getCount() + 1);
                setData(messages, _talkId);
            } catch (Exception e) {
                Logger.error("MessageAdapter", "Get message from db failed", e);
            }
        }

        @Override
        public void onPreview(Object messageEntity) {
            MessageEntity message = (MessageEntity) messageEntity;
            addData(message);
        }
    };
    /**
     * Created with no looper argument, so it binds to the thread that builds the adapter. Progress
     * updates posted to it run there.
     */
    private Handler _handler = new Handler();

    /**
     * The pool may report progress from another thread, so the bar is updated on the handler. It
     * is touched only while its tag is an attachment with the same id, because a recycled bar may
     * now belong to a different row.
     */
    @Override
    public void onPublishProgress(final int progress, final Attachment attachment) {
        if (attachment.progressBar != null) {
            Attachment tag = (Attachment) attachment.progressBar.getTag();
            if (tag != null) {
                if (attachment.id.equals(tag.id)) {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (attachment.progressBar.getVisibility() != View.VISIBLE) {
                                attachment.progressBar.setVisibility(View.VISIBLE);
                            }
                            attachment.progressBar.setProgress(progress);
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs on the UI thread and reacts only to successful downloads. Failures leave the views
     * unchanged.
     */
    @Override
    public void completed(final Attachment attachment, final boolean isSucceeded) {
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                if (isSucceeded) {
                    if (attachment.progressBar != null) {
                        Attachment tag = (Attachment) attachment.progressBar
                                .getTag();
                        if (tag != null) {
                            // The bar is hidden only if it is still bound to this attachment.
                            if (attachment.id.equals(tag.id)) {
                                attachment.progressBar.setVisibility(View.GONE);
                            }
                        }
                    }
                    if (attachment.type == AttachmentType.RECORD) {
                        if (attachment.viewHolder != null) {

                            // The holder saved in initAttachmentView for RECORD attachments; it
                            // may be displaying another message by now.
                            ViewHolder holder = (ViewHolder) attachment.viewHolder;
                            if (holder.recordView != null) {
                                holder.recordView.setVisibility(View.VISIBLE);
                            }
                            if (holder.recordUnreadTag != null){
                                holder.recordUnreadTag.setVisibility(View.INVISIBLE);
                            }
                            // Whole seconds only: a duration of 12.7 shows as 12".
                            holder.duration.setText((int) attachment.duration
                                    + "\"");
                            holder.record.imageView
                                    .setVisibility(View.VISIBLE);
                            holder.record.progressBar
                                    .setVisibility(View.GONE);
                            // 1 means a sent row, which chooses the sent animation drawables.
                            int type = attachment.isEndType;
                            if (_player.getCurrentPlayRecord() != null && attachment.MessageId
                                    .equals(_player.getCurrentPlayRecord().getId())) {
                                holder.record.startPlay(type == 1, R.drawable.ic_send_record_animation,
                                        R.drawable.ic_receive_record_animation);
                            } else {
                                holder.record.stopPlay(type == 1, R.drawable.sent_record_animation2,
                                        R.drawable.received_record_animation2);
                            }
                        }
                    }
                    // The rebind lets initAttachmentView find the new file and show it in place of
                    // the download state.
                    notifyDataSetChanged();
                    // After a download this casts to MessageHistoryListActivity and scrolls to the
                    // row of the message that owns the downloaded attachment.
                    int completedPosition = findMessagePosition(attachment.MessageId);
                    if (completedPosition >= 0 && ((MessageHistoryListActivity) _activity).getListView() != null) {
                        ((MessageHistoryListActivity) _activity).getListView().
                                getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                        ((MessageHistoryListActivity) _activity).getListView().setSelection(completedPosition);
                    }
                }

            }
        });
    }

    @Override
    public void completed(Attachment attachment, boolean isSucceeded, Date uploadDate) {
    }

    /**
     * Linear scan that returns the first row whose Id equals messageId, or -1 for null or no
     * match.
     */
    private int findMessagePosition(Guid messageId) {
        if (messageId == null) {
            return -1;
        }
        for (int i = 0; i < messageList.size(); i++) {
            if (messageId.equals(messageList.get(i).Id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fields a layout lacks stay null: system rows fill only systemText, fileIcon and time, and
     * recordView and recordUnreadTag exist only in received rows. _currentMessage is the guard for
     * asynchronous writes.
     */
    class ViewHolder {

        BitmapMemoryImageView avatar;
        EmojiTextView text;
        BitmapMemoryImageView image;
        GifImageView gif;
        ImageView cover;
        PlayRecordView record;
        RelativeLayout recordView;
        ImageView recordUnreadTag;
        TextView duration;
        ImageView status;
        View loading;
        TextView time, systemText;
        View group;
        MessageEntity _currentMessage;
        Guid portraitId;
        LocationView location;
        RelativeLayout fileRootView;
        ImageView fileIcon;
        TextView fileSizeTv;
        TextView fileNameTv;
        TextView fileProgressTv;
        ProgressBar fileProgressBar;
        TextView tvNickName;
        RelativeLayout skypeRootView;
        ImageView skypeIcon;
        TextView skypePrompt;
        RelativeLayout cardRootView;
        XCRoundRectImageView cardAvatar;
        TextView cardName;
        TextView cardNum;
        ImageView cardPhone;
    }

    /**
     * Returns every attachment view to hidden, restores the row's bubble background and clears the
     * duration, so a recycled row shows nothing from its previous message. The recordView check
     * covers sent rows, which lack it.
     */
    private void setAttachmentViewHidden(ViewHolder holder, int type) {
        if(type==1){
            holder.group.setBackgroundResource(R.drawable.sent_view_bg);
        }else if(type==2){
            holder.group.setBackgroundResource(R.drawable.received_view_bg);
        }
        holder.cover.setVisibility(View.GONE);
        holder.gif.setVisibility(View.GONE);
        holder.image.setVisibility(View.GONE);
        holder.record.setVisibility(View.GONE);
        holder.location.setVisibility(View.GONE);
        holder.fileRootView.setVisibility(View.GONE);
        holder.skypeRootView.setVisibility(View.GONE);
        if (holder.recordView != null) {
            holder.recordView.setVisibility(View.GONE);
        }
        holder.cardRootView.setVisibility(View.GONE);
        holder.duration.setText("");
    }

    /**
     * Shows the view for the attachment's type from the local file, or queues a download whose
     * completion rebinds the row. Clearing the text first means attachment rows show no message
     * text unless a case sets it.
     */
    private void initAttachmentView(final ViewHolder holder,
                                    ImageView attachmentTypeImage, GifImageView gifView,
                                    PlayRecordView recordView, final Attachment attachment,
                                    TextView duration, LocationView locationView, int type) {
        holder.text.setText("");
        String filePath = AttachmentDirectory.getTalkTimeAttachmentPath(
                _talkId, attachment.id.toString());
        File attachmentFile = new File(filePath);
        boolean exists = attachmentFile.exists();
        switch (attachment.type) {
            case GIF:
                gifView.setVisibility(View.VISIBLE);
                holder.group.setBackgroundColor(Color.TRANSPARENT);

                // The cover overlay is skipped only for mime types starting with
                // "image/collaboration.gif".
                if (!attachment.mimeType.startsWith("image/collaboration.gif")) {
                    holder.cover.setVisibility(View.VISIBLE);
                }
                // Empty files count as missing, so a zero-length leftover is downloaded again.
                if (exists && attachmentFile.length() != 0) {
                    if (!TextUtils.isEmpty(attachment.name)) {
                        String lowCaseName = attachment.name.toLowerCase();
                        // Files named .jpg or .png are drawn as still images through the image
                        // loader after clearing the GIF view. Others are fed to the GIF view as
                        // animation bytes.
                        if (lowCaseName.endsWith(".jpg")
                                || lowCaseName.endsWith(".png")) {
                            gifView.clear();
                            BOImageLoader.getInstance().DisplayLocalFile(filePath, gifView);
                        } else {
                            gifView.setBytes(StorageUtility.getFileBytes(filePath));
                            gifView.startAnimation();
                        }
                    } else {
                        gifView.setBytes(StorageUtility.getFileBytes(filePath));
                        gifView.startAnimation();
                    }
                    // The cover takes the GIF view's own layout params object so it overlays the
                    // same area.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.gif.getLayoutParams();
                    holder.cover.setLayoutParams(layoutParams);
                } else {
                    _downloadPool.addTask(attachment, TalkTimeApplication.getAttachmentUrl(_talkId, attachment.id), filePath);
                }
                break;
            case IMAGE:
                attachmentTypeImage.setVisibility(View.VISIBLE);
                attachmentTypeImage.
                        setImageResource(R.drawable.img_attachment_defaultimage);
                holder.group.setBackgroundColor(Color.TRANSPARENT);
                holder.cover.setVisibility(View.VISIBLE);
                int width = attachment.width;
                int height = attachment.height;

                // A missing size falls back to an L × L square, where L is
                // Constants.portraitSizeL. A larger side is scaled to L keeping the ratio: a 3L ×
                // L image becomes L × L/3, and an L × 2L image becomes L/2 × L.
                if (width == 0 || height == 0) {
                    width = Constants.portraitSizeL;
                    height = Constants.portraitSizeL;
                }

                if (width > Constants.portraitSizeL || height > Constants.portraitSizeL) {
                    if (width > height) {
                        height = (int) ((Constants.portraitSizeL * 1.0 / width) * height);
                        width = Constants.portraitSizeL;
                    } else {
                        width = (int) ((Constants.portraitSizeL * 1.0 / height) * width);
                        height = Constants.portraitSizeL;
                    }
                }

                // The image and its cover share this one params object, so both get the computed
                // size.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) attachmentTypeImage.getLayoutParams();

                layoutParams.width = width;
                layoutParams.height = height;
                holder.cover.setLayoutParams(layoutParams);
                attachmentTypeImage.setLayoutParams(layoutParams);


                // A local preview, if present, is preferred over the full file. When neither
                // exists only a preview at the computed size is downloaded, into the _preview
                // path, not the full file.
                String imagePreviewPath = filePath + "_preview";
                File imagePreviewFile = new File(imagePreviewPath);
                if (exists || imagePreviewFile.exists()) {
                    String loadFilePath = imagePreviewFile.exists() ? imagePreviewPath : filePath;
                    BOImageLoader.getInstance().DisplayLocalFile(loadFilePath, attachmentTypeImage, width, height);
                } else {
                    String imageUrl = TalkTimeApplication.getPreviewImageUrl(_talkId, attachment.id, width, height);
                    _downloadPool.addTask(attachment, imageUrl, imagePreviewPath);
                }
                break;

            case RECORD:
                // Saved so completed can update this row's record views after the download.
                attachment.viewHolder = holder;
                recordView.setVisibility(View.VISIBLE);
                recordView.setTag(attachment.id);
                // Width grows with the record's duration; see computeRecordViewLength.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(computeRecordViewLength((int) attachment.duration), RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                recordView.setLayoutParams(params);
                // Missing or empty file: hide the play icon and record area, show the spinner and
                // queue the download.
                if (!exists || attachmentFile.length() == 0) {
                    duration.setText("");
                    if (recordView.imageView != null){
                        recordView.imageView.setVisibility(View.GONE);
                    }
                    if (recordView.progressBar != null){
                        recordView.progressBar.setVisibility(View.VISIBLE);
                    }
                    if (holder.recordView != null){
                        holder.recordView.setVisibility(View.GONE);
                    }
                    _downloadPool.addTask(
                            attachment,
                            TalkTimeApplication.getAttachmentUrl(_talkId,
                                    attachment.id), filePath);

                } else {
                    if (recordView.imageView != null){
                        recordView.imageView.setVisibility(View.VISIBLE);
                    }
                    if (recordView.progressBar != null){
                        recordView.progressBar.setVisibility(View.GONE);
                    }

                    if (holder.recordView != null){
                        holder.recordView.setVisibility(View.VISIBLE);
                        holder.recordUnreadTag.setVisibility(View.INVISIBLE);
                    }
                    duration.setText((int) attachment.duration + "\"");
                    // Rows whose message is the one now playing show the running animation; all
                    // others show the idle frame.
                    if (_player.getCurrentPlayRecord() != null && attachment.MessageId
                            .equals(_player.getCurrentPlayRecord().getId())) {
                        holder.record.startPlay(attachment.isEndType == 1, R.drawable.ic_send_record_animation,
                                R.drawable.ic_receive_record_animation);
                    } else {
                        holder.record.stopPlay(attachment.isEndType == 1, R.drawable.sent_record_animation2,
                                R.drawable.received_record_animation2);
                    }
                }
                if (!exists || attachmentFile.length() == 0) {
                    _downloadPool.addTask(
                            attachment,
                            TalkTimeApplication.getAttachmentUrl(_talkId,
                                    attachment.id), filePath);
                }
                break;
            case LOCATION:
                locationView.setVisibility(View.VISIBLE);
                locationView.setAddress(attachment.address);
                break;
            case AUDIO:
            case VIDEO:
            case FILE:
                holder.fileRootView.setVisibility(View.VISIBLE);
                // The bar's tag and the attachment's references let onPublishProgress and
                // completed match progress to this row.
                holder.fileProgressBar.setTag(attachment);
                attachment.progressBar = holder.fileProgressBar;
                attachment.progressText = holder.fileProgressTv;
                setFileStatus(attachment, exists, holder);
                break;
            case SKYPE:
                holder.skypeRootView.setVisibility(View.VISIBLE);
                // Type 1 (sent) rows get the green icon, received rows the white one. The prompt
                // string depends on the attachment kind.
                if (type == 1) {
                    holder.skypeIcon.setBackgroundResource(R.drawable.skype_icon_green);
                } else {
                    holder.skypeIcon.setBackgroundResource(R.drawable.skype_icon_white);
                }
                holder.skypePrompt.setText(_context.getString(R.string.skype_attchment_type_prompt));
                break;
            case SKYPEVIDEOSDK:
                holder.skypeRootView.setVisibility(View.VISIBLE);
                if (type == 1) {
                    holder.skypeIcon.setBackgroundResource(R.drawable.skype_icon_green);
                } else {
                    holder.skypeIcon.setBackgroundResource(R.drawable.skype_icon_white);
                }
                holder.skypePrompt.setText(_context.getString(R.string.skype_sdk_attchment_type_prompt));
                break;
            case SKYPEAUDIOSDK:
                holder.skypeRootView.setVisibility(View.VISIBLE);
                if (type == 1) {
                    holder.skypeIcon.setBackgroundResource(R.drawable.skype_icon_green);
                } else {
                    holder.skypeIcon.setBackgroundResource(R.drawable.skype_icon_white);
                }
                holder.skypePrompt.setText(_context.getString(R.string.skype_audio_attchment_type_prompt));
                break;
            case CARD:
                // _position was set at the start of the same getView call, so this checks the row
                // being bound. Only sent cards replace the bubble background.
                if(getItemViewType(_position)==1){
                    holder.group.setBackgroundResource(R.drawable.sent_view_card_bg);
                }
                holder.cardRootView.setVisibility(View.VISIBLE);
                Guid CardUserId = Guid.parse(attachment.BusinessCard);
                CollaborationHeart.getDirectoryRepository().getUser(CardUserId, new DirectoryRepository.OnUserData() {
                    @Override
                    public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                        holder.cardName.setText(user.name);
                        // With a mobile number, the number and dial button are shown and the
                        // button carries the number for callPhonelistener. Without one both are
                        // hidden.
                        if (!TextUtils.isEmpty(user.mobile)) {
                            holder.cardNum.setText(user.mobile);
                            holder.cardNum.setVisibility(View.VISIBLE);
                            holder.cardPhone.setTag(user.mobile);
                            holder.cardPhone.setVisibility(View.VISIBLE);
                            holder.cardPhone.setOnClickListener(callPhonelistener);
                        } else {
                            holder.cardNum.setVisibility(View.GONE);
                            holder.cardPhone.setVisibility(View.GONE);
                        }
                        String portraitUrl = CollaborationHeart.getDirectoryImageHub()
                                .getImageUrl(user.portraitId, 2, Constants.portraitSizeM, Constants.portraitSizeM, "png");
                        // Portrait URLs that are empty or contain Guid.empty's text show the
                        // bundled card_defaultavatar drawable instead.
                        if (!TextUtils.isEmpty(portraitUrl) && !portraitUrl.contains(Guid.empty.toString())) {
                            BOImageLoader.getInstance().DisplayImage(portraitUrl, holder.cardAvatar);
                        } else {
                            BOImageLoader.getInstance().DisplayImage("drawable://" + R.drawable.card_defaultavatar, holder.cardAvatar);
                        }
                    }

                    @Override
                    public void onFailure() {
                        // Clears the card fields so a recycled row shows no earlier user's
                        // details.
                        holder.cardName.setText("");
                        holder.cardNum.setText("");
                        holder.cardNum.setVisibility(View.GONE);
                        holder.cardPhone.setVisibility(View.GONE);
                        BOImageLoader.getInstance().DisplayImage("drawable://" + R.drawable.card_defaultavatar, holder.cardAvatar);
                    }
                });
                break;
            case UNKNOWN:
                holder.text.setText(_context
                    .getString(R.string.unsupport_message_or_attachment_type));
                break;

            default:
                holder.text
                        .setText(_context
                                .getString(R.string.unsupport_message_or_attachment_type));
                break;
        }
    }

    /**
     * The progress bar is hidden either way. The icon uses the downloaded or not-downloaded
     * variant. When the attachment has a non-zero duration the size text is left blank.
     */
    private void setFileStatus(Attachment attachment, boolean exists, ViewHolder holder) {
        if (exists) {
            attachment.status = DownloadStatus.DOWNLOADED;
            attachment.progressBar.setVisibility(View.GONE);
            holder.fileProgressTv.setText("");
            holder.fileIcon.setImageBitmap(getFileIcon(attachment.mimeType, true));
        } else {
            attachment.status = DownloadStatus.NOTDOWNLOAD;
            attachment.progressBar.setVisibility(View.GONE);
            holder.fileProgressTv.setText("");
            holder.fileIcon.setImageBitmap(getFileIcon(attachment.mimeType, false));
        }
        holder.fileNameTv.setText(attachment.name);
        if (attachment.duration != 0) {
        holder.fileSizeTv.setText("");
        } else {
            holder.fileSizeTv.setText(computeFileSize(attachment.size));
        }
    }

    /**
     * Formats a byte count as B, KB or MB.
     *
     * @param length
     * @return "String + units"
     */
    private String computeFileSize(long length) {
        // Strict thresholds with two fraction digits and the locale's grouping. 1024 gives "1024
        // B", 1536 gives "1.5 KB", 1,048,576 gives 1024.0, not above 1024, so "1,024 KB" in a
        // comma-grouping locale, and 3,145,728 gives "3 MB".
        String result;
        DecimalFormat formatter = new DecimalFormat();
        formatter.setMaximumFractionDigits(2);
        if (length > 1024) {
            float size = (float) length / (float) 1024;
            if (size > 1024) {
                size = size / (float) 1024;
                result = formatter.format(size) + " MB";
            } else {
                result = formatter.format(size) + " KB";
            }
        } else {
            result = String.valueOf(length) + " B";
        }
        return result;
    }
    /**
     * get file icons via MIME type
     *
     * @param mimeType
     *            file MIME type
     */
    private Bitmap getFileIcon(String mimeType, boolean isDownloaded) {
        return ImageUtils.readBitMap(_context,
                AttachmentExtension.getTypeIconResourceId(mimeType, isDownloaded));
    }

    /**
     * A 50 dp base plus one sixtieth of the remaining width per second, after a further 50 dp
     * margin. At 1080 px and 150 px per 50 dp, each second adds (1080 − 300) / 60 = 13 px, so 10 s
     * gives 280 px and 60 s gives 930 px. Longer records grow past that.
     */
    private int computeRecordViewLength(int duration) {
        int screenWidth = DensityUtils.getScreenWidth(_activity);
        int standardRecordWidth = DensityUtils.dp2px(50);
        return (int) (standardRecordWidth + (screenWidth - standardRecordWidth - DensityUtils.dp2px(50)) * 1.0 / 60
                * duration);
    }

    private void playRecord(Attachment attachment, Guid messageId) {
        String attachmentPath = AttachmentDirectory.getTalkTimeAttachmentPath(
                _talkId, attachment.id.toString());
        File attachmentFile = new File(attachmentPath);
        // Nothing plays for a missing or empty file. The rebind swaps the row to the playing
        // animation.
        if (attachmentFile.exists() && attachmentFile.length() > 0) {
            _player.playRecord(new RecordPlayer.Record(messageId,
                    attachmentPath));
            notifyDataSetChanged();
        }
    }

    /**
     * Releases the player only while it is playing, then rebinds so no row keeps the playing
     * animation.
     */
    public void pauseMedia() {
        if (_player != null && _player.isPlaying()) {
            _player.release();
            notifyDataSetChanged();
        }
    }

    public RecordPlayer getRecordPlayer() {
        return _player;
    }

    private OnClickListener callPhonelistener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The number was stored as the tag when the card lookup succeeded.
            String phoneNum = (String) v.getTag();
            if (!TextUtils.isEmpty(phoneNum))
                _context.startActivity(SystemUtility.createDialIntent(phoneNum));
        }
    };

    private OnClickListener responseToFileView = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Uses the attachment cached during getView, or parses the first one from the JSON
            // when none was cached and the JSON is non-empty.
            MessageEntity messageEntity = (MessageEntity)v.getTag();
            Attachment attachment = messageEntity.attachment;
            if(attachment==null){
                if(TextUtils.isEmpty(messageEntity.AttachmentsJson))
                    return;
                try {
                    attachment = Attachment.deserialize((new JSONObject(messageEntity.AttachmentsJson))).get(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            String attachmentUrl = TalkTimeApplication.getAttachmentUrl(_talkId,attachment.id);
            String path = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId,attachment.id.toString());
            File file = new File(path);

            int[] imageSize = ImageUtils.getReSize(attachment.width, attachment.height,
                    DensityUtils.getScreenWidth(_context), DensityUtils.getScreenHeight(_context));

            // Images and GIFs open the detail view whether or not the file is local, since it
            // receives both the preview and full URLs. Other local files go to OfficeUtil; missing
            // ones are queued for download.
            if (file.exists()) {
                if (attachment.type.equals(AttachmentType.IMAGE) || attachment.type.equals(AttachmentType.GIF)) {
                    String previewUrl = TalkTimeApplication.getPreviewImageUrl(_talkId, attachment.id,
                            imageSize[0], imageSize[1]);
                    Intent intent = CollaborationIntentCenter.createImageDetailIntent(_context, previewUrl, attachmentUrl,
                            path,(int)attachment.size);
                    _context.startActivity(intent);
                } else {
                    OfficeUtil.openAppFile(_activity, path, attachment, false, null, null, null);
                }
            } else {
                if (attachment.type.equals(AttachmentType.IMAGE) || attachment.type.equals(AttachmentType.GIF)) {
                    String previewUrl = TalkTimeApplication.getPreviewImageUrl(_talkId, attachment.id,
                            imageSize[0], imageSize[1]);
                    Intent intent = CollaborationIntentCenter.createImageDetailIntent(_context, previewUrl, attachmentUrl,
                            path,(int)attachment.size);
                    _context.startActivity(intent);
                } else {
                    _downloadPool.addTask(attachment, attachmentUrl, path);
                }
            }
        }
    };
}
