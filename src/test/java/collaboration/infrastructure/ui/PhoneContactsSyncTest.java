package collaboration.infrastructure.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.app.AppSession;

import collaboration.infrastructure.ui.adapter.PersonalUsersListAdapter;
import collaboration.infrastructure.ui.contacts.SyncContactsManager;
import collaboration.infrastructure.ui.contacts.db.dao.ContactDao;
import collaboration.infrastructure.ui.contacts.db.dao.DaoMaster;
import collaboration.infrastructure.ui.contacts.db.model.Contact;
import collaboration.infrastructure.ui.view.PinnedHeaderPullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class PhoneContactsSyncTest {

    /** The phone's address book: Ann, who has no account yet, and Bea, a colleague. */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (uri.getPathSegments().size() == 1) {
                MatrixCursor contacts = new MatrixCursor(projection);
                contacts.addRow(new Object[]{"1", "Ann Lee", "Ann Lee", null});
                contacts.addRow(new Object[]{"2", "Bea Chen", "Bea Chen", null});
                return contacts;
            }
            MatrixCursor data = new MatrixCursor(projection);
            String number = "1".equals(uri.getPathSegments().get(1)) ? "13800138000" : "13800138002";
            data.addRow(new Object[]{number, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE});
            return data;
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

    /** An address book that gives no cursor, as when the contacts permission has been taken back. */
    public static class UnreadableAddressBook extends AddressBook {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }
    }

    private static final String CHECK_STATUS = "Users/" + DirectoryStandIn.id(DirectoryStandIn.ME) + "/Contacts/CheckStatus";

    private AppSession session;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        session = new AppSession();
        shadowOf(session.app).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() {
        session.close();
    }

    /** The first request the stand-in received for the directory service's path, waiting for it. */
    private RecordedRequest request(final String method, final String path) {
        DirectoryStandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !session.requests(method, "/directory/" + path).isEmpty();
            }
        });
        return session.requests(method, "/directory/" + path).get(0);
    }

    /** Signed in, the directory (the profile's first module) on its Phone tab, the address book imported. */
    private DirectoryFragment importAddressBook() {
        DirectoryFragment fragment = session.openModule(DirectoryApplication.directoryAppId);
        fragment.onSegmentControlClick(1);
        DirectoryStandIn.click(fragment.getView().findViewById(R.id.rl_import_contacts));
        return fragment;
    }

    @Test
    public void syncedContactsShowWhoToInviteAndTheInviteIsSent() {
        DirectoryFragment fragment = importAddressBook();
        View view = fragment.getView();

        String uploaded = request("POST", CHECK_STATUS).body;
        assertTrue(uploaded, uploaded.contains("\"Name\":\"Ann Lee\""));
        assertTrue(uploaded, uploaded.contains("13800138000"));

        final ListView list = ((PinnedHeaderPullToRefreshListView) view.findViewById(R.id.lv_personal_users)).getRefreshableView();
        final PersonalUsersListAdapter adapter = (PersonalUsersListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        DirectoryStandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getCount() == 4 && Integer.valueOf(0).equals(adapter.getItem(0, 0).getRelationship());
            }
        });
        assertEquals(fragment.getString(R.string.directory_fragment_search_native_user_text, 2),
                ((TextView) view.findViewById(R.id.native_user_search_tv)).getText().toString());

        // Ann (section A) has no account: her row offers an invitation; Bea (section B) is a colleague.
        View annRow = adapter.getView(1, null, list);
        TextView invite = (TextView) annRow.findViewById(R.id.tv_invite);
        assertEquals(View.VISIBLE, invite.getVisibility());
        assertEquals(View.GONE, adapter.getView(3, null, list).findViewById(R.id.tv_invite).getVisibility());
        DirectoryStandIn.click(invite);

        request("POST", "Users/" + DirectoryStandIn.id(DirectoryStandIn.ME) + "/Contacts/5f0c2a7e00084a108b20000000002001/Invite");
        assertTrue(adapter.getItem(0, 0).getIsInvited());
    }

    @Test
    public void aContactTheDirectoryDidNotMatchOpensAsAPhoneContact() {
        session.server.answer("POST", "/directory/" + CHECK_STATUS, "{\"Code\":1,\"Description\":\"Busy\"}");
        DirectoryFragment fragment = importAddressBook();
        request("POST", CHECK_STATUS);

        ListView list = ((PinnedHeaderPullToRefreshListView) fragment.getView().findViewById(R.id.lv_personal_users)).getRefreshableView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(list).performItemClick(list.getHeaderViewsCount() + 1);
        Intent detail = AppSession.waitForStarted(fragment.getActivity(), NativeUserDetailActivity.class);
        assertEquals("Ann Lee", ((Contact) detail.getParcelableExtra("Contact")).getCName());
    }

    @Test
    public void anAddressBookThatCannotBeReadKeepsTheSyncedContacts() {
        ContactDao dao = new DaoMaster(new DaoMaster.DevOpenHelper(session.app, "contacts.db", null).getWritableDatabase())
                .newSession().getContactDao();
        Contact ann = new Contact();
        ann.setId(1L);
        ann.setContactID("1");
        ann.setCName("Ann Lee");
        ann.setRelationship(0);
        dao.insert(ann);
        Robolectric.setupContentProvider(UnreadableAddressBook.class, ContactsContract.AUTHORITY);

        final boolean[] read = new boolean[1];
        SyncContactsManager manager = new SyncContactsManager(session.app, dao);
        manager.setListener(new SyncContactsManager.SyncContactsResultListener() {
            @Override
            public void fastGetContactsList(ArrayList<Contact> contacts, boolean notNeedSync, ArrayList<Contact> addContacts) {
                read[0] = true;
            }
        });
        manager.start();
        DirectoryStandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return read[0];
            }
        });
        assertEquals(1, dao.count());
    }
}
