package mimeno.wishingwell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.common.Guid;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import mimeno.wishingwell.entity.TimeEntity;
import mimeno.wishingwell.ui.utils.WWConstDef;

import collaboration.infrastructure.directory.models.DirectoryUser;


import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * What an application form asks of each field its template's metadata names before it sends the
 * application: an amount (kept to two decimals, sent in ten-thousandths), a number, a time, an
 * address, an approver; and how long a text may be.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldRulesTest {
    private WishingWellSession session;

    @Before
    public void signIn() {
        session = new WishingWellSession();
    }

    @After
    public void signOut() {
        session.close();
    }

    private static View submitButton(WWAddCommonActivity form) {
        ViewGroup right = form.getTitleBar().getRightLayout();
        return right.getChildAt(right.getChildCount() - 1);
    }

    private static EditText field(WWAddCommonActivity form, int index) {
        LinearLayout content = form.getApplyTypeContentLl();
        return (EditText) content.getChildAt(index).findViewById(R.id.apply_item_right_tv);
    }

    private void submitRefused(WWAddCommonActivity form, String toast) {
        WishingWellSession.tap(submitButton(form));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertTrue(session.requests("POST", "Wishes/Add").isEmpty());
    }

    private void chooseApprover(WWAddCommonActivity form) {
        WishingWellSession.tap(form.getApproverItemView());
        DirectoryUser bea = new DirectoryUser();
        bea.id = Guid.parse(WishingWellSession.BEA);
        ArrayList<DirectoryUser> approvers = new ArrayList<DirectoryUser>();
        approvers.add(bea);
        Intent data = new Intent();
        data.putExtra("users", approvers);
        session.answer(form, data);
    }

    @Test
    public void anExpenseNeedsItsAmountNumberAndApprover() throws Exception {
        WWAddCommonActivity form = WishingWellSession.openForm(WishingWellSession.template("Expenses"));
        submitRefused(form, "Enter the amount first");

        field(form, 0).setText("12.345");
        assertEquals("12.34", field(form, 0).getText().toString());
        submitRefused(form, "Enter the number first");

        field(form, 1).setText("3");
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 70; i++) {
            longText.append('x');
        }
        field(form, 2).setText(longText);
        assertEquals(64, field(form, 2).getText().length());
        submitRefused(form, "Add at least one approver");

        chooseApprover(form);
        WishingWellSession.tap(submitButton(form));
        JSONObject extension = new JSONObject(session.waitForRequest("POST", "Wishes/Add", 1).body).getJSONObject("Extension");
        assertEquals(123400, extension.getLong("L3"));
        assertEquals(3, extension.getLong("L4"));
        assertEquals(64, extension.getString("SS2").length());
    }

    @Test
    public void aTripNeedsItsTimeAndDestination() throws Exception {
        WWAddCommonActivity form = WishingWellSession.openForm(WishingWellSession.template("Business trip"));
        chooseApprover(form);
        submitRefused(form, "Choose the time first");

        WishingWellSession.tap(form.getApplyTypeContentLl().getChildAt(1));
        TimeEntity day = new TimeEntity();
        Calendar start = Calendar.getInstance();
        day.setKey("2026/06/01");
        day.setStartTime(start.getTime());
        day.setEndTime(start.getTime());
        day.setHours(2);
        ArrayList<TimeEntity> slots = new ArrayList<TimeEntity>();
        slots.add(day);
        HashMap<String, TimeEntity> byDay = new HashMap<String, TimeEntity>();
        byDay.put(day.getKey(), day);
        Intent chosen = new Intent();
        chosen.putExtra(WWConstDef.SELECT_TIME_BACK_TO_ADD_COMMON_ACTIVITY, slots);
        chosen.putExtra(WWConstDef.SELECT_TIME_MAP_BACK_TO_ADD_COMMON_ACTIVITY, byDay);
        session.answer(form, chosen);
        submitRefused(form, "Choose the address first");

        // A purpose may be long: up to 512 characters.
        StringBuilder purpose = new StringBuilder();
        for (int i = 0; i < 600; i++) {
            purpose.append('y');
        }
        field(form, 3).setText(purpose);
        assertEquals(512, field(form, 3).getText().length());
    }
}
