/*
 * Shows the user's votes as a paged card list under two tabs, in progress and finished, with a
 * drop-down filter in the title bar that chooses a role set and a responded flag. A tab change or
 * a filter choice records the query type and filter flags, then asks GetParticipatedVotes for the
 * first page through the vote HttpEngine. Swiping onto the last card asks for the next page from
 * currentPosition + 1. Observers registered in onAttach reload the list, patch a card after
 * voting, or put a new vote first. All of these paths read and write the same position, filter and
 * loading fields.
 */
package mimeno.livevote.ui;

import android.app.Activity;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.common.ModuleMainFragmentTitleParams;
import mimeno.livevote.datamodel.UserVote;
import mimeno.livevote.datamodel.Vote;
import mimeno.livevote.invokeitem.GetParticipatedVotes;
import mimeno.livevote.invokeitem.PostMarkUserVotesRead;
import mimeno.livevote.ui.adapter.DropDownAdapter;
import mimeno.livevote.ui.adapter.VoteCardsAdapter;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.BOFragment;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.GuidePageActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class LvVoteHomeFragment extends BOFragment implements View.OnClickListener, TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

	/**
	 * Request code for the add screen; onActivityResult reloads only when this code comes back
	 * together with RESULT_VOTE_ADD.
	 */
	private static final int ACTIVITY_VOTE_ADD = 1001;
	private static final int RESULT_VOTE_ADD = 1004;

	private Activity mActivity;
	private LinearLayout ll;
	private PopupWindow mPopupWindow;
	private View contentView;
	private DropDownAdapter dropDownAdapter;
	private ListView dropDownList;
	private VoteCardsAdapter mAdapter;
	private ViewPager viewPager;
	private TextView tvTitle;
	private String titleText;
	private String role;

	private TabHost mTab;
	private View dropListGroup;
	/**
	 * Holds the QueryType value of the last tab loaded; the switches below compare it against the
	 * literals 0 and 10, and any other value makes them load nothing.
	 */
	private int currentQueryType = 0;
	/**
	 * Index of the card on screen; load-more requests use currentPosition + 1 as their start
	 * offset.
	 */
	private int currentPosition = 0;
	private AbTitleBar abTitleBar;
	/**
	 * Top of the window's visible display frame, added to the title bar height so the popup opens
	 * just under the title bar.
	 */
	private int _top;
	/**
	 * The card at currentPosition, kept so a socket refresh can return to the same vote by id.
	 */
	private UserVote currentVote = null;
	private LinearLayout emptyView;
	/**
	 * Allows only one load-more request at a time; only loadUserVotesMore sets it, and its
	 * callbacks clear it.
	 */
	private boolean isLoading = false;
	/**
	 * Set by filter choices 2 and 1 respectively; tab changes and paging reuse them to pass true
	 * or false as hasUserResponded so every page keeps the same filter.
	 */
	private boolean isHasVoted;
	private boolean isInvitedMe;
	private TextView indicator;

	public static LvVoteHomeFragment newInstance() {
		return new LvVoteHomeFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		// Starts with the first filter name, which matches the default dropPosition of 0.
		titleText = mActivity.getResources().getStringArray(R.array.lv_query_type_array)[0];
		NotificationCenter.getInstance().addObserver(8272, observerRefreshVote);
		NotificationCenter.getInstance().addObserver(9031, updateVoteAfterVoted);
		NotificationCenter.getInstance().addObserver(9032, addVoteAfterVoted);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Must remove the same ids and observers added in onAttach, or the notification center
		// keeps calling a detached fragment.
		NotificationCenter.getInstance().removeObserver(8272, observerRefreshVote);
		NotificationCenter.getInstance().removeObserver(9031, updateVoteAfterVoted);
		NotificationCenter.getInstance().removeObserver(9032, addVoteAfterVoted);
	}

	@Override
	public void onDestroy() {
		// Async callbacks test these fields for null and return, so responses that arrive after
		// destroy do not touch views.
		mTab = null;
		indicator = null;
		dropListGroup = null;
		ll = null;
		mPopupWindow = null;
		contentView = null;
		dropDownAdapter = null;
		dropDownList = null;
		mAdapter = null;
		viewPager = null;
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Casts the host to BaseActivity, so a host of any other type throws here.
		initActionBar();
		// dropdown list
		ll = (LinearLayout) View.inflate(mActivity, R.layout.lv_popup_view, null);
		// init role
		role = Vote.Role.PARTICIPANT.value() + "|" + Vote.Role.CREATOR.value() + "|" + Vote.Role.ANNOUNCER.value();
		contentView = inflater.inflate(R.layout.layout_fragment_vote, container, false);
		
		// 首次使用弹出引导页
		if(CollaborationHeart.getUserPreferencesMap(mActivity)!= null &&!CollaborationHeart.getUserPreferencesMap(mActivity).getBoolean("userGuideLiveVote")){
			// The guide opens only while the preference flag is false; with no preferences map
			// nothing opens.
			Intent newIntent = new Intent(mActivity,GuidePageActivity.class );
			newIntent.putExtra("GuideType", "userGuideLiveVote");
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(newIntent);
		}
		return contentView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void initActionBar() {
		abTitleBar = ((BaseActivity) mActivity).getTitleBar();

		setActionBarFromApplication(abTitleBar);

		// The right side is cleared first because this method runs again from initActionBarView,
		// and each run would otherwise add another add button.
		ImageView imageView = new ImageView(mActivity);
		imageView.setBackgroundResource(R.drawable.lv_vote_add_selector);
		abTitleBar.clearRightView();
		abTitleBar.addRightView(imageView);

		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addVote();
			}
		});

		LinearLayout titleLayout = abTitleBar.getTitleTextLayout();
		// Emptied before adding so repeated calls leave a single custom title view.
		titleLayout.removeAllViews();
		View titleView = View.inflate(mActivity, R.layout.layout_lv_title_bar, null);
		titleLayout.addView(titleView);

		tvTitle = (TextView) titleView.findViewById(R.id.tv_title);
		LinearLayout layout1 = (LinearLayout) titleLayout.findViewById(R.id.ll_title);
		tvTitle.setText(titleText);
		ImageView downArrow = (ImageView) titleView.findViewById(R.id.down_arrow);
		downArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopupWindow();
				// The drop-list overlay stays visible while the popup is open; an item click or
				// the dismiss listener hides it again.
				dropListGroup.setVisibility(View.VISIBLE);
			}
		});

		tvTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopupWindow();
				dropListGroup.setVisibility(View.VISIBLE);
			}
		});
	}

	private void setActionBarFromApplication(AbTitleBar abTitleBar) {
		try {
			// With no title params the title bar keeps its current look; a missing drawable id is
			// caught below and only printed.
			ModuleMainFragmentTitleParams moduleApplication = LiveVoteApplication.getApplicationInstance(getActivity());
			if (moduleApplication != null) {
				String title = moduleApplication.title;
				Drawable actionbarBgResId = getResources().getDrawable(moduleApplication.actionBarBackgroundResourceId);

				abTitleBar.setBackgroundDrawable(actionbarBgResId);
				int iconResource = moduleApplication.actionBarIconResourceId;
				int iconActionBarResource = moduleApplication.actionBarResourceId;

				if (iconResource != 0) {
					abTitleBar.setLogo(iconActionBarResource);
				}
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		viewPager = (ViewPager) v.findViewById(R.id.vote_cards_view);

		emptyView = (LinearLayout) v.findViewById(R.id.empty_message);

		viewPager.setOnPageChangeListener(this);
		
		indicator = (TextView) v.findViewById(R.id.viewflowindic);
		dropListGroup = v.findViewById(R.id.lv_drop_list_group);

		// The adapter gets the indicator so it can update the position text itself.
		mAdapter = new VoteCardsAdapter(mActivity, LvVoteHomeFragment.this, indicator);

		viewPager.setAdapter(mAdapter);

		mTab = (TabHost) v.findViewById(android.R.id.tabhost);
		// TabHost needs setup() before addTab when it is not hosted by a TabActivity.
		mTab.setup();
		mTab.getTabWidget().setDividerDrawable(null);
		mTab.setOnTabChangedListener(this);
		// Tab tags are these localized strings, and onTabChanged compares against the same
		// strings. Because the listener is set first, adding the first tab makes TabHost select it
		// and call onTabChanged.
		mTab.addTab(setupTab(getString(R.string.lv_progress_vote)));
		mTab.addTab(setupTab(getString(R.string.lv_done_vote)));

		Rect rect = new Rect();
		Window window = mActivity.getWindow();
		View mContentView = window.getDecorView();
		// Measured once here; showPopupWindow reuses _top on every later open.
		mContentView.getWindowVisibleDisplayFrame(rect);
		_top = rect.top;
		// Starts the progressive load with the default role and marks the user's votes read.
		refreshFragmentData();
	}

	private void showPopupWindow() {

		// The popup is built on first use and then reused; later calls only show it again at the
		// same offset.
		if (mPopupWindow != null) {
			mPopupWindow.showAtLocation(contentView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, abTitleBar.getHeight() + _top);
		} else {
			ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			ll.setBackgroundResource(R.drawable.popwindow_select_question_bg);
			// Fixed width of 250dp, with height wrapping the list.
			mPopupWindow = new PopupWindow(ll, DensityUtils.dp2px(250), LinearLayout.LayoutParams.WRAP_CONTENT);

			dropDownList = (ListView) ll.findViewById(R.id.lv_drop_list_view);
			dropDownAdapter = new DropDownAdapter(mActivity);
			dropDownList.setAdapter(dropDownAdapter);
			dropDownList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (mPopupWindow != null && mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
					}
					// Remembered so socket refreshes and add results reload with the same filter.
					dropPosition = position;
					onItemselectedVoteData(position);
					tvTitle.setText(parent.getAdapter().getItem(position) + "");

					titleText = parent.getAdapter().getItem(position) + "";
					dropListGroup.setVisibility(View.GONE);
				}
			});

			// A background drawable is set so touches outside the popup can dismiss it; the fully
			// transparent color keeps the layout's own background visible.
			mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
			mPopupWindow.setTouchable(true);
			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(true);

			mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					if (dropListGroup != null) {
						dropListGroup.setVisibility(View.GONE);
					}
				}
			});
			mPopupWindow.showAtLocation(contentView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, abTitleBar.getHeight() + _top);
		}
	}

	/**
	 * First page of in-progress votes: start offset 0, invoke mode 4 passed through to the engine.
	 */
	private void loadProgressiveVotes(String role, Boolean hasUserResponded) {
		currentQueryType = Vote.QueryType.PROGRESSIVE.value();
		loadUserVotes(Vote.QueryType.PROGRESSIVE, role, hasUserResponded, 4, 0);
	}

	private void loadProgressiveVotes(String role) {
		loadProgressiveVotes(role, null);
	}

	private void loadDoneVotes(String role, Boolean hasUserResponded) {
		currentQueryType = Vote.QueryType.DONE.value();
		loadUserVotes(Vote.QueryType.DONE, role, hasUserResponded, 4, 0);
	}

	private void loadDoneVotes(String role) {
		loadDoneVotes(role, null);
	}

	private void loadProgressiveMore(String role) {
		loadProgressiveMore(role, null);
	}

	/**
	 * Next page from the card after the current one. For example, on index 19 of 20 cards the
	 * request starts at 20 with page size 20.
	 */
	private void loadProgressiveMore(String role, Boolean hasUserResponded) {
		currentQueryType = Vote.QueryType.PROGRESSIVE.value();
		loadUserVotesMore(Vote.QueryType.PROGRESSIVE, role, hasUserResponded, 3, currentPosition + 1);
	}

	private void loadDoneMore(String role) {
		loadDoneMore(role, null);
	}

	private void loadDoneMore(String role, Boolean hasUserResponded) {
		currentQueryType = Vote.QueryType.DONE.value();
		loadUserVotesMore(Vote.QueryType.DONE, role, hasUserResponded, 3, currentPosition + 1);
	}

	private void loadUserVotesMore(Vote.QueryType queryType, String role, Boolean hasUserResponded, int invokeType, int start) {
		// A second call while a page is loading returns at once and does nothing.
		if (!isLoading) {
			isLoading = true;
			LoadingView.show(mActivity, mActivity);

			GetParticipatedVotes getParticipatedVotes = new GetParticipatedVotes();
			getParticipatedVotes.requestAll(DirectoryConfiguration.getUserId(mActivity), queryType, role, hasUserResponded, start, 20);
			HttpEngine voteHttpEngine = LiveVoteApplication.getVoteHttpEngine();
			if (voteHttpEngine != null) {
				voteHttpEngine.invokeAsync(getParticipatedVotes, invokeType, true, new HttpEngineCallback() {
					@Override
					public void handleSuccess(HttpInvokeItem item, boolean isCache) {
						if (mAdapter == null || indicator == null) {
							return;
						}
						GetParticipatedVotes.VoteResponse voteResponse = ((GetParticipatedVotes) item).getOutput();
						// A non-zero code adds no cards but still clears isLoading and refreshes
						// the indicator and empty view.
						if (voteResponse.code == 0) {
							// append the next page to the cards
							mAdapter.appendVotes(voteResponse.getUserVotes());
						}
						isLoading = false;
						// For example, on index 19 with 40 cards after appending, the format gets
						// 20 and 40.
						indicator.setText(getString(R.string.lv_viewflow_indicator_format, currentPosition + 1, mAdapter.getCount()));
						if (mAdapter.getCount() > 0) {
							emptyView.setVisibility(View.GONE);
						} else {
							emptyView.setVisibility(View.VISIBLE);
						}
						LoadingView.dismiss();
					}

					@Override
					public void handleFailure(HttpInvokeItem item, boolean isCache) {
						// Only a non-cache failure clears the loading state; a cache failure
						// leaves isLoading set and the spinner shown.
						if (!isCache) {
							isLoading = false;
							LoadingView.dismiss();
						}
					}
				});
			}
		}
	}
	
	/**
	 * Set by the refresh observer. It makes loadUserVotes use invoke mode 3 and return to
	 * currentVote instead of the first card; it is cleared on success or on a network failure.
	 */
	private boolean isFreshBySocket = false;

	private Observer observerRefreshVote = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			// Must be set before the reload because loadUserVotes reads it when building the
			// request and again in its callback.
			isFreshBySocket = true;
			onItemselectedVoteData(dropPosition);
		}

	};
	/**
	 * Index of the last drop-down filter chosen; 0 until the user picks one.
	 */
	int dropPosition = 0;

	private Observer updateVoteAfterVoted = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			// The payload must be a Vote; any other type throws ClassCastException.
			Vote vote = (Vote) data;
			if (mAdapter == null) {
				return;
			}
			ArrayList<UserVote> userVotes = mAdapter.getData();
			if (userVotes == null || userVotes.isEmpty() || vote == null) {
				return;
			}

			// Linear search by vote id; the first match is marked read and responded, and its vote
			// is replaced.
			for (int i = 0; i < userVotes.size(); i++) {
				UserVote userVote = userVotes.get(i);
				Guid voteId = userVote.getVote().getId();
				if (vote.getId().equals(voteId)) {
					userVote.setUnreadCount(0);
					userVote.setHasUserResponse(true);
					userVote.setVote(vote);
					mAdapter.notifyDataSetChanged();
					return;
				}
			}
		}

	};

	private Observer addVoteAfterVoted = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			Vote vote = (Vote) data;
			if (vote == null || mAdapter == null || viewPager == null) {
				return;
			}
			// A fresh card starts with no unread items and no response from the user.
			UserVote userVote = new UserVote();
			userVote.setVote(vote);
			userVote.setUnreadCount(0);
			userVote.setHasUserResponse(false);
			// The new vote is placed at the front, so when cards already exist the index is moved
			// up by one to keep the same card on screen before the pager is moved there.
			if (mAdapter.getCount() > 0) {
				currentPosition++;
			}
			mAdapter.appendVoteFirst(userVote);
			// onPageSelected is also called directly so the indicator and currentVote update even
			// when setCurrentItem keeps the same index, as when the first card goes into an empty
			// pager.
			viewPager.setCurrentItem(currentPosition);
			onPageSelected(currentPosition);
		}
	};

	private void loadUserVotes(Vote.QueryType queryType, String role, Boolean hasUserResponded, int invokeType, int start) {

		// A socket-triggered reload always uses invoke mode 3, whatever the caller passed.
		if (isFreshBySocket) {
			invokeType = 3;
		}

		GetParticipatedVotes getParticipatedVotes = new GetParticipatedVotes();
		getParticipatedVotes.requestAll(DirectoryConfiguration.getUserId(mActivity), queryType, role, hasUserResponded, start, 20);
		HttpEngine voteHttpEngine = LiveVoteApplication.getVoteHttpEngine();
		if (voteHttpEngine != null) {
			voteHttpEngine.invokeAsync(getParticipatedVotes, invokeType, true, new HttpEngineCallback() {
				@Override
				public void handleSuccess(HttpInvokeItem item, boolean isCache) {
					if (viewPager == null || mAdapter == null) {
						return;
					}
					GetParticipatedVotes.VoteResponse voteResponse = ((GetParticipatedVotes) item).getOutput();
					if (voteResponse.code == 0) {
						// clear old cards before showing the fresh data
						viewPager.removeAllViews();
						ArrayList<UserVote> freshVotes = voteResponse.getUserVotes();
						mAdapter.setData(freshVotes);

						// After a socket refresh the pager stays on the same vote. If vote X was
						// at index 2 and is now at index 5, currentPosition becomes 5; if X is
						// gone it becomes 0. Any other reload goes back to the first card.
						if (isFreshBySocket) {
							isFreshBySocket = false;
							currentPosition = findCurrentPosition(freshVotes);

						} else {
							currentPosition = 0;
						}

						viewPager.setCurrentItem(currentPosition);
						// A first page with exactly one card already counts as the last card, so
						// this call starts a load-more from offset 1.
						onPageSelected(currentPosition);
						if (mAdapter.getCount() > 0) {
							emptyView.setVisibility(View.GONE);
						} else {
							emptyView.setVisibility(View.VISIBLE);
						}
					}
					// The spinner is dismissed on every success, whatever the response code.
					LoadingView.dismiss();
				}

				@Override
				public void handleFailure(HttpInvokeItem item, boolean isCache) {
					// A cache failure shows the spinner, while a network failure clears the socket
					// flag and shows a toast.
					if (isCache) {
						LoadingView.show(mActivity, mActivity);
					} else {
						isFreshBySocket = false;
						LoadingView.dismiss();
						Toast.makeText(mActivity, mActivity.getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	/**
	 * Returns the index of currentVote's id in the fresh list. Entries with a null vote or empty
	 * id are skipped, and the result is 0 when there is no current vote, the list is empty, or
	 * nothing matches.
	 */
	private int findCurrentPosition(ArrayList<UserVote> freshVotes) {

		int i = 0;
		if (currentVote == null || freshVotes == null || freshVotes.isEmpty()) {
			return i;
		}

		for (UserVote userVote : freshVotes) {
			Vote tempVote = userVote.getVote();
			Vote vote = currentVote.getVote();
			if (tempVote == null || vote == null) {
				continue;
			}
			Guid currentId = vote.getId();
			Guid tempId = tempVote.getId();
			if (Guid.isNullOrEmpty(currentId) || Guid.isNullOrEmpty(tempId)) {
				continue;
			}

			if (currentId.equals(tempId)) {
				return freshVotes.indexOf(userVote);
			}
		}
		return i;
	}

	/*
	 * setup Tab view
	 */
	private TabHost.TabSpec setupTab(String tag) {
		// The tab content is an empty TextView because the cards live in the pager, outside the
		// tab content.
		View tabview = createTabView(mTab.getContext(), tag);
		TabHost.TabSpec setContent = mTab.newTabSpec(tag).setIndicator(tabview).setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return new TextView(mActivity);
			}
		});
		return setContent;
	}

	/*
	 * create Tab view
	 */
	private View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.vote_fragment_tab_view, null);
		TextView title = (TextView) view.findViewById(R.id.tabsText);
		title.setText(text);
		return view;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onTabChanged(String tabId) {
		Logger.info("onTabChanged", tabId);
		// Each tab change goes back to the first card and keeps the current filter. isHasVoted is
		// checked first, but onItemselectedVoteData never sets both flags together.
		if (tabId.equals(getString(R.string.lv_progress_vote))) {
			currentPosition = 0;
			if (isHasVoted) {
				loadProgressiveVotes(role, true);
			} else if (isInvitedMe) {
				loadProgressiveVotes(role, false);
			} else {
				loadProgressiveVotes(role);
			}
		} else if (tabId.equals(getString(R.string.lv_done_vote))) {
			currentPosition = 0;
			if (isHasVoted) {
				loadDoneVotes(role, true);
			} else if (isInvitedMe) {
				loadDoneVotes(role, false);
			} else {
				loadDoneVotes(role);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

		if (indicator != null && viewPager != null) {
			// The indicator text comes from the adapter's page title for this position.
			indicator.setText(viewPager.getAdapter().getPageTitle(position));
		}
		currentPosition = position;

		if (mAdapter.getData().size() > 0) {
			// Assumes position is inside the adapter data.
			currentVote = mAdapter.getData().get(position);
		} else {
			currentVote = null;
		}

		// reached the last card: load the next page
		if (currentPosition + 1 == viewPager.getAdapter().getCount()) {

			// Load-more picks the tab by currentQueryType and keeps the current filter flags.
			switch (currentQueryType) {
			case 0:
				if (isHasVoted) {
					loadProgressiveMore(role, true);
				} else if (isInvitedMe) {
					loadProgressiveMore(role, false);
				} else {
					loadProgressiveMore(role);
				}
				break;
			case 10:
				if (isHasVoted) {
					loadDoneMore(role, true);
				} else if (isInvitedMe) {
					loadDoneMore(role, false);
				} else {
					loadDoneMore(role);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	private void addVote() {
		Intent intent = new Intent(mActivity, LvVoteAddActivity.class);
		// The result comes back through onActivityResult.
		startActivityForResult(intent, ACTIVITY_VOTE_ADD);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results that arrive after the views are gone are ignored.
		if (mAdapter == null || viewPager == null) {
			return;
		}
		if (resultCode == RESULT_VOTE_ADD) {
			if (requestCode == ACTIVITY_VOTE_ADD) {
				onItemselectedVoteData(dropPosition);
			}
		} else if (resultCode == Activity.RESULT_OK && data != null) {
			Bundle bundle = data.getExtras();
			if (bundle == null) {
				return;
			}

			Vote vote = bundle.getParcelable("voted");
			ArrayList<UserVote> userVotes = mAdapter.getData();
			if (userVotes == null || userVotes.isEmpty() || vote == null) {
				return;
			}

			for (int i = 0; i < userVotes.size(); i++) {
				UserVote userVote = userVotes.get(i);
				Guid voteId = userVote.getVote().getId();
				if (vote.getId().equals(voteId)) {
					userVote.setUnreadCount(0);
					userVote.setHasUserResponse(true);
					userVote.setVote(vote);
					mAdapter.notifyDataSetChanged();
					return;
				}
			}
		}
	}

	/**
	 * Maps a filter index to a role string and responded flag: 0 means all three roles with no
	 * flag, 1 participant and announcer not yet responded, 2 all roles already responded, and 3
	 * creator only. Other indexes keep the previous role. It then reloads the tab named by
	 * currentQueryType.
	 */
	public void onItemselectedVoteData(int position) {
		Boolean hasUserResponded = null;
		// Reset before the switch so at most one flag stays set, the one for the chosen filter.
		isHasVoted = false;
		isInvitedMe = false;
		switch (position) {
		case 0:
			role = Vote.Role.PARTICIPANT.value() + "|" + Vote.Role.CREATOR.value() + "|" + Vote.Role.ANNOUNCER.value();
			break;
		case 1:
			role = Vote.Role.PARTICIPANT.value() + "|" + Vote.Role.ANNOUNCER.value();
			hasUserResponded = false;
			isInvitedMe = true;
			break;
		case 2:
			role = Vote.Role.PARTICIPANT.value() + "|" + Vote.Role.CREATOR.value() + "|" + Vote.Role.ANNOUNCER.value();
			hasUserResponded = true;
			isHasVoted = true;
			break;
		case 3:
			// Appending "" turns the single role value into the String that role expects.
			role = Vote.Role.CREATOR.value() + "";
			break;
		default:
			break;
		}

		switch (currentQueryType) {
		case 0:
			if (hasUserResponded == null) {
				loadProgressiveVotes(role);
			} else {
				loadProgressiveVotes(role, hasUserResponded);
			}
			break;
		case 10:
			if (hasUserResponded == null) {
				loadDoneVotes(role);
			} else {
				loadDoneVotes(role, hasUserResponded);
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void initActionBarView() {
		// Rebuilding sets tvTitle from titleText, so the selected filter name survives the
		// rebuild.
		initActionBar();
	}

	@Override
	public void refreshFragmentData() {
		super.refreshFragmentData();
		
		// Always loads the in-progress list with the current role and no responded flag, whatever
		// tab or filter is shown.
		loadProgressiveVotes(role);
		NotificationCenter.getInstance().postNotification(8273, 0);
		
		LiveVoteApplication.clearLiveVoteNotification(mActivity);
		HttpEngine voteHttpEngine = LiveVoteApplication.getVoteHttpEngine();
		// Marks the user's votes read; the call has no callback, so its result is ignored.
		PostMarkUserVotesRead postReadInvokeItem = new PostMarkUserVotesRead(LiveVoteApplication.getUserId(mActivity));
		//发出网络请求
		voteHttpEngine.invokeAsync(postReadInvokeItem, 3, false, null);
	}
}
