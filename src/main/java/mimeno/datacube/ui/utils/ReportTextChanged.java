package mimeno.datacube.ui.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A text watcher whose users only need onTextChanged.
 */
public abstract class ReportTextChanged implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public abstract void onTextChanged(CharSequence s, int start, int before, int count);

    @Override
    public void afterTextChanged(Editable s) {
    }
}
