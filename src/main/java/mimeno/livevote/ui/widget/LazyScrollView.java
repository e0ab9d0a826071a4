/*
 * Shows one vote as a scrollable detail view. A header holds the creator's avatar, the subject,
 * the end time and the count of participants who voted, and below it a table of the vote's choices
 * that the user taps to pick. setData must run first: it stores the vote, refills the header
 * through setWidgetData and rebuilds the table, either as two-column image rows via addGridView or
 * as one row per choice via addListItemView. Each choice row carries an Item tag that pairs the
 * choice with its selection marker. The vote's maximum response count picks the click handler:
 * single-select reports each pick through OnLazyScrollViewCallback, while multi-select collects
 * picks in multItems for getSelectedChoices.
 */
package mimeno.livevote.ui.widget;

import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.livevote.datamodel.Vote;
import mimeno.livevote.datamodel.VoteChoice;
import mimeno.livevote.datamodel.VoteParticipant;
import mimeno.livevote.ui.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.time.DateUtils;
import collaboration.infrastructure.ui.UserDetailDialog;
import collaboration.infrastructure.ui.images.BOImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class LazyScrollView extends ScrollView {
    /**
     * Vote last passed to setData; the header and the avatar click handler both read it, so both
     * need setData to have run.
     */
    private Vote CurrentVote;
    private TableLayout tableLayout;
    private LinearLayout container;
    /**
     * Choices of the current vote, in the order that fixes their letters and grid positions.
     */
    private ArrayList<VoteChoice> mData;
    private ImageView avatar;
    private TextView contentView, joinedCountTv, endTimeTv;
    private Context mcontext;
    /**
     * Row last tapped in single-select mode, compared by reference, so a second tap on the same
     * row can undo the pick.
     */
    private Item lastItem;
    /**
     * Optional listener; when it is null, single-select taps only change the markers.
     */
    private OnLazyScrollViewCallback mCallback;
    /**
     * Letters label choices by position; in the list layout, choices past the tenth are labelled
     * by number instead.
     */
    private String[] indexString = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J" };
    /**
     * Same values as ViewGroup.LayoutParams.MATCH_PARENT and WRAP_CONTENT.
     */
    private static final int MATCH_PARENT = -1;
    private static final int WRAP_CONTENT = -2;
    /**
     * Largest number of choices that may be picked; a value above one switches every row to the
     * multi-select handler. It stays 1 until setData reads it from the vote.
     */
    private long maxOptionsCount = 1;
    private LayoutInflater mInflater;
    /**
     * Single-select handler: at most one marker is visible at a time, and each tap reports the
     * current pick. Tapping row A and then row B hides A's marker and shows B's; tapping B again
     * hides it and reports null.
     */
    private OnClickListener onItemClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Item item = (Item) v.getTag();
            if (lastItem != null && !lastItem.equals(item)) {
                lastItem.selectView.setVisibility(View.GONE);
            }
            // The same row was tapped while marked, so the pick is toggled off instead of being
            // marked again.
            if (lastItem != null && lastItem.equals(item) && lastItem.selectView.getVisibility() == View.VISIBLE) {
                item.selectView.setVisibility(View.GONE);
            } else {
                item.selectView.setVisibility(View.VISIBLE);
            }
            lastItem = item;
            // The marker's visibility after the toggle decides whether the choice or null is sent.
            if (mCallback != null) {
                if (item.selectView.getVisibility() == View.VISIBLE) {
                    mCallback.onItemSelected(item.vc);
                } else {
                    mCallback.onItemSelected(null);
                }
            }
        }
    };
    /**
     * Choices picked in multi-select mode, in tap order; cleared by setData.
     */
    private ArrayList<Item> multItems = new ArrayList<Item>();
    /**
     * Multi-select handler: a tap toggles the row in multItems and refuses additions past
     * maxOptionsCount. With a maximum of 2 and two rows picked, a third tap gives 2 + 1 > 2, so it
     * shows a toast and leaves the row unmarked.
     */
    private OnClickListener onMultItemClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Item item = (Item) v.getTag();
            // Item does not override equals, so contains and remove match the exact tag object of
            // the tapped row.
            if (multItems.contains(item)) {
                item.selectView.setVisibility(View.GONE);
                multItems.remove(item);
            } else {
                if (multItems.size() + 1 > maxOptionsCount) {
                    Toast.makeText(getContext(), getResources().getString(R.string.lv_detail_options_is_max), Toast.LENGTH_SHORT).show();
                } else {
                    multItems.add(item);
                    item.selectView.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    /**
     * Tag on each choice row that pairs its choice with the marker view shown while it is picked;
     * a fresh Item is made per row, so rows are told apart by reference.
     */
    private class Item{
    	View selectView;
        VoteChoice vc;
        private Item(VoteChoice vc, View selectView){
            this.vc = vc;
            this.selectView = selectView;
        }
    }
    public LazyScrollView(Context context) {
        super(context);
        setupView(context);
    }

    public LazyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    /**
     * Inflates the header-and-table layout once and adds it as this ScrollView's single child;
     * setData later fills it.
     */
    private void setupView(final Context context) {
        mcontext = context;
        mInflater = LayoutInflater.from(context);
        View parent = mInflater.inflate(R.layout.layout_lazy_scrollview, null);
        avatar = (ImageView) parent.findViewById(R.id.lv_detail_avatar);
        contentView = (TextView) parent.findViewById(R.id.lv_detail_content);
        endTimeTv = (TextView) parent.findViewById(R.id.lv_end_time);
        joinedCountTv = (TextView) parent.findViewById(R.id.lv_joined_count);
        tableLayout = (TableLayout) parent.findViewById(R.id.lv_table_layout);
        // Each row holds a single view, so stretching all columns lets that one column fill the
        // table's width.
        tableLayout.setStretchAllColumns(true);
        avatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scans every participant, so if several hold the creator role the last one is
                // used; if none does, creatorId stays null.
                Guid creatorId = null;
                Iterator<VoteParticipant> iterator = CurrentVote.getParticipants().iterator();
                while (iterator.hasNext()) {
                    VoteParticipant p = iterator.next();
                    if (p.getRole().value() == Vote.Role.CREATOR.value()) {
                        creatorId = p.getUserId();
                    }
                }
                Intent intent = new Intent(context, UserDetailDialog.class);
                intent.putExtra("UserId", creatorId);
                context.startActivity(intent);
            }
        });
        this.addView(parent);

    }

    /**
     * Replaces everything shown with the given vote: it clears the table rows and the multi-select
     * picks, refreshes the header, then lays out the choices. An empty choice list fails both
     * layout tests and takes the list path, which adds no rows.
     */
    public void setData(Vote vote) {
        tableLayout.removeAllViews();
        multItems.clear();
        mData = vote.getChoices();
        CurrentVote = vote;
        maxOptionsCount = vote.getResponseChoiceMaxCount();
        setWidgetData();
        int count = mData.size();
        // 一组列表views的展示方式
        if ((count <= 2 && isDoubleHasImages()) || (count >= 2 && isAllImages())) {
            int row = computeGridRowNum();
            for (int i = 0; i < row; i++) {
                VoteChoice lVote = null;
                VoteChoice rVote = null;
                int indexleft = i * 2 + 0;
                int indexright = i * 2 + 1;
                if (isItemExist(indexleft)) {
                    lVote = mData.get(indexleft);
                }
                if (isItemExist(indexright)) {
                    rVote = mData.get(indexright);
                }
                addGridView(lVote, rVote, indexleft, indexright);
            }
        } else {
            addListItemView();
        }
    }

    /**
     * True only when the list is non-empty and every choice has empty text and at least one image
     * id.
     */
    private boolean isAllImages() {
        if (mData == null || mData.isEmpty()){ return false; }
        Iterator<VoteChoice> iterator = mData.iterator();
        while (iterator.hasNext()) {
            VoteChoice vc = iterator.next();
            if (!(TextUtils.isEmpty(vc.getContent()) && (vc.getImageIds() != null && !vc.getImageIds().isEmpty()))) {
                return false;
            }
        }
        return true;
    }

    private boolean isDoubleWhole() {
        if (mData == null || mData.isEmpty()){ return false; }
        Iterator<VoteChoice> iterator = mData.iterator();
        while (iterator.hasNext()) {
            VoteChoice vc = iterator.next();
            if (!(!TextUtils.isEmpty(vc.getContent()) && (vc.getImageIds() != null && !vc.getImageIds().isEmpty()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when the list is non-empty and every choice has at least one image id, whatever
     * its text.
     */
    private boolean isDoubleHasImages() {
        if (mData == null || mData.isEmpty()){ return false; }
        Iterator<VoteChoice> iterator = mData.iterator();
        while (iterator.hasNext()) {
            VoteChoice vc = iterator.next();
            if (vc.getImageIds() == null || vc.getImageIds().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Guards the right cell of the last grid row when the choice count is odd.
     */
    private boolean isItemExist(int index) {
        return (index < mData.size());
    }

    /**
     * Rounds count / 2 up: 5 choices give 2 + 1 = 3 rows, and 4 give 2.
     */
    private int computeGridRowNum() {
        int count = mData.size();
        return count / 2 + (count % 2 > 0 ? 1 : 0);
    }

    /**
     * Builds one table row with two cells from the grid item layout. A null choice hides its cell,
     * so a lone last choice takes only the left side. Each shown cell gets an Item tag and the
     * click handler chosen by maxOptionsCount.
     */
    public void addGridView(VoteChoice lVote, VoteChoice rVote, int indexleft, int indexright) {
        View convertView = mInflater.inflate(R.layout.layout_lazyview_grid_item, null);
        // left
        final LinearLayout llayoutleft = (LinearLayout) convertView.findViewById(R.id.lazy_view_grid_left);
        ImageView imageviewLeft = (ImageView) convertView.findViewById(R.id.lazy_view_grid_image_left);
        TextView textviewLeftTitle = (TextView) convertView.findViewById(R.id.lazy_view_grid_title_left);
        final View imageViewLeftSelected = convertView.findViewById(R.id.lazy_view_grid_image_left_selected);
        if (null == lVote) {
            llayoutleft.setVisibility(View.GONE);
        } else {
            llayoutleft.setVisibility(View.VISIBLE);
            ArrayList<Guid> imageIds = lVote.getImageIds();
            if (imageIds == null || imageIds.isEmpty()) {
                // INVISIBLE rather than GONE, so the cell still reserves the image area.
                imageviewLeft.setVisibility(View.INVISIBLE);
            } else {
                // A placeholder is set before the loader is asked for the first image's URL at 100
                // dp square.
                imageviewLeft.setImageResource(R.drawable.default_photo);

                String url = CollaborationHeart.getLiveVoteImageHub().getImageUrl(imageIds.get(0),
                        3, DensityUtils.dp2px(100f), DensityUtils.dp2px(100f), "png");
                BOImageLoader.getInstance().DisplayImage(url, imageviewLeft);
            }
            // Titles are set only when there are exactly two choices, so indexleft and indexright
            // are 0 and 1 here. With more choices the title text is left as inflated.
            if (mData.size() == 2) {
                if (!TextUtils.isEmpty(lVote.getContent())) {
                    textviewLeftTitle.setText(indexString[indexleft] + ".  " + lVote.getContent());
                } else {
                    textviewLeftTitle.setText(indexString[indexleft]);
                }
            }
            llayoutleft.setTag(new Item(lVote, imageViewLeftSelected));
            llayoutleft.setOnClickListener(maxOptionsCount > 1 ? onMultItemClicked : onItemClicked);
        }

        // right
        final LinearLayout llayoutright = (LinearLayout) convertView.findViewById(R.id.lazy_view_grid_right);
        ImageView imageviewRight = (ImageView) convertView.findViewById(R.id.lazy_view_grid_image_right);
        TextView textviewRightTitle = (TextView) convertView.findViewById(R.id.lazy_view_grid_title_right);
        final View imageViewRightSelected = convertView.findViewById(R.id.lazy_view_grid_image_right_selected);
        if (null == rVote) {
            llayoutright.setVisibility(View.GONE);
        } else {
            llayoutright.setVisibility(View.VISIBLE);
            ArrayList<Guid> imageIds = rVote.getImageIds();
            if (imageIds == null || imageIds.isEmpty()) {
                imageviewRight.setVisibility(View.INVISIBLE);
            } else {
                imageviewRight.setImageResource(R.drawable.default_photo);
                String url = CollaborationHeart.getLiveVoteImageHub().getImageUrl(imageIds.get(0),
                        3, DensityUtils.dp2px(100f), DensityUtils.dp2px(100f), "png");
                BOImageLoader.getInstance().DisplayImage(url, imageviewRight);
            }
            if (mData.size() == 2) {
                if (!TextUtils.isEmpty(rVote.getContent())) {
                    textviewRightTitle.setText(indexString[indexright] + ".  " + rVote.getContent());
                } else {
                    textviewRightTitle.setText(indexString[indexright]);
                }
            }
            llayoutright.setTag(new Item(rVote, imageViewRightSelected));
            llayoutright.setOnClickListener(maxOptionsCount > 1 ? onMultItemClicked : onItemClicked);
        }
        // Each grid row is wrapped in its own TableRow before it joins the table.
        TableRow row = new TableRow(this.getContext());
        row.addView(convertView);
        tableLayout.addView(row);
    }

    /**
     * Adds one table row per choice in list order, with a letter or number label, its text capped
     * at the screen width minus 75 dp, and its first image if it has one. Does nothing when mData
     * is null.
     */
    public void addListItemView() {
        if (mData != null) {
            final int size = mData.size();
            for (int i = 0; i < size; i++) {
                final VoteChoice vcs = mData.get(i);
                View item = mInflater.inflate(R.layout.layout_vote_detail_list_item, null);
                TextView optionIndex = (TextView) item.findViewById(R.id.vote_option_index);
                TextView content = (TextView) item.findViewById(R.id.vote_option_content);
                View container = item.findViewById(R.id.vote_option_imgs_container);
                ImageView imageView = (ImageView) item.findViewById(R.id.vote_option_imgs);
                View selectedView = item.findViewById(R.id.vote_option_selected);
                // Labels run from A to J for the first ten choices, then switch to numbers: index
                // 10 shows "11.".
                optionIndex.setText((i < indexString.length ? indexString[i] : String.valueOf(i + 1)) + ".  ");
                content.setText(vcs.getContent());
                int width = DensityUtils.getScreenWidth(mcontext) - DensityUtils.dp2px(75f);
                content.setMaxWidth(width);
                ArrayList<Guid> imageIds = vcs.getImageIds();
                // Without images only the image view is hidden and the container keeps its
                // inflated visibility; with images the container is made visible.
                if (imageIds == null || imageIds.isEmpty()) {
                    imageView.setVisibility(View.GONE);
                } else {
                    container.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.default_photo);
                    String url = CollaborationHeart.getLiveVoteImageHub().getImageUrl(imageIds.get(0),
                            3, DensityUtils.dp2px(100f), DensityUtils.dp2px(100f), "png");
                    BOImageLoader.getInstance().DisplayImage(url, imageView);
                }
                TableRow row = new TableRow(this.getContext());
                // A bottom margin of 10 dp separates consecutive choice rows.
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                layout.setMargins(0, 0, 0, DensityUtils.dp2px(10f));
                row.setLayoutParams(layout);
                row.addView(item);
                tableLayout.addView(row);
                // Both click handlers read this tag back through getTag.
                Item it = new Item(vcs, selectedView);
                item.setTag(it);
                item.setOnClickListener(maxOptionsCount > 1 ? onMultItemClicked : onItemClicked);
            }
        }
    }

    /**
     * Returns the multi-select picks in tap order. Picks made through onItemClicked never enter
     * multItems; they go out through the callback instead.
     */
    public ArrayList<VoteChoice> getSelectedChoices() {
        ArrayList<VoteChoice> vc = new ArrayList<VoteChoice>();
        Iterator<Item> i = multItems.iterator();
        while (i.hasNext()) {
            vc.add(i.next().vc);
        }
        return vc;
    }

    /**
     * Listener for choice picks; onItemSelected gets the picked choice, or null when a
     * single-select pick is toggled off.
     */
    public static interface OnLazyScrollViewCallback {
        public void onConfirmed(VoteChoice vc);

        public void onItemSelected(VoteChoice vc);
    }

    public void setOnLazyScrollViewCallback(OnLazyScrollViewCallback callback) {
        mCallback = callback;
    }

    /**
     * Fills the header from CurrentVote: the subject with the maximum pick count, the end time
     * converted from UTC to local and passed to DateUtils.daysBetweenNow, and the count of
     * participants with VOTED status. The creator's portrait loads asynchronously at 60 dp; on
     * failure the avatar keeps whatever it already showed.
     */
    private void setWidgetData() {
        String title = getResources().getString(R.string.lv_detail_subject_content, CurrentVote.getSubject(), CurrentVote.getResponseChoiceMaxCount());
        contentView.setText(title);
        endTimeTv.setText(getTime(DateTimeUtility.convertUtcToLocal(CurrentVote.getEndTime())));
        String joinedCount = getResources().getString(R.string.lv_detail_joined_count_tv, totalVotedMenCount(CurrentVote.getParticipants()));
        joinedCountTv.setText(joinedCount);
        Guid creatorId = getCreator(CurrentVote);
        CollaborationHeart.getDirectoryRepository().getUser(creatorId, new DirectoryRepository.OnUserData() {
            @Override
            public void onSuccess(DirectoryUser directoryUser, boolean isFromNetwork) {
                int photoWidth = DensityUtils.dp2px(60f);
                String url = CollaborationHeart.getDirectoryImageHub()
                        .getImageUrl(directoryUser.portraitId, 7,
                                photoWidth, photoWidth, "png");
                BOImageLoader.getInstance().DisplayImage(url, avatar);
            }

            @Override
            public void onFailure() {

            }
        });
    }

    private String getTime(Date endTime) {
        return DateUtils.daysBetweenNow(endTime);
    }

    /**
     * First participant with the creator role, or Guid.empty when there is none.
     */
    private Guid getCreator(Vote v) {
        ArrayList<Guid> creatorId = getUsersByRole(v, Vote.Role.CREATOR);
        if (creatorId.isEmpty()) {
            return Guid.empty;
        }
        return creatorId.get(0);
    }

    /**
     * Roles are matched by value(), and matches keep participant order.
     */
    private ArrayList<Guid> getUsersByRole(Vote v, Vote.Role role) {
        ArrayList<Guid> guids = new ArrayList<Guid>();
        for (VoteParticipant p : v.getParticipants()) {
            if (p.getRole().value() == role.value()) {
                guids.add(p.getUserId());
            }
        }
        return guids;
    }

    /**
     * Counts participants whose status value equals VOTED; a null list counts as 0.
     */
    private int totalVotedMenCount(ArrayList<VoteParticipant> data) {
        if (data == null) {
            return 0;
        }
        ArrayList<VoteParticipant> votedArray = new ArrayList<VoteParticipant>();
        for (VoteParticipant voteParticipant : data) {
            if (voteParticipant.getStatus().value() == VoteParticipant.ParticipantStatus.VOTED.value()) {
                votedArray.add(voteParticipant);
            }
        }
        return votedArray.size();
    }
}
