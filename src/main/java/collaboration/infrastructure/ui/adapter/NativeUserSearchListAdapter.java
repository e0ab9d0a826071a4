/*
 * Shows a list of address-book contacts, each row with an avatar, a name, one phone number or
 * email, and a relationship button. Contacts with no contact details, or with relationship -1,
 * first take fields from the stored greenDAO contact table. If they still have no details, one
 * phone or email is read from the device Contacts provider. The button depends on the relationship
 * code. Clicking it sends an invite or an external-user request through the directory engine, and
 * a success marks the stored contact row as invited.
 */
package collaboration.infrastructure.ui.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.common.Guid;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.common.log.Logger;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import collaboration.infrastructure.directory.models.DirectoryCorporation;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.ExternalUser.SendExternalUserRequestItem;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.contacts.db.dao.ContactDao;
import collaboration.infrastructure.ui.contacts.db.dao.DaoMaster;
import collaboration.infrastructure.ui.contacts.db.dao.DaoSession;
import collaboration.infrastructure.ui.contacts.db.model.Contact;
import collaboration.infrastructure.ui.contacts.invokeitems.Invite;
import collaboration.infrastructure.ui.explosionfield.ExplosionField;
import collaboration.infrastructure.ui.externaluser.ExternalUserAddExternalUserActivity;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.internal.Utils;

import de.greenrobot.dao.query.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The list it shows is its own list, filled by setData. Rows are bound in getView, and the helper
 * methods only change the views of the row they are given. This is why each rebind sets or clears
 * every view the helpers touch.
 */
public class NativeUserSearchListAdapter extends BaseAdapter {
    /**
     * Typed as Context, but the constructor only accepts an Activity, so the casts to Activity in
     * the click handlers hold.
     */
    private Context mActivity;
    /**
     * Held by the adapter and refilled by copying in setData. Later changes to the caller's list
     * do not reach this one.
     */
    private List<Contact> contacts = new ArrayList<>();
    private static final int CONTACT_ID_INDEX = 0;
    private static final int RAW_CONTACT_ID_INDEX = 1;
    private static final int DISPLAY_NAME_INDEX = 2;


    /**
     * The column order must match DATA1_INDEX and MIMETYPE_INDEX. Phone.NUMBER is the generic
     * data1 column, so email rows return their address in the same column.
     */
    private static final String[] PROJECTION = {

            ContactsContract.CommonDataKinds.Phone.NUMBER,

            ContactsContract.Contacts.Data.MIMETYPE,
    };
    /**
     * 获取库Phon表字段索引
     **/
    private static final int DATA1_INDEX = 0;

    private static final int MIMETYPE_INDEX = 1;
    /**
     * The two literals are the MIME types of phone rows and email rows. They are compared against
     * Phone.CONTENT_ITEM_TYPE and Email.CONTENT_ITEM_TYPE in getContactPhoneOrEmail.
     */
    private String select ="mimetype in ('vnd.android.cursor.item/phone_v2','vnd.android.cursor.item/email_v2')";
    /**
     * Sorting by MIME type descending puts 'vnd.android.cursor.item/phone_v2' before
     * 'vnd.android.cursor.item/email_v2', since 'p' sorts after 'e'. As a result, a contact's
     * phone numbers are read before its emails.
     */
    private String sort = "mimetype DESC";

    private DaoMaster.DevOpenHelper helper;
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private ContactDao contactDao;
    private SQLiteDatabase db;

    public NativeUserSearchListAdapter(Activity activity){
        this.mActivity = activity;
        // helper is an instance field and is always null at this point. Each adapter therefore
        // opens its own writable database, DAO session and ContactDao, which later queries and
        // writes from click callbacks reuse.
        if (helper == null) {
            helper = new DaoMaster.DevOpenHelper(mActivity, DirectoryApplication.getSyncedAddressBookDbName(), null);
            db = helper.getWritableDatabase();
            daoMaster = new DaoMaster(db);
            daoSession = daoMaster.newSession();
            contactDao = daoSession.getContactDao();
        }
    }

    /**
     * Replaces the rows by clearing and then copying. It does not call notifyDataSetChanged, so
     * the list view only redraws when that is called.
     */
    public void setData(List<Contact> contacts){
        this.contacts.clear();
        this.contacts.addAll(contacts);
    }

    private void inviteExternalUser(DirectoryUser user, DirectoryCorporation corporation) {
        Intent intent = new Intent(mActivity, ExternalUserAddExternalUserActivity.class);
        intent.putExtra("DirectoryUser", user);
        intent.putExtra("DirectoryCorporation", corporation);
        mActivity.startActivity(intent);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so it is not stable when setData reorders or replaces
        // the contacts.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled through the tag. A reused convertView still shows the previous contact
        // until every field below is set again.
        final ViewHolder viewHolder;
        if(convertView == null){
            viewHolder = new ViewHolder();
            convertView = View.inflate(mActivity, R.layout.directory_fragment_personal_users_list_item, null);
            viewHolder.avatar = (ImageView)convertView.findViewById(R.id.avatar);
            viewHolder.name = (TextView)convertView.findViewById(R.id.name);
            viewHolder.phone = (TextView)convertView.findViewById(R.id.phone);
            viewHolder.invite = (TextView) convertView.findViewById(R.id.tv_invite);

            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // The Contact is changed in place below, so merged database fields and the invited flag
        // persist in this adapter's list across rebinds.
        final Contact contact = contacts.get(position);

        // An empty avatar URI sets the default drawable explicitly, so a recycled row never keeps
        // the previous contact's picture.
        if (!TextUtils.isEmpty(contact.getAvatarUri())) {
            BOImageLoader.getInstance().DisplayImageCircle(contact.getAvatarUri(),
                    viewHolder.avatar,
                    R.drawable.default_avatar);
        }else{
            viewHolder.avatar.setImageResource(R.drawable.default_avatar);
        }

        viewHolder.name.setText(TextUtils.isEmpty(contact.getCName()) ? "" : contact.getCName());

        String mobiles = contact.getMobiles();
        String phones = contact.getPhones();
        String emails = contact.getEmails();

        // The refresh path is taken when all three detail strings are empty, or when the
        // relationship is -1. For example, a contact with mobiles "" and relationship -1 takes
        // this path. A contact with mobiles "13800000000" and relationship 0 goes straight to
        // showPhoneOrEmail.
        if((TextUtils.isEmpty(mobiles) && TextUtils.isEmpty(phones) && TextUtils.isEmpty(emails))
                || (contact.getRelationship() != null && contact.getRelationship() == -1)){

            // This query runs on every bind of such a row. The first stored row with a usable
            // relationship is copied into the contact.
            Query<Contact> query = contactDao.queryBuilder()
                    .where(ContactDao.Properties.ContactID.eq(contact.getContactID()))
                    .build();
            List<Contact> queryResultList = query.list();
            // Only the first match is used if several stored rows share the contact ID; with no
            // match, or one still null or -1 as before the directory answers, the contact keeps its
            // current fields: the status sync sets the directory's answer on this same contact
            // before storing it, so such a row may be older than the contact.
            if(queryResultList != null && queryResultList.size() > 0 && queryResultList.get(0).getRelationship() != null
                    && queryResultList.get(0).getRelationship() != -1){
                Contact queryResult = queryResultList.get(0);
                contact.setMobiles(queryResult.getMobiles());
                contact.setPhones(queryResult.getPhones());
                contact.setEmails(queryResult.getEmails());
                contact.setRelationship(queryResult.getRelationship());
                contact.setNewUserId(queryResult.getNewUserId());
                contact.setSameUserId(queryResult.getSameUserId());
                contact.setSameCorporationId(queryResult.getSameCorporationId());
                contact.setDifferentUserId(queryResult.getDifferentUserId());
                contact.setDifferentCorporationId(queryResult.getDifferentCorporationId());
                contact.setExternalUserId(queryResult.getExternalUserId());
                contact.setExternalCorporationId(queryResult.getExternalCorporationId());
            }

            // This reads the contact again after the possible merge, so merged details are shown
            // and missing ones fall back to the device contacts.
            responseToSetMobileOrPhoneOrEmail(contact, viewHolder);
        }else{
            showPhoneOrEmail(mobiles, phones, emails, viewHolder);
        }

        // This must come after the phone text is set, because it hides the button whenever the
        // phone view ends up empty.
        responseToSetRelationShip(contact, viewHolder);

        return convertView;
    }

    private void responseToSetMobileOrPhoneOrEmail(Contact contact, ViewHolder viewHolder){
        String mobiles = contact.getMobiles();
        String phones = contact.getPhones();
        String emails = contact.getEmails();
        // Only when the merge still left no details is the device Contacts provider queried. A
        // null or empty answer clears the text, so recycled rows do not show stale numbers.
        if(TextUtils.isEmpty(mobiles) && TextUtils.isEmpty(phones) && TextUtils.isEmpty(emails)){
            String phoneResult = getContactPhoneOrEmail(contact.getContactID());
            if(TextUtils.isEmpty(phoneResult)){
                viewHolder.phone.setText("");
            }else{
                viewHolder.phone.setText(phoneResult);
            }
        }else{
            showPhoneOrEmail(mobiles, phones, emails, viewHolder);
        }
    }

    private void showPhoneOrEmail(String mobiles, String phones, String emails, ViewHolder viewHolder){
        // Priority is mobiles, then phones, then emails, and only the first ';'-separated entry is
        // shown. For example, mobiles "111;222" shows "111", and phones are ignored.
        if(!TextUtils.isEmpty(mobiles)){
            String[] mobileArray = mobiles.split(";");
            if(mobileArray != null && mobileArray.length > 0){
                viewHolder.phone.setText(mobileArray[0]);
            }
        }else if(!TextUtils.isEmpty(phones)){
            String[] phoneArray = phones.split(";");
            if(phoneArray != null && phoneArray.length > 0){
                viewHolder.phone.setText(phoneArray[0]);
            }
        }else if(!TextUtils.isEmpty(emails)){
            String[] emailArray = emails.split(";");
            if(emailArray != null && emailArray.length > 0){
               viewHolder.phone.setText(emailArray[0]);
            }
        }else {
            viewHolder.phone.setText("");
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void responseToSetRelationShip(Contact contact, ViewHolder viewHolder){
        // Code 0 shows the invite button and code 32 shows the build-relationship button. Null and
        // every other code hide the button and clear its text, which also resets recycled rows.
        if(contact.getRelationship() != null) {
            if (contact.getRelationship() == 0) {
                //RelationShip没有
                responseToSetNoExistRelationShip(contact, viewHolder);
            } else if(contact.getRelationship() == 32){
                //不同公司
                responseToSetDifferentCorporationRelationShip(contact, viewHolder);
                //同组织或者同企业(或者不存在直接加好友)
            }else{
                viewHolder.invite.setVisibility(View.GONE);
                viewHolder.invite.setText("");
            }
        }else{
            viewHolder.invite.setVisibility(View.GONE);
            viewHolder.invite.setText("");
        }

        //手机号或邮箱为空时不能邀请
        if(TextUtils.isEmpty(viewHolder.phone.getText())){
            viewHolder.invite.setVisibility(View.GONE);
            viewHolder.invite.setText("");
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void responseToSetNoExistRelationShip(final Contact contact, final ViewHolder viewHolder){
        //RelationShip没有
        viewHolder.invite.setVisibility(View.VISIBLE);
        // Every style property is set in both branches because the TextView may be recycled from a
        // row in the other state.
        if (contact.getIsInvited()) {
            viewHolder.invite.setBackgroundResource(R.drawable.btn_relationship_empty_bg);
            viewHolder.invite.setText(R.string.directory_fragment_have_been_invited);
            viewHolder.invite.setTextColor(Color.parseColor("#999999"));
        }else{
            viewHolder.invite.setText(R.string.directory_fragment_invite);
            viewHolder.invite.setTextColor(Color.parseColor("#1197F6"));
            viewHolder.invite.setBackgroundResource(R.drawable.btn_relationship_bg);
        }

        // A new listener is installed on every bind, replacing the one from the row's previous
        // contact. The closure therefore always refers to the contact now shown.
        viewHolder.invite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Returns early on a rapid second tap, so one tap sends one request.
                if (Utils.isFastDoubleClick()) {
                    return;
                }

                // The in-memory flag is set before the request is sent, so the next bind shows the
                // invited state at once. handleFailure undoes nothing, so the flag stays true even
                // if the request fails.
                contact.setIsInvited(true);

                // The explosion effect plays on the button with the invited text and grey color,
                // matching what the next bind draws.
                ExplosionField mExplosionField = ExplosionField.attach2Window((Activity) mActivity);
                mExplosionField.explode(viewHolder.invite, R.string.directory_fragment_have_been_invited,
                        Color.parseColor("#999999"));

                // The invite goes from the signed-in user, read from DirectoryConfiguration, to
                // the contact's getNewUserId value.
                Invite invite = new Invite(DirectoryConfiguration.getUserId(mActivity),
                        Guid.parse(contact.getNewUserId()));
                DirectoryApplication.getDirectoryEngineInstance().invokeAsync(invite, 3, true, new HttpEngineCallback() {
                    @Override
                    public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                        Invite.Result result = ((Invite) item).getOutput();
                        // Only result code 0 writes to the database. The first stored row with
                        // this contact ID is marked invited and written back with insertOrReplace.
                        // If no row is stored, nothing is written.
                        if(result != null && result.code == 0){
                            Query<Contact> query = contactDao.queryBuilder()
                                    .where(ContactDao.Properties.ContactID.eq(contact.getContactID()))
                                    .build();
                            List<Contact> queryResultList = query.list();
                            if(queryResultList != null && queryResultList.size() > 0){
                                Contact dbContact = queryResultList.get(0);
                                dbContact.setIsInvited(true);
                                contactDao.insertOrReplace(dbContact);
                            }
                        }
                    }

                    @Override
                    public void handleFailure(HttpInvokeItem item, boolean isCache) {

                    }
                });


            }
        });

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void responseToSetDifferentCorporationRelationShip(final Contact contact, final ViewHolder viewHolder){
        //不同公司
        viewHolder.invite.setVisibility(View.VISIBLE);
        // This is the same layout pattern as the invite button, but with the relationship-built
        // and build-relationships strings.
        if (contact.getIsInvited()) {
            viewHolder.invite.setBackgroundResource(R.drawable.btn_relationship_empty_bg);
            viewHolder.invite.setText(R.string.directory_fragment_built_relationships);
            viewHolder.invite.setTextColor(Color.parseColor("#999999"));
        }else{
            viewHolder.invite.setText(R.string.directory_fragment_build_relationships);
            viewHolder.invite.setTextColor(Color.parseColor("#1197F6"));
            viewHolder.invite.setBackgroundResource(R.drawable.btn_relationship_bg);
        }

        viewHolder.invite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (Utils.isFastDoubleClick()) {
                    return;
                }

                contact.setIsInvited(true);

                ExplosionField mExplosionField = ExplosionField.attach2Window((Activity) mActivity);
                mExplosionField.explode(viewHolder.invite, R.string.directory_fragment_built_relationships,
                        Color.parseColor("#999999"));

                // The request is sent on behalf of the contact's different-corporation ID to its
                // different-user ID. The invited flag is already set in memory, as in the invite
                // handler.
                addExternalUser(Guid.parse(contact.getDifferentCorporationId()), Guid.parse(contact.getDifferentUserId()), contact);
            }
        });
    }

    private void addExternalUser(final Guid fromCorporationID, final Guid toUserID, final Contact contact){
        // The request's JSON body is an object with one empty Text field, that is {"Text":""}.
        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        jsonWriter.name("Text").value("");
        jsonWriter.endObject();

        final SendExternalUserRequestItem sendExternalUserRequestItem = new SendExternalUserRequestItem(DirectoryConfiguration.getUserId(mActivity),
                fromCorporationID,
                toUserID,
                1,
                jsonWriter.close());
        DirectoryApplication.getDirectoryEngineInstance()
                .invokeAsync(sendExternalUserRequestItem, 3, true, new HttpEngineCallback() {

                    @Override
                    public void handleSuccess(final HttpInvokeItem item, boolean isCache) {

                        SendExternalUserRequestItem.Result output = ((SendExternalUserRequestItem)item).getOutput();
                        if(output != null){
                            // Only code 0 is handled, and it marks the first stored row for this
                            // contact invited, as the invite handler does. Any other code leaves
                            // the database unchanged.
                            switch ((int)output.code){
                                case 0:
                                    Query<Contact> query = contactDao.queryBuilder()
                                            .where(ContactDao.Properties.ContactID.eq(contact.getContactID()))
                                            .build();
                                    List<Contact> queryResultList = query.list();
                                    if(queryResultList != null && queryResultList.size() > 0){
                                        Contact dbContact = queryResultList.get(0);
                                        dbContact.setIsInvited(true);
                                        contactDao.insertOrReplace(dbContact);
                                    }
                                    break;
                            }
                        }
                    }

                    @Override
                    public void handleFailure(HttpInvokeItem item, boolean isCache) {

                        item.getStatusCode();
                    }
                });
    }

    /**
     * 获取通讯录中联系人的电话或邮箱
     */
    private String getContactPhoneOrEmail(String mContactsNumberId) {
        // Returns null when nothing matches or when an exception is thrown before a value is
        // found. A null cursor from query also ends in the catch block.
        String result = null;
        try {
            ContentResolver contentResolver = mActivity.getContentResolver();
            // 查询此联系人特定数据类型(id,type)的联系信息
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                    mContactsNumberId + File.separator
                            + ContactsContract.Contacts.Entity.CONTENT_DIRECTORY);
            Cursor mPhoneCursor = contentResolver
                    .query(uri, PROJECTION, select, null, sort);
            // 遍历结果集
            if (mPhoneCursor.getCount() > 0) {
                while (mPhoneCursor.moveToNext()) {
                    String reData1 = mPhoneCursor.getString(DATA1_INDEX);
                    String reMimetype = mPhoneCursor.getString(MIMETYPE_INDEX);
                    if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(
                            reMimetype)) {
                        // The first non-empty phone or email is kept. A second match appends the
                        // have_more string and stops. For rows phone "111" and phone "222", the
                        // result is "111" followed by have_more. A leading row with an empty value
                        // is replaced by the next one.
                        if(TextUtils.isEmpty(result)){
                            result = reData1;
                        }else{
                            result = result + mActivity.getString(R.string.have_more);
                            break;
                        }
                    } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(
                            reMimetype)) {
                        if(TextUtils.isEmpty(result)){
                            result = reData1;
                        }else{
                            result = result + mActivity.getString(R.string.have_more);
                            break;
                        }
                    }
                }
            }
            //关闭游标
            mPhoneCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("","getContactPhoneOrEmail error");
        }
        return result;
    }

    /**
     * Cached child views of one row, stored as the row view's tag so recycled rows skip
     * findViewById.
     */
    private class ViewHolder{
        public ImageView avatar;
        public TextView name;
        public TextView phone;
        public TextView invite;
    }
}
