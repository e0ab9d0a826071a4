/*
 * Displays a fixed notice that the message or attachment type is unsupported. It uses the same
 * styled emoji text view as the chat text cell, but with no long-press actions. setMessageObject
 * ignores the bound message's content and always shows the resource string.
 */
package mimeno.wishingwell.ui.cells;

import android.common.DensityUtils;
import android.common.Guid;
import android.content.Context;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;

import mimeno.wishingwell.model.WishLog;
import mimeno.wishingwell.ui.R;

import collaboration.common.emoji.EmojiTextView;
import collaboration.infrastructure.ui.util.TextSizeFormatUtil;
import collaboration.infrastructure.utilities.LoginConfiguration;

/**
 * 不支持的消息类型
 */
public class UnsupportCell extends BaseCell {

	// 文本控件
	private EmojiTextView textView;
	// Context
	private Context context;

	public UnsupportCell(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public View onCreateCellView(Context context, View parentView) {

		this.context = context;

		textView = new EmojiTextView(context);
		textView.setTextColor(0xff212121);

		// 添加关联链接
		textView.setAutoLinkMask(Linkify.ALL);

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

	@Override
	public void onCellViewCreated(Context context, View parentView) {

	}

	@Override
	public void setMessageObject(Guid wishId, WishLog messageObject) {
		// There is no wish-id or null check, because the message is never read. textView must
		// already exist, so onCreateCellView has to run before this.
		super.setMessageObject(wishId, messageObject);
		// 设置文本
		textView.setText(context
				.getString(R.string.unsupport_message_or_attachment_type));
	}
}
