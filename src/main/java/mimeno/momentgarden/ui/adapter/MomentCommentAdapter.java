/*
 * Binds a moment's comments to list rows, one row per comment, and handles the taps on each row.
 * setData replaces the comment and like lists and addData appends to them; both refresh the list,
 * but getView reads only the comment list. Each row first shows a default avatar and blank names.
 * Asynchronous directory lookups then fill in the author's and any reply target's name and
 * portrait, and they check view tags so a recycled row is not overwritten. Tapping your own
 * comment confirms, deletes it on the server and then drops it locally; tapping anyone else's
 * opens the reply screen for a result.
 */
package mimeno.momentgarden.ui.adapter;

import android.app.Activity;
import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.common.Constants;
import mimeno.momentgarden.invokeitems.comment.DeleteComment;
import mimeno.momentgarden.module.Comment;
import mimeno.momentgarden.module.Moment;
import mimeno.momentgarden.ui.MomentApplication;
import mimeno.momentgarden.ui.MomentsActivity;
import mimeno.momentgarden.ui.NewMomentCommentActivity;
import mimeno.momentgarden.ui.R;

import collaboration.common.emoji.Emoji;
import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.time.TimeFormatCenter;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class MomentCommentAdapter extends BaseAdapter
{

    /**
     * Held as an Activity rather than a plain Context because the reply screen is started with
     * startActivityForResult.
     */
    private Activity _context;
    private List<Comment> _comments;
    private List<Comment> _likes;
    /**
     * The signed-in user's id, read once in the constructor; comparing it with each comment's
     * owner decides between delete and reply.
     */
    private Guid _myUserId;
    private LayoutInflater _inflater;

    /**
     * Keeps references to the moment's own lists rather than copies, so a removal made here after
     * a delete also changes moment.comments.
     */
    public void setData(Moment moment)
    {
        _comments = moment.comments;
        _likes = moment.likes;
        this.notifyDataSetChanged();
    }

    /**
     * Appends the next batch to the current lists; after setData these are the first moment's
     * lists, so that moment's lists grow as well.
     */
    public void addData(Moment moment)
    {
        _comments.addAll(moment.comments);
        _likes.addAll(moment.likes);
        this.notifyDataSetChanged();
    }

    public MomentCommentAdapter(Activity context)
    {
        _context = context;
        _inflater = LayoutInflater.from(context);
        _comments = new ArrayList<Comment>();
        _myUserId = DirectoryConfiguration.getUserId(_context);
    }

    @Override
    public int getCount()
    {
        return _comments.size();
    }

    @Override
    public Object getItem(int i)
    {
        return _comments.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // The position serves as the id, so ids shift when a comment is deleted.
        return i;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup viewGroup)
    {
        ViewHolder viewHolder;
        // Only a new row is inflated and has its subviews looked up; a recycled row gets its
        // holder back from the view tag.
        if (view == null)
        {
            viewHolder = new ViewHolder();
            view = _inflater.inflate(R.layout.moment_comment_item, null);
            viewHolder.background = view.findViewById(R.id.background);
            viewHolder.divider = view.findViewById(R.id.divider);
            viewHolder.avatar = (BitmapMemoryImageView) view.findViewById(R.id.avatar);
            viewHolder.timeText = (TextView) view.findViewById(R.id.time);
            viewHolder.commentText = (TextView) view.findViewById(R.id.comment);
            viewHolder.nameTextView = (TextView) view.findViewById(R.id.comment_user_name);
            viewHolder.replyViewContainer = view.findViewById(R.id.reply_label);
            viewHolder.replyUserTv = (TextView) view.findViewById(R.id.reply_user_name);

            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) view.getTag();
        }

        final ViewHolder valueViewHolder = viewHolder;

        final Comment commentEntity = (Comment) _comments.get(position);
        // Keeps the row's name view on the comment so the text click handler can read the
        // displayed name when it opens the reply screen.
        commentEntity.nameTextView = valueViewHolder.nameTextView;
        // The position tag is how the text click handler finds its comment; it is set again on
        // every bind because rows are recycled.
        viewHolder.commentText.setTag(position);

        // Resetting to the default keeps a recycled row from showing the previous author's
        // portrait while the lookup runs; the owner id tag is what the lookup callback checks.
        viewHolder.avatar.setImageResource(R.drawable.default_avatar);
        viewHolder.avatar.setTag(commentEntity.ownerId);

        viewHolder.avatar.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(_context, MomentsActivity.class);
                intent.putExtra("userId", commentEntity.ownerId);
                // Passes whatever the name view shows at tap time, which is empty if the lookup
                // has not returned yet.
                intent.putExtra("name", valueViewHolder.nameTextView.getText().toString());

                _context.startActivity(intent);

            }

        });

        // Clears the previous name; LinkMovementMethod makes the anchor produced by the lookup
        // respond to taps.
        viewHolder.nameTextView.setText("");
        viewHolder.nameTextView.setMovementMethod(LinkMovementMethod.getInstance());

        CollaborationHeart.getDirectoryRepository().getUser(commentEntity.ownerId, new DirectoryRepository.OnUserData()
        {
            @Override
            public void onSuccess(DirectoryUser result, boolean fromNetwork)
            {
                // If the row was rebound to another comment before this callback, the tags differ
                // and neither the name nor the portrait is applied.
                Guid targetUserId = (Guid) valueViewHolder.avatar.getTag();
                if (!targetUserId.equals(commentEntity.ownerId))
                {
                    return;
                }
                // The id and name are both HTML-escaped before they go into the anchor, and a null
                // name becomes empty text, so the markup stays well formed.
                String nameFormat = "<a href=\"collaboration.infrastructure.ui.UserDetailActivity://{0}\" style=\"text-decoration:none;\">{1}</a>";
                String source = MessageFormat.format(nameFormat, TextUtils.htmlEncode(result.id.toString()),
                        TextUtils.htmlEncode(result.name == null ? "" : result.name));
                valueViewHolder.nameTextView.setText(Html.fromHtml(source));

                stripUnderlines(valueViewHolder.nameTextView);

                // With an empty portrait id the default avatar set before the lookup stays in
                // place.
                if (!result.portraitId.isEmpty())
                {
                    String url = CollaborationHeart.getDirectoryImageHub().getImageUrl(result.portraitId,
                            7, Constants.portraitSizeS, Constants.portraitSizeS,
                            "png");
                    BOImageLoader.getInstance().DisplayImage(url, valueViewHolder.avatar);

                    valueViewHolder.portraitId = result.portraitId;
                }
            }

            @Override
            public void onFailure()
            {
                // On failure the name stays blank and the default avatar remains.
                Logger.error("MomentAdapter", "Failed to get user from DirectoryRepository");
            }
        });

        // for reply name
        if (!Guid.isNullOrEmpty(commentEntity.replyToUserId))
        {
            // The reply label shows only when the comment answers a user; the else branch hides it
            // so a recycled row does not keep an old label.
            viewHolder.replyViewContainer.setVisibility(View.VISIBLE);
            // Cleared and retagged before the lookup, the same way the author name is handled.
            viewHolder.replyUserTv.setText("");
            viewHolder.replyUserTv.setTag(commentEntity.replyToUserId);
            viewHolder.replyUserTv.setMovementMethod(LinkMovementMethod.getInstance());
            CollaborationHeart.getDirectoryRepository().getUser(commentEntity.replyToUserId, new DirectoryRepository.OnUserData()
            {
                @Override
                public void onSuccess(DirectoryUser result, boolean fromNetwork)
                {
                    // The reply-to id tag tells whether this row still shows the same reply.
                    if (!commentEntity.replyToUserId.equals(valueViewHolder.replyUserTv.getTag()))
                    {
                        return;
                    }
                    String nameFormat = "<a href=\"collaboration.infrastructure.ui.UserDetailActivity://{0}\">{1}</a>";
                    String source = MessageFormat.format(nameFormat, TextUtils.htmlEncode(result.id.toString()),
                            TextUtils.htmlEncode(result.name == null ? "" : result.name));
                    valueViewHolder.replyUserTv.setText(Html.fromHtml(source));

                    stripUnderlines(valueViewHolder.replyUserTv);
                }

                // A failed lookup leaves the reply name blank.
                @Override
                public void onFailure()
                {
                }
            });
        }
        else
        {
            viewHolder.replyViewContainer.setVisibility(View.GONE);
        }

        // Stored dates are UTC and are converted to local time before the social-style formatting.
        viewHolder.timeText.setText(TimeFormatCenter.timeFormat(TimeFormatCenter.TimeFormatType.Social,
                DateTimeUtility.convertUtcToLocal(commentEntity.createdDate)));
        viewHolder.commentText.setText(Emoji.getSpanned(commentEntity.text));

        // Picks the background by position. With three comments, positions 0, 1 and 2 get first,
        // mid and last. With a single comment, position 0 matches the first test, so it gets the
        // first background.
        if (position == 0)
            viewHolder.background.setBackgroundResource(R.drawable.comment_first_bg);
        else if (position + 1 == _comments.size())
            viewHolder.background.setBackgroundResource(R.drawable.comment_last_bg);
        else
            viewHolder.background.setBackgroundResource(R.drawable.comment_mid_bg);

        // Only the last row hides its divider; with a single comment, 0 + 1 equals size 1, so that
        // row has none.
        if (position + 1 == _comments.size())
            viewHolder.divider.setVisibility(View.GONE);
        else
            viewHolder.divider.setVisibility(View.VISIBLE);

        viewHolder.commentText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reads the position tag at tap time, so the index follows whatever comment the
                // row was last bound to.
                final int number = (Integer) v.getTag();
                final Comment tag = (Comment) _comments.get(number);
                // Your own comment gets a delete confirmation; anyone else's opens a reply.
                if (tag.ownerId.equals(_myUserId))
                {
                    DialogUtility.showPositiveNegativeAlertDialog(_context,
                            R.string.confirm_to_delete_comment, R.string.dialog_delete, R.string.cancel,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    DeleteComment deleteComment = new DeleteComment(tag.id);
                                    MomentApplication.getMomentHttpEngine().invokeAsync(deleteComment,
                                        3, true, new HttpEngineCallback()
                                        {
                                            @Override
                                            public void handleSuccess(HttpInvokeItem request, boolean isCache)
                                            {
                                                // Removes by the index captured at tap time, then
                                                // refreshes so every row's background and divider
                                                // are recomputed.
                                                _comments.remove(number);
                                                notifyDataSetChanged();
                                            }

                                            @Override
                                            public void handleFailure(HttpInvokeItem request, boolean isCache)
                                            {
                                                // A toast appears only when the failure is not from
                                                // the cache.
                                                if (!isCache)
                                                {
                                                    Toast.makeText(_context, R.string.network_disable,
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                }
                            });
                }
                else
                {
                    // Opens the reply screen with the moment id, the author's displayed name and
                    // id as the reply target, and this comment's index; request code 200
                    // identifies the result in the activity.
                    Intent intent = new Intent(_context, NewMomentCommentActivity.class);
                    intent.putExtra("momentId", tag.momentId);

                    String name = "";
                    if (tag.nameTextView != null)
                    {
                        name = tag.nameTextView.getText().toString();
                    }

                    intent.putExtra("name", name);
                    intent.putExtra("replyId", tag.ownerId);
                    intent.putExtra("selection", number);

                    _context.startActivityForResult(intent, 200);
                }
            }
        });

        return view;
    }

    /**
     * Swaps each URLSpan for one that draws without an underline over the same start and end. The
     * text is cast to Spannable, so it must already carry spans; callers pass text just set from
     * Html.fromHtml. Setting the text again makes the view redraw with the new spans.
     */
    private void stripUnderlines(TextView textView)
    {
        Spannable s = (Spannable) textView.getText();
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans)
        {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }

    /**
     * Keeps URLSpan's link behaviour and turns the underline off after the base class has styled
     * the paint.
     */
    private class URLSpanNoUnderline extends URLSpan
    {
        public URLSpanNoUnderline(String url)
        {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds)
        {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Subviews of one row, cached in the row's tag so a recycled row skips findViewById;
     * portraitId records the portrait last loaded into the avatar.
     */
    class ViewHolder
    {
        View background;
        View divider;
        BitmapMemoryImageView avatar;
        TextView timeText;
        TextView commentText;
        TextView replyUserTv;
        Guid portraitId;

        TextView nameTextView;

        View replyViewContainer;
    }

}
