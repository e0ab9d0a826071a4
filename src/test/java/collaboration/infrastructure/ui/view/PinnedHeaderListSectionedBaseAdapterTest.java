package collaboration.infrastructure.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinnedHeaderListSectionedBaseAdapterTest {

    /**
     * Sections of 2, 0 and 3 items: rows are header, 2 items, header, header, 3 items.
     */
    private final PinnedHeaderListSectionedBaseAdapter adapter = new PinnedHeaderListSectionedBaseAdapter() {
        private final int[] counts = {2, 0, 3};

        @Override
        public Object getItem(int section, int position) {
            return section + ":" + position;
        }

        @Override
        public long getItemId(int section, int position) {
            return section * 10 + position;
        }

        @Override
        public int getSectionCount() {
            return counts.length;
        }

        @Override
        public int getCountForSection(int section) {
            return counts[section];
        }

        @Override
        public View getItemView(int section, int position, View convertView, ViewGroup parent) {
            return null;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            return null;
        }
    };

    @Test
    public void listPositionsMapToSectionsWithAHeaderRowEach() {
        assertEquals(8, adapter.getCount());
        int[] sections = {0, 0, 0, 1, 2, 2, 2, 2};
        int[] positionsInSection = {-1, 0, 1, -1, -1, 0, 1, 2};
        for (int position = 0; position < sections.length; position++) {
            assertEquals(sections[position], adapter.getSectionForPosition(position));
            assertEquals(positionsInSection[position], adapter.getPositionInSectionForPosition(position));
            assertEquals(positionsInSection[position] < 0, adapter.isSectionHeader(position));
        }
        assertEquals("2:1", adapter.getItem(6));
        assertEquals(21, adapter.getItemId(6));
        assertFalse(adapter.isEnabled(3));
        assertTrue(adapter.isEnabled(7));
    }
}
