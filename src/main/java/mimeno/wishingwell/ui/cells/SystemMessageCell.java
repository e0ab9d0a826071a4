/*
 * Renders system messages as white text in a plain TextView. The cell also sets the row's
 * background and padding. onCreateCellView styles the parent and builds the text view,
 * onCellViewCreated pads the parent, and setMessageObject converts the message text into emoji
 * spans with clickable links.
 */
package mimeno.wishingwell.ui.cells;

import android.common.DensityUtils;
import android.common.Guid;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import mimeno.wishingwell.model.WishLog;
import mimeno.wishingwell.ui.R;

import collaboration.common.emoji.Emoji;
import collaboration.infrastructure.ui.util.TextSizeFormatUtil;
import collaboration.infrastructure.utilities.LoginConfiguration;

public class SystemMessageCell extends BaseCell {
	private TextView textView;

	public SystemMessageCell(Context context) {
		super(context);
	}

	@Override
	public View onCreateCellView(Context context, View parentView) {

		// 设置背景
		parentView
				.setBackgroundResource(R.drawable.user_task_item_log_selector);

		textView = new TextView(context);
		textView.setTextColor(Color.WHITE);

		// 字体大小
		TextSizeFormatUtil.setTitleSize(
				LoginConfiguration.getDefaultTextSize(context), textView);

		// 文字允许占用的空间过大显示省略号
		textView.setEllipsize(TextUtils.TruncateAt.END);

		// 文本左对齐
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		// 设置文字允许占用的最大空间
		textView.setMaxWidth(DensityUtils.getScreenWidth(context)
				- DensityUtils.dp2px(150));

		return textView;
	}

	/**
	 * The padding is 18 dp on the left and 5 dp on the top, right and bottom, so the text sits
	 * further from the leading edge than from the others.
	 */
	@Override
	public void onCellViewCreated(Context context, View parentView) {
		// 设置边距
		parentView.setPadding(DensityUtils.dp2px(18), DensityUtils.dp2px(5),
				DensityUtils.dp2px(5), DensityUtils.dp2px(5));
	}

	@Override
	public void setMessageObject(Guid wishId, WishLog messageObject) {
		super.setMessageObject(wishId, messageObject);

		// With no wish id or no message the cell keeps its previous text.
		if (Guid.isNullOrEmpty(wishId) || messageObject == null) {
			return;
		}

		// No auto-link mask is set on this view, so only link spans already present in the
		// converted text respond to taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setText(Emoji.getSpanned(messageObject.getText()));
	}
}
