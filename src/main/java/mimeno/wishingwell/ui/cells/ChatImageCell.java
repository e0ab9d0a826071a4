/*
 * Shows an image attachment of a wish log entry inside a chat list cell and handles taps and long
 * presses on it. setMessageObject deserializes the attachment, sizes the ImageView with resizeView
 * and asks AttachmentManager for a preview, with this cell as the delegate. fileDidLoaded then
 * records the loaded path and draws the local file on the UI thread, and fileDidFailedLoad puts
 * the default image back. Once a preview path is known, a tap fetches the wish's image attachments
 * and opens a pager, or a single-image detail screen when that cannot be done. A long press lets
 * the applicant add the image to the wish's materials by fetching the wish with GetWish and saving
 * it with UpdateWish; the tap path reads wish.getId(), so setWish must be called before the user
 * can tap.
 */
package mimeno.wishingwell.ui.cells;

import android.app.Activity;
import android.app.Dialog;
import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.MimeUtils;
import android.common.StorageUtility;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.common.log.Logger;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import mimeno.common.Constants;
import mimeno.wishingwell.invokeitems.FetchAttachments;
import mimeno.wishingwell.invokeitems.GetWish;
import mimeno.wishingwell.invokeitems.UpdateWish;
import mimeno.wishingwell.model.Wish;
import mimeno.wishingwell.model.WishLog;
import mimeno.wishingwell.model.WishStatus;
import mimeno.wishingwell.ui.R;
import mimeno.wishingwell.ui.WishingWellApplication;
import mimeno.wishingwell.ui.utils.AttachmentManager;

import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentType;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatImageCell extends BaseCell implements AttachmentManager.FileLoaderDelegate, View.OnClickListener, View.OnLongClickListener {
    public static final String TAG = ChatImageCell.class.getName();
    private ImageView imageView;

    /**
     * Key of the last preview that AttachmentManager reported as loaded for the bound attachment;
     * onClick does nothing while it is empty.
     */
    private String filePath;

    /**
     * Id of the attachment bound by the latest setMessageObject; the loader callbacks compare
     * against it, so a result for an earlier binding of this reused cell is dropped.
     */
    private Guid mAttachmentId;

    private Wish wish;

    public Wish getWish() {
        return wish;
    }

    public void setWish(Wish wish) {
        this.wish = wish;
    }

    public ChatImageCell(Context context) {
        super(context);
    }

    @Override
    public View onCreateCellView(Context context, View convertView) {
        imageView = new ImageView(context);
        return imageView;
    }

    @Override
    public void onCellViewCreated(Context context, View view) {
        imageView.setOnClickListener(this);
        imageView.setOnLongClickListener(this);
    }


    /**
     * Attachment deserialized by the latest setMessageObject call; resizeView, both click handlers
     * and addMaterials read it.
     */
    private Attachment attachment;

    /**
     * Fits the attachment into a square of side Constants.portraitSizeL, keeps its aspect ratio
     * and returns {width, height}. Images already within the limit keep their size, and a zero
     * width or height gives the full square. With a limit of 300, a 600x400 image takes the first
     * branch: h = 300 / 600 * 400 = 200 and w = 300. A 400x600 image gives 200x300, and an 800x800
     * image, with equal sides, falls to the else branch and becomes 300x300.
     */
    private int[] resizeView() {

        int w = attachment.width;
        int h = attachment.height;

        if (w == 0 || h == 0) {
            w = Constants.portraitSizeL;
            h = Constants.portraitSizeL;
        }

        if (w > Constants.portraitSizeL || h > Constants.portraitSizeL) {
            if (w > h) {
                // The int cast truncates, so the scaled side can come out one pixel short of the
                // exact ratio.
                h = (int) ((Constants.portraitSizeL * 1.0 / w) * h);
                w = Constants.portraitSizeL;
            } else {
                w = (int) ((Constants.portraitSizeL * 1.0 / h) * w);
                h = Constants.portraitSizeL;
            }
        }

        return new int[]{w,h};
    }
    /**
     * Kept for the loader callbacks and click handlers, which run after setMessageObject returns;
     * position becomes the view tag.
     */
    private Guid wishId;
    private int position;


    @Override
    public void setMessageObject(int position, Guid wishId, WishLog message) {
        super.setMessageObject(position, wishId, message);

        if (Guid.isNullOrEmpty(wishId))
            return;
        if (message == null)
            return;
        this.wishId = wishId;
        this.position = position;
        Logger.info(TAG,"setMessageObject :  " + message.getAttachmentsJson());
        // Resetting to the placeholder first means a reused cell does not show the previous
        // message's image while the new preview loads. The cell also stays on the placeholder if
        // the attachment cannot be deserialized.
        imageView.setImageResource(R.drawable.default_image);

        attachment = WishLog.deserializeAttachment(message);

        if (attachment == null)
            return;

        mAttachmentId = attachment.id;

        int[] wh = resizeView();

        // The cast requires the parent to have given the view LinearLayout.LayoutParams; any other
        // type throws ClassCastException.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.width = wh[0];
        layoutParams.height = wh[1];
        layoutParams.gravity = Gravity.LEFT;

        imageView.setLayoutParams(layoutParams);

        // The preview is requested at the same fitted size used for the layout, so the bitmap
        // matches the view's bounds.
        AttachmentManager.getInstance().loadImagePreview(getContext(), wishId, attachment, wh[0], wh[1], true, false, this);


    }

    @Override
    public void fileUploadProgressChanged(String key, float progress) {

    }

    @Override
    public void fileDidUploaded(String key, Guid attachmentId) {

    }

    @Override
    public void fileDidFailedUpload(String key) {

    }

    @Override
    public void fileDidLoaded(Guid attachmentId, String key, File file, int type) {
        // A load for an attachment other than the one currently bound is ignored, so it never
        // sets filePath.
        if (imageView == null || !attachmentId.equals(mAttachmentId))
            return;

        final String location = key;
        // Stored before the post, so onClick can act as soon as this callback returns, even before
        // the image is drawn.
        filePath = location;

        // View changes are posted to the view's UI thread. The id is checked again inside because
        // the cell may be rebound to another message between this callback and the Runnable
        // running.
        imageView.post(new Runnable() {
            @Override
            public void run() {

                if (imageView == null || !attachmentId.equals(mAttachmentId))
                    return;

                Logger.info(TAG,"fileDidLoaded :  " + location);

                imageView.setTag(position);

                // Recomputed from the attachment bound when the Runnable runs; the id check above
                // makes it the one that loaded.
                int[] wh = resizeView();

                BOImageLoader.getInstance().DisplayLocalFile(location, imageView, wh[0], wh[1]);
            }
        });

    }

    @Override
    public void fileDidFailedLoad(Guid attachmentId, String key, int type) {

        imageView.post(new Runnable() {
            @Override
            public void run() {
                if (imageView != null) {
                    imageView.setTag(position);
                    imageView.setImageResource(R.drawable.default_image);
                }

            }
        });
    }

    @Override
    public void fileLoadProgressChanged(String key, float progress) {

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View v) {

        Context context = v.getContext();

        if (!TextUtils.isEmpty(filePath) && attachment != null) {


            // 放大显示图片

            String attachmentUrl = WishingWellApplication.getAttachmentUrl(wishId, attachment.id);
            // This local filePath shadows the field: it is the full attachment path from
            // AttachmentDirectory, not the preview key.
            String filePath = AttachmentDirectory.getWishingWishAttachmentPath(wishId, attachment.id.toString());

            responseToImageClick(attachment,attachmentUrl,filePath);

        }

    }

    /**
     * Opens a pager over all image attachments of the wish. showImageDetail is the fallback
     * whenever the list cannot be used: a null engine, a failed request, a non-zero result code or
     * an empty list. Both callbacks dismiss the loading view before any screen opens.
     */
    private void responseToImageClick(
            final Attachment attachment,
            final String attachmentUrl,
            final String filePath){

        HttpEngine httpEngine = WishingWellApplication.getWishingWellEngine();

        // Without an engine no request is made and no loading view is shown; the single image
        // opens directly.
        if(httpEngine == null){
            showImageDetail(attachment,attachmentUrl,filePath);
            return;
        }
        // LoadingView.show needs an Activity. If the cast or the call throws, the exception is
        // printed and the request still goes out, only without the loading view.
        try {
            LoadingView.show(getContext(),(Activity)getContext());

        }
        catch (Exception e){
            e.printStackTrace();
        }

        // Builds the filter {"MimeTypes": [...]} from MimeUtils.getImageMimeTypeList, limiting the
        // request to image MIME types.
        JsonWriter filter = new JsonWriter();
        filter.beginObject();



        filter.name("MimeTypes");

        filter.beginArray();

        List<String> mimeTypes = MimeUtils.getImageMimeTypeList();

        for (String mimeType : mimeTypes){
            filter.value(mimeType);
        }

        filter.endArray();


        filter.endObject();

        // Uses wish.getId() from setWish, while the URLs below are built from the wishId passed to
        // setMessageObject.
        FetchAttachments getAttachments = new FetchAttachments(wish.getId(), 0, 999, DateTimeUtility.getDateTimeString(new Date()), filter);

        httpEngine.invokeAsync(getAttachments, 3, true, new HttpEngineCallback() {
            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache) {

                LoadingView.dismiss();

                showImageDetail(attachment, attachmentUrl, filePath);

            }

            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache) {

                LoadingView.dismiss();

                FetchAttachments.Result result = ((FetchAttachments) item).getOutput();
                // A non-zero code is treated as a failure and falls back to the single image.
                if(result.code != 0){
                    showImageDetail(attachment, attachmentUrl, filePath);
                }
                else{
                     ArrayList<Attachment> list = result.attachments;
                    if(list == null || list.isEmpty() == true){
                        showImageDetail(attachment, attachmentUrl, filePath);
                    }
                    else{
                        showImagesImagePager(list, attachmentUrl);
                    }

                }
            }
        });

    }

    /**
     * Starts the pager on the clicked image by looking up its URL in the built list, and uses
     * index 0 when it is absent. For images returned as A, B, C, the list is reversed to C, B, A,
     * so clicking B opens at index 1.
     */
    private void showImagesImagePager(ArrayList<Attachment> list, String attachmentUrl) {

        ArrayList<String> urlList = getImageUrlsViaAttachments(list);
        if(urlList != null){
            int index = urlList.indexOf(attachmentUrl);
            if(index < 0){
                index = 0;
            }

            Intent intent = CollaborationIntentCenter.createImagePagerIntentViaUrls(getContext(), urlList, index);
            getContext().startActivity(intent);
        }
    }

    /**
     * Keeps only attachments whose type is AttachmentType.IMAGE, turns each into a URL with the
     * cell's wishId, and reverses the order of the result.
     */
    private ArrayList<String> getImageUrlsViaAttachments(ArrayList<Attachment> list) {
        ArrayList<String> result = new ArrayList<>();
        for (Attachment att :
                list) {
            if (att.type.equals(AttachmentType.IMAGE)) {
                String url = WishingWellApplication.getAttachmentUrl(wishId, att.id);
                result.add(url);
            }
        }
        Collections.reverse(result);
        return result;
    }

    /**
     * Scales the attachment's size to the screen with ImageUtils.getReSize and requests a preview
     * URL at that size. It then passes the preview URL, the full attachment URL, the local path
     * and the byte size, narrowed to int, to the detail screen.
     */
    private void showImageDetail(Attachment attachment,String attachmentUrl,String filePath) {

        int screenWidth = DensityUtils.getScreenWidth(getContext());
        int screenHeight = DensityUtils.getScreenHeight(getContext());
        int[] wh = ImageUtils.getReSize(
                attachment.width,
                attachment.height,
                screenWidth,
                screenHeight);

        String previewUrl = WishingWellApplication.getPreviewImageUrl(wishId, attachment.id, wh[0], wh[1]);
        Intent intent = CollaborationIntentCenter
                .createImageDetailIntent(getContext(),
                        previewUrl,
                        attachmentUrl,
                        filePath,
                        (int) attachment.size);
        getContext().startActivity(intent);
    }

    @Override
    public boolean onLongClick(View v) {
        if(attachment == null || wish == null || Guid.isNullOrEmpty(wishId))
            return true;

        if(wish.isApplicant(DirectoryConfiguration.getUserId(mContext)) == false){

            return true;

        }

        if(!wish.isEditable()){

            return true;
        }

        if(wish.getStatus() == WishStatus.Approved){

            // 已经审批的，不能添加材料

            return true;
        }

        if(wish.getStatus() == WishStatus.Rejected){

            // 拒绝的，不能添加材料

            return true;
        }

        if(wish.getStatus() == WishStatus.Cancelled){

            return true;

        }

        showActionDialog();


        return true;
    }

    /**
     * Offers two items: index 0 adds the image to the materials and index 1 cancels. The dialog is
     * dismissed after either item, including after addMaterials has started its request.
     */
    private void showActionDialog() {
        final Dialog dlg = new Dialog(getContext());

        View view = View.inflate(getContext(), R.layout.list_dialog, null);

        ListView menus = (ListView) view.findViewById(R.id.list_menu);

        menus.setAdapter(new ArrayAdapter(
                getContext(),
                android.R.layout.simple_list_item_1,
                new String[]{
                        getResources().getString(R.string.ww_log_dialog_add_Materials),
                        getResources().getString(R.string.dialog_menu_cancel)
                }));


        menus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int item, long id) {

                switch (item) {
                    case 0:

                        addMaterials();


                        break;
                    case 1:

                        dlg.dismiss();
                        break;
                    default:
                        break;
                }
                dlg.dismiss();
            }
        });

        dlg.setContentView(view);
        dlg.setTitle(R.string.action_dialog_title);
        dlg.show();
    }

    /**
     * Fetches the latest wish with GetWish, adds this attachment to its materials and saves it
     * with UpdateWish, so the list written is the server's current one rather than the copy set
     * through setWish. On code 0, the local attachment file is copied to the path from
     * AttachmentDirectory.getWWAttachmentPath, a NotificationCenter notification is posted, and a
     * toast confirms the change.
     */
    private void addMaterials() {

        LoadingView.show(mContext, (Activity) mContext);
        GetWish getWish = new GetWish(this.wishId, new Date());
        WishingWellApplication.getWishingWellEngine().invokeAsync(getWish, 3, true,
                new HttpEngineHandleStatusCallBack(mContext,
                        HttpEngineHandleStatusCallBack.RequestType.LoadingData, true){
                    @Override
                    public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                        Wish result = ((GetWish)item).getOutput();

                        try {
                            ArrayList<Attachment> Materials = null;
                            // An empty materials JSON, or one that deserializes to null, starts a
                            // new list.
                            if(TextUtils.isEmpty(result.getMaterialsJson())){
                                Materials = new ArrayList<>();
                            }
                            else{

                                Materials = Attachment.deserialize(new JSONObject(result.getMaterialsJson()));

                                if(Materials == null){
                                    Materials = new ArrayList<>();
                                }
                            }

                            // Relies on Attachment.equals. When the attachment is already in the
                            // list, the user is told and nothing is saved.
                            if(Materials.contains(attachment)){
                                Toast.makeText(mContext,
                                        R.string.ww_log_toast_added_materials, Toast.LENGTH_LONG).show();
                                LoadingView.dismiss();
                                return;
                            }

                            // The new entry gets the current local time. The loop below converts
                            // every entry in the list, not only the new one, from local time to
                            // UTC before serialization.
                            attachment.CreatedDate = new Date();

                            Materials.add(attachment);

                            for (Attachment att : Materials)
                            {
                                att.CreatedDate = DateTimeUtility.convertLocalToUtc(att.CreatedDate);
                            }
                            JsonWriter writer = new JsonWriter();
                            Attachment.serialize(writer, Materials );
                            result.setMaterialsJson(writer.close());

                            UpdateWish updateWish = new UpdateWish(result);


                            WishingWellApplication.getWishingWellEngine().invokeAsync(updateWish, 3, true,
                                    new HttpEngineHandleStatusCallBack(mContext,
                                          HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                                @Override
                                public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                                    LoadingView.dismiss();
                                    HttpInvokeItem.HttpInvokeItemStandardOutput result = (HttpInvokeItem.HttpInvokeItemStandardOutput) ((UpdateWish) item).getOutput();
                                    // Code 0 means the wish was saved; any other code shows the
                                    // failure toast and skips the file copy.
                                    int code = (int) result.code;
                                    if(code == 0){

                                        try {
                                            String srcAttachmentFileName = AttachmentDirectory.getWishingWishAttachmentPath(wishId, attachment.id.toString());
                                            File srcAttachmentFile = new File(srcAttachmentFileName);

                                            String desAttachmentFileName = AttachmentDirectory.getWWAttachmentPath(attachment.id,
                                                    "image/jpeg");
                                            File desAttachmentFile = new File(desAttachmentFileName);
                                            // An IOException from the copy is only printed; the
                                            // notification and success toast still follow, because
                                            // the wish is already saved.
                                            StorageUtility.copyFile(srcAttachmentFile, desAttachmentFile);
                                        }
                                        catch (IOException e){
                                            e.printStackTrace();
                                        }

                                        NotificationCenter.getInstance().postNotification(8287, null);

                                        Toast.makeText(mContext,
                                                R.string.result_code_wishwell_add_materials_success, Toast.LENGTH_LONG).show();
                                    }
                                    else{
                                        Toast.makeText(mContext,
                                                R.string.result_code_wishwell_add_materials_failed, Toast.LENGTH_LONG).show();
                                    }


                                }

                                @Override
                                public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                                    LoadingView.dismiss();
                                }
                            });
                            // Returning here leaves the loading view to the UpdateWish callbacks,
                            // which dismiss it.
                            return;



                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }



                    @Override
                    public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {

                        // A failure reported from cache leaves the loading view shown; only a
                        // non-cache failure dismisses it.
                        if(isCache == false){
                            LoadingView.dismiss();
                        }
                    }
                });

    }

}
