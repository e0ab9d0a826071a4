package collaboration.common.view.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import collaboration.common.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The entries of one folder for a file chooser: its folders, then its files, each group in name
 * order; hidden entries (names starting with a dot) are left out.
 */
public class FileAdapter extends BaseAdapter {

    /** The folder whose entries are listed. */
    public final String rootPath;

    private final Context context;
    private final ArrayList<String> names = new ArrayList<String>();

    /**
     * @param values the entry names in the folder, as File.list gives them; null lists nothing
     */
    public FileAdapter(Context context, String rootPath, String[] values) {
        this.context = context;
        this.rootPath = rootPath;
        if (values != null) {
            for (String value : values) {
                if (value != null && !value.startsWith(".")) {
                    names.add(value);
                }
            }
        }
        String[] sorted = names.toArray(new String[names.size()]);
        Arrays.sort(sorted, new Comparator<String>() {
            @Override
            public int compare(String first, String second) {
                boolean firstIsFolder = isFolder(first);
                if (firstIsFolder != isFolder(second)) {
                    return firstIsFolder ? -1 : 1;
                }
                return first.compareToIgnoreCase(second);
            }
        });
        names.clear();
        names.addAll(Arrays.asList(sorted));
    }

    private boolean isFolder(String name) {
        return new File(rootPath, name).isDirectory();
    }

    @Override
    public int getCount() {
        return names.size();
    }

    /** The entry's name within the folder. */
    @Override
    public String getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.choose_file_item, parent, false);
        }
        String name = names.get(position);
        ((ImageView) view.findViewById(R.id.file_icon)).setImageResource(
                isFolder(name) ? R.drawable.file_item_folder : R.drawable.file_item_file);
        ((TextView) view.findViewById(R.id.file_name)).setText(name);
        return view;
    }
}
