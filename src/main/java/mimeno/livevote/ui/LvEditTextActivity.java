package mimeno.livevote.ui;

import mimeno.taskforce.ui.EditTextActivity;

/**
 * The editor of one vote option's text: the app's EditTextActivity under the name the votes
 * module starts it by. It takes the text as "Title" and returns the edited text as "Title".
 */
public class LvEditTextActivity extends EditTextActivity {
}
