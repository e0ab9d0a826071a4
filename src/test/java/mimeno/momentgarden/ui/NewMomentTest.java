package mimeno.momentgarden.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import collaboration.infrastructure.utilities.LoginConfiguration;

import com.garmedor.moss.module.MossFile;
import com.garmedor.moss.mossfiledb.MossFileDB;
import com.garmedor.yammer.ui.YammerWebLoginActivity;

import collaboration.infrastructure.ui.BaseActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class NewMomentTest {

    private final MomentScreens screens = new MomentScreens();
    @Rule
    public final TestName test = new TestName();

    @Before
    public void setUp() {
        // the SharePoint case's user chose Office 365, whose sign-in gives its file service
        if (test.getMethodName().contains("SharePoint")) {
            LoginConfiguration.setAccountType(screens.app, 365);
        }
        screens.signIn(MomentScreens.ME);
    }

    @After
    public void tearDown() {
        screens.signOut();
    }


    /** The screen that the item of the home screen's "+" menu opens. */
    private <T extends Activity> T openFromAddMenu(int item, Class<T> type) {
        BaseActivity home = screens.openHome();
        MomentScreens.click(home.getTitleBar().getRightLayout().getChildAt(0));
        MomentScreens.click(shadowOf(screens.app).getLatestPopupWindow().getContentView().findViewById(item));
        return MomentScreens.startedActivity(home, type);
    }

    private void publish(Activity screen, int label) {
        MomentScreens.click(MomentScreens.findText(screen.getWindow().getDecorView(), screen.getString(label)));
    }

    @Test
    public void aMomentWithTextAndPhotosFromTheAlbum() throws Exception {
        AlbumStandIn.addPhoto("Camera", "river.jpg");
        shadowOf(screens.app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        NewMomentActivity newMoment = openFromAddMenu(R.id.tv_share_news, NewMomentActivity.class);

        ((EditText) newMoment.findViewById(R.id.moment_message)).setText("Lunch by the river");
        MomentScreens.click(newMoment.findViewById(R.id.add_image_temp_view));
        MomentScreens.chooseInDialog(1);
        ShadowActivity.IntentForResult pick = shadowOf(newMoment).getNextStartedActivityForResult();
        SelectPhotosActivity picker = MomentScreens.build(SelectPhotosActivity.class, pick.intent);
        final GridView grid = (GridView) picker.findViewById(R.id.gv_photos_list);
        MomentScreens.await(() -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        MomentScreens.click(grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_photo_image));
        MomentScreens.click(picker.findViewById(R.id.btn_photo_ok));
        shadowOf(newMoment).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        publish(newMoment, R.string.publish);
        RecordedRequest upload = screens.request("POST", "/image/mg/Upload");
        assertTrue(upload.body.length() > 0);
        String body = screens.request("POST", "/momentgarden/Moments/Create").body;
        assertTrue(body, body.contains("\"Text\":\"Lunch by the river\""));
        assertTrue(body, body.contains("5f0c2a7e-0007-4a10-8b20-000000007203") || body.contains("5f0c2a7e00074a108b20000000007203"));
        MomentScreens.await(() -> newMoment.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(newMoment).getResultCode());
    }

    @Test
    public void aPhotoUntickedInThePreviewCanBeTickedAgain() throws Exception {
        AlbumStandIn.addPhoto("Camera", "river.jpg");
        shadowOf(screens.app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        SelectPhotosActivity picker = MomentScreens.build(SelectPhotosActivity.class, new Intent(screens.app, SelectPhotosActivity.class));
        final GridView grid = (GridView) picker.findViewById(R.id.gv_photos_list);
        MomentScreens.await(() -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        MomentScreens.click(grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_photo_image));
        MomentScreens.click(picker.findViewById(R.id.btn_photo_review));
        View tick = picker.getTitleBar().getRightLayout().getChildAt(0);
        MomentScreens.click(tick);
        MomentScreens.click(tick);
        MomentScreens.click(picker.findViewById(R.id.btn_photo_ok));
        assertEquals(1, ((ArrayList<?>) shadowOf(picker).getResultIntent().getSerializableExtra("selectedImageItem")).size());
    }

    @Test
    public void aMomentWithAVoiceRecording() throws Exception {
        NewMomentActivity newMoment = openFromAddMenu(R.id.tv_share_news, NewMomentActivity.class);
        MomentScreens.click(newMoment.findViewById(R.id.add_record_view));
        ShadowActivity.IntentForResult recordIntent = shadowOf(newMoment).getNextStartedActivityForResult();
        RecordActivity record = MomentScreens.build(RecordActivity.class, recordIntent.intent);
        View button = record.findViewById(R.id.record);
        // held for two and a half seconds (the screen reads the wall clock), the finger staying on
        // the button
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 12, 12, 0));
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12, 12, 0));
        Intent recorded = shadowOf(record).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(record).getResultCode());
        // what the microphone wrote
        Files.write(new File(recorded.getStringExtra("recorderPath")).toPath(), new byte[]{35, 33, 65, 77, 82, 10});
        shadowOf(newMoment).receiveResult(recordIntent.intent, Activity.RESULT_OK, recorded);

        publish(newMoment, R.string.publish);
        RecordedRequest upload = screens.request("POST", "/audio/mg/Upload");
        assertTrue(upload.query, Integer.parseInt(upload.query.replace("durationMilliseconds=", "")) >= 2500);
        String body = screens.request("POST", "/momentgarden/Moments/Create").body;
        assertTrue(body, body.contains("5f0c2a7e-0007-4a10-8b20-000000007302") || body.contains("5f0c2a7e00074a108b20000000007302"));
    }

    /** Budget.xlsx picked on the device from the "+" menu's Document, its attachment uploaded. */
    private UploadDocumentActivity pickBudget() throws Exception {
        File document = new File(Environment.getExternalStorageDirectory(), "Budget.xlsx");
        Files.write(document.toPath(), new byte[]{80, 75, 3, 4, 20, 0});
        shadowOf(screens.app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        ChooseDocumentActivity choose = openFromAddMenu(R.id.tv_share_file, ChooseDocumentActivity.class);
        ListView files = (ListView) choose.findViewById(R.id.file_tree);
        int position = java.util.Arrays.asList(new File(Environment.getExternalStorageDirectory().getPath()).list()).indexOf("Budget.xlsx");
        files.performItemClick(files.getAdapter().getView(position, null, files), position, position);
        UploadDocumentActivity upload = MomentScreens.startedActivity(choose, UploadDocumentActivity.class);
        TextView status = (TextView) upload.findViewById(R.id.tv_upload_status);
        MomentScreens.await(() -> upload.getString(R.string.upload_statues_succeed).contentEquals(status.getText()));
        return upload;
    }

    @Test
    public void aMomentWithADocument() throws Exception {
        UploadDocumentActivity upload = pickBudget();
        assertEquals(6, screens.request("POST", "/momentgarden/Moments/Attachments/Add").body.length());

        ((EditText) upload.findViewById(R.id.et_document_message)).setText("This year's budget");
        publish(upload, R.string.publish);
        String body = screens.request("POST", "/momentgarden/Moments/Create").body;
        assertTrue(body, body.contains("Budget.xlsx"));
        assertTrue(body, body.contains("This year's budget"));
    }

    @Test
    public void aDocumentAlsoSharedToSharePointIsKeptUnderItsName() throws Exception {
        UploadDocumentActivity upload = pickBudget();
        upload.findViewById(R.id.sharepoint_cb_icon).performClick();
        publish(upload, R.string.publish);
        screens.request("PUT", "/moss/v1.0/users/alex.rivera@example.com/drive/root:/MomentGarden/Budget.xlsx:/content");
        MomentScreens.await(() -> MossFileDB.getMossfiles(screens.app).size() == 1);
        MossFile kept = MossFileDB.getMossfiles(screens.app).get(0);
        assertEquals("01MOSS0000MOMENTUPLOAD-Budget.xlsx Budget.xlsx", kept.baseId + " " + kept.name);
    }

    @Test
    public void aMomentFromALink() {
        NewMomentViaUrlActivity share = openFromAddMenu(R.id.tv_share_web, NewMomentViaUrlActivity.class);
        MomentScreens.click(share.findViewById(R.id.new_moment_url_cover));
        ((EditText) share.findViewById(R.id.new_moment_url)).setText("http://news.example.com/new-office");
        MomentScreens.click(share.findViewById(R.id.preview_url_btn));
        TextView preview = (TextView) share.findViewById(R.id.preview_text_view);
        MomentScreens.await(() -> "Northwind news: the new office opens".contentEquals(preview.getText()));
        assertTrue(screens.request("POST", "/mimeno/WebParser/ParseWeb").query.contains("new-office"));

        publish(share, R.string.share_btn);
        String body = screens.request("POST", "/momentgarden/Moments/Create").body;
        assertTrue(body, body.contains("Northwind news: the new office opens"));
        MomentScreens.await(() -> share.isFinishing());
    }

    @Test
    public void aLinkMomentWithoutALinkIsRefused() {
        NewMomentViaUrlActivity share = openFromAddMenu(R.id.tv_share_web, NewMomentViaUrlActivity.class);
        publish(share, R.string.share_btn);
        assertEquals(share.getString(R.string.new_url_moment_url_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(share.isFinishing());
        assertTrue(screens.requests("POST", "/momentgarden/Moments/Create").isEmpty());
    }

    @Test
    public void aMomentAlsoPostedToYammer() {
        // signed in with an Office 365 account (type 365)
        LoginConfiguration.setAccountType(screens.app, 365);
        NewMomentActivity newMoment = openFromAddMenu(R.id.tv_share_news, NewMomentActivity.class);
        ((EditText) newMoment.findViewById(R.id.moment_message)).setText("Hello from the moments");
        // not signed in to Yammer yet: ticking the box asks for the sign-in
        MomentScreens.click(newMoment.findViewById(R.id.yammer_cb_icon));
        ShadowActivity.IntentForResult signInIntent = shadowOf(newMoment).getNextStartedActivityForResult();
        YammerWebLoginActivity signIn = MomentScreens.build(YammerWebLoginActivity.class, signInIntent.intent);
        WebView page = (WebView) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, YammerWebLoginActivity.REDIRECT_URI + "#access_token=yammer-1&token_type=Bearer");
        shadowOf(newMoment).receiveResult(signInIntent.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        assertTrue(((CheckBox) newMoment.findViewById(R.id.yammer_cb_icon)).isChecked());

        publish(newMoment, R.string.publish);
        RecordedRequest posted = screens.request("POST", "/yammer/api/v1/messages.json");
        assertEquals("Bearer yammer-1", posted.headers.get("Authorization"));
        assertTrue(posted.body, posted.body.contains("Hello from the moments"));
        String body = screens.request("POST", "/momentgarden/Moments/Create").body;
        assertTrue(body, body.contains("Hello from the moments"));
    }
}
