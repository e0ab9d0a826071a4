/*
 * Renders a question's choice strings as rows with a radio or checkbox style icon, or a numbered
 * label. It tracks the current selection as keys Choice0 to Choice9, matching row positions.
 * setChoice toggles a key, keeping at most one for single choice, and getSelectChoices hands back
 * the live list. getView picks icons from the status fixed at construction and the current
 * question type.
 */
package mimeno.mindradar.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mimeno.mindradar.ui.R;

import com.garmedor.mindradar.module.QuestionStatus;
import com.garmedor.mindradar.module.QuestionType;

import java.util.ArrayList;
import java.util.List;

public class QuestionRadioAdapter extends BaseAdapter {
	private Context _context;

	private List<String> selectIds = new ArrayList<String>();

	private List<String> choices = new ArrayList<String>();

	private LayoutInflater _inflater;

	/**
	 * Selection keys by position; ids and positions passed to setChoice, isExist and getView must
	 * be 0 to 9, or indexing this array throws.
	 */
	private String[] answers = { "Choice0", "Choice1", "Choice2", "Choice3",
			"Choice4", "Choice5", "Choice6", "Choice7", "Choice8", "Choice9" };

	private QuestionType questionType;

	private int _status;

	private QuestionStatus questionStatus;

	public QuestionRadioAdapter(Context c, List<String> _choices,
			QuestionType _questionType, QuestionStatus status) {
		_inflater = LayoutInflater.from(c);
		_context = c;
		choices = _choices;
		questionType = _questionType;
		selectIds = new ArrayList<String>();
		questionStatus = status;
		_status = (QuestionStatus.toInt(questionStatus));
	}

	public void setType(QuestionType type) {
		questionType = type;
		notifyDataSetChanged();
	}

	/**
	 * Example: for single choice with [Choice2], setChoice(4) drops Choice2 and yields [Choice4],
	 * while multiple choice yields [Choice2, Choice4]. Calling with 2 again removes Choice2. A
	 * null list is left alone, but the view still refreshes.
	 */
	public void setChoice(int id) {
		if (selectIds != null) {
			if (selectIds.contains(answers[id])) {
				selectIds.remove(answers[id]);
			} else {
				if (questionType == QuestionType.SingleChoice
						&& selectIds.size() > 0) {
					selectIds.remove(0);
				}
				selectIds.add(answers[id]);
			}
		}

		notifyDataSetChanged();
	}

	public boolean isExist(int id) {
		if (selectIds != null && selectIds.contains(answers[id]))
			return true;

		return false;
	}


	/**
	 * Returns the adapter's own list, so the caller sees later toggles and any change it makes
	 * affects what is drawn.
	 */
	public List<String> getSelectChoices() {
		return selectIds;
	}

	/**
	 * Adopts the caller's list without copying; later setChoice calls modify it in place.
	 */
	public void setSelectChoices(List<String> selectChoices){
		selectIds = selectChoices;
		
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return choices.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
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

			convertView = _inflater.inflate(R.layout.radio_list_item, null);
			holder.radioGroup = (LinearLayout) convertView
					.findViewById(R.id.single_bg);
			holder.radioText = (TextView) convertView
					.findViewById(R.id.radio_text);
			holder.radioImage = (ImageView) convertView
					.findViewById(R.id.radio_image);
			holder.radioLabel = (TextView) convertView
					.findViewById(R.id.radio_lable);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		String choose = choices.get(position);

		// The parity test runs first, so it takes precedence over the Proceed and ProcessToCommit
		// test below.
		if (_status > 0 && _status % 2 == 0) {
			if (selectIds.contains(answers[position])) {
				if (questionType == QuestionType.SingleChoice) {
					holder.radioImage
							.setImageResource(R.drawable.radio_gray_pressed);
				} else {
					holder.radioImage
							.setImageResource(R.drawable.multi_gray_pressed);
				}
			} else {
				if (questionType == QuestionType.SingleChoice) {
					holder.radioImage.setImageResource(R.drawable.radio_nomal);
				} else {
					holder.radioImage.setImageResource(R.drawable.multi_nomal);
				}
			}

			// Every branch sets both image and label visibility, so a recycled row never keeps the
			// layout of the choice it showed before.
			holder.radioImage.setVisibility(View.VISIBLE);
			holder.radioLabel.setVisibility(View.GONE);

		} else if (questionStatus == QuestionStatus.Proceed
				|| questionStatus == QuestionStatus.ProcessToCommit) {
			if (selectIds.contains(answers[position])) {
				if (questionType == QuestionType.SingleChoice) {
					holder.radioImage
							.setImageResource(R.drawable.radio_pressed);
				} else {
					holder.radioImage
							.setImageResource(R.drawable.multi_pressed);
				}
			} else {
				if (questionType == QuestionType.SingleChoice) {
					holder.radioImage.setImageResource(R.drawable.radio_nomal);
				} else {
					holder.radioImage.setImageResource(R.drawable.multi_nomal);
				}
			}

			holder.radioImage.setVisibility(View.VISIBLE);
			holder.radioLabel.setVisibility(View.GONE);
		} else {
			// Other non-preview statuses show the gray icon only for selected choices, and
			// otherwise a number label such as 3. for the third choice.
			if (questionStatus != QuestionStatus.Preview) {
				if (selectIds.contains(answers[position])) {
					if (questionType == QuestionType.SingleChoice) {
						holder.radioImage
								.setImageResource(R.drawable.radio_gray_pressed);
					} else {
						holder.radioImage
								.setImageResource(R.drawable.multi_gray_pressed);
					}
					holder.radioImage.setVisibility(View.VISIBLE);
					holder.radioLabel.setVisibility(View.GONE);
				} else {

					holder.radioLabel.setText(position + 1 + ".");
					holder.radioImage.setVisibility(View.GONE);
					holder.radioLabel.setVisibility(View.VISIBLE);
				}
			} else {
				// Preview ignores the selection and shows every row with the unpressed icon.
				if (questionType == QuestionType.SingleChoice) {
					holder.radioImage.setImageResource(R.drawable.radio_nomal);
				} else {
					holder.radioImage.setImageResource(R.drawable.multi_nomal);
				}
				holder.radioImage.setVisibility(View.VISIBLE);
				holder.radioLabel.setVisibility(View.GONE);
			}
		}

		holder.radioText.setText(choose);

		return convertView;
	}

	class Holder {
		LinearLayout radioGroup;
		TextView radioText;
		ImageView radioImage;
		TextView radioLabel;
	}
}
