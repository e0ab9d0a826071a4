/*
 * Backs a list of news comments, one row per Comment, and recycles rows through a ViewHolder
 * stored in each row's tag. getView fills in the time and text, then shows either the quoted
 * reply-to comment or the reply count. It resolves author names and avatars asynchronously through
 * the directory repository, and each name view's tag is used to drop results for rows that have
 * since been rebound. Clicking a row opens a comment detail activity for a result, and long
 * clicking the row or the quoted block offers to copy its text. The held context inflates rows,
 * supplies strings, starts activities and shows dialogs, and it must be an Activity for the click
 * path.
 */
package mimeno.newsboard.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.common.DateTimeUtility;
import android.common.Guid;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.common.Constants;
import mimeno.newsboard.models.Comment;
import mimeno.newsboard.ui.NewsCommentDetailActivity;
import mimeno.newsboard.ui.R;

import collaboration.common.emoji.EmojiTextView;
import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.time.TimeFormatCenter;
import collaboration.infrastructure.ui.UserDetailDialog;
import collaboration.infrastructure.ui.images.BOImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewsCommentsAdapter extends BaseAdapter {
	/**
	 * getData returns this same instance rather than a copy, so callers who edit it change the
	 * adapter's rows directly.
	 */
	private ArrayList<Comment> mData = new ArrayList<Comment>();
	private Context mContext;

	public NewsCommentsAdapter(Context context) {
		this.mContext = context;
	}

	/**
	 * Replaces all rows by copying the given items into the owned list. Null or empty input leaves
	 * the list empty, and the view is notified in every case.
	 */
	public void setData(ArrayList<Comment> data) {
		this.mData.clear();
		if (data != null && !data.isEmpty()) {
			this.mData.addAll(data);
		}
		this.notifyDataSetChanged();
	}

	public ArrayList<Comment> getData() {
		return mData;
	}

	/**
	 * Inserts at index 0, ahead of existing rows, unlike addDataAll, which appends at the end. A
	 * null comment is skipped, but the list is still refreshed.
	 */
	public void addData(Comment data) {
		if (data != null)
			this.mData.add(0, data);
		this.notifyDataSetChanged();
	}

	/**
	 * Appends after the existing rows. Null or empty input only triggers a refresh.
	 */
	public void addDataAll(List<Comment> comment) {
		if (comment != null && !comment.isEmpty()) {
			this.mData.addAll(comment);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.mData.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids shift when addData inserts at the top.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		View rootView = convertView;
		// A fresh row is inflated and its views are looked up once. Recycled rows reuse the holder
		// from the tag.
		if (rootView == null) {
			rootView = View.inflate(mContext, R.layout.layout_news_comments_item, null);
			viewHolder = new ViewHolder(rootView);
			rootView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) rootView.getTag();
		}

        Comment mainComment = mData.get(position);
        Comment parentComment = mainComment.getReplyToComment();

        Date createTime = mainComment.getCreatedDate();

        // The creation date is converted from UTC to local time before it is formatted in the
        // social style.
        viewHolder.timeView.setText(TimeFormatCenter.timeFormat(TimeFormatCenter.TimeFormatType.Social, DateTimeUtility.convertUtcToLocal(createTime)));
        // The user lookup is asynchronous; a result arriving after the row was rebound to another
        // comment is ignored.
        loadUserInfo(viewHolder, mainComment, false);
        viewHolder.commentsView.setText(mainComment.getText());

        // A reply shows the quoted parent with its author and no reply count. A top-level comment
        // hides the quote and shows its child count instead.
        if(parentComment != null){
            // display parent comments
            viewHolder.parentContainer.setVisibility(View.VISIBLE);
            viewHolder.parentContentTv.setText(parentComment.getText());
            // The parent's author goes only into parentNameTv, so this lookup never touches the
            // avatar or the main name.
            loadUserInfo(viewHolder, parentComment, true);
            // Cleared because a recycled row may still hold the count from a top-level comment.
            viewHolder.childCountView.setText("");

            viewHolder.parentContainer.setOnLongClickListener(new CopyContent(parentComment.getText()));
        }else{
            // hide parent comments
            viewHolder.parentContainer.setVisibility(View.GONE);
            long count = mainComment.getChildCount();
            // The count is passed to the format string as a long; for example, a comment with 3
            // replies formats child_comment_count with 3.
            viewHolder.childCountView.setText(mContext.getString(R.string.child_comment_count, count));

        }

        // Listeners are replaced on every bind, so a recycled row acts on its current comment
        // rather than the one it showed before.
        rootView.setOnLongClickListener(new CopyContent(mainComment.getText()));
        rootView.setOnClickListener(new OnCommentsClicked(mainComment));

		return rootView;
	}

	/**
	 * Fills the author name and avatar for the main comment, or only the "reply to" name for a
	 * parent comment. The views are cleared first, so an empty owner id or a failed lookup leaves
	 * them blank with the default avatar.
	 */
	private void loadUserInfo(final ViewHolder viewHolder, final Comment comment, final boolean isDisplayNameOnly){
		final Guid userId = comment.getOwnerId();
		final TextView targetView = isDisplayNameOnly ? viewHolder.parentNameTv : viewHolder.nameView;
		// The tag holds this exact Comment object, and onSuccess compares it by identity rather
		// than by equals.
		targetView.setTag(comment);
		targetView.setText("");
		if(!isDisplayNameOnly){
			viewHolder.avatarView.setImageResource(R.drawable.default_avatar);
			// The old avatar click is removed so a row with no owner id cannot open the previous
			// user's details.
			viewHolder.avatarView.setOnClickListener(null);
		}
		if (!Guid.isNullOrEmpty(userId)) {
			DirectoryRepository dir = CollaborationHeart
					.getDirectoryRepository();
			dir.getUser(userId, new DirectoryRepository.OnUserData() {

				@Override
				public void onSuccess(DirectoryUser data, boolean getDataFromHttp) {
					if (targetView.getTag() != comment) {
						return;
					}
					if(isDisplayNameOnly){
                        // The reply-to string is formatted with the user's name and an empty
                        // second argument.
                        viewHolder.parentNameTv.setText(mContext.getString(R.string.news_reply_to_comment_text, data.name, ""));
					}else{
                        String portraitUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(
                                data.portraitId, 7, Constants.portraitSizeS, Constants.portraitSizeS, "png");
                        // Falls back to the default avatar when no URL is produced or when the URL
                        // contains the empty Guid.
                        if (!TextUtils.isEmpty(portraitUrl) && !portraitUrl.contains(Guid.empty.toString())) {
                            BOImageLoader.getInstance().DisplayImage(portraitUrl, viewHolder.avatarView);
                        } else {
                            viewHolder.avatarView.setImageResource(R.drawable.default_avatar);
                        }
                        viewHolder.nameView.setText("" + data.name);
					}
				}

				@Override
				public void onFailure() {

				}
			});
			// The avatar click is wired at once, before the lookup returns. It opens the user
			// detail screen with the owner id under the "UserId" extra.
			if(!isDisplayNameOnly){
                viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext,UserDetailDialog.class);
                        intent.putExtra("UserId",userId);
                        mContext.startActivity(intent);
                    }
                });
            }
		}
	}

	/**
	 * Caches a row's child views, which are found once per inflated row.
	 */
	private static class ViewHolder {
		ImageView avatarView;
		TextView nameView;
		TextView timeView;
		EmojiTextView commentsView;
        View parentContainer;
        TextView parentNameTv;
        EmojiTextView parentContentTv;
		TextView childCountView;

		private ViewHolder(View rootView) {
			avatarView = (ImageView) rootView.findViewById(R.id.avatar_view);
			nameView = (TextView) rootView.findViewById(R.id.user_name_tv);
			timeView = (TextView) rootView.findViewById(R.id.time_tv);
			commentsView = (EmojiTextView) rootView.findViewById(R.id.main_comment_tv);
            parentContainer = (View) rootView.findViewById(R.id.parent_comments_container);
            parentNameTv = (TextView) rootView.findViewById(R.id.parent_comment_name_tv);
            parentContentTv = (EmojiTextView) rootView.findViewById(R.id.parent_comment_content_tv);
            childCountView = (TextView)rootView.findViewById(R.id.child_count_view);
		}
	}
	
	private class OnCommentsClicked implements View.OnClickListener{
		private Comment comment;
		
		private OnCommentsClicked(Comment comment){
			this.comment = comment;
		}

		@Override
		public void onClick(View v) {
            // For a reply, the detail screen opens for the reply-to comment instead. The reply's
            // news id and creation date are written onto that parent object before it is sent.
            Comment replyToComment = comment.getReplyToComment();
            Date createDate = comment.getCreatedDate();
            Guid newsId = comment.getNewsId();
            if(replyToComment != null){
                comment = replyToComment;
                comment.setNewsId(newsId);
                comment.setCreatedDate(createDate);
            }

            // Started for a result with request code 9041. The cast on the next line requires
            // mContext to be an Activity, and a ClassCastException is thrown otherwise.
            Intent intent = new Intent(mContext,NewsCommentDetailActivity.class);
            intent.putExtra("Comment",comment);
            ((Activity)mContext).startActivityForResult(intent, 9041);
		}
	}

    // On long click, offers a menu to copy the given text.
	private class CopyContent implements View.OnLongClickListener{

        private String text;
		private CopyContent(String text){
            this.text = text;
        }

        @Override
        public boolean onLongClick(View v) {

            // The menu has a single "copy" entry, so index 0 is the only case handled.
            final ArrayList<String> textList = new ArrayList<String>();
            textList.add(mContext.getResources().getString(R.string.dialog_menu_copy_text));
            String[] texts = new String[textList.size()];

            texts = textList.toArray(texts);

            final Dialog dlg = new Dialog(mContext);
            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = li.inflate(R.layout.list_dialog, null, false);
            ListView menus = (ListView) view.findViewById(R.id.list_menu);
            menus.setTag(texts);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, texts);
            menus.setAdapter(adapter);
            menus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(
                        AdapterView<?> parent, View view, int menuIndex, long id) {
                    switch (menuIndex) {
                        case 0:

                            // Empty text copies nothing and shows no toast, but the dialog is
                            // still dismissed below.
                            if(!TextUtils.isEmpty(text)){
                                // Before Honeycomb only the text-based
                                // android.text.ClipboardManager is available. Later versions put a
                                // ClipData on android.content.ClipboardManager.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setText(text);
                                } else {
                                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                    android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", text);
                                    clipboard.setPrimaryClip(clip);
                                }
                                Toast.makeText(mContext,R.string.copy_text_succeed, Toast.LENGTH_SHORT).show();
                            }

                            break;
                    }

                    dlg.dismiss();
                }
            });
            dlg.setContentView(view);
            dlg.setTitle(R.string.action_dialog_title);
            dlg.show();

            // Returning true consumes the long click, so the row's click listener does not also
            // fire.
            return true;
        }
    }
	

}
