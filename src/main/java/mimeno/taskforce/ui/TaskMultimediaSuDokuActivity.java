/*
 * Shows all of a task's attachments in a grid that is filled by a single request without paging.
 * onCreate reads the task id, creates the download pool that is passed to the grid adapter, builds
 * the title bar and grid, and then fetches. Tapping an image opens a pager over every image in the
 * grid. Tapping any other type except GIF opens TaskOpenFileActivity with a serializable copy of
 * the attachment's fields. A helper also turns chat message entities into attachments, parsing
 * their JSON when needed.
 */
package mimeno.taskforce.ui;

import android.common.Guid;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import mimeno.taskforce.ui.adapter.TaskMultimediaSuKobuAdapter;

import collaboration.infrastructure.attachment.download.DownloadPool;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentType;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.andbase.AbTitleBar;

import com.garmedor.talktime.entity.MessageEntity;
import com.garmedor.taskforce.httpinvokeitems.GetTaskAttachments;

import java.util.ArrayList;
import java.util.Date;

public class TaskMultimediaSuDokuActivity extends BaseActivity {

    private Guid taskId ;
    private GridView gridView;
    private TaskMultimediaSuKobuAdapter adapter;
    private DownloadPool downloadPool;
    private View noDataView;
    /**
     * Created on the main thread, so it posts work to that thread's looper.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.layout_task_multi_media_sukobu_activity);
        taskId = (Guid)getIntent().getSerializableExtra("taskId");
        downloadPool = new DownloadPool(this, 128);
        initActionBar();
        initView();
        getAttachments();
    }

    private void initActionBar() {
        AbTitleBar mAbTitleBar = getTitleBar();
        mAbTitleBar.setTitleText(R.string.attached_summary);
        mAbTitleBar.setLogo(R.drawable.menu_itask_back_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_itask_backbg));
        mAbTitleBar.clearRightView();
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The logo follows the normal back behaviour rather than calling finish directly.
                TaskMultimediaSuDokuActivity.this.onBackPressed();
            }
        });
    }

    private void initView() {

        gridView = (GridView) findViewById(R.id.gridview);
        adapter = new TaskMultimediaSuKobuAdapter(this, taskId, downloadPool);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid has no header row, so the click position indexes the adapter directly,
                // unlike the list screen's position minus one.
                Attachment attachment = (Attachment) adapter.getItem(position);
                onListItemClick(attachment);
            }
        });
        noDataView=findViewById(R.id.no_data_view);

    }


    private void getAttachments() {
        HttpEngine engine = TaskForceApplication.getTaskForceEngine();
        // Asks for up to 999 items from offset 0 in a single call, which is why the grid offers no
        // load-more.
        final GetTaskAttachments getAttachments = new GetTaskAttachments(taskId,0, 999,new Date());
        // With no engine nothing is fetched, so the grid and no-data view keep their initial
        // state.
        if (engine != null) {
            engine.invokeAsync(getAttachments, 3, true, new HttpEngineCallback() {
                @Override
                public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                    if (adapter != null) {
                        ArrayList<Attachment> attachments = ((GetTaskAttachments) item).getOutput();
                        // A null output keeps any rows already present. The no-data view below
                        // still follows the adapter's count.
                        if(attachments!=null) {
                            adapter.setData(attachments);
                        }

                        if (adapter.getCount()==0)
                        {
                            noDataView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            noDataView.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void handleFailure(HttpInvokeItem item, boolean isCache) {

                }
            });
        }
    }

    private ArrayList<Attachment> getImageAttachments(final ArrayList<MessageEntity> entities) {
        final ArrayList<Attachment> images = new ArrayList<Attachment>();
        if (entities != null && !entities.isEmpty()) {
            for (MessageEntity entity : entities) {
                String attachmentsJson = entity.AttachmentsJson;
                // Parses AttachmentsJson only when the entity has no attachment yet, and keeps
                // just the first parsed item, which is cached on the entity for later calls.
                if (entity.attachment == null && !TextUtils.isEmpty(attachmentsJson)) {
                    ArrayList<Attachment> attachments = Attachment.deserialize(JsonUtility.parseJsonObject(attachmentsJson));
                    if (attachments != null && !attachments.isEmpty()) {
                        entity.attachment = attachments.get(0);
                    }
                }
                if (entity.attachment != null) {
                    // Copies the message's creator and creation date onto the attachment, so each
                    // returned attachment carries its message's metadata.
                    entity.attachment.CreatorUserId = entity.CreatorUserId;
                    entity.attachment.CreatedDate = entity.CreatedDate;
                    images.add(entity.attachment);
                }
            }
        }
        return images;
    }

    private void onListItemClick(final Attachment attachment) {
        String attachmentUrl = TaskForceApplication.getAttachmentUrl(taskId, attachment.id);
        // Images open in the pager, GIF attachments do nothing on tap, and every other type goes
        // to the document viewer.
        if (attachment.type.equals(AttachmentType.IMAGE)) {
            responseToImageAttachment(attachmentUrl);
        } else if (!attachment.type.equals(AttachmentType.GIF)) {
            //文档查看模式
            Intent intent = new Intent(TaskMultimediaSuDokuActivity.this, TaskOpenFileActivity.class);
            intent.putExtra("task_id", taskId);
            // Only id, name, MIME type, size and both status fields are copied into the extra that
            // TaskOpenFileActivity receives.
            TaskOpenFileActivity.SimpleAttachment simpleAttachment = new TaskOpenFileActivity.SimpleAttachment();
            simpleAttachment.id = attachment.id;
            simpleAttachment.name = attachment.name;
            simpleAttachment.mimeType = attachment.mimeType;
            simpleAttachment.size = attachment.size;
            simpleAttachment.attachmentStatus = attachment.attachmentStatus;
            simpleAttachment.status = attachment.status;
            intent.putExtra("attachment", simpleAttachment);
            startActivity(intent);
        }
    }

    private void responseToImageAttachment(String currentUrl) {
        if (adapter == null)
            return;
        // Collects the image URLs in adapter order so the pager can swipe across all the grid's
        // images.
        ArrayList<Attachment> attachments = adapter.getAttachments();
        ArrayList<String> urls = getImageUrlsViaAttachments(attachments);
        if (urls == null)
            return;
        int index = 0;
        // Opens at the tapped image's position in the URL list, falling back to the first image if
        // the URL is not found.
        if (urls.contains(currentUrl)) {
            index = urls.indexOf(currentUrl);
        }
        Intent intent = CollaborationIntentCenter.createImagePagerIntentViaUrls(TaskMultimediaSuDokuActivity.this, urls, index);
        startActivity(intent);
    }

    private ArrayList<String> getImageUrlsViaAttachments(ArrayList<Attachment> attachments) {
        // Returns null for a null or empty input, which makes the caller skip opening the pager.
        ArrayList<String> urls = null;
        if (attachments != null && !attachments.isEmpty()) {
            urls = new ArrayList<String>();
            for (Attachment attachment : attachments) {
                if (attachment.type.equals(AttachmentType.IMAGE)) {
                    String attachmentUrl = TaskForceApplication.getAttachmentUrl(taskId, attachment.id);
                    urls.add(attachmentUrl);
                }
            }
        }
        return urls;
    }
}
