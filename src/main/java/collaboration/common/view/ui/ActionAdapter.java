package collaboration.common.view.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import collaboration.common.R;

import java.util.ArrayList;

/**
 * The actions of the chat input's panel. Taking a photo and picking an image are always offered;
 * setActions adds the ones a screen supports, in a fixed order.
 */
public class ActionAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<InputAction> actions = new ArrayList<InputAction>();

    public ActionAdapter(Context context) {
        this.context = context;
        setActions(false, false, false, false, false, false, false);
    }

    /**
     * @param showSkypeFrame offers the video and the audio meeting
     */
    public void setActions(boolean showPickFile, boolean showLocation, boolean isShowSkype, boolean showSkypeFrame) {
        setActions(showPickFile, showLocation, false, false, isShowSkype, showSkypeFrame, showSkypeFrame);
    }

    /**
     * @param showSkypeFrame offers the video and the audio meeting
     */
    public void setActions(boolean showPickFile, boolean showLocation, boolean showMedal, boolean isShowSkype, boolean showSkypeFrame) {
        setActions(showPickFile, showLocation, showMedal, false, isShowSkype, showSkypeFrame, showSkypeFrame);
    }

    /** The chat's set, which also offers sending a contact card. */
    public void setActions(boolean showPickFile, boolean showLocation, boolean showMedal, boolean isShowSkype,
                           boolean isShowSkypeVideo, boolean isShowSkypeAudio) {
        setActions(showPickFile, showLocation, showMedal, true, isShowSkype, isShowSkypeVideo, isShowSkypeAudio);
    }

    private void setActions(boolean showPickFile, boolean showLocation, boolean showMedal, boolean showCard,
                            boolean showSkype, boolean showSkypeVideo, boolean showSkypeAudio) {
        actions.clear();
        add(InputAction.ActionType.TAKE_PHOTO, R.string.input_action_take_photo, R.drawable.input_action_take_photo, true);
        add(InputAction.ActionType.PICK_IMAGE, R.string.input_action_pick_image, R.drawable.input_action_pick_image, true);
        add(InputAction.ActionType.PICK_FILE, R.string.input_action_pick_file, R.drawable.input_action_pick_file, showPickFile);
        add(InputAction.ActionType.LOCATION, R.string.input_action_location, R.drawable.input_action_location, showLocation);
        add(InputAction.ActionType.MEDAL, R.string.input_action_medal, R.drawable.input_action_medal, showMedal);
        add(InputAction.ActionType.CARD, R.string.input_action_card, R.drawable.input_action_card, showCard);
        add(InputAction.ActionType.SKYPE, R.string.input_action_skype, R.drawable.input_action_skype, showSkype);
        add(InputAction.ActionType.SKYPEVIDEO, R.string.input_action_skype_video, R.drawable.input_action_skype_video, showSkypeVideo);
        add(InputAction.ActionType.SKYPEAUDIO, R.string.input_action_skype_audio, R.drawable.input_action_skype_audio, showSkypeAudio);
        notifyDataSetChanged();
    }

    private void add(InputAction.ActionType type, int name, int icon, boolean shown) {
        if (shown) {
            actions.add(new InputAction(type, name, icon));
        }
    }

    @Override
    public int getCount() {
        return actions.size();
    }

    @Override
    public InputAction getItem(int position) {
        return actions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return actions.get(position).type.ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.input_action_item, parent, false);
        }
        InputAction action = actions.get(position);
        ((ImageView) view.findViewById(R.id.action_icon)).setImageResource(action.iconResourceId);
        ((TextView) view.findViewById(R.id.action_name)).setText(action.nameResourceId);
        return view;
    }
}
