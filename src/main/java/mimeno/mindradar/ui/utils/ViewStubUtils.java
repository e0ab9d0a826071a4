/*
 * Shows the first image of a list in an ImageView through BOImageLoader, or a bundled placeholder
 * drawable when there is nothing to show. The image file name is built from the first id and the
 * pixel size to request, taken from the view's measured size. The two overloads differ only in two
 * ways: the fallback size used when the view has not been measured yet, and which placeholder they
 * set. Only index 0 of the list is ever used.
 */
package mimeno.mindradar.ui.utils;

import android.common.DensityUtils;
import android.common.Guid;
import android.common.UrlUtility;
import android.widget.ImageView;

import mimeno.mindradar.ui.R;

import collaboration.infrastructure.ui.images.BOImageLoader;

import java.util.ArrayList;

public class ViewStubUtils {
   public static void setImageDrawable(String rootUrl, ArrayList<Guid> imageList, ImageView imageView) {
        // The placeholder branch is taken for a null list, an empty list, or a first id that
        // Guid.isNullOrEmpty rejects. Later entries are not consulted.
        if (null != imageList && imageList.size() > 0 && !Guid.isNullOrEmpty(imageList.get(0))) {
            int width = imageView.getWidth();
            int height = imageView.getHeight();
            if (width == 0) {
                // A view that has not been laid out yet reports 0. The fallback is 120 dp wide by
                // 90 dp high, each converted to pixels.
                width = DensityUtils.dp2px(60 * 2);
            }
            if (height == 0) {
                height = DensityUtils.dp2px(45 * 2);
            }
            // The file name is the id, then "_3_", width, "_" and height. For example, 240 by 180
            // gives "<id>_3_240_180.jpg", joined onto rootUrl.
            BOImageLoader.getInstance().DisplayImage(UrlUtility.combine(rootUrl, String.valueOf(imageList.get(0)) + "_3_" + width + "_" + height + ".jpg"), imageView);
        } else {
        	imageView.setImageResource(R.drawable.mind_default_bg);
        }
    }
   
   public static void setImageDrawable(String rootUrl, ArrayList<Guid> imageList, ImageView imageView, int defaultWidth, int defaultHeight) {
       if (null != imageList && imageList.size() > 0 && !Guid.isNullOrEmpty(imageList.get(0))) {
           int width = imageView.getWidth();
           int height = imageView.getHeight();
           if (width == 0) {
               // The caller's defaults are used as given, with no dp conversion, so they must
               // already be in pixels.
               width = defaultWidth;
           }
           if (height == 0) {
               height = defaultHeight;
           }
           BOImageLoader.getInstance().DisplayImage(UrlUtility.combine(rootUrl, String.valueOf(imageList.get(0)) + "_3_" + width + "_" + height + ".jpg"), imageView);
       } else {
    	   // This placeholder is a different drawable from the one the other overload uses.
    	   imageView.setImageResource(R.drawable.question_default_img);
       }
   }

}
