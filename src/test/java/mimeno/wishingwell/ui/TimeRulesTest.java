package mimeno.wishingwell.ui;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.common.Guid;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;

import mimeno.wishingwell.model.UserWish;
import mimeno.wishingwell.model.Wish;
import mimeno.wishingwell.model.WishExtensionTime;
import mimeno.wishingwell.ui.utils.ComparatorTime;

import collaboration.infrastructure.directory.models.DirectoryUser;


import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Times of applications: the list's order by creation, the slots the time picker hands back (one
 * a day, in time order) and the span and length the form makes of them, and the lengths an
 * application's slots add up to.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeRulesTest {
    private WishingWellSession session;

    @Before
    public void signIn() {
        session = new WishingWellSession();
    }

    @After
    public void signOut() {
        session.close();
    }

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

    private static View submitButton(android.app.Activity screen) {
        ViewGroup right = ((collaboration.infrastructure.ui.BaseActivity) screen).getTitleBar().getRightLayout();
        return right.getChildAt(right.getChildCount() - 1);
    }

    private static void pickDay(WWSelectApplyTimeActivity times, int year, int month, int day) {
        WishingWellSession.tap(times.findViewById(R.id.select_time_date));
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void slotsAreOneADayInTimeOrderAndSpanFromFirstStartToLastEnd() throws Exception {
        WWAddCommonActivity form = WishingWellSession.openForm(WishingWellSession.template("Leave"));
        WishingWellSession.tap(form.getApplyTypeContentLl().getChildAt(1));
        WWSelectApplyTimeActivity times = session.follow(form, WWSelectApplyTimeActivity.class);

        // June 3rd from 9:00: first an hour, then, added again, four hours; June 2nd the whole day.
        pickDay(times, 2026, 5, 3);
        NumberPicker hours = (NumberPicker) times.findViewById(R.id.select_time_hours);
        hours.setValue(1);
        WishingWellSession.tap(times.findViewById(R.id.select_time_add));
        hours.setValue(7);
        WishingWellSession.tap(times.findViewById(R.id.select_time_add));
        pickDay(times, 2026, 5, 2);
        WishingWellSession.tap(times.findViewById(R.id.select_time_full_day));
        WishingWellSession.tap(times.findViewById(R.id.select_time_add));
        ListView slots = (ListView) times.findViewById(R.id.select_time_list);
        assertEquals(2, slots.getAdapter().getCount());
        assertEquals("2026/06/02, Whole day, hours: 8", slots.getAdapter().getItem(0));
        assertEquals("2026/06/03, 09:00, hours: 4", slots.getAdapter().getItem(1));
        WishingWellSession.tap(submitButton(times));
        session.answer(form, times);
        assertEquals("Days: 1, hours: 4.0", ((mimeno.wishingwell.ui.widget.ApplyItemView) form.getApplyTypeContentLl().getChildAt(1))
                .getRightTv().getText().toString());

        WishingWellSession.tap(form.getApproverItemView());
        DirectoryUser bea = new DirectoryUser();
        bea.id = Guid.parse(WishingWellSession.BEA);
        ArrayList<DirectoryUser> approvers = new ArrayList<DirectoryUser>();
        approvers.add(bea);
        session.answer(form, new Intent().putExtra("users", approvers));
        WishingWellSession.tap(submitButton(form));
        JSONObject extension = new JSONObject(session.waitForRequest("POST", "Wishes/Add", 1).body).getJSONObject("Extension");
        assertEquals(12 * 3600, extension.getLong("L0"));
        assertEquals("2026-06-02 09:00:00", extension.getString("DT0"));
        assertEquals("2026-06-03 13:00:00", extension.getString("DT1"));
        JSONArray sent = new JSONObject(extension.getString("US0")).getJSONArray("TimeSlots");
        assertEquals("2026-06-02 09:00:00/28800/true", sent.getJSONObject(0).getString("BeginTime") + "/"
                + sent.getJSONObject(0).getLong("Length") + "/" + sent.getJSONObject(0).getBoolean("IsFullDay"));
        assertEquals("2026-06-03 09:00:00/14400/false", sent.getJSONObject(1).getString("BeginTime") + "/"
                + sent.getJSONObject(1).getLong("Length") + "/" + sent.getJSONObject(1).getBoolean("IsFullDay"));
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
}
