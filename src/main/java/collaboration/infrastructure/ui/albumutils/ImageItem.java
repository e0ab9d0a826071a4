package collaboration.infrastructure.ui.albumutils;

import java.io.Serializable;

/**
 * One image of the device's albums, as listed by the photo picker and handed back in its result.
 */
public class ImageItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public String imagePath;
    /**
     * The path of the image's small version, or null when the system keeps none.
     */
    public String thumbnailPath;
    public boolean isSelected;
}
