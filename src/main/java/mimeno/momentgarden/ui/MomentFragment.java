package mimeno.momentgarden.ui;

import android.app.Activity;
import android.app.Dialog;
import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.ImageUtility;
import android.common.Storage;
import android.common.StorageUtility;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.common.log.Logger;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.common.Constants;
import mimeno.common.ModuleMainFragmentTitleParams;
import mimeno.momentgarden.invokeitems.comment.GetNewUserCommentCount;
import mimeno.momentgarden.invokeitems.moment.ClearNotificationFlag;
import mimeno.momentgarden.invokeitems.moment.GetBulletin;
import mimeno.momentgarden.invokeitems.moment.GetFriendWithSelfMoments;
import mimeno.momentgarden.invokeitems.moment.GetMoment;
import mimeno.momentgarden.module.Comment;
import mimeno.momentgarden.module.CommentType;
import mimeno.momentgarden.module.Moment;
import mimeno.momentgarden.module.PopularStar;
import mimeno.momentgarden.ui.adapter.MomentAdapter;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.hubs.OnUploadStatusListener;
import collaboration.infrastructure.hubs.UploadFile;
import collaboration.infrastructure.invokeitems.GetUserDetail;
import collaboration.infrastructure.invokeitems.UpdateUserDetail;
import collaboration.infrastructure.time.TimeFormatCenter;
import collaboration.infrastructure.ui.BOFragment;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.GuidePageActivity;
import collaboration.infrastructure.ui.TakePhotoActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.crop.cropimage.CropImageActivity;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.images.OnLoadImageCompleted;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.util.PhotoUtility;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.GetDataType;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class MomentFragment extends BOFragment{
    private static final int OnePageCount = 10;
    public static final int RESULT_CODE_DELETE_MOMENT=201;
    public static final int ADD_COMMENT_REQUEST_CODE=100;
    public static final int NEW_MOMENT_REQUEST_CODE=99;
    public static final int REQUEST_CODE_NEW_MOMENT=101;
    public static final int MOMENT_DETAIL_PAGE_CHANGED=4211;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    private static final int MAX_STARS = 4;

    private View rootView;
    private Guid _userId;
    private PullToRefreshListView momentList;
    private View headerView;
    private TextView name;
    private BitmapMemoryImageView avatar;
    private ImageView cover;
    private TextView signature;
    private MomentAdapter adapter;
    private static final int GetCommentCount=11;
    private PopupWindow mPopupWindow;

    private BitmapMemoryImageView iv_avatar_0,iv_avatar_1,iv_avatar_2,iv_avatar_3;
    private TextView tv_hottest_title,tv_hottest_popularity,tv_lasted_title,tv_lasted_time,tv_name_0,tv_name_1,tv_name_2,tv_name_3;
    private LinearLayout ll_user_0,ll_user_1,ll_user_2,ll_user_3,ll_hottest_document,ll_star_document;

    private GuidNewMomentBroadcoast guidNewMomentBroadcast;

    public MomentFragment() {
        mPageName = "MomentFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        // Returning null with no container leaves rootView and every header field null. The async
        // callbacks check headerView, adapter or momentList before touching views.
        if(container==null)
            return null;
        // The photo and crop URIs are restored before views are built, because onActivityResult
        // for the camera or crop can arrive after the process was recreated and needs
        // srcPicFileUri.
        if(savedInstanceState!=null)
        {
            String uriString= savedInstanceState.getString("srcPicFileUri");
            if(!(null==uriString||uriString.isEmpty()))
            {
                srcPicFileUri=Uri.parse(uriString);
            }
            uriString= savedInstanceState.getString("cropPicFileUri");
            if(!(null==uriString||uriString.isEmpty()))
            {
                cropPicFileUri=Uri.parse(uriString);
            }
        }
        rootView= inflater.inflate(R.layout.fragment_moment, container,false);
        initActionBarView();
        momentList=(PullToRefreshListView) rootView.findViewById(R.id.moment_list);
        //set moment header
        headerView=inflater.inflate(R.layout.moment_header, null);

        tv_hottest_title = (TextView) headerView.findViewById(R.id.tv_hottest_title);
        tv_hottest_popularity = (TextView) headerView.findViewById(R.id.tv_hottest_popularity);
        tv_lasted_title = (TextView) headerView.findViewById(R.id.tv_lasted_title);
        tv_lasted_time = (TextView) headerView.findViewById(R.id.tv_lasted_time);
        iv_avatar_0 = (BitmapMemoryImageView) headerView.findViewById(R.id.iv_avatar_0);
        iv_avatar_1 = (BitmapMemoryImageView) headerView.findViewById(R.id.iv_avatar_1);
        iv_avatar_2 = (BitmapMemoryImageView) headerView.findViewById(R.id.iv_avatar_2);
        iv_avatar_3 = (BitmapMemoryImageView) headerView.findViewById(R.id.iv_avatar_3);
        tv_name_0 = (TextView) headerView.findViewById(R.id.tv_name_0);
        tv_name_1 = (TextView) headerView.findViewById(R.id.tv_name_1);
        tv_name_2 = (TextView) headerView.findViewById(R.id.tv_name_2);
        tv_name_3 = (TextView) headerView.findViewById(R.id.tv_name_3);
        ll_user_0 = (LinearLayout) headerView.findViewById(R.id.ll_user_0);
        ll_user_1 = (LinearLayout) headerView.findViewById(R.id.ll_user_1);
        ll_user_2 = (LinearLayout) headerView.findViewById(R.id.ll_user_2);
        ll_user_3 = (LinearLayout) headerView.findViewById(R.id.ll_user_3);
        ll_hottest_document = (LinearLayout) headerView.findViewById(R.id.ll_hottest_document);
        ll_star_document = (LinearLayout) headerView.findViewById(R.id.ll_star_document);

        getBulletin();



        name = (TextView) headerView.findViewById(R.id.name);
        headerLoading=headerView.findViewById(R.id.upload_loading);
        avatar=(BitmapMemoryImageView)headerView.findViewById(R.id.avatar);
        cover=(ImageView)headerView.findViewById(R.id.background);
        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            case 0:
                                File out;
                                // The photo file is created under the PhotoCache folder with a
                                // random GUID name, so earlier captures are not overwritten.
                                out = new File(getPhotoUtilityCacheFolder(), Guid.newGuid()
                                        + ".jpg");
                                // Two URIs are kept on purpose. The FileProvider content URI goes
                                // to the camera activity, while the plain file URI is stored for
                                // PhotoUtility.onPhotoTaken and for cropping.
                                Uri imageCaptureUri = FileProvider.getUriForFile(_hostActivity, "mimeno.app.fileprovider", out);
                                srcPicFileUri = Uri.fromFile(out);
                                Intent intent = new Intent(_hostActivity,
                                        TakePhotoActivity.class);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.putExtra("uri", imageCaptureUri);
                                // result handled as a taken photo in onActivityResult
                                startActivityForResult(intent, PhotoUtility.REQUEST_TAKE_PHOTO);
                                // dlg is assigned at the bottom of the outer onClick, before any
                                // item can be tapped, so it is set when this listener runs.
                                dlg.dismiss();
                                break;
                            case 1:
                                PhotoUtility.pickImage(MomentFragment.this, _hostActivity.getResources().getString(R.string.pick_image));
                                dlg.dismiss();
                                break;
                        }
                    }
                };
                dlg = DialogUtility.showChooseDialog(_hostActivity, new String[]{_hostActivity.getResources().getString(R.string.take_photo), _hostActivity.getResources().getString(R.string.pick_image)}, itemListener);
            }
        });
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(_hostActivity,MomentsActivity.class);
                intent.putExtra("userId", _userId);
                startActivityForResult(intent,MOMENT_DETAIL_PAGE_CHANGED);
            }
        });
        signature=(TextView)headerView.findViewById(R.id.signature);
        ListView lv= momentList.getRefreshableView();
        lv.setDivider(_hostActivity.getResources().getDrawable(R.drawable.ispace));
        lv.setDividerHeight(1);
        // The header must be added before setAdapter, because ListView rejects addHeaderView after
        // an adapter is set on older platform versions.
        momentList.getRefreshableView().addHeaderView(headerView);
        //set adapter
        adapter=new MomentAdapter(_hostActivity,this);
        momentList.setAdapter(adapter);
        //set listener
        momentList.setMode(PullToRefreshBase.Mode.BOTH);
        momentList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(_hostActivity,System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // A pull-down passes 0 as lastTimeStart, which resets the list, while
                // refreshPullDown passes the current scroll position.
                loadData(GetDataType.REGET, 0);
                initUserInfo(_userId);
                getNewUserCommentCounts(_userId);
                getBulletin();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(_hostActivity,System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadData(GetDataType.LOAD_MORE, 0);
            }
        });
        //load data
        _userId= DirectoryConfiguration.getUserId(_hostActivity);
        initUserInfo(_userId);
        loadData(GetDataType.FIRST_GET, 0);
        return rootView;
    }


    @Override
    public void initActionBarView() {
        setActionBarFromApplication(((BaseActivity)_hostActivity).getTitleBar());
        ImageView imageView = new ImageView(_hostActivity);
        imageView.setBackgroundResource(R.drawable.btn_ispace_add_selector);
        ((BaseActivity) _hostActivity).getTitleBar().setVisibility(View.VISIBLE);
        ((BaseActivity) _hostActivity).getTitleBar().clearTitleView();
        ((BaseActivity) _hostActivity).getTitleBar().clearRightView();
        ((BaseActivity) _hostActivity).getTitleBar().addRightView(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    MobclickAgent.onEvent(_hostActivity, _hostActivity.getResources().getString(R.string.Home_iSpace_Add_Moment));
                    showPopupWindow();
                }
            }
        });
    }
    private void setActionBarFromApplication(AbTitleBar mTitleBar){
        ModuleMainFragmentTitleParams app;
        try {
            app =  MomentApplication.getApplicationInstance(_hostActivity);
            if(app != null){
                String title = app.title;
                mTitleBar.setTitleText(title);
                mTitleBar.setBackgroundDrawable(getResources().getDrawable(app.actionBarBackgroundResourceId));
                int iconId = app.actionBarIconResourceId;
                int resourceId = app.actionBarResourceId;
                // The check is on the icon id, but the logo is set from actionBarResourceId; the
                // two fields are distinct.
                if(iconId != 0){
                    mTitleBar.setLogo(resourceId);
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    //popu windows
    private void showPopupWindow() {
        // 一个自定义的布局，作为显示的内容
        View contentView = View.inflate(_hostActivity, R.layout.upload_check_option, null);
        contentView.findViewById(R.id.tv_share_news).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                Intent intent = new Intent(_hostActivity, NewMomentActivity.class);
                startActivityForResult(intent, NEW_MOMENT_REQUEST_CODE);
            }
        });
        contentView.findViewById(R.id.tv_share_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(_hostActivity, _hostActivity.getResources().getString(R.string.Home_iSpace_Add_File));
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                Intent intent=new Intent(_hostActivity,ChooseDocumentActivity.class);
                intent.putExtra("allowedMaxFileSize", MomentApplication.moduleApplicationInstance.attachementMaxSize);
                startActivityForResult(intent, NEW_MOMENT_REQUEST_CODE);
            }
        });

        contentView.findViewById(R.id.tv_share_web).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                Intent intent = new Intent(_hostActivity,NewMomentViaUrlActivity.class);
                startActivityForResult(intent, NEW_MOMENT_REQUEST_CODE);
            }
        });
        // A transparent background together with setOutsideTouchable is needed for touches outside
        // the popup to dismiss it.
        mPopupWindow = new PopupWindow(contentView,ViewGroup.LayoutParams.WRAP_CONTENT ,  ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        int[] location = new int[2];
        ((BaseActivity)_hostActivity).getTitleBar().getLocationInWindow(location);
        // The popup is anchored 5 dp from the right edge and directly below the title bar, using
        // the bar's window y plus its height.
        mPopupWindow.showAtLocation(rootView, Gravity.RIGHT | Gravity.TOP, DensityUtils.dp2px(5), location[1] + ((BaseActivity)_hostActivity).getTitleBar().getHeight());
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    @Override
    public void refreshFragmentData() {
        getNewUserCommentCounts(_userId);
        loadData(GetDataType.REGET, 0);
        initUserInfo(_userId);
        getBulletin();
    }

    private void getBulletin() {
        // The bulletin request asks for 4 entries, which matches the four star slots in the
        // header.
        GetBulletin item = new GetBulletin(DirectoryConfiguration.getUserId(_hostActivity),4);
        MomentApplication.getMomentHttpEngine().invokeAsync(item, 4,true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem invokeItem, boolean isFromCache) {
                final GetBulletin.GetBulletinResult result = ((GetBulletin) invokeItem).getOutput();

                if(headerView!=null){
                // Any non-zero code resets the header to the "no document" state and hides the
                // stars section.
                if(result.code == 0){
                    List<Moment> hottestMoments = result.bulletin.hottestMoments;
                    if(hottestMoments != null && hottestMoments.size()>0){
                        tv_hottest_popularity.setVisibility(View.VISIBLE);
                        final Moment moment = hottestMoments.get(0);
                        ll_hottest_document.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent=new Intent(_hostActivity, MomentDetailActivity.class);
                                intent.putExtra("momentId",moment.id);
                                startActivityForResult(intent, MOMENT_DETAIL_PAGE_CHANGED);
                            }
                        });
                        if(!TextUtils.isEmpty(moment.attachmentsJson)){
                            // Unlike the latest-moment branch below, this deserialize is not
                            // wrapped in a try, so malformed attachment JSON propagates from the
                            // callback.
                            ArrayList<Attachment>attachments = Attachment.deserialize(JsonUtility.parseJsonObject(moment.attachmentsJson));
                            if(attachments != null && attachments.size()>0){
                                //set hottest data
                                final Attachment attachment = attachments.get(0);
                                tv_hottest_title.setText(attachment.name);
                                int popularValue = moment.popularValue;
                                // Values of 10000 and above are shown scaled to tens of thousands;
                                // smaller values are shown as the raw count.
                                if(popularValue < 10000){
                                    tv_hottest_popularity.setText(_hostActivity.getResources().getString(R.string.popularValue) + popularValue);
                                }else if(popularValue >= 10000) {
                                    // The integer division runs first, so digits below the
                                    // thousands are dropped before scaling. For example, 12345 /
                                    // 1000 gives 12, and 12 * 0.1 gives 1.2, which is shown with
                                    // the "myriad" suffix. Because of floating point, the double
                                    // can print with a long fraction.
                                    double popularValue_temp = popularValue/1000 * 0.1;
                                    tv_hottest_popularity.setText(_hostActivity.getResources().getString(R.string.popularValue) + popularValue_temp + _hostActivity.getResources().getString(R.string.myriad));
                                }
                            }else{
                                tv_hottest_title.setText(R.string.no_document);
                                tv_hottest_popularity.setVisibility(View.INVISIBLE);
                            }
                        }else{
                            tv_hottest_title.setText(R.string.no_document);
                            tv_hottest_popularity.setVisibility(View.INVISIBLE);
                        }
                    }else{
                        tv_hottest_title.setText(R.string.no_document);
                        tv_hottest_popularity.setVisibility(View.INVISIBLE);
                    }

                    List<Moment> latestMoments = result.bulletin.latestMoments;
                    //set lasted data
                    if(latestMoments != null && latestMoments.size()>0){
                        tv_lasted_time.setVisibility(View.VISIBLE);
                        final Moment moment = latestMoments.get(0);
                        ll_star_document.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent=new Intent(_hostActivity, MomentDetailActivity.class);
                                intent.putExtra("momentId", moment.id);
                                startActivityForResult(intent, MOMENT_DETAIL_PAGE_CHANGED);
                            }
                        });
                        if (!TextUtils.isEmpty(moment.attachmentsJson)) {
                            ArrayList<Attachment> attachments = null;
                            try {
                                attachments = Attachment.deserialize(JsonUtility.parseJsonObject(moment.attachmentsJson));
                            }catch (Exception error){
                                Logger.error("MomentFragment","Attachment can`t deserialize",error);
                            }
                            if (attachments != null && attachments.size() > 0) {

                                final Attachment attachment = attachments.get(0);
                                tv_lasted_title.setText(attachment.name);

                                tv_lasted_time.setText(TimeFormatCenter.timeFormat(TimeFormatCenter.TimeFormatType.Social, DateTimeUtility.convertUtcToLocal(moment.createdDate)));
                            }else{
                                tv_lasted_title.setText(R.string.no_document);
                                tv_lasted_time.setVisibility(View.INVISIBLE);
                            }
                        }else {
                            tv_lasted_title.setText(R.string.no_document);
                            tv_lasted_time.setVisibility(View.INVISIBLE);

                        }
                    }else{
                        tv_lasted_title.setText(R.string.no_document);
                        tv_lasted_time.setVisibility(View.INVISIBLE);
                    }

                    List<PopularStar> popularStars = result.bulletin.popularStars;
                    //set popular stars data
                    if(popularStars != null && popularStars.size()>0){
                        headerView.findViewById(R.id.rl_line_top_stars).setVisibility(View.VISIBLE);
                        headerView.findViewById(R.id.ll_stars).setVisibility(View.VISIBLE);
                        headerView.findViewById(R.id.rl_line_bottom_stars).setVisibility(View.VISIBLE);

                        // All four slots are hidden first, so a shorter list than last time does
                        // not leave stale users visible. Entries past index 3 are ignored by the
                        // switch.
                        ll_user_0.setVisibility(View.INVISIBLE);
                        ll_user_1.setVisibility(View.INVISIBLE);
                        ll_user_2.setVisibility(View.INVISIBLE);
                        ll_user_3.setVisibility(View.INVISIBLE);

                        for(int i = 0 ; i< popularStars.size() ; i++){
                            switch (i){
                                case 0:
                                    ll_user_0.setVisibility(View.VISIBLE);
                                    getUserNameAndPortrait(popularStars.get(0).userId,tv_name_0,iv_avatar_0);
                                    break;
                                case 1:
                                    ll_user_1.setVisibility(View.VISIBLE);
                                    getUserNameAndPortrait(popularStars.get(1).userId,tv_name_1,iv_avatar_1);
                                    break;
                                case 2:
                                    ll_user_2.setVisibility(View.VISIBLE);
                                    getUserNameAndPortrait(popularStars.get(2).userId,tv_name_2,iv_avatar_2);
                                    break;
                                case 3:
                                    ll_user_3.setVisibility(View.VISIBLE);
                                    getUserNameAndPortrait(popularStars.get(3).userId,tv_name_3,iv_avatar_3);
                                    break;
                            }
                        }
                    }else{
                        //no star
                        headerView.findViewById(R.id.rl_line_top_stars).setVisibility(View.GONE);
                        headerView.findViewById(R.id.ll_stars).setVisibility(View.GONE);
                        headerView.findViewById(R.id.rl_line_bottom_stars).setVisibility(View.GONE);
                    }
                }else{
                    tv_hottest_title.setText(R.string.no_document);
                    tv_hottest_popularity.setVisibility(View.INVISIBLE);
                    tv_lasted_title.setText(R.string.no_document);
                    tv_lasted_time.setVisibility(View.INVISIBLE);

                    headerView.findViewById(R.id.rl_line_top_stars).setVisibility(View.GONE);
                    headerView.findViewById(R.id.ll_stars).setVisibility(View.GONE);
                    headerView.findViewById(R.id.rl_line_bottom_stars).setVisibility(View.GONE);
                }
            }
            }

            @Override
            public void handleFailure(HttpInvokeItem invokeItem, boolean isFromCache) {
                // Cache failures stay silent and only a network failure shows a toast, but the
                // header is reset in both cases.
                if (!isFromCache) {
                    Toast.makeText(_hostActivity, R.string.network_disable, Toast.LENGTH_SHORT).show(); }
                if(headerView!=null){
                    tv_hottest_title.setText(R.string.no_document);
                    tv_hottest_popularity.setVisibility(View.INVISIBLE);
                    tv_lasted_title.setText(R.string.no_document);
                    tv_lasted_time.setVisibility(View.INVISIBLE);
                    headerView.findViewById(R.id.rl_line_top_stars).setVisibility(View.GONE);
                    headerView.findViewById(R.id.ll_stars).setVisibility(View.GONE);
                    headerView.findViewById(R.id.rl_line_bottom_stars).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * name and avatar here are the star-slot views passed in; they shadow the fragment fields with
     * the same names.
     */
    private void getUserNameAndPortrait(Guid userId, final TextView name, final BitmapMemoryImageView avatar){
        GetUserDetail item = new GetUserDetail(userId);
        DirectoryApplication.getDirectoryEngineInstance().invokeAsync(item, 4,true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem invokeItem, boolean isFromCache) {
                final DirectoryUser user = ((GetUserDetail) invokeItem).getOutput();
                // The output is used without a null check, unlike initUserInfo.
                name.setText(user.name);
                if(!Guid.isNullOrEmpty(user.portraitId)) {
                    String portraitUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7, Constants.portraitSizeM, Constants.portraitSizeM,"png");
                    BOImageLoader imageLoader = BOImageLoader.getInstance();
                    imageLoader.DisplayImage(portraitUrl, avatar);
                }else{
                    avatar.setImageResource(R.drawable.default_avatar);
                }
                // The click listener is set only after details load, so tapping a star before that
                // does nothing beyond any earlier listener.
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent=new Intent(_hostActivity, MomentsActivity.class);
                        intent.putExtra("userId", user.id);
                        intent.putExtra("name",user.name);
                        startActivityForResult(intent,MOMENT_DETAIL_PAGE_CHANGED);
                    }
                });
            }
            @Override
            public void handleFailure(HttpInvokeItem invokeItem, boolean isFromCache) {
            }
        });
    }
    public void refreshPullDown()
    {
        String label = DateUtils.formatDateTime(_hostActivity,System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        if(null != momentList)// Update the LastUpdatedLabel
            momentList.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // KEEP_LAST_TIME reloads from offset 0. The current first visible position is passed along
        // but not used by loadData.
        loadData(GetDataType.KEEP_LAST_TIME, getSelection());
        getNewUserCommentCounts(_userId);
        getBulletin();
    }
    @Override
    public void onResume()
    {
        super.onResume();
        // Media playback in the adapter is started here and paused in onPause, so the two calls
        // must stay paired.
        adapter.getController().initMedia();
        getNewUserCommentCounts(_userId);
    }
    @Override
    public void onPause()
    {
        super.onPause();
        adapter.getController().pauseMedia();
    }
    public void setSelection(int index)
    {
        momentList.getRefreshableView().setSelection(index);
    }
    public int getSelection()
    {
        return momentList.getRefreshableView().getFirstVisiblePosition();
    }
    public void refreshMoment(Guid momentID,final int index)
    {
        GetMoment item=new GetMoment(momentID);
        MomentApplication.getMomentHttpEngine().invokeAsync(item, 3, true,new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem invokeItem, boolean isFromCache) {
                if(adapter!=null)
                {
                    GetMoment.GetMomentResult result=((GetMoment)invokeItem).getOutput();
                    if(result.code == 0)
                    {
                        // The updated moment is merged into the adapter and the list is scrolled
                        // back to the given index, because the data refresh can reset the
                        // position.
                        adapter.setItemData(result.moment);
                        setSelection(index);
                    }
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem invokeItem, boolean isFromCache) {
                if(!isFromCache&&_hostActivity!=null)
                    Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
            }
        });
    }
    private void initUserInfo(Guid userId) {
        GetUserDetail item = new GetUserDetail(userId);
        DirectoryApplication.getDirectoryEngineInstance().invokeAsync(item, 4,true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem invokeItem, boolean isFromCache) {
                final DirectoryUser user = ((GetUserDetail) invokeItem).getOutput();
                // Views cleared in onDestroy make the callback return early. _user is then left
                // unset, and updateUserDetail refetches the user when it is null.
                if(name == null || signature == null || cover == null || user == null)
                    return;
                _user=user;
                name.setText(user.name);
                //init portrait
                String portraitUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7, Constants.portraitSizeM, Constants.portraitSizeM,"png");
                BOImageLoader imageLoader = BOImageLoader.getInstance();
                imageLoader.DisplayImage(portraitUrl,avatar);
                signature.setText(TextUtils.isEmpty(user.emotionSignature) ? "" : user.emotionSignature);
                signature.setVisibility(TextUtils.isEmpty(user.emotionSignature)?View.GONE:View.VISIBLE);

                if (!TextUtils.isEmpty(user.emotionImagesJson)) {
                    JSONObject obj = JsonUtility.parseJsonObject(user.emotionImagesJson);
                    // A missing "CoverId" returns before the cover loader runs, so the current
                    // cover image stays.
                    if (null == obj || !obj.has("CoverId"))
                        return;
                    Guid coverId = JsonUtility.optGuid(obj, "CoverId");
                    if (!Guid.isNullOrEmpty(coverId)) {
                        // The spinner is hidden only on a successful load. A failed cover load
                        // leaves it visible.
                        headerLoading.setVisibility(View.VISIBLE);
                        BOImageLoader coverLoader = BOImageLoader.getInstance();
                        String coverUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(coverId, 3, Constants.portraitSizeL, Constants.portraitSizeL,"jpg");
                        coverLoader.DisplayImage(coverUrl,cover,new OnLoadImageCompleted() {
                            @Override
                            public void OnLoadImageCompleted(View view, Bitmap bitmap) {
                                if(headerLoading!=null) {
                                    headerLoading.setVisibility(View.GONE);
                                }
                            }
                            @Override
                            public void OnLoadImageFailed() {
                            }
                        });
                    }
                }

            }
            @Override
            public void handleFailure(HttpInvokeItem invokeItem, boolean isFromCache) {
                Logger.error("MomentFragment", "Failed to get user from DirectoryRepository");
            }
        });
    }
    public void getNewUserCommentCounts(final Guid userId)
    {
        if(MomentApplication.getMomentHttpEngine() != null && userId != null) {
            GetNewUserCommentCount item = new GetNewUserCommentCount(userId);
            MomentApplication.getMomentHttpEngine().invokeAsync(item, 3, true,
                    new HttpEngineCallback() {

                        @Override
                        public void handleSuccess(HttpInvokeItem invokeItem, boolean isFromCache) {//http请求成功
                            // The callback can arrive after the fragment is detached, so isAdded
                            // guards the resource lookups below.
                            if(headerView==null||!isAdded())
                                return;
                            GetNewUserCommentCount.GetNewUserCommentCountsResult countObj = ((GetNewUserCommentCount) invokeItem).getOutput();
                            if (countObj.count > 0) {
                                headerView.findViewById(R.id.newMessageFrame).setVisibility(View.VISIBLE);
                                headerView.findViewById(R.id.newMessageFrame).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(_hostActivity, CommentsActivity.class);
                                        intent.putExtra("isOther", true);
                                        startActivity(intent);
                                    }
                                });

                                ((TextView) headerView.findViewById(R.id.momentCountText)).
                                        setText(String.valueOf(countObj.count) + _hostActivity.getResources().getString(R.string.moment_unread_message));
                            } else
                                headerView.findViewById(R.id.newMessageFrame).setVisibility(View.GONE);
                        }

                        @Override
                        public void handleFailure(HttpInvokeItem invokeItem, boolean isFromCache) {//http请求失败
                        }
                    });
        }
    }
    //load moments data
    public void loadData(final GetDataType getDataType, int lastTimeStart)
    {
        // LOAD_MORE and any type not listed below keep skip at the current adapter count, so the
        // server returns the next page of OnePageCount moments after those already shown.
        int skip=adapter==null ? 0 : adapter.getCount();
        int cachedLevel=3;
        // FIRST_GET uses cache level 0 and starts at offset 0. REGET and KEEP_LAST_TIME also
        // restart at offset 0 but keep cache level 3. Their results replace the adapter data
        // instead of being appended.
        if(getDataType==GetDataType.FIRST_GET)
        {
            skip=0;
            cachedLevel=0;
        }
        else if(getDataType==GetDataType.REGET)
        {
            skip=0;
        }
        else if(getDataType==GetDataType.KEEP_LAST_TIME)
        {
            skip =0;
        }
        // GetCommentCount (11) is passed as the last argument to the request, next to the page
        // size of 10. It is unrelated to the request codes used in this class.
        GetFriendWithSelfMoments item = new GetFriendWithSelfMoments(_userId, skip, OnePageCount,GetCommentCount);
        MomentApplication.getMomentHttpEngine().invokeAsync(item, cachedLevel, true,new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem invokeItem, boolean isFromCache) {
                LoadingView.dismiss();
                if(adapter==null||momentList==null)
                    return;
                if(isAdded()) {
                    ArrayList<Moment> weibosOnce = ((GetFriendWithSelfMoments) invokeItem).getOutput();
                    if(getDataType==GetDataType.FIRST_GET) {
                        adapter.setData(weibosOnce);
                        ((ListView) momentList.getRefreshableView()).setSelection(0);
                    }
                    else if(getDataType==GetDataType.REGET||getDataType == GetDataType.KEEP_LAST_TIME) {
                        adapter.setData(weibosOnce);
                        momentList.onRefreshComplete();
                    }
                    else if(getDataType==GetDataType.LOAD_MORE) {
                        // An empty page still goes through addData and onRefreshComplete, so the
                        // pull-up indicator is always released.
                        if(weibosOnce.isEmpty())
                            Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
                        adapter.addData(weibosOnce);
                        momentList.onRefreshComplete();
                    }
                    // Notifications are cleared after every successful load while the fragment is
                    // attached, whether the data came from cache or not.
                    MarkReadForMoments();
                }
                // The guide page opens only after a network (non-cache) success, and only while
                // the "userGuideSpaceList" preference is false.
                if (!isFromCache && CollaborationHeart.getUserPreferencesMap(_hostActivity) != null &&!CollaborationHeart.getUserPreferencesMap(_hostActivity).getBoolean("userGuideSpaceList")) {
                    Intent intent = new Intent(_hostActivity, GuidePageActivity.class);
                    intent.putExtra("GuideType", "userGuideSpaceList");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem invokeItem, boolean isFromCache) {
                // A failure served from cache does not end the load. A loading dialog is shown and
                // the method returns, waiting for the network result to dismiss it through
                // handleSuccess or the non-cache failure path.
                if(isFromCache) {
                    LoadingView.show(_hostActivity,_hostActivity, R.string.loading_view_normal_msg);
                    return;
                }
                if (!isAdded())
                    return;
                if(momentList!=null)
                    momentList.onRefreshComplete();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if(!isFromCache)
                    Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
                LoadingView.dismiss();
            }
        });
    }
    //mark read for moments
    private void MarkReadForMoments() {
        ClearNotificationFlag item = null;
        item = new ClearNotificationFlag(DirectoryConfiguration.getUserId(_hostActivity));
        MomentApplication.getMomentHttpEngine().invokeAsync(item, 3,true, new HttpEngineCallback() {

            @Override
            public void handleSuccess(HttpInvokeItem invokeItem, boolean isFromCache) {

                // Code 9034 is posted after the flags are cleared. Code 523, observed here, is a
                // separate notification.
                NotificationCenter.getInstance().postNotification(9034, null);
            }

            @Override
            public void handleFailure(HttpInvokeItem invokeItem, boolean isFromCache) {
            }

        });
    }
    /**
     * The receiver unregisters itself after the first broadcast, so each registration in
     * observerShowGuide handles exactly one new-moment event.
     */
    public class GuidNewMomentBroadcoast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshPullDown();

            // guidNewMomentBroadcast is the instance registered in observerShowGuide;
            // unregistering a receiver that is not registered throws IllegalArgumentException.
            _hostActivity.unregisterReceiver(guidNewMomentBroadcast);
            // null marks it unregistered, so onDestroy does not unregister it again
            guidNewMomentBroadcast = null;
        }
    }

    /**
     * Camara
     */

    private Uri srcPicFileUri;
    private Uri cropPicFileUri;

    private final int ACTIVITY_RESULT_CAMERA_WITH_DATA = 1006;
    private final int ACTIVITY_RESULT_CROPIMAGE_WITH_DATA = 1007;
    private Dialog dlg;
    private Activity _hostActivity;
    private View headerLoading;
    private DirectoryUser _user;

    /**
     * The folder is created on demand. A failed mkdirs is not reported and the File is returned
     * anyway.
     */
    public static File getPhotoUtilityCacheFolder(){
        File mediaStorageDir = null;
        String path = StorageUtility.combinePath(Storage.getExternalStorageRoot(CollaborationHeart.getAppContext()).getAbsolutePath(), "PhotoCache");
        mediaStorageDir = new File(path);
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }

        return mediaStorageDir;
    }

    /**
     * create a File for saving an image or video
     */
    private static File getOutputMediaFile(int type) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "MyCameraApp");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _hostActivity = activity;
        // The observers are added on attach and removed in onDetach with the same codes. Changing
        // one side alone leaks the observer or leaves it registered.
        NotificationCenter.getInstance().addObserver(523,observerRefreshMoment);
        NotificationCenter.getInstance().addObserver(8305,observerShowGuide);
        NotificationCenter.getInstance().addObserver(8276,observerRefreshMomentByUploadDocumentActivity);
    }

    private Observer observerRefreshMoment = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            getNewUserCommentCounts(_userId);
            getBulletin();
        }

    };

    private Observer observerShowGuide = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            Intent intent = new Intent(_hostActivity, GuidePageActivity4Space.class);
            intent.putExtra("GuideType", "userGuideSpaceList");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Every guide event registers the same receiver again; it unregisters itself once it
            // fires, or onDestroy unregisters it.
            if (guidNewMomentBroadcast == null) {
                guidNewMomentBroadcast = new GuidNewMomentBroadcoast();
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(GUI_NEW_MOMENT_BROADCAST);
            _hostActivity.registerReceiver(guidNewMomentBroadcast, filter);
            startActivity(intent);
        }
    };

    private Observer observerRefreshMomentByUploadDocumentActivity = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            refreshPullDown();
        }
    };
    public static final String GUI_NEW_MOMENT_BROADCAST = "com.yipin.action.gui_new_moment";

    @Override
    public void setInitialSavedState(SavedState state) {
        super.setInitialSavedState(state);
    }
    @Override
    public void onDetach() {
        super.onDetach();
        NotificationCenter.getInstance().removeObserver(523, observerRefreshMoment);
        NotificationCenter.getInstance().removeObserver(8305, observerShowGuide);
        NotificationCenter.getInstance().removeObserver(8276, observerRefreshMomentByUploadDocumentActivity);

        // drop the child fragment manager so a re-attached fragment does not reuse the old one
        try {
            // The support-library field name is reached through reflection. If it is renamed,
            // NoSuchFieldException is rethrown and crashes detach.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Views and the adapter are nulled so that late HTTP callbacks hit their null checks instead
     * of using stale views.
     */
    @Override
    public void onDestroy() {
        // a guide receiver still waiting for its broadcast goes with the fragment
        if (guidNewMomentBroadcast != null) {
            _hostActivity.unregisterReceiver(guidNewMomentBroadcast);
            guidNewMomentBroadcast = null;
        }
        momentList=null;
        name=null;
        signature=null;
        avatar = null;
        cover = null;
        dlg = null;
        rootView = null;
        adapter = null;
        super.onDestroy();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(srcPicFileUri!=null)
        {
            // Only the path is saved, and onCreateView reparses it with Uri.parse, so the file
            // scheme is not kept. cropImageUriByTakePhoto reads only getPath, which still works.
            outState.putString("srcPicFileUri",srcPicFileUri.getPath());
        }
        if(cropPicFileUri!=null)
        {
            outState.putString("cropPicFileUri",cropPicFileUri.getPath());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {

        // A delete result is checked before RESULT_OK, so a detail page that reports a deletion
        // only removes that moment from the adapter and never triggers a reload.
        if (resultCode == RESULT_CODE_DELETE_MOMENT) {
            if(data==null||adapter==null)
                return;
            Guid momentId=(Guid)data.getSerializableExtra("MomentId");
            if(!Guid.isNullOrEmpty(momentId))
                adapter.deleteMoment(momentId);
        } else if (resultCode == Activity.RESULT_OK||requestCode==ACTIVITY_RESULT_CROPIMAGE_WITH_DATA){
            if(requestCode==NEW_MOMENT_REQUEST_CODE)
                refreshPullDown();
            else if(requestCode==MOMENT_DETAIL_PAGE_CHANGED){
                if(adapter!=null)
                    adapter.notifyDataSetChanged();
            }
            else if(requestCode==ADD_COMMENT_REQUEST_CODE){
                Comment comment=initMomentComment(_hostActivity,
                        (Guid)data.getSerializableExtra("momentId"),
                        data.getStringExtra("text"),
                        (Guid)data.getSerializableExtra("id"),
                        (Guid)data.getSerializableExtra("replyId"));
                int selection=data.getIntExtra("selection",-1);
                // A selection of -1 means the caller gave no position. The index must also be
                // inside the current moment list, which may have been reloaded while the comment
                // screen was open.
                if(selection!=-1&&adapter!=null&&adapter._moments!=null&&adapter._moments.size()>selection) {
                    adapter._moments.get(selection).comments.add(comment);
                    adapter.notifyDataSetChanged();
                }
            }
            else if (requestCode == PhotoUtility.REQUEST_TAKE_PHOTO) {//拍照
                try {
                    String url = PhotoUtility.onPhotoTaken(_hostActivity, srcPicFileUri);
                    url = PhotoUtility.rotateImage(_hostActivity, url);
                    if (!TextUtils.isEmpty(url)) {
                        File file = new File(url);
                        if(file != null && file.exists()){
                            ImageUtils.scanPhotos(file, _hostActivity);
                        }
                        // Cropping starts only when the photo produced a non-empty path. Failures
                        // are only logged.
                        cropImageUriByTakePhoto();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else if (requestCode == PhotoUtility.REQUEST_PICK_IMAGE) {//选择图片
                String url = PhotoUtility.onImagePicked(data, _hostActivity);
                url = PhotoUtility.rotateImage(_hostActivity, url);
                if (TextUtils.isEmpty(url))
                    Toast.makeText(_hostActivity, R.string.get_cover_failed, Toast.LENGTH_SHORT).show();
                else {
                    // The picked image replaces srcPicFileUri so the crop step reads from the same
                    // field for both sources.
                    srcPicFileUri = Uri.fromFile(new File(url));
                    try {
                        cropImageUriByTakePhoto();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }else if(requestCode == ACTIVITY_RESULT_CROPIMAGE_WITH_DATA){
                try {
                    String uriString= data.getStringExtra("image-path");
                    if(TextUtils.isEmpty(uriString))
                    {
                        return;
                    }

                    cropPicFileUri = Uri.parse(uriString);
                    File file = new File(cropPicFileUri.getPath());
                    if(file.exists()){
                        // The cropped image is loaded at screen width and 200 dp high before being
                        // compressed at JPEG quality 100 for upload.
                        Bitmap bitmap = ImageUtility.getImageWithFilePathAndSize(cropPicFileUri.getPath(), DensityUtils.getScreenWidth(_hostActivity), DensityUtils.dp2px(200));

                        if (null != bitmap) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                            byte[] bytes = baos.toByteArray();
                            changeCover(bytes);
                        } else{
                            Toast.makeText(_hostActivity, R.string.get_cover_failed, Toast.LENGTH_SHORT).show();
                        }

                        // The cropped temp file is deleted even when decoding failed, so that
                        // branch can't be retried.
                        file.delete();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    Toast.makeText(_hostActivity, R.string.get_cover_failed, Toast.LENGTH_SHORT).show();
                }

            }
            // The super call runs only for results that reach this branch; a deletion result or
            // any other non-OK result stops here without it.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    public void changeCover(final byte[] bytes) {
        if(headerLoading!=null)
            headerLoading.setVisibility(View.VISIBLE);
        // The upload callback can come off the UI thread, so view updates are posted through
        // runOnUiThread.
        new UploadFile(UploadFile.UploadFileType.IMAGE, UploadFile.UploadArea.DIRECTORY, bytes, 0, new OnUploadStatusListener() {
            @Override
            public void uploadCompleted(final boolean isSucceeded, final Guid fileId) {
                if (_hostActivity != null && !_hostActivity.isFinishing()) {
                    _hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != cover) {
                                if (isSucceeded) {
                                    cover.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                                    updateUserDetail(_user, fileId);
                                }
                                // This runs only while cover is non-null, so after onDestroy the
                                // spinner is left untouched.
                                headerLoading.setVisibility(View.GONE);
                            }
                        }
                    });
                }

            }

            @Override
            public void uploadProgress(int percent) {
            }
        });
    }
    private void updateUserDetail(DirectoryUser directoryUser, final Guid coverId) {
        if(headerLoading!=null)
            headerLoading.setVisibility(View.VISIBLE);
        if (null == directoryUser) {
            GetUserDetail item = new GetUserDetail(DirectoryConfiguration.getUserId(_hostActivity));
            CollaborationHeart.getDirectoryEngineInstance().invokeAsync(item, 3, true, new HttpEngineCallback() {
                @Override
                public void handleSuccess(HttpInvokeItem invokeItem, boolean isFromCache) {
                    DirectoryUser userItem = ((GetUserDetail) invokeItem).getOutput();
                    if (null != userItem) {
                        _user = userItem;
                        updateUser(_user, coverId);
                    } else {
                        Toast.makeText(_hostActivity, _hostActivity.getString(R.string.failed_to_update_cover),
                                Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void handleFailure(HttpInvokeItem invokeItem, boolean isFromCache) {
                    if (!isFromCache && _hostActivity != null)
                        Toast.makeText(_hostActivity, R.string.network_disable, Toast.LENGTH_LONG).show();
                }

            });
        } else {
            // The field _user is passed rather than the parameter; the two are the same object
            // only when this method is called with _user.
            updateUser(_user, coverId);
        }
    }

    private void updateUser(DirectoryUser userItem, Guid coverId) {
        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        jsonWriter.name("CoverId").value(coverId);
        jsonWriter.endObject();

        // This replaces the whole emotion-images JSON with a single CoverId entry, so any other
        // keys in it are lost.
        userItem.emotionImagesJson = jsonWriter.close();

        // The update is invoked with the same numeric level and false as the flag passed in the
        // other calls, which use true.
        MomentApplication.getDirectoryEngine().invokeAsync(new UpdateUserDetail(userItem), 3, false
                , new HttpEngineCallback() {

                    @Override
                    public void handleSuccess(HttpInvokeItem invokeItem, boolean isFromCache) {
                        if (_hostActivity != null && !_hostActivity.isFinishing()) {
                            _hostActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.update_cover_succeed),
                                            Toast.LENGTH_LONG).show();
                                    if(headerLoading!=null)
                                        headerLoading.setVisibility(View.GONE);
                                    initUserInfo(DirectoryConfiguration.getUserId(_hostActivity));
                                }
                            });
                        }

                    }

                    @Override
                    public void handleFailure(HttpInvokeItem invokeItem, final boolean isFromCache) {
                        if (_hostActivity != null && !_hostActivity.isFinishing()) {
                            _hostActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // A cache failure leaves the spinner visible and shows no
                                    // message.
                                    if (!isFromCache) {
                                        if(headerLoading!=null)
                                            headerLoading.setVisibility(View.GONE);
                                        Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.network_disable),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }

                    }
                });
    }
    private Comment initMomentComment(Context context,Guid momentId,String text,Guid id,Guid replyId)
    {
        Comment commentEntity=new Comment();
        commentEntity.ownerId = DirectoryConfiguration.getUserId(context);
        commentEntity.momentId = momentId;
        commentEntity.type = CommentType.Comment;
        commentEntity.text =text;
        // The comment is built locally from the result extras for immediate display. Status 0 and
        // empty metadata are fixed values.
        commentEntity.status = 0L;
        commentEntity.metadata = "{}";
        commentEntity.id= id;
        commentEntity.replyToUserId = replyId;
        return commentEntity;
    }

    private void cropImageUriByTakePhoto() {
        Intent intent = new Intent(_hostActivity, CropImageActivity.class);
        String path = srcPicFileUri.getPath();
        intent.putExtra("image-path", path);
        intent.putExtra("scale", true);
        // A 3:3 aspect gives a square crop, even though the cover is later scaled to screen width
        // by 200 dp.
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 3);
        startActivityForResult(intent, ACTIVITY_RESULT_CROPIMAGE_WITH_DATA);
    }
}
