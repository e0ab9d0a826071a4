package mimeno.wishingwell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import mimeno.app.AppSession;
import mimeno.wishingwell.model.WishTemplate;
import mimeno.wishingwell.ui.utils.WWConstDef;

import collaboration.infrastructure.ui.BaseActivity;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Applying from a template: the kinds screen lists the templates, and the application form of the
 * one chosen is refused by the licence, so nothing is applied for.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplyFromTemplateTest {
    private WishingWellSession session;

    @Before
    public void signIn() {
        session = new WishingWellSession();
    }

    @After
    public void signOut() {
        session.close();
    }

    private static View submitButton(BaseActivity screen) {
        ViewGroup right = screen.getTitleBar().getRightLayout();
        return right.getChildAt(right.getChildCount() - 1);
    }

    @Test
    public void theApplicationFormIsRefusedAsExpired() throws Exception {
        final BaseActivity home = session.openMainPage();
        WishingWellSession.tap(submitButton(home));
        final WWCategoryActivity kinds = session.follow(home, WWCategoryActivity.class);
        session.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ListView) kinds.findViewById(R.id.listView)).getAdapter().getCount() == 3;
            }
        });
        ListView kindList = (ListView) kinds.findViewById(R.id.listView);
        WishingWellSession.layOut(kindList);
        assertTrue(WishingWellSession.texts(kindList).toString(), WishingWellSession.texts(kindList).contains("Business trip"));

        // Alex chooses a business trip: its form opens with the template.
        WishingWellSession.tap(kindList.getChildAt(0).findViewById(R.id.contentLayout));
        WWAddCommonActivity form = session.follow(kinds, WWAddCommonActivity.class);
        WishTemplate trip = (WishTemplate) form.getIntent().getParcelableExtra(WWConstDef.WISHTEMPLATE_KEY);
        assertEquals("Business trip", trip.getName());

        // The licence has expired: the notice is all he gets, and nothing is applied for.
        AppSession.refusedAsExpired(form);
        assertTrue(session.requests("POST", "Wishes/Add").isEmpty());
        assertTrue(session.requests("POST", "Wishes/00000000000000000000000000000000/Logs/Attachments/Add").isEmpty());
    }

    /** The form of a template as the service sends it, opened as the kinds screen opens it. */
    private static WWAddCommonActivity formOf(String template) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WWAddCommonActivity.class);
        intent.putExtra(WWConstDef.WISHTEMPLATE_KEY, WishTemplate.deserialize(new JSONObject(template)));
        return Robolectric.buildActivity(WWAddCommonActivity.class, intent).setup().get();
    }

    @Test
    public void aTemplateWithNoFieldsOpensItsForm() throws Exception {
        // A note whose metadata holds only its icon: the form opens, then the licence refuses it.
        WWAddCommonActivity form = formOf("{\"Id\": \"5f0c2a7e000a4a108b20000000004004\", \"Name\": \"Note\", \"Status\": 10,"
                + " \"Metadata\": \"{\\\"IconUrl\\\": \\\"http://127.0.0.1/note.png\\\"}\"}");
        assertEquals("Note", form.getTitleBar().getTitleTextButton().getText().toString());
        AppSession.refusedAsExpired(form);
    }

    @Test
    public void aKindWithNoOptionsOpensItsForm() throws Exception {
        // A request whose kind has no options yet: the form shows the kind, then the licence
        // refuses it.
        WWAddCommonActivity form = formOf("{\"Id\": \"5f0c2a7e000a4a108b20000000004005\", \"Name\": \"Request\", \"Status\": 10,"
                + " \"Metadata\": \"{\\\"Properties\\\": [{\\\"Name\\\": \\\"Kind\\\", \\\"Type\\\": \\\"enumString\\\","
                + " \\\"StorageFields\\\": [\\\"SS0\\\"]}]}\"}");
        assertTrue(WishingWellSession.texts(form.findViewById(R.id.apply_type_content)).contains("Kind"));
        AppSession.refusedAsExpired(form);
    }
}
