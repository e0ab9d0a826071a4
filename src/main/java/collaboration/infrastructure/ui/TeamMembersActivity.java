/*
 * Shows the subordinates of the user whose Guid arrives in the "UserId" extra, as a grid with a
 * member count under a blurred cover image. onCreate sets up the title bar and grid, then starts
 * two independent async requests on the directory HttpEngine. GetUserSubordinates fills the
 * adapter and the count text, and GetUserDetail reads a cover image id from the user's
 * emotionImagesJson, loads that image at half the screen size and blurs it through
 * convertBlurBitmap. Tapping a grid item opens that user's detail screen. onDestroy clears
 * coverImage, and the image callbacks check it first, so results arriving after destruction are
 * dropped.
 */
package collaboration.infrastructure.ui;

import android.common.DensityUtils;
import android.common.Guid;
import android.common.Heart;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetUserDetail;
import collaboration.infrastructure.invokeitems.GetUserSubordinates;
import collaboration.infrastructure.ui.adapter.SubordinatesAdapter;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.images.OnLoadImageCompleted;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;

import java.lang.ref.SoftReference;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.json.JSONObject;

public class TeamMembersActivity extends BaseActivity {

    /**
     * Read once from the "UserId" extra and used for both requests; a missing extra leaves it null
     * and null is passed to both.
     */
    private Guid _userId;
    private TextView count;
    private SubordinatesAdapter adapter;
    /**
     * Set to null in onDestroy, and the image callbacks skip their work when it is null.
     */
    private ImageView coverImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _userId = (Guid) this.getIntent()
                .getSerializableExtra("UserId");
        setAbContentView(R.layout.activity_subordinates);
        AbTitleBar mAbTitleBar = this.getTitleBar();
        mAbTitleBar.setTitleText(getResources().getString(R.string.subordinate));
        mAbTitleBar.setLogo(R.drawable.btn_seting_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setLogo2(R.drawable.icon_menu_iface);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_setting_bg));
        // The logo acts as the back button and simply finishes the activity.
        mAbTitleBar.getLogoView().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        count = (TextView) findViewById(R.id.count);
        coverImage = (ImageView) findViewById(R.id.cover_image);

        GridView subordinates = (GridView) findViewById(R.id.subordinates);

        int screenWidth = DensityUtils.getScreenWidth(this);

        adapter = new SubordinatesAdapter(this,screenWidth);
        subordinates.setAdapter(adapter);

        subordinates.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid items are DirectoryUser objects supplied by the adapter; their id selects
                // the detail screen to open.
                DirectoryUser user = (DirectoryUser)parent.getItemAtPosition(position);
                startActivity(CollaborationIntentCenter.createUserDetailIntent(TeamMembersActivity.this, user.id));
            }
        });

        // The two requests run independently and may complete in either order.
        getSubordinates(_userId);
        getUser(_userId);
    }

    @Override
    protected void onDestroy() {
        coverImage = null;
        // The layout is swapped for an empty one before the base class is destroyed.
        setContentView(R.layout.view_null);
        super.onDestroy();
    }

    private void getSubordinates(final Guid userId){
        GetUserSubordinates item=new GetUserSubordinates(userId);
        final HttpEngine directoryEngine=DirectoryApplication.getDirectoryEngineInstance();
        // Without a directory engine neither request is sent and only a toast is shown.
        if( directoryEngine!=null) {
            directoryEngine.invokeAsync(item, 4, true, new HttpEngineCallback() {
                @Override
                public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean isCache) {
                    LoadingView.dismiss();
                    ArrayList<DirectoryUser> list = ((GetUserSubordinates) httpInvokeItem).getOutput();
                    // A null or empty list leaves the grid and count as they were; the null checks
                    // cover callbacks that arrive after the views are gone.
                    if(list!=null && (list.size()>0 && adapter!=null && count!=null)){
                        adapter.setData(list);

                        // member_count is used as a MessageFormat pattern with the adapter's count
                        // as argument 0, so five subordinates fill that slot with 5.
                        count.setText(MessageFormat.format(getResources().getString(R.string.member_count), adapter.getCount()));
                    }
                }

                @Override
                public void handleFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {
                    // A cache failure shows the loading view, while a network failure dismisses it
                    // and shows a network toast.
                    if (isCache) {
                        LoadingView.show(TeamMembersActivity.this, TeamMembersActivity.this);
                    } else if (!isCache) {
                        LoadingView.dismiss();
                        showToast(R.string.network_disable);
                    }
                }
            });
        }else{
            showToast(R.string.loadingdata_http_error);
        }
    }

    private void getUser(final Guid userId){
        GetUserDetail item = new GetUserDetail(userId);
        final HttpEngine directoryEngine = DirectoryApplication.getDirectoryEngineInstance();
        if (directoryEngine != null) {
            // The status callback base is built with the LoadingData request type, and results
            // arrive through its handleStatus methods.
            directoryEngine.invokeAsync(item,
                    4, true, new HttpEngineHandleStatusCallBack(TeamMembersActivity.this,
                            HttpEngineHandleStatusCallBack.RequestType.LoadingData, true)
            {
                @Override
                public void handleStatusSuccess(HttpInvokeItem httpInvokeItem,
                                                boolean isCache) {
                    DirectoryUser user = ((GetUserDetail) httpInvokeItem).getOutput();

                    if (user != null) {
                        // The cover is found only if emotionImagesJson parses to a JSON object
                        // with a "CoverId" key; otherwise no cover is loaded.
                        String signatureJson = user.emotionImagesJson;
                        if (!TextUtils.isEmpty(signatureJson)) {
                            JSONObject json = JsonUtility
                                    .parseJsonObject(signatureJson);
                            if (json != null && json.has("CoverId")) {
                                Guid coverId = JsonUtility.optGuid(json,
                                        "CoverId");
                                if(coverImage!=null) {
                                    // Half the screen in each direction, so a 1080x1920 display
                                    // gives 540x960; the same size is used for the image url and
                                    // as the blur target.
                                    final int width =(int)( Heart.displayWidthPixels*0.5);
                                    final int height = (int)(Heart.displayHeightPixels*0.5);

                                    String coverUrl=CollaborationHeart.getDirectoryImageHub()
                                            .getImageUrl(coverId,
                                                    3,
                                                    width, height, "jpg");
                                    BOImageLoader.getInstance().DisplayImage(coverUrl, coverImage, new OnLoadImageCompleted() {
                                        @Override
                                        public void OnLoadImageCompleted(View view, Bitmap loadedBitmap) {
                                            // The loaded bitmap is rescaled if needed and blurred;
                                            // a null result leaves coverImage untouched here, and
                                            // the null check drops results after onDestroy.
                                            Bitmap bitmap = convertBlurBitmap(loadedBitmap, width, height);
                                            if (bitmap != null && coverImage != null) {
                                                coverImage.setImageBitmap(bitmap);
                                            }
                                        }

                                        @Override
                                        public void OnLoadImageFailed() {

                                        }
                                    });

                                }
                            }
                        }
                    }
                }

                @Override
                public void handleStatusFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {
                }
            });
        } else {
            showToast(R.string.loadingdata_http_error);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Blurs srcBmp at dstWidth by dstHeight with ImageUtils.doBlur(…, 8, false). A source already
     * at the target size is blurred directly, while any other, say 1080x720 toward 540x960, is
     * first scaled without filtering. Any exception from the blur makes the method return null.
     */
    private Bitmap convertBlurBitmap(Bitmap srcBmp, int dstWidth, int dstHeight) {
        Bitmap bitmap = null;
        if ((srcBmp.getWidth() == dstWidth) &&(srcBmp.getHeight() == dstHeight)) {
            try {
                bitmap = ImageUtils.doBlur(srcBmp, 8, false);
            } catch (Exception err) {
            }
        } else {
            SoftReference<Bitmap> softNewBmp = new SoftReference<>(
                    Bitmap.createScaledBitmap(srcBmp, dstWidth, dstHeight, false));

            // If the soft reference has already been cleared, the method returns null without
            // blurring.
            if (softNewBmp != null && softNewBmp.get() != null) {
                try {
                    bitmap = ImageUtils.doBlur(softNewBmp.get(), 8, false);
                } catch (Exception err) {
                }
            } else {
                bitmap = null;
            }
        }
        return bitmap;
    }
}
