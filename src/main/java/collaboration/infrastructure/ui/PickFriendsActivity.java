package collaboration.infrastructure.ui;

import android.app.Activity;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetUsers;
import collaboration.infrastructure.ui.adapter.SelectedIndexUserAdapter;
import collaboration.infrastructure.ui.adapter.SelectedIndexUserResultAdapter;
import collaboration.infrastructure.ui.adapter.SelectedUser;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.view.BladeView;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.ui.view.PinnedHeaderPullToRefreshListView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;

/**
 * Picks colleagues for the modules. One pick ("isSingleSelected") returns at once in "user"; else
 * the confirm button returns the checked users in "users". "selectedUsers" start checked, and with
 * "justAddEnable" they cannot be unchecked; "Merge" returns them with the new picks, otherwise
 * only the new picks are returned. "withoutUsers" are left out of the list. "MainColorRes",
 * "BackgroundRes", "AddLogo", "IconRes" and "title" dress the screen in the caller's module.
 */
public class PickFriendsActivity extends BaseActivity {

    private boolean isSingleSelected;
    private boolean justAddEnable;
    private boolean merge;
    private ArrayList<Guid> selectedUserIds;
    private ArrayList<Guid> withoutUserIds;
    private int mainColorRes;

    private TextView confirmTv;
    private PinnedHeaderPullToRefreshListView userList;
    private ListView resultList;
    private SelectedIndexUserAdapter userAdapter;
    private SelectedIndexUserResultAdapter resultAdapter;
    private ArrayList<DirectoryUser> users = new ArrayList<DirectoryUser>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_pick_friends);
        Intent intent = getIntent();
        isSingleSelected = intent.getBooleanExtra("isSingleSelected", false);
        justAddEnable = intent.getBooleanExtra("justAddEnable", false);
        merge = intent.getBooleanExtra("Merge", false);
        selectedUserIds = (ArrayList<Guid>) intent.getSerializableExtra("selectedUsers");
        withoutUserIds = (ArrayList<Guid>) intent.getSerializableExtra("withoutUsers");
        mainColorRes = intent.getIntExtra("MainColorRes", R.color.directory);
        if (selectedUserIds == null) {
            selectedUserIds = new ArrayList<Guid>();
        }
        if (withoutUserIds == null) {
            withoutUserIds = new ArrayList<Guid>();
        }
        initActionBar(intent);
        initView();
        loadUsers();
    }

    private void initActionBar(Intent intent) {
        AbTitleBar titleBar = getTitleBar();
        String title = intent.getStringExtra("title");
        titleBar.setTitleText(TextUtils.isEmpty(title) ? getString(R.string.pick_friends_title) : title);
        titleBar.setLogo(intent.getIntExtra("AddLogo", R.drawable.btn_iface_selector));
        if (intent.hasExtra("IconRes")) {
            titleBar.setLogo2(intent.getIntExtra("IconRes", 0));
        }
        titleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(
                intent.getIntExtra("BackgroundRes", R.drawable.actionbar_iface_bg)));
        titleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.clearRightView();
        if (!isSingleSelected) {
            confirmTv = new TextView(this);
            confirmTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            confirmTv.setPadding(0, 0, DensityUtils.dp2px(18), 0);
            confirmTv.setTextColor(titleBar.getTitleTextButton().getTextColors());
            confirmTv.setText(R.string.dialog_confirm);
            confirmTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnSelectedUsers();
                }
            });
            titleBar.addRightView(confirmTv);
        }
    }

    private LayerDrawable createSelectedBackground() {
        int width = DensityUtils.dp2px(20);
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.setIntrinsicHeight(width);
        circle.setIntrinsicWidth(width);
        circle.setBounds(new Rect(0, 0, width, width));
        circle.getPaint().setColor(getResources().getColor(mainColorRes));
        return new LayerDrawable(new Drawable[]{circle});
    }

    private void initView() {
        LayerDrawable selectedBackground = createSelectedBackground();
        userList = (PinnedHeaderPullToRefreshListView) findViewById(R.id.pick_friends_list);
        userList.setMode(PullToRefreshBase.Mode.DISABLED);
        userAdapter = new SelectedIndexUserAdapter(this, new ArrayList<DirectoryUser>(), BOImageLoader.getInstance(),
                mainColorRes, selectedBackground);
        userAdapter.setMarkIsVisible(!isSingleSelected);
        userList.setAdapter(userAdapter);
        userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int flatPosition = position - ((ListView) parent).getHeaderViewsCount();
                SelectedUser selectedUser = userAdapter.getUserItem(flatPosition);
                if (selectedUser == null) {
                    return;
                }
                if (isSingleSelected) {
                    returnUser(selectedUser.user);
                } else if (selectedUser.enable) {
                    userAdapter.setItemSelected(flatPosition, true);
                    updateConfirm();
                }
            }
        });

        resultList = (ListView) findViewById(R.id.pick_friends_result_list);
        resultAdapter = new SelectedIndexUserResultAdapter(this, BOImageLoader.getInstance(), mainColorRes, selectedBackground);
        resultList.setAdapter(resultAdapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SelectedUser selectedUser = resultAdapter.getItem(position);
                if (isSingleSelected) {
                    returnUser(selectedUser.user);
                } else if (selectedUser.enable) {
                    resultAdapter.setOnSelected(position);
                    userAdapter.notifyDataSetChanged();
                    updateConfirm();
                }
            }
        });

        EditText searchEt = (EditText) findViewById(R.id.pick_friends_search);
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString().trim());
            }
        });

        BladeView bladeView = (BladeView) findViewById(R.id.pick_friends_index);
        bladeView.setOwnerActivity(this);
        bladeView.setColor(getResources().getColor(mainColorRes));
        bladeView.setOnItemClickListener(new BladeView.OnItemClickListener() {
            @Override
            public void onItemClick(String s) {
                int position = userAdapter.getIndexPosition(s);
                if (position >= 0) {
                    userList.getRefreshableView().setSelection(position);
                }
            }
        });
    }

    private void loadUsers() {
        HttpEngine engine = DirectoryApplication.getDirectoryEngineInstance();
        if (engine == null) {
            showToast(R.string.loadingdata_http_error);
            return;
        }
        engine.invokeAsync(new GetUsers(DirectoryConfiguration.getUserId(this), null), 4, true,
                new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                    @Override
                    public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                        LoadingView.dismiss();
                        ArrayList<DirectoryUser> loaded = ((GetUsers) item).getOutput();
                        if (loaded != null && userAdapter != null) {
                            showUsers(loaded);
                        }
                    }

                    @Override
                    public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                        if (!isCache) {
                            LoadingView.dismiss();
                        }
                    }
                });
    }

    /**
     * A reload keeps what was checked so far; the first load checks "selectedUsers".
     */
    private void showUsers(ArrayList<DirectoryUser> loaded) {
        ArrayList<Guid> checkedIds = new ArrayList<Guid>();
        if (users.isEmpty()) {
            checkedIds.addAll(selectedUserIds);
        } else {
            for (SelectedUser selectedUser : getCheckedUsers()) {
                checkedIds.add(selectedUser.userId);
            }
        }
        users = new ArrayList<DirectoryUser>();
        for (DirectoryUser user : loaded) {
            if (!withoutUserIds.contains(user.id)) {
                users.add(user);
            }
        }
        userAdapter.setData(users);
        for (Guid id : checkedIds) {
            int position = userAdapter.getUserPosition(id);
            if (position >= 0) {
                boolean enable = !(justAddEnable && selectedUserIds.contains(id));
                userAdapter.setItemSelected(position, enable);
            }
        }
        updateConfirm();
    }

    private ArrayList<SelectedUser> getCheckedUsers() {
        ArrayList<SelectedUser> checked = new ArrayList<SelectedUser>();
        for (DirectoryUser user : users) {
            SelectedUser selectedUser = userAdapter.getUserItem(userAdapter.getUserPosition(user.id));
            if (selectedUser != null && selectedUser.isSelected) {
                checked.add(selectedUser);
            }
        }
        return checked;
    }

    /**
     * Rows whose name, English name, title or mobile contain the text, over the same users the
     * list holds, so checking here checks there. Empty text shows the whole list again.
     */
    private void search(String keyWord) {
        if (TextUtils.isEmpty(keyWord)) {
            resultList.setVisibility(View.GONE);
            userList.setVisibility(View.VISIBLE);
            return;
        }
        String lowerKeyWord = keyWord.toLowerCase();
        ArrayList<SelectedUser> results = new ArrayList<SelectedUser>();
        for (DirectoryUser user : users) {
            if (contains(user.name, lowerKeyWord) || contains(user.englishName, lowerKeyWord)
                    || contains(user.title, lowerKeyWord) || contains(user.mobile, lowerKeyWord)) {
                results.add(userAdapter.getUserItem(userAdapter.getUserPosition(user.id)));
            }
        }
        resultAdapter.setData(results);
        userList.setVisibility(View.GONE);
        resultList.setVisibility(View.VISIBLE);
    }

    private static boolean contains(String value, String lowerKeyWord) {
        return value != null && value.toLowerCase().contains(lowerKeyWord);
    }

    private void updateConfirm() {
        if (confirmTv == null) {
            return;
        }
        int count = getCheckedUsers().size();
        confirmTv.setText(count == 0 ? getString(R.string.dialog_confirm)
                : getString(R.string.pick_friends_confirm_count, count));
    }

    private void returnSelectedUsers() {
        ArrayList<DirectoryUser> result = new ArrayList<DirectoryUser>();
        for (SelectedUser selectedUser : getCheckedUsers()) {
            if (merge || !selectedUserIds.contains(selectedUser.userId)) {
                result.add(selectedUser.user);
            }
        }
        if (result.isEmpty() && !merge) {
            Toast.makeText(this, R.string.list_is_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        data.putExtra("users", result);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void returnUser(DirectoryUser user) {
        Intent data = new Intent();
        data.putExtra("user", user);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        userAdapter = null;
        super.onDestroy();
    }
}
