package collaboration.infrastructure.ui.contacts;

import android.common.FormatValidation;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.common.log.Logger;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.DirectoryFragment;
import collaboration.infrastructure.ui.contacts.db.dao.ContactDao;
import collaboration.infrastructure.ui.contacts.db.dao.DaoMaster;
import collaboration.infrastructure.ui.contacts.db.dao.DaoSession;
import collaboration.infrastructure.ui.contacts.db.model.Contact;
import collaboration.infrastructure.ui.contacts.entity.DirectoryContact;
import collaboration.infrastructure.ui.contacts.invokeitems.CheckContactStatus;
import collaboration.infrastructure.ui.util.LogWriteInDiscUtil;
import collaboration.infrastructure.ui.util.LogWriteInDiscUtil.LogType;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncContactsStatusManager {

	private Context mContext;

	// 当前分段序号,默认从第一段开始
	private int theNumberOf = 1;

	// 当每次栈中数据达到limit_count 时，就需要将数据上传到服务器进行处理
	private int limit_count = 50;

	// 每次提交到服务器的增量，逐次翻倍
	private int add_count = 50;

	// 增量的上限
	private static final int MAX_COUNT = 400;

	public static int alreadySyncStatusPercent = 0;

	private static SyncContactsStatusManager syncContactsStatusManager;

	private SQLiteDatabase db;

	private SyncStatusTask syncStatusTask;

	private SyncContactsStatusResultListener listener;

	private DaoMaster.DevOpenHelper helper;

	private DaoMaster daoMaster;

	private DaoSession daoSession;

	private ContactDao contactDao;

	private List<Contact> list;

	private boolean shouldRunning = false;

	private String select = "mimetype in ('" + Phone.CONTENT_ITEM_TYPE + "','"
			+ Email.CONTENT_ITEM_TYPE + "','"
			+ ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
			+ "')";

	private static final String[] PROJECTION = new String[] {
		Phone.NUMBER,
		ContactsContract.Data.MIMETYPE
	};

	private static final int DATA1_INDEX = 0;

	private static final int MIMETYPE_INDEX = 1;

	private String sort = "mimetype DESC";

	private int failedTimes;

	private int successTimes;

	private SyncContactsStatusManager(Context context, List<Contact> list) {
		this.mContext = context;
		this.list = list;
	}

	public static SyncContactsStatusManager getInstance(Context context,
			List<Contact> list) {
		if (syncContactsStatusManager == null) {
			if (list != null) {
				syncContactsStatusManager = new SyncContactsStatusManager(
						context, list);
			}
		}
		return syncContactsStatusManager;
	}

	public List<Contact> getList() {
		return list;
	}

	public void start() {
		shouldRunning = true;
		syncStatusTask = new SyncStatusTask();
		syncStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}

	public void stop() {
		shouldRunning = false;
		if (syncStatusTask != null) {
			syncStatusTask.cancel(true);
		}
		syncContactsStatusManager = null;
		alreadySyncStatusPercent = 0;
	}

	public boolean isShouldRunning() {
		return shouldRunning;
	}

	class SyncStatusTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground(Object... params) {

			if (!isCancelled() && shouldRunning) {
				if (list != null && list.size() != 0) {
					LogWriteInDiscUtil.e(LogType.LogCatAndDisc, "开始同步阶段循环", DirectoryFragment.LogFileName);
					List<Contact> alreadySyncList = new ArrayList<Contact>();
					Contact alreadyContact = null;
					for (int i = 0; i < list.size(); i++) {
						// Batch boundary: when i reaches limit_count, the contact at i is not yet
						// read. i is stepped back so the loop's i++ lands on the same index again,
						// and the next batch starts with that contact. The first batch is indices
						// 0..49.
						if (i == limit_count) {
							// 回退一位，使当前位置的联系人在下次循环中被处理
							i = i - 1;
							// 给出已同步比例
							alreadySyncStatusPercent = (i) * 100
									/ list.size();
							Logger.error(
									"SyncStatusTask",
									"doInBackground:" + "alreadySyncStatusPercent:"
											+ alreadySyncStatusPercent);
							// 判断是否大于100，若大于100，置为100
							if (alreadySyncStatusPercent > 100) {
								alreadySyncStatusPercent = 100;
							}
							// Batch sizes grow 50, 100, 200, 400, 400, and so on. They are capped
							// at MAX_COUNT, so the boundaries fall at 50, 150, 350, 750, 1150 and
							// onward.
							add_count = 2 * add_count;
							if (add_count >= MAX_COUNT) {
								add_count = MAX_COUNT;
							}
							limit_count = limit_count + add_count;
							theNumberOf++;
							// 将数据保存到本地
							syncDataToDb(alreadySyncList);
							// 将数据整理为json格式
							JsonWriter jsonWriter = serializableContact(alreadySyncList);
							if (jsonWriter != null) {
								// 上传给服务器 将同步状态返回
								HttpInvokeItem responseItem = uploadContacts(jsonWriter
										.close());
								if (responseItem != null) {
									List<DirectoryContact> responseList = analysisResponse(responseItem);
									if (responseList != null
											&& responseList.size() > 0) {
										List<Contact> syncStatus = syncStatusFromResponse(
												responseList, alreadySyncList);
										if (syncStatus.size() > 0) {
											// Only runs while in doInBackground. onProgressUpdate
											// then hands the list to the listener on the UI
											// thread, and only if shouldRunning is still true.
											publishProgress(syncStatus);
											LogWriteInDiscUtil.e(LogType.LogCatAndDisc,
													"结束分段同步第" + (theNumberOf - 1) + "阶段", DirectoryFragment.LogFileName);
										}
									}
								}
							} else {
								failedTimes++;
							}
							// 清空原来集合
							alreadySyncList.clear();
							// 判断状态时候应该停止
							if (!shouldRunning) {
								break;
							}
						} else {
							// 读取联系人的电话和邮箱
							alreadyContact = getContactPhoneOrEmail(list.get(i));
							alreadySyncList.add(alreadyContact);
						}

					}
					// 处理最后不足一段的数据
					if (alreadySyncList.size() > 0) {
						// 将数据保存到本地
						syncDataToDb(alreadySyncList);
						// 将数据整理为json格式
						JsonWriter jsonWriter = serializableContact(alreadySyncList);
						if (jsonWriter != null) {
							// 上传给服务器 将同步状态返回
							HttpInvokeItem responseItem = uploadContacts(jsonWriter
									.close());
							if (responseItem != null) {
								List<DirectoryContact> responseList = analysisResponse(responseItem);
								if (responseList != null
										&& responseList.size() > 0) {
									List<Contact> syncStatus = syncStatusFromResponse(
											responseList, alreadySyncList);
									if (syncStatus.size() > 0) {
										publishProgress(syncStatus);
									}
								}
							}
						} else {
							failedTimes++;
						}
						// 将同步百分比置为100
						alreadySyncStatusPercent = 100;
					}
					LogWriteInDiscUtil.e(LogType.LogCatAndDisc,
							"结束分段同步完成", DirectoryFragment.LogFileName);
				} else {
					// An empty list is reported to the listener with a null list and size 0.
					// Listeners must accept null.
					if (listener != null) {
						listener.syncStatusStage(null, 0);
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			List<Contact> syncStatus = (List<Contact>) values[0];
			if (listener != null && shouldRunning) {
				listener.syncStatusStage(syncStatus, syncStatus.size());
			}
		}

		@Override
		protected void onPostExecute(Object o) {
			// Runs on the UI thread after the background work. It releases the db opened lazily by
			// syncDataToDb. stop() then clears the singleton, so the next getInstance builds a
			// fresh manager with a fresh list.
			if (helper != null) {
				helper.close();
			}
			if (db != null) {
				db.close();
			}
			if (daoSession != null) {
				daoSession.clear();
			}
			stop();

			helper = null;
			db = null;
			daoMaster = null;
			daoSession = null;
			contactDao = null;
		}
	}

	/**
	 * json序列化
	 * 每个联系人包含以下字段：
	 * 1. Source
	 * 2. Name
	 * 3. MobileList
	 * 4. EmailList
	 * 5. ExtraFieldsJson -- 包含头像、该联系人的所有电话号码和联系人ID
	 *
	 * @param alreadySyncList 待上传的联系人
	 * @return 列表为空时返回null
	 */
	private JsonWriter serializableContact(List<Contact> alreadySyncList) {
		JsonWriter jsonWriter = null;
		if (alreadySyncList.size() > 0) {
			jsonWriter = new JsonWriter();
			jsonWriter.beginObject();
			jsonWriter.name("Contacts"); // array
			jsonWriter.beginArray();
			for (Contact contact : alreadySyncList) {
				jsonWriter.beginObject();
				//1. 向服务器发送同步字段Source，固定为16
				jsonWriter.name("Source").value(16L);
				//2. 向服务器发送联系人名字
				jsonWriter.name("Name").value(contact.getCName());
				//3. 向服务器发送手机号码
				jsonWriter.name("MobileList")
						.value(contact.getMobiles());
				// 向服务器发送邮箱地址
				jsonWriter.name("EmailList")
						.value(contact.getEmails());
				// 附加字段：头像、电话、联系人ID
				JsonWriter jsonWriterExtra = new JsonWriter();
				jsonWriterExtra.beginObject();
				// 头像为空时传空串
				String avatarUri = contact.getAvatarUri();
				if (TextUtils.isEmpty(avatarUri)) {
					jsonWriterExtra.name("ContactAvator").value("");
				} else {
					jsonWriterExtra.name("ContactAvator").value(avatarUri);
				}
				jsonWriterExtra.name("ContactPhones").value(contact.getPhones());
				jsonWriterExtra.name("ContactId").value(contact.getContactID());
				jsonWriterExtra.endObject();
				// ExtraFieldsJson is sent as a JSON string nested inside the outer object, not as
				// a nested object. The old-style reply matching parses it again with JSONObject.
				jsonWriter.name("ExtraFieldsJson").value(jsonWriterExtra.close());
				jsonWriter.endObject();
			}
			jsonWriter.endArray();
			/* 结束整个json对象 */
			jsonWriter.endObject();
		}
		return jsonWriter;
	}

	private HttpInvokeItem uploadContacts(String directoryContactsJsonStr) {
		CheckContactStatus checkContactStatus = new CheckContactStatus(DirectoryConfiguration.getUserId(mContext), directoryContactsJsonStr);
		// The second argument to invoke is passed as 3.
		return DirectoryApplication.getDirectoryEngineInstance().invoke(checkContactStatus, 3);
	}

	/**
	 * 解析服务器返回的数据
	 *
	 * @param responseItem
	 * @return 成功时返回联系人状态列表，否则返回null
	 */
	private List<DirectoryContact> analysisResponse(HttpInvokeItem responseItem) {
		List<DirectoryContact> directoryContacts = null;
		// Only a 200 status with result code 0 counts as success. A non-200 status returns null
		// without touching either counter, while a non-zero code counts as a failure.
		if (responseItem.getStatusCode() == 200) {
			CheckContactStatus.Result result = ((CheckContactStatus) responseItem)
					.getOutput();
			if (result.code == 0) {
				successTimes++;
				directoryContacts = result.directoryContacts;
			} else {
				failedTimes++;
			}

		}

		return directoryContacts;
	}

	/**
	 * 更新通讯录的同步状态
	 *
	 * @param directoryContacts
	 * @param alreadySyncList
	 */
	private List<Contact> syncStatusFromResponse(
			List<DirectoryContact> directoryContacts,
			List<Contact> alreadySyncList) {
		List<Contact> alreadySyncStatus = new ArrayList<Contact>();
		// 数量一致时按位置一一对应
		Contact contact = null;
		DirectoryContact directoryContact = null;
		// When the reply has exactly one entry per sent contact, entries are matched by position.
		// This assumes the server keeps the request order. Any count mismatch falls back to
		// matching by ContactId.
		if (directoryContacts.size() == alreadySyncList.size()) {
			for (int i = 0; i < directoryContacts.size(); i++) {
				directoryContact = directoryContacts.get(i);
				contact = alreadySyncList.get(i);

				contact.setRelationship(directoryContact.relationship);
				// Relationship values decide which id fields are filled: -1 and 0 set the new user
				// id, 16 sets the same user and corporation ids, 32 sets the different ones, and
				// 48 sets the external ones. Other values store only the relationship. Every id is
				// null-checked before toString.
				switch (directoryContact.relationship) {
				case -1:
				case 0:
                    if(directoryContact.id != null){
                        contact.setNewUserId(directoryContact.id.toString());
                    }
					break;
				case 16:
                    if(directoryContact.directoryUser != null && directoryContact.directoryUser.id != null){
                        contact.setSameUserId(directoryContact.directoryUser.id.toString());
                    }
                    if(directoryContact.directoryCorporation != null && directoryContact.directoryCorporation.id != null){
                        contact.setSameCorporationId(directoryContact.directoryCorporation.id.toString());
                    }
					break;
				case 32:
                    if(directoryContact.directoryUser != null && directoryContact.directoryUser.id != null){
                        contact.setDifferentUserId(directoryContact.directoryUser.id.toString());
                    }
                    if(directoryContact.directoryCorporation != null && directoryContact.directoryCorporation.id != null){
                        contact.setDifferentCorporationId(directoryContact.directoryCorporation.id.toString());
                    }
					break;
				case 48:
                    if(directoryContact.directoryExternalUser != null && directoryContact.directoryExternalUser.id != null){
                        contact.setExternalUserId(directoryContact.directoryExternalUser.id.toString());
                    }
                    if(directoryContact.directoryExternalCorporation != null && directoryContact.directoryExternalCorporation.corporationId != null){
                        contact.setExternalCorporationId(directoryContact.directoryExternalCorporation.corporationId.toString());
                    }
					break;
				default:
					break;
				}
				alreadySyncStatus.add(contact);
			}
			// 将已经同步状态的数据保存到数据库
			syncDataToDb(alreadySyncStatus);
		}else{
			alreadySyncStatus = syncStatusFromResponseOld(directoryContacts, alreadySyncList);
		}

		return alreadySyncStatus;
	}

	private List<Contact> syncStatusFromResponseOld(List<DirectoryContact> directoryContacts,
										  List<Contact> alreadySyncList) {
		List<Contact> alreadySyncStatus = new ArrayList<Contact>();
		// Reply entries with no ContactId in extraFieldsJson, or with unparsable JSON, are
		// skipped. Only the first contact whose id matches is updated.
		for (DirectoryContact directoryContact : directoryContacts) {
			// ExtraFieldsJson里面包含ContactId这个字段，用来标示该成员在同步通讯录里同步状态的联系人
			String extra_fields_json = directoryContact.extraFieldsJson;
			String contactId = "";
			if (!TextUtils.isEmpty(extra_fields_json)) {
				try {
					JSONObject extrafields_json = new JSONObject(extra_fields_json);
					if (extrafields_json.has("ContactId")) {
						contactId = extrafields_json.getString("ContactId");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (!TextUtils.isEmpty(contactId)) {
				for (Contact contact : alreadySyncList) {
					// 通过ContactId做bind找出同步状态需要返回的通讯录
					if (contact.getContactID().equals(contactId)) {
						// 将同步状态保存到数据库中去
						contact.setRelationship(directoryContact.relationship);
						switch (directoryContact.relationship) {
						case -1:
						case 0:
                            if(directoryContact.id != null){
                                contact.setNewUserId(directoryContact.id.toString());
                            }
							break;
						case 16:
                            if(directoryContact.directoryUser != null && directoryContact.directoryUser.id != null){
                                contact.setSameUserId(directoryContact.directoryUser.id.toString());
                            }
                            if(directoryContact.directoryCorporation != null && directoryContact.directoryCorporation.id != null){
                                contact.setSameCorporationId(directoryContact.directoryCorporation.id.toString());
                            }
							break;
						case 32:
                            if(directoryContact.directoryUser != null && directoryContact.directoryUser.id != null){
                                contact.setDifferentUserId(directoryContact.directoryUser.id.toString());
                            }
                            if(directoryContact.directoryCorporation != null && directoryContact.directoryCorporation.id != null){
                                contact.setDifferentCorporationId(directoryContact.directoryCorporation.id.toString());
                            }
							break;
						case 48:
                            if(directoryContact.directoryExternalUser != null && directoryContact.directoryExternalUser.id != null){
                                contact.setExternalUserId(directoryContact.directoryExternalUser.id.toString());
                            }
                            if(directoryContact.directoryExternalCorporation != null && directoryContact.directoryExternalCorporation.corporationId != null){
                                contact.setExternalCorporationId(directoryContact.directoryExternalCorporation.corporationId.toString());
                            }
							break;
						default:
							break;
						}
						alreadySyncStatus.add(contact);
						break;
					}
				}
				// 将已经同步状态的数据保存到数据库
				syncDataToDb(alreadySyncStatus);
			}
		}

		return alreadySyncStatus;
	}

	private void syncDataToDb(List<Contact> alreadySyncStatus) {
		// The database is opened lazily on first use and stays open for the whole task.
		// onPostExecute closes it and clears the references.
		if (helper == null) {
			helper = new DaoMaster.DevOpenHelper(mContext,
					DirectoryApplication.getSyncedAddressBookDbName(), null);
			// 获取db对象
			db = helper.getWritableDatabase();
			// 获取数据库对象
			daoMaster = new DaoMaster(db);
			daoSession = daoMaster.newSession();
			// 通过session对象得到操作表的dao
			contactDao = daoSession.getContactDao();
		}
		// Once stopped, nothing more is written, even though contacts were already read or updated
		// in memory.
		if (shouldRunning) {
			// 建表,判断是否存在已经建立的该表名的表
			ContactDao.createTable(db, true);
			// 保存到db
			contactDao.insertOrReplaceInTx(alreadySyncStatus);
		}
	}

	private Contact getContactPhoneOrEmail(Contact contact) {
		try {
			ContentResolver contentResolver = mContext.getContentResolver();
			// Reads the contact's entities rows, which include all its data rows. The select keeps
			// only phone, email and organization rows.
			Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                    contact.getContactID() + File.separator + "entities");
			Cursor cursor = contentResolver.query(uri, PROJECTION,
                    select, null, null);
			// A null cursor throws here and is swallowed by the catch. The contact is then
			// returned with its mobile, phone and email fields unchanged.
			if (cursor.getCount() > 0) {
				StringBuffer mobileString = new StringBuffer();
				StringBuffer phoneString = new StringBuffer();
				StringBuffer emailString = new StringBuffer();

				while (cursor.moveToNext()) {
					String data1 = cursor.getString(DATA1_INDEX);
					String mimeType = cursor.getString(MIMETYPE_INDEX);
					if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
						// A number the matcher accepts goes to the mobile list. Anything else is
						// kept raw in the phone list.
						String mobile = FormatValidation
								.getPhoneNumberLowMatchingDegree(data1);
						if (!TextUtils.isEmpty(mobile)) {
							if (TextUtils.isEmpty(mobileString.toString())) {
								mobileString.append(mobile);
							} else {
								// Duplicates are dropped with a substring check on the ';'-joined
								// string. A number contained in one already added is also dropped.
								if (!mobileString.toString().contains(mobile)) {
									mobileString.append(";").append(mobile);
								}
							}
						} else {
							if (TextUtils.isEmpty(phoneString.toString())) {
								phoneString.append(data1);
							} else {
								if (!phoneString.toString().contains(data1)) {
									phoneString.append(";").append(data1);
								}
							}
						}
					} else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
						if (TextUtils.isEmpty(emailString.toString())) {
							emailString.append(data1);
						} else {
							if (!emailString.toString().contains(data1)) {
								emailString.append(";").append(data1);
							}
						}
					} else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
							.equals(mimeType)) {
						// When a contact has several organization rows, the last one read wins.
						contact.setPosition(data1);
					}
                }
				String finalMobileStr = "";
				if (mobileString.length() > 0) {
					finalMobileStr = mobileString.toString();
				}
				String finalPhoneStr = "";
				if (phoneString.length() > 0) {
					finalPhoneStr = phoneString.toString();
				}
				String finalEmailStr = "";
				if (emailString.length() > 0) {
					finalEmailStr = emailString.toString();
				}

				contact.setMobiles(finalMobileStr);
				contact.setPhones(finalPhoneStr);
				contact.setEmails(finalEmailStr);
			} else {
				// Empty strings rather than null are stored when the contact has no matching rows.
				// Serialization and the db then always see a value.
				contact.setMobiles("");
				contact.setPhones("");
				contact.setEmails("");
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("", "getContactPhoneOrEmail error");
		}
		return contact;
	}

	public SyncContactsStatusResultListener getListener() {
		return listener;
	}

	public void setListener(SyncContactsStatusResultListener listener) {
		this.listener = listener;
	}

	public interface SyncContactsStatusResultListener {
		void syncStatusStage(List<Contact> alreadyContact, int size);
	}
}
