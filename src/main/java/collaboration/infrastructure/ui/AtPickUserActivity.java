/*
 * Shows a picker list of directory users, grouped under first-letter headers with a side letter
 * index, and either opens a user's detail page or returns the chosen user or users to the caller.
 * The intent extras decide the mode and which ids to load: a talk's participants from the local
 * database, or the ids passed in, split into directory ids and external ids. Loading goes through
 * getUserList, which may chain into getExternalUsers to merge external users, and both end in
 * handleUserList, which fills the shared searchDirectoryUsers, indexes and groupedUsers before the
 * adapter is given them. Search and selection also arrive through NotificationCenter observers
 * registered in onCreate and removed in onDestroy.
 */
package collaboration.infrastructure.ui;

import android.app.Activity;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.common.ModuleApplication;

import collaboration.infrastructure.directory.ExternalUser.DirectoryExternalUser;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.ExternalUser.GetUserExternalUsersItem;
import collaboration.infrastructure.invokeitems.GetUsers;
import collaboration.infrastructure.sort.UserSortRule;
import collaboration.infrastructure.ui.adapter.AtFirstCharacterIndexUserAdapter;
import collaboration.infrastructure.ui.adapter.SelectedUser;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.andbase.PickFriendsType;
import collaboration.infrastructure.ui.search.atSearch.AtDirectoryUserSearchHistoryActivity;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.BladeView;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.ui.view.PinnedHeaderListSectionedBaseAdapter;
import collaboration.infrastructure.ui.view.PinnedHeaderPullToRefreshListView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.talktime.database.TalkParticipantDB;
import com.garmedor.talktime.entity.TalkParticipantEntity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class AtPickUserActivity extends BaseActivity {

	private AbTitleBar mAbTitleBar;
	private TextView tvTitleBarRightView;
	private RelativeLayout content;
	private ImageView noContent;
	private PinnedHeaderPullToRefreshListView mUserList;
	private BladeView mBladeView;
	private TextView colleaguesSearchHintView;
	private int mAtFromModule;
	private AtFirstCharacterIndexUserAdapter _userAdapter;
	private int mLeftBackButtonResourceId;
	private int mMainColorResourceId;

	/**
	 * Ids left after getIntentData moves some of them into externalUserIds; these go to the
	 * GetUsers request.
	 */
	private ArrayList<Guid> userIds;
	private ArrayList<Guid> externalUserIds;
	private Guid talkId;
	/**
	 * NOTRETURN opens the tapped user's detail page, SINGLE returns one user, and MULITI toggles a
	 * selection flag that the confirm button returns.
	 */
	private CheckType checkType;
	private String titleName;
	public enum CheckType{
		NOTRETURN, SINGLE, MULITI
	}

	/**
	 * Holds every loaded user with its selection flag; the keyword filter, the confirm button and
	 * checkhasSelect all read this one list.
	 */
	private List<SelectedUser> searchDirectoryUsers = new ArrayList<SelectedUser>();
	
	public ArrayList<Character> indexes = new ArrayList<Character>();
	/**
	 * Rebuilt by handleUserList on every load together with indexes, then handed to the adapter
	 * with setData.
	 */
	private HashMap<Character, ArrayList<SelectedUser>> groupedUsers = new HashMap<Character, ArrayList<SelectedUser>>();

	public static final int TALK_TIME = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.at_pick_user_activity);
		// The default applies only when the intent carries no CheckType extra.
		checkType = CheckType.NOTRETURN;
		// Views are looked up first because getIntentData may add a list header and show the empty
		// state.
		initView();
		getIntentData();
		updateMainColor();
		// The title bar and the list adapter are built after the intent is read, since both depend
		// on checkType, titleName and the chosen colour.
		initActionBarView();
		initList();
		setListener();
		// Keyword searches arrive on id 8302 and selections on id 8304; both are removed again in
		// onDestroy.
		NotificationCenter.getInstance().addObserver(
				8302,
				observerSearchDirectoryUser);
		
		NotificationCenter.getInstance().addObserver(
		8304, observerChooseUser);
	}

	/**
	 * Reacts to a SelectedUser posted on id 8304: in multi mode it only redraws the list and
	 * updates the confirm button, in single mode it returns that user at once.
	 */
	private Observer observerChooseUser = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			if (data != null && data instanceof SelectedUser) {
				SelectedUser selectedUser = (SelectedUser)data;				
				switch (checkType) {
				case MULITI:

					_userAdapter.notifyDataSetChanged();
					checkhasSelect();
					break;
				case SINGLE:

					returnData(selectedUser.user);
					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NotificationCenter.getInstance().removeObserver(
				8302,
				observerSearchDirectoryUser);
		NotificationCenter.getInstance().removeObserver(
				8304, observerChooseUser);
	}

	View.OnClickListener menuRightClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			// With no users loaded the activity finishes, leaving no result set.
			if (searchDirectoryUsers == null || searchDirectoryUsers.isEmpty()) {
				finish();
			}
			// Collects every flagged user in load order; an empty selection shows a toast and
			// keeps the picker open.
			ArrayList<DirectoryUser> haveSelectedUsers = new ArrayList<DirectoryUser>();
			for (SelectedUser selectedUser : searchDirectoryUsers) {
				if (selectedUser.isSelected) {
					haveSelectedUsers.add(selectedUser.user);
				}
			}
			if (haveSelectedUsers.size()>0) {
				returnData(haveSelectedUsers);
			}else{
				Toast.makeText(AtPickUserActivity.this,
						R.string.list_is_empty, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	public void initActionBarView(){
		mAbTitleBar = this.getTitleBar();
		
		
		mAbTitleBar.getTitleTextButton().setEllipsize(TextUtils.TruncateAt.END);
		// A title passed in the intent wins over the default string.
		if(!TextUtils.isEmpty(titleName)){
			mAbTitleBar.setTitleText(titleName);
		}else{
			mAbTitleBar.setTitleText(getString(R.string.default_pick_user_title));
		}
		mAbTitleBar.setLogo(mLeftBackButtonResourceId);
		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
				if (PickFriendsType.toInt(PickFriendsType.WISHWELL) == mAtFromModule) {
					overridePendingTransition(R.anim.push_no_anim, R.anim.push_to_out);
				}
			}
		});
		// Only multi mode gets a confirm button; it starts grey and unclickable, and
		// checkhasSelect turns it on once a user is flagged.
		if (checkType == CheckType.MULITI){
	    	mAbTitleBar.clearRightView();
			tvTitleBarRightView = new TextView(this);
			tvTitleBarRightView.setBackgroundColor(Color.TRANSPARENT);
			tvTitleBarRightView.setText(getString(R.string.dialog_confirm));
			tvTitleBarRightView.setTextColor(getResources().getColor(R.color.text_light_gray));
			tvTitleBarRightView.setPadding(0, 0, DensityUtils.dp2px(18.0F), 0);
			tvTitleBarRightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			tvTitleBarRightView.setOnClickListener(menuRightClickListener);
			tvTitleBarRightView.setClickable(false);
	        mAbTitleBar.addRightView(tvTitleBarRightView);
    	}
	}
	private void updateBladeColor() {	
	}

	/**
	 * Colours the confirm button with the main colour and makes it clickable when at least one
	 * user is flagged, otherwise greys it out. It is called only from multi-mode paths, where
	 * tvTitleBarRightView exists.
	 */
	private void checkhasSelect() {
		if (searchDirectoryUsers != null && !searchDirectoryUsers.isEmpty()) {
			ArrayList<DirectoryUser> haveSelectedUsers = new ArrayList<DirectoryUser>();
			for (SelectedUser selectedUser : searchDirectoryUsers) {
				if (selectedUser.isSelected) {
					haveSelectedUsers.add(selectedUser.user);
				}
			}
			if (haveSelectedUsers.size()>0) {
				tvTitleBarRightView.setTextColor(getResources().getColor(mMainColorResourceId));
				tvTitleBarRightView.setClickable(true);
			}else{
				tvTitleBarRightView.setTextColor(getResources().getColor(R.color.text_light_gray));
				tvTitleBarRightView.setClickable(false);
			}
		}
		
	}

	/**
	 * Filters the loaded users for a keyword posted on id 8302 and posts the matches on id 8303.
	 * The match is a case-insensitive substring test on title, name, englishName and mobile, so an
	 * empty keyword matches every user.
	 */
	private Observer observerSearchDirectoryUser = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			if (data instanceof String) {
				List<SelectedUser> filterUsers = new ArrayList<SelectedUser>();
				if (searchDirectoryUsers != null) {
					String keyWord = (String) data;
					String keyWordLowerCase = keyWord.toLowerCase();

					for (int i = 0; i < searchDirectoryUsers.size(); i++) {
						SelectedUser selectedUser = searchDirectoryUsers.get(i);
						DirectoryUser user = selectedUser.user;
						if (user.title.toLowerCase().contains(
								keyWordLowerCase)
								|| user.name.toLowerCase().contains(
										keyWordLowerCase)
								|| user.englishName.toLowerCase().contains(
										keyWordLowerCase)
								|| user.mobile.toLowerCase().contains(
										keyWordLowerCase)
								) {
							filterUsers.add(selectedUser);
						}
					}
				}
				NotificationCenter.getInstance().postNotification(
						8303, filterUsers);
			}
		}
	};

	private void initView() {
		colleaguesSearchHintView = (TextView) findViewById(R.id.colleagues_search_txt);
		content = (RelativeLayout) findViewById(R.id.content);
		noContent = (ImageView) findViewById(R.id.no_content);
		mUserList = (PinnedHeaderPullToRefreshListView) findViewById(R.id.pinnedListView);
		mBladeView = (BladeView) findViewById(R.id.contacts_index_list);
	}
	
	private void setListener() {
		//搜索同事
		colleaguesSearchHintView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fast double click check keeps a quick second tap from opening the search
				// screen twice.
				if (!Utils.isFastDoubleClick()) {
					Intent intent = new Intent(AtPickUserActivity.this, AtDirectoryUserSearchHistoryActivity.class);
					intent.putExtra("CheckType", checkType);
					intent.putExtra("AtFromModule", mAtFromModule);
					// A colour id of 0 means none was set, so the talk colour is passed instead.
					intent.putExtra("MainColorResourceId", mMainColorResourceId == 0 ? R.color.talk_time:mMainColorResourceId);
					startActivity(intent);
				}
			}
		});
	 }

	private void getIntentData() {
		Intent intent = getIntent();
		if (intent.hasExtra("UserIds")) {
			userIds = (ArrayList<Guid>)intent.getSerializableExtra("UserIds");
			// Each id for which the current user's id returns false from equalsBy8 is moved from
			// userIds into externalUserIds. The iterator's remove keeps this safe while the list
			// is being walked.
			if (userIds != null && !userIds.isEmpty()) {
				Iterator<Guid> iterator = userIds.iterator();
				while (iterator.hasNext()) {
					Guid userId = iterator.next();
					if (!DirectoryConfiguration.getUserId(this).equalsBy8(userId)) {
						if (externalUserIds == null) {
							externalUserIds = new ArrayList<Guid>();
						}
						externalUserIds.add(userId);
						iterator.remove();
					}
				}
			}
		} 
		if (intent.hasExtra("TalkId")) {
			talkId = (Guid)intent.getSerializableExtra("TalkId");
		} 
		if (intent.hasExtra("CheckType")) {
			checkType = (CheckType)intent.getSerializableExtra("CheckType");
		} 
		if (intent.hasExtra("TitleName")) {
			titleName = intent.getStringExtra("TitleName");
		} 
		
		if (intent.hasExtra("MainColorResourceId")) {
			mMainColorResourceId = intent.getIntExtra("MainColorResourceId", 0);
		} 
		if (intent.hasExtra("AtFromModule")) {
			mAtFromModule = intent.getIntExtra("AtFromModule", 0);
		} 
		
		
		// The "all users" header is added here, before initList calls setAdapter, because a
		// ListView on older platform versions only accepts headers before its adapter is set.
		if (PickFriendsType.toInt(PickFriendsType.WISHWELL) == mAtFromModule) {
			View headView = View.inflate(AtPickUserActivity.this, R.layout.selected_user_list_item, null);
			View mark = headView.findViewById(R.id.selected_mark);
			View markBackground = headView.findViewById(R.id.selected_mark_background);
			TextView userPosition = (TextView) headView.findViewById(R.id.user_position);
			userPosition.setVisibility(View.GONE);
			// In multi mode the marks are INVISIBLE so the header keeps the same spacing as the
			// rows; in other modes they are GONE.
			if (checkType == CheckType.MULITI) {
				mark.setVisibility(View.INVISIBLE);
				markBackground.setVisibility(View.INVISIBLE);
			}else{
				mark.setVisibility(View.GONE);
				markBackground.setVisibility(View.GONE);
			}
			
			BitmapMemoryImageView allAvatar = (BitmapMemoryImageView) headView.findViewById(R.id.avatar);
			allAvatar.setImageResource(R.drawable.all_default_avatar_no_side);
			TextView allName = (TextView) headView.findViewById(R.id.user_name);
			allName.setText(getString(R.string.all_user));
			mUserList.getRefreshableView().addHeaderView(headView);
			headView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					returnData(new DirectoryUser());// 空用户代表选择全部人员
				}
			});
		}
		
		// The module value picks the data source: a talk's participants, the passed ids with or
		// without external ids, or nothing, which shows the empty state.
		if (PickFriendsType.toInt(PickFriendsType.TALK_TIME) == mAtFromModule) {
			//需要加载对话组成员
			if (Guid.isNullOrEmpty(talkId)) {
				showNoContent();
			}else{
				renderUserList(1);
			}
		} else if (PickFriendsType.toInt(PickFriendsType.TASK_FORCE) == mAtFromModule) {	
				if (userIds != null && !userIds.isEmpty()) {
					// When external ids exist, getUserList is told to chain into getExternalUsers
					// so both lists are shown together.
					if (externalUserIds != null && !externalUserIds.isEmpty()) {
						getUserList(1, userIds,true);
					}else{
						getUserList(1, userIds,false);
					}
				} else if(externalUserIds != null && !externalUserIds.isEmpty()){
					getExternalUsers(1,null);			
				}else{
					//的确没有人
					showNoContent();
				}
		} else if (PickFriendsType.toInt(PickFriendsType.WISHWELL) == mAtFromModule) {
				if (userIds != null && !userIds.isEmpty()) {
					getUserList(1, userIds,false);
				}
		} else {
			showNoContent();
		}
	}
	

	/**
	 * Runs after getIntentData so that mAtFromModule is already known when the back icon and the
	 * colour are chosen.
	 */
	private void updateMainColor() {
		mLeftBackButtonResourceId = R.drawable.menu_itask_back_selector;
		mMainColorResourceId = R.color.task_force;
		// Talk time gets its own back icon and colour, and the wishwell module changes only the
		// back icon, keeping the task colour.
		if (PickFriendsType.toInt(PickFriendsType.TALK_TIME) == mAtFromModule) {
			mLeftBackButtonResourceId = R.drawable.back_button_talk_time_selector;
			mMainColorResourceId = R.color.talk_time;
		}else if (PickFriendsType.toInt(PickFriendsType.WISHWELL) == mAtFromModule) {
			mLeftBackButtonResourceId = R.drawable.close_selector2;
		}
		mBladeView.setColor(getResources().getColor(mMainColorResourceId));
	}

	private void showNoContent() {
		content.setVisibility(View.GONE);
		noContent.setVisibility(View.VISIBLE);
	}


	private void initList() {
		mUserList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mUserList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A refresh repeats the first load for the same module, passing 3 in most branches
				// so getUserList shows the loading view. Branches that start no request call
				// onRefreshComplete themselves to stop the spinner.
				if (PickFriendsType.toInt(PickFriendsType.TALK_TIME) == mAtFromModule) {
					if (Guid.isNullOrEmpty(talkId)) {
						mUserList.onRefreshComplete();
						showNoContent();
					}else{
						renderUserList(3);
					}
				} else if (PickFriendsType.toInt(PickFriendsType.TASK_FORCE) == mAtFromModule) {
					if (userIds != null && !userIds.isEmpty()) {
						if (externalUserIds != null && !externalUserIds.isEmpty()) {
							getUserList(3, userIds,true);
						}else{
							getUserList(3, userIds,false);
						}
					} else if(externalUserIds != null && !externalUserIds.isEmpty()){
						getExternalUsers(1,null);			
					} else {
						mUserList.onRefreshComplete();
						showNoContent();
					}
				} else if (PickFriendsType.toInt(PickFriendsType.WISHWELL) == mAtFromModule) {
					if (userIds != null && !userIds.isEmpty()) {
						getUserList(1,userIds,false);
					}else {
						mUserList.onRefreshComplete();
					}
				}else {
					mUserList.onRefreshComplete();
					showNoContent();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			}
		});
		mUserList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Header rows are counted in the click position, so they are subtracted before the
				// adapter maps it to a section.
				position = position - ((ListView) parent).getHeaderViewsCount();
				PinnedHeaderListSectionedBaseAdapter adapter = null;
				// When headers exist the list wraps the adapter in a HeaderViewListAdapter, which
				// must be unwrapped to reach the sectioned adapter.
				if (parent.getAdapter().getClass().equals(HeaderViewListAdapter.class)) {
					HeaderViewListAdapter wrapperAdapter = ((HeaderViewListAdapter) parent.getAdapter());
					adapter = (PinnedHeaderListSectionedBaseAdapter) wrapperAdapter.getWrappedAdapter();
				} else {
					adapter = (PinnedHeaderListSectionedBaseAdapter) parent.getAdapter();
				}
				int section = adapter.getSectionForPosition(position);
				position = adapter.getPositionInSectionForPosition(position);

				// A position of -1 from the adapter is skipped, so taps that do not map to a user
				// row do nothing.
				if (position != -1) {
					SelectedUser selectedUser = ((AtFirstCharacterIndexUserAdapter)adapter).getItem(section, position);
					final DirectoryUser user = selectedUser.user;
					if (user != null) {

						
						switch (checkType) {
						case NOTRETURN:
							startActivity(CollaborationIntentCenter.createUserDetailIntent(AtPickUserActivity.this, user.id));
							break;
						case SINGLE:
							// In single mode outside the wishwell module the current user cannot
							// pick themselves; the tap is ignored.
							if (PickFriendsType.toInt(PickFriendsType.WISHWELL) == mAtFromModule) {
								returnData(user);
							}else{
								if (!DirectoryConfiguration.getUserId(AtPickUserActivity.this).equals(user.id)) {
									returnData(user);
								}
							}							
							break;
						case MULITI:
							// The current user can never be flagged in multi mode; for others the
							// flag is flipped, the list redrawn and the confirm button updated.
							if (!DirectoryConfiguration.getUserId(AtPickUserActivity.this).equals(user.id)) {
								selectedUser.isSelected = !selectedUser.isSelected;
								_userAdapter.notifyDataSetChanged();
								checkhasSelect();
							}

							break;
						default:
							break;
						}

					}
				}
			}
		});

		_userAdapter = new AtFirstCharacterIndexUserAdapter(this, checkType,mMainColorResourceId);
		_userAdapter.setOnAddColleagueClickListener(new AtFirstCharacterIndexUserAdapter.OnAddColleagueClickListener() {
			@Override
			public void onAddColleagueClick(View v) {
			}
		});
		mUserList.setAdapter(_userAdapter);
		// ACTION_POINTER_DOWN touch events are consumed here, so the list never handles them.
		// All other events pass through.
		mUserList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (MotionEvent.ACTION_POINTER_DOWN == event.getAction()) {
					return true;
				}
				return false;
			}
		});
		mBladeView.setOwnerActivity(this);
		mBladeView.setOnItemClickListener(new BladeView.OnItemClickListener() {
			@Override
			public void onItemClick(String s) {
				// The blade letter is mapped to a list position by the adapter; a negative
				// position means no such group, and the list stays where it is.
				if (_userAdapter != null) {
					int position = _userAdapter.getSelection(s);
					if (position >= 0) {
						mUserList.setSelection(position);
					}
				}
			}
		});
	}

	private void renderUserList(int httpInvokeType) {
		// Participants come from the local database, not from the server; the server is asked only
		// for their user details.
		ArrayList<TalkParticipantEntity> talkParticipantEntities = TalkParticipantDB.getTalkParticipants(AtPickUserActivity.this, talkId);
		if (null == talkParticipantEntities || talkParticipantEntities.isEmpty()) {
			showNoContent();
		} else {
			ArrayList<Guid> talkParticipantGuids = new ArrayList<Guid>();
			for (TalkParticipantEntity talkParticipantEntity : talkParticipantEntities) {
				//如果是NOTRETURN 也需要把自己加进去
				if (checkType == CheckType.NOTRETURN) {
					if(talkParticipantEntity.UserId != null)
					talkParticipantGuids.add(talkParticipantEntity.UserId);
				}else{
					// Except in NOTRETURN mode, the current user is left out so they cannot pick
					// themselves, and null ids are skipped.
					if(talkParticipantEntity.UserId != null && !talkParticipantEntity.UserId.equals(DirectoryConfiguration.getUserId(AtPickUserActivity.this)))
					talkParticipantGuids.add(talkParticipantEntity.UserId);
				}
			}
			if (talkParticipantGuids.isEmpty()) {
				showNoContent();
			} else {
					getUserList(httpInvokeType, talkParticipantGuids,false);
			}
		}
	}


	private void getUserList(int httpInvokeType, ArrayList<Guid> talkParticipantGuids,final boolean isLoadExternal) {
		GetUsers getUsers = new GetUsers(DirectoryConfiguration.getUserId(AtPickUserActivity.this), talkParticipantGuids);
		HttpEngine engine = DirectoryApplication.getDirectoryEngineInstance();
		if (engine != null) {
			// Only type 3, used by refreshes, shows the blocking loading view before the request.
			if (httpInvokeType == 3) {
				LoadingView.show(AtPickUserActivity.this, AtPickUserActivity.this);
			}
				engine.invokeAsync(getUsers, httpInvokeType, true,new HttpEngineHandleStatusCallBack(AtPickUserActivity.this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
					@Override
					public void handleStatusSuccess(HttpInvokeItem httpInvokeItem, boolean isCache) {
						ModuleApplication.isUserListLoaded = true;
						ArrayList<DirectoryUser> users = ((GetUsers)httpInvokeItem).getOutput();
						// When external users are wanted, rendering is left to getExternalUsers,
						// which receives these directory users to merge.
						if (isLoadExternal && externalUserIds != null && !externalUserIds.isEmpty()) {
							getExternalUsers(httpInvokeType,users);				
						}else{
							handleUserList(users);
							if (mUserList != null) {
								mUserList.onRefreshComplete();
							}
							LoadingView.dismiss();
							if (users != null && users.size() > 0) {
								if (mBladeView != null) {
									mBladeView.setVisibility(View.VISIBLE);
								}
								if (_userAdapter != null) {
									_userAdapter.setData(indexes, groupedUsers);
								}
								if (checkType.equals(CheckType.NOTRETURN)) {
									// Only the browsing mode shows the user count in the title,
									// for example "Team(12)" for twelve users.
									mAbTitleBar.setTitleText(titleName + "(" + users.size() + ")");
								}
							} else {
								showNoContent();
							}
						}

					}

					@Override
					public void handleStatusFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {
						// A failure reported with isCache true shows the loading view and keeps
						// the current list; any other failure ends the refresh and shows the empty
						// state.
						if (isCache) {
							LoadingView.show(AtPickUserActivity.this, AtPickUserActivity.this);
						} else {
							if (mUserList != null) {
								mUserList.onRefreshComplete();
							}
							showNoContent();
							LoadingView.dismiss();
						}
					}
				});
		} else {
			// Without an engine no request is made, so the refresh spinner is stopped and the
			// empty state shown straight away.
			if (mUserList != null) {
				mUserList.onRefreshComplete();
				showNoContent();
			}
			LoadingView.dismiss();
		}

	}


	private void getExternalUsers(int httpInvokeType, ArrayList<DirectoryUser> users) {
		GetUserExternalUsersItem getUserExternalUsersItem = new GetUserExternalUsersItem(DirectoryConfiguration.getUserId(AtPickUserActivity.this), externalUserIds);
		HttpEngine engine = DirectoryApplication.getDirectoryEngineInstance();
		if (engine != null) {
				engine.invokeAsync(getUserExternalUsersItem, httpInvokeType, true,new HttpEngineHandleStatusCallBack(AtPickUserActivity.this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
					@Override
					public void handleStatusSuccess(HttpInvokeItem httpInvokeItem, boolean isCache) {
						ArrayList<DirectoryExternalUser> externalUsers = ((GetUserExternalUsersItem)httpInvokeItem).getOutput();
						// Directory users come first and external users after, and handleUserList
						// then sorts the merged list.
						ArrayList<DirectoryUser> allUser = new ArrayList<DirectoryUser>();
						if (users != null) {
							allUser.addAll(users);
						}
						if (externalUsers != null) {
							allUser.addAll(externalUsers);
						}
						handleUserList(allUser);
						if (mUserList != null) {
							mUserList.onRefreshComplete();
						}
						LoadingView.dismiss();
						if (allUser != null && allUser.size() > 0) {
							if (mBladeView != null) {
								mBladeView.setVisibility(View.VISIBLE);
							}
							if (_userAdapter != null) {
								_userAdapter.setData(indexes, groupedUsers);
							}
							if (checkType.equals(CheckType.NOTRETURN)) {
								mAbTitleBar.setTitleText(titleName + "(" + allUser.size() + ")");
							}											
						} else {
							showNoContent();
						}
					}

					@Override
					public void handleStatusFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {
						if (isCache) {
							LoadingView.show(AtPickUserActivity.this, AtPickUserActivity.this);
						} else {
							// If the external request fails outright, the directory users already
							// loaded are still shown on their own.
							handleUserList(users);
							if (mUserList != null) {
								mUserList.onRefreshComplete();
							}
							LoadingView.dismiss();
							if (users != null && users.size() > 0) {
								if (mBladeView != null) {
									mBladeView.setVisibility(View.VISIBLE);
								}
								if (_userAdapter != null) {
									_userAdapter.setData(indexes, groupedUsers);
								}
								if (checkType.equals(CheckType.NOTRETURN)) {
									mAbTitleBar.setTitleText(titleName + "(" + users.size() + ")");
								}
							} else {
								showNoContent();
							}
						}
					}
				});
		} else {
			// Without an engine the directory users passed in are rendered on their own, or the
			// empty state is shown when there are none.
			handleUserList(users);
			if (mUserList != null) {
				mUserList.onRefreshComplete();
			}
			LoadingView.dismiss();
			if (users != null && users.size() > 0) {
				if (mBladeView != null) {
					// Every user whose display index string is empty goes into one '#' group,
					// which is appended after all letter groups. The letter groups keep the order
					// in which UserSortRule put their first user. For example, users named Bob,
					// Amy and an empty name, sorted as Amy, Bob, empty, give indexes [A, B, #].
					mBladeView.setVisibility(View.VISIBLE);
				}
				if (_userAdapter != null) {
					_userAdapter.setData(indexes, groupedUsers);
				}
				if (checkType.equals(CheckType.NOTRETURN)) {
					mAbTitleBar.setTitleText(titleName + "(" + users.size() + ")");
				}
			} else {
				showNoContent();
			}
		}

	}

	/**
	 * Rebuilds searchDirectoryUsers, indexes and groupedUsers from scratch on every load, so a
	 * refresh drops earlier selections. A null list leaves all three empty.
	 */
	private void handleUserList(ArrayList<DirectoryUser> users) {
		searchDirectoryUsers.clear();
		groupedUsers = new HashMap<Character, ArrayList<SelectedUser>>();
		indexes = new ArrayList<Character>();
		if (users == null) {
			return;
		}

		// Sorting first means each letter group fills in UserSortRule order and the letters enter
		// indexes in the order their first user appears.
		Collections.sort(users, new UserSortRule());
		boolean isHaveSharp = false;
		ArrayList<SelectedUser> blankNameUser = new ArrayList<SelectedUser>();
		for (DirectoryUser user : users) {
			if (TextUtils.isEmpty(DirectoryUser.getIndexString(user.name)) ) {
				if (!indexes.contains('#')) {
					isHaveSharp = true;
				}
				SelectedUser selectedUser = new SelectedUser(user.id,user);
				searchDirectoryUsers.add(selectedUser);
				blankNameUser.add(selectedUser);
			}else{
				// The group key is the upper-cased first character of the index string, so index
				// strings "li" and "Lu" both land under 'L'.
				Character character = DirectoryUser.getIndexString(user.name).toUpperCase().charAt(0);
				if (!indexes.contains(character)) {
					indexes.add(character);
					groupedUsers.put(character, new ArrayList<SelectedUser>());
				}
				
				SelectedUser selectedUser = new SelectedUser(user.id,user);
				searchDirectoryUsers.add(selectedUser);
				groupedUsers.get(character).add(selectedUser);
				
			}
			
			
			
		}
		
		// '#' is added only here, after the loop, so it always sits last in indexes and in the
		// blade.
		if (isHaveSharp) {
			indexes.add('#');
			groupedUsers.put('#',blankNameUser);
		}
		

	}

	private void returnData(DirectoryUser user) {
		Intent resultIntent = new Intent();
		// A single pick is returned under "User" and a multi pick under "Users"; the wishwell
		// "all" header returns a new empty DirectoryUser here.
		resultIntent.putExtra("User", user);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
		// The wishwell module closes with its own exit animation, matching the close icon set in
		// updateMainColor.
		if (PickFriendsType.toInt(PickFriendsType.WISHWELL) == mAtFromModule) {
			overridePendingTransition(R.anim.push_no_anim, R.anim.push_to_out);
		}
	}
	
	private void returnData(ArrayList<DirectoryUser> users) {
		Intent resultIntent = new Intent();
		// The list keeps the order of searchDirectoryUsers, which is the sorted load order, not
		// the order users were tapped.
		resultIntent.putExtra("Users", users);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
		if (PickFriendsType.toInt(PickFriendsType.WISHWELL) == mAtFromModule) {
			overridePendingTransition(R.anim.push_no_anim, R.anim.push_to_out);
		}
	}
	
}
