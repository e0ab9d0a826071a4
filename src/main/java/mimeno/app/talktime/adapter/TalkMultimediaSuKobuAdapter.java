/*
 * Shows a talk's attachments as grid cells: images are loaded from their server URL through the
 * image loader, GIFs play from a downloaded local file, and other types show the file name over a
 * colour block with a type icon. getView registers the adapter as each attachment's listener, sets
 * the status from disk, then lets initAttachmentView choose the cell contents by type. A GIF not
 * yet on disk is queued in the download pool, and completed later loads the file into the GIF
 * view. The holder and the attachment point to each other so that completion can find the cell and
 * tell whether it was recycled. Progress and upload callbacks do nothing here.
 */
package mimeno.app.talktime.adapter;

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

import mimeno.app.R;
import mimeno.app.talktime.TalkTimeApplication;
import mimeno.common.Constants;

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

/**
 * 功能：数独multiAdapter
 * 
 * 
 */
public class TalkMultimediaSuKobuAdapter extends BaseAdapter implements
		AttachmentStatusListener {

	/**
	 * Listview ViewHolder
	 * 
	 */
	static class ViewHolder {
		/**
		 * The attachment field records which item the cell currently shows; completed compares it
		 * with the finished attachment.
		 */
		BitmapMemoryImageView image;
		ImageView fileBack;
		GifImageView gif;
		TextView fileName;
		ImageView type;
		Attachment attachment;
	}

	/**
	 * Current task-id
	 */
	private Guid talkId = Guid.empty;

	/**
	 * Current Adapter attachment
	 */
	private ArrayList<Attachment> attachments = new ArrayList<Attachment>();

	/**
	 * Context
	 */
	private Context context;

	/**
	 * Activity
	 */
	private Activity activity;

	private LayoutInflater inflater;
	private DownloadPool downloadPool;
	private DisplayImageOptions options;

	@SuppressWarnings("unused")
	private int position;
	private int standardSize;

	private Handler handler;

	/**
	 * Constructor
	 * 
	 * @param activity
	 *            : Activity context
	 * @param talkId
	 *            : Current talk id
	 */
	public TalkMultimediaSuKobuAdapter(Activity activity, Guid talkId,
			DownloadPool downloadPool) {
		this.context = activity;
		this.activity = activity;
		this.talkId = talkId;
		this.inflater = LayoutInflater.from(this.context);

		handler = new Handler(Looper.getMainLooper());
		this.downloadPool = downloadPool;
		// Target size of 150 dp in pixels, falling back to portraitSizeL when the conversion
		// yields 0.
		standardSize = DensityUtils.dp2px(150);
		if (standardSize == 0)
			standardSize = Constants.portraitSizeL;
		// Decodes with an integer subsample factor into RGB_565 (two bytes per pixel), caches in
		// memory and on disk, and applies EXIF orientation.
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.showImageOnFail(R.drawable.image_load_fail)
				.showImageOnFail(R.drawable.sodoku_image_bac).build();
	}

	/**
	 * Set data
	 */
	public void setData(ArrayList<Attachment> attachments) {
		// Keeps the caller's list object, so addData appends to it and getAttachments returns it.
		this.attachments = attachments;
		notifyDataSetChanged();
	}

	public void addData(ArrayList<Attachment> newAttachments) {
		this.attachments.addAll(newAttachments);
		notifyDataSetChanged();
	}

	/**
	 * Get attachment list
	 */
	public ArrayList<Attachment> getAttachments() {
		return this.attachments;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return this.attachments.size();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return this.attachments.get(position);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		ViewHolder viewHolder = null;
		this.position = position;
		if (convertview == null) {
			viewHolder = new ViewHolder();
			convertview = View.inflate(context,
					R.layout.layout_attachment_sudoku_item_view, null);
			viewHolder.image = (BitmapMemoryImageView) convertview
					.findViewById(R.id.image);
			viewHolder.fileBack = (ImageView) convertview
					.findViewById(R.id.file_back);
			viewHolder.gif = (GifImageView) convertview.findViewById(R.id.gif);
			viewHolder.fileName = (TextView) convertview
					.findViewById(R.id.file_name);
			viewHolder.type = (ImageView) convertview
					.findViewById(R.id.attachment_type);
			convertview.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertview.getTag();
		}
		// Set data to Listview item
		Attachment attachment = attachments.get(position);
		attachment.listener = this;
		// Status must be set first because the GIF branch of initAttachmentView decides between
		// playing and downloading from it.
		initAttachmentStatus(attachment);
		initAttachmentView(viewHolder, attachment);
		return convertview;
	}

	/**
	 * Init Attachment View
	 */
	private void initAttachmentView(ViewHolder holder, Attachment attachment) {
		// Every optional view is hidden first so a recycled cell keeps nothing from its previous
		// type; each case then shows only its own views.
		holder.fileName.setVisibility(View.GONE);
		holder.type.setVisibility(View.GONE);
		holder.gif.setVisibility(View.GONE);
		holder.image.setVisibility(View.GONE);
		holder.fileBack.setVisibility(View.GONE);

		// Two-way link that lets completed reach the cell from the attachment and check that the
		// cell still holds it.
		attachment.viewHolder = holder;
		holder.attachment = attachment;
		String attachmentFilePath = AttachmentDirectory
				.getTalkTimeAttachmentPath(talkId, attachment.id.toString());

		File attachmentFile = new File(attachmentFilePath);
		boolean existFile = attachmentFile.exists();
		switch (attachment.type) {
		// Images do not use local files here: a bundled drawable URI is displayed first, then the
		// full attachment URL is requested with the shared options.
		case IMAGE:
			holder.image.setVisibility(View.VISIBLE);
			String url = TalkTimeApplication.getAttachmentUrl(talkId,
					attachment.id);

			BOImageLoader.getInstance().DisplayImage(
					"drawable://2130839616", holder.image);
			BOImageLoader.getInstance().DisplayImage(url, holder.image,
					options);

			break;
		case GIF:
			holder.gif.setVisibility(View.VISIBLE);
			// A GIF plays only when marked DOWNLOADED and the file is non-empty; otherwise,
			// including for a zero-length file, a download is queued again on each bind.
			if (attachment.status == DownloadStatus.DOWNLOADED && existFile
					&& attachmentFile != null && attachmentFile.length() != 0) {
				holder.gif
						.setBytes(StorageUtility.getFileBytes(attachmentFilePath));
				holder.gif.startAnimation();
			} else {
				downloadPool
						.addTask(attachment, TalkTimeApplication
								.getAttachmentUrl(talkId, attachment.id),
								attachmentFilePath);
			}
			break;
		// These types fall through to the default layout: name, colour block and type icon.
		case VIDEO:
		case AUDIO:
		case RECORD:
		case FILE:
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
	 * 显示颜色要采用image背景，显示icon来使用 type背景 attachment_class attachment_color
	 * 
	 * @param image
	 * @param type
	 * @param attachment
	 */
	private void showImageAndType(ImageView image, ImageView type,
			Attachment attachment) {

		// The flag selects the resource kind: true yields a colour used to fill fileBack, false
		// yields an icon set as the type view's background.
		int id = AttachmentExtension.getTypeColorOrIconResourceIdForSudoku(
				attachment.mimeType, true);
		Resources resources = context.getResources();
		image.setImageDrawable(new ColorDrawable(resources.getColor(id)));

		id = AttachmentExtension.getTypeColorOrIconResourceIdForSudoku(
				attachment.mimeType, false);

		type.setBackgroundResource(id);

	}

	/**
	 * Init Attachment status
	 */
	private void initAttachmentStatus(Attachment attachment) {
		// For images only the preview file counts as downloaded; other types depend on the full
		// file.
		String attachmentFilePath = AttachmentDirectory
				.getTalkTimeAttachmentPath(talkId, attachment.id.toString());
		File attachmentFile = new File(attachmentFilePath);
		boolean existFile = attachmentFile.exists();
		if (attachment.type == AttachmentType.IMAGE) {
			String imagePreviewFilePath = attachmentFilePath + "_preview";
			File imagePreviewFile = new File(imagePreviewFilePath);
			boolean existImagePreviewFile = imagePreviewFile.exists();

			if (existImagePreviewFile) {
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
	 * Progress is not shown in the grid.
	 */
	@Override
	public void onPublishProgress(int progress, Attachment attachment) {
	}

	/**
	 * Upload-completion variant; this adapter takes no action on it.
	 */
	@Override
	public void completed(final Attachment attachment,
			final boolean isSucceeded, Date uploadDate) {

	}

	@Override
	public void completed(final Attachment attachment,
			final boolean isSucceeded) {
		// This runs for every completed download, updates only the GIF view, and only when the
		// cell still shows this attachment.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (isSucceeded) {
					// The cast of attachment.viewHolder relies on initAttachmentView having set it
					// before the GIF download was queued.
					String attachmentFilePath = AttachmentDirectory
							.getTalkTimeAttachmentPath(talkId, attachment.id
									.toString());
					File attachmentFile = new File(attachmentFilePath);
					boolean existFile = attachmentFile.exists();
					if (existFile
							&& ((ViewHolder) attachment.viewHolder).attachment == attachment) {
						((ViewHolder) attachment.viewHolder).gif
								.setImageURI(Uri.fromFile(attachmentFile));
					}
				} else {
					// On failure no view changes; the next bind recomputes the status from disk
					// and queues the GIF again.
					attachment.status = DownloadStatus.NOTDOWNLOAD;
				}
			}
		});
	}
}
