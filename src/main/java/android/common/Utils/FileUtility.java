/*
 * Small helpers for file names, existence checks, readable sizes and MIME types.
 */
package android.common.Utils;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;

public class FileUtility {

	public static String computeFileSize(long fileSize){
		String fileSizeStr = "";
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		// The thresholds are strict: 1024 stays "1024 B", 1536 becomes "1.5 KB", and 1048576 is
		// still shown in KB because 1024 KB is not above 1024.
		if(fileSize > 1024){
			float sizeInKb = fileSize / 1024.0f;
			if(sizeInKb > 1024){
				float sizeInMb = sizeInKb / 1024.0f;
				fileSizeStr = df.format(sizeInMb) + " MB";
			}else {
				fileSizeStr = df.format(sizeInKb) + " KB";
			}
		}else {
			fileSizeStr = String.valueOf(fileSize) + " B";
		}


		return fileSizeStr;
	}
	
    public static boolean fileExist(String path){
    	if(!TextUtils.isEmpty(path)){
    		File file = new File(path);
    		if(file.exists()){
    			return true;
    		}
    	}
    	return false;
    }
	
	public static String getFileNameNoExt(String fileName){
		int start = 0, dot = fileName.lastIndexOf(".");
		// A dot at index 0 or no dot at all returns the whole name; for example, ".bashrc" stays
		// unchanged.
		if (start < dot) 
			return fileName.substring(start, dot);
		else 
			return fileName;		
	}
	
	public static String appendFileExt(String fileName, String ext){
		int pos = fileName.lastIndexOf(".");
		// The existing extension is compared case-insensitively, so "photo.JPG" with "jpg" is
		// returned unchanged. A trailing dot, as in "name.", gives "name..jpg".
		if(pos >= 0 && (pos + 1) < fileName.length()){
			String fileNameExt = fileName.substring(pos + 1);
			if(fileNameExt.equalsIgnoreCase(ext)){
				return fileName;
			}
		}
		fileName += "." + ext;
		return fileName;
	}

	public static String getMimeTypeForExtension(String path) {
		// With no dot, lastIndexOf gives -1, so the whole path is treated as the extension.
		String ext = path.substring(path.lastIndexOf('.') + 1);
		ext = ext.toLowerCase(Locale.getDefault());
		// 3ga is checked before the platform map.
		if (ext.equals("3ga")) {
			return "audio/3gpp";
		}
		// see if the mime type map knows about the extension
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (!TextUtils.isEmpty(mimeType)) {
			return mimeType;
		}
		return "application/octet-stream";
	}
}
