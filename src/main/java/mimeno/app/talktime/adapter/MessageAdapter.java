/*
 * Binds one conversation's messages to a ListView and reacts to taps and long-presses on them.
 * setData stores and sorts the list. getView sorts each row into one of three kinds (system or
 * recalled, sent by the current user, or received), fills a recycled ViewHolder, and hands any
 * attachment to initAttachmentView, which either shows the local file or queues it on the
 * DownloadPool. Because the adapter is each queued attachment's listener, onPublishProgress and
 * completed update the row's progress views and refresh the list. The shared RecordPlayer tracks
 * the voice message being played, and that decides which record row animates; setData must run
 * before binding, and setListView before a record is played.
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
import android.common.json.JsonUtility;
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
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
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
import mimeno.app.talktime.MessageListActivity;
import mimeno.app.talktime.TalkTimeApplication;
import mimeno.app.talktime.action.MyURLSpan;
import mimeno.app.talktime.action.SendMessage;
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
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.messagecallback.OnSendingCompleted;
import collaboration.infrastructure.time.TimeFormatCenter;
import collaboration.infrastructure.ui.CognitiveServiceActivity;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.UserDetailActivity;
import collaboration.infrastructure.ui.UserDetailDialog;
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
import com.garmedor.talktime.database.TalkDB;
import com.garmedor.talktime.entity.MessageEntity;
import com.garmedor.talktime.entity.MessageRecallStatus;
import com.garmedor.talktime.entity.MessageSendStatus;
import com.garmedor.talktime.entity.MessageType;
import com.garmedor.talktime.entity.TalkEntity;
import com.garmedor.talktime.invokeitems.talk.FetchAttachments;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the AttachmentStatusListener for every attachment it binds, so download progress and
 * completion from DownloadPool come back to this adapter and not to the row views.
 */
public class MessageAdapter extends BaseAdapter implements AttachmentStatusListener {
    public static final int REQUEST_CODE_OPENFILE_FROM_OTHERAPP = 0x79;
    /**
     * Created in the constructor, so it posts to the Looper of the thread that built the adapter;
     * onPublishProgress uses it to move progress updates onto that thread.
     */
    private Handler _handler;
    private Context _context;
    private Activity _activity;
    private DownloadPool _downloadPool;
    private LayoutInflater inflater;
    /**
     * After setData this is the caller's own list, sorted in place, not a copy; addData appends to
     * that same list.
     */
    private ArrayList<MessageEntity> messageList;
    /**
     * Single player shared by all rows. Its current record is compared with each record
     * attachment's MessageId to choose the playing or the stopped animation.
     */
    private RecordPlayer _player;
    private Guid _talkId;
    /**
     * Loaded from TalkDB in setData; in the shown code it is only checked for null before an
     * avatar long-press is forwarded.
     */
    private TalkEntity talk;
    /**
     * Set through setListView; playRecord dereferences it, so it must be set before any voice
     * message is played.
     */
    private ListView listView;
    private DirectoryRepository _dir;
    /**
     * Holds the most recent action dialog so that its item click handler can dismiss it.
     */
    private Dialog dialog;
    private ShowImagePageListener showImagePageListener;
    /**
     * Position most recently passed to getView; completed scrolls the activity's list to it after
     * a download finishes.
     */
    private int _position;
    private SkypeVideoMessageTypeClickListener skypeVideoMessageTypeClickListener;
    private SkypeAudioMessageTypeClickListener skypeAudioMessageTypeClickListener;
    private ReceiveUserOnLongClickListener receiveUserOnLongClickListener;

    public MessageAdapter(Activity activity, Context context) {
        _handler = new Handler();
        _dir = CollaborationHeart.getDirectoryRepository();
        _context = context;
        inflater = LayoutInflater.from(context);
        _activity = activity;
        messageList = new ArrayList<MessageEntity>();
        _downloadPool = new DownloadPool(_activity, 128);
        // When playback ends, the proximity sensor registered by playRecord is released and the
        // list is redrawn so the record row switches back to its stopped animation.
        _player = new RecordPlayer(new RecordPlayer.OnRecordPlayCompleted() {
            @Override
            public void playCompleted(RecordPlayer.Record record) {
                ((MessageListActivity) _activity).unregisterProximitySensor();
                notifyDataSetChanged();
            }
        });
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    /**
     * Replaces the whole data set and reloads the talk entity for the new id. getView reads
     * _talkId when it builds attachment paths and URLs, so this must be called before rows are
     * bound.
     */
    public void setData(ArrayList<MessageEntity> datas, Guid talkId) {
        messageList = datas;
        _talkId = talkId;
        talk = TalkDB.getTalk(_context, _talkId);
        // A MessageEntity instance is used as the comparator. getView's time separator compares
        // each row with the one before it, so the list must stay in this order.
        Collections.sort(messageList, new MessageEntity());
        notifyDataSetChanged();
    }

    /**
     * Appends without sorting. onPreview uses it to show an outgoing message at once, before the
     * database reload in the send callbacks replaces the list.
     */
    public void addData(MessageEntity data) {
        messageList.add(data);
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return messageList.size();
    }

    @Override
    public MessageEntity getItem(int i) {
        return messageList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are plain positions, so they change whenever messages are inserted or removed.
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the three values returned by getItemViewType. ListView only recycles a
        // convertView into a row of the same type, which is why getView can trust that a recycled
        // holder came from the matching layout.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        MessageEntity message = getItem(position);
        // Type 0 is exactly the set of rows later drawn through systemText: system messages and
        // recalled messages, whatever their sender. Type 1 is the current user's messages and type
        // 2 is everyone else's.
        if (message.Type == MessageType.System || message.RecallStatus == MessageRecallStatus.Recall)
            return 0;
        else if (message.CreatorUserId.equals(TalkTimeApplication.getUserId(_context))) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Overwritten at the start of every getView call and read only during that call.
     */
    private int _itemType;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        _position = position;
        _itemType = getItemViewType(position);
        ViewHolder holder;
        // A holder is built only for a fresh view. A recycled view brings back its holder from the
        // tag, with the same layout because the view type is the same.
        if (convertView == null) {
            holder = new ViewHolder();

            if (_itemType == 0) {
                // The system-row layout fills only systemText, fileIcon and avatar, plus time
                // below. The other holder fields stay null for type 0, which is why the binding
                // code below touches only systemText for these rows.
                convertView = inflater.inflate(R.layout.message_item, null);
                holder.systemText = (TextView) convertView.findViewById(R.id.system_text);
                holder.fileIcon = (ImageView) convertView.findViewById(R.id.attachment_type_icon);
                holder.avatar = (BitmapMemoryImageView) convertView.findViewById(R.id.sent_avatar);
            } else if (_itemType == 1) {
                // The sent and received layouts bind nearly the same fields under different ids.
                // Only the received layout also binds recordView and recordUnreadTag, so those two
                // are null on sent rows.
                convertView = inflater.inflate(R.layout.send_message_item, null);
                holder.avatar = (BitmapMemoryImageView) convertView.findViewById(R.id.sent_avatar);
                holder.text = (EmojiTextView) convertView.findViewById(R.id.sent_text);
                holder.image = (BitmapMemoryImageView) convertView.findViewById(R.id.sent_image);
                holder.gif = (GifImageView) convertView.findViewById(R.id.sent_gif);
                holder.cover = (ImageView) convertView.findViewById(R.id.sent_image_cover);
                holder.record = (PlayRecordView) convertView.findViewById(R.id.sent_record);
                holder.duration = (TextView) convertView.findViewById(R.id.sent_duration);
                holder.status = (ImageView) convertView.findViewById(R.id.send_status);
                holder.loading = convertView.findViewById(R.id.send_loading);
                holder.group = convertView.findViewById(R.id.sent_group);
                holder.location = (LocationView) convertView.findViewById(R.id.sent_location);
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
            } else if (_itemType == 2) {
                convertView = inflater.inflate(R.layout.receive_message_item, null);
                holder.avatar = (BitmapMemoryImageView) convertView.findViewById(R.id.received_avatar);
                holder.text = (EmojiTextView) convertView.findViewById(R.id.received_text);
                holder.image = (BitmapMemoryImageView) convertView.findViewById(R.id.received_image);
                holder.gif = (GifImageView) convertView.findViewById(R.id.received_gif);
                holder.cover = (ImageView) convertView.findViewById(R.id.received_image_cover);
                holder.record = (PlayRecordView) convertView.findViewById(R.id.received_record);
                holder.recordView = (RelativeLayout) convertView.findViewById(R.id.recordRl);
                holder.recordUnreadTag = (ImageView) convertView.findViewById(R.id.unread_tag);
                holder.duration = (TextView) convertView.findViewById(R.id.received_duration);
                holder.status = (ImageView) convertView.findViewById(R.id.received_status);
                holder.loading = convertView.findViewById(R.id.received_loading);
                holder.group = convertView.findViewById(R.id.received_group);
                holder.location = (LocationView) convertView.findViewById(R.id.received_location);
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

            holder.time = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Text sizes are applied again on every bind, not only at inflation, so recycled rows pick
        // up the current default text size from LoginConfiguration.
        TextSizeFormatUtil.setDetailSize(LoginConfiguration.getDefaultTextSize(_context), holder.time);
        if (_itemType == 0) {
            TextSizeFormatUtil.setTitleSize(LoginConfiguration.getDefaultTextSize(_context), holder.systemText);
        } else if (_itemType == 1) {
            TextSizeFormatUtil.setTitleSize(LoginConfiguration.getDefaultTextSize(_context), holder.text, holder.fileNameTv, holder.tvNickName, holder.record.textView, holder.location.address);
            TextSizeFormatUtil.setContentSize(LoginConfiguration.getDefaultTextSize(_context), holder.fileSizeTv);
            TextSizeFormatUtil.setDetailSize(LoginConfiguration.getDefaultTextSize(_context), holder.duration, holder.fileProgressTv);
        } else if (_itemType == 2) {
            TextSizeFormatUtil.setTitleSize(LoginConfiguration.getDefaultTextSize(_context), holder.text, holder.fileNameTv, holder.tvNickName, holder.record.textView, holder.location.address);
            TextSizeFormatUtil.setContentSize(LoginConfiguration.getDefaultTextSize(_context), holder.fileSizeTv);
            TextSizeFormatUtil.setDetailSize(LoginConfiguration.getDefaultTextSize(_context), holder.duration, holder.fileProgressTv);
        }

        // The bubble background is reset here because initAttachmentView may have made it
        // transparent or given it the card background on an earlier use of this recycled view.
        if (_itemType == 1) {
            holder.group.setBackgroundResource(R.drawable.sent_view_bg);
        } else if (_itemType == 2) {
            holder.group.setBackgroundResource(R.drawable.received_view_bg);
        }
        final MessageEntity message = getItem(position);
        final ViewHolder holder1 = holder;
        // Records which message this holder now shows. The asynchronous directory callbacks below
        // compare against it so that a reply for a message that has since scrolled away does not
        // overwrite the recycled row.
        holder._currentMessage = message;

        // parse the first attachment from the JSON when it is not loaded yet
        if (message.attachment == null &&
                !TextUtils.isEmpty(message.AttachmentsJson)) {
            try {
                // The parsed attachment is cached on the entity, so later binds and the click
                // handlers reuse it. A JSONException leaves attachment null, and the row falls
                // through to text-only handling.
                ArrayList<Attachment> attachments = Attachment.deserialize(new JSONObject(message.AttachmentsJson));
                if (attachments != null && !attachments.isEmpty()) {
                    message.attachment = attachments.get(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        holder.time.setText(TimeFormatCenter.timeFormat(TimeFormatCenter.TimeFormatType.InstantTalkDetail, message.CreatedDate, true));
        // The time header is hidden by default and shown only for the first row or when this
        // message is more than 5 minutes (300000 ms) after the previous one. For example, 10:00:00
        // followed by 10:05:01 gives 301000 ms, so the header shows; exactly 10:05:00 keeps it
        // hidden.
        holder.time.setVisibility(View.GONE);
        if (position > 0) {
            long currentTime = message.CreatedDate.getTime();
            MessageEntity lastMessage = getItem(position - 1);
            long lastTime = lastMessage.CreatedDate.getTime();
            if (currentTime - lastTime > 5 * 60 * 1000)
                holder.time.setVisibility(View.VISIBLE);
        } else
            holder.time.setVisibility(View.VISIBLE);

        // For system messages the text is run through Emoji.getSpanned before display; recalled
        // messages get a fixed string instead of their content.
        if (message.Type.equals(MessageType.System)) {
            holder.systemText.setText(Emoji.getSpanned(message.Text));
        } else if (message.RecallStatus.equals(MessageRecallStatus.Recall)) {
            // A recall by the current user needs no lookup. Anyone else's recall needs the
            // sender's name from the directory, which may come back asynchronously.
            if (message.CreatorUserId.equals(DirectoryConfiguration.getUserId(_context))) {
                holder.systemText.setText(R.string.message_recall_me);
            } else {
                _dir.getUser(message.CreatorUserId, new DirectoryRepository.OnUserData() {
                    @Override
                    public void onSuccess(final DirectoryUser user, boolean fromNetwork) {
                        // Rows are recycled, so the reply is written only if the holder still
                        // shows this message. Otherwise the reply is ignored.
                        if (holder1._currentMessage == message) {
                            holder1.systemText.setText(_activity.getString(R.string.message_recall_other, user.name));
                        }
                    }

                    @Override
                    public void onFailure() {
                        // If the lookup fails, a generic recall text is shown, but only while the
                        // holder still shows this message; the failure is logged either way.
                        if (holder1._currentMessage == message)
                            holder1.systemText.setText(R.string.message_recall_no_user);
                        Logger.error("MessageAdapter", "Failed to get user from DirectoryRepository:" + message.CreatorUserId.toString());
                    }
                });
            }
        } else {
            // Nicknames appear only on received rows, and only when the directory setting for
            // showing group member nicknames is on for this talk.
            if (getItemViewType(position) == 2 && DirectoryConfiguration.isShowGroupMemberNickName(_activity, _talkId)) {
                holder.tvNickName.setVisibility(View.VISIBLE);
            } else {
                holder.tvNickName.setVisibility(View.GONE);
            }
            // Send status is read from MessageDB on each bind, not from the entity. SendFailed
            // shows the status icon, which is tapped to resend, Sending shows the spinner, and any
            // other value hides both.
            MessageSendStatus messageSendStatus = MessageDB.getMessageSendStatus(_context, message.Id);
            if (MessageSendStatus.SendFailed.equals(messageSendStatus)) {
                holder.status.setVisibility(View.VISIBLE);
                holder.loading.setVisibility(View.GONE);
            } else if (MessageSendStatus.Sending.equals(messageSendStatus)) {
                holder.status.setVisibility(View.GONE);
                holder.loading.setVisibility(View.VISIBLE);
            } else {
                holder.status.setVisibility(View.GONE);
                holder.loading.setVisibility(View.GONE);
            }

            // Tapping the avatar opens the user detail screen for the message's creator.
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(_activity, UserDetailDialog.class);
                    intent.putExtra("UserId", message.CreatorUserId);
                    _activity.startActivity(intent);
                }
            });

            // Long-press is forwarded only when the talk was found, the message is someone else's
            // and a listener is set; the directory lookup must succeed before the listener is
            // called. It always returns true, so the long-press is consumed even when nothing is
            // forwarded.
            holder.avatar.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (talk != null) {
                        if (!message.CreatorUserId.equals(DirectoryConfiguration.getUserId(_context))) {
                            if (MessageAdapter.this.receiveUserOnLongClickListener != null) {
                                _dir.getUser(message.CreatorUserId, new DirectoryRepository.OnUserData() {
                                    @Override
                                    public void onSuccess(final DirectoryUser user, boolean fromNetwork) {
                                        MessageAdapter.this.receiveUserOnLongClickListener.onReceiveUserOnLongClick(user);
                                    }

                                    @Override
                                    public void onFailure() {
                                    }
                                });
                            }
                        }
                    }
                    return true;
                }
            });

            // The default avatar is set first so that a recycled row never shows the previous
            // sender's portrait while the lookup runs.
            holder.avatar.setImageResource(R.drawable.default_avatar);
            _dir.getUser(message.CreatorUserId, new DirectoryRepository.OnUserData() {
                @Override
                public void onSuccess(final DirectoryUser user, boolean fromNetwork) {
                    if (holder1._currentMessage == message) {
                        // The avatar URL is built from the user's portraitId at the small portrait
                        // size; the nickname shown on received rows is filled from the same
                        // lookup.
                        String urlForAvatar = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7, Constants.portraitSizeS, Constants.portraitSizeS, "png");
                        BOImageLoader.getInstance().DisplayImage(urlForAvatar, holder1.avatar);
                        holder1.portraitId = user.portraitId;
                        holder1.tvNickName.setText(user.name);
                    }
                }

                @Override
                public void onFailure() {
                    Logger.error("MessageAdapter", "Failed to get user from DirectoryRepository:" + message.CreatorUserId.toString());
                }
            });

            // Unknown message types show the unsupported-type text and skip any text the message
            // carries.
            if (message.Type == MessageType.UnKnown) {
                holder.text.setText(_context.getString(R.string.unsupport_message_or_attachment_type));
            } else if (!TextUtils.isEmpty(message.Text)) {
                holder.text.setText(message.Text);
                // The text is read back from the view after setText. If it is a Spannable, each
                // URLSpan is replaced by a MyURLSpan over the same range on a copy whose spans
                // were all cleared first, so the copy ends up holding only these link spans.
                CharSequence cs = holder.text.getText();
                if (cs instanceof Spannable) {
                    Spannable sb = (Spannable) cs;
                    URLSpan[] spans = sb.getSpans(0, cs.length(), URLSpan.class);
                    SpannableStringBuilder ss = new SpannableStringBuilder(sb);
                    ss.clearSpans();
                    for (URLSpan span : spans) {
                        MyURLSpan myURLSpan = new MyURLSpan(span.getURL(), _context);
                        ss.setSpan(myURLSpan, sb.getSpanStart(span), sb.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                    holder.text.setText(ss);
                }
            }
            // The file icon and every attachment sub-view are reset before any attachment is
            // bound, because a recycled row may still show views from a different kind of message.
            holder.fileIcon.setImageBitmap(ImageUtils.readBitMap(_context, R.drawable.default_image));
            setAttachmentViewHidden(holder, _itemType);

            Attachment attachment = message.attachment;
            if (attachment != null) {
                // Stamping the message id lets completed and initAttachmentView compare a record
                // attachment with the player's current record.
                attachment.MessageId = message.Id;
                if (attachment.type == AttachmentType.UNKNOWN) {
                    holder.text.setText(_context.getString(R.string.unsupport_message_or_attachment_type));
                } else {
                    // isEndType keeps the row type (1 sent, 2 received) so that completed, which
                    // has no position, can pick the right animation drawables. Setting the
                    // listener routes download callbacks to this adapter.
                    attachment.isEndType = _itemType;
                    attachment.listener = this;

                    if (!Guid.isNullOrEmpty(attachment.id))
                        initAttachmentView(holder, holder.image, holder.gif, holder.record, attachment, holder.duration, holder.location, message.broadcast, _itemType);
                    else if (attachment.type == AttachmentType.SKYPE || attachment.type == AttachmentType.SKYPEAUDIOSDK || attachment.type == AttachmentType.SKYPEVIDEOSDK) {
                        // 附件id为空时，只对skype类型做处理。
                        initAttachmentView(holder, holder.image, holder.gif, holder.record, attachment, holder.duration, holder.location, message.broadcast, _itemType);
                    }
                }
            } else if (TextUtils.isEmpty(message.Text)) {
                // A message with neither an attachment nor text would otherwise show an empty
                // bubble, so it gets the unsupported-type text.
                holder.text.setText(_context.getString(R.string.unsupport_message_or_attachment_type));
            }

            // The status icon carries its message in the tag so that the shared
            // responseToResendMessage listener knows which message was tapped.
            holder.status.setTag(message);
            holder.status.setOnClickListener(responseToResendMessage);

            // A JSON body of "{}" counts as having no attachments. Attachment rows take clicks and
            // long-presses on the whole bubble and clear the text listeners; text rows take
            // long-presses on the text and make links clickable. Each branch clears the other's
            // listeners so a recycled row does not keep stale ones.
            boolean hasAttachments = !TextUtils.isEmpty(message.AttachmentsJson) && !"{}".equals(message.AttachmentsJson);
            if (hasAttachments) {
                holder.group.setTag(message);
                holder.group.setOnLongClickListener(groupLongListener);
                holder.group.setOnClickListener(groupListener);
                holder.text.setTag(null);
                holder.text.setOnLongClickListener(null);
            } else {
                holder.group.setTag(null);
                holder.group.setOnLongClickListener(null);
                holder.group.setOnClickListener(null);
                holder.text.setTag(message);
                holder.text.setOnLongClickListener(groupLongListener);
                holder.text.setMovementMethod(new LinkMovementClickMethod());
            }
        }
        return convertView;
    }

    /**
     * For FILE attachments, opens the local copy in another app, or queues a download when the
     * file is missing. For any other type, passes the message id to showImagePageListener, which
     * must be set before this runs because it is dereferenced without a check.
     */
    private void didImageClicked(final MessageEntity messageEntity) {
        final Attachment attachment = messageEntity.attachment;
        final String filePath = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, attachment.id.toString());
        final File attachmentFile = new File(filePath);
        if (attachment.type == AttachmentType.FILE) {
            try {
                if (attachmentFile.exists()) {
                    // The attachment is copied into the user's internal temp folder under its own
                    // name, then handed out through FileProvider with a read grant so the
                    // receiving app can open the content URI.
                    File tempfolder = new File(CollaborationHeart.getUserStorage()
                            .getInternalTempPath());
                    if (!tempfolder.exists()) {
                        tempfolder.mkdirs();
                    }
                    // getTempFile may throw IOException, and startActivity throws when no app
                    // handles the MIME type. Both end in the catch below, which shows the no-app
                    // toast.
                    File tempfile = getTempFile(tempfolder, attachment.name);
                    StorageUtility.copyFile(new File(filePath), tempfile);
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    Uri uri = FileProvider.getUriForFile(_context, "mimeno.app.fileprovider", tempfile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    intent.setDataAndType(uri, attachment.mimeType);
                    _context.startActivity(intent);
                } else {
                    // The download reports progress through onPublishProgress and completion
                    // through completed on this adapter, because the attachment's listener was set
                    // during binding.
                    _downloadPool.addTask(
                            attachment,
                            TalkTimeApplication.getAttachmentUrl(_talkId, attachment.id),
                            filePath);
                }
            } catch (Exception e) {
                Toast.makeText(_context, R.string.no_app_for_this_file_type, Toast.LENGTH_SHORT).show();
            }
        } else {
            showImagePageListener.onShowImagePageListener(messageEntity.Id);
        }
    }

    /**
     * Shows a loading view and asks the server for up to 999 attachments of this talk, starting at
     * 0 and dated now, filtered by a JSON body of the form {"MimeTypes": [image MIME types]}. If
     * the reply has code 0 and a non-empty list, every image is opened in a pager; a failure, a
     * non-zero code, an empty list or a missing HTTP engine all fall back to showImageDetail for
     * the single tapped attachment.
     */
    private void responseToImageClick(final MessageEntity messageEntity, final Attachment attachment, final String attachmentUrl, String path) {
        HttpEngine httpEngine = TalkTimeApplication.getTalkTimeEngine();
        if (httpEngine != null) {
            LoadingView.show(_context, _activity);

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
            FetchAttachments getAttachments = new FetchAttachments(_talkId, 0, 999, DateTimeUtility.getDateTimeString(new Date()), jsonWriter);
            httpEngine.invokeAsync(getAttachments, 3, true, new HttpEngineCallback() {
                @Override
                public void handleFailure(HttpInvokeItem item, boolean isCache) {
                    // The loading view is dismissed on both the failure and the success path
                    // before anything else runs.
                    LoadingView.dismiss();
                    showImageDetail(messageEntity, attachment);

                }

                @Override
                public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                    LoadingView.dismiss();
                    FetchAttachments itemWrapped = (FetchAttachments) item;
                    FetchAttachments.Result response = itemWrapped.getOutput();
                    if (response.code == 0) {
                        ArrayList<Attachment> attachments = response.attachments;
                        if (attachments != null && !attachments.isEmpty()) {
                            showImagesImagePager(attachments, attachmentUrl);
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
     * Opens the pager at the tapped image's URL. indexOf returns -1 when that URL is not in the
     * list, and -1 is clamped to 0 so the pager starts at the first image instead of failing.
     */
    private void showImagesImagePager(ArrayList<Attachment> attachments, String attachmentUrl) {
        ArrayList<String> urlList = getImageUrlsViaAttachments(attachments);
        if (urlList != null) {
            int currentPosition = urlList.indexOf(attachmentUrl);
            if (currentPosition < 0) {
                currentPosition = 0;
            }
            Intent intent = CollaborationIntentCenter.createImagePagerIntentViaUrls(_context, urlList, currentPosition);
            _context.startActivity(intent);
        }
    }

    /**
     * Keeps only IMAGE attachments, turns each into its download URL and then reverses the list.
     * For example, server order [A image, B file, C image] yields [C, A].
     */
    private ArrayList<String> getImageUrlsViaAttachments(ArrayList<Attachment> attachments) {
        ArrayList<String> urlList = new ArrayList<>();
        Iterator itAtt = attachments.iterator();
        while (itAtt.hasNext()) {
            Attachment attachment = (Attachment) itAtt.next();
            if (attachment.type.equals(AttachmentType.IMAGE)) {
                String url = TalkTimeApplication.getAttachmentUrl(_talkId, attachment.id);
                urlList.add(url);
            }
        }
        Collections.reverse(urlList);
        return urlList;
    }

    /**
     * new File(name).getName() drops any directory part, so "docs/report.pdf" becomes
     * folder/report.pdf. The canonical-path check then requires the result to sit strictly inside
     * the folder; a name that resolves elsewhere, or to the folder itself, raises IOException.
     */
    private File getTempFile(File folder, String name) throws IOException {
        File file = new File(folder, new File(name).getName());
        if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid attachment name: " + name);
        }
        return file;
    }

    /**
     * The FILE branch behaves like the one in didImageClicked. For other types, a preview size
     * fitted to the screen is computed, and the image detail screen is started for a result with
     * request code 119, receiving the preview URL, the full URL, the local path, the size and the
     * message.
     */
    private void showImageDetail(final MessageEntity messageEntity, final Attachment attachment) {
        final String filePath = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, attachment.id.toString());
        final File attachmentFile = new File(filePath);
        if (attachment.type == AttachmentType.FILE) {
            try {
                if (attachmentFile.exists()) {
                    File tempfolder = new File(CollaborationHeart.getUserStorage()
                            .getInternalTempPath());
                    if (!tempfolder.exists()) {
                        tempfolder.mkdirs();
                    }
                    File tempfile = getTempFile(tempfolder, attachment.name);
                    StorageUtility.copyFile(new File(filePath), tempfile);
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    Uri uri = FileProvider.getUriForFile(_context, "mimeno.app.fileprovider", tempfile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    intent.setDataAndType(uri, attachment.mimeType);
                    _context.startActivity(intent);
                } else {
                    _downloadPool.addTask(
                            attachment,
                            TalkTimeApplication.getAttachmentUrl(_talkId, attachment.id),
                            filePath);
                }
            } catch (Exception e) {
                Toast.makeText(_context, R.string.no_app_for_this_file_type, Toast.LENGTH_SHORT).show();
            }
        } else {
            // getReSize returns [width, height]; both go into the preview URL so the server can
            // return an image scaled to this screen.
            int[] imageSize = ImageUtils.getReSize(attachment.width,
                    attachment.height,
                    DensityUtils.getScreenWidth(_context),
                    DensityUtils.getScreenHeight(_context));
            String url = TalkTimeApplication.getAttachmentUrl(_talkId,
                    attachment.id);
            String previewUrl = TalkTimeApplication.getPreviewImageUrl(_talkId, attachment.id,
                    imageSize[0],
                    imageSize[1]);
            Intent intent = CollaborationIntentCenter.createImageDetailIntent(_context, previewUrl, url, filePath, (int) attachment.size, true, messageEntity);
            _activity.startActivityForResult(intent, 119);
        }
    }

    /**
     * Restores the bubble background for sent or received rows, hides every attachment view and
     * clears the duration, so that initAttachmentView can then show only what the current
     * attachment needs.
     */
    private void setAttachmentViewHidden(ViewHolder holder, int type) {
        if (type == 1) {
            holder.group.setBackgroundResource(R.drawable.sent_view_bg);
        } else if (type == 2) {
            holder.group.setBackgroundResource(R.drawable.received_view_bg);
        }
        holder.cover.setVisibility(View.GONE);
        holder.gif.setVisibility(View.GONE);
        holder.image.setVisibility(View.GONE);
        holder.record.setVisibility(View.GONE);
        holder.location.setVisibility(View.GONE);
        holder.fileRootView.setVisibility(View.GONE);
        holder.skypeRootView.setVisibility(View.GONE);
        // recordView exists only on received rows, so it is null-checked here; on sent rows it
        // stays null.
        if (holder.recordView != null) holder.recordView.setVisibility(View.GONE);
        holder.cardRootView.setVisibility(View.GONE);
        holder.duration.setText("");
    }

    /**
     * The tag holds the MessageEntity; getView sets it on the bubble for attachment rows or on the
     * text for text rows, and this one listener serves both.
     */
    View.OnLongClickListener groupLongListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            return resend((MessageEntity) view.getTag());
        }
    };

    /**
     * Only opens the action dialog; returning true consumes the long-press so no click is
     * delivered after it.
     */
    private boolean resend(final MessageEntity message) {
        displayResendMessageDialog(message);
        return true;
    }

    /**
     * Dispatches a tap on an attachment bubble by attachment type. A message whose attachment
     * failed to parse has null here and the tap does nothing.
     */
    View.OnClickListener groupListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final MessageEntity message = (MessageEntity) view.getTag();
            Attachment attachment = message.attachment;
            if (attachment != null) {
                switch (attachment.type) {
                    case IMAGE:
                        // Image taps go through didImageClicked, which passes the message id to
                        // showImagePageListener; files, audio and video go through
                        // responseToFileView.
                        didImageClicked(message);
                        break;
                    case RECORD:
                        clickRecord(message);
                        break;
                    case AUDIO:
                    case VIDEO:
                    case FILE:
                        responseToFileView(message);
                        break;
                    case LOCATION:
                        // Location messages open the map screen only when the attachment has an
                        // id, passing the address, coordinates and message id along with the chat
                        // action bar style.
                        if (!Guid.isNullOrEmpty(attachment.id)) {
                            Intent intent = new Intent(_context, LocationActivity.class);
                            intent.putExtra("Address", attachment.address);
                            intent.putExtra("Lat", attachment.latitude);
                            intent.putExtra("Lon", attachment.longitude);
                            intent.putExtra("MessageId", message.Id);
                            intent.putExtra("ActionBarStyle", ActionBarStyle.toInt(ActionBarStyle.iChat));
                            _context.startActivity(intent);
                        }
                        break;
                    // SKYPE and SKYPEAUDIOSDK both go to the audio listener and SKYPEVIDEOSDK to
                    // the video listener. Each needs its listener set and a non-empty meetingUrl,
                    // otherwise the tap is ignored.
                    case SKYPE:
                        if (skypeAudioMessageTypeClickListener != null) {
                            String meetingUrl = attachment.meetingUrl;
                            if (!TextUtils.isEmpty(meetingUrl)) {
                                skypeAudioMessageTypeClickListener.onSkypeAudioMessageClick(meetingUrl);
                            }
                        }
                        break;
                    case SKYPEVIDEOSDK:
                        if (skypeVideoMessageTypeClickListener != null) {
                            String meetingUrl = attachment.meetingUrl;
                            if (!TextUtils.isEmpty(meetingUrl)) {
                                skypeVideoMessageTypeClickListener.onSkypeVideoMessageClick(meetingUrl);
                            }
                        }
                        break;
                    case SKYPEAUDIOSDK:
                        if (skypeAudioMessageTypeClickListener != null) {
                            String meetingUrl = attachment.meetingUrl;
                            if (!TextUtils.isEmpty(meetingUrl)) {
                                skypeAudioMessageTypeClickListener.onSkypeAudioMessageClick(meetingUrl);
                            }
                        }
                        break;
                    case CARD:
                        // 名片消息类型
                        Intent intent = new Intent(_context, UserDetailActivity.class);
                        Bundle bundle = new Bundle();
                        // BusinessCard holds the carded user's id as a string; Guid.parse turns it
                        // into the UserId extra that the detail screen reads.
                        bundle.putSerializable("UserId", Guid.parse(attachment.BusinessCard));//查看人员详情页
                        intent.putExtras(bundle);
                        _context.startActivity(intent);
                        break;
                }
            }
        }
    };

    /**
     * Attached to the send-status icon. The same action dialog opens here, and for an unsent
     * message that dialog offers Resend.
     */
    private View.OnClickListener responseToResendMessage = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final MessageEntity message = (MessageEntity) view.getTag();
            displayResendMessageDialog(message);
        }
    };

    /**
     * Builds the dialog's labels from send status and content. A sent message gets Forward, Copy
     * for text-only messages, Recall for the user's own messages without a Skype attachment, and
     * Voice-to-text for records; an unsent one gets only Resend. Translate is added for plain text
     * and Delete always comes last. For example, a sent text of one's own yields Forward, Copy,
     * Recall, Translate, Delete.
     */
    private void displayResendMessageDialog(final MessageEntity message) {
        ArrayList<String> textList = new ArrayList<String>();
        if (MessageSendStatus.Sent == MessageDB.getMessageSendStatus(_context, message.Id)) {
            if (TextUtils.isEmpty(message.AttachmentsJson) || "{}".equals(message.AttachmentsJson)) {
                textList.add(_context.getResources().getString(R.string.talk_action_forward));
                textList.add(_context.getResources().getString(R.string.talk_action_copy));
            } else {
                textList.add(_context.getResources().getString(R.string.talk_action_forward));
            }
            if (message.CreatorUserId.equals(DirectoryConfiguration.getUserId(_context))) {
                if (message.attachment != null) {
                    if (message.attachment.type != AttachmentType.SKYPE && message.attachment.type != AttachmentType.SKYPEVIDEOSDK && message.attachment.type != AttachmentType.SKYPEAUDIOSDK) {
                        textList.add(_context.getResources().getString(R.string.talk_action_recall));
                    }
                } else {
                    textList.add(_context.getResources().getString(R.string.talk_action_recall));
                }
            }

            if (message.attachment != null && message.attachment.type == AttachmentType.RECORD) {
                textList.add(_context.getResources().getString(R.string.talk_action_trun_into_text));
            }
        } else {
            textList.add(_context.getResources().getString(R.string.talk_action_resend));
        }
        // 是否显示翻译出来
        if (message.attachment == null && (TextUtils.isEmpty(message.AttachmentsJson) || "{}".equals(message.AttachmentsJson))
                && !TextUtils.isEmpty(message.Text) && message.Type != MessageType.UnKnown && message.Type != MessageType.System) {
            textList.add(_context.getResources().getString(R.string.talk_action_translate));
        }

        textList.add(_context.getResources().getString(R.string.talk_action_delete));

        // The attachment is parsed after the labels are built, so the checks above use
        // message.attachment as binding left it, while setAction's voice-to-text branch reads
        // whatever is stored after this step.
        if (message.attachment == null &&
                !TextUtils.isEmpty(message.AttachmentsJson)) {
            try {
                ArrayList<Attachment> attachments = Attachment.deserialize(new JSONObject(message.AttachmentsJson));
                if (attachments != null && !attachments.isEmpty()) {
                    message.attachment = attachments.get(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String strArray[] = new String[textList.size()];
        final String strings[] = textList.toArray(strArray);

        // The dialog is kept in a field so the item handler can dismiss it. The labels come back
        // from the AdapterView's tag, and the 0-based position is passed on as 1-based.
        dialog = DialogUtility.showNewDialog(_context, strings,
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> adapterView, View view,
                                            int position, long id) {
                        String text[] = (String[]) adapterView.getTag();
                        setAction(position + 1, text, message);
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Actions are matched by comparing the chosen label with each string resource, so the order of
     * labels in the list does not matter, but two actions with the same text would resolve to the
     * first branch that matches. The length check rejects an index past the end of the label
     * array.
     */
    private void setAction(int which, final String text[], MessageEntity message) {
        if (text.length >= which) {
            String selectText = text[which - 1];
            if (selectText.equals(_context.getResources().getString(R.string.talk_action_delete))) {
                deleteMessage(message);
            } else if (selectText.equals(_context.getResources().getString(R.string.talk_action_resend))) {
                resendMessage(message);
            } else if (selectText.equals(_context.getResources().getString(R.string.talk_action_recall))) {
                recallMessage(message);
            } else if (selectText.equals(_context.getResources().getString(R.string.talk_action_copy))) {
                copyText(message.Text);
            } else if (selectText.equals(_context.getResources().getString(R.string.talk_action_forward))) {
                ((MessageListActivity) _activity).startForwardMessagePickFriend(message);
            } else if (selectText.equals(_context.getResources().getString(R.string.talk_action_translate))) {
                Intent intent = new Intent(_activity, CognitiveServiceActivity.class);
                intent.putExtra("CognitiveServiceType", CognitiveServiceActivity.CognitiveServiceType.TextTranslate);
                intent.putExtra("TranslateText", message.Text);
                _activity.startActivity(intent);
            } else if (selectText.equals(_context.getResources().getString(R.string.talk_action_trun_into_text))) {
                // Voice-to-text sends the record's download URL, not the local file, to the
                // cognitive service screen.
                Attachment attachment = message.attachment;
                if (attachment != null) {
                    Intent it = new Intent(_activity, CognitiveServiceActivity.class);
                    it.putExtra("CognitiveServiceType", CognitiveServiceActivity.CognitiveServiceType.VoiceToText);
                    it.putExtra("VoiceUrl", TalkTimeApplication.getAttachmentUrl(_talkId, attachment.id));
                    _activity.startActivity(it);
                }


            }
        }
    }

    /**
     * May be called off the UI thread. The bar's tag must still be this attachment's id; a
     * recycled row bound to another file drops the update. The work is then posted through
     * _handler, so progress 42 shows the bar and the text "42%".
     */
    @Override
    public void onPublishProgress(final int progress, final Attachment attachment) {
        if (attachment.progressBar != null) {
            Attachment tag = (Attachment) attachment.progressBar.getTag();
            if (tag != null && attachment.id.equals(tag.id)) {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (attachment.progressBar.getVisibility() != View.VISIBLE) {
                            attachment.progressBar.setVisibility(View.VISIBLE);
                            attachment.progressText.setVisibility(View.VISIBLE);
                        }
                        attachment.progressBar.setProgress(progress);
                        attachment.progressText.setText(progress + "%");

                    }
                });
            }
        }
    }

    /**
     * Runs on the UI thread and ignores failed downloads. On success it hides the file progress
     * views if they still belong to this attachment, refreshes a record row directly through its
     * stored ViewHolder, redraws the list and scrolls to _position with transcript mode set to
     * normal.
     */
    @Override
    public void completed(final Attachment attachment, final boolean isSucceeded) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isSucceeded) {
                    if (attachment.progressBar != null) {
                        Attachment tag = (Attachment) attachment.progressBar.getTag();
                        if (tag != null && attachment.id.equals(tag.id)) {
                            attachment.progressBar.setVisibility(View.GONE);
                            attachment.progressText.setVisibility(View.GONE);
                        }
                    }

                    if (attachment.type == AttachmentType.RECORD && attachment.viewHolder != null) {
                        ViewHolder viewHolder = (ViewHolder) attachment.viewHolder;
                        if (viewHolder.recordView != null) {
                            viewHolder.recordView.setVisibility(View.VISIBLE);
                        }
                        if (viewHolder.recordUnreadTag != null) {
                            viewHolder.recordUnreadTag.setVisibility(View.VISIBLE);
                        }
                        // The duration is cut to whole seconds, so 12.7 shows as 12 followed by a
                        // double quote.
                        viewHolder.duration.setText(String.valueOf((int) attachment.duration) + "\"");
                        viewHolder.record.imageView.setVisibility(View.VISIBLE);
                        viewHolder.record.progressBar.setVisibility(View.GONE);
                        int type = attachment.isEndType;
                        // The row animates only when the player's current record id equals the
                        // message id that getView stamped on the attachment; otherwise it shows
                        // the stopped drawable for its sent or received side.
                        if (_player.getCurrentPlayRecord() != null && attachment.MessageId.equals(_player.getCurrentPlayRecord().getId())) {
                            viewHolder.record.startPlay(type == 1, R.drawable.ic_send_record_animation, R.drawable.ic_receive_record_animation);
                        } else {
                            viewHolder.record.stopPlay(type == 1, R.drawable.sent_record_animation2, R.drawable.received_record_animation2);
                        }
                    }
                    notifyDataSetChanged();
                    if (((MessageListActivity) _activity).getListView() != null) {
                        ((MessageListActivity) _activity).getListView().getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                        ((MessageListActivity) _activity).getListView().setSelection(_position);
                    }
                }
            }
        });
    }

    @Override
    public void completed(Attachment attachment, boolean isSucceeded, Date date) {
    }

    private void initAttachmentView(final ViewHolder holder, ImageView image, GifImageView gif, PlayRecordView record, Attachment attachment,
                                    TextView duration, LocationView location, boolean broadCast, int isEndType) {
        // Every attachment type is addressed by this path under the talk's attachment folder; the
        // downloads queued below write to it, or to the preview path derived from it.
        String path = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, attachment.id.toString());
        // Text and card fields are cleared because a recycled holder may still show another
        // message's caption or card.
        holder.text.setText("");
        holder.cardName.setText("");
        holder.cardNum.setText("");
        holder.cardAvatar.setImageResource(R.drawable.card_default_head);
        //auto set status:downloaded, not download
        File attachmentFile = new File(path);
        // Two notions of "downloaded" are used: file, audio and video rows need the exact declared
        // size, while GIF and record rows accept any non-empty file.
        boolean isExist = attachmentFile.exists();
        boolean isDownloadDone = attachmentFile.length() == attachment.size;
        switch (attachment.type) {
            case GIF:
                gif.setVisibility(View.VISIBLE);
                holder.group.setBackgroundColor(Color.TRANSPARENT);
                // The cover overlay is shown unless the MIME type starts with
                // image/collaboration.gif.
                if (!attachment.mimeType.startsWith("image/collaboration.gif")) {
                    holder.cover.setVisibility(View.VISIBLE);
                }
                if (isExist && attachmentFile.length() != 0) {
                    // A name ending in .jpg or .png is shown as a still image through the image
                    // loader after clearing the GIF view; any other name, or no name, is fed as
                    // raw bytes to the GIF view and animated.
                    if (!TextUtils.isEmpty(attachment.name)) {
                        String lowCaseName = attachment.name.toLowerCase();
                        if (lowCaseName.endsWith(".jpg") || lowCaseName.endsWith(".png")) {
                            gif.clear();
                            BOImageLoader.getInstance().DisplayLocalFile(path, gif);
                        } else {
                            gif.setBytes(StorageUtility.getFileBytes(path));
                            gif.startAnimation();
                        }
                    } else {
                        gif.setBytes(StorageUtility.getFileBytes(path));
                        gif.startAnimation();
                    }
                    // The cover takes the GIF view's layout params so the overlay matches the
                    // image's size.
                    RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) holder.gif.getLayoutParams();
                    holder.cover.setLayoutParams(lParams);
                } else {
                    _downloadPool.addTask(
                            attachment,
                            TalkTimeApplication.getAttachmentUrl(_talkId, attachment.id),
                            path);
                }
                break;
            case IMAGE:
                image.setVisibility(View.VISIBLE);
                image.setImageResource(R.drawable.default_image);
                holder.group.setBackgroundColor(Color.TRANSPARENT);
                holder.cover.setVisibility(View.VISIBLE);

                //first calc imagesize
                //set imageview layout
                int w = attachment.width, h = attachment.height;
                // A missing dimension falls back to a square at portraitSizeL. Otherwise the
                // longer side is capped at portraitSizeL and the shorter side scaled by the same
                // ratio with integer truncation; for example, an image twice as wide as tall and
                // larger than the cap ends up cap by half-cap. Images within the cap keep their
                // size.
                if (w == 0 || h == 0) {
                    w = h = Constants.portraitSizeL;
                }
                if (w > Constants.portraitSizeL || h > Constants.portraitSizeL) {
                    if (w > h) {
                        h = (int) (Constants.portraitSizeL * 1.0 / w * h);
                        w = Constants.portraitSizeL;
                    } else {
                        w = (int) (Constants.portraitSizeL * 1.0 / h * w);
                        h = Constants.portraitSizeL;
                    }
                }
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
                lParams.width = w;
                lParams.height = h;
                // The image and its cover share the same params object, so both get the computed
                // size.
                holder.cover.setLayoutParams(lParams);
                image.setLayoutParams(lParams);

                //then download preview image
                String previewPath = path + "_preview";
                File previewImage = new File(previewPath);
                if (isExist || previewImage.exists()) {
                    String file;
                    if (previewImage.exists()) {
                        file = previewPath;
                    } else {
                        file = path;
                    }
                    BOImageLoader.getInstance().DisplayLocalFile(file, image, w, h);
                } else {
                    String previewImageUrl = TalkTimeApplication.getPreviewImageUrl(_talkId, attachment.id, w, h);
                    _downloadPool.addTask(
                            attachment,
                            previewImageUrl,
                            previewPath);
                }
                break;
            case RECORD:
                // Storing the holder lets completed refresh this row when the record download
                // finishes, since the callback carries only the attachment.
                attachment.viewHolder = holder;
                record.setVisibility(View.VISIBLE);
                record.setTag(attachment.id);

                // The bubble width grows with the recording's length, as computed by
                // computeRecordViewLength.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(computeRecordViewLength((int) attachment.duration), RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                record.setLayoutParams(params);

                if (isExist && attachmentFile.length() != 0) {
                    if (record.imageView != null) {
                        record.imageView.setVisibility(View.VISIBLE);
                    }

                    if (record.progressBar != null) {
                        record.progressBar.setVisibility(View.GONE);
                    }

                    if (holder.recordView != null) {
                        holder.recordView.setVisibility(View.VISIBLE);
                        // broadcast becomes true once playRecord has played the message, so the
                        // unread tag is made INVISIBLE, keeping its space, after the first play
                        // and stays visible before it.
                        if (broadCast) {
                            holder.recordUnreadTag.setVisibility(View.INVISIBLE);
                        } else {
                            holder.recordUnreadTag.setVisibility(View.VISIBLE);
                        }
                    }
                    duration.setText(String.valueOf((int) attachment.duration) + "\"");
                    if (_player.getCurrentPlayRecord() != null && attachment.MessageId.equals(_player.getCurrentPlayRecord().getId())) {
                        holder.record.startPlay(attachment.isEndType == 1, R.drawable.ic_send_record_animation, R.drawable.ic_receive_record_animation);
                    } else {
                        holder.record.stopPlay(attachment.isEndType == 1, R.drawable.sent_record_animation2, R.drawable.received_record_animation2);
                    }
                } else {
                    // While the record downloads, the duration and play icon are hidden and the
                    // spinner shown; completed restores them when the file arrives.
                    duration.setText("");
                    if (record.imageView != null) {
                        record.imageView.setVisibility(View.GONE);
                    }
                    if (record.progressBar != null) {
                        record.progressBar.setVisibility(View.VISIBLE);
                    }
                    if (holder.recordView != null) {
                        holder.recordView.setVisibility(View.GONE);
                    }
                    _downloadPool.addTask(
                            attachment,
                            TalkTimeApplication.getAttachmentUrl(_talkId, attachment.id),
                            path);
                }
                break;
            case LOCATION:
                location.setVisibility(View.VISIBLE);
                location.setAddress(attachment.address);
                break;
            case VIDEO:
            case AUDIO:
            case FILE:
                holder.fileRootView.setVisibility(View.VISIBLE);
                // Tagging the progress bar with its attachment lets onPublishProgress and
                // completed tell whether the bar still belongs to this download after the row is
                // recycled.
                holder.fileProgressBar.setTag(attachment);
                attachment.progressBar = holder.fileProgressBar;
                attachment.progressText = holder.fileProgressTv;
                // A file counts as downloaded only when it exists and its length equals the
                // declared size; a partial file shows the not-downloaded icon.
                setFileStatus(attachment, isExist && isDownloadDone, holder);
                break;
            case SKYPE:
                holder.skypeRootView.setVisibility(View.VISIBLE);
                // Received rows (type 2) get the green icon and sent rows the white one; the three
                // Skype cases differ only in their prompt string.
                if (isEndType == 2) {
                    holder.skypeIcon.setBackgroundResource(R.drawable.skype_icon_green);
                } else {
                    holder.skypeIcon.setBackgroundResource(R.drawable.skype_icon_white);
                }
                holder.skypePrompt.setText(_context.getString(R.string.skype_attchment_type_prompt));
                break;
            case SKYPEVIDEOSDK:
                holder.skypeRootView.setVisibility(View.VISIBLE);
                if (isEndType == 2) {
                    holder.skypeIcon.setBackgroundResource(R.drawable.skype_icon_green);
                } else {
                    holder.skypeIcon.setBackgroundResource(R.drawable.skype_icon_white);
                }
                holder.skypePrompt.setText(_context.getString(R.string.skype_sdk_attchment_type_prompt));
                break;
            case SKYPEAUDIOSDK:
                holder.skypeRootView.setVisibility(View.VISIBLE);
                if (isEndType == 2) {
                    holder.skypeIcon.setBackgroundResource(R.drawable.skype_icon_green);
                } else {
                    holder.skypeIcon.setBackgroundResource(R.drawable.skype_icon_white);
                }
                holder.skypePrompt.setText(_context.getString(R.string.skype_audio_attchment_type_prompt));
                break;
            case CARD:
                // 名片消息类型
                if (isEndType == 1) {
                    holder.group.setBackgroundResource(R.drawable.sent_view_card_bg);
                }
                holder.cardRootView.setVisibility(View.VISIBLE);
                Guid CardUserId = Guid.parse(attachment.BusinessCard);
                // The carded user's name, mobile number and portrait come from the directory. A
                // mobile number, when present, also shows the phone icon, whose tag holds the
                // number for callPhonelistener.
                CollaborationHeart.getDirectoryRepository().getUser(CardUserId, new DirectoryRepository.OnUserData() {
                    @Override
                    public void onSuccess(DirectoryUser user, boolean isFromNetwork) {
                        holder.cardName.setText(user.name);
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
                        String urlForAvatar = CollaborationHeart
                                .getDirectoryImageHub()
                                .getImageUrl(user.portraitId, 7,
                                        Constants.portraitSizeM, Constants.portraitSizeM, "png");
                        // An empty avatar URL, or one containing the empty Guid, falls back to a
                        // fixed drawable URI instead of requesting a portrait.
                        if (TextUtils.isEmpty(urlForAvatar) || urlForAvatar.contains(Guid.empty.toString())) {
                            BOImageLoader.getInstance().DisplayImage("drawable://2130838291", holder.cardAvatar);
                        } else {
                            BOImageLoader.getInstance().DisplayImage(urlForAvatar, holder.cardAvatar);
                        }
                    }

                    @Override
                    public void onFailure() {
                        holder.cardName.setText("");
                        holder.cardNum.setText("");
                        holder.cardNum.setVisibility(View.GONE);
                        holder.cardPhone.setVisibility(View.GONE);
                        BOImageLoader.getInstance().DisplayImage("drawable://2130838291", holder.cardAvatar);
                    }
                });
                break;
            case UNKNOWN:
                holder.text.setText(_context.getString(R.string.unsupport_message_or_attachment_type));
                break;
            default:
                holder.text.setText(_context.getString(R.string.unsupport_message_or_attachment_type));
        }
    }

    /**
     * Dials the number kept in the phone icon's tag; an empty tag does nothing.
     */
    private View.OnClickListener callPhonelistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String phone = (String) v.getTag();
            if (!TextUtils.isEmpty(phone))
                _context.startActivity(SystemUtility.createDialIntent(phone));
        }
    };

    /**
     * Stores the download state on the attachment and picks the matching icon; in both states the
     * progress bar is hidden and its text cleared. Attachments with a non-zero duration show no
     * size text, and all others show a formatted size.
     */
    private void setFileStatus(Attachment attachment, boolean isExist, ViewHolder holder) {
        if (isExist) {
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
     * The icon resource is chosen by AttachmentExtension from the given string and whether the
     * file is local; setFileStatus passes the MIME type.
     */
    private Bitmap getFileIcon(String fileName, boolean isExist) {
        return ImageUtils.readBitMap(_context, AttachmentExtension.getTypeIconResourceId(fileName, isExist));
    }

    /**
     * Sizes up to 1024 bytes print as whole bytes, so 1024 gives "1024 B". Above that the value is
     * divided by 1024 once for KB or twice for MB with up to two decimals, e.g. 1536 gives "1.5
     * KB" and 5000000 gives 4882.8 KB, then "4.77 MB". DecimalFormat follows the default locale.
     */
    private String computeFileSize(long size) {
        DecimalFormat decFormat = new DecimalFormat();
        decFormat.setMaximumFractionDigits(2);

        String retString;
        if (size > 1024) {
            float scaledSize = (float) size / 1024;
            if (scaledSize > 1024) {
                scaledSize = scaledSize / 1024;
                retString = decFormat.format(scaledSize) + " MB";
            } else {
                retString = decFormat.format(scaledSize) + " KB";
            }
        } else {
            retString = String.valueOf(size) + " B";
        }
        return retString;
    }

    /**
     * Parses the attachment again from AttachmentsJson, skipping empty, "{}" and "[]" bodies, and
     * plays it only when the first attachment is a RECORD.
     */
    private void clickRecord(final MessageEntity messageEntity) {
        Attachment attachment = null;
        if (!TextUtils.isEmpty(messageEntity.AttachmentsJson) && !messageEntity.AttachmentsJson.equals("{}") && !messageEntity.AttachmentsJson.equals("[]")) {
            try {
                attachment = Attachment.deserialize(new JSONObject(messageEntity.AttachmentsJson)).get(0);
            } catch (JSONException e) {
                Logger.error("MessageAdapter", "Parse attachment failed", e);
            }
        }
        if (attachment != null && attachment.type.equals(AttachmentType.RECORD)) {
            playRecord(messageEntity, attachment, messageEntity.Id);
        }
    }

    /**
     * Plays only a local, non-empty file. The message is marked as played in both the database and
     * the entity, which hides its unread tag on the next redraw. Transcript mode is set to normal
     * before the redraw, and the activity's proximity sensor is registered for the duration of
     * playback.
     */
    private void playRecord(MessageEntity messageEntity, Attachment attachmentEntity, Guid messageId) {
        String recordPath = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, attachmentEntity.id.toString());
        File file = new File(recordPath);
        if (file.exists() && file.length() > 0) {
            MessageDB.updateRecorderBroadCast(_context, messageId, true);
            messageEntity.broadcast = true;

            _player.playRecord(new RecordPlayer.Record(messageId, recordPath));

            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            ((MessageListActivity) _activity).registerProximitySensor();
            notifyDataSetChanged();
        }
    }

    /**
     * Releases the player and the proximity sensor only while something is playing, then redraws
     * so the playing animation stops.
     */
    public void stopPlayRecord() {
        if (_player != null && _player.isPlaying()) {
            ((MessageListActivity) _activity).unregisterProximitySensor();
            _player.release();
            notifyDataSetChanged();
        }
    }

    /**
     * Caches a row's child views. Which fields are set depends on the row type: system rows have
     * only systemText, fileIcon, avatar and time, and recordView and recordUnreadTag exist only on
     * received rows.
     */
    class ViewHolder {
        BitmapMemoryImageView avatar;
        EmojiTextView text;
        BitmapMemoryImageView image;
        GifImageView gif;
        PlayRecordView record;
        TextView time;
        TextView systemText;
        TextView duration;
        ImageView status;
        View loading;
        View group;
        ImageView cover;
        LocationView location;
        /**
         * Portrait id of the sender shown in this row, written by the avatar lookup in getView.
         */
        Guid portraitId;
        //file
        ImageView fileIcon;
        RelativeLayout fileRootView;
        TextView fileNameTv;
        TextView fileSizeTv;
        ProgressBar fileProgressBar;
        TextView fileProgressTv;
        RelativeLayout recordView;
        ImageView recordUnreadTag;
        TextView tvNickName;
        RelativeLayout skypeRootView;
        ImageView skypeIcon;
        TextView skypePrompt;
        // 名片消息类型
        RelativeLayout cardRootView;
        XCRoundRectImageView cardAvatar;
        TextView cardName;
        TextView cardNum;
        ImageView cardPhone;
        /**
         * Message most recently bound to this holder; asynchronous callbacks compare against it to
         * tell whether the row was recycled in the meantime.
         */
        MessageEntity _currentMessage;
    }

    /**
     * Removes the message from the database, deletes the local file and preview of its first
     * attachment, then reloads from the database and resets the list. The reload asks for the
     * number of rows held before deletion plus one.
     */
    private void deleteMessage(MessageEntity message) {
        MessageDB.deleteMessage(_context, message.Id);
        if (!TextUtils.isEmpty(message.AttachmentsJson) && !"{}".equals(message.AttachmentsJson)) {
            // This parse uses JsonUtility instead of a JSONObject constructor, so no JSONException
            // is caught here.
            ArrayList<Attachment> attachments = Attachment.deserialize(JsonUtility.parseJsonObject(message.AttachmentsJson));
            if (attachments != null && attachments.size() > 0) {
                Attachment attachmentEntity = attachments.get(0);
                String path = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, attachmentEntity.id.toString());
                String previewPath = path + "_preview";
                try {
                    // A failure to delete either file is only printed, so the list is still
                    // reloaded.
                    StorageUtility.deleteFile(path);
                    StorageUtility.deleteFile(previewPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            ArrayList<MessageEntity> messages = MessageDB.getMessages(_context, _talkId,
                    getCount() + 1);
            setData(messages, _talkId);
        } catch (Exception e) {
            Logger.error("MessageAdapter", "Get message from db failed", e);
        }
    }

    /**
     * The recall itself is done by SendMessage; the list is refreshed from the database in
     * sentCallback when it reports back.
     */
    private void recallMessage(MessageEntity message) {
        SendMessage.recallMessage(_activity, _talkId, message, sentCallback);
    }

    /**
     * Deletes the failed row and reloads the list, then sends a new message with the same creator,
     * text and attachment JSON. The local attachment file is passed only if it exists, so an
     * attachment with no local copy is resent from its JSON alone.
     */
    public void resendMessage(MessageEntity message) {
        MessageDB.deleteMessage(_context, message.Id);
        ArrayList<MessageEntity> messages = MessageDB.getMessages(_context, _talkId, getCount() + 1);
        setData(messages, _talkId);

        File tempFile = null;
        if (!TextUtils.isEmpty(message.AttachmentsJson) && !"{}".equals(message.AttachmentsJson)) {
            ArrayList<Attachment> attachments = Attachment.deserialize(JsonUtility.parseJsonObject(message.AttachmentsJson));
            if (attachments != null && attachments.size() > 0) {
                Attachment attachment = attachments.get(0);
                String tempFileFullPath = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, attachment.id.toString());
                tempFile = new File(tempFileFullPath);
            }
        }
        SendMessage.generateMessageAndSend(_context,
                _talkId,
                message.CreatorUserId,
                message.Text,
                message.AttachmentsJson,
                tempFile != null && tempFile.exists() ? tempFile : null,
                sentCallback);
    }

    /**
     * Before Honeycomb only the older text ClipboardManager exists, so the version check picks
     * between it and the ClipData-based API. Empty text copies nothing and shows no toast.
     */
    private void copyText(String text) {
        if (!TextUtils.isEmpty(text)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboard = (ClipboardManager) _context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) _context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", text);
                clipboard.setPrimaryClip(clip);
            }
            Toast.makeText(_context, R.string.text_is_copied, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shared by recall and resend. Success and failure both reload the list from the database so
     * each row's send status is read again, while onPreview appends the new message at once.
     */
    private OnSendingCompleted sentCallback = new OnSendingCompleted() {
        @Override
        public void onSendSuccessful(Guid talkId, Date time, Object tag) {
            MessageEntity message = (MessageEntity) tag;
            try {

                ArrayList<MessageEntity> messages = MessageDB.getMessages(_activity, _talkId,
                        getCount() + 1);
                setData(messages, _talkId);
            } catch (Exception e) {
                Logger.error("MessageAdapter", "Get message from db failed", e);
            }
        }

        @Override
        public void onSendFailed(Guid talkId, Object tag) {
            MessageEntity message = (MessageEntity) tag;
            try {

                ArrayList<MessageEntity> messages = MessageDB.getMessages(_context, _talkId,
                        getCount() + 1);
                setData(messages, _talkId);
            } catch (Exception e) {
                Logger.error("MessageAdapter", "Get message from db failed", e);
            }
        }

        @Override
        public void onPreview(final Object tag) {
            MessageEntity message = (MessageEntity) tag;
            addData(message);
        }
    };

    /**
     * Width grows linearly from dp2px(50) at 0 seconds to the screen width minus dp2px(50) at 60
     * seconds. On a 1080 px screen where 50 dp is 150 px: (1080 - 150 - 150) / 60 = 13 px per
     * second, so 10 s gives 280 px and 60 s gives 930 px. Longer recordings are not capped.
     */
    private int computeRecordViewLength(int second) {
        int screenWidth = DensityUtils.getScreenWidth(_activity);
        int standardLength = DensityUtils.dp2px(50);//60秒，相对大小
        return (int) ((screenWidth - standardLength - DensityUtils.dp2px(50)) * 1.0 / 60 * second + standardLength);
    }

    /**
     * Exposes the shared player so the host can control the same playback state the rows read.
     */
    public RecordPlayer getRecordPlayer() {
        return _player;
    }

    /**
     * Works from the attachment cached on the message and does nothing when it is null. A complete
     * local file opens as an image detail for IMAGE or GIF, or through OfficeUtil for other types.
     * An incomplete file still opens the image detail for images; for other types any partial file
     * is deleted and a fresh download is queued.
     */
    private void responseToFileView(final MessageEntity messageEntity) {
        Attachment attachment = messageEntity.attachment;
        if (attachment != null) {
            final String url = TalkTimeApplication.getAttachmentUrl(_talkId, attachment.id);
            final String path = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, attachment.id.toString());
            File file = new File(path);
            int[] imageSize = ImageUtils.getReSize(attachment.width,
                    attachment.height,
                    DensityUtils.getScreenWidth(_context),
                    DensityUtils.getScreenHeight(_context));
            if (file.exists() && file.length() == attachment.size) {
                if (attachment.type.equals(AttachmentType.IMAGE) || attachment.type.equals(AttachmentType.GIF)) {
                    String previewUrl = TalkTimeApplication.getPreviewImageUrl(_talkId, attachment.id, imageSize[0], imageSize[1]);
                    Intent intent = CollaborationIntentCenter.createImageDetailIntent(_context, previewUrl, url, path, (int) attachment.size);
                    _context.startActivity(intent);
                } else {
                    OfficeUtil.openAppFile(_activity, path, attachment, false, _talkId, messageEntity.Id, OfficeUtil.IdType.Talk);
                }
            } else {
                if (attachment.type.equals(AttachmentType.IMAGE) || attachment.type.equals(AttachmentType.GIF)) {
                    String previewUrl = TalkTimeApplication.getPreviewImageUrl(_talkId, attachment.id, imageSize[0], imageSize[1]);
                    Intent intent = CollaborationIntentCenter.createImageDetailIntent(_context, previewUrl, url, path, (int) attachment.size);
                    _context.startActivity(intent);
                } else {
                    if (file.exists()) {
                        // A partial file is removed first so the new download starts from an empty
                        // path.
                        file.delete();
                    }
                    _downloadPool.addTask(attachment, url, path);
                }
            }
        }
    }

    /**
     * The video listener is read when a SKYPEVIDEOSDK bubble is tapped; while it is null such taps
     * are ignored.
     */
    public SkypeVideoMessageTypeClickListener getSkypeVideoMessageTypeClickListener() {
        return skypeVideoMessageTypeClickListener;
    }

    public void setSkypeVideoMessageTypeClickListener(SkypeVideoMessageTypeClickListener skypeVideoMessageTypeClickListener) {
        this.skypeVideoMessageTypeClickListener = skypeVideoMessageTypeClickListener;
    }

    /**
     * The audio listener serves both SKYPE and SKYPEAUDIOSDK taps.
     */
    public SkypeAudioMessageTypeClickListener getSkypeAudioMessageTypeClickListener() {
        return skypeAudioMessageTypeClickListener;
    }

    public void setSkypeAudioMessageTypeClickListener(SkypeAudioMessageTypeClickListener skypeAudioMessageTypeClickListener) {
        this.skypeAudioMessageTypeClickListener = skypeAudioMessageTypeClickListener;
    }

    /**
     * Called with the resolved directory user after a long-press on another member's avatar.
     */
    public ReceiveUserOnLongClickListener getReceiveUserOnLongClickListener() {
        return receiveUserOnLongClickListener;
    }

    public void setReceiveUserOnLongClickListener(ReceiveUserOnLongClickListener receiveUserOnLongClickListener) {
        this.receiveUserOnLongClickListener = receiveUserOnLongClickListener;
    }

    /**
     * Receives the meeting URL from a tapped Skype video bubble; the adapter never calls it with
     * an empty URL.
     */
    public interface SkypeVideoMessageTypeClickListener {

        void onSkypeVideoMessageClick(String meetingUrl);
    }

    /**
     * Receives the meeting URL from a tapped SKYPE or SKYPEAUDIOSDK bubble.
     */
    public interface SkypeAudioMessageTypeClickListener {

        void onSkypeAudioMessageClick(String meetingUrl);
    }

    /**
     * Receives the directory record of the sender whose avatar was long-pressed; it is never
     * called for the current user's own messages.
     */
    public interface ReceiveUserOnLongClickListener {

        void onReceiveUserOnLongClick(DirectoryUser user);
    }

    public ShowImagePageListener getShowImagePageListener() {
        return showImagePageListener;
    }

    /**
     * Must be set before an image bubble is tapped, since didImageClicked calls it without a null
     * check.
     */
    public void setShowImagePageListener(ShowImagePageListener showImagePageListener) {
        this.showImagePageListener = showImagePageListener;
    }

    /**
     * Receives the id of the message whose image was tapped, leaving it to the host to open its
     * image pages.
     */
    public interface ShowImagePageListener {

        void onShowImagePageListener(Guid messageId);
    }
}
