package mimeno.livevote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.common.DateTimeUtility;
import android.common.Guid;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.livevote.datamodel.VoteChoice;
import mimeno.livevote.ui.adapter.LvOptionAddAdapter;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.albumutils.ImageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveVoteCreateTest {

	private final LiveVoteScreens screens = new LiveVoteScreens();

	@Before
	public void setUp() {
		screens.signIn();
	}

	@After
	public void tearDown() {
		screens.signOut();
	}

	@Test
	public void aVoteWithATextAndAPictureOptionIsPublishedToItsParticipants() throws Exception {
		BaseActivity home = screens.openHome();
		LiveVoteScreens.tap(home.getTitleBar().getRightLayout().getChildAt(0));
		LvVoteAddActivity add = LiveVoteScreens.follow(home, LvVoteAddActivity.class);

		((EditText) add.findViewById(R.id.lv_publish_page_edit_topic)).setText("Which day for the team photo?");
		assertEquals("29/140", ((TextView) add.findViewById(R.id.text_num)).getText().toString());
		// Published before any option is written: the screen asks for them and sends nothing.
		LiveVoteScreens.tap(add.findViewById(R.id.lv_submit));
		assertEquals(add.getString(R.string.set_lv_option), ShadowToast.getTextOfLatestToast());
		assertTrue(screens.requests("POST", "/livevote/Votes/Add").isEmpty());

		LiveVoteScreens.tap(add.findViewById(R.id.lv_options_add));
		LvOptionsAddActivity options = LiveVoteScreens.follow(add, LvOptionsAddActivity.class);
		ListView rows = (ListView) options.findViewById(R.id.todo_list);
		LiveVoteScreens.tap(LiveVoteScreens.footer(rows));

		// Option A: its text, written in the text editor.
		LiveVoteScreens.tap(rows.getChildAt(0).findViewById(R.id.item_title));
		LvEditTextActivity editor = LiveVoteScreens.follow(options, LvEditTextActivity.class);
		((EditText) editor.findViewById(R.id.edit_title)).setText("Monday");
		LiveVoteScreens.tap(editor.findViewById(R.id.edit_ok));
		LiveVoteScreens.answer(options, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

		// Option B: a picture from the album, cropped, then uploaded to the vote image area.
		LiveVoteScreens.tap(rows.getChildAt(1).findViewById(R.id.item_pick_pic));
		Dialog choose = ShadowDialog.getLatestDialog();
		ListView ways = (ListView) choose.findViewById(R.id.dialog_list);
		ways.performItemClick(ways.getChildAt(1), 1, 1);
		File picture = picture(options);
		ImageItem picked = new ImageItem();
		picked.imagePath = picture.getPath();
		ArrayList<ImageItem> album = new ArrayList<ImageItem>();
		album.add(picked);
		LiveVoteScreens.answer(options, Activity.RESULT_OK, new Intent().putExtra("selectedImageItem", album));
		LiveVoteScreens.answer(options, Activity.RESULT_OK, new Intent().putExtra("image-path", picture.getPath()));
		final ArrayList<VoteChoice> written = ((LvOptionAddAdapter) ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter()).getChoices();
		LiveVoteScreens.await(() -> written.get(1).getImageIds() != null);
		assertEquals(Guid.parse("5f0c2a7e00074a108b20000000007103"), written.get(1).getImageIds().get(0));

		LiveVoteScreens.tap(options.findViewById(R.id.sure));
		LiveVoteScreens.answer(add, Activity.RESULT_OK, shadowOf(options).getResultIntent());
		assertEquals("2 options", ((TextView) add.findViewById(R.id.options_counts)).getText().toString());

		// The participants, as the contact picker hands them back.
		LiveVoteScreens.tap(add.findViewById(R.id.add_participants));
		DirectoryUser carl = new DirectoryUser();
		carl.id = LiveVoteScreens.CARL;
		ArrayList<DirectoryUser> users = new ArrayList<DirectoryUser>();
		users.add(carl);
		LiveVoteScreens.answer(add, Activity.RESULT_OK, new Intent().putExtra("users", users));
		assertEquals("1 chosen", ((TextView) add.findViewById(R.id.participants_counts)).getText().toString());

		// The end of the time window, in the date picker.
		LiveVoteScreens.tap(add.findViewById(R.id.lv_date));
		LvDateTimePickerActivity picker = LiveVoteScreens.follow(add, LvDateTimePickerActivity.class);
		((DatePicker) picker.findViewById(R.id.date_pick)).updateDate(2098, 5, 12);
		LiveVoteScreens.tap(picker.findViewById(R.id.make_sure));
		LiveVoteScreens.answer(add, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("2098-06-12", ((TextView) add.findViewById(R.id.lv_date)).getText().toString());

		LiveVoteScreens.tap(add.findViewById(R.id.lv_submit));
		LiveVoteScreens.await(() -> add.isFinishing());
		JSONObject sent = new JSONObject(screens.requests("POST", "/livevote/Votes/Add").get(0).body);
		assertEquals("Which day for the team photo?", sent.getString("Subject"));
		assertEquals("Monday", sent.getString("Choice0"));
		assertEquals("5f0c2a7e00074a108b20000000007103", new JSONArray(sent.getString("Choice1ImageIds")).getString(0).replace("-", ""));
		assertEquals(1, sent.getInt("ResponseChoiceMaxCount"));
		assertEquals(100, sent.getInt("Status"));
		assertEquals(DateTimeUtility.covertStringToDate("2098-06-12 18:00", "yyyy-MM-dd HH:mm"),
				DateTimeUtility.convertUtcToLocal(DateTimeUtility.covertStringToDate(sent.getString("EndTime"))));
		JSONArray participants = sent.getJSONArray("Participants");
		assertEquals(2, participants.length());
		assertEquals(10, participants.getJSONObject(0).getInt("Role"));
		assertEquals(0, participants.getJSONObject(1).getInt("Role"));
		assertEquals(add.getString(R.string.add_vote_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1004, shadowOf(add).getResultCode());
	}

	/** A picture in the phone's storage. */
	private static File picture(Activity activity) throws Exception {
		File file = new File(activity.getCacheDir(), "photo.png");
		InputStream in = activity.getResources().openRawResource(R.drawable.default_photo);
		FileOutputStream out = new FileOutputStream(file);
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) > 0) {
			out.write(buffer, 0, count);
		}
		out.close();
		in.close();
		return file;
	}
}
