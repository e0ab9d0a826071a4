/*
 * Wraps a WishTemplate with a group index and flags for whether it is the first or last entry, all
 * as plain settable values with no logic of their own.
 */
package mimeno.wishingwell.model;

public class WishTemplateBean {
    private int groupPosition;
    private boolean isFirstPosition;
    private boolean isLastPosition;
    private WishTemplate wishTemplate;

    public WishTemplate getWishTemplate() {
        return wishTemplate;
    }

    public void setWishTemplate(WishTemplate wishTemplate) {
        this.wishTemplate = wishTemplate;
    }

    public int getGroupPosition() {
        return groupPosition;
    }

    public void setGroupPosition(int groupPosition) {
        this.groupPosition = groupPosition;
    }

    public boolean isFirstPosition() {
        return isFirstPosition;
    }

    public void setFirstPosition(boolean isFirstPosition) {
        this.isFirstPosition = isFirstPosition;
    }

    public boolean isLastPosition() {
        return isLastPosition;
    }

    public void setLastPosition(boolean isLastPosition) {
        this.isLastPosition = isLastPosition;
    }
}
