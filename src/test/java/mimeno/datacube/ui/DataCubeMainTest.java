package mimeno.datacube.ui;

import static org.junit.Assert.assertTrue;

import collaboration.infrastructure.ui.BaseActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataCubeMainTest {
    private final DataCubeSession session = new DataCubeSession();

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void mainPageListsTheTemplatesToWriteWith() throws Exception {
        final BaseActivity host = session.openMainScreen();
        DataCubeSession.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DataCubeSession.texts(host).contains("Daily sales") && DataCubeSession.texts(host).contains("Write (1)");
            }
        });
        assertTrue(DataCubeSession.texts(host).contains("New"));
    }
}
