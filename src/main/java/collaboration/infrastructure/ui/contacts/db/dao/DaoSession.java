package collaboration.infrastructure.ui.contacts.db.dao;

import android.database.sqlite.SQLiteDatabase;

import collaboration.infrastructure.ui.contacts.db.model.Contact;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * A session on the synced address book; its identity scope hands out one Contact object per row.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig contactDaoConfig;

    private final ContactDao contactDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        contactDaoConfig = daoConfigMap.get(ContactDao.class).clone();
        contactDaoConfig.initIdentityScope(type);
        contactDao = new ContactDao(contactDaoConfig, this);
        registerDao(Contact.class, contactDao);
    }

    /** Forgets the objects handed out, so the next reads come from the database. */
    public void clear() {
        contactDaoConfig.getIdentityScope().clear();
    }

    public ContactDao getContactDao() {
        return contactDao;
    }
}
