/*
 * Binds a task's attachments to tiles of a grid-style layout. getView caches each tile's views in
 * ViewHolder and sets the attachment's status from the files on disk. It then shows one of three
 * looks: an image loaded by URL through BOImageLoader, an animated GIF read from the local file or
 * queued in the DownloadPool, or a colored block with a type icon and the file name. The adapter
 * is each bound attachment's listener. Of its callbacks, only the two-argument completed has a
 * body, which posts to the main thread to put a finished download into its tile if that tile still
 * shows the attachment.
 */
package mimeno.taskforce.ui.adapter;

import android.app.Activity;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.StorageUtility;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.common.Constants;
import mimeno.taskforce.ui.R;
import mimeno.taskforce.ui.TaskForceApplication;

import collaboration.common.felipecsl.gifimageview.library.GifImageView;
import collaboration.infrastructure.attachment.callback.AttachmentStatusListener;
import collaboration.infrastructure.attachment.download.DownloadPool;
import collaboration.infrastructure.attachment.download.DownloadStatus;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentExtension;
import collaboration.infrastructure.attachment.models.AttachmentType;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class TaskMultimediaSuKobuAdapter extends BaseAdapter implements
        AttachmentStatusListener {
    /**
     * Backing list; setData keeps the caller's list object itself, so addData appends to it and
     * getAttachments returns it.
     */
    private ArrayList<Attachment> attachments = new ArrayList<Attachment>();
    private Context context;
    private LayoutInflater inflater;
    /**
     * Task whose folder from getTalkTimeAttachmentPath holds downloaded files, and whose id is
     * used to build attachment URLs.
     */
    private Guid taskId = Guid.empty;
    /**
     * Bound to the main looper so completed changes views on the UI thread.
     */
    private Handler handler;
    private DownloadPool downloadPool;
    private DisplayImageOptions options;
    private int standardSize;
    private Activity activity;
    private int position;

    public TaskMultimediaSuKobuAdapter(Activity context, Guid taskId,
            DownloadPool downloadPool) {

        this.context = context;
        this.activity = context;
        this.taskId = taskId;
        inflater = LayoutInflater.from(this.context);
        handler = new Handler(Looper.getMainLooper());
        this.downloadPool = downloadPool;

        // 150 dp converted to pixels; if the conversion gives 0, Constants.portraitSizeL is used
        // instead.
        standardSize = DensityUtils.dp2px(150f);

        if (standardSize == 0) {
            standardSize = Constants.portraitSizeL;
        }

        // Settings for the URL image load: integer in-sample scaling, RGB_565 bitmaps, memory and
        // disk caching, and EXIF orientation.
        options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .showImageOnFail(R.drawable.image_load_fail)
                .showImageOnFail(R.drawable.sodoku_image_bac).build();
    }

    public void setData(ArrayList<Attachment> attachments) {
        this.attachments = attachments;
        notifyDataSetChanged();
    }

    public void addData(ArrayList<Attachment> attachments) {
        this.attachments.addAll(attachments);
        notifyDataSetChanged();
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    @Override
    public int getCount() {
        return attachments.size();
    }

    @Override
    public Object getItem(int position) {
        return attachments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids change when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        this.position = position;
        ViewHolder holder;
        // Views are looked up once per inflated tile and cached in its tag; recycled tiles reuse
        // that holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context,
                    R.layout.task_layout_attachment_sudoku_item_view, null);
            holder.image = (BitmapMemoryImageView) convertView
                    .findViewById(R.id.image);
            holder.fileBack = (ImageView) convertView
                    .findViewById(R.id.file_back);
            holder.gif = (GifImageView) convertView.findViewById(R.id.gif);
            holder.fileName = (TextView) convertView
                    .findViewById(R.id.file_name);
            holder.type = (ImageView) convertView
                    .findViewById(R.id.attachment_type);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Attachment attachment = attachments.get(position);

        // Status is computed before initAttachmentView because the GIF branch reads
        // attachment.status.
        attachment.listener = this;
        initAttachmentStatus(attachment);
        initAttachmentView(holder, attachment);

        return convertView;
    }

    private void initAttachmentView(ViewHolder holder,
            final Attachment attachment) {
        // Every optional view is hidden first, so a recycled tile keeps nothing from the type it
        // showed before; each case then shows only its own views.
        holder.fileName.setVisibility(View.GONE);
        holder.type.setVisibility(View.GONE);
        holder.gif.setVisibility(View.GONE);
        holder.image.setVisibility(View.GONE);
        holder.fileBack.setVisibility(View.GONE);

        // The attachment keeps this holder so completed() can update the GIF view; a recycled
        // holder may by then belong to another attachment, so completed() checks it first.
        attachment.viewHolder = holder;
        holder.attachment = attachment;
        String filePath = AttachmentDirectory.getTalkTimeAttachmentPath(taskId,
                attachment.id.toString());
        File attachmentFile = new File(filePath);
        boolean exists = attachmentFile.exists();
        switch (attachment.type) {
        // File, video, audio and record attachments, like any unlisted type, get the colored
        // block, the type icon and the name.
        case FILE:
        case VIDEO:
        case AUDIO:
        case RECORD:
            holder.fileName.setVisibility(View.VISIBLE);
            holder.type.setVisibility(View.VISIBLE);
            holder.fileBack.setVisibility(View.VISIBLE);
            holder.fileName.setText(attachment.name);
            showImageAndType(holder.fileBack, holder.type, attachment);
            break;
        case GIF:
            holder.gif.setVisibility(View.VISIBLE);

            // The GIF plays from disk only when it is marked DOWNLOADED and the file is non-empty.
            // Otherwise the full file is queued for download to the same path, and addTask is
            // called again on each bind until the file is there.
            if (attachment.status == DownloadStatus.DOWNLOADED && exists && attachmentFile.length() != 0) {
                holder.gif.setBytes(StorageUtility.getFileBytes(filePath));
                holder.gif.startAnimation();
            } else {
                String url = TaskForceApplication.getAttachmentUrl(taskId, attachment.id);
                downloadPool.addTask(attachment, url, filePath);
            }
            break;
        case IMAGE:
            holder.image.setVisibility(View.VISIBLE);
            // Images always load from the attachment URL rather than from local files: the
            // placeholder drawable is displayed first, then the URL load with options is started
            // on the same view.
            String url = TaskForceApplication.getAttachmentUrl(taskId,
                    attachment.id);
            BOImageLoader.getInstance().DisplayImage("drawable://" + R.drawable.sodoku_image_bac, holder.image);
            BOImageLoader.getInstance().DisplayImage(url, holder.image, options);
            break;
        default:
            holder.fileName.setVisibility(View.VISIBLE);
            holder.type.setVisibility(View.VISIBLE);
            holder.fileBack.setVisibility(View.VISIBLE);
            holder.fileName.setText(attachment.name);
            showImageAndType(holder.fileBack, holder.type, attachment);
            break;
        }
    }

    /**
     * The same lookup is called twice. With true it gives a color resource, painted as a
     * ColorDrawable on the back view; with false it gives a drawable, set as the type view's
     * background.
     */
    private void showImageAndType(ImageView image, ImageView type,
            Attachment attachment) {
        int drawable = AttachmentExtension.getTypeColorOrIconResourceIdForSudoku(
                attachment.mimeType, true);
        Resources resources = context.getResources();
        image.setImageDrawable(new ColorDrawable(resources.getColor(drawable)));
        drawable = AttachmentExtension.getTypeColorOrIconResourceIdForSudoku(
                attachment.mimeType, false);
        type.setBackgroundResource(drawable);
    }

    /**
     * IMAGE status depends only on the _preview file, other types only on the main file. For
     * example, an image whose full file exists but has no preview is NOTDOWNLOAD.
     */
    private void initAttachmentStatus(Attachment attachment) {
        boolean existFile = false;
        String filePath = AttachmentDirectory.getTalkTimeAttachmentPath(taskId,
                attachment.id.toString());
        File file = new File(filePath);
        existFile = file.exists();
        if (attachment.type == AttachmentType.IMAGE) {
            String imagePreviewPath = filePath + "_preview";
            File imagePreviewFile = new File(imagePreviewPath);
            boolean previewExists = imagePreviewFile.exists();
            if (previewExists) {
                attachment.status = DownloadStatus.DOWNLOADED;
            } else {
                attachment.status = DownloadStatus.NOTDOWNLOAD;
            }
        } else {
            if (existFile) {
                attachment.status = DownloadStatus.DOWNLOADED;
            } else {
                attachment.status = DownloadStatus.NOTDOWNLOAD;
            }
        }
    }

    /**
     * Tiles show no progress, so progress reports are ignored.
     */
    @Override
    public void onPublishProgress(int progress, Attachment attachment) {
    }

    /**
     * On success, the file on disk is shown in the tile's GIF view through its URI, but only when
     * the holder saved on the attachment still points back to it, so a tile recycled to another
     * attachment is left alone. On failure only the status changes and the tile is not redrawn.
     */
    @Override
    public void completed(final Attachment attachment,
            final boolean isSucceeded) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (isSucceeded) {
                    String filePath = AttachmentDirectory
                            .getTalkTimeAttachmentPath(taskId, attachment.id
                                    .toString());
                    File attachmentFile = new File(filePath);
                    boolean exists = attachmentFile.exists();
                    if (exists) {
                        ViewHolder holder = (ViewHolder)attachment.viewHolder;
                        if (holder.attachment == attachment) {
                            holder.gif.setImageURI(Uri.fromFile(attachmentFile));
                        }
                    }
                } else {
                    attachment.status = DownloadStatus.NOTDOWNLOAD;
                }
            }
        });
    }

    @Override
    public void completed(Attachment attachment, boolean isSucceeded,
            Date date) {
    }

    /**
     * Views of one tile, plus the attachment currently bound to it, which completed checks before
     * touching the tile.
     */
    static class ViewHolder {
        BitmapMemoryImageView image;
        GifImageView gif;
        ImageView fileBack;
        TextView fileName;
        ImageView type;
        Attachment attachment;
    }
}
