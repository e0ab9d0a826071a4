package collaboration.infrastructure.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import collaboration.infrastructure.ui.externaluser.ExternalUserAddExternalUserActivity;
import collaboration.infrastructure.ui.externaluser.ExternalUserConfirmExternalUserActivity;
import collaboration.infrastructure.ui.externaluser.ExternalUserSearchExternalUserActivity;
import collaboration.infrastructure.ui.externaluser.ExternalUserVerifyActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExternalUserRequestTest {

    private static final String ME = DirectoryStandIn.id(DirectoryStandIn.ME);

    private DirectoryStandIn standIn;

    @Before
    public void setUp() {
        standIn = new DirectoryStandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private static Intent nextStarted(final Activity activity) {
        final Intent[] started = new Intent[1];
        DirectoryStandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    @Test
    public void aRequestIsSentToTheAccountFound() {
        ExternalUserSearchExternalUserActivity search = Robolectric.buildActivity(ExternalUserSearchExternalUserActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.external_user_search_account)).setText("hal.ives@harbor.example");
        DirectoryStandIn.click(search.findViewById(R.id.external_user_search_btn));
        assertEquals("accountName=hal.ives%40harbor.example",
                standIn.request("GET", "Corporations/" + DirectoryStandIn.id(DirectoryStandIn.CORPORATION) + "/Accounts/1/ExternalUser").query);

        Intent addIntent = nextStarted(search);
        ExternalUserAddExternalUserActivity add = Robolectric.buildActivity(ExternalUserAddExternalUserActivity.class, addIntent).setup().get();
        assertEquals("Hal Ives", ((TextView) add.findViewById(R.id.external_user_name)).getText().toString());
        assertEquals("Harbor Logistics", ((TextView) add.findViewById(R.id.external_user_company)).getText().toString());
        ((EditText) add.findViewById(R.id.input_comments)).setText("Good to meet you");
        DirectoryStandIn.click(add.findViewById(R.id.external_user_add_bt));

        String body = standIn.request("POST", "Users/" + ME + "/ExternalUserRequests/Send").body;
        assertTrue(body, body.contains("\"TargetUserId\":\"5f0c2a7e00044a108b2000000000d003\""));
        assertTrue(body, body.contains("Good to meet you"));
    }

    @Test
    public void aContactIsFoundByMobileNumber() {
        ExternalUserSearchExternalUserActivity search = Robolectric.buildActivity(ExternalUserSearchExternalUserActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.external_user_search_account)).setText("13900139000");
        DirectoryStandIn.click(search.findViewById(R.id.external_user_search_btn));
        assertEquals("accountName=13900139000",
                standIn.request("GET", "Corporations/" + DirectoryStandIn.id(DirectoryStandIn.CORPORATION) + "/Accounts/10/ExternalUser").query);

        ExternalUserAddExternalUserActivity add = Robolectric.buildActivity(ExternalUserAddExternalUserActivity.class, nextStarted(search)).setup().get();
        assertEquals("Ivy Lund", ((TextView) add.findViewById(R.id.external_user_name)).getText().toString());
    }

    @Test
    public void aRequestReceivedIsConfirmed() {
        ExternalUserVerifyActivity verify = Robolectric.buildActivity(ExternalUserVerifyActivity.class).setup().get();
        final ListView requests = (ListView) verify.findViewById(R.id.external_user_verify_list);
        DirectoryStandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return requests.getAdapter().getCount() == 1;
            }
        });
        standIn.request("POST", "Users/" + ME + "/ExternalUserRequests/MarkRead");
        View row = requests.getAdapter().getView(0, null, requests);
        row.performClick();

        Intent confirmIntent = nextStarted(verify);
        final ExternalUserConfirmExternalUserActivity confirm =
                Robolectric.buildActivity(ExternalUserConfirmExternalUserActivity.class, confirmIntent).setup().get();
        DirectoryStandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return confirm.findViewById(R.id.confirm_page_ok_btn).isEnabled();
            }
        });
        assertEquals("Gus Hale", ((TextView) confirm.findViewById(R.id.external_user_name)).getText().toString());
        assertEquals("We met at the fair", ((TextView) confirm.findViewById(R.id.input_comments)).getText().toString());
        DirectoryStandIn.click(confirm.findViewById(R.id.confirm_page_ok_btn));

        String body = standIn.request("POST", "Users/" + ME + "/ExternalUserRequests/5f0c2a7e00064a108b2000000000f001/Response").body;
        assertTrue(body, body.contains("\"Status\":1"));
    }
}
