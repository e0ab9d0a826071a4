/*
 * Base row for one wish log in a chat-style list, made of a shared frame (avatar, name, time,
 * progress bar, send-failed button) around content supplied by a subclass. The constructor
 * inflates the frame. It then calls onCreateCellView, adds the returned view to the content
 * container and calls onCellViewCreated, in that order. setMessageObject binds a log: it stamps
 * the wish id onto it, switches the progress and failure indicators by send state, then fills the
 * time and asynchronously loads the creator's name and avatar from the directory. A tap on the
 * failed button is passed to the optional delegate with the log currently bound.
 */
package mimeno.wishingwell.ui.cells;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.log.Logger;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import mimeno.common.Constants;
import mimeno.wishingwell.model.WishLog;
import mimeno.wishingwell.ui.R;
import mimeno.wishingwell.ui.utils.AndroidUtilities;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.time.TimeFormatCenter;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.TextSizeFormatUtil;
import collaboration.infrastructure.utilities.LoginConfiguration;

import java.util.Date;

public abstract class BaseCell extends LinearLayout {

    public Context mContext;
    /**
     * The log most recently bound; the directory callback and the failed-button listener both read
     * it when they run.
     */
    protected WishLog mWishLog;
    protected ChatCellDelegate delegate;

    /**
     * Called from the base constructor, before the subclass's own field initializers have run, so
     * an implementation cannot rely on subclass fields set in its constructor.
     */
    protected abstract View onCreateCellView(Context context, View parent);

    /**
     * Runs after the subclass view is already attached to the container.
     */
    protected abstract void onCellViewCreated(Context context, View parent);

    public interface ChatCellDelegate {
        void sendFailedPressed(View cell, WishLog wishLog);
    }

    private ImageView avatarView;
    private ImageButton sendFailedTrigger;
    private ProgressBar mProgressBar;
    private TextView nameView;
    private TextView timeView;

    public BaseCell(Context context) {
        super(context);
        mContext = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.layout_base_cell, null);
        final LinearLayout cellContainer = (LinearLayout) root.findViewById(R.id.base_cell_content_container);
        addView(root);

        avatarView = (ImageView) root.findViewById(R.id.base_cell_avatar_view);
        sendFailedTrigger = (ImageButton) root.findViewById(R.id.base_cell_send_failed);
        mProgressBar = (ProgressBar) root.findViewById(R.id.base_cell_progressBar);
        // The progress bar and failed button stay hidden until a log is bound.
        sendFailedTrigger.setVisibility(GONE);
        mProgressBar.setVisibility(GONE);
        sendFailedTrigger.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no delegate set, taps on the failed button do nothing.
                if (delegate != null)
                    delegate.sendFailedPressed(v, mWishLog);
            }
        });

        nameView = (TextView) root.findViewById(R.id.base_cell_name_view);
        timeView = (TextView) root.findViewById(R.id.base_cell_time_view);

        // Applies the configured default text size to the name and time views.
        TextSizeFormatUtil.setTitleSize(
                LoginConfiguration.getDefaultTextSize(context),
                nameView, timeView);

        View contentView = onCreateCellView(context, cellContainer);
        cellContainer.addView(contentView, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        onCellViewCreated(context, cellContainer);
    }

    public void setMessageObject(int position, Guid wishId, WishLog wishLog) {
        // The position is ignored; binding depends only on the wish id and the log.
        setMessageObject(wishId, wishLog);
    }

    public void setMessageObject(Guid wishId, WishLog wishLog) {
        // A null or empty id or a null log returns early, so the cell keeps whatever it showed
        // before.
        if (Guid.isNullOrEmpty(wishId) || null == wishLog)
            return;

        // The passed log object itself is modified, not a copy made here.
        wishLog.setWishId(wishId);
        mWishLog = wishLog;

        // send state: 1 = sending, 0 = sent, anything else = failed
        if (wishLog.getSendState() == WishLog.MESSAGE_SEND_STATE_SENDING) {
            showProgressBar();
            hideSendFailedTrigger();
        } else if (wishLog.getSendState() == WishLog.MESSAGE_SEND_STATE_SENT) {
            hideSendFailedTrigger();
            dismissProgressBar();
        } else {
            showSendFailedTrigger();
            dismissProgressBar();
        }
        // Name, avatar and time come from the log's creator id and creation time.
        loadUserInfo(wishLog.getCreatorUserId(), wishLog.getCreatedTime());
    }


    private void loadUserInfo(final Guid userId, Date createdTime) {

        // A null time leaves the time view's existing text in place.
        if (createdTime != null) {
            String time = TimeFormatCenter.timeFormat(TimeFormatCenter.TimeFormatType.InstantTalkDetail,
                    DateTimeUtility.convertUtcToLocal(createdTime));
            timeView.setText(time);
        }

        DirectoryRepository dir = CollaborationHeart.getDirectoryRepository();
        // The callback may arrive after this cell has been rebound to another log; it is then
        // ignored so the earlier user is not shown.
        final WishLog boundLog = mWishLog;
        // The fromNetwork flag is not used; cached and network results are handled the same way.
        dir.getUser(userId, new DirectoryRepository.OnUserData() {
            @Override
            public void onSuccess(DirectoryUser data, boolean fromNetwork) {
                if (mWishLog != boundLog)
                    return;
                String portraitUrl = CollaborationHeart.getDirectoryImageHub()
                        .getImageUrl(data.portraitId, 7,
                                Constants.portraitSizeS, Constants.portraitSizeS, "png");
                // An empty URL, or one that contains the empty Guid string, shows the default
                // avatar instead of loading a picture.
                if (TextUtils.isEmpty(portraitUrl)
                        || portraitUrl.contains(Guid.empty.toString()))
                    avatarView.setImageResource(R.drawable.default_avatar);
                else
                    BOImageLoader.getInstance().DisplayImage(portraitUrl, avatarView);

                // String.valueOf shows a null name as the text "null" rather than throwing.
                nameView.setText(String.valueOf(data.name));
            }

            @Override
            public void onFailure() {
                // A failed lookup only logs, so the name and avatar keep their previous contents.
                Logger.error("UserAtedListViewAdapter", "Failed to get user from DirectoryRepository");
            }
        });

        // The listener captures this bind's userId, so a tap opens the detail dialog for the
        // current log's creator; each bind replaces the previous listener.
        avatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtilities.startExternalUserDetailDialog(mContext, userId);
            }
        });
    }

    /**
     * These four helpers are protected so subclasses can change the indicators outside
     * setMessageObject.
     */
    protected void showSendFailedTrigger() {
        sendFailedTrigger.setVisibility(VISIBLE);
    }

    protected void hideSendFailedTrigger() {
        sendFailedTrigger.setVisibility(GONE);
    }

    protected void showProgressBar() {
        mProgressBar.setVisibility(VISIBLE);
    }

    protected void dismissProgressBar() {
        mProgressBar.setVisibility(GONE);
    }

    /**
     * Passing null turns off failed-button callbacks.
     */
    public void setChatCellDelegate(ChatCellDelegate delegate) {
        this.delegate = delegate;
    }
}
