/*
 * Declares an indicator that follows a ViewFlow's view switches and scroll offsets.
 */
package mimeno.livevote.ui.widget;

public interface FlowIndicator extends ViewFlow.ViewSwitchListener {

	public void setViewFlow(ViewFlow view);
	
    public void onScrolled(int h, int v, int oldh, int oldv);
}
