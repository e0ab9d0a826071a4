/*
 * Feeds a list view with a timeline of Moment entries, optionally headed by a sentinel row that
 * opens the new-moment screen. setData replaces the list, addData extends it and deleteMoment
 * prunes it, and each one triggers a redraw. getView reuses row views through a ViewHolder tag and
 * groups rows under a day header by comparing each entry's formatted date with the previous one.
 * It then fills in text, a link preview, a thumbnail or audio icon, and a summary of the first
 * attachment, requesting images under a fixed size suffix built in the constructor.
 */
package mimeno.momentgarden.ui.adapter;

import android.app.Activity;
import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.json.JsonUtility;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.momentgarden.module.Moment;
import mimeno.momentgarden.ui.MomentFragment;
import mimeno.momentgarden.ui.NewMomentActivity;
import mimeno.momentgarden.ui.R;

import collaboration.common.emoji.Emoji;
import collaboration.infrastructure.attachment.download.DownloadStatus;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentExtension;
import collaboration.infrastructure.time.MonthWeekNumTrans;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.internal.Utils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class HistoryAdapter extends BaseAdapter {

	/**
	 * Sentinel text that marks the inserted new-moment row; getView treats a row as the sentinel
	 * only when it is at position 0 and its text equals this value.
	 */
	private final String default_item = "default_item";
	
	/**
	 * setData stores the caller's list object itself, so addData and deleteMoment later change
	 * that same list.
	 */
	ArrayList<Moment> _data;

	LayoutInflater inflater;
	Context _context;
	String rootUrl;
	String type;

	public HistoryAdapter(Context context) {
		_data = new ArrayList<Moment>();
		inflater = LayoutInflater.from(context);
		
		// Suffix appended to an image id to request a square image of 50 dp; where 50 dp is 100 px
		// this gives "_3_100_100.jpg".
		int width = DensityUtils.dp2px(50);
		type = "_3_" + width + "_" + width + ".jpg";
		
		// Thumbnail and link-preview URLs are this base plus the image id plus the size suffix.
		rootUrl = UrlUtility.combine(DirectoryConfiguration.getDefaultImageService(context), "mg");
		_context = context;
	}

	/**
	 * With isHasDefault the sentinel row is inserted at index 0 of the given list before the view
	 * is notified.
	 */
	public void setData(ArrayList<Moment> data, boolean isHasDefault) {
		_data = data;
		if (isHasDefault) {
			addDefaultItem(_data);
		}
		notifyDataSetChanged();
	}

	/**
	 * The sentinel is dated now and stored as UTC, which convertTime converts back to local time,
	 * so its header reads as today. A null argument gets a fresh list first; otherwise the
	 * sentinel goes into the list already held in _data.
	 */
	private void addDefaultItem(ArrayList<Moment> data) {
		if (data == null) {
			_data = new ArrayList<Moment>();
		}
		Moment def = new Moment();
		def.createdDate = DateTimeUtility.convertLocalToUtc(new Date());
		def.text = default_item;
		_data.add(0, def);
	}

	/**
	 * Appends after the existing rows, including any sentinel; passing null makes addAll throw.
	 */
	public void addData(ArrayList<Moment> momentListData) {
		_data.addAll(momentListData);
		notifyDataSetChanged();
	}

	/**
	 * Removes only the first entry whose id equals momentId, skipping entries with no id such as
	 * the sentinel. The break right after removal stops the for-each loop from continuing over the
	 * list it has just changed, which would throw ConcurrentModificationException.
	 */
	public void deleteMoment(Guid momentId) {
		for (Moment moment : _data){
			if (moment.id != null && moment.id.equals(momentId)) {
				_data.remove(moment);
				notifyDataSetChanged();
				break;
			}
		}
		
	}

	@Override
	public int getCount() {
		return _data.size();
	}

	@Override
	public Moment getItem(int position) {
		return _data.get(position);
	}

	/**
	 * The id is just the position, so ids shift whenever rows are inserted or removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;

		// A new row finds its child views once and keeps them in the tag. Because recycled rows
		// reuse that holder, every branch below must set each view's visibility and content, or
		// values from the previous row remain.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.moment_history_item, null);

			viewHolder.date = (TextView) convertView.findViewById(R.id.date);
			viewHolder.month = (TextView) convertView.findViewById(R.id.month);
			viewHolder.text = (TextView) convertView
					.findViewById(R.id.moment_text);
			viewHolder.newMoment = (BitmapMemoryImageView) convertView
					.findViewById(R.id.new_moment_btn);
			viewHolder.historyContentView = convertView
					.findViewById(R.id.moment_history_content);
			viewHolder.thumbnails = (BitmapMemoryImageView) convertView
					.findViewById(R.id.thumbnails);
			viewHolder.hasAudio = (TextView) convertView
					.findViewById(R.id.has_audio);
			viewHolder.placeHolder = convertView.findViewById(R.id.placeholder);
			viewHolder.externalGroup = convertView.findViewById(R.id.external_group);
			viewHolder.externalPreview = (BitmapMemoryImageView)convertView.findViewById(R.id.web_preview);
			viewHolder.externalText = (TextView) convertView.findViewById(R.id.web_text);
			viewHolder.thumbnails.setVisibility(View.GONE);
			viewHolder.hasAudio.setVisibility(View.GONE);
			viewHolder.placeHolder.setVisibility(View.GONE);
			viewHolder.externalGroup.setVisibility(View.GONE);
			
			viewHolder.momentItem = convertView.findViewById(R.id.moment_item_content_bg);
			viewHolder.attachmentDetail = convertView.findViewById(R.id.attachment_detail);
			viewHolder.attachmentTypeImage = (ImageView) convertView.findViewById(R.id.attachment_type_icon);
			viewHolder.fileName = (TextView) convertView.findViewById(R.id.file_name);
			viewHolder.fileSize = (TextView) convertView.findViewById(R.id.file_size);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Moment momentEntity = _data.get(position);

		// set date,month,default item
		String[] dateString = convertTime(momentEntity.createdDate);
		// The header is hidden when the previous row has the same day and month strings; INVISIBLE
		// keeps its space. Only these strings are compared, so all "today" rows share one header,
		// as do adjacent rows with the same day and month in different years.
		if (position > 0
				&& dateString[0].equals(convertTime(
						_data.get(position - 1).createdDate)[0])
				&& dateString[1].equals(convertTime(
						_data.get(position - 1).createdDate)[1])) {
			viewHolder.date.setVisibility(View.INVISIBLE);
			viewHolder.month.setVisibility(View.INVISIBLE);
			viewHolder.placeHolder.setVisibility(View.GONE);
		} else {
			viewHolder.date.setVisibility(View.VISIBLE);
			viewHolder.month.setVisibility(View.VISIBLE);
			viewHolder.placeHolder.setVisibility(View.VISIBLE);
		}
		viewHolder.date.setText(dateString[0]);
		viewHolder.month.setText(dateString[1]);

		// The click casts _context to Activity, so the adapter must be built with an Activity. The
		// result returns under MomentFragment.NEW_MOMENT_REQUEST_CODE, and isFastDoubleClick
		// suppresses rapid repeat taps.
		if (position == 0
				&& !TextUtils.isEmpty(momentEntity.text)
				&& momentEntity.text.equals(default_item)) {
			viewHolder.newMoment.setVisibility(View.VISIBLE);
			viewHolder.newMoment
					.setBackgroundResource(R.drawable.new_moment_btn_selector);
			viewHolder.newMoment.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!Utils.isFastDoubleClick()) {
						((Activity) _context).startActivityForResult(
								new Intent(_context, NewMomentActivity.class),
								MomentFragment.NEW_MOMENT_REQUEST_CODE);
					}
				}
			});

			viewHolder.historyContentView.setVisibility(View.GONE);
			viewHolder.thumbnails.setVisibility(View.GONE);
		} else {
			viewHolder.newMoment.setVisibility(View.GONE);
			viewHolder.historyContentView.setVisibility(View.VISIBLE);

			// Emoji markup is converted to spans, and the text view is hidden when the result is
			// empty.
			if (!TextUtils.isEmpty(Emoji.getSpanned(momentEntity.text))) {
				viewHolder.text.setText(Emoji.getSpanned(momentEntity.text));
				viewHolder.text.setVisibility(View.VISIBLE);
			} else {
				viewHolder.text.setVisibility(View.GONE);
			}
			
			// A link preview hides the thumbnail and voice label here, but the thumbnail block
			// below runs afterwards and shows the thumbnail again when thumbnailId is set.
			if (momentEntity.externalContent != null) {
				if (Guid.isNullOrEmpty(momentEntity.externalContent.imageId)) {
					viewHolder.externalPreview.setVisibility(View.GONE);
					// The holder records the image id the row was last bound to, with Guid.empty
					// meaning no preview.
					viewHolder.externalImageId = Guid.empty;
				} else {
					viewHolder.externalPreview.setVisibility(View.VISIBLE);
					String url = UrlUtility.combine(rootUrl, momentEntity.externalContent.imageId + type);
					viewHolder.externalPreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					BOImageLoader.getInstance().DisplayImage(url, viewHolder.externalPreview);
					viewHolder.externalImageId = momentEntity.externalContent.imageId;
				}
				
				String text = momentEntity.externalContent.text;
				viewHolder.externalText.setText(TextUtils.isEmpty(text) ? _context.getString(R.string.unknown_web) : text);
				viewHolder.externalGroup.setVisibility(View.VISIBLE);
				viewHolder.thumbnails.setVisibility(View.GONE);
				viewHolder.hasAudio.setVisibility(View.GONE);
			} else {
				viewHolder.externalGroup.setVisibility(View.GONE);
			}
			
			// A thumbnail image takes priority; if there is no thumbnail but there is an audio id,
			// the same view shows a static play icon.
			if (!Guid.isNullOrEmpty(momentEntity.thumbnailId)) {
				viewHolder.thumbnails.setVisibility(View.VISIBLE);
				viewHolder.thumbnails.setScaleType(ImageView.ScaleType.CENTER_CROP);
				String url = UrlUtility.combine(rootUrl, momentEntity.thumbnailId + type);
				BOImageLoader.getInstance().DisplayImage(url,
						viewHolder.thumbnails);
				viewHolder.thumbnailId = momentEntity.thumbnailId;
			} else if (!Guid.isNullOrEmpty(momentEntity.audio)) {
				viewHolder.thumbnails.setVisibility(View.VISIBLE);
				viewHolder.thumbnails
						.setImageResource(R.drawable.play_record_image);
			} else {
				viewHolder.thumbnails.setVisibility(View.GONE);
			}

			final ArrayList<Guid> imageList = Moment
					.convertImageListStringToList(momentEntity.imageList);
			// The voice label appears only when there is an audio id and the image list parses to
			// at least one id.
			if (!Guid.isNullOrEmpty(momentEntity.audio)
					&& momentEntity.imageList != null && imageList.size() > 0) {
				viewHolder.hasAudio.setText(_context.getString(R.string.voice));
				viewHolder.hasAudio.setVisibility(View.VISIBLE);
			} else {
				viewHolder.hasAudio.setVisibility(View.GONE);
			}

			// The text gets the tinted background only when there is no thumbnail or play icon and
			// no link preview; otherwise it is transparent.
			if (viewHolder.thumbnails.getVisibility() == View.GONE) {
				if (momentEntity.externalContent == null) {
					viewHolder.text.setBackgroundColor(_context.getResources()
							.getColor(R.color.extenral_content_bg));
				} else {
					viewHolder.text.setBackgroundColor(_context.getResources()
							.getColor(R.color.transparent));
				}
			} else {
				viewHolder.text.setBackgroundColor(_context.getResources()
						.getColor(R.color.transparent));
			}
			
			// The icon is reset to the default first, so a recycled row never keeps the previous
			// attachment's icon.
			viewHolder.attachmentTypeImage.setImageBitmap(ImageUtils.readBitMap(_context,R.drawable.default_image));
			if (!TextUtils.isEmpty(momentEntity.attachmentsJson)) {
				ArrayList<Attachment> attachments = Attachment
						.deserialize(JsonUtility
								.parseJsonObject(momentEntity.attachmentsJson));
				
				if (attachments != null && attachments.size() > 0) {
					// 在文字和附件同时存在的情况下,该代码块控制开始,
					// 如果需要设置文字和附件同时存在的情况,将该行代码删除
					viewHolder.text.setVisibility(View.GONE);

					viewHolder.momentItem.setVisibility(View.VISIBLE);

					// Only the first attachment is summarised. Its local copy is looked up with
					// Guid.empty as the owning id; if the file exists the status is DOWNLOADED,
					// otherwise NOTDOWNLOAD, and the same check picks the type icon.
					Attachment attachment = attachments.get(0);

					String fileDownloadPath = AttachmentDirectory
							.getTaskForceAttachmentPath(Guid.empty, attachment.id.toString());
					File file = new File(fileDownloadPath);
					boolean existFile = file.exists();
					
					if (existFile) {
						attachment.status = DownloadStatus.DOWNLOADED;
					}else if (!existFile) {
						attachment.status = DownloadStatus.NOTDOWNLOAD;
					}else {
						attachment.status = DownloadStatus.DOWNLOADING;
					}
					
					viewHolder.fileName.setVisibility(View.VISIBLE);
					viewHolder.fileSize.setVisibility(View.VISIBLE);
					viewHolder.fileName.setText(attachment.name);
					viewHolder.fileSize.setText(computeFileSize(attachment.size));
					
					viewHolder.attachmentTypeImage.setVisibility(View.VISIBLE);
					viewHolder.attachmentDetail.setVisibility(View.VISIBLE);
					viewHolder.attachmentTypeImage.setImageResource(AttachmentExtension.getTypeIconResourceId(attachment.mimeType, file.exists()));

				} else {
					if (viewHolder.text.getVisibility() == View.GONE) {
						viewHolder.text.setVisibility(View.GONE);
					} else if (viewHolder.text.getVisibility() == View.VISIBLE) {
						viewHolder.text.setVisibility(View.VISIBLE);
					}
					// With an empty attachment list the whole attachment block is hidden, and the
					// text keeps the visibility set above.
					viewHolder.momentItem.setVisibility(View.GONE);
					
					viewHolder.attachmentDetail.setVisibility(View.GONE);
					viewHolder.attachmentTypeImage.setVisibility(View.GONE);
					viewHolder.fileName.setVisibility(View.GONE);
					viewHolder.fileSize.setVisibility(View.GONE);
				}
				
			} else {
				if (viewHolder.text.getVisibility() == View.GONE) {
					viewHolder.text.setVisibility(View.GONE);
				} else if (viewHolder.text.getVisibility() == View.VISIBLE) {
					viewHolder.text.setVisibility(View.VISIBLE);
				}
				viewHolder.momentItem.setVisibility(View.GONE);
				viewHolder.attachmentDetail.setVisibility(View.GONE);
				viewHolder.attachmentTypeImage.setVisibility(View.GONE);
				viewHolder.fileName.setVisibility(View.GONE);
				viewHolder.fileSize.setVisibility(View.GONE);
			}
		}
		return convertView;
	}
	
	/**
	 * Formats a byte count with at most two decimals, switching to KB strictly above 1024 bytes
	 * and to MB strictly above 1024 KB. For example, 1024 gives "1024 B", 1536 gives "1.5 KB" and
	 * 3145728 gives "3 MB".
	 */
	private String computeFileSize(long size) {
		String result = null;
		DecimalFormat formatter = new DecimalFormat();
		formatter.setMaximumFractionDigits(2);
		if (size > 1024) {
			float kbSize = size / 1024f;
			if (kbSize > 1024)	{
				float mbSize = kbSize / 1024f;
				result = formatter.format(mbSize) + " MB";
			}else {
				result = formatter.format(kbSize) + " KB";
			}
		} else{
			result = String.valueOf(size) + " B";
		}
		return result;
	}

	/**
	 * Returns {day label, month label} in local time: "today" or "yesterday" with an empty month,
	 * otherwise a two-digit day and a month name. Calendar months start at zero, hence month + 1.
	 * Yesterday is matched only within the same year, so on 1 January an entry from 31 December
	 * uses the day/month form.
	 */
	private String[] convertTime(Date targetDate) {
		Date date = DateTimeUtility.convertUtcToLocal(targetDate);

		String[] result = new String[2];
		Calendar currentCalendar = Calendar.getInstance();
		Calendar targetCalendar = DateTimeUtility.convertDateToCalendar(date);

		int year = targetCalendar.get(Calendar.YEAR);
		int month = targetCalendar.get(Calendar.MONTH);
		int day = targetCalendar.get(Calendar.DAY_OF_MONTH);
		int dayOfYear = targetCalendar.get(Calendar.DAY_OF_YEAR);

		if (currentCalendar.get(Calendar.YEAR) == year
				&& currentCalendar.get(Calendar.DAY_OF_YEAR) == dayOfYear) {
			result[0] = _context.getString(R.string.today);
			result[1] = "";
		} else if (currentCalendar.get(Calendar.YEAR) == year
				&& (currentCalendar.get(Calendar.DAY_OF_YEAR) - 1) == dayOfYear) {
			result[0] = _context.getString(R.string.yesterday);
			result[1] = "";
		} else {
			result[0] = formatDateDayString(day);
			result[1] = MonthWeekNumTrans.getMonth(month + 1, true);
		}
		return result;
	}

	/**
	 * Pads to two digits, so 7 becomes "07" and 15 stays "15".
	 */
	private String formatDateDayString(int day) {
		String dayDate;
		if (day < 10) {
			dayDate = "0" + day;
		} else {
			dayDate = String.valueOf(day);
		}
		return dayDate;
	}

	/**
	 * Row view cache stored in the tag; the two Guid fields hold the image ids the row was last
	 * bound to.
	 */
	class ViewHolder {
		Guid externalImageId;
		Guid thumbnailId;
		TextView date;
		TextView month;
		TextView text;
		BitmapMemoryImageView newMoment;
		View historyContentView;
		BitmapMemoryImageView thumbnails;
		TextView hasAudio;
		View placeHolder;
		
		View externalGroup;
		BitmapMemoryImageView externalPreview;
		TextView externalText;
		
		View momentItem;
		ImageView attachmentTypeImage;
		TextView fileName;
		TextView fileSize;
		View attachmentDetail;
		
	}

}
