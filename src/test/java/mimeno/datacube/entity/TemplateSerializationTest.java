package mimeno.datacube.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.common.Guid;

import mimeno.datacube.invokeitem.CreateReportTemplateInvokeItem;
import mimeno.datacube.invokeitem.UpdateReportTemplateInvokeItem;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A template as the service receives it: the body of a new and of a changed template, its fields
 * written into the metadata text and read back from it.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateSerializationTest {
    private static final Guid ALEX = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a001");
    private static final Guid BEA = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a002");

    @Test
    public void aNewTemplateIsSentWithItsFieldsAndPeople() throws Exception {
        ReportTemplate template = new ReportTemplate();
        template.setName("Visit log");
        template.setPublic(false);
        template.setParticipants(Arrays.asList(participant(ALEX, 0), participant(BEA, 20)));
        ReportMetadataProperties place = field("Place", "100", false, null);
        ReportMetadataProperties channel = field("Channel", "130", true, Arrays.asList("Phone", "Visit"));
        template.setReportMetadataProperties(new ArrayList<ReportMetadataProperties>(Arrays.asList(place, channel)));

        JSONObject sent = new JSONObject(new CreateReportTemplateInvokeItem(template).getRequestBody()).getJSONObject("ReportTemplate");
        assertFalse(sent.has("Id"));
        assertEquals("Visit log", sent.getString("Name"));
        assertEquals(-1, sent.getInt("Position"));
        assertEquals(0, sent.getInt("Visibility"));
        JSONArray people = sent.getJSONArray("Participants");
        assertEquals(20, people.getJSONObject(1).getInt("Role"));
        assertEquals(BEA, Guid.parse(people.getJSONObject(1).getString("UserId")));

        JSONObject group = new JSONObject(sent.getString("Metadata")).getJSONArray("PropertyGroups").getJSONObject(0);
        assertEquals(Guid.empty, Guid.parse(group.getString("Id")));
        JSONObject first = group.getJSONArray("Properties").getJSONObject(0);
        // New fields go without ids; with none marked, the first one is the one shown.
        assertFalse(first.has("Id"));
        assertTrue(first.getBoolean("UsedToDisplay"));
        assertFalse(first.has("Options"));

        List<ReportMetadataProperties> read = ReportTemplate.deserializeMetadataProperties(sent.getString("Metadata"));
        assertEquals(2, read.size());
        assertEquals("Channel", read.get(1).getDisplayName());
        assertEquals("130", read.get(1).getType());
        assertTrue(read.get(1).isOptional());
        assertEquals(Arrays.asList("Phone", "Visit"), read.get(1).getOptions());
    }

    @Test
    public void aChangedTemplateKeepsItsIdsAndPropertyGroup() throws Exception {
        String received = "{\"Id\":\"5f0c2a7e-0006-4a10-8b20-00000000f001\",\"Name\":\"Daily sales\",\"Position\":3,\"Visibility\":10,"
                + "\"Participants\":[{\"UserId\":\"" + ALEX + "\",\"Role\":0}],"
                + "\"Metadata\":\"{\\\"PropertyGroups\\\":[{\\\"Id\\\":\\\"5f0c2a7e-0007-4a10-8b20-00000000f101\\\",\\\"Properties\\\":["
                + "{\\\"Id\\\":\\\"5f0c2a7e-0008-4a10-8b20-00000000f1a1\\\",\\\"DisplayName\\\":\\\"Customer\\\",\\\"Type\\\":\\\"100\\\",\\\"UsedToDisplay\\\":true}]}]}\"}";
        ReportTemplate template = JSON.parseObject(received, ReportTemplate.class);
        assertEquals(ALEX, template.getParticipants().get(0).getUserId());
        template.setReportMetadataProperties(ReportTemplate.deserializeMetadataProperties(template.getMetadata()));
        template.setName("Daily sales (north)");

        JSONObject sent = new JSONObject(new UpdateReportTemplateInvokeItem(template.getId(), template).getRequestBody())
                .getJSONObject("ReportTemplate");
        assertEquals(template.getId(), Guid.parse(sent.getString("Id")));
        assertEquals(3, sent.getInt("Position"));
        assertEquals(10, sent.getInt("Visibility"));
        JSONObject group = new JSONObject(sent.getString("Metadata")).getJSONArray("PropertyGroups").getJSONObject(0);
        assertEquals(Guid.parse("5f0c2a7e-0007-4a10-8b20-00000000f101"), Guid.parse(group.getString("Id")));
        assertEquals(Guid.parse("5f0c2a7e-0008-4a10-8b20-00000000f1a1"),
                Guid.parse(group.getJSONArray("Properties").getJSONObject(0).getString("Id")));
    }

    @Test
    public void aChangedTemplateKeepsItsPropertyGroupWhenAnotherTemplateWasReadMeanwhile() throws Exception {
        Guid daily = Guid.parse("5f0c2a7e-0007-4a10-8b20-00000000f101");
        ReportTemplate template = new ReportTemplate();
        template.setParticipants(new ArrayList<ReportTemplateParticipant>());
        template.setMetadata("{\"PropertyGroups\":[{\"Id\":\"" + daily + "\",\"Properties\":[]}]}");
        template.setReportMetadataProperties(ReportTemplate.deserializeMetadataProperties(template.getMetadata()));
        // Another template's fields are read before this one is saved.
        ReportTemplate.deserializeMetadataProperties("{\"PropertyGroups\":[{\"Id\":\"5f0c2a7e-0007-4a10-8b20-00000000f102\",\"Properties\":[]}]}");

        JSONObject sent = new JSONObject(new UpdateReportTemplateInvokeItem(template.getId(), template).getRequestBody())
                .getJSONObject("ReportTemplate");
        JSONObject group = new JSONObject(sent.getString("Metadata")).getJSONArray("PropertyGroups").getJSONObject(0);
        assertEquals(daily, Guid.parse(group.getString("Id")));
    }

    private static ReportTemplateParticipant participant(Guid user, int role) {
        ReportTemplateParticipant participant = new ReportTemplateParticipant();
        participant.setUserId(user);
        participant.setRole(role);
        return participant;
    }

    private static ReportMetadataProperties field(String name, String type, boolean optional, List<String> options) {
        ReportMetadataProperties field = new ReportMetadataProperties();
        field.setDisplayName(name);
        field.setType(type);
        field.setIsOptional(optional);
        field.setOptions(options);
        return field;
    }
}
