/*
 * Shows one news comment as a list header with its replies below, paging replies from the news
 * service 25 at a time through pull-down reload and pull-up load-more. The top comment arrives as
 * the parcelable extra "Comment" and must be read before the header is built and the first request
 * is sent. Tapping another user's reply prefills a reply prompt, tapping your own offers deletion,
 * and a long press offers copying the text. Sent and deleted replies go through the shared engine
 * from NewsBoardApplication, update the list and post a NotificationCenter event carrying the
 * comment.
 */
package mimeno.newsboard.ui;

import android.app.Dialog;
import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.common.Constants;
import mimeno.newsboard.invokeitems.CreateComment;
import mimeno.newsboard.invokeitems.DeleteComment;
import mimeno.newsboard.invokeitems.GetCommentChildren;
import mimeno.newsboard.models.Comment;
import mimeno.newsboard.models.CommentType;
import mimeno.newsboard.ui.adapter.CommentsDetailAdapter;
import mimeno.newsboard.ui.widget.KeyboardHandledLayout;

import collaboration.common.emoji.EmojiTextView;
import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.time.TimeFormatCenter;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.UserDetailDialog;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.GetDataType;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewsCommentDetailActivity extends BaseActivity {
    private PullToRefreshListView mListView;
    /**
     * The top comment whose replies are listed; every page request and every new reply uses its
     * id.
     */
    private Comment mComment;
    private CommentsDetailAdapter mAdapter;
    private KeyboardHandledLayout keyboardHandledLayout;
    /**
     * The signed-in user's id, compared with a comment's owner to choose between replying and
     * deleting.
     */
    private Guid selfId;
    private ImageView headerAvatar;
    private EmojiTextView headerCommentView;
    private TextView userNameView;
    private TextView timeView;
    /**
     * Page size for GetCommentChildren; a load-more asks for this many rows after those already in
     * the adapter.
     */
    private static final int OnePageCount = 25;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.layout_news_comment_detail_activity);
        initActionbar();
        selfId = DirectoryConfiguration.getUserId(this);
        mListView = (PullToRefreshListView) findViewById(R.id.news_comments_detail_list_view);

        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Do work to refresh the list here.
                String label = DateUtils.formatDateTime(
                        NewsCommentDetailActivity.this, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // A pull-down reload asks again from offset 0 and replaces the adapter's rows.
                requestData(GetDataType.REGET);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(
                        NewsCommentDetailActivity.this, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // A pull-up appends the next page, starting at the adapter's current row count.
                requestData(GetDataType.LOAD_MORE);

            }
        });

        // BOTH enables pull-down reloading and pull-up paging on the same list.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);

        mAdapter = new CommentsDetailAdapter(this);
        mListView.setAdapter(mAdapter);


        keyboardHandledLayout = (KeyboardHandledLayout) findViewById(R.id.news_keyboard_container);

        //隐藏转发按钮，显示发送按钮
        keyboardHandledLayout.findViewById(R.id.share_btn).setVisibility(View.GONE);
        keyboardHandledLayout.findViewById(R.id.send_btn).setVisibility(View.VISIBLE);

        // The keyboard layout calls back here with the typed text when send is pressed, which
        // posts a new reply.
        keyboardHandledLayout.setKeyboardListener(mKeyboardListener);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a finger-driven scroll hides the input toolbar; flings and the idle state
                // leave it as it is.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    keyboardHandledLayout.dismissToolbar();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });



        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Positions count the header rows, and the header added here carries no data, so
                // tapping it yields null and only clears the input.
                Object o = parent.getAdapter().getItem(position);
                final Comment comment = o != null ? (Comment)o:null;
                if (comment == null) {
                    keyboardHandledLayout.getInputView().setText("");
                } else {
                    Guid userId = comment.getOwnerId();
                    // A comment without an owner id gets neither the reply nor the delete action.
                    if (!Guid.isNullOrEmpty(userId)){
                        if (!userId.equals(selfId)){
                            //是别人的评论，设置回复文本
                            replyComment(comment);
                        }else{
                            //是自己的评论，确认是否删除
                            keyboardHandledLayout.getInputView().setText("");
                            String str = getString(R.string.DeleteComment_YesOrNo);
                            DialogUtility.showAlertDialog(NewsCommentDetailActivity.this, str, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The tapped position is passed on so the list can scroll back
                                    // to it after the reload.
                                    deleteComment(comment, position);
                                }
                            });
                        }
                    }
                }
            }
        });

        // Long clicks are registered on the inner ListView returned by getRefreshableView.
        mListView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Object o = parent.getAdapter().getItem(position);
                // A long press on a header row has no item, so it falls back to the top comment
                // and copies that text.
                final Comment comment = o != null ? (Comment)o:mComment;
                copyContent(comment);
                return true;
            }
        });
        // Read only after all listeners are set, but it must come before setListViewHeader and
        // requestData, which both dereference it.
        mComment = getIntent().getParcelableExtra("Comment");
        setListViewHeader(mComment);

        requestData(GetDataType.FIRST_GET);
    }

    /**
     * Shows a dialog whose only menu entry copies the comment text to the clipboard; a null
     * comment shows nothing.
     */
    private void copyContent(Comment comment) {
        if(comment != null){
            final String text = comment.getText();
            ArrayList<String> menuTitles = new ArrayList<String>();
            String copyText = mContext.getResources().getString(R.string.dialog_menu_copy_text);
            menuTitles.add(copyText);
            String[] array = new String[menuTitles.size()];
            final String[] mMenuOptions = menuTitles.toArray(array);

            final Dialog dlg = new Dialog(mContext);
            View view = View.inflate(this, R.layout.list_dialog, null);
            ListView menuListView = (ListView) view.findViewById(R.id.list_menu);
            menuListView.setTag(mMenuOptions);
            ArrayAdapter adapter = new ArrayAdapter(mContext, android.R.layout.simple_list_item_1,
                    mMenuOptions);
            menuListView.setAdapter(adapter);
            menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        case 0:
                            if(!TextUtils.isEmpty(text)){
                                // API levels below 11 offer only the older text clipboard, so the
                                // copy takes one of two paths; newer levels store a plain-text
                                // ClipData.
                                if (Build.VERSION.SDK_INT < 11) {
                                    @SuppressWarnings("deprecation")
                                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) mContext.getSystemService(CLIPBOARD_SERVICE);
                                    clipboard.setText(text);
                                } else {
                                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mContext.getSystemService(CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("Copied Text", text);
                                    clipboard.setPrimaryClip(clip);
                                }
                                Toast.makeText(mContext, R.string.copy_text_succeed, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                    // The dialog closes after any selection, including when the text is empty and
                    // nothing is copied.
                    dlg.dismiss();
                }
            });

            dlg.setContentView(view);
            dlg.setTitle(R.string.action_dialog_title);
            dlg.show();
        }

    }

    /**
     * Sends DeleteComment for the comment's id; a zero result code counts as success, while any
     * other code or a failed call shows the failure toast.
     */
    private void deleteComment(final Comment comment, final int index) {
        LoadingView.show(this, this);
        DeleteComment deleteComment = new DeleteComment(comment.getId());
        HttpEngine httpEngine = NewsBoardApplication.getNewsEngine();
        // With no configured service the toast is shown and the request is not sent.
        if(httpEngine == null){
            showToast(R.string.network_disable);
        } else {
            httpEngine.invokeAsync(deleteComment, 3, true, new HttpEngineHandleStatusCallBack(mContext, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem item, boolean fromCache) {
                    LoadingView.dismiss();
                    HttpInvokeItem.HttpInvokeItemStandardOutput output = (HttpInvokeItem.HttpInvokeItemStandardOutput) item.getResultObject();
                    if (output.code == 0) {
                        // After a delete the whole list is reloaded from offset 0 instead of
                        // removing the row locally, then the list scrolls to the deleted row's old
                        // position.
                        requestData(GetDataType.REGET);
                        mListView.setSelection(index);
                        keyboardHandledLayout.getInputView().setText("");
                        //通知评论已删除
                        NotificationCenter.getInstance().postNotification(9043, comment);
                        Toast.makeText(NewsCommentDetailActivity.this, R.string.NB_DeleteComment_Succeed, Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(NewsCommentDetailActivity.this, R.string.NB_DeleteComment_Failed, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void handleStatusFailure(HttpInvokeItem item, boolean fromCache) {
                    LoadingView.dismiss();
                    Toast.makeText(NewsCommentDetailActivity.this, R.string.NB_DeleteComment_Failed, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Looks up the other comment's owner and, once found, replaces the input text with the reply
     * prompt built from the user's name; a failed lookup leaves the input untouched. Only the text
     * changes: the reply sent later still targets the top comment, since addComments always uses
     * its id.
     */
    private void replyComment(Comment otherComment) {
        Guid userId = otherComment.getOwnerId();
        DirectoryRepository dir = CollaborationHeart.getDirectoryRepository();
        dir.getUser(userId, new DirectoryRepository.OnUserData() {
            @Override
            public void onSuccess(DirectoryUser directoryUser, boolean fromNetwork) {
                if(directoryUser != null){
                    EditText edit = keyboardHandledLayout.getInputView();
                    String escape = getString(R.string.reply_comment_text, "" + directoryUser.name);
                    edit.setText(escape);
                    edit.setSelection(edit.getText().toString().length());//光标到最后
                }
            }

            @Override
            public void onFailure() {

            }
        });

    }

    /**
     * The logo acts as a back button, routed through onBackPressed so the toolbar is dismissed
     * first.
     */
    private void initActionbar(){
        mAbTitleBar = getTitleBar();
        mAbTitleBar.setLogo(R.drawable.btn_news_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_inews_bg));
        mAbTitleBar.setTitleText(R.string.news_comments_detail_actionBar_title);
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Inflates the header, keeps its views in fields for loadUserInfo, and adds it to the inner
     * ListView; the time is set at once from the UTC creation date converted to local time.
     */
    private void setListViewHeader(Comment mComment){
        View headerView = View.inflate(this, R.layout.layout_news_comment_detail_header, null);
        userNameView = (TextView) headerView.findViewById(R.id.user_name_tv);
        timeView = (TextView) headerView.findViewById(R.id.time_tv);
        headerAvatar = (ImageView) headerView.findViewById(R.id.avatar_view);
        headerCommentView = (EmojiTextView) headerView.findViewById(R.id.main_comment_tv);
        mListView.getRefreshableView().addHeaderView(headerView);
        Date createTime = mComment.getCreatedDate();
        timeView.setText(TimeFormatCenter.timeFormat(TimeFormatCenter.TimeFormatType.Social, DateTimeUtility.convertUtcToLocal(createTime)));
        loadUserInfo(mComment);

        // Returning false leaves the header's long press unconsumed.
        headerView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
    }

    /**
     * Does nothing for a comment without an owner id; otherwise it fetches the owner
     * asynchronously and fills the avatar, name and comment text in the header.
     */
    private void loadUserInfo(Comment comment){
        final Guid ownerId = comment.getOwnerId();
        if (!Guid.isNullOrEmpty(ownerId)) {
            final DirectoryRepository directoryRepository = CollaborationHeart.getDirectoryRepository();
            directoryRepository.getUser(ownerId, new DirectoryRepository.OnUserData() {
                @Override
                public void onSuccess(DirectoryUser directoryUser, boolean fromNetwork) {
                    // The portrait URL is requested as a png at the small portrait size in both
                    // dimensions.
                    String url = CollaborationHeart.getDirectoryImageHub().getImageUrl(directoryUser.portraitId, 7, Constants.portraitSizeS, Constants.portraitSizeS, "png");
                    // An empty URL or one containing the empty Guid means there is no portrait, so
                    // the default avatar is shown.
                    if (TextUtils.isEmpty(url) || url.contains(Guid.empty.toString()))
                        headerAvatar.setImageResource(R.drawable.default_avatar);
                    else {
                        BOImageLoader.getInstance().DisplayImage(url, headerAvatar);
                    }
                    userNameView.setText("" + directoryUser.name);
                    // The header's comment text is set only here, so it appears once the owner
                    // lookup succeeds.
                    headerCommentView.setText("" + comment.getText());

                }

                @Override
                public void onFailure() {

                }
            });
            // Tapping the avatar opens the user detail screen for the owner, passing the id as the
            // "UserId" extra.
            headerAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, UserDetailDialog.class);
                    intent.putExtra("UserId", ownerId);
                    mContext.startActivity(intent);
                }
            });

        }
    }

    /**
     * Fetches one page of the top comment's replies and merges it into the adapter according to
     * the load type. The offset is the adapter's row count, reset to 0 for FIRST_GET, REGET and
     * KEEP_LAST_TIME; for example, with 25 rows loaded, LOAD_MORE asks for 25 rows starting at
     * offset 25.
     */
    private void requestData(final GetDataType getDataType) {
        int start = mAdapter==null ? 0:mAdapter.getCount();
        int invokeType = 3;
        if(getDataType == GetDataType.FIRST_GET){
            start = 0;
            //第一次进入时使用不同的调用类型
            invokeType = 0;
        }  else if (getDataType == GetDataType.REGET) {
            start = 0;
        } else if (getDataType == GetDataType.KEEP_LAST_TIME) {
            start = 0;
        }
        GetCommentChildren commentChildren = new GetCommentChildren(
                mComment.getId(), start, OnePageCount);
        // getNewsEngine can return null when no service is configured; the refresh then just ends.
        HttpEngine httpEngine = NewsBoardApplication.getNewsEngine();
        if (httpEngine == null) {
            showToast(R.string.network_disable);
            mListView.onRefreshComplete();
            return;
        }
        httpEngine.invokeAsync(commentChildren, invokeType, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean fromCache) {
                LoadingView.dismiss();
                GetCommentChildren result = (GetCommentChildren) item;
                Comment comment = result.getOutput();
                List<Comment> list = comment.getChildren();
                // A null child list ends the refresh without touching the adapter's rows.
                if (list==null) {
                    mListView.onRefreshComplete();
                } else if (getDataType == GetDataType.FIRST_GET) {
                    // FIRST_GET is sent only from onCreate and not from a pull, so the first page
                    // replaces the rows and jumps to the top with no refresh to end.
                    mAdapter.setData(list);
                    mListView.setSelection(0);
                } else if (getDataType == GetDataType.REGET || getDataType == GetDataType.KEEP_LAST_TIME) {
                    // The reload types replace all rows with the first page.
                    mAdapter.setData(list);
                    mListView.onRefreshComplete();
                } else if (getDataType == GetDataType.LOAD_MORE) {
                    // An empty page shows the no-more-data toast before the append.
                    if (list.isEmpty()) {
                        Toast.makeText(NewsCommentDetailActivity.this, getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
                    }
                    mAdapter.addDataAll(list);
                    mListView.onRefreshComplete();
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean fromCache) {
                // A failure reported for the cache read shows the loading view and leaves the
                // refresh running; only a failure of the other kind dismisses the view and ends
                // the pull.
                if(fromCache){
                    LoadingView.show(NewsCommentDetailActivity.this, NewsCommentDetailActivity.this);
                }else{
                    LoadingView.dismiss();
                    mListView.onRefreshComplete();
                }

            }
        });
    }

    private KeyboardHandledLayout.OnCustomKeyboardListener mKeyboardListener = new KeyboardHandledLayout.OnCustomKeyboardListener() {
        @Override
        public void didSendButtonClicked(String input) {
            addComments(input);
        }
    };

    /**
     * Builds a depth-1 reply to the top comment, owned by the signed-in user and stamped with the
     * current time converted to UTC, then posts it; empty text is ignored.
     */
    private void addComments(String text) {
        if(TextUtils.isEmpty(text))
            return;

        final Comment comment = new Comment();
        comment.setNewsId(mComment.getNewsId());
        comment.setOwnerId(DirectoryConfiguration.getUserId(this));
        comment.setType(CommentType.Comment);
        comment.setDepth(1L);
        comment.setReplyToCommentId(mComment.getId());
        comment.setText(text);
        comment.setCreatedDate(DateTimeUtility.convertLocalToUtc(new Date()));

        HttpEngine httpEngine = NewsBoardApplication.getNewsEngine();
        if (httpEngine == null) {
            showToast(R.string.network_disable);
            return;
        }
        // The loading view is shown only after the engine check, so a missing service leaves just
        // the toast.
        LoadingView.show(NewsCommentDetailActivity.this, NewsCommentDetailActivity.this);
        CreateComment commentsItem = new CreateComment(comment);
        httpEngine.invokeAsync(commentsItem, 3, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean fromCache) {
                LoadingView.dismiss();
                CreateComment createComment = (CreateComment) item;
                CreateComment.Result result = createComment.getOutput();
                // Only a zero result code counts as success; any other code dismisses the loading
                // view without a message.
                if (result.code == 0) {
                    Toast.makeText(NewsCommentDetailActivity.this, R.string.send_successful, Toast.LENGTH_SHORT).show();
                    Guid commentId = result.CommentId;
                    // The server-issued id is set before the comment goes into the adapter and
                    // into the notification.
                    comment.setId(commentId);
                    mAdapter.addData(comment);
                    mListView.setSelection(0);
                    // The top comment is attached as the parent before the notification is posted
                    // with this comment as its payload.
                    comment.setReplyToComment(mComment);
                    //通知新增的回复评论
                    NotificationCenter.getInstance().postNotification(9042, comment);
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean fromCache) {
                LoadingView.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The custom input toolbar is closed before the default back handling runs.
        keyboardHandledLayout.dismissToolbar();
        super.onBackPressed();
    }
}
