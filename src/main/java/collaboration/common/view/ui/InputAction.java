package collaboration.common.view.ui;

/**
 * One action of the chat input's panel: what it does, its name and its icon.
 */
public class InputAction {

    public enum ActionType {
        TAKE_PHOTO,
        PICK_IMAGE,
        EMOJI,
        LOCATION,
        PICK_FILE,
        MEDAL,
        SKYPE,
        SKYPEVIDEO,
        SKYPEAUDIO,
        CARD
    }

    public final ActionType type;
    public final int nameResourceId;
    public final int iconResourceId;

    public InputAction(ActionType type, int nameResourceId, int iconResourceId) {
        this.type = type;
        this.nameResourceId = nameResourceId;
        this.iconResourceId = iconResourceId;
    }
}
