package mimeno.footprintgraph.ui.fragments;

import android.app.Activity;
import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.footprintgraph.entity.Footprint;
import mimeno.footprintgraph.entity.Sort;
import mimeno.footprintgraph.invokeitems.GetUserVisibleFootprints;
import mimeno.footprintgraph.invokeitems.MarkReadUserAtedFootprints;
import mimeno.footprintgraph.ui.FootprintDetailActivity;
import mimeno.footprintgraph.ui.FootprintGraphApplication;
import mimeno.footprintgraph.ui.FootprintLocusActivity;
import mimeno.footprintgraph.ui.R;
import mimeno.footprintgraph.ui.UserSelectActivity;
import mimeno.footprintgraph.ui.adapter.HistoryListViewAdapter;
import mimeno.footprintgraph.ui.adapter.HistoryUserFilterAdapter;
import mimeno.footprintgraph.ui.view.TriangleView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.timeselect.BeginEndTimeSelectActivity;
import collaboration.infrastructure.ui.timeselect.TimeUtils;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * The footprints the user can see (their own, those shared with them and those that @ them)
 * within a range of days, the last week at first, newest first and COUNT at a time. A drop-down
 * of the people who left footprints in the range narrows the list to one of them; "@ me" shows
 * the footprints that mention the user instead; "routes" picks people and shows their routes of
 * the range on the map.
 */
public class HistoryFragment extends BaseFragment {

    private static final int COUNT = 20;
    private static final int DAYS = 7;
    private static final int FIRST_LOAD = 102;
    private static final int RELOAD = 101;
    private static final int LOAD_MORE = 100;
    private static final int PICK_TIME = 0x201;
    private static final int PICK_ROUTE_USERS = 0x202;

    private Activity mActivity;
    private PullToRefreshListView ptrListView;
    private HistoryListViewAdapter historyListViewAdapter;
    private HistoryUserFilterAdapter userFilterAdapter;
    private TextView timeView;
    private TextView userView;
    private TextView atMeView;
    private TextView noContentView;
    private View userPanel;
    private View atMeContainer;
    private UserAtedFragment userAtedFragment;

    private Date beginTime;
    private Date endTime;
    /** The person the list is narrowed to; Guid.empty for everybody. */
    private Guid filterUserId = Guid.empty;
    private ArrayList<Guid> routeUserIds;

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    /**
     * Notification 8285: the user checked in, so the list is loaded again.
     */
    private Observer footprintCreated = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (mActivity != null && historyListViewAdapter != null) {
                getData(RELOAD);
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        NotificationCenter.getInstance().addObserver(8285, footprintCreated);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_footprint_history, container, false);
        Calendar begin = Calendar.getInstance();
        begin.setTime(TimeUtils.getTimesMorning());
        begin.add(Calendar.DAY_OF_MONTH, 1 - DAYS);
        beginTime = begin.getTime();
        endTime = TimeUtils.getTimesNight();
        filterUserId = Guid.empty;

        initFilter(rootView);
        initList(rootView);
        showTime();
        getData(FIRST_LOAD);
        return rootView;
    }

    private void initFilter(View rootView) {
        timeView = (TextView) rootView.findViewById(R.id.history_time);
        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    Intent intent = new Intent(mActivity, BeginEndTimeSelectActivity.class);
                    intent.putExtra("BeginTime", beginTime.getTime());
                    intent.putExtra("EndTime", endTime.getTime());
                    startActivityForResult(intent, PICK_TIME);
                }
            }
        });

        userView = (TextView) rootView.findViewById(R.id.history_user);
        userView.setText(R.string.history_user_filter_default);
        userPanel = rootView.findViewById(R.id.history_user_panel);
        ((TriangleView) rootView.findViewById(R.id.history_user_triangle)).setParent(userView);
        userView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userPanel.setVisibility(userPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        ListView userList = (ListView) rootView.findViewById(R.id.history_user_list);
        userFilterAdapter = new HistoryUserFilterAdapter(mActivity);
        userFilterAdapter.setData(null);
        userList.setAdapter(userFilterAdapter);
        userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                userPanel.setVisibility(View.GONE);
                filterUserId = (Guid) userFilterAdapter.getItem(position);
                showFilterUser();
                getData(RELOAD);
            }
        });

        atMeView = (TextView) rootView.findViewById(R.id.history_at_me);
        atMeContainer = rootView.findViewById(R.id.history_at_me_container);
        atMeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAtMe(atMeContainer.getVisibility() != View.VISIBLE);
            }
        });

        rootView.findViewById(R.id.history_route).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    Intent intent = new Intent(mActivity, UserSelectActivity.class);
                    intent.putExtra("BeginTime", beginTime.getTime());
                    intent.putExtra("EndTime", endTime.getTime());
                    if (routeUserIds != null) {
                        intent.putExtra("UserIds", routeUserIds);
                    }
                    startActivityForResult(intent, PICK_ROUTE_USERS);
                }
            }
        });
    }

    private void initList(View rootView) {
        noContentView = (TextView) rootView.findViewById(R.id.history_no_content);
        noContentView.setVisibility(View.GONE);
        ptrListView = (PullToRefreshListView) rootView.findViewById(R.id.history_list);
        ptrListView.setMode(PullToRefreshBase.Mode.BOTH);
        historyListViewAdapter = new HistoryListViewAdapter(mActivity);
        ptrListView.setAdapter(historyListViewAdapter);
        ptrListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getData(RELOAD);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getData(LOAD_MORE);
            }
        });
        ptrListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int index = position - ptrListView.getRefreshableView().getHeaderViewsCount();
                ArrayList<Footprint> footprints = historyListViewAdapter.getDate();
                if (index >= 0 && index < footprints.size()) {
                    Intent intent = new Intent(mActivity, FootprintDetailActivity.class);
                    intent.putExtra("FootprintId", footprints.get(index).id);
                    startActivity(intent);
                }
            }
        });
    }

    private void showTime() {
        timeView.setText(DateTimeUtility.getDateTimeString(beginTime, "yyyy/MM/dd") + " - "
                + DateTimeUtility.getDateTimeString(endTime, "yyyy/MM/dd"));
    }

    private void showFilterUser() {
        if (Guid.isNullOrEmpty(filterUserId)) {
            userView.setText(R.string.history_user_filter_default);
            return;
        }
        final Guid shownUserId = filterUserId;
        CollaborationHeart.getDirectoryRepository().getUser(shownUserId, new DirectoryRepository.OnUserData() {
            @Override
            public void onSuccess(DirectoryUser user, boolean isFromNetwork) {
                if (userView != null && user != null && shownUserId.equals(filterUserId)) {
                    userView.setText(user.name);
                }
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Shows the footprints that @ the user in place of the list, or the list again. They are
     * marked read as they are shown.
     */
    private void showAtMe(boolean show) {
        atMeView.setSelected(show);
        if (show) {
            userPanel.setVisibility(View.GONE);
            atMeContainer.setVisibility(View.VISIBLE);
            ptrListView.setVisibility(View.GONE);
            noContentView.setVisibility(View.GONE);
            if (userAtedFragment == null) {
                userAtedFragment = UserAtedFragment.newInstance();
                getChildFragmentManager().beginTransaction()
                        .add(R.id.history_at_me_container, userAtedFragment).commitNow();
            } else {
                userAtedFragment.onRefreshFragment(true);
            }
            markReadAtmeFootprints();
        } else {
            atMeContainer.setVisibility(View.GONE);
            ptrListView.setVisibility(View.VISIBLE);
            showNoContent();
        }
    }

    private void showNoContent() {
        noContentView.setVisibility(historyListViewAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Loads the first page again for a first load or a reload, or the page after the rows shown.
     */
    private void getData(final int type) {
        HttpEngine engine = FootprintGraphApplication.getFootprintGraphEngineInstance();
        if (engine == null) {
            return;
        }
        int start = type == LOAD_MORE ? historyListViewAdapter.getCount() : 0;
        final Guid requestedUserId = filterUserId;
        GetUserVisibleFootprints invokeItem = new GetUserVisibleFootprints(DirectoryConfiguration.getUserId(mActivity),
                requestedUserId, beginTime, endTime, start, COUNT, true);
        engine.invokeAsync(invokeItem, type == FIRST_LOAD ? 4 : 3, true, new HttpEngineHandleStatusCallBack(mActivity,
                HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
            @Override
            public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                if (mActivity == null || ptrListView == null) {
                    return;
                }
                ptrListView.onRefreshComplete();
                GetUserVisibleFootprints.Result result = ((GetUserVisibleFootprints) item).getOutput();
                if (result.code != 0) {
                    return;
                }
                if (type == LOAD_MORE) {
                    historyListViewAdapter.addData(result.footprints);
                } else {
                    historyListViewAdapter.setData(result.footprints);
                }
                // The drop-down lists everyone with footprints in the range, so it is taken
                // from an answer for everybody.
                if (Guid.isNullOrEmpty(requestedUserId)) {
                    userFilterAdapter.setData(result.TotalUserIds);
                }
                if (atMeContainer.getVisibility() != View.VISIBLE) {
                    showNoContent();
                }
            }

            @Override
            public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                if (mActivity != null && ptrListView != null && !isCache) {
                    ptrListView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * Marks every footprint that @ the user as read; once the server agrees, the unread dot of the
     * module's title bar goes (notification 8286).
     */
    public void markReadAtmeFootprints() {
        HttpEngine engine = FootprintGraphApplication.getFootprintGraphEngineInstance();
        if (engine == null || mActivity == null) {
            return;
        }
        MarkReadUserAtedFootprints markRead = new MarkReadUserAtedFootprints(DirectoryConfiguration.getUserId(mActivity));
        engine.invokeAsync(markRead, 3, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                if (((MarkReadUserAtedFootprints) item).getOutput().code == 0) {
                    NotificationCenter.getInstance().postNotification(8286, false);
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == PICK_TIME) {
            beginTime = new Date(data.getLongExtra("BeginTime", beginTime.getTime()));
            endTime = new Date(data.getLongExtra("EndTime", endTime.getTime()));
            showTime();
            getData(RELOAD);
        } else if (requestCode == PICK_ROUTE_USERS) {
            routeUserIds = (ArrayList<Guid>) data.getSerializableExtra("UserIds");
            Intent intent = new Intent(mActivity, FootprintLocusActivity.class);
            intent.putExtra("beginTime", beginTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("sort", Sort.CreatedTimeDescending);
            // With everyone picked the route screen is not narrowed.
            if (!data.getBooleanExtra("IsSelectAll", false)) {
                intent.putExtra("UserIds", routeUserIds);
            }
            startActivity(intent);
        }
    }

    @Override
    public void onRefreshFragment(boolean forWholeRefresh) {
        super.onRefreshFragment(forWholeRefresh);
        if (historyListViewAdapter == null) {
            return;
        }
        if (atMeContainer.getVisibility() == View.VISIBLE && userAtedFragment != null) {
            userAtedFragment.onRefreshFragment(forWholeRefresh);
        }
        if (forWholeRefresh || historyListViewAdapter.getCount() == 0) {
            getData(RELOAD);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationCenter.getInstance().removeObserver(8285, footprintCreated);
        mActivity = null;
        ptrListView = null;
        historyListViewAdapter = null;
        userView = null;
    }
}
