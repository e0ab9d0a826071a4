package collaboration.common.view.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.common.Storage;
import android.common.Utils.FileUtility;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.common.R;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;

import com.bo.permission.OnPermissionCallback;
import com.bo.permission.PermissionAlterDialogFactory;
import com.bo.permission.PermissionHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * Lets the user walk the device's storage from its root and pick one file, which is returned as
 * "filePath" and "fileName". Extras: "allowedMaxFileSize", the largest file accepted in bytes (30 MB
 * when absent or 0); "fileNames", names already taken at the destination - picking one of them asks
 * before replacing it, and the result then also carries "isOverWrite".
 */
public class ChooseFileActivity extends BaseActivity {

    private static final long DEFAULT_ALLOWED_MAX_FILE_SIZE = 30L * 1024 * 1024;

    private ListView fileTree;
    private TextView currentPath;
    private String folderPath;
    private long allowedMaxFileSize;
    private ArrayList<String> fileNames;
    private PermissionHelper permissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allowedMaxFileSize = getIntent().getLongExtra("allowedMaxFileSize", 0);
        if (allowedMaxFileSize <= 0) {
            allowedMaxFileSize = DEFAULT_ALLOWED_MAX_FILE_SIZE;
        }
        fileNames = getIntent().getStringArrayListExtra("fileNames");

        setAbContentView(R.layout.choose_file_view);
        AbTitleBar titleBar = getTitleBar();
        titleBar.setTitleText(R.string.choose_file_title);
        titleBar.setLogo(R.drawable.title_bar_back);
        titleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        fileTree = (ListView) findViewById(R.id.file_tree);
        currentPath = (TextView) findViewById(R.id.current_path);
        fileTree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileAdapter adapter = (FileAdapter) fileTree.getAdapter();
                File chosen = new File(adapter.rootPath, adapter.getItem(position));
                if (chosen.isDirectory()) {
                    showFolder(chosen);
                } else {
                    choose(chosen);
                }
            }
        });
        findViewById(R.id.back_to_forward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going up stops at the storage root.
                if (folderPath == null || folderPath.equals(new File(Storage.getEnvironmentStorageRoot()).getAbsolutePath())) {
                    return;
                }
                File parent = new File(folderPath).getParentFile();
                if (parent != null) {
                    showFolder(parent);
                }
            }
        });

        checkStoragePermission();
    }

    private void showFolder(File folder) {
        folderPath = folder.getAbsolutePath();
        currentPath.setText(folderPath);
        fileTree.setAdapter(new FileAdapter(this, folderPath, folder.list()));
    }

    private void choose(final File file) {
        if (file.length() > allowedMaxFileSize) {
            String text = getString(R.string.selectfile_allowed_maxsize, FileUtility.computeFileSize(allowedMaxFileSize));
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
            return;
        }
        if (fileNames != null && fileNames.contains(file.getName())) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.text_moss_file_down_is_over)
                    .setMessage(R.string.text_moss_overwrite)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishWith(file, true);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return;
        }
        finishWith(file, false);
    }

    private void finishWith(File file, boolean overwrite) {
        Intent data = new Intent();
        data.putExtra("filePath", file.getAbsolutePath());
        data.putExtra("fileName", file.getName());
        if (overwrite) {
            data.putExtra("isOverWrite", true);
        }
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** The storage is listed once reading it is allowed. */
    private void checkStoragePermission() {
        permissionHelper = PermissionHelper.getInstance(this, new OnPermissionCallback() {
            @Override
            public void onPermissionGranted(@NonNull String[] permissionName) {
                showFolder(new File(Storage.getEnvironmentStorageRoot()));
            }

            @Override
            public void onPermissionDeclined(@NonNull String[] permissionName) {
                showToast(R.string.why_need_sdcard_permission_for_choose_file);
            }

            @Override
            public void onPermissionPreGranted(@NonNull String permissionsName) {
                showFolder(new File(Storage.getEnvironmentStorageRoot()));
            }

            @Override
            public void onPermissionNeedExplanation(@NonNull final String permissionName) {
                explain(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionHelper.requestAfterExplanation(permissionName);
                    }
                });
            }

            @Override
            public void onPermissionReallyDeclined(@NonNull String permissionName) {
                explain(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionHelper.openSettingsScreen();
                    }
                });
            }

            @Override
            public void onNoPermissionNeeded(@NonNull Object permissionName) {
                showFolder(new File(Storage.getEnvironmentStorageRoot()));
            }
        });
        permissionHelper.setForceAccepting(false).request(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private void explain(DialogInterface.OnClickListener onAllow) {
        PermissionAlterDialogFactory.getAlertDialog(this, getString(R.string.permission_request_title),
                getString(R.string.permission_allow_prompt),
                getString(R.string.why_need_sdcard_permission_for_choose_file), onAllow).show();
    }
}
