/*
 * Lays out a list of image ids as a grid of square thumbnails, at most three rows of up to three
 * columns, inside a vertical LinearLayout. setData computes the grid shape, item size and
 * thumbnail URL suffix, then init rebuilds all rows. Each item loads its thumbnail through the
 * image loader and opens an image pager at its position when clicked. setData must be called
 * before anything shows, and calling it again replaces the previous grid.
 */
package mimeno.momentgarden.ui.view;

import android.annotation.TargetApi;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.UrlUtility;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import mimeno.momentgarden.ui.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;

public class MomentImageStubView extends LinearLayout {

	public MomentImageStubView(Context context) {
		super(context);
	}

	public MomentImageStubView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public MomentImageStubView(Context context,AttributeSet attrs,int defStyle){
		super(context, attrs, defStyle);
	}
	
	private ArrayList<Guid> _imageIds;
	private String _rootUrl;
	private String _type;
	
	private int maxColumn = 3;
	private int column;
	private int lastRowCount;
	private int row;
	private int maxRow = 3;
	
	private int itemWidth;
	private int itemMargin;
	private float contentWidthScale = 0.8f;
	
	private boolean needLastItemOmit = false;
	private boolean isLastItemOmit = false;
	
	public void setData(ArrayList<Guid> imageIds){
		// The list is kept by reference and read again when items are built and clicked.
		_imageIds = imageIds;
		//the count of the images
		int count = imageIds.size();
		//get the best column count according to the count
		column = getBestColumn(count);
		//the count of last row
		lastRowCount = count % column;
		//the count of total row
		row = ((maxColumn - 1) + count) / maxColumn;
		//check the if the rows are over 3
		if(row>maxRow){
			// More than nine images: the grid is cut to three full rows, so images past the ninth
			// get no view. For 10 images, row = (2+10)/3 = 4, which is capped to 3.
			row = maxRow;
			lastRowCount = column;
			
			if(needLastItemOmit)isLastItemOmit = true;
		}else if(lastRowCount == 0){
			// An evenly filled last row: 6 images give 6%3 = 0, so the last row holds a full
			// three.
			lastRowCount = column;
		}
		
		//calculate the width,margin
		itemMargin = DensityUtils.dp2px(5);
		// Width shared by three columns in 80% of the view width, less two gaps: a 1000-pixel view
		// with a 10-pixel margin gives (800-20)/3 = 260 pixels. The two-column case for four
		// images uses the same size.
		itemWidth = (int)((getRealWidth()*contentWidthScale - itemMargin*(maxColumn - 1))/maxColumn);
		
		//process the url
		_type = "_3_"+itemWidth+"_"+itemWidth+".jpg";
		_rootUrl = UrlUtility.combine(DirectoryConfiguration.getDefaultImageService(getContext()),"mg");
		
		init();
	}
	
	private int getRealWidth(){
		// Before the view is measured its width is 0, so dp2px(300) is used instead.
		return (getWidth() == 0)? DensityUtils.dp2px(300):getWidth();
	}
	
	private int getBestColumn(int count){
		int column = maxColumn;
		
		switch (count) {
		// Only four images change the column count, giving a 2 by 2 grid instead of 3 plus 1.
		case 4:
			column = 2;
		}
		
		return column;
	}
	
	private void init(){
		this.removeAllViews();
		this.setOrientation(VERTICAL);
		
		for(int i=0;i<row;i++){
			// The last row takes lastRowCount items and every other row a full column count; with
			// no images row is 0 and nothing is added.
			if((i+1)==row){
				this.addView(initRow(i, lastRowCount));
			}else{
				this.addView(initRow(i, column));
			}
		}
	}
	
	private LinearLayout initRow(int currentRow,int currentRowCount){
		LinearLayout rowView = new LinearLayout(getContext());
		// The row spans the full real width, not the 80% content width, and is one item tall; rows
		// after the first get a top gap.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getRealWidth(), itemWidth);
		if(currentRow!=0){
			params.setMargins(0, itemMargin, 0, 0);
		}
		rowView.setLayoutParams(params);
		
		for(int i=0;i<currentRowCount;i++){
			rowView.addView(initItem(i,getDataPosition(currentRow, i)));
		}
		
		return rowView;
	}
	
	private ImageView initItem(final int currentColumn,final int currentPosition){
		BitmapMemoryImageView imageView = new BitmapMemoryImageView(getContext());
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, itemWidth);
		if(currentColumn!=0){
			params.setMargins(itemMargin, 0, 0, 0);
		}
		imageView.setLayoutParams(params);
		imageView.setImageBitmap(ImageUtils.readBitMap(getContext(), R.drawable.default_small_image));
		// The item at the last data index is left black and unclickable when isLastItemOmit is
		// set. Otherwise its URL is the root URL joined with the id plus the size suffix, such as
		// "_3_260_260.jpg".
		if(((currentPosition + 1) == _imageIds.size()) && isLastItemOmit){
			imageView.setBackgroundColor(Color.BLACK);
		}else{
			BOImageLoader.getInstance().DisplayImage(UrlUtility.combine(_rootUrl, _imageIds.get(currentPosition)+_type), imageView);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The pager receives the full id list and this item's data position.
					Intent intent = CollaborationIntentCenter.createImagePagerIntent(getContext(), _imageIds, CollaborationHeart.getMomentGardenImageHub(), currentPosition);
					getContext().startActivity(intent);
				}
			});
		}
		
		return imageView;
	}
	
	private int getDataPosition(int currentRow,int currentColumn){
		// Row-major index: with 3 columns, row 1 column 2 maps to 5.
		return (column*currentRow)+currentColumn;
	}
}
