/*
 * Shows a task's attachments in a pull-to-refresh list that loads ten rows per request and lets
 * the user download, view or open each one. onCreate reads the task id from the launching intent,
 * creates a download pool that the list adapter shares, wires the list, and makes the first fetch.
 * Pulling down refetches from offset 0 and replaces the rows; pulling up fetches from the current
 * row count and appends. Tapping a row queues a download if the file is not yet available, and
 * otherwise opens it. onDestroy nulls the view and adapter fields, and the async callbacks check
 * these fields so that late responses are dropped.
 */
package mimeno.taskforce.ui;

import android.common.Guid;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import mimeno.taskforce.ui.adapter.TaskMultimediaListAdapter;

import collaboration.infrastructure.attachment.download.DownloadPool;
import collaboration.infrastructure.attachment.download.DownloadStatus;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentType;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.andbase.AbActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.util.OfficeUtil;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;

import com.garmedor.taskforce.httpinvokeitems.GetTaskAttachments;
import com.handmark.pulltorefresh.library.GetDataType;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class TaskMultimediaListActivity extends AbActivity
{
    public static final int REQUEST_CODE_OPENFILE_FROM_OTHERAPP = 99;
    /**
     * Holds Guid.empty until onCreate replaces it with the "taskId" intent extra, which every
     * request and attachment URL uses.
     */
    private Guid taskId = Guid.empty;
    private PullToRefreshListView multimediaList ;
    private TaskMultimediaListAdapter adapter;
    private View contentLoading ;
    private DownloadPool downloadPool;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.layout_multimedia_list);
        taskId = (Guid)getIntent().getSerializableExtra("taskId");
        // Created before initView because the adapter constructor receives this pool, so downloads
        // queued on click and the rows that show their progress use the same pool.
        downloadPool = new DownloadPool(this, 128);
        initActionBar();
        initView();
        // Must run after initView, since getAttachments reads adapter.getCount().
        getAttachments(GetDataType.FIRST_GET);
    }

    private void initView()
    {
        multimediaList = (PullToRefreshListView) findViewById(R.id.tasklog_multimedia_list);
        contentLoading = findViewById(R.id.content_loading);
        // BOTH turns on pull-down (reload) and pull-up (load more), which map to the two callbacks
        // of the listener set below.
        multimediaList.setMode(PullToRefreshBase.Mode.BOTH);
        adapter = new TaskMultimediaListAdapter(this, taskId, downloadPool, multimediaList.getRefreshableView());
        multimediaList.setAdapter(adapter);
        multimediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The pull-to-refresh list puts its refresh header at position 0, so the row
                // position is one ahead of the adapter index.
                Attachment attachment = (Attachment) adapter.getItem(position-1);
                // Ignoring taps while a download is running keeps the same attachment from being
                // queued twice.
                if(attachment.status != DownloadStatus.DOWNLOADING)
                {
                    onListItemClick(attachment);
                }else
                    Toast.makeText(TaskMultimediaListActivity.this, R.string.attachment_downloading, Toast.LENGTH_SHORT).show();
            }
        });
        multimediaList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Stamps the refresh header with the current date and time before the reload
                // starts.
                String label = DateUtils.formatDateTime(TaskMultimediaListActivity.this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                getAttachments(GetDataType.REGET);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                String label = DateUtils.formatDateTime(TaskMultimediaListActivity.this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                getAttachments(GetDataType.LOAD_MORE);
            }
        });
    }

    private void getAttachments(final GetDataType getDataType)
    {
        LoadingView.show(this, this);
        // The offset makes LOAD_MORE continue after the rows already shown. For example, with 20
        // rows loaded, the next page is requested from 20, while FIRST_GET and REGET restart at 0.
        int start = adapter.getCount();
        if(getDataType == GetDataType.FIRST_GET)
            start = 0;
        if(getDataType == GetDataType.REGET)
            start = 0;
        GetTaskAttachments getTaskAttachments = new GetTaskAttachments(taskId,start, 10,new Date());

        // The loading overlay shown above is dismissed in both the success and the failure
        // callback.
        TaskForceApplication.getTaskForceEngine().invokeAsync(getTaskAttachments, 3, true, new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {

            @Override
            public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                // The fields are null once onDestroy has run, so a response that arrives after the
                // screen is gone does nothing.
                if (TaskMultimediaListActivity.this.adapter == null || TaskMultimediaListActivity.this.contentLoading == null || multimediaList == null)
                {
                    return;
                }
                ArrayList<Attachment> attachments = ((GetTaskAttachments)item).getOutput();
                // A null output leaves the rows unchanged, but the refresh indicator and overlay
                // are still cleared below.
                if(attachments != null)
                {
                    if(getDataType == GetDataType.FIRST_GET){
                        adapter.setData(attachments);
                    }
                    else if(getDataType == GetDataType.REGET)
                    {
                        adapter.setData(attachments);
                    }
                    else if(getDataType == GetDataType.LOAD_MORE){
                        // An empty page on load-more tells the user that the list has reached its
                        // end.
                        if(attachments.isEmpty())
                            Toast.makeText(TaskMultimediaListActivity.this, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                        adapter.addData(attachments);
                    }
                }
                multimediaList.onRefreshComplete();
                LoadingView.dismiss();
                // The content_loading view serves as the empty-state view: it is visible only
                // while the adapter has no rows.
                if (adapter.getCount() > 0)
                {
                    contentLoading.setVisibility(View.GONE);
                }else
                {
                    contentLoading.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                if (TaskMultimediaListActivity.this.adapter == null || TaskMultimediaListActivity.this.contentLoading == null  || multimediaList == null)
                {
                    return;
                }
                // On failure the existing rows and the empty-state view stay as they were; only
                // the progress indicators are cleared.
                LoadingView.dismiss();
                multimediaList.onRefreshComplete();
            }
        });
    }


    private void initActionBar() {
        AbTitleBar mAbTitleBar = getTitleBar();
        mAbTitleBar.setTitleText(R.string.attached_summary);
        mAbTitleBar.setLogo(R.drawable.menu_itask_back_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_itask_backbg));
        mAbTitleBar.clearRightView();
        // The logo acts as the back button and closes this screen.
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskMultimediaListActivity.this.finish();
            }
        });
    }

    private void onListItemClick(final Attachment attachment) {
        String attachmentUrl = TaskForceApplication.getAttachmentUrl(taskId, attachment.id);
        String targetDir = AttachmentDirectory.getTaskForceAttachmentPath(taskId,attachment.id.toString());
        File file = new File(targetDir);
        // A download is queued only when the file is missing on disk and the status is not
        // DOWNLOADED. Either condition alone is enough to open the file instead.
        if(!file.exists() && attachment.status != DownloadStatus.DOWNLOADED)
        {
            downloadPool.addTask(attachment, attachmentUrl, targetDir);
        }else if(attachment.type.equals(AttachmentType.IMAGE))
        {
            responseToImageAttachment(attachmentUrl);
        }else
        {

            // Attachments that are not images are handed to OfficeUtil with the local file path.
            OfficeUtil.openAppFile(this, targetDir, attachment, false, null,null,null);
        }
    }

    private void responseToImageAttachment(String currentUrl) {
        if(adapter == null)
            return;
        // The pager receives every image currently in the adapter, not just the tapped one, so the
        // user can swipe between them.
        ArrayList<Attachment> attachments = adapter.getAttachments();
        ArrayList<String> urls = getImageUrlsViaAttachments(attachments);
        if(urls == null)
            return;
        int index = 0;
        // Opens the pager at the tapped image. For example, rows [doc, imgA, imgB] give urls [A,
        // B], so tapping imgB opens at index 1. If the URL is not found, the pager opens at 0.
        if(urls.contains(currentUrl))
            index = urls.indexOf(currentUrl);
        Intent intent = CollaborationIntentCenter.createImagePagerIntentViaUrls(TaskMultimediaListActivity.this,  urls, index);
        startActivity(intent);
    }

    private ArrayList<String> getImageUrlsViaAttachments(ArrayList<Attachment> attachments) {
        // Returns null when there are no attachments, and the caller then opens nothing. A
        // non-empty list without images gives an empty list instead.
        ArrayList<String> urls = null;
        if(attachments != null && !attachments.isEmpty()){
            urls = new ArrayList<String>();
            for (Attachment attachment : attachments)
            {
                if(attachment.type.equals(AttachmentType.IMAGE))
                {
                    String attachmentUrl = TaskForceApplication.getAttachmentUrl(taskId, attachment.id);
                    urls.add(attachmentUrl);
                }
            }
        }
        return urls;
    }

    @Override
    public void onDestroy()
    {
        // Clearing these fields is what makes the null guards in the request callbacks stop
        // pending responses from touching the views.
        multimediaList = null;
        adapter = null;
        contentLoading=null;
        setAbContentView(R.layout.view_null);
        super.onDestroy();
    }
}
