package mimeno.momentgarden.ui.albumutils;

/**
 * One image of the device's albums; the same thing as the picker's
 * collaboration.infrastructure.ui.albumutils.ImageItem, under this package's name.
 */
public class ImageItem extends collaboration.infrastructure.ui.albumutils.ImageItem {

    private static final long serialVersionUID = 1L;
}
