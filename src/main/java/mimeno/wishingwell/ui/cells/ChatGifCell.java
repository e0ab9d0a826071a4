/*
 * Shows a wish log's attachment as an animated GIF, or as a still image when its name ends in .jpg
 * or .png. setMessageObject resets the view to a placeholder and asks AttachmentManager to load
 * the file with this cell as delegate. fileDidLoaded and fileDidFailedLoad then update the view
 * through its own message queue, ignoring results for an attachment other than the one bound.
 */
package mimeno.wishingwell.ui.cells;

import android.common.Guid;
import android.common.StorageUtility;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import mimeno.wishingwell.model.WishLog;
import mimeno.wishingwell.ui.R;
import mimeno.wishingwell.ui.utils.AttachmentManager;

import collaboration.common.felipecsl.gifimageview.library.GifImageView;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.ui.images.BOImageLoader;

import java.io.File;

public class ChatGifCell extends BaseCell implements
		AttachmentManager.FileLoaderDelegate {

	private GifImageView gifImageView;
	private Attachment attachment;

	public ChatGifCell(Context context) {
		super(context);

	}

	@Override
	public View onCreateCellView(Context context, View parentView) {
		return View.inflate(context, R.layout.layout_chat_gif_cell,
				null);
	}

	@Override
	public void onCellViewCreated(Context context, View contentView) {
		gifImageView = (GifImageView) contentView
				.findViewById(R.id.chat_cell_gif_view);
	}

	@Override
	public void setMessageObject(Guid wishId, WishLog wishLog) {
		super.setMessageObject(wishId, wishLog);
		if (Guid.isNullOrEmpty(wishId) || wishLog == null) {
			return;
		}
		gifImageView.setImageResource(R.drawable.default_image);
		attachment = WishLog.deserializeAttachment(wishLog);
		// Every binding requests the file; the cell receives the result in fileDidLoaded or
		// fileDidFailedLoad.
		AttachmentManager.getInstance().loadFile(getContext(), wishId,
				attachment, true, false, this);

	}

	@Override
	public void fileUploadProgressChanged(String location, float progress) {

	}

	@Override
	public void fileDidUploaded(String location, Guid attachmentId) {

	}

	@Override
	public void fileDidFailedUpload(String location) {

	}

	@Override
	public void fileDidLoaded(final Guid attachmentId, final String location, final File finalFile,
			int mediaId) {
		// Runs on the view's thread after 50 ms; with no bound attachment, any loaded file is
		// shown.
		gifImageView.postDelayed(new Runnable() {

			@Override
			public void run() {
				// A load for an attachment other than the one now bound is ignored.
				if (attachment != null && !attachmentId.equals(attachment.id))
					return;
				// The URI is set first, then replaced by the image loader or by byte-based GIF
				// playback below.
				gifImageView.setImageURI(Uri.fromFile(finalFile));
				if (attachment != null
						&& !TextUtils.isEmpty(attachment.name)) {
					// The name check ignores case, so "PHOTO.PNG" goes to the image loader; any
					// other name, or an empty one, is played as a GIF from the file's bytes.
					String fileName = attachment.name.toLowerCase();
					if (fileName.endsWith(".jpg") || fileName.endsWith(".png")) {
						gifImageView.clear();
						BOImageLoader.getInstance().DisplayLocalFile(location,
								gifImageView);
					} else {
						gifImageView
								.setBytes(StorageUtility.getFileBytes(location));
						gifImageView.startAnimation();
					}
				} else {
					gifImageView.setBytes(StorageUtility.getFileBytes(location));
					gifImageView.startAnimation();
				}
			}
		}, 50);

	}

	@Override
	public void fileDidFailedLoad(final Guid attachmentId, String location, int canceled) {
		gifImageView.post(new Runnable() {

			@Override
			public void run() {
				// A failure for an attachment other than the one now bound leaves its image alone.
				if (attachment != null && !attachmentId.equals(attachment.id))
					return;
				// Restores the placeholder that setMessageObject set.
				gifImageView.setImageResource(R.drawable.default_image);
			}

		});
	}

	@Override
	public void fileLoadProgressChanged(String location, float progress) {

	}

}
