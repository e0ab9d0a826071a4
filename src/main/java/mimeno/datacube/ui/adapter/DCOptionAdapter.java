/*
 * Edits a lettered list of option strings that can be reordered by dragging. Each row is labelled
 * by a letter from A to Z, and tapping a row or adding an item opens a text editor whose result
 * comes back through update, which writes it to editPosition. The letter table sets the upper
 * limit of 26 options, and the lower limit is 2.
 */
package mimeno.datacube.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import mimeno.datacube.ui.R;
import mimeno.datacube.ui.utils.DCConstantUtils;
import mimeno.datacube.ui.utils.DCUIHelper;

import com.handmark.pulltorefresh.library.internal.Utils;
import com.mobeta.android.dslv.DragSortListView;

public class DCOptionAdapter extends DCAdapter<String> implements
		DragSortListView.DropListener {
	private int editPosition;
	private RemoveListener removeListener;

	/**
	 * Row labels by position; convert indexes this array with the position, so there can be at
	 * most 26 options.
	 */
	private String[] index = new String[] { "A", "B", "C", "D", "E", "F", "G",
			"H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
			"U", "V", "W", "X", "Y", "Z" };

	public DCOptionAdapter(Context context, int id) {
		super(context, id);
	}

	public int getMaxCount() {
		return index.length;
	}

	public int getMinCount() {
		return 2;
	}

	@Override
	public void convert(BaseViewHolder holder, final String item,
			final int position) {
		holder.setViewText(R.id.tvIndex, index[position]);
		holder.setViewText(R.id.tvContent, item);

		holder.setViewOnClick(R.id.tvContent, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isFastDoubleClick()) {
					editPosition = position;
					DCUIHelper.showEditContent(getContext(),
							DCConstantUtils.RequestCode.EDIT_CONTENT, item);
				}
			}
		});

		if (getCount() - 1 == position) {
			holder.getView(R.id.line).setVisibility(View.GONE);
		} else {
			holder.getView(R.id.line).setVisibility(View.VISIBLE);
		}

		// The position captured at bind time is removed and then passed on to the RemoveListener.
		holder.setViewOnClick(R.id.click_remove, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				remove(position);
				if (removeListener != null) {
					removeListener.remove(position);
				}
			}
		});

	}

	/**
	 * Adding appends an entry and immediately opens the editor with empty text for that new last
	 * position, so update fills it in.
	 */
	@Override
	public void add(String item) {
		super.add(item);
		editPosition = getCount() - 1;
		DCUIHelper.showEditContent(getContext(),
				DCConstantUtils.RequestCode.EDIT_CONTENT, "");
	}

	/**
	 * True if any option is null or empty, for example an added entry whose edit never returned
	 * text.
	 */
	public boolean isExistUnFinishContent() {
		for (String item : getData()) {
			if (TextUtils.isEmpty(item)) {
				return true;
			}
		}
		return false;
	}

	public void update(String Str) {
		replace(editPosition, Str);
	}

	/**
	 * Moves the entry by removing it at from and inserting it at to; this uses the two-argument
	 * add, not the add(String) override, so no editor opens.
	 */
	@Override
	public void drop(int from, int to) {
		if (from != to) {
			String data = remove(from);
			add(to, data);

			this.notifyDataSetChanged();
		}
	}

	public RemoveListener getRemoveListener() {
		return removeListener;
	}

	public void setRemoveListener(RemoveListener removeListener) {
		this.removeListener = removeListener;
	}

	public interface RemoveListener {
		void remove(int position);
	}
}
