/*
 * Lets the user browse external storage from its root and pick one file to attach, but only after
 * the storage read permission is granted. The permission callbacks call initData, which lists the
 * root and installs a click handler. That handler either descends into a folder or validates the
 * picked file, while the back view climbs one level by trimming filePath. filePath is the cursor
 * both handlers read and rewrite, and each FileAdapter carries the folder it lists as rootPath. A
 * picked file is refused if it exceeds the size limit and confirmed if its name is already in
 * fileNames; otherwise it goes to UploadDocumentActivity or back to the caller as the result.
 */
package mimeno.momentgarden.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.common.Storage;
import android.common.Utils.FileUtility;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.common.view.ui.FileAdapter;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.LoadingView;

import com.bo.permission.OnPermissionCallback;
import com.bo.permission.PermissionAlterDialogFactory;
import com.bo.permission.PermissionHelper;

import java.io.File;
import java.util.ArrayList;

public class ChooseDocumentActivity extends BaseActivity 
{
	private ListView fileTree;
	private TextView currentPath;
	private View backToForward;
	/**
	 * Absolute path of the folder shown, or of the file just tapped; set by initData, item clicks
	 * and the back view, and empty until initData runs.
	 */
	private String filePath;
	/**
	 * Names already attached by the caller, from the "fileNames" extra; may be null, which
	 * isOverWrite treats as no names.
	 */
	private ArrayList<String> fileNames;
	/**
	 * From the "isswitchtouploadactivity" extra, default true: whether a picked file opens
	 * UploadDocumentActivity or is returned through setResult.
	 */
	private boolean isSwitchToUploadActivity;
	private long allowedMaxFileSize = 0;	//get from outside,means allowed max attach file size
	/**
	 * 30 * 1024 * 1024 = 31,457,280 bytes, used when the caller passes no limit.
	 */
	private long defaultAllowedMaxFileSize = (long) (30 * 1024 * 1024);	//30MB, means default allowed max attach file size
    private PermissionHelper permissionHelper;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		// A missing extra reads as 0, so both an absent and an explicit 0 limit fall back to the
		// 30MB default below.
		allowedMaxFileSize = getIntent().getLongExtra("allowedMaxFileSize", 0);
		if(allowedMaxFileSize == 0)
		{
			allowedMaxFileSize = defaultAllowedMaxFileSize;
		}
		setAbContentView(R.layout.choose_file_view);
		AbTitleBar mAbTitleBar = getTitleBar();
		mAbTitleBar.setTitleText(R.string.choose_file_title);
		mAbTitleBar.setLogo(R.drawable.menu_itask_back_selector);
		mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
		mAbTitleBar.setTitleBarBackgroundDrawable(this.getResources().getDrawable(R.drawable.actionbar_itask_bg));
		mAbTitleBar.setTitleTextMargin(10, 0, 0, 0);
		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onBackPressed();
			}
		});
		fileNames=getIntent().getStringArrayListExtra("fileNames");
		isSwitchToUploadActivity=getIntent().getBooleanExtra("isswitchtouploadactivity", true);
		fileTree = (ListView) findViewById(R.id.file_tree);
		currentPath = (TextView) findViewById(R.id.current_path);
		backToForward = (View) findViewById(R.id.back_to_forward);
		backToForward.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{
				// Climbs one level unless already at the storage root or before initData has set a
				// path.
				if(!TextUtils.isEmpty(filePath)&&!filePath.equals(Storage.getEnvironmentStorageRoot()))
				{
					// Strips the last path segment plus its separator, e.g.
					// "/storage/emulated/0/Docs" ends in "Docs" (4 chars), so 4 + 1 characters are
					// cut, leaving "/storage/emulated/0".
					String[] objects= filePath.split(File.separator);
					int valueLength=0;
					if(objects.length>0)
					{
						valueLength=objects[objects.length-1].length();
					}
					filePath = filePath.substring(0,filePath.length()-valueLength-1);
					File dir =new File(filePath);
					// A fresh adapter is built so the item click handler, which reads rootPath
					// from the current adapter, resolves later taps against the parent folder.
					if(dir.isDirectory())
					{
						String[] values = dir.list();
                        fileTree.setAdapter(new FileAdapter(ChooseDocumentActivity.this,filePath,values));
					}
				}
				currentPath.setText(filePath);
			}
		});

        // The list is only filled once the permission flow reaches a granted state; until then it
        // stays empty.
        checkSDcardPermission();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards the system result so the helper can fire the matching OnPermissionCallback
        // method; without it a runtime grant would never reach initData.
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void checkSDcardPermission() {
        // Creates the helper once and reuses it on later calls.
        if (permissionHelper == null) {
            permissionHelper = PermissionHelper.getInstance(this, new OnPermissionCallback() {
                // Granted now, already granted, or no permission needed all lead to the same
                // initData call.
                @Override
                public void onPermissionGranted(@NonNull String[] permissionName) {
                    initData();
                }

                @Override
                public void onPermissionDeclined(@NonNull String[] permissionName) {
                    showToast(R.string.why_need_sdcard_permission_for_choose_file);
                }

                @Override
                public void onPermissionPreGranted(@NonNull String permissionsName) {
                    initData();

                }

                @Override
                public void onPermissionNeedExplanation(@NonNull final String permissionName) {
                    // Shows a rationale dialog whose button asks for the permission again through
                    // the same helper.
                    LoadingView.dismiss();
                    AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog(ChooseDocumentActivity.this, getString(R.string.permission_request_title),
                            getString(R.string.permission_allow_prompt), getString(R.string.why_need_sdcard_permission_for_choose_file), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    permissionHelper.requestAfterExplanation(permissionName);
                                }
                            });
                    if(!alertDialog.isShowing()){
                        alertDialog.show();
                    }
                }

                @Override
                public void onPermissionReallyDeclined(@NonNull String permissionName) {
                    // After a permanent denial, the dialog's button sends the user to the app's
                    // system settings instead of asking again.
                    LoadingView.dismiss();
                    AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog(ChooseDocumentActivity.this, getString(R.string.permission_request_title),
                            getString(R.string.permission_allow_prompt), getString(R.string.why_need_sdcard_permission_for_choose_file), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    permissionHelper.openSettingsScreen();
                                }
                            });
                    if(!alertDialog.isShowing()){
                        alertDialog.show();
                    }
                }

                @Override
                public void onNoPermissionNeeded(@NonNull Object permissionName) {
                    initData();
                }
            });
        }
        // Asks only for read access, which is all the listing and size checks need.
        permissionHelper.setForceAccepting(false).request("android.permission.READ_EXTERNAL_STORAGE");
    }

    private void initData() {
        // Always starts at the storage root, so each call resets any earlier navigation.
        File file = new File(Storage.getEnvironmentStorageRoot());
        filePath = file.getAbsolutePath();
        File fil = new File(filePath);
        currentPath.setText(filePath);
        if(fil.isDirectory())
        {
            String[] values = fil.list();
            fileTree.setAdapter(new FileAdapter(ChooseDocumentActivity.this,filePath,values));
            // Registered once; it keeps working after adapters are swapped because it looks up the
            // current adapter on each tap.
            fileTree.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    FileAdapter adapter = (FileAdapter) fileTree.getAdapter();
                    // Joins the tapped name to the folder the current adapter lists, e.g. rootPath
                    // "/storage/emulated/0" and item "Docs" give "/storage/emulated/0/Docs".
                    filePath = adapter.rootPath+File.separator+adapter.getItem(i);
                    File fil = new File(filePath);
                    if(fil.isDirectory())
                    {
                        String[] values = fil.list();
                        fileTree.setAdapter(new FileAdapter(ChooseDocumentActivity.this,filePath,values));
                    }
                    else{
                        File chosenFile = new File(filePath);
                        // Files larger than allowedMaxFileSize are refused with a toast showing
                        // the limit, formatted by FileUtility.
                        if(chosenFile.length()> allowedMaxFileSize || (allowedMaxFileSize==0 && chosenFile.length()>defaultAllowedMaxFileSize))
                        {
                            String text = String.format(ChooseDocumentActivity.this.getResources().getString(R.string.selectfile_allowed_maxsize), FileUtility.computeFileSize(allowedMaxFileSize));
                            Toast.makeText(ChooseDocumentActivity.this, text, Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            // A name already in fileNames needs confirmation; confirming returns
                            // only filePath to the caller, without the fileName extra that the
                            // last branch adds.
                            if(isOverWrite(chosenFile.getName()))
                            {
                                DialogUtility.showAlertDialog(ChooseDocumentActivity.this,
                                        R.string.text_moss_file_down_is_over,R.string.text_moss_overwrite,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                Intent data=new Intent();
                                                data.putExtra("filePath", filePath);
                                                setResult(Activity.RESULT_OK, data);
                                                finish();
                                            }
                                        }
                                );
                            }else if(isSwitchToUploadActivity)
                            {
                                // Hands the file to UploadDocumentActivity and closes the picker
                                // instead of returning a result.
                                Intent intent = new Intent(ChooseDocumentActivity.this,UploadDocumentActivity.class);
                                intent.putExtra("filePath", filePath);
                                intent.putExtra("fileName",chosenFile.getName());
                                startActivity(intent);
                                finish();
                            }else if(!isSwitchToUploadActivity)
                            {
                                // Returns both the path and the bare name as RESULT_OK for the
                                // caller to attach.
                                Intent data=new Intent();
                                data.putExtra("filePath", filePath);
                                data.putExtra("fileName", chosenFile.getName());
                                setResult(Activity.RESULT_OK, data);
                                finish();
                            }
                        }
                    }
                    // Runs on every tap, so the label shows the tapped file's path as well as
                    // folder paths.
                    currentPath.setText(filePath);
                }
            });

        }

    }

    @Override
	    protected void onDestroy() {
	    	// Drops view references and swaps in an empty layout before the base teardown.
	    	fileTree = null;
	    	currentPath = null;
	    	backToForward = null;
			setContentView(R.layout.view_null);
	    	super.onDestroy();
	    }
	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) 
		{
	        switch (item.getItemId()) 
	        {
	        case android.R.id.home:
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	        }
	    }

	    /**
	     * 
	     * @param text
	     * @return true the file is over
	     */
	    public boolean isOverWrite(String text)
	    {
	    	// Exact, case-sensitive match against fileNames; a null or empty list yields false,
	    	// and the loop stops at the first match.
	    	boolean isOverWrite=false;
	    	if(fileNames==null||fileNames.size()==0)
	    	{
	    	}
	    	else
	    	{
	    		for(String value:fileNames)
	    		{
	    			if(text.equals(value))
	    			{
	    				isOverWrite=true;
	    				return isOverWrite;
	    			}
	    		}
	    	}
	    	return isOverWrite;
	    }
}
