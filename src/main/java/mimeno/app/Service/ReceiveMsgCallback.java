/*
 * Declares the handlers an implementer must supply for events from incoming socket messages. They
 * cover sign-in checks, sign-in from elsewhere, refreshing screens with the ids involved, unread
 * counts, recalls, pin and notification state, and the socket connecting. No logic lives here.
 */
package mimeno.app.Service;

import android.common.Guid;

public interface ReceiveMsgCallback {
    void onCheckSignInStart();
    void onCheckSignInFailed();

    void onRefreshTalkTimeDetail();
    /**
     * Both ids are passed so the implementer can refresh the item and its unread counter together.
     */
    void onRefreshTaskForceDetail(Guid taskForceId,Guid unreadCountID);

    /**
     * 刷新动态朋友圈
     */
    void onRefreshMomentGarden();
    void onRefreshFootprint(Guid blockId);
    /**
     * 刷新微心愿
     */
    void onRefreshWishingWellDetail(Guid wishingWellId, Guid unreadCountId);
    void onRefreshLiveVote(Guid messageId);
    void onRefreshDirectory();
    void onRefreshDirectoryNewExternalUserRequest();
    void onRefreshDirectoryAcceptedExternalUserRequest();
    /**
     * Unlike the other unread ids, this one is a long rather than a Guid.
     */
    void onRefreshBreezeDetail(Guid breezeId, long unreadCountId);
    void onRefreshMomentGardenNewMoment(Guid momentGardenId);

    void onRefreshDataCube();
    void onRefreshCalendar();
    void onSignInFromOther(String strError);
    void onRefreshMessageRecall(Guid messageId);
    void onSyncTalkTimeDateState();
    void onRefreshNeedNotification();
    void onRefreshIsPinned();

    void onRefreshTaskForceUnreadCount(Guid breezeId);
    void onRefreshWishingWellUnreadCount(Guid breezeId);

    void onWebsocketConnected();
    void onRefreshNewsBoard(Guid appId, Guid newsId);
    void onRefreshWishingWellArchive();
}
