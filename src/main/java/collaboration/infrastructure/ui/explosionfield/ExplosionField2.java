package collaboration.infrastructure.ui.explosionfield;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * An ExplosionField whose exploded views stay gone.
 */
public class ExplosionField2 extends ExplosionField {

    private ExplosionField2(Context context) {
        super(context);
    }

    public static ExplosionField2 attach2Window(Activity activity) {
        ExplosionField2 field = new ExplosionField2(activity);
        attach(activity, field);
        return field;
    }

    /**
     * Explodes the view and leaves it gone.
     */
    public void explode(final View view) {
        explode(view, new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
                view.setAlpha(1f);
            }
        });
    }
}
