package com.garmedor.moss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garmedor.moss.module.FileType;
import com.garmedor.moss.module.MossFile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MossFileTypeTest {

    @Test
    public void aFilesKindComesFromItsExtensionWhateverItsCase() {
        assertTrue(MossAttachmentExtension.isImage("site photo.JPG"));
        assertTrue(MossAttachmentExtension.isImage("plan.v2.png"));
        assertFalse(MossAttachmentExtension.isImage("png"));
        assertFalse(MossAttachmentExtension.isImage("report.pdf"));

        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                MossAttachmentExtension.getSystemMimeType("q1-report.DOCX"));
        assertEquals("application/octet-stream", MossAttachmentExtension.getSystemMimeType("notes"));

        // A word document's icon, fainter while it is not on the device.
        assertEquals(collaboration.infrastructure.R.drawable.attachment_type_word,
                MossAttachmentExtension.getTypeIconResourceId("q1-report.docx", true));
        assertEquals(collaboration.infrastructure.R.drawable.attachment_type_word_undownloaded,
                MossAttachmentExtension.getTypeIconResourceId("q1-report.docx", false));
        assertEquals(collaboration.infrastructure.R.drawable.attachment_type_other,
                MossAttachmentExtension.getFileAttIconResId("notes.unknown"));
    }

    @Test
    public void aSizeIsToldInTheLargestUnitUnder1024() {
        assertEquals("1023 B", MossAttachmentExtension.computeFileSize(1023));
        assertEquals("1 KB", MossAttachmentExtension.computeFileSize(1024));
        assertEquals("1.5 KB", MossAttachmentExtension.computeFileSize(1536));
        assertEquals("2.3 MB", MossAttachmentExtension.computeFileSize(2411724));
        assertEquals("1.5 GB", MossAttachmentExtension.computeFileSize(1610612736L));
    }

    @Test
    public void anEntryIsAFolderByItsFolderPartAndItsVersionComesFromItsETag() throws Exception {
        MossFile folder = new MossFile();
        folder.readGraphItem(new JSONObject("{\"id\":\"F1\",\"name\":\"Reports\",\"folder\":{\"childCount\":2},"
                + "\"eTag\":\"\\\"{6C1B2E40-1A2B-4C3D-9E8F-000000000010},4\\\"\",\"createdBy\":{\"user\":{\"displayName\":\"Alex Rivera\"}}}"));
        assertEquals(FileType.Folder, folder.fileType);
        assertEquals(2, folder.childrenCount);
        assertEquals(4, folder.eTag);
        assertEquals("6C1B2E40-1A2B-4C3D-9E8F-000000000010", folder.eTagKey);
        assertEquals("Alex Rivera", folder.createdBy.editorName);

        MossFile file = new MossFile();
        file.readFilesItem(new JSONObject("{\"@odata.type\":\"#Microsoft.FileServices.File\",\"Id\":\"F2\",\"Name\":\"a.txt\","
                + "\"Size\":12,\"ETag\":\"\\\"{7D2C3F51-2B3C-4D4E-8F90-000000000001},11\\\"\",\"DateTimeCreated\":\"2024-02-14T13:00:00Z\"}"));
        assertEquals(FileType.File, file.fileType);
        assertEquals(11, file.eTag);
        assertEquals(12, file.size);
        assertEquals("", file.createdBy.editorName);

        MossFile filesFolder = new MossFile();
        filesFolder.readFilesItem(new JSONObject("{\"@odata.type\":\"#Microsoft.FileServices.Folder\",\"Id\":\"F3\",\"ChildrenCount\":5}"));
        assertEquals(FileType.Folder, filesFolder.fileType);
        assertEquals(5, filesFolder.childrenCount);
    }
}
