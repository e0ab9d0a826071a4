/*
 * Shows a talk's attachments in a grid and opens them on tap. onCreate reads the talk id from the
 * intent, builds the adapter over a DownloadPool, then fetches the list through getAttachments,
 * which fills the adapter and shows or hides the empty view. Two observers on the shared
 * NotificationCenter keep the grid current: one refetches the whole list, the other drops the
 * attachments of a single message. Both observers are removed in onDestroy. Taps go through
 * onListItemClick, which sends images to a pager built from every image in the adapter, and sends
 * other non-GIF types to OpenFileActivity.
 */
package mimeno.app.talktime;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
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

import mimeno.app.R;
import mimeno.app.talktime.adapter.TalkMultimediaSuKobuAdapter;

import collaboration.infrastructure.attachment.download.DownloadPool;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentType;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.andbase.AbTitleBar;

import com.garmedor.talktime.entity.MessageEntity;
import com.garmedor.talktime.invokeitems.talk.FetchAttachments;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

public class TalkMultimediaSuDokuActivity extends BaseActivity {

    private TalkMultimediaSuKobuAdapter adapter;
    private GridView gridView;
    private View noDataView;
    private String timeStamp = "";
    private Guid talkId;
    private Handler handler = new Handler();

    private DownloadPool downloadPool;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.layout_talk_multi_media_sukobu_activity);

        talkId = (Guid) getIntent().getSerializableExtra("talkId");
        // The pool is created before initView because the adapter takes it, together with talkId,
        // in its constructor.
        downloadPool = new DownloadPool(this, 128);

        initActionBar();
        initView();

        // initView must run first, because the fetch callback writes to adapter and noDataView
        // without checking them for null.
        getAttachments();

        // Observers are registered only after the views exist, and they also check adapter and
        // noDataView before touching them.
        NotificationCenter.getInstance().addObserver(528, refreshTalkMultiMediaList);
        NotificationCenter.getInstance().addObserver(529, observerRefreshTalkRecall);
    }

    /**
     * Refetches the full list whenever a notification arrives under key 528, ignoring the payload.
     */
    private Observer refreshTalkMultiMediaList = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            if (mContext != null && adapter != null && noDataView != null) {
                getAttachments();
            }
        }
    };

    /**
     * Removes from the shown list every attachment whose MessageId equals the Guid payload. It
     * pushes the list back to the adapter only when something was removed, and ignores payloads of
     * other types. Example: attachments from messages A, A and B with payload A leave only the B
     * attachment.
     */
    private Observer observerRefreshTalkRecall = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            if (mContext != null && adapter != null && noDataView != null) {
                if (o != null && o instanceof Guid) {
                    Guid messageId = (Guid) o;
                    boolean hasChange = false;
                    ArrayList<Attachment> attachments = adapter.getAttachments();
                    // An explicit Iterator is used so entries can be removed while walking the
                    // list; removing inside a for-each loop over an ArrayList would throw
                    // ConcurrentModificationException.
                    Iterator<Attachment> iterator = attachments.iterator();
                    while (iterator.hasNext()) {
                        Attachment attachment = iterator.next();
                        if (attachment.MessageId.equals(messageId)) {
                            iterator.remove();
                            hasChange = true;
                        }
                    }
                    if (hasChange)
                        adapter.setData(attachments);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both observers are removed here so the shared NotificationCenter stops calling into this
        // activity once it is destroyed.
        NotificationCenter.getInstance().removeObserver(529, observerRefreshTalkRecall);
        NotificationCenter.getInstance().removeObserver(528, refreshTalkMultiMediaList);
    }

    private void initActionBar() {
        AbTitleBar mAbTitleBar = getTitleBar();
        mAbTitleBar.setTitleText(R.string.attached_summary);
        mAbTitleBar.setLogo(R.drawable.back_btn_ichat_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_ichat_bg));

        mAbTitleBar.clearRightView();

        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initView() {
        gridView = (GridView) findViewById(R.id.gridview);
        adapter = new TalkMultimediaSuKobuAdapter(this, talkId, downloadPool);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Attachment item = (Attachment) adapter.getItem(position);
                onListItemClick(item);
            }
        });

        noDataView = findViewById(R.id.no_data_view);
    }

    /**
     * Requests the talk's attachments asynchronously, with the arguments 0 and 999 and the current
     * time formatted by DateTimeUtility. When the engine is null (getTalkTimeEngine returns null
     * if no service URL is configured), nothing is requested and the grid stays as it was. On
     * success, the adapter's data is replaced only when code is 0 and the list is non-null;
     * otherwise the previous items remain. The empty view is then set from the adapter's count, so
     * an error reply over an empty grid still shows it.
     */
    private void getAttachments() {

        HttpEngine engine = TalkTimeApplication.getTalkTimeEngine();
        FetchAttachments getAttachments = new FetchAttachments(talkId, 0, 999, DateTimeUtility.getDateTimeString(new Date()), null);
        if (engine != null) {
            engine.invokeAsync(getAttachments, 3, true, new HttpEngineCallback() {
                @Override
                public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                    FetchAttachments.Result result = (FetchAttachments.Result) item.getResultObject();

                    if (result.code == 0) {
                        if (result.attachments != null) {
                            adapter.setData(result.attachments);
                        }
                    }

                    if (adapter.getCount() == 0) {
                        noDataView.setVisibility(View.VISIBLE);
                    } else {
                        noDataView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void handleFailure(HttpInvokeItem item, boolean isCache) {
                }
            });
        }
    }

    private ArrayList<Attachment> getImageAttachments(ArrayList<MessageEntity> messages) {
        ArrayList<Attachment> ret = new ArrayList<Attachment>();
        if (messages != null && !messages.isEmpty()) {

            Iterator<MessageEntity> messageIterator = messages.iterator();
            while (messageIterator.hasNext()) {
                MessageEntity entity = messageIterator.next();
                String json = entity.AttachmentsJson;

                if (entity.attachment == null && !TextUtils.isEmpty(json)) {
                    ArrayList<Attachment> attachments = Attachment.deserialize(JsonUtility.parseJsonObject(json));
                    if (attachments != null && !attachments.isEmpty()) {
                        entity.attachment = attachments.get(0);
                    }
                }

                if (entity.attachment != null) {
                    entity.attachment.CreatorUserId = entity.CreatorUserId;
                    entity.attachment.CreatedDate = entity.CreatedDate;
                    ret.add(entity.attachment);
                }
            }
        }
        return ret;
    }

    /**
     * Routes a tapped attachment by type: IMAGE opens the image pager, GIF does nothing, and every
     * other type opens OpenFileActivity.
     */
    private void onListItemClick(Attachment attachment) {
        TalkTimeApplication.getAttachmentUrl(talkId, attachment.id);

        if (attachment.type.equals(AttachmentType.IMAGE)) {
            responseToImageAttachment(attachment);
        } else if (!attachment.type.equals(AttachmentType.GIF)) {
            // OpenFileActivity receives the talk id under "talk_id" and a SimpleAttachment instead
            // of the Attachment itself. The SimpleAttachment copies the id, message id, name, MIME
            // type, size and both status fields.
            Intent intent = new Intent(this, OpenFileActivity.class);
            intent.putExtra("talk_id", talkId);
            OpenFileActivity.SimpleAttachment simpleAttachment = new OpenFileActivity.SimpleAttachment();
            simpleAttachment.id = attachment.id;
            simpleAttachment.messageId = attachment.MessageId;
            simpleAttachment.name = attachment.name;
            simpleAttachment.mimeType = attachment.mimeType;
            simpleAttachment.size = attachment.size;
            simpleAttachment.attachmentStatus = attachment.attachmentStatus;
            simpleAttachment.status = attachment.status;
            intent.putExtra("attachment", simpleAttachment);
            startActivity(intent);
        }
    }

    /**
     * Builds two parallel lists, one URL and one message id for each IMAGE attachment in adapter
     * order, then opens the pager at the clicked image. Nothing opens when the adapter holds no
     * attachments.
     */
    private void responseToImageAttachment(Attachment currentAttachment) {
        if (adapter != null) {
            ArrayList<Attachment> attachments = adapter.getAttachments();
            if (!attachments.isEmpty()) {
                ArrayList<String> imageUrls = new ArrayList<String>();
                ArrayList<Guid> messageIds = new ArrayList<Guid>();
                String url;
                for (Attachment attachment : attachments) {
                    if (attachment.type.equals(AttachmentType.IMAGE)) {
                        url = TalkTimeApplication.getAttachmentUrl(talkId, attachment.id);
                        imageUrls.add(url);
                        messageIds.add(attachment.MessageId);
                    }
                }
                // The loop does not stop at the first match, so the last image whose MessageId
                // equals the clicked one wins; 0 is used when none matches. Example: message ids
                // A, B, B and a click on B give position 2.
                int currentPosition = 0;
                for (int i = 0; i < messageIds.size(); i++) {
                    if (messageIds.get(i).equals(currentAttachment.MessageId)) {
                        currentPosition = i;
                    }
                }
                Intent intent = CollaborationIntentCenter.createImagePagerIntentViaUrls(this, imageUrls, messageIds, currentPosition);
                startActivity(intent);
            }
        }
    }

    private ArrayList<String> getImageUrlsViaAttachments(ArrayList<Attachment> attachments) {
        ArrayList<String> ret = null;

        if (attachments != null && !attachments.isEmpty()) {
            ret = new ArrayList<String>();
            String url;
            for (Attachment a : attachments) {
                if (a.type.equals(AttachmentType.IMAGE)) {
                    url = TalkTimeApplication.getAttachmentUrl(talkId, a.id);
                    ret.add(url);
                }
            }
        }

        return ret;
    }
}
