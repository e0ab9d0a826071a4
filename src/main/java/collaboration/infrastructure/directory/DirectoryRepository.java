/*
 * Resolves directory users, organizations and external users through three tiers: an in-memory
 * table, the on-disk DirectoryDB, and an asynchronous HTTP request whose result is written back to
 * both. A memory hit answers at once. A database row also answers at once, and if it is older than
 * thirty minutes a network refresh follows, so a caller can hear twice. Concurrent lookups for the
 * same id share one request: their callbacks queue in a per-id list guarded by _sync, and the HTTP
 * result drains that list. Frequent-contact counts and deletes go straight to the database.
 */
package collaboration.infrastructure.directory;

import android.common.Guid;
import android.common.Storage;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Context;

import collaboration.infrastructure.directory.ExternalUser.DirectoryExternalUser;
import collaboration.infrastructure.directory.models.DirectoryGroup;
import collaboration.infrastructure.directory.models.DirectoryOrganization;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.directory.models.FrequentUser;
import collaboration.infrastructure.invokeitems.ExternalUser.GetExternalUserDetailItem;
import collaboration.infrastructure.invokeitems.GetOrganization;
import collaboration.infrastructure.invokeitems.GetUserDetail;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class DirectoryRepository {

	private Context          mContext;
	private DirectoryDB      _directoryDB;
	private HttpEngine       _http;

	/* 缓存时间为半小时 */
	private static final long  expiredInMilliseconds = 1000 * 60 * 30;

	//주섬길인 정보들을 가지고있는 인터페이스
	public interface OnUserData {
		void onSuccess(DirectoryUser user, boolean fromNetwork);
		void onFailure();
	}

	//기구 정보들을 가지고있는 인터페이스
	public interface OnOrganizationData {
		void onSuccess(DirectoryOrganization organization, boolean fromNetwork);
		void onFailure();
	}

	//그루빠 정보들을 가지고있는 인터페이스
	public interface OnGroupData {
		void onSuccess(DirectoryGroup group, boolean fromNetwork);
		void onFailure();
	}

	//외부사용자 정보들을 가지고있는 인터페이스
	public interface OnExternalUserData {
		void onSuccess(DirectoryExternalUser user, boolean fromNetwork);
		void onFailure();
	}

	/**
	 * The HTTP engine may be null, in which case every lookup that misses the fresh caches reports
	 * onFailure synchronously.
	 */
	public DirectoryRepository(Context context, Storage storage, HttpEngine http) {
		mContext = context;
		_directoryDB = new DirectoryDB(context, storage);
		_http = http;
	}

	public long getCacheSize() {
		return _directoryDB.getCacheSize();
	}

	public File getCacheFile() {
		return _directoryDB.getCacheFile();
	}

	public void clearCacheDb() {
		_directoryDB.clearCacheDb();
	}

	public List<DirectoryUser> getUser() {
		return _directoryDB.getUser();
	}

	/**
	 * Guards only the _loading* maps; the result tables are Hashtables and synchronize each call
	 * on their own.
	 */
	private Object _sync = new Object();

	/**
	 * Entries here never expire and are never removed by this class, so a memory hit is returned
	 * without any age check.
	 */
	private Hashtable<Guid, DirectoryUser> _users = new Hashtable<Guid, DirectoryUser>();
	/**
	 * A key is present exactly while a request for that id is in flight, and its list holds every
	 * callback waiting on that request.
	 */
	private HashMap<Guid, ArrayList<OnUserData>> _loadingUsers = new HashMap<Guid, ArrayList<OnUserData>>();
	private Hashtable<Guid, DirectoryOrganization> _organizations = new Hashtable<Guid, DirectoryOrganization>();
	private HashMap<Guid, ArrayList<OnOrganizationData>> _loadingOrganizations = new HashMap<Guid, ArrayList<OnOrganizationData>>();
	private Hashtable<Guid, DirectoryGroup> _groups = new Hashtable<Guid, DirectoryGroup>();
	private HashMap<Guid, ArrayList<OnGroupData>> _loadingGroups = new HashMap<Guid, ArrayList<OnGroupData>>();
	private Hashtable<Guid, DirectoryExternalUser> _externalUsers = new Hashtable<Guid, DirectoryExternalUser>();
	private HashMap<Guid, ArrayList<OnExternalUserData>> _loadingExternalUsers = new HashMap<Guid, ArrayList<OnExternalUserData>>();

	/**
	 * Callbacks may run on the calling thread for cache hits or later from the HTTP callback, and
	 * a stale database row gives onSuccess(user, false) followed by a second onSuccess(user, true)
	 * or onFailure().
	 */
	public void getUser(final Guid userId, final OnUserData onUserData) {
		DirectoryUser user = _users.get(userId);
		if (user != null) {
			onUserData.onSuccess(user, false);
		} else {
			final DirectoryDB.UserRow userRow = _directoryDB.getUser(userId);
			if (userRow != null) {
				user = userRow.user;
				_users.put(userId, user);
				onUserData.onSuccess(user, false);
				// Example: a row written 40 minutes ago is 2,400,000 ms old, older than now minus
				// 1,800,000 ms, so the refresh proceeds; a 10-minute-old row returns here.
				long freshSince= new Date().getTime() - expiredInMilliseconds;
				if (userRow.updatedTime.getTime() > freshSince)
					return;
			}

			ArrayList<OnUserData> callbacks;
			// Check-and-insert must happen under one lock, otherwise two callers could both see no
			// pending list and start duplicate requests.
			synchronized(_sync){
				callbacks = _loadingUsers.get(userId);
				if(callbacks!=null){
					callbacks.add(onUserData);
					return;
				}
				callbacks = new ArrayList<OnUserData>();
				callbacks.add(onUserData);
				_loadingUsers.put(userId, callbacks);
			}

			final GetUserDetail invokeItem = new GetUserDetail(userId);
			if (_http != null) {
				_http.invokeAsync(invokeItem, 3, true, new HttpEngineCallback() {
					public void handleSuccess(HttpInvokeItem sender, boolean isCache) {
						DirectoryUser user = invokeItem.getOutput();
						_directoryDB.setUser(user);
						_users.put(userId, user);
						ArrayList<OnUserData> callbacks;
						synchronized (_sync) {
							// The list is removed under the lock and iterated outside it, so
							// callbacks that arrive after removal start a fresh request instead of
							// joining a finished one.
							callbacks = _loadingUsers.remove(userId);
						}
						for (OnUserData callback : callbacks) {
							callback.onSuccess(user, true);
						}
					}
	
					public void handleFailure(HttpInvokeItem sender, boolean isCache) {
						ArrayList<OnUserData> callbacks;
						synchronized (_sync) {
							callbacks = _loadingUsers.remove(userId);
						}
						for (OnUserData callback : callbacks) {
							callback.onFailure();
						}
					}
				});
			} else {
				// Drains the list just registered, including any callbacks that joined it in the
				// meantime, so no waiter is left pending.
				synchronized (_sync) {
					callbacks = _loadingUsers.remove(userId);
				}
				for (OnUserData callback : callbacks) {
					callback.onFailure();
				}
			}
		}
	}

	/**
	 * 사용자 정보를 삭제한다.
	 */
	public boolean deleteUser(Guid userId) {

		// Removes only the database row; a copy already in _users is still returned by
		// getUser(Guid, OnUserData).
		int ret = _directoryDB.deleteUser(userId);

		if (ret > 0)
			return true;
		else
			return false;
	}

	/**
	 * Same three-tier flow as getUser, with its own cache table and pending map but the shared
	 * _sync lock.
	 */
	public void getOrganization(final Guid organizationId,  final OnOrganizationData onOrganizationData) {
		DirectoryOrganization organization = _organizations.get(organizationId);
		if (organization != null) {
			onOrganizationData.onSuccess(organization, false);
		} else {
			final DirectoryDB.OrganizationRow organizationRow = _directoryDB.getOrganization(organizationId);
			if (organizationRow != null) {
				organization = organizationRow.organization;
				_organizations.put(organizationId, organization);
				onOrganizationData.onSuccess(organization, false);
				long freshSince= new Date().getTime() - expiredInMilliseconds;
				if (organizationRow.updatedTime.getTime() > freshSince)
					return;
			}

			ArrayList<OnOrganizationData> callbacks;
			synchronized(_sync) {
				callbacks = _loadingOrganizations.get(organizationId);
				if(callbacks!=null){
					callbacks.add(onOrganizationData);
					return;
				}
				callbacks = new ArrayList<OnOrganizationData>();
				callbacks.add(onOrganizationData);
				_loadingOrganizations.put(organizationId, callbacks);
			}

			final GetOrganization invokeItem = new GetOrganization(organizationId);
			if (_http != null) {
				_http.invokeAsync(invokeItem, 3, true, new HttpEngineCallback() {
					public void handleSuccess(HttpInvokeItem sender, boolean isCache) {
						DirectoryOrganization organization = invokeItem.getOutput();
						_directoryDB.setOrganization(organization);
						_organizations.put(organizationId, organization);
						ArrayList<OnOrganizationData> callbacks;
						synchronized (_sync) {
							callbacks = _loadingOrganizations.remove(organizationId);
						}
						for (OnOrganizationData callback : callbacks) {
							callback.onSuccess(organization, true);
						}
					}
					public void handleFailure(HttpInvokeItem sender, boolean isCache) {
						ArrayList<OnOrganizationData> callbacks;
						synchronized (_sync) {
							callbacks = _loadingOrganizations.remove(organizationId);
						}
						for (OnOrganizationData callback : callbacks) {
							callback.onFailure();
						}
					}
				});
			} else {
				synchronized (_sync) {
					callbacks = _loadingOrganizations.remove(organizationId);
				}
				for (OnOrganizationData callback : callbacks) {
					callback.onFailure();
				}
			}
		}
	}
	
	/**
	 * 자주 련락하는 사용자를 갱신한다.
	 */
	public void updateFrequentUsers(DirectoryUser _user) {
		// Only a user whose id matches, by equalsBy8, the configured current user id is stored;
		// null users, empty ids or no configured id are ignored.
		if (_user == null || Guid.isNullOrEmpty(_user.id)
				|| Guid.isNullOrEmpty(DirectoryConfiguration.getUserId(mContext))
				|| !_user.id.equalsBy8(DirectoryConfiguration.getUserId(mContext)))
			return;
		// Writes to both tiers so later lookups hit memory immediately and survive restarts via
		// the database.
		_users.put(_user.id, _user);
		_directoryDB.setUser(_user);
	}
	
	/**
	 * 자주 련락하는 사용자를 얻는다.
	 */
	public ArrayList<FrequentUser> getFrequentUser() {
		ArrayList<FrequentUser> contacts = new ArrayList<FrequentUser>();
		ArrayList<FrequentUser> friendlist = new ArrayList<FrequentUser>();
		// Replaces the empty list created above; a null result leaves friendlist empty.
		contacts = _directoryDB.getFrequentContacts();
		if (contacts != null) {
			for( int i = 0 ; i < contacts.size() ; i++){
				FrequentUser contact = contacts.get(i);
				// Keeps only contacts whose id matches the configured user id by equalsBy8.
				if(DirectoryConfiguration.getUserId(mContext).equalsBy8(contact.id))
					friendlist.add(contact);
			}
		}
		return friendlist;
	}
	
	/**
	 * 자주 련락하는 사용자 count를 추가한다.
	 */	
	public void addFrequentUserCount(ArrayList<Guid> listId){
		// A null or empty list changes nothing, not even the database-wide updateFrequentContacts
		// step.
		if (listId != null && listId.size() > 0) {
			// Runs once before the loop, not per id.
			_directoryDB.updateFrequentContacts();
			for(Guid rcvId : listId ) {
				FrequentUser usr = _directoryDB.getFrequentContacts(rcvId);
				if (usr == null) {
					usr = new FrequentUser();
					usr.id = rcvId;
					// A first selection starts at 100; each further selection adds 100, so three
					// selections give 300.
					usr.count = 100;
				} else {
					usr.count += 100;
				}
				// Stored in seconds, not milliseconds.
				usr.updatedTime = System.currentTimeMillis() / 1000;
				_directoryDB.setFrequentContacts(usr);
			}
		}
	}
	
	public void addFrequentUserCount(Guid userId) {
		FrequentUser usr;
		
		// Single-id form of addFrequentUserCount with the same +100 rule; unlike the list form, it
		// runs the database update on every call.
		_directoryDB.updateFrequentContacts();
		usr = _directoryDB.getFrequentContacts(userId);
		if (usr == null) {

			usr = new FrequentUser();
			usr.id = userId;
			usr.count = 100;
			
		/* 선택한 회선에 대해 count=100을 추가해준다. - start */
		} else {

			usr.count += 100;
		}
		/* 선택한 회선에 대해 count=100을 추가해준다. - end */
		usr.updatedTime = System.currentTimeMillis() / 1000;
		_directoryDB.setFrequentContacts(usr);
	}

	/**
	 * 자주 련락하는 사용자를 삭제한다
	 */
	public boolean deleteFrequentUser(Guid id) {

		// Returns true when the database reports at least one deleted row.
		int ret = _directoryDB.deleteFrequentContacts(id);

		if (ret > 0)
			return true;
		else
			return false;
	}

	/**
	 * Cached and deduplicated by externalUserId alone; userId is only passed into the request, so
	 * the same external id looked up for different userIds shares one entry.
	 */
	public void getExternalUser(final Guid userId,  final Guid externalUserId, final OnExternalUserData onExternalUserData) {
		DirectoryExternalUser externalUser = _externalUsers.get(externalUserId);
		if (externalUser != null) {
			onExternalUserData.onSuccess(externalUser, false);
		} else {
			final DirectoryDB.ExternalUserRow userRow = _directoryDB.getExternalUser(externalUserId);
			if (userRow != null) {
				externalUser = userRow.externalUser;
				_externalUsers.put(externalUserId, externalUser);
				onExternalUserData.onSuccess(externalUser, false);
				long freshSince= new Date().getTime() - expiredInMilliseconds;
				if (userRow.updatedTime.getTime() > freshSince)
					return;
			}

			ArrayList<OnExternalUserData> callbacks;
			synchronized(_sync){
				callbacks = _loadingExternalUsers.get(externalUserId);
				if(callbacks!=null){
					callbacks.add(onExternalUserData);
					return;
				}
				callbacks = new ArrayList<OnExternalUserData>();
				callbacks.add(onExternalUserData);
				_loadingExternalUsers.put(externalUserId, callbacks);
			}

			final GetExternalUserDetailItem invokeItem = new GetExternalUserDetailItem(userId, externalUserId);
			if (_http != null) {
				_http.invokeAsync(invokeItem, 3, true, new HttpEngineCallback() {
					public void handleSuccess(HttpInvokeItem sender, boolean isCache) {
						GetExternalUserDetailItem.Result result = invokeItem.getOutput();
						// The returned result wraps the user; only its externalUser field is
						// stored and delivered.
						_directoryDB.setExternalUser(result.externalUser);
						_externalUsers.put(externalUserId, result.externalUser);

						ArrayList<OnExternalUserData> callbacks;
						synchronized (_sync) {
							callbacks = _loadingExternalUsers.remove(externalUserId);
						}
						for (OnExternalUserData callback : callbacks) {
							callback.onSuccess(result.externalUser, true);
						}
					}
					public void handleFailure(HttpInvokeItem sender, boolean isCache) {
						ArrayList<OnExternalUserData> callbacks;
						synchronized (_sync) {
							callbacks = _loadingExternalUsers.remove(externalUserId);
						}
						for (OnExternalUserData callback : callbacks) {
							callback.onFailure();
						}
					}
				});
			} else {
				synchronized (_sync) {
					callbacks = _loadingExternalUsers.remove(externalUserId);
				}
				for (OnExternalUserData callback : callbacks) {
					callback.onFailure();
				}
			}
		}
	}
	
	/* 삭제된 외부 사용자를 db에서 삭제시킴
	 * param: - userId 삭제시킬 user의 id
	 * return: true / false
	 */
	public boolean deleteExternalUser(Guid userId) {

		// Affects the database only; an entry in _externalUsers stays and keeps answering lookups.
		int ret = _directoryDB.deleteExternalUser(userId);

		if (ret > 0)
			return true;
		else
			return false;
	}
}
