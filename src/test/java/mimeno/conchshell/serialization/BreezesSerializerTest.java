package mimeno.conchshell.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.common.Guid;

import mimeno.conchshell.entity.Breeze;
import mimeno.conchshell.entity.BreezeInfo;
import mimeno.conchshell.entity.BreezeReadUser;
import mimeno.conchshell.entity.Breezes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BreezesSerializerTest {
    private static final String FIRST = "7d1e0c52a4b34f0e9c2b6a1d3e5f7081";
    private static final String SECOND = "7d1e0c52a4b34f0e9c2b6a1d3e5f7082";
    private static final String CREATOR = "3c9a51e07b2d4f6a8e1c0d2b4a6f8e10";

    private static final String PAGE = "{\"Code\":0,\"Description\":\"\",\"Breezes\":["
            + "{\"Id\":\"" + FIRST + "\",\"CreatorUserId\":\"" + CREATOR + "\",\"Type\":32,\"Importance\":1,"
            + "\"HasRead\":false,\"Title\":\"Fire drill\",\"Description\":\"Friday at ten\","
            + "\"CreatedTime\":\"2024-05-06T07:08:09.123Z\"},"
            + "{\"Id\":\"" + SECOND + "\",\"CreatorUserId\":\"" + CREATOR + "\",\"Type\":32,"
            + "\"HasRead\":true,\"Title\":\"Parking\",\"Url\":\"http://127.0.0.1/p\"}],"
            + "\"BreezeTypeUnreadCount\":[{\"BreezeType\":32,\"UnreadCount\":3},"
            + "{\"BreezeType\":0,\"UnreadCount\":5},{\"BreezeType\":48,\"UnreadCount\":9}]}";

    @Test
    public void pageGivesBreezesAndUnreadCountsByType() throws Exception {
        Breezes breezes = BreezesSerializer.parseBreezes(PAGE);

        assertEquals(2, breezes.getBreezes().size());
        Breeze first = breezes.getBreezes().get(0);
        assertEquals(Guid.parse(FIRST), first.getId());
        assertEquals(Guid.parse(CREATOR), first.getUserId());
        assertEquals("Fire drill", first.getTitle());
        assertFalse(first.isHasRead());
        assertTrue(breezes.getBreezes().get(1).isHasRead());
        // user notices count as notifications, MimeNo ones as prompts, third-party ones as neither
        assertEquals(3, breezes.getNotificationUnreadCount());
        assertEquals(5, breezes.getPromptUnreadCount());
    }

    @Test
    public void pageWrittenBackReadsTheSame() throws Exception {
        Breezes breezes = BreezesSerializer.parseBreezes(PAGE);
        breezes.getBreezes().remove(1);

        Breezes again = BreezesSerializer.parseBreezes(BreezesSerializer.parseJSONString(breezes));

        assertEquals(1, again.getBreezes().size());
        Breeze first = again.getBreezes().get(0);
        assertEquals(Guid.parse(FIRST), first.getId());
        assertEquals(Guid.parse(CREATOR), first.getUserId());
        assertEquals("Friday at ten", first.getDescription());
        assertEquals(breezes.getBreezes().get(0).getCreatedTime(), first.getCreatedTime());
    }

    @Test
    public void failedAnswerKeepsNoBreezes() throws Exception {
        Breezes breezes = BreezesSerializer.parseBreezes("{\"Code\":-403,\"Description\":\"not yours\"}");

        assertEquals(-403, breezes.getCode());
        assertEquals("not yours", breezes.getDescription());
        assertNull(breezes.getBreezes());
    }

    @Test
    public void detailGivesCountsAndReaders() throws Exception {
        BreezeInfo info = BreezesSerializer.parseBreeze("{\"Code\":0,\"ReadUserCount\":1,\"TotalUserCount\":2,"
                + "\"Breeze\":{\"Id\":\"" + FIRST + "\",\"CreatorUserId\":\"" + CREATOR + "\",\"Title\":\"Fire drill\","
                + "\"UserBreezes\":[{\"UserId\":\"" + CREATOR + "\",\"BreezeId\":\"" + FIRST + "\",\"HasRead\":true,"
                + "\"ReadTime\":\"2024-05-06 08:00:00.000\"},"
                + "{\"UserId\":\"" + SECOND + "\",\"BreezeId\":\"" + FIRST + "\",\"HasRead\":false}]}}");

        assertEquals(1, info.getReadUserCount());
        assertEquals(2, info.getTotalUserCount());
        assertEquals(2, info.getBreeze().getReadUsers().size());
        BreezeReadUser reader = info.getBreeze().getReadUsers().get(0);
        assertTrue(reader.isHasRead());
        assertEquals(Guid.parse(FIRST), reader.getBreezeId());
        assertTrue(reader.getReadTime() != null);
        assertNull(info.getBreeze().getReadUsers().get(1).getReadTime());
    }
}
