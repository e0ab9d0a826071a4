package com.garmedor.moss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.common.Guid;
import android.common.Storage;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.moss.module.MossFile;
import com.garmedor.moss.mossfiledb.MossFileDB;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MossFileDBTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static MossFile file(String baseId, int eTag, int isToUpdate) {
        MossFile file = new MossFile();
        file.baseId = baseId;
        file.name = baseId + ".txt";
        file.eTag = eTag;
        file.isToUpdate = isToUpdate;
        return file;
    }

    private void signInAs(Guid userId) {
        CollaborationHeart.appContext = app;
        DirectoryConfiguration.setUserId(app, userId);
        Storage.setCurrentUserStorage(null);
    }

    @Test
    public void filesAreKeptByIdUpdatedOnlyWhenKeptAndApartForEachUser() {
        Storage.initialize(app, "ioffice");
        signInAs(Guid.newGuid());
        assertTrue(MossFileDB.getMossfiles(app).isEmpty());

        MossFileDB.insertMossfile(app, file("A", 1, 0));
        MossFileDB.insertMossfile(app, file("B", 3, 0));
        // Kept again under the same id, it replaces the first.
        MossFileDB.insertMossfile(app, file("A", 2, 1));
        // An update of a file never kept keeps nothing; a file without an id is not kept.
        MossFileDB.updateMossfile(app, file("C", 5, 1));
        MossFileDB.insertMossfile(app, file(null, 1, 0));
        MossFileDB.updateMossfile(app, file("B", 4, 1));

        List<MossFile> kept = MossFileDB.getMossfiles(app);
        assertEquals(2, kept.size());
        for (MossFile file : kept) {
            if ("A".equals(file.baseId)) {
                assertEquals(2, file.eTag);
                assertEquals(1, file.isToUpdate);
                assertEquals("A.txt", file.name);
            } else {
                assertEquals("B", file.baseId);
                assertEquals(4, file.eTag);
                assertEquals(1, file.isToUpdate);
            }
        }

        signInAs(Guid.newGuid());
        assertTrue(MossFileDB.getMossfiles(app).isEmpty());
    }
}
