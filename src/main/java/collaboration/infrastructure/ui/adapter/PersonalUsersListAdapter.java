package collaboration.infrastructure.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.contacts.db.model.Contact;
import collaboration.infrastructure.ui.view.PinnedHeaderListSectionedBaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The phone contacts page: contacts in sections under the first character of their name's index
 * string ('#' last for names without one), in the order given. Rows are drawn, and invitations
 * sent, as in the phone contact search, whose adapter draws them here in section order.
 */
public class PersonalUsersListAdapter extends PinnedHeaderListSectionedBaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<Character> indexes = new ArrayList<Character>();
    private HashMap<Character, ArrayList<Contact>> groupedContacts = new HashMap<Character, ArrayList<Contact>>();
    private NativeUserSearchListAdapter rowAdapter;

    public PersonalUsersListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        rowAdapter = new NativeUserSearchListAdapter((Activity) context);
    }

    public void setData(ArrayList<Contact> contacts) {
        indexes = new ArrayList<Character>();
        groupedContacts = new HashMap<Character, ArrayList<Contact>>();
        ArrayList<Contact> noIndexContacts = new ArrayList<Contact>();
        for (Contact contact : contacts) {
            String indexString = DirectoryUser.getIndexString(contact.getCName() == null ? "" : contact.getCName());
            if (TextUtils.isEmpty(indexString)) {
                noIndexContacts.add(contact);
                continue;
            }
            Character c = indexString.toUpperCase().charAt(0);
            if (!indexes.contains(c)) {
                indexes.add(c);
                groupedContacts.put(c, new ArrayList<Contact>());
            }
            groupedContacts.get(c).add(contact);
        }
        if (!noIndexContacts.isEmpty()) {
            indexes.add('#');
            groupedContacts.put('#', noIndexContacts);
        }
        ArrayList<Contact> rows = new ArrayList<Contact>();
        for (Character c : indexes) {
            rows.addAll(groupedContacts.get(c));
        }
        rowAdapter.setData(rows);
    }

    /**
     * Puts the given contacts, matched by contact id, in place of the ones shown, for contacts
     * whose sync state or invitation changed.
     */
    public void stageRefresh(List<Contact> changedContacts) {
        for (Contact changed : changedContacts) {
            for (Character c : indexes) {
                ArrayList<Contact> section = groupedContacts.get(c);
                for (int i = 0; i < section.size(); i++) {
                    if (section.get(i).getContactID().equals(changed.getContactID())) {
                        section.set(i, changed);
                    }
                }
            }
        }
        ArrayList<Contact> rows = new ArrayList<Contact>();
        for (Character c : indexes) {
            rows.addAll(groupedContacts.get(c));
        }
        rowAdapter.setData(rows);
    }

    @Override
    public Contact getItem(int section, int position) {
        return groupedContacts.get(indexes.get(section)).get(position);
    }

    @Override
    public long getItemId(int section, int position) {
        return position;
    }

    @Override
    public int getSectionCount() {
        return indexes.size();
    }

    @Override
    public int getCountForSection(int section) {
        return groupedContacts.get(indexes.get(section)).size();
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        int row = position;
        for (int i = 0; i < section; i++) {
            row += getCountForSection(i);
        }
        if (convertView != null && convertView.findViewById(R.id.tv_invite) == null) {
            convertView = null;
        }
        return rowAdapter.getView(row, convertView, parent);
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.header_item, null);
        }
        ((TextView) convertView.findViewById(R.id.textItem)).setText(String.valueOf(indexes.get(section)));
        return convertView;
    }

    /**
     * The flat position of the matching section's header: -2 for an empty index or no sections,
     * -1 when no section matches.
     */
    public int getSelection(String index) {
        if (TextUtils.isEmpty(index) || indexes.isEmpty()) {
            return -2;
        }
        int position = 0;
        for (Character c : indexes) {
            if (index.charAt(0) == c) {
                return position;
            }
            position += groupedContacts.get(c).size() + 1;
        }
        return -1;
    }
}
