package collaboration.infrastructure.ui.contacts.entity;

/**
 * One contact as the phone's address book lists it: its contact id, display name, the sort key
 * the phone orders names by, and its photo.
 */
public class SystemContact {
    public String contactId;
    public String name;
    public String sortKey;
    public String photoUri;
}
