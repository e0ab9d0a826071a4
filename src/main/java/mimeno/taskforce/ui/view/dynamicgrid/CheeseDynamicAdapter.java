/*
 * Adapter that shows a grid of note tags followed by one extra "create note" cell at the end.
 * getCount reports one more slot than the base list holds, and getItemViewType marks that last
 * slot as CREATE_NOTE. getView reuses a CheeseViewHolder stored in each row's tag and picks a
 * builder based on the item type and on whether the owning DynamicGridView is in edit mode.
 * Outside edit mode, each note's selection comes from noteNames. In edit mode, a delete icon
 * removes the note, and the create cell is hidden.
 */
package mimeno.taskforce.ui.view.dynamicgrid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.taskforce.ui.R;

import com.garmedor.taskforce.entity.Note;

import java.util.ArrayList;
import java.util.List;

public class CheeseDynamicAdapter extends BaseDynamicGridAdapter {
    /**
     * Two view types are reported: NOTE for every real note and CREATE_NOTE for the single
     * trailing cell.
     */
    private final int MAX_TYPE_COUNT = 2;
    private final int NOTE = 0;
    private final int CREATE_NOTE = -1;

    private DynamicGridView dynamicGridView;
    /**
     * Names of notes already chosen. When null, every note is drawn unchecked and isSelected is
     * left untouched.
     */
    private List<String> noteNames;
    private Context mContext;

    public CheeseDynamicAdapter(DynamicGridView dynamicGridView, Context context, ArrayList<Note> notes,
                                List<String> noteNames, int columnCount) {
        super(context, notes, columnCount);
        this.dynamicGridView = dynamicGridView;
        this.noteNames = noteNames;

        mContext = context;
    }

    @Override
    public int getCount() {
        // Adds one slot for the create cell after all notes. For example, 5 notes give a count of
        // 6, and position 5 is the create cell.
        return super.getCount() + 1;
    }

    /**
     * Count of real notes only, without the trailing create cell.
     */
    public int getNotesCount() {
        return super.getCount();
    }

    public int getItemViewType(int position) {
        if (position == getCount() - 1) {
            return CREATE_NOTE;
        }
        return NOTE;
    }

    public int getViewTypeCount() {
        return MAX_TYPE_COUNT;
    }

    @Override
    public boolean canReorder(int position) {
        // The first note and the trailing create cell stay in place. With 4 notes (count 5), only
        // positions 1 to 3 can be dragged.
        return position != getCount() - 1 && position != 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheeseViewHolder holder = null;
        // A recycled view already carries its holder in the tag, so the view is inflated and
        // looked up only once.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_grid, null);
            holder = new CheeseViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CheeseViewHolder) convertView.getTag();
        }

        int type = getItemViewType(position);
        switch (type) {
            case CREATE_NOTE:
                // In edit mode the create cell is hidden rather than built.
                if (dynamicGridView.isEditMode()) {
                    convertView.setVisibility(View.GONE);
                } else {
                    holder.buildCreateNote();
                }
                break;
            case NOTE:
                if (dynamicGridView.isEditMode()) {
                    // The position is passed so the holder's delete icon can remove this exact
                    // item.
                    holder.buildNoteWithEdit((Note) getItem(position), position);
                } else {
                    holder.buildNoteWithoutEdit((Note) getItem(position));
                }
                break;
        }
        return convertView;
    }

    public class CheeseViewHolder {
        public TextView titleText;
        public ImageView image;

        private CheeseViewHolder(View view) {
            titleText = ((TextView) view.findViewById(R.id.item_title));
            image = (ImageView) view.findViewById(R.id.ic_delete_tag);
            // The delete icon starts hidden and is shown only by buildNoteWithEdit.
            image.setVisibility(View.GONE);
        }

        public void buildNoteWithoutEdit(Note note) {
            if (noteNames == null) {
                titleText.setBackgroundResource(R.drawable.select_tag_unchecked_bg);
            } else {
                // A note already marked selected stays checked. Otherwise membership in noteNames
                // decides, and the result is written back into note.isSelected.
                if (note.isSelected) {
                    titleText.setBackgroundResource(R.drawable.select_tag_checked_bg);
                } else {
                    if (noteNames.contains(note.name)) {
                        titleText.setBackgroundResource(R.drawable.select_tag_checked_bg);
                        note.isSelected = true;
                    } else {
                        titleText.setBackgroundResource(R.drawable.select_tag_unchecked_bg);
                        note.isSelected = false;
                    }
                }
            }
            // The note whose name equals the task_star resource shows the task_display_star text
            // instead of its raw name.
            if (getContext().getString(R.string.task_star).equals(note.name)) {
                titleText.setText(getContext().getString(R.string.task_display_star));
            } else {
                titleText.setText(note.name);
            }
            image.setVisibility(View.GONE);
        }

        public void buildNoteWithEdit(Note note, final int position) {
            if (noteNames == null) {
                titleText.setBackgroundResource(R.drawable.select_tag_unchecked_bg);
            } else {
                // In edit mode every note is drawn unchecked, whatever noteNames holds.
                titleText.setBackgroundResource(R.drawable.select_tag_unchecked_bg);
            }
            // The star note gets no delete icon, so it cannot be removed from this cell.
            if (getContext().getString(R.string.task_star).equals(note.name)) {
                titleText.setText(getContext().getString(R.string.task_display_star));
                image.setVisibility(View.GONE);
            } else {
                titleText.setText(note.name);
                image.setVisibility(View.VISIBLE);
            }

            // The listener keeps the position from bind time and removes the item at that position
            // through the base adapter's remove.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    remove(getItem(position));
                }
            });
        }

        public void buildCreateNote() {
            titleText.setBackgroundResource(R.drawable.create_note_bg);
            titleText.setText(R.string.create_note_text);
            titleText.setTextSize(17);
            titleText.getPaint().setFakeBoldText(true);
            titleText.setTextColor(mContext.getResources().getColor(R.color.slip_left_move));
            image.setVisibility(View.GONE);
        }
    }
}
