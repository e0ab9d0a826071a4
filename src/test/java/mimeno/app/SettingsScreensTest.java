package mimeno.app;

import static mimeno.common.SignedInStandIn.await;
import static mimeno.common.SignedInStandIn.follow;
import static mimeno.common.SignedInStandIn.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import collaboration.infrastructure.ui.InsideWebActivity;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import java.util.concurrent.Callable;

import mimeno.common.SignedInStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private SignedInStandIn standIn;

    @Before
    public void setUp() {
        standIn = new SignedInStandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private static int imageOf(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theTextSizeChosenIsKept() {
        LoginConfiguration.setDefaultTextSize(standIn.app, 0);
        TextSizeActivity screen = Robolectric.buildActivity(TextSizeActivity.class).setup().get();
        assertEquals(R.drawable.all_select, imageOf(screen, R.id.ivNormal));

        tap(screen.findViewById(R.id.llLarge));

        assertEquals(1, LoginConfiguration.getDefaultTextSize(standIn.app));
        assertEquals(R.drawable.all_select, imageOf(screen, R.id.ivLarge));
        assertEquals(R.drawable.deselect, imageOf(screen, R.id.ivNormal));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void notificationSoundIsTurnedOffAndOnAgain() {
        DirectoryConfiguration.setSettingNotificationSound(standIn.app, true);
        NotificationSettingActivity screen = Robolectric.buildActivity(NotificationSettingActivity.class).setup().get();
        assertEquals(R.drawable.switch_open_bg_new, imageOf(screen, R.id.switcher_voice));

        tap(screen.findViewById(R.id.switcher_voice));
        assertFalse(DirectoryConfiguration.getSettingNotificationSound(standIn.app));
        assertEquals(R.drawable.switch_close_bg_new, imageOf(screen, R.id.switcher_voice));

        tap(screen.findViewById(R.id.switcher_voice));
        assertTrue(DirectoryConfiguration.getSettingNotificationSound(standIn.app));
    }

    private UpdateNickNameActivity openNickname() {
        Intent intent = new Intent(standIn.app, UpdateNickNameActivity.class);
        intent.putExtra("persionalInfo", true);
        intent.putExtra("type", 0);
        intent.putExtra("values", "Alex Rivera");
        return Robolectric.buildActivity(UpdateNickNameActivity.class, intent).setup().get();
    }

    @Test
    public void theNicknameIsSavedWithTheRestOfTheProfile() {
        final UpdateNickNameActivity screen = openNickname();
        ((EditText) screen.findViewById(R.id.nickname)).setText("Alex R.");
        tap(screen.findViewById(R.id.confirm));

        String body = standIn.request("POST", "/directory/Users/5f0c2a7e00014a108b2000000000a001/Update").body;
        assertTrue(body, body.contains("\"Name\":\"Alex R.\"") && body.contains("\"Title\":\"Field engineer\""));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
    }

    @Test
    public void aNicknameIsNeitherEmptyNorLongerThanTwelve() {
        UpdateNickNameActivity screen = openNickname();
        EditText nickname = (EditText) screen.findViewById(R.id.nickname);

        nickname.setText("Alexandra Rivera-Stone");
        assertEquals("Alexandra Ri", nickname.getText().toString());

        nickname.setText("");
        tap(screen.findViewById(R.id.confirm));
        assertEquals(screen.getString(R.string.input_can_not_blank), ShadowToast.getTextOfLatestToast());
        assertTrue(standIn.requests("GET", "/directory/Users/5f0c2a7e00014a108b2000000000a001").isEmpty());
    }

    private static void assertRenewalPage(InsideWebActivity page) {
        String url = page.getIntent().getStringExtra("Url");
        assertTrue(url, url.contains("/Corporations/" + SignedInStandIn.CORPORATION + "/FeatureRenewal?lcid="));
    }

    @Test
    public void featuresAreRenewedFromSettingsAndFromMyCorporation() {
        MainActivity main = standIn.signIn();
        assertRenewalPage(SettingsPage.follow(main, R.id.feature_renewal_layout, InsideWebActivity.class));

        final MyCorporationActivity corporation = SettingsPage.follow(main, R.id.corporation_info, MyCorporationActivity.class);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return corporation.findViewById(R.id.feature_renewal_layout).isShown();
            }
        });
        tap(corporation.findViewById(R.id.feature_renewal_layout));
        assertRenewalPage(follow(corporation, InsideWebActivity.class));
    }

    @Test
    public void theProfileRowShowsTheUsersName() {
        final TextView name = (TextView) SettingsPage.open(standIn.signIn()).findViewById(R.id.user_name);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Alex Rivera".contentEquals(name.getText());
            }
        });
    }

    @Test
    public void colleaguesAreInvitedFromSettings() {
        InvitationContactsActivity invitation = SettingsPage.follow(standIn.signIn(), R.id.setting_invitation, InvitationContactsActivity.class);
        Intent intent = invitation.getIntent();
        assertEquals(AppSession.ACCOUNT, intent.getStringExtra("AccountName"));
        assertEquals(SignedInStandIn.CORPORATION, intent.getSerializableExtra("CorporatioinID"));
        assertEquals("Alex Rivera", intent.getStringExtra("UserName"));
    }
}
