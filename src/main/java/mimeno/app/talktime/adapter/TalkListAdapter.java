package mimeno.app.talktime.adapter;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.app.R;
import mimeno.app.talktime.TalkTimeApplication;
import mimeno.app.talktime.utils.DraftUtility;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentType;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetUsers;
import collaboration.infrastructure.services.ImageHubService;
import collaboration.infrastructure.time.TimeFormatCenter;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.talktime.database.MessageDB;
import com.garmedor.talktime.entity.MessageEntity;
import com.garmedor.talktime.entity.MessageSendStatus;
import com.garmedor.talktime.entity.TalkEntity;
import com.garmedor.talktime.entity.TalkParticipantEntity;
import com.garmedor.talktime.entity.TalkType;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The user's talks in the order TalkEntity sorts them: each with its picture, its name (the other
 * user's for a one-to-one talk; for a group its own name, or its participants' names), the draft
 * left in it or its newest message with the time and send state, the unread count, and marks for
 * pinned and muted talks. When a listener of the invitation is set, a last row invites colleagues;
 * it holds no talk.
 */
public class TalkListAdapter extends BaseAdapter {

    public interface OnAddColleagueClickListener {
        void onAddColleagueClick(View v);
    }

    private static final int TALK_VIEW_TYPE = 0;
    private static final int INVITE_VIEW_TYPE = 1;

    private final Context context;
    private final LayoutInflater inflater;
    private final int portraitSize;
    private final String groupImageRootUrl;
    private ArrayList<TalkEntity> talks;
    private OnAddColleagueClickListener onAddColleagueClickListener;

    public TalkListAdapter(Context context, ArrayList<TalkEntity> talks, int portraitSize) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.talks = talks;
        this.portraitSize = portraitSize;
        groupImageRootUrl = UrlUtility.combine(DirectoryConfiguration.getDefaultImageService(context), "tt");
    }

    public void setData(ArrayList<TalkEntity> talks) {
        this.talks = talks == null ? new ArrayList<TalkEntity>() : talks;
        Collections.sort(this.talks, new TalkEntity());
        notifyDataSetChanged();
    }

    public void setOnAddColleagueClickListener(OnAddColleagueClickListener listener) {
        onAddColleagueClickListener = listener;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return talks.size() + (onAddColleagueClickListener != null ? 1 : 0);
    }

    /**
     * The talk of the row, null for the invitation row.
     */
    @Override
    public TalkEntity getItem(int position) {
        return position >= 0 && position < talks.size() ? talks.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < talks.size() ? TALK_VIEW_TYPE : INVITE_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == INVITE_VIEW_TYPE) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.talk_list_invite_item, parent, false);
            }
            convertView.findViewById(R.id.add_colleague).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onAddColleagueClickListener != null) {
                        onAddColleagueClickListener.onAddColleagueClick(v);
                    }
                }
            });
            return convertView;
        }

        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.talk_list_item, parent, false);
            holder = new ViewHolder();
            holder.image = (BitmapMemoryImageView) convertView.findViewById(R.id.talk_image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.message = (TextView) convertView.findViewById(R.id.last_message);
            holder.time = (TextView) convertView.findViewById(R.id.last_message_time);
            holder.unread = (TextView) convertView.findViewById(R.id.unread_count);
            holder.sendStatus = (ImageView) convertView.findViewById(R.id.last_message_status);
            holder.muted = convertView.findViewById(R.id.muted_mark);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final TalkEntity talk = talks.get(position);
        holder.talkId = talk.Id;
        convertView.setBackgroundResource(talk.pinnedTime != null ? R.color.talk_pinned_background : R.color.white);
        showNameAndPicture(talk, holder);
        showLastMessage(talk, holder);
        if (talk.unreadCount > 0) {
            holder.unread.setVisibility(View.VISIBLE);
            holder.unread.setText(talk.unreadCount > 99 ? "99+" : String.valueOf(talk.unreadCount));
        } else {
            holder.unread.setVisibility(View.GONE);
        }
        holder.muted.setVisibility(talk.isNeedNotifications ? View.GONE : View.VISIBLE);
        return convertView;
    }

    private void showNameAndPicture(final TalkEntity talk, final ViewHolder holder) {
        holder.image.setImageResource(R.drawable.default_avatar);
        if (talk.Type == TalkType.OneToOne) {
            Guid otherUserId = getOtherUserId(talk);
            holder.title.setText("");
            if (Guid.isNullOrEmpty(otherUserId)) {
                return;
            }
            CollaborationHeart.getDirectoryRepository().getUser(otherUserId, new DirectoryRepository.OnUserData() {
                @Override
                public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                    if (user == null || !talk.Id.equals(holder.talkId)) {
                        return;
                    }
                    holder.title.setText(user.name);
                    ImageHubService imageHub = CollaborationHeart.getDirectoryImageHub();
                    if (imageHub != null && !Guid.isNullOrEmpty(user.portraitId)) {
                        BOImageLoader.getInstance().DisplayImage(
                                imageHub.getImageUrl(user.portraitId, 7, portraitSize, portraitSize, "png"), holder.image);
                    }
                }

                @Override
                public void onFailure() {
                }
            });
        } else {
            if (!Guid.isNullOrEmpty(talk.UserTalk.Image)) {
                BOImageLoader.getInstance().DisplayImage(UrlUtility.combine(groupImageRootUrl,
                        talk.UserTalk.Image + "_3_" + portraitSize + "_" + portraitSize + ".jpg"), holder.image);
            }
            if (!TextUtils.isEmpty(talk.Name)) {
                holder.title.setText(talk.Name);
            } else if (!TextUtils.isEmpty(talk.temporaryName)) {
                holder.title.setText(talk.temporaryName);
            } else {
                holder.title.setText(R.string.default_talk_name);
                showParticipantNames(talk, holder);
            }
        }
    }

    /**
     * Names a group without a name of its own after its first ten participants.
     */
    private void showParticipantNames(final TalkEntity talk, final ViewHolder holder) {
        ArrayList<Guid> userIds = new ArrayList<Guid>();
        for (int i = 0; i < talk.Participants.size() && i < 10; i++) {
            userIds.add(talk.Participants.get(i).UserId);
        }
        if (userIds.isEmpty() || DirectoryApplication.getDirectoryEngineInstance() == null) {
            return;
        }
        GetUsers getUsers = new GetUsers(TalkTimeApplication.getUserId(context), userIds);
        DirectoryApplication.getDirectoryEngineInstance().invokeAsync(getUsers, 1, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                ArrayList<DirectoryUser> users = ((GetUsers) item).getOutput();
                if (users == null || users.isEmpty() || !talk.Id.equals(holder.talkId)) {
                    return;
                }
                StringBuilder names = new StringBuilder();
                for (DirectoryUser user : users) {
                    if (names.length() > 0) {
                        names.append(context.getString(R.string.talk_grouped_name_sep));
                    }
                    names.append(user.name);
                }
                talk.temporaryName = names.toString();
                holder.title.setText(talk.temporaryName);
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache) {
            }
        });
    }

    private void showLastMessage(TalkEntity talk, ViewHolder holder) {
        holder.sendStatus.setVisibility(View.GONE);
        String draft = DraftUtility.getDraft(talk.Id);
        if (!TextUtils.isEmpty(draft)) {
            holder.message.setText(context.getString(R.string.talk_draft_prompt, draft));
        } else {
            holder.message.setText(describeLastMessage(talk));
            if (talk.lastMessageSendStatus == MessageSendStatus.SendFailed) {
                holder.sendStatus.setImageResource(R.drawable.talk_send_failed);
                holder.sendStatus.setVisibility(View.VISIBLE);
            } else if (talk.lastMessageSendStatus == MessageSendStatus.Sending) {
                holder.sendStatus.setImageResource(R.drawable.talk_sending);
                holder.sendStatus.setVisibility(View.VISIBLE);
            }
        }
        holder.time.setText(talk.lastMessageDate == null ? ""
                : TimeFormatCenter.timeFormat(TimeFormatCenter.TimeFormatType.InstantTalk, talk.lastMessageDate));
    }

    /**
     * The newest message's text, or what it carries when it has no text.
     */
    private String describeLastMessage(TalkEntity talk) {
        if (!TextUtils.isEmpty(talk.lastMessageText) || talk.lastMessageId == null) {
            return talk.lastMessageText == null ? "" : talk.lastMessageText;
        }
        MessageEntity message = MessageDB.getMessage(context, talk.lastMessageId);
        if (message == null || TextUtils.isEmpty(message.AttachmentsJson)) {
            return "";
        }
        ArrayList<Attachment> attachments;
        try {
            attachments = Attachment.deserialize(JsonUtility.parseJsonObject(message.AttachmentsJson));
        } catch (Exception e) {
            return "";
        }
        if (attachments == null || attachments.isEmpty()) {
            return "";
        }
        AttachmentType type = attachments.get(0).type;
        int description;
        if (type == AttachmentType.IMAGE || type == AttachmentType.GIF) {
            description = R.string.talk_last_message_image;
        } else if (type == AttachmentType.RECORD || type == AttachmentType.AUDIO) {
            description = R.string.talk_last_message_voice;
        } else if (type == AttachmentType.LOCATION) {
            description = R.string.talk_last_message_location;
        } else if (type == AttachmentType.CARD) {
            description = R.string.talk_last_message_card;
        } else if (type == AttachmentType.SKYPE || type == AttachmentType.SKYPEAUDIOSDK || type == AttachmentType.SKYPEVIDEOSDK) {
            description = R.string.talk_last_message_meeting;
        } else {
            description = R.string.talk_last_message_file;
        }
        return context.getString(description);
    }

    private Guid getOtherUserId(TalkEntity talk) {
        Guid me = TalkTimeApplication.getUserId(context);
        for (TalkParticipantEntity participant : talk.Participants) {
            if (!me.equals(participant.UserId)) {
                return participant.UserId;
            }
        }
        return Guid.empty;
    }

    static class ViewHolder {
        Guid talkId;
        BitmapMemoryImageView image;
        TextView title;
        TextView message;
        TextView time;
        TextView unread;
        ImageView sendStatus;
        View muted;
    }
}
