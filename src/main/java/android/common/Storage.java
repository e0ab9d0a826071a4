/*
 * Hands out paired internal and external directory roots for the app, for each corporation and for
 * each user. The static initialize must run first: it records the app files directory as the
 * internal root, and the external files directory, or an ExtStorage folder under the internal
 * root, as the external root. The static factories combine these roots with a relative path. Each
 * Storage instance creates both of its directories when built, and sub-storages and paths nest
 * under them. The current user and corporation storages are plain static slots that callers fill.
 */
package android.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Storage {
	/**
	 * Set by initialize and read by every static factory, so the factories depend on initialize
	 * having run.
	 */
	private static String _internalRootPath;
	private static String _externalRootPath;
	
	private static Storage _appStorage;
	
	private static Storage _currentUserStorage;
	private static Storage _currentCorporationStorage;
	
	private String _internalStorageRoot;
	private String _externalStorageRoot;
	
	/**
	 * Both directories are created at construction. The mkdirs result is not checked.
	 */
	private Storage(String internalRoot, String externalRoot) {
		_internalStorageRoot = internalRoot;
		File file = new File(_internalStorageRoot);
		if (!file.exists()) file.mkdirs();
		
		_externalStorageRoot = externalRoot;
		file = new File(_externalStorageRoot);
		if (!file.exists()) file.mkdirs();
	}
	
	/**
	 * Returns null when no context is given.
	 */
	public static File getExternalStorageRoot(Context context) {
		if (context != null) {
			File root = context.getExternalFilesDir(null);
			// When external files are unavailable, the stand-in root initialize chose is used.
			return root == null && _externalRootPath != null ? new File(_externalRootPath) : root;
		} else {
			return null;
		}
	}
	
	public static File getInternalStorageRoot(Context context) {
		if (context != null) {
			return context.getApplicationContext().getFilesDir();
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the shared external storage directory, not the app-specific one that initialize
	 * uses.
	 */
	public static String getEnvironmentStorageRoot() {
	    return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	/**
	 * Nests relativePath under both of this instance's roots and creates both directories.
	 */
	public Storage createSubStorage(String relativePath) {
	    return new Storage(StorageUtility.combinePath(_internalStorageRoot, relativePath), StorageUtility.combinePath(_externalStorageRoot, relativePath));
	}
	
	public String getInternalPath(String relativePath) {
	    return StorageUtility.combinePath(_internalStorageRoot, relativePath);
	}
	
	/**
	 * Temp/ under the internal root, created if it is missing.
	 */
	public String getInternalTempPath() {
		return buildInternalPath("Temp/");
	}
	
	public String getExternalTempPath() {
		return buildExternalPath("Temp/");
	}
	
	/**
	 * Creates the directory when it is absent or when the path is not a directory, then returns
	 * the path either way.
	 */
	public String buildInternalPath(String relativePath) {
	    String filePath = getInternalPath(relativePath);

	    File file = new File(filePath);
	    if (!file.exists() || !file.isDirectory()) {
	    	file.mkdirs();
	    }

	    return filePath;
	}
	
	public String getExternalPath(String relativePath) {
	    return StorageUtility.combinePath(_externalStorageRoot, relativePath);
	}
	
	public String buildExternalPath(String relativePath) {
	    String filePath = getExternalPath(relativePath);

	    File file = new File(filePath);
	    if (!file.exists() || !file.isDirectory()) {
	    	file.mkdirs();
	    }

	    return filePath;
	}
	
	/**
	 * Allows the internal fallback, so either branch in the overload reaches the true return.
	 */
	public static boolean initialize(Context context, String appStorageNameOnExternalStorage) {
		return initialize(context, appStorageNameOnExternalStorage, true);
	}
	
	/**
	 * _internalRootPath is set even when this returns false, and _appStorage then keeps its
	 * previous value. The external files directory counts only if it exists.
	 */
	public static boolean initialize(Context context, String appStorageNameOnExternalStorage, boolean canUseInternalStorage) {
		_internalRootPath = context.getApplicationContext().getFilesDir().getAbsolutePath();
	    
	    File digsyExtRoot = context.getExternalFilesDir(null);
	    
	    if (digsyExtRoot != null && digsyExtRoot.exists()){
	    	_externalRootPath = digsyExtRoot.getAbsolutePath();
	    }
	    else if (canUseInternalStorage) {
	    	// The fallback keeps the external root separate from the internal one by placing it in
	    	// its own ExtStorage folder.
	    	_externalRootPath = StorageUtility.combinePath(_internalRootPath, "ExtStorage");
	    }
	    else {
	        return false;	
	    }
	    
	    _appStorage = createAppStorage(appStorageNameOnExternalStorage);
	    
		return true;
	}

	public static Storage getAppStorage() {
		return _appStorage;
	}

	public static void setAppStorage(Storage appStorage) {
		_appStorage = appStorage;
	}

	public static Storage getCurrentCorporationStorage() {
		return _currentCorporationStorage;
	}

	public static void setCurrentCorporationStorage(Storage currentCorporationStorage) {
		_currentCorporationStorage = currentCorporationStorage;
	}

	public static Storage getCurrentUserStorage() {
		return _currentUserStorage;
	}

	public static void setCurrentUserStorage(Storage currentUserStorage) {
		_currentUserStorage = currentUserStorage;
	}
	
	public static Storage createAppStorage(String appNameOnExternalStorage) {
	    return new Storage(StorageUtility.combinePath(_internalRootPath, appNameOnExternalStorage), StorageUtility.combinePath(_externalRootPath, appNameOnExternalStorage));
	}
	
	public static Storage createCorporationStorage(Guid corporationId) {
	    // The path is Cor/ followed by the 32 hex digits of toString, for example
	    // Cor/00112233445566778899aabbccddeeff. A null id throws NullPointerException.
	    String corRelativePath = "Cor/" + corporationId.toString();
	    return new Storage(StorageUtility.combinePath(_internalRootPath, corRelativePath), StorageUtility.combinePath(_externalRootPath, corRelativePath));
	}
	
	public static Storage createUserStorage(Guid userId) {
	    // Same layout as corporations, under Usr/.
	    String userRelativePath = "Usr/" + userId.toString();
	    return new Storage(StorageUtility.combinePath(_internalRootPath, userRelativePath), StorageUtility.combinePath(_externalRootPath, userRelativePath));
	}

	public String getInternalStorageRoot() {
		return _internalStorageRoot;
	}

	public String getExternalStorageRoot() {
		return _externalStorageRoot;
	}
}
