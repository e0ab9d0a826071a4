package collaboration.infrastructure.ui.contacts.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import collaboration.infrastructure.ui.contacts.db.model.Contact;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table CONTACT: the synced address book, one row per phone contact, keyed by the phone's
 * contact id.
 */
public class ContactDao extends AbstractDao<Contact, Long> {

    public static final String TABLENAME = "CONTACT";

    /**
     * Properties of entity Contact; read by greenDAO to build the columns.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ContactID = new Property(1, String.class, "contactID", false, "CONTACT_ID");
        public final static Property CName = new Property(2, String.class, "cName", false, "C_NAME");
        public final static Property AvatarUri = new Property(3, String.class, "avatarUri", false, "AVATAR_URI");
        public final static Property Mobiles = new Property(4, String.class, "mobiles", false, "MOBILES");
        public final static Property Phones = new Property(5, String.class, "phones", false, "PHONES");
        public final static Property Emails = new Property(6, String.class, "emails", false, "EMAILS");
        public final static Property Position = new Property(7, String.class, "position", false, "POSITION");
        public final static Property Relationship = new Property(8, Integer.class, "relationship", false, "RELATIONSHIP");
        public final static Property NewUserId = new Property(9, String.class, "newUserId", false, "NEW_USER_ID");
        public final static Property SameUserId = new Property(10, String.class, "sameUserId", false, "SAME_USER_ID");
        public final static Property SameCorporationId = new Property(11, String.class, "sameCorporationId", false, "SAME_CORPORATION_ID");
        public final static Property DifferentUserId = new Property(12, String.class, "differentUserId", false, "DIFFERENT_USER_ID");
        public final static Property DifferentCorporationId = new Property(13, String.class, "differentCorporationId", false, "DIFFERENT_CORPORATION_ID");
        public final static Property ExternalUserId = new Property(14, String.class, "externalUserId", false, "EXTERNAL_USER_ID");
        public final static Property ExternalCorporationId = new Property(15, String.class, "externalCorporationId", false, "EXTERNAL_CORPORATION_ID");
        public final static Property IsInvited = new Property(16, boolean.class, "isInvited", false, "IS_INVITED");
    }

    public ContactDao(DaoConfig config) {
        super(config);
    }

    public ContactDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the table; ifNotExists leaves an existing one alone. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'CONTACT' (" +
                "'_id' INTEGER PRIMARY KEY," +
                "'CONTACT_ID' TEXT," +
                "'C_NAME' TEXT," +
                "'AVATAR_URI' TEXT," +
                "'MOBILES' TEXT," +
                "'PHONES' TEXT," +
                "'EMAILS' TEXT," +
                "'POSITION' TEXT," +
                "'RELATIONSHIP' INTEGER," +
                "'NEW_USER_ID' TEXT," +
                "'SAME_USER_ID' TEXT," +
                "'SAME_CORPORATION_ID' TEXT," +
                "'DIFFERENT_USER_ID' TEXT," +
                "'DIFFERENT_CORPORATION_ID' TEXT," +
                "'EXTERNAL_USER_ID' TEXT," +
                "'EXTERNAL_CORPORATION_ID' TEXT," +
                "'IS_INVITED' INTEGER NOT NULL);");
    }

    /** Drops the table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CONTACT'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Contact entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String contactID = entity.getContactID();
        if (contactID != null) {
            stmt.bindString(2, contactID);
        }
        String cName = entity.getCName();
        if (cName != null) {
            stmt.bindString(3, cName);
        }
        String avatarUri = entity.getAvatarUri();
        if (avatarUri != null) {
            stmt.bindString(4, avatarUri);
        }
        String mobiles = entity.getMobiles();
        if (mobiles != null) {
            stmt.bindString(5, mobiles);
        }
        String phones = entity.getPhones();
        if (phones != null) {
            stmt.bindString(6, phones);
        }
        String emails = entity.getEmails();
        if (emails != null) {
            stmt.bindString(7, emails);
        }
        String position = entity.getPosition();
        if (position != null) {
            stmt.bindString(8, position);
        }
        Integer relationship = entity.getRelationship();
        if (relationship != null) {
            stmt.bindLong(9, relationship);
        }
        String newUserId = entity.getNewUserId();
        if (newUserId != null) {
            stmt.bindString(10, newUserId);
        }
        String sameUserId = entity.getSameUserId();
        if (sameUserId != null) {
            stmt.bindString(11, sameUserId);
        }
        String sameCorporationId = entity.getSameCorporationId();
        if (sameCorporationId != null) {
            stmt.bindString(12, sameCorporationId);
        }
        String differentUserId = entity.getDifferentUserId();
        if (differentUserId != null) {
            stmt.bindString(13, differentUserId);
        }
        String differentCorporationId = entity.getDifferentCorporationId();
        if (differentCorporationId != null) {
            stmt.bindString(14, differentCorporationId);
        }
        String externalUserId = entity.getExternalUserId();
        if (externalUserId != null) {
            stmt.bindString(15, externalUserId);
        }
        String externalCorporationId = entity.getExternalCorporationId();
        if (externalCorporationId != null) {
            stmt.bindString(16, externalCorporationId);
        }
        stmt.bindLong(17, entity.getIsInvited() ? 1L : 0L);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected Contact readEntity(Cursor cursor, int offset) {
        Contact entity = new Contact();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, Contact entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setContactID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAvatarUri(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMobiles(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPhones(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setEmails(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPosition(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setRelationship(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setNewUserId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setSameUserId(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setSameCorporationId(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setDifferentUserId(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setDifferentCorporationId(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setExternalUserId(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setExternalCorporationId(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setIsInvited(cursor.getShort(offset + 16) != 0);
    }

    @Override
    protected Long updateKeyAfterInsert(Contact entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(Contact entity) {
        return entity == null ? null : entity.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
