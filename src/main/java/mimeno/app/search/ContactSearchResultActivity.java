/*
 * Shows contact search results and sends invitations to contacts the user taps. onCreate copies
 * the settings passed by ContactSearchHistoryActivity and subscribes to notification 2002. getData
 * posts the keyword on 2001, and a list arriving on 2002 fills the adapter. An invitation first
 * checks the network, resolves a directory service once if none was passed, then posts a JSON
 * contact record through directoryHttpEngine. On success the button flips with an animation, and
 * the contact id is posted on 2002 and 2003; the history screen uses 2003 to remember invited
 * contacts.
 */
package mimeno.app.search;

import android.app.Activity;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.widget.TextView;

import mimeno.app.R;
import mimeno.app.adapter.ContactsListAdapter;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.invokeitems.InvicationContacts;
import collaboration.infrastructure.invokeitems.LookupCorporationServices;
import collaboration.infrastructure.ui.animation.RotateAnimation;
import collaboration.infrastructure.ui.contacts.ContactsLoaderManager;
import collaboration.infrastructure.ui.contacts.db.model.Contact;
import collaboration.infrastructure.ui.view.LoadingView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 联系人搜索结果界面
 */
public class ContactSearchResultActivity extends ContactBaseSearchResultActivity 
		implements ContactsListAdapter.InvicationContactsItemListener{

	private String 								keyWord;
	private boolean 							emailOrPhoneContacts;//true email false mobile
	private String 								directoryService;
	private ArrayList<Contact> 					filterData;
	private ContactsListAdapter 				contactsListAdapter;
	private Activity 							mActivity;
	private ContactsLoaderManager.ScreeningType	screeningType;
	/**
	 * Built lazily from directoryService, either in invitation or after a successful lookup, and
	 * reused for later invitations.
	 */
	private HttpEngine							directoryHttpEngine;
	private String								userName;
	
	private Guid								corporationId;
	private String								accountName;
	private int									accountType;
	private ArrayList<Integer> 					invitationEndList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		emailOrPhoneContacts = getIntent().getBooleanExtra("emailOrPhoneContacts",true);
		screeningType = (ContactsLoaderManager.ScreeningType) getIntent().getSerializableExtra("screeningType");
		corporationId = (Guid) getIntent().getSerializableExtra("CorporatioinID");
		accountName = getIntent().getStringExtra("AccountName");
		accountType = getIntent().getIntExtra("AccountType", emailOrPhoneContacts ? 1 : 10);
		directoryService = getIntent().getStringExtra("directoryService");
		invitationEndList = getIntent().getIntegerArrayListExtra("InvitationEndList");
		userName = getIntent().getStringExtra("UserName");
		
		NotificationCenter.getInstance().addObserver(2002,contactSearchResult);
	}
	
	@Override
	protected void getData(Intent intent) {
		// The keyword is posted on 2001, and contactSearchResult renders only ArrayList payloads
		// arriving on 2002.
		keyWord = intent.getStringExtra("KeyWord");
		NotificationCenter.getInstance().postNotification(2001,keyWord);
	}
	
	private Observer contactSearchResult = new Observer() {
		
		@Override
		public void update(Observable observable, Object data) {
			// Only list payloads are handled; the Integer contact ids this class posts on 2002
			// after an invitation fall through untouched.
			if(data instanceof ArrayList){
				filterData = (ArrayList<Contact>) data;
				// An empty keyword shows the empty-result background even when a list arrived.
				if(filterData == null || TextUtils.isEmpty(keyWord)){
					setResultBackgroundVisible(true);
				}else if(filterData != null && !filterData.isEmpty()){
					rootLayout.setBackgroundColor(getResources().getColor(R.color.invitation_list_bac));
					// The adapter is created on the first non-empty result and reused afterwards
					// through setContacts.
					if(contactsListAdapter == null){
						contactsListAdapter = new ContactsListAdapter(mActivity, filterData,emailOrPhoneContacts,ContactSearchResultActivity.this,screeningType);
						setAdapter(contactsListAdapter);
					}else
						contactsListAdapter.setContacts(filterData);
					// Contacts invited earlier, as carried in from the history screen, are marked
					// in the adapter.
					if(invitationEndList != null  && !invitationEndList.isEmpty()){
						contactsListAdapter.setInvitationEndList(invitationEndList);
					}
				}else
					setResultBackgroundVisible(true);
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		NotificationCenter.getInstance().removeObserver(2002,contactSearchResult);
	}


	
	@Override
	public void invitation(Contact contact,final int contactId,final TextView textView) {
		// There are three cases. With no active network, a toast is the only result. With no
		// directory service yet, a lookup runs and invites on success. Otherwise the engine is
		// created if needed and the invite goes out directly.
		if(!isNetworkConnected()){
			showToast(R.string.network_disable);
		}else if(TextUtils.isEmpty(directoryService)){
			getDirectoryService(contact,contactId,textView);
		}else{
			if(directoryHttpEngine == null)
				directoryHttpEngine = new HttpEngine(directoryService, null, null);
			invitationContact(contact,contactId,textView);
		}
	}
	
	private void getDirectoryService(final Contact contact,final int contactId, final TextView textView) {
		// The loading view covers the lookup and is dismissed in both callbacks.
		LoadingView.show(this, mActivity, R.string.cube_ptr_refreshing);
		LookupCorporationServices lookupCorporationServices = new LookupCorporationServices(accountType, accountName);
		CollaborationHeart.getGlobalEngineInstance().invokeAsync(lookupCorporationServices, 
				3, true, new HttpEngineCallback() {
					
					@Override
					public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean isCache) {
						LoadingView.dismiss();
						LookupCorporationServices.Result result = ((LookupCorporationServices) httpInvokeItem)
								.getOutput();
						// Storing the result in the field lets later invitations skip this lookup,
						// unless the service came back empty.
						directoryService = result.DefaultDirectoryService;
						if(!TextUtils.isEmpty(directoryService)){
							directoryHttpEngine = new HttpEngine(directoryService, null, null);
							invitationContact(contact,contactId,textView);
						}else
							showToast(R.string.invitation_failed);
					}
					
					@Override
					public void handleFailure(HttpInvokeItem item, boolean isCache) {
						LoadingView.dismiss();
						showToast(R.string.network_disable);
					}
				});
		
	}

	private void invitationContact(Contact contact, final int contactId , final TextView textView) {
		// Builds a single-contact body such as
		// {"Contacts":[{"Source":16,"Name":…,"EmailList":…}]}, where Title and Name are written
		// only when non-empty.
		JsonWriter jsonWriter = new JsonWriter();
		jsonWriter.beginObject();
		jsonWriter.name("Contacts");
		jsonWriter.beginArray();
		jsonWriter.beginObject();
		
		jsonWriter.name("Source").value(16L);
		if(!TextUtils.isEmpty(contact.getPhones()))
			jsonWriter.name("Title").value(contact.getPhones());
		if(!TextUtils.isEmpty(contact.getCName()))
			jsonWriter.name("Name").value(contact.getCName());
		// The list field follows the mode: emails in email mode, otherwise mobiles or phones by
		// screeningType; any other screening type writes no list field.
		if(emailOrPhoneContacts){
			jsonWriter.name("EmailList").value(contact.getEmails());
		}else if(screeningType == ContactsLoaderManager.ScreeningType.MustHaveMobile){
			jsonWriter.name("MobileList").value(contact.getMobiles());
		}else if(screeningType == ContactsLoaderManager.ScreeningType.MustHavePhone){
			jsonWriter.name("MobileList").value(contact.getPhones());
		}
		
		jsonWriter.endObject();
		jsonWriter.endArray();
		jsonWriter.endObject();
		// sendType is 1 in email mode and 0 in phone mode.
		int sendType = emailOrPhoneContacts ? 1 : 0;
		InvicationContacts invitationContacts = new InvicationContacts(corporationId, sendType, jsonWriter,userName);
		// The button flips to "invited" only once the request succeeds.
		directoryHttpEngine.invokeAsync(invitationContacts, 3, true, new HttpEngineCallback() {
			
			@Override
			public void handleSuccess(HttpInvokeItem item, boolean isCache) {
				textViewRotate(contactId,textView);
			}
			
			@Override
			public void handleFailure(HttpInvokeItem item, boolean isCache) {
				showToast(R.string.invitation_failed);
			}
		});
	}
	
	private void textViewRotate(final int contactId, final TextView textView){
		// The rotation pivots on the view's centre; for example, a 120x40 button turns around (60,
		// 20).
		float cX = textView.getWidth() / 2.0f;
		float cY = textView.getHeight() / 2.0f;
		RotateAnimation rotateAnim = new RotateAnimation(cX, cY,true);
		if(rotateAnim != null){
			rotateAnim.setInterpolatedTimeListener(new RotateAnimation.InterpolatedTimeListener() {
				@Override
				public void interpolatedTime(float interpolatedTime) {
					// The restyle waits until the animation is past its halfway point; after that
					// the button reads as invited and no longer takes clicks.
					if(interpolatedTime > 0.5){
						textView.setBackgroundResource(R.drawable.invitation_btn_transparent);
						textView.setTextColor(getResources().getColor(R.color.prompt_gray_color));
						textView.setText(getString(R.string.invitation_end));
						textView.setClickable(false);
					}
				}
			});
			rotateAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The id is recorded in the adapter and broadcast on 2002 and 2003 only after
					// the animation ends; 2003 reaches the history screen's invitationEndList.
					contactsListAdapter.addInvitationEndPosition(contactId);
					NotificationCenter.getInstance().postNotification(2002,contactId);
					NotificationCenter.getInstance().postNotification(2003,contactId);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}
			});
			
			textView.startAnimation(rotateAnim);
		}else{
			contactsListAdapter.addInvitationEndPosition(contactId);
			NotificationCenter.getInstance().postNotification(2002,contactId);
			NotificationCenter.getInstance().postNotification(2003,contactId);
		}
	}
	
	public boolean isNetworkConnected() {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo returns null and the method reports false.
		if (mNetworkInfo != null) {
		return mNetworkInfo.isAvailable();
		}
		return false;
	}
}
