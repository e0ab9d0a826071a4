package mimeno.livevote.ui;

import mimeno.taskforce.ui.DateTimePickerActivity;

/**
 * The vote screen's date and time picker: the app's DateTimePickerActivity under the name the
 * votes module starts it by. It takes "date" ("yyyy-MM-dd HH:mm") and "time" (true for the time,
 * false for the date) and returns "Day", "Time" and "isTime".
 */
public class LvDateTimePickerActivity extends DateTimePickerActivity {
}
