/*
 * Loads the sub-departments and members of one organization, shows them in a drag-sortable list,
 * and sends the resulting order back to the directory service. onCreate runs initData before the
 * fetch so nowOrganizationId holds the id from the Intent. It also runs initView before the fetch
 * so the adapter and SectionController exist when the data arrives. The fetch chains two requests:
 * sub-organizations first, then users inside its success callback, and the adapter is filled only
 * after both succeed. The confirm button turns the adapter's current order into zero-based
 * positions and submits them, and on a zero result code the screen sets RESULT_OK and closes.
 */
package collaboration.infrastructure.ui;

import android.app.Activity;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryOrganization;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.directory.models.SortOrganization;
import collaboration.infrastructure.directory.models.SortUser;
import collaboration.infrastructure.invokeitems.EditDepartReOrder;
import collaboration.infrastructure.invokeitems.GetOrganizationUsers;
import collaboration.infrastructure.invokeitems.GetSubOrganizations;
import collaboration.infrastructure.ui.adapter.EditDepartmentSortAdapter;
import collaboration.infrastructure.ui.adapter.SectionController;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;

import com.handmark.pulltorefresh.library.internal.Utils;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

/**
 * 编辑部门及人员排序的界面，保存后更新排序数据。
 */
public class EditDepartmentSortActivity extends BaseActivity {

	// 控件
	private DragSortListView sortListView_editDepartmentSort;

	// 资料
	/** 分组key值 */
	private ArrayList<String> groupkey;
	/**
	 * Rows handed to the adapter: a "  " header, the department names, a second "  " header, then
	 * the user names.
	 */
	private ArrayList<String> list;
	/**
	 * Department names in the order the server returned them, cleared and rebuilt on each
	 * successful load.
	 */
	private ArrayList<String> departmentList;
	/** 用户列表 */
	private ArrayList<String> userList;
	/** 接收传回的部门列表 */
	private ArrayList<DirectoryOrganization> arrayDirectoryOrganizationsList;
	/** 接收传回的用户列表 */
	private ArrayList<DirectoryUser> arrayUsers;
	/**
	 * Acts as both the float-view manager and the touch listener of the list, and receives the
	 * total row count after each load.
	 */
	private SectionController sectionController;

	// 对象
	private HttpEngine engine;
	/**
	 * Receives the loaded lists and, as drop listener, gets the drag results; saveOrder reads the
	 * department and user lists back from it.
	 */
	private EditDepartmentSortAdapter adapter;
	/**
	 * Organization whose children are shown and reordered; it starts as a random Guid and is
	 * replaced in initData by the "organizationId" Intent extra.
	 */
	private Guid nowOrganizationId;
	private Activity mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_edit_department_sort);
		mActivity = this;
		nowOrganizationId = Guid.newGuid();
		// The engine may be null here; each request method fetches it again before use and only
		// dismisses the loading view if it is still null.
		engine = DirectoryApplication.getDirectoryEngineInstance();
		// 初始化数据
		initData();
		// 实例化控件
		initView();
		// 编辑 Activity 标题栏
		initActionBar();
		// 取得资料
		getOrganizationsAndUsersData(nowOrganizationId);

	}

	/**
	 * Inits the action bar.
	 */

	private void initActionBar() {

		AbTitleBar mAbTitleBar = getTitleBar();
		mAbTitleBar.setTitleText(getString(R.string.bottom_tab_sort));
		mAbTitleBar.setBackgroundColor(Color.WHITE);
		TextView logoView = (TextView) mAbTitleBar.getLogoText();
		logoView.setVisibility(View.VISIBLE);
		logoView.setText(R.string.edit_sort_cancel);
		logoView.setTextSize(18);
		logoView.setTextColor(getResources().getColor(R.color.task_force));
		logoView.setPadding(DensityUtils.px2dp(40), 0, 0, 0);
		ViewGroup.LayoutParams ps = logoView.getLayoutParams();
		ps.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		logoView.setLayoutParams(ps);
		logoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Calls onBackPressed only when Utils.isFastDoubleClick() returns false.
				if (!Utils.isFastDoubleClick()) {
					onBackPressed();
				}
			}
		});

		// 新增确定按钮
		TextView rightTv = new TextView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		rightTv.setPadding(0, 0, DensityUtils.dp2px(18), 0);
		rightTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		rightTv.setLayoutParams(params);
		rightTv.setText(R.string.editText_department_name_sure);
		rightTv.setTextColor(getResources().getColor(R.color.task_force));
		mAbTitleBar.clearRightView();
		mAbTitleBar.addRightView(rightTv);
		rightTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Submits whatever order the adapter currently holds, including an unchanged one,
				// with no check.
				saveOrder();
			}
		});
	}

	/**
	 * Inits the view.
	 */
	private void initView() {
		sortListView_editDepartmentSort = (DragSortListView) findViewById(R.id.sortListView_editDepartmentSort);
		adapter = new EditDepartmentSortAdapter(mActivity);
		// The adapter is both drop listener and list adapter, so completed drags are reported to
		// the same object that displays the rows and later supplies the lists to saveOrder.
		sortListView_editDepartmentSort.setDropListener(adapter);
		sortListView_editDepartmentSort.setAdapter(adapter);
		sectionController = new SectionController(
				sortListView_editDepartmentSort, adapter, mActivity);
		sortListView_editDepartmentSort.setFloatViewManager(sectionController);
		sortListView_editDepartmentSort.setOnTouchListener(sectionController);
		sortListView_editDepartmentSort
				.setRemoveListener(new DragSortListView.RemoveListener() {
					@Override
					public void remove(int which) {
					}
				});
	}

	/**
	 * Inits the data.
	 */
	private void initData() {
		list = new ArrayList<String>();
		groupkey = new ArrayList<String>();
		userList = new ArrayList<String>();
		arrayDirectoryOrganizationsList = new ArrayList<DirectoryOrganization>();
		arrayUsers = new ArrayList<DirectoryUser>();
		departmentList = new ArrayList<String>();
		// 接收传过来的参数
		String organizationId = getIntent().getStringExtra(
				"organizationId");
		// The id is parsed once here and reused by both the fetch and the save.
		nowOrganizationId = Guid.parse(organizationId);
	}

	/**
	 * Gets the organizations and users data.
	 * 
	 * @param organizationId
	 *            the organization id
	 */
	private void getOrganizationsAndUsersData(final Guid organizationId) {
		if (engine == null) {
			engine = DirectoryApplication.getDirectoryEngineInstance();
		}
		if (engine != null) {
			// The sub-organization request goes first, and the user request is sent only from its
			// success callback, so users never load without departments.
			engine.invokeAsync(new GetSubOrganizations(organizationId),
					4, true,
					new HttpEngineCallback() {
						@Override
						public void handleSuccess(HttpInvokeItem item,
								boolean isCache) {
							arrayDirectoryOrganizationsList = ((GetSubOrganizations) item)
									.getOutput();
							if (engine == null) {
								engine = DirectoryApplication
										.getDirectoryEngineInstance();
							}
							if (engine != null) {
								engine.invokeAsync(
										new GetOrganizationUsers(
												organizationId),
										4,
										true,
										new HttpEngineHandleStatusCallBack(
												CollaborationHeart
														.getAppContext(),
												HttpEngineHandleStatusCallBack.RequestType.LoadingData,
												true) {

											@Override
											public void handleStatusSuccess(
													HttpInvokeItem item,
													boolean isCache) {
												arrayUsers = ((GetOrganizationUsers) item)
														.getOutput();
												// The lists are cleared first, so another successful
												// load rebuilds the rows instead of duplicating them.
												groupkey.clear();
												departmentList.clear();
												userList.clear();
												list.clear();
												// groupkey gets a single blank key, while list gets
												// two blank header rows.
												groupkey.add("  ");
												for (DirectoryOrganization organization : arrayDirectoryOrganizationsList) {
													departmentList.add(organization.name);
												}
												for (DirectoryUser user : arrayUsers) {
													userList.add(user.name);
												}
												list.add("  ");
												list.addAll(departmentList);
												list.add("  ");
												list.addAll(userList);
												// With two departments and three users, list becomes
												// ["  ", d1, d2, "  ", u1, u2, u3], so setmDivPos
												// receives 7.
												sectionController.setmDivPos(list
														.size());
												adapter.setOrganizationData(
														list, groupkey,
														departmentList,
														arrayDirectoryOrganizationsList,
														arrayUsers);
											}

											@Override
											public void handleStatusFailure(
													HttpInvokeItem item,
													boolean isCache) {
												// Failure handlers dismiss the loading view only for
												// non-cache responses; a failed cache read leaves it
												// showing.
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
						public void handleFailure(HttpInvokeItem item,
								boolean isCache) {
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
	 * 保存排序按钮的点击事件，把排序过的资料存起来，再回到公司目录首页重新抓资料刷新公司列表。
	 */
	private void saveOrder() {
		// 排序后的部门列表
		ArrayList<DirectoryOrganization> reOrderArrayDirectoryOrganizations = adapter
				.getArrayDirectoryOrganizations();
		// 排序后的用户列表
		ArrayList<DirectoryUser> reorderArrayUsers = adapter.getArrayUsers();
		ArrayList<SortUser> arraySortUser = new ArrayList<SortUser>();
		ArrayList<SortOrganization> arraySortorganization = new ArrayList<SortOrganization>();
		// Positions are the zero-based indexes in the adapter's current lists. If departments were
		// dragged into the order B, A, then B gets position 0 and A gets 1, and users are numbered
		// the same way into orderInOrganization. Empty lists produce empty arrays that are still
		// sent.
		for (int i = 0; i < reOrderArrayDirectoryOrganizations.size(); i++) {
			SortOrganization sortOrganization = new SortOrganization();
			sortOrganization.id = reOrderArrayDirectoryOrganizations.get(i).id;
			sortOrganization.position = i;
			arraySortorganization.add(sortOrganization);
		}
		for (int i = 0; i < reorderArrayUsers.size(); i++) {
			SortUser sortUser = new SortUser();
			sortUser.userId = reorderArrayUsers.get(i).id;
			sortUser.orderInOrganization = i;
			arraySortUser.add(sortUser);
		}
		updatePosition(nowOrganizationId, arraySortorganization, arraySortUser);
	}

	// 更新公司组织及人員排序
	private void updatePosition(Guid id,
			ArrayList<SortOrganization> arraySortOrganizations,
			ArrayList<SortUser> arraySortUsers) {
		// Shown here and dismissed in every branch below, before any result code is checked.
		LoadingView.show(this, this, R.string.loading_view_sort_success);
		EditDepartReOrder editDepartReOrder = new EditDepartReOrder(id,
				arraySortOrganizations, arraySortUsers);
		if (engine == null) {
			engine = DirectoryApplication.getDirectoryEngineInstance();
		}
		if (engine != null) {
			engine.invokeAsync(editDepartReOrder, 3,
					true, new HttpEngineCallback() {

						@Override
						public void handleSuccess(HttpInvokeItem item,
								boolean isCache) {
							LoadingView.dismiss();
							EditDepartReOrder.Result result = ((EditDepartReOrder) item).getOutput();
							// A non-zero code only dismisses the loading view, with no message,
							// and the screen stays open.
							if (result.code == 0) {
								Toast.makeText(EditDepartmentSortActivity.this,
										R.string.loading_view_sort_finish,
										Toast.LENGTH_SHORT).show();
								Intent intent = new Intent();
								// 把修改过后的栏位回传至公司目录首页，回传后finish() 自己
								setResult(RESULT_OK, intent);
								finish();
							}
						}

						@Override
						public void handleFailure(HttpInvokeItem item,
								boolean isCache) {
							// A failed request likewise only dismisses the loading view, without a
							// toast.
							LoadingView.dismiss();
						}
					});
		} else {
			// Only the missing-engine case shows an error toast in this method.
			showToast(R.string.operation_http_error);
			LoadingView.dismiss();
		}
	}
}
