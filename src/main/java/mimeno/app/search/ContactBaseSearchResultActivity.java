package mimeno.app.search;

/**
 * The results of a search among the phone contacts an invitation lists; rootLayout takes the
 * invitation list's background once contacts are found.
 */
public abstract class ContactBaseSearchResultActivity extends BaseSearchResultActivity {
}
