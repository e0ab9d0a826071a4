/*
 * Backs a grid of chosen image file paths, with a trailing add cell while fewer than nine are
 * chosen. setData sets the full flag that getCount and getView both rely on. getView decodes each
 * image at the grid width through a soft-reference cache keyed by path.
 */
package mimeno.momentgarden.ui.adapter;

import android.common.ImageUtility;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.momentgarden.ui.R;
import mimeno.momentgarden.ui.view.MyGridView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ImageGridAdapter extends BaseAdapter {
	
	/**
	 * Set by setData when nine or more paths are held; while it is set, no add cell is appended.
	 */
	public boolean isFull = false;
	public boolean isHintVisible = false;

	private ArrayList<String> _fileList = new ArrayList<String>();
	private LayoutInflater _inflater;
	private int _width;
	
	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
 
	public ImageGridAdapter(Context context, int width) {
		_inflater = LayoutInflater.from(context);
		_width = width;
		isHintVisible = true;
	}
	
	public void setData(ArrayList<String> fileList){
		if (fileList.size() >= 9) {
			isFull = true;
		} else {
			isFull = false;
		}
		_fileList = fileList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = _fileList.size();
		if (isFull) {
			count = count + 0;
		}else {
			count = count + 1;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// The add cell's position returns an empty string instead of a path.
		return position == _fileList.size() ? "" : _fileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Binding is skipped while the MyGridView parent reports a measure pass; any other parent
		// type makes the cast fail.
		if (!((MyGridView)parent).isOnMeasure()){
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = _inflater.inflate(R.layout.image_grid_item_1, null);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
			viewHolder.tv_hint = (TextView) convertView
					.findViewById(R.id.tv_hint_message);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The hint stays hidden in both branches; the flag is cleared only the first time position
		// 1 is bound.
		if (1 == position && isHintVisible) {
			viewHolder.tv_hint.setVisibility(View.GONE);
			isHintVisible = false;
		} else {
			viewHolder.tv_hint.setVisibility(View.GONE);
		}
		
		if (position == _fileList.size() && !isFull) {
			viewHolder.image.setImageResource(R.drawable.icon_add_document);
		} else {
			Bitmap bitmap = readBitMap(position);
			if (bitmap != null) {
				viewHolder.image.setImageBitmap(bitmap);
			}
		}
		}
		return convertView;
	}

	/**
	 * When the path has no cache entry or its soft reference has been cleared, the image is
	 * decoded again at _width by _width and a new reference is stored. A null result leaves the
	 * image view's previous bitmap in place.
	 */
	private Bitmap readBitMap(int id) {
		Bitmap bmp = null;
		
		SoftReference<Bitmap> sr = imageCache.get(_fileList.get(id));
		if (sr == null) {
			bmp = ImageUtility.getImageWithFilePathAndSize(_fileList.get(id), _width, _width);
			imageCache.put(_fileList.get(id), new SoftReference<Bitmap>(bmp));
		} else {
			bmp = sr.get();
			if (bmp == null) {
				bmp = ImageUtility.getImageWithFilePathAndSize(_fileList.get(id), _width, _width);
				imageCache.put(_fileList.get(id), new SoftReference<Bitmap>(bmp));
			}
		}
		return bmp;
	}

	static class ViewHolder{
		public ImageView image;
		public TextView tv;
		public TextView tv_hint;
	}
}
