/*
 * Groups a named album's image items with a count of them.
 */
package mimeno.momentgarden.ui.albumutils;

import java.util.ArrayList;

public class ImageBucket
{
    public int count = 0;
    public String bucketName;
    public ArrayList<ImageItem> imageList;
}
