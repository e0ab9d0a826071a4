package mimeno.app.calendarcenterui;

import static mimeno.common.SignedInStandIn.await;
import static mimeno.common.SignedInStandIn.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.app.R;
import mimeno.common.SignedInStandIn;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The calendar's main page in the tests: opened as the host opens it, moved to May 2030 where
 * the stand-in's to-dos are, a day chosen and its rows read or tapped.
 */
class CalendarHome {

    /** Opens the module and follows the link to the next to-do, the 14th of May 2030. */
    static Activity openAtMay2030(SignedInStandIn standIn) {
        final Activity home = standIn.open(new CalendarCenterApplication());
        final TextView next = (TextView) home.findViewById(R.id.next_todo);
        await(() -> next.getVisibility() == View.VISIBLE);
        tap(next);
        await(() -> "2030-05".contentEquals(((TextView) home.findViewById(R.id.month_title)).getText())
                && !rows(home).isEmpty());
        return home;
    }

    /** Taps the day of May 2030 in the month's grid, which starts on Sunday the 28th of April. */
    static void chooseDay(Activity home, int dayOfMay) {
        GridView grid = (GridView) home.findViewById(R.id.day_grid);
        Calendar first = Calendar.getInstance();
        first.clear();
        first.set(2030, Calendar.APRIL, 28);
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2030, Calendar.MAY, dayOfMay);
        int position = (int) ((day.getTimeInMillis() - first.getTimeInMillis()) / (24L * 60 * 60 * 1000));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(grid).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The chosen day's rows, each as "time|title|second line|kind". */
    static List<String> rows(Activity home) {
        ListView list = (ListView) home.findViewById(R.id.todo_list);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.todo_time) + "|" + text(row, R.id.todo_title) + "|" + text(row, R.id.todo_subtitle)
                    + "|" + text(row, R.id.todo_kind));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the chosen day's row with the title. */
    static void tapRow(Activity home, String title) {
        ListView list = (ListView) home.findViewById(R.id.todo_list);
        List<String> rows = rows(home);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).split("\\|")[1].equals(title)) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no row " + title + " in " + rows);
    }
}
