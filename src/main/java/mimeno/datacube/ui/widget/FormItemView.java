/*
 * Form row that inflates its own layout and shows a title plus one of three right-hand modes:
 * plain text with an arrow, an edit field with an optional prompt, or a date and time pair.
 * Callers pick the mode with showTextLayout, showEditLayout or showDateAndTimeLayout and fill it
 * through the setters, which return the child view for further styling. Long-press copy works like
 * the report rows: when enabled, all touches are intercepted and fed to a gesture detector. A long
 * press then joins the title and the visible mode's text as "title:content" and offers it in a
 * one-item copy dialog.
 */
package mimeno.datacube.ui.widget;

import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.datacube.ui.R;

import java.util.ArrayList;

public class FormItemView extends LinearLayout implements View.OnLongClickListener{
	
	private LinearLayout root;
	private View topLine,bottomLine;
	private TextView titleTv;
	
	private View rightShowLayout;
	private TextView rightTv;
	private View rightEditLayout;
	private EditText rightEt;
	private TextView rightEtPrompt;
	private View rightDateAndTimeLayout;
	private TextView rightDateTv;
	private TextView rightTimeTv;
	private TextView preData;
	
	private ImageView arrow;
	
	/**
	 * Stored by init so the copy dialog and the gesture detector can reach services and resources.
	 */
	private Context context;
	
	private GestureDetector gestureDetector;
	/**
	 * When true, this row takes every touch to detect long presses, so its children, including the
	 * edit field, receive none.
	 */
	private boolean canLongClickCopy = false;
	
	
	public FormItemView(Context context) {
		super(context);
		init(context);
	}

	public FormItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FormItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * The layout is inflated unattached and then added as a single child filling this
	 * LinearLayout, so all lookups go through the inflated view rather than through this.
	 */
	private void init(Context context) {
		this.context = context;
		View view = View.inflate(context, R.layout.form_item_view, null);
		root = (LinearLayout) view.findViewById(R.id.root);
		topLine = view.findViewById(R.id.topLine);
		bottomLine = view.findViewById(R.id.bottomLine);
		titleTv = (TextView) view.findViewById(R.id.tvItemTitle);
		rightTv = (TextView) view.findViewById(R.id.tvText);
		rightEt = (EditText) view.findViewById(R.id.etText);
		rightEtPrompt = (TextView) view.findViewById(R.id.content_prompt);
		rightShowLayout = view.findViewById(R.id.rightLayoutIcon);
		rightEditLayout = view.findViewById(R.id.rightLayoutEdit);
		rightDateAndTimeLayout = view.findViewById(R.id.rightLayoutDateAndTime);
		rightDateTv = (TextView) view.findViewById(R.id.tvDate);
		rightTimeTv = (TextView) view.findViewById(R.id.tvTime);
		preData = (TextView) view.findViewById(R.id.pre_data);
		arrow = (ImageView) view.findViewById(R.id.arrow);
		
		// Both the text and edit containers start hidden until a show method is called; the date
		// and time container keeps the visibility set in the layout.
		rightShowLayout.setVisibility(GONE);
		rightEditLayout.setVisibility(GONE);
		
		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		addView(view, params);
	}
	
	/**
	 * Builds the same "title:content" text as the long-press listener but tests the individual
	 * child views instead of their containers; it reports the long click as handled even when
	 * copying is off.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (this.canLongClickCopy) {
			String title = titleTv.getText().toString();
			String content = "";
			// The first visible view wins: plain text first, then the edit field, then the date
			// and time pair. Example: title "Name", edit "12" and a visible prompt "kg" give
			// "Name:12kg".
			if (rightTv.getVisibility() == VISIBLE) {
				content = rightTv.getText().toString();
			}else if (rightEt.getVisibility() == VISIBLE) {
				content = rightEt.getText().toString();
				if (rightEtPrompt.getVisibility() == VISIBLE) {
					content += rightEtPrompt.getText().toString();
				}
			}else if (rightDateTv.getVisibility() == VISIBLE && rightTimeTv.getVisibility() == VISIBLE) {
				content = rightDateTv.getText().toString() + " " + rightTimeTv.getText().toString();
			}
			
			// Nothing is offered when the chosen content is empty, even if the title has text.
			if (!TextUtils.isEmpty(content)) {
				String text = title + ":" + content;
				responseToCopy(text);
			}
		}
		return true;
	}
	
	/**
	 * The dialog list has one entry, so only position 0 copies the text and shows a toast, and
	 * every tap dismisses the dialog.
	 */
	private void responseToCopy(String text) {
    	ArrayList<String> textList = new ArrayList<String>();
    	textList.add(context.getResources().getString(R.string.dialog_menu_copy_text));
    	String texts[] = new String[textList.size()];  
    	final String[] texts1 = textList.toArray(texts);
    	final Dialog dlg = new Dialog(context);
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View view = li.inflate(R.layout.list_dialog, null, false);
    	ListView menus = (ListView)view.findViewById(R.id.list_menu);
    	menus.setTag(texts1);
    	menus.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, texts1));
    	final String finalText = text;
    	menus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int menuIndex, long id) {
				switch (menuIndex) {
					case 0:
						if (!TextUtils.isEmpty(finalText)) {
							// Chooses the clipboard API by platform level: the old text-only
							// manager below API 11, a plain-text ClipData from API 11 on.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
								ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
								clipboard.setText(finalText);
							}else {
								@SuppressWarnings("deprecation")
								android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
								ClipData clip = ClipData.newPlainText("Copied Text", finalText);  
	    						clipboard.setPrimaryClip(clip);
							}
    						
    						Toast.makeText(context, R.string.copy_text_succeed, Toast.LENGTH_SHORT).show();
						}
						break;
					default:
						break;
				}
				dlg.dismiss();
			}
		});
        dlg.setContentView(view);
        dlg.setTitle(R.string.action_dialog_title);
        dlg.show();
	}
	
	public void showTopLine(boolean isShow) {
		topLine.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}
	
	public void showBottomLine(boolean isShow) {
		bottomLine.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Returns the title view so callers can style it further.
	 */
	public TextView setTitleText(String text) {
		titleTv.setText(text);
		return titleTv;
	}
	
	/**
	 * Each of the three show methods sets every mode container, so calling one fully replaces the
	 * previous mode; the arrow is visible in text and date-time modes only.
	 */
	public void showTextLayout() {
		rightShowLayout.setVisibility(VISIBLE);
		rightEditLayout.setVisibility(GONE);
		rightTv.setVisibility(VISIBLE);
		arrow.setVisibility(VISIBLE);
		rightDateAndTimeLayout.setVisibility(GONE);
	}
	
	public void showEditLayout() {
		rightShowLayout.setVisibility(GONE);
		rightEditLayout.setVisibility(VISIBLE);
		rightTv.setVisibility(GONE);
		arrow.setVisibility(GONE);
		rightDateAndTimeLayout.setVisibility(GONE);
	}
	
	public void showDateAndTimeLayout() {
		rightShowLayout.setVisibility(GONE);
		rightEditLayout.setVisibility(GONE);
		rightTv.setVisibility(GONE);
		arrow.setVisibility(VISIBLE);
		rightDateAndTimeLayout.setVisibility(VISIBLE);
	}
	
	public TextView setRightText(String text) {
		rightTv.setText(text);
		return rightTv;
	}
	
	/**
	 * Writes into the date view of the date and time mode.
	 */
	public TextView setDataText(String text) {
		rightDateTv.setText(text);
		return rightDateTv;
	}
	
	public TextView setTimeText(String text) {
		rightTimeTv.setText(text);
		return rightTimeTv;
	}
	
	/**
	 * Makes the prompt visible as well as setting its text, and a visible prompt is appended to
	 * the copied edit text.
	 */
	public TextView setEtPrompt(String text) {
		rightEtPrompt.setVisibility(VISIBLE);
		rightEtPrompt.setText(text);
		return rightEtPrompt;
	}
	
	/**
	 * Switches all four value views to the same dc_gray_222 colour resource.
	 */
	public void changeInputColor() {
		rightEt.setTextColor(getResources().getColor(R.color.dc_gray_222));
		rightTv.setTextColor(getResources().getColor(R.color.dc_gray_222));
		rightDateTv.setTextColor(getResources().getColor(R.color.dc_gray_222));
		rightTimeTv.setTextColor(getResources().getColor(R.color.dc_gray_222));
	}
	
	/**
	 * Null or empty data leaves the line unchanged, so this method never hides it once shown;
	 * otherwise the text is formatted through the pre_data string resource with data as its
	 * argument.
	 */
	public void setPreDataData(String data) {
		if (!TextUtils.isEmpty(data)) {
			preData.setVisibility(VISIBLE);
			preData.setText(getContext().getString(R.string.pre_data, data));
		}
	}
	
	public TextView getDateTextView() {
		return rightDateTv;
	}
	
	public TextView getTimeTextView() {
		return rightTimeTv;
	}
	
	public EditText getRightEditText() {
		return rightEt;
	}
	
	public TextView getRightText() {
		return rightTv;
	}
	
	public boolean isCanLongClickCopy() {
		return canLongClickCopy;
	}
	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
		// In copy mode every touch is intercepted, which routes the whole gesture to onTouchEvent
		// below.
		return canLongClickCopy ? true : super.onInterceptTouchEvent(ev);
	}
	
	@Override  
    public boolean onTouchEvent(MotionEvent event) {
        if (!canLongClickCopy) {
        	return super.onTouchEvent(event);
        }else {
        	// Returning true keeps the later events of the gesture coming here so the detector can
        	// time the long press.
        	gestureDetector.onTouchEvent(event);
        	return true;
        }
    }

	/**
	 * The detector is created on the first enable and reused afterwards.
	 */
	public void setCanLongClickCopy(boolean canLongClickCopy) {
		this.canLongClickCopy = canLongClickCopy;
		if (canLongClickCopy && gestureDetector ==  null) {
			gestureDetector = new GestureDetector(context, listener);
		}
	}
	
	GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
        
        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            if(canLongClickCopy) {
            	// Focusability is removed from the value views at the first long press, and this
            	// class never restores it.
            	rightEt.setFocusable(false); //不让获取焦点
            	rightEtPrompt.setFocusable(false);
            	rightDateTv.setFocusable(false);
            	rightTimeTv.setFocusable(false);
            	
            	String title = titleTv.getText().toString();
    			String content = "";
    			// Unlike onLongClick, the edit and date-time branches test their containers, so
    			// the mode chosen by the show methods decides the content. Example: title "Start",
    			// date "Mon" and time "9:00" give "Start:Mon 9:00".
    			if (rightTv.getVisibility() == VISIBLE) {
					content = rightTv.getText().toString();
				}else if (rightEditLayout.getVisibility() == VISIBLE) {
					content = rightEt.getText().toString();
					if (rightEtPrompt.getVisibility() == VISIBLE) {
						content += rightEtPrompt.getText().toString();
					}
				}else if (rightDateAndTimeLayout.getVisibility() == VISIBLE) {
					content = rightDateTv.getText().toString() + " " + rightTimeTv.getText().toString();
				}
    			if (!TextUtils.isEmpty(content)) {
    				String text = title + ":" + content;
    				responseToCopy(text);
    			}
            }
        }
    };
}
