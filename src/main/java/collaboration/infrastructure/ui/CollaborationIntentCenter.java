package collaboration.infrastructure.ui;

import android.common.Guid;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import collaboration.infrastructure.services.ImageHubService;

import com.garmedor.talktime.entity.MessageEntity;

/**
 * Builds the intents that open the shared screens: a user's details, the image pager and the
 * single image view. The extras are the ones those screens read.
 */
public class CollaborationIntentCenter {

    // The screens are named rather than referenced, as they belong to the directory part.
    private static final String USER_DETAIL_ACTIVITY = "collaboration.infrastructure.ui.UserDetailActivity";
    private static final String IMAGE_PAGER_ACTIVITY = "collaboration.infrastructure.ui.ImagePagerActivity";
    private static final String IMAGE_DETAIL_ACTIVITY = "collaboration.infrastructure.ui.ImageDetailActivity";

    public static Intent createUserDetailIntent(Context context, Guid userId) {
        Intent intent = new Intent().setClassName(context, USER_DETAIL_ACTIVITY);
        intent.putExtra("UserId", userId);
        return intent;
    }

    /**
     * Pages through local image files, starting at position. The pager can delete images and
     * returns the remaining paths as "imagePathList".
     */
    public static Intent createImagePagerIntent(Context context, ArrayList<String> imagePaths, int position) {
        Intent intent = new Intent().setClassName(context, IMAGE_PAGER_ACTIVITY);
        intent.putExtra("imagePathList", imagePaths);
        intent.putExtra("displayPosition", position);
        return intent;
    }

    /**
     * Pages through images stored in an image hub, each shown at the screen's size.
     */
    public static Intent createImagePagerIntent(Context context, List<Guid> imageIds, ImageHubService imageHub, int position) {
        return createImagePagerIntentViaUrls(context, imageUrls(imageIds, imageHub), position);
    }

    /**
     * As createImagePagerIntent for hub images, with each image's text handed on as
     * "imageTextList".
     */
    public static Intent createImageAndTextPagerIntent(Context context, List<Guid> imageIds, ArrayList<String> texts,
                                                       ImageHubService imageHub, int position) {
        Intent intent = createImagePagerIntent(context, imageIds, imageHub, position);
        intent.putExtra("imageTextList", texts);
        return intent;
    }

    /**
     * Pages through images at the given urls; a tap closes the pager.
     */
    public static Intent createImagePagerIntentViaUrls(Context context, ArrayList<String> imageUrls, int position) {
        Intent intent = new Intent().setClassName(context, IMAGE_PAGER_ACTIVITY);
        intent.putExtra("imageUrlList", imageUrls);
        intent.putExtra("displayPosition", position);
        intent.putExtra("isDeleteButtonVisibility", false);
        intent.putExtra("isSingleClickedFinish", true);
        return intent;
    }

    /**
     * Pages through the images of a list of message attachments, with the page count shown.
     */
    public static Intent createImagePagerIntentViaUrls(Context context, ArrayList<String> imageUrls,
                                                       ArrayList<Guid> messageIds, int position) {
        Intent intent = createImagePagerIntentViaUrls(context, imageUrls, position);
        intent.putExtra("imageMessageIdList", messageIds);
        intent.putExtra("FromAttachmentList", true);
        return intent;
    }

    /**
     * Shows one image downloaded from imageUrl into imagePath.
     */
    public static Intent createImageDetailIntent(Context context, String imageUrl, String imagePath) {
        Intent intent = new Intent().setClassName(context, IMAGE_DETAIL_ACTIVITY);
        intent.putExtra("imageUrl", imageUrl);
        intent.putExtra("imagePath", imagePath);
        return intent;
    }

    /**
     * Shows one image: its preview first, then the full image of originSize bytes downloaded
     * from imageUrl into imagePath.
     */
    public static Intent createImageDetailIntent(Context context, String previewUrl, String imageUrl,
                                                 String imagePath, int originSize) {
        Intent intent = createImageDetailIntent(context, imageUrl, imagePath);
        intent.putExtra("previewUrl", previewUrl);
        intent.putExtra("originSize", originSize);
        return intent;
    }

    /**
     * As above, for the image a talk message carries: a long press offers the message's operations
     * (forwarding it when it has attachments, saving the image) when isShowOperationMenu is set.
     */
    public static Intent createImageDetailIntent(Context context, String previewUrl, String imageUrl,
                                                 String imagePath, int originSize, boolean isShowOperationMenu,
                                                 MessageEntity message) {
        Intent intent = createImageDetailIntent(context, previewUrl, imageUrl, imagePath, originSize);
        intent.putExtra("isShowOperationMenu", isShowOperationMenu);
        if (message != null) {
            intent.putExtra("messageId", message.Id);
            intent.putExtra("talkId", message.TalkId);
            intent.putExtra("attachmentsJson", message.AttachmentsJson);
        }
        return intent;
    }

    private static ArrayList<String> imageUrls(List<Guid> imageIds, ImageHubService imageHub) {
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;
        ArrayList<String> urls = new ArrayList<String>();
        if (imageIds != null) {
            for (Guid imageId : imageIds) {
                urls.add(imageHub.getImageUrl(imageId, 3, width, height, "png"));
            }
        }
        return urls;
    }
}
