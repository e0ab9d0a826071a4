/*
 * Shows the images-detail layout and adds no behavior of its own beyond that.
 */
package collaboration.infrastructure.ui;

import android.app.Activity;
import android.os.Bundle;

public class ImagesDetailActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_images_detail_activity);
	}
}
