package mimeno.wishingwell.ui;

import android.common.DensityUtils;
import android.common.Guid;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import mimeno.wishingwell.ui.adapter.ApproveAdapter;
import mimeno.wishingwell.ui.adapter.SectionController;
import mimeno.wishingwell.ui.utils.WWConstDef;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.PickFriendsActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;

import com.handmark.pulltorefresh.library.internal.Utils;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

/**
 * Sets an application's approvers in the order they approve: the approvers chosen so far, one row
 * each (dragged to change the order, removed with their button), then a row that adds one from
 * the directory. Done hands the approvers back in order under "users".
 */
public class WWAddApprovePersonActivity extends BaseActivity {

    private static final int REQUEST_CODE_PICK_APPROVER = 10010;

    /** The approvers, then the "add approver" row (a user without an id). */
    private ArrayList<DirectoryUser> users = new ArrayList<DirectoryUser>();
    private ApproveAdapter adapter;
    private SectionController sectionController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.ww_add_approve_person_activity);
        ArrayList<DirectoryUser> chosen = (ArrayList<DirectoryUser>) getIntent().getSerializableExtra(WWConstDef.HAS_SELECT_APPROVE_PEOPLE);
        if (chosen != null) {
            users.addAll(chosen);
        }
        users.add(new DirectoryUser());
        initActionBar();

        DragSortListView listView = (DragSortListView) findViewById(R.id.approve_people_list);
        adapter = new ApproveAdapter(this, users);
        listView.setDropListener(adapter);
        listView.setAdapter(adapter);
        sectionController = new SectionController(listView, adapter, this);
        adapter.setSectionController(sectionController);
        listView.setFloatViewManager(sectionController);
        listView.setOnTouchListener(sectionController);
    }

    private void initActionBar() {
        AbTitleBar titleBar = getTitleBar();
        titleBar.setTitleText(R.string.select_shenpi_people_title);
        titleBar.setLogo(R.drawable.menu_ww_back_selector);
        titleBar.setLogoLine(R.drawable.actionbar_line);
        titleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_setting_bg));
        TextView finishButton = new TextView(this);
        finishButton.setTextColor(getResources().getColor(R.color.new_apply_comfirm_color));
        finishButton.setGravity(Gravity.CENTER_VERTICAL);
        finishButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        finishButton.setPadding(0, 0, DensityUtils.dp2px(18), 0);
        finishButton.setText(R.string.select_shenpi_people_finished);
        titleBar.addRightView(finishButton);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.isFastDoubleClick()) {
                    Intent data = new Intent();
                    data.putExtra("users", getApprovers());
                    setResult(WWConstDef.RESULT_OK, data);
                    finish();
                }
            }
        });
    }

    private ArrayList<DirectoryUser> getApprovers() {
        ArrayList<DirectoryUser> approvers = new ArrayList<DirectoryUser>();
        for (DirectoryUser user : users) {
            if (!Guid.isNullOrEmpty(user.id)) {
                approvers.add(user);
            }
        }
        return approvers;
    }

    /**
     * Picks one more approver from the directory; the approvers already chosen are not offered.
     */
    public void switchToPickUserActivity() {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        ArrayList<Guid> chosenIds = new ArrayList<Guid>();
        for (DirectoryUser user : getApprovers()) {
            chosenIds.add(user.id);
        }
        Intent intent = new Intent(this, PickFriendsActivity.class);
        intent.putExtra("isSingleSelected", true);
        intent.putExtra("withoutUsers", chosenIds);
        intent.putExtra("AddLogo", R.drawable.menu_itask_back_selector);
        intent.putExtra("Merge", true);
        startActivityForResult(intent, REQUEST_CODE_PICK_APPROVER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PICK_APPROVER && resultCode == RESULT_OK && data != null) {
            DirectoryUser user = (DirectoryUser) data.getSerializableExtra("user");
            if (user != null && !Guid.isNullOrEmpty(user.id)) {
                // The new approver goes last, before the "add approver" row.
                users.add(users.size() - 1, user);
                adapter.setmDivPos(users.size() - 1);
                sectionController.setmDivPos(users.size() - 1);
                adapter.notifyDataSetChanged();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
