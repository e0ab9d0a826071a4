/*
 * Shows a guide screen for the module named by the "GuideType" extra. It sets a description text,
 * plays a slideshow of images unpacked from a per-type zip, and offers one button to close the
 * screen and one to open a web guide page. onCreate reads the extras, builds the views, loads the
 * image group, sets the text, starts the slideshow, and then records the guide in user preferences
 * and sends them to the server. The slideshow runnable reschedules itself on the shared handler,
 * cycling through the images until stopThread is set by a key press or a button tap. Notification
 * 8306 carrying this type reloads the images.
 */
package collaboration.infrastructure.ui;

import android.app.Activity;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.StorageUtility;
import android.common.UrlUtility;
import android.common.Utils.NotificationCenter;
import android.common.ZipFileUtils;
import android.common.http.HttpEngine;
import android.common.log.Logger;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mimeno.common.entity.PreferencesMap;
import mimeno.common.invokeitems.PostUserPreferencesExtendInvokeItem;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.attachment.download.GuidePicLoadThread;
import collaboration.infrastructure.entity.GuideGroup;
import collaboration.infrastructure.entity.GuideImage;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.view.GuideWebActivity;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能引导页
 */
public class GuidePageActivity extends Activity {

    private TextView tvDesc, tvKnowMore, tvStartUse;
    private ImageView ivGuidePic;

    private Context mContext;

    /**
     * Guide key from the intent. It names the folder and zip file, keys the preference flag, and
     * is turned into the module Guid for the web page.
     */
    private String type;
    private RelativeLayout rootView;
    private GuideGroup guideGroup;

    /**
     * Pixel margins for the department hint image that the Start button adds for the user-list
     * guide.
     */
    private int guideViewMarginRight,guideViewMarginTop;

    /**
     * Default slideshow delay in milliseconds, replaced by the group's interval in showImage.
     */
    private int time = 500;
    /**
     * imageSize and index drive the slideshow, and the runnable keeps index within 0 to imageSize
     * - 1.
     */
    private int imageSize = 0;
    private int index = 0;
    boolean stopThread = false;//是否停止轮询线程

    /**
     * Set only for "userGuideUserList", so the first Start tap shows a second hint instead of
     * finishing.
     */
    private boolean showDepartmentGuide = false;

    /**
     * Bound to the looper of the thread that constructs the activity, so the runnable's image
     * updates run on that thread.
     */
    Handler handler = new Handler();

    /**
     * Order matters: initIntent must set type before every later step, and unzip must fill
     * guideGroup before showImage reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = this;
        initIntent();
        initView();
        unzip();
        initData();
        showImage();
        initPreferences();
        // Registered after the first load so reloads only follow later notifications, and removed
        // again in onDestroy.
        NotificationCenter.getInstance().addObserver(8306, observerUpdateImage);
    }

    @Override
    protected void onDestroy() {
        setContentView(R.layout.view_null);
        handler = null;
        NotificationCenter.getInstance().removeObserver(8306, observerUpdateImage);
        super.onDestroy();
    }

    private Observer observerUpdateImage = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            // Reacts only when the notification payload equals this screen's type, then reloads
            // the folder and restarts the slideshow timing.
            if (o != null && o instanceof String && type.equals(o)) {
                unzip();
                showImage();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key, including Back, stops the slideshow before default handling runs.
        stopThread = true;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 获取传递的参数
     */
    private void initIntent() {
        type = getIntent().getStringExtra("GuideType");
        // Defaults are 100 px from the top and half of 15 dp, converted to pixels, from the right.
        guideViewMarginTop = getIntent().getIntExtra("guide_view_margin_top",100);
        guideViewMarginRight = getIntent().getIntExtra("guid_view_margin_right",DensityUtils.dp2px(15)/2);
    }

    /**
     * 初始化界面
     */
    private void initView() {
        View view = View.inflate(this, R.layout.activity_guid_page, null);
        rootView = (RelativeLayout) view.findViewById(R.id.guid_root_view);
        tvDesc = (TextView) view.findViewById(R.id.tv_desc);
        tvKnowMore = (TextView) view.findViewById(R.id.tv_know_more);
        tvStartUse = (TextView) view.findViewById(R.id.tv_start_use);
        ivGuidePic = (ImageView) view.findViewById(R.id.iv_guide_pic);
        tvStartUse.setOnClickListener(useListener);
        tvKnowMore.setOnClickListener(guideListener);
        setContentView(view);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // type must be non-null here, because switching on a null String throws. Unknown types
        // keep the layout's own text, and two pairs of types share the iFace and iNews texts.
        switch (type) {
            case "userGuideUserList":
                showDepartmentGuide = true;
                tvDesc.setText(R.string.desc_iFace);
                break;
            case "userGuideTaskList":
                tvDesc.setText(R.string.desc_iTask);
                break;
            case "userGuideTalkList":
                tvDesc.setText(R.string.desc_iChat);
                break;
            case "userGuideSpaceList":
                tvDesc.setText(R.string.desc_iSpace);
                break;
            case "userGuideNewsList":
                tvDesc.setText(R.string.desc_iNews);
                break;
            case "userGuideFootprintGraph":
                tvDesc.setText(R.string.desc_iCheckIn);
                break;
            case "userGuideDatacubeList":
                tvDesc.setText(R.string.desc_iReport);
                break;
            case "userGuideLiveVote":
                tvDesc.setText(R.string.desc_iVote);
                break;
            case "userGuideMindRadar":
                tvDesc.setText(R.string.desc_iSurvey);
                break;
            case "userGuideMoss":
                tvDesc.setText(R.string.desc_iFile);
                break;
            case "userGuideCalendarGrid":
                tvDesc.setText(R.string.desc_iCalendar);
                break;
            case "userGuideConchShell":
                tvDesc.setText(R.string.desc_iNotification);
                break;
            case "userGuideWishingWell":
                tvDesc.setText(R.string.desc_iApplication);
                break;
            case "userGuideUserDepartment":
                tvDesc.setText(R.string.desc_iFace);
                break;
            case "userGuideNewsPlayground":
                tvDesc.setText(R.string.desc_iNews);
                break;
        }
    }

    /**
     * 初始化Preference
     */
    private void initPreferences() {
        // Stores true under this guide type in the local preference map, but only when a map
        // already exists.
        PreferencesMap preferencesMap = CollaborationHeart.getUserPreferencesMap(this);
        if (preferencesMap != null) {
            preferencesMap.putBoolean(type, true);
            CollaborationHeart.setUserPreferencesMap(this, preferencesMap);
        }
        try {
            // Then sends the whole map, wrapped under "Preferences", to the directory service
            // asynchronously. Any exception is printed and ignored, so the screen still opens.
            if (CollaborationHeart.getUserPreferencesMap(this) != null && CollaborationHeart.getDirectoryEngineInstance() != null) {
                JSONObject obj = new JSONObject();
                obj.putOpt("Preferences", new JSONObject(CollaborationHeart.getUserPreferencesMap(this)));
                PostUserPreferencesExtendInvokeItem item = new PostUserPreferencesExtendInvokeItem(DirectoryConfiguration.getUserId(this), obj);
                HttpEngine engine = CollaborationHeart.getDirectoryEngineInstance();
                if (engine != null) {
                    engine.invokeAsync(item, 3, true, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示图片
     */
    private void showImage() {
        // The slideshow starts only with a loaded group, at least one image and a positive
        // interval. For example, 4 images at 3000 ms show images 0, 1, 2, 3, 0 … with the first
        // one appearing after 3000 ms.
        if (guideGroup != null && !guideGroup.images.isEmpty() && guideGroup.SwithIntervalInMilliseconds > 0) {
            time = guideGroup.SwithIntervalInMilliseconds;
            imageSize = guideGroup.images.size();
            handler.postDelayed(runnable, time);
        }
    }

    /**
     * 解压缩文件
     */
    private void unzip() {
        String savedDirectoryPath = GuidePicLoadThread.getAppGuideFile().getAbsolutePath();
        // The zip is at <guide dir>/<type>.zip, and it unpacks into <guide dir>/<type>.
        String filePath = savedDirectoryPath + "/" + type + ".zip";
        File directory = new File(savedDirectoryPath + "/" + type);
        File zipResourceFile = new File(filePath);
        // A present, non-empty folder is parsed directly. Otherwise the zip is unpacked only when
        // it exists and the app configuration flag for this type is true.
        if (directory.exists() && directory.length() > 0) {
            guideGroup = parseGuideGroup(directory);
        } else if (zipResourceFile.exists() && CollaborationHeart.getAppConfigration().getBoolean(type, false)) {
            boolean createDirectoryResult = false;
            if (!directory.exists()) {
                createDirectoryResult = directory.mkdirs();
            }
            // Unpacking happens only when mkdirs has just created the folder. A folder that exists
            // but reports zero length is left alone, and guideGroup keeps its previous value.
            if (createDirectoryResult) {
                boolean unzipResult = ZipFileUtils.unzip(new File(filePath), directory);
                if (unzipResult) {
                    guideGroup = parseGuideGroup(directory);
                }
            }
        }
    }

    /**
     * Reads Configuration.json from the folder. Each "Images" entry gives a Name and Description,
     * and the file path is the folder plus Name. Parse and read errors are logged and the partly
     * filled group is still returned. Null comes back only when the folder is missing or is not a
     * directory.
     */
    private GuideGroup parseGuideGroup(File directory) {
        if (directory != null && directory.exists() && directory.isDirectory()) {
            File mlJsonFile = new File(directory, "Configuration.json");
            GuideGroup group = new GuideGroup();
            String jsonString;
            try {
                jsonString = StorageUtility.convertInputStreamToString(new FileInputStream(mlJsonFile));
                JSONObject jsonObject = new JSONObject(jsonString);
                JSONArray jsonArray = jsonObject.getJSONArray("Images");
                List<GuideImage> guideImages = new ArrayList<GuideImage>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject imageObj = jsonArray.getJSONObject(i);
                    GuideImage image = new GuideImage();
                    image.name = imageObj.getString("Name");
                    image.description = imageObj.getString("Description");
                    image.filePath = directory + "/" + image.name;
                    guideImages.add(image);
                }
                // Images are added only after the whole array parses, so one bad entry leaves the
                // group with no images and showImage skips the slideshow.
                group.images.addAll(guideImages);
                group.SwithIntervalInMilliseconds = jsonObject.getInt("SwithIntervalInMilliseconds");
            } catch (JSONException e1) {
                Logger.error("UserGuide", "Failed to parse json.", e1);
            } catch (FileNotFoundException e2) {
                Logger.error("UserGuide", "File is not found.", e2);
            } catch (IOException e3) {
                Logger.error("UserGuide", "Failed to read json in file " + mlJsonFile.getAbsolutePath(), e3);
            }
            return group;
        }
        return null;
    }

    View.OnClickListener useListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // First tap in department mode stops the slideshow and replaces all content with a
            // hint image pinned top-right using the intent margins. It makes the root itself
            // clickable with this same listener. Because the flag is now false, the next tap
            // anywhere finishes the screen.
            if (showDepartmentGuide) {
                stopThread = true;
                showDepartmentGuide = false;
                rootView.removeAllViews();
                ImageView guideImage = new ImageView(GuidePageActivity.this);
                guideImage.setImageResource(R.drawable.list_change_department_guid);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.setMargins(0,guideViewMarginTop,guideViewMarginRight,0);
                guideImage.setLayoutParams(layoutParams);
                rootView.addView(guideImage);
                rootView.setOnClickListener(useListener);
            } else {
                stopThread = true;
                // Only the space-list guide posts notification 8305 before closing.
                if(type.equals("userGuideSpaceList")){
                    NotificationCenter.getInstance().postNotification(8305,null);
                }
                GuidePageActivity.this.finish();
            }
        }
    };

    View.OnClickListener guideListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without a web app base URL the tap does nothing.
            String webAppBaseurl = DirectoryConfiguration.getDefaultWebAppService(CollaborationHeart.getAppContext());
            if (!TextUtils.isEmpty(webAppBaseurl)) {
                Intent hIntent = new Intent(mContext, GuideWebActivity.class);
                String url = "bo/UserGuide/AppModules/{0}?lcid={1}";
                String languageId = AppProfileUtils.getSystemLanguageId();
                Guid appModuleId = PreferencesMap.keyToGuid(type);
                // Fills the template to give base + "bo/UserGuide/AppModules/<module
                // guid>?lcid=<language id>". The Guid is derived from the type key.
                url = UrlUtility.format(url, appModuleId.toString(), languageId);
                url = UrlUtility.combine(webAppBaseurl, url);
                hIntent.putExtra("Url", url);
                hIntent.putExtra("HaveTable", false);
                startActivity(hIntent);
            }
        }
    };

    /**
     * Each run first reposts itself, then shows the image at index, so a failure while displaying
     * one image is logged without ending the loop. Once stopThread is true, a run neither displays
     * nor reposts, which ends the cycle.
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            if (!stopThread) {
                try {
                    handler.postDelayed(this, time);
                    String imagePath = guideGroup.images.get(index).filePath;
                    BOImageLoader.getInstance().DisplayLocalFile(imagePath, ivGuidePic);
                    // For example, with 3 images, index 2 becomes 3 and then 0, so the slideshow
                    // wraps back to the first image.
                    index++;
                    //循环轮播，回到第一张
                    index = index % imageSize;
                } catch (Exception exception) {
                    Logger.error("UserGuide", "Handler is failed to run.",
                            exception);
                }
            }
        }
    };
}
