package collaboration.infrastructure.ui;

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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.directory.models.ModifyDepartment;
import collaboration.infrastructure.invokeitems.ModifyDepartmentContentItem;
import collaboration.infrastructure.ui.util.KeyboardManager;
import collaboration.infrastructure.ui.view.LoadingView;

/**
 * Renames a department ("organizationId", under "organizationParentId", at
 * "sortOrganizationPosition"), starting from its name ("organizationName"). On success it returns
 * RESULT_OK with the new name in "newName".
 */
public class EditNameDepartmentActivity extends BaseActivity {

    private Guid organizationId;
    private Guid parentId;
    private int organizationPosition;
    private EditText editTextDepartmentName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_new_department);
        Intent intent = getIntent();
        organizationId = Guid.parse(intent.getStringExtra("organizationId"));
        parentId = Guid.parse(intent.getStringExtra("organizationParentId"));
        organizationPosition = intent.getIntExtra("sortOrganizationPosition", 0);

        editTextDepartmentName = (EditText) findViewById(R.id.editText_departmentName);
        editTextDepartmentName.setText(intent.getStringExtra("organizationName"));
        editTextDepartmentName.setSelection(editTextDepartmentName.getText().length());
        initActionbar();
    }

    private void initActionbar() {
        mAbTitleBar = getTitleBar();
        mAbTitleBar.setLogo(R.drawable.btn_qr_scan_back_arrow_nomal);
        mAbTitleBar.setTitleText(R.string.bottom_tab_edit_department_name);
        mAbTitleBar.setBackgroundColor(Color.WHITE);
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView rightTv = new TextView(this);
        rightTv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        rightTv.setPadding(0, 0, DensityUtils.dp2px(18), 0);
        rightTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        rightTv.setText(R.string.editText_department_name_sure);
        rightTv.setTextColor(getResources().getColor(R.color.task_force));
        mAbTitleBar.clearRightView();
        mAbTitleBar.addRightView(rightTv);
        rightTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = editTextDepartmentName.getText().toString().trim();
                if (newName.length() == 0) {
                    Toast.makeText(EditNameDepartmentActivity.this, R.string.loading_view_edit_text_null, Toast.LENGTH_LONG).show();
                } else {
                    rename(newName);
                }
            }
        });
    }

    private void rename(final String newName) {
        ModifyDepartment modifyDepartment = new ModifyDepartment();
        modifyDepartment.parentId = parentId;
        modifyDepartment.name = newName;
        modifyDepartment.position = organizationPosition;
        modifyDepartment.fixedPhone = "";
        modifyDepartment.email = "";
        modifyDepartment.address = "";

        HttpEngine engine = DirectoryApplication.getDirectoryEngineInstance();
        if (engine == null) {
            showToast(R.string.operation_http_error);
            return;
        }
        LoadingView.show(this, this);
        engine.invokeAsync(new ModifyDepartmentContentItem(organizationId, modifyDepartment), 3, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                LoadingView.dismiss();
                ModifyDepartmentContentItem.Result result = ((ModifyDepartmentContentItem) item).getOutput();
                if (result.code == 0) {
                    KeyboardManager.hideKeyboard(mContext, editTextDepartmentName);
                    Intent data = new Intent();
                    data.putExtra("newName", newName);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    showToast(R.string.operation_http_error);
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache) {
                LoadingView.dismiss();
                showToast(R.string.operation_http_error);
            }
        });
    }
}
