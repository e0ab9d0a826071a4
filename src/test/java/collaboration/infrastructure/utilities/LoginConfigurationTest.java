package collaboration.infrastructure.utilities;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.common.AppConstants;
import android.common.Guid;
import android.common.Storage;
import android.common.configuration.Configuration;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.hubs.UploadFile;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginConfigurationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void survivesARestart() throws Exception {
        start();
        Guid userId = Guid.newGuid();
        LoginConfiguration.setAccountName(app, "alex.rivera@example.com");
        LoginConfiguration.setAccountType(app, 1);
        LoginConfiguration.setPassword(app, "s3cret");
        LoginConfiguration.setDefaultTextSize(app, 2);
        DirectoryConfiguration.setAccessToken(app, "token-1");
        DirectoryConfiguration.setUserId(app, userId);

        // A new process: the statics CollaborationHeart holds are gone and the application starts
        // the layer again.
        setStatic("appConfigration", null);
        setStatic("appContext", null);
        start();

        assertEquals("alex.rivera@example.com", LoginConfiguration.getAccountName(app));
        assertEquals(1, LoginConfiguration.getAccountType(app));
        assertEquals("s3cret", LoginConfiguration.getPassword(app));
        assertEquals(2, LoginConfiguration.getDefaultTextSize(app));
        assertEquals(userId, DirectoryConfiguration.getUserId(app));
        assertEquals(LoginConfiguration.LoginStatus.LOGIN_SUCCESS, LoginConfiguration.getLoginStatus(app));

        // Signing out marks the account type -99, which ends the signed-in state.
        LoginConfiguration.setAccountType(app, -99);
        assertEquals(LoginConfiguration.LoginStatus.LOGOUT, LoginConfiguration.getLoginStatus(app));
    }

    /**
     * The start-up steps of MainApplication.initializeAlone that this layer rests on.
     */
    private void start() {
        Configuration.initialize(app);
        Storage.initialize(app, "ioffice");
        UploadFile.initialize(DirectoryConfiguration.getDefaultImageService(app), DirectoryConfiguration.getDefaultAudioService(app), null);
        CollaborationHeart.preInitialize(app, AppConstants.getGlobalDirectoryService(app),
                Guid.parse("E839AAC0-608A-4A74-8C60-71729670F0F5"), Guid.parse("930B6E61-C1BC-47D1-A930-4E25BF3C748F"));
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = CollaborationHeart.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
