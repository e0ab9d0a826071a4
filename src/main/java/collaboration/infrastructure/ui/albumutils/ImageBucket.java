package collaboration.infrastructure.ui.albumutils;

import java.util.List;

/**
 * One album of the device: its name and its images.
 */
public class ImageBucket {

    public int count;
    public String bucketName;
    public List<ImageItem> imageList;
}
