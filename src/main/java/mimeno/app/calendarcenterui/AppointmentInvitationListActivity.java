/*
 * Shows two appointment invitation lists, AppointmentInvitaionNotDealFragment and
 * AppointmentInvitaionDealedFragment, and switches between them with a radio group placed in the
 * title bar. Each fragment is added the first time its tab is chosen and is only shown or hidden
 * after that, so the hidden one keeps its state. After the activity is recreated, fragments the
 * manager restored are found again by their tags and reused, not added a second time.
 */
package mimeno.app.calendarcenterui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import mimeno.app.R;
import mimeno.app.calendarcenterui.Fragment.AppointmentInvitaionDealedFragment;
import mimeno.app.calendarcenterui.Fragment.AppointmentInvitaionNotDealFragment;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.UnreadRadioButton;
import collaboration.infrastructure.utilities.AppProfileUtils;

public class AppointmentInvitationListActivity extends BaseActivity {

	/**
	 * Both fragment fields stay null until their tab is first selected or until initFragment finds
	 * a restored copy.
	 */
	private FragmentManager fragmentManager;
	private AppointmentInvitaionDealedFragment appointmentInvitationDealedFragment;
	private AppointmentInvitaionNotDealFragment appointmentInvitationNotDealFragment;

	private RadioGroup radioGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.appointment_invitation_list);
		// initActionBar must run before initFragment, because it sets radioGroup, which
		// initFragment checks.
		initActionBar();
		initFragment();
		// The expired dialog appears over the list that is already built when this module may not
		// be created for the calendar app id.
		if(!AppProfileUtils.allowCreatingMoudle(this, CalendarCenterApplication.canlendarAppId))
	  	{
	  		DialogUtility.showExpiredDialog(this);
	  	}
	}

	private void initActionBar() {
		AbTitleBar titleBar = getTitleBar();
		titleBar.setVisibility(View.VISIBLE);
		titleBar.setLogo(R.drawable.event_detail_back_selector);
		
		// The default title views are cleared so that only the inflated radio group shows in the
		// title area.
		titleBar.clearTitleView();
		
		LinearLayout titleLayout = titleBar.getTitleTextLayout();
		titleLayout.removeAllViews();
		View titleView = View.inflate(this, R.layout.appointment_invitation_title_bar, null);
		titleLayout.addView(titleView);
		
		radioGroup = (RadioGroup)titleView.findViewById(R.id.radioGroup);
		UnreadRadioButton radioButton = (UnreadRadioButton)titleView.findViewById(R.id.not_deal_item);
		radioButton.setFocusable(true);
		radioGroup.setOnCheckedChangeListener(titleRbListener);
	}

	private void initFragment() {

		this.fragmentManager = this.getSupportFragmentManager();

		// After recreation the fragment manager has restored the tab fragments under their tags.
		this.appointmentInvitationNotDealFragment = (AppointmentInvitaionNotDealFragment) this.fragmentManager.findFragmentByTag("" + R.id.not_deal_item);
		this.appointmentInvitationDealedFragment = (AppointmentInvitaionDealedFragment) this.fragmentManager.findFragmentByTag("" + R.id.dealed_item);

		// RadioGroup.check calls titleRbListener only when the checked id changes, and that call
		// adds or shows the not-deal fragment.
		radioGroup.check(R.id.not_deal_item);
	}

	RadioGroup.OnCheckedChangeListener titleRbListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			FragmentTransaction ft = AppointmentInvitationListActivity.this.fragmentManager.beginTransaction();

			// Any checked id other than not_deal_item is treated as the dealed tab.
			if (checkedId == R.id.not_deal_item) {
				if (AppointmentInvitationListActivity.this.appointmentInvitationNotDealFragment == null) {
					AppointmentInvitationListActivity.this.appointmentInvitationNotDealFragment = new AppointmentInvitaionNotDealFragment();
					// The tag is the checked id as a decimal string, the same key initFragment
					// looks up after recreation.
					ft.add(R.id.container, AppointmentInvitationListActivity.this.appointmentInvitationNotDealFragment, "" + checkedId);
				} else {
					ft.show(AppointmentInvitationListActivity.this.appointmentInvitationNotDealFragment);
				}

				// The other fragment is null when its tab has never been selected, so hiding it is
				// skipped.
				if (AppointmentInvitationListActivity.this.appointmentInvitationDealedFragment != null) {
					ft.hide(AppointmentInvitationListActivity.this.appointmentInvitationDealedFragment);
				}
			} else {
				if (AppointmentInvitationListActivity.this.appointmentInvitationDealedFragment == null) {
					AppointmentInvitationListActivity.this.appointmentInvitationDealedFragment = new AppointmentInvitaionDealedFragment();
					ft.add(R.id.container, AppointmentInvitationListActivity.this.appointmentInvitationDealedFragment, "" + checkedId);
				} else {
					ft.show(AppointmentInvitationListActivity.this.appointmentInvitationDealedFragment);
				}

				if (AppointmentInvitationListActivity.this.appointmentInvitationNotDealFragment != null) {
					ft.hide(AppointmentInvitationListActivity.this.appointmentInvitationNotDealFragment);
				}
			}

			// The add, show and hide steps are applied together as one transaction.
			ft.commit();
		}
	};
}
