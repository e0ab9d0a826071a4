/*
 * Shows the signed-in user's organization (name, readable id, role) and lets administrators manage
 * users, departments, the approval rule for joining and the check-in radius. It also lets any
 * member leave the organization. onCreate fills the static views and then requests a user
 * corporation summary. That summary's callback decides the role view, starts the radius and
 * approval requests, and may replay the leave flow. Leaving branches on the summary's user and
 * admin counts. A sole administrator must first add other administrators through the friend
 * picker, and only then is the exit request sent. Shared state is the loaded summary, the current
 * and pending radius, and a flag that marks a summary reload started by the leave button.
 */
package mimeno.app;

import android.app.Activity;
import android.app.Dialog;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.AddGroupMembers;
import collaboration.infrastructure.invokeitems.ClientSetting;
import collaboration.infrastructure.invokeitems.ExitCorporation;
import collaboration.infrastructure.invokeitems.GetNeedApprovalForJoinCorporation;
import collaboration.infrastructure.invokeitems.GetUserCorporationSummary;
import collaboration.infrastructure.invokeitems.SetNeedApprovalForJoinCorporation;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.EditDepartmentActivity;
import collaboration.infrastructure.ui.InsideWebActivity;
import collaboration.infrastructure.ui.PickFriendsActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.andbase.PickFriendsType;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * 我的组织
 *
 */
public class MyCorporationActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code for the friend picker started by responseToAddPeople; onActivityResult matches
	 * on it to collect the new administrators.
	 */
	private static final int ADD_PEOPLE_RESULT_CODE = 1001;
	
	private LinearLayout corporationManageView;
	private CheckBox corporationNeedApproval;
	private TextView corporationIdentity;
	private Button changeCorporation;
	private Activity mActivity;
	
	private LinearLayout allowMetersLL;
	private TextView allowMetersTv;
	
	/**
	 * Radius last confirmed by the server. It is updated only by a successful read in
	 * getAllowRadioMeters or a successful write in setAllowMeters.
	 */
	private int nowAllowedRadiusInMeters; //签到指定距离
	/**
	 * Radius chosen in the picker but not yet saved. It is reset to the confirmed value each time
	 * the picker opens, so an untouched picker sends nothing.
	 */
	private int newAllowedRadiusInMeters; //新的签到指定距离
	
	/**
	 * Null until a summary request succeeds with code 0. responseToChangeCorporation reloads it
	 * when null, and addManager reads its administrators group id.
	 */
	private GetUserCorporationSummary.UserCorporationSummary userCorporationSummary;
	/**
	 * True only while a summary reload was triggered by the leave button. The summary callbacks
	 * read it to choose between replaying the leave flow or toasting an error, and showing the
	 * fallback role view. They then clear it.
	 */
	private boolean getAdminForChangeCorporation=false;
	private HttpEngine directoryEngine;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		setAbContentView(R.layout.corporation_detail);
		initAbTitleBar();
		initView();
		setListener();
		// Starts the summary request whose callback fills the role-dependent parts of the screen.
		getUserIsAdmin();
	}

	private void initAbTitleBar() {
		AbTitleBar abTitleBar = getTitleBar();
		abTitleBar.setTitleText(R.string.corporation_info);
		abTitleBar.setLogo(R.drawable.qr_back_selector);
	}

	private void initView() {
		corporationManageView=(LinearLayout) findViewById(R.id.ll_manager_view);
		corporationNeedApproval = (CheckBox) findViewById(R.id.tb_need_approval);
		corporationIdentity=(TextView) findViewById(R.id.corporation_identity);
		changeCorporation=(Button) findViewById(R.id.change_corporation);
		
		allowMetersLL=(LinearLayout) findViewById(R.id.allow_meters_ll);
		allowMetersTv=(TextView) findViewById(R.id.allow_meters_value);
		// Office 365 sign-ins hide the organization QR entry and its divider line.
		if (LoginConfiguration.isO365Login(this)) {
			findViewById(R.id.corporation_qr_top_line).setVisibility(View.GONE);
			findViewById(R.id.corporation_qr_info).setVisibility(View.GONE);
		} else {
			findViewById(R.id.corporation_qr_top_line).setVisibility(View.VISIBLE);
			findViewById(R.id.corporation_qr_info).setVisibility(View.VISIBLE);
		}


		TextView corporationName = (TextView) findViewById(R.id.corporation_name);
		corporationName.setText(DirectoryConfiguration.getCorporationInfoName(mActivity));
		TextView corporationId = (TextView) findViewById(R.id.corporation_id);
		corporationId.setText(DirectoryConfiguration.getCorporationInfoReadableId(mActivity).toString());
		
		// Hidden until the summary callback decides whether this account may leave or switch
		// organization.
		changeCorporation.setVisibility(View.GONE);
		
	}
	
	private void setListener() {
        findViewById(R.id.corporation_qr_info).setOnClickListener(this);
        findViewById(R.id.corporation_identity_info).setOnClickListener(this);
        findViewById(R.id.corporation_manager_info).setOnClickListener(this);
        findViewById(R.id.corporation_user_manage).setOnClickListener(this);
        findViewById(R.id.corporation_department_manage).setOnClickListener(this);
        findViewById(R.id.feature_renewal_layout).setOnClickListener(this);
        
        allowMetersLL.setOnClickListener(this);
        changeCorporation.setOnClickListener(this);
        corporationNeedApproval.setOnClickListener(this);
	}
	
	private void getUserIsAdmin(){
		// On the success path this loading view is dismissed by the radius request callbacks,
		// which the summary callback starts. On the failure path the summary callback dismisses it
		// itself.
		LoadingView.show(this, this, R.string.cube_ptr_refreshing);
		GetUserCorporationSummary getUserCorporationSummary=new GetUserCorporationSummary(DirectoryConfiguration.getCorporationId(this),LoginConfiguration.getAccountType(this),LoginConfiguration.getAccountName(this));
		directoryEngine = CollaborationHeart.getDirectoryEngineInstance();
		if(directoryEngine!=null){
			directoryEngine.invokeAsync(getUserCorporationSummary, 3, true, getUserCorporationSummaryCallBack);
		}else{
			// Without an engine, a reload started by the leave button only reports an error. An
			// initial load falls back to showData.
			if (getAdminForChangeCorporation) {
				showToast(R.string.operation_http_error);
				getAdminForChangeCorporation = false;
			}else{
				showData();
			}
		}
	}
	
	/**
	 * Reads the check-in radius for the corporation and shows it in allowMetersTv. It is called
	 * from the summary success callback for every user, not only administrators.
	 */
	private void getAllowRadioMeters(){
		ClientSetting setting = new ClientSetting(Guid.parse("814C99FA-35B7-4327-804C-9DA45EA61AC7"), DirectoryConfiguration.getClientInstallationId(this), DirectoryConfiguration.getCorporationId(this));
		HttpEngine directoryEngine = CollaborationHeart.getDirectoryEngineInstance();
		if(directoryEngine!=null){
			directoryEngine.invokeAsync(setting, 3, true, new HttpEngineCallback() {
				
				@Override
				public void handleSuccess(HttpInvokeItem item, boolean isFromCache) {
			    	LoadingView.dismiss();
			    	ClientSetting.Result result = ((ClientSetting) item).getOutput();
			    	// A non-zero result code hides the radius label instead of showing a stale
			    	// value. nowAllowedRadiusInMeters then keeps its previous value (0 on first
			    	// load).
			    	if(result.code == 0)
			    	{
			    	    nowAllowedRadiusInMeters = result.allowedRadiusInMeters;
			    	    allowMetersTv.setVisibility(View.VISIBLE);
			    	    allowMetersTv.setText(getString(R.string.check_range, Integer.toString(nowAllowedRadiusInMeters)));
			    	}else
			    	{
			    	    allowMetersTv.setVisibility(View.GONE);
			    	}
				}
				
				@Override
				public void handleFailure(HttpInvokeItem item, boolean isFromCache) {
					LoadingView.dismiss();
			    	allowMetersTv.setVisibility(View.GONE);
				}
			});
		}
	}
	/**
	 * 展示数据
	 */
	private void showData(){
		//是否为商用用户
		if(LoginConfiguration.isShowFeatureRenewal(mActivity)){
			corporationIdentity.setText(mActivity.getString(R.string.manager));
			corporationManageView.setVisibility(View.VISIBLE);
			// Placeholder text. It is replaced only if a radius is later loaded, which in this
			// fallback path is not requested.
			allowMetersTv.setText(getString(R.string.check_range_prompt));
			getNeedApprovalForJoinCorporation();
		}else{
			corporationIdentity.setText(mActivity.getString(R.string.normal_user));
			corporationManageView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.corporation_qr_info:
			responseToCorporationQrInfo();
			break;
		case R.id.corporation_manager_info:
			responseToCorporationManagerInfo();
			break;
		case R.id.corporation_department_manage:
			Intent editDepartmentIntent = new Intent(this, EditDepartmentActivity.class);
			startActivity(editDepartmentIntent);
			break;
		case R.id.corporation_user_manage:
			Intent intent = new Intent(this, UserManageListActivity.class);
			startActivity(intent);
			break;
		case R.id.tb_need_approval:
			// A CheckBox has already flipped itself when this listener runs, so the click is
			// undone here. The opposite of the restored state is then requested from the server.
			// For example, checked becomes auto-unchecked, is re-checked here, and false is sent.
			// The box shows the new value only after setNeedApprovalForJoinCorporation succeeds.
			corporationNeedApproval.setChecked(!corporationNeedApproval.isChecked());
			setNeedApprovalForJoinCorporation(corporationNeedApproval.isChecked()?false:true);
			break;
		case R.id.allow_meters_ll:
			responseToSortFilter();
			break;
		case R.id.change_corporation:
			responseToChangeCorporation();
			break;
		case R.id.feature_renewal_layout:
			responseToFeatureRenewalInfo();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Opens a bottom sheet with a wheel picker for the check-in radius and saves the choice only
	 * if it differs from the confirmed radius.
	 */
	private void responseToSortFilter() {
        final Dialog dialog = new Dialog(mContext, R.style.dialog_fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //设置无标题  
        dialog.setContentView(R.layout.sort_select_layout);
        final NumberPicker np = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        Button commitBtn=(Button) dialog.findViewById(R.id.commitBtn);
        commitBtn.setTextColor(getResources().getColor(R.color.isetting));
        TextView title=(TextView) dialog.findViewById(R.id.title);
        title.setText(getString(R.string.check_range_prompt));
        final String[] propertyArray= getResources().getStringArray(R.array.check_range_filter_array);
        // Maps the confirmed radius to a picker index: 50→0, 100→1, 200→2, 500→3, and any other
        // value, including 1000 or an unloaded 0, →4. This mapping and the one in onValueChange
        // must match the order of check_range_filter_array.
        int selectIndex = 0;
        if (nowAllowedRadiusInMeters == 50) {
        	
        	selectIndex = 0;
        } else if (nowAllowedRadiusInMeters == 100) {
            
        	selectIndex = 1;
        } else if (nowAllowedRadiusInMeters == 200) {
            
        	selectIndex = 2;
        } else if (nowAllowedRadiusInMeters == 500) {
            
        	selectIndex = 3;
        }else {
            
        	selectIndex = 4;
        }
        np.setDisplayedValues(propertyArray);
        np.setMaxValue(propertyArray.length-1);  
        np.setMinValue(0);  
        np.setValue(selectIndex);   
        newAllowedRadiusInMeters = nowAllowedRadiusInMeters;
        np.setFocusable(true);  
        np.setFocusableInTouchMode(true);
        // Wrapping is disabled, so the wheel stops at the first and last entries instead of
        // looping.
        np.setWrapSelectorWheel(false);
        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
  
            @Override  
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Inverse of the index mapping above. For example, scrolling from index 2 (200) to
                // 4 stores 1000, and commit then sends it because 1000 differs from 200.
                switch (newVal) {  
                case 0:  
                	newAllowedRadiusInMeters = 50;
                    break; 
                case 1:  
                	newAllowedRadiusInMeters = 100;
                    break;  
                case 2:  
                	newAllowedRadiusInMeters = 200;
                    break;  
                case 3:  
                	newAllowedRadiusInMeters = 500;
                    break;  
                case 4:  
                	newAllowedRadiusInMeters = 1000;
                    break;
                }  
            }  
        });
        commitBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // The request is sent only on a real change. On an unchanged value the dialog just
                // closes.
                if (newAllowedRadiusInMeters != nowAllowedRadiusInMeters) {
                	setAllowMeters();
                }
                dialog.dismiss();
			}
		});
        setNumberPickerLineColor(np,R.color.isetting);
        setDialogLayout(dialog);
        dialog.show();
    }
	

	/**
	 * Writes newAllowedRadiusInMeters to the server. Only on result code 0 does it become the
	 * confirmed radius and replace the label text; otherwise the old value stays.
	 */
	private void setAllowMeters() {
		LoadingView.show(this, this);
		ClientSetting setting = new ClientSetting(Guid.parse("814C99FA-35B7-4327-804C-9DA45EA61AC7"), DirectoryConfiguration.getCorporationId(this), newAllowedRadiusInMeters);
		HttpEngine directoryEngine = CollaborationHeart.getDirectoryEngineInstance();
		if(directoryEngine!=null){
			directoryEngine.invokeAsync(setting, 3, true, new HttpEngineCallback() {
				@Override
				public void handleSuccess(HttpInvokeItem item, boolean isFromCache) {
			    	LoadingView.dismiss();
					ClientSetting.Result result = ((ClientSetting) item).getOutput();
					if (result.code == 0) {
						showToast(R.string.operation_http_success);
						nowAllowedRadiusInMeters = newAllowedRadiusInMeters;
						allowMetersTv.setText(getString(R.string.check_range, Integer.toString(nowAllowedRadiusInMeters)));
					} else {
						showToast(R.string.operation_http_error);
					}
				}
				@Override
				public void handleFailure(HttpInvokeItem item, boolean isFromCache) {
			    	LoadingView.dismiss();
			    	showToast(R.string.operation_http_error);
				}
			});
		}
	}

	/**
	 * 修改分割线的颜色
	 * @param mNumberPicker
	 * @param color
	 */
	private void setNumberPickerLineColor(NumberPicker mNumberPicker, int color)
	{
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(mNumberPicker, new ColorDrawable(getResources().getColor(color)));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // Stops after the first field with the matching name, since only one is looked
                // for.
                break;
            }
        }
	}
	
	/**
	 * Turns the dialog into a full-width sheet anchored to the bottom of the screen with its own
	 * enter and exit animation.
	 */
	private void setDialogLayout(Dialog dialog){
		Window dialogWindow = dialog.getWindow(); 
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); 
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL); 
        dialogWindow.setWindowAnimations(R.style.dialogWindowAnim); 
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; 
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; 
        dialogWindow.setAttributes(lp); 
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
       // Clears the decor view's default padding so the content really spans the full width set
       // above.
       dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
	}
	private void responseToCorporationManagerInfo() {
		Intent intent = new Intent(this, CorporationManagerListActivity.class);
		// Administrator status is read back from the manage section's visibility. That visibility
		// was set by the summary callback or by showData.
		if(corporationManageView.getVisibility()==View.VISIBLE){
			intent.putExtra("IsAdmin", true);
		}else{
			intent.putExtra("IsAdmin", false);
		}
		startActivity(intent);
	}

	private void responseToCorporationQrInfo() {
		startActivity(new Intent(this, MyCorporationQrActivity.class));
	}

	/**
	 * Records an analytics event and marks the renewal as seen in LoginConfiguration. It then
	 * opens the renewal page in the in-app browser.
	 */
	private void responseToFeatureRenewalInfo(){
		MobclickAgent.onEvent(this, getString(R.string.Home_Setting_Renewal));
		LoginConfiguration.setFeatureRenewal(this);
		Intent featureRenewal=new Intent(this,InsideWebActivity.class);
		// The placeholders are filled in order with the app client id, the corporation id and the
		// system language id. The result is appended to the default service base URL.
		String patternFeatureRenewal="Clients/{0}/Corporations/{1}/FeatureRenewal?lcid={2}";
		String mimeNoEngineUrl = DirectoryConfiguration.getDefaultMimeNoService(CollaborationHeart.getAppContext());
		String urlFeatureRenewal=UrlUtility.combine(mimeNoEngineUrl, UrlUtility.format(patternFeatureRenewal, CollaborationHeart.appClientId,
			DirectoryConfiguration.getCorporationId(this),AppProfileUtils.getSystemLanguageId()));
		featureRenewal.putExtra("Url", urlFeatureRenewal);
		featureRenewal.putExtra("MainColorResId", R.color.isetting);
		featureRenewal.putExtra("Title", getString(R.string.feature_renewal));
		startActivity(featureRenewal);
	}
	
	//更换公司
	private void responseToChangeCorporation() {
		// Summary not loaded yet: the flag makes the summary callback call this method again once
		// the data arrives, or toast an error if it cannot.
		if (userCorporationSummary==null) {
			getAdminForChangeCorporation=true;
			getUserIsAdmin();
		}else {
			// A user count of 1 means this user is the only member, so leaving dissolves the
			// organization and gets its own warning text.
			if (userCorporationSummary.AvailableUserCount==1) {
				//公司解散
				responseToDissolutionCorporation();
			}else {
				//是否是管理员
				if (userCorporationSummary.IsAdmin) {
					// A sole administrator must hand over the role first. Other administrators and
					// non-admins go straight to the exit prompt.
					if (userCorporationSummary.AdminUserCount==1) {
						//引导去添加管理员 然后再走离职
						responseToChangeAdminCorporation();
					}else {
						//直接走离职
						responseToExitCorporation();
					}
				}else {
					//直接走离职
					responseToExitCorporation();
				}
			}
		}

	}
	//公司解散 直接走离职
	private void responseToDissolutionCorporation(){
		// Shows the dissolution prompt. Its positive button sends the same exit request as a
		// normal leave; only the warning text differs.
		DialogUtility.showPositiveNegativeAlertDialog(this,
				R.string.exit_corporation_dissolution_prompt, 
				R.string.exit_corporation,
				R.string.exit_corporation_consider, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exitCorporationMethod(true);
						dialog.dismiss();
					}
				});
	}
	//非公司解散
	private void responseToExitCorporation() {
		DialogUtility.showPositiveNegativeAlertDialog(this,
				R.string.exit_corporation_prompt, 
				R.string.exit_corporation,
				R.string.exit_corporation_consider, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exitCorporationMethod(true);
						dialog.dismiss();
					}
				});
	}
	//添加管理员
	private void responseToChangeAdminCorporation() {
		DialogUtility.showPositiveNegativeAlertDialog(this,
				R.string.exit_corporation_change_admin_prompt, 
				R.string.exit_corporation,
				R.string.exit_corporation_consider, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming starts the handover: pick new administrators, add them, and
						// then leave.
						responseToAddPeople();
						dialog.dismiss();
					}
				});
	}
	
	//离开公司
	private void exitCorporationMethod(boolean needShowLoading){
		HttpEngine directoryEngine = CollaborationHeart.getDirectoryEngineInstance();
		if (directoryEngine != null) {
			ExitCorporation exitCorporation = new ExitCorporation(DirectoryConfiguration.getCorporationId(this), LoginConfiguration.getAccountType(this), LoginConfiguration.getAccountName(this));
			if(needShowLoading){
				LoadingView.show(this, this);
			}
			directoryEngine.invokeAsync(exitCorporation, 3,true, exitCorporationCallback);
		} else {
			showToast(R.string.operation_http_error);
		}
	}
	/**
	 * 添加联系人
	 */
	private void responseToAddPeople() {
		// Multi-select friend picker. It excludes the current user, so the handover cannot pick
		// only oneself.
		Intent intent = new Intent(this, PickFriendsActivity.class);
		intent.putExtra("PickType", PickFriendsType.toInt(PickFriendsType.SETTING));
		intent.putExtra("isSingleSelected", false);
		intent.putExtra("AddLogo", R.drawable.btn_task_back_arrow_nomal);
		ArrayList<Guid> withoutUsers = new ArrayList<>();
		withoutUsers.add(DirectoryConfiguration.getUserId(this));
		intent.putExtra("withoutUsers", withoutUsers);
		intent.putExtra("Merge", true);
		startActivityForResult(intent, ADD_PEOPLE_RESULT_CODE);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		// Cancelled or failed picks are ignored. An empty or missing "users" list also sends no
		// request.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ADD_PEOPLE_RESULT_CODE:
				@SuppressWarnings("unchecked")
				ArrayList<DirectoryUser> chooseUser = (ArrayList<DirectoryUser>) imageReturnedIntent.getExtras().get("users");
				if (chooseUser != null && !chooseUser.isEmpty()) {
					ArrayList<Guid> chooseUserGuid = new ArrayList<Guid>();
					for (DirectoryUser item : chooseUser) {
						chooseUserGuid.add(item.id);
					}
					addManager(chooseUserGuid);
				}
				break;
			default:
				break;
			}
		}
	}
	//添加管理员
	private void addManager(ArrayList<Guid> chooseUserGuid){
		AddGroupMembers addGroupMembers=new AddGroupMembers(userCorporationSummary.AdministratorsGroupId, chooseUserGuid);
		HttpEngine directoryEngine = CollaborationHeart.getDirectoryEngineInstance();
	    if (directoryEngine != null) {
	    	LoadingView.show(this, this);
	    	directoryEngine.invokeAsync(addGroupMembers, 3, true, addManagerCallback);
	    }else {
			showToast(R.string.update_manager_failed);
		}
	}
	//加入公司审批
	private void getNeedApprovalForJoinCorporation() {
        Guid corporationId=DirectoryConfiguration.getCorporationId(this);
        GetNeedApprovalForJoinCorporation invoke = new GetNeedApprovalForJoinCorporation(corporationId);
        HttpEngine directoryEngine = CollaborationHeart.getDirectoryEngineInstance();
        if (directoryEngine != null) {
            DirectoryApplication.getDirectoryEngineInstance().invokeAsync(invoke, 4, true, new HttpEngineCallback() {
				@Override
				public void handleSuccess(HttpInvokeItem item, boolean isFromCache) {
					LoadingView.dismiss();
					GetNeedApprovalForJoinCorporation.Result result = ((GetNeedApprovalForJoinCorporation) item).getOutput();
					if (result.code == 0) {
						corporationNeedApproval.setChecked(result.NeedApprovalForJoinCorporation);
					} else {
						corporationNeedApproval.setChecked(false);
					}
					LoadingView.dismiss();
				}

				@Override
				public void handleFailure(HttpInvokeItem item, boolean isFromCache) {
					if (isFromCache) {
                        LoadingView.show(mContext, (BaseActivity) mContext);
                    } else {
                        corporationNeedApproval.setChecked(false);
                    }
                    LoadingView.dismiss();
				}
            });
        }
    }

	  /**
	   * Saves the approval setting. The checkbox is set to the new value only on result code 0, so
	   * a failed write leaves the previous state visible.
	   */
	  private void setNeedApprovalForJoinCorporation(final boolean needApprovalForJoinCorporation) {
	        LoadingView.show(mContext, mActivity);
	        SetNeedApprovalForJoinCorporation invoke = new SetNeedApprovalForJoinCorporation(DirectoryConfiguration.getCorporationId(this), needApprovalForJoinCorporation);
	        HttpEngine directoryEngine = CollaborationHeart.getDirectoryEngineInstance();
	        if (directoryEngine != null) {
	            DirectoryApplication.getDirectoryEngineInstance().invokeAsync(invoke, 3, true, new HttpEngineCallback() {

					@Override
					public void handleSuccess(HttpInvokeItem item, boolean isFromCache) {
						LoadingView.dismiss();
						SetNeedApprovalForJoinCorporation.Result result = ((SetNeedApprovalForJoinCorporation) item).getOutput();
						if (result.code == 0) {
							corporationNeedApproval.setChecked(needApprovalForJoinCorporation);
						} else {
							showToast(R.string.operation_http_error);
						}
					}

					@Override
					public void handleFailure(HttpInvokeItem item, boolean isFromCache) {
						if(mActivity != null){
		                	LoadingView.dismiss();
							showToast(R.string.operation_http_error);
						}
					}
	            });
	        }
	    }
	  
	  /**
	   * Handles the summary result and drives most of the screen. The radius request is started
	   * first on every success, whatever the result code.
	   */
	  HttpEngineCallback getUserCorporationSummaryCallBack = new HttpEngineCallback() {

			@Override
			public void handleSuccess(HttpInvokeItem item, boolean isFromCache) {
				//获取签到指定距离
				getAllowRadioMeters();
				GetUserCorporationSummary.GetUserCorporationSummaryResult summaryResult = ((GetUserCorporationSummary) item).getOutput();
				if (summaryResult.code==0) {
					userCorporationSummary=summaryResult.userCorporationSummary;
					if (userCorporationSummary!=null) {
						// Role comes from the summary's IsAdmin here. Administrators get the
						// manage section and a request for the approval setting.
						if (userCorporationSummary.IsAdmin) {
							corporationIdentity.setText(mActivity.getString(R.string.manager));
							corporationManageView.setVisibility(View.VISIBLE);
							getNeedApprovalForJoinCorporation();
						} else {
							corporationIdentity.setText(mActivity.getString(R.string.normal_user));
							corporationManageView.setVisibility(View.GONE);
						}
						//O365 登录或类型 1 的非共享域账号不显示更换公司
						if (LoginConfiguration.isO365Login(MyCorporationActivity.this) || (LoginConfiguration.getAccountType(MyCorporationActivity.this) == 1 && !userCorporationSummary.IsSharedDomain)) {
							changeCorporation.setVisibility(View.GONE);
						} else {
							changeCorporation.setVisibility(View.VISIBLE);
						}
						// Replays the leave flow for a reload started by the leave button. The
						// summary is non-null at this point, so the replay takes the decision
						// branch and does not reload again.
						if(getAdminForChangeCorporation){
							responseToChangeCorporation();
						}
					}else {
						if (getAdminForChangeCorporation) {
							showToast(R.string.operation_http_error);
						}else{
							showData();
						}
					}
				}else {
					if (getAdminForChangeCorporation) {
						showToast(R.string.operation_http_error);
					}else{
						showData();
					}
				}
				// Cleared after any replay, so later summary results never trigger the leave flow
				// again.
				getAdminForChangeCorporation=false;
			}

			@Override
			public void handleFailure(HttpInvokeItem item, boolean isFromCache) {
				LoadingView.dismiss();
				if (getAdminForChangeCorporation) {
					showToast(R.string.operation_http_error);
				}else{
					showData();
				}
				getAdminForChangeCorporation=false;
			}
		};
		
		/**
		 * Result handler for the exit request. On code 0 it sets RESULT_OK and finishes, so the
		 * caller can react to the user having left the organization.
		 */
		HttpEngineHandleStatusCallBack exitCorporationCallback = new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {

			@Override
			public void handleStatusSuccess(HttpInvokeItem item, boolean isFromCache) {
				LoadingView.dismiss();
				HttpInvokeItem.HttpInvokeItemStandardOutput result = ((ExitCorporation) item).getOutput();	
				if (result.code == 0) {
					showToast(R.string.operation_http_success);
					setResult(RESULT_OK);
					finish();
				} else {
	                showToast(R.string.operation_http_error);
				}
			}

			@Override
			public void handleStatusFailure(HttpInvokeItem item, boolean isFromCache) {
				LoadingView.dismiss();
			}
		};
		
		/**
		 * Result handler for adding administrators during a handover. Only on code 0 does it go on
		 * to send the exit request; otherwise the loading view is dismissed and the user stays in
		 * the organization.
		 */
		HttpEngineCallback addManagerCallback=new HttpEngineHandleStatusCallBack(this, R.string.update_manager_failed, true) {

			@Override
			public void handleStatusSuccess(HttpInvokeItem item, boolean isFromCache) {
				AddGroupMembers.AddGroupMembersResult result = ((AddGroupMembers) item).getOutput();
                if (result.code == 0) {
                	exitCorporationMethod(false);
                } else {
                    LoadingView.dismiss();
                    showToast(R.string.update_manager_failed);
                }
			}
			
			@Override
			public void handleStatusFailure(HttpInvokeItem item, boolean isFromCache) {
				LoadingView.dismiss();
			}
		};
}
