package mimeno.datacube.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.common.Guid;

import mimeno.datacube.invokeitem.QueryReportsInvokeItem;
import mimeno.datacube.ui.utils.DCReportSortRule;

import collaboration.infrastructure.CollaborationHeart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules a report analysis is queried by: which writers and figures the filter holds, the
 * query it sends, the cache key of its results, and the order the templates are listed in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportFilterRulesTest {
    private static final Guid CUSTOMER = Guid.parse("5f0c2a7e-0008-4a10-8b20-00000000f1a1");
    private static final Guid AMOUNT = Guid.parse("5f0c2a7e-0008-4a10-8b20-00000000f1a2");
    private static final Guid CHANNEL = Guid.parse("5f0c2a7e-0008-4a10-8b20-00000000f1a3");
    private static final Guid ALEX = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a001");
    private static final Guid BEA = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a002");
    private static final Guid CARL = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a003");

    private FilterEntity filter;

    @Before
    public void setUp() {
        CollaborationHeart.appContext = RuntimeEnvironment.getApplication();
        ReportTemplate template = new ReportTemplate();
        template.setMetadata("{\"PropertyGroups\":[{\"Id\":\"5f0c2a7e-0007-4a10-8b20-00000000f101\",\"Properties\":["
                + "{\"Id\":\"" + CUSTOMER + "\",\"DisplayName\":\"Customer\",\"Type\":\"100\"},"
                + "{\"Id\":\"" + AMOUNT + "\",\"DisplayName\":\"Amount\",\"Type\":\"204\"},"
                + "{\"Id\":\"" + CHANNEL + "\",\"DisplayName\":\"Channel\",\"Type\":\"130\"}]}]}");
        template.setParticipants(new ArrayList<ReportTemplateParticipant>(Arrays.asList(
                participant(ALEX, 0), participant(BEA, 10), participant(CARL, 20))));
        filter = new FilterEntity();
        filter.setReportTemplated(template);
        filter.setBeginTime("2026-03-01 00:00:00");
        filter.setEndTime("2026-03-31 23:59:59");
    }

    private static ReportTemplateParticipant participant(Guid user, int role) {
        ReportTemplateParticipant participant = new ReportTemplateParticipant();
        participant.setUserId(user);
        participant.setRole(role);
        return participant;
    }

    @Test
    public void onlyWritersCanBeChosenAndTheChosenOnesAreQueried() throws Exception {
        assertEquals(2, filter.getFilterUserList().size());
        filter.getFilterUserList().get(1).setSelect(true);
        assertEquals(Collections.singletonList(BEA), filter.getSelectUserIds());

        filter.setSort(Guid.empty, true);
        filter.setPropertySelect(CHANNEL, CHANNEL);
        JSONObject query = new JSONObject(new QueryReportsInvokeItem(Guid.newGuid(), "20", 0, 25, "", filter).getRequestBody());
        JSONArray creators = query.getJSONObject("Filter").getJSONArray("CreatorUserIds");
        assertEquals(1, creators.length());
        assertEquals(BEA, Guid.parse(creators.getString(0)));
        // One figure chosen: it is asked for twice, as both columns.
        JSONArray included = query.getJSONArray("IncludedProperties");
        assertEquals(2, included.length());
        assertEquals(CHANNEL, Guid.parse(included.getJSONObject(1).getString("Id")));
        // The time sort is sent without a property and with its direction turned round.
        JSONObject sort = query.getJSONArray("Sort").getJSONObject(0);
        assertEquals("CreatedTime", sort.getString("PropertyName"));
        assertFalse(sort.has("PropertyId"));
        assertFalse(sort.getBoolean("IsAscending"));
    }

    @Test
    public void aSortOnAFigureAsksForThatFigureFirst() throws Exception {
        filter.setDefaultPropertySelect();
        filter.setSort(AMOUNT, false);
        assertEquals("Amount", filter.getSorts().get(0).getSortName());
        JSONObject query = new JSONObject(new QueryReportsInvokeItem(Guid.newGuid(), "20", 0, 25, "", filter).getRequestBody());
        JSONArray included = query.getJSONArray("IncludedProperties");
        assertEquals(3, included.length());
        assertEquals(AMOUNT, Guid.parse(included.getJSONObject(0).getString("Id")));
        assertEquals(CUSTOMER, Guid.parse(included.getJSONObject(1).getString("Id")));
        JSONObject sort = query.getJSONArray("Sort").getJSONObject(0);
        assertEquals(AMOUNT, Guid.parse(sort.getString("PropertyId")));
        assertFalse(sort.getBoolean("IsAscending"));
        // A property the template does not have leaves no sort at all.
        filter.setSort(Guid.newGuid(), true);
        assertTrue(filter.getSorts().isEmpty());
    }

    @Test
    public void theMainFigureComesFirstAndKeysTheCache() {
        filter.setPropertySelect(CHANNEL, CUSTOMER);
        List<ReportMetadataProperties> chosen = filter.getSelectProperty();
        assertEquals(CHANNEL, chosen.get(0).getId());
        assertEquals(CUSTOMER, chosen.get(1).getId());
        assertSame(chosen.get(1), filter.getSecondProperty());

        filter.setSort(AMOUNT, true);
        String ascending = filter.getCachekey();
        filter.setSort(AMOUNT, false);
        assertNotEquals(ascending, filter.getCachekey());
        assertTrue(ascending.startsWith(CHANNEL.toString() + CUSTOMER));

        // With one figure, it is both the first and the second.
        filter.setPropertySelect(AMOUNT, null);
        assertSame(filter.getFirstProperty(), filter.getSecondProperty());
    }

    @Test
    public void templatesAreListedByTheFirstLetterOfTheirName() {
        List<UserReportTemplate> templates = new ArrayList<UserReportTemplate>(Arrays.asList(
                named("weekly review"), named("Daily sales"), named("Expenses")));
        Collections.sort(templates, new DCReportSortRule());
        assertEquals("Daily sales", templates.get(0).getReportTemplate().getName());
        assertEquals("Expenses", templates.get(1).getReportTemplate().getName());
        assertEquals("weekly review", templates.get(2).getReportTemplate().getName());
    }

    private static UserReportTemplate named(String name) {
        ReportTemplate template = new ReportTemplate();
        template.setName(name);
        UserReportTemplate userTemplate = new UserReportTemplate();
        userTemplate.setReportTemplate(template);
        return userTemplate;
    }
}
