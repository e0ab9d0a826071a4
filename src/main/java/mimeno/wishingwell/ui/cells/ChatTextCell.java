/*
 * Shows a chat message's text in an emoji-capable, auto-linked text view, with a long-press menu
 * to copy or translate it. onCreateCellView builds and styles the view and registers this cell as
 * its long-click listener. setMessageObject then fills in the text for each bound message.
 * onLongClick reads the text back from the view, so the menu acts on whatever is currently
 * displayed, using the shared context field for the dialog, clipboard, toast and translate intent.
 */
package mimeno.wishingwell.ui.cells;

import android.app.Dialog;
import android.common.DensityUtils;
import android.common.Guid;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.wishingwell.model.WishLog;
import mimeno.wishingwell.ui.R;

import collaboration.common.emoji.EmojiTextView;
import collaboration.infrastructure.ui.CognitiveServiceActivity;
import collaboration.infrastructure.ui.util.LinkMovementClickMethod;
import collaboration.infrastructure.ui.util.TextSizeFormatUtil;
import collaboration.infrastructure.utilities.LoginConfiguration;

import java.util.ArrayList;

/**
 * 聊天文本消息
 */
public class ChatTextCell extends BaseCell implements View.OnLongClickListener {

	// 文本控件
	private EmojiTextView textView;
	// Context
	private Context context;

	public ChatTextCell(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public View onCreateCellView(Context context, View parentView) {

		// Replaces the constructor's context with the one used for view creation, because
		// onLongClick later relies on this field.
		this.context = context;

		textView = new EmojiTextView(context);
		textView.setTextColor(0xff212121);

		// 添加关联链接
		textView.setAutoLinkMask(Linkify.ALL);
		// This movement method lasts only until setMessageObject binds a message, which installs
		// EmojiTextView's local link movement method instead.
		textView.setMovementMethod(new LinkMovementClickMethod());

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

		// A long press on the text opens the copy/translate dialog built in onLongClick.
		textView.setOnLongClickListener(this);

		return textView;
	}

	@Override
	public void onCellViewCreated(Context context, View parentView) {

	}

	@Override
	public void setMessageObject(Guid wishId, WishLog messageObject) {
		super.setMessageObject(wishId, messageObject);

		// With no wish id or no message the earlier text stays, so a reused cell can keep showing
		// the previous message.
		if (Guid.isNullOrEmpty(wishId) || messageObject == null) {
			return;
		}

		// 设置文本
		textView.setText(messageObject.getText());
		// Set after the text, so each bound message uses EmojiTextView's local link handling
		// rather than the method installed at creation.
		textView.setMovementMethod(EmojiTextView.LocalLinkMovementMethod.getInstance());
	}

	@Override
	public boolean onLongClick(View v) {
		final TextView clickedView = (TextView) v;
		ArrayList<String> textList = new ArrayList<String>();
		textList.add(context.getResources().getString(
				R.string.dialog_menu_copy_text));
		textList.add(context.getResources().getString(
				R.string.cognitive_translate));
		// The order of items fixes the positions handled below: 0 is copy and 1 is translate.
		String[] array = new String[textList.size()];
		final String[] items = textList.toArray(array);

		final Dialog dlg = new Dialog(context);
		LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.list_dialog, null, false);
		ListView menus = (ListView) view.findViewById(R.id.list_menu);
		menus.setTag(items);
		ArrayAdapter<String> itemAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, items);
		menus.setAdapter(itemAdapter);
		menus.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				switch (position) {
				case 0:
					// 拷贝到剪切板
					String copyText = clickedView.getText().toString();
					if (!TextUtils.isEmpty(copyText)) {
						// Before Honeycomb, text goes to the older text-only
						// android.text.ClipboardManager. From Honeycomb on, it goes in as a
						// plain-text ClipData labelled "Copied Text".
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							ClipboardManager cmb = (ClipboardManager) context
									.getSystemService(Context.CLIPBOARD_SERVICE);
							cmb.setText(copyText);
						} else {
							android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
									.getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText(
									"Copied Text", copyText);
							clipboard.setPrimaryClip(clip);
						}

						Toast.makeText(context, R.string.copy_text_succeed,
								Toast.LENGTH_SHORT).show();
					}

					// Clears the selected state whether or not anything was copied.
					clickedView.setSelected(false);
					break;
				case 1:
					String translateText = clickedView.getText().toString();
					// Empty text starts nothing. Otherwise CognitiveServiceActivity opens in
					// text-translate mode, with the text under the "TranslateText" extra.
					if (!TextUtils.isEmpty(translateText) && context != null) {
						Intent intent = new Intent(context,
								CognitiveServiceActivity.class);
						intent.putExtra("CognitiveServiceType",
								CognitiveServiceActivity.CognitiveServiceType.TextTranslate);
						intent.putExtra("TranslateText", translateText);
						context.startActivity(intent);
					}

					break;
				default:
					break;
				}

				// Runs after every choice, including unknown positions, so a tap always closes the
				// dialog.
				dlg.dismiss();

			}
		});

		dlg.setContentView(view);
		dlg.setTitle(R.string.action_dialog_title);
		dlg.show();

		// Returning true marks the long press as handled.
		return true;
	}
}
