/*
 * Shows a pull-to-refresh list of FootprintAt records for the current user, fetched in pages of
 * COUNT through GetUserAtedFootprints. getDate picks the offset, the engine's mode argument, and
 * whether the response replaces or extends the adapter's rows. Pulling down or a whole refresh
 * reloads from offset 0 and then marks the records read. Pulling up appends the next page. Tapping
 * a row opens FootprintDetailActivity for its footprint. One shared instance is handed out by
 * newInstance. onDestroy clears that instance and the view references, so responses that arrive
 * later are dropped.
 */
package mimeno.footprintgraph.ui.fragments;

import android.app.Activity;
import android.common.Utils.NotificationCenter;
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
import mimeno.footprintgraph.entity.FootprintAt;
import mimeno.footprintgraph.entity.UserAtedFootprints;
import mimeno.footprintgraph.invokeitems.GetUserAtedFootprints;
import mimeno.footprintgraph.invokeitems.MarkReadUserAtedFootprints;
import mimeno.footprintgraph.ui.FootprintDetailActivity;
import mimeno.footprintgraph.ui.FootprintGraphApplication;
import mimeno.footprintgraph.ui.R;
import mimeno.footprintgraph.ui.adapter.UserAtedListViewAdapter;

import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class UserAtedFragment extends BaseFragment {

    /**
     * Shared instance returned by newInstance; onDestroy sets it back to null so the next call
     * builds a fresh fragment.
     */
    private static UserAtedFragment userAtedFragment;
    private PullToRefreshListView ptrListView;
    private UserAtedListViewAdapter userAtedListViewAdapter;
    /**
     * Page size sent with every request.
     */
    private static int COUNT = 20;
    /**
     * Offset of the first record requested: 0 for a first load or reload, the adapter's row count
     * for load more.
     */
    private int start = 0;
    /**
     * Request kinds passed to getDate; together with FIRST_LOAD and RELOAD they decide offset,
     * engine mode and replace-versus-append.
     */
    private static int LOAD_MORE = 100;
    private static int RELOAD = 101;
    private static int FIRST_LOAD = 102;
    private List<FootprintAt> footprintAts;
    private Activity mActivity;
    private TextView tv_no_content;

    /**
     * Creates the instance at most once under the class lock, rechecking inside the lock so two
     * racing callers do not both construct one.
     */
    public static UserAtedFragment newInstance() {
        if (userAtedFragment == null) {
            synchronized (UserAtedFragment.class) {
                if (userAtedFragment == null) {
                    userAtedFragment = new UserAtedFragment();
                }
            }
        }
        return userAtedFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Used for the adapter, intents and the user id; nulled in onDestroy, which is what the
        // null checks in callbacks test.
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_userated, container, false);

        initWidget(rootView);
        // Each time the view is created, a first page is requested from offset 0.
        getDate(FIRST_LOAD);
        return rootView;
    }

    private void initWidget(View rootView) {
        ptrListView = (PullToRefreshListView) rootView.findViewById(R.id.userated_list);
        // BOTH enables pull-down (reload) and pull-up (load more).
        ptrListView.setMode(PullToRefreshBase.Mode.BOTH);
        userAtedListViewAdapter = new UserAtedListViewAdapter(mActivity);
        ptrListView.setAdapter(userAtedListViewAdapter);
        ptrListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getDate(RELOAD);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                getDate(LOAD_MORE);
            }
        });
        ptrListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mActivity != null && ptrListView != null && userAtedListViewAdapter != null) {
                    // Click positions count the list's header views, so they are subtracted; with
                    // one header, position 1 maps to data index 0.
                    final int tempPosition = position - ((ListView) (ptrListView.getRefreshableView())).getHeaderViewsCount();
                    List<FootprintAt> footprintAts = userAtedListViewAdapter.getData();
                    if (footprintAts != null && tempPosition < footprintAts.size()) {
                        FootprintAt footprintAt = footprintAts.get(tempPosition);
                        startFootprintDetailActivity(footprintAt.footprint);
                    }
                }
            }
        });
        tv_no_content = (TextView) rootView.findViewById(R.id.tv_no_content);
        // Hidden until a response shows there is nothing to list.
        tv_no_content.setVisibility(View.GONE);
    }

    private void startFootprintDetailActivity(Footprint footprint) {
        Intent intent = new Intent(mActivity, FootprintDetailActivity.class);
        intent.putExtra("FootprintId", footprint.id);
        startActivity(intent);
    }

    public void getDate(final int type) {

        // Engine mode argument: 4 for a first load, 3 for reload and load more; for any other type
        // it stays 4 and start keeps its last value.
        int httpInType = 4;
        if (type == FIRST_LOAD) {
            start = 0;
            httpInType = 4;
        } else if (type == RELOAD) {
            start = 0;
            httpInType = 3;
        } else if (type == LOAD_MORE) {
            // Next page starts after the rows already shown: with 20 rows, start is 20 and rows 20
            // to 39 are asked for.
            start = userAtedListViewAdapter.getCount();
            httpInType = 3;
        }

        Calendar c = Calendar.getInstance();

        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added here and subtracted again for the Date
        // constructor below.
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DATE);
        int hour = 23;
        int minute = 59;
        int second = 59;

        // Epoch as the lower bound, so no earlier record is excluded by time.
        Date startCreateTime = new Date(0);

        // The deprecated Date constructor takes year minus 1900 and a zero-based month; this gives
        // today at 23:59:59 local time as the upper bound.
        Date endCreateTime = new Date(year - 1900, month - 1, day, hour, minute, second);

        GetUserAtedFootprints invokeItem =
                new GetUserAtedFootprints(DirectoryConfiguration.getUserId(mActivity), startCreateTime, endCreateTime, start, COUNT, true);


        FootprintGraphApplication.getFootprintGraphEngineInstance().invokeAsync(invokeItem, httpInType, true, new HttpEngineHandleStatusCallBack(mActivity, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
            @Override
            public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {

                // After onDestroy these references are null, so a late response changes nothing.
                if (mActivity != null && ptrListView != null) {

                    ptrListView.onRefreshComplete();

                    GetUserAtedFootprints reFootprints = (GetUserAtedFootprints) item;

                    UserAtedFootprints userAtedFootprints = reFootprints.getOutput();

                    // Only code 0 updates the list; any other code shows the empty text even if
                    // rows are already displayed.
                    if (userAtedFootprints.code == 0) {
                        footprintAts = userAtedFootprints.footprintAts;
                        ptrListView.onRefreshComplete();

                        // A null list leaves the adapter as it was, and the empty text is still
                        // set from its current row count.
                        if (footprintAts != null) {
                            // First load and reload replace the rows; load more appends the page.
                            if (type == FIRST_LOAD || type == RELOAD) {
                                userAtedListViewAdapter.setDate(footprintAts);
                            } else if (type == LOAD_MORE) {
                                userAtedListViewAdapter.addDate(footprintAts);
                            }
                            userAtedListViewAdapter.notifyDataSetChanged();
                        }
                        if (userAtedListViewAdapter != null && userAtedListViewAdapter.getCount() > 0) {
                            tv_no_content.setVisibility(View.GONE);
                        } else {
                            tv_no_content.setVisibility(View.VISIBLE);
                        }

                        // Only a reload marks records read; the first load does not.
                        if (type == RELOAD) {
                            markReadAtmeFootprints();
                        }
                    }
                    else {
                        tv_no_content.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {

                if (mActivity != null && ptrListView != null) {

                    // The refresh indicator is stopped only when the failure is not from cache.
                    if (!isCache) {
                        ptrListView.onRefreshComplete();
                    }
                }
            }
        });
    }

    /**
     * Sends a mark-read request for the current user. On result code 0 it posts notification 8287
     * with argument 0 through NotificationCenter. Failures are ignored.
     */
    public void markReadAtmeFootprints() {
        MarkReadUserAtedFootprints markReadUserAtedFootprints = new MarkReadUserAtedFootprints(DirectoryConfiguration.getUserId(mActivity));
        FootprintGraphApplication.getFootprintGraphEngineInstance().invokeAsync(markReadUserAtedFootprints, 3, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                MarkReadUserAtedFootprints.Result result = ((MarkReadUserAtedFootprints) item).getOutput();
                long code = result.code;
                if (0 == code) {
                    NotificationCenter.getInstance().postNotification(8287, 0);
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache) {

            }
        });
    }

    @Override
    public void onRefreshFragment(boolean forWholeRefresh) {
        super.onRefreshFragment(forWholeRefresh);

        if (userAtedListViewAdapter != null) {

            if (forWholeRefresh) {
                getDate(RELOAD);
            } else {
                List<FootprintAt> footprintAts = userAtedListViewAdapter.getData();
                if (footprintAts != null && footprintAts.size() == 0) {
                    getDate(RELOAD);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mActivity = null;
        ptrListView = null;
        userAtedListViewAdapter = null;
        userAtedFragment = null;
    }
}
