/*
 * Shows one moment in full: it loads the moment by the id passed in the launching intent and
 * renders its author, time, content blocks, likes and comments as a list header above the comment
 * list. It also lets the user like or unlike the moment, comment on it, or delete it. onCreate
 * builds the header and wires the listeners, and onResume resets the failure counter and calls
 * loadData. When loadData succeeds it stores momentEntity and calls printMoment, which fills the
 * header and adapter and calls refreshLike to build the linked likes line. Like, unlike and
 * content changes set RESULT_OK so the caller can reload. Async callbacks check fields that
 * onDestroy nulls before touching views.
 */
package mimeno.momentgarden.ui;

import android.app.Activity;
import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.common.Constants;
import mimeno.momentgarden.invokeitems.comment.CreateComment;
import mimeno.momentgarden.invokeitems.comment.DeleteComment;
import mimeno.momentgarden.invokeitems.moment.DeleteMoment;
import mimeno.momentgarden.invokeitems.moment.GetMoment;
import mimeno.momentgarden.module.Comment;
import mimeno.momentgarden.module.CommentType;
import mimeno.momentgarden.module.Moment;
import mimeno.momentgarden.ui.adapter.MomentCommentAdapter;
import mimeno.momentgarden.ui.view.AddCommentPopupView;
import mimeno.momentgarden.ui.view.ViewStubController;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetUsers;
import collaboration.infrastructure.time.TimeFormatCenter;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.ui.view.PlayRecordView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class MomentDetailActivity extends BaseActivity {

	/**
	 * One stub per content kind. printMoment hands each one to the controller only when the moment
	 * has that kind of content.
	 */
	private ViewStub textStub;
	private ViewStub imageStub;
	private ViewStub imagesStub;
	private ViewStub audioStub;
	private ViewStub externalContentStub;
	private ViewStub attachmentStub;

	private BitmapMemoryImageView avatar;
	private TextView nameText;
	private TextView timeText;
	private TextView delete;

	private PullToRefreshListView commentList;
	private ViewStubController controller;
	/**
	 * Counts network (non-cache) failures of loadData. It is reset to 0 on every onResume and
	 * after each second failure.
	 */
	private int failure_count;
	private View headerView;
	private RelativeLayout content_loading;
	private ImageView content_loading_image;
	private MomentCommentAdapter adapter;

	private TextView likesView;

	/**
	 * The last moment loaded with code 0. It stays null until the first load and again after
	 * onDestroy, so listeners and callbacks test it before use.
	 */
	private Moment momentEntity;
	private AddCommentPopupView popupView;
	/**
	 * The current user's id, read in onCreate. It is used to find that user's own like and to
	 * stamp new likes.
	 */
	private Guid mUserId;
	
	private PlayRecordView _playRecordView;

	private enum State {
		ONCREATE, ONCLICK
	}

	private State newState;
	private Guid momentId;

	/**
	 * The popup's like button acts as a toggle. If the moment already has a like owned by the
	 * current user that carries a non-empty id (one the server confirmed), that like is removed;
	 * otherwise a new one is added.
	 */
	private AddCommentPopupView.AddCommentsCallback addCommentCallback = new AddCommentPopupView.AddCommentsCallback() {

		@Override
		public void addLike(Moment moment, int mPosition) {

			for (Comment like : moment.likes) {
				if (like.ownerId.equals(mUserId) && !Guid.isNullOrEmpty(like.id)) {
					removeLike(moment, mPosition);
					return;
				}
			}
			addLikes(moment, mPosition);
		}

		@Override
		public void addComment(Moment moment, int mPosition) {
			// Passes this activity's momentId rather than the moment argument. When the editor
			// closes, onResume reloads the moment so the new comment appears.
			Intent comment = new Intent(MomentDetailActivity.this, NewMomentCommentActivity.class);
			comment.putExtra("momentId", momentId);
			startActivity(comment);

			popupView.dismiss();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setAbContentView(R.layout.moment_detail_view);
		newState = State.ONCREATE;

		AbTitleBar mAbTitleBar = getTitleBar();
		mAbTitleBar.setTitleText(R.string.moment_detail_title);
		mAbTitleBar.setLogo(R.drawable.btn_ispace_selector);
		mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
		mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_ispace_bg));
		// The title-bar logo works as a back button and simply finishes the activity.
		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// loadData, deleteMoment and the comment editor all use this id.
		momentId = (Guid) getIntent().getSerializableExtra("momentId");
		content_loading_image = (ImageView) findViewById(R.id.content_loading_image);

		content_loading = (RelativeLayout) findViewById(R.id.content_loading);

		LayoutInflater inflater = LayoutInflater.from(this);
		// The header reuses the feed item layout with its detail section made visible. It is added
		// as a list header so it scrolls together with the comments.
		headerView = inflater.inflate(R.layout.moment_item, null);
		headerView.findViewById(R.id.moment_detail).setVisibility(View.VISIBLE);
		likesView = (TextView) headerView.findViewById(R.id.moment_detail_likes_container);

		avatar = (BitmapMemoryImageView) headerView.findViewById(R.id.avatar);
		avatar.setImageResource(R.drawable.default_avatar);
		// Opens the author's moment list with the author id and the displayed name. Taps before
		// the first successful load do nothing.
		avatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MomentDetailActivity.this.momentEntity != null) {
					Intent intent = new Intent(MomentDetailActivity.this, MomentsActivity.class);
					intent.putExtra("userId", MomentDetailActivity.this.momentEntity.ownerId);
					intent.putExtra("name", MomentDetailActivity.this.nameText.getText().toString());
					startActivity(intent);
				}
			}
		});
		nameText = (TextView) headerView.findViewById(R.id.name);
		timeText = (TextView) headerView.findViewById(R.id.time);
		delete = (TextView) headerView.findViewById(R.id.delete);
		// Deletion asks for confirmation first. printMoment shows this view only when the current
		// user owns the moment.
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtility.showPositiveNegativeAlertDialog(//
						MomentDetailActivity.this//
						, R.string.confirm_to_delete_moment//
						, R.string.dialog_delete//
						, R.string.cancel//
						, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteMoment();
							}
						});
			}
		});

		headerView.findViewById(R.id.commentBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// When the popup opens, its like button state is set to whether the current user
				// already has a confirmed like. Position 0 is passed because this screen holds a
				// single moment.
				if (popupView.isShowing()) {// 控制按钮的变化
					popupView.dismiss();
				} else {
					if (momentEntity == null) {
						return;
					}

					popupView.setData(momentEntity, 0);
					for (Comment like : momentEntity.likes) {
						if (mUserId.equals(like.ownerId) && !Guid.isNullOrEmpty(like.id)) {
							popupView.changeAddLikeStatus(true);
							popupView.show(v);
							return;
						}
					}
					popupView.changeAddLikeStatus(false);
					popupView.show(v);
				}
			}
		});

		// On a content change the controller re-renders the header and marks the result OK.
		// refreshPlayRecordView keeps at most one animating play view, and stopping it swaps in
		// the stopped drawable and forgets the view.
		controller = new ViewStubController(null, this, new ViewStubController.NotifyDataChangeCallback() {

			@Override
			public void OnNotifyChange() {
				if (MomentDetailActivity.this.momentEntity != null) {
					printMoment(MomentDetailActivity.this.momentEntity);
					setResult(Activity.RESULT_OK);
				}
			}

			@Override
			public void refreshPlayRecordView(PlayRecordView playRecordView, boolean isPlaying) {
				if (isPlaying) {
					if (playRecordView != null) {
						_playRecordView = playRecordView;
						_playRecordView.startCustomAnimation(R.drawable.ic_moment_record_animation);
					}
				} else {
					if (_playRecordView != null) {
						_playRecordView.endCustomAnimation(R.drawable.moment_play_record_2);
					}
					_playRecordView = null;
				}
			}
		});

		textStub = (ViewStub) headerView.findViewById(R.id.textStub);
		imageStub = (ViewStub) headerView.findViewById(R.id.imageStub);
		imagesStub = (ViewStub) headerView.findViewById(R.id.imagesStub);
		audioStub = (ViewStub) headerView.findViewById(R.id.audioStub);
		externalContentStub = (ViewStub) headerView.findViewById(R.id.externalContentStub);
		attachmentStub = (ViewStub) headerView.findViewById(R.id.attachment);

		commentList = (PullToRefreshListView) findViewById(R.id.coment_list);
		// Mode DISABLED turns pulling off in the pull-to-refresh library. The pull-up handler
		// below therefore runs only if the mode is changed; it would stamp the time label and
		// reload.
		commentList.setMode(PullToRefreshBase.Mode.DISABLED);
		ListView lv = commentList.getRefreshableView();
		// The header is added before setAdapter, which older ListView versions require for header
		// views.
		lv.addHeaderView(headerView);
		lv.setDivider(null);
		lv.setSelector(android.R.color.transparent);
		commentList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						MomentDetailActivity.this,
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadData();
			}
		});

		adapter = new MomentCommentAdapter(this);
		commentList.setAdapter(adapter);

		// mUserId is set after the listeners are wired. That works because those listeners only
		// run after onCreate returns.
		mUserId = DirectoryConfiguration.getUserId(this);
		popupView = new AddCommentPopupView(this);
		popupView.setAddCommentsCallback(addCommentCallback);

		// The loading image serves as a retry button once loadData has shown the retry view after
		// repeated failures.
		content_loading_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadData();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Nulling these fields makes pending HTTP and directory callbacks see null and return
		// early instead of touching a destroyed activity. Setting an empty layout detaches the old
		// view tree before super.onDestroy.
		this.avatar = null;
		this.nameText = null;
		this.timeText = null;
		this.commentList = null;
		this.textStub = null;
		this.imageStub = null;
		this.imagesStub = null;
		this.audioStub = null;
		this.externalContentStub = null;
		this.controller = null;
		this.headerView = null;
		this.delete = null;
		this.content_loading = null;
		this.content_loading_image = null;
		this._playRecordView = null;
		this.likesView = null;
		this.popupView = null;
		this.momentEntity = null;
		this.adapter = null;

		setContentView(R.layout.view_null);
		super.onDestroy();
	}

	/**
	 * Builds the like locally and sends CreateComment. On success with a code of 0 or more, it
	 * stores the server's comment id on the like and appends it to momentEntity.likes, so later
	 * toggles see a confirmed like. It then resets the popup, redraws the likes line and sets
	 * RESULT_OK. A negative code shows a toast. Failures reported from cache are ignored.
	 */
	private void addLikes(Moment moment, final int mPosition) {

		final Comment like = initMomentLike(moment.id);
		CreateComment addLike = new CreateComment(like);
		MomentApplication.getMomentHttpEngine().invokeAsync(addLike, 3, true, new HttpEngineCallback() {

			@Override
			public void handleSuccess(HttpInvokeItem result, boolean isCache) {
				if (MomentDetailActivity.this.momentEntity != null && popupView != null) {
					CreateComment item = (CreateComment) result;
					CreateComment.CreateCommentResult addLikesResult = item.getOutput();
					if (addLikesResult.code >= 0) {

						like.id = addLikesResult.commentId;
						MomentDetailActivity.this.momentEntity.likes.add(like);

						popupView.changeAddLikeStatus(true);
						popupView.dismiss();
						refreshLike(MomentDetailActivity.this.momentEntity);
						setResult(Activity.RESULT_OK);
					} else {
						Toast.makeText(MomentDetailActivity.this, R.string.network_disable, Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void handleFailure(HttpInvokeItem result, boolean isCache) {
				if (!isCache) {
					Toast.makeText(MomentDetailActivity.this, R.string.network_disable, Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	/**
	 * Sends a delete for the first like owned by the current user that has an id. The break
	 * ensures at most one request per call. Unlike addLikes, only code 0 counts as success. The
	 * popup passes momentEntity itself as moment, so the same like object is found and removed
	 * from momentEntity.likes.
	 */
	private void removeLike(Moment moment, final int mPosition) {

		List<Comment> likes = moment.likes;
		for (final Comment like : likes) {
			if (like.ownerId.equals(mUserId) && !Guid.isNullOrEmpty(like.id)) {
				DeleteComment removeLike = new DeleteComment(like.id);
				MomentApplication.getMomentHttpEngine().invokeAsync(removeLike, 3, true, new HttpEngineCallback() {

					@Override
					public void handleSuccess(HttpInvokeItem result, boolean isCache) {
						if (MomentDetailActivity.this.momentEntity != null && popupView != null) {
							DeleteComment removeLikeItem = (DeleteComment) result;
							DeleteComment.DeleteCommentResult addLikesResult = removeLikeItem.getOutput();
							if (addLikesResult.code == 0) {
								MomentDetailActivity.this.momentEntity.likes.remove(like);

								popupView.changeAddLikeStatus(false);
								popupView.dismiss();
								refreshLike(MomentDetailActivity.this.momentEntity);
								setResult(Activity.RESULT_OK);
							} else {
								Toast.makeText(MomentDetailActivity.this, R.string.network_disable, Toast.LENGTH_SHORT).show();
							}
						}

					}

					@Override
					public void handleFailure(HttpInvokeItem result, boolean isCache) {
						if (!isCache) {
							Toast.makeText(MomentDetailActivity.this, R.string.network_disable, Toast.LENGTH_SHORT).show();
						}
					}
				});
				break;
			}
		}

	}

	/**
	 * The new like is a Comment of type Like with empty text, status 0 and empty JSON metadata.
	 * Its id stays unset until the server returns one.
	 */
	private Comment initMomentLike(Guid momentId) {
		Comment commentEntity = new Comment();
		commentEntity.ownerId = mUserId;
		commentEntity.momentId = momentId;
		commentEntity.type = CommentType.Like;
		commentEntity.text = "";
		commentEntity.status = 0;
		commentEntity.metadata = "{}";
		return commentEntity;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume refreshes the screen after returning from the comment editor
		// or from another screen.
		this.failure_count = 0;
		loadData();
	}

	private void loadData() {
		GetMoment getMoment = new GetMoment(momentId);
		// isCache is not checked on success, so a cached result renders exactly like a network
		// one.
		MomentApplication.getMomentHttpEngine().invokeAsync(getMoment, 4, true, new HttpEngineCallback() {

			@Override
			public void handleSuccess(HttpInvokeItem result, boolean isCache) {
				LoadingView.dismiss();
				if (MomentDetailActivity.this.commentList == null || controller == null) {
					return;
				}

				if (!isFinishing()) {
					commentList.onRefreshComplete();

					GetMoment item = (GetMoment) result;
					GetMoment.GetMomentResult moment = item.getOutput();

					// Code 0 renders the moment. Code -404 means the moment no longer exists, so
					// the activity shows a toast and closes. Any other code just ends the refresh.
					// The loading view below is hidden on every success that gets past the null
					// check.
					if (moment.code == 0) {
						MomentDetailActivity.this.momentEntity = moment.moment;
						printMoment(MomentDetailActivity.this.momentEntity);
						ArrayList<Guid> imageList = new ArrayList<Guid>();
						imageList.add(moment.moment.audio);
					} else if (moment.code == -404) {
						Toast.makeText(MomentDetailActivity.this, R.string.comment_not_exist, Toast.LENGTH_SHORT).show();
						finish();
					} else {
						commentList.onRefreshComplete();
					}
				}
				content_loading.setVisibility(View.GONE);
			}

			@Override
			public void handleFailure(HttpInvokeItem result, boolean isCache) {
				// A failure reported from cache shows the loading overlay while the network
				// request is still pending. Each network failure increments the counter. For
				// example, the first failure leaves it at 1 silently, and the second makes it 2,
				// shows the retry view and a toast, and resets it to 0.
				if (isCache) {
					LoadingView.show(MomentDetailActivity.this, MomentDetailActivity.this);
				} else {
					LoadingView.dismiss();
					if (MomentDetailActivity.this.commentList != null) {
						if (!isFinishing()) {
							commentList.onRefreshComplete();
						}
						MomentDetailActivity.this.failure_count++;
						if (MomentDetailActivity.this.failure_count == 2) {
							content_loading.setVisibility(View.VISIBLE);
							MomentDetailActivity.this.failure_count = 0;
							Toast.makeText(MomentDetailActivity.this.getApplicationContext(), R.string.network_disable, Toast.LENGTH_SHORT).show();
						}
						// A count of one carries over to the next network failure.
					}
				}
			}
		});

	}

	/**
	 * The author's name and avatar arrive asynchronously through the directory repository. The
	 * adapter and likes line are refreshed only when the comments list is present. Each content
	 * block is built only when the moment has that content.
	 */
	private void printMoment(Moment momentEntity) {
		if (momentEntity != null) {
			CollaborationHeart.getDirectoryRepository().getUser(momentEntity.ownerId, new DirectoryRepository.OnUserData() {

				@Override
				public void onSuccess(DirectoryUser user, boolean fromNetwork) {
					printUserInfo(user);
				}

				@Override
				public void onFailure() {
				}
			});
			if (momentEntity.comments != null) {
				adapter.setData(momentEntity);
				refreshLike(momentEntity);
			}

			// createdDate is treated as UTC, converted to local time, then formatted in the social
			// style.
			timeText.setText(TimeFormatCenter.timeFormat(TimeFormatCenter.TimeFormatType.Social, DateTimeUtility.convertUtcToLocal(momentEntity.createdDate)));

			if (!TextUtils.isEmpty(momentEntity.text)) {
				controller.initTextContent(headerView, textStub, momentEntity.text);
			}

			if (momentEntity.imageList != null) {
				ArrayList<Guid> imageList = Moment.convertImageListStringToList(momentEntity.imageList);
				// A single image uses the single-image stub, and two or more use the multi-image
				// stub. An empty list shows nothing.
				if (imageList.size() == 1) {
					controller.initImageContent(headerView, imageStub, imageList.get(0));
				} else if (imageList.size() > 1) {
					controller.initImagesContent(headerView, imagesStub, imageList);
				}
			}

			if (!Guid.isNullOrEmpty(momentEntity.audio)) {
				controller.initAudioContent(headerView, audioStub, momentEntity.audio);
			}

			if (momentEntity.externalContent != null) {
				controller.initExternalContent(headerView, externalContentStub, momentEntity.externalContent);
			}

			if (!TextUtils.isEmpty(momentEntity.attachmentsJson)) {
				controller.initAttachmentContent(headerView, attachmentStub, momentEntity);
			}

			// The delete action is shown only when the current user owns the moment.
			if (DirectoryConfiguration.getUserId(this).equals(momentEntity.ownerId)) {
				delete.setVisibility(View.VISIBLE);
			} else {
				delete.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Ignores the image source and always returns the like icon as a square of sideLength pixels.
	 * This is what renders the img tag in the likes HTML.
	 */
	private static class ImageGetterWithSideLength implements Html.ImageGetter {
		private int _sideLength;
		private Context _context;

		public ImageGetterWithSideLength(final Context context, final int sideLength) {
			_context = context;
			_sideLength = sideLength;
		}

		@Override
		public Drawable getDrawable(final String source) {
			final Drawable d = _context.getResources().getDrawable(R.drawable.ic_comment_like);
			d.setBounds(0, 0, _sideLength, _sideLength);
			return d;
		}
	}

	/**
	 * Keeps URLSpan's click handling and only turns off the underline when drawing.
	 */
	private class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(final String url) {
			super(url);
		}

		@Override
		public void updateDrawState(final TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}
	}

	/**
	 * Collects the owner id of each like, fetches those users from the directory, and builds HTML
	 * in the order the users are returned. The HTML is the like icon, two spaces, then each name
	 * as a link carrying the user id, separated by a full-width comma. For example, users A and B
	 * give the icon, two spaces, link A, a comma, then link B. Ids and names are HTML-encoded, and
	 * a null name becomes empty. A null or empty likes list hides the line.
	 */
	private void refreshLike(final Moment moment) {
		if (momentEntity.likes != null && momentEntity.likes.size() > 0) {
			likesView.setVisibility(View.VISIBLE);
			// LinkMovementMethod makes the name links clickable.
			likesView.setMovementMethod(LinkMovementMethod.getInstance());

			ArrayList<Guid> userIds = new ArrayList<Guid>();
			for (Comment like : moment.likes) {
				userIds.add(like.ownerId);
			}

			final GetUsers getUsers = new GetUsers(DirectoryConfiguration.getUserId(this), userIds);
			DirectoryApplication.getDirectoryEngineInstance().invokeAsync(getUsers, 4, true, new HttpEngineCallback() {

				@Override
				public void handleSuccess(HttpInvokeItem result, boolean isCache) {
					if (likesView != null) {
						ArrayList<DirectoryUser> users = ((GetUsers) result).getOutput();
						StringBuilder stringBuilder = new StringBuilder();
						stringBuilder.append("<img src=\"Like\">");
						boolean isFirst = true;
						for (final DirectoryUser user : users) {
							if (isFirst) {
								stringBuilder.append("  ");
								isFirst = false;
							} else {
								stringBuilder.append("，");
							}

							stringBuilder.append(MessageFormat.format("<a href=\"collaboration.infrastructure.ui.UserDetailActivity://{0}\">{1}</a>", TextUtils.htmlEncode(user.id.toString()), TextUtils.htmlEncode(user.name == null ? "" : user.name)));
						}

						// The icon is drawn at 20dp square. Underlines are removed after setText
						// because the spans only exist once the HTML has been parsed.
						likesView.setText(Html.fromHtml(stringBuilder.toString(), new ImageGetterWithSideLength(MomentDetailActivity.this, DensityUtils.dp2px(20)), null));
						stripUnderlines(likesView);
					}
				}

				@Override
				public void handleFailure(HttpInvokeItem result, boolean isCache) {
					// A network failure hides the likes line and shows a toast. A failure from
					// cache is ignored.
					if (!isCache && likesView != null) {
						likesView.setVisibility(View.GONE);
						showToast(R.string.network_disable);
					}
				}
			});
		} else {
			likesView.setVisibility(View.GONE);
		}

	}

	/**
	 * Builds the same icon-plus-linked-names HTML into the names view of a newly inflated like
	 * layout.
	 */
	private void refreshLikeView(final ArrayList<DirectoryUser> users) {
		View likeRoot = LayoutInflater.from(this).inflate(R.layout.layout_moments_item_part_like, null);
		TextView likeNames = (TextView) likeRoot.findViewById(R.id.link_names);
		likeNames.setMovementMethod(LinkMovementMethod.getInstance());

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<img src=\"Like\">");
		boolean isFirst = true;
		for (final DirectoryUser user : users) {
			if (isFirst) {
				stringBuilder.append("  ");
				isFirst = false;
			} else {
				stringBuilder.append("，");
			}

			stringBuilder.append(MessageFormat.format("<a href=\"collaboration.infrastructure.ui.UserDetailPage://{0}\">{1}</a>", TextUtils.htmlEncode(user.id.toString()), TextUtils.htmlEncode(user.name == null ? "" : user.name)));
		}

		likeNames.setText(Html.fromHtml(stringBuilder.toString(), new ImageGetterWithSideLength(this, DensityUtils.dp2px(20)), null));
		stripUnderlines(likeNames);
	}

	/**
	 * Replaces each URLSpan with an underline-free one covering the same range and URL. The
	 * Spannable cast relies on a LinkMovementMethod having been set before setText, since the
	 * TextView then stores its text as Spannable.
	 */
	private void stripUnderlines(final TextView textView) {
		Spannable s = (Spannable) textView.getText();
		URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
		for (URLSpan span : spans) {
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			s.removeSpan(span);
			span = new URLSpanNoUnderline(span.getURL());
			s.setSpan(span, start, end, 0);
		}
		textView.setText(s);
	}

	private void printUserInfo(DirectoryUser user) {
		// The user lookup can finish after onDestroy has nulled these views, so the method returns
		// early in that case.
		if (nameText == null || avatar == null) {
			return;
		}

		nameText.setText(user.name);
		// The avatar URL is built from the user's portrait id at the small portrait size, as a
		// png.
		String url = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7
				, Constants.portraitSizeS
				, Constants.portraitSizeS
				, "png");
		BOImageLoader.getInstance().DisplayImage(url, avatar);
	}

	/**
	 * Shows a loading overlay and deletes the moment by momentId. On code 0 it returns a copy of
	 * the launching intent with a MomentId extra and the delete result code, then finishes. Any
	 * other code shows a failure toast. Every failure, including one from cache, dismisses the
	 * overlay and shows a toast.
	 */
	private void deleteMoment() {

		LoadingView.show(this, this);

		DeleteMoment deleteMoment = new DeleteMoment(momentId);
		MomentApplication.getMomentHttpEngine().invokeAsync(deleteMoment, 3, true, new HttpEngineCallback() {

			@Override
			public void handleSuccess(HttpInvokeItem result, boolean isCache) {

				LoadingView.dismiss();

				HttpInvokeItem.HttpInvokeItemStandardOutput state = (HttpInvokeItem.HttpInvokeItemStandardOutput) result.getResultObject();
				if (state.code != 0) {
					Toast.makeText(MomentDetailActivity.this, R.string.delete_moment_failed, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(MomentDetailActivity.this, R.string.delete_moment_succeed, Toast.LENGTH_SHORT).show();

					Intent intent = new Intent(getIntent());
					intent.putExtra("MomentId", momentId);
					setResult(MomentFragment.RESULT_CODE_DELETE_MOMENT, intent);
					finish();
				}
			}

			@Override
			public void handleFailure(HttpInvokeItem result, boolean isCache) {
				LoadingView.dismiss();
				Toast.makeText(MomentDetailActivity.this, R.string.network_disable, Toast.LENGTH_SHORT).show();
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 200 reloads the moment, in addition to the reload onResume already does.
		if (requestCode == 200) {
			loadData();
		}
	}
}
