/*
 * Collects a name for a new department and submits it to the directory service. onCreate sets up
 * the title bar and reads the parent department and position from the launching Intent. It then
 * prepares the name field and brings up the keyboard. Tapping the confirm button in the title bar
 * sends a non-empty name through saveOrder, which fills a NewDepartment, and then addDepartment,
 * which sends it asynchronously. Only a zero result code sets RESULT_OK and closes the screen;
 * every other outcome shows a failure toast, hides the loading view and leaves the screen open for
 * another try.
 */
package collaboration.infrastructure.ui;

import android.common.DensityUtils;
import android.common.Guid;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.NewDepartment;
import collaboration.infrastructure.invokeitems.AddDepartmentContentItem;
import collaboration.infrastructure.ui.util.KeyboardManager;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Edit add department.
 */
public class EditAddDepartmentActivity extends BaseActivity {

	/**
	 * Position sent with the new department; it comes from the "organizationPosition" Intent extra
	 * and is 0 when the extra is absent.
	 */
	private int organizationPosition;
	/**
	 * Parent department id, parsed in initData from the "organizationParentId" Intent extra.
	 */
	private Guid parentId;
	private Guid corporationId;

	// 控件
	private EditText editTextDepartmentName;
	// 对象
	private String newDepartmentName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_new_department);
		// 配置标题栏
		initActionbar();
		initData();
		editTextDepartmentName = (EditText) findViewById(R.id.editText_departmentName);
		// Puts the cursor after any preset text, and the focus calls that follow make the field
		// ready for typing.
		editTextDepartmentName.setSelection(editTextDepartmentName.getText()
				.length());
		editTextDepartmentName.setFocusable(true);
		editTextDepartmentName.setFocusableInTouchMode(true);
		editTextDepartmentName.requestFocus();
		editTextDepartmentName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				newDepartmentName = editTextDepartmentName.getText()
						.toString();
				// Only warns, and does so on every change past 30 characters, so each keystroke
				// from the 31st on shows another toast; the text itself is left as typed.
				if (newDepartmentName.length() > 30) {
					Toast.makeText(EditAddDepartmentActivity.this,
							R.string.loading_view_edit_text_false_edit, Toast.LENGTH_SHORT)
							.show();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		editTextDepartmentName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true for an Enter key event marks it handled, so default processing is
				// skipped; editor actions that arrive with a null event fall through with false.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					return true;
				}
				return false;
			}
		});
		// Shows the keyboard 300 ms after onCreate, from the Timer's background thread rather than
		// the UI thread; the Timer is not kept or cancelled.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				KeyboardManager.showKeyboard(mContext, editTextDepartmentName);
			}
		}, 300);
	}

	private void initData() {
		corporationId = Guid.newGuid();
		parentId = Guid.newGuid();
		// 取得所属公司id和上级部门id
		Intent intent = getIntent();
		// The fresh Guids assigned above are replaced here: the corporation comes from the stored
		// directory configuration, and the parent comes from the Intent.
		corporationId = DirectoryConfiguration
				.getCorporationId(CollaborationHeart.getAppContext());
		parentId = Guid
				.parse(intent.getStringExtra("organizationParentId"));
		// 取得公司首页传回来的新增的部门的后台属性position
		organizationPosition = intent.getIntExtra(
				"organizationPosition", 0);
	}

	/**
	 * 构建标题栏
	 */
	private void initActionbar() {
		mAbTitleBar = getTitleBar();
		mAbTitleBar.setLogo(R.drawable.btn_qr_scan_back_arrow_nomal);
		mAbTitleBar.setTitleText(R.string.bottom_tab_add_department);
		mAbTitleBar.setBackgroundColor(Color.WHITE);
		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 新增确定按钮
		TextView rightTv = new TextView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// DensityUtils.dp2px converts the 18 dp right inset to pixels, so the gap scales with
		// screen density.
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
				newDepartmentName = editTextDepartmentName
						.getText().toString();
				// Only an empty name is rejected here; whitespace-only text has a non-zero length
				// and goes on to saveOrder, and the 30-character limit is not rechecked.
				if (newDepartmentName.length() == 0) {
					Toast.makeText(EditAddDepartmentActivity.this,
							R.string.loading_view_edit_text_null,
							Toast.LENGTH_LONG).show();
				} else {
					saveOrder();
				}
			}
		});

	}

	/**
	 * Save order.
	 */
	private void saveOrder() {
		NewDepartment newDepartment = new NewDepartment();
		newDepartment.corporationId = corporationId;
		newDepartment.parentId = parentId;
		// The screen collects only the name, so phone, email and address are sent as empty
		// strings.
		newDepartment.fixedPhone = "";
		newDepartment.email = "";
		newDepartment.address = "";
		newDepartment.name = newDepartmentName;
		newDepartment.position = organizationPosition;
		addDepartment(newDepartment);
	}

	private void addDepartment(NewDepartment newDepartment) {
		// The loading view stays up until one of the outcome branches below dismisses it.
		LoadingView.show(this, this, R.string.loading_view_add_department_success);
		AddDepartmentContentItem addDepartmentContentItem = new AddDepartmentContentItem(
				newDepartment);

		HttpEngine engine = DirectoryApplication.getDirectoryEngineInstance();
		if (engine != null) {
			engine.invokeAsync(addDepartmentContentItem,
					3, true,
					new HttpEngineCallback() {

						@Override
						public void handleSuccess(HttpInvokeItem item,
								boolean isCache) {
							AddDepartmentContentItem.Result result = ((AddDepartmentContentItem) item)
									.getOutput();
							// A non-zero result code shows a failure message and dismisses the
							// loading view.
							if (result.code == 0) {
								Toast.makeText(EditAddDepartmentActivity.this,
										R.string.loading_view_add_department_finish, Toast.LENGTH_LONG).show();
								Intent intent = new Intent();
								// RESULT_OK with an empty Intent tells the caller only that the
								// add succeeded; no id or name is returned.
								setResult(RESULT_OK, intent);
								LoadingView.dismiss();
								// 收起键盘
								KeyboardManager.hideKeyboard(mContext,editTextDepartmentName);
								finish();
							} else {
								Toast.makeText(EditAddDepartmentActivity.this,
										R.string.loading_view_add_department_faild, Toast.LENGTH_LONG).show();
								LoadingView.dismiss();
							}

						}

						@Override
						public void handleFailure(HttpInvokeItem item,
								boolean isCache) {
							// 返回更新失败提示
							Toast.makeText(EditAddDepartmentActivity.this,
									R.string.loading_view_add_department_faild, Toast.LENGTH_LONG).show();
							LoadingView.dismiss();
						}
					});
		} else {
			// With no engine instance no request is made, and the user sees the same failure toast
			// as for a rejected request.
			Toast.makeText(EditAddDepartmentActivity.this,
					R.string.loading_view_add_department_faild, Toast.LENGTH_LONG).show();
			LoadingView.dismiss();
		}
	}

}
