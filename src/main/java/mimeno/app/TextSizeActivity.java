/*
 * Settings screen for choosing one of three text sizes, stored through LoginConfiguration as index
 * 0, 1 or 2. initView reads the saved index and marks its row. Each row click saves the new index,
 * moves the check mark and sets RESULT_OK for the caller.
 */
package mimeno.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.utilities.LoginConfiguration;

public class TextSizeActivity extends BaseActivity implements View.OnClickListener{
	ImageView ivNormal;
	ImageView ivLarge;
	ImageView ivSuperLarge;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_text_size);
		initAbTitleBar();
		initView();
		setListener();
	}
	private void initAbTitleBar() {
		AbTitleBar abTitleBar = getTitleBar();
		abTitleBar.setTitleText(R.string.textSize_info);
		abTitleBar.setLogo(R.drawable.qr_back_selector);
	}
	

	private void initView() {
		ivNormal = (ImageView) findViewById(R.id.ivNormal);
		ivLarge = (ImageView) findViewById(R.id.ivLarge);
		ivSuperLarge = (ImageView) findViewById(R.id.ivSuperLarge);
		selectView(LoginConfiguration.getDefaultTextSize(this));
	}
	
	private void setListener() {
		findViewById(R.id.llNormal).setOnClickListener(this);
		findViewById(R.id.llLarge).setOnClickListener(this);
		findViewById(R.id.llSuperLarge).setOnClickListener(this);
	}
	
	/**
	 * Clears all three marks first, so exactly one row is marked for indexes 0 to 2 and none for
	 * any other index.
	 */
	private void selectView(int textSizeIndex)
	{
		ivNormal.setImageResource(R.drawable.deselect);
		ivLarge.setImageResource(R.drawable.deselect);
		ivSuperLarge.setImageResource(R.drawable.deselect);
		switch(textSizeIndex)
		{
		case 0:
			ivNormal.setImageResource(R.drawable.all_select);
			break;
		case 1:
			ivLarge.setImageResource(R.drawable.all_select);
			break;
		case 2:
			ivSuperLarge.setImageResource(R.drawable.all_select);
			break;
		}
		
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.llNormal:
			LoginConfiguration.setDefaultTextSize(this,0);
			selectView(0);
			break;
		case R.id.llLarge:
			LoginConfiguration.setDefaultTextSize(this,1);
			selectView(1);
			break;
		case R.id.llSuperLarge:
			LoginConfiguration.setDefaultTextSize(this,2);
			selectView(2);
			break;
		}
		// Runs on every click this listener handles, so the caller gets RESULT_OK once any row is
		// tapped, even the row already selected.
		setResult(Activity.RESULT_OK);
	}
}
