package mimeno.app.talktime.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mimeno.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the message history to jump to, one label each, the current page marked.
 */
public class PopupWindowAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<String> pages;
    private final int currentPage;

    /**
     * @param currentPage the page shown, counted from 1
     */
    public PopupWindowAdapter(Context context, List<String> pages, int currentPage) {
        this.inflater = LayoutInflater.from(context);
        this.pages = pages == null ? new ArrayList<String>() : pages;
        this.currentPage = currentPage;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public String getItem(int position) {
        return pages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.popup_view_item, parent, false);
        }
        TextView page = (TextView) convertView.findViewById(R.id.page_text);
        page.setText(getItem(position));
        boolean current = position + 1 == currentPage;
        page.setSelected(current);
        page.setTextColor(page.getResources().getColor(current ? R.color.talk_time : R.color.chat_main_text_color));
        return convertView;
    }
}
