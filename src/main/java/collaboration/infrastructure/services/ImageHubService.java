package collaboration.infrastructure.services;

import android.common.Guid;
import android.common.UrlUtility;

/**
 * Builds urls of pictures kept by the image service for one module area ("dir", "nb", "mg", ...):
 * {service}{area}/{id}_{type}_{width}_{height}.{extension}. Type 7 is a portrait cut to the given
 * square, 2 a preview; type 5 is the original, whose size is always written as 1x1.
 */
public class ImageHubService {

    private final String _serviceUrl;
    private final String _area;

    /**
     * The certificate type names how the service's certificate is checked; urls built here are
     * fetched by the image loader with the platform's checks, so it is not kept.
     */
    public ImageHubService(String serviceUrl, String area, String certificateType) {
        _serviceUrl = serviceUrl;
        _area = area;
    }

    public String getImageUrl(Guid imageId, int imageType, int width, int height, String extension) {
        return getImageUrl(imageId == null ? Guid.empty.toString() : imageId.toString(), imageType, width, height, extension);
    }

    public String getImageUrl(String imageId, int imageType, int width, int height, String extension) {
        if (imageType == 5) {
            width = 1;
            height = 1;
        }
        String name = imageId + "_" + imageType + "_" + width + "_" + height + "." + extension;
        return UrlUtility.combine(UrlUtility.combine(_serviceUrl, _area), name);
    }
}
