package collaboration.infrastructure.attachment.download;

import collaboration.infrastructure.CollaborationHeart;

import java.io.File;

/**
 * Home of the user-guide picture packages: each guide type is a "<type>.zip" in this directory,
 * unpacked by GuidePageActivity into a directory of the same name.
 */
public class GuidePicLoadThread {

    public static File getAppGuideFile() {
        return new File(CollaborationHeart.getAppStorage().buildExternalPath("AppGuide"));
    }
}
