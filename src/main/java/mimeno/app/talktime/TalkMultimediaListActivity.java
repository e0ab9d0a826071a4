/*
 * Shows the attachments of one talk, identified by the "talkId" extra, in a pull-to-refresh list.
 * getAttachments asks the shared HTTP engine for the talk's attachments, hands a successful result
 * to the adapter and shows or hides the empty view based on the adapter's count. It runs once on
 * creation and again on every pull from either end. Tapping a row either queues a download through
 * the DownloadPool or opens the local file: images open in an image pager over every image URL in
 * the list, and other types open through OfficeUtil. Rows still downloading only show a toast.
 */
package mimeno.app.talktime;

import android.common.Guid;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import mimeno.app.R;
import mimeno.app.talktime.adapter.TalkMultimediaListAdapter;

import collaboration.infrastructure.attachment.download.DownloadPool;
import collaboration.infrastructure.attachment.download.DownloadStatus;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentType;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.util.OfficeUtil;

import com.garmedor.talktime.entity.MessageEntity;
import com.garmedor.talktime.invokeitems.talk.FetchAttachments;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;

public class TalkMultimediaListActivity extends BaseActivity {
    private View            noDataView;
    private PullToRefreshListView listView;
    private TalkMultimediaListAdapter adapter;
    private Guid             talkId;
    private DownloadPool     downloadPool;
    /**
     * Used only to delay closing the refresh indicator after a pull.
     */
    private Handler handler = new Handler();
    /**
     * Sent with every fetch; no code here changes it after initialisation, so every request
     * carries the same value.
     */
    private String timeStamp = "";

    public static final int REQUEST_CODE_OPENFILE_FROM_OTHERAPP = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.layout_talk_multi_media_list_activity);
        talkId = (Guid)getIntent().getSerializableExtra("talkId");
        // The same pool is given to the adapter and is used by onListItemClick to queue downloads.
        downloadPool = new DownloadPool(this, 128);
        initActionBar();
        initView();
        // Must come after initView, because the response callbacks use listView, adapter and
        // noDataView.
        getAttachments();
    }

    private void initActionBar(){
        AbTitleBar mAbTitleBar = getTitleBar();
        mAbTitleBar.setTitleText(R.string.attached_summary);
        mAbTitleBar.setLogo(R.drawable.back_btn_ichat_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources()
                .getDrawable(R.drawable.actionbar_ichat_bg));
        mAbTitleBar.clearRightView();

        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initView(){
        listView = (PullToRefreshListView) findViewById(R.id.talk_multimedia_list_view);
        // Pulls from the top and from the bottom both reload the whole list rather than paging.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        adapter = new TalkMultimediaListAdapter(this, talkId, downloadPool, listView.getRefreshableView());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The first position belongs to the pull-to-refresh header, so the adapter index
                // is the position minus one.
                Attachment attachment = (Attachment)adapter.getItem(position - 1);
                // A row already downloading only gets a toast, so a second tap cannot queue the
                // same download again.
                if (attachment.status != DownloadStatus.DOWNLOADING) {
                    onListItemClick(attachment);
                }else {
                    Toast.makeText(TalkMultimediaListActivity.this, R.string.attachment_downloading, Toast.LENGTH_SHORT).show();
                }
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(TalkMultimediaListActivity.this, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                getAttachments();
                // The indicator is closed 500 ms after the pull regardless of the response, so it
                // also closes when the engine is missing and no request is sent.
                onRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                String label = DateUtils.formatDateTime(TalkMultimediaListActivity.this, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                getAttachments();
                onRefreshComplete();
            }
        });
        noDataView = findViewById(R.id.no_data_view);
    }

    /**
     * The delay leaves the indicator visible briefly before it closes, even if the request has
     * already finished.
     */
    private void onRefreshComplete(){
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                listView.onRefreshComplete();
            }
        }, 500);
    }

    private void getAttachments(){
        HttpEngine engine = TalkTimeApplication.getTalkTimeEngine();
        FetchAttachments getAttachments = new FetchAttachments(talkId, 0, 999, timeStamp , null);
        // Without an engine nothing is fetched, and the list and empty view keep their current
        // state.
        if (engine != null){
            engine.invokeAsync(getAttachments, 3, true, new HttpEngineCallback(){
                @Override
                public void handleSuccess(HttpInvokeItem invokeItem, boolean isCache) {
                    listView.onRefreshComplete();
                    FetchAttachments.Result result = (FetchAttachments.Result)invokeItem.getResultObject();
                    // A nonzero code or a missing list keeps the previous data; the empty-view
                    // check below then uses whatever the adapter holds. For example, a failed
                    // first load leaves a count of 0 and shows the no-data view.
                    if (result.code == 0 && result.attachments != null){
                        adapter.setData(result.attachments);
                    }
                    if (adapter.getCount() == 0){
                        noDataView.setVisibility(View.VISIBLE);
                    }else {
                        noDataView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void handleFailure(HttpInvokeItem invokeItem, boolean isCache) {
                    listView.onRefreshComplete();
                }
            });
        }
    }

    private ArrayList<Attachment> getImageAttachments(ArrayList<MessageEntity> entities){
        ArrayList<Attachment> result = new ArrayList<Attachment>();
        if (entities != null && !entities.isEmpty()){
            for (MessageEntity entity : entities){
                String attachmentsJson = entity.AttachmentsJson;
                if (entity.attachment == null && !TextUtils.isEmpty(attachmentsJson)) {
                    ArrayList<Attachment> attachments = Attachment.deserialize(JsonUtility
                            .parseJsonObject(attachmentsJson));
                    if (attachments != null && !attachments.isEmpty()) {
                        entity.attachment = attachments.get(0);
                    }
                }
                if (entity.attachment != null){
                    entity.attachment.CreatorUserId = entity.CreatorUserId;
                    entity.attachment.CreatedDate = entity.CreatedDate;
                    result.add(entity.attachment);
                }
            }
        }
        return result;
    }

    private void onListItemClick(Attachment attachment) {

        // The remote link and the local path are both derived from the talk id and the attachment
        // id.
        String link = TalkTimeApplication.getAttachmentUrl(talkId, attachment.id);
        String fullname = AttachmentDirectory.getTalkTimeAttachmentPath(talkId,
                attachment.id.toString());
        File file = new File(fullname);
        // A download is queued only when both the file is missing and the status is not
        // DOWNLOADED; if either shows the file as present, it is opened instead.
        if (!file.exists() && attachment.status != DownloadStatus.DOWNLOADED) {
            // Not available locally yet, queue it for download
            downloadPool.addTask(attachment, link, fullname);
        }else {
            if (attachment.type.equals(AttachmentType.IMAGE)) {
                responseToImageAttachment(link);
            } else {
                OfficeUtil.openAppFile(this, fullname, attachment, false, null, null, null);
            }
        }

    }

    /**
     * Opens the pager on every image of the list with the tapped image selected; if its link is
     * not among them, the pager starts at index 0.
     */
    private void responseToImageAttachment(String link){

        if (adapter != null) {
            ArrayList<Attachment> attachments = adapter.getAttachments();
            ArrayList<String> imageUrls = getImageUrlsViaAttachments(attachments);
            // The list is null only when the adapter holds no attachments, and then nothing opens.
            if (imageUrls != null) {
                int index = 0;
                if (imageUrls.contains(link)){
                    index = imageUrls.indexOf(link);
                }
                Intent intent = CollaborationIntentCenter
                        .createImagePagerIntentViaUrls(this, imageUrls, index);

                startActivity(intent);
            }
        }
    }

    /**
     * Returns null for a null or empty input; otherwise returns the URLs of the image attachments
     * only, in adapter order, so pager indexes follow the list's image order.
     */
    private ArrayList<String> getImageUrlsViaAttachments(ArrayList<Attachment> attachments) {
        ArrayList<String> list = null;
        if (attachments != null && !attachments.isEmpty()) {
            list = new ArrayList<String>();
            for (Attachment attachment : attachments) {
                if (attachment.type.equals(AttachmentType.IMAGE)) {
                    String link = TalkTimeApplication.getAttachmentUrl(talkId, attachment.id);
                    list.add(link);
                }
            }
        }
        return list;
    }

}
