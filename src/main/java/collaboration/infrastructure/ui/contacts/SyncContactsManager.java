package collaboration.infrastructure.ui.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;

import collaboration.infrastructure.ui.contacts.db.dao.ContactDao;
import collaboration.infrastructure.ui.contacts.db.model.Contact;
import collaboration.infrastructure.ui.contacts.entity.SystemContact;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The fast first read of the phone's address book: names and photos only, in the phone's sort
 * order, merged with the sync states already stored, so the list shows at once. Phones and emails
 * are read later, contact by contact, by SyncContactsStatusManager.
 */
public class SyncContactsManager {

    public interface SyncContactsResultListener {
        /**
         * On the UI thread. contacts is the whole address book; addContacts are those not synced
         * before; notNeedSync is true when every contact already has a sync state.
         */
        void fastGetContactsList(ArrayList<Contact> contacts, boolean notNeedSync, ArrayList<Contact> addContacts);
    }

    private static final String[] PROJECTION = new String[]{
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            "sort_key",
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
    };

    private Context mContext;
    private ContactDao contactDao;
    private SyncContactsResultListener listener;

    public SyncContactsManager(Context context, ContactDao contactDao) {
        mContext = context;
        this.contactDao = contactDao;
    }

    public void setListener(SyncContactsResultListener listener) {
        this.listener = listener;
    }

    public void start() {
        new FastReadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The phone's contacts in sort-key order. A refused or missing address book gives null.
     */
    private ArrayList<SystemContact> readSystemContacts() {
        ArrayList<SystemContact> systemContacts = new ArrayList<SystemContact>();
        Cursor cursor = null;
        try {
            ContentResolver resolver = mContext.getContentResolver();
            cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, PROJECTION, null, null, null);
            if (cursor == null) {
                return null;
            }
            while (cursor != null && cursor.moveToNext()) {
                SystemContact systemContact = new SystemContact();
                systemContact.contactId = cursor.getString(0);
                systemContact.name = cursor.getString(1);
                systemContact.sortKey = cursor.getString(2);
                systemContact.photoUri = cursor.getString(3);
                if (TextUtils.isEmpty(systemContact.sortKey)) {
                    systemContact.sortKey = systemContact.name == null ? "" : systemContact.name;
                }
                systemContacts.add(systemContact);
            }
        } catch (SecurityException e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        final Collator collator = Collator.getInstance(Locale.ENGLISH);
        Collections.sort(systemContacts, new Comparator<SystemContact>() {
            @Override
            public int compare(SystemContact lhs, SystemContact rhs) {
                return collator.compare(lhs.sortKey, rhs.sortKey);
            }
        });
        return systemContacts;
    }

    private class FastReadTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<Contact> contacts = new ArrayList<Contact>();
        private ArrayList<Contact> addContacts = new ArrayList<Contact>();
        private boolean notNeedSync = true;

        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<SystemContact> systemContacts = readSystemContacts();
            // An unreadable address book reports an empty list and leaves the stored contacts alone.
            if (systemContacts == null) {
                return null;
            }
            HashMap<String, Contact> stored = new HashMap<String, Contact>();
            List<Contact> storedContacts = contactDao.loadAll();
            for (Contact contact : storedContacts) {
                stored.put(contact.getContactID(), contact);
            }
            for (SystemContact systemContact : systemContacts) {
                Contact contact = stored.remove(systemContact.contactId);
                if (contact == null) {
                    contact = new Contact();
                    contact.setId(Long.valueOf(systemContact.contactId));
                    contact.setContactID(systemContact.contactId);
                    addContacts.add(contact);
                }
                contact.setCName(systemContact.name);
                contact.setAvatarUri(systemContact.photoUri);
                if (contact.getRelationship() == null) {
                    notNeedSync = false;
                    // Until the directory service answers, the contact is one with no account.
                    contact.setRelationship(-1);
                }
                contacts.add(contact);
            }
            // Contacts deleted from the phone leave the synced copy too.
            if (!stored.isEmpty()) {
                contactDao.deleteInTx(stored.values());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (listener != null) {
                listener.fastGetContactsList(contacts, notNeedSync, addContacts);
            }
        }
    }
}
