/*
 * Shows the comments of one news item, whose Guid arrives as the "newsId" intent extra, and lets
 * the user add and delete them. Pages of 25 comments are fetched through GetNewsComments into a
 * NewsCommentsAdapter. Pulling down reloads from the start, and pulling up appends the next page,
 * using the adapter's current count as the skip. Sending text from the KeyboardHandledLayout
 * creates a comment, and long-pressing one's own comment offers deletion; both update the list and
 * post notification 9044 with +1 or -1. Observers for notifications 9042 and 9043 are registered
 * in onCreate and removed in onDestroy.
 */
package mimeno.newsboard.ui;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import mimeno.newsboard.invokeitems.CreateComment;
import mimeno.newsboard.invokeitems.DeleteComment;
import mimeno.newsboard.invokeitems.GetNewsComments;
import mimeno.newsboard.models.Comment;
import mimeno.newsboard.models.CommentType;
import mimeno.newsboard.ui.adapter.NewsCommentsAdapter;
import mimeno.newsboard.ui.widget.KeyboardHandledLayout;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.GetDataType;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

public class NewsCommentsActivity extends BaseActivity{

	/**
	 * Page size, sent as the take count of every GetNewsComments request.
	 */
	private static final int OnePageCount = 25;
	private PullToRefreshListView mListView;
	private NewsCommentsAdapter mAdapter;
	private KeyboardHandledLayout keyboardHandledLayout;
	/**
	 * Read from the launching intent in onCreate and attached to every fetch and every new
	 * comment.
	 */
	private Guid newsId;
	
    /**
     * Routes the send button of the keyboard layout to addComments, which ignores null or empty
     * text.
     */
    private KeyboardHandledLayout.OnCustomKeyboardListener mKeyboardListener = new KeyboardHandledLayout.OnCustomKeyboardListener() {
		@Override
		public void didSendButtonClicked(String text) {
			addComments(text);
		}
	};
	
    // share board listener
    private KeyboardHandledLayout.OnShareKeyboardListener mShareboardListener = new KeyboardHandledLayout.OnShareKeyboardListener() {
		// Left empty; onCreate hides the share button anyway.
		@Override
		public void didShareButtonClicked() {
		}
	};
	
	private Observer didReplyCommentAdded = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			// Appends the Comment carried by notification 9042 and posts 9044 with +1; before the
			// adapter exists it does nothing.
			Comment reply = (Comment)data;
			if(mAdapter != null){	
				mAdapter.addData(reply);			
				// comments count changed
				NotificationCenter.getInstance().postNotification(9044, 1);
			}
		}
	};
	
	private Observer didReplyCommentDeleted = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			// Removes the first adapter entry whose id equals the id of the Comment carried by
			// notification 9043, then posts 9044 with -1; if no id matches, nothing is posted.
			Comment reply = (Comment)data;
			if(mAdapter != null){	
				ArrayList<Comment> adapterData = mAdapter.getData();
				for(Comment comment:adapterData){
					if(comment.getId().equals(reply.getId())){
						adapterData.remove(comment);
						mAdapter.notifyDataSetChanged();
						NotificationCenter.getInstance().postNotification(9044, -1);
						// Leaving the loop right after remove keeps the for-each iterator from
						// stepping over the changed list, which would throw
						// ConcurrentModificationException.
						break;
					}
				}				
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.layout_news_comments_activity);

		Intent intent = getIntent();
		// The extra is read as a Serializable and cast, so an extra of another type fails here.
		this.newsId = (Guid)intent.getSerializableExtra("newsId");
		
		this.mListView = (PullToRefreshListView)this.findViewById(R.id.news_comments_list_view);
		this.mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Both pull directions stamp the current date and time as the header's
				// last-updated label before requesting.
				String label = DateUtils.formatDateTime(NewsCommentsActivity.this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// REGET refetches from skip 0 and replaces the adapter data.
				requestData(GetDataType.REGET);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(NewsCommentsActivity.this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// LOAD_MORE skips the number of items already in the adapter and appends the
				// result.
				requestData(GetDataType.LOAD_MORE);
			}
		});
		
		this.mListView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Comment comment = (Comment)(parent.getAdapter().getItem(position));
				Comment replyToComment = comment.getReplyToComment();
				// Only the signed-in user's own comments can be deleted; others get a toast and no
				// dialog. A comment with a reply target gets one confirmation text, a top-level
				// comment gets another.
				if(comment.getOwnerId().equals(DirectoryConfiguration.getUserId(NewsCommentsActivity.this))){
					String dialogMsgString;
					if(replyToComment != null){
						dialogMsgString = getString(R.string.DeleteComment_YesOrNo);
					}else{
						dialogMsgString = getString(R.string.DeleteSuperComment_YesOrNo);
					}
					DialogUtility.showAlertDialog(NewsCommentsActivity.this, dialogMsgString, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// position is kept so the list can return to it after the reload that
							// a successful delete triggers.
							deleteComment(comment, position);
						}							
					});
				}else{					
					Toast.makeText(NewsCommentsActivity.this, R.string.NB_OnlyDeleteOwnerComment, Toast.LENGTH_SHORT).show();
				}
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}		
		});

		// BOTH enables pull-down and pull-up gestures on the same list.
		this.mListView.setMode(PullToRefreshBase.Mode.BOTH);

		this.mAdapter = new NewsCommentsAdapter(this);
		this.mListView.setAdapter(mAdapter);
		
		mListView.setEmptyView(View.inflate(this, R.layout.layout_comments_list_empty_view, null));
		
		// Add Keyboard handle
		keyboardHandledLayout = (KeyboardHandledLayout)this.findViewById(R.id.news_keyboard_container);
		// In this screen the keyboard layout shows the send button instead of the share button.
		keyboardHandledLayout.findViewById(R.id.share_btn).setVisibility(View.GONE);
		keyboardHandledLayout.findViewById(R.id.send_btn).setVisibility(View.VISIBLE);
		keyboardHandledLayout.setKeyboardListener(mKeyboardListener);
		keyboardHandledLayout.setShareboardListener(mShareboardListener);
		
		this.mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only the start of a touch scroll dismisses the keyboard toolbar; flings and the
				// idle state leave it alone.
				if(scrollState == SCROLL_STATE_TOUCH_SCROLL){
					keyboardHandledLayout.dismissToolbar();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		
		initActionbar();
		// The first load runs after the adapter is attached, so its callback has an adapter to
		// fill.
		this.requestData(GetDataType.FIRST_GET);
		// reply comment added / deleted notifications
		NotificationCenter.getInstance().addObserver(9042, didReplyCommentAdded);
		// Paired with the removeObserver calls in onDestroy.
		NotificationCenter.getInstance().addObserver(9043, didReplyCommentDeleted);
	}
	
	/**
	 * Shows a loading overlay until the DeleteComment call returns. On code 0 the list is
	 * refetched from the start rather than edited locally, the list returns to the old position,
	 * and 9044 is posted with -1. Any other code or a transport failure only shows a failure
	 * toast.
	 */
	private void deleteComment(Comment comment, final int position){
		LoadingView.show(NewsCommentsActivity.this, this);
		final DeleteComment deleteCommentInvokeItem = new DeleteComment(comment.getId());
		final HttpEngine httpEngine = NewsBoardApplication.getNewsEngine();
		httpEngine.invokeAsync(deleteCommentInvokeItem, 3, true, new HttpEngineCallback() {
			@Override
			public void handleSuccess(HttpInvokeItem invokeItem, boolean paramBoolean) {
				LoadingView.dismiss();
				HttpInvokeItem.HttpInvokeItemStandardOutput result = (HttpInvokeItem.HttpInvokeItemStandardOutput)invokeItem.getResultObject();
				if(result.code == 0){
					requestData(GetDataType.REGET);
					mListView.setSelection(position);
					NotificationCenter.getInstance().postNotification(9044, -1);
					Toast.makeText(NewsCommentsActivity.this, R.string.NB_DeleteComment_Succeed, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(NewsCommentsActivity.this, R.string.NB_DeleteComment_Failed, Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void handleFailure(HttpInvokeItem invokeItem, boolean paramBoolean) {
				LoadingView.dismiss();	
				Toast.makeText(NewsCommentsActivity.this, R.string.NB_DeleteComment_Failed, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void requestData(final GetDataType getDataType){
		// By default skip is the adapter count and the engine type is 3. FIRST_GET uses skip 0 and
		// type 0, while REGET and KEEP_LAST_TIME use skip 0 with type 3. For example, with 50
		// comments loaded, LOAD_MORE asks for skip 50 and take 25.
		int skip = this.mAdapter == null ? 0 : this.mAdapter.getCount();
		int type = 3;
		if(getDataType == GetDataType.FIRST_GET){
			skip = 0;
			type = 0;
		}else if(getDataType == GetDataType.REGET){
			skip = 0;
		}else if(getDataType == GetDataType.KEEP_LAST_TIME){
			skip = 0;
		}
		
		GetNewsComments getNewsComments = new GetNewsComments(this.newsId, skip, OnePageCount);
		NewsBoardApplication.getNewsEngine().invokeAsync(getNewsComments, type, true, new HttpEngineCallback() {
			
			@Override
			@SuppressWarnings("unchecked")
			public void handleSuccess(HttpInvokeItem invokeItem, boolean paramBoolean) {
				// The refresh indicator is stopped for every response; the result is applied only
				// when its code is 0.
				mListView.onRefreshComplete();
				GetNewsComments thisInvokeItem = (GetNewsComments)invokeItem;
				GetNewsComments.Result result = thisInvokeItem.getOutput();
				if(result.code == 0){
					ArrayList<Comment> comments = result.comments;
					// FIRST_GET replaces the data and scrolls to the top; REGET and KEEP_LAST_TIME
					// replace the data without moving.
					if(getDataType == GetDataType.FIRST_GET){
						mAdapter.setData(comments);
						mListView.setSelection(0);
						mListView.onRefreshComplete();
						
					}else if(getDataType == GetDataType.REGET || getDataType == GetDataType.KEEP_LAST_TIME){
						mAdapter.setData(comments);
						mListView.onRefreshComplete();
						
					}else if(getDataType == GetDataType.LOAD_MORE){
						// An empty page shows a toast, and addDataAll still receives the empty
						// list.
						if(comments.isEmpty())
							Toast.makeText(NewsCommentsActivity.this, getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
						mAdapter.addDataAll(comments);
						mListView.onRefreshComplete();
					}
				}
			}
			
			@Override
			public void handleFailure(HttpInvokeItem invokeItem, boolean paramBoolean) {
				mListView.onRefreshComplete();
			}
		});
	}
	
	private void initActionbar(){
		mAbTitleBar = this.getTitleBar();
        mAbTitleBar.setLogo(R.drawable.btn_news_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_inews_bg));
        
        mAbTitleBar.setTitleText(R.string.news_comments_actionBar_title);
        
        // The title bar logo acts as a back button.
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				NewsCommentsActivity.this.onBackPressed();
			}
        });
	}
	
	private void addComments(String commentString){
		if(!TextUtils.isEmpty(commentString)){
			// The comment is built locally with the current user, type Comment and the creation
			// time converted to UTC, so it can be shown before the server returns only its id.
			final Comment comment = new Comment();
			comment.setNewsId(newsId);
			comment.setOwnerId(DirectoryConfiguration.getUserId(this));
			comment.setType(CommentType.Comment);
			comment.setText(commentString);
			Date date = new Date();
			comment.setCreatedDate(DateTimeUtility.convertLocalToUtc(date));
			
			LoadingView.show(NewsCommentsActivity.this, this);
			CreateComment createComment = new CreateComment(comment);
			HttpEngine engineInstance = NewsBoardApplication.getNewsEngine();
			// Without an engine, the overlay is dismissed and a network toast is shown instead of
			// sending.
			if (engineInstance == null){
				LoadingView.dismiss();
				showToast(R.string.network_disable);
			}else{
				engineInstance.invokeAsync(createComment, 3, true,
						new HttpEngineHandleStatusCallBack(mContext,HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
							@Override
							public void handleStatusSuccess(HttpInvokeItem invokeItem, boolean paramBoolean) {
								LoadingView.dismiss();
								CreateComment createCommentItem = (CreateComment) invokeItem;
								CreateComment.Result result = createCommentItem.getOutput();
								if (result.code == 0){
									Toast.makeText(NewsCommentsActivity.this, R.string.send_successful, Toast.LENGTH_SHORT).show();
									// On success the input box is cleared so the same text is not
									// sent twice.
									keyboardHandledLayout.getInputView().setText("");
									
									Guid commentId = result.CommentId;
									// Storing the server id lets a later delete or a 9043
									// notification match this entry by id.
									comment.setId(commentId);
									mAdapter.addData(comment);
									mListView.setSelection(0);
									NotificationCenter.getInstance().postNotification(9044, 1);									
								}
							}
							
							@Override
							public void handleStatusFailure(HttpInvokeItem invokeItem, boolean paramBoolean) {
								// A failed send only removes the overlay; the typed text stays in
								// the input.
								LoadingView.dismiss();
							}
						});
			}
		}
	}
	
	@Override  
	protected void onDestroy() {
		NotificationCenter.getInstance().removeObserver(9042, didReplyCommentAdded);
		NotificationCenter.getInstance().removeObserver(9043, didReplyCommentDeleted);
		// Observers are removed before super.onDestroy so no notification reaches this activity
		// after it is torn down.
		super.onDestroy();
	}
	
	// on back press.
	@Override
	public void onBackPressed() {
		// The keyboard toolbar is closed before the inherited back handling runs.
		keyboardHandledLayout.dismissToolbar();
		super.onBackPressed();
	}
}
