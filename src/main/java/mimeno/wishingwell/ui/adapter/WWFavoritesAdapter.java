package mimeno.wishingwell.ui.adapter;

import android.content.Context;

import mimeno.wishingwell.model.UserWish;
import mimeno.wishingwell.ui.R;

/**
 * The archived applications: rows as in the approvals list, whose swipe button takes the
 * application out of the archive again.
 */
public class WWFavoritesAdapter extends WWHomeAdapter {

    public interface OnSwipeLayoutListener {
        void onRestoreButtonClicked(int position, UserWish userWish);
    }

    private OnSwipeLayoutListener onRestoreListener;

    public WWFavoritesAdapter(Context context) {
        super(context);
    }

    public void setOnSwipeLayoutListener(OnSwipeLayoutListener onSwipeLayoutListener) {
        this.onRestoreListener = onSwipeLayoutListener;
    }

    @Override
    protected int getSwipeButtonText() {
        return R.string.ww_list_item_restore;
    }

    @Override
    protected void onSwipeButtonClicked(int position, UserWish userWish) {
        if (onRestoreListener != null) {
            onRestoreListener.onRestoreButtonClicked(position, userWish);
        }
    }
}
