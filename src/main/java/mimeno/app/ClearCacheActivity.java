package mimeno.app;

import android.common.Utils.FileUtility;
import android.common.http.HttpCacheDb;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.DialogUtility;

import com.nostra13.universalimageloader.cache.disc.DiskCache;

import java.io.File;

/**
 * Shows how much the app keeps as cache (answers of the services, the stored directory, downloaded
 * images) and clears it all once the user confirms. What is cleared is fetched again when needed.
 */
public class ClearCacheActivity extends BaseActivity implements View.OnClickListener {

    private TextView cacheSize;
    private Button clearCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_clear_cache);
        AbTitleBar abTitleBar = getTitleBar();
        abTitleBar.setTitleText(R.string.clear_cache_title);
        abTitleBar.setLogo(R.drawable.qr_back_selector);
        abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        cacheSize = (TextView) findViewById(R.id.clear_cache_size);
        clearCache = (Button) findViewById(R.id.clear_cache_button);
        clearCache.setOnClickListener(this);
        showCacheSize();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.clear_cache_button) {
            DialogUtility.showPositiveNegativeAlertDialog(this, R.string.clear_cache_confirm,
                    R.string.clear_cache_button, R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clear();
                            dialog.dismiss();
                        }
                    });
        }
    }

    private void showCacheSize() {
        long size = HttpCacheDb.getCacheSize();
        DirectoryRepository repository = CollaborationHeart.getDirectoryRepository();
        if (repository != null) {
            size += repository.getCacheSize();
        }
        File imageFolder = imageCacheFolder();
        if (imageFolder != null) {
            size += folderSize(imageFolder);
        }
        cacheSize.setText(getString(R.string.clear_cache_size, FileUtility.computeFileSize(size)));
    }

    private void clear() {
        HttpCacheDb.clearCacheDb();
        DirectoryRepository repository = CollaborationHeart.getDirectoryRepository();
        if (repository != null) {
            repository.clearCacheDb();
        }
        DiskCache diskCache = BOImageLoader.getInstance().getDiskCache();
        if (diskCache != null) {
            diskCache.clear();
        }
        showToast(R.string.clear_cache_done);
        showCacheSize();
    }

    private File imageCacheFolder() {
        DiskCache diskCache = BOImageLoader.getInstance().getDiskCache();
        return diskCache == null ? null : diskCache.getDirectory();
    }

    private static long folderSize(File folder) {
        long size = 0;
        File[] files = folder.listFiles();
        if (files == null) {
            return 0;
        }
        for (File file : files) {
            size += file.isDirectory() ? folderSize(file) : file.length();
        }
        return size;
    }
}
