package collaboration.infrastructure.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.common.Guid;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserDetailTest {

    private DirectoryStandIn standIn;

    @Before
    public void setUp() {
        standIn = new DirectoryStandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private UserDetailActivity openDetail(Guid userId) {
        Intent intent = new Intent(standIn.app, UserDetailActivity.class);
        intent.putExtra("UserId", userId);
        return Robolectric.buildActivity(UserDetailActivity.class, intent).setup().get();
    }

    private static void waitForText(final TextView view, final String text) {
        DirectoryStandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.contentEquals(view.getText());
            }
        });
    }

    @Test
    public void aColleaguesCardShowsTheirDetails() {
        UserDetailActivity activity = openDetail(DirectoryStandIn.BEA);
        waitForText((TextView) activity.findViewById(R.id.user_detail_name), "Bea Chen");

        assertEquals("Sales lead", ((TextView) activity.findViewById(R.id.user_detail_position)).getText().toString());
        assertEquals("bea.chen@example.com", ((TextView) activity.findViewById(R.id.user_detail_email)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.user_detail_edit).getVisibility());
    }

    @Test
    public void editingOnesOwnProfileSendsTheChanges() {
        UserDetailActivity detail = openDetail(DirectoryStandIn.ME);
        waitForText((TextView) detail.findViewById(R.id.user_detail_name), "Alex Rivera");
        DirectoryStandIn.click(detail.findViewById(R.id.user_detail_edit));
        Intent editIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(UserDetailEditActivity.class.getName(), editIntent.getComponent().getClassName());

        final UserDetailEditActivity edit = Robolectric.buildActivity(UserDetailEditActivity.class, editIntent).setup().get();
        EditText name = (EditText) edit.findViewById(R.id.personal_cname);
        waitForText(name, "Alex Rivera");
        name.setText("Alexandra Rivera");
        ((EditText) edit.findViewById(R.id.personal_mobile)).setText("13800138000");
        ((EditText) edit.findViewById(R.id.personal_phone)).setText("13800138001");
        DirectoryStandIn.click(DirectoryStandIn.findText(edit, edit.getString(R.string.edit_user_ok)));

        String body = standIn.request("POST", "Users/" + DirectoryStandIn.id(DirectoryStandIn.ME) + "/Update").body;
        assertTrue(body, body.contains("\"Name\":\"Alexandra Rivera\""));
        assertTrue(body, body.contains("\"Mobile\":\"13800138000\""));
        DirectoryStandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    @Test
    public void aLandlineOfficePhoneIsSaved() {
        Intent intent = new Intent(standIn.app, UserDetailEditActivity.class);
        intent.putExtra("UserId", DirectoryStandIn.ME);
        UserDetailEditActivity edit = Robolectric.buildActivity(UserDetailEditActivity.class, intent).setup().get();
        waitForText((EditText) edit.findViewById(R.id.personal_cname), "Alex Rivera");
        ((EditText) edit.findViewById(R.id.personal_mobile)).setText("13800138000");
        ((EditText) edit.findViewById(R.id.personal_phone)).setText("010-62345678");
        DirectoryStandIn.click(DirectoryStandIn.findText(edit, edit.getString(R.string.edit_user_ok)));

        String body = standIn.request("POST", "Users/" + DirectoryStandIn.id(DirectoryStandIn.ME) + "/Update").body;
        assertTrue(body, body.contains("\"OfficeTel\":\"010-62345678\""));
    }
}
