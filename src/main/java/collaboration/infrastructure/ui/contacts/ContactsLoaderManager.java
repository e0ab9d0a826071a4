package collaboration.infrastructure.ui.contacts;

/**
 * Which phone contacts an invitation list keeps, by what they can be invited with.
 */
public class ContactsLoaderManager {

    public enum ScreeningType {
        /** Contacts with a mobile number. */
        MustHaveMobile,
        /** Contacts with any phone number. */
        MustHavePhone
    }
}
