package collaboration.infrastructure.ui.images;

/**
 * The image loader under its other name: hands on to BOImageLoader.
 */
public class ImageLoader {

    public static BOImageLoader getInstance() {
        return BOImageLoader.getInstance();
    }
}
