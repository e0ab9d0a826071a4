package mimeno.conchshell.ui;

import android.app.Activity;
import android.common.Utils.NotificationCenter;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import mimeno.common.ModuleMainFragmentTitleParams;
import mimeno.conchshell.entity.Breeze;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.BOFragment;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.GuidePageActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.UnreadRadioButton;

import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.Observable;
import java.util.Observer;

public class ConchShellHomeFragment extends BOFragment{
    // NotificationCenter event ids
    private final static int REFRESH_CONCH_SHELL_UNREAD = 8298;
    private final static int CLEAR_CONCH_SHELL_NOTIFICATION_UNREAD = 8299;
    private final static int CLEAR_CONCH_SHELL_PROMPT_UNREAD = 8300;
    private Activity mActivity = null;
    private FrameLayout container;
    private RadioGroup radioGroup;
    private UnreadRadioButton notification;
    private UnreadRadioButton prompt;
    private FragmentManager fragmentManager;
    private NotificationFragment notificationFragment;
    private PromptFragment promptFragment;
    private final static int FROM_CREATE_NOTIFICATION_ACTIVITY = 1001;
    @Override
    public void refreshFragmentData() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
        NotificationCenter.getInstance().addObserver(REFRESH_CONCH_SHELL_UNREAD,observerRefreshUnread);
        NotificationCenter.getInstance().addObserver(CLEAR_CONCH_SHELL_NOTIFICATION_UNREAD,clearNotificationUnread);
        NotificationCenter.getInstance().addObserver(CLEAR_CONCH_SHELL_PROMPT_UNREAD,clearPromptUnread);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conch_shell_home, container, false);
        initActionBarView();
        initFragment();
        if(CollaborationHeart.getUserPreferencesMap(mActivity) != null) {
            if (!CollaborationHeart.getUserPreferencesMap(mActivity).getBoolean("userGuideConchShell")) {
                Intent newIntent = new Intent(mActivity, GuidePageActivity.class);
                newIntent.putExtra("GuideType", "userGuideConchShell");
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(newIntent);
            }
        }
        return view;
    }


    @Override
    public void initActionBarView() {
        AbTitleBar titlebar = ((BaseActivity) mActivity).getTitleBar();
        titlebar.setVisibility(View.VISIBLE);
        setActionBarFromApplication(titlebar);
        titlebar.clearTitleView();
        LinearLayout titleLayout = titlebar.getTitleTextLayout();
        titleLayout.removeAllViews();
        View view = View.inflate(mActivity, R.layout.main_title_bar, null);
        titleLayout.addView(view);
        radioGroup =(RadioGroup)view.findViewById(R.id.radioGroup);
        notification = (UnreadRadioButton) view.findViewById(R.id.notification_item);
        prompt = (UnreadRadioButton) view.findViewById(R.id.prompt_item);
        radioGroup.setOnCheckedChangeListener(titleRbListener);
        ImageView imageView = new ImageView(mActivity);
        imageView.setBackgroundResource(R.drawable.btn_add_notification_selector);
        titlebar.clearRightView();
        titlebar.addRightView(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    Intent i = new Intent(mActivity, CreateNotificationActivity.class);
                    startActivityForResult(i, FROM_CREATE_NOTIFICATION_ACTIVITY);
                }
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode){
                case FROM_CREATE_NOTIFICATION_ACTIVITY:
                    if(data != null){
                        Breeze newBreeze = (Breeze) data.getExtras().getParcelable("Breeze");
                        if(newBreeze != null) {
                            if(notificationFragment != null){
                                notificationFragment.addAddAfterCreate(newBreeze);
                            }
                        }
                    }
                    break;
            }
        }
    }


    RadioGroup.OnCheckedChangeListener titleRbListener = new RadioGroup.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if(checkedId == R.id.notification_item) {
                if (notificationFragment == null) {
                    notificationFragment = new NotificationFragment();
                    fragmentTransaction.add(R.id.container, notificationFragment, "" + checkedId);
                } else {
                    fragmentTransaction.show(notificationFragment);
                }
                if (promptFragment != null)
                    fragmentTransaction.hide(promptFragment);
            }else{
                if (promptFragment == null) {
                    promptFragment = new PromptFragment();
                    fragmentTransaction.add(R.id.container, promptFragment, "" + checkedId);
                } else {
                    fragmentTransaction.show(promptFragment);
                }
                if (notificationFragment != null)
                    fragmentTransaction.hide(notificationFragment);
            }
            fragmentTransaction.commit();
        }
    };

    private void initFragment() {
        fragmentManager = getChildFragmentManager();
        radioGroup.check(R.id.notification_item);
    }
    private void setActionBarFromApplication(AbTitleBar titlebar) {
        try {
            ModuleMainFragmentTitleParams conchShellApplication =  ConchShellApplication.getApplicationInstance(getActivity());
            if (conchShellApplication != null) {
                String title = conchShellApplication.title;
                titlebar.setTitleText(title);
                titlebar.setBackgroundDrawable(getResources().getDrawable(conchShellApplication.actionBarBackgroundResourceId));
                int actionBarIconResource = conchShellApplication.actionBarIconResourceId;
                int iconActionBarResource = conchShellApplication.actionBarResourceId;
                if (actionBarIconResource != 0)
                    titlebar.setLogo(iconActionBarResource);
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    private Observer observerRefreshUnread = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (data != null && data instanceof ConchShellUnread) {
                ConchShellUnread conchShellUnread = (ConchShellUnread)data;
                if(conchShellUnread.notificationUnread > 0){
                    notification.showUnreadView();
                }else{
                    notification.hideUnreadView();
                }
                if(conchShellUnread.promptUnread > 0){
                    prompt.showUnreadView();
                }else{
                    prompt.hideUnreadView();
                }
            }

        }
    };

    private Observer clearNotificationUnread = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if(notification != null){
                notification.hideUnreadView();
            }
        }
    };

    private Observer clearPromptUnread = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if(prompt != null){
                prompt.hideUnreadView();
            }
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        NotificationCenter.getInstance().removeObserver(REFRESH_CONCH_SHELL_UNREAD, observerRefreshUnread);
        NotificationCenter.getInstance().removeObserver(CLEAR_CONCH_SHELL_NOTIFICATION_UNREAD, clearNotificationUnread);
        NotificationCenter.getInstance().removeObserver(CLEAR_CONCH_SHELL_PROMPT_UNREAD, clearPromptUnread);
    }

    public static class ConchShellUnread{
        private int notificationUnread;
        private int promptUnread;

        public int getNotificationUnread() {
            return notificationUnread;
        }

        public void setNotificationUnread(int notificationUnread) {
            this.notificationUnread = notificationUnread;
            if(this.notificationUnread < 0){
                this.notificationUnread = 0;
            }
        }

        public int getPromptUnread() {
            return promptUnread;
        }

        public void setPromptUnread(int promptUnread) {
            this.promptUnread = promptUnread;
            if(this.promptUnread < 0){
                this.promptUnread = 0;
            }
        }
    }
}
