/*
 * Shows a six-page swipeable introduction and, when the user taps a start button, records that it
 * was seen and opens MainActivity. The pager adapter inflates one image page per position and
 * shows its own button only on the last page, while the BadgeNumberView indicator tracks the
 * selected page and hides itself there. Both buttons write the same "YES" flag under
 * key_introduction in the ioffice_introduction preferences before leaving.
 */
package mimeno.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import collaboration.common.view.ui.BadgeNumberView;

public class AppGuideActivity extends Activity {

    private ViewPager viewPager;

    private BadgeNumberView roundImg;

    private SharedPreferences sharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MODE_PRIVATE keeps the flag in this app's own preferences file.
        sharedPreferences = getSharedPreferences("ioffice_introduction", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_introduction);
        initView();
    }

    @Override
    protected void onDestroy() {
        viewPager = null;
        roundImg = null;
        sharedPreferences = null;
        setContentView(R.layout.view_null);
        super.onDestroy();
    }

    private void initView() {
        viewPager = (ViewPager) findViewById(R.id.vp);
        viewPager.setAdapter(new MainAdapter());
        viewPager.setCurrentItem(0);
        roundImg = (BadgeNumberView) findViewById(R.id.round_img);

        // 页面切换的监听回调
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                // 最后一页不显示
                if (position == 5) {
                    // Index 5 matches images.length - 1 in the adapter, so the indicator steps
                    // aside on the page that shows its own start button.
                    roundImg.setVisibility(View.GONE);
                } else {
                    roundImg.setVisibility(View.VISIBLE);
                }

                // The indicator is told the position on every change, including the last page
                // while it is hidden.
                roundImg.setPosition(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // 开始按钮的监听回调
        roundImg.getButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // commit writes synchronously, so the flag is stored before MainActivity starts
                // and the guide finishes.
                sharedPreferences.edit().putString("key_introduction","YES").commit();
                Intent intent = new Intent(AppGuideActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    private class MainAdapter extends PagerAdapter {

        private int[] images = {R.drawable.appguide_0, R.drawable.appguide_1,
                R.drawable.appguide_2, R.drawable.appguide_3,R.drawable.appguide_4,R.drawable.appguide_5};

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflating with a null parent ignores the item layout's root layout params, so the
            // page is sized by the MATCH_PARENT values passed to addView below.
            View view = getLayoutInflater().inflate(R.layout.activity_introduction_item, null);
            ImageView image = (ImageView) view.findViewById(R.id.introduction_image);
            image.setBackgroundResource(images[position]);

            // 给按钮设置监听回调
            Button goMainButton = (Button) view.findViewById(R.id.introduction_gomain2);
            goMainButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    sharedPreferences.edit().putString("key_introduction","YES").commit();
                    Intent intent = new Intent(AppGuideActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            });

            // 只有最后一页显示按钮
            if (position == images.length - 1) {
                // Only the last page, index images.length - 1, shows its button; with six images
                // that is position 5.
                goMainButton.setVisibility(View.VISIBLE);
            } else {
                goMainButton.setVisibility(View.GONE);
            }

            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The page view itself serves as the key object, which isViewFromObject compares by
            // identity and destroyItem removes.
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

}
