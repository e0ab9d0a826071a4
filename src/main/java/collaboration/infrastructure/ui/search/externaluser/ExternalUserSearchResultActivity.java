package collaboration.infrastructure.ui.search.externaluser;

import android.common.Utils.NotificationCenter;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import collaboration.infrastructure.directory.ExternalUser.DirectoryExternalUser;
import collaboration.infrastructure.ui.adapter.ExternalUserSearchListAdapter;
import collaboration.infrastructure.ui.externaluser.ExternalUserDetailActivity;
import collaboration.infrastructure.ui.search.atSearch.AtBaseSearchResultActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * External users matching the key word: the directory answers the key word posted as 8239 with
 * its matches on 8240.
 */
public class ExternalUserSearchResultActivity extends AtBaseSearchResultActivity {

    private String keyWord;
    private ExternalUserSearchListAdapter adapter;

    private Observer observerSearchResult = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (data instanceof List) {
                List<DirectoryExternalUser> users = (List<DirectoryExternalUser>) data;
                setNoResultBackgroundVisible(users.isEmpty());
                adapter.setData(new ArrayList<DirectoryExternalUser>(users));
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
        adapter = new ExternalUserSearchListAdapter(this);
        setAdapter(adapter);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DirectoryExternalUser user = (DirectoryExternalUser) adapter.getItem(position);
                Intent intent = new Intent(ExternalUserSearchResultActivity.this, ExternalUserDetailActivity.class);
                intent.putExtra("UserId", user.id);
                startActivity(intent);
            }
        });
        NotificationCenter.getInstance().addObserver(8240, observerSearchResult);
        NotificationCenter.getInstance().postNotification(8239, TextUtils.isEmpty(keyWord) ? "" : keyWord);
    }

    @Override
    protected void onDestroy() {
        NotificationCenter.getInstance().removeObserver(8240, observerSearchResult);
        super.onDestroy();
    }
}
