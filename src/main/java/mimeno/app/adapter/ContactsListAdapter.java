/*
 * Binds contacts to rows showing the name, the first email or phone number, and an invite button.
 * Which contact field is shown depends on showEmailOrPhone and the screening type. The button's
 * look, and whether a click reaches the listener, depend on invitationEndList, a list of contact
 * ids the owner fills through addInvitationEndPosition or setInvitationEndList. Each mutator calls
 * notifyDataSetChanged so that visible rows are rebound with the new state.
 */
package mimeno.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mimeno.app.R;

import collaboration.infrastructure.ui.contacts.ContactsLoaderManager;
import collaboration.infrastructure.ui.contacts.db.model.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactsListAdapter extends BaseAdapter {

    private List<Contact> contacts;
    private Context context;
    /**
     * True shows emails; false shows mobiles or phones according to screeningType.
     */
    private boolean showEmailOrPhone = true;
    private InvicationContactsItemListener invitationContactsItemListener;
    /**
     * Contact ids, parsed to int, whose button is drawn in the ended state and ignores clicks.
     * Created lazily; null means no id has ended yet.
     */
    private ArrayList<Integer> invitationEndList;
    private ContactsLoaderManager.ScreeningType screeningType;

    public ContactsListAdapter(Context context, List<Contact> contacts, boolean isShowEmailOrPhone,
                               InvicationContactsItemListener invitationContactsItemListener,
                               ContactsLoaderManager.ScreeningType screeningType) {
        this.context = context;
        this.contacts = contacts;
        this.showEmailOrPhone = isShowEmailOrPhone;
        this.invitationContactsItemListener = invitationContactsItemListener;
        this.screeningType = screeningType;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    /**
     * getItem and getItemId return placeholders, so callers read rows through getContacts instead.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Takes a contact id, not a list position. A repeated id is ignored and triggers no refresh.
     */
    public void addInvitationEndPosition(int contactId) {
        if (invitationEndList == null) {
            invitationEndList = new ArrayList<Integer>();
        }
        if (!invitationEndList.contains(contactId)) {
            invitationEndList.add(contactId);
            notifyDataSetChanged();
        }

    }

    public View getView(int position, View item, ViewGroup parent) {

        ViewHolder holder = null;
        if (item == null) {
            holder = new ViewHolder();
            item = View.inflate(context, R.layout.contacts_list_item, null);

            holder.rootView = (RelativeLayout) item.findViewById(R.id.root_view);
            holder.name = (TextView) item.findViewById(R.id.contact_name);
            holder.phoneOrEmails = (TextView) item.findViewById(R.id.email_or_phone);
            holder.invitationBtn = (TextView) item.findViewById(R.id.invitaion_button);

            item.setTag(holder);
        } else {
            holder = (ViewHolder) item.getTag();
        }

        // Rows alternate by position parity: rows 0, 2, 4 are white and rows 1, 3, 5 are gray. The
        // colour is set on every bind because a recycled view keeps its old colour.
        if (position % 2 == 0) {
            holder.rootView.setBackgroundColor(context.getResources().getColor(R.color.white));
        } else {
            holder.rootView.setBackgroundColor(context.getResources().getColor(R.color.back_gray_color));
        }

        final Contact contact = contacts.get(position);
        String cname = contact.getCName();
        if (TextUtils.isEmpty(cname)) {
            cname = "";
        }
        holder.name.setText(cname);

        // Stays null when phones are wanted but screeningType is neither MustHaveMobile nor
        // MustHavePhone, which hides the button below.
        String contactText = null;
        if (this.showEmailOrPhone) {
            contactText = contact.getEmails();
        } else {
            //phone
            if (screeningType == ContactsLoaderManager.ScreeningType.MustHaveMobile) {
                contactText = contact.getMobiles();
            } else if (screeningType == ContactsLoaderManager.ScreeningType.MustHavePhone) {
                contactText = contact.getPhones();
            }
        }

        // With no contact text there is nothing to invite through, so the button is hidden.
        if (TextUtils.isEmpty(contactText)) {
            holder.phoneOrEmails.setText("");
            holder.invitationBtn.setVisibility(View.GONE);
        } else {

            // Multiple values are joined with ';'. For "a;b" the row shows "a" followed by the
            // and-so-on string, while a single value is shown as is.
            String[] split = contactText.split(";");
            if (split.length > 1) {
                holder.phoneOrEmails.setText(split[0] + context.getString(R.string.invitation_contact_and_so_on));
            } else {
                holder.phoneOrEmails.setText(split[0]);
            }
            holder.invitationBtn.setVisibility(View.VISIBLE);
            // getContactID must return a numeric string, since Integer.parseInt throws otherwise;
            // the click handler repeats the same parse.
            if (invitationEndList != null && invitationEndList.contains(Integer.parseInt(contact.getContactID()))) {
                holder.invitationBtn.setBackgroundResource(R.drawable.invitation_btn_transparent);
                holder.invitationBtn.setTextColor(context.getResources().getColor(R.color.prompt_gray_color));
                holder.invitationBtn.setText(context.getString(R.string.invitation_end));
                holder.invitationBtn.setClickable(false);
            } else {
                holder.invitationBtn.setBackgroundResource(R.drawable.invitation_btn_selector);
                holder.invitationBtn.setTextColor(context.getResources().getColor(R.color.blue_text_color));
                holder.invitationBtn.setText(context.getString(R.string.invitation));
                holder.invitationBtn.setClickable(true);
            }
        }
        final ViewHolder finalHolder = holder;
        // Reassigned on every bind so that a recycled row's button acts for the current contact.
        // The ended check runs again at click time, because the list can change after the row was
        // drawn.
        holder.invitationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (invitationContactsItemListener != null
                        && !(invitationEndList != null && invitationEndList.contains(Integer.parseInt(contact.getContactID())))) {
                    invitationContactsItemListener.invitation(contact, Integer.parseInt(contact.getContactID()), finalHolder.invitationBtn);
                }
            }
        });

        return item;
    }

    /**
     * With an existing list, the new contacts are appended into that same list object, so a list
     * passed to the constructor or to setContacts grows too. With no list, the given one is
     * adopted as is.
     */
    public void addContacts(List<Contact> addData) {
        if (contacts == null) {
            contacts = addData;

        } else {
            contacts.addAll(addData);
        }
        notifyDataSetChanged();
    }

    class ViewHolder {
        public RelativeLayout rootView;
        public TextView name;
        public TextView phoneOrEmails;
        public TextView invitationBtn;
    }

    /**
     * Receives the contact, its parsed numeric id and the button view, so the owner can change the
     * button or mark the id as ended.
     */
    public interface InvicationContactsItemListener {
        public void invitation(Contact contact, int contactId, TextView info);
    }

    public ArrayList<Integer> getInvitationEndList() {
        return invitationEndList;
    }

    public void setInvitationEndList(ArrayList<Integer> invitationEndList) {
        this.invitationEndList = invitationEndList;
        notifyDataSetChanged();
    }

    public List<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }
}
