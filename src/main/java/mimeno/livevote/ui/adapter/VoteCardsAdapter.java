/*
 * Pages a list of UserVote entries as swipeable vote cards for a ViewPager. Each page gets a
 * freshly inflated card showing the subject, creator avatar, begin and end times, a time progress
 * bar, voter avatars or counts, and either a vote button or a result button. The host replaces,
 * appends or prepends the list, and because getItemPosition reports every page as changed, each
 * notifyDataSetChanged rebuilds all cards. Button taps open the detail or result screen through
 * the hosting fragment, and avatar taps open the creator's profile. The delete icon, shown only to
 * the vote's creator, leads to a confirmation dialog and an asynchronous delete request; on
 * success the vote is removed and the page indicator text is rewritten.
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
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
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

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.time.YearDataTrans;
import collaboration.infrastructure.ui.UserDetailDialog;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class VoteCardsAdapter extends PagerAdapter {

    /**
     * Backing list owned by the adapter; setData copies into it rather than keeping the caller's
     * list.
     */
    private ArrayList<UserVote> mData = new ArrayList<UserVote>();
    /**
     * Used for inflating, resources, dialogs, and as the Activity for the loading view and
     * participant grid, so it must be an Activity instance.
     */
    private Context mContext;
    private Fragment fragment;
    private LayoutInflater mInflater;
    private String[] month = new String[] { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sept", "Oct", "Nov", "Dec" };
    private HashMap<Integer, View> mHashMap = new HashMap<Integer, View>();
    private boolean isHas;
    /**
     * Holds the grid adapter built by the most recent showVotedGridView call; each card gets its
     * own instance, so this field only points at the last one built.
     */
    private ParticipantAdapter adapter;
    /**
     * Page indicator outside the pager, rewritten after a successful delete with the removed
     * card's 1-based position and the new count.
     */
    private TextView indicator;
    /**
     * Written only by the delete success path, just before the matching vote is removed.
     */
    private int currentPosition;
    
    private View.OnClickListener responseToResult = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Ignores the second of two rapid taps so the result screen is not opened twice; the
            // Vote comes from the tag drawView put on the result button.
            if (!FastClickUtils.isFastDoubleClick()) {
                Vote vote = (Vote) v.getTag();
                Intent intent = new Intent(mContext, LvVoteResultActivity.class);
                intent.putExtra("vote",vote);
                // Started through the fragment, so the result returns to the fragment's
                // onActivityResult with this request code; the extra key here is lower-case
                // "vote".
                fragment.startActivityForResult(intent, 8282);
            }
        }
    };
    
    private View.OnClickListener responseToVoting = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (!FastClickUtils.isFastDoubleClick()) {
                // Reads the Vote tagged on the vote button and passes it as a Parcelable under the
                // key "Vote", unlike the result screen's key.
                Vote vote = (Vote) v.getTag();
                Bundle bundle = new Bundle();
                bundle.putParcelable("Vote", vote);
                Intent intent = new Intent(mContext, LvVoteDetailActivity.class);
                intent.putExtras(bundle);
                fragment.startActivityForResult(intent, 8281);
            }
        }
    };
    
    private View.OnClickListener avatarDialog = new View.OnClickListener() {
    
        @Override
        public void onClick(View v) {
            // The tag is the Vote set on the avatar in drawView; if the vote has no creator
            // participant, the dialog receives Guid.empty.
            Vote vote = (Vote) v.getTag();
            Guid createUserId = getCreator(vote);
            Intent intent = new Intent(mContext, UserDetailDialog.class);
            intent.putExtra("UserId",createUserId);
            mContext.startActivity(intent);
        }
    };
    
    private View.OnClickListener deleteVoting = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Tagged on the delete icon in drawView; the icon is visible only when the signed-in
            // user is the vote's creator.
            Vote vote = (Vote) v.getTag();
            displayDialog(vote);
        }
    };
    
    /**
     * The indicator is kept so deletes can update it directly, outside getPageTitle.
     */
    public VoteCardsAdapter(Context context, Fragment fragment, TextView indicator) {
        this.mContext = context;
        this.fragment = fragment;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        prepareDates();
        this.indicator = indicator;
    }

    /**
     * Replaces the contents; because getItemPosition returns POSITION_NONE, the pager rebuilds
     * every page after the notify.
     */
    public void setData(ArrayList<UserVote> mData) {
        this.mData.clear();
        this.mData.addAll(mData);
        this.notifyDataSetChanged();
    }

    /**
     * Adds to the end of the list without touching existing entries.
     */
    public void appendVotes(ArrayList<UserVote> mData) {
        this.mData.addAll(mData);
        this.notifyDataSetChanged();
    }
    
    /**
     * Inserts at index 0, so existing cards shift one page right and the pager rebuilds them.
     */
    public void appendVoteFirst(UserVote vote){
        this.mData.add(0, vote);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the ViewPager destroy and re-instantiate all pages on
        // each notifyDataSetChanged; this is how list changes and deletes reach cards already on
        // screen.
        return POSITION_NONE;
    }

    /**
     * Returns the internal list itself, not a copy; edits made through it reach the pager only
     * after notifyDataSetChanged.
     */
    public ArrayList<UserVote> getData() {
        return mData;
    }

    private void prepareDates() {

    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // instantiateItem returns the card view itself as the page key, so an identity comparison
        // is enough.
        return view == obj;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Position is shown 1-based: page index 2 of 5 votes formats with 3 and 5, and an empty
        // list formats with 0 and 0.
        if(getCount() > 0)
            return mContext.getResources().getString(R.string.lv_viewflow_indicator_format,(position + 1), getCount());
        else 
            return mContext.getResources().getString(R.string.lv_viewflow_indicator_format, 0, 0);
    }
    
    

    @Override
    public Object instantiateItem(ViewGroup view, int position) {

        View newView = null;
        if (mData.size() < position) {
            return null;
        } else {
            // A null convert view is passed, so each page is inflated anew rather than reused.
            newView = drawView(position, null);
            // Index 0 puts the card first in the container's child order; the returned view
            // doubles as the key for isViewFromObject and destroyItem.
            view.addView(newView, 0);
        }

        return newView;
    }

    private View drawView(int position, View convertView) {
        View view = convertView;
        ViewHolder holder;
        
        // Looks up every child once and keeps them in a ViewHolder tag; the else branch reads that
        // tag back for a passed-in view.
        if (view == null) {
            view = mInflater.inflate(R.layout.lv_voting_card_item, null);

            holder = new ViewHolder();
            holder.avatar = (ImageView) view.findViewById(R.id.lv_sponsor_avatar);
            holder.sponsor = (TextView) view.findViewById(R.id.lv_sponsor_name);
            holder.delete = (ImageView) view.findViewById(R.id.lv_delete);
            holder.participants = (TextView) view.findViewById(R.id.lv_participants);
            holder.endTime = (TextView) view.findViewById(R.id.lv_end_time);
            holder.endmonth = (TextView) view.findViewById(R.id.lv_end_month);
            holder.endYear = (TextView) view.findViewById(R.id.lv_end_year);
            holder.voteBtn = (Button) view.findViewById(R.id.lv_voting_btn);
            holder.resultBtn = (Button) view.findViewById(R.id.lv_result_btn);
            holder.finishedView = (TextView) view.findViewById(R.id.lv_finished);
            holder.joinedView = (TextView) view.findViewById(R.id.lv_is_joined);
            holder.avatarView = (GridView) view.findViewById(R.id.lv_voters);
            holder.noVoter = (RelativeLayout) view.findViewById(R.id.lv_no_voters);
            holder.beginTime = (TextView) view.findViewById(R.id.lv_begin_time);
            holder.beginMonth = (TextView)view.findViewById(R.id.lv_begin_month);
            holder.beginYear = (TextView)view.findViewById(R.id.lv_begin_year); 
            holder.votersNum = (TextView)view.findViewById(R.id.lv_voters_num);
            holder.timeBar = (SeekBar)view.findViewById(R.id.lv_time_progress);
            view.setTag(holder);
        }else{
            holder = (ViewHolder)view.getTag();
        }
        
        boolean isExpired = false;
        // With no data, the freshly inflated card is returned unfilled.
        if (mData.isEmpty()) {
            return view;
        }
        UserVote userVote = mData.get(position);
        Vote vote = userVote.getVote();
        holder.avatar.setTag(vote);

        setSponsorName(holder.avatar, holder.sponsor, vote);
        showParticipantsName(holder.participants, holder.noVoter,holder.timeBar,holder.avatarView,holder.votersNum,vote);
        holder.delete.setTag(vote);
        
        // Compared with the signed-in user's id to decide whether the delete icon is shown; a vote
        // without a creator yields Guid.empty.
        Guid userId = getCreator(vote);
        Guid userLocalId = DirectoryConfiguration.getUserId(mContext);
        if (userId.equals(userLocalId)) {
            holder.delete.setVisibility(View.VISIBLE);
        } else {
            holder.delete.setVisibility(View.GONE);
        }
        // Counts every participant with VOTED status, whatever their role, unlike the delete
        // dialog, which leaves announcers out.
        holder.votersNum.setText(getVotedUsers(vote).size() + mContext.getString(R.string.lv_voters_num_after_text)); 
        // The time fields assume the formatted string holds a date part and a time part separated
        // by a space. The first five characters after the space give the hour and minute, and the
        // first four characters of the date part give the year. Month and day come separately from
        // YearDataTrans.getMD on the same local time.
        String endDate = DateTimeUtility.getDateTimeString(DateTimeUtility.convertUtcToLocal(vote.getEndTime()));
        holder.endTime.setText(endDate.split(" ")[1].substring(0, 5));
        String endMD = YearDataTrans.getMD(DateTimeUtility.convertUtcToLocal(vote.getEndTime()));
        holder.endmonth.setText(endMD);
        holder.endYear.setText(endDate.split(" ")[0].substring(0, 4));
        
        String beginDate = DateTimeUtility.getDateTimeString(DateTimeUtility.convertUtcToLocal(vote.getBeginTime()));
        holder.beginTime.setText(beginDate.split(" ")[1].substring(0, 5));
        String beginMD = YearDataTrans.getMD(DateTimeUtility.convertUtcToLocal(vote.getBeginTime()));
        holder.beginMonth.setText(beginMD);
        holder.beginYear.setText(beginDate.split(" ")[0].substring(0, 4));
        // Begin and end are converted from UTC to local before the elapsed percentage is measured
        // against the current time.
        int process = getVoteProcess(DateTimeUtility.convertUtcToLocal(vote.getBeginTime()), DateTimeUtility.convertUtcToLocal(vote.getEndTime()));
        // Clamped to the bar's 0 to 100 range; only a value above 100, meaning now is past the
        // end, marks the card expired. Example: a vote not yet begun gives a negative value and
        // shows 0 without being expired.
        if(process < 0){
            process = 0;
        }else if(process > 100){
            isExpired = true;
            process = 100;
        }
        holder.timeBar.setProgress(process);
        // The progress bar is display-only; swallow touches so users can't drag it
        holder.timeBar.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                
                return true;
            }
        });
       

        // The vote button shows only while the user has not responded and the vote has not passed
        // its end time; otherwise the result button shows. Only the visible button gets the Vote
        // tag, and bringToFront raises it above its sibling.
        if (!userVote.isHasUserResponse() && !isExpired) {
            holder.resultBtn.setVisibility(View.GONE);
            holder.voteBtn.setVisibility(View.VISIBLE);
            holder.voteBtn.bringToFront();
            holder.voteBtn.setTag(vote);
        } else {
            holder.voteBtn.setVisibility(View.GONE);
            holder.resultBtn.setVisibility(View.VISIBLE);
            holder.resultBtn.bringToFront();
            holder.resultBtn.setTag(vote);
        }
        
        // Both listeners are set regardless of which button is visible; a GONE button receives no
        // taps.
        holder.resultBtn.setOnClickListener(responseToResult);
        holder.voteBtn.setOnClickListener(responseToVoting);
        holder.delete.setOnClickListener(deleteVoting);
        holder.avatar.setOnClickListener(avatarDialog);
        return view;
    }

    /**
     * Picks the message by case, in order: a closed status gets prompt1; otherwise an end time
     * before now gets the expired text; otherwise no voted non-announcer participants, or only the
     * current user, gets prompt2; any other voter gets prompt3. Confirming starts deleteVote, and
     * cancel does nothing.
     */
    private void displayDialog(final Vote vote) {
        
        int confirm = -1;
        //vote participants
        ArrayList<Guid> users = getParticipants(vote);
        int msgId = -1;
        // Statuses are compared by their value() rather than by reference.
        if(Vote.VoteStatus.CLOSED.value() == vote.getStatus().value()){
            msgId = R.string.lv_delete_prompt1;
        } else{
            long curTime = new Date().getTime();
            // The end time is converted to local before being compared with the current epoch
            // milliseconds.
            long endTime = DateTimeUtility.convertUtcToLocal(vote.getEndTime()).getTime();
            if(curTime > endTime){
                msgId = R.string.live_vote_delete_expired;
            } else{
                if(users.isEmpty() || isOnlyContainMe(users)){
                    msgId = R.string.lv_delete_prompt2;
                }else{
                    msgId = R.string.lv_delete_prompt3;
                }
            }
        }
        
        int cancel = R.string.cancel;
        confirm = R.string.lv_delete;
        DialogUtility.showPositiveNegativeAlertDialog(mContext,msgId,confirm,cancel,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteVote(vote.getId());
            }
        });
    }
    
    /**
     * True only for a one-element list holding the signed-in user's id; an empty list returns
     * false here, so the caller checks isEmpty separately.
     */
    private boolean isOnlyContainMe(ArrayList<Guid> users){
        if(users.size() == 1){
            return users.get(0).equals(DirectoryConfiguration.getUserId(mContext));
        }
        return false;
    }
    
    /**
     * Voted participants excluding announcers, used only to choose the delete prompt.
     */
    private ArrayList<Guid> getParticipants(Vote vote){
        return getVotedUsersNotInRole(vote,Vote.Role.ANNOUNCER);
    }
    
    /**
     * This keeps participants whose role differs from the given one and who have voted.
     */
    private ArrayList<Guid> getVotedUsersNotInRole(Vote vote,Vote.Role role){
        ArrayList<Guid> userIds = new ArrayList<Guid>();
        for(VoteParticipant user : vote.getParticipants()){
            if(user.getRole().value() != role.value()
                    && user.getStatus() == VoteParticipant.ParticipantStatus.VOTED){
                userIds.add(user.getUserId());
            }
        }
        return userIds;
    }
    
    /**
     * Unlike the role-filtered variant, this compares status by enum reference and keeps every
     * role.
     */
    private ArrayList<Guid> getVotedUsers(Vote vote){
        ArrayList<Guid> userIds = new ArrayList<Guid>();
        for(VoteParticipant user : vote.getParticipants()){
            if(user.getStatus() == VoteParticipant.ParticipantStatus.VOTED){
                userIds.add(user.getUserId());
            }
        }
        return userIds;
    }
    
    /**
     * Shows a loading view first, casting the context to Activity, and dismisses it in both
     * callbacks.
     */
    private void deleteVote(final Guid voteId){
        LoadingView.show(mContext, (Activity)mContext);
        HttpInvokeItem ii = new DeleteVote(voteId);

        LiveVoteApplication.getVoteHttpEngine().invokeAsync(ii, 3, true, new HttpEngineCallback() {

            @Override
            public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean fromCache) {
                DeleteVote sendVote = (DeleteVote)httpInvokeItem;
                DeleteVote.DeleteVoteResult response = sendVote.getOutput();
                String msg = null;
                // A result code of 0 counts as success; any other code shows the failure toast and
                // leaves the list unchanged.
                if(response.code == 0){
                    msg = mContext.getString(R.string.lv_delete_sucessed);
                    UserVote tempVote = null;
                    // Finds the first card with the deleted id, records its 1-based position
                    // before removing it, then stops; breaking right after the remove ends the
                    // for-each over the modified list.
                    for(UserVote vote : mData){
                        if(vote.getVote().getId().equals(voteId)){
                            tempVote = vote;
                            currentPosition = findCurrentPosition(tempVote, mData);
                            mData.remove(tempVote);
                            break;
                        }
                    }
                    notifyDataSetChanged();
                    // Example: removing the third of five cards writes the indicator with 3 and 4,
                    // while removing the only card writes it with 0 and 0.
                    indicator.setText(mContext.getString(R.string.lv_viewflow_indicator_format,currentPosition,getCount()));
                }else{
                    msg = mContext.getString(R.string.lv_delete_failed);
                }
                LoadingView.dismiss();
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void handleFailure(HttpInvokeItem httpInvokeItem, boolean fromCache) {
                // A transport failure only hides the loading view; no toast is shown and the list
                // is untouched.
                LoadingView.dismiss();
            }
        });
    }
    
    private int getVoteProcess(Date beginTime,Date endTime){
       
        long total = DateTimeUtility.getDateDiffInMilliSeconds(endTime, beginTime);
        long cur = DateTimeUtility.getDateDiffInMilliSeconds(new Date(), beginTime);
        // cur * 100 and total are both longs, so the division truncates before Math.ceil runs and
        // the ceil has no effect. Example: 2.5h elapsed of a 10h vote gives 9000000000 * 100 /
        // 36000000000 = 25. A begin time after now yields a negative value, and a now past the end
        // yields more than 100. Equal begin and end times make total zero; that case returns 0
        // until the end time and 101 after it.
        if (total == 0) {
            return cur > 0 ? 101 : 0;
        }
        return (int)Math.ceil((cur * 100) / total);
    }

    /**
     * Takes the first participant with the CREATOR role, or Guid.empty when there is none.
     */
    private Guid getCreator(Vote vote) {
        ArrayList<Guid> creatorId = getCreatorUsersByRole(vote, Vote.Role.CREATOR);
        return creatorId.isEmpty() ? Guid.empty : creatorId.get(0);
    }

    /**
     * Writes the vote's subject into the given text view, then loads the creator's portrait. The
     * default avatar is set first, so the card shows it until the lookup succeeds and keeps it if
     * onFailure runs, since that callback does nothing.
     */
    private void setSponsorName(final ImageView avatar, TextView view, Vote vote) {
        view.setText(vote.getSubject());
        final Guid userId = getCreator(vote);
        avatar.setImageResource(R.drawable.default_avatar);
        CollaborationHeart.getDirectoryRepository().getUser(userId,
                new DirectoryRepository.OnUserData() {

                    @Override
                    public void onSuccess(DirectoryUser user,
                            boolean isFromCache) {

                        // Requests a square portrait 60dp wide, converted to pixels, as a png from
                        // the directory image hub.
                        int avatarWidth = DensityUtils.dp2px(60);
                        String avatarUrl = CollaborationHeart.getDirectoryImageHub()
                                .getImageUrl(user.portraitId,
                                        7, avatarWidth, avatarWidth, "png");
                        BOImageLoader.getInstance().DisplayImage(avatarUrl, avatar);

                    }

                    @Override
                    public void onFailure() {

                    }
                });
    }

    /**
     * Matches by role value, collecting every participant with that role in list order.
     */
    private ArrayList<Guid> getCreatorUsersByRole(Vote vote, Vote.Role role) {
        ArrayList<Guid> userIds = new ArrayList<Guid>();
        for (VoteParticipant user : vote.getParticipants()) {
            if (user.getRole().value() == role.value()) {
                userIds.add(user.getUserId());
            }
        }
        return userIds;
    }

    /**
     * Sets visibility for four cases. Anonymous: the no-voter layout with its anonymous marker is
     * shown and the avatar grid hidden; with no voters the hint text appears and the count hides,
     * otherwise the reverse. Named: the marker is hidden; with no voters the hint layout shows,
     * otherwise the grid replaces it and voter avatars are drawn. In both cases the seek bar thumb
     * switches between the empty and normal drawable on the same zero-voter test.
     */
    private void showParticipantsName(TextView view, RelativeLayout relayout,SeekBar seekBar,GridView avatarView, TextView participantsNum, Vote vote) {
        if (vote.isAnonymous()) {
            relayout.setVisibility(View.VISIBLE);
            relayout.findViewById(R.id.lv_anonymous_vote).setVisibility(View.VISIBLE);
            avatarView.setVisibility(View.GONE);
            if(getVotedUsers(vote).size() == 0){
                view.setVisibility(View.VISIBLE);
                view.setText(mContext.getString(R.string.lv_no_voters_hint));
                participantsNum.setVisibility(View.GONE);
                Drawable thumbDrawable = mContext.getResources().getDrawable(R.drawable.lv_home_empty_thumb);
                seekBar.setThumb(thumbDrawable);
            }else{
                view.setVisibility(View.GONE);
                participantsNum.setVisibility(View.VISIBLE);
                Drawable thumbDrawable = mContext.getResources().getDrawable(R.drawable.lv_home_thumb);
                seekBar.setThumb(thumbDrawable);
            }
        } else {
            relayout.findViewById(R.id.lv_anonymous_vote).setVisibility(View.GONE);
            if(getVotedUsers(vote).size() == 0){
                avatarView.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
                view.setText(mContext.getString(R.string.lv_no_voters_hint));
                relayout.setVisibility(View.VISIBLE);
                participantsNum.setVisibility(View.GONE);
                Drawable thumbDrawable = mContext.getResources().getDrawable(R.drawable.lv_home_empty_thumb);
                seekBar.setThumb(thumbDrawable);
            }else{
                relayout.setVisibility(View.GONE);
                avatarView.setVisibility(View.VISIBLE);
                view.setVisibility(View.GONE);
                participantsNum.setVisibility(View.VISIBLE);
                Drawable thumbDrawable = mContext.getResources().getDrawable(R.drawable.lv_home_thumb);
                seekBar.setThumb(thumbDrawable);
                showVotedGridView(vote.getParticipants(), avatarView);
            }
        }
    }
    
    
    /**
     * Builds a new 45dp participant adapter for this card with names hidden, and fills it with at
     * most the first five voted participants.
     */
    private void showVotedGridView(ArrayList<VoteParticipant> participants,GridView avatarView){
         adapter = new ParticipantAdapter((Activity)mContext,DensityUtils.dp2px(45));
         adapter.setShowName(false);
         if(participants != null && adapter != null){
             ArrayList<VoteParticipant> votedParticipants = new ArrayList<VoteParticipant>();
             for(VoteParticipant participant : participants){
                 // Status is compared by value() here, while getVotedUsers compares the enum
                 // reference.
                 if(participant.getStatus().value() == VoteParticipant.ParticipantStatus.VOTED.value()){
                     votedParticipants.add(participant);
                 }
             }
             int totalSize = votedParticipants.size();
             List<VoteParticipant> displayed = votedParticipants;
             if(totalSize >= 5){
                 // subList is a view over votedParticipants, not a copy.
                 displayed = votedParticipants.subList(0, 5);
             }
             int mCount = adapter.setData(displayed);
             // 5 avatars per row: 70dp per row plus 5dp spacing
             int gridHeight = (mCount + 4) / 5 * DensityUtils.dp2px(70) + mCount / 5 * (DensityUtils.dp2px(5));
             // Width is the screen width less 55dp, applied through LinearLayout params, so the
             // grid's parent must be a LinearLayout.
             int gridWidth = DensityUtils.getScreenWidth(mContext) - DensityUtils.dp2px(55);
             LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridWidth, gridHeight);
             avatarView.setLayoutParams(params);
             avatarView.setAdapter(adapter);
         }
    }
    
    /**
     * Returns the 1-based index of the card with the same vote id. It returns 0 when the vote or
     * list is null, when the list is empty or has one element, or when no match is found. Entries
     * with a null vote or a null or empty id are skipped. Example: matching the card at index 2
     * returns 3.
     */
    private int findCurrentPosition(UserVote vote,ArrayList<UserVote> votes){
        int position = 0;
        if(vote == null 
                || votes == null
                || votes.isEmpty()
                || votes.size() == 1)
            return position;
        for(UserVote localVote : votes){
            Vote tempVote = localVote.getVote();
            Vote curVote = vote.getVote();
            if(tempVote != null 
                    && curVote != null){
                Guid curVoteId = curVote.getId();
                Guid tempVoteId = tempVote.getId();
                if(Guid.isNullOrEmpty(curVoteId) 
                        || Guid.isNullOrEmpty(tempVoteId))
                    continue;
                if(curVoteId.equals(tempVoteId)){
                    // indexOf finds the first element equal to localVote under UserVote.equals,
                    // then shifts it to 1-based.
                    position = votes.indexOf(localVote) + 1;
                    break;
                }
            }
        }
        return position;

    }

    /**
     * Caches the card's child views so drawView can fill a card without further findViewById
     * calls.
     */
    private class ViewHolder {
        ImageView avatar;
        TextView sponsor;
        ImageView delete; 
        TextView participants;
        TextView endTime; 
        TextView endmonth;
        TextView endYear;
        Button voteBtn;
        Button resultBtn;
        RelativeLayout noVoter;
        TextView beginTime;
        TextView beginYear;
        TextView beginMonth;
        TextView votersNum;
        SeekBar timeBar;
        GridView avatarView;
        TextView finishedView;
        TextView joinedView;
    }
}
