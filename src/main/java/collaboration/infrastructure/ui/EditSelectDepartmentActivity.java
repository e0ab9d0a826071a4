/*
 * Lets the user pick a target department by drilling down a department tree, then runs one server
 * operation on that target. The operation is chosen by the "fromIntent" extra: delete a department
 * and hand over to the target, move a department under the target, or move a user into it.
 * getOrganizationsData loads one level into the list. A tap on a row's arrow pushes a breadcrumb
 * button and loads that row's children, and a tap on a breadcrumb cuts the bar back to that level
 * and reloads it. The title bar's confirm text uses the checked row if there is one, otherwise the
 * level shown by the last breadcrumb. Each operation reports success through RESULT_OK and
 * finishes the activity.
 */
package collaboration.infrastructure.ui;

import android.app.Activity;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryOrganization;
import collaboration.infrastructure.directory.models.DirectoryOrganizationsStatistics;
import collaboration.infrastructure.directory.models.ModifyDepartment;
import collaboration.infrastructure.directory.models.MoveUser;
import collaboration.infrastructure.entity.NavigatorBtn;
import collaboration.infrastructure.invokeitems.DeleteDepartmentItem;
import collaboration.infrastructure.invokeitems.GetSubOrganizations;
import collaboration.infrastructure.invokeitems.GetSubOrganizationsStatistics;
import collaboration.infrastructure.invokeitems.ModifyDepartmentContentItem;
import collaboration.infrastructure.invokeitems.MoveUserItem;
import collaboration.infrastructure.ui.adapter.SelectDepartmentAdapter;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields below are shared between the list callbacks, the breadcrumb listeners and the request
 * callbacks. Every callback runs against the level most recently loaded.
 */
public class EditSelectDepartmentActivity extends BaseActivity {

    private HttpEngine engine;
    private ArrayList<DirectoryOrganization> arrayDirectoryOrganizationsList;// 子部门集合
    /**
     * Filled by the first of the two chained requests. Rows are matched by position against
     * arrayDirectoryOrganizationsList, so a row index means the same department in both lists.
     */
    private ArrayList<DirectoryOrganizationsStatistics> arrayDirectoryOrganizationsStatisticses;
    /**
     * Breadcrumb entries handed in by the caller. Without the extra it stays empty and the bar
     * starts with no buttons.
     */
    private ArrayList<NavigatorBtn> navigatorBtns = new ArrayList<NavigatorBtn>();
    /**
     * One button per breadcrumb, in depth order. The last one is the level currently listed, and
     * its NavigatorBtn tag is what confirm falls back to.
     */
    private ArrayList<Button> navigatorButtons;
    private Guid parentId = Guid.empty; // the top level unless a "ParentId" extra is given
    private Guid userId;
    /**
     * The department being moved or deleted. Its own row is ignored by the row-click handler, so
     * it can't be chosen as its own target.
     */
    private Guid departmentId;

    private ListView listView_selectDepartment; // 部门列表
    private LinearLayout linearLayout_navigation_bar;
    private SelectDepartmentAdapter selectDepartmentAdapter;

    private int sortOrganizationPosition;
    /**
     * The level most recently entered through the list or a breadcrumb. A breadcrumb tap compares
     * against this id to decide whether a reload is needed.
     */
    private Guid navigationButtonOrganizationId;
    private String navigationButtonOrganizationName;
    private Guid navigationButtonOrganizationParentId;

    private String corporationInfoName;
    private ModifyDepartment modifyDepartment;

    private int fromIntent;
    /**
     * Recognised values of fromIntent. Any other value, including the default 0, makes confirm do
     * nothing.
     */
    private int FROM_DEPARTMENT_MOVE = 100;
    private int FROM_DEPARTMENT_DELETE = 200;
    private int FROM_USER_MOVE = 300;

    private Guid selectedOrganizationId = Guid.empty;

    /**
     * Row position to checked flag. It is rebuilt with every row false on each load, so it stays
     * null until the first load completes.
     */
    private Map<Integer, Boolean> isSelected;

    private HorizontalScrollView horizontalScrollViewNavigation;

    /**
     * Holds at most one DirectoryOrganization, the checked row. It is emptied on every load and on
     * every row click before the new choice is added.
     */
    private List beSelectedData = new ArrayList<DirectoryOrganization>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_edit_select_department);
        mContext = this;

        // May be null here; every request method below tries to fetch the engine again before it
        // gives up.
        engine = DirectoryApplication.getDirectoryEngineInstance();

        arrayDirectoryOrganizationsList = new ArrayList<DirectoryOrganization>();
        corporationInfoName = DirectoryConfiguration.getCorporationInfoName(mContext);
        arrayDirectoryOrganizationsStatisticses = new ArrayList<DirectoryOrganizationsStatistics>();
        navigatorButtons = new ArrayList<Button>();

        Intent intent = getIntent();
        // Every extra is optional. Fields left unset stay null (parentId stays the top level), and
        // fromIntent stays 0.
        if (intent.hasExtra("navigatorButtons")) {
            navigatorBtns = intent.getParcelableArrayListExtra("navigatorButtons");
        }
        if (intent.hasExtra("userId")) {
            userId = Guid.parse(intent.getStringExtra("userId"));
        }
        if (intent.hasExtra("ParentId")) {
            parentId = Guid.parse(intent.getStringExtra("ParentId"));
        }
        if (intent.hasExtra("fromIntent")) {
            fromIntent = intent.getIntExtra("fromIntent", 0);
        }
        if (intent.hasExtra("modifyDepartment")) {
            modifyDepartment = (ModifyDepartment) intent.getParcelableExtra("modifyDepartment");
        }
        if (intent.hasExtra("departmentId")) {
            departmentId = Guid.parse(intent.getStringExtra("departmentId"));
        }

        // initView must run after the extras are parsed, because it reads parentId, departmentId
        // and navigatorBtns. It must also run before the first load, whose callback writes into
        // the adapter that initView creates.
        initView();
        initActionbar();
        // The first level shown is the children of the "ParentId" extra, or the top level without it.
        getOrganizationsData(parentId);
    }

    /**
     * 头部标题
     */
    private void initActionbar() {
        mAbTitleBar = getTitleBar();
        mAbTitleBar.setLogo(R.drawable.btn_qr_scan_back_arrow_nomal);
        mAbTitleBar.setTitleText(R.string.select_department);
        mAbTitleBar.setBackgroundColor(Color.WHITE);
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A plain TextView is used as the confirm action on the right side of the title bar.
        TextView rightTv = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rightTv.setLayoutParams(params);
        rightTv.setText(R.string.editText_department_name_sure);
        rightTv.setTextColor(getResources().getColor(R.color.task_force));
        rightTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        rightTv.setPadding(0, 0, DensityUtils.dp2px(18), 0);
        mAbTitleBar.clearRightView();
        mAbTitleBar.addRightView(rightTv);
        rightTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no row checked, the target is the level currently listed, so a dialog asks
                // before acting. For example, with breadcrumbs [Corp, Sales] and nothing checked,
                // the message names Sales, and the positive button sends Sales's id.
                if (beSelectedData.size() == 0) {
                    String message = MessageFormat.format(getResources().getString(R.string.loading_view_move_to), ((NavigatorBtn) navigatorButtons.get(navigatorButtons.size() - 1).getTag()).btnOrganizationName);
                    DialogUtility.showPositiveNegativeAlertDialog(mContext, message, R.string.slip_left_move, R.string.edit_sort_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectedOrganizationId = ((NavigatorBtn) navigatorButtons.get(navigatorButtons.size() - 1).getTag()).btnOrganizationId;
                            if (fromIntent == FROM_DEPARTMENT_DELETE) {
                                updateDeleteDepartment(departmentId, selectedOrganizationId);
                            } else if (fromIntent == FROM_DEPARTMENT_MOVE) {
                                moveDepartment(departmentId, selectedOrganizationId, modifyDepartment);
                            } else if (fromIntent == FROM_USER_MOVE) {
                                moveUser(selectedOrganizationId, userId);
                            }
                        }
                    });
                } else {
                    // With a row checked, the action runs at once without a dialog, using the
                    // single organization held in beSelectedData.
                    selectedOrganizationId = ((DirectoryOrganization)beSelectedData.get(0)).id;
                    if (fromIntent == FROM_DEPARTMENT_DELETE) {
                        updateDeleteDepartment(departmentId, selectedOrganizationId);
                    } else if (fromIntent == FROM_DEPARTMENT_MOVE) {
                        moveDepartment(departmentId, selectedOrganizationId, modifyDepartment);
                    } else if (fromIntent == FROM_USER_MOVE) {
                        moveUser(selectedOrganizationId, userId);
                    }
                }
            }
        });
    }

    private void initView() {

        horizontalScrollViewNavigation = (HorizontalScrollView) findViewById(R.id.navigation_scroll_view);

        linearLayout_navigation_bar = (LinearLayout) findViewById(R.id.linearLayout_navigation_bar);

        // If parentId were null no adapter would be built. It only becomes null if Guid.parse of
        // the "ParentId" extra returns null.
        listView_selectDepartment = (ListView) findViewById(R.id.listView_selectDepartment);
        // Passing departmentId as well lets the adapter know which row is the department being
        // handled.
        if (parentId != null) {

            if (departmentId != null) {
                selectDepartmentAdapter = new SelectDepartmentAdapter(mContext, parentId, departmentId);
            } else {
                selectDepartmentAdapter = new SelectDepartmentAdapter(mContext, parentId);
            }

        }
        listView_selectDepartment.setAdapter(selectDepartmentAdapter);
        listView_selectDepartment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on the row of the department being handled is ignored. It is matched by id
                // through the statistics list at the same position.
                if (departmentId != null) {
                    if (departmentId.equals(arrayDirectoryOrganizationsStatisticses.get(position).id)) {
                        return;
                    }
                }

                // The tap toggles this row: an unchecked row becomes checked, and a checked row
                // becomes unchecked.
                boolean checked;
                if (!isSelected.get(position)) {
                    checked = true;
                } else {
                    checked = false;
                }
                // Every flag is cleared first, so at most one row is ever checked.
                for (Integer p : isSelected.keySet()) {
                    isSelected.put(p, false);
                }

                // Only the rows currently on screen exist as child views, so only their marks are
                // reset here. Off-screen rows are redrawn by the adapter.
                for (int i = 0; i < listView_selectDepartment.getChildCount(); i++) {
                    ImageView clearStateImageView = (ImageView)listView_selectDepartment.getChildAt(i).findViewById(R.id.selected_mark);
                    clearStateImageView.setImageResource(R.drawable.icon_department_select_unchecked);
                }

                isSelected.put(position, checked);
                // The adapter is told the checked position, or -1 when this tap unchecked the row.
                selectDepartmentAdapter.setSelectedPosition(checked ? position : -1);
                selectDepartmentAdapter.notifyDataSetChanged();

                beSelectedData.clear();
                if (checked) {
                    beSelectedData.add(arrayDirectoryOrganizationsList.get(position));
                    // Child views are indexed from the first visible row. For example, with
                    // position 12 and first visible position 10, the mark is in child 2.
                    ImageView checkedImageView = (ImageView)listView_selectDepartment.getChildAt(position - listView_selectDepartment.getFirstVisiblePosition()).findViewById(R.id.selected_mark);
                    checkedImageView.setImageResource(R.drawable.icon_department_select_checked);
                }
            }
        });

        // -------------- 页头

        linearLayout_navigation_bar.removeAllViews();

        navigatorButtons.clear();

        Button button = null;
        NavigatorBtn navigatorBtn;
        // Both branches build one Button per breadcrumb entry, with the entry kept as the tag for
        // later lookups and comparisons.
        if (navigatorBtns.size() == 1) {
            for (int i = 0; i < navigatorBtns.size(); i++) {
                navigatorBtn = navigatorBtns.get(i);
                button = new Button(mContext);
                button.setTag(navigatorBtn);
                button.setText(navigatorBtn.btnOrganizationName);
                button.setTextColor(getResources().getColor(R.color.black));

                navigatorButtons.add(button);
            }
        } else {
            for (int i = 0; i < navigatorBtns.size(); i++) {
                navigatorBtn = navigatorBtns.get(i);
                button = new Button(mContext);
                button.setTag(navigatorBtn);
                button.setText(navigatorBtn.btnOrganizationName);
                button.setTextColor(getResources().getColor(R.color.black));

                navigatorButtons.add(button);
            }
        }

        setNavigationBar(navigatorButtons);

        // 列表项进入下级部门的点击
        selectDepartmentAdapter.setToRightClickListener(new SelectDepartmentAdapter.ToRightClickListener() {
            @Override
            public void didToRightClicked(View v, int position) {

                // 判断是否有子部门
                if (arrayDirectoryOrganizationsList.size() != 0) {
                    navigationButtonOrganizationId = arrayDirectoryOrganizationsList.get(position).id;
                    navigationButtonOrganizationName = arrayDirectoryOrganizationsList.get(position).name;
                    navigationButtonOrganizationParentId = arrayDirectoryOrganizationsList.get(0).parentId;

                } else {
                    navigationButtonOrganizationId = Guid.empty;
                    navigationButtonOrganizationName = corporationInfoName;
                    navigationButtonOrganizationParentId = Guid.empty;

                }
                setNavigationButtons();

                sortOrganizationPosition = position;
                scrollHeaderBar();
                getOrganizationsData(arrayDirectoryOrganizationsList.get(position).id);
            }
        });
    }

    /**
     * 头部导航按钮
     */
    private void setNavigationButtons() {

        // With an empty name the button is only created and labelled, never added, so the bar is
        // left unchanged.
        Button button = new Button(mContext);
        if (TextUtils.isEmpty(navigationButtonOrganizationName)) {
            button.setText(corporationInfoName);
        } else {

            button.setText(navigationButtonOrganizationName);
            button.setBackgroundColor(Color.WHITE);
            button.setTag(new NavigatorBtn(navigationButtonOrganizationParentId, navigationButtonOrganizationId, navigationButtonOrganizationName));

            // The new level becomes the last button. The bar is redrawn so that this button turns
            // black and the earlier ones take the select color.
            navigatorButtons.add(button);
            setNavigationBar(navigatorButtons);
            scrollHeaderBar();
        }
    }

    /**
     * 添加头部标题内容
     *
     * @param NavButtons
     */
    private void setNavigationBar(ArrayList<Button> NavButtons) {

        // Callers pass navigatorButtons itself, so this assignment normally keeps the same list.
        // The bar is then rebuilt from scratch.
        navigatorButtons = NavButtons;

        linearLayout_navigation_bar.removeAllViews();

        Button itemBtn;
        // Stays false for the first button only, so an arrow icon is placed before every button
        // except the first. For example, three buttons give button, arrow, button, arrow, button.
        boolean flagImage = false;

        for (int i = 0; i < navigatorButtons.size(); i++) {
            itemBtn = navigatorButtons.get(i);

            if (i == navigatorButtons.size() - 1) {
                itemBtn.setTextColor(getResources().getColor(R.color.black));
            } else {

                itemBtn.setTextColor(getResources().getColor(R.color.navigator_bar_text_color_select));

            }
            if (flagImage) {
                ImageView imageView = new ImageView(mContext);
                imageView.setImageResource(R.drawable.icon_edit_department_to_right);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                layoutParams.leftMargin = 3;

                imageView.setLayoutParams(layoutParams);

                linearLayout_navigation_bar.addView(imageView);

            } else {
                flagImage = true;
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;

            itemBtn.setLayoutParams(layoutParams);

            itemBtn.setBackgroundColor(getResources().getColor(R.color.white));
            // A breadcrumb tap cuts the bar back to the tapped level and, if that level differs
            // from the current one, reloads its children.
            itemBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    linearLayout_navigation_bar.removeAllViews();

                    NavigatorBtn navigatorBtn = (NavigatorBtn) v.getTag();

                    // Buttons are kept up to and including the tapped one, found by tag equality.
                    // For example, tapping Sales in [Corp, Sales, East] leaves [Corp, Sales].
                    ArrayList<Button> buttons = new ArrayList<Button>();
                    for (Button navigationButton : navigatorButtons) {
                        if (navigationButton.getTag().equals(v.getTag())) {
                            buttons.add(navigationButton);
                            break;
                        }
                        buttons.add(navigationButton);
                    }

                    navigatorButtons = buttons;

                    // Tapping the level already listed skips the request. Otherwise both lists are
                    // emptied before the new level is fetched.
                    if (!navigatorBtn.btnOrganizationId.equals(navigationButtonOrganizationId)) {

                        navigationButtonOrganizationName = navigatorBtn.btnOrganizationName;
                        navigationButtonOrganizationId = navigatorBtn.btnOrganizationId;
                        arrayDirectoryOrganizationsList.clear();
                        arrayDirectoryOrganizationsStatisticses.clear();
                        getOrganizationsData(navigationButtonOrganizationId);

                    }

                    // The kept buttons are re-added with an arrow before each one after index 0.
                    // They are the same Button objects, so the click listeners set in the outer
                    // loop still apply to them.
                    boolean flagImage = false;
                    for (int j = 0; j < navigatorButtons.size(); j++) {
                        Button button = navigatorButtons.get(j);

                        if (j == navigatorButtons.size() - 1) {
                            button.setTextColor(getResources().getColor(R.color.black));
                        } else {

                            button.setTextColor(getResources().getColor(
                                    R.color.navigator_bar_text_color_select));

                        }

                        if (j != 0) {
                            flagImage = true;
                            if (flagImage) {
                                ImageView imageView = new ImageView(mContext);
                                imageView.setImageResource(R.drawable.icon_edit_department_to_right);
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                                layoutParams.leftMargin = 3;

                                imageView.setLayoutParams(layoutParams);

                                linearLayout_navigation_bar.addView(imageView);
                            }
                        }

                        linearLayout_navigation_bar.addView(button);
                    }
                }
            });
            linearLayout_navigation_bar.addView(itemBtn);
        }
    }

    private void scrollHeaderBar() {
        // Measuring with unspecified specs (0) gives the bar's full content width, not just the
        // part that fits on screen.
        linearLayout_navigation_bar.measure(0, 0);

        // Scrolls only when the bar is wider than the screen. For example, a 1400 px bar on a 1080
        // px screen gives an offset of 320, which brings the last button into view.
        final int offset = linearLayout_navigation_bar.getMeasuredWidth() - DensityUtils.getScreenWidth(mContext);
        if (offset > 0) {
            // The scroll is posted with a 300 ms delay rather than run at once.
            linearLayout_navigation_bar.postDelayed(new Runnable() {
                public void run() {
                    horizontalScrollViewNavigation.smoothScrollTo(offset, 0);
                }
            }, 300);
        }
    }

    /**
     * 获取部门数据
     *
     * @param organizationId
     */
    private void getOrganizationsData(Guid organizationId) {
        if (engine == null) {
            engine = DirectoryApplication.getDirectoryEngineInstance();
        }
        if (engine != null) {
            // The two requests are chained: sub-organizations are fetched only after the
            // statistics arrive. This way the adapter always receives both lists for the same
            // level together.
            engine.invokeAsync(new GetSubOrganizationsStatistics(organizationId), 4, true, new HttpEngineHandleStatusCallBack(CollaborationHeart.getAppContext(), HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                    arrayDirectoryOrganizationsStatisticses = ((GetSubOrganizationsStatistics) item).getOutput();
                    if (engine == null) {
                        engine = DirectoryApplication.getDirectoryEngineInstance();
                    }
                    if (engine != null) {
                        engine.invokeAsync(new GetSubOrganizations(organizationId), 4, true, new HttpEngineCallback() {
                            @Override
                            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                                // Replaces the list wholesale. Positions used by row clicks, the
                                // arrow listener and moveUser now refer to this level.
                                arrayDirectoryOrganizationsList = ((GetSubOrganizations) item).getOutput();

                                int selectId = -1;
                                if (isSelected != null) {
                                    isSelected = null;
                                }

                                // One false flag per row of the new level. This is why any old
                                // selection can't carry over to a different level.
                                isSelected = new HashMap<>();
                                for (int i = 0; i < arrayDirectoryOrganizationsList.size(); i++) {
                                    isSelected.put(i, false);
                                }

                                // The old choice is dropped, so after drilling down or going back,
                                // confirm targets the new level unless a row is checked again.
                                if (beSelectedData.size() > 0) {
                                    beSelectedData.clear();
                                }

                                for (int i = 0; i < listView_selectDepartment.getChildCount(); i++) {
                                    ImageView clearStateImageView = (ImageView) listView_selectDepartment.getChildAt(i).findViewById(R.id.selected_mark);
                                    clearStateImageView.setImageResource(R.drawable.icon_department_select_unchecked);
                                }

                                // selectId stays -1, so the adapter receives the data with no row
                                // preselected.
                                selectDepartmentAdapter.setOrganizationData(arrayDirectoryOrganizationsList, arrayDirectoryOrganizationsStatisticses, selectId);
                            }

                            @Override
                            public void handleFailure(HttpInvokeItem item, boolean isCache) {
                                // Only a failure from a live (non-cache) response closes the
                                // loading view.
                                if (!isCache) {
                                    LoadingView.dismiss();

                                }
                            }
                        });
                    } else {
                        LoadingView.dismiss();
                    }
                }

                @Override
                public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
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
     * 进行网络交互，删除部门
     *
     * @param id
     */
    private void updateDeleteDepartment(Guid id, Guid newOrganizationId) {
        // The request carries the department to delete and the organization chosen as the target.
        DeleteDepartmentItem deleteDepartmentItem = new DeleteDepartmentItem(id, newOrganizationId);

        if (engine == null) {
            engine = DirectoryApplication.getDirectoryEngineInstance();
        }
        if (engine != null) {
            engine.invokeAsync(deleteDepartmentItem, 3, true, new HttpEngineCallback() {
                @Override
                public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                    DeleteDepartmentItem.Result output = ((DeleteDepartmentItem) item).getOutput();
                    // Code 0 reports RESULT_OK and finishes. Codes -1 and -2 show their message
                    // and finish without setting a result. Any other code leaves the screen open
                    // with no message.
                    if (output.code == 0) {
                        Toast.makeText(EditSelectDepartmentActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        EditSelectDepartmentActivity.this.setResult(Activity.RESULT_OK, intent);
                        EditSelectDepartmentActivity.this.finish();
                    } else if (output.code == -1) {
                        Toast.makeText(EditSelectDepartmentActivity.this, R.string.organization_no_exist, Toast.LENGTH_SHORT).show();
                        EditSelectDepartmentActivity.this.finish();
                    } else if (output.code == -2) {
                        Toast.makeText(EditSelectDepartmentActivity.this, R.string.end_department_no_exist, Toast.LENGTH_SHORT).show();
                        EditSelectDepartmentActivity.this.finish();
                    }
                }

                @Override
                public void handleFailure(HttpInvokeItem item, boolean isCache) {
                    LoadingView.dismiss();
                }
            });
        } else {
            showToast(R.string.operation_http_error);
            LoadingView.dismiss();
        }
    }

    /**
     * 进行网络交互，移动部门，修改上级部门
     *
     * @param parentId
     */
    private void moveDepartment(Guid id,Guid parentId, ModifyDepartment modifyDepartmentFrom) {

        // A fresh ModifyDepartment is built. Name, fixed phone, email and address are copied from
        // the caller's data, parentId is set to the chosen target, and position is set to 0. A
        // null modifyDepartmentFrom would throw here, so a department move needs the
        // "modifyDepartment" extra.
        ModifyDepartment modifyDepartment = new ModifyDepartment();
        modifyDepartment.parentId = parentId;
        modifyDepartment.fixedPhone = modifyDepartmentFrom.fixedPhone;
        modifyDepartment.email = modifyDepartmentFrom.email;
        modifyDepartment.address = modifyDepartmentFrom.address;
        modifyDepartment.name = modifyDepartmentFrom.name;
        modifyDepartment.position = 0;

        updateMoveDepartment(id, modifyDepartment);
    }

    /**
     * 进行网络交互，修改部门信息
     *
     * @param editDepartment
     */
    private void updateMoveDepartment(Guid id, ModifyDepartment editDepartment) {

        ModifyDepartmentContentItem modifyDepartmentContentItem = new ModifyDepartmentContentItem(id, editDepartment);

        if (engine == null) {
            engine = DirectoryApplication.getDirectoryEngineInstance();
        }
        if (engine != null) {
            engine.invokeAsync(modifyDepartmentContentItem, 3, true, new HttpEngineCallback() {
                @Override
                public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                    ModifyDepartmentContentItem.Result output = ((ModifyDepartmentContentItem) item).getOutput();
                    // Only code 0 is acted on: a success message, RESULT_OK and finish. Any other
                    // code leaves the activity open without feedback.
                    if (output.code == 0) {
                        Toast.makeText(EditSelectDepartmentActivity.this, getResources().getString(R.string.loading_view_move_success), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        EditSelectDepartmentActivity.this.setResult(Activity.RESULT_OK, intent);
                        EditSelectDepartmentActivity.this.finish();
                    }
                }

                @Override
                public void handleFailure(HttpInvokeItem item, boolean isCache) {
                    LoadingView.dismiss();
                }
            });
        } else {
            showToast(R.string.operation_http_error);
            LoadingView.dismiss();
        }
    }

    /**
     * 进行网络交互
     * @param organizationId
     * @param userId
     */
    private void moveUser(Guid organizationId, Guid userId) {
        MoveUser moveUser = new MoveUser();
        moveUser.organizationId = organizationId;
        // The order is the number of rows in the level currently listed. For example, with 5
        // departments listed, the user gets order 5.
        moveUser.orderInOrganization = arrayDirectoryOrganizationsList.size();

        updateMoveUser(userId,moveUser);
    }

    /**
     * 进行网络交互
     *
     * @param userId
     * @param moveUser
     */
    private void updateMoveUser(Guid userId, MoveUser moveUser) {
        MoveUserItem moveUserItem = new MoveUserItem(userId, moveUser);

        if (engine == null) {
            engine = DirectoryApplication.getDirectoryEngineInstance();
        }
        if (engine != null) {
            engine.invokeAsync(moveUserItem, 3, true, new HttpEngineCallback() {
                @Override
                public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                    MoveUserItem.Result output = ((MoveUserItem) item).getOutput();
                    // Code 0 finishes with RESULT_OK. Code -1 only shows a failure message and
                    // keeps the screen open so another target can be tried. Other codes do
                    // nothing.
                    if (output.code == 0L) {
                        Toast.makeText(EditSelectDepartmentActivity.this, getResources().getString(R.string.loading_view_move_success), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        EditSelectDepartmentActivity.this.setResult(Activity.RESULT_OK, intent);
                        EditSelectDepartmentActivity.this.finish();
                    } else if (output.code == -1L) {
                        Toast.makeText(EditSelectDepartmentActivity.this, getResources().getString(R.string.loading_view_move_faild), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void handleFailure(HttpInvokeItem item, boolean isCache) {
                    // A failed request only closes the loading view. The activity stays open and
                    // no result is set.
                    LoadingView.dismiss();
                }
            });
        } else {
            showToast(R.string.operation_http_error);
            LoadingView.dismiss();
        }
    }
}
