package mimeno.footprintgraph.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.common.Guid;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import mimeno.app.MainActivity;

import collaboration.infrastructure.ui.PickFriendsActivity;
import collaboration.infrastructure.ui.util.PhotoUtility;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class FootprintCheckInTest {

    private static final String CREATE = "/footprintgraph/Footprints/Create";

    private final FootprintScreens screens = new FootprintScreens();

    @Before
    public void setUp() {
        screens.signIn();
    }

    @After
    public void tearDown() {
        screens.signOut();
    }

    /** The check-in screen opened from today's page, as the third check-in of the day. */
    private CreateFootprintActivity openCheckIn(MainActivity home) {
        FootprintScreens.await(() -> home.getString(R.string.today_footprint_count, 2).equals(FootprintScreens.text(home, R.id.today_count)));
        FootprintScreens.tap(home.findViewById(R.id.today_check_in));
        assertEquals(3, shadowOf(home).peekNextStartedActivity().getIntExtra("FootprintNum", 0));
        final CreateFootprintActivity checkIn = FootprintScreens.follow(home, CreateFootprintActivity.class);
        // The time comes from the server.
        FootprintScreens.await(() -> FootprintScreens.text(checkIn, R.id.tv_time).length() > 0);
        return checkIn;
    }

    @Test
    public void aFootprintWithAPickedPlaceTextPhotoAndColleagues() throws Exception {
        screens.allowLocation();
        MainActivity home = screens.openModule();
        final CreateFootprintActivity checkIn = openCheckIn(home);

        screens.standAt(31.2304, 121.4737, () -> FootprintScreens.text(checkIn, R.id.tv_address).startsWith("Unknown place"));
        // Locating stops after eight seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));

        // AMap's search for the places around needs its servers; the check-in screen hands the
        // places it finds to the place picker, as here.
        ArrayList<PoiItem> places = new ArrayList<PoiItem>();
        places.add(new PoiItem("B0001", new LatLonPoint(31.2305, 121.4736), "Harbor Cafe", "12 Harbor Road"));
        places.add(new PoiItem("B0002", new LatLonPoint(31.2310, 121.4741), "Harbor Museum", "20 Harbor Road"));
        checkIn.startActivityForResult(new Intent(checkIn, SelectedAddressActivity.class)
                .putParcelableArrayListExtra("PoiItems", places).putExtra("LocatedTitle", ""), 102);
        final SelectedAddressActivity picker = FootprintScreens.follow(checkIn, SelectedAddressActivity.class);
        assertEquals(picker.getString(R.string.check_address_count, 3), FootprintScreens.text(picker, R.id.select_address_type_count));

        // One more kind of place: catering.
        FootprintScreens.tap(picker.findViewById(R.id.select_address_type));
        CheckAddressTypeActivity kinds = FootprintScreens.follow(picker, CheckAddressTypeActivity.class);
        FootprintScreens.tapRow((ListView) kinds.findViewById(R.id.typeList), 6);
        FootprintScreens.tap(FootprintScreens.findText(kinds.getWindow().getDecorView(), kinds.getString(R.string.crop_save)));
        FootprintScreens.answer(picker, kinds);
        assertEquals("商务住宅|公司企业|政府机构及社会团体|餐饮服务", DirectoryConfiguration.getAddressTypeDefaultValue(screens.app));
        assertEquals(picker.getString(R.string.check_address_count, 4), FootprintScreens.text(picker, R.id.select_address_type_count));

        FootprintScreens.tapRow((ListView) picker.findViewById(R.id.address_list), 0);
        FootprintScreens.answer(checkIn, picker);
        assertEquals("Harbor Cafe", FootprintScreens.text(checkIn, R.id.tv_address));

        ((EditText) checkIn.findViewById(R.id.et_message)).setText("Visiting the cafe's owner");

        // A photo from the camera.
        FootprintScreens.tapRow((GridView) checkIn.findViewById(R.id.image_gv), 0);
        Uri photoUri = shadowOf(checkIn).peekNextStartedActivityForResult().intent.getParcelableExtra("uri");
        File photo = new File(PhotoUtility.getPhotoUtilityCacheFolder(), photoUri.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        FootprintScreens.answerStarted(checkIn, Activity.RESULT_OK, null);
        assertEquals(2, ((GridView) checkIn.findViewById(R.id.image_gv)).getAdapter().getCount());

        // Bea and Carl are told.
        FootprintScreens.tap(checkIn.findViewById(R.id.add_association));
        PickFriendsActivity colleagues = FootprintScreens.follow(checkIn, PickFriendsActivity.class);
        FootprintScreens.pickColleagues(colleagues, FootprintScreens.BEA, FootprintScreens.CARL);
        FootprintScreens.tap(FootprintScreens.findText(colleagues.getWindow().getDecorView(),
                colleagues.getString(R.string.pick_friends_confirm_count, 2)));
        FootprintScreens.answer(checkIn, colleagues);
        assertEquals(checkIn.getString(R.string.create_footprint_association_num, 2), FootprintScreens.text(checkIn, R.id.tv_association));

        FootprintScreens.tap(checkIn.findViewById(R.id.button_check_in));
        FootprintScreens.await(() -> checkIn.isFinishing());
        assertEquals(checkIn.getString(R.string.toast_sign_successful), ShadowToast.getTextOfLatestToast());
        assertEquals(1, screens.requests("POST", "/image/fg/Upload").size());

        RecordedRequest created = screens.requests("POST", CREATE).get(0);
        JSONObject footprint = new JSONObject(created.body).getJSONObject("Footprint");
        assertEquals("Visiting the cafe's owner", footprint.getString("Description"));
        assertTrue(footprint.getString("AddressName"), footprint.getString("AddressName").matches("Harbor Cafe\\[.*12 Harbor Road\\]"));
        assertEquals(3123050000L, footprint.getLong("AddressLatitude"));
        assertEquals(12147360000L, footprint.getLong("AddressLongitude"));
        JSONArray images = new JSONArray(footprint.getString("ImagesJson"));
        assertEquals(Guid.parse("5f0c2a7e-000f-4a10-8b20-00000000f204"), Guid.parse(images.getJSONObject(0).getString("ImageId")));
        JSONArray told = footprint.getJSONArray("FootprintAts");
        assertEquals(2, told.length());
        assertEquals(FootprintScreens.BEA, Guid.parse(told.getJSONObject(0).getString("TargetUserId")));
        assertEquals(FootprintScreens.CARL, Guid.parse(told.getJSONObject(1).getString("TargetUserId")));

        // Today's page loads the day again.
        FootprintScreens.await(() -> screens.requests("GET", FootprintScreens.userPath(FootprintScreens.ME, "/Footprints")).size() == 2);
    }

    @Test
    public void noPlaceAndNoPhotoIsRefused() {
        // The user does not let the app locate them.
        MainActivity home = screens.openModule();
        CreateFootprintActivity checkIn = openCheckIn(home);
        ((EditText) checkIn.findViewById(R.id.et_message)).setText("Somewhere");

        FootprintScreens.tap(checkIn.findViewById(R.id.button_check_in));

        assertEquals(checkIn.getString(R.string.create_footprint_location_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(!checkIn.isFinishing());
        assertEquals(0, screens.requests("POST", CREATE).size());
    }
}
