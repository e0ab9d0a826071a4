package android.common.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.common.Guid;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    private final Guid lifeCycleId = Guid.newGuid();
    private final Guid scopeId = Guid.newGuid();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Configuration.initialize(context);
    }

    private Configuration open(Guid scope) {
        return Configuration.createConfiguration(context, ConfigurationLifeCycle.APP, lifeCycleId, ConfigurationScope.GLOBAL, scope);
    }

    @Test
    public void valuesOfEveryTypeComeBackThroughTheDatabase() throws Exception {
        Guid guid = Guid.newGuid();
        Date date = new Date(1400000000123L);
        Configuration writer = open(scopeId);
        writer.setString("name", "MimeNo");
        writer.setInt("count", 7);
        writer.setLong("big", 1L << 40);
        writer.setBoolean("on", true);
        writer.setFloat("ratio", 0.25f);
        writer.setDate("when", date);
        writer.setGuid("id", guid);

        // A new Configuration, after the database was opened again, reads only what was stored.
        Configuration.initialize(context);
        Configuration reader = open(scopeId);
        assertEquals("MimeNo", reader.getString("name", null));
        assertEquals(7, reader.getInt("count", 0));
        assertEquals(1L << 40, reader.getLong("big", 0));
        assertTrue(reader.getBoolean("on", false));
        assertEquals(0.25f, reader.getFloat("ratio"), 0);
        assertEquals(date, reader.getDate("when"));
        assertEquals(guid, reader.getGuid("id", null));

        // Another scope id holds other values.
        assertEquals("none", open(Guid.newGuid()).getString("name", "none"));
    }

    @Test
    public void expiredRemovedAndClearedValuesAreGone() throws Exception {
        Configuration configuration = open(scopeId);
        // The program's clock starts near 0 under Robolectric: 1 ms after 1970 is past for it too.
        configuration.setString("old", "gone", new Date(1L));
        configuration.setString("fresh", "kept", new Date(System.currentTimeMillis() + 3600000));
        configuration.setString("removed", "gone");
        configuration.remove("removed");

        Configuration reader = open(scopeId);
        assertEquals("default", reader.getString("old", "default"));
        assertEquals("kept", reader.getString("fresh", null));
        assertEquals("default", reader.getString("removed", "default"));

        configuration.setInt("count", 1);
        configuration.clear();
        assertNull(reader.getString("fresh", null));
        assertNull(reader.getDate("count"));
        assertEquals(5, reader.getInt("count", 5));
    }
}
