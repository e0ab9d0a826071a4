package mimeno.app;

import static mimeno.common.SignedInStandIn.await;
import static mimeno.common.SignedInStandIn.findText;
import static mimeno.common.SignedInStandIn.follow;
import static mimeno.common.SignedInStandIn.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.common.Utils.NotificationCenter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.PickFriendsActivity;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import mimeno.app.search.UserManageSearchHistoryActivity;
import mimeno.app.search.UserManageSearchResultActivity;
import mimeno.common.SignedInStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class CorporationScreensTest {

    private static final String CORPORATION = "/directory/Corporations/5f0c2a7e3b1d4c8e9a612d4b7e8f1c30/";

    private SignedInStandIn standIn;

    @Before
    public void setUp() {
        standIn = new SignedInStandIn();
        DirectoryConfiguration.setCorporationInfoName(standIn.app, "Northwind");
        DirectoryConfiguration.setCorporationInfoReadableId(standIn.app, 80417L);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** The corporation screen as the settings open it, once it knows the user's role. */
    private MyCorporationActivity openCorporation(int accountType, String accountName) {
        LoginConfiguration.setAccountType(standIn.app, accountType);
        LoginConfiguration.setAccountName(standIn.app, accountName);
        final MyCorporationActivity screen = Robolectric.buildActivity(MyCorporationActivity.class).setup().get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.findViewById(R.id.change_corporation).getVisibility() == View.VISIBLE;
            }
        });
        return screen;
    }

    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static void awaitFinished(final Activity screen) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
    }

    @Test
    public void aMemberLeavesTheCorporation() {
        MyCorporationActivity screen = openCorporation(10, "13800138000");
        assertEquals(screen.getString(R.string.normal_user), ((TextView) screen.findViewById(R.id.corporation_identity)).getText().toString());

        tap(screen.findViewById(R.id.change_corporation));
        confirm();

        assertEquals("accountName=13800138000", standIn.request("POST", CORPORATION + "Accounts/10/Exit").query);
        awaitFinished(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void theOnlyAdministratorNamesASuccessorBeforeLeaving() {
        MyCorporationActivity screen = openCorporation(1, "alex.rivera@example.com");
        tap(screen.findViewById(R.id.change_corporation));
        confirm();

        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(PickFriendsActivity.class.getName(), picker.getComponent().getClassName());
        DirectoryUser bea = new DirectoryUser();
        bea.id = SignedInStandIn.BEA;
        ArrayList<DirectoryUser> picked = new ArrayList<DirectoryUser>();
        picked.add(bea);
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("users", picked));

        RecordedRequest successor = standIn.request("POST", "/directory/Groups/5f0c2a7e00094a108b2000000000c001/Members/Add");
        assertTrue(successor.body, successor.body.contains("5f0c2a7e00014a108b2000000000a002"));
        standIn.request("POST", CORPORATION + "Accounts/1/Exit");
        awaitFinished(screen);
    }

    @Test
    public void theCorporationsQrCodeOpensItsSignUp() throws Exception {
        MyCorporationActivity corporation = openCorporation(1, "alex.rivera@example.com");
        tap(corporation.findViewById(R.id.corporation_qr_info));
        MyCorporationQrActivity screen = follow(corporation, MyCorporationQrActivity.class);

        assertEquals("Northwind", ((TextView) screen.findViewById(R.id.name)).getText().toString());
        assertEquals("80417", ((TextView) screen.findViewById(R.id.readable_id)).getText().toString());
        Bitmap qr = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.qr)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals("http://qr.corp.example?a=SignUp&cId=5f0c2a7e3b1d4c8e9a612d4b7e8f1c30", text);
    }

    @Test
    public void anAdministratorDisablesAUserAndFindsAnother() {
        MyCorporationActivity corporation = openCorporation(1, "alex.rivera@example.com");
        assertEquals(View.VISIBLE, corporation.findViewById(R.id.ll_manager_view).getVisibility());
        tap(corporation.findViewById(R.id.corporation_user_manage));
        final UserManageListActivity users = follow(corporation, UserManageListActivity.class);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(users, "Enabled users (2)") != null;
            }
        });
        assertNotNull(findText(users, "Carl Duarte"));

        View beaRow = (View) findText(users, "Bea Chen").getParent();
        TextView disable = (TextView) beaRow.findViewById(R.id.user_manage_disable);
        assertEquals(users.getString(R.string.user_manage_disable), disable.getText().toString());
        tap(disable);
        assertEquals("disabled=true", standIn.request("POST", "/directory/Users/5f0c2a7e00014a108b2000000000a002/UpdateStatus").query);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView bea = findText(users, "Bea Chen");
                return users.getString(R.string.user_manage_enable).contentEquals(
                        ((TextView) ((View) bea.getParent()).findViewById(R.id.user_manage_disable)).getText());
            }
        });

        tap(users.getTitleBar().getRightLayout().getChildAt(0));
        UserManageSearchHistoryActivity search = follow(users, UserManageSearchHistoryActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((SearchView) search.findViewById(collaboration.infrastructure.ui.R.id.search_history_search_view)).setQuery("Carl", true);
        final UserManageSearchResultActivity result = follow(search, UserManageSearchResultActivity.class);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(result, "Carl Duarte") != null;
            }
        });
        assertEquals(null, findText(result, "Bea Chen"));

        // Carl, found, is disabled there.
        tap(((View) findText(result, "Carl Duarte").getParent()).findViewById(R.id.user_manage_disable));
        assertEquals("disabled=true", standIn.request("POST", "/directory/Users/5f0c2a7e00014a108b2000000000a003/UpdateStatus").query);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result.getString(R.string.user_manage_enable).contentEquals(((TextView) ((View) findText(result, "Carl Duarte")
                        .getParent()).findViewById(R.id.user_manage_disable)).getText());
            }
        });
    }

    @Test
    public void aFilterOrSearchBeforeTheUsersLoadWaitsForThem() {
        standIn.server.answer("GET", CORPORATION + "ManagedUsers", "{\"Code\": 1, \"Description\": \"busy\"}");
        final UserManageListActivity users = Robolectric.buildActivity(UserManageListActivity.class).setup().get();
        standIn.request("GET", CORPORATION + "ManagedUsers");
        shadowOf(Looper.getMainLooper()).idle();

        tap(users.getTitleBar().getTitleTextLayout().getChildAt(0));
        tap(shadowOf(standIn.app).getLatestPopupWindow().getContentView().findViewById(R.id.manage_disable));
        NotificationCenter.getInstance().postNotification(8310, "Dana");
        shadowOf(Looper.getMainLooper()).idle();

        // the users come, the disabled ones shown as chosen
        standIn.server.answer("GET", CORPORATION + "ManagedUsers", "{\"Code\": 0, \"Users\": ["
                + "{\"Id\": \"5f0c2a7e-0001-4a10-8b20-00000000a004\", \"Name\": \"Dana Ek\", \"Disabled\": true}]}");
        NotificationCenter.getInstance().postNotification(8311, null);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(users, "Disabled users (1)") != null;
            }
        });
    }

    @Test
    public void theAdministratorsAreListed() {
        MyCorporationActivity corporation = openCorporation(1, "alex.rivera@example.com");
        tap(corporation.findViewById(R.id.corporation_manager_info));
        final CorporationManagerListActivity managers = follow(corporation, CorporationManagerListActivity.class);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(managers, "Alex Rivera") != null;
            }
        });
    }
}
