/*
 * A ClickableSpan that, when tapped, opens its URL in InsideWebActivity with the "Url" extra and
 * "WithNavigationBottomBar" set to true, and draws the link text without an underline.
 */
package mimeno.conchshell.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import collaboration.infrastructure.ui.InsideWebActivity;

public class NotificationURLSpan extends ClickableSpan {
	private String     mUrl;
	private Context _context;
	
	public NotificationURLSpan(String url, Context ctx) {
		mUrl  = url;
		_context = ctx;
	}

	@Override
	public void onClick(View widget) {
		Intent intent = new Intent(_context, InsideWebActivity.class);
		intent.putExtra("WithNavigationBottomBar", true);
		intent.putExtra("Url", mUrl);
		_context.startActivity(intent);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		// Runs after super so that only the underline is turned off and the rest of the link
		// styling stays.
		ds.setUnderlineText(false);
	}
}
