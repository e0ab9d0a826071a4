/*
 * Lists talks for picking one, sorted with TalkEntity's own comparator, and highlights a single
 * selection. setData wraps each talk with a selection flag, and the setSelectedItem overloads move
 * that flag by position or by id. getView sets each row's image and title. One-to-one talks use
 * the other participant's directory entry. Group talks use an image built from the talk's image id
 * and a title from Name, temporaryName or participant names fetched from the directory. The holder
 * records which talk it shows, so late asynchronous results for a row that has since been rebound
 * are dropped.
 */
package mimeno.app.talktime.adapter;

import android.app.Activity;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mimeno.app.R;
import mimeno.app.talktime.TalkTimeApplication;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetUsers;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.talktime.entity.TalkEntity;
import com.garmedor.talktime.entity.TalkParticipantEntity;
import com.garmedor.talktime.entity.TalkType;

import java.util.ArrayList;
import java.util.Collections;

public class SelectedTalkListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<SelectedTalkEntity> data = new ArrayList<>();
	/**
	 * Appended to a group talk's image id. If _width were 80 px, the suffix would be
	 * "_3_80_80.jpg".
	 */
	private String imageSizeSuffix;
	private int _width;
	private Activity _activity;
	private String ttRootUrl;
	private TalkEntity _selectedTalk;

	public SelectedTalkListAdapter(Activity activity) {
		_activity = activity;
		inflater = LayoutInflater.from(activity);
		_width = DensityUtils.dp2px(40f);
		imageSizeSuffix = "_3_" + _width + "_" + _width + ".jpg";
		// Group talk images live under a "tt" path below the default image service.
		ttRootUrl = UrlUtility.combine(DirectoryConfiguration.getDefaultImageService(_activity), "tt");
	}

	public void setData(ArrayList<TalkEntity> talkEntityArrayList) {
		// Sorts the caller's own list in place, so the caller sees the new order too.
		Collections.sort(talkEntityArrayList, new TalkEntity());
		data = new ArrayList<>();
		for (TalkEntity talkEntity : talkEntityArrayList) {
			data.add(new SelectedTalkEntity(talkEntity));
		}
		notifyDataSetChanged();
	}

	/**
	 * Clears every flag before indexing. An out-of-range index therefore throws only after all
	 * rows have been deselected.
	 */
	public void setSelectedItem(int index) {
		for (SelectedTalkEntity selectedTalkEntity : data) {
			selectedTalkEntity.isSelected = false;
		}
		data.get(index).isSelected = true;
		_selectedTalk = data.get(index).talkEntity;
		notifyDataSetChanged();
	}

	/**
	 * If no id matches, every row ends up unselected and _selectedTalk keeps its previous value.
	 * If several match, all are marked and the last one becomes _selectedTalk.
	 */
	public void setSelectedItem(Guid selectedId) {
		for (SelectedTalkEntity selectedTalkEntity : data) {
			if(selectedTalkEntity.talkEntity.Id.equals(selectedId)) {
				selectedTalkEntity.isSelected = true;
				_selectedTalk = selectedTalkEntity.talkEntity;
			}
			else {
				selectedTalkEntity.isSelected = false;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns the talk at the position whether or not it is the selected one.
	 */
	public TalkEntity getSelectedItem(int i) {
		return data.get(i).talkEntity;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public SelectedTalkEntity getItem(int i) {
		return data.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int i, View view, ViewGroup viewGroup) {
		final ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.pick_talk_item, null);
			holder.image = (BitmapMemoryImageView) view.findViewById(R.id.talk_image);
			holder.textView = (TextView) view.findViewById(R.id.talk_name);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final SelectedTalkEntity selectedTalkEntity = getItem(i);
		// The callbacks below compare this reference with their own talk and drop their result
		// once the recycled view has been bound to another talk.
		holder.talk = selectedTalkEntity.talkEntity;
		view.setBackgroundResource(selectedTalkEntity.isSelected ? R.color.talk_pinned_background : R.color.transparent);
		if (selectedTalkEntity.talkEntity.Type == TalkType.OneToOne) {
			// Picks the last participant who is not the current user. With no such participant the
			// lookup is made with Guid.empty.
			Guid talkToUserId = Guid.empty;
			for (TalkParticipantEntity talkParticipantEntity : selectedTalkEntity.talkEntity.Participants) {
				if (!talkParticipantEntity.UserId.equals(DirectoryConfiguration.getUserId(_activity))) {
					talkToUserId = talkParticipantEntity.UserId;
				}
			}
			final ViewHolder callbackHolder = holder;
			CollaborationHeart.getDirectoryRepository().getUser(talkToUserId, new DirectoryRepository.OnUserData() {
				@Override
				public void onSuccess(DirectoryUser user, boolean isFromNetwork) {
					if (callbackHolder.talk != selectedTalkEntity.talkEntity) {
						return;
					}
					if (Guid.isNullOrEmpty(user.portraitId)) {
						callbackHolder.image.setImageResource(R.drawable.default_avatar);
					} else {
						String portraitUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7, _width, _width, "png");
						BOImageLoader.getInstance().DisplayImage(portraitUrl, callbackHolder.image);
						callbackHolder.portraitId = user.portraitId;
					}
				}

				@Override
				public void onFailure() {

				}
			});
		} else {
			// For example, image id X gives ttRootUrl combined with "X_3_80_80.jpg" when _width is
			// 80.
			String url = UrlUtility.combine(ttRootUrl, selectedTalkEntity.talkEntity.UserTalk.Image + imageSizeSuffix);
			BOImageLoader.getInstance().DisplayImage(url, holder.image);
			holder.groupTalkImageId = selectedTalkEntity.talkEntity.UserTalk.Image;
		}

		TalkEntity talk = selectedTalkEntity.talkEntity;
		// This lookup sets the row's title to the other user's name and loads that user's portrait
		// again.
		if (talk.Type.equals(TalkType.OneToOne)) {
			Guid userId = Guid.empty;
			ArrayList<TalkParticipantEntity> participants = talk.Participants;
			for (TalkParticipantEntity p : participants) {
				if (!TalkTimeApplication.getUserId(_activity).equals(p.UserId)) {
					userId = p.UserId;
				}
			}
			final ViewHolder callbackHolder = holder;
			CollaborationHeart.getDirectoryRepository().getUser(userId, new DirectoryRepository.OnUserData() {
				@Override
				public void onSuccess(DirectoryUser user, boolean isFromNetwork) {
					if (callbackHolder.talk != selectedTalkEntity.talkEntity) {
						return;
					}
					callbackHolder.textView.setText(user.name);
					String portraitUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7, _width, _width, "png");
					BOImageLoader.getInstance().DisplayImage(portraitUrl, callbackHolder.image);
				}

				@Override
				public void onFailure() {

				}
			});
		} else {
			// Title fallback order: the talk's Name, then temporaryName, then names fetched from
			// the directory.
			if (!TextUtils.isEmpty(talk.Name)) {
				holder.textView.setText(talk.Name);
			} else if (!TextUtils.isEmpty(talk.temporaryName)) {
				holder.textView.setText(talk.temporaryName);
			} else {
				updateGroupedTalkName(talk, holder);
			}
		}

		return view;
	}

	/**
	 * Joins the names of up to the first 10 participants into the title. The names come from one
	 * asynchronous GetUsers request, and nothing is shown until it succeeds or if it fails.
	 */
	private void updateGroupedTalkName(final TalkEntity talk, final ViewHolder holder) {
		final TextView title = holder.textView;
		final StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(talk.Name)) {
			sb.append(talk.Name);
			title.setText(sb.toString());
		} else {
			ArrayList<Guid> guidArrayList = new ArrayList<>();
			// Caps the request at 10 ids, so a 15-person talk is titled from its first 10
			// participants.
			for (int i = 0; i < talk.Participants.size() && i < 10; i++) {
				TalkParticipantEntity entity = talk.Participants.get(i);
				guidArrayList.add(entity.UserId);
			}
			if (guidArrayList.size() > 0) {
				GetUsers getUsers = new GetUsers(TalkTimeApplication.getUserId(_activity), guidArrayList);
				DirectoryApplication.getDirectoryEngineInstance().invokeAsync(getUsers, 1,
						true, new HttpEngineCallback() {
							@Override
							public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean isCache) {
								// Dropped if the holder now shows another talk, so the names
								// cannot land in the wrong row.
								if (holder.talk != talk) {
									return;
								}
								ArrayList<DirectoryUser> users = ((GetUsers) httpInvokeItem).getOutput();
								for (int i = 0; i < users.size(); i++) {
									DirectoryUser user = users.get(i);
									sb.append(user.name);
									// Puts the separator between names but not after the last one:
									// A, sep, B, sep, C for three users.
									if (i != users.size() - 1) {
										sb.append(_activity.getResources().getString(R.string.talk_grouped_name_sep));
									}
								}
								title.setText(sb.toString());
							}

							@Override
							public void handleFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {

							}
						});
			}
		}
	}

	/**
	 * groupTalkImageId and portraitId record the image each row last requested, and talk
	 * identifies the row's current talk.
	 */
	static class ViewHolder {
		BitmapMemoryImageView image;
		TextView textView;
		Guid portraitId;
		Guid groupTalkImageId;
		TalkEntity talk;
	}

	/**
	 * Pairs a talk with its selection flag. Every wrapper starts unselected.
	 */
	class SelectedTalkEntity {
		public SelectedTalkEntity(TalkEntity talkEntity) {
			this.talkEntity = talkEntity;
			isSelected = false;
		}

		public TalkEntity talkEntity;
		public boolean isSelected;

		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}
	}
}
