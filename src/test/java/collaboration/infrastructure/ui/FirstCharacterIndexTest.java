package collaboration.infrastructure.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.common.Guid;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.Drawable;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.adapter.PersonalUsersListAdapter;
import collaboration.infrastructure.ui.adapter.SelectedIndexUserAdapter;
import collaboration.infrastructure.ui.contacts.db.model.Contact;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstCharacterIndexTest {

    private static DirectoryUser user(String name) {
        DirectoryUser user = new DirectoryUser();
        user.id = Guid.newGuid();
        user.name = name;
        return user;
    }

    private static Contact contact(long id, String name) {
        Contact contact = new Contact();
        contact.setId(id);
        contact.setContactID(String.valueOf(id));
        contact.setCName(name);
        return contact;
    }

    @Test
    public void colleaguesAreSortedUnderTheirFirstLetterWithNamelessOnesLast() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DirectoryUser dana = user("Dana Ek");
        DirectoryUser carl = user("carl duarte");
        DirectoryUser zhang = user("张伟");
        DirectoryUser bea = user("Bea Chen");
        DirectoryUser number = user("123");
        DirectoryUser beth = user("Beth Ames");
        ArrayList<DirectoryUser> users = new ArrayList<DirectoryUser>();
        for (DirectoryUser u : new DirectoryUser[]{dana, carl, zhang, number, beth, bea}) {
            users.add(u);
        }
        SelectedIndexUserAdapter adapter = new SelectedIndexUserAdapter(activity, users, null, 0,
                new LayerDrawable(new Drawable[0]));

        // B (Bea, Beth), C, D, Z for the pinyin of 张伟, then '#' for a name with no letter.
        assertEquals(5, adapter.getSectionCount());
        assertEquals("[B, C, D, Z, #]", adapter.indexes.toString());
        assertEquals(bea.id, adapter.getItem(0, 0).userId);
        assertEquals(beth.id, adapter.getItem(0, 1).userId);
        assertEquals(zhang.id, adapter.getItem(3, 0).userId);
        assertEquals(number.id, adapter.getItem(4, 0).userId);

        // Flat positions count one header row per section.
        assertEquals(0, adapter.getIndexPosition("B"));
        assertEquals(3, adapter.getIndexPosition("C"));
        assertEquals(7, adapter.getIndexPosition("Z"));
        assertEquals(-1, adapter.getIndexPosition("Q"));
        assertEquals(8, adapter.getUserPosition(zhang.id));
        assertNull(adapter.getUserItem(3));
        assertEquals(carl.id, adapter.getUserItem(4).userId);
    }

    @Test
    public void phoneContactsKeepThePhonesOrderUnderTheirFirstLetter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CollaborationHeart.preInitialize(activity.getApplication(), "", Guid.newGuid(), Guid.newGuid());
        PersonalUsersListAdapter adapter = new PersonalUsersListAdapter(activity);
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        contacts.add(contact(1, "ann lee"));
        contacts.add(contact(2, "Abe Ng"));
        contacts.add(contact(3, "+44 20 7946"));
        contacts.add(contact(4, "Bea Chen"));
        contacts.add(contact(5, null));
        adapter.setData(contacts);

        assertEquals(3, adapter.getSectionCount());
        assertEquals("1", adapter.getItem(0, 0).getContactID());
        assertEquals("2", adapter.getItem(0, 1).getContactID());
        assertEquals("4", adapter.getItem(1, 0).getContactID());
        assertEquals(2, adapter.getCountForSection(2));
        assertEquals(0, adapter.getSelection("A"));
        assertEquals(3, adapter.getSelection("B"));
        assertEquals(5, adapter.getSelection("#"));
        assertEquals(-1, adapter.getSelection("C"));
        assertEquals(-2, adapter.getSelection(""));
    }
}
