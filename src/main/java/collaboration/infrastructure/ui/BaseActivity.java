package collaboration.infrastructure.ui;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import collaboration.infrastructure.ui.andbase.AbActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;

/**
 * The base of the app's screens: an AbActivity whose title bar is kept in mAbTitleBar, with one
 * toast, mtoast, that each new message replaces. Each screen is counted in the analytics under
 * mPageName (its class name unless the screen names itself before super.onCreate).
 */
public class BaseActivity extends AbActivity {

    protected Context mContext;
    protected String mPageName;
    protected AbTitleBar mAbTitleBar;
    protected Toast mtoast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (mContext == null) {
            mContext = this;
        }
        if (mPageName == null) {
            mPageName = getClass().getSimpleName();
        }
        super.onCreate(savedInstanceState);
        mAbTitleBar = getTitleBar();
        mtoast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);
    }

    public void showToast(int resId) {
        mtoast.setText(resId);
        mtoast.show();
    }

    public void showToast(String text) {
        mtoast.setText(text);
        mtoast.show();
    }
}
