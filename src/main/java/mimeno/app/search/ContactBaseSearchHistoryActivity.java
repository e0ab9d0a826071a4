package mimeno.app.search;

/**
 * The search history screen of the phone contacts an invitation lists; the extras it was opened
 * with are read (getData) before its search box is set up.
 */
public abstract class ContactBaseSearchHistoryActivity extends BaseSearchHistoryActivity {
}
