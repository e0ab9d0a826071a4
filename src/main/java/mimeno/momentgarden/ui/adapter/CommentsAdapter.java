/*
 * Lists comments and likes. Each row shows the author's avatar and name, a relative time, either
 * the comment text or a like icon, and a preview of the moment the comment belongs to. Every bind
 * starts two asynchronous lookups: the author through the directory repository, and the moment
 * through the HTTP engine. Because row views are recycled, each callback first checks a tag,
 * either the comment object on the name view or the moment id on the preview frame. It drops
 * results for a row that has since been rebound. Preview thumbnail URLs combine a root
 * image-service URL and a size suffix, both computed once in the constructor.
 */
package mimeno.momentgarden.ui.adapter;

import android.app.Activity;
import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.common.Constants;
import mimeno.momentgarden.invokeitems.moment.GetMoment;
import mimeno.momentgarden.module.Comment;
import mimeno.momentgarden.module.Moment;
import mimeno.momentgarden.ui.MomentApplication;
import mimeno.momentgarden.ui.R;

import collaboration.common.emoji.Emoji;
import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentExtension;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.time.TimeFormatCenter;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.io.File;
import java.util.ArrayList;

public class CommentsAdapter extends BaseAdapter
{
	/**
	 * Starts empty; setData swaps in the caller's list and addData appends into whichever list is
	 * current.
	 */
	private ArrayList<Comment> _comments;
	private LayoutInflater _inflater;
	private Activity _context;
	private String _type;
	private String _rootTalkTimeUrl;
	
	class Holder
	{
		BitmapMemoryImageView avatar;
		TextView nameText;
		TextView timeText;
		TextView commentText;
		View momentFrame;
		/**
		 * Filled in from the directory lookup in getView.
		 */
		Guid portraitId;
	}

	public CommentsAdapter(Activity context)
	{
		_context = context;
		_inflater = LayoutInflater.from(context);
		_comments = new ArrayList<Comment>();
		int imageSize = DensityUtils.dp2px(50);

		// Thumbnail file suffix for a 50 dp square. If dp2px(50) returns 150, the suffix is
		// "_3_150_150.jpg", appended to a moment's thumbnail id.
		_type = "_3_" + imageSize + "_" + imageSize + ".jpg";
		// Root for moment thumbnails: the default image service URL combined with "mg".
		_rootTalkTimeUrl = UrlUtility.combine(DirectoryConfiguration.getDefaultImageService(context), "mg");
	}
	
	public void setData(ArrayList<Comment> comments)
	{
		_comments = comments;
		notifyDataSetChanged();
	}
	
	public void addData(ArrayList<Comment> comments)
	{
		// Adds to the stored list in place, so a list handed to setData is modified by this call.
		_comments.addAll(comments);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		return _comments.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return _comments.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Holder holder;
		if (convertView == null)
		{
			holder = new Holder();
			convertView = _inflater.inflate(R.layout.comment_item, null);
			holder.avatar = (BitmapMemoryImageView) convertView
			        .findViewById(R.id.avatar);
			holder.nameText = (TextView) convertView.findViewById(R.id.name);
			holder.timeText = (TextView) convertView.findViewById(R.id.time);
			holder.commentText = (TextView) convertView
			        .findViewById(R.id.comment);
			holder.momentFrame = convertView.findViewById(R.id.momentFrame);
			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder) convertView.getTag();
		}
		
		final Comment comment = _comments.get(position);
		final BitmapMemoryImageView avatarView = holder.avatar;
		final TextView nameView = holder.nameText;
		// Resets the avatar and name before the asynchronous lookup, so a recycled row never shows
		// the previous author.
		BOImageLoader.getInstance().DisplayImage("drawable://"+R.drawable.default_avatar, holder.avatar);
		nameView.setText("");
		// The comment object marks which row this view currently belongs to.
		nameView.setTag(comment);
		final Holder holder1 = holder;
		CollaborationHeart.getDirectoryRepository()
		        .getUser(comment.ownerId, new DirectoryRepository.OnUserData()
				{
					@Override
					public void onSuccess(DirectoryUser user, boolean isCache)
					{
						// Reference comparison: if the view was rebound to another comment while
						// the lookup ran, this result is dropped.
						if (nameView.getTag() != comment)
						{
							return;
						}
						String url = CollaborationHeart.getDirectoryImageHub()
						.getImageUrl(user.portraitId, 7, Constants.portraitSizeS, Constants.portraitSizeS, "png");
						
						BOImageLoader.getInstance().DisplayImage(url, avatarView);
						nameView.setText(user.name);
	
						holder1.portraitId = user.portraitId;
					}
	
					// On failure the row keeps the default avatar and an empty name.
					@Override
					public void onFailure()
					{
	
					}
				});
		
		// createdDate is stored in UTC; it is converted to local time before being formatted in
		// the Social style.
		holder.timeText.setText(TimeFormatCenter.timeFormat(TimeFormatCenter.TimeFormatType.Social, DateTimeUtility.convertUtcToLocal(comment.createdDate)));
		
		// Compound drawables are set in both cases, so a recycled row loses or gains the like icon
		// as needed. Comments show emoji-rendered text; likes show only the icon.
		switch (comment.type)
		{
			case Comment:
				holder.commentText.setText(Emoji.getSpanned(comment.text));
				holder.commentText
				        .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				break;
			case Like:
				holder.commentText.setText("");
				holder.commentText
				        .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_comment_like, 0, 0, 0);
				break;
		}
		
		// The moment is requested again on every bind; the frame's tag keeps late responses from
		// landing in the wrong row.
		initMomentFrame(holder.momentFrame, comment.momentId);
		
		return convertView;
	}

	private void initMomentFrame(final View momentFrame, final Guid momentId)
	{
		showLoadingMoment(momentFrame);
		
		// The tag is set before the request so handleSuccess can check it with equals; Guid ids
		// are compared by value, not by reference.
		momentFrame.setTag(momentId);
		
		GetMoment getMoment = new GetMoment(momentId);
		MomentApplication.getMomentHttpEngine().invokeAsync(getMoment, 1, true, new HttpEngineCallback()
		{

			@Override
			public void handleSuccess(HttpInvokeItem item, boolean isCache)
			{
				if (momentId.equals(momentFrame.getTag()))
				{
					GetMoment.GetMomentResult result = ((GetMoment) item).getOutput();
					// Only a result code of 0 is drawn; any other code leaves the preview hidden.
					if (result.code == 0)
					{
						printMoment(momentFrame, result.moment);
					}
				}
			}

			@Override
			public void handleFailure(HttpInvokeItem item, boolean isCache)
			{
				// A failed cache read stays silent; only a failed network call shows the toast.
				if (!isCache)
				{
					Toast.makeText(_context, R.string.network_disable, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Hides every preview part until the moment arrives, so a recycled frame never shows old
	 * content.
	 */
	private void showLoadingMoment(View momentFrame)
	{
		TextView textView = (TextView)momentFrame.findViewById(R.id.momentText);
		textView.setVisibility(View.INVISIBLE);
		ImageView momentImage = (ImageView)momentFrame.findViewById(R.id.momentImage);
		momentImage.setVisibility(View.INVISIBLE);
		View audioIcon = momentFrame.findViewById(R.id.momentAudioIcon);
		audioIcon.setVisibility(View.INVISIBLE);
		ProgressBar progress = (ProgressBar)momentFrame.findViewById(R.id.progress);
		progress.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Later steps override earlier ones. Text is shown first. A thumbnail clears the text and
	 * shows the image; otherwise an audio moment clears the text and shows the audio icon.
	 * External content text then replaces the text and hides the image. An attachment finally
	 * hides both and shows only a file-type icon.
	 */
	private void printMoment(View momentFrame, final Moment momentEntity)
	{
		TextView textView = (TextView)momentFrame.findViewById(R.id.momentText);
		if (textView != null)
		{
			textView.setText(Emoji.getSpanned(momentEntity.text));
			textView.setVisibility(View.VISIBLE);
		}

		ImageView momentImage = (ImageView)momentFrame.findViewById(R.id.momentImage);
		ImageView attachmentImage = (ImageView) momentFrame.findViewById(R.id.attachmentImage);
		
		// Cleared first so a recycled frame does not briefly show a previous moment's image.
		momentImage.setImageDrawable(null);
		if (!Guid.isNullOrEmpty(momentEntity.thumbnailId))
		{
			textView.setText("");
			momentImage.setVisibility(View.VISIBLE);
			// The URL is the root combined with the thumbnail id plus the size suffix.
			BOImageLoader.getInstance().DisplayImage(UrlUtility.combine(_rootTalkTimeUrl, (momentEntity.thumbnailId + _type)), momentImage);
		}
		else 
		{
			View audioIcon = momentFrame.findViewById(R.id.momentAudioIcon);
			if (audioIcon != null)
			{
				if (Guid.isNullOrEmpty(momentEntity.audio))
				{
					audioIcon.setVisibility(View.GONE);
				}
				else
				{
					audioIcon.setVisibility(View.VISIBLE);
					textView.setText("");
				}
			}
			momentImage.setVisibility(View.INVISIBLE);
		}
		
		if (momentEntity.externalContent != null && !TextUtils.isEmpty(momentEntity.externalContent.text))
		{
			textView.setText(momentEntity.externalContent.text);
			momentImage.setVisibility(View.GONE);
		}
		
		// if the moment contains attachment;
		if (!TextUtils.isEmpty(momentEntity.attachmentsJson))
		{
			textView.setVisibility(View.GONE);
			momentImage.setVisibility(View.GONE);
			attachmentImage.setVisibility(View.VISIBLE);

			// Only the first attachment is shown.
			Attachment attachment = (Attachment) Attachment.deserialize(JsonUtility.parseJsonObject(momentEntity.attachmentsJson)).get(0);
			// Looks for the attachment under the Guid.empty directory; whether that file exists
			// picks which type icon variant appears.
			String filePath = AttachmentDirectory.getTaskForceAttachmentPath(Guid.empty, attachment.id.toString());
			File file = new File(filePath);
			attachmentImage.setImageResource(AttachmentExtension.getTypeIconResourceId(attachment.mimeType, file.exists()));
		}
		else
		{
			attachmentImage.setVisibility(View.GONE);
		}

		// Tapping the image opens a pager over the moment's image ids starting at index 0; nothing
		// happens when imageList is empty.
		momentImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!TextUtils.isEmpty(momentEntity.imageList))
				{
					ArrayList<Guid> imageList = Moment.convertImageListStringToList(momentEntity.imageList);
					Intent intent = CollaborationIntentCenter.createImagePagerIntent(_context, imageList, CollaborationHeart.getMomentGardenImageHub(), 0);
					
					_context.startActivity(intent);
				}
			}
		});

		// The progress bar is hidden once the preview has been drawn.
		ProgressBar progress = (ProgressBar)momentFrame.findViewById(R.id.progress);
		progress.setVisibility(View.GONE);
	}
}
