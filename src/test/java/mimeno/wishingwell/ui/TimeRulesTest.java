package mimeno.wishingwell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.common.Guid;

import mimeno.wishingwell.invokeitems.GetParticipatedWishes;
import mimeno.wishingwell.model.UserWish;
import mimeno.wishingwell.model.UserWishParameter;
import mimeno.wishingwell.model.Wish;
import mimeno.wishingwell.model.WishExtensionTime;
import mimeno.wishingwell.ui.utils.ComparatorTime;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Times of applications: the list's order by creation, and the lengths an application's slots add
 * up to. (The time picker is opened from the application form, which the licence refuses: see
 * ApplyFromTemplateTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class TimeRulesTest {
    private static UserWish created(String day) throws Exception {
        Wish wish = new Wish();
        wish.setSubject(day);
        wish.setCreatedTime(day == null ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day));
        return new UserWish(wish);
    }

    @Test
    public void theNewestApplicationComesFirst() throws Exception {
        List<UserWish> wishes = new ArrayList<UserWish>(Arrays.asList(
                created("2026-04-10"), created(null), created("2026-05-04"), created("2026-04-28")));
        Collections.sort(wishes, new ComparatorTime());
        List<String> order = new ArrayList<String>();
        for (UserWish wish : wishes) {
            order.add(wish.getWish().getSubject());
        }
        assertEquals(Arrays.asList("2026-05-04", "2026-04-28", "2026-04-10", null), order);
    }

    @Test
    public void anApplicationsSlotsEndAfterTheirLengthAndAddUp() throws Exception {
        Wish trip = WishingWellSession.wish(WishingWellSession.TRIP);
        List<WishExtensionTime> slots = WishExtensionTime.parseWishExtensionTime(new JSONObject(trip.getExtension().getUS0()));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        assertEquals("2026-05-11 17:00", format.format(slots.get(0).getEndTime()));
        assertEquals("1 day", slots.get(0).getDateDiffInHours(RuntimeEnvironment.getApplication()));
        assertEquals("16.0 hours", WishExtensionTime.getHoursOfAggregation(slots, RuntimeEnvironment.getApplication()));

        Wish sickLeave = WishingWellSession.wish("5f0c2a7e00094a108b20000000003103");
        List<WishExtensionTime> afternoon = WishExtensionTime.parseWishExtensionTime(new JSONObject(sickLeave.getExtension().getUS0()));
        assertEquals("4.0 hours", afternoon.get(0).getDateDiffInHours(RuntimeEnvironment.getApplication()));
        assertEquals("2026-05-02 17:00", format.format(afternoon.get(0).getEndTime()));
        assertEquals(0, WishExtensionTime.parseWishExtensionTime(new JSONObject("{}")).size());
    }

    @Test
    public void aDueTimeRangeIsAskedForInUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        try {
            SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            UserWishParameter range = new UserWishParameter();
            range.setBeginDueTime(local.parse("2026-05-11 09:00"));
            range.setEndDueTime(local.parse("2026-05-12 09:00"));
            String url = URLDecoder.decode(new GetParticipatedWishes(Guid.empty, range).getRelativeUrl(), "UTF-8");
            assertTrue(url, url.contains("&beginDueTime=2026-05-11 01:00:00.000&endDueTime=2026-05-12 01:00:00.000&"));
            String posted = URLDecoder.decode(new GetParticipatedWishes(Guid.empty, range,
                    new ArrayList<Guid>(), new ArrayList<Guid>()).getRelativeUrl(), "UTF-8");
            assertTrue(posted, posted.contains("&beginDueTime=2026-05-11 01:00:00.000&endDueTime=2026-05-12 01:00:00.000&"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
