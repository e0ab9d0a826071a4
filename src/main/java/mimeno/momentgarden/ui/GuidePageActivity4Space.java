package mimeno.momentgarden.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * The moments guide's second page, opened once the space guide is closed: it points at sharing a
 * first moment. Its button opens the new moment screen; when a moment is published from there,
 * the moments list is told by the broadcast MomentFragment.GUI_NEW_MOMENT_BROADCAST to reload.
 * A tap elsewhere closes the guide.
 */
public class GuidePageActivity4Space extends Activity {

    private static final int NEW_MOMENT_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_guide_page_4_space);
        findViewById(R.id.guide_root_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.tv_guide_new_moment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(GuidePageActivity4Space.this, NewMomentActivity.class),
                        NEW_MOMENT_REQUEST_CODE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == NEW_MOMENT_REQUEST_CODE && resultCode == RESULT_OK) {
            sendBroadcast(new Intent(MomentFragment.GUI_NEW_MOMENT_BROADCAST));
        }
        finish();
    }
}
