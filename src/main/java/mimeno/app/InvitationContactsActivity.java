package mimeno.app;

import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import mimeno.app.adapter.ContactsListAdapter;
import mimeno.app.search.ContactSearchHistoryActivity;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.invokeitems.InvicationContacts;
import collaboration.infrastructure.invokeitems.LookupCorporationServices;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.contacts.ContactsLoaderManager;
import collaboration.infrastructure.ui.contacts.db.model.Contact;
import collaboration.infrastructure.ui.view.LoadingView;

import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Invites people from the phone's address book to the corporation just created or joined (opened
 * by the sign-up web pages with the account, the corporation and the user's name): the contacts
 * with a mobile number, or those with a mail address, each with an invite button. An invitation
 * goes to the corporation's directory service (looked up for the account when not known yet) and
 * the row turns "invited". The search (ContactSearchHistoryActivity) asks this screen for matches
 * (notification 2001, answered on 2002) and reports its own invitations (2003).
 */
public class InvitationContactsActivity extends BaseActivity implements ContactsListAdapter.InvicationContactsItemListener {

    private String accountName;
    private int accountType;
    private Guid corporationId;
    private String userName;
    private String directoryService;
    private HttpEngine directoryHttpEngine;

    private boolean emailOrPhoneContacts;
    private ContactsLoaderManager.ScreeningType screeningType = ContactsLoaderManager.ScreeningType.MustHaveMobile;
    private ArrayList<Contact> contacts = new ArrayList<Contact>();
    private ContactsListAdapter adapter;
    private ListView contactList;
    private TextView noContacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_invitation_contacts);
        Intent intent = getIntent();
        accountName = intent.getStringExtra("AccountName");
        accountType = intent.getIntExtra("AccountType", 10);
        corporationId = (Guid) intent.getSerializableExtra("CorporatioinID");
        userName = intent.getStringExtra("UserName");
        emailOrPhoneContacts = accountType == 1;
        initAbTitleBar();

        contactList = (ListView) findViewById(R.id.invitation_contacts_list);
        noContacts = (TextView) findViewById(R.id.invitation_contacts_none);
        RadioGroup kind = (RadioGroup) findViewById(R.id.invitation_contacts_kind);
        kind.check(emailOrPhoneContacts ? R.id.invitation_contacts_by_email : R.id.invitation_contacts_by_mobile);
        kind.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                emailOrPhoneContacts = checkedId == R.id.invitation_contacts_by_email;
                loadContacts();
            }
        });
        NotificationCenter.getInstance().addObserver(2001, searchRequested);
        NotificationCenter.getInstance().addObserver(2003, invitedInSearch);
        loadContacts();
    }

    @Override
    protected void onDestroy() {
        NotificationCenter.getInstance().removeObserver(2001, searchRequested);
        NotificationCenter.getInstance().removeObserver(2003, invitedInSearch);
        super.onDestroy();
    }

    private void initAbTitleBar() {
        AbTitleBar abTitleBar = getTitleBar();
        abTitleBar.setTitleText(R.string.invitation_contacts_title);
        abTitleBar.setLogo(R.drawable.qr_back_selector);
        abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        abTitleBar.clearRightView();
        ImageView search = new ImageView(this);
        search.setBackgroundResource(R.drawable.titlebar_search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    openSearch();
                }
            }
        });
        abTitleBar.addRightView(search);
    }

    private void openSearch() {
        Intent intent = new Intent(this, ContactSearchHistoryActivity.class);
        intent.putExtra("emailOrPhoneContacts", emailOrPhoneContacts);
        intent.putExtra("screeningType", screeningType);
        intent.putExtra("AccountName", accountName);
        intent.putExtra("AccountType", accountType);
        intent.putExtra("CorporatioinID", corporationId);
        intent.putExtra("UserName", userName);
        if (!TextUtils.isEmpty(directoryService)) {
            intent.putExtra("directoryService", directoryService);
        }
        if (adapter != null && adapter.getInvitationEndList() != null) {
            intent.putIntegerArrayListExtra("InvitationEndList", new ArrayList<Integer>(adapter.getInvitationEndList()));
        }
        startActivity(intent);
    }

    private void loadContacts() {
        new LoadContactsTask(emailOrPhoneContacts).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showContacts(ArrayList<Contact> loaded) {
        contacts = loaded;
        ArrayList<Integer> invited = adapter == null ? null : adapter.getInvitationEndList();
        adapter = new ContactsListAdapter(this, contacts, emailOrPhoneContacts, this, screeningType);
        if (invited != null) {
            adapter.setInvitationEndList(invited);
        }
        contactList.setAdapter(adapter);
        noContacts.setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The address book's people with a mail address (emails) or a mobile number, their numbers or
     * addresses joined by ';' in the order the phone keeps them.
     */
    private class LoadContactsTask extends AsyncTask<Void, Void, ArrayList<Contact>> {
        private final boolean emails;

        LoadContactsTask(boolean emails) {
            this.emails = emails;
        }

        @Override
        protected ArrayList<Contact> doInBackground(Void... params) {
            LinkedHashMap<String, Contact> found = new LinkedHashMap<String, Contact>();
            String mimeType = emails ? ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                    : ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
            Cursor cursor = null;
            try {
                ContentResolver resolver = getContentResolver();
                cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                                ContactsContract.Data.DATA1},
                        ContactsContract.Data.MIMETYPE + "=?", new String[]{mimeType}, null);
                while (cursor != null && cursor.moveToNext()) {
                    String contactId = cursor.getString(0);
                    String value = cursor.getString(2);
                    if (TextUtils.isEmpty(contactId) || TextUtils.isEmpty(value)) {
                        continue;
                    }
                    Contact contact = found.get(contactId);
                    if (contact == null) {
                        contact = new Contact();
                        contact.setContactID(contactId);
                        contact.setCName(cursor.getString(1));
                        found.put(contactId, contact);
                    }
                    if (emails) {
                        contact.setEmails(join(contact.getEmails(), value));
                    } else {
                        contact.setMobiles(join(contact.getMobiles(), value));
                        contact.setPhones(join(contact.getPhones(), value));
                    }
                }
            } catch (SecurityException e) {
                found.clear();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return new ArrayList<Contact>(found.values());
        }

        @Override
        protected void onPostExecute(ArrayList<Contact> loaded) {
            if (emails == emailOrPhoneContacts && !isFinishing()) {
                showContacts(loaded);
            }
        }
    }

    private static String join(String values, String value) {
        return TextUtils.isEmpty(values) ? value : values + ";" + value;
    }

    /** The search screen's keyword: the contacts whose name, numbers or addresses hold it. */
    private final Observer searchRequested = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            String keyWord = data == null ? "" : data.toString();
            ArrayList<Contact> matches = new ArrayList<Contact>();
            if (!TextUtils.isEmpty(keyWord)) {
                for (Contact contact : contacts) {
                    if (contains(contact.getCName(), keyWord) || contains(contact.getEmails(), keyWord)
                            || contains(contact.getMobiles(), keyWord)) {
                        matches.add(contact);
                    }
                }
            }
            NotificationCenter.getInstance().postNotification(2002, matches);
        }
    };

    private static boolean contains(String text, String keyWord) {
        return text != null && text.toLowerCase().contains(keyWord.toLowerCase());
    }

    private final Observer invitedInSearch = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (data instanceof Integer && adapter != null) {
                adapter.addInvitationEndPosition((Integer) data);
            }
        }
    };

    @Override
    public void invitation(Contact contact, int contactId, TextView info) {
        if (directoryHttpEngine != null) {
            invite(contact, contactId);
        } else {
            lookupDirectoryService(contact, contactId);
        }
    }

    private void lookupDirectoryService(final Contact contact, final int contactId) {
        LoadingView.show(this, this, R.string.cube_ptr_refreshing);
        LookupCorporationServices lookup = new LookupCorporationServices(accountType, accountName);
        CollaborationHeart.getGlobalEngineInstance().invokeAsync(lookup, 3, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                LoadingView.dismiss();
                LookupCorporationServices.Result result = ((LookupCorporationServices) item).getOutput();
                directoryService = result.DefaultDirectoryService;
                if (TextUtils.isEmpty(directoryService)) {
                    showToast(R.string.invitation_failed);
                } else {
                    directoryHttpEngine = new HttpEngine(directoryService, null, null);
                    invite(contact, contactId);
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache) {
                LoadingView.dismiss();
                showToast(R.string.network_disable);
            }
        });
    }

    private void invite(Contact contact, final int contactId) {
        JsonWriter writer = new JsonWriter();
        writer.beginObject();
        writer.name("Contacts");
        writer.beginArray();
        writer.beginObject();
        writer.name("Source").value(16L);
        if (!TextUtils.isEmpty(contact.getCName())) {
            writer.name("Name").value(contact.getCName());
        }
        if (emailOrPhoneContacts) {
            writer.name("EmailList").value(contact.getEmails());
        } else {
            writer.name("MobileList").value(contact.getMobiles());
        }
        writer.endObject();
        writer.endArray();
        writer.endObject();
        InvicationContacts invitation = new InvicationContacts(corporationId, emailOrPhoneContacts ? 1 : 0, writer, userName);
        directoryHttpEngine.invokeAsync(invitation, 3, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                adapter.addInvitationEndPosition(contactId);
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache) {
                showToast(R.string.invitation_failed);
            }
        });
    }
}
