/*
 * Binds one talk's attachments to ListView rows, showing each file's name, date, uploader, a type
 * icon or thumbnail, and its download state. getView fills a recycled ViewHolder and hands the
 * row's progress bar, progress text, status text and download group to the Attachment itself. It
 * also registers the adapter as the attachment's listener, so the download pool can later drive
 * the row through onPublishProgress and completed. On every bind, initAttachmentStatus sets the
 * status from which files exist on disk, and initAttachmentView then queues a download for GIF and
 * image items that are still NOTDOWNLOAD. Callback view updates are posted to the main looper, and
 * downListId remembers ids that have reported progress so a rebound row keeps its progress bar.
 */
package mimeno.app.talktime.adapter;

import android.app.Activity;
import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.log.Logger;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.app.R;
import mimeno.app.talktime.TalkTimeApplication;
import mimeno.common.Constants;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.attachment.callback.AttachmentStatusListener;
import collaboration.infrastructure.attachment.download.DownloadPool;
import collaboration.infrastructure.attachment.download.DownloadStatus;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentExtension;
import collaboration.infrastructure.attachment.models.AttachmentStatus;
import collaboration.infrastructure.attachment.models.AttachmentType;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 功能：多媒体列表
 *
 *
 */
public class TalkMultimediaListAdapter extends BaseAdapter implements AttachmentStatusListener {

	/**
	 * Current talk-id
	 */
	private Guid _talkId = Guid.empty;

	// 记录正在下载的id
	private List<Guid> downListId = Collections.synchronizedList(new ArrayList<Guid>());

	/**
	 * Current Adapter attachment
	 */
	private ArrayList<Attachment> _attachments = new ArrayList<Attachment>();

	/**
	 * Listview ViewHolder
	 *
	 */
	static class ViewHolder {
		/**
		 * Views of one row, looked up once when the row is inflated and reused each time the row
		 * is recycled for another attachment.
		 */
		TextView fileName;
		TextView fileStatus;
		TextView progressText;
		ImageView defaultAttachment;
		TextView fileCreateName;
		TextView taskFileDate;
		ProgressBar progress;
		View marginLine;
		View bottomLine;

		View multimediaDownGroup;

	}
	/**
	 * Overwritten by every getView call and copied onto the bound attachment, so it holds the last
	 * bound position rather than any selection.
	 */
	private int _position;
	/**
	 * Handler on the main looper, so view updates from download callbacks run on the UI thread
	 * whichever thread the pool reports from.
	 */
	private Handler _handler;

	/**
	 * Context
	 */
	private Context _context;

	/**
	 * Activity
	 */
	private Activity _activity;

	/**
	 * Pool that receives the GIF and image-preview download tasks queued from initAttachmentView.
	 */
	private DownloadPool _downloadPool;
	private LayoutInflater _inflater;
	/**
	 * Only used by onPublishProgress to check whether an attachment's position lies in the visible
	 * range before switching its row to the downloading layout.
	 */
	private ListView myListView;

	/**
	 * Constructor
	 *
	 * @param activity
	 *            : Activity context
	 * @param talkId
	 *            : Current talk id
	 */
	public TalkMultimediaListAdapter(Activity activity, Guid talkId,
									 DownloadPool downloadPool, ListView listView) {
		this._context = activity;
		this._activity = activity;
		this._talkId = talkId;
		this._inflater = LayoutInflater.from(this._context);
		this._downloadPool = downloadPool;
		_handler = new Handler(Looper.getMainLooper());
		this.myListView = listView;
	}

	/**
	 * Set data
	 */
	public void setData(ArrayList<Attachment> attachments) {
		// Keeps the caller's list object itself, so later addData calls append to that list and
		// getAttachments returns the same instance.
		_attachments = attachments;
		notifyDataSetChanged();
	}

	/**
	 * Add data
	 * newAttachments
	 *            : new attachment
	 */
	public void addData(ArrayList<Attachment> newAttachments) {
		_attachments.addAll(newAttachments);
		notifyDataSetChanged();
	}

	/**
	 * Get attachment list
	 */
	public ArrayList<Attachment> getAttachments() {
		return _attachments;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return _attachments.size();
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return _attachments.get(position);
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// The id is just the position, so an item's id changes whenever items are inserted before
		// it.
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
		_position = position;
		if (convertview == null) {
			viewHolder = new ViewHolder();

			// Inflated with no parent, so the layout's root layout parameters come from the
			// ListView when the row is attached.
			convertview = _inflater.inflate(R.layout.layout_multimedia_item,
					null);

			viewHolder.defaultAttachment = (ImageView) convertview
					.findViewById(R.id.task_attachment_type_icon);
			viewHolder.multimediaDownGroup = convertview
					.findViewById(R.id.multimedia_down_group);

			viewHolder.fileName = (TextView) convertview
					.findViewById(R.id.task_file_name);
			viewHolder.fileCreateName = (TextView) convertview
					.findViewById(R.id.task_file_crate_name);
			viewHolder.fileStatus = (TextView) convertview
					.findViewById(R.id.task_file_status);
			viewHolder.progress = (ProgressBar) convertview
					.findViewById(R.id.task_progress);
			viewHolder.progressText = (TextView) convertview
					.findViewById(R.id.task_progress_text);
			viewHolder.taskFileDate = (TextView) convertview
					.findViewById(R.id.task_file_date);

			viewHolder.marginLine = convertview.findViewById(R.id.line_margin);
			viewHolder.bottomLine = convertview.findViewById(R.id.line_bottom);
			convertview.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertview.getTag();
		}

		// The row's views are stored on the attachment so download callbacks can update the row
		// without going through getView; a recycled row is reassigned to its new attachment here.
		Attachment attachment = _attachments.get(position);
		attachment.position = _position;
		attachment.progressBar = viewHolder.progress;
		attachment.progressText = viewHolder.progressText;
		attachment.multimediaDownGroup = viewHolder.multimediaDownGroup;
		attachment.fileStatus = viewHolder.fileStatus;
		// Each view is tagged with the attachment it now shows; the callbacks compare the progress
		// bar's tag and the creator lookup compares fileCreateName's tag to detect that the row
		// was recycled.
		viewHolder.fileName.setTag(attachment);
		viewHolder.fileCreateName.setTag(attachment);
		viewHolder.fileStatus.setTag(attachment);
		viewHolder.progressText.setTag(attachment);
		viewHolder.multimediaDownGroup.setTag(attachment);
		viewHolder.progress.setTag(attachment);

		// Only the last row shows the bottom line instead of the margin line; with 5 items,
		// position 4 gives getCount() == 5 == 4 + 1.
		if (getCount() == position + 1) {
			viewHolder.marginLine.setVisibility(View.GONE);
			viewHolder.bottomLine.setVisibility(View.VISIBLE);
		} else {
			viewHolder.marginLine.setVisibility(View.VISIBLE);
			viewHolder.bottomLine.setVisibility(View.GONE);
		}

		// Ids enter downListId in onPublishProgress; a tracked item keeps its progress bar visible
		// after rebinding, while a finished one is dropped from the list.
		if (downListId.size() > 0 && downListId.contains(attachment.id)) {
			if (attachment.status == DownloadStatus.DOWNLOADED) {
				downListId.remove(attachment.id);
			} else {
				viewHolder.multimediaDownGroup.setVisibility(View.GONE);
				viewHolder.progress.setVisibility(View.VISIBLE);
			}

		} else {
			// INVISIBLE rather than GONE keeps the progress bar's space in the layout for rows
			// that are not downloading.
			viewHolder.multimediaDownGroup.setVisibility(View.GONE);
			viewHolder.progress.setVisibility(View.INVISIBLE);
		}
		attachment.listener = this;
		// Must run before initAttachmentView, which reads the status set here to decide whether to
		// queue a download.
		initAttachmentStatus(attachment, viewHolder.fileStatus,
				viewHolder.progressText);
		// The default image is set first so a recycled row never shows the previous item's
		// picture; initAttachmentView may then replace it.
		viewHolder.defaultAttachment
				.setImageBitmap(ImageUtils.readBitMap(_context,
						R.drawable.default_image));
		initAttachmentView(viewHolder, viewHolder.defaultAttachment, attachment);

		viewHolder.fileName.setText(attachment.name);

		viewHolder.taskFileDate.setText(DateTimeUtility
				.getDateTimeString(attachment.CreatedDate));

		// The uploader's name is shown as the "me" string for the signed-in user; any other user's
		// name is fetched asynchronously from the directory repository.
		if (attachment.CreatorUserId.equals(DirectoryConfiguration
				.getUserId(_activity))) {
			viewHolder.fileCreateName.setText(R.string.talk_time_me);
		} else {
			// Final copies captured by the callback so it can write to this holder and check that
			// the holder still shows this attachment.
			final ViewHolder itemHolder = viewHolder;
			final Attachment itemAttachment = attachment;
			CollaborationHeart
					.getDirectoryRepository()
					.getUser(attachment.CreatorUserId,
							new DirectoryRepository.OnUserData() {
								@Override
								public void onSuccess(DirectoryUser user,
													  boolean fromNetwork) {
									// The lookup may return after this holder has been recycled
									// for another row, in which case the name is not written.
									if (itemHolder.fileCreateName.getTag() == itemAttachment) {
										itemHolder.fileCreateName.setText(user.name);
									}
								}

								// On failure the uploader text is left unchanged.
								@Override
								public void onFailure() {

								}
							});

		}
		return convertview;
	}

	/**
	 * Init Attachment View
	 */
	private void initAttachmentView(ViewHolder viewHolder,
			ImageView attachmentTypeImage, Attachment attachment) {
		attachmentTypeImage.setVisibility(View.VISIBLE);
		// The full file and its "_preview" companion both live at a path built from the talk id
		// and the attachment id.
		String attachmentFilePath = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId,
				attachment.id.toString());

		File attachmentFile = new File(attachmentFilePath);
		boolean existFile = attachmentFile.exists();
		// Only GIF and IMAGE may show a local thumbnail or queue a download; every other type gets
		// the icon for its MIME type, chosen with existFile so it can differ once the file is on
		// disk.
		switch (attachment.type) {
		case GIF:
			// GIFs download the full attachment to the main path; a preview file is used only if
			// one is already present.
			String imagePreviewFilePath = attachmentFilePath + "_preview";
			File imagePreviewFile = new File(imagePreviewFilePath);
			boolean existImagePreviewFile = imagePreviewFile.exists();

			// A zero-length file is not shown as an image; it gets the type icon below.
			if (!existFile
					|| (attachmentFile != null && attachmentFile.length() == 0)) {
				// A new download starts only when status is NOTDOWNLOAD, which initAttachmentStatus
				// has already set when the file does not exist.
				if (attachment.status == DownloadStatus.NOTDOWNLOAD) {
					_downloadPool.addTask(attachment,
							TalkTimeApplication.getAttachmentUrl(_talkId,
									attachment.id), attachmentFilePath);

				} else {
					attachmentTypeImage.setImageResource(AttachmentExtension
							.getTypeIconResourceId(attachment.mimeType, existFile));
				}
			} else {
				// Prefers the preview file when present; otherwise the full file is decoded at
				// portraitSizeM on each side.
				String path = existImagePreviewFile ? imagePreviewFilePath
						: attachmentFilePath;

				BOImageLoader.getInstance().DisplayLocalFile(path,
						attachmentTypeImage, Constants.portraitSizeM,
						Constants.portraitSizeM);
			}

			break;

		case IMAGE:
			String imagePreviewFilePath_PIC = attachmentFilePath + "_preview";
			File imagePreviewFile_PIC = new File(imagePreviewFilePath_PIC);

			boolean existImagePreviewFile_pic = imagePreviewFile_PIC.exists();

			// An image counts as available if either the full file or the preview exists; when
			// neither does and it is NOTDOWNLOAD, only a portraitSizeM preview is requested, into
			// the preview path.
			if (!existFile && !existImagePreviewFile_pic) {
				if (attachment.status == DownloadStatus.NOTDOWNLOAD) {
					// download small image and show
					String downloadUrl = TalkTimeApplication.getPreviewImageUrl(
							_talkId, attachment.id, Constants.portraitSizeM,
							Constants.portraitSizeM);
					_downloadPool.addTask(attachment, downloadUrl,
							imagePreviewFilePath_PIC);
				} else {
					attachmentTypeImage.setImageResource(AttachmentExtension
							.getTypeIconResourceId(attachment.mimeType, existFile));
				}
			} else {
				String path = existImagePreviewFile_pic ? imagePreviewFilePath_PIC
						: attachmentFilePath;
				BOImageLoader.getInstance().DisplayLocalFile(path,
						attachmentTypeImage, Constants.portraitSizeM,
						Constants.portraitSizeM);
			}

			break;
		case AUDIO:
			attachmentTypeImage.setImageResource(AttachmentExtension
					.getTypeIconResourceId(attachment.mimeType, existFile));
			break;
		case VIDEO:
			attachmentTypeImage.setImageResource(AttachmentExtension
					.getTypeIconResourceId(attachment.mimeType, existFile));
			break;
		case RECORD:
			attachmentTypeImage.setImageResource(AttachmentExtension
					.getTypeIconResourceId(attachment.mimeType, existFile));
			break;
		case FILE:
			attachmentTypeImage.setImageResource(AttachmentExtension
					.getTypeIconResourceId(attachment.mimeType, existFile));
			break;
		default:
			attachmentTypeImage.setImageResource(AttachmentExtension
					.getTypeIconResourceId(attachment.mimeType, existFile));
			break;
		}
	}

	/**
	 * Init Attachment status
	 */
	private void initAttachmentStatus(Attachment attachment,
			TextView fileStatus, TextView progressText) {
		String attachmentFilePath = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId,
				attachment.id.toString());

		File attachmentFile = new File(attachmentFilePath);
		boolean existFile = attachmentFile.exists();
		boolean existImagePreviewFile = false;
		// For images, the presence of either file marks the item DOWNLOADED; any other type is
		// DOWNLOADED only when the full file exists.
		if (attachment.type == AttachmentType.IMAGE) {
			String imagePreviewFilePath = attachmentFilePath + "_preview";
			File imagePreviewFile = new File(imagePreviewFilePath);
			existImagePreviewFile = imagePreviewFile.exists();

			if (!existFile && !existImagePreviewFile) {
				if (existFile && existImagePreviewFile) {
					attachment.status = DownloadStatus.DOWNLOADING;
				} else {
					attachment.status = DownloadStatus.NOTDOWNLOAD;
				}
			} else {
				attachment.status = DownloadStatus.DOWNLOADED;
			}
		} else if (existFile) {
			attachment.status = DownloadStatus.DOWNLOADED;
		} else {
			attachment.status = DownloadStatus.NOTDOWNLOAD;
		}

		// Reads attachment.progressBar and multimediaDownGroup, so getView must assign them before
		// this call.
		switch (attachment.status) {
		case NOTDOWNLOAD:
			attachment.progressBar.setVisibility(View.GONE);
			attachment.multimediaDownGroup.setVisibility(View.GONE);
			fileStatus.setVisibility(View.VISIBLE);
			fileStatus.setText(R.string.attachment_notdownload);
			fileStatus.setTextColor(_activity.getResources().getColor(
					R.color.talk_time));
			progressText.setText("");
			break;
		// While downloading, the status text is hidden and the progress bar shows progress
		// instead.
		case DOWNLOADING:
			attachment.progressBar.setVisibility(View.VISIBLE);
			attachment.multimediaDownGroup.setVisibility(View.GONE);
			fileStatus.setVisibility(View.GONE);
			fileStatus.setText(R.string.attachment_downloading);
			fileStatus.setTextColor(_activity.getResources().getColor(
					R.color.talk_time));
			break;
		case DOWNLOADED:
			attachment.progressBar.setVisibility(View.GONE);
			attachment.multimediaDownGroup.setVisibility(View.GONE);
			fileStatus.setVisibility(View.VISIBLE);
			fileStatus.setText(R.string.attachment_downloaded);
			progressText.setText("");
			fileStatus.setTextColor(_activity.getResources().getColor(
					R.color.ichat_hint));
			break;
		// Any other status hides the progress views and is only logged.
		default:
			attachment.progressBar.setVisibility(View.GONE);
			attachment.multimediaDownGroup.setVisibility(View.GONE);
			Logger.error("TaskLogAdapter", "Unknown AttachmentStatus "
					+ attachment.status);
			break;
		}
	}

	/**
	 * Acts only if the attachment's progress bar is still tagged with an attachment of the same
	 * id, meaning the row has not been reused for another item.
	 */
	@Override
	public void onPublishProgress(final int progress, final Attachment attachment) {
		if (attachment.id.equals(((Attachment) attachment.progressBar.getTag()).id)) {
			// Recording the id lets getView keep the progress bar visible when this row is rebound
			// during the download.
			if (!downListId.contains(attachment.id))
				downListId.add(attachment.id);

			_handler.post(new Runnable() {
				@Override
				public void run() {
					// The layout is switched to downloading only the first time the bar is found
					// hidden, and only while the item's position is in the visible range of the
					// list.
					if (attachment.progressBar.getVisibility() != View.VISIBLE) {
						if (myListView != null
								&& attachment.position + 1 >= myListView
										.getFirstVisiblePosition()
								&& attachment.position + 1 <= myListView
										.getLastVisiblePosition()) {
							if (attachment.status != DownloadStatus.DOWNLOADING)
								attachment.status = DownloadStatus.DOWNLOADING;
							if (attachment.progressBar.getVisibility() != View.VISIBLE)
								attachment.progressBar
										.setVisibility(View.VISIBLE);
							if (attachment.multimediaDownGroup.getVisibility() != View.VISIBLE)
								attachment.multimediaDownGroup
										.setVisibility(View.GONE);
							if (attachment.fileStatus.getVisibility() == View.VISIBLE) {
								attachment.fileStatus.setVisibility(View.GONE);
							}
						}
					}
					// Progress is shown both on the bar and as text; a progress of 42 gives "42%".
					attachment.progressBar.setProgress(progress);
					attachment.fileStatus.setText(String.valueOf(progress) + "%");
					attachment.fileStatus.setVisibility(View.VISIBLE);
				}
			});
		}

	}

	/**
	 * Upload-completion variant; this adapter takes no action on it.
	 */
	@Override
	public void completed(final Attachment attachment, final boolean isSucceeded,
			Date uploadDate) {

	}

	/**
	 * Same recycled-row check as onPublishProgress; the id is dropped from downListId in every
	 * case so a rebind no longer forces the progress bar.
	 */
	@Override
	public void completed(final Attachment attachment, final boolean isSucceeded) {
		if (attachment.id.equals(((Attachment) attachment.progressBar.getTag()).id)) {
			if (downListId.contains(attachment.id)) {
				downListId.remove(attachment.id);
			}
			_handler.post(new Runnable() {
				@Override
				public void run() {
					if (isSucceeded) {

						// On success the whole list is refreshed, so getView reruns and picks up
						// the downloaded file or preview from disk.
						attachment.status = DownloadStatus.DOWNLOADED;
						attachment.progressBar.setVisibility(View.GONE);
						attachment.multimediaDownGroup.setVisibility(View.GONE);
						attachment.fileStatus.setVisibility(View.VISIBLE);
						notifyDataSetChanged();
					} else {
						// On failure the item returns to NOTDOWNLOAD; the toast shows the network
						// message when attachmentStatus is EXCEPTION and the download-failed
						// message otherwise.
						attachment.status = DownloadStatus.NOTDOWNLOAD;
						if (_activity != null) {
							if (attachment.attachmentStatus == AttachmentStatus.EXCEPTION) {
								Toast.makeText(
										_activity,
										_activity
												.getString(R.string.network_disable),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										_activity,
										_activity
												.getString(R.string.task_down_disable),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			});
		}
	}
}
