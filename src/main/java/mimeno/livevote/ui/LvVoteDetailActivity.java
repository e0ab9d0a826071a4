/*
 * Shows one live vote, lets the user submit a choice, and reports the outcome back to the screen
 * that started it. The vote comes from saved state after recreation, as a parcel in the launching
 * intent, or from a GetVote request when only its id is known. Once present, it is handed to the
 * LazyScrollView, and the title bar gains a gallery button when choices carry images. Confirming
 * posts a PostVoteResponse, and displayDialog turns the returned code into a success dialog or an
 * error toast. After a successful vote, IsHasVoted makes back navigation, the dialog buttons and
 * the result screen finish with RESULT_OK, carrying the vote with the current user marked VOTED
 * where that user is found among the participants.
 */
package mimeno.livevote.ui;

import android.app.Activity;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.livevote.datamodel.Vote;
import mimeno.livevote.datamodel.VoteChoice;
import mimeno.livevote.datamodel.VoteParticipant;
import mimeno.livevote.invokeitem.GetVote;
import mimeno.livevote.invokeitem.PostVoteResponse;
import mimeno.livevote.ui.widget.LazyScrollView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.LoginConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Receives selection callbacks from the LazyScrollView. Single-choice selections are kept in
 * voteChoice, while multi-choice selections are read from the scroll view when the user confirms.
 */
public class LvVoteDetailActivity extends BaseActivity implements LazyScrollView.OnLazyScrollViewCallback {

	/**
	 * The vote on screen. It stays null until it arrives from saved state, the intent extras or a
	 * GetVote response.
	 */
	private Vote CurrentVote;
	private Guid voteId;
	private LazyScrollView scrollView;
	private Activity activity;
	/**
	 * Last choice reported through onItemSelected. It is posted for single-choice votes and
	 * decides whether backing out needs confirmation.
	 */
	private VoteChoice voteChoice;
	private Toast toast;
	/**
	 * Set once the server returns a non-negative code. From then on, back navigation finishes with
	 * the updated vote instead of asking for confirmation.
	 */
	private boolean IsHasVoted = false;
	private boolean isFromNotification =false;// this use to determine if the start is from the notification or clicked from the list.
	/**
	 * Gallery captions, one per choice that has images, passed alongside all image ids of those
	 * choices.
	 */
	private ArrayList<String> list;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation, the saved fields take precedence over the launching intent. voteId is
		// stored as a string and parsed back only when non-empty.
		if (savedInstanceState != null) {
			CurrentVote = (Vote) savedInstanceState.getParcelable("CurrentVote");
			voteChoice = (VoteChoice) savedInstanceState.getParcelable("voteChoice");
			String strVoteId = savedInstanceState.getString("voteId");
			if (!TextUtils.isEmpty(strVoteId)) {
				voteId = Guid.parse(strVoteId);
			}
			IsHasVoted = savedInstanceState.getBoolean("IsHasVoted");
			isFromNotification = savedInstanceState.getBoolean("isFromNotification");
		} else {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				CurrentVote = (Vote) bundle.get("Vote"); 
				isFromNotification = bundle.getBoolean("FromNotification");
				// A full vote in the extras supplies its own id. Otherwise only the serialized
				// voteId is available, and the vote is fetched further down.
				if(CurrentVote != null)
					voteId = CurrentVote.getId();	
				else {
					Guid voteId = (Guid) bundle.getSerializable("voteId");
					this.voteId = voteId;
				}
			}		
		}
		activity = this;
		// The layout must be set before findViewById can locate the scroll view and the confirm
		// button.
		setAbContentView(R.layout.layout_activity_lv_detail);
		scrollView = (LazyScrollView) findViewById(R.id.vote_choice);
		scrollView.setOnLazyScrollViewCallback(this);
		list = new ArrayList<String>();
		// One toast instance is reused, so each message replaces the text of the previous one.
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		findViewById(R.id.lv_confirm_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ArrayList<VoteChoice> selectedChoices = scrollView.getSelectedChoices();
				// Passes when the scroll view reports at least one selected choice or a single
				// choice was picked. Otherwise the submit prompt is shown.
				if((selectedChoices != null && (selectedChoices == null || selectedChoices.size() !=0))|| voteChoice !=null){
					// A maximum above one posts the scroll view's whole selection. For other votes
					// only the choice stored by onItemSelected is posted, so nothing is sent while
					// that is null.
					if(CurrentVote != null && CurrentVote.getResponseChoiceMaxCount()>1)
						// multiple choice vote
						dealingWithVote(CurrentVote, scrollView.getSelectedChoices());
					else if(voteChoice != null)
						dealingWithVote(CurrentVote, voteChoice);
				}else {
					toast.setText(R.string.lv_vote_detail_submit_prompt);
					toast.show();
				}
			}
		});
		
		initActionBar();
		
		// With no vote yet, the screen stays empty until getVoteDetail fills it, and the gallery
		// button is added in that callback instead.
		if(CurrentVote != null){
			setUp();
			setActionBarMenuView();
		}else {
			getVoteDetail(voteId);
		}
		
		// The observer reloads this vote when notification 8271 carries its id. It is removed
		// again in onDestroy.
		NotificationCenter.getInstance().addObserver(8271, observerRefreshVoteDetail);
		NotificationCenter.getInstance().postNotification(8273, 0); 
		
		LiveVoteApplication.clearLiveVoteNotification(this); 
		//进入详情界面后，清掉notificationBar中live vote的notification
		
	}
	
	private void initActionBar(){
		getTitleBar().clearRightView();
		getTitleBar().setRedPointViewGone();
		mAbTitleBar.setLogo(R.drawable.lv_voting_back_selector);
		mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
		mAbTitleBar.setTitleText(getString(R.string.lv_vote_detail_title));
		mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_voting_bg));
		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				onBackPressed();
			}
			
		});
		
		mAbTitleBar.clearRightView();
		mAbTitleBar.setRedPointViewGone();
	}
	
	private void setActionBarMenuView()
	{
		if(CurrentVote!=null)
		{
			
			ArrayList<Guid> ImageIds = new ArrayList<Guid>();
			for (VoteChoice voteChoice : CurrentVote.getChoices())
			{
				// Example: choice A with two images and choice B with one give three image ids but
				// two captions, A's content then B's. A choice whose content is null contributes a
				// null caption.
				if(voteChoice.getImageIds()!= null && voteChoice.getImageIds().size()>0)
					{
					ImageIds.addAll(voteChoice.getImageIds());
					if(voteChoice.getContent() != null)
						list.add(voteChoice.getContent());
					else
						list.add(null);
					}
			}
			// The gallery button appears only when at least one image exists. clearRightView keeps
			// a second call from stacking buttons.
			if(ImageIds != null && ImageIds.size()>0)
			{
				View rightView = LayoutInflater.from(this).inflate(R.layout.action_bar_lv_detail, null);
				((TextView)rightView.findViewById(R.id.lv_action_bar_image)).setText(getString(R.string.lv_full_image));
				rightView.findViewById(R.id.lv_action_bar_image).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						Intent intent = CollaborationIntentCenter.createImageAndTextPagerIntent(LvVoteDetailActivity.this, ImageIds,list, CollaborationHeart.getLiveVoteImageHub(), 0);
						startActivity(intent);
					}
				});
				mAbTitleBar.clearRightView();
				mAbTitleBar.addRightView(rightView);
			}
		}
		
	}
	
	private void setUp() {
		// scrollView is null after onDestroy, so a GetVote response arriving late skips binding.
		if (CurrentVote != null && scrollView != null) {
			scrollView.setData(CurrentVote);
		}
	}

	/**
	 * Takes the first participant whose role equals CREATOR, or Guid.empty when there is none.
	 */
	private Guid getCreator(Vote vote) {
		ArrayList<Guid> userIds = getUsersByRole(vote, Vote.Role.CREATOR);
		return userIds.isEmpty() ? Guid.empty : userIds.get(0);
	}

	private ArrayList<Guid> getUsersByRole(Vote vote, Vote.Role role) {
		ArrayList<Guid> participants = new ArrayList<Guid>();
		for (VoteParticipant p : vote.getParticipants()) {
			// Roles are matched by their value() rather than by reference.
			if (p.getRole().value() == role.value()) {
				participants.add(p.getUserId());
			}
		}
		return participants;
	}

	@Override
	public void onItemSelected(VoteChoice voteChoice) {
		this.voteChoice = voteChoice;
	}

	@Override
	public void onConfirmed(VoteChoice voteChoice) {
	
	}

	/**
	 * Posts a multi-choice response. Unlike the single-choice overload, success here does not
	 * update participants or post notification 9031.
	 */
	private void dealingWithVote(final Vote currentVote,final ArrayList<VoteChoice> voteChoices) {
		LoadingView.show(activity, activity);
		PostVoteResponse postVoteResponse = new PostVoteResponse(currentVote, voteChoices);
		
		LiveVoteApplication.getVoteHttpEngine().invokeAsync(postVoteResponse,
				3,true, new HttpEngineCallback() {
					
					@Override
					public void handleSuccess(HttpInvokeItem item, boolean isCache) {
						PostVoteResponse.Result response = (PostVoteResponse.Result)item.getResultObject();
						LoadingView.dismiss();
						
						// The list overload of displayDialog reads only the first choice.
						displayDialog((int) response.code, voteChoices, currentVote);
					}
					
					@Override
					public void handleFailure(HttpInvokeItem item, boolean isCache) {
						// Only a failure with isCache false dismisses the loading view and shows
						// the network message.
						if(!isCache) {
							LoadingView.dismiss();
							toast.setText(R.string.network_disable);
							toast.show();
						}
					}
		});
	}
	
	private void dealingWithVote(final Vote currentVote, final VoteChoice voteChoice) {
		LoadingView.show(activity, activity);
		PostVoteResponse postVoteResponse = new PostVoteResponse(currentVote, voteChoice);
		LiveVoteApplication.getVoteHttpEngine().invokeAsync(postVoteResponse,
				3,true, new HttpEngineCallback() {
			
			@Override
			public void handleSuccess(HttpInvokeItem item, boolean isCache) {
				LoadingView.dismiss();
				PostVoteResponse.Result response = (PostVoteResponse.Result)item.getResultObject();
				
				displayDialog((int) response.code, voteChoice, currentVote);
				
				// A non-negative code counts as success. For a vote opened from a notification,
				// the current user is marked VOTED in CurrentVote and 9031 is posted with the
				// vote. The flag is then cleared, so this runs once.
				if(isFromNotification && (int) response.code >= 0) { // if opened from notification, mark the user as voted and notify
					ArrayList<VoteParticipant> participants = CurrentVote.getParticipants(); 
					for(VoteParticipant participant : participants){ 
						if(participant.getUserId().equals(LiveVoteApplication.getUserId(LvVoteDetailActivity.this))){
							participant.setStatus(VoteParticipant.ParticipantStatus.VOTED);
							CurrentVote.setParticipants(participants);
							break;
						}
					}
					isFromNotification = false;
					NotificationCenter.getInstance().postNotification(9031,CurrentVote);
				}
				}
	
			@Override
			public void handleFailure(HttpInvokeItem item, boolean isCache) {
				if(!isCache) {
					LoadingView.dismiss();
					toast.setText(R.string.network_disable);
					toast.show();
				}
			}
});
	}
	
	/**
	 * The list must be non-empty because get(0) is called. The single-choice overload never reads
	 * its choice argument.
	 */
	private void displayDialog(int code,ArrayList<VoteChoice> voteChoices, Vote vote){	
		displayDialog(code, voteChoices.get(0), vote);
	}

	/**
	 * Success (code >= 0) sets IsHasVoted, loads the creator's portrait and shows dialog 2. A
	 * negative code shows a toast instead. Example: -30 selects the closed-vote message.
	 */
	private void displayDialog(int code,  VoteChoice voteChoice, final Vote vote){
		View view = LayoutInflater.from(this).inflate(R.layout.layout_lv_detail_dialog, null);
		TextView title = (TextView) view.findViewById(R.id.lv_dialog_title);
		TextView message = (TextView) view.findViewById(R.id.lv_dialog_message);
		ImageView imgSponsor = (ImageView) view.findViewById(R.id.lv_dialog_img);
		Button button1 = (Button) view.findViewById(R.id.lv_dialog_positive_button);
		Button button2 = (Button) view.findViewById(R.id.lv_dialog_negative_button);
		String msg = "";
		if(code >= 0) {
			IsHasVoted = true;
			String titleMsg = getString(R.string.lv_voted_sucessed_message);
			msg = getString(R.string.lv_vote__success_dialog);
			title.setText(titleMsg);
			message.setText(msg);
			setSponsorImage(imgSponsor, vote);
			button1.setText(getString(R.string.lv_detail_to_result_message));
			button2.setText(getString(R.string.lv_back_home_message));
			
			button1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					try{
						// Dismissing throws if dialog 2 is not showing, so the exception is
						// ignored.
						LvVoteDetailActivity.this.dismissDialog(2);
					}catch(Exception e){
					}
					// Opens the result screen with the current user marked VOTED. Request code
					// 8282 lets onActivityResult close this screen when the result screen returns
					// OK.
					Intent intent = new Intent(LvVoteDetailActivity.this, LvVoteResultActivity.class);
					
					ArrayList<VoteParticipant> participants = CurrentVote.getParticipants(); 
					for(VoteParticipant participant : participants){ 
						if(participant.getUserId().equals(LiveVoteApplication.getUserId(LvVoteDetailActivity.this))){
							participant.setStatus(VoteParticipant.ParticipantStatus.VOTED);
							CurrentVote.setParticipants(participants);
							break;
						}
					}
					intent.putExtra("vote", CurrentVote);
					intent.putExtra("IsAfterVoted", true);
					startActivityForResult(intent, 8282);

				}
			});
			
			button2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try{
						LvVoteDetailActivity.this.dismissDialog(2);
					}catch(Exception e){
					}

					// Returns the vote under "voted" only when the current user is a participant.
					// Otherwise the result carries no data.
					ArrayList<VoteParticipant> participants = CurrentVote.getParticipants(); 
					for (VoteParticipant voteParticipant : participants) {
						if (voteParticipant.getUserId().equals( LiveVoteApplication.getUserId(LvVoteDetailActivity.this))) {
							voteParticipant.setStatus(VoteParticipant.ParticipantStatus.VOTED);
							CurrentVote.setParticipants(participants);
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putParcelable("voted", CurrentVote);
							intent.putExtras(bundle);
							setResult(RESULT_OK, intent);
							finish();
							return;
						}
					}
					
					setResult(RESULT_OK);
					finish();
				}
			});
			
			showDialog(2,view);
			// Cancelling the dialog goes through onBackPressed, which, with IsHasVoted set,
			// finishes the same way as the second button.
			mCenterDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					
					onBackPressed();
				}
			});
			
		}else{
			int messageId = -1;
			switch (code) {
			case -10:
				messageId = R.string.lv_vote_not_exsit_message;
				break;
			case -20:
				messageId = R.string.lv_vote_draft_message;
				break;
			case -30:
				messageId = R.string.lv_vote_close_message;
				break;
			case -40:
				messageId = R.string.lv_vote_not_joined_message;
				break;
			case -50:
				messageId = R.string.lv_vote_past_due_message;
				break;


			default:
				break;
			}
			// Codes without a case leave messageId at -1, so the generic failure message is shown.
			msg = (messageId > 0) ? getString(messageId) : getString(R.string.lv_vote_fail_message);
			toast.setText(msg);
			toast.show();
		}
		
	}
	

	@Override
	public void onBackPressed() {
		
		// After a vote the screen closes without confirmation and returns the updated vote when
		// the current user is a participant.
		if(IsHasVoted)
		{
			try{
				dismissDialog(2);
			}catch(Exception e){
				
			}
			
			ArrayList<VoteParticipant> participants = CurrentVote.getParticipants(); 
			for (VoteParticipant voteParticipant : participants) {
				if (voteParticipant.getUserId().equals( LiveVoteApplication.getUserId(LvVoteDetailActivity.this))) {

					voteParticipant.setStatus(VoteParticipant.ParticipantStatus.VOTED);
					CurrentVote.setParticipants(participants);
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putParcelable("voted", CurrentVote);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
					return;
				}
			}
			
			setResult(RESULT_OK);
			finish();
			LoginConfiguration.setActivityStayAtVoteDetailId(this, Guid.empty); //设置当前正在进入详细voteId为空
			
			return;
		}
		// A chosen but unsubmitted choice asks before leaving, and only the positive button
		// finishes.
		if(CurrentVote!=null&&voteChoice!=null)
		{
			DialogUtility.showPositiveNegativeAlertDialog(activity, R.string.comfirm_vote_back_dialog_message, R.string.lv_comfirm_submit_back, R.string.dialog_cancel, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					finish();
				}
				
			});
				
			
		}else
			finish();

		LoginConfiguration.setActivityStayAtVoteDetailId(this, Guid.empty); //设置当前正在进入详细voteId为空

	}

	
	//set sponsor image view
	private void setSponsorImage(final ImageView imgSponsor, final Vote vote){
		// The creator's directory record supplies the portrait id, and the image is requested as a
		// 60 dp square png. A failed lookup leaves the image view unchanged.
		Guid creatorId = getCreator(vote);
		CollaborationHeart.getDirectoryRepository()
		.getUser(creatorId, new DirectoryRepository.OnUserData() {

			@Override
			public void onSuccess(DirectoryUser userData, boolean fromNetwork) {
				int width = DensityUtils.dp2px(60.0f);
				int height = width ;
				String imgUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(userData.portraitId, 
						7, width, height, "png");
				BOImageLoader.getInstance().DisplayImage(imgUrl, imgSponsor);
			}
			
			@Override
			public void onFailure() {
				
			}
		});

	}
	
	@Override
	protected void onDestroy() {
		
		// Clearing scrollView turns setUp into a no-op for responses that arrive after
		// destruction.
		scrollView = null;
		setAbContentView(R.layout.view_null);
		LoginConfiguration.setActivityStayAtVoteDetailId(this, Guid.empty);
		NotificationCenter.getInstance().removeObserver(8271,observerRefreshVoteDetail);
		
		super.onDestroy();
	}
	
	// reloads the vote when a refresh is posted for the vote being shown
	private Observer observerRefreshVoteDetail = new Observer()
	{
		@Override
		public void update(Observable observable, Object data) {
			// data must be a Guid. A refresh happens only when it matches the vote currently
			// shown, so an unloaded screen ignores it.
			Guid voteId = (Guid) data;	
			if(!Guid.isNullOrEmpty(voteId) && CurrentVote != null && voteId.equals(CurrentVote.getId()))
				getVoteDetail(voteId);
		}
	};

	private void getVoteDetail(Guid voteId) {
	    
	    GetVote getVote = new GetVote(voteId, new Date());
	    
	    LiveVoteApplication.getVoteHttpEngine().invokeAsync(getVote, 3, true, new HttpEngineCallback() {
			
	            @Override
	            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
	                    GetVote.VoteResponse response = (GetVote.VoteResponse)item.getResultObject();
	                    
	                    // Only code 0 replaces CurrentVote. Other codes and failures leave the
	                    // screen as it is.
	                    if(response.code == 0)
	                    {
	                            CurrentVote = response.getVote();
	                            setUp();
	                            setActionBarMenuView();
	                            // The same notification is posted in onCreate, here after the vote
	                            // has been bound.
	                            NotificationCenter.getInstance().postNotification(8273, 0); 
	                    }
	            }
	            
	            @Override
	            public void handleFailure(HttpInvokeItem item, boolean isCache) {
	                    
	            }
	    });		
	}

	// handle screen rotation
	@Override
	protected void onSaveInstanceState(Bundle outState) {																											
		if (CurrentVote != null) {
			outState.putParcelable("CurrentVote", CurrentVote);
		}
		if (voteId != null) {
			outState.putString("voteId", voteId.toString());
		}
		if (voteChoice !=null) {
			outState.putParcelable("voteChoice", voteChoice);
		}
		// Both flags are always saved so that a rotation after voting keeps the voted back
		// behaviour.
		outState.putBoolean("IsHasVoted", IsHasVoted);
		outState.putBoolean("isFromNotification", isFromNotification);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Records which vote is open while the screen is in the foreground. onBackPressed and
		// onDestroy reset it to Guid.empty.
		LoginConfiguration.setActivityStayAtVoteDetailId(this, voteId); //设置当前正在进入详细voteId
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// When the result screen opened from the success dialog returns OK, its data is forwarded
		// and this screen closes as well.
		if(requestCode == 8282 && resultCode == RESULT_OK){
		      setResult(RESULT_OK,data);
		      finish();
		}
	}
	
	
}
