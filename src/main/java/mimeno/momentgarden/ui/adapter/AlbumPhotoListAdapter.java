/*
 * Backs a grid that shows either photo albums or the photos inside one album, choosing each row's
 * layout from the runtime type of its element. Thumbnails load asynchronously through BitmapCache.
 * Each image view's tag holds the source path, and the shared callback compares against it so that
 * a recycled cell never shows a bitmap meant for its earlier content. Photo cells read and change
 * the hosting SelectPhotosActivity's selectedImageItem list, which is the single record of what is
 * selected. They enforce a selection cap and notify an optional listener after each toggle, so
 * photo lists need that activity as their host.
 */
package mimeno.momentgarden.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.momentgarden.ui.R;
import mimeno.momentgarden.ui.SelectPhotosActivity;

import collaboration.infrastructure.ui.albumutils.BitmapCache;
import collaboration.infrastructure.ui.albumutils.ImageBucket;
import collaboration.infrastructure.ui.albumutils.ImageItem;

import java.text.MessageFormat;
import java.util.List;

/**
 * Elements are expected to be ImageBucket or ImageItem; getView dispatches on which one each
 * element is.
 */
public class AlbumPhotoListAdapter<T> extends BaseAdapter
{
	private List<T> data;
	private Activity ac;
	private static final String TAG = "AlbumPhotoListAdapter";
	
	private RelativeLayout.LayoutParams params;
	private BitmapCache cache;
	/**
	 * Shared by every cell: a loaded bitmap is applied only when the first extra parameter equals
	 * the path stored in the view's tag. A view that was rebound to another photo while loading
	 * keeps its new image.
	 */
	BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback(){
		@Override
		public void imageLoad(android.widget.ImageView imageView, Bitmap bitmap, Object... params)
		{
			if (imageView != null && bitmap != null)
			{
				String url = (String) params[0];
				if (url != null && url.equals((String) imageView.getTag()))
				{
					imageView.setImageBitmap(bitmap);
				}
				else
				{
					Log.e(TAG, "callback, bmp not match");
				}
			}
			else
			{
				Log.e(TAG, "callback, bmp null");
			}
		}
		
	};
	
	/**
	 * Drawable shown on a selected photo's marker; it stays 0 until setSelectResId is called.
	 */
	private int selectResId;
	
	public void setSelectResId(int selectResId)
	{
		this.selectResId = selectResId;
	}
	
	/**
	 * Replaces the list reference itself rather than copying it, then redraws every row.
	 */
	public void setData(List<T> data)
	{
		this.data = data;
		this.notifyDataSetChanged();
	}
	
	public AlbumPhotoListAdapter(Activity ac, List<T> data)
	{
		this.ac = ac;
		this.data = data;
		DisplayMetrics dm = new DisplayMetrics();
		this.ac.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Square cells sized to a third of the screen width minus 2 px, so three fit per row: a
		// 1080 px wide screen gives 358 x 358. This single params instance is shared by every
		// cell.
		params = new RelativeLayout.LayoutParams(dm.widthPixels / 3 - 2,
		        dm.widthPixels / 3 - 2);
		cache = new BitmapCache(ac, R.drawable.default_image);
	}
	
	@Override
	public int getCount()
	{
		// A null list shows zero rows instead of failing.
		return this.data == null ? 0 : this.data.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return this.data.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = null;
		T item = data.get(position);
		if (item instanceof ImageBucket)
		{
			ImageBucket album = (ImageBucket) item;
			view = this.getAlbumView(position, convertView, parent, album);
		}
		else if (item instanceof ImageItem)
		{
			ImageItem is = (ImageItem) item;
			view = this.getPhotoView(position, convertView, parent, is);
		}

		return view;
	}
	
	/**
	 * Reuses the holder stored in a recycled view's tag, so findViewById runs only when a row is
	 * first inflated.
	 */
	private View getAlbumView(int position, View convertView, ViewGroup parent, ImageBucket item)
	{
		View view = null;
		AlbumHolder holder = null;
		if (convertView != null)
		{
			view = convertView;
			holder = (AlbumHolder) view.getTag();
		}
		else
		{
			view = View.inflate(this.ac, R.layout.adapter_item_album, null);
			holder = new AlbumHolder();
			holder.tvAlbumTitle = (TextView) view
			        .findViewById(R.id.tv_album_title);
			holder.ivAlbumImage = (ImageView) view
			        .findViewById(R.id.iv_album_image);
			holder.ivAlbumImage.setLayoutParams(params);
			holder.ivAlbumImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			view.setTag(holder);
		}
		// The title pairs the bucket name with its count, for example "Camera(12)".
		holder.tvAlbumTitle.setText(String.format("%s(%s)", item.bucketName, item.count));
		if (item.imageList != null && item.imageList.size() > 0)
		{
			String thumbPath = item.imageList.get(0).thumbnailPath;
			String sourcePath = item.imageList.get(0).imagePath;
			// The tag must be set before displayBmp, because the callback checks it to accept the
			// result.
			holder.ivAlbumImage.setTag(sourcePath);
			cache.displayBmp(holder.ivAlbumImage, thumbPath, sourcePath, callback);
		}
		else
		{
			// Clears the cover so a recycled cell does not keep showing another bucket's image.
			holder.ivAlbumImage.setImageBitmap(null);
			Log.e(TAG, "no images in bucket " + item.bucketName);
		}
		return view;
	}
	
	private View getPhotoView(int position, View convertView, ViewGroup parent, ImageItem item)
	{
		View view = null;
		PhotoHolder holder = null;
		if (convertView != null)
		{
			view = convertView;
			holder = (PhotoHolder) view.getTag();
		}
		else
		{
			view = View.inflate(this.ac, R.layout.adapter_item_photo, null);
			holder = new PhotoHolder();
			holder.ivPhotoImage = (ImageView) view
			        .findViewById(R.id.iv_photo_image);
			holder.ivSelectImage = (ImageView) view
			        .findViewById(R.id.iv_is_select);

			holder.ivPhotoImage.setLayoutParams(params);
			holder.ivPhotoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			view.setTag(holder);
		}

		holder.ivPhotoImage.setTag(item.imagePath);
		// Selection is recomputed from the activity's list on every bind, so the flag stays
		// correct after cells are recycled or the data is replaced.
		item.isSelected = ((SelectPhotosActivity) ac).selectedImageItem.contains(item);
		cache.displayBmp(holder.ivPhotoImage, item.thumbnailPath, item.imagePath, callback);
		holder.ivSelectImage.setImageResource(item.isSelected ? selectResId : R.drawable.photo_normal);
		// A final copy lets the click listener update this cell's marker.
		final PhotoHolder holder1 = holder;
		holder.ivPhotoImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int maxSelectCount = ((SelectPhotosActivity) ac).getMaxCount();
				// A new selection is refused once the list reaches maxCount minus selectedCount.
				// For example, with a max of 9 and selectedCount 3, a seventh pick is blocked at
				// 6. Deselecting always passes because the check requires the item to be
				// unselected.
				if (((SelectPhotosActivity) ac).selectedImageItem.size() >= (maxSelectCount - ((SelectPhotosActivity) ac).selectedCount) && !item.isSelected)
				{
					// Fills maxSelectCount into the resource string through MessageFormat.
					String warnString = MessageFormat.format(ac.getResources().getString(R.string.select_pic_max_size), maxSelectCount);
					Toast.makeText(ac, warnString, Toast.LENGTH_SHORT).show();
				}
				else
				{
					item.isSelected = !item.isSelected;

					if (item.isSelected)
					{
						((SelectPhotosActivity) ac).selectedImageItem.add(item);
					}
					else
					{
						((SelectPhotosActivity) ac).selectedImageItem.remove(item);
					}

					// The listener runs after the list changes, so it sees the new size.
					if (listener != null)
					{
						listener.onClick();
					}
					
					// Only this cell's marker is refreshed; the list is not redrawn.
					holder1.ivSelectImage.setImageResource(item.isSelected ? selectResId : R.drawable.photo_normal);
				}
			}
		});

		return view;
	}
	
	public void setOnImageViewClickListener(OnImageViewClickListener listener)
	{
		this.listener = listener;
	}
	
	class AlbumHolder
	{
		public TextView tvAlbumTitle = null;
		public ImageView ivAlbumImage = null;
	}

	class PhotoHolder
	{
		public ImageView ivSelectImage = null;
		public ImageView ivPhotoImage = null;
	}
	
	private OnImageViewClickListener listener;

	public interface OnImageViewClickListener
	{
		void onClick();
	}
}
