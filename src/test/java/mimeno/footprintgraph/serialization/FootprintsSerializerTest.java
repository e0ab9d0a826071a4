package mimeno.footprintgraph.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.common.Guid;

import mimeno.footprintgraph.TargetUserId;
import mimeno.footprintgraph.entity.Footprint;
import mimeno.footprintgraph.entity.UserAtedFootprints;
import mimeno.footprintgraph.invokeitems.CreateFootprint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FootprintsSerializerTest {

    private static final Guid BEA = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a002");
    private static final Guid CARL = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a003");
    private static final Guid PHOTO = Guid.parse("5f0c2a7e-000f-4a10-8b20-00000000f201");

    private static JSONObject riverside() throws Exception {
        return new JSONObject("{\"Id\":\"5f0c2a7e-000f-4a10-8b20-00000000f003\",\"UserId\":\"" + BEA.toStringD() + "\","
                + "\"Description\":\"Met the team\",\"ImagesJson\":\"[{\\\"ImageId\\\":\\\"" + PHOTO.toStringD() + "\\\"}]\","
                + "\"AddressName\":\"Riverside Plaza[5 River Road]\",\"AddressLatitude\":3119870000,\"AddressLongitude\":12143720000.9,"
                + "\"CreatedTime\":\"2026-03-08T06:15:00.000Z\",\"FootprintAts\":[{\"TargetUserId\":\"" + CARL.toStringD() + "\"}]}");
    }

    @Test
    public void aFootprintWithItsPhotosPlaceAndMentions() throws Exception {
        Footprint footprint = FootprintsSerializer.parseFootprint(riverside());

        assertEquals(BEA, footprint.userId);
        assertEquals("", footprint.title);
        assertEquals(Arrays.asList(PHOTO), footprint.imageIds);
        assertEquals(3119870000L, footprint.addressLatitude);
        // Coordinates are whole numbers of 10^-8 degrees.
        assertEquals(12143720000L, footprint.addressLongitude);
        assertNotNull(footprint.createdTime);
        assertEquals(1, footprint.footprintats.size());
        assertEquals(CARL, footprint.footprintats.get(0).targetUserId);
        // The place before the brackets, the address inside them.
        assertEquals("Riverside Plaza", footprint.getPlaceName(footprint.addressName));
        assertEquals("5 River Road", footprint.getAddressName(footprint.addressName));
        assertEquals("Riverside Plaza(5 River Road)", footprint.getDetailsAddressName(footprint.addressName));
        assertEquals("", footprint.getAddressName("Riverside Plaza"));
    }

    @Test
    public void unreadablePhotosLeaveTheRestAndMissingEntriesStay() throws Exception {
        JSONObject broken = riverside().put("ImagesJson", "[{not json");
        Footprint footprint = FootprintsSerializer.parseFootprint(broken);
        assertNull(footprint.imageIds);
        assertEquals("Riverside Plaza[5 River Road]", footprint.addressName);

        JSONArray list = new JSONArray().put(riverside()).put(JSONObject.NULL);
        List<Footprint> footprints = FootprintsSerializer.parseFootprints(list);
        assertEquals(2, footprints.size());
        assertNull(footprints.get(1));
    }

    @Test
    public void footprintsThatAtTheUser() throws Exception {
        JSONObject answer = new JSONObject().put("Code", 0).put("TotalCount", 3)
                .put("FootprintAts", new JSONArray()
                        .put(new JSONObject().put("UnreadCount", 2).put("Footprint", riverside()))
                        .put(JSONObject.NULL));
        UserAtedFootprints ated = UserAtedFootpritnsSerializer.parseUserAtedFootprints(answer);
        assertEquals(3, ated.totalCount);
        // An empty entry is left out.
        assertEquals(1, ated.footprintAts.size());
        assertEquals(2, ated.footprintAts.get(0).unreadCount);
        assertEquals("Met the team", ated.footprintAts.get(0).footprint.description);

        assertNotNull(UserAtedFootpritnsSerializer.parseUserAtedFootprints(null));
    }

    @Test
    public void aCheckInIsSentAsItIsReadBack() throws Exception {
        Footprint footprint = new Footprint();
        footprint.description = "Visiting";
        footprint.addressName = "Harbor Cafe[12 Harbor Road]";
        footprint.addressLatitude = footprint.createdLatitude = 3123050000L;
        footprint.addressLongitude = footprint.createdLongitude = 12147360000L;
        footprint.imageIds = new ArrayList<Guid>(Arrays.asList(PHOTO));
        TargetUserId bea = new TargetUserId();
        bea.targetUserId = BEA;
        footprint.footprintats = new ArrayList<TargetUserId>(Arrays.asList(bea));
        footprint.deviceDescription = "Android_test";

        JSONObject sent = new JSONObject(new CreateFootprint(footprint).getRequestBody()).getJSONObject("Footprint");
        // A missing title goes as "", a missing device id not at all.
        assertEquals("", sent.getString("Title"));
        assertTrue(!sent.has("DeviceId"));
        Footprint read = FootprintsSerializer.parseFootprint(sent);
        assertEquals("Visiting", read.description);
        assertEquals(footprint.addressName, read.addressName);
        assertEquals(3123050000L, read.createdLatitude);
        assertEquals(12147360000L, read.addressLongitude);
        assertEquals(Arrays.asList(PHOTO), read.imageIds);
        assertEquals(BEA, read.footprintats.get(0).targetUserId);

        // With nobody mentioned the list still goes, empty.
        footprint.footprintats = null;
        sent = new JSONObject(new CreateFootprint(footprint).getRequestBody()).getJSONObject("Footprint");
        assertEquals(0, sent.getJSONArray("FootprintAts").length());
    }
}
