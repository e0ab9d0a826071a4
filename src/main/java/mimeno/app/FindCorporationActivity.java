/*
 * Lets the user search corporations by name and return the chosen one to the caller. Tapping
 * search sends a query with the trimmed name. The returned list is stored in corporationlists and
 * shown through a new adapter, and tapping a row finishes with result code 20 carrying that row's
 * name and id. The title bar's back logo finishes without a result, and its right-hand image opens
 * a manual registration page in RegisterWebActivity.
 */
package mimeno.app;

import android.common.AppConstants;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import mimeno.app.adapter.CorporationListAdapter;
import mimeno.common.entity.CorporationEntity;
import mimeno.common.entity.CorporationsInfoEntity;
import mimeno.common.invokeitems.GetCorporationsInfo;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;

import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.List;

/**
 * Search company list
 *
 */
public class FindCorporationActivity extends BaseActivity {
	private EditText corporation_search_name_et;
	private ImageButton search_corporation_btn;
	private ListView corporation_lv;
	private AbTitleBar abTitleBar;
	/**
	 * Latest search results; list positions index straight into it, so it is replaced together
	 * with the adapter on each search.
	 */
	private List<CorporationEntity> corporationlists;
	private ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_find_corpration);
		this.initActionBar();
		this.initWidget();
		this.setWidgetListener();
	}

	private void initActionBar() {
		abTitleBar = this.getTitleBar();
		abTitleBar.setLogo(R.drawable.btn_register_back_selector);
		abTitleBar.setTitleText(R.string.card_reader_company_lists );
		abTitleBar.getTitleTextButton().setTextColor(Color.WHITE);
		abTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
		abTitleBar.getTitleTextLayout().setPadding(0, 0, 0, 0);
		abTitleBar.setTextTitleCenter();
		abTitleBar.setLogoLine(R.drawable.actionbar_line);
		abTitleBar.setBackgroundResource(R.drawable.register_top);

		abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FindCorporationActivity.this.finish();
			}
		});

		abTitleBar.clearRightView();
		imageView = new ImageView(this);
		imageView.setImageBitmap(ImageUtils.readBitMap(this, R.drawable.btn_manual_register_bg));
		// The registration image sits 10 pixels from the right edge of the title bar.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.rightMargin = 10;
		imageView.setLayoutParams(layoutParams);
		abTitleBar.addRightView(imageView);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Utils.isFastDoubleClick()){
					// The URL is the service root plus the manual service path and the system
					// language id, opened for a result under request code 300.
					String path = AppConstants.getGlobalboService(FindCorporationActivity.this) + "/UI/ManualService?lcid=" + AppProfileUtils.getSystemLanguageId();
					Intent intent = new Intent(FindCorporationActivity.this, RegisterWebActivity.class);
					intent.putExtra("Url", path);
					startActivityForResult(intent, 300);
				}
			}
		});
	}

	private void initWidget() {
		corporation_search_name_et = (EditText) findViewById(R.id.card_reader_search_corporation_et);
		search_corporation_btn = (ImageButton) findViewById(R.id.card_reader_search_corporation_btn);
		corporation_lv = (ListView) findViewById(R.id.card_reader_corporation_lv);
	}

	private void setWidgetListener() {
		// search company
		search_corporation_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchCorporation();
			}
		});

		// setting lv item click event
		corporation_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (corporationlists != null || corporationlists.size() != 0) {
					// Hands back the tapped row's name and id under result code 20, then closes.
					Intent intent = new Intent();
					intent.putExtra("name", corporationlists.get(position).name);
					intent.putExtra("id", corporationlists.get(position).id);
					setResult(20, intent);
					finish();
				}
			}
		});
	}

	/**
	 * Search the company list
	 */
	private void searchCorporation() {
		String corporationName = corporation_search_name_et.getText().toString().trim();
		// Text is trimmed first, so blank or whitespace-only input gets a toast and sends no
		// request.
		if (TextUtils.isEmpty(corporationName)) {
			Toast.makeText(getApplicationContext(), R.string.card_reader_please_enter_company_name, Toast.LENGTH_SHORT).show();
		} else {
			LoadingView.show(this,this);
			final GetCorporationsInfo getCorporationsInfo = new GetCorporationsInfo(corporationName);
			CollaborationHeart.getRegisterGlobalEngine().invokeAsync(getCorporationsInfo, 3, true, new HttpEngineCallback() {
				@Override
				public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean fromCache) {
					LoadingView.dismiss();
					// The list view is nulled in onDestroy, so a response arriving after the
					// screen is gone is dropped here.
					if (corporation_lv == null) {
						return;
					}
					CorporationsInfoEntity result = ((GetCorporationsInfo)httpInvokeItem).getOutput();
					corporationlists = result.corporations;
					// An empty or missing list shows a toast but still replaces the adapter, so
					// earlier results are cleared.
					if (corporationlists == null || corporationlists.size() == 0) {
						Toast.makeText(getApplicationContext(), R.string.card_reader_company_not_exiting, Toast.LENGTH_SHORT).show();
					}
					BaseAdapter corporationListAdapter = new CorporationListAdapter(FindCorporationActivity.this, corporationlists);
					corporation_lv.setAdapter(corporationListAdapter);
					corporationListAdapter.notifyDataSetChanged();
				}

				@Override
				public void handleFailure(HttpInvokeItem httpInvokeItem, boolean fromCache) {
					LoadingView.dismiss();
					Toast.makeText(FindCorporationActivity.this,
							R.string.network_disable, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulling the views lets late search callbacks detect the destroyed screen through the
		// corporation_lv check.
		corporation_search_name_et = null;
		search_corporation_btn = null;
		corporation_lv = null;
		imageView = null;
		setContentView(R.layout.view_null);
	}
}
