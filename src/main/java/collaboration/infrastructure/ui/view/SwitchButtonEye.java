/*
 * An eye-style toggle that switches a linked EditText between masked and plain text. The two
 * drawables read from XML in init serve as the button image: password when checked and express
 * when unchecked. onMeasure sizes the view to whichever drawable is current. The check listener
 * installed in init swaps the image, sets the matching transformation method on the EditText and
 * moves the cursor to the end; it does nothing until setChangeText has supplied the EditText.
 */
package collaboration.infrastructure.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import collaboration.infrastructure.ui.R;

/**
 * 使用方式：必须在xml文件里配置passwordDrawable和expressDrawable属性
 *          并通过setChangeText设置对应的EditText，否则无法切换明文/密文显示
 */
public class SwitchButtonEye extends CompoundButton {
  private EditText changeText;
  
  private Drawable passwordDrawable;
  private Drawable expressDrawable;
  
  /**
   * This constructor skips init, so neither drawable is loaded and no listeners are installed.
   */
  public SwitchButtonEye(Context context) {
		super(context);
	}
	
	public SwitchButtonEye(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public SwitchButtonEye(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)  
	{
		// The measure specs from the parent are ignored; the size is the intrinsic size of the
		// drawable matching the checked state.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthSize;
		int heightSize;
		if(isChecked()){
			widthSize = passwordDrawable.getIntrinsicWidth();
			heightSize = passwordDrawable.getIntrinsicHeight();
		}else{
			widthSize = expressDrawable.getIntrinsicWidth();
			heightSize = expressDrawable.getIntrinsicHeight();
		}
		Log.e("", "widthSize:" + widthSize + ";heightSize:" + heightSize);
			
		setMeasuredDimension(widthSize, heightSize);
	}
	  
	private void init(AttributeSet attrs){
		if(attrs != null && getContext() != null){
			TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SwitchButtonEye);
		    if (typedArray != null) {
		    	passwordDrawable = typedArray.getDrawable(R.styleable.SwitchButtonEye_passwordDrawable);
				if (passwordDrawable == null) {
					throw new IllegalArgumentException("must set passwordDrawable");
				}
				expressDrawable = typedArray.getDrawable(R.styleable.SwitchButtonEye_expressDrawable);
				if (expressDrawable == null) {
					throw new IllegalArgumentException("must set expressDrawable");
				}
				
				// Both drawables are fetched before recycle, since a TypedArray can't be read
				// after it is recycled.
				typedArray.recycle();
				
				// The starting image follows the checked state at inflation, because the listener
				// only handles later changes.
				if(isChecked()){
					setButtonDrawable(passwordDrawable);
					requestLayout();
				}else{
					setButtonDrawable(expressDrawable);
					requestLayout();
				}
		    }
		}
		
		setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// Without an EditText the image is not swapped either, since both steps sit inside
				// this branch.
				if(changeText != null){
					if (!isChecked) {
						setButtonDrawable(expressDrawable);
						changeText.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
						requestLayout();

					} else {
						setButtonDrawable(passwordDrawable);
						changeText.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
						requestLayout();

					}
					
					focusEnd(changeText);
				}
				
				
			}
		});
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				System.out.print(true);
			}
		});
	  
	  }
	  
	/**
	 * Places the cursor after the last character; empty text is left alone, so no selection is set
	 * on it.
	 */
	private void focusEnd(EditText editText){
		String string = editText.getText().toString();
		if(!TextUtils.isEmpty(string)){
			editText.setSelection(string.length());
		}
	}

	public EditText getChangeText() {
		return changeText;
	}

	public void setChangeText(EditText changeText) {
		this.changeText = changeText;
	}
}
