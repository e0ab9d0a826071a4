/*
 * Runs a keyword search against two back ends at once, people through the directory engine and
 * talks through the talk-time engine, and shows both result sets in one sectioned list. getData
 * clears the old state, shows a loading view and starts both requests. Each request, whether it
 * succeeds, fails or has no engine, sets its own end flag and calls judgeResult. judgeResult fills
 * the adapter only once both flags are true. Tapping a row opens a person's detail page, a
 * personal talk with that person, or an existing talk's message list, and both a notification
 * observer and RESULT_OK returns redraw the list.
 */
package mimeno.app.search.talk;

import android.common.DensityUtils;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.app.R;
import mimeno.app.talktime.MessageListActivity;
import mimeno.app.talktime.TalkTimeApplication;
import mimeno.app.talktime.action.SendMessage;
import mimeno.app.talktime.callbacks.OnGettingTalk;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.SearchUser;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.search.base.BaseSearchResultActivity;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.ui.view.PinnedHeaderListSectionedBaseAdapter;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.talktime.entity.TalkEntity;
import com.garmedor.talktime.invokeitems.talk.TalkSearch;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class TalkSearchResultActivity extends BaseSearchResultActivity {
    private String keyWord;
    /**
     * Set once the talk search has finished for any reason; judgeResult waits for this and
     * userSearchEnd.
     */
    private boolean talkSearchEnd = false;
    /**
     * Collects talk hits for the current keyword; getData clears it before each new search.
     */
    private ArrayList<TalkEntity> talkSearchResult = new ArrayList<TalkEntity>();
    private boolean userSearchEnd = false;
    /**
     * Collects user hits for the current keyword, minus the logged-in user.
     */
    private ArrayList<DirectoryUser> userSearchResult = new ArrayList<DirectoryUser>();
    private TalkSearchListAdapter adapter;

    /**
     * Redraws the current rows without reloading data, so changes posted elsewhere show up in the
     * visible list.
     */
    private Observer observerRefreshTalkList = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAbTitleBar.setTitleText(R.string.search_result_title);
        // Paired with the removal in onDestroy so the observer is not left registered after the
        // activity is gone.
        NotificationCenter.getInstance().addObserver(521, observerRefreshTalkList);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NotificationCenter.getInstance().removeObserver(521, observerRefreshTalkList);
    }

    @Override
    protected void initView() {
        // Passes 50 dp converted to pixels for the current screen density.
        adapter = new TalkSearchListAdapter(this, DensityUtils.dp2px(50.0F));
        this.setAdapter(adapter);
        this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list counts header views in its positions but the sectioned adapter does
                // not; with one header, tapped position 3 becomes adapter position 2.
                position -= ((ListView) parent).getHeaderViewsCount();
                PinnedHeaderListSectionedBaseAdapter listAdapter;
                // ListView wraps its adapter in a HeaderViewListAdapter when it has headers or
                // footers, so the sectioned adapter must be unwrapped before its section lookups
                // can be used.
                if (parent.getAdapter().getClass().equals(HeaderViewListAdapter.class)) {
                    HeaderViewListAdapter wrapperAdapter = (HeaderViewListAdapter) parent.getAdapter();
                    listAdapter = (PinnedHeaderListSectionedBaseAdapter) wrapperAdapter.getWrappedAdapter();
                } else {
                    listAdapter = (PinnedHeaderListSectionedBaseAdapter) parent.getAdapter();
                }
                int sectionIdx = listAdapter.getSectionForPosition(position);
                int positionInSection = listAdapter.getPositionInSectionForPosition(position);

                // A position-in-section of -1 marks a section header row, which is not an item and
                // is ignored.
                if (positionInSection != -1) {
                    Object checkEntity = listAdapter.getItem(sectionIdx, positionInSection);
                    if (checkEntity != null) {
                        if (checkEntity instanceof DirectoryUser) {
                            DirectoryUser directoryUser = (DirectoryUser) checkEntity;
                            Guid loginUserId = DirectoryConfiguration.getUserId(TalkSearchResultActivity.this);
                            // Picking your own entry opens your profile instead of starting a talk
                            // with yourself.
                            if (loginUserId.equals(directoryUser.id)) {
                                Intent intent = CollaborationIntentCenter.createUserDetailIntent(TalkSearchResultActivity.this, directoryUser.id);
                                startActivity(intent);
                            } else {
                                createPersonalTalk(directoryUser);
                            }
                        } else if (checkEntity instanceof TalkEntity) {
                            TalkEntity talk = (TalkEntity) checkEntity;
                            Intent intent = new Intent(TalkSearchResultActivity.this, MessageListActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("talkId", talk.Id);
                            // The name comes from the tapped row's title view, so the message list
                            // shows the same label the user saw.
                            bundle.putString("talkName", ((TextView) view.findViewById(R.id.title)).getText().toString());
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 0);
                        }
                    }
                }
            }
        });

    }

    /**
     * Shows a loading view while SendMessage looks up the talk with this user. Both callbacks
     * dismiss it; success opens the message list titled with the user's name, and failure shows a
     * short toast.
     */
    private void createPersonalTalk(final DirectoryUser user) {
        LoadingView.show(this, this);
        SendMessage.queryTalk(this, null, user.id, new OnGettingTalk() {
            @Override
            public void onTalkGot(Guid talkId) {
                LoadingView.dismiss();
                Intent intent = new Intent(TalkSearchResultActivity.this, MessageListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("talkId", talkId);
                bundle.putString("talkName", user.name);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }

            @Override
            public void onGettingTalkFailed() {
                LoadingView.dismiss();
                Resources resources = getResources();
                Toast.makeText(TalkSearchResultActivity.this, resources.getString(R.string.create_talk_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return from the message list triggers a redraw; other results leave the
        // list as it is.
        if (resultCode == RESULT_OK && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void getData(Intent intent) {
        keyWord = intent.getStringExtra("KeyWord");
        // Resetting both flags and lists keeps a repeated search from merging with, or finishing
        // early on, the previous one.
        talkSearchEnd = false;
        userSearchEnd = false;
        talkSearchResult.clear();
        userSearchResult.clear();
        // One loading view covers both requests; only judgeResult dismisses it, after the second
        // request ends.
        LoadingView.show(this, this);
        searchUser(keyWord);
        searchTalk(keyWord);
    }

    private void searchUser(final String keyWord) {
        HttpEngine engine = DirectoryApplication.getDirectoryEngineInstance();
        if (engine != null) {
            Guid userId = DirectoryConfiguration.getUserId(this);
            SearchUser searchUserItem = new SearchUser(userId, keyWord);
            engine.invokeAsync(searchUserItem, 3, true, new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, false) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                    SearchUser searchUserData = (SearchUser) item;
                    ArrayList<DirectoryUser> searchUserResult = searchUserData.getOutput();
                    if (searchUserResult != null) {
                        Guid loginUserId = DirectoryConfiguration.getUserId(mContext);
                        for (DirectoryUser user : searchUserResult) {
                            // Drops the logged-in user from the people results.
                            if (!user.id.equals(loginUserId)) {
                                userSearchResult.add(user);
                            }
                        }
                    }
                    // The flag is set on success and failure alike, so judgeResult can always
                    // finish.
                    userSearchEnd = true;
                    judgeResult();
                }

                @Override
                public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                    userSearchEnd = true;
                    judgeResult();
                }

            });
        } else {
            // A missing engine counts as a finished search with no results, so the loading view is
            // still dismissed.
            userSearchEnd = true;
            judgeResult();
        }
    }

    private void searchTalk(final String keyWord) {
        HttpEngine engine = TalkTimeApplication.getTalkTimeEngine();
        if (engine != null) {
            TalkSearch talkSearchItem = new TalkSearch(keyWord);
            engine.invokeAsync(talkSearchItem, 3, true, new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, false) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                    TalkSearch searchTalkData = (TalkSearch) item;
                    TalkSearch.Result result = searchTalkData.getOutput();
                    // Only result code 0 adds hits; any other code leaves the talk list empty but
                    // still marks the search done.
                    if (result.code == 0) {
                        talkSearchResult.addAll(result.searchResults);
                    }
                    talkSearchEnd = true;
                    judgeResult();
                }

                @Override
                public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                    talkSearchEnd = true;
                    judgeResult();
                }
            });
        } else {
            talkSearchEnd = true;
            judgeResult();
        }
    }

    /**
     * Called after each search ends and acts only on the second call. For example, the user search
     * ends first: userSearchEnd is true, talkSearchEnd is false, so nothing happens. When the talk
     * search ends, both are true, and the loading view closes and the list is filled.
     */
    private void judgeResult() {
        if (userSearchEnd && talkSearchEnd) {
            LoadingView.dismiss();
            adapter.setData(userSearchResult, talkSearchResult);
            // The empty-result background shows only when both searches returned nothing, and is
            // hidden again otherwise.
            if (talkSearchResult.isEmpty() && userSearchResult.isEmpty()) {
                setNoResultBackgroundVisible(true);
            } else {
                setNoResultBackgroundVisible(false);
            }
        }
    }
}
