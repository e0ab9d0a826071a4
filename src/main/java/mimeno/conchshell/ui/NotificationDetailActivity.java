/*
 * Shows one breeze, identified by the Guid passed under the "BreezeId" extra, and marks it read
 * for the current user. onCreate builds the views, reads the extra and then fetches the details
 * through the application's shared HttpEngine. On a zero result code setData fills in the title,
 * time, creator name and description; any other outcome shows a toast and swaps the content for
 * the empty text. An unread breeze triggers a mark-read request whose success posts notifications
 * and raises the shown reader count, and tapping the reader row opens
 * NotificationReadUserListActivity for the same id.
 */
package mimeno.conchshell.ui;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.conchshell.entity.Breeze;
import mimeno.conchshell.entity.BreezeInfo;
import mimeno.conchshell.httpinvokeitems.GetBreezeDetail;
import mimeno.conchshell.httpinvokeitems.MarkReadBreeze;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.time.TimeFormatCenter;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.Date;

public class NotificationDetailActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Read from the intent in getIntentData and null when the extra is missing, which loadData
	 * treats the same as an empty id.
	 */
	private Guid breezeId;
	/**
	 * Filled by the detail callback; the mark-read callbacks read its counts, and that request is
	 * only sent from setData after this field has been set.
	 */
	private BreezeInfo breezeInfo;
	private HttpEngine httpEngine;

	private LinearLayout contentRl;
	/**
	 * Row holding peopleNum; clicks on it go to onClick and open the reader list.
	 */
	private RelativeLayout readRl;
	// 阅读人数
	private TextView peopleNum;
	private TextView title;
	private TextView time;
	private TextView name;
	private TextView content;
	private TextView noData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.notification_detail);
		initActionBar();
		initView();
		setListener();
		// Must run before loadData, which reads breezeId and sends no request while it is null.
		getIntentData();
		loadData();
		// The detail load has already started; when the module check fails the expiry dialog is
		// shown on top of it.
		if (!AppProfileUtils.allowCreatingMoudle(this,
				ConchShellApplication.conchShellAppId)) {
			DialogUtility.showExpiredDialog(NotificationDetailActivity.this);
		}
	}

	private void initActionBar() {
		AbTitleBar mAbTitleBar = getTitleBar();
		mAbTitleBar.setTitleText(R.string.notification_detail);
		mAbTitleBar.setLogo(R.drawable.btn_setting_back);
		mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
		mAbTitleBar.setBackgroundColor(getResources()
				.getColor(R.color.white));
		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mAbTitleBar.clearRightView();
	}

	private void initView() {
		// Shared engine from the application; when it is null, loadData sends no request.
		httpEngine = ConchShellApplication.getConchShellEngineInstance();

		contentRl = (LinearLayout) findViewById(R.id.content_rl);
		readRl = (RelativeLayout) findViewById(R.id.read_rl);
		peopleNum = (TextView) findViewById(R.id.people_num);
		title = (TextView) findViewById(R.id.title);
		time = (TextView) findViewById(R.id.time);
		name = (TextView) findViewById(R.id.name);
		content = (TextView) findViewById(R.id.content);
		noData = (TextView) findViewById(R.id.tv_no_content);
		content.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (((TextView) v).getSelectionStart() == -1
						&& ((TextView) v).getSelectionEnd() == -1) {

				}
			}
		});
	}

	private void setListener() {
		readRl.setOnClickListener(this);
	}

	private void getIntentData() {
		breezeId = (Guid) getIntent().getSerializableExtra("BreezeId");
	}

	private void loadData() {
		// A missing or empty id shows the empty text without any network call.
		if (breezeId == null || breezeId.isEmpty()) {
			setNoData();
			return;
		}
		LoadingView.show(this, NotificationDetailActivity.this);
		GetBreezeDetail getBreezeDetail = new GetBreezeDetail(breezeId, false);
		if (httpEngine != null) {
			httpEngine
					.invokeAsync(
							getBreezeDetail,
							3,
							true,
							new HttpEngineHandleStatusCallBack(
									NotificationDetailActivity.this,
									HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {

								@Override
								public void handleStatusSuccess(
										HttpInvokeItem item, boolean isCache) {
									// Result codes: 0 fills the views, -10 reports that the breeze
									// can't be found, and every other code or a null output shows
									// a generic error; all non-zero paths end in setNoData.
									LoadingView.dismiss();
									breezeInfo = ((GetBreezeDetail) item)
											.getOutput();
									if (breezeInfo != null) {
										int resultCode = breezeInfo.getCode();
										if (resultCode == 0) {
											setData();
										} else if (resultCode == -10) {
											Toast.makeText(
													NotificationDetailActivity.this,
													R.string.cannot_find_breeze,
													Toast.LENGTH_SHORT).show();
											setNoData();
										} else {
											Toast.makeText(
													NotificationDetailActivity.this,
													R.string.loadingdata_http_error,
													Toast.LENGTH_SHORT).show();
											setNoData();
										}
									} else {
										Toast.makeText(
												NotificationDetailActivity.this,
												R.string.loadingdata_http_error,
												Toast.LENGTH_SHORT).show();
										setNoData();
									}
								}

								@Override
								public void handleStatusFailure(
										HttpInvokeItem item, boolean isCache) {
									// A failure on the cached copy keeps the loading view up. Only
									// a failure that is not from cache dismisses it and shows the
									// empty text.
									if (isCache) {
										LoadingView
												.show(NotificationDetailActivity.this,
														NotificationDetailActivity.this);
									} else {
										LoadingView.dismiss();
										setNoData();
									}
								}

							});
		}
	}

	/**
	 * Hides the whole content block rather than single fields, so a partial breeze is never shown.
	 */
	private void setNoData() {
		contentRl.setVisibility(View.GONE);
		noData.setVisibility(View.VISIBLE);
	}

	/**
	 * Called only after breezeInfo is set and its code is 0. The breeze inside may still be null,
	 * which falls back to the empty text.
	 */
	private void setData() {
		Breeze breeze = breezeInfo.getBreeze();
		if (breeze == null) {
			setNoData();
		} else {
			contentRl.setVisibility(View.VISIBLE);
			noData.setVisibility(View.GONE);
			// 已读
			if (!breeze.isHasRead()) {
				markReadBreeze(breezeId);
			} else {
				int readCount = breezeInfo.getReadUserCount();
				int allCount = breezeInfo.getTotalUserCount();
				peopleNum.setText(getString(R.string.read_num, readCount,
						allCount));
			}
			String titleStr = breeze.getTitle();
			if (TextUtils.isEmpty(titleStr)) {
				titleStr = getString(R.string.content_empty);
			}
			title.setText(titleStr);

			String dateStr = "";
			if (breeze.getCreatedTime() == null) {
				dateStr = getString(R.string.content_empty);
			} else {
				// The stored time is UTC; it is converted to local time before the NewsDetail
				// format is applied.
				Date createTime = DateTimeUtility.convertUtcToLocal(breeze
						.getCreatedTime());
				dateStr = TimeFormatCenter.timeFormat(
						TimeFormatCenter.TimeFormatType.NewsDetail, createTime);
			}
			time.setText(dateStr);
			Guid createUserId = breeze.getUserId();
			// A breeze without a creator id shows the empty text.
			if (Guid.isNullOrEmpty(createUserId)) {
				name.setText(getString(R.string.content_empty));
			} else {
				// The creator name arrives asynchronously and may come from cache. A null user or
				// a failure both show the empty text.
				CollaborationHeart.getDirectoryRepository().getUser(
						createUserId, new DirectoryRepository.OnUserData() {

							@Override
							public void onSuccess(final DirectoryUser user,
									boolean isCache) {
								if (user != null) {
									name.setText(user.name);
								} else {
									name.setText(getString(R.string.content_empty));
								}
							}

							@Override
							public void onFailure() {
								name.setText(getString(R.string.content_empty));
							}
						});
			}

			// 内容
			String contentStr = breeze.getDescription();
			if (contentStr != null) {
				// Each carriage return becomes its own newline, so "a\r\nb" turns into "a\n\nb"
				// with a blank line between.
				contentStr = contentStr.replaceAll("\r", "\n");
			}
			if (TextUtils.isEmpty(contentStr)) {
				contentStr = getString(R.string.content_empty);
				content.setText(contentStr);
			} else {
				content.setText(contentStr);
				// The layout's autoLink marks the links, if any; each opens inside the app.
				if (content.getText() instanceof Spannable) {
					Spannable spannable = (Spannable) content.getText();
					// getSpans returns an array, so adding and removing spans inside the loop is
					// allowed. Each URLSpan is replaced by a NotificationURLSpan with the same URL
					// and range, and the original is then removed so that only the new span
					// handles the tap.
					for (URLSpan urlSpan : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
						spannable.setSpan(new NotificationURLSpan(urlSpan.getURL(), this),
								spannable.getSpanStart(urlSpan), spannable.getSpanEnd(urlSpan), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						spannable.removeSpan(urlSpan);
					}
				}
			}
		}
	}

	/**
	 * 已读未读状态
	 */
	private void markReadBreeze(final Guid breezeId) {
		// breezeId must not be null here, since isEmpty is called on it. setData passes the field,
		// which loadData has already checked.
		if (!breezeId.isEmpty()) {
			MarkReadBreeze markReadBreeze = new MarkReadBreeze(
					DirectoryConfiguration.getUserId(this), breezeId);
			httpEngine.invokeAsync(markReadBreeze, 3,
					true, new HttpEngineCallback() {
						@Override
						public void handleSuccess(HttpInvokeItem item,
								boolean isCache) {
							long resultCode = ((MarkReadBreeze) item)
									.getOutput().code;
							int readCount = breezeInfo.getReadUserCount();
							Guid createUserId = breezeInfo.getBreeze()
									.getUserId();
							int allCount = breezeInfo.getTotalUserCount();
							if (resultCode == 0) {
								// Posts 8295 with the breeze id, which NotificationFragment
								// observes to mark that row read and lower its unread count; 9035
								// is posted with no data.
								NotificationCenter
										.getInstance()
										.postNotification(
												8295,
												breezeId);
								NotificationCenter.getInstance()
										.postNotification(
												9035,
												null);
								// The count is raised only when the viewer is not the creator and
								// it would not pass the total. Example: 4 of 10 becomes 5 of 10;
								// 10 of 10 stays 10 of 10.
								if (!DirectoryConfiguration
										.getUserId(NotificationDetailActivity.this)
										.equals(createUserId)
										&& readCount + 1 <= allCount) {
									readCount++;
								}
								peopleNum.setText(getString(R.string.read_num,
										readCount, allCount));
							} else {
								// A non-zero mark-read code leaves the server counts unchanged on
								// screen.
								peopleNum.setText(getString(R.string.read_num,
										readCount, allCount));
							}
						}

						@Override
						public void handleFailure(HttpInvokeItem item,
								boolean isCache) {
							// A failed mark-read request still fills the blank reader count with
							// the server values.
							int readCount = breezeInfo.getReadUserCount();
							int allCount = breezeInfo.getTotalUserCount();
							peopleNum.setText(getString(R.string.read_num,
									readCount, allCount));
						}
					});

		}
	}

	@Override
	public void onClick(View v) {
		// Only readRl is registered with this listener in setListener.
		switch (v.getId()) {
		case R.id.read_rl:
			responseToReadPeople();
			break;
		}
	}

	private void responseToReadPeople() {
		Intent intent = new Intent(this,
				NotificationReadUserListActivity.class);
		// Passes the same Guid under the same "BreezeId" key that this activity reads.
		intent.putExtra("BreezeId", breezeId);
		startActivity(intent);
	}
}
