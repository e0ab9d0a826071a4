package collaboration.infrastructure.ui.search.directoryuser;

import android.common.Utils.NotificationCenter;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.adapter.UserSearchListAdapter;
import collaboration.infrastructure.ui.search.atSearch.AtBaseSearchResultActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Colleagues matching the key word: the directory, which holds the colleague list, answers the
 * key word posted as 8237 with its matches on 8238.
 */
public class DirectoryUserSearchResultActivity extends AtBaseSearchResultActivity {

    private String keyWord;
    private UserSearchListAdapter adapter;

    private Observer observerSearchResult = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (data instanceof List) {
                List<DirectoryUser> users = (List<DirectoryUser>) data;
                setNoResultBackgroundVisible(users.isEmpty());
                adapter.setData(new ArrayList<DirectoryUser>(users));
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void getData(Intent intent) {
        keyWord = intent.getStringExtra("KeyWord");
    }

    @Override
    protected void initView() {
        adapter = new UserSearchListAdapter(this);
        setAdapter(adapter);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DirectoryUser user = (DirectoryUser) adapter.getItem(position);
                startActivity(CollaborationIntentCenter.createUserDetailIntent(DirectoryUserSearchResultActivity.this, user.id));
            }
        });
        NotificationCenter.getInstance().addObserver(8238, observerSearchResult);
        NotificationCenter.getInstance().postNotification(8237, TextUtils.isEmpty(keyWord) ? "" : keyWord);
    }

    @Override
    protected void onDestroy() {
        NotificationCenter.getInstance().removeObserver(8238, observerSearchResult);
        super.onDestroy();
    }
}
