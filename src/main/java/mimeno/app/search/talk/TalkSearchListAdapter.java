package mimeno.app.search.talk;

import android.common.Guid;
import android.common.UrlUtility;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mimeno.app.R;
import mimeno.app.talktime.TalkTimeApplication;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.services.ImageHubService;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.PinnedHeaderListSectionedBaseAdapter;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.talktime.entity.TalkEntity;
import com.garmedor.talktime.entity.TalkParticipantEntity;
import com.garmedor.talktime.entity.TalkType;

import java.util.ArrayList;

/**
 * What a talk search found, in two sections: the colleagues to start a talk with, then the talks,
 * each with the message that matched. An empty section is left out.
 */
public class TalkSearchListAdapter extends PinnedHeaderListSectionedBaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final int portraitSize;
    private final String groupImageRootUrl;
    private final ArrayList<ArrayList<?>> sections = new ArrayList<ArrayList<?>>();
    private final ArrayList<Integer> sectionTitles = new ArrayList<Integer>();

    public TalkSearchListAdapter(Context context, int portraitSize) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.portraitSize = portraitSize;
        groupImageRootUrl = UrlUtility.combine(DirectoryConfiguration.getDefaultImageService(context), "tt");
    }

    public void setData(ArrayList<DirectoryUser> users, ArrayList<TalkEntity> talks) {
        sections.clear();
        sectionTitles.clear();
        if (users != null && !users.isEmpty()) {
            sections.add(new ArrayList<DirectoryUser>(users));
            sectionTitles.add(R.string.talk_search_section_contacts);
        }
        if (talks != null && !talks.isEmpty()) {
            sections.add(new ArrayList<TalkEntity>(talks));
            sectionTitles.add(R.string.talk_search_section_talks);
        }
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int section, int position) {
        if (section < 0 || section >= sections.size() || position < 0 || position >= sections.get(section).size()) {
            return null;
        }
        return sections.get(section).get(position);
    }

    @Override
    public long getItemId(int section, int position) {
        return position;
    }

    @Override
    public int getSectionCount() {
        return sections.size();
    }

    @Override
    public int getCountForSection(int section) {
        return sections.get(section).size();
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.talk_search_item, parent, false);
        }
        final BitmapMemoryImageView image = (BitmapMemoryImageView) convertView.findViewById(R.id.talk_image);
        final TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView detail = (TextView) convertView.findViewById(R.id.detail);
        image.setImageResource(R.drawable.default_avatar);
        Object item = getItem(section, position);
        if (item instanceof DirectoryUser) {
            DirectoryUser user = (DirectoryUser) item;
            title.setTag(null);
            title.setText(user.name);
            detail.setText(user.position);
            showPortrait(user, image);
        } else if (item instanceof TalkEntity) {
            final TalkEntity talk = (TalkEntity) item;
            detail.setText(talk.lastMessage != null ? talk.lastMessage.Text : "");
            if (talk.Type == TalkType.OneToOne) {
                title.setText("");
                Guid me = TalkTimeApplication.getUserId(context);
                for (TalkParticipantEntity participant : talk.Participants) {
                    if (!me.equals(participant.UserId)) {
                        title.setTag(participant.UserId);
                        CollaborationHeart.getDirectoryRepository().getUser(participant.UserId, new DirectoryRepository.OnUserData() {
                            @Override
                            public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                                if (user != null && user.id.equals(title.getTag())) {
                                    title.setText(user.name);
                                    showPortrait(user, image);
                                }
                            }

                            @Override
                            public void onFailure() {
                            }
                        });
                        break;
                    }
                }
            } else {
                title.setTag(null);
                title.setText(TextUtils.isEmpty(talk.Name) ? context.getString(R.string.default_talk_name) : talk.Name);
                if (!Guid.isNullOrEmpty(talk.UserTalk.Image)) {
                    BOImageLoader.getInstance().DisplayImage(UrlUtility.combine(groupImageRootUrl,
                            talk.UserTalk.Image + "_3_" + portraitSize + "_" + portraitSize + ".jpg"), image);
                }
            }
        }
        return convertView;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.header_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.textItem)).setText(sectionTitles.get(section));
        return convertView;
    }

    private void showPortrait(DirectoryUser user, BitmapMemoryImageView image) {
        ImageHubService imageHub = CollaborationHeart.getDirectoryImageHub();
        if (imageHub != null && !Guid.isNullOrEmpty(user.portraitId)) {
            BOImageLoader.getInstance().DisplayImage(imageHub.getImageUrl(user.portraitId, 7, portraitSize, portraitSize, "png"), image);
        }
    }
}
