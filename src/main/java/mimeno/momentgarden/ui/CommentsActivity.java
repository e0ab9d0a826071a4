/*
 * Shows the signed-in user's comments in a pull-to-refresh list fetched ten at a time, and lets
 * the user clear them all. getUserComments is the single loader: the first load, a pull down and a
 * pull up differ only in skip count, invoke type and whether rows replace or extend the adapter.
 * The adapter's row count doubles as the paging cursor, and clearComments reloads from the start
 * after a successful clear. Tapping a row opens MomentDetailActivity for that comment's moment.
 */
package mimeno.momentgarden.ui;

import android.common.DensityUtils;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.momentgarden.invokeitems.comment.ClearComment;
import mimeno.momentgarden.invokeitems.comment.GetUserComments;
import mimeno.momentgarden.module.Comment;
import mimeno.momentgarden.ui.adapter.CommentsAdapter;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.GetDataType;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

public class CommentsActivity extends BaseActivity {

	private PullToRefreshListView commentsList;
	private CommentsAdapter adapter;
	
	/**
	 * Page size sent with every GetUserComments request.
	 */
	private static final int OnePageCount = 10;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.moment_detail_view);
		AbTitleBar mAbTitleBar = getTitleBar();
		mAbTitleBar.setTitleText(this.getResources().getString(R.string.comment_title));
		mAbTitleBar.setLogo(R.drawable.btn_ispace_selector);
		mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
		mAbTitleBar.setTitleBarBackgroundDrawable(this.getResources().getDrawable(R.drawable.actionbar_ispace_bg));
		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});

		
		// Builds the orange clear action in code and places it on the right of the title bar,
		// replacing any view already there.
		TextView tv = new TextView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(lp);
		tv.setText(R.string.clear_message);
		tv.setTextColor(0xFFFF9517);
		mAbTitleBar.clearRightView();
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
		tv.setPadding(0, 0, DensityUtils.dp2px(18f), 0);
		mAbTitleBar.addRightView(tv);
		tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearComments();
			}
		});
		
		
		commentsList = (PullToRefreshListView)findViewById(R.id.coment_list);
		ListView commentsListView = commentsList.getRefreshableView();

		// BOTH enables pull down (reload from the top) and pull up (next page).
		commentsList.setMode(PullToRefreshBase.Mode.BOTH);
		adapter = new CommentsAdapter(this);
		commentsList.setAdapter(adapter);

		commentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opens the moment the tapped comment belongs to, passing its momentId.
				Comment comment = (Comment)parent.getItemAtPosition(position);
				Intent intent = new Intent(parent.getContext(),MomentDetailActivity.class);
				intent.putExtra("momentId", comment.momentId);
				startActivity(intent);
			}
		});
		commentsList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		
				String label = DateUtils.formatDateTime(
						CommentsActivity.this,
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				// Reloads from the first page; the timestamp label is set before the request
				// starts.
				getUserComments(GetDataType.REGET);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				
				String label = DateUtils.formatDateTime(
						CommentsActivity.this,
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				getUserComments(GetDataType.LOAD_MORE);
			}
		});
		NotificationCenter.getInstance().postNotification(524, 0);
		
		// Initial load, made while the adapter is still empty.
		getUserComments(GetDataType.FIRST_GET);

	}
    
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Releasing these references also makes late network callbacks skip their list updates.
		commentsList = null;
		adapter = null;
		setContentView(R.layout.view_null);
		super.onDestroy();
	}
	
	private void getUserComments(final GetDataType getDataType) {
		// By default the adapter's row count is the skip, so with 20 rows a load-more asks for
		// rows 20 to 29.
		int skipCount = adapter.getCount();
		int invokeType = 3;
		
		if (getDataType == GetDataType.FIRST_GET) {
			skipCount = 0;
			// Only the first load uses invoke type 0; reloads and load-more keep type 3.
			invokeType = 0; //first get
		}
		
		if (getDataType == GetDataType.REGET) {
			// A pull down refetches page one but keeps invoke type 3.
			skipCount = 0;
		}
		
		GetUserComments getUserComments = new GetUserComments(DirectoryConfiguration.getUserId(this), skipCount, OnePageCount);
		MomentApplication.getMomentHttpEngine().invokeAsync(getUserComments, invokeType, true, new HttpEngineCallback() {
			
			@Override
			public void handleSuccess(HttpInvokeItem item, boolean isCache) {
				
				LoadingView.dismiss();
				
				// Callbacks can arrive after onDestroy nulls these fields or while finishing, and
				// results are then dropped.
				if (adapter != null &&
						commentsList != null &&
						!isFinishing()) {
					GetUserComments data = (GetUserComments)item;
					
					ArrayList<Comment> weibosOnce = data.getOutput();
					
					if (getDataType == GetDataType.FIRST_GET) {
						// The first load has no pull gesture to end, so only reloads and load-more
						// call onRefreshComplete.
						adapter.setData(weibosOnce);
					}
					else if (getDataType == GetDataType.REGET) {
						adapter.setData(weibosOnce);
						commentsList.onRefreshComplete();
					}
					else if (getDataType == GetDataType.LOAD_MORE) {
                        // An empty page means no more rows; addData still runs and the pull
                        // indicator is stopped.
                        if(weibosOnce.isEmpty()){
                            Toast.makeText(CommentsActivity.this, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                        }
						adapter.addData(weibosOnce);
						commentsList.onRefreshComplete();
					}
				}
				
			}
			
			@Override
			public void handleFailure(HttpInvokeItem item, boolean isCache) {
				// A failed cache read shows the loading view; only a network failure hides it,
				// warns the user and stops the pull indicator.
				if (isCache) {
					LoadingView.show(CommentsActivity.this, CommentsActivity.this);
				}
				
				if (!isCache) {
					LoadingView.dismiss();
					Toast.makeText(CommentsActivity.this, R.string.network_disable, Toast.LENGTH_SHORT).show();
					if (commentsList != null) {
						commentsList.onRefreshComplete();
					}
				}
			}
		});
		
	}
	
	private void clearComments() {
		// Does nothing when the list is empty, so no confirmation or request is made.
		if (adapter.getCount() > 0) {
			DialogUtility.showPositiveNegativeAlertDialog(this,
					R.string.confirm_clear_my_moments, R.string.dialog_clear,
					R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							ClearComment clearComment = new ClearComment(DirectoryConfiguration.getUserId(CommentsActivity.this));
							
							MomentApplication.getMomentHttpEngine().invokeAsync(clearComment, 3, true, new HttpEngineCallback() {
								
								@Override
								public void handleSuccess(HttpInvokeItem item, boolean isCache) {
									ClearComment.ClearCommentResult result = ((ClearComment)item).getOutput();
									// Code 0 means success: the list is reloaded from page one,
									// guarded in case the activity was destroyed meanwhile; any
									// other code shows a failure toast.
									if (result.code == 0) {
										if (adapter != null) {
											getUserComments(GetDataType.REGET);
										}
										Toast.makeText(CommentsActivity.this, R.string.clear_comments_success, Toast.LENGTH_SHORT).show();
									}else {
										Toast.makeText(CommentsActivity.this, R.string.clear_comments_failed, Toast.LENGTH_SHORT).show();
									}
								}
								
								@Override
								public void handleFailure(HttpInvokeItem item, boolean isCache) {
									// Cache failures are silent; only a network failure is
									// reported to the user.
									if(!isCache){
										Toast.makeText(CommentsActivity.this, R.string.network_disable, Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					});
		}
	}
}
