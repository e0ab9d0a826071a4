/*
 * Plain holder for a title and three action bar resource ids, with no behaviour.
 */
package mimeno.common;

@SuppressWarnings("UnusedDeclaration")
public class ModuleMainFragmentTitleParams {

    public String title;
    public int actionBarIconResourceId;
    public int actionBarResourceId;
    public int actionBarBackgroundResourceId;
}
