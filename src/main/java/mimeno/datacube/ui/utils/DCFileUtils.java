/*
 * Builds storage paths under a DataCube folder in the user's internal storage, creating that
 * folder when it is missing before returning a path inside it.
 */
package mimeno.datacube.ui.utils;

import android.common.Guid;

import collaboration.infrastructure.CollaborationHeart;

import java.io.File;

public class DCFileUtils {

	public static String getSavePath(Guid productId) {
		File dir = DCFileUtils.getDataCubeFile();
		return dir.getAbsolutePath() + "/" + productId.toString();
	}

	public static File getDataCubeFile() {
		String dirDataCube = CollaborationHeart.getUserStorage()
				.buildInternalPath("DataCube");

		File dirFile = new File(dirDataCube);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return dirFile;
	}

}
