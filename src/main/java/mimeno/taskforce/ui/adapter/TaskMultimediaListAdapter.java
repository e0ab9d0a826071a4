/*
 * Binds a task's attachments to list rows and keeps each row in step with downloads. getView finds
 * a row's views once through ViewHolder and hands the row's progress views to the Attachment
 * itself. It then works out the download status from the files on disk, picks an icon or a local
 * thumbnail, and may queue a download in the DownloadPool. Progress and completion callbacks reach
 * this adapter as the attachment's listener. They check that the row still shows that attachment,
 * record ongoing downloads in downListId, and post view changes to the main thread through
 * _handler, while the creator's name is fetched asynchronously for each row from the directory
 * repository.
 */
package mimeno.taskforce.ui.adapter;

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

import mimeno.common.Constants;
import mimeno.taskforce.ui.R;
import mimeno.taskforce.ui.TaskForceApplication;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskMultimediaListAdapter extends BaseAdapter implements
        AttachmentStatusListener {
    /**
     * Backing list; setData keeps the caller's list object itself, so later addData calls append
     * into that same list and getAttachments returns it.
     */
    private ArrayList<Attachment> _attachments = new ArrayList<Attachment>();
    private Context _context;
    private LayoutInflater _inflater;
    /**
     * Task whose attachment folder is searched for downloaded files and previews, and whose id is
     * used to build download URLs.
     */
    private Guid _taskId = Guid.empty;
    private DownloadPool _downloadPool;
    private Activity _activity;
    /**
     * Bound to the main looper, so the listener callbacks change views on the UI thread by posting
     * here.
     */
    private Handler _handler;
    /**
     * Index of the row most recently bound by getView, copied into Attachment.position for the
     * visibility check in onPublishProgress.
     */
    private int _position = 0;
    /**
     * Used only to read the visible row range in onPublishProgress; when null, that visibility
     * switch is skipped but the progress value is still written.
     */
    private ListView myListView;

    /**
     * Ids of attachments that have reported progress and not yet completed; getView uses it to
     * show progress views again when it binds such a row.
     */
    private List<Guid> downListId = new ArrayList<Guid>();

    /**
     * The Activity serves both as the inflating context and as the host for failure toasts.
     */
    public TaskMultimediaListAdapter(Activity context, Guid taskId,
            DownloadPool downloadPool, ListView listView) {
        this._context = context;
        this._activity = context;
        this._taskId = taskId;
        _inflater = LayoutInflater.from(this._context);
        _downloadPool = downloadPool;
        _handler = new Handler(Looper.getMainLooper());
        this.myListView = listView;
    }

    public void setData(ArrayList<Attachment> attachments) {
        _attachments = attachments;
        notifyDataSetChanged();
    }

    public void addData(ArrayList<Attachment> attachments) {
        _attachments.addAll(attachments);
        notifyDataSetChanged();
    }

    public ArrayList<Attachment> getAttachments() {
        return _attachments;
    }

    @Override
    public int getCount() {
        return _attachments.size();
    }

    @Override
    public Object getItem(int position) {
        return _attachments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id names a slot rather than an attachment and changes
        // when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        _position = position;
        ViewHolder holder = null;

        // Views are looked up once per inflated row and cached in its tag; recycled rows reuse
        // that holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = _inflater.inflate(
                    R.layout.layout_tf_multimedia_item, null);
            holder.defaultAttachment = (ImageView) convertView
                    .findViewById(R.id.task_attachment_type_icon);
            holder.multimediaDownGroup = convertView
                    .findViewById(R.id.multimedia_down_group);
            holder.fileName = (TextView) convertView
                    .findViewById(R.id.task_file_name);
            holder.fileCreateName = (TextView) convertView
                    .findViewById(R.id.task_file_crate_name);
            holder.fileStatus = (TextView) convertView
                    .findViewById(R.id.task_file_status);
            holder.progress = (ProgressBar) convertView
                    .findViewById(R.id.task_progress);
            holder.progressText = (TextView) convertView
                    .findViewById(R.id.task_progress_text);
            holder.taskFileDate = (TextView) convertView
                    .findViewById(R.id.task_file_date);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The attachment takes references to this row's progress views so download callbacks can
        // update them directly. Because rows are recycled, an earlier attachment may still hold
        // these same views, and the tags set below let the callbacks tell which attachment
        // currently owns the row.
        Attachment attachment = _attachments.get(position);
        attachment.position = this._position;
        attachment.progressBar = holder.progress;
        attachment.progressText = holder.progressText;
        attachment.multimediaDownGroup = holder.multimediaDownGroup;
        attachment.fileStatus = holder.fileStatus;
        holder.fileName.setTag(attachment);
        holder.fileCreateName.setTag(attachment);
        holder.fileStatus.setTag(attachment);
        holder.progressText.setTag(attachment);
        holder.multimediaDownGroup.setTag(attachment);
        holder.progress.setTag(attachment);

        // An attachment listed in downListId has a download under way, so its progress views are
        // shown again on a recycled row, unless its status already reads DOWNLOADED, in which case
        // the id is dropped. Otherwise they are hidden. initAttachmentStatus then sets these views
        // once more from the files on disk.
        if (this.downListId.size() > 0 && this.downListId.contains(attachment.id)) {
            if (attachment.status == DownloadStatus.DOWNLOADED) {
                this.downListId.remove(attachment.id);
            } else {
                holder.multimediaDownGroup.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.VISIBLE);
            } 
        }else {
            holder.multimediaDownGroup.setVisibility(View.GONE);
            holder.progress.setVisibility(View.GONE);
        }
        
        // Makes this adapter the receiver of onPublishProgress and completed for this attachment.
        attachment.listener = this;
        // Status must be settled before initAttachmentView, which reads attachment.status to
        // decide whether to queue a download.
        initAttachmentStatus(attachment, holder.fileStatus,
                holder.progressText);
        initAttachmentView(holder, holder.defaultAttachment, attachment);
        holder.fileName.setText(attachment.name);
        // The log's creation time is stored in UTC and shown in local time.
        holder.taskFileDate.setText(DateTimeUtility
                .getDateTimeString(DateTimeUtility
                        .convertUtcToLocal(attachment.taskLog.createdDate)));
        final ViewHolder _holder = holder;
        // The creator name is filled asynchronously into the holder captured here; if the view is
        // recycled before onSuccess runs, the name is dropped. A failure leaves the previous text.
        CollaborationHeart
                .getDirectoryRepository().getUser(
                        attachment.taskLog.creatorUserId, 
                        new DirectoryRepository.OnUserData() {

                            @Override
                                public void onSuccess(DirectoryUser user,
                                    boolean fromNetwork) {
                                if (_holder.fileCreateName.getTag() == attachment) {
                                    _holder.fileCreateName.setText(user.name);
                                }
                            }

                                @Override
                                public void onFailure() {
                            }
                        });
        return convertView;
    }

    /**
     * Sets the type icon, or for GIF and IMAGE a local thumbnail, and queues a download when the
     * image is missing. The other types map straight to an icon from mimeType and whether the main
     * file exists.
     */
    private void initAttachmentView(ViewHolder _holder,
            ImageView attachmentTypeImage, Attachment attachment) {
        attachmentTypeImage.setVisibility(View.VISIBLE);
        String filePath = AttachmentDirectory.getTaskForceAttachmentPath(
                _taskId, attachment.id.toString());
        File attachmentFile = new File(filePath);
        boolean exists = attachmentFile.exists();

        switch (attachment.type) {
        case FILE:
            attachmentTypeImage.setImageResource(AttachmentExtension
                    .getTypeIconResourceId(attachment.mimeType, exists));
            break;
        case VIDEO:
            attachmentTypeImage.setImageResource(AttachmentExtension
                    .getTypeIconResourceId(attachment.mimeType, exists));
            break;
        case GIF:
            // A GIF counts as present only when the main file exists and is non-empty; a preview
            // file next to it is preferred for display.
            String imagePreviewPath = filePath + "_preview";
            File imagePreviewFile = new File(imagePreviewPath);
            if (exists && attachmentFile.length() != 0) {
                if (imagePreviewFile.exists())
                    filePath = imagePreviewPath;
                BOImageLoader.getInstance().DisplayLocalFile(filePath,
                        attachmentTypeImage, Constants.portraitSizeM,
                        Constants.portraitSizeM);
            } else if (attachment.status == DownloadStatus.DOWNLOADED) {
                // Reached when the file exists but is empty: initAttachmentStatus marked it
                // DOWNLOADED from existence alone, so the full file is fetched again into the same
                // path. A GIF with no file at all is NOTDOWNLOAD and falls to the icon below
                // without being queued.
                String url = TaskForceApplication.getAttachmentUrl(this._taskId, attachment.id);
                this._downloadPool.addTask(attachment, url, filePath);
            } else {
                attachmentTypeImage.setImageResource(AttachmentExtension
                        .getTypeIconResourceId(attachment.mimeType, exists));
            }
            break;
        case IMAGE:
            // Either the full image or its preview is enough to show a thumbnail; the preview,
            // when present, is the one displayed.
            String imagePreviewPath2 = filePath + "_preview";
            File imagePreviewFile2 = new File(imagePreviewPath2);
            if (exists || imagePreviewFile2.exists()) {
                if (imagePreviewFile2.exists())
                    filePath = imagePreviewPath2;
                BOImageLoader.getInstance().DisplayLocalFile(filePath,
                        attachmentTypeImage, Constants.portraitSizeM,
                        Constants.portraitSizeM);
            } else if (attachment.status == DownloadStatus.NOTDOWNLOAD) {
                // Neither file is on disk, which initAttachmentStatus has just turned into
                // NOTDOWNLOAD. A square preview of portraitSizeM is requested and stored at the
                // preview path, where the next bind finds it.
                String imageUrl = TaskForceApplication.getPreviewImageUrl(this._taskId, attachment.id, Constants.portraitSizeM, Constants.portraitSizeM);
                this._downloadPool.addTask(attachment, imageUrl, imagePreviewPath2);
            } else {
                attachmentTypeImage.setImageResource(AttachmentExtension
                        .getTypeIconResourceId(attachment.mimeType, exists));
            }
            break;
        case AUDIO:
            attachmentTypeImage.setImageResource(AttachmentExtension
                    .getTypeIconResourceId(attachment.mimeType, exists));
            break;
        case RECORD:
            attachmentTypeImage.setImageResource(AttachmentExtension
                    .getTypeIconResourceId(attachment.mimeType, exists));
            break;
        default:
            attachmentTypeImage.setImageResource(AttachmentExtension
                    .getTypeIconResourceId(attachment.mimeType, exists));
            break;
        }
    }

    /**
     * Sets attachment.status from the files on disk alone, overwriting whatever the callbacks set,
     * then shows or hides the status text and progress views to match.
     */
    private void initAttachmentStatus(Attachment attachment, TextView status,
            TextView progress) {
        boolean existFile = false; // main file
        boolean existImagePreviewFile = false;
        String filePath = AttachmentDirectory.getTaskForceAttachmentPath(
                _taskId, attachment.id.toString());
        File file = new File(filePath);
        existFile = file.exists();

        if (attachment.type == AttachmentType.IMAGE) {
            String imagePreviewPath = filePath + "_preview";
            File imagePreviewFile = new File(imagePreviewPath);
            existImagePreviewFile = imagePreviewFile.exists();
        }

        // Example: an IMAGE with only its _preview file on disk becomes DOWNLOADED, and a FILE
        // with nothing on disk becomes NOTDOWNLOAD. Preview files are checked for IMAGE only.
        if (existFile || existImagePreviewFile) {
            attachment.status = DownloadStatus.DOWNLOADED; 
        } else if (!existFile && !existImagePreviewFile) {
            attachment.status = DownloadStatus.NOTDOWNLOAD; 
        } else if (existFile && existImagePreviewFile) {
            attachment.status = DownloadStatus.DOWNLOADING; 
        }

        switch (attachment.status) {
        case NOTDOWNLOAD:
            attachment.progressBar.setVisibility(View.GONE);
            attachment.multimediaDownGroup.setVisibility(View.GONE);
            status.setVisibility(View.VISIBLE);
            status.setText(R.string.attachment_notdownload);
            progress.setText("");
            break;
        case DOWNLOADING:
            attachment.progressBar.setVisibility(View.VISIBLE);
            attachment.multimediaDownGroup.setVisibility(View.VISIBLE);
            // While downloading, the status text is set but hidden, and the progress views take
            // its place.
            status.setVisibility(View.GONE);
            status.setText(R.string.attachment_downloading);
            break;
        case DOWNLOADED:
            attachment.progressBar.setVisibility(View.GONE);
            attachment.multimediaDownGroup.setVisibility(View.GONE);
            status.setVisibility(View.VISIBLE);
            status.setText(R.string.attachment_downloaded);
            progress.setText("");
            break;
        default:
            attachment.progressBar.setVisibility(View.GONE);
            attachment.multimediaDownGroup.setVisibility(View.GONE);
            Logger.error("TaskLogAdapter",
                    "Unknown AttachmentStatus " + attachment.status);
            break;

        }
    }

    private boolean matchId(Guid id, View contentView) {
        Attachment attachment = (Attachment) contentView.getTag();
        return attachment.id.equals(id);
    }

    /**
     * Comparing the id with the progress bar's tag skips updates once the row has been recycled to
     * another attachment. The id is added to downListId before posting, so a later getView for
     * this attachment shows its progress views.
     */
    @Override
    public void onPublishProgress(final int progress, final Attachment attachment) {
        if (attachment.id.equals(
                ((Attachment)attachment.progressBar.getTag()).id)) {
            if (!this.downListId.contains(attachment.id)) 
                this.downListId.add(attachment.id);
            
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // Switches the row to its downloading look only when the bar is still hidden
                    // and the attachment's position, shifted by one, lies inside the list's
                    // visible range. For example, position 3 is compared as 4, so it passes when
                    // rows 2 to 6 are visible.
                    if (attachment.progressBar.getVisibility() != View.VISIBLE
                        && myListView != null && 
                        attachment.position + 1>= myListView.getFirstVisiblePosition()
                        && attachment.position + 1 <= myListView.getLastVisiblePosition()){
                        if (attachment.status != DownloadStatus.DOWNLOADING)
                            attachment.status = DownloadStatus.DOWNLOADING;
                        if (attachment.progressBar.getVisibility() != View.VISIBLE)
                            attachment.progressBar.setVisibility(View.VISIBLE);
                        if (attachment.multimediaDownGroup.getVisibility() != View.VISIBLE)
                            attachment.multimediaDownGroup.setVisibility(View.VISIBLE);
                        if (attachment.fileStatus.getVisibility() == View.VISIBLE)
                            attachment.fileStatus.setVisibility(View.GONE);
                    }
                        // The percentage is written whether or not the switch above ran.
                        attachment.progressBar.setProgress(progress);
                        attachment.progressText.setText(String.valueOf(progress)
                                + "%");
                    }
            });
        }
    }

    @Override
    public void completed(final Attachment attachment,
            final boolean isSucceeded) {
        
        // Same row-ownership check as onPublishProgress; removing the id from downListId stops
        // later binds from forcing the progress views on.
        if (attachment.id.equals(
                ((Attachment)attachment.progressBar.getTag()).id)) {
            if (this.downListId.contains(attachment.id)) 
                this.downListId.remove(attachment.id);
            
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isSucceeded) {
                        attachment.status = DownloadStatus.DOWNLOADED;
                        attachment.progressBar.setVisibility(View.GONE);
                        attachment.multimediaDownGroup.setVisibility(View.GONE);
                        attachment.fileStatus.setVisibility(View.VISIBLE);
                        // Rebinding every visible row recomputes status from disk, so the row's
                        // icon or thumbnail reflects the new file.
                        TaskMultimediaListAdapter.this.notifyDataSetChanged();
                    } else {
                        // A failed download is marked NOTDOWNLOAD. The toast shows
                        // R.string.network_disable when attachmentStatus is EXCEPTION, and
                        // R.string.task_down_disable otherwise.
                        attachment.status = DownloadStatus.NOTDOWNLOAD;
                        if (TaskMultimediaListAdapter.this._activity != null) {
                            if (attachment.attachmentStatus == AttachmentStatus.EXCEPTION){
                                Toast.makeText(
                                        TaskMultimediaListAdapter.this._activity,
                                        TaskMultimediaListAdapter.this._activity.getString(R.string.network_disable),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(
                                        TaskMultimediaListAdapter.this._activity,
                                        TaskMultimediaListAdapter.this._activity
                                                .getString(R.string.task_down_disable),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                }
            });
        }
    }

    @Override
    public void completed(Attachment attachment, boolean isSucceeded, Date uploadDate) {
    }

    /**
     * Cache of one row's inflated views, kept in the row's tag.
     */
    static class ViewHolder {
        ImageView defaultAttachment;
        TextView fileName;
        TextView fileCreateName;
        TextView fileStatus;
        ProgressBar progress;
        TextView taskFileDate;
        TextView progressText;
        View multimediaDownGroup;
    }
}
