/*
 * Lists numbered question entries for a drop-down, each labelled with its 1-based index plus a
 * suffix for its question type. Outside Preview, each row also shows a marker image when the
 * question has an entry in the answers map or the drafts map. The status integer fixed at
 * construction picks which map is consulted. setData supplies the questions, while setDraftsMap
 * and setAnswers swap in the lookup maps and trigger a redraw.
 */
package mimeno.mindradar.ui.adapter;

import android.common.Guid;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.mindradar.ui.R;

import com.garmedor.mindradar.module.Answer;
import com.garmedor.mindradar.module.Draft;
import com.garmedor.mindradar.module.Question;
import com.garmedor.mindradar.module.QuestionStatus;
import com.garmedor.mindradar.module.QuestionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DropDownAdapter extends BaseAdapter {
	private Context _context;

	private LayoutInflater _inflater;

	/**
	 * Integer form of questionStatus; positive even values make getView check answers rather than
	 * drafts.
	 */
	private int _status;

	private QuestionStatus questionStatus;

	private List<Question> _questions = new ArrayList<Question>();

	public Map<Guid, Draft> draftsMap = new HashMap<Guid, Draft>();

	private int questionCount;

	private int selectId;
	
	public Map<Guid, Answer> _answers = new HashMap<Guid, Answer>();

	public DropDownAdapter(Context c, QuestionStatus status) {
		_context = c;
		_inflater = LayoutInflater.from(c);
		questionStatus = status;
		_status = (QuestionStatus.toInt(questionStatus));
	}

	/**
	 * getCount returns queCount rather than the list size, so queCount must not exceed
	 * questions.size() or getView's get(position) throws.
	 */
	public void setData(int queCount, List<Question> questions) {
		questionCount = queCount;

		_questions = questions;
	}

	/**
	 * A null map keeps the current one but still refreshes the list; setAnswers follows the same
	 * rule.
	 */
	public void setDraftsMap(Map<Guid, Draft> drafts) {
		if (drafts != null) {
			draftsMap = drafts;
		}

		notifyDataSetChanged();
	}
	
	public void setAnswers(Map<Guid, Answer>answers){
		if(answers != null){
			_answers = answers;
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return questionCount;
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

			convertView = _inflater.inflate(R.layout.drop_down_list_item, null);
			holder.dropText = (TextView) convertView
					.findViewById(R.id.question_item_text);
			holder.dropImage = (ImageView) convertView
					.findViewById(R.id.image_select);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Starts with the formatted index, e.g. position 0 is formatted as 1. The type suffix is
		// appended below, and a type other than the three handled leaves only the index.
		holder.dropText.setText(String.format(
				_context.getString(R.string.question_many_text), position + 1));
		Question question = _questions.get(position);

		if (question.type == QuestionType.Text) {
			holder.dropText.append(_context
					.getString(R.string.question_fill_text));
		} else if (question.type == QuestionType.SingleChoice) {
			holder.dropText.append(_context
					.getString(R.string.question_single_radio));
		} else if (question.type == QuestionType.MultipleChoice) {
			holder.dropText.append(_context
					.getString(R.string.question_multi_radio));
		}

		if (questionStatus != QuestionStatus.Preview) {
			boolean isVisible;

			// Example: a status of 2 checks _answers, while 1 or 0 checks draftsMap.
			if (_status > 0 && _status % 2 == 0) {
				isVisible = _answers.containsKey(question.id);
			} else {
				isVisible = draftsMap.containsKey(question.id);
			}

			if (isVisible) {
				holder.dropImage.setVisibility(View.VISIBLE);
			} else {
				holder.dropImage.setVisibility(View.INVISIBLE);
			}
		}

		return convertView;
	}

	class Holder {
		TextView dropText;
		ImageView dropImage;
	}

}
