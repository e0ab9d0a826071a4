/*
 * Shows one conversation's message history a page at a time, with buttons and a page-picker popup
 * for moving between pages. On creation it asks the server for the message count as of a timestamp
 * and works out the page count from it. It then loads the highest-numbered page, which requests
 * offset 0, and every later page change updates currentPage and fetches that page again. The
 * paging state (cnt, pageNumber, currentPage, oldPageNumber, timestamp) is shared by the click
 * handlers and the async callbacks. A message can be forwarded: the activity holds it, opens a
 * talk picker, and returns the serialized message and the chosen talk to its caller.
 */
package mimeno.app.talktime;

import android.common.DensityUtils;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.app.R;
import mimeno.app.talktime.adapter.MessageHistoryAdapter;
import mimeno.app.talktime.adapter.PopupWindowAdapter;

import collaboration.infrastructure.messagecallback.OnSendingCompleted;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.view.LoadingView;

import com.garmedor.talktime.entity.MessageEntity;
import com.garmedor.talktime.invokeitems.message.GetMessageHistoryCount;
import com.garmedor.talktime.invokeitems.message.GetMessageHistoryList;
import com.garmedor.talktime.serializations.MessageFormat;
import com.garmedor.talktime.serializations.MessageSerializer;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class MessageHistoryListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, OnSendingCompleted {

    /**
     * Request code for the talk picker; onActivityResult acts only on this code together with
     * RESULT_OK.
     */
    private final int CHOOSE_HISTORY_FORWARD_MESSAGE_CODE = 0x71;
    private Guid talkId = Guid.empty;
    /**
     * Message waiting to be forwarded; it is saved as JSON in onSaveInstanceState and restored in
     * onCreate, so it outlives recreation while the picker is open.
     */
    private MessageEntity forwardMessage;
    private final int PAGE_SIZE = 20;
    private PullToRefreshListView messageListView;
    private MessageHistoryAdapter adapter;
    private PopupWindow mPopupWindow;
    private TextView upTextView;
    private SimpleDateFormat df;
    private LinearLayout ll;
    private ListView lv;
    private View bottomView;
    private View contentView;
    private View prevView;
    private View nextView;
    private View firstView;
    private View endView;
    private View upView;
    /**
     * 1-based page being shown; it stays between 1 and pageNumber once pages exist.
     */
    private int currentPage;
    /**
     * Starts as the local time in "yyyy-MM-dd HH:mm:ss" and is replaced by the server's value from
     * the count reply; every count and page request sends it.
     */
    private String timestamp;
    /**
     * Total messages reported by the server; showPopupWindow does nothing while it is 0.
     */
    private int cnt;
    private int pageNumber;
    /**
     * Page labels "1" through pageNumber for the popup, rebuilt on each non-empty count reply.
     */
    private List<String> list;
    private View emptyMessageView;
    private TextView tvNoResultText;
    /**
     * Page shown before the last button click; the reload tap compares it with currentPage to
     * choose where to scroll.
     */
    private int oldPageNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved message that fails to parse is only printed, leaving forwardMessage null.
        if (savedInstanceState != null) {
            String strForwardMsg = savedInstanceState.getString("forwardMessage");
            if (!TextUtils.isEmpty(strForwardMsg)) {
                try {
                    forwardMessage = MessageSerializer.DeserializeMessage(new JSONObject(strForwardMsg));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        contentView = View.inflate(this, R.layout.activity_message_history_list, null);
        setAbContentView(contentView);
        // Order matters: talkId and timestamp must be set before initAdapter sends the first
        // request, and findView must run before setListener and initAdapter use the views.
        prepareRequiredParam();
        initTitleBar();
        findView();
        setListener();
        initAdapter();
        // Notification 529 triggers a full reload; the same observer is removed in onDestroy.
        NotificationCenter.getInstance().addObserver(529, observerRefreshTalkRecall);
    }

    public PullToRefreshListView getListView() {
        return messageListView;
    }

    private void setListener() {
        endView.setOnClickListener(this);
        nextView.setOnClickListener(this);
        prevView.setOnClickListener(this);
        firstView.setOnClickListener(this);
        upView.setOnClickListener(this);
    }

    private void prepareRequiredParam() {
        try {
            df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // A failure here, such as a cast error on the extra, shows a toast and leaves the
            // screen.
            talkId = (Guid) getIntent().getSerializableExtra("talkId");
            timestamp = df.format(new Date());
        } catch (Exception e) {
            Toast.makeText(this, R.string.server_is_busy, Toast.LENGTH_SHORT).show();
            onBackPressed();
        }
    }

    public void startForwardMessagePickFriend(MessageEntity message) {
        forwardMessage = message;
        Intent intent = new Intent(this, PickTalkActivity.class);
        startActivityForResult(intent, CHOOSE_HISTORY_FORWARD_MESSAGE_CODE);
    }

    @Override
    protected void onDestroy() {
        // The views are nulled, and the callbacks check emptyMessageView, tvNoResultText or
        // adapter for null and return, so replies that arrive after destruction are dropped.
        endView = null;
        nextView = null;
        prevView = null;
        firstView = null;
        upTextView = null;
        upView = null;
        mPopupWindow = null;
        ll = null;
        contentView = null;
        lv = null;
        bottomView = null;
        emptyMessageView = null;
        tvNoResultText = null;
        adapter = null;
        setContentView(R.layout.view_null);
        NotificationCenter.getInstance().removeObserver(529, observerRefreshTalkRecall);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only a pending forward is saved; without one, nothing is written.
        if (forwardMessage != null) {
            JsonWriter writer = new JsonWriter();

            MessageSerializer.SerializeMessage(writer, forwardMessage, new MessageFormat());
            outState.putString("forwardMessage", writer.close());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result carries the forwarded message as JSON, the picked talkId and the picker's
        // "users" extra, and then the activity closes.
        if (requestCode == CHOOSE_HISTORY_FORWARD_MESSAGE_CODE && resultCode == RESULT_OK) {

            Guid newTalkId = (Guid) data.getSerializableExtra("talkId");
            JsonWriter writer = new JsonWriter();
            MessageSerializer.SerializeMessage(writer, forwardMessage, new MessageFormat());
            Intent intent = new Intent();
            intent.putExtra("forwardMessage", writer.close());
            intent.putExtra("talkId", newTalkId);
            intent.putExtra("users", data.getSerializableExtra("users"));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Also serves as the retry path when no count was ever loaded (pageNumber still 0).
     */
    private void initAdapter() {
        emptyMessageView.setEnabled(false);
        adapter = new MessageHistoryAdapter(this, this);
        messageListView.setAdapter(adapter);
        // Shows the loading overlay, which the count or page callbacks dismiss.
        LoadingView.show(this, this);
        refreshAllData();
    }

    /**
     * Asks for the total count; with no engine it returns at once and nothing is requested.
     */
    private void refreshAllData() {
        HttpEngine httpEngine = TalkTimeApplication.getTalkTimeEngine();
        if (httpEngine == null) {
            // TODO: error handling.
            return;
        }
        httpEngine.invokeAsync(
                new GetMessageHistoryCount(TalkTimeApplication.getUserId(this),
                        talkId, timestamp),
                3, true, new HttpEngineCallback() {

                    @Override
                    public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                        if (emptyMessageView == null || tvNoResultText == null) { return; }
                        GetMessageHistoryCount messages = (GetMessageHistoryCount) item;
                        cnt = (Integer) messages.getOutput().get("count");
                        timestamp = (String) messages.getOutput().get("timestamp");
                        emptyMessageView.setVisibility(View.GONE);
                        // With no messages, pageNumber is left as it was; on a first load both it
                        // and currentPage are 0, so refreshBtnState disables all four buttons. The
                        // empty view is disabled so tapping it does not retry.
                        if (cnt == 0) {
                            refreshBtnState();
                            LoadingView.dismiss();
                            emptyMessageView.setVisibility(View.VISIBLE);
                            tvNoResultText.setText(R.string.no_message_history);
                            emptyMessageView.setEnabled(false);
                            Toast.makeText(MessageHistoryListActivity.this, R.string.no_message_history, Toast.LENGTH_SHORT).show();
                        } else {
                            // Ceiling division: cnt 45 gives 45 % 20 = 5, so 2 + 1 = 3 pages; cnt
                            // 40 gives exactly 2.
                            pageNumber = cnt % PAGE_SIZE == 0 ? cnt / PAGE_SIZE : cnt / PAGE_SIZE + 1;
                            // Opens on the last page and passes isBottom true, so the list scrolls
                            // to its final row.
                            currentPage = pageNumber;
                            getOnePageData(true);

                            list = new ArrayList<String>();
                            for (int i = 1; i <= pageNumber; i++) {
                                list.add(i + "");
                            }
                        }
                    }

                    @Override
                    public void handleFailure(HttpInvokeItem item, boolean isCache) {
                        // The toast and dismiss run before the destroy guard; the empty view is
                        // then enabled so a tap retries, and with pageNumber still 0 that tap
                        // reruns initAdapter.
                        Toast.makeText(MessageHistoryListActivity.this, R.string.network_disable, Toast.LENGTH_SHORT).show();
                        LoadingView.dismiss();
                        if (emptyMessageView == null || tvNoResultText == null) { return; }
                        emptyMessageView.setVisibility(View.VISIBLE);
                        tvNoResultText.setText(R.string.click_reload);
                        emptyMessageView.setEnabled(true);
                        nextView.setEnabled(false);
                        endView.setEnabled(false);
                        prevView.setEnabled(false);
                        firstView.setEnabled(false);
                    }
                });
    }

    /**
     * isBottom only chooses whether the list scrolls to its last row or its first after loading.
     */
    private void getOnePageData(final boolean isBottom) {
        final int start = getStart();
        final int count = PAGE_SIZE;
        // A currentPage above pageNumber would make start negative; such a request is skipped.
        if (start < 0 || count < 0) { return; }
        HttpEngine httpEngine = TalkTimeApplication.getTalkTimeEngine();
        if (httpEngine == null) {
            // TODO: error handling.
            return;
        }
        httpEngine.invokeAsync(
                new GetMessageHistoryList(TalkTimeApplication.getUserId(this),
                        talkId, start, count, timestamp),
                0, true, new HttpEngineCallback() {

                    @Override
                    public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                        if (emptyMessageView == null || adapter == null) { return; }
                        emptyMessageView.setVisibility(View.GONE);
                        emptyMessageView.setEnabled(false);

                        GetMessageHistoryList invoke = (GetMessageHistoryList) item;
                        ArrayList<MessageEntity> messages = invoke.getOutput();
                        // Each page's rows are reversed before they are shown.
                        Collections.reverse(messages);
                        loadNewData(messages, isBottom);
                    }

                    @Override
                    public void handleFailure(HttpInvokeItem item, boolean isCache) {
                    	// A failure on the cached attempt only shows the loading overlay again;
                    	// only a non-cache failure clears the list and offers reload.
                    	if (isCache) {
                    		LoadingView.show(MessageHistoryListActivity.this, MessageHistoryListActivity.this);
                    	} else {
                    		Toast.makeText(MessageHistoryListActivity.this, R.string.network_disable, Toast.LENGTH_SHORT).show();
                    		LoadingView.dismiss();
                    		if (emptyMessageView == null || adapter == null) { return; }
                    		// Loading an empty list still updates the page label and buttons for
                    		// the page that was requested.
                    		loadNewData(new ArrayList<MessageEntity>(), isBottom);
                    		emptyMessageView.setVisibility(View.VISIBLE);
                    		tvNoResultText.setText(R.string.click_reload);
                    		emptyMessageView.setEnabled(true);
                    	}
                    }
                });
    }

    private void loadNewData(ArrayList<MessageEntity> messages,
            boolean isBottom) {
        // setData replaces the adapter's rows with this page rather than adding to them.
        adapter.setData(messages, talkId);
        if (isBottom) {
            messageListView.setSelection(adapter.getCount() - 1);
        } else {
            messageListView.setSelection(0);
        }
        // Label such as "3/5": current page over total pages.
        upTextView.setText(currentPage + "/" + pageNumber);
        LoadingView.dismiss();
        refreshBtnState();
    }

    private void refreshBtnState() {
        // With 5 pages: page 3 enables all four buttons, page 1 disables prev and first, page 5
        // disables next and end.
        if (currentPage >= pageNumber) {
            nextView.setEnabled(false);
            endView.setEnabled(false);
        } else {
            nextView.setEnabled(true);
            endView.setEnabled(true);
        }
        if (currentPage <= 1) {
            prevView.setEnabled(false);
            firstView.setEnabled(false);
        } else {
            prevView.setEnabled(true);
            firstView.setEnabled(true);
        }
    }

    private int getStart() {
        // Page offset counted from the highest page: with 3 pages, page 3 gives 0, page 2 gives 20
        // and page 1 gives 40.
        return (pageNumber - currentPage) * PAGE_SIZE;
    }

    private void findView() {
        messageListView = (PullToRefreshListView) findViewById(R.id.listView);
        // Pull-to-refresh is off; pages change only through the buttons and popup.
        messageListView.setMode(PullToRefreshBase.Mode.DISABLED);
        tvNoResultText = (TextView) findViewById(R.id.tv_no_result_text);
        endView = findViewById(R.id.message_history_end);
        nextView = findViewById(R.id.message_history_next);
        emptyMessageView = findViewById(R.id.empty_message);
        emptyMessageView.setVisibility(View.GONE);
        emptyMessageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // pageNumber 0 means no count was ever loaded, so everything reloads; otherwise
                // the current page is fetched again, scrolling to the bottom if the last click
                // moved to a lower page.
                if (pageNumber == 0) {
                    initAdapter();
                } else {
                    getOnePageData(currentPage < oldPageNumber);
                }
            }
        });
        firstView = findViewById(R.id.message_history_first);
        prevView = findViewById(R.id.message_history_prev);
        upView = findViewById(R.id.message_history_up);
        upTextView = (TextView) findViewById(R.id.message_history_text);
        // The popup layout is inflated once here and reused by each popup.
        ll = (LinearLayout) View.inflate(this, R.layout.popup_view, null);
        bottomView = findViewById(R.id.message_history_bottom_bar);
    }

    private void initTitleBar() {

        mAbTitleBar = getTitleBar();
        mAbTitleBar.clearRightView();
        mAbTitleBar.setLogo(R.drawable.back_btn_ichat_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_ichat_backg));
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mAbTitleBar.setTitleText(R.string.message_history_title);
        mAbTitleBar.setTitleTextBold(true);
        mAbTitleBar.getTitleTextButton().setTextColor(Color.parseColor("#CC000000"));
        mAbTitleBar.setTitleBarGravity(Gravity.CENTER_HORIZONTAL, Gravity.CENTER_HORIZONTAL);
        mAbTitleBar.setTitleTextSize(18);
    }

    @Override
    public void onClick(View v) {
        // Recorded before any branch, including the popup button, for the retry in findView.
        oldPageNumber = currentPage;
        // Moving to a higher page (end, next) shows its first row; moving lower (first, prev)
        // shows its last row.
        if (v == endView) {
            currentPage = pageNumber;
            getOnePageData(false);
        } else if (v == nextView) {
            // Clamps at the top page, so a click at the last page reloads that same page.
            if (currentPage < pageNumber) {
                currentPage++;
            } else {
                currentPage = pageNumber;
            }
            getOnePageData(false);
        } else if (v == firstView) {
            currentPage = 1;
            getOnePageData(true);
        } else if (v == prevView) {
            if (currentPage > 1) {
                currentPage--;
            } else {
                currentPage = 1;
            }
            getOnePageData(true);
        } else if (v == upView) {
            showPopupWindow();
        }
    }

    private void showPopupWindow() {
        // list is filled only by a count reply with cnt > 0, so this check keeps it non-null.
        if (cnt > 0) {
            ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Up to five pages fit at natural height; more get a fixed 210dp height and scroll.
            if (list.size() <= 5) {
                mPopupWindow = new PopupWindow(ll, DensityUtils.dp2px(120), LinearLayout.LayoutParams.WRAP_CONTENT);
            } else {
                mPopupWindow = new PopupWindow(ll, DensityUtils.dp2px(120), DensityUtils.dp2px(210));
            }
            lv = (ListView) ll.findViewById(R.id.lv);
            PopupWindowAdapter lvAdapter = new PopupWindowAdapter(MessageHistoryListActivity.this, list, currentPage);
            lv.setAdapter(lvAdapter);
            // Scrolls the picker to the row of the page now shown (page n sits at row n - 1).
            lv.setSelection(currentPage - 1);
            lv.setOnItemClickListener(this);
            // A background drawable with outside touch enabled lets taps outside the popup dismiss
            // it.
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mPopupWindow.setTouchable(true);
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOutsideTouchable(true);

            // The y offset of the bottom bar's height places the popup just above that bar.
            mPopupWindow.showAtLocation(contentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, bottomView.getHeight());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Row position is 0-based, so it maps to page position + 1; picking the page already shown
        // does nothing, and oldPageNumber is not updated here.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
        if (position + 1 != currentPage) {
            boolean isBottom = false;
            // Like prev, picking a lower page scrolls to its last row.
            if (currentPage > position + 1) {
                isBottom = true;
            }
            currentPage = position + 1;
            getOnePageData(isBottom);
        }
    }

    /**
     * Callbacks from the sending interface do nothing on this screen.
     */
    @Override
    public void onSendSuccessful(Guid talkId, Date date, Object message) {
    }

    @Override
    public void onSendFailed(Guid talkId, Object message) {
    }

    @Override
    public void onPreview(Object message) {

    }

    /**
     * Reloads the count and the last page, starting from the timestamp kept from the previous
     * count reply, without showing the loading overlay.
     */
    private Observer observerRefreshTalkRecall = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            refreshAllData();
        }
    };
}
