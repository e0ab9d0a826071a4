/*
 * Declares a source that supplies a title string for each position.
 */
package mimeno.livevote.ui.widget;

public interface TitleProvider {
	
	public String getTitle(int position);
}
