/*
 * Holds photo-picker state in static fields shared across the process: the selected image set, a
 * chosen item list, a request code and an extra key. click returns RESULT_OK and closes the
 * activity.
 */
package mimeno.momentgarden.ui.albumutils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashSet;

public class OnSelectedPhotosOkClick
{
    public static final HashSet<ImageItem> selectedImageSet = new HashSet<ImageItem>();
    public static final int PICK_PHOTOS_CODE = 51;

    public static final String EXTRA_IMAGE_LIST = "imageItems";
    public static ArrayList<ImageItem> imageItems;

    public static void click(Activity activity)
    {
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

}
