/*
 * Clickable text span that, when tapped, opens its stored URL inside InsideWebActivity. It passes
 * the URL along with icon, background, colour and bottom-bar extras that style that screen. The
 * context given to the constructor is kept and used to start the activity.
 */
package mimeno.app.talktime.action;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import mimeno.app.R;

import collaboration.infrastructure.ui.InsideWebActivity;

public class MyURLSpan extends ClickableSpan
{

    private String mUrl;
    private Context _context;
    public MyURLSpan(String url, Context context)
    {
        mUrl = url;
        _context = context;
    }

    @Override
    public void onClick(View widget)
    {
        Intent intent = new Intent(_context, InsideWebActivity.class);
        intent.putExtra("IconRes", R.drawable.back_btn_ichat_selector);
        intent.putExtra("BackgroundRes", R.drawable.actionbar_ichat_backg);
        intent.putExtra("WithNavigationBottomBar", true);
        intent.putExtra("Url",mUrl);
        intent.putExtra("MainColorResId", R.color.talk_time);
        _context.startActivity(intent);
    }
}
