/*
 * Shows a small popup beside an anchor view, with a like toggle and a comment button for one
 * moment. Before the buttons are tapped, the caller sets the moment and its list position with
 * setData and a callback with setAddCommentsCallback; each button passes both to the callback.
 * show places the window to the left of the anchor, slides it in from the right and marks it as
 * showing. An outside touch or dismiss hides it and clears that flag, so show works again.
 */
package mimeno.momentgarden.ui.view;

import android.common.DensityUtils;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import mimeno.momentgarden.module.Moment;
import mimeno.momentgarden.ui.R;

public class AddCommentPopupView
{
    /**
     * Set through setBackgroundDrawable; when it is null, preShow uses an empty BitmapDrawable, so
     * the window always has a background.
     */
    protected Drawable mBackgroundDrawable = null;
    protected PopupWindow mWindow;
    protected View       mView;
    private Moment   mData;
    /**
     * Stops show from opening the popup twice; cleared by dismiss and by an outside touch.
     */
    private boolean isShowing = false;
    /**
     * The moment's list position, passed back unchanged to the callback.
     */
    private int mPosition = 0;

    protected Context  mContext;
    protected WindowManager mWindowManager;

    private Resources    mResources;
    private ToggleButton addLikeView;

    private Button addCommentView;

    public AddCommentPopupView(Context context)
    {
        mContext = context;
        mResources = mContext.getResources();

        mWindow = new PopupWindow(context);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);


        // Must run before the lookups below, which search the inflated view.
        setContentView(R.layout.add_like_popup);
        
        addLikeView = (ToggleButton) mView.findViewById(R.id.add_like_button);
        addCommentView = (Button) mView.findViewById(R.id.create_comment);
        
        addCommentView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Tapping before setData has supplied a moment throws.
				if(mData == null)
				{
					throw new IllegalArgumentException("the moment is not valid");
				}
				mCallback.addComment(mData,mPosition);
			}
		});
        
        addLikeView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mData == null)
				{
					throw new IllegalArgumentException("the moment is not valid");
				}
				mCallback.addLike(mData, mPosition);
			}
		});
    }

    public void show(View anchor)
    {
    	if(isShowing)
    	{
    		return;
    	}
    	// Offsets are 10dp in pixels. Example: anchor left 600px, popup width 300px and offset
    	// 30px (10dp at density 3) give xPos 330, so the popup's right edge at 630 overlaps the
    	// anchor by 30px, and its top sits 30px above the anchor's top.
    	int xOffset = DensityUtils.dp2px(10f);
    	int yOffset = DensityUtils.dp2px(10f);
    	
        // preShow sets the size, background and touch handling and attaches mView before the
        // window is shown.
        preShow();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(
          location[0], location[1], 
          location[0] + anchor.getWidth(), 
          location[1] + anchor.getHeight());

        // Measured only to learn the popup's width, which fixes where its right edge lands.
        mView.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        int rootWidth = mView.getMeasuredWidth();
        
        // place the popup to the left of the anchor, slightly overlapping it
        int yPos =  (anchorRect.top - yOffset);
        int xPos = (anchorRect.left - rootWidth + xOffset);

        mView.setAnimation(inFromRightAnimation());
        // No gravity makes xPos and yPos absolute screen coordinates, matching getLocationOnScreen.
        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
        mWindow.update();
        
        isShowing = true;
    }
 
    /**
     * Slides the popup from one parent width to the right into its final place over 500 ms,
     * speeding up as it goes.
     */
    private Animation inFromRightAnimation() 
    {
		Animation inFromRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromRight.setDuration(500);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	protected void preShow() 
    {
        // The constructor sets mView through setContentView, so this fails only if setContentView
        // was given null.
        if(mView==null)
        	throw new IllegalStateException("view undefined");
        
        if(mBackgroundDrawable==null)
            mWindow.setBackgroundDrawable(new BitmapDrawable());
        else    
            mWindow.setBackgroundDrawable(mBackgroundDrawable);
        
        mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        // The width follows the content; the height is fixed at 48dp.
        mWindow.setHeight(DensityUtils.dp2px(48f));
        // Being outside-touchable lets the window receive ACTION_OUTSIDE, which the interceptor
        // below uses to dismiss it.
        mWindow.setOutsideTouchable(true);
        mWindow.setContentView(mView);
        
        mWindow.setTouchInterceptor(new View.OnTouchListener() 
        {
              @Override
              public boolean onTouch(View v, MotionEvent event) 
              {
                  if(event.getAction() == MotionEvent.ACTION_OUTSIDE)
                  {
                	  mWindow.dismiss();
                	  isShowing = false;
                      return true;
                  }
                  return false;
              }
        });
    }

    
    public void setBackgroundDrawable(Drawable background) 
    {
        this.mBackgroundDrawable = background;
    }
    
    /**
     * Replaces the content both here and on the window; the buttons found in the constructor still
     * belong to the first layout.
     */
    public void setContentView(View root) 
    {
        this.mView = root;
        mWindow.setContentView(root);
    }

    public void setContentView(int layoutResID) 
    {
        LayoutInflater inflator =(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(inflator.inflate(layoutResID, null));
    }

    public void dismiss() 
    {
    	isShowing = false;
        mWindow.dismiss();
    }

    public boolean isShowing()
    {
    	return isShowing;
    }
    
    /**
     * Sets the toggle without reaching the callback, because the click listener fires only on user
     * taps.
     */
    public void changeAddLikeStatus(boolean isAdded)
    {
    	addLikeView.setChecked(isAdded); 
    }

	/**
	 * Stores the moment and position the buttons will report; call it before the buttons can be
	 * tapped.
	 */
	public void setData(final Moment mData,int position)
	{
		this.mData = mData;
		this.mPosition = position;
	}

	/**
	 * Implemented by the host to act on a tap; receives the moment and position given to setData.
	 */
	public interface AddCommentsCallback
	{
		void addComment(Moment data,int position);
		void addLike(Moment data,int position);
	}
	private AddCommentPopupView.AddCommentsCallback mCallback;
	public void setAddCommentsCallback(AddCommentPopupView.AddCommentsCallback callback)
	{
		mCallback = callback;
	}
    
}
