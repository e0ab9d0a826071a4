/*
 * Search-history screen for contacts that carries the caller's contact-search settings on to
 * ContactSearchResultActivity. getData copies the intent extras into fields. onCreate picks the
 * query hint from emailOrPhoneContacts and subscribes to notification 2003. startActivity sends
 * the same fields onward with the typed keyword. While the screen lives, contact ids posted on
 * 2003 are appended to invitationEndList, so a later search passes them along, and onDestroy
 * removes the observer again.
 */
package mimeno.app.search;

import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import mimeno.app.R;

import collaboration.infrastructure.ui.contacts.ContactsLoaderManager;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 联系人搜索界面
 */
public class ContactSearchHistoryActivity extends ContactBaseSearchHistoryActivity {

	private boolean 							emailOrPhoneContacts;//true email false mobile
	private String 								directoryService;
	private ContactsLoaderManager.ScreeningType screeningType;
	private String								userName;
	private Guid								corporationId;
	private String								accountName;
	private int									accountType;
	/**
	 * Ids of contacts already invited; it stays null when the extra was absent, and in that case
	 * the observer adds nothing.
	 */
	private ArrayList<Integer> 					invitationEndList;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(emailOrPhoneContacts)
			searchView.setQueryHint(getString(R.string.email_contact_search_hint));
		else
			searchView.setQueryHint(getString(R.string.phone_contact_search_hint));
		NotificationCenter.getInstance().addObserver(2003,updateContactInvitationStatus);
	}

	@Override
	protected void startActivity(String keyWord) {
		Intent intent = new Intent(this,ContactSearchResultActivity.class);
		intent.putExtra("KeyWord", keyWord);
		intent.putExtra("emailOrPhoneContacts", emailOrPhoneContacts);
		intent.putExtra("screeningType", screeningType);
		intent.putExtra("AccountName", accountName);
		intent.putExtra("AccountType", accountType);
		// The key "CorporatioinID", spelling included, must match the one the result activity
		// reads.
		intent.putExtra("CorporatioinID", corporationId);
		intent.putExtra("UserName", userName);
		if(!TextUtils.isEmpty(directoryService))
			intent.putExtra("directoryService", directoryService);
		// A null or empty list is not sent, so the result activity then receives null for this
		// extra.
		if(invitationEndList != null && !invitationEndList.isEmpty()){
			intent.putIntegerArrayListExtra("InvitationEndList", invitationEndList);
		}
			
		startActivity(intent);
	}
	
	
	@Override
	protected void getData(Intent intent) {
		
		emailOrPhoneContacts = intent.getBooleanExtra("emailOrPhoneContacts",true);
		screeningType = (ContactsLoaderManager.ScreeningType) intent.getSerializableExtra("screeningType");
		corporationId = (Guid) intent.getSerializableExtra("CorporatioinID");
		accountName = intent.getStringExtra("AccountName");
		// When AccountType is absent the default follows the mode: 1 for email contacts, 10 for
		// phone contacts.
		accountType = intent.getIntExtra("AccountType", emailOrPhoneContacts ? 1 : 10);
		directoryService = intent.getStringExtra("directoryService");
		invitationEndList = intent.getIntegerArrayListExtra("InvitationEndList");
		userName = intent.getStringExtra("UserName");
	}
	
	private Observer updateContactInvitationStatus = new Observer() {
		
		@Override
		public void update(Observable observable, Object data) {
			if(data instanceof Integer){
				int contactId = (int) data;
				// The contains check keeps each id at most once; for example, a second post of 42
				// leaves the list unchanged.
				if(invitationEndList != null && !invitationEndList.contains(contactId))
					invitationEndList.add(contactId);
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		NotificationCenter.getInstance().removeObserver(2003,updateContactInvitationStatus);
	}
}
