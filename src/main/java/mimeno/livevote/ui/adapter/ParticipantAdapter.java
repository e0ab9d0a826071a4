/*
 * Shows vote participants as rows with an avatar and a name, looking up each participant's user id
 * in the directory repository when the row is bound. Each row is first reset to an empty name, the
 * default avatar and no click handler. The user lookup then fills the row in later, but only if
 * the holder still shows the same participant. The adapter keeps its own list, filled by copying
 * from the constructor or from setData, and the width given at construction sizes the requested
 * portrait.
 */
package mimeno.livevote.ui.adapter;

import android.app.Activity;
import android.common.Guid;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mimeno.livevote.datamodel.VoteParticipant;
import mimeno.livevote.ui.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.UserDetailDialog;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;

import java.util.ArrayList;
import java.util.List;

public class ParticipantAdapter extends BaseAdapter {
	private LayoutInflater inflate;
	private ArrayList<VoteParticipant> participants = new ArrayList<VoteParticipant>();
	private boolean showName = true;
	private Activity _activity;
	/**
	 * Used as both the width and the height in the portrait URL request.
	 */
	private int _width;

	public ParticipantAdapter(Activity activity, int width) {
		this.inflate = LayoutInflater.from(activity);
		this._activity = activity;
		this._width = width;
	}

	public ParticipantAdapter(Activity activity, ArrayList<VoteParticipant> data, int width) {
		this.inflate = LayoutInflater.from(activity);
		this._activity = activity;
		this._width = width;

		// The entries are copied into the adapter's own list, so later changes to the caller's
		// list don't reach it.
		this.participants.addAll(data);
	}

	/**
	 * Replaces the contents rather than the list reference, then returns the new count; an empty
	 * input clears the list and returns 0.
	 */
	public int setData(List<VoteParticipant> data) {
		participants.clear();

		participants.addAll(data);

		notifyDataSetChanged();

		return participants.size();
	}

	@Override
	public int getCount() {
		return participants.size();
	}

	@Override
	public VoteParticipant getItem(int i) {
		return participants.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int i, View view, ViewGroup viewGroup) {
		ViewHolder holder;

		if (view == null) {
			holder = new ViewHolder();
			view = inflate.inflate(R.layout.lv_participant_info_detail, null);
			holder.avatar = (BitmapMemoryImageView) view.findViewById(R.id.avatar);
			holder.name = (TextView) view.findViewById(R.id.name);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final VoteParticipant participantEntity = participants.get(i);

		// Clearing the name, avatar and click handler first keeps a reused row from showing the
		// previous participant while the lookup runs. These cleared values are also what stays if
		// the lookup fails.
		holder.name.setText("");

		if (showName) {
			holder.name.setVisibility(View.VISIBLE);
		} else {
			holder.name.setVisibility(View.GONE);
		}

		holder.avatar.setImageResource(R.drawable.default_avatar);
		holder.avatar.setOnClickListener(null);
		// The holder records the participant it is now bound to; the callback compares against it
		// by reference.
		holder.participant = participantEntity;

		final ViewHolder holderRef = holder;
		// The callback only writes into the row if the holder still shows the same participant;
		// a result for a recycled row is dropped.
		CollaborationHeart.getDirectoryRepository().getUser(participantEntity.getUserId(), new DirectoryRepository.OnUserData() {
			@Override
			public void onSuccess(final DirectoryUser user, boolean isLoadedFromNetwork) {
				if (holderRef.participant != participantEntity) {
					return;
				}

				holderRef.name.setText(user.name);

				// A user without a portrait keeps the default image; otherwise a portrait of
				// _width by _width is requested.
				if (Guid.isNullOrEmpty(user.portraitId)) {
					holderRef.avatar.setImageResource(R.drawable.default_avatar);
				} else {
					String portraitImgUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7, _width, _width,
							"png");

					BOImageLoader.getInstance().DisplayImage(portraitImgUrl, holderRef.avatar);

					holderRef.portraitId = user.portraitId;
				}

				// The avatar only becomes clickable after a successful lookup. A tap opens the
				// user detail screen with the user's id under the "UserId" extra.
				holderRef.avatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(_activity, UserDetailDialog.class);
						intent.putExtra("UserId", user.id);

						_activity.startActivity(intent);
					}
				});
			}

			@Override
			public void onFailure() {
			}
		});

		return view;
	}

	class ViewHolder {
		BitmapMemoryImageView avatar;
		TextView name;
		Guid portraitId;
		VoteParticipant participant;
	}

	public boolean isShowName() {
		return showName;
	}

	/**
	 * This does not notify the adapter, so the new setting applies to rows only as they are next
	 * bound.
	 */
	public void setShowName(boolean showName) {
		this.showName = showName;
	}
}
