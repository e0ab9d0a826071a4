/*
 * Binds each user question-sheet entry to a list row showing its image, sponsor, title, a status
 * icon, an action button and a progress bar with percentage. For each row, getView looks up the
 * current user's draft in the local MindRadarDB. It derives an integer status code from the sheet
 * status, whether the user has answered and whether the end time has passed, and stores that code
 * as the button's tag. Clicking the button reads the tag back and opens QuestionSheetActivity
 * through the fragment with the sheet id and that code. setData, addData and clearData change the
 * backing list and refresh the view.
 */
package mimeno.mindradar.ui.adapter;

import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.Storage;
import android.common.UrlUtility;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mimeno.mindradar.ui.MindRadarApplication;
import mimeno.mindradar.ui.MindRadarFragment;
import mimeno.mindradar.ui.QuestionSheetActivity;
import mimeno.mindradar.ui.R;
import mimeno.mindradar.ui.utils.ViewStubUtils;

import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.mindradar.MindRadarDB;
import com.garmedor.mindradar.module.QuestionSheet;
import com.garmedor.mindradar.module.QuestionSheetStatus;
import com.garmedor.mindradar.module.UserQuestionSheets;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;

public class MindRadarAdapter extends BaseAdapter {
	private LayoutInflater _inflater;

	private MindRadarFragment _fragment;

	private List<UserQuestionSheets> questionSheets = new ArrayList<UserQuestionSheets>();

	private String rootUrl;

	private Context _context;

	private MindRadarDB mindRadarDB;

	public MindRadarAdapter(Context context, MindRadarFragment fragment) {
		_fragment = fragment;
		_inflater = LayoutInflater.from(context);
		_context = context;
		// Base address for sheet images: the default image service with the mr segment appended.
		rootUrl = UrlUtility.combine(DirectoryConfiguration
				.getDefaultImageService(context), "mr");

		// Database scoped to the storage of the user id known at construction.
		mindRadarDB = new MindRadarDB(context, Storage
				.createUserStorage(DirectoryConfiguration.getUserId(context)));
	}

	/**
	 * Keeps the caller's list itself, so later addData and clearData modify that same list.
	 */
	public void setData(List<UserQuestionSheets> data) {
		questionSheets = data;
		notifyDataSetChanged();
	}

	public void addData(List<UserQuestionSheets> data) {
		questionSheets.addAll(data);
		notifyDataSetChanged();
	}

	public void clearData() {
		questionSheets.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return questionSheets.size();
	}

	@Override
	public Object getItem(int position) {
		return questionSheets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();

			convertView = _inflater.inflate(R.layout.mindradar_list_item, null);
			holder.mindRadarImg = (BitmapMemoryImageView) convertView
					.findViewById(R.id.mindardar_image);
			holder.willName = (TextView) convertView
					.findViewById(R.id.will_name);
			holder.questionStatus = (ImageView) convertView
					.findViewById(R.id.question_status);
			holder.btnParticipation = (Button) convertView
					.findViewById(R.id.btn_participation);
			holder.viewReports = (Button) convertView
					.findViewById(R.id.view_reports);
			holder.participation = (LinearLayout) convertView
					.findViewById(R.id.participation);
			holder.participationPercent = (TextView) convertView
					.findViewById(R.id.participation_percent);
			holder.questionTitle = (TextView) convertView
					.findViewById(R.id.question_title);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final UserQuestionSheets userQuestionSheets = questionSheets
				.get(position);

		final QuestionSheet questionSheet = userQuestionSheets.questionSheet;

		ArrayList<Guid> imageList = QuestionSheet
				.convertImageListStringToList(questionSheet.imageIds);

		ViewStubUtils.setImageDrawable(rootUrl, imageList, holder.mindRadarImg);

		holder.willName.setText(questionSheet.sponsor);

		// Queried on every bind; a non-empty draftList drives both the continue label and the
		// progress shown below.
		MindRadarDB.DraftRow draftRow = mindRadarDB.getDraft(MindRadarApplication
				.getUserId(_context), questionSheet.id);

		// Button tags: -1 is draft preview. Unanswered sheets give 1 when closed, 3 when open and
		// 5 when ended; answered sheets give 2 when closed, 4 when open and 6 when ended. Both
		// open labels, continue and participate, share tag 3.
		if (questionSheet.questionSheetStatus == QuestionSheetStatus.Draft) {
			holder.questionStatus.setImageResource(R.drawable.mind_preview);

			holder.btnParticipation.setText(_context.getString(R.string.preview));

			holder.btnParticipation.setTag(-1);
		} else {
			if (!userQuestionSheets.hasUserAnswered) {
				// The sheet counts as not ended when its end time, converted from UTC to local, is
				// at or after the current time. Only then is Closed checked, so an ended sheet
				// gets the ended code whatever its status.
				if (DateTimeUtility.convertUtcToLocal(questionSheet.endTime)
						.getTime() >= System.currentTimeMillis()){

					if (questionSheet.questionSheetStatus == QuestionSheetStatus.Closed) {
						holder.questionStatus.setImageResource(R.drawable.mind_break_short);

						holder.btnParticipation.setText(_context
								.getString(R.string.check_question_answer));
						holder.btnParticipation.setTag(1);
					} else {
						holder.questionStatus
								.setImageResource(R.drawable.mind_ing);
						
						if (draftRow != null && draftRow.draftList != null
								&& draftRow.draftList.size() > 0) {
							holder.btnParticipation.setText(_context
									.getString(R.string.continue_puzzle));
							holder.btnParticipation.setTag(3);
						} else {
							holder.btnParticipation.setText(_context
									.getString(R.string.participation));
							holder.btnParticipation.setTag(3);
						}
					}
				} else {
					holder.questionStatus.setImageResource(R.drawable.mind_end);

					holder.btnParticipation.setText(_context
							.getString(R.string.check_question_answer));
					holder.btnParticipation.setTag(5);
				}
			} else {
				if (DateTimeUtility.convertUtcToLocal(questionSheet.endTime)
						.getTime() >= System.currentTimeMillis()){
					if (questionSheet.questionSheetStatus == QuestionSheetStatus.Closed) {
						holder.questionStatus.setImageResource(R.drawable.mind_break_short);

						holder.btnParticipation.setText(_context
								.getString(R.string.check_question_answer));
						holder.btnParticipation.setTag(2);
					} else {
						holder.questionStatus
								.setImageResource(R.drawable.mind_ing);
						holder.btnParticipation.setText(_context
								.getString(R.string.check_question_answer));
						holder.btnParticipation.setTag(4);
					}
				}else {
					holder.questionStatus.setImageResource(R.drawable.mind_end);

					holder.btnParticipation.setText(_context
							.getString(R.string.check_question_answer));
					holder.btnParticipation.setTag(6);
				}
			}
		}

		double part = 0;
		if (userQuestionSheets.hasUserAnswered) {
			holder.participationPercent.setText("100%");
			part = 1;
		} else {
			if (draftRow == null || draftRow.draftList == null
					|| draftRow.draftList.size() <= 0) {
				holder.participationPercent.setText("0%");
			} else {
				Format format = new DecimalFormat("0%");
				// Guards against division by zero; with drafts but no questions, the text reads
				// 0%.
				if (questionSheet.questionsCount == 0) {
					part = 0;
				} else {
					// Rounds to a whole percent: 3 drafts of 8 questions gives 300/8 = 37.5,
					// rounded to 38, then 0.38, shown as 38% by the 0% pattern.
					part = Math.round((draftRow.draftList.size() * 100.0)
							/ questionSheet.questionsCount) / 100.0;
				}

				holder.participationPercent.setText(format.format(part));
			}
		}

		ViewGroup.LayoutParams lp = holder.participation.getLayoutParams();
		// Bar width is the screen width times the fraction, e.g. 1080 px at 0.38 gives 410 px
		// after truncation. Answered sheets fill the width, and rows without drafts collapse to
		// zero.
		lp.width = (int) (DensityUtils.getScreenWidth(_context) * part);
		holder.participation.setLayoutParams(lp);

		holder.questionTitle.setText(questionSheet.title);

		// A new listener is set on every bind so it captures this row's sheet, replacing the one
		// left from a recycled view's earlier row.
		holder.btnParticipation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Skips the launch when Utils.isFastDoubleClick reports a rapid repeat tap.
				if (!Utils.isFastDoubleClick()){
					// Reads the code at click time from the tag set during this bind.
					int participationStatus = (Integer) v.getTag();

					Intent intent = new Intent(_context,
							QuestionSheetActivity.class);
					intent.putExtra("questionSheetId", questionSheet.id);
					intent.putExtra("Status", participationStatus);
					// Started through the fragment, so the result is delivered to the fragment's
					// onActivityResult under request code 900.
					_fragment.startActivityForResult(intent, 900);
				}
			}

		});

		return convertView;
	}

	class Holder {
		TextView questionTitle;

		LinearLayout participation;

		TextView participationPercent;

		Button viewReports;

		Button btnParticipation;

		ImageView questionStatus;

		TextView willName;

		BitmapMemoryImageView mindRadarImg;
	}
}
