/*
 * Binds a list of UserVote entries to vote cards for a paged view. Each card shows the vote's
 * subject and creator avatar, its begin and end dates, a timeline bar scaled to elapsed time, the
 * avatars of up to five participants who voted, and either a vote button or a result button.
 * Callers replace or extend the backing list through setData, appendVotes and clearData, and each
 * of these notifies observers. The click listeners are shared by all cards and find their vote
 * through the clicked view's tag, which drawView sets on each bind. Deleting a vote asks for
 * confirmation, calls the server asynchronously and, on success, removes the matching entry from
 * the list.
 */
package mimeno.livevote.ui.adapter;

import android.app.Activity;
import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.livevote.datamodel.UserVote;
import mimeno.livevote.datamodel.Vote;
import mimeno.livevote.datamodel.VoteParticipant;
import mimeno.livevote.invokeitem.DeleteVote;
import mimeno.livevote.ui.LiveVoteApplication;
import mimeno.livevote.ui.LvVoteDetailActivity;
import mimeno.livevote.ui.LvVoteResultActivity;
import mimeno.livevote.ui.R;
import mimeno.livevote.ui.utils.FastClickUtils;
import mimeno.livevote.ui.widget.TitleProvider;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetUserDetail;
import collaboration.infrastructure.time.DateUtils;
import collaboration.infrastructure.ui.UserDetailDialog;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;
import java.util.Date;

/**
 * Rows are vote cards. The context passed in must be an Activity for deleting votes and for
 * showing voter avatars, since both paths cast it.
 */
public class VotingCardAdapter extends BaseAdapter implements TitleProvider {

    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * The adapter owns this list. setData and appendVotes copy entries into it, so later changes
     * to the caller's list don't reach it, and deleteVote removes from it directly.
     */
    private ArrayList<UserVote> mData = new ArrayList<UserVote>();
    /**
     * Replaced with a new ParticipantAdapter on every resetAvatarView call, so it always refers to
     * the grid of the card bound last.
     */
    private ParticipantAdapter adapter;
    /**
     * Written by the isHasAvatarImage callback when the network response arrives.
     */
    private boolean isHas;

    public VotingCardAdapter(Context context) {
        this.mContext = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        prepareDates();
    }

    /**
     * Replaces all rows with the given entries and redraws.
     */
    public void setData(ArrayList<UserVote> data) {
        mData.clear();
        mData.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Adds entries after the existing ones without checking for duplicates.
     */
    public void appendVotes(ArrayList<UserVote> votes) {
        mData.addAll(votes);
        notifyDataSetChanged();
    }

    public void clearData() {
        mData.clear();
        notifyDataSetChanged();
    }

    private void prepareDates() {

    }

    /**
     * Caches the views of one full card so a recycled row can skip findViewById. Only type-1 rows
     * carry one of these as their tag.
     */
    private class ViewHolder {
        View view;
        ImageView avatar;
        TextView sponsor;
        TextView participants, endTime, endmonth, endYear, joinedView, finishedView;
        TextView beginTime, beginMonth, beginYear;
        Button voteBtn, resultBtn;
        ImageView potImage, timeLine, delete;
        RelativeLayout noVoter;
        GridView avatarView;
        TextView votersNum;
    }

    ;
    // Fraction of the voting period that has already elapsed
    private float overDataRate(Date endTime, Date beginTime) {
        return DateTimeUtility.getDateDiffInMilliSeconds(new Date(), beginTime) / (float) DateTimeUtility.getDateDiffInMilliSeconds(endTime, beginTime);
    }

    /**
     * Returns null when the list is empty; any other out-of-range position throws from
     * ArrayList.get.
     */
    @Override
    public UserVote getItem(int position) {
        return mData == null || mData.isEmpty() ? null : mData.get(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    private String[] month = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sept", "Oct", "Nov", "Dec"};

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return drawView(position, convertView);
    }

    /**
     * Position 0 maps to type 0 (the empty layout) and every other position maps to type 1.
     * getViewTypeCount must stay at 2 to cover both.
     */
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Inflates or reuses a card, then binds the vote at the given position into it. The type comes
     * from getItemViewType(getCount()), so it depends on the item count rather than the position.
     * A count of 0 gives the empty layout with nothing bound; any other count gives the full card
     * for every row, including position 0.
     */
    private View drawView(int position, View convertView) {
        ViewHolder holder = null;
        int viewType = getItemViewType(getCount());
        if (convertView == null) {
            switch (viewType) {
                case 0:
                    convertView = mInflater.inflate(R.layout.lv_voting_card_item_empty, null);
                    break;
                case 1:
                    convertView = mInflater.inflate(R.layout.lv_voting_card_item, null);
                    holder = new ViewHolder();
                    holder.avatar = (ImageView) convertView.findViewById(R.id.lv_sponsor_avatar);
                    holder.sponsor = (TextView) convertView.findViewById(R.id.lv_sponsor_name);
                    holder.delete = (ImageView) convertView.findViewById(R.id.lv_delete);
                    holder.participants = (TextView) convertView.findViewById(R.id.lv_participants);
                    holder.endTime = (TextView) convertView.findViewById(R.id.lv_end_time);
                    holder.endmonth = (TextView) convertView.findViewById(R.id.lv_end_month);
                    holder.endYear = (TextView) convertView.findViewById(R.id.lv_end_year);
                    holder.voteBtn = (Button) convertView.findViewById(R.id.lv_voting_btn);
                    holder.resultBtn = (Button) convertView.findViewById(R.id.lv_result_btn);
                    holder.finishedView = (TextView) convertView.findViewById(R.id.lv_finished);
                    holder.joinedView = (TextView) convertView.findViewById(R.id.lv_is_joined);
                    holder.avatarView = (GridView) convertView.findViewById(R.id.lv_voters);
                    holder.noVoter = (RelativeLayout) convertView.findViewById(R.id.lv_no_voters);
                    holder.beginTime = (TextView) convertView.findViewById(R.id.lv_begin_time);
                    holder.beginMonth = (TextView) convertView.findViewById(R.id.lv_begin_month);
                    holder.beginYear = (TextView) convertView.findViewById(R.id.lv_begin_year);
                    holder.votersNum = (TextView) convertView.findViewById(R.id.lv_voters_num);
                    holder.potImage = (ImageView) convertView.findViewById(R.id.lv_pot_image);
                    holder.timeLine = (ImageView) convertView.findViewById(R.id.lv_time_line);
                    holder.view = convertView.findViewById(R.id.lv_time_passed);
                    convertView.setTag(holder);
                    break;
                default:
                    break;
            }
        } else {
            // Only full cards hold a ViewHolder tag; an empty layout is returned unchanged.
            if (viewType == 1) {
                holder = (ViewHolder) convertView.getTag();
            }
        }
        switch (viewType) {
            case 0:
                break;
            case 1:
                final UserVote userVote = (UserVote) mData.get(position);
                final Vote vote = userVote.getVote();
                // The vote must be tagged here before setSponsorName runs, because that method
                // reads the vote back from the avatar tag.
                holder.avatar.setTag(vote);
                setSponsorName(holder.avatar, holder.sponsor);
                showParticipantsName(holder.participants,holder.noVoter, holder.avatarView, holder.votersNum,holder.potImage, vote);
                holder.delete.setTag(vote);

                // The delete icon shows only when the vote's first creator matches the signed-in
                // user id. A vote without a creator compares Guid.empty.
                if (getCreator(vote).equals(DirectoryConfiguration.getUserId(mContext))) {
                    holder.delete.setVisibility(View.VISIBLE);
                } else {
                    holder.delete.setVisibility(View.GONE);
                }
                // The count leaves out announcers and anyone whose status is not VOTED, then a
                // localized suffix is appended.
                holder.votersNum.setText(getVotedUsersNotInRole(vote, Vote.Role.ANNOUNCER).size() + mContext.getString(R.string.lv_voters_num_after_text));

                // Both dates are converted from UTC to local time, formatted, and then sliced at
                // fixed offsets, which expects a 'yyyy-MM-dd HH:mm' style string. The time keeps
                // its first five characters. The month loses leading zeros through the regex and
                // is joined to the day with '月'. The year is the first four characters. For
                // example, a month field of '03' with day '09' shows as 3月09.
                String endD = DateTimeUtility.getDateTimeString(DateTimeUtility.convertUtcToLocal(vote.getEndTime()));
                holder.endTime.setText(endD.split(" ")[1].substring(0, 5));
                holder.endmonth.setText(endD.split(" ")[0].substring(5, 7).replaceFirst("^0*", "") + "月" + endD.split(" ")[0].substring(8, 10));
                holder.endYear.setText(endD.split(" ")[0].substring(0, 4));

                String beginD = DateTimeUtility.getDateTimeString(DateTimeUtility.convertUtcToLocal(vote.getBeginTime()));
                holder.beginTime.setText(beginD.split(" ")[1].substring(0, 5));

                holder.beginMonth.setText(beginD.split(" ")[0].substring(5, 7).replaceFirst("^0*", "") + "月" + beginD.split(" ")[0].substring(8, 10));
                holder.beginYear.setText(beginD.split(" ")[0].substring(0, 4));
                // scaleRate is elapsed time over total duration, in local time. It is capped at 1
                // once the vote has ended, so the bar never grows past the line.
                float scaleRate = overDataRate(DateTimeUtility.convertUtcToLocal(vote.getEndTime()), DateTimeUtility.convertUtcToLocal(vote.getBeginTime()));
                ViewGroup.LayoutParams params = holder.view.getLayoutParams();
                if (scaleRate > 1) scaleRate = 1;
                // Worked example: a timeline 328 px wide at half elapsed gives (328 − 28) × 0.5 =
                // 150. A 40 px pot image then trims 32, leaving a bar of 118 px.
                int timelineWidth = (int) ((holder.timeLine.getWidth() - 28) * (scaleRate));
                params.width = timelineWidth - (int) (holder.potImage.getWidth() * 0.8);
                holder.view.setLayoutParams(params);
                holder.potImage.setVisibility(View.VISIBLE);
                // Finished is judged by comparing the raw end time with now. A finished vote, or
                // an existing response from this user, switches the card to the result button.
                boolean isFinished = vote.getEndTime().before(new Date());
                if (userVote.isHasUserResponse() || isFinished) {
                    holder.voteBtn.setVisibility(View.GONE);
                    holder.resultBtn.setVisibility(View.VISIBLE);
                    holder.resultBtn.bringToFront();
                    holder.resultBtn.setTag(vote);

                } else {
                    holder.resultBtn.setVisibility(View.GONE);
                    holder.voteBtn.setVisibility(View.VISIBLE);
                    holder.voteBtn.bringToFront();
                    holder.voteBtn.setTag(vote);
                }

                // Listeners are reattached on every bind. They are shared fields and rely on the
                // tags set above to know which vote was tapped.
                holder.resultBtn.setOnClickListener(responseToResult);
                holder.voteBtn.setOnClickListener(responseToVoting);
                holder.delete.setOnClickListener(deleteVoting);
                holder.avatar.setOnClickListener(avatarDialog);
                break;
            default:
                break;
        }
        return convertView;
    }

    //返回还剩多少天，根据结束日期
    private String getTime(Date endTime) {
        return DateUtils.daysBetweenNow(endTime);
    }

    /**
     * Chooses between the empty state and the voter grid. With no voters outside the announcer
     * role, it puts the hint text in place, shows the hint panel, reveals the anonymous marker
     * only for anonymous votes, hides the grid and count, and uses the empty pot image. Otherwise
     * it shows the grid, the count and the full pot image, and fills the grid.
     */
    private void showParticipantsName(TextView textView, RelativeLayout textView1, GridView gridView, TextView votersNum, ImageView imageView,Vote vote) {
        ArrayList<Guid> participants;
        participants = getParticipants(vote);
        if (participants.isEmpty()) {
            textView.setText(mContext.getString(R.string.lv_no_voters_hint));
            textView1.setVisibility(View.VISIBLE);
            if (vote.isAnonymous()){
                textView1.findViewById(R.id.lv_anonymous_vote).setVisibility(View.VISIBLE);
            }else
                textView1.findViewById(R.id.lv_anonymous_vote).setVisibility(View.GONE);
            gridView.setVisibility(View.GONE);
            votersNum.setVisibility(View.GONE);
            imageView.setImageBitmap(ImageUtils.readBitMap(mContext,R.drawable.lv_home_vote_empty));
        } else {
            textView1.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            votersNum.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(ImageUtils.readBitMap(mContext,R.drawable.lv_home_vote_full));
            // The grid receives the vote's whole participant list, which resetAvatarView filters
            // by VOTED status alone. So a voting announcer can appear in the grid but not in the
            // count.
            resetAvatarView(vote.getParticipants(), gridView);
        }

    }

    /**
     * Shared by the card's empty-state check and the delete prompt choice.
     */
    private ArrayList<Guid> getParticipants(Vote vote) {
        return getVotedUsersNotInRole(vote, Vote.Role.ANNOUNCER);
    }

    /**
     * Looks up the creator of the vote tagged on the avatar. When the directory answers, it loads
     * a 60 dp square portrait into the avatar and sets the text to the vote's subject. On failure,
     * both views stay as they were.
     */
    private void setSponsorName(final ImageView avatar, final TextView sponsor) {
        Vote vote = (Vote) avatar.getTag();
        Guid creatorId = getCreator(vote);
        CollaborationHeart.getDirectoryRepository().getUser(creatorId, new DirectoryRepository.OnUserData() {
            @Override
            public void onSuccess(DirectoryUser directoryUser, boolean isSync) {
                int size = DensityUtils.dp2px(60);
                String url = CollaborationHeart.getDirectoryImageHub().getImageUrl(directoryUser.portraitId, 7, size, size, "png");
                BOImageLoader.getInstance().DisplayImage(url, avatar);
                sponsor.setText(vote.getSubject());
            }

            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * Returns the first participant with the CREATOR role, or Guid.empty when there is none, so
     * callers can compare the result without a null check.
     */
    private Guid getCreator(Vote vote) {
        ArrayList<Guid> creatorId;
        creatorId = getUsersByRole(vote, Vote.Role.CREATOR);
        return creatorId.isEmpty() ? Guid.empty : creatorId.get(0);
    }

    /**
     * Roles are compared by their value() numbers. A participant is kept only when its role
     * differs from the given one and its status is VOTED, so a vote with no voters gives an empty
     * list rather than null.
     */
    private ArrayList<Guid> getVotedUsersNotInRole(Vote vote, Vote.Role role) {
        ArrayList<Guid> votedUserGuidList = new ArrayList<Guid>();
        for (VoteParticipant user : vote.getParticipants()) {
            if (user.getRole().value() != role.value() && user.getStatus() == VoteParticipant.ParticipantStatus.VOTED) {
                votedUserGuidList.add(user.getUserId());
            }
        }
        return votedUserGuidList;
    }


    /**
     * Collects every participant whose role value equals the given role, keeping list order.
     */
    private ArrayList<Guid> getUsersByRole(Vote vote, Vote.Role role) {
        ArrayList<Guid> userIds = new ArrayList<Guid>();
        for (VoteParticipant user : vote.getParticipants()) {
            if (user.getRole().value() == role.value()) {
                userIds.add(user.getUserId());
            }
        }
        return userIds;
    }

    /**
     * Labels are one-based: position 0 of 3 is formatted with 1 and 3. With no items, the position
     * is passed unchanged.
     */
    @Override
    public String getTitle(int position) {
        return getCount() == 0 ? mContext.getResources().getString(R.string.lv_viewflow_indicator_format, position, getCount()) : mContext.getResources().getString(R.string.lv_viewflow_indicator_format, position + 1, getCount());
    }

    @Override
    public int getCount() {
        return mData.isEmpty() ? 0 : mData.size();
    }


    /**
     * Opens the result screen, passing the tapped vote as the 'vote' extra.
     */
    private View.OnClickListener responseToResult = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Vote vote = (Vote) v.getTag();
            Intent intent = new Intent(mContext, LvVoteResultActivity.class);
            intent.putExtra("vote", vote);
            mContext.startActivity(intent);
        }
    };

    /**
     * Opens the detail screen, passing the vote as a parcelable under 'Vote'. The screen starts
     * only when FastClickUtils.isFastDoubleClick() returns false.
     */
    private View.OnClickListener responseToVoting = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!FastClickUtils.isFastDoubleClick()) {
                Vote vote = (Vote) v.getTag();
                Bundle bundle = new Bundle();
                bundle.putParcelable("Vote", vote);
                Intent intent = new Intent(mContext, LvVoteDetailActivity.class);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }
        }
    };

    /**
     * Scans every participant, so the last creator found wins. If no participant is a creator, the
     * extra carries null.
     */
    private View.OnClickListener avatarDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Vote vote = (Vote) v.getTag();
            Guid userId = null;
            for (VoteParticipant voteuser : vote.getParticipants()) {
                if (voteuser.getRole().value() == Vote.Role.CREATOR.value()) {
                    userId = voteuser.getUserId();
                }
            }
            Intent intent = new Intent(mContext, UserDetailDialog.class);
            intent.putExtra("UserId", userId);
            mContext.startActivity(intent);
        }
    };

    /**
     * Deletion always goes through the confirmation dialog first.
     */
    private View.OnClickListener deleteVoting = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Vote vote = (Vote) v.getTag();
            displayDialog(vote);
        }
    };
    /**
     * Picks the prompt text: a closed vote gets the first prompt, an open vote with no voters gets
     * the second, and an open vote with voters gets the third. The positive button deletes the
     * vote by id.
     */
    private void displayDialog(final Vote vote){
        int title;
        ArrayList<Guid> participants;
        participants = getParticipants(vote);
       if (Vote.VoteStatus.CLOSED.value() == vote.getStatus().value()){
           title = R.string.lv_delete_prompt1;
       }else if (participants.isEmpty()){
          title = R.string.lv_delete_prompt2;
       }else title = R.string.lv_delete_prompt3;
        DialogUtility.showPositiveNegativeAlertDialog(mContext,
                title, R.string.lv_delete,
                R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteVote(vote.getId());
                    }
                });
    }
    /**
     * Shows a loading view, which needs the context to be an Activity, and sends DeleteVote
     * asynchronously. Result code 0 counts as success: the first entry with this vote id is
     * removed and the list is redrawn. Any other code leaves the list as it is. Both outcomes
     * dismiss the loading view and show a toast.
     */
    private void deleteVote(final Guid voteId) {

        LoadingView.show(mContext, (Activity) mContext);
        DeleteVote deleteVote = new DeleteVote(voteId);

        LiveVoteApplication.getVoteHttpEngine().invokeAsync(deleteVote, 3, true,
                new HttpEngineCallback() {

                    @Override
                    public void handleSuccess(HttpInvokeItem invokeItem,
                                              boolean sync) {
                        DeleteVote.DeleteVoteResult result = ((DeleteVote) invokeItem)
                                .getOutput();
                        String text = null;
                        if (result.code == 0) {
                            text = mContext.getString(R.string.lv_delete_sucessed);
                            for (UserVote voteParticipant : mData) {
                                if (voteParticipant.getVote().getId().equals(voteId)) {
                                    // The loop stops right after the removal, because continuing a
                                    // for-each over an ArrayList after removing from it throws
                                    // ConcurrentModificationException.
                                    mData.remove(voteParticipant);
                                    break;
                                }
                            }
                            notifyDataSetChanged();
                        } else {
                            text = mContext.getString(R.string.lv_delete_failed);
                        }
                        LoadingView.dismiss();
                        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void handleFailure(HttpInvokeItem invokeItem,
                                              boolean sync) {
                        // A transport failure only hides the loading view. No message is shown and
                        // the list is unchanged.
                        LoadingView.dismiss();

                    }
                });
    }

    /**
     * Builds a fresh participant grid. It drops anyone whose status is not VOTED, keeps only the
     * first five, hands them to the adapter, and sizes the grid from the count the adapter
     * returns.
     */
    private void resetAvatarView(ArrayList<VoteParticipant> participants, GridView gridView) {
        adapter = new ParticipantAdapter((Activity) mContext, DensityUtils.dp2px(45));
        if (participants == null || adapter == null)
            return;
        participants = new ArrayList<VoteParticipant>(participants);
        ArrayList<VoteParticipant> needRemove = new ArrayList<VoteParticipant>();
        for (VoteParticipant user : participants) {
            if (user.getStatus().value() != VoteParticipant.ParticipantStatus.VOTED.value()) {
                needRemove.add(user);
            }
        }
        // This edits a copy of the vote's participant list, so the Vote object itself keeps its
        // non-voters.
        participants.removeAll(needRemove);
        int remainCount = participants.size();
        if (remainCount > 5) {
            // Removes items from the end down to index 5 so that the earlier indices stay valid.
            // Seven voters leave indices 0 to 4.
            for (int i = remainCount - 1; i > 4; i--)
                participants.remove(i);
        }
        int count_before = adapter.setData(participants);

        // Rows are five wide. Each row costs 70 dp, plus 5 dp for every full group of five. A
        // count of 5 gives (5 + 4) / 5 = 1 row, so 70 dp + 5 dp; a count of 3 gives 1 row with no
        // gap, so 70 dp.
        int height = ((count_before + 4) / 5) * DensityUtils.dp2px(70) + count_before / 5 * DensityUtils.dp2px(5);
        // The grid takes the full screen width minus 55 dp.
        int width = DensityUtils.getScreenWidth(mContext) - DensityUtils.dp2px(55);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);

        gridView.setLayoutParams(lp);

        gridView.setAdapter(adapter);
    }

    /**
     * A null or empty id returns false without sending a request. Otherwise a user detail lookup
     * starts, and its callback sets isHas to whether the returned user has a portrait id, or to
     * false on failure.
     */
    private boolean isHasAvatarImage(Guid userId) {
        if (!Guid.isNullOrEmpty(userId)) {
            GetUserDetail getUser = new GetUserDetail(userId);
            LiveVoteApplication.getDirectoryEngine().invokeAsync(getUser, 3, true, new HttpEngineCallback() {
                @Override
                public void handleSuccess(HttpInvokeItem invokeItem, boolean isCache) {
                    GetUserDetail getUser = (GetUserDetail) invokeItem;
                    DirectoryUser user = getUser.getOutput();
                    if (!Guid.isNullOrEmpty(user.portraitId)) {
                        isHas = true;
                    } else {
                        isHas = false;
                    }
                }

                @Override
                public void handleFailure(HttpInvokeItem invokeItem, boolean isCache) {
                    isHas = false;
                }
            });
            return isHas;
        }
        return false;
    }

}
