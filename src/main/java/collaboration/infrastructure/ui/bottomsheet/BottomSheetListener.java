package collaboration.infrastructure.ui.bottomsheet;

import android.view.MenuItem;

import java.io.UnsupportedEncodingException;

/**
 * Told when a BottomSheet is shown, when one of its items is picked, and when it is gone.
 */
public interface BottomSheetListener {

    void onSheetShown();

    void onSheetItemSelected(MenuItem item) throws UnsupportedEncodingException;

    void onSheetDismissed();
}
