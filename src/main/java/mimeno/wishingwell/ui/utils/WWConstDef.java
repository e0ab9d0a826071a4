/*
 * Holds app-wide constants: notification tags, activity request codes, result and view-type
 * values, intent and bundle keys, and three fixed wish type ids.
 */
package mimeno.wishingwell.ui.utils;

import android.common.Guid;

/**
 * Most int and String fields here are static but not final, so any code may reassign them at
 * runtime. The final int fields are compile-time constants that are copied into calling code when
 * it is compiled.
 */
public class WWConstDef {

    /**
     * The ten notification tags take each value from 1009 to 1018 exactly once, so no two tags
     * collide.
     */
    public final static int NOTIFICATION_TAG_FAVORITES_STATUS_UPDATE = 1012;
    public final static int NOTIFICATION_TAG_FAVORITES_WISH_LOG_MARK_READ = 1014;
    public final static int NOTIFICATION_TAG_REFRESH_FAVORITES_WISH_LOG = 1013;
    public final static int NOTIFICATION_TAG_WISH_ARCHIVE_SEARCH_RESULT = 1018;
    public final static int NOTIFICATION_TAG_WISH_ARCHIVE_SEARCH_FILTER_DATA = 1017;
    public final static int NOTIFICATION_TAG_WISH_LOG_MARK_READ = 1009;
    public final static int NOTIFICATION_TAG_WISH_SEARCH_FILTER_DATA = 1015;
    public final static int NOTIFICATION_TAG_WISH_SEARCH_RESULT = 1016;
    public final static int NOTIFICATION_TAG_WISH_STATUS_UPDATED = 1011;
    public final static int NOTIFICATION_TAG_WISH_UNREAD_UPDATED = 1010;
    /**
     * VIEW_HAS_ATTR and VIEW_HAS_NO_ATTR are 0 and 1, so a VIEW_TYPE_COUNT of 2 covers both.
     * Android list adapters expect view types in the range 0 to count minus 1.
     */
    public final static int VIEW_HAS_ATTR = 0;
    public final static int VIEW_HAS_NO_ATTR = 1;
    /**
     * The request codes REQUESTCODE_CC_PEOPLE through REQUEST_CODE_SELECT_USER take each value
     * from 10000 to 10008 once, so each activity result can be told apart by its code.
     */
    public static int REQUESTCODE_CC_PEOPLE = 10000;
    /**
     * RESULT_OK is -1, the same value as Android's Activity.RESULT_OK, so it can be compared
     * directly with results the platform returns.
     */
    public static int RESULT_OK = -1;
    public static int REQUESTCODE_ADD_APPROVE_PEOPLE = 10001;
    public static int REQUESTCODE_SELECT_TIME = 10002;

    public static int VIEW_TYPE_COUNT = 2;
    public static int REQUEST_ADD_APPROVE_PEOPLE_TO_COMMON_CODE = 10003;
    public static int ADD_APPROVE_PEOPLE = 3;
    public static int ADD_CC_PEOPLE = 4;
    public static String HAS_SELECT_APPROVE_PEOPLE = "hasselectapprovepeople";
    public static int WATCH_RESULT = 10004;
    public static int PICK_FILE_REQUEST_CODE = 10005;

    public static String IS_SWITCH_TO_UPLOAD_ACTIVITY = "isswitchtouploadactivity";
    /**
     * These ids are final, but they are not compile-time constants; Guid.parse runs once when the
     * class is first initialized.
     */
    public static final Guid WISHING_TYPE_ID_HOLIDAY = Guid.parse("7F5D2D00-5A6B-473E-BF65-BF9A96D26730");
    public static final Guid WISHING_TYPE_ID_PAYMENT = Guid.parse("88778ACA-8BC5-4720-BD16-9BCE7E175E9F");
    public static final Guid WISHING_TYPE_ID_UNIVERSAL = Guid.parse("AA60BA63-7AAC-45AA-B7C7-12D90D2D3669");

    /**
     * 标识从创建许愿向通用活动传递值时的key.
     */
    public static String WISHTEMPLATE_KEY = "wishtemplate_key";
    public static String WISHTEMPLATE_BUNDLE_KEY = "wishttemplate_bundle_key";

    // 标识创建许愿的上个界面值
    public static String APPLY_INSTRUCTION_KEY = "apply_instruction_key";
    // 标识添加可提供物品活动的请求代码
    public static int REQUEST_CODE_ADD_MATERIAL = 10006;

    // 标识新添加的可提供物品
    public static String ADD_MATERIAL_DATA = "add_material_key";

    // 标识时间列表
    public static String MATERIAL_DELIVERY_KEY = "material_delivery_key";
    // 物品guid列表
    public static String MATERIAL_GUID_LIST_KEY = "material_guids_list_key";
    public static String SELECT_TIME_BACK_TO_ADD_COMMON_ACTIVITY = "selecttimebacktoaddcommon";
    public static String SELECT_TIME_MAP_BACK_TO_ADD_COMMON_ACTIVITY = "SelectTimeMap";


    // 创建申请活动与选择类型活动通信key
    public static String APPLY_TYPE = "enumString";
    // 申请时间
    public static String APPLY_TIME = "timeCollection";
    // 申请总数
    public static String APPLY_TOTAL_COUNT = "currency";
    // 地址
    public static String APPLY_ADDRESS = "address";
    // 申请数量
    public static String APPLY_NUM = "long";
    // 申请描述
    public static String APPLY_STRING = "string";

    /**
     * 定义从创建申请活动切换到申请领域活动的请求吗
     */
    public static int REQUEST_CODE_SWITCH_TO_CREATE_APPLY = 10007;
    /**
     * 定义用户在选择用户活动点击了某个人的请求码
     */
    public static int REQUEST_CODE_SELECT_USER = 10008;
    /**
     * 定义用户在申请，创建愿望，选择请求领域中的返回key值
     */
    public static String GET_WISH_FROM_APPLY_ACTIVITY = "get_wish_from_apply_activity";
    /**
     * 标识保存已加入为常用审批人员来源的key值.
     */
    public static String FILE_NAME_SAVE_APPROVE_PEOPLE = "saveapprovepeoplefilename";
    /**
     * 从创建申请界面到地点界面传递.
     */
    public static String BUNDLE_KEY_FROM_CREATE_APPLY_ACTIVITY = "bundlekeyfromcreateapplyactivity";
    /**
     * 用于区分archive页面往后退的requestcode.
     */
    public static int REQUEST_CODE_ARCHIVE_PAGE_BACK = 1008;
    public static int REQUEST_CODE_WISHLOG_ACTIVITY = 1009;
}
