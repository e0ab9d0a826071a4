/*
 * Shows a list of footprint users for a time range passed in the launching Intent and returns the
 * ones the user picks. onCreate builds the title bar with its confirm text, reads the extras,
 * wires the list, then loads users asynchronously. The response fills the adapter and sets
 * oldUserIds, the starting selection. Each row tap toggles a user, and checkSelect turns the
 * confirm text green and clickable only when the selection is non-empty and differs from
 * oldUserIds. Confirm returns the selection with RESULT_OK; the logo and the back key close
 * without setting a result.
 */
package mimeno.footprintgraph.ui;

import android.app.Activity;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.footprintgraph.entity.Sort;
import mimeno.footprintgraph.invokeitems.GetFootprintUsers;
import mimeno.footprintgraph.ui.adapter.FootprintUserListAdapter;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class UserSelectActivity extends BaseActivity {

	private ListView userList;
	private FootprintUserListAdapter footprintUserListAdapter;
	
	private Calendar beginTime;
	private Calendar endTime;
	
    /**
     * Starting selection, read from the "UserIds" extra or, when absent or empty, filled with
     * every user the server reports as having data; checkSelect compares the current selection
     * against it.
     */
    private ArrayList<Guid> oldUserIds;
	
	private TextView rightTextView;
	
	private boolean mIsSelectAll;
	
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.user_select);
		// initActionBar must run first because it creates rightTextView, which checkSelect writes;
		// initView must precede setListener and getData, which both use userList and the adapter.
		initActionBar();
		getIntentData();
		initView();
		setListener();
		getData();
	}

    private void getIntentData()
    {
        // A missing BeginTime or EndTime extra falls back to the current time, so with neither
        // extra both bounds are the same instant.
        beginTime = Calendar.getInstance();
        endTime = Calendar.getInstance();
        // Null when the caller passed no "UserIds"; the success callback and checkSelect both
        // allow for that.
        oldUserIds = (ArrayList<Guid>) getIntent().getSerializableExtra("UserIds");
        long beginTimeMillis = getIntent().getLongExtra("BeginTime", System.currentTimeMillis());
        long endTimeMillis = getIntent().getLongExtra("EndTime", System.currentTimeMillis());
        beginTime.setTimeInMillis(beginTimeMillis);
        endTime.setTimeInMillis(endTimeMillis);
    }
    
    private void initView()
    {
        userList = (ListView) findViewById(R.id.userList);
        userList.setDividerHeight(0);
        footprintUserListAdapter = new FootprintUserListAdapter(UserSelectActivity.this);
        userList.setAdapter(footprintUserListAdapter);
    }
    
    private void setListener()
    {
        userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                FootprintUserListAdapter.FootprintUserShowItem footprintUserShowItem = (FootprintUserListAdapter.FootprintUserShowItem) footprintUserListAdapter.getItem(position);
                // The flag is flipped on the adapter's own item before setSelect, and only then is
                // the confirm state recomputed from the adapter's selection.
                footprintUserShowItem.isSelected = !footprintUserShowItem.isSelected;
                footprintUserListAdapter.setSelect(footprintUserShowItem);
                checkSelect();
            }
        });
    }
    
    private void getData() {
        LoadingView.show(this, UserSelectActivity.this);
        Date begin = beginTime.getTime();
        Date end = endTime.getTime();
        // Asks for the current directory user's footprint users between begin and end, sorted by
        // creator user name ascending.
        GetFootprintUsers getFootprintUsers = new GetFootprintUsers(DirectoryConfiguration.getUserId(this), begin, end, 0, 999, true,
                true, Sort.CreatorUserNameAsending);

        HttpEngine httpEngine = FootprintGraphApplication
                .getFootprintGraphEngineInstance();
        // Without an engine no request is sent and only an error toast is shown.
        if (httpEngine == null) {
            showToast(R.string.loadingdata_http_error);
        } else {
            httpEngine.invokeAsync(
                    getFootprintUsers,
                    3,
                    true,
                    new HttpEngineHandleStatusCallBack(
                            this,
                            HttpEngineHandleStatusCallBack.RequestType.LoadingData,
                            true, new Integer[] {}) {
                        @Override
                        public void handleStatusSuccess(HttpInvokeItem item,
                                boolean isCache) {
                            // Both the success and failure callbacks dismiss the loading view
                            // shown before the request.
                            LoadingView.dismiss();
                            GetFootprintUsers.Result result = ((GetFootprintUsers) item)
                                    .getOutput();
                            // A non-zero code leaves the list untouched and only shows an error
                            // toast.
                            if (result.code == 0) {
                                if (oldUserIds == null) {
                                    oldUserIds = new ArrayList<Guid>();
                                }
                                // With no starting selection, every user with data becomes
                                // preselected: no extra and three haveDataUsers gives oldUserIds
                                // those three ids.
                                if (oldUserIds.isEmpty() && result.haveDataUsers != null) {
                                    for (GetFootprintUsers.FootprintUser haveDataUserItem : result.haveDataUsers) {
                                        oldUserIds.add(haveDataUserItem.userId);
                                    }
                                }
                                // The adapter receives both user groups, the total count and the
                                // ids to show as selected.
                                footprintUserListAdapter.setDate(
                                        result.haveDataUsers,
                                        result.noDataUsers, result.allCount, oldUserIds);
                            } else {
                                showToast(R.string.loadingdata_http_error);
                            }
                        }

                        @Override
                        public void handleStatusFailure(HttpInvokeItem item,
                                boolean isCache) {
                            LoadingView.dismiss();
                        }
                    });
        }
    }
    
    /**
     * Sets the confirm text's color and clickability from the adapter's current selection.
     */
    private void checkSelect()
    {
        ArrayList<Guid> checkUserList = footprintUserListAdapter.getSelectUserList();
        if (checkUserList.isEmpty()) {
            // An empty selection can never be confirmed.
            rightTextView.setTextColor(getResources().getColor(R.color.prompt_gray_color));
            rightTextView.setClickable(false);
        } else {
            // With no baseline to compare against, any non-empty selection counts as a change.
            if (oldUserIds == null || oldUserIds.isEmpty()) {
                rightTextView.setTextColor(getResources().getColor(R.color.cp_green));
                rightTextView.setClickable(true);
            } else {
                // Equal sizes plus every baseline id found in the selection means unchanged,
                // regardless of order: baseline {A,B} with selection {B,A} stays gray, while
                // selection {A,C} misses B and turns green.
                if (oldUserIds.size() == checkUserList.size()) {
                    boolean isChange = false;
                    for (Guid oldIdItem : oldUserIds) {
                        boolean haveThisUserId = false;
                        for (Guid checkIdItem : checkUserList) {
                            if (checkIdItem.equals(oldIdItem)) {
                                haveThisUserId = true;
                                break;
                            }
                        }
                        if (!haveThisUserId) {
                            isChange = true;
                            break;
                        }
                    }
                    if (isChange) {
                        rightTextView.setTextColor(getResources().getColor(R.color.cp_green));
                        rightTextView.setClickable(true);
                    } else {
                        rightTextView.setTextColor(getResources().getColor(R.color.prompt_gray_color));
                        rightTextView.setClickable(false);
                    }
                } else {
                    // A size difference alone already means the selection changed.
                    rightTextView.setTextColor(getResources().getColor(R.color.cp_green));
                    rightTextView.setClickable(true);
                }
            }
        }
    }
    
    private void initActionBar() {
        AbTitleBar abTitleBar = getTitleBar();
        abTitleBar.setLogo(R.drawable.footprint_time_check_close_selector);
        abTitleBar.setTitleText(getString(R.string.select_member));
        abTitleBar.setTitleBarBackgroundColor(getResources().getColor(R.color.white));
        // The confirm control is a plain TextView added to the title bar's right side, padded 18dp
        // from the edge.
        rightTextView = new TextView(this);
        rightTextView.setBackgroundColor(Color.TRANSPARENT);
        rightTextView.setText(getString(R.string.dialog_confirm));
        rightTextView.setTextColor(getResources().getColor(R.color.cp_green));
        rightTextView.setPadding(0, 0, DensityUtils.dp2px(18), 0);
        
        rightTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        abTitleBar.clearRightView();
        abTitleBar.addRightView(rightTextView);
        // Ends gray, overriding the green set a few lines up, since nothing is selected yet.
        rightTextView.setTextColor(getResources().getColor(R.color.prompt_gray_color));
        rightTextView.setClickable(false);
        
        responseToBack(abTitleBar);
        responseToFinish(rightTextView);
    }

    private void responseToBack(AbTitleBar abTitleBar)
    {
        // The logo serves as a close button; finishing without setResult gives the caller
        // RESULT_CANCELED.
        abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Utils.isFastDoubleClick drops rapid repeated taps so finish and its animation
                // run once.
                if (!Utils.isFastDoubleClick()) {
                    finish();
                    overridePendingTransition(
                            R.anim.push_no_anim,
                            R.anim.push_to_out);
                }
            }
        });
    }
    
    private void responseToFinish(TextView rightTextView) {
        rightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    // Returns the adapter's selection under the same "UserIds" key this screen
                    // reads on launch, plus the adapter's select-all flag.
                    ArrayList<Guid> checkUserList = footprintUserListAdapter.getSelectUserList();
                    Intent intent = new Intent();
                    intent.putExtra("UserIds", checkUserList);
                    intent.putExtra("IsSelectAll", footprintUserListAdapter.isSelectAll());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    overridePendingTransition(R.anim.push_no_anim,
                            R.anim.push_to_out);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // Back behaves like the logo, closing with the same exit animation and no result, and
        // consumes the event; other keys go to the base class.
        case KeyEvent.KEYCODE_BACK:
            finish();
            overridePendingTransition(R.anim.push_no_anim, R.anim.push_to_out);
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }
}
