/*
 * Shows the results of one live vote. The vote, or just its id, comes from saved state or the
 * launching intent. GetVoteReports fetches the reports over HTTP, fills the choice list and the
 * joined count, and replaces currentVote with the server's copy. Tapping a choice opens a dialog
 * that setData fills with that choice's voters and share, and arrows in it step through the list.
 * lastVote keeps the vote the screen was launched with, and onBackPressed returns it to the caller
 * with everyone found among the fetched voters marked VOTED. A notification observer refetches
 * when the same vote is announced, and onDestroy nulls the views so a late response changes
 * nothing.
 */
package mimeno.livevote.ui;

import android.app.Dialog;
import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.livevote.datamodel.Vote;
import mimeno.livevote.datamodel.VoteChoice;
import mimeno.livevote.datamodel.VoteParticipant;
import mimeno.livevote.datamodel.VoteReports;
import mimeno.livevote.invokeitem.GetVoteReports;
import mimeno.livevote.ui.adapter.ParticipantAdapter;
import mimeno.livevote.ui.adapter.VoteResultAdapter;
import mimeno.livevote.ui.utils.FastClickUtils;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.time.DateUtils;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.LoginConfiguration;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

public class LvVoteResultActivity extends BaseActivity {

	private TextView contentView;
	private TextView endTimeTv;
	private TextView joinedCountTv;
	private ListView mListView;
	private ParticipantAdapter adapter;
	private TextView selectOption;
	private TextView content;
	private TextView anonyText;
	private GridView voters;
	private Button pullVote;
	private TextView optionContent;
	private ImageView imageView;
	private Vote currentVote;
	private Vote lastVote;
	private Toast toast;

	/**
	 * Letter labels for the first ten choices; setData numbers any later choice instead.
	 */
	private String[] indexString = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J" };
	/**
	 * Index of the choice shown in the open dialog, shared by both arrow listeners and written to
	 * saved state.
	 */
	private int position;
	/**
	 * Participant count minus one, passed to VoteResultAdapter; it stays 0 until setUpView has
	 * run.
	 */
	private int participantNum = 0;
	/**
	 * Id used to fetch reports and to mark this vote as the one on screen; Guid.empty means
	 * nothing is fetched.
	 */
	private Guid voteId = Guid.empty;
	/**
	 * Used to scroll the dialog to the top after it is shown.
	 */
	private Handler mHandler = new Handler();

	private static final int ACTIVITY_VOTE_ADD = 8261;
	private static final int ACTIVITY_VOTE_RESULT_RESULT = 8274;
	/**
	 * Read from the intent or saved state and written back by onSaveInstanceState.
	 */
	private boolean IsAfterVoted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Both fields read the same key, so lastVote starts as a separate copy of the vote
			// that disposeVote later changes and returns.
			currentVote = (Vote) savedInstanceState.getParcelable("vote");
			lastVote = (Vote) savedInstanceState.getParcelable("vote");
			position = savedInstanceState.getInt("position");
			participantNum = savedInstanceState.getInt("participantNum");
			String strVoteId = savedInstanceState.getString("voteId");
			if (!TextUtils.isEmpty(strVoteId)) {
				voteId = Guid.parse(strVoteId);
			} else {
				voteId = Guid.empty;
			}
			IsAfterVoted = savedInstanceState.getBoolean("IsAfterVoted"); // 是否是投票之后跳过来
		} else {
			// The intent may carry a whole vote or only a serialized "voteId"; in the second case
			// the screen stays blank until the fetch succeeds.
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				currentVote = (Vote) bundle.getParcelable("vote");
				lastVote = (Vote) bundle.getParcelable("vote");
				IsAfterVoted = bundle.getBoolean("IsAfterVoted");
				if (currentVote != null) {
					voteId = currentVote.getId();
				} else { // 只传入voteId
					Guid voteId = (Guid) bundle.getSerializable("voteId");
					if (!Guid.isNullOrEmpty(voteId)) {
						this.voteId = voteId;
					}
				}
			}
		}

		initActionBar();
		setAbContentView(R.layout.layout_lv_vote_result);
		contentView = (TextView) this.findViewById(R.id.lv_detail_content);
		mListView = (ListView) this.findViewById(R.id.lv_result_list_view);
		endTimeTv = (TextView) this.findViewById(R.id.lv_end_time);
		joinedCountTv = (TextView) this.findViewById(R.id.lv_joined_count);
		if (currentVote != null) {
			setUpView(currentVote);
		}
		// Called even without a vote; GetVoteReports ignores a null or empty id.
		GetVoteReports(voteId);

		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				if (!FastClickUtils.isFastDoubleClick()) { // 防重复点击
					if (currentVote != null) {
						displayDialog(position, currentVote, (VoteChoice) parent.getItemAtPosition(position));
					}
				}

			}
		});
		// Keeps the observer for as long as the activity lives; onDestroy removes it.
		NotificationCenter.getInstance().addObserver(8271,
				observerRefreshVoteDetail);
		NotificationCenter.getInstance().postNotification(8273, 0);
		LiveVoteApplication.clearLiveVoteNotification(this);
	}

	private void setUpView(Vote vote) {
		// One is taken off the participant count, so 5 participants give 4, and an empty list
		// gives -1.
		participantNum = vote.getParticipants().size() - 1;
		String content = this.getResources().getString(R.string.lv_detail_subject_content,
				vote.getSubject().trim(), vote.getResponseChoiceMaxCount());
		contentView.setText(content);
		// 结束时间
		if (DateTimeUtility
				.getDateDiffInMilliSeconds(new Date(), DateTimeUtility.convertUtcToLocal(vote.getEndTime())) > 0) {
			endTimeTv.setText(this.getString(R.string.lv_over_time_message));
		} else {
			endTimeTv.setText(getTime(DateTimeUtility.convertUtcToLocal(vote.getEndTime())));
		}
	}

	private void initActionBar() {
		getTitleBar().clearRightView();
		getTitleBar().setRedPointViewGone();
		this.mAbTitleBar.setLogo(R.drawable.lv_voting_back_selector);
		this.mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
		this.mAbTitleBar.setTitleText(getString(R.string.lv_vote_result_title));
		mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_voting_bg));
		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * 获取所有的投票选项，以及参与者
	 * 
	 * @param voteId
	 */
	public void GetVoteReports(final Guid voteId) {
		// A null or empty id leaves the screen as it is, with no request and no toast.
		if (!Guid.isNullOrEmpty(voteId)) {
			GetVoteReports voteReports = new GetVoteReports(voteId, new Date());
			LiveVoteApplication.getVoteHttpEngine().invokeAsync(voteReports, 4, true, new HttpEngineCallback() {
				@Override
				public void handleSuccess(HttpInvokeItem item, boolean isCache) {
					// onDestroy nulls these views, so a response that arrives after destruction is
					// dropped.
					if (mListView != null && joinedCountTv != null) {
						GetVoteReports.ReportsResponse response = (GetVoteReports.ReportsResponse) item
								.getResultObject();
						if (response.code == 0) {
							VoteReports reports = response.getReports();
							// The adapter gets participantNum from the vote shown before this
							// response (0 if none), because setUpView below recomputes it only
							// afterwards.
							VoteResultAdapter adapter = new VoteResultAdapter(LvVoteResultActivity.this, reports
									.getVoteDetail().getChoices(), participantNum);
							mListView.setAdapter(adapter);

							currentVote = reports.getVoteDetail();
							setUpView(currentVote);
							// The first number counts distinct voters and the second counts all
							// ballots, so a user who picked two choices adds 1 to the first and 2
							// to the second.
							String participantNumText = getResources().getString(R.string.lv_result_dialog_format1,
									totalVotedMenCount(currentVote.getChoices()), totalCount(currentVote.getChoices()));
							joinedCountTv.setText(participantNumText);

						} else if (response.code == -10) { // 投票不存在
							toast.setText(R.string.lv_vote_not_exsit_message);
							toast.show();
						}
						// Sent for every response that reaches this block, including error codes
						// other than 0 and -10, which change nothing on screen.
						NotificationCenter.getInstance().postNotification(8273,
								0);
						LoadingView.dismiss();
					}
				}

				@Override
				public void handleFailure(HttpInvokeItem httpInvokeItem, boolean usingCache) {
					// A failure while a cached result is in use shows the loading view; a real
					// failure hides it and reports that the network is unavailable.
					if (usingCache) {
						LoadingView.show(LvVoteResultActivity.this, LvVoteResultActivity.this);
					} else {
						LoadingView.dismiss();
						toast.setText(R.string.network_disable);
						toast.show();
					}
				}
			});
		}
	}

	private String getTime(Date endTime) {
		return DateUtils.daysBetweenNow(endTime);

	}

	/**
	 * Matches roles by their value(), not by reference, and returns user ids in participant order.
	 */
	private ArrayList<Guid> getUsersByRole(Vote vote, Vote.Role role) {
		ArrayList<Guid> guids = new ArrayList<Guid>();
		for (VoteParticipant participant : vote.getParticipants()) {
			if (participant.getRole().value() == role.value())
				guids.add(participant.getUserId());
		}
		return guids;
	}

	private void displayDialog(final int pos, final Vote vote, final VoteChoice vc) {
		View view = LayoutInflater.from(this).inflate(R.layout.layout_lv_item_detail_dialog, null);
		final ScrollView scrollView = (ScrollView) view.findViewById(R.id.vote_detail_item_dialog_scroll_view);
		final ImageView toLeftSwitch = (ImageView) view.findViewById(R.id.toLeftSwitch);
		// The dialog's views are stored in activity fields so setData can refill the same dialog
		// when the arrows move.
		selectOption = (TextView) view.findViewById(R.id.selectOption);
		final ImageView toRightSwitch = (ImageView) view.findViewById(R.id.toRightSwitch);
		// 内容
		content = (TextView) view.findViewById(R.id.subject);
		// 图片
		imageView = (ImageView) view.findViewById(R.id.vote_option_img);
		// 选择结果
		optionContent = (TextView) view.findViewById(R.id.optionContent);
		anonyText = (TextView) view.findViewById(R.id.anony_text);
		voters = (GridView) view.findViewById(R.id.voters);
		pullVote = (Button) view.findViewById(R.id.lv_poll);

		setData(pos, vote, vc);
		this.position = pos;

		toLeftSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both arrows read choices from the list's adapter and not from vote.getChoices(),
				// and each stops at the ends of the list.
				if (position > 0) {
					position--;
					VoteChoice vc = (VoteChoice) mListView.getAdapter().getItem(position);
					setData(position, vote, vc);
				}
			}
		});
		toRightSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (position + 1 < mListView.getAdapter().getCount()) {
					position++;
					VoteChoice vc = (VoteChoice) mListView.getAdapter().getItem(position);
					setData(position, vote, vc);
				}
			}
		});
		final Dialog dialog = new Dialog(this, R.style.Dialog);
		// The dialog is as wide as the screen minus 40dp, leaving 20dp on each side.
		dialog.setContentView(view, new ViewGroup.LayoutParams(DensityUtils.getScreenWidth(LvVoteResultActivity.this)
				- DensityUtils.dp2px(40), ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.show();
		// Posted so the scroll runs after the dialog has laid out, starting each dialog at the
		// top.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, 0);
			}
		});
	}

	/**
	 * Rebuilds the dialog for one choice and resets the image and poll listeners so they refer to
	 * this choice.
	 */
	private void setData(int pos, Vote vote, final VoteChoice vc) {
		// indexString only holds letters A to J; choices past the tenth are labelled by number.
		String index = pos < indexString.length ? indexString[pos] : String.valueOf(pos + 1);
		selectOption.setText(this.getString(R.string.option) + " " + index);
		content.setText("" + vc.getContent());

		final ArrayList<Guid> guids = vc.getImageIds();
		if (guids != null && !guids.isEmpty()) {
			imageView.setVisibility(View.VISIBLE);
			// Only the first image is shown, requested as an 80dp square PNG; tapping it opens a
			// pager over all the choice's images.
			String portraitUrl = CollaborationHeart.getLiveVoteImageHub().getImageUrl(guids.get(0),
					3, DensityUtils.dp2px(80), DensityUtils.dp2px(80), "png");
			BOImageLoader.getInstance().DisplayImage(portraitUrl, imageView);
		} else {
			imageView.setVisibility(View.GONE);
		}
		String text = getResources().getString(R.string.lv_result_dialog_format, index);

		// In an anonymous vote the voters and the poll button stay hidden, and the text only tells
		// whether anyone picked this choice.
		if (vote.isAnonymous()) {
			voters.setVisibility(View.GONE);
			anonyText.setVisibility(View.VISIBLE);
			pullVote.setVisibility(View.GONE);

			if (vc.getVotedMen().size() > 0)
				anonyText.setText(R.string.lv_anony_vote_message);
			else
				anonyText.setText(R.string.lv_none_to_select_message);

		} else {

			if (vc.getVotedMen().size() > 0) {
				anonyText.setVisibility(View.GONE);
				voters.setVisibility(View.VISIBLE);
				pullVote.setVisibility(View.VISIBLE);
				this.resetGridView(vc.getVotedMen(), voters);
			} else {
				anonyText.setVisibility(View.VISIBLE);
				voters.setVisibility(View.GONE);
				pullVote.setVisibility(View.GONE);
				anonyText.setText(R.string.lv_none_to_select_message);
			}
		}
		pullVote.setText(text);
		float rate = computeVoteRate(vc, vote.getChoices());
		// 0 and 100 percent show no decimals; other rates are cut to one decimal, so 1 of 3
		// ballots (0.3333) shows 33.3, never rounded up.
		BigDecimal percent = new BigDecimal(rate * 100);
		BigDecimal shownPercent;
		if (rate == 0.0f || rate == 1.0f) {
			shownPercent = percent.setScale(0, BigDecimal.ROUND_DOWN);
		} else {
			shownPercent = percent.setScale(1, BigDecimal.ROUND_DOWN);
		}
		
		// The label is HTML-escaped because the formatted string is passed through Html.fromHtml.
		String selected = TextUtils.htmlEncode(selectOption.getText().toString());
		String content = getString(R.string.lv_result_format, selected, vc.getVotedMen().size(), shownPercent);
		optionContent.setText(Html.fromHtml(content));
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = CollaborationIntentCenter.createImagePagerIntent(LvVoteResultActivity.this, vc.getImageIds(), CollaborationHeart.getLiveVoteImageHub(), 0);
				startActivity(i);
			}
		});
		pullVote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(LvVoteResultActivity.this, LvVoteAddActivity.class);
				Bundle b = new Bundle();
				// Hands this choice's voters to LvVoteAddActivity under request code
				// ACTIVITY_VOTE_ADD.
				b.putParcelableArrayList("VotedMen", vc.getVotedMen());
				i.putExtras(b);
				startActivityForResult(i, ACTIVITY_VOTE_ADD);
			}
		});
	}

	private void resetGridView(ArrayList<VoteParticipant> data, GridView voters) {
		// A new adapter with 50dp cells is built on every call, replacing the grid's previous one.
		adapter = new ParticipantAdapter(this, data, DensityUtils.dp2px(50));
		if (data != null && adapter != null) {
			voters.setAdapter(adapter);
		}
	}

	/**
	 * 计算某选项的投票率
	 * 
	 * @param vc
	 *            该选项的实体类
	 * @param mData
	 *            所有的选项
	 */
	private float computeVoteRate(VoteChoice vc, ArrayList<VoteChoice> mData) {
		// The rate is a share of all ballots, not of voters; with choices holding 2, 1 and 1
		// votes, the first gets 2/4 = 0.5.
		int votedCount = vc.getVotedMen().size();
		int totalCount = totalCount(mData);
		// A total of zero would otherwise divide by zero, so it returns 0.
		if (totalCount <= 0) {// 此处是防止因数据问题报错
			return 0.0f;
		} else if (votedCount == totalCount) {
			return 1.0f;
		} else if (votedCount == 0) {
			return 0.0f;
		}
		return votedCount / (float) totalCount;
	}

	/**
	 * 参与者分布总和(部分参与者可能存在重复投票，这里按没有重复投票情况来计算)
	 */
	private int totalCount(ArrayList<VoteChoice> mData) {
		// Adds up the voter list of each choice, skipping null lists, so a user who picked two
		// choices is counted twice; an empty list gives 0.
		if (mData.isEmpty()) {
			return 0;
		} else {
			int count = 0;
			for (VoteChoice vc : mData) {
				if (vc.getVotedMen() != null) {
					count += vc.getVotedMen().size();
				}
			}
			return count;
		}
	}

	/**
	 * 投票人总数(去掉相同的参与者)
	 */
	private int totalVotedMenCount(ArrayList<VoteChoice> mData) {
		int count = 0;
		// Collects user ids in a set so that each voter counts once however many choices they
		// picked.
		HashSet<Guid> hs = new HashSet<Guid>(); // 在投的所有用户
		if (mData != null && !mData.isEmpty()) {
			for (VoteChoice vc : mData) {
				if (vc.getVotedMen() != null) {
					for (VoteParticipant vp : vc.getVotedMen()) {
						hs.add(vp.getUserId());
					}
				}
			}
			count = hs.size();
		}
		return count;
	}

	/**
	 * Marks as VOTED each participant of lastVote whose user id appears among currentVote's
	 * voters. It changes lastVote's own list and returns null when lastVote is null.
	 */
	private Vote disposeVote() {
		Vote result = lastVote;
		if (currentVote != null && result != null) {
			ArrayList<VoteParticipant> participants = result.getParticipants();
			for (VoteChoice vc : currentVote.getChoices()) {
				if (vc.getVotedMen() != null) {
					for (VoteParticipant vp : vc.getVotedMen()) {
						for (VoteParticipant participant : participants) {
							if (vp.getUserId().equals(participant.getUserId())) {
								participant.setStatus(VoteParticipant.ParticipantStatus.VOTED);
							}
						}
					}
				}
			}
			result.setParticipants(participants);
		}
		return result;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Prefers the freshly fetched vote, so a restored screen shows the newest data before it
		// refetches.
		if (currentVote != null) {
			outState.putParcelable("vote", currentVote);
		} else if (lastVote != null) {
			outState.putParcelable("vote", lastVote);
		}
		outState.putInt("position", position);
		outState.putInt("participantNum", participantNum);
		if (voteId != null) {
			// Stored as a string and read back with Guid.parse in onCreate.
			outState.putString("voteId", voteId.toString());
		}
		outState.putBoolean("IsAfterVoted", IsAfterVoted);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Records this vote as the detail on screen; onBackPressed and onDestroy reset it to
		// Guid.empty.
		LoginConfiguration.setActivityStayAtVoteDetailId(this, voteId);
	}

	@Override
	public void onBackPressed() {
		LoginConfiguration.setActivityStayAtVoteDetailId(this, Guid.empty);
		Intent intent = new Intent();
		Bundle b = new Bundle();
		// Must run before currentVote is cleared below, because disposeVote reads currentVote's
		// voters.
		Vote v = disposeVote();
		b.putParcelable("voted", v);
		intent.putExtras(b);
		setResult(RESULT_OK, intent);
		finish();
		// With currentVote null, the observer no longer refetches for this vote while the activity
		// finishes.
		currentVote = null;
	}

	@Override
	protected void onDestroy() {
		contentView = null;
		endTimeTv = null;
		joinedCountTv = null;
		mListView = null;
		adapter = null;
		selectOption = null;
		content = null;
		anonyText = null;
		voters = null;
		pullVote = null;
		optionContent = null;
		imageView = null;
		currentVote = null;
		// Swaps in an empty layout after the views are released.
		this.setAbContentView(R.layout.view_null);
		LoginConfiguration.setActivityStayAtVoteDetailId(this, Guid.empty);
		NotificationCenter.getInstance().removeObserver(8271,
				observerRefreshVoteDetail);
		super.onDestroy();
	}

	private Observer observerRefreshVoteDetail = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			// The notification data is cast to a Guid, and a refetch happens only when it matches
			// the id of the vote on screen.
			Guid voteId = (Guid) data;
			if (!Guid.isNullOrEmpty(voteId) && currentVote != null && voteId.equals(currentVote.getId())) {
				GetVoteReports(voteId);
			}

		}
	};
	
}
