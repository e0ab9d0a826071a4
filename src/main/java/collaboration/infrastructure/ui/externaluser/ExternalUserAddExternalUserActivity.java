/*
 * Screen for sending a contact request to a directory user in another corporation, with an
 * optional comment of up to 140 characters. onCreate reads the user, the corporation and an
 * optional image hub address from the Intent, fills in the name, email, company and avatar, and
 * wires a live character counter and the send button. addExternalUser posts the request and acts
 * on the returned code. Code 1 opens a confirm dialog whose acceptance calls approvedUserRequest
 * to approve the request named in the result. Each network call shows a LoadingView that both its
 * success and failure callbacks dismiss.
 */
package collaboration.infrastructure.ui.externaluser;

import android.app.Activity;
import android.common.Guid;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.common.Constants;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.ExternalUser.ExternalUserRequestStatus;
import collaboration.infrastructure.directory.models.DirectoryCorporation;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.ExternalUser.ResponseExternalUserRequestItem;
import collaboration.infrastructure.invokeitems.ExternalUser.SendExternalUserRequestItem;
import collaboration.infrastructure.services.ImageHubService;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.images.OnLoadImageCompleted;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.umeng.analytics.MobclickAgent;

public class ExternalUserAddExternalUserActivity extends BaseActivity{
	
	/**
	 * mActivity is this activity, used where an Activity is needed (loading view, dialog,
	 * analytics); mContext is the application context, used for the approval call's user id and
	 * its error toast.
	 */
	private Activity  mActivity;
	private Context mContext;
	private DirectoryCorporation corporation;
	private DirectoryUser user;
	private EditText commentsEt;
	private String defaultImageHubService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_external_user_add_external_user);
		mActivity =  this;
		mContext =  getApplicationContext();
		initActionBar();
		initViewData();
		
		
		inputLengthTv = (TextView) findViewById(R.id.input_length);
		commentsEt = (EditText) findViewById(R.id.input_comments);
		commentsEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Counter shows the current text length, for example "hello" shows 5, and 0 when
				// the field is empty.
				int length =0;
				if (!TextUtils.isEmpty(s)) {
					 length = s.length();
				} 
				inputLengthTv.setText(length+"");	
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// The sequence passed here is kept in temp so afterTextChanged can test its length
				// against the 140 limit.
				temp = s;
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				editStart = commentsEt.getSelectionStart();
				editEnd = commentsEt.getSelectionEnd();
				// Limit the comment to 140 characters
				if (temp.length() > 140) {
					// Deletes from one before the cursor to the selection end, which drops the
					// character just typed; with the cursor at 141 and no selection this is
					// delete(140, 141).
					s.delete(editStart - 1, editEnd);
					// The cursor is saved before setText because resetting the text moves the
					// cursor, and it is restored right after.
					int tempSelection = editStart;
					commentsEt.setText(s);
					commentsEt.setSelection(tempSelection);
				}
			}
		});
		
		
		Button addExternalUserButton = (Button) findViewById(R.id.external_user_add_bt);
		addExternalUserButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The analytics event is logged as soon as the request is started, whatever the
				// server later answers.
				addExternalUser();
				MobclickAgent.onEvent(mActivity, getString(R.string.External_User_Send_Add_Request));
			}
		});
	}

	/**
	 * Sets up the title bar with the screen title and styling, clears its right side and makes the
	 * logo act as the back button.
	 */
	private void initActionBar() {
		AbTitleBar mAbTitleBar = getTitleBar();
		mAbTitleBar.setTitleText(getResources().getString(R.string.title_add_external_user));
		mAbTitleBar.setLogo(R.drawable.btn_iface_selector);
		mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
		mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_iface_bg));
		mAbTitleBar.clearRightView();
		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
				
			}
		});
	}
	
	/**
	 * Cursor positions captured in afterTextChanged and used when trimming text over the limit.
	 */
	private int editStart;
	private int editEnd;
	private CharSequence temp;
	private TextView inputLengthTv;
	
	/**
	 * Reads the extras "DirectoryUser", "DirectoryCorporation" and "DefaultImageHubService"; the
	 * name, email and company fields are filled only when their object is present.
	 */
	private void initViewData() {
		
		user = (DirectoryUser)getIntent().getSerializableExtra("DirectoryUser");
		corporation = (DirectoryCorporation)getIntent().getParcelableExtra("DirectoryCorporation");
		defaultImageHubService = getIntent().getStringExtra("DefaultImageHubService");
		
		if(user!= null){
			TextView name = (TextView) findViewById(R.id.external_user_name);
			name.setText(user.name);
			TextView email = (TextView) findViewById(R.id.external_user_email);
			email.setText(user.email);
		}
		
		if(corporation != null){
			TextView company = (TextView) findViewById(R.id.external_user_company);
			company.setText(corporation.name);
		}
		
		ImageView avatar = (ImageView) findViewById(R.id.avatarView);
		// The default avatar shows until the portrait loads, and tagging the view with user.id
		// lets the load callback check which user the view belongs to.
		avatar.setImageResource(R.drawable.default_avatar);
		avatar.setTag(user.id);
		// A non-empty hub address from the Intent gets its own ImageHubService with "dir";
		// otherwise the shared directory hub from CollaborationHeart builds the URL. Both ask for
		// a square PNG of portraitSizeS with the same arguments.
		if(!TextUtils.isEmpty(defaultImageHubService)){		
			ImageHubService directoryImageHub = new ImageHubService(defaultImageHubService, "dir", null);
			String portraitUrl = directoryImageHub.getImageUrl(user.portraitId, 7, 
					Constants.portraitSizeS,Constants.portraitSizeS, "png");
			BOImageLoader.getInstance().DisplayImage(portraitUrl, avatar, new OnLoadImageCompleted() {
				
				@Override
				public void OnLoadImageFailed() {	
				}
				
				@Override
				public void OnLoadImageCompleted(View view, Bitmap bitmap) {
					// The bitmap is applied only if the view's tag still equals this user's id;
					// any other tag puts the default avatar back.
					Guid userId = (Guid) view.getTag();
					if (user.id.equals(userId)) {
						((ImageView) view).setImageBitmap(bitmap);
					}
					else{
						((ImageView) view).setImageResource(R.drawable.default_avatar);
					}
				}
			});			
		}else{
			String portraitUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7, 
					Constants.portraitSizeS,Constants.portraitSizeS, "png");
			BOImageLoader.getInstance().DisplayImage(portraitUrl, avatar, new OnLoadImageCompleted() {
				
				@Override
				public void OnLoadImageCompleted(View view, Bitmap bitmap) {
					Guid userId = (Guid) view.getTag();
					if (user.id.equals(userId)) {
						((ImageView) view).setImageBitmap(bitmap);
					}
					else{
						((ImageView) view).setImageResource(R.drawable.default_avatar);
					}
				}
				
				@Override
				public void OnLoadImageFailed() {	
				}
			});
		}
		
	}
	
	/**
	 * Wraps the comment as JSON, for example an empty comment becomes {"Text":""}, and sends it
	 * with the current user's id, the corporation id and the target user's id.
	 */
	private void addExternalUser(){
		LoadingView.show(this, this);
		String comments = commentsEt.getText().toString();
		JsonWriter writer = new JsonWriter();
		writer.beginObject();
		writer.name("Text").value(TextUtils.isEmpty(comments) ? "" : comments);
		writer.endObject();
		SendExternalUserRequestItem item = new SendExternalUserRequestItem(DirectoryConfiguration.getUserId(this), corporation.id, user.id, 1, writer.close());
		DirectoryApplication.getDirectoryEngineInstance().invokeAsync(item, 
				3, 
				true, 
				new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {

			@Override
			public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
				LoadingView.dismiss();
				SendExternalUserRequestItem.Result result = ((SendExternalUserRequestItem) item).getOutput();
				// The numeric result code is cast to int so it can drive the switch.
				switch ((int) result.code) {
				case 0:
					Toast.makeText(ExternalUserAddExternalUserActivity.this, R.string.external_user_request_success, Toast.LENGTH_LONG).show();
					// RESULT_OK tells the calling screen the request was sent before this one
					// closes.
					setResult(Activity.RESULT_OK);
					finish();
					break;

				case -1:
					Toast.makeText(ExternalUserAddExternalUserActivity.this, R.string.external_user_add_failed, Toast.LENGTH_SHORT).show();
					break;

				case -3:
					Toast.makeText(ExternalUserAddExternalUserActivity.this, R.string.search_result_is_colleague, Toast.LENGTH_SHORT).show();
					break;
					
				// The dialog message is formatted with the user's name. The screen stays open
				// until the user accepts, which approves the request with the id carried in the
				// result.
				case 1:
					String message = getResources().getString(R.string.external_user_dialog_message_user_with_each_other);
					DialogUtility.showAlertDialog(mActivity,String.format(message, user.name), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							approvedUserRequest(result.targetUserExternalRequestId);
						}});
					break;

				// Any code not listed above gets the same failure toast as -1.
				default:
					Toast.makeText(ExternalUserAddExternalUserActivity.this, R.string.external_user_add_failed, Toast.LENGTH_SHORT).show();
					break;
				}
			}

			@Override
			public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
				// On failure the only step here is hiding the loading view.
				LoadingView.dismiss();
				
			}});
	}
	
	/**
	 * Sends an Approved status for the given request id, with the current user's id and null as
	 * the last argument. Code 0 closes the screen without calling setResult, so unless a result
	 * was set earlier the caller sees Android's default RESULT_CANCELED. Any other code shows an
	 * error toast and keeps the screen open.
	 */
	private void approvedUserRequest(Guid targetUserExternalRequestId) {
		LoadingView.show(mActivity, mActivity);
		ResponseExternalUserRequestItem item = new ResponseExternalUserRequestItem(DirectoryConfiguration.getUserId(mContext), targetUserExternalRequestId, ExternalUserRequestStatus.toInt(ExternalUserRequestStatus.Approved), null);
		DirectoryApplication.getDirectoryEngineInstance().invokeAsync(item, 
				3, 
				true, 
				new HttpEngineHandleStatusCallBack(this,  HttpEngineHandleStatusCallBack.RequestType.Operation, true ) {

					@Override
					public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
						LoadingView.dismiss();
						ResponseExternalUserRequestItem.Result result = ((ResponseExternalUserRequestItem)item).getOutput();
						switch((int)result.code){
						case 0:
							finish();
							break;
						default:
							Toast.makeText(mContext, R.string.operation_http_error, Toast.LENGTH_SHORT).show();
							break;
						}
					 }

					@Override
					public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
						LoadingView.dismiss();
					 }});
	}

}
