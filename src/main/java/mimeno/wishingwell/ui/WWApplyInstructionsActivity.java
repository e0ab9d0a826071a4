/*
 * Shows a wish template's application instructions in a single text view. init must run before
 * initData, because the fetch callback writes to the TextView that init looks up. The view first
 * shows the text passed in the intent under WWConstDef.APPLY_INSTRUCTION_KEY. If a template id was
 * also passed, an async detail request replaces that text with the template's description. The
 * static startActivity helper passes only the id, so the shown text then comes from the server.
 */
package mimeno.wishingwell.ui;

import android.app.Activity;
import android.common.Guid;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.wishingwell.invokeitems.GetWishTemplateDetail;
import mimeno.wishingwell.model.WishTemplate;
import mimeno.wishingwell.ui.utils.WWConstDef;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;

public class WWApplyInstructionsActivity extends BaseActivity {
    
	private TextView applyInstruction;	
	private Guid wishTemplateId;
	/**
	 * Held so the failure callback can hand the activity to LoadingView.show through the outer
	 * instance.
	 */
	private Activity mActivity;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
       mActivity = this;
       // Order matters: initData starts the request whose callback sets text on applyInstruction,
       // which is assigned in init.
       init();
       initData();
    }
    
    private void init(){
    	setAbContentView(R.layout.apply_instruction_activity);    	
    	AbTitleBar mAbTitleBar = getTitleBar();
        mAbTitleBar.setTitleText(getResources().getString(R.string.apply_instruction));        
        mAbTitleBar.setLogo(R.drawable.menu_itask_back_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_setting_bg));
        mAbTitleBar.getRightLayout().setVisibility(View.INVISIBLE);
        applyInstruction = (TextView)findViewById(R.id.show_apply_instruction);
        // This text is only a starting value; a successful detail fetch overwrites it.
        applyInstruction.setText(getIntent().getStringExtra(WWConstDef.APPLY_INSTRUCTION_KEY));
    }
    
    private void initData(){
    	wishTemplateId = (Guid)getIntent().getSerializableExtra("WishTemplateId");
    	// With no id, or an empty one, no request is made and the text from the intent stays.
    	if(!Guid.isNullOrEmpty(wishTemplateId)){
    		getData(wishTemplateId);
    	}    	
    }
    
    private void getData(Guid wishTemplateId){
    	GetWishTemplateDetail getWishTemplateDetail = new GetWishTemplateDetail(wishTemplateId);
		HttpEngine httpEngine = WishingWellApplication.getWishingWellEngine();

		httpEngine.invokeAsync(getWishTemplateDetail, 4,
				true, new HttpEngineHandleStatusCallBack(this,
						HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {

					@Override
					public void handleStatusSuccess(HttpInvokeItem item,
							boolean isCache) {
						// The loading view is dismissed before the output is checked, so a null
						// result still clears it.
						LoadingView.dismiss();
						WishTemplate wishTemplate = ((GetWishTemplateDetail) item)
								.getOutput();
						// A null template leaves the text as it was and shows the network_disable
						// toast instead.
						if (wishTemplate != null) {
							applyInstruction.setText(wishTemplate.getDescription());
						} else {
							Toast.makeText(WWApplyInstructionsActivity.this.mContext, R.string.network_disable,
									Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void handleStatusFailure(HttpInvokeItem item,
							boolean isCache) {
						// When isCache is set on failure, the loading view is shown again;
						// otherwise it is dismissed.
						if (isCache) {
							LoadingView.show(WWApplyInstructionsActivity.this.mActivity,
									WWApplyInstructionsActivity.this.mActivity);
						} else {
							LoadingView.dismiss();
						}
					}
				});
	
    }
    
    /**
     * Passes only the template id under "WishTemplateId", the key initData reads.
     */
    public static void startActivity(Activity activity, Guid wishTemplateId){
    	Intent intent = new Intent(activity,WWApplyInstructionsActivity.class);
    	intent.putExtra("WishTemplateId", wishTemplateId);
    	activity.startActivity(intent);
    }

}
