/*
 * Feeds a list of files attached to a wish, showing each row's 1-based index, name, icon or image
 * preview, and upload status. Binding a row whose upload time is not positive starts an upload,
 * and the identity set of running uploads stops repeated binds from starting another. When an
 * upload succeeds, the entity gets its server id, time, MIME type and size, the row is updated on
 * the UI thread, and the file is copied into the wish's attachment folder. That copy uses the
 * wishId from setWishId. When an upload fails, the row shows a clickable retry. The host activity
 * must be a WWAddFilesActivity, because the upload callbacks cast it to that type.
 */
package mimeno.wishingwell.ui.adapter;

import android.app.Activity;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.StorageUtility;
import android.common.log.Logger;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import mimeno.common.Constants;
import mimeno.wishingwell.entity.FileEntity;
import mimeno.wishingwell.entity.FileEntity.UploadState;
import mimeno.wishingwell.entity.FileEntityType;
import mimeno.wishingwell.ui.R;
import mimeno.wishingwell.ui.WWAddFilesActivity;
import mimeno.wishingwell.ui.WishingWellApplication;
import mimeno.wishingwell.ui.utils.DateFormatUtil;

import collaboration.infrastructure.attachment.callback.AttachmentStatusListener;
import collaboration.infrastructure.attachment.download.DownloadPool;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentExtension;
import collaboration.infrastructure.attachment.upload.UploadAttachment;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.albumutils.BitmapCache;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.images.BOImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class AddFileAdapter extends BaseAdapter {

	private static final String TAG = "AddFileAdapter";
	private LayoutInflater inflater;
	private Activity mActivity;
	private List<FileEntity> fileEntities;
	private BitmapCache bitmapCache;
	private BitmapCache.ImageCallback imageCallback;
	private Guid wishId;
	private DownloadPool downloadPool;
	/**
	 * Bound to the main looper so the download callbacks can touch views.
	 */
	private Handler handler;
	// Entries whose upload is currently running, so a rebind does not start another one.
	private final Set<FileEntity> uploadingFiles = Collections.synchronizedSet(
			Collections.newSetFromMap(new IdentityHashMap<FileEntity, Boolean>()));

	public AddFileAdapter(Activity activity) {
		this.mActivity = activity;
		// Builds the download pool for previews, a main-thread handler and the inflater, and sets
		// up the bitmap cache with a default image.
		downloadPool = new DownloadPool(this.mActivity, 128);
		handler = new Handler(Looper.getMainLooper());
		inflater = LayoutInflater.from(mActivity);
		initBitmapCache(mActivity);
	}

	private void initBitmapCache(Context mContext) {
		bitmapCache = new BitmapCache(mContext, R.drawable.default_image);
		imageCallback = new BitmapCache.ImageCallback() {
			@Override
			public void imageLoad(ImageView imageView, Bitmap bitmap, Object... params) {
				// A recycled ImageView may already show another row, so the bitmap is applied only
				// if the view's tag still equals the path passed back in params[0].
				// getPreviewImage sets that tag.
				if (imageView != null && bitmap != null) {
					String url = (String) params[0];
					if (url != null && url.equals((String) imageView.getTag())) {
						imageView.setImageBitmap(bitmap);
					} else {
						Log.e(TAG, "callback, bmp not match");
					}
				} else {
					Log.e(TAG, "callback, bmp null");
				}
			}
		};
	}

	public void setAdapterData(List<FileEntity> fileEntities) {
		// Keeps the caller's list by reference. It must be set before the list view asks for rows,
		// because getCount reads it directly.
		this.fileEntities = fileEntities;
		notifyDataSetChanged();
	}
	
	/**
	 * Scans until the first entity in state NOT_UPLOAD and returns true then; otherwise it returns
	 * false.
	 */
	public boolean isHaveFileUploading(){
		boolean res = false;
		for (FileEntity fileEntity : fileEntities) {
			if(fileEntity.getUploadState() == UploadState.NOT_UPLOAD){
				res = true;
				break;
			}
		}
		return res;
	}

	@Override
	public int getCount() {
		return fileEntities.size();
	}

	@Override
	public FileEntity getItem(int position) {
		return fileEntities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the holder cached in the row's tag. holder.fileEntity is rebound every time, so
		// clicks and callbacks see the current entity. Binding can start an upload through
		// showFileUploadTime.
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.add_file_item_view, null);
			holder.showNumber = (TextView) convertView.findViewById(R.id.show_number);
			holder.fileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
			holder.showName = (TextView) convertView.findViewById(R.id.file_name);
			holder.showUploadTime = (TextView) convertView.findViewById(R.id.upload_time);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.upload_loading);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FileEntity fileEntity = getItem(position);
		holder.fileEntity = fileEntity;
		holder.showName.setText(fileEntity.getFileName());
		holder.showNumber.setText(String.valueOf(position + 1));
		showImageIcon(fileEntity, holder);
		showFileUploadTime(fileEntity, holder);
		return convertView;
	}

	private void respondsToSelectItem(View convertView) {
		// Only image entries react: this opens the image detail screen with the server URL and the
		// local path. Other types do nothing.
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		FileEntity fileEntity = viewHolder.fileEntity;
		if (fileEntity.getType() == FileEntityType.Image) {
			Attachment attachment = initAttachment(fileEntity);
			Intent intent = CollaborationIntentCenter.createImageDetailIntent(mActivity,
					                                                          WishingWellApplication.getAttachmentUrl(fileEntity.getWishId(), attachment.id), 
					                                                          fileEntity.getPath());
			mActivity.startActivity(intent);
		}
	}

	/**
	 * Caches the row's views plus the entity currently bound to it.
	 */
	static class ViewHolder {
		TextView showNumber;
		ImageView fileIcon;
		TextView showName;
		TextView showUploadTime;
		ProgressBar progressBar;
		FileEntity fileEntity;
	}

	private void showFileUploadTime(FileEntity fileEntity, final ViewHolder holder) {
		// An upload time of zero or less means the file is not uploaded yet, so the row shows the
		// spinner and calls uploadFile. A positive time marks the entity SUCCESS_UPLOAD and shows
		// the formatted time with no compound drawable.
		if (fileEntity.getUploadTime() <= 0) {
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.showUploadTime.setText(mActivity.getResources().getString(R.string.file_uploading));
			uploadFile(fileEntity, holder);
		} else {
			holder.showUploadTime.setCompoundDrawables(null, null, null, null);
			holder.showUploadTime.setCompoundDrawablePadding(0);
			holder.progressBar.setVisibility(View.GONE);
			fileEntity.setUploadState(UploadState.SUCCESS_UPLOAD);
			holder.showUploadTime.setText(mActivity.getResources().getString(R.string.file_upload_time,
				                                    DateFormatUtil.getDateToString(fileEntity.getUploadTime(), DateFormatUtil.format3)));
		}
	}

	private void showImageIcon(FileEntity fileEntity, ViewHolder holder) {
		// An image first shows the default picture, then its preview. Other files get a type icon
		// chosen from the MIME type and from whether the local file exists.
		if (fileEntity.getType() == FileEntityType.Image) {
			holder.fileIcon.setImageResource(R.drawable.default_image);
			getPreviewImage(fileEntity, holder.fileIcon);
		} else {
			File file = new File(fileEntity.getPath());
			Attachment attachment = initAttachment(fileEntity);
			holder.fileIcon.setImageResource(AttachmentExtension.getTypeIconResourceId(attachment.mimeType,file.exists()));
		}
	}

	private void getPreviewImage(final FileEntity fileEntity, final ImageView imageView) {
		final String filePath = fileEntity.getPath();
		imageView.setTag(filePath);
		File attachmentFile = new File(filePath);
		// The preview is stored next to the original with the suffix "_preview". Once it has been
		// downloaded, later binds take the local branch.
		final String imagePreviewPath = filePath + "_preview";
		File imagePreviewFile = new File(imagePreviewPath);
		if (!attachmentFile.exists() && !imagePreviewFile.exists()) {
			Attachment attachment = initAttachment(fileEntity);
			// If no dimensions are known, a square of portraitSizeL is requested.
			if (attachment.width == 0 || attachment.height == 0) {
				attachment.width = Constants.portraitSizeL;
				attachment.height = Constants.portraitSizeL;
			}

			// This scales the longer side down to portraitSizeL and keeps the aspect ratio. With a
			// limit of 200, a 2000×1000 image becomes 200×100 and a 1000×2000 image becomes
			// 100×200.
			if (attachment.width > Constants.portraitSizeL || attachment.height > Constants.portraitSizeL) {
				if (attachment.width > attachment.height) {
					attachment.height = (int) ((1.0 * Constants.portraitSizeL / attachment.width) * attachment.height);
					attachment.width = Constants.portraitSizeL;
				} else {
					attachment.width = (int) ((1.0 * Constants.portraitSizeL / attachment.height) * attachment.width);
					attachment.height = Constants.portraitSizeL;
				}
			}

			final String url = WishingWellApplication.getPreviewImageUrl(fileEntity.getWishId(), attachment.id,attachment.width, attachment.height);
			attachment.listener = new AttachmentStatusListener() {
				@Override
				public void onPublishProgress(int percent, Attachment attachment) {
					
				}
				@Override
				public void completed(final Attachment attachment, final boolean isSucceeded) {
					// Only the two-argument completed acts. It posts to the main-thread handler
					// and, on success, shows the downloaded preview file at the scaled size.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if (isSucceeded) {
								BOImageLoader.getInstance().DisplayLocalFile(imagePreviewPath, imageView,attachment.width, attachment.height);
							}
						}
					});
				}

				@Override
				public void completed(Attachment attachment, boolean isSucceeded, Date realUploadTime) {
					
				}
			};
			downloadPool.addTask(attachment,url, imagePreviewPath);
		} else {
			// At least one local copy exists, so the bitmap cache loads the preview or the
			// original, and imageCallback checks the tag.
			bitmapCache.displayBmp(imageView, imagePreviewPath, filePath, imageCallback);
		}
	}

	private void uploadFile(final FileEntity fileEntity, final ViewHolder holder) {
		// add returns false when the entity is already in the set, so a rebind during a running
		// upload returns at once. The set compares by identity, not equals.
		if (!uploadingFiles.add(fileEntity)) {
			return;
		}
		Attachment attachment = initAttachment(fileEntity);
		// The whole file is read only to learn its size; if the read yields null, the upload is
		// reported as failed immediately.
		byte[] fileBytes_ = StorageUtility.getFileBytes(fileEntity.getPath());
		if (fileBytes_ == null) {
			uploadFileFailed(fileEntity, holder);
			return;
		}
		attachment.size = fileBytes_.length;

		// Only non-GIF images have their pixel size measured before upload.
		if (attachment.mimeType.startsWith("image/") && !attachment.mimeType.equals("image/gif")) {
			int wAndH_[] = Attachment.getBitmapWidthAndHeight(fileEntity.getPath());
			attachment.width = wAndH_[0];
			attachment.height = wAndH_[1];
		}
		File fromFile = new File(fileEntity.getPath());
		new UploadAttachment(WishingWellApplication.getUploadAttachmentUrl(fileEntity.getWishId(), attachment.mimeType), 
				             fromFile, attachment,mActivity, new AttachmentStatusListener() {
			@Override
			public void onPublishProgress(int percent, Attachment attachment) {
				
			}

			@Override
			public void completed(Attachment attachment, boolean isSucceeded) {
				
			}
			
			@Override
			public void completed(Attachment attachment, boolean isSucceeded, Date realUploadTime) {
				// On success the server's id, time, MIME type and size are stored. The upload time
				// falls back to now when realUploadTime is null. The entity is then released from
				// the running set before the UI update.
				if (isSucceeded) {
					fileEntity.setId(attachment.id);
					fileEntity.setRealUploadTime(realUploadTime);
					fileEntity.setMiniType(attachment.mimeType);
					fileEntity.setFileSize(attachment.size);
					fileEntity.setUploadState(UploadState.SUCCESS_UPLOAD);

					final Calendar calendar = Calendar.getInstance();
					if (realUploadTime == null) {
						fileEntity.setUploadTime(calendar.getTimeInMillis());
					} else {
						calendar.setTime(realUploadTime);
						fileEntity.setUploadTime(calendar.getTimeInMillis());
					}
					uploadingFiles.remove(fileEntity);
					((WWAddFilesActivity) mActivity).runOnUiThread(new Runnable() {
						public void run() {
							holder.showUploadTime.setEnabled(false);
							holder.progressBar.setVisibility(View.GONE);
							holder.showUploadTime.setText(mActivity.getResources().getString(
										R.string.file_upload_time,DateFormatUtil.convertFromMilSeconds(calendar, DateFormatUtil.format3)));
						}
					});
					// Copies the uploaded file into the wish's attachment folder under the new
					// attachment id, using the wishId set through setWishId. A failed copy is only
					// logged.
					String newFilePath =AttachmentDirectory.getWishingWishAttachmentPath(wishId, attachment.id.toString());
					final File newFile = new File(newFilePath);
					try {
						StorageUtility.copyFile(new File(fileEntity.getPath()), newFile);
					} catch (IOException e) {
						Logger.error(TAG, "Failed to copy file", e);
					}
				} else {
					uploadFileFailed(fileEntity, holder);
				}
			}
		});
	}

	void uploadFileFailed(final FileEntity fileEntity, final ViewHolder holder) {
		((WWAddFilesActivity) mActivity).runOnUiThread(new Runnable() {
			public void run() {
				holder.progressBar.setVisibility(View.GONE);
				fileEntity.setUploadState(UploadState.FAILED_UPLOAD);
				uploadingFiles.remove(fileEntity);
				Drawable failedIcon = AddFileAdapter.this.mActivity.getResources().getDrawable(R.drawable.upload_file_failed_icon);
				// setCompoundDrawables draws using the drawable's own bounds, so the bounds are
				// set to its minimum size first.
				failedIcon.setBounds(0, 0, failedIcon.getMinimumWidth(), failedIcon.getMinimumHeight());
				holder.showUploadTime.setCompoundDrawables(failedIcon, null, null, null);
				holder.showUploadTime.setCompoundDrawablePadding(DensityUtils.dp2px(4));
				holder.showUploadTime.setText(AddFileAdapter.this.mActivity.getResources().getString(R.string.file_upload_failed));
				holder.showUploadTime.setEnabled(true);
				// A retry restores the uploading look and calls uploadFile again; the entity was
				// already removed from the set above.
				holder.showUploadTime.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						holder.progressBar.setVisibility(View.VISIBLE);
						holder.showUploadTime.setCompoundDrawables(null, null, null, null);
						holder.showUploadTime.setCompoundDrawablePadding(0);
						holder.showUploadTime.setText(AddFileAdapter.this.mActivity.getResources().getString(R.string.file_uploading));
						uploadFile(fileEntity, holder);
					}
				});
			}
		});
	}

	/**
	 * Builds a fresh Attachment on each call from the entity: its name and id, a MIME type looked
	 * up from the file name, and the local file's current length. width and height are left unset,
	 * so callers fill them.
	 */
	private Attachment initAttachment(FileEntity fileEntity) {
		File file = new File(fileEntity.getPath());
		Attachment attachment = new Attachment();
		attachment.name = fileEntity.getFileName();
		attachment.id = fileEntity.getId();
		attachment.mimeType = AttachmentExtension.getMimeType(attachment.name);
		attachment.size = file.length();
		attachment.duration = 0;
		return attachment;
	}

	/**
	 * wishId only chooses the destination folder when uploaded files are copied.
	 */
	public Guid getWishId() {
		return wishId;
	}

	public void setWishId(Guid wishId) {
		this.wishId = wishId;
	}
}
