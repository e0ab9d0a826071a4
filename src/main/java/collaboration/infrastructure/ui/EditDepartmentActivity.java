/*
 * Runs a screen for editing a directory's department tree: it shows the current department's
 * sub-departments and users in a sectioned list, and opens other screens to rename, add, sort,
 * move or delete entries. Data loads as a chain: getOrganizationsAndUsersData fetches statistics,
 * then getOrganizationData fetches sub-departments, then getUserData fetches users, and
 * setAdapterData hands the three lists to the adapter. A breadcrumb of buttons records the path;
 * the NavigatorBtn tag of its last button is the current department, and most actions read it from
 * there. When a launched screen returns RESULT_OK, onActivityResult reloads that department so the
 * list matches the server.
 */
package collaboration.infrastructure.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.AddUserInOrganization;
import collaboration.infrastructure.directory.models.DirectoryOrganization;
import collaboration.infrastructure.directory.models.DirectoryOrganizationsStatistics;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.directory.models.ModifyDepartment;
import collaboration.infrastructure.entity.NavigatorBtn;
import collaboration.infrastructure.invokeitems.AddUserInOrganizationItem;
import collaboration.infrastructure.invokeitems.DeleteDepartmentItem;
import collaboration.infrastructure.invokeitems.GetOrganizationUsers;
import collaboration.infrastructure.invokeitems.GetSubOrganizations;
import collaboration.infrastructure.invokeitems.GetSubOrganizationsStatistics;
import collaboration.infrastructure.ui.adapter.EditDepartmentAdapter;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack.RequestType;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.ui.view.PinnedHeaderListSectionedBaseAdapter;
import collaboration.infrastructure.ui.view.PinnedHeaderPullToRefreshListView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.editswipe.util.Attributes;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;

import java.util.ArrayList;

/**
 * The current department lives in the tag of the last entry of navigatorButtons rather than in a
 * field of its own, so that list must never be empty while the screen is active. initView puts the
 * root entry in before any load or click can reach it.
 */
public class EditDepartmentActivity extends BaseActivity {
    /**
     * Set in onCreate. Every request method fetches it again from DirectoryApplication if it is
     * still null, and shows an error toast when it stays null.
     */
    private HttpEngine engine;
    private AbTitleBar abTitleBar;
    private LinearLayout linearLayout_navigation_bar;
    private HorizontalScrollView horizontalScrollViewNavigation;
    /**
     * navigationButtonOrganizationName, Id and ParentId hold the department picked by a row tap
     * until setNavigationButtons turns them into a breadcrumb tag. The breadcrumb click handler
     * also compares against the Id here to skip reloading the department already on screen.
     */
    private String navigationButtonOrganizationName;
    private Guid navigationButtonOrganizationId;
    private Guid navigationButtonOrganizationParentId;
    /**
     * Ordered breadcrumb path. Index 0 is the root, tagged with Guid.empty for both ids, and the
     * last index is the department currently shown.
     */
    private ArrayList<Button> navigatorButtons;

    /**
     * Id of the sub-department most recently tapped in the list. It is assigned just before the
     * reload that opens it.
     */
    private Guid itemOrganizationId;
    private String corporationInfoName;
    /**
     * These three lists are replaced whole by each response in the load chain, not merged. The
     * delete handler reads statistics and organizations at the same index, so it relies on the two
     * lists lining up row for row.
     */
    private ArrayList<DirectoryOrganizationsStatistics> arrayDirectoryOrganizationsStatisticses;
    private ArrayList<DirectoryOrganization> arrayDirectoryOrganizationsList;
    private ArrayList<DirectoryUser> arrayUsers;
    private PinnedHeaderPullToRefreshListView listViewDepartment;
    private EditDepartmentAdapter adapterEditDepartment;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult. The
     * values only need to differ from one another.
     */
    private int DRAG_SORT_ACTIVITY_INTENT = 700;
    private int ADD_MEMBER_ACTIVITY_INTENT = 800;
    private int ADD_DEPARTMENT_INTENT = 900;
    private int EDIT_DEPARTMENT_NAME_INTENT = 1000;
    /**
     * Position within section 0 of the last sub-department tapped. It is passed to the rename
     * screen and restored from navigatorPositions when the user jumps back through the breadcrumb.
     */
    private int sortOrganizationPosition;
    /**
     * Kept parallel to navigatorButtons. The root adds 0, each drill-down appends the tapped
     * position, and a breadcrumb click trims it to the same length as the shortened button list.
     */
    private ArrayList<Integer> navigatorPositions = new ArrayList<Integer>();
    private static final int DELETE_DEPARTMENT_INTENT = 500;
    private static final int MOVE_DEPARTMENT_INTENT = 400;
    private static final int MOVE_USER_INTENT = 600;
    private static final int EDIT_USER_CONTENT_INTENT = 1100;
    /**
     * Sent as the fromIntent extra to EditSelectDepartmentActivity, which marks whether a
     * department move, a department delete or a user move opened it.
     */
    private static final int FROM_DEPARTMENT_MOVE = 100;
    private static final int FROM_DEPARTMENT_DELETE = 200;
    private static final int FROM_USER_MOVE = 300;
    /**
     * One shared instance. The move handler overwrites its name, phone, address and email with the
     * chosen department's values before each launch.
     */
    private ModifyDepartment modifyDepartment = new ModifyDepartment();

    /**
     * The order matters. initActionbar sets abTitleBar, which setNavigationBar later uses for the
     * title, and initData creates navigatorButtons, which initView clears and fills with the root
     * entry. Only then can the first load run, for the root id Guid.empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_edit_department);
        // The listeners use mContext, and the adapter constructor casts it back to
        // EditDepartmentActivity, so it must be assigned before initView.
        mContext = this;
        corporationInfoName = DirectoryConfiguration.getCorporationInfoName(mContext);
        engine = DirectoryApplication.getDirectoryEngineInstance();
        initActionbar();
        initData();
        initView();
        // The first load passes invoke type 4, the same value the breadcrumb jump uses. Reloads
        // after edits pass 3.
        getOrganizationsAndUsersData(Guid.empty, 4);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Wires the list, the adapter's row-button callbacks, the root breadcrumb entry and the three
     * toolbar actions. Each toolbar action is bound to its radio button, icon and label so that a
     * tap on any of the three does the same thing.
     */
    @SuppressWarnings("unchecked")
    private void initView() {
        // 初始化标题
        horizontalScrollViewNavigation = (HorizontalScrollView) findViewById(R.id.navigation_scroll_view);
        linearLayout_navigation_bar = (LinearLayout) findViewById(R.id.linearLayout_navigation_bar);

        // 初始化数据显示
        listViewDepartment = (PinnedHeaderPullToRefreshListView) findViewById(R.id.listView_departmentName);
        // The adapter swipes one row open at a time (Mode.Single). Pull-to-refresh is disabled, so
        // the list reloads only through the calls in this class.
        adapterEditDepartment = new EditDepartmentAdapter((EditDepartmentActivity) mContext);
        adapterEditDepartment.notifyDataSetChanged();
        adapterEditDepartment.setMode(Attributes.Mode.Single);
        listViewDepartment.setMode(Mode.DISABLED);

        listViewDepartment.setAdapter(adapterEditDepartment);
        listViewDepartment.setOnItemClickListener(new OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView list = (ListView) parent;
                // Removes the header rows from the index so it matches the adapter's own
                // numbering. For example, with one header view, a tap at position 3 becomes
                // realPosition 2.
                int realPosition = position - list.getHeaderViewsCount();// 获得不含头部的真实位置

                final PinnedHeaderListSectionedBaseAdapter adapter;
                // The ListView wraps the adapter in a HeaderViewListAdapter when it has headers or
                // footers. The real sectioned adapter is unwrapped so section lookups use its own
                // positions.
                if (parent.getAdapter().getClass().equals(HeaderViewListAdapter.class)) {
                    HeaderViewListAdapter wrapper = (HeaderViewListAdapter) parent.getAdapter();
                    adapter = (PinnedHeaderListSectionedBaseAdapter) wrapper.getWrappedAdapter();
                } else {
                    adapter = (PinnedHeaderListSectionedBaseAdapter) parent.getAdapter();
                }

                int section = adapter.getSectionForPosition(realPosition);
                final int positionInSection = adapter.getPositionInSectionForPosition(realPosition);

                // A position-in-section of -1 is ignored, so only taps that map to an item inside
                // a section go on.
                if (positionInSection != -1) {
                    // Only section 0, the sub-departments, responds to a tap by drilling down.
                    // Rows in any other section do nothing here.
                    switch (section) {
                        case 0:
                            if (arrayDirectoryOrganizationsList.size() != 0) {
                                navigationButtonOrganizationId = arrayDirectoryOrganizationsList.get(positionInSection).id;
                                navigationButtonOrganizationName = arrayDirectoryOrganizationsList.get(positionInSection).name;
                                // The parentId comes from the first row, not the tapped one. All
                                // rows come from one GetSubOrganizations call made for the current
                                // department.
                                navigationButtonOrganizationParentId = arrayDirectoryOrganizationsList.get(0).parentId;
                                sortOrganizationPosition = positionInSection;
                                // The breadcrumb entry is pushed before the reload, so that when
                                // setAdapterData runs, the last button already names the
                                // department being opened.
                                setNavigationButtons();
                                scrollHeaderBar();
                                itemOrganizationId = arrayDirectoryOrganizationsList.get(positionInSection).id;
                                getOrganizationsAndUsersData(itemOrganizationId, 3);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        // The choice depends on the statistics row at the same index. Zero users with
        // sub-departments asks for confirmation, then deletes. Zero users and zero sub-departments
        // deletes at once. Any users leads to EditSelectDepartmentActivity to choose where they
        // go. For example, userCount 0 and subOrganizationCount 2 takes the first branch.
        adapterEditDepartment.setButtonDeleteDepartmentClickListener(new EditDepartmentAdapter.ButtonDeleteDepartmentClickListener() {
            @Override
            public void didButtonDeleteDepartmentClicked(View v, final int position) {
                int userCount = arrayDirectoryOrganizationsStatisticses.get(position).userCount;
                int subOrganizationCount = arrayDirectoryOrganizationsStatisticses.get(position).subOrganizationCount;
                if (userCount == 0 && subOrganizationCount != 0) {
                    // 该部门下没有人
                    DialogUtility.showAlertDialog(mContext, getString(R.string.dialog_title),
                            getString(R.string.delete_department_and_sub_department), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Guid.empty is sent as the new organization id when there are
                                    // no users to move.
                                    updateDeleteDepartment(arrayDirectoryOrganizationsList.get(position).id, Guid.empty);
                                }
                            });
                } else if (userCount == 0 && subOrganizationCount == 0) {
                    updateDeleteDepartment(arrayDirectoryOrganizationsList.get(position).id, Guid.empty);
                } else {
                    DialogUtility.showAlertDialog(mContext, getString(R.string.dialog_title), getString(R.string.have_users_delete),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(mContext, EditSelectDepartmentActivity.class);
                                    // 组织名字
                                    ArrayList<NavigatorBtn> navigatorBtns = new ArrayList<NavigatorBtn>();
                                    // The breadcrumb tags are sent as parcelable NavigatorBtn
                                    // objects, so the selection screen can show the same path.
                                    for (Button navigatorButton : navigatorButtons) {
                                        navigatorBtns.add((NavigatorBtn) navigatorButton.getTag());
                                    }
                                    intent.putParcelableArrayListExtra("navigatorButtons", navigatorBtns);
                                    intent.putExtra("fromIntent", FROM_DEPARTMENT_DELETE);
                                    // 组织Id
                                    intent.putExtra("departmentId", arrayDirectoryOrganizationsList.get(position).id.toString());
                                    // Both branches send the current department's id, taken from
                                    // the last breadcrumb tag, as ParentId. At the root level that
                                    // is the string form of Guid.empty.
                                    if (navigatorButtons.size() > 1) {
                                        intent.putExtra("ParentId", ((NavigatorBtn) navigatorButtons.get(navigatorButtons.size() - 1).getTag()).btnOrganizationId
                                                .toString());
                                    } else {
                                        intent.putExtra("ParentId", ((NavigatorBtn) navigatorButtons.get(navigatorButtons.size() - 1).getTag()).btnOrganizationId
                                                .toString());
                                    }
                                    // A RESULT_OK from this screen comes back under
                                    // DELETE_DEPARTMENT_INTENT and reloads the current department.
                                    startActivityForResult(intent, DELETE_DEPARTMENT_INTENT);
                                }
                            });
                }
            }
        });
        adapterEditDepartment.setButtonMoveDepartmentClickListener(new EditDepartmentAdapter.ButtonMoveDepartmentClickListener() {
            @Override
            public void didMoveDepartmentClicked(View v, final int position) {
                // Fills the shared modifyDepartment with the chosen row's details, so the
                // selection screen has the department's fields alongside its id.
                modifyDepartment.name = arrayDirectoryOrganizationsList.get(position).name;
                modifyDepartment.fixedPhone = arrayDirectoryOrganizationsList.get(position).fixedPhone;
                modifyDepartment.address = arrayDirectoryOrganizationsList.get(position).address;
                modifyDepartment.email = arrayDirectoryOrganizationsList.get(position).email;

                Intent intent = new Intent(mContext, EditSelectDepartmentActivity.class);
                // 组织名字 navigatorButtons
                ArrayList<NavigatorBtn> navigatorBtns = new ArrayList<NavigatorBtn>();
                for (Button navigatorButton : navigatorButtons) {
                    navigatorBtns.add((NavigatorBtn) navigatorButton.getTag());
                }
                intent.putParcelableArrayListExtra("navigatorButtons", navigatorBtns);
                intent.putExtra("modifyDepartment", modifyDepartment);
                intent.putExtra("fromIntent", FROM_DEPARTMENT_MOVE);
                // 组织Id
                intent.putExtra("departmentId", arrayDirectoryOrganizationsList.get(position).id.toString());
                if (navigatorButtons.size() > 1) {
                    intent.putExtra("ParentId", ((NavigatorBtn) navigatorButtons.get(navigatorButtons.size() - 1).getTag()).btnOrganizationId
                            .toString());
                } else {
                    intent.putExtra("ParentId", ((NavigatorBtn) navigatorButtons.get(navigatorButtons.size() - 1).getTag()).btnOrganizationId
                            .toString());
                }
                startActivityForResult(intent, MOVE_DEPARTMENT_INTENT);
            }
        });
        adapterEditDepartment.setButtonMoveUserClickListener(new EditDepartmentAdapter.ButtonMoveUserClickListener() {
            @Override
            public void didMoveUserClicked(View v, int position) {
                Intent intent = new Intent(mContext, EditSelectDepartmentActivity.class);
                intent.putExtra("userId", arrayUsers.get(position).id.toString());
                // 组织名字
                ArrayList<NavigatorBtn> navigatorBtns = new ArrayList<NavigatorBtn>();
                for (Button navigatorButton : navigatorButtons) {
                    navigatorBtns.add((NavigatorBtn) navigatorButton.getTag());
                }
                // With no statistics rows, the current department has no sub-departments listed.
                // In that case its own breadcrumb entry is dropped and its parent becomes
                // ParentId. For example, path [root, A, B] sends [root, A] and B's parent id,
                // while a non-empty list sends the full path with B's own id.
                if (arrayDirectoryOrganizationsStatisticses.size() == 0) {
                    navigatorBtns.remove(navigatorBtns.size() - 1);
                    intent.putExtra("ParentId", ((NavigatorBtn) navigatorButtons.get(navigatorButtons.size() - 1).getTag()).btnOrganizationParentId
                            .toString());
                    intent.putParcelableArrayListExtra("navigatorButtons", navigatorBtns);
                } else {
                    intent.putExtra("ParentId", ((NavigatorBtn) navigatorButtons.get(navigatorButtons.size() - 1).getTag()).btnOrganizationId
                            .toString());
                    intent.putParcelableArrayListExtra("navigatorButtons", navigatorBtns);
                }
                intent.putExtra("fromIntent", FROM_USER_MOVE);
                startActivityForResult(intent, MOVE_USER_INTENT);
            }
        });
        adapterEditDepartment.setButtonEditUserDetailClickListener(new EditDepartmentAdapter.ButtonEditUserDetailClickListener() {
            @Override
            public void didButtonEditUserDetailClickListener(int position) {
                Intent intent = new Intent(mContext, UserDetailEditActivity.class);
                // The Guid itself is passed as the UserId extra, not its string form as the other
                // screens get.
                intent.putExtra("UserId", arrayUsers.get(position).id);
                startActivityForResult(intent, EDIT_USER_CONTENT_INTENT);
            }
        });

        // 添加根目录
        linearLayout_navigation_bar.removeAllViews();
        navigatorButtons.clear();
        final Button button = new Button(mContext);
        LinearLayout.LayoutParams layoutParamsButton = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParamsButton.gravity = Gravity.CENTER_VERTICAL;
        button.setBackgroundColor(getResources().getColor(R.color.white));
        button.setText(corporationInfoName);
        button.setTextSize(16);
        button.setTag(new NavigatorBtn(Guid.empty, Guid.empty, corporationInfoName));
        button.setTextColor(getResources().getColor(R.color.black));
        button.setLayoutParams(layoutParamsButton);
        navigatorButtons.add(button);
        navigatorPositions.add(0);
        linearLayout_navigation_bar.addView(button);

        findViewById(R.id.radioButton_edit_name).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editName();
            }
        });
        findViewById(R.id.imageView_edit_name).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editName();
            }
        });
        findViewById(R.id.textView_edit_name).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editName();
            }
        });
        findViewById(R.id.radioButton_add_department).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addSubDepartment();
            }
        });
        findViewById(R.id.imageView_add_sub_department).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addSubDepartment();
            }
        });
        findViewById(R.id.textView_sub_adddepartment).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addSubDepartment();
            }
        });

        findViewById(R.id.radioButton_add_member).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addMember();
            }
        });
        findViewById(R.id.imageView_add_user).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addMember();
            }
        });
        findViewById(R.id.textView_add_user).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addMember();
            }
        });

        findViewById(R.id.radioButton_sort).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sort();
            }
        });
        findViewById(R.id.imageView_sort).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sort();
            }
        });
        findViewById(R.id.textView_sort).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sort();
            }
        });
    }

    /**
     * Opens sorting only when there is more than one sub-department or more than one user.
     * setAdapterData uses the same test to choose the enabled or disabled sort icon.
     */
    private void sort() {
        if (arrayDirectoryOrganizationsList.size() > 1 || arrayUsers.size() > 1) {
            Intent intent = new Intent(mContext, EditDepartmentSortActivity.class);
            intent.putExtra("organizationId", ((NavigatorBtn) navigatorButtons.get(navigatorButtons.size() - 1).getTag()).btnOrganizationId.toString());
            startActivityForResult(intent, DRAG_SORT_ACTIVITY_INTENT);
        }
    }

    /**
     * The ids of users already in the department are sent as selectedUsers. The picked users come
     * back in onActivityResult under ADD_MEMBER_ACTIVITY_INTENT.
     */
    private void addMember() {
        Intent intent = new Intent(mContext, PickFriendsActivity.class);
        ArrayList<Guid> alreadyHadUsers = new ArrayList<Guid>();
        for (DirectoryUser user : arrayUsers) {
            alreadyHadUsers.add(user.id);
        }
        intent.putExtra("AddLogo", R.drawable.btn_qr_scan_back_arrow_nomal);
        intent.putExtra("selectedUsers", alreadyHadUsers);
        intent.putExtra("justAddEnable", true);
        intent.putExtra("noCommon", true);
        startActivityForResult(intent, ADD_MEMBER_ACTIVITY_INTENT);
    }

    private void addSubDepartment() {
        Intent intent = new Intent(mContext, EditAddDepartmentActivity.class);
        // Sends the number of sub-departments now listed as organizationPosition, for example 3
        // when three are shown.
        intent.putExtra("organizationPosition", arrayDirectoryOrganizationsList.size());
        intent.putExtra("organizationParentId",
                ((NavigatorBtn) navigatorButtons.get(navigatorButtons.size() - 1).getTag()).btnOrganizationId.toString());
        startActivityForResult(intent, ADD_DEPARTMENT_INTENT);
    }

    /**
     * The root tag is built from the Guid.empty instance itself, so this test blocks renaming at
     * the root level. setAdapterData shows the disabled rename icon in the same case.
     */
    private void editName() {
        if (((NavigatorBtn) navigatorButtons.get(navigatorButtons.size() - 1).getTag()).btnOrganizationId != Guid.empty) {
        	Intent intent = new Intent(mContext, EditNameDepartmentActivity.class);
            intent.putExtra("organizationName", ((NavigatorBtn) navigatorButtons.get(navigatorButtons.size() - 1).getTag()).btnOrganizationName);
            intent.putExtra("sortOrganizationPosition", sortOrganizationPosition);
            intent.putExtra("organizationId",
                    ((NavigatorBtn) navigatorButtons.get(navigatorButtons.size() - 1).getTag()).btnOrganizationId.toString());
            intent.putExtra("organizationParentId",
                    ((NavigatorBtn) navigatorButtons.get(navigatorButtons.size() - 1).getTag()).btnOrganizationParentId.toString());
            startActivityForResult(intent, EDIT_DEPARTMENT_NAME_INTENT);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The current department is read before branching because every branch uses it. The
        // breadcrumb always holds at least the root, so get(size - 1) has an element.
        NavigatorBtn navigatorBtnTag = (NavigatorBtn) navigatorButtons.get(navigatorButtons.size() - 1).getTag();
        //添加用户
        if (requestCode == ADD_MEMBER_ACTIVITY_INTENT && resultCode == RESULT_OK) {
            ArrayList<AddUserInOrganization> addUserInOrganizations = new ArrayList<AddUserInOrganization>();
            // The picker returns the chosen users as a serializable ArrayList of DirectoryUser
            // under the "users" key.
            ArrayList<DirectoryUser> addUsers = (ArrayList<DirectoryUser>) data.getSerializableExtra("users");
            // Order numbers continue after the existing users. With 4 users already present and 2
            // picked, the new ones get orderInOrganization 5 and 6.
            int index = arrayUsers.size();
            for (DirectoryUser user : addUsers) {
                AddUserInOrganization addUserInOrganization = new AddUserInOrganization();
                addUserInOrganization.id = user.id;
                index = index + 1;
                addUserInOrganization.orderInOrganization = index;
                addUserInOrganizations.add(addUserInOrganization);
            }
            addUser(navigatorBtnTag.btnOrganizationId, addUserInOrganizations);
        } 
        //添加子部门
        else if (requestCode == ADD_DEPARTMENT_INTENT && resultCode == RESULT_OK) {
            getOrganizationsAndUsersData(navigatorBtnTag.btnOrganizationId, 3);
        } 
        //修改部门名称
        else if (requestCode == EDIT_DEPARTMENT_NAME_INTENT && resultCode == RESULT_OK) {
            // Updates the name in the current tag in place, then resets the title bar in the same
            // way as initActionbar, including the back handler.
            String newOrganizationName = data.getStringExtra("newName");
            navigatorBtnTag.btnOrganizationName = newOrganizationName;
            abTitleBar = getTitleBar();
            abTitleBar.setLogo(R.drawable.edit_department_back);
            abTitleBar.setBackgroundColor(Color.WHITE);
            abTitleBar.setTitleText(corporationInfoName);
            abTitleBar.getLogoView().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
            // Builds a replacement tag that copies the current ids and carries the new name.
            NavigatorBtn navigatorBtn = new NavigatorBtn();
            navigatorBtn.btnOrganizationId = ((NavigatorBtn) navigatorButtons.get(navigatorButtons.size() - 1).getTag()).btnOrganizationId;
            navigatorBtn.btnOrganizationParentId = ((NavigatorBtn) navigatorButtons.get(navigatorButtons.size() - 1).getTag()).btnOrganizationParentId;
            navigatorBtn.btnOrganizationName = newOrganizationName;
            final Button button = new Button(mContext);
            // When navigationButtonOrganizationName is empty, no sub-department has been entered
            // yet, and the breadcrumb is left as it is. Otherwise the last button is swapped for
            // one with the new name, and the bar is redrawn and scrolled.
            if (TextUtils.isEmpty(navigationButtonOrganizationName)) {
                button.setText(corporationInfoName);
            } else {
                button.setText(newOrganizationName);
                button.setBackgroundColor(Color.WHITE);
                button.setTag(navigatorBtn);
                navigatorButtons.remove(navigatorButtons.size() - 1);
                navigatorButtons.add(button);
                setNavigationBar();
                scrollHeaderBar();
            }
            getOrganizationsAndUsersData(navigatorBtnTag.btnOrganizationId, 3);

        }
        //排序Activity dragSort
        else if (requestCode == DRAG_SORT_ACTIVITY_INTENT && resultCode == RESULT_OK) {
                // This and the later branches simply reload the current department, with invoke
                // type 3, after the launched screen returns RESULT_OK. Other result codes are
                // ignored.
                getOrganizationsAndUsersData(navigatorBtnTag.btnOrganizationId, 3);
        } 
        //删除部门带用户
        else if (requestCode == DELETE_DEPARTMENT_INTENT && resultCode == RESULT_OK) {
            getOrganizationsAndUsersData(navigatorBtnTag.btnOrganizationId, 3);
        } 
        //移动部门
        else if (requestCode == MOVE_DEPARTMENT_INTENT && resultCode == RESULT_OK) {
            getOrganizationsAndUsersData(navigatorBtnTag.btnOrganizationId, 3);
        } 
        //移动用户
        else if (requestCode == MOVE_USER_INTENT && resultCode == RESULT_OK) {
            getOrganizationsAndUsersData(navigatorBtnTag.btnOrganizationId, 3);
        } 
        //编辑用户详情
        else if (requestCode == EDIT_USER_CONTENT_INTENT && resultCode == RESULT_OK) {
            getOrganizationsAndUsersData(navigatorBtnTag.btnOrganizationId, 3);
        }
    }

    /**
     * Sends the delete request, with newOrganizationId as the department that receives the users.
     * Result code 0 reloads the current department and shows a success toast. Codes -1 and -2 show
     * specific messages, and any other code shows nothing. The loading view is dismissed on both
     * success and failure.
     */
    private void updateDeleteDepartment(Guid organizationId, Guid newOrganizationId) {
        DeleteDepartmentItem deleteDepartmentItem = new DeleteDepartmentItem(organizationId, newOrganizationId);
        if (engine == null)
            engine = DirectoryApplication.getDirectoryEngineInstance();
        if (engine != null) {
            engine.invokeAsync(deleteDepartmentItem, 3, true,
                    new HttpEngineCallback() {
                        @Override
                        public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                            DeleteDepartmentItem.Result output = ((DeleteDepartmentItem) item).getOutput();
                            LoadingView.dismiss();
                            // The reload for code 0 shows the loading view again and dismisses it
                            // itself at the end of the chain.
                            if (output.code == 0) {
                                getOrganizationsAndUsersData(((NavigatorBtn) navigatorButtons.get(navigatorButtons.size() - 1).getTag()).btnOrganizationId,
                                        3);
                                Toast.makeText(mContext, mContext.getResources().getString(R.string.delete_success), Toast.LENGTH_LONG).show();
                            } else if (output.code == -1) {
                                Toast.makeText(mContext, getString(R.string.organization_no_exist), Toast.LENGTH_SHORT).show();
                            } else if (output.code == -2) {
                                Toast.makeText(mContext, getString(R.string.end_department_no_exist), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void handleFailure(HttpInvokeItem item, boolean isCache) {

                            LoadingView.dismiss();
                        }
                    });
        } else {
            LoadingView.dismiss();
            showToast(R.string.operation_http_error);
        }
    }

    /**
     * Posts the users with their order numbers to the given department. Code 0 reloads the current
     * department and shows a toast, while -1 and -2 show their own messages. Unlike
     * updateDeleteDepartment, the success path here does not call LoadingView.dismiss; only the
     * failure and no-engine paths do.
     */
    private void addUser(final Guid organizationId, ArrayList<AddUserInOrganization> addUserInOrganizations) {
        AddUserInOrganizationItem addUserInOrganizationItem = new AddUserInOrganizationItem(organizationId, addUserInOrganizations);
        if (engine == null)
            engine = DirectoryApplication.getDirectoryEngineInstance();
        if (engine != null) {
            engine.invokeAsync(addUserInOrganizationItem, 3, true,
                    new HttpEngineCallback() {
                        @Override
                        public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                            AddUserInOrganizationItem.Result output = ((AddUserInOrganizationItem) item).getOutput();
                            if (output.code == 0) {
                                getOrganizationsAndUsersData(((NavigatorBtn) navigatorButtons.get(navigatorButtons.size() - 1).getTag()).btnOrganizationId,
                                        3);
                                Toast.makeText(EditDepartmentActivity.this, R.string.loading_view_add_user_finish, Toast.LENGTH_SHORT).show();
                            } else if (output.code == -1) {
                                Toast.makeText(EditDepartmentActivity.this, getString(R.string.loading_view_add_user_one), Toast.LENGTH_LONG).show();
                            } else if (output.code == -2) {
                                Toast.makeText(EditDepartmentActivity.this, getString(R.string.loading_view_add_user_organization_no_exist), Toast.LENGTH_LONG)
                                        .show();
                            }
                        }

                        @Override
                        public void handleFailure(HttpInvokeItem item, boolean isCache) {
                            LoadingView.dismiss();
                        }
                    });
        } else {
            LoadingView.dismiss();
            showToast(R.string.operation_http_error);
        }
    }

    /**
     * The back logo finishes with RESULT_OK and an empty intent, so the calling screen sees
     * success whether or not anything changed.
     */
    private void initActionbar() {
        abTitleBar = getTitleBar();
        abTitleBar.setLogo(R.drawable.edit_department_back);
        abTitleBar.setBackgroundColor(Color.WHITE);
        abTitleBar.setTitleText(corporationInfoName);
        abTitleBar.getLogoView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Must run before initView, which calls clear() on navigatorButtons and would fail on a null
     * list.
     */
    private void initData() {
        arrayDirectoryOrganizationsStatisticses = new ArrayList<DirectoryOrganizationsStatistics>();
        arrayDirectoryOrganizationsList = new ArrayList<DirectoryOrganization>();
        arrayUsers = new ArrayList<DirectoryUser>();
        navigatorButtons = new ArrayList<Button>();
    }

    /**
     * measure(0, 0) measures the bar with unspecified size, which gives its full natural width.
     * The offset is that width minus the screen width; for example, 1400 minus 1080 scrolls 320 px
     * so the newest entry is visible. A bar narrower than the screen gives an offset of 0 or less
     * and no scroll. The scroll is posted with a 300 ms delay.
     */
    private void scrollHeaderBar() {
        linearLayout_navigation_bar.measure(0, 0);
        final int offset = linearLayout_navigation_bar.getMeasuredWidth() - DensityUtils.getScreenWidth(mContext);
        if (offset > 0) {
            linearLayout_navigation_bar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    horizontalScrollViewNavigation.smoothScrollTo(offset, 0);
                }
            }, 300);
        }
    }

    /**
     * Appends a breadcrumb entry for the department chosen in the row tap, and appends its
     * position to navigatorPositions so the two lists stay parallel. With an empty name, the new
     * button is never added and the breadcrumb stays unchanged.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setNavigationButtons() {
        Button navigatorBtn = new Button(mContext);
        if (TextUtils.isEmpty(navigationButtonOrganizationName)) {
            navigatorBtn.setText(corporationInfoName);
        } else {
            navigatorBtn.setText(navigationButtonOrganizationName);
            navigatorBtn.setBackgroundColor(Color.WHITE);
            navigatorBtn.setTag(new NavigatorBtn(navigationButtonOrganizationParentId, navigationButtonOrganizationId, navigationButtonOrganizationName));
            navigatorButtons.add(navigatorBtn);
            navigatorPositions.add(sortOrganizationPosition);
            setNavigationBar();
            scrollHeaderBar();
        }
    }

    /**
     * Redraws the bar from navigatorButtons. The last button is drawn in black and sets the title
     * bar text; earlier ones use the select color. The flag places an arrow icon before every
     * button except the first.
     */
    @SuppressWarnings("deprecation")
    private void setNavigationBar() {
        linearLayout_navigation_bar.removeAllViews();
        boolean flag = false;
        for (int i = 0; i < navigatorButtons.size(); i++) {
            Button button = navigatorButtons.get(i);
            if (i == (navigatorButtons.size() - 1)) {
                button.setTextColor(getResources().getColor(R.color.black));
                abTitleBar.setTitleText(((NavigatorBtn) button.getTag()).btnOrganizationName);
            } else {
                button.setTextColor(getResources().getColor(R.color.navigator_bar_text_color_select));
            }

            if (flag) {
                ImageView imageView = new ImageView(mContext);
                imageView.setImageResource(R.drawable.icon_edit_department_to_right);
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                linearParams.gravity = Gravity.CENTER_VERTICAL;
                linearParams.leftMargin = 3;
                imageView.setLayoutParams(linearParams);
                linearLayout_navigation_bar.addView(imageView);
            } else {
                flag = true;
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            button.setLayoutParams(layoutParams);
            button.setTextSize(16);
            button.setBackgroundColor(getResources().getColor(R.color.white));
            // Each button gets a click handler that turns the breadcrumb back into the path up to
            // the tapped entry.
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    linearLayout_navigation_bar.removeAllViews();
                    NavigatorBtn navigatorBtn = (NavigatorBtn) v.getTag();
                    abTitleBar.setTitleText(navigatorBtn.btnOrganizationName);
                    // Copies buttons up to and including the one whose tag equals the tapped tag,
                    // then trims navigatorPositions to match. For example, [root, A, B, C] with
                    // positions [0, p1, p2, p3], tapping A, gives [root, A], [0, p1] and
                    // sortOrganizationPosition p1.
                    ArrayList<Button> list = new ArrayList<Button>();
                    for (Button button : navigatorButtons) {
                        list.add(button);
                        if (button.getTag().equals(v.getTag())) {
                            break;
                        }
                    }
                    navigatorButtons = list;
                    while (navigatorPositions.size() > list.size()) {
                        navigatorPositions.remove(navigatorPositions.size() - 1);
                    }
                    sortOrganizationPosition = navigatorPositions.get(navigatorPositions.size() - 1);

                    // No reload happens when the tapped entry is the department already loaded.
                    // Otherwise the name and id fields follow the tapped entry, and it loads with
                    // invoke type 4. navigationButtonOrganizationParentId is not changed here.
                    if (!navigatorBtn.btnOrganizationId.equals(navigationButtonOrganizationId)) {
                        navigationButtonOrganizationName = navigatorBtn.btnOrganizationName;
                        navigationButtonOrganizationId = navigatorBtn.btnOrganizationId;
                        getOrganizationsAndUsersData(navigationButtonOrganizationId, 4);
                    }

                    // Redraws the shortened bar in place. The kept buttons still carry the click
                    // handlers attached earlier, so they are not rebound.
                    for (int i = 0; i < navigatorButtons.size(); i++) {
                        Button button = navigatorButtons.get(i);
                        if (i == (navigatorButtons.size() - 1)) {
                            button.setTextColor(getResources().getColor(R.color.black));
                        } else {
                            button.setTextColor(getResources().getColor(R.color.navigator_bar_text_color_select));
                        }

                        // Arrow icons go before every button except index 0, as in the outer loop.
                        if (i != 0 ? true : false) {
                            ImageView imageView = new ImageView(mContext);
                            imageView.setImageResource(R.drawable.icon_edit_department_to_right);
                            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            linearParams.gravity = Gravity.CENTER_VERTICAL;
                            linearParams.leftMargin = 3;
                            imageView.setLayoutParams(linearParams);
                            linearLayout_navigation_bar.addView(imageView);
                        }
                        linearLayout_navigation_bar.addView(button);
                    }
                }
            });
            linearLayout_navigation_bar.addView(button);
        }
    }

    /**
     * Starts the load chain and shows the loading view. The statistics are stored first, then the
     * same id and invokeType pass on to getOrganizationData. A failure at this step dismisses the
     * loading view. With no engine, it shows a toast and dismisses at once.
     */
    private void getOrganizationsAndUsersData(final Guid organizationId, final int invokeType) {
        LoadingView.show(this, this, R.string.loading_view_get_data);
        if (engine == null)
            engine = DirectoryApplication.getDirectoryEngineInstance();
        if (engine != null) {
            engine.invokeAsync(new GetSubOrganizationsStatistics(organizationId), invokeType, true, new HttpEngineHandleStatusCallBack(
                    CollaborationHeart.getAppContext(), RequestType.LoadingData, true) {
                public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                    arrayDirectoryOrganizationsStatisticses = ((GetSubOrganizationsStatistics) item).getOutput();
                    getOrganizationData(organizationId, invokeType);
                }

                public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                    LoadingView.dismiss();
                }
            });
        } else {
            showToast(R.string.loadingdata_http_error);
            LoadingView.dismiss();
        }
    }

    /**
     * Second step: stores the sub-departments and passes on to getUserData. A failure dismisses
     * the loading view unless it was reported for a cached response.
     */
    private void getOrganizationData(final Guid id, final int invokeType) {
        if (engine == null)
            engine = DirectoryApplication.getDirectoryEngineInstance();
        if (engine != null) {
            engine.invokeAsync(new GetSubOrganizations(id), invokeType, true, new HttpEngineCallback() {
                public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                    arrayDirectoryOrganizationsList = ((GetSubOrganizations) item).getOutput();
                    getUserData(id, invokeType);
                }

                public void handleFailure(HttpInvokeItem item, boolean isCache) {
                    if (!isCache) {
                        LoadingView.dismiss();
                    }
                }
            });
        } else {
            showToast(R.string.loadingdata_http_error);
            LoadingView.dismiss();
        }
    }

    /**
     * Last step: stores the users, dismisses the loading view and fills the adapter. A failure
     * dismisses the loading view unless it came from the cache. With no engine, it dismisses
     * without a toast.
     */
    private void getUserData(Guid id, int invokeType) {
        if (engine == null)
            engine = DirectoryApplication.getDirectoryEngineInstance();
        if (engine != null) {
            engine.invokeAsync(new GetOrganizationUsers(id), invokeType, true, new HttpEngineHandleStatusCallBack(CollaborationHeart.getAppContext(),
                    RequestType.LoadingData, true) {
                public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                    arrayUsers = ((GetOrganizationUsers) item).getOutput();
                    LoadingView.dismiss();
                    setAdapterData();
                }

                public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                    if (!isCache) {
                        LoadingView.dismiss();
                    }
                }
            });
        } else {
            LoadingView.dismiss();
        }
    }

    /**
     * Brings the toolbar icons in line with what editName and sort allow for the current
     * department, then gives the adapter all three lists together.
     */
    private void setAdapterData() {
        ((ImageView) findViewById(R.id.imageView_edit_name)).setImageResource(R.drawable.icon_department_edit_name);
        // The rename icon is first reset to enabled, then switched to disabled at the root. This
        // way the icon follows each navigation, including a return to the root.
        if (((NavigatorBtn) navigatorButtons.get(navigatorButtons.size() - 1).getTag()).btnOrganizationId == Guid.empty) {
            ((ImageView) findViewById(R.id.imageView_edit_name)).setImageResource(R.drawable.icon_department_edit_name_forbid);
        }

        // The same more-than-one test used by sort() decides whether the sort icon looks enabled.
        if (arrayDirectoryOrganizationsList.size() > 1 || arrayUsers.size() > 1) {
            ((ImageView) findViewById(R.id.imageView_sort)).setImageResource(R.drawable.icon_department_sort);
        } else {
            ((ImageView) findViewById(R.id.imageView_sort)).setImageResource(R.drawable.icon_department_sort_forbid);
        }

        adapterEditDepartment.setOrganizationData(arrayDirectoryOrganizationsStatisticses, arrayDirectoryOrganizationsList, arrayUsers);
    }
}
