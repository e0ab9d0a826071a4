/*
 * Abstract base for report rows that share a title, top and bottom divider lines, and an optional
 * long-press copy mode. Subclasses inflate their own layout into this view and then call init,
 * which looks up the shared children, so each layout must contain the title, topLine and
 * bottomLine ids. When copy mode is on, every touch on the row is intercepted and fed to a gesture
 * detector. A long press asks the subclass for text through getResponseString and, if that text is
 * non-empty, opens a one-item dialog that puts it on the clipboard.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.datacube.ui.R;

import java.util.ArrayList;

public abstract class BaseReporView extends RelativeLayout {

	/**
	 * Kept from the constructor because subclass init runs afterwards and needs it for services
	 * and resources.
	 */
	protected Context context;
	protected TextView title;
	
	public View topLine, bottomLine;
	
	public BaseReporView(Context context) {
		super(context);
		this.context = context;
	}

	public BaseReporView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public BaseReporView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	/**
	 * Must run after the subclass has inflated its layout into this view, since these lookups
	 * search this view's children and would otherwise find nothing.
	 */
	protected void init() {
		topLine = findViewById(R.id.topLine);
		bottomLine = findViewById(R.id.bottomLine);
		title = (TextView) findViewById(R.id.title);
	}
	
	/**
	 * Null or empty text is ignored, so the title keeps whatever it showed before.
	 */
	public void setTitleText(String titleText) {
		if (!TextUtils.isEmpty(titleText)) {
			title.setText(titleText);
		}
	}
	
	/**
	 * When true, the row takes all touches for long-press copying instead of passing them to its
	 * children.
	 */
	private boolean canLongClickCopy = false;
	private GestureDetector gestureDetector;
	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercepting sends every touch to this view's onTouchEvent, so child views such as edit
		// fields receive none while copying is enabled.
		return canLongClickCopy ? true : super.onInterceptTouchEvent(ev);
	}
	
	@Override  
    public boolean onTouchEvent(MotionEvent event) {
		// In copy mode the event is reported as consumed so the rest of the gesture keeps arriving
		// here, which the detector needs to recognise a long press.
		boolean isConsume = true;
        if (!canLongClickCopy) {
        	isConsume = super.onTouchEvent(event);
        } else {
        	// The detector exists at this point because setCanLongClickCopy creates it whenever
        	// the flag is turned on.
        	gestureDetector.onTouchEvent(event);
        }
        return isConsume;
    }
	
	/**
	 * Only onLongPress is overridden; all other gestures fall back to the listener's no-op
	 * defaults.
	 */
	GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
        
        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            if(canLongClickCopy) {
            	String copyString = getResponseString();
        		if (!TextUtils.isEmpty(copyString)) {
        			responseToCopy(copyString);
        		}
            }
        }
    };
	
	/**
	 * Creates the gesture detector on the first enable only; turning copying off keeps the
	 * detector but stops feeding it events.
	 */
	public void setCanLongClickCopy(boolean canLongClickCopy) {
		this.canLongClickCopy = canLongClickCopy;
		if (canLongClickCopy && gestureDetector ==  null) {
			gestureDetector = new GestureDetector(context, listener);
		}
	}
	
	/**
	 * Text offered for copying on long press; returning null or an empty string means no dialog is
	 * shown.
	 */
	protected abstract String getResponseString();
	
	/**
	 * Builds a dialog whose list holds a single entry, the copy item, so position 0 is the only
	 * one that copies.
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
							// Below API 11 only the text-package clipboard is available; from API
							// 11 on, the content-package clipboard receives a plain-text ClipData.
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
				// The dialog closes after any item tap, whether or not anything was copied.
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
	 * Subclasses show or hide their previous-data line here; those without such a line leave the
	 * body empty.
	 */
	public abstract void setPreData(String preData);
}
