package collaboration.infrastructure.ui.search.nativeuser;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.NativeUserDetailActivity;
import collaboration.infrastructure.ui.adapter.NativeUserSearchListAdapter;
import collaboration.infrastructure.ui.contacts.db.dao.ContactDao;
import collaboration.infrastructure.ui.contacts.db.dao.DaoMaster;
import collaboration.infrastructure.ui.contacts.db.model.Contact;
import collaboration.infrastructure.ui.search.atSearch.AtBaseSearchResultActivity;

import java.util.List;

/**
 * Phone contacts of the synced address book whose name, mobiles, phones or emails contain the key
 * word; a contact opens its detail, and can be invited from its row.
 */
public class NativeUserSearchResultActivity extends AtBaseSearchResultActivity {

    private String keyWord;
    private NativeUserSearchListAdapter adapter;
    private DaoMaster.DevOpenHelper helper;

    @Override
    protected void getData(Intent intent) {
        keyWord = intent.getStringExtra("KeyWord");
    }

    @Override
    protected void initView() {
        adapter = new NativeUserSearchListAdapter(this);
        setAdapter(adapter);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(NativeUserSearchResultActivity.this, NativeUserDetailActivity.class);
                intent.putExtra("Contact", (Contact) adapter.getItem(position));
                startActivity(intent);
            }
        });

        helper = new DaoMaster.DevOpenHelper(this, DirectoryApplication.getSyncedAddressBookDbName(), null);
        SQLiteDatabase db = helper.getReadableDatabase();
        ContactDao contactDao = new DaoMaster(db).newSession().getContactDao();
        String like = "%" + (TextUtils.isEmpty(keyWord) ? "" : keyWord) + "%";
        List<Contact> contacts = contactDao.queryBuilder()
                .whereOr(ContactDao.Properties.CName.like(like), ContactDao.Properties.Mobiles.like(like),
                        ContactDao.Properties.Phones.like(like), ContactDao.Properties.Emails.like(like))
                .list();
        adapter.setData(contacts);
        adapter.notifyDataSetChanged();
        setNoResultBackgroundVisible(contacts.isEmpty());
    }

    @Override
    protected void onDestroy() {
        if (helper != null) {
            helper.close();
        }
        super.onDestroy();
    }
}
