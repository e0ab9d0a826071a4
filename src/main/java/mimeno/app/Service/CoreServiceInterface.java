/*
 * Shared constants used to address broadcasts between the receivers, CoreService and the main
 * activity: message ids 3000 to 3015, category names and action strings.
 */
package mimeno.app.Service;

public interface CoreServiceInterface {
    /**
     * Ids run consecutively from 3000 to 3015, so a new id needs an unused value to stay distinct.
     */
    int MSG_ID_KickOut=3000;
    int MSG_ID_WebsocketConnected=3001;
    int MSG_ID_CheckSignInValid=3002;
    int MSG_ID_CheckSignInValidFailed=3003;
    int MSG_ID_RefreshTalkTimeDetail=3004;
    int MSG_ID_RefreshTaskForceDetail=3005;
    int MSG_ID_RefreshMomentGarden=3006;
    int MSG_ID_RefreshDirectory=3007;
    int MSG_ID_RefreshDirectoryNewExternalUserRequest=3008;
    int MSG_ID_RefreshDirectoryAcceptedExternalUserRequest=3009;
    int MSG_ID_RefreshLiveVote=3010;
    int MSG_ID_RefreshNewsBoard=3011;
    int MSG_ID_RefreshMomentGardenNewMoment=3012;
	int MSG_ID_RefreshBreezeDetail=3013;
	int MSG_ID_RefreshFootprint=3014;
	int MSG_ID_RefreshWishingWellDetail=3015;

    String CATEGORY_WEBSOCKETRECEIVER_NAME="mimeno.app.CoreReceiver";
    String CATEGORY_CORESERVICE_NAME="mimeno.app.CoreService";
    String CATEGORY_MAINACTIVITY_MESSAGERECEIVER_NAME="mimeno.app.MainActivity.MessageReceiver";

    /**
     * CoreReceiver matches ACTION_RECVMSG and rebroadcasts the message under
     * ACTION_MAINACTIVITY_RECVMSG, so the two values must stay different.
     */
    String ACTION_RECVMSG = "mimeno.app.CoreReceiver.ACTION_RECVMSG";
    String ACTION_MAINACTIVITY_RECVMSG = "mimeno.app.MainActivity.ACTION_RECVMSG";
    String ACTION_CLOSE = "mimeno.app.coreservice.ACTION_CLOSE";
    String ACTION_CONNECT = "mimeno.app.coreservice.ACTION_START";
    String ACTION_PING = "mimeno.app.coreservice.ACTION_PING";
    String ACTION_AUTO_SIGNIN="mimeno.app.coreservice.ACTION_AUTOSIGN";
    String ACTION_RESET="mimeno.app.coreservice.ACTION_RESET";

}
