package collaboration.infrastructure.ui.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import collaboration.infrastructure.ui.R;

/**
 * A sheet that rises from the bottom of the screen with the items of a menu resource (icon and
 * title), as a list or, with grid(), a grid of four columns. Picking an item closes the sheet
 * and tells the listener.
 */
public class BottomSheet extends Dialog {

    private static final int GRID_COLUMNS = 4;

    private final List<MenuItem> items;
    private final boolean grid;
    private final BottomSheetListener listener;

    private BottomSheet(Context context, List<MenuItem> items, boolean grid, BottomSheetListener listener) {
        super(context);
        this.items = items;
        this.grid = grid;
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_bottom_sheet);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        GridView gridView = (GridView) findViewById(R.id.bottom_sheet_grid);
        gridView.setNumColumns(grid ? GRID_COLUMNS : 1);
        gridView.setAdapter(new ItemAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                if (BottomSheet.this.listener != null) {
                    try {
                        BottomSheet.this.listener.onSheetItemSelected(BottomSheet.this.items.get(position));
                    } catch (UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        });
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (BottomSheet.this.listener != null) {
                    BottomSheet.this.listener.onSheetShown();
                }
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (BottomSheet.this.listener != null) {
                    BottomSheet.this.listener.onSheetDismissed();
                }
            }
        });
    }

    private class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public MenuItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).getItemId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getContext(),
                        grid ? R.layout.layout_bottom_sheet_grid_item : R.layout.layout_bottom_sheet_list_item, null);
            }
            MenuItem item = items.get(position);
            ((ImageView) convertView.findViewById(R.id.bottom_sheet_item_icon)).setImageDrawable(item.getIcon());
            ((TextView) convertView.findViewById(R.id.bottom_sheet_item_title)).setText(item.getTitle());
            return convertView;
        }
    }

    public static class Builder {

        private final Context context;
        private final int menuResId;
        private boolean grid;
        private BottomSheetListener listener;

        public Builder(Context context, int menuResId) {
            this.context = context;
            this.menuResId = menuResId;
        }

        public Builder grid() {
            grid = true;
            return this;
        }

        public Builder setListener(BottomSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public BottomSheet build() {
            Menu menu = new PopupMenu(context, new View(context)).getMenu();
            new MenuInflater(context).inflate(menuResId, menu);
            List<MenuItem> items = new ArrayList<MenuItem>();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    items.add(menu.getItem(i));
                }
            }
            return new BottomSheet(context, items, grid, listener);
        }

        public BottomSheet show() {
            BottomSheet sheet = build();
            sheet.show();
            return sheet;
        }
    }
}
