/*
 * POST request that creates a footprint. The constructor serializes the given Footprint into a
 * JSON body nested under "Footprint", with text fields, coordinates, device data, image ids and
 * tagged users. getOutput casts the stored result object to the standard output type.
 */
package mimeno.footprintgraph.invokeitems;

import android.common.Guid;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.text.TextUtils;

import mimeno.footprintgraph.TargetUserId;
import mimeno.footprintgraph.entity.Footprint;

import java.util.List;

public class CreateFootprint extends HttpInvokeItem {
    public HttpInvokeItemStandardOutput getOutput() {
        return (HttpInvokeItemStandardOutput) getResultObject();
    }

    public CreateFootprint(Footprint footprint) {
        String url = "/Footprints/Create";
        setRelativeUrl(url);

        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        jsonWriter.name("Footprint");
        jsonWriter.beginObject();
        // Null or empty title and description are sent as "", so the keys are always present.
        // AddressName is handled the same way.
        jsonWriter.name("Title").value(TextUtils.isEmpty(footprint.title) ? "" : footprint.title);
        jsonWriter.name("Description").value(TextUtils.isEmpty(footprint.description) ? "" : footprint.description);

        // The image ids are built in a separate writer and closed to a string. They travel as a
        // JSON string under "ImagesJson", not as a nested array. A null imageIds list still yields
        // the string form of an empty array.
        JsonWriter jsonWriterImageIds = new JsonWriter();
        jsonWriterImageIds.beginArray();
        if (footprint.imageIds != null) {
            List<Guid> imageIds = footprint.imageIds;
            for (int i = 0; i < imageIds.size(); i++) {
                Guid imageId = imageIds.get(i);
                jsonWriterImageIds.beginObject();
                jsonWriterImageIds.name("ImageId").value(imageId);
                jsonWriterImageIds.endObject();
            }
        }
        jsonWriterImageIds.endArray();
        jsonWriter.name("ImagesJson").value(jsonWriterImageIds.close());
        jsonWriter.name("AddressName").value(TextUtils.isEmpty(footprint.addressName) ? "" : footprint.addressName);
        jsonWriter.name("AddressLongitude").value(footprint.addressLongitude);
        jsonWriter.name("AddressLatitude").value(footprint.addressLatitude);
        jsonWriter.name("CreatedLatitude").value(footprint.createdLatitude);
        jsonWriter.name("CreatedLongitude").value(footprint.createdLongitude);
        // DeviceId is omitted when null. DeviceDescription below is written whatever its value.
        if (footprint.deviceId != null) {
            jsonWriter.name("DeviceId").value(footprint.deviceId);
        }
        jsonWriter.name("DeviceDescription").value(footprint.deviceDescription);

        // The array is always written; a null footprintats list sends an empty array. Each entry
        // becomes {"TargetUserId": id}.
        jsonWriter.name("FootprintAts").beginArray();
        if (footprint.footprintats != null) {
            List<TargetUserId> footprintats = footprint.footprintats;
            for (int i = 0; i < footprintats.size(); i++) {
                TargetUserId at = footprintats.get(i);
                jsonWriter.beginObject();
                jsonWriter.name("TargetUserId").value(at.targetUserId);
                jsonWriter.endObject();
            }
        }
        jsonWriter.endArray();

        // Two endObject calls close first the inner "Footprint" object and then the outer body.
        jsonWriter.endObject();
        jsonWriter.endObject();
        setRequestBody(jsonWriter.close());
        setMethod("POST");
    }

}
