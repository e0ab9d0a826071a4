/*
 * Backs an editable list of vote choices, each shown with a letter label, its text and either a
 * picture or a pick-picture prompt. The list passed to the constructor is kept and changed in
 * place, so the caller and getChoices see the same ArrayList, and every add, update and remove
 * calls notifyDataSetChanged to rebind rows. getView only reports taps through the two listener
 * interfaces. The host does the text entry and photo picking, then writes results back through
 * updateChoiceText, updateChoiceImage or removeChoiceImage. Deleting a row goes through
 * displayDialog, which asks for confirmation only when the choice has content.
 */
package mimeno.livevote.ui.adapter;

import android.app.Activity;
import android.common.DensityUtils;
import android.common.Guid;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mimeno.livevote.datamodel.VoteChoice;
import mimeno.livevote.ui.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.DialogUtility;

import java.util.ArrayList;

public class LvOptionAddAdapter extends BaseAdapter {
	private Context _context;
	private LayoutInflater _inflater;
	private ArrayList<VoteChoice> choices = new ArrayList<VoteChoice>();
	/**
	 * Row labels by position: row 0 shows A and row 3 shows D; the table holds ten labels.
	 */
	private String[] indexString = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J" };
	private Activity _activity;
	private OnTakePhotoClickListener listener;
	private OnEditTextClickListener listener1;

	public LvOptionAddAdapter(Context context, Activity activity, ArrayList<VoteChoice> choices) {
		_inflater = LayoutInflater.from(context);
		_context = context;
		_activity = activity;
		// The constructor argument replaces the initial empty list, so this adapter and its caller
		// share one list object.
		this.choices = choices;
	}

	public ArrayList<VoteChoice> getChoices() {
		return this.choices;
	}

	public void addVoteChoice(VoteChoice voteChoice) {
		this.choices.add(voteChoice);
		notifyDataSetChanged();
	}

	/**
	 * Positions at or past the end are ignored. The tag is rebuilt from the position, so position
	 * 2 gives "Choice2".
	 */
	public void updateChoiceText(int position, String text) {
		if (position < this.choices.size()) {
			VoteChoice choice = this.choices.get(position);
			choice.setContent(text);
			choice.setTag("Choice" + position);
			notifyDataSetChanged();
		}

	}

	/**
	 * The image list is replaced by a new one-element list, so a second call swaps the image
	 * rather than adding one. An empty id leaves the choice unchanged.
	 */
	public void updateChoiceImage(int position, Guid imageId, Bitmap bitmap) {
		if (position < this.choices.size() && !imageId.isEmpty()) {
			VoteChoice choice = this.choices.get(position);
			ArrayList<Guid> imageIds = new ArrayList<Guid>();
			imageIds.add(imageId);
			choice.setImageIds(imageIds);
			choice.setTag("Choice" + position);
			notifyDataSetChanged();
		}
	}

	/**
	 * Setting null rather than an empty list makes getView show the pick prompt again and makes
	 * the pick listener report hasPhoto as false.
	 */
	public void removeChoiceImage(int pos) {
		if (pos < this.choices.size()) {
			this.choices.get(pos).setImageIds(null);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return this.choices.size();
	}

	@Override
	public Object getItem(int position) {
		return this.choices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = _inflater.inflate(R.layout.lv_option_list_item, null);
			holder.itemGroup = (LinearLayout) convertView.findViewById(R.id.item_group);
			holder.itemDelete = (LinearLayout) convertView.findViewById(R.id.item_delete);
			holder.itemTitle = (TextView) convertView.findViewById(R.id.item_title);
			holder.itemIndex = (TextView) convertView.findViewById(R.id.item_index);
			holder.itemCheckGroup = (RelativeLayout) convertView.findViewById(R.id.item_check_group);
			holder.itemPickPic = (TextView) convertView.findViewById(R.id.item_pick_pic);
			holder.itemPic = (ImageView) convertView.findViewById(R.id.item_pic);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
			convertView.setTag(holder);
		}

		// Child views are tagged with the row position on every bind, because a reused row can now
		// stand for a different position.
		holder.itemDelete.setTag(position);
		holder.itemTitle.setTag(position);
		holder.itemIndex.setTag(position);
		holder.itemPickPic.setTag(position);
		holder.progress.setTag(position);
		holder.itemPic.setTag(position);

		final VoteChoice voteChoice = this.choices.get(position);

		// The listener is replaced on each bind so that it captures the current position, not the
		// one the row was first built for.
		holder.itemDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayDialog(position);
			}
		});

		if (null != holder.itemTitle.getTag()) {
			if (null != voteChoice) {
				holder.itemTitle.setText(voteChoice.getContent());
			}
		}
		holder.itemTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != listener1) {
					listener1.onClick(position, ((TextView) v).getText().toString());
				}
			}
		});

		holder.itemIndex.setText(this.indexString[position]);
		// The picture slot shows when the choice has at least one image id, or when this row's
		// progress bar is still visible from an earlier load. Only the first id is ever loaded.
		if ((null != voteChoice.getImageIds() && voteChoice.getImageIds().size() > 0) || holder.progress.getVisibility() == View.VISIBLE) {
			holder.itemPickPic.setVisibility(View.GONE);
			holder.itemPic.setVisibility(View.VISIBLE);
			if (null != voteChoice.getImageIds() && voteChoice.getImageIds().size() > 0) {
				LoadImage(voteChoice.getImageIds().get(0), holder.itemPic, holder.progress);
			}
		} else {
			holder.itemPickPic.setVisibility(View.VISIBLE);
			holder.itemPic.setVisibility(View.GONE);
		}

		// hasPhoto depends only on whether the id list is non-null, so an empty list still reports
		// true.
		holder.itemPickPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != listener) {
					if (voteChoice.getImageIds() != null) {
						listener.onClick(position, true);
					} else {
						listener.onClick(position, false);
					}
				}
			}
		});

		// A tap on a shown picture always reports that the row has a photo.
		holder.itemPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != listener) {
					listener.onClick(position, true);
				}
			}
		});

		return convertView;
	}

	public void setListener(OnTakePhotoClickListener listener) {
		this.listener = listener;
	}

	public void setListener1(OnEditTextClickListener listener1) {
		this.listener1 = listener1;
	}

	/**
	 * Builds a square image URL sized to the view width and passes it to the shared image loader.
	 * The progress bar shows before the request and is hidden once DisplayImage returns or throws.
	 * If it throws, the user sees a one-button dialog built from string resources.
	 */
	public void LoadImage(final Guid fileId, ImageView pic, final ProgressBar progress) {
		progress.setVisibility(View.VISIBLE);

		int width = pic.getWidth();

		// View not laid out yet: fall back to a fixed size
		if (width == 0) {
			width = DensityUtils.dp2px(100);
		}

		try {
			String portraitUrl = CollaborationHeart.getLiveVoteImageHub().getImageUrl(fileId, 3, width, width, "png");

			BOImageLoader.getInstance().DisplayImage(portraitUrl, pic);

			progress.setVisibility(View.GONE);

		} catch (Exception e) {
			e.printStackTrace();

			DialogUtility.showSingleButtonDialog(this._activity, this._activity.getString(R.string.user_detail_input_image), this._activity.getString(R.string.user_detail_iknow));
			progress.setVisibility(View.GONE);
		}
	}

	/**
	 * A choice with non-empty text, or with at least one image id, is removed only after the user
	 * confirms. A blank choice is removed at once. Removing a choice shifts the later ones up by
	 * one, so their letters follow their new positions on the next bind.
	 */
	public void displayDialog(final int position) {
		final VoteChoice voteChoice = this.choices.get(position);
		if ((voteChoice.getContent() != null && !"".equals(voteChoice.getContent())) || (voteChoice.getImageIds() != null && voteChoice.getImageIds().size() != 0)) {
			DialogUtility.showPositiveNegativeAlertDialog(
					this._activity,
					R.string.comfirm_option_delete_dialog_message,
					R.string.lv_sure,
					R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							choices.remove(position);
							notifyDataSetChanged();
						}
					});
		} else {
			choices.remove(position);
			notifyDataSetChanged();
		}
	}

	static class ViewHolder {
		LinearLayout itemGroup;
		LinearLayout itemDelete;
		TextView itemTitle;
		TextView itemIndex;
		RelativeLayout itemCheckGroup;
		TextView itemPickPic;
		ProgressBar progress;
		ImageView itemPic;
	}

	/**
	 * Reports taps on the picture area; hasPhoto tells the host whether the row already has image
	 * ids.
	 */
	public interface OnTakePhotoClickListener {
		void onClick(int position, boolean hasPhoto);
	}

	/**
	 * Reports taps on a choice title, passing the text shown, so the host can open an editor and
	 * write the result back through updateChoiceText.
	 */
	public interface OnEditTextClickListener {
		void onClick(int position, String text);
	}
}
