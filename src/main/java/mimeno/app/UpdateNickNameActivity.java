/*
 * Edits one field of the signed-in user's profile, chosen by the "type" extra: 0 name, 1 title, 2
 * mobile, 3 emotion signature. The intent must carry "persionalInfo" for the text box to be
 * filled, the length watcher attached and the confirm button wired; without it, confirm has no
 * listener. Confirm fetches the full user record with GetUserDetail, changes the one field and
 * sends the whole record back with UpdateUserDetail, finishing on success. A TextWatcher keeps
 * names under 13 characters and other fields under 51.
 */
package mimeno.app;

import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetUserDetail;
import collaboration.infrastructure.invokeitems.UpdateUserDetail;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

public class UpdateNickNameActivity extends BaseActivity {

	private Button confirm;
	private EditText nickname;
	/**
	 * Any value outside 0 to 3 still goes through the fetch and update, but no field is changed.
	 */
	private int type;
	private View loading;
	/**
	 * A single toast reused through setText for each too-long warning.
	 */
	private Toast toast;
	
	private TextWatcher signatureWatcher = new TextWatcher() {
		
	    private String acceptedText;
	    // Both limits are exclusive, so a name may have at most 12 characters and other fields at
	    // most 50.
	    int max_length_name = 13;
	    int max_length_other = 51;
	    
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			int max_length = max_length_name;
			if (type != 0) {
				max_length = max_length_other;
			}

			// An empty acceptedText marks the text as too long, unless the box itself is empty.
			if(TextUtils.isEmpty(s)){
				acceptedText = "";
			}else if(s.length() < max_length){
			    acceptedText = s.toString();
			}else{
				acceptedText = "";
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			int max_length = max_length_name;
			if (type != 0) {
				max_length = max_length_other;
			}

			// With type 0, typing a 13th character gives length 13, which is not below 13, so
			// acceptedText becomes empty and the text is cut back to its first 12 characters.
			if (TextUtils.isEmpty(acceptedText) && s.length() > 0) {
				// setText here re-enters the watcher; the shorter text passes the length check, so
				// the re-entry stops after one step.
				nickname.setText(s.subSequence(0, max_length - 1));
				nickname.setSelection(max_length - 1);
				toast.setText(R.string.input_too_long);
				toast.show();
			}
		}
	};

	private View.OnClickListener updateSignature = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getAndUpdateUser();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setAbContentView(R.layout.update_user_info);
		AbTitleBar mAbTitleBar = this.getTitleBar();
		mAbTitleBar.setTitleText(R.string.personal_info);
		mAbTitleBar
				.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_iface_bg));
		mAbTitleBar.setLogo(R.drawable.btn_seting_selector);
		mAbTitleBar.setLogoLine(R.drawable.actionbar_line);

		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});

		loading = findViewById(R.id.loading);
		confirm = (Button) findViewById(R.id.confirm);
		nickname = (EditText) findViewById(R.id.nickname);
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		Intent intent = getIntent();

		if (intent.hasExtra("persionalInfo")) {

			this.type = intent.getIntExtra("type", 0);
			String value = intent.getStringExtra("values");
			nickname.setText(value);
			nickname.addTextChangedListener(signatureWatcher);
			nickname.setSelection(nickname.getText().length());
			confirm.setOnClickListener(updateSignature);
		}

		
	}
	
	

	@Override	
	protected void onResume() {		
		super.onResume();		

	}

	private void getAndUpdateUser() {
		// Blank input is refused for every type except 3, so only the emotion signature can be
		// cleared.
		if (TextUtils.isEmpty(nickname.getText().toString()) && type != 3) {
			Toast.makeText(this, getResources().getString(R.string.input_can_not_blank), Toast.LENGTH_SHORT).show();
		} else {
		
			GetUserDetail invokeItem = new GetUserDetail(DirectoryConfiguration.getUserId(this));
			// The update is built on a freshly fetched record, so the UpdateUserDetail call
			// carries the server's current values for every other field.
			DirectoryApplication.getDirectoryEngineInstance().invokeAsync(invokeItem, 4, true, new HttpEngineCallback() {
						@Override
						public void handleSuccess(HttpInvokeItem item,boolean isCache) {
							DirectoryUser result = ((GetUserDetail) item).getOutput();
							// A null record skips the update, but loading is still hidden below.
							if (result != null) {
								switch (type) {
					
								case 0:
									result.name = nickname.getText().toString();
									break;
								case 1:
									result.title = nickname.getText().toString();
									break;
								case 2:
									result.mobile = nickname.getText().toString();
									break;
								case 3:
									result.emotionSignature = nickname.getText().toString();
									break;
								}
								// call UpdateUserDetail
								UpdateUserDetail invokeItem = new UpdateUserDetail(
										result);
								DirectoryApplication.getDirectoryEngineInstance().invokeAsync(invokeItem, 3,
										true, new HttpEngineCallback() {
											@Override
											public void handleSuccess(HttpInvokeItem item,boolean isCache) {
												Toast.makeText(UpdateNickNameActivity.this,
														getResources().getString(
																R.string.update_personal_info_succeed), Toast.LENGTH_SHORT)
														.show();
												loading.setVisibility(View.GONE);
												finish();
											}

											@Override
											public void handleFailure(HttpInvokeItem item,boolean isCache) {
												if(!isCache){
													loading.setVisibility(View.GONE);
													Toast.makeText(UpdateNickNameActivity.this,
															getResources().getString(
																	R.string.network_disable), Toast.LENGTH_SHORT)
														.show();
												}
											}

										});
							}
							// Runs as soon as the update request is queued, so loading is hidden
							// before the update result arrives.
							loading.setVisibility(View.GONE);
						}

						@Override
						public void handleFailure(HttpInvokeItem item,boolean isCache) {
							loading.setVisibility(View.GONE);
							// Loading is hidden on every failure, but only a failure that is not
							// from the cache shows the network toast.
							if(!isCache){
								showToast(R.string.network_disable);
							}
						}
					});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		return super.onOptionsItemSelected(item);	
	}
}
