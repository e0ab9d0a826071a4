package collaboration.common.emoji;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import collaboration.common.R;

import java.util.List;

/**
 * The pages of one emoji group for a ViewPager: a grid of emoji per page. Picture emoji are laid
 * out seven to a row, three rows to a page, with a delete key in the last cell of each page when the
 * adapter is made with the delete key; animated emoji four to a row, two rows to a page.
 */
public class EmojiAdapter extends PagerAdapter {

    private static final int EMOJI_COLUMNS = 7;
    private static final int EMOJI_ROWS = 3;
    private static final int GIF_COLUMNS = 4;
    private static final int GIF_ROWS = 2;

    private final Context context;
    private final boolean withDeleteKey;
    private Emoji.EmojiGroup group;
    private OnEmojiSelectedListener listener;
    private int columns;
    private int rows;
    private int cellHeight;

    /**
     * @param withDeleteKey true for a group written into text, whose pages end with a delete key
     */
    public EmojiAdapter(Context context, boolean withDeleteKey) {
        this.context = context;
        this.withDeleteKey = withDeleteKey;
    }

    /**
     * @param width  the width of the pager in pixels
     * @param height the height of the panel in pixels, or 0 to make the cells square
     */
    public void initialize(int width, int height, Emoji.EmojiGroup group, OnEmojiSelectedListener listener) {
        this.group = group;
        this.listener = listener;
        boolean pictures = group == null || !group.isAttachment;
        columns = pictures ? EMOJI_COLUMNS : GIF_COLUMNS;
        rows = pictures ? EMOJI_ROWS : GIF_ROWS;
        cellHeight = width / columns;
        // Of a given panel height, about two thirds are left to the pages once the page dots and
        // the tabs have theirs.
        if (height > 0) {
            cellHeight = Math.min(cellHeight, height * 2 / 3 / rows);
        }
        notifyDataSetChanged();
    }

    private int emojisPerPage() {
        return columns * rows - (withDeleteKey ? 1 : 0);
    }

    @Override
    public int getCount() {
        if (group == null || group.emojis.isEmpty()) {
            return 0;
        }
        return (group.emojis.size() + emojisPerPage() - 1) / emojisPerPage();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int from = position * emojisPerPage();
        int to = Math.min(from + emojisPerPage(), group.emojis.size());
        final List<Emoji> page = group.emojis.subList(from, to);

        GridView grid = new GridView(context);
        grid.setNumColumns(columns);
        grid.setGravity(Gravity.CENTER);
        grid.setSelector(android.R.color.transparent);
        grid.setAdapter(new PageAdapter(page));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener == null) {
                    return;
                }
                if (position < page.size()) {
                    listener.onEmojiSelected(page.get(position));
                } else if (withDeleteKey && position == columns * rows - 1) {
                    listener.onEmojiDeleted();
                }
            }
        });
        container.addView(grid);
        return grid;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /** The cells of one page: its emoji, then the delete key in the page's last cell. */
    private class PageAdapter extends BaseAdapter {

        private final List<Emoji> page;

        PageAdapter(List<Emoji> page) {
            this.page = page;
        }

        @Override
        public int getCount() {
            return withDeleteKey ? columns * rows : page.size();
        }

        @Override
        public Object getItem(int position) {
            return position < page.size() ? page.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView cell = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight));
            cell.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int padding = cellHeight / 6;
            cell.setPadding(padding, padding, padding, padding);
            if (position < page.size()) {
                Emoji emoji = page.get(position);
                if (emoji.type == Emoji.EmojiType.GIF) {
                    // The first frame of the GIF stands for it.
                    cell.setImageBitmap(BitmapFactory.decodeFile(emoji.sourcePath));
                } else {
                    cell.setImageResource(emoji.resourceId);
                }
            } else if (position == getCount() - 1) {
                cell.setImageResource(R.drawable.emoji_delete);
            } else {
                cell.setImageDrawable(null);
            }
            return cell;
        }
    }
}
