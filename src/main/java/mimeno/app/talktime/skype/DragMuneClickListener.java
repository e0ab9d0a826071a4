/*
 * Declares a click callback that receives the clicked drag-menu type.
 */
package mimeno.app.talktime.skype;

public interface DragMuneClickListener {
    void onClickMethod(DragView.DragMenuType type);
}
