package mimeno.app;

import static mimeno.common.SignedInStandIn.await;
import static mimeno.common.SignedInStandIn.findText;
import static mimeno.common.SignedInStandIn.follow;
import static mimeno.common.SignedInStandIn.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import mimeno.app.search.ContactSearchHistoryActivity;
import mimeno.app.search.ContactSearchResultActivity;
import mimeno.common.SignedInStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ContactInvitationTest {

    /** The phone's address book: two people with mobile numbers. */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(selectionArgs[0])) {
                cursor.addRow(new Object[]{"101", "Bea Chen", "13900139001"});
                cursor.addRow(new Object[]{"102", "Carl Duarte", "13900139002"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private SignedInStandIn standIn;

    @Before
    public void setUp() {
        standIn = new SignedInStandIn();
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private InvitationContactsActivity invitation;

    /** Alex opens the invitation list and searches "bea": Bea Chen alone is found. */
    private ContactSearchResultActivity searchBea() {
        Intent intent = new Intent(standIn.app, InvitationContactsActivity.class);
        intent.putExtra("AccountName", "13800138000");
        intent.putExtra("AccountType", 10);
        intent.putExtra("CorporatioinID", SignedInStandIn.CORPORATION);
        intent.putExtra("UserName", "Alex Rivera");
        invitation = Robolectric.buildActivity(InvitationContactsActivity.class, intent).setup().get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(invitation, "Carl Duarte") != null;
            }
        });

        tap(invitation.getTitleBar().getRightLayout().getChildAt(0));
        ContactSearchHistoryActivity search = follow(invitation, ContactSearchHistoryActivity.class);
        ((SearchView) search.findViewById(collaboration.infrastructure.ui.R.id.search_history_search_view)).setQuery("bea", true);
        final ContactSearchResultActivity result = follow(search, ContactSearchResultActivity.class);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(result, "Bea Chen") != null;
            }
        });
        assertNull(findText(result, "Carl Duarte"));
        return result;
    }

    @Test
    public void aContactFoundBySearchIsInvited() {
        final ContactSearchResultActivity result = searchBea();
        final TextView invite = (TextView) ((View) findText(result, "Bea Chen").getParent()).findViewById(R.id.invitaion_button);
        tap(invite);
        RecordedRequest sent = standIn.request("POST", "/directory/Corporations/5f0c2a7e3b1d4c8e9a612d4b7e8f1c30/Contacts/Invite");
        assertEquals("sendType=0&userName=Alex%20Rivera", sent.query);
        assertTrue(sent.body, sent.body.contains("\"MobileList\":\"13900139001\""));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return result.getString(R.string.invitation_end).contentEquals(invite.getText());
            }
        });
        TextView beaInList = (TextView) ((View) findText(invitation, "Bea Chen").getParent()).findViewById(R.id.invitaion_button);
        assertEquals(result.getString(R.string.invitation_end), beaInList.getText().toString());
    }

    @Test
    public void anInvitationThatIsNotSentLeavesTheContactToInvite() {
        ContactSearchResultActivity result = searchBea();
        TextView invite = (TextView) ((View) findText(result, "Bea Chen").getParent()).findViewById(R.id.invitaion_button);
        String before = invite.getText().toString();
        // the invitation goes to a directory service that fails it
        standIn.server.answer("GET", "/globaldirectory/CorporationServices/Lookup", "{\"DefaultDirectoryService\":\"{root}down/\"}");
        tap(invite);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result.getString(R.string.invitation_failed).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(before, invite.getText().toString());
    }
}
