/*
 * Lays out square, rounded thumbnails for a list of image ids as a grid of at most three rows of
 * three. setData works out the column count, row count and last-row size, then the cell size and
 * image URL suffix, and init rebuilds the rows from these fields. Four images use two columns.
 * Each cell loads its image by id, and tapping it opens an image pager over all the ids at that
 * index.
 */
package mimeno.footprintgraph.ui.view;

import android.common.DensityUtils;
import android.common.Guid;
import android.common.UrlUtility;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import mimeno.footprintgraph.ui.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.view.roundedimageview.RoundedImageView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;

public class FootprintImageStubView extends LinearLayout {

    /**
     * Grid limits: together with maxRow, at most nine cells are built.
     */
    private int maxColumn = 3;
    private int maxRow = 3;
    private int column;
    private int lastRowCount;
    private int row;

    private int itemWidth;
    private int itemMargin;
    /**
     * The grid's cell width is based on 80% of the view's width.
     */
    private float contentWidthScale = 0.8f;
    private String _type;
    private String _rootUrl;
    private ArrayList<Guid> _imageIds;

    private boolean needLastItemOmit = false;
    private boolean isLastItemOmit = false;

    public FootprintImageStubView(Context context) {
        super(context);
    }

    public FootprintImageStubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FootprintImageStubView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * The list must not be null. An empty list gives zero rows, so nothing is shown.
     */
    public void setData(ArrayList<Guid> _imageIds) {
        this._imageIds = _imageIds;
        int count = _imageIds.size();

        // With 5 ids: column 3, lastRowCount 5 % 3 = 2, row (2 + 5) / 3 = 2, so rows of 3 and 2.
        // With 4 ids: column 2, lastRowCount 0, row 2, and lastRowCount becomes 2 below.
        column = getBestColumn(count);
        lastRowCount = count % column;
        row = (maxColumn - 1 + count) / maxColumn;

        // exceed limit.
        if (row > maxRow) {
            // More than nine ids, e.g. 11 gives row 4, are capped at three full rows, so only the
            // first nine are shown.
            row = maxRow;
            lastRowCount = column;

            if (needLastItemOmit) {
                isLastItemOmit = true;
            }
        } else if (lastRowCount == 0) {
            lastRowCount = column;
        }

        itemMargin = DensityUtils.dp2px(5);
        // Divides by maxColumn even for two columns, so 2x2 cells match three-column cells; with a
        // 1000px width and a 15px margin, (800 - 30) / 3 = 256.
        itemWidth = (int) ((getRealWidth() * contentWidthScale - itemMargin * (maxColumn - 1)) / maxColumn);

        // Suffix "_3_<w>_<w>.jpg", with w the cell width, is appended to each id to form the image
        // file name.
        _type = "_" + 3 + "_" + itemWidth + "_" + itemWidth + ".jpg";
        _rootUrl = UrlUtility.combine(DirectoryConfiguration.getDefaultImageService(getContext()), "fg");

        init();
    }

    private int getRealWidth() {
        // Measures with unspecified specs; a measured width of 0 falls back to 300dp.
        measure(0, 0);

        return getMeasuredWidth() == 0 ? DensityUtils.dp2px(300) : getMeasuredWidth();  //default is 300 when measured value is 0.
    }

    //we recommend that divide the maxColumn.
    private int getBestColumn(int count) {
        // Only four ids get two columns, giving a 2x2 square.
        switch (count) {
            case 4:
                return 2;
            default:
                return maxColumn;
        }
    }

    private void init() {
        // Clears earlier cells so a repeated setData replaces the grid rather than adding to it.
        removeAllViews();
        setOrientation(LinearLayout.VERTICAL);

        for (int row_index = 0; row_index < row; row_index++) {
            // Only the last row uses lastRowCount; earlier rows are full.
            if (row_index + 1 == row) {
                addView(initRow(row_index, lastRowCount));
            } else {
                addView(initRow(row_index, column));
            }
        }
    }


    private LinearLayout initRow(int currentRow, int currentRowCount) {

        LinearLayout rowView = new LinearLayout(getContext());
        // Rows span the full measured width and are one cell high; every row after the first gets
        // a top margin.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(getRealWidth(), itemWidth);
        if (currentRow != 0) {
            param.setMargins(0, itemMargin, 0, 0);
        }

        rowView.setLayoutParams(param);

        for (int currentColumn = 0; currentColumn < currentRowCount; currentColumn++) {

            rowView.addView(initItem(currentColumn, getDataPosition(currentRow, currentColumn)));
        }

        return rowView;
    }

    private ImageView initItem(final int currentColumn, final int currentPosition) {
        RoundedImageView item = new RoundedImageView(getContext());
        item.setScaleType(ImageView.ScaleType.FIT_XY);
        item.setCornerRadius(30);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(itemWidth, itemWidth);
        if (currentColumn != 0) {
            param.setMargins(itemMargin, 0, 0, 0);
        }

        item.setLayoutParams(param);
        // Placeholder shown until the loader sets the real image.
        item.setImageBitmap(ImageUtils.readBitMap(getContext(), R.drawable.default_small_image));


        if (currentPosition + 1 == _imageIds.size() && isLastItemOmit) {
            item.setBackgroundColor(Color.BLACK);
        }
        else {
            // URL is the root, then the id's string form followed by the size suffix.
            String url = UrlUtility.combine(_rootUrl, String.valueOf((_imageIds.get(currentPosition)) + _type));
            BOImageLoader.getInstance().DisplayImage(url, item);

            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pager gets the full id list and starts at the tapped cell's index.
                    Intent intent = CollaborationIntentCenter.createImagePagerIntent(getContext(), _imageIds, CollaborationHeart.getFootprintGraphImageHub(), currentPosition);
                    getContext().startActivity(intent);
                }
            });
        }

        return item;
    }

    private int getDataPosition(int currentRow, int currentColumn) {
        // Row-major index using the actual column count: with 2 columns, row 1, column 1 gives
        // index 3.
        return column * currentRow + currentColumn;
    }
}
