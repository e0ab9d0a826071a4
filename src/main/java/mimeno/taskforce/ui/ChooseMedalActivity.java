/*
 * Lists in a grid the badges the current user may give, and opens AwardBadgeDialog for the tapped
 * one. onCreate reads the recipient, task log, title and user name extras, sets up the title bar
 * and creates the adapter. Only then does it start the badge request, whose reply needs the
 * adapter and the grid. The public static mActivity holds the live instance: reply handlers
 * compare against it, and AwardBadgeDialog finishes and clears it after a successful award.
 * onDestroy clears it along with the other fields.
 */
package mimeno.taskforce.ui;

import android.app.Activity;
import android.common.Guid;
import android.common.http.HttpInvokeItem;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import mimeno.taskforce.ui.adapter.GridViewChooseMedalAdapter;

import collaboration.infrastructure.entity.Badge;
import collaboration.infrastructure.invokeitems.GetUserScopeBadges;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.List;

public class ChooseMedalActivity extends BaseActivity
{


    private Guid userId;
    private Guid taskLogId;

    private GridView gv_medal;
    private Context mContext;
    /**
     * Set in onCreate and cleared in onDestroy or by AwardBadgeDialog, so it is null when no
     * chooser screen is stored.
     */
    public  static Activity mActivity;
    /**
     * Stays null until the badge request returns code 0, and grid taps are ignored until then.
     */
    private List<Badge> badges;

    private GridViewChooseMedalAdapter adapter;
    private String title;

    private String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_choose_medal);
        mContext = getApplicationContext();
        mActivity = this;

        initData();
        initActionBar();
        initWidget();
        getBadges();

    }

    private void initData()
    {
        Intent intent = getIntent();
        userId = (Guid) intent.getSerializableExtra("UserId");
        taskLogId = (Guid) intent.getSerializableExtra("TaskLogId");
        title = intent.getStringExtra("Title");
        userName = intent.getStringExtra("UserName");
    }

    private void initWidget()
    {
        gv_medal = (GridView) findViewById(R.id.gv_medal);
        // The adapter is created empty here and attached to the grid only when badges arrive.
        adapter = new GridViewChooseMedalAdapter(mContext);
        gv_medal.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
                if (badges != null)
                {
                    // The same list feeds the adapter, so the tapped position indexes the badge
                    // shown at that cell.
                    Badge badge = badges.get(position);
                    startAwardBadgeDialog(badge, userId, taskLogId, title, userName);
                }

            }
        });
    }

    private void initActionBar()
    {
        final AbTitleBar mAbTitleBar = getTitleBar();
        mAbTitleBar.getTitleTextButton().setEllipsize(
                TextUtils.TruncateAt.END);
        mAbTitleBar.setTitleText(R.string.select_badge);
        mAbTitleBar.setLogo(R.drawable.menu_itask_back_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(
                R.drawable.actionbar_itask_backbg));

        mAbTitleBar.getLogoView().setOnClickListener(
                new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // The title bar logo acts as the back button and closes the chooser.
                        finish();
                    }
                });

    }

    private void getBadges()
    {
        // Asks for the badges scoped to the current user's id; the reply fills the grid.
        GetUserScopeBadges getUserScopedBadges = new GetUserScopeBadges(
                DirectoryConfiguration.getUserId(mContext));
        DirectoryApplication.getDirectoryEngineInstance().invokeAsync(
                getUserScopedBadges,
                4,
                true,
                new HttpEngineHandleStatusCallBack(this,
                        HttpEngineHandleStatusCallBack.RequestType.LoadingData, true)
                {

                    @Override
                    public void handleStatusSuccess(HttpInvokeItem item,
                            boolean isCache)
                    {
                        // The static reference is cleared in onDestroy or replaced by a newer
                        // screen, so a reply after this screen is gone is ignored.
                        if (ChooseMedalActivity.mActivity == ChooseMedalActivity.this)
                        {
                            LoadingView.dismiss();
                            GetUserScopeBadges result = (GetUserScopeBadges) item;
                            GetUserScopeBadges.UserScopeBadges output = result
                                    .getOutput();

                            // On code 0 the list is stored, handed to the adapter, and the adapter
                            // is attached; any other code shows a loading error toast and leaves
                            // the grid empty.
                            if (0 == output.code)
                            {
                                ChooseMedalActivity.this.badges = output.scopeBadges;
                                ChooseMedalActivity.this.adapter
                                        .setBadges(ChooseMedalActivity.this.badges);
                                ChooseMedalActivity.this.gv_medal
                                        .setAdapter(ChooseMedalActivity.this.adapter);

                            }
                            else
                            {
                                Toast.makeText(mContext,
                                        R.string.loadingdata_http_error,
                                        Toast.LENGTH_SHORT).show();
                            }
                       
                        }
                    }

                    @Override
                    public void handleStatusFailure(HttpInvokeItem item,
                            boolean isCache)
                    {
                        // Runs only while a chooser instance is stored in the static reference.
                        if (ChooseMedalActivity.mActivity != null)
                        {
                            // A failure reported for the cached read keeps the loading view shown
                            // and returns; a failure that is not from cache removes it.
                            if (isCache)
                            {
                                LoadingView.show(mActivity, mActivity);
                                return;
                            }
                            LoadingView.dismiss();
                        }
                    }
                });

    }

    private void startAwardBadgeDialog(Badge badge, Guid userId,
            Guid taskLogId, String title, String userName)
    {
        if (mActivity != null)
        {
            // The extra keys match those that AwardBadgeDialog.initData reads, and Badge is read
            // back there with getParcelableExtra.
            Intent intent = new Intent(mActivity,AwardBadgeDialog.class);
            intent.putExtra("UserId", userId);
            intent.putExtra("TaskLogId", taskLogId);
            intent.putExtra("Badge", badge);
            intent.putExtra("Title", title);
            intent.putExtra("UserName", userName);
            startActivity(intent);

        }
    }

    @Override
    protected void onDestroy()
    {
        gv_medal = null;
        mContext = null;
        // Clearing the static reference makes later replies fail the instance check in
        // handleStatusSuccess, and keeps AwardBadgeDialog from finishing a destroyed screen.
        mActivity=null;
        badges = null;
        userId= null;
        taskLogId = null;
        adapter = null;
        title = null;
        setAbContentView(R.layout.view_null);
        super.onDestroy();
    }

}
