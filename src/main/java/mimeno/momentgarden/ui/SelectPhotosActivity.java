/*
 * Shows the device's photo albums so the user can pick photos and returns the picks to the calling
 * screen. Once read access to external storage is granted, AlbumHelper loads the album buckets
 * into a grid. Tapping an album swaps the same grid over to that album's photos, and the review
 * button shows the current picks in a ViewPager with a toggle icon in the title bar. The OK button
 * returns the picks and the original-size flag as the activity result. currentPageIndex tracks
 * which of the three levels is showing, and onBackPressed steps it down to rebuild the level
 * before. initTitleBar must run before findViewAndBindEvent, because it fills the resource ids
 * that the views and listeners read.
 */
package mimeno.momentgarden.ui;

import android.app.AlertDialog;
import android.common.ActionBarStyle;
import android.common.Utils.FileUtility;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;

import mimeno.momentgarden.ui.adapter.AlbumPhotoListAdapter;
import mimeno.momentgarden.ui.adapter.VpPhonePreviewAdapter;
import mimeno.momentgarden.ui.selectPhotos.AlbumHelper;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.albumutils.ImageBucket;
import collaboration.infrastructure.ui.albumutils.ImageItem;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.LoadingView;

import com.bo.permission.OnPermissionCallback;
import com.bo.permission.PermissionAlterDialogFactory;
import com.bo.permission.PermissionHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * A single GridView serves both the album list and the photo list, with its adapter swapped
 * between them, while the ViewPager is used only for the preview level.
 */
public class SelectPhotosActivity extends BaseActivity {

    /**
     * Default cap on photos; it is kept unless the caller passes a "maxCount" extra.
     */
    private static final int MAX_SELECT_COUNT = 9;

    /**
     * The same adapter class backs both levels, typed by bucket for albums and by item for photos.
     */
    private AlbumPhotoListAdapter<ImageBucket> albumListAdapter;
    private AlbumPhotoListAdapter<ImageItem> photoListAdapter;
    private VpPhonePreviewAdapter vpAdapter;

    /**
     * Overwritten in onCreate from the "actionbarStyle" extra before the title bar is built.
     */
    public ActionBarStyle actionBarStyle = ActionBarStyle.iSpace;
    /**
     * These three ids stay 0 until initTitleBar sets them from actionBarStyle;
     * findViewAndBindEvent and the selection icons read them afterwards.
     */
    public int lineColorResId;
    public int btnBackgroundResId;
    public int rightImageResId;
    /**
     * Built in code by initTitleBar and added to the title bar; refreshView shows it only at the
     * preview level, as the select/unselect toggle.
     */
    private ImageView rightTitleBarView;

    private ViewPager vpPreview;
    private GridView gvPhotoList;
    private Button btnPhotoReview;
    private Button btnPhotoOk;

    /**
     * Holds the current picks, which the preview toggle changes and feedbackData returns under the
     * "selectedImageItem" key.
     */
    public ArrayList<ImageItem> selectedImageItem = new ArrayList<>();
    /**
     * Photos of the last opened album, kept so that backing out of the preview can rebuild the
     * photo grid.
     */
    private ArrayList<ImageItem> currentImageList;
    /**
     * Replaced, not filled in place, by the list that the album query hands back.
     */
    private ArrayList<ImageBucket> imageBucketList = new ArrayList<>();
    
    private View viewBottomBar;
    public View lineView;
    private PermissionHelper permissionHelper;

    private AlbumHelper mAlbumHelper;
    // 1 = album list, 2 = photos of an album, 3 = preview of the selected photos
    public int currentPageIndex;
    /**
     * Count the caller already holds; the OK label shows the room left as mMaxSelectCount -
     * selectedCount, so with 9 and 3 it shows "(n/6)".
     */
    public int selectedCount;
    /**
     * In single-choice mode the bottom bar stays hidden, and the first photo tap returns at once.
     */
    private boolean isSingleChoice = false;
    /**
     * Mirrors the original-size checkbox and is returned under "isOrigin".
     */
    private boolean isOrigin = false;
    private CheckBox originCheckBox;
    private int mMaxSelectCount = MAX_SELECT_COUNT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_select_photos);

        Intent intent = getIntent();
        selectedCount = intent.getIntExtra("selectCount",0);
        isSingleChoice = intent.getBooleanExtra("isSingleChoice",false);
        // The hasExtra check keeps the default of 9 when the extra is absent, rather than taking
        // getIntExtra's fallback of 0.
        if (intent.hasExtra("maxCount")) {
            mMaxSelectCount = intent.getIntExtra("maxCount",0);
        }
        int style = intent.getIntExtra("actionbarStyle",0);
        actionBarStyle = ActionBarStyle.valueOf(style);
        // Views must exist before the permission flow and setAdapter touch them. If the album
        // callback lands before setAdapter, initData skips setData because the adapter is still
        // null, and setAdapter then wraps the list that was already loaded.
        prepareView();
        checkSDcardPermission();
        setAdapter();
        // The starting state shows only the album grid, with no pager, title toggle, bottom bar or
        // buttons.
        refreshView(true, false, false, false, false, false);
    }

    /**
     * Each flag sets the visibility of one view. The buttons are also enabled only when they are
     * shown and the selection is non-empty, and the OK counter and origin label are refreshed
     * every time.
     */
    private void refreshView(boolean gridViewShow, boolean viewPagerShow, boolean titleRightView, boolean bottomBarShow, boolean btnReviewShow, boolean btnOkShow) {

        if (selectedImageItem == null) {

            selectedImageItem = new ArrayList<>();
        }
        gvPhotoList.setVisibility(gridViewShow ? View.VISIBLE : View.GONE);
        this.vpPreview.setVisibility(viewPagerShow ? View.VISIBLE : View.GONE);
        this.rightTitleBarView.setVisibility(titleRightView ? View.VISIBLE : View.GONE);
        // The pager index is clamped into selectedImageItem. With 2 picks and the pager on item 3,
        // it reads index 1. The icon then reflects whether that pick is still selected.
        this.rightTitleBarView.setImageResource(selectedImageItem.size() > 0 && selectedImageItem.get(this.vpPreview.getCurrentItem() >= selectedImageItem.size() ? selectedImageItem.size() - 1 : this.vpPreview.getCurrentItem()).isSelected ? this.rightImageResId : R.drawable.space_photo_unselected_big);
        // A fresh listener is set on every refresh. It reads vpAdapter, which exists once review
        // has been tapped, and the toggle is visible only at that level.
        this.rightTitleBarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageItem item = vpAdapter.list.get(vpPreview.getCurrentItem());
                if (item != null) {
                    item.isSelected = !item.isSelected;
                    if (item.isSelected) {
                        selectedImageItem.add(item);
                    } else {
                        // Unselecting in preview removes the item from selectedImageItem; vpAdapter
                        // holds its own copy, so the pager's pages stay in place.
                        selectedImageItem.remove(item);
                    }
                    rightTitleBarView.setImageResource(item.isSelected ? rightImageResId : R.drawable.space_photo_unselected_big);
                    SelectPhotosActivity.this.btnPhotoOk.setEnabled(selectedImageItem.size() > 0);
                    // Shows the pick count over the room left, for example "OK(2/6)" after 2 picks
                    // with 3 already held and a cap of 9.
                    SelectPhotosActivity.this.btnPhotoOk.setText(String.format("%s(%s/%s)", getString(R.string.btn_ok), selectedImageItem.size(), mMaxSelectCount - selectedCount));
                    SelectPhotosActivity.this.btnPhotoReview.setEnabled(selectedImageItem.size() > 0);
                    updateOriginSize();
                }
            }
        });
        this.btnPhotoReview.setVisibility(btnReviewShow ? View.VISIBLE : View.GONE);
        this.btnPhotoReview.setEnabled(btnReviewShow && selectedImageItem.size() > 0);
        this.btnPhotoOk.setVisibility(btnOkShow ? View.VISIBLE : View.GONE);
        this.btnPhotoOk.setEnabled(btnOkShow && selectedImageItem.size() > 0);
        this.btnPhotoOk.setText(String.format("%s(%s/%s)", getString(R.string.btn_ok), selectedImageItem.size(), mMaxSelectCount - selectedCount));
        updateOriginSize();
        // Single-choice mode overrides the requested flag and always hides the bottom bar.
        isDisplayBottomViewer(isSingleChoice ? false : bottomBarShow);
    }

    /**
     * Besides visibility, it toggles whether both buttons are clickable, so hidden buttons also
     * ignore clicks.
     */
    private void isDisplayBottomViewer(boolean mode) {

        if (mode) {

            viewBottomBar.setVisibility(View.VISIBLE);
            btnPhotoReview.setClickable(true);
            btnPhotoOk.setClickable(true);
        } else {

            viewBottomBar.setVisibility(View.GONE);
            btnPhotoReview.setClickable(false);
            btnPhotoOk.setClickable(false);
        }
    }

    private void setAdapter() {

        albumListAdapter = new AlbumPhotoListAdapter<>(this, imageBucketList);
        gvPhotoList.setAdapter(albumListAdapter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (permissionHelper != null) {

            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The helper is created only once, but a request is made on each call. Granted, pre-granted
     * and no-permission-needed all lead to initData, so the albums load only after access is
     * settled.
     */
    private void checkSDcardPermission() {
        if (permissionHelper == null) {

            permissionHelper = PermissionHelper.getInstance(this, new OnPermissionCallback() {
                @Override
                public void onPermissionGranted(@NonNull String[] permissionName) {

                    initData();
                }

                @Override
                public void onPermissionDeclined(@NonNull String[] permissionName) {

                    showToast(R.string.why_need_sdcard_permission_for_get_pic);
                }

                @Override
                public void onPermissionPreGranted(@NonNull String permissionsName) {

                    initData();
                }

                @Override
                public void onPermissionNeedExplanation(@NonNull final String permissionName) {

                    // Any loading indicator is closed before the explanation dialog so the dialog
                    // is not hidden behind it.
                    LoadingView.dismiss();
                    AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog(SelectPhotosActivity.this,
                            getString(R.string.permission_request_title),
                            getString(R.string.permission_allow_prompt),
                            getString(R.string.why_need_sdcard_permission_for_get_pic),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Confirming the explanation dialog asks again through the
                                    // helper.
                                    permissionHelper.requestAfterExplanation(permissionName);
                                }
                            });
                    if (!alertDialog.isShowing()) {
                        alertDialog.show();
                    }
                }

                @Override
                public void onPermissionReallyDeclined(@NonNull String permissionName) {

                    LoadingView.dismiss();
                    AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog(SelectPhotosActivity.this,
                            getString(R.string.permission_request_title),
                            getString(R.string.permission_allow_prompt),
                            getString(R.string.why_need_sdcard_permission_for_get_pic),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // After a final refusal, confirming the dialog opens the
                                    // system settings screen instead of asking again.
                                    permissionHelper.openSettingsScreen();
                                }
                            });
                    if (!alertDialog.isShowing()) {
                        alertDialog.show();
                    }
                }

                @Override
                public void onNoPermissionNeeded(@NonNull Object permissionName) {

                    initData();
                }
            });
        }
        permissionHelper.setForceAccepting(false).request("android.permission.READ_EXTERNAL_STORAGE");
    }

    private void initData() {

        // Marks the album level as the base that onBackPressed counts down from; until this runs
        // the index is 0, so back simply leaves.
        currentPageIndex = 1;

        mAlbumHelper = AlbumHelper.getHelper().init(this);
        mAlbumHelper.getImagesBucketList(true, new AlbumHelper.AlbumQueryListener() {
            @Override
            public void success(ArrayList list) {
                // The reference is swapped for the new list, so the adapter must be handed it
                // through setData to show it.
                imageBucketList = list;
                if (albumListAdapter != null) {
                    albumListAdapter.setData(imageBucketList);
                }
            }
        });

    }

    /**
     * The title bar goes first because it sets the colour, background and icon ids that the view
     * binding applies.
     */
    private void prepareView() {

        initTitleBar();
        findViewAndBindEvent();
    }

    private void findViewAndBindEvent() {

        lineView = findViewById(R.id.line_view);
        gvPhotoList = (GridView) findViewById(R.id.gv_photos_list);
        vpPreview = (ViewPager) findViewById(R.id.vp_photos_preview);
        viewBottomBar = findViewById(R.id.ic_bottom_bar);
        btnPhotoReview = (Button) findViewById(R.id.btn_photo_review);
        btnPhotoOk = (Button) findViewById(R.id.btn_photo_ok);

        btnPhotoReview.setBackgroundResource(btnBackgroundResId);
        btnPhotoOk.setBackgroundResource(btnBackgroundResId);
        // lineColorResId is a colour resource id that is resolved here, so it must already be set.
        lineView.setBackgroundColor(getResources().getColor(lineColorResId));

        vpPreview.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Called with the new page, so getCurrentItem equals position; the icon follows
                // the flag of the shown photo in the preview's own list.
                ImageItem item = vpAdapter.list.get(vpPreview.getCurrentItem());
                if (item != null) {
                    rightTitleBarView.setImageResource(item.isSelected ? rightImageResId : R.drawable.space_photo_unselected_big);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        btnPhotoOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feedbackData();
            }
        });
        btnPhotoReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new preview adapter is built over a copy of the selection on every tap, so the
                // pager always starts from the current selection.
                vpAdapter = new VpPhonePreviewAdapter(SelectPhotosActivity.this, new ArrayList<ImageItem>(selectedImageItem));
                vpPreview.setAdapter(vpAdapter);
                refreshView(false, true, true, true, false, true);
                currentPageIndex = 3;
            }
        });

        // Only bucket rows react; in photo mode the grid's items are ImageItem, so this check
        // skips them and the photo adapter's own click listener handles the tap.
        gvPhotoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

                Object item = adapter.getItemAtPosition(position);
                if (item instanceof ImageBucket) {
                    final ImageBucket imageBucket = (ImageBucket) item;
                    currentImageList = (ArrayList) imageBucket.imageList;
                    photoListAdapter = new AlbumPhotoListAdapter<>(SelectPhotosActivity.this, imageBucket.imageList);
                    // Gives the photo tiles the same selected icon as the current style.
                    photoListAdapter.setSelectResId(rightImageResId);
                    photoListAdapter.setOnImageViewClickListener(new AlbumPhotoListAdapter.OnImageViewClickListener() {
                        @Override
                        public void onClick() {
                            // A single tap in single-choice mode ends the screen with whatever the
                            // adapter put in the selection.
                            if(isSingleChoice){
                                feedbackData();
                            }else{
                                SelectPhotosActivity.this.btnPhotoOk.setEnabled(selectedImageItem.size() > 0);
                                SelectPhotosActivity.this.btnPhotoOk.setText(String.format("%s(%s/%s)", getString(R.string.btn_ok), selectedImageItem.size(), mMaxSelectCount - selectedCount));
                                SelectPhotosActivity.this.btnPhotoReview.setEnabled(selectedImageItem.size() > 0);
                                updateOriginSize();
                            }
                        }
                    });
                    gvPhotoList.setAdapter(photoListAdapter);
                    // The index is set before refreshView, and the photo level shows the bottom
                    // bar, review button and OK button.
                    currentPageIndex = 2;
                    refreshView(true, false, false, true, true, true);
                }
            }
        });
        // The checkbox always starts unchecked and appears only when the caller passes
        // "needOriginImage" as true; each change refreshes its size label.
        originCheckBox = (CheckBox) findViewById(R.id.origin_check_box);
        originCheckBox.setChecked(false);
        isOrigin = false;
        boolean needOrigin = getIntent().getBooleanExtra("needOriginImage", false);
        originCheckBox.setVisibility(needOrigin ? View.VISIBLE : View.GONE);
        originCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isOrigin = isChecked;
                updateOriginSize();
            }
        });
    }

    /**
     * Packs the picks and the original-size flag into the result and closes the screen; the picks
     * are not copied, so the list itself goes into the intent.
     */
    private void feedbackData() {
        Intent intent = new Intent();
        intent.putExtra("selectedImageItem", selectedImageItem);
        intent.putExtra("isOrigin", isOrigin);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * When checked, the label includes the total size of the picks; otherwise it shows the plain
     * text.
     */
    private void updateOriginSize() {
        if (isOrigin) {
            originCheckBox.setText(getString(R.string.origin_photo_text,calculateSelectPhotoSize()));
        } else {
            originCheckBox.setText(getString(R.string.origin_photo));
        }
    }

    /**
     * Adds up the byte lengths of the picked files that exist; missing files add nothing. With
     * files of 1000 and 2500 bytes and one missing file, total is 3500, which
     * FileUtility.computeFileSize then formats.
     */
    private String calculateSelectPhotoSize() {
        long total = 0;
        if (selectedImageItem != null) {
            for (ImageItem item : selectedImageItem) {
                File file = new File(item.imagePath);
                if (file.exists()) {
                    total += file.length();
                }

            }
        }
        return FileUtility.computeFileSize(total);
    }

    /**
     * Lowers the index first, then rebuilds the level it lands on. From 3 it returns to the photo
     * grid, from 2 to the album grid, and from 1 or less it leaves the screen.
     */
    @Override
    public void onBackPressed() {
        currentPageIndex--;
        if (currentPageIndex == 2) {

            // A new adapter over currentImageList is built so the tiles redraw with any isSelected
            // flags changed in the preview.
            photoListAdapter = new AlbumPhotoListAdapter<>(this, currentImageList);
            photoListAdapter.setSelectResId(rightImageResId);
            gvPhotoList.setAdapter(photoListAdapter);
            refreshView(true, false, false, true, true, true);
            // This listener only refreshes the counters and the origin label.
            photoListAdapter.setOnImageViewClickListener(new AlbumPhotoListAdapter.OnImageViewClickListener() {
                @Override
                public void onClick() {

                    SelectPhotosActivity.this.btnPhotoOk.setEnabled(selectedImageItem.size() > 0);
                    SelectPhotosActivity.this.btnPhotoOk.setText(String.format("%s(%s/%s)", getString(R.string.btn_ok), selectedImageItem.size(), mMaxSelectCount - selectedCount));
                    SelectPhotosActivity.this.btnPhotoReview.setEnabled(selectedImageItem.size() > 0);
                    updateOriginSize();
                }
            });
        } else if (currentPageIndex == 1) {

            // The album adapter kept since setAdapter is reused, so the loaded buckets need no
            // reload.
            gvPhotoList.setAdapter(albumListAdapter);
            refreshView(true, false, false, false, false, false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Drops the view and helper references, swaps in an empty layout, and after the base teardown
     * ends the whole process with System.exit.
     */
    @Override
    protected void onDestroy() {

        rightTitleBarView = null;
        gvPhotoList = null;
        vpPreview = null;
        viewBottomBar = null;
        btnPhotoOk = null;
        btnPhotoReview = null;
        lineView = null;
        vpAdapter = null;
        mAlbumHelper = null;
        setContentView(R.layout.view_null);
        super.onDestroy();
        System.exit(0);
    }

    /**
     * Picks the line colour, button background, selected icon, logo and bar background for the
     * style. The default branch uses the same values as iSpace, and iVote shares iSpace's button
     * and icon but has its own line colour, logo and background.
     */
    private void initTitleBar() {

        AbTitleBar mAbTitleBar = this.getTitleBar();
        mAbTitleBar.setTitleText(R.string.select_photos);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);

        switch (actionBarStyle) {
            case iSpace:

                lineColorResId = R.color.new_moment_text;
                btnBackgroundResId = R.drawable.btn_pick_photo_bg_selector;
                rightImageResId = R.drawable.space_photo_selected_big;
                mAbTitleBar.setLogo(R.drawable.btn_ispace_selector);
                mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_ispace_bg));
                break;
            case iTask:

                lineColorResId = R.color.photo_itask_color;
                btnBackgroundResId = R.drawable.btn_pick_photo_itask_bg_selector;
                rightImageResId = R.drawable.icon_select_photo_itask;
                mAbTitleBar.setLogo(R.drawable.menu_itask_back_selector);
                mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_itask_backbg));
                break;
            case iChat:
                lineColorResId = R.color.photo_ichat_color;
                btnBackgroundResId = R.drawable.btn_pick_photo_ichat_bg_selector;
                rightImageResId = R.drawable.icon_select_photo_ichat;
                mAbTitleBar.setLogo(R.drawable.back_btn_ichat_selector);
                mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_ichat_backg));
                break;
            case iVote:
                lineColorResId = R.color.photo_ivote_color;
                btnBackgroundResId = R.drawable.btn_pick_photo_bg_selector;
                rightImageResId = R.drawable.space_photo_selected_big;
                mAbTitleBar.setLogo(R.drawable.lv_voting_back_selector);
                mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_voting_bg));
                break;
            default:
                lineColorResId = R.color.new_moment_text;
                btnBackgroundResId = R.drawable.btn_pick_photo_bg_selector;
                rightImageResId = R.drawable.space_photo_selected_big;
                mAbTitleBar.setLogo(R.drawable.btn_ispace_selector);
                mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_ispace_bg));
                break;
        }

        // Starts with the selected icon; refreshView hides it and resets the image on the first
        // refresh.
        rightTitleBarView = new ImageView(this);
        rightTitleBarView.setImageResource(rightImageResId);

        // The logo works as the back control, so it follows the same level stepping as the
        // hardware back key.
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mAbTitleBar.addRightView(rightTitleBarView);
    }

    /**
     * Exposes the effective cap, either 9 or the caller's "maxCount".
     */
    public int getMaxCount() {
        return mMaxSelectCount;
    }
}
