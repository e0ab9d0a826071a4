package mimeno.common.invokeitems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import mimeno.common.entity.WelcomeDialogText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppProfileTest {

    @Test
    public void aWelcomeDialogWithoutAButtonIsReadWithoutOne() throws Exception {
        WelcomeDialogText dialog = AppProfile.deserializeWelcomeDialog(
                new JSONObject("{\"WelcomeDialog\": {\"Title\": \"Welcome\", \"Text\": \"Glad you are here\"}}"));

        assertEquals("Welcome", dialog.title);
        assertEquals("Glad you are here", dialog.text);
        assertNull(dialog.buttonText);
    }
}
