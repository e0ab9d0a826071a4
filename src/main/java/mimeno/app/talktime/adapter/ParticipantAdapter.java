/*
 * Builds the tiles of a talk's participant grid: one or two action tiles first, then up to a fixed
 * number of participant tiles. resetData fixes the order: ADD always, REMOVE only for a group
 * talk's creator, then the current user (group talks only), then the others. getView reuses a
 * ViewHolder per row and resets its name and avatar. Action tiles get fixed drawables, while
 * participant tiles are filled in when the directory repository returns the user. A delete-mode
 * flag changes only which tiles show a delete mark, and setData clears it.
 */
package mimeno.app.talktime.adapter;

import android.app.Activity;
import android.common.Guid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.app.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.talktime.entity.TalkParticipantEntity;

import java.util.ArrayList;

public class ParticipantAdapter extends BaseAdapter {
	/**
	 * Caps the total tile count, action tiles included, so a group creator has 8 slots left for
	 * participants and everyone else has 9.
	 */
	private static final int LIMIT_NUM = 10;
	/**
	 * Replaced by a new list on every resetData, so positions handed out earlier do not carry over
	 * to a later data set.
	 */
	private ArrayList<ParticipantAdapterItem> participants = new ArrayList<>();
	private LayoutInflater inflate;
	private Activity _activity;
	private int _width;
	private boolean _isCreator;
	private boolean _isGroup;

	/**
	 * Caches one row's child views so a recycled view skips findViewById. The user callback stores
	 * the portrait id it loaded in portraitId.
	 */
	class ViewHolder {
		Guid portraitId;
		BitmapMemoryImageView avatar;
		TextView name;
		ImageView deleteMark;
	}

	/**
	 * Affects only delete-mark and avatar visibility in getView, and setData turns it off.
	 */
	private boolean _isDeleteMode = false;

	/**
	 * NORMAL items carry a talkParticipantEntity, while ADD and REMOVE items leave it null.
	 * getView's delete-mode branch tells action tiles apart by that null.
	 */
	public class ParticipantAdapterItem {
		public TalkParticipantEntity talkParticipantEntity;
		public int type;

		public static final int ADD = 1;
		public static final int REMOVE = 2;
		public static final int NORMAL = 0;
	}

	/**
	 * Builds the items without notifyDataSetChanged, since no observer can be registered on an
	 * adapter that is still being constructed.
	 */
	public ParticipantAdapter(Activity activity, ArrayList<TalkParticipantEntity> data, int width, boolean isCreator, boolean isGroup) {
		inflate = LayoutInflater.from(activity);
		_activity = activity;
		_width = width;
		_isCreator = isCreator;
		_isGroup = isGroup;
		resetData(data);
	}

	/**
	 * Returns the tile count including action tiles. For example, a group creator with self plus 3
	 * others gets 2 + 1 + 3 = 6.
	 */
	public int setData(ArrayList<TalkParticipantEntity> data) {
		_isDeleteMode = false;
		resetData(data);
		notifyDataSetChanged();
		return participants.size();
	}

	private void resetData(ArrayList<TalkParticipantEntity> data) {
		ArrayList<ParticipantAdapterItem> attenders = new ArrayList<>();
		Guid userId = DirectoryConfiguration.getUserId(_activity);
		ParticipantAdapterItem myTalkParticipantEntity = null;
		participants = new ArrayList<>();
		// Only a group talk's creator gets a REMOVE tile, so such tiles start at index 2 instead
		// of 1.
		if (_isCreator && _isGroup) {
			ParticipantAdapterItem item = new ParticipantAdapterItem();
			item.type = ParticipantAdapterItem.ADD;
			participants.add(item);
			item = new ParticipantAdapterItem();
			item.type = ParticipantAdapterItem.REMOVE;
			participants.add(item);
		} else {
			ParticipantAdapterItem item = new ParticipantAdapterItem();
			item.type = ParticipantAdapterItem.ADD;
			participants.add(item);
		}
		int avatarNum = LIMIT_NUM - participants.size();
		for (int i = 0; i < data.size(); i++) {
			TalkParticipantEntity p = data.get(i);
			// Each entry's UserId must be non-null, because equals is called on it.
			if (!p.UserId.equals(userId)) {
				ParticipantAdapterItem attender = new ParticipantAdapterItem();
				attender.type = ParticipantAdapterItem.NORMAL;
				attender.talkParticipantEntity = p;
				attenders.add(attender);
			} else {
				myTalkParticipantEntity = new ParticipantAdapterItem();
				myTalkParticipantEntity.type = ParticipantAdapterItem.NORMAL;
				myTalkParticipantEntity.talkParticipantEntity = p;
			}
			// The loop stops after examining avatarNum entries, counting the current user's own
			// entry, so in a one-to-one talk the own entry spends a slot without adding a tile.
			// With 8 slots and 20 participants, only the first 8 are read.
			if (i >= avatarNum - 1) {
				break;
			}
		}
		// The user's own entry is placed ahead of the others in group talks and dropped in
		// one-to-one talks.
		if (myTalkParticipantEntity != null && _isGroup) {
			participants.add(myTalkParticipantEntity);
		}
		participants.addAll(attenders);
	}

	@Override
	public int getCount() {
		return participants.size();
	}

	@Override
	public ParticipantAdapterItem getItem(int i) {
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
			view = inflate.inflate(R.layout.friend_info_for_talk_detail, null);
			holder.avatar = (BitmapMemoryImageView) view.findViewById(R.id.avatar);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.deleteMark = (ImageView) view.findViewById(R.id.delete_mark);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		ParticipantAdapterItem item = participants.get(i);

		//Init view for avatar, name first
		holder.name.setText("");
		holder.avatar.setImageResource(R.drawable.default_avatar);

		if (item.type == ParticipantAdapterItem.NORMAL) {
			TalkParticipantEntity talkParticipantEntity = item.talkParticipantEntity;
			// Without a user id no lookup is made, and the tile keeps the default avatar and an
			// empty name.
			if (talkParticipantEntity != null && !Guid.isNullOrEmpty(talkParticipantEntity.UserId)) {
				final ViewHolder callbackHolder = holder;
				// The name and portrait appear only once the repository answers. onFailure leaves
				// the defaults set above.
				CollaborationHeart.getDirectoryRepository().getUser(talkParticipantEntity.UserId, new DirectoryRepository.OnUserData() {
					@Override
					public void onSuccess(DirectoryUser user, boolean isFromNetwork) {
						callbackHolder.name.setText(user.name);
						if (Guid.isNullOrEmpty(user.portraitId)) {
							callbackHolder.avatar.setImageResource(R.drawable.default_avatar);
						} else {
							// Requests a square PNG portrait whose sides are the _width given to
							// the constructor.
							String portraitUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7, _width, _width, "png");
							BOImageLoader.getInstance().DisplayImage(portraitUrl, callbackHolder.avatar);
							callbackHolder.portraitId = user.portraitId;
						}
					}

					@Override
					public void onFailure() {

					}
				});
			}
		} else if (item.type == ParticipantAdapterItem.ADD) {
			holder.avatar.setImageResource(R.drawable.talk_detail_add);
		} else {
			holder.avatar.setImageResource(R.drawable.talk_detail_remove);
		}

		//set visibility of delete mark
		if (_isDeleteMode) {
			Guid self = DirectoryConfiguration.getUserId(_activity);
			TalkParticipantEntity talkParticipantEntity = item.talkParticipantEntity;
			if (talkParticipantEntity != null) {
				if (Guid.isNullOrEmpty(talkParticipantEntity.UserId)) {
					holder.avatar.setVisibility(View.INVISIBLE);
					holder.deleteMark.setVisibility(View.INVISIBLE);
				} else {
					if (!self.equals(talkParticipantEntity.UserId)) {
						holder.deleteMark.setVisibility(View.VISIBLE);
					} else {
						holder.deleteMark.setVisibility(View.GONE);
					}
				}
			} else {
				holder.avatar.setVisibility(View.VISIBLE);
				holder.deleteMark.setVisibility(View.GONE);
			}
		} else {
			// Outside delete mode every tile is forced visible without a mark, which undoes any
			// state left on a recycled view.
			holder.avatar.setVisibility(View.VISIBLE);
			holder.deleteMark.setVisibility(View.GONE);
		}


		return view;
	}

	public boolean isDeleteMode() {
		return _isDeleteMode;
	}

	/**
	 * Redraws at once so the marks appear or disappear without new data.
	 */
	public void setDeleteMode(boolean isDeleteMode) {
		_isDeleteMode = isDeleteMode;
		notifyDataSetChanged();
	}
}
