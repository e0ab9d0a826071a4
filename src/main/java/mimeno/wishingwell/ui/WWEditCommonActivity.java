/*
 * Edits an existing approval wish taken from the launching intent and sends it back to the server
 * with UpdateWish. setDataWithWish saves a serialized snapshot of the wish, builds the title bar,
 * binds the fixed rows and attaches listeners. It then adds one row per template metadata property
 * and fills the rows and participant lists from the wish. Text watchers and activity results write
 * edits straight into the wish and its extension through ReflectUtil, and into separate approver
 * and observer participant lists. submitApply checks required template fields, compares the wish
 * and participants with the snapshot and the stored participants, asks for confirmation when
 * needed, then rebuilds the participant list and posts.
 */
package mimeno.wishingwell.ui;

import android.app.Activity;
import android.app.Dialog;
import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.common.log.Logger;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.wishingwell.entity.FileEntity;
import mimeno.wishingwell.entity.FileEntityType;
import mimeno.wishingwell.entity.TimeEntity;
import mimeno.wishingwell.invokeitems.UpdateWish;
import mimeno.wishingwell.model.Address;
import mimeno.wishingwell.model.BriefInformation;
import mimeno.wishingwell.model.MetaDataOption;
import mimeno.wishingwell.model.MetaDataProperty;
import mimeno.wishingwell.model.Wish;
import mimeno.wishingwell.model.WishExtensionTime;
import mimeno.wishingwell.model.WishParticipant;
import mimeno.wishingwell.model.WishParticipantRole;
import mimeno.wishingwell.ui.utils.DateFormatUtil;
import mimeno.wishingwell.ui.utils.FileSaveUtils;
import mimeno.wishingwell.ui.utils.ReflectUtil;
import mimeno.wishingwell.ui.utils.WWConstDef;
import mimeno.wishingwell.ui.widget.ApplyItemView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentType;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.PickFriendsActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.KeyboardManager;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses can override init, setDataWithWish, initActionBar, postNewWish, isCheckWishChanged,
 * getBriefInformationJson and addFileGuidToList. They can also read the protected wish, file list
 * and directory user lists.
 */
public class WWEditCommonActivity extends BaseActivity {

    /**
     * Wish under edit. Every watcher and result handler writes into it, and its participant list
     * stays the stored copy until resetWishParticipant replaces it.
     */
    protected Wish wish;
    /**
     * Brief information parsed from the wish. The type picker replaces it on confirm, and both
     * serializers write it back into the wish.
     */
    private BriefInformation information;


    // 申请类型所需要的元素
    private int selectIndex;
    /**
     * Option text currently under the picker. Confirm copies it to the row, subject, SS0 and brief
     * content.
     */
    private String selectedValue;
    /**
     * Option texts for the type picker, with the default option moved to index 0.
     */
    private String[] typeValues;

    /**
     * Confirm text on the right of the title bar. Clicking it runs submitApply.
     */
    private TextView titleTextBtn;
    /**
     * Free-text body. Its watcher copies every change into the wish content.
     */
    private EditText explainDetail;

    /**
     * Receives one row per template metadata property, in template order, below the fixed layout
     * rows.
     */
    private LinearLayout applyTypeContentLl;
    private ApplyItemView approverItemView, observerItemView,
            materialItemView, explainItemView;

    /**
     * Attachment entities sent to and returned from WWAddFilesActivity. initMaterials seeds it
     * from the wish's materials JSON.
     */
    protected ArrayList<FileEntity> fileEntityList = new ArrayList<>();
    /**
     * Time slots for the leave-time row. submitApply rejects an empty list when the template has a
     * time property.
     */
    private List<TimeEntity> timeEntityList = new ArrayList<>();
    /**
     * Time slots keyed by day text yyyy/MM/dd, handed to the time picker as its starting
     * selection. It stays null until slots are loaded or picked.
     */
    private HashMap<String, TimeEntity> selectTimeMap;

    /**
     * Directory users of the approvers. They are sent to the approver picker as the preselection
     * and saved per template after a successful post.
     */
    protected ArrayList<DirectoryUser> approverUsers = new ArrayList<DirectoryUser>();
    /**
     * Directory users last returned by the observer picker. initObserversData does not fill it, so
     * it is empty until the picker returns, and it is saved per template after a successful post.
     */
    protected ArrayList<DirectoryUser> observerUsers = new ArrayList<DirectoryUser>();

    /**
     * Ids of the selected observers, sent to PickFriendsActivity as its preselection.
     */
    private ArrayList<Guid> observerUserIds = new ArrayList<Guid>();

    /**
     * Participant list built for submission: the current user as applicant at position 0, then
     * approvers, then observers.
     */
    private List<WishParticipant> wishParticipantList;
    /**
     * Observers being edited. All of them sit at position 0.
     */
    private List<WishParticipant> observerWishParticipantList;
    /**
     * Approvers being edited, in ascending position order. submitApply requires at least one.
     */
    private List<WishParticipant> approverWishParticipantList;

    /**
     * Template property for leave time. Its storage fields receive total seconds, slot JSON,
     * earliest start and latest end.
     */
    private MetaDataProperty selectTimeProperty;
    /**
     * Template property for the address row. Its first three storage fields receive text, latitude
     * and longitude.
     */
    private MetaDataProperty addressProperty;

    //原始心愿的序列化结果，用于判断是否有修改
    private String originalWishJson = "";

    /**
     * Leave-time row. It exists only when the template has a time property.
     */
    private ApplyItemView selectTimeView;
    /**
     * Address row. It exists only when the template has an address property.
     */
    private ApplyItemView addressItemView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, because setupView looks up its rows in it.
        setAbContentView(R.layout.ww_add_common_activity);
        init();
    }

    protected void init() {
        // Reads the wish from the intent's Wish extra. setDataWithWish dereferences it at once, so
        // the extra must be present.
        Wish wish = (Wish) getIntent().getParcelableExtra("Wish");
        setDataWithWish(wish);
    }

    protected void setDataWithWish(Wish wish) {
        this.wish = wish;
        // Snapshot taken before any edit or normalization. submitApply compares a fresh
        // serialization against it to decide whether the wish itself changed.
        originalWishJson = Wish.serialize(wish);
        information = wish.deserializeBriefInformation();
        // Rewrites the brief information in fastjson's form, which is the same form submitApply
        // writes just before it compares.
        this.wish.setBriefInformationJson(getBriefInformation(information));
        // Order matters. The title bar's confirm view must exist before setListener wires it.
        // setupView's rows must exist before listeners and fills. The explain watcher is attached
        // before initWish sets the text, so the wish content follows the field.
        initActionBar();
        setupView();
        setListener();
        initTemplate();
        initWish();
    }

    protected void initActionBar() {
        AbTitleBar mAbTitleBar = this.getTitleBar();
        String title = information.getTitle();
        // Puts the wish title into the edit title format, or an empty string when the title is
        // empty.
        mAbTitleBar.setTitleText(String.format(getString(R.string.ww_detail_edit), TextUtils.isEmpty(title) ? "" : title));
        mAbTitleBar.setLogo(R.drawable.menu_ww_back_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_setting_bg));
        mAbTitleBar.setTitleView(getResources().getDrawable(R.drawable.warning_blue));

        // Confirm button on the right: 18sp text, vertically centred, 18dp right padding, single
        // line. responseToCommit attaches its click handler later.
        titleTextBtn = new TextView(this);
        titleTextBtn.setTextColor(getResources().getColor(R.color.new_apply_comfirm_color));
        titleTextBtn.setGravity(Gravity.CENTER_VERTICAL);
        titleTextBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleTextBtn.setPadding(0, 0, DensityUtils.dp2px(18), 0);
        titleTextBtn.setBackgroundDrawable(null);
        titleTextBtn.setText(getResources().getString(R.string.new_apply_comfirm));
        titleTextBtn.setSingleLine();
        mAbTitleBar.addRightView(titleTextBtn);
    }

    private void setupView() {

        applyTypeContentLl = (LinearLayout) this.findViewById(R.id.apply_type_content);
        approverItemView = (ApplyItemView) this.findViewById(R.id.approver_itemView);
        observerItemView = (ApplyItemView) this.findViewById(R.id.observer_itemview);
        materialItemView = (ApplyItemView) this.findViewById(R.id.material);
        explainItemView = (ApplyItemView) this.findViewById(R.id.explain);
        explainDetail = (EditText) this.findViewById(R.id.add_explain);

        // The explain box's hint is the wish's localized display name.
        String explain = wish.getDisplayName().getName(this);
        explainDetail.setHint(explain);


        // Sets default titles and texts, which initWish later overwrites with the wish's data.
        showOrHideLines();
    }

    private void initTemplate() {
        List<MetaDataProperty> metaDataList = wish.deserializeMetaData();
        // With no metadata it returns before initLeaveTime, so no time data is loaded and no
        // template rows are added.
        if (metaDataList == null || metaDataList.isEmpty()) {
            return;
        } else {
            for (MetaDataProperty property : metaDataList) {
                // Each row gets its own params object, because every add method changes the
                // margins on the one it receives.
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                addViewToContent(property, params);
            }
            // Runs after all rows exist, so the loaded time total can be written into the time
            // row.
            initLeaveTime();
        }
    }


    /**
     * Dispatches on the property's type string. A type that matches none of the six constants adds
     * no row.
     */
    private void addViewToContent(final MetaDataProperty property, final LinearLayout.LayoutParams params) {
        if (WWConstDef.APPLY_TYPE.equals(property.getType())) {
            addApplyTypeViewToContent(property, params);
        } else if (WWConstDef.APPLY_TIME.equals(property.getType())) {
            addApplyTimeViewToContent(property, params);
        } else if (WWConstDef.APPLY_TOTAL_COUNT.equals(property.getType())) {
            addApplyTotalCountViewToContent(property, params);
        } else if (WWConstDef.APPLY_ADDRESS.equals(property.getType())) {
            addApplyAddressViewToContent(property, params);
        } else if (WWConstDef.APPLY_NUM.equals(property.getType())) {
            addApplyNumToContent(property, params);
        } else if (WWConstDef.APPLY_STRING.equals(property.getType())) {
            addApplyStringToContent(property, params);
        }
    }

    /**
     * Integer row: number-only keyboard, at most 10 characters, unit label hidden. The value is
     * kept as a long in the property's first storage field.
     */
    private void addApplyNumToContent(final MetaDataProperty property, LayoutParams params) {
        View applyTotalCountView = View.inflate(this, R.layout.apply_item_total_count_view, null);
        final EditText totalCountEdit = (EditText) applyTotalCountView.findViewById(R.id.apply_item_right_tv);
        totalCountEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        totalCountEdit.setFilters(new InputFilter[]{new LengthFilter(10)});
        TextView applyTotalCountTitle = (TextView) applyTotalCountView.findViewById(R.id.apply_item_title);
        applyTotalCountView.findViewById(R.id.apply_item_unit_tv).setVisibility(View.GONE);
        String name = property.getDispalyNames().getName(this);
        // Falls back to the property name when the localized display name is empty. The other row
        // builders repeat this pattern.
        if (TextUtils.isEmpty(name)) {
            applyTotalCountTitle.setText(property.getName());
        } else {
            applyTotalCountTitle.setText(name);
        }


        // The text is filled before the watcher is attached, so showing the stored value does not
        // write it back.
        long num = (long) ReflectUtil.getExtensionValue(wish.getExtension(), property.getStorageFields().get(0), 0);
        totalCountEdit.setText("" + num);

        params.setMargins(0, DensityUtils.dp2px(15), 0, 0);

        applyTypeContentLl.addView(applyTotalCountView, params);

        addApplyNumTextChangedListener(property, totalCountEdit);
    }

    private void addApplyStringToContent(final MetaDataProperty property, LayoutParams params) {

        View applyTotalCountView = View.inflate(this, R.layout.apply_item_string_view, null);
        final EditText totalCountEdit = (EditText) applyTotalCountView.findViewById(R.id.apply_item_right_tv);
        TextView applyTotalCountTitle = (TextView) applyTotalCountView.findViewById(R.id.apply_item_title);
        String name = property.getDispalyNames().getName(this);
        // Only the first storage field's name decides the length limit and receives the text.
        String editType = property.getStorageFields().get(0);
        // Field names starting with "ss" in any case allow up to 64 characters, names starting
        // with "ms" up to 512. Any other prefix has no length limit.
        if (editType.toLowerCase().startsWith("ss")) {
            totalCountEdit.setFilters(new InputFilter[]{new LengthFilter(64)});
        } else if (editType.toLowerCase().startsWith("ms")) {
            totalCountEdit.setFilters(new InputFilter[]{new LengthFilter(512)});
        }
        if (TextUtils.isEmpty(name)) {
            applyTotalCountTitle.setText(property.getName());
        } else {
            applyTotalCountTitle.setText(name);
        }


        // Shows the stored string. It is set before the watcher is attached, so loading does not
        // write back.
        String stringText = (String) ReflectUtil.getExtensionValue(wish.getExtension(), property.getStorageFields().get(0), 0);
        totalCountEdit.setText(stringText);

        params.setMargins(0, DensityUtils.dp2px(15), 0, 0);

        applyTypeContentLl.addView(applyTotalCountView, params);

        addApplyStringTextChangedListener(property, totalCountEdit);

    }

    /**
     * Copies the field's text to the first storage field on every change. An empty field stores an
     * empty string, not null.
     */
    private void addApplyStringTextChangedListener(final MetaDataProperty property, final EditText totalCountEdit) {

        totalCountEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String string = totalCountEdit.getText().toString();
                if (!TextUtils.isEmpty(string)) {
                    String key = property.getStorageFields().get(0);
                    ReflectUtil.reflectSetExtension(wish.getExtension(), key, string);
                } else {
                    String key = property.getStorageFields().get(0);
                    ReflectUtil.reflectSetExtension(wish.getExtension(), key, "");
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Copies the number to the first storage field on every change. An empty field is treated as
     * 0, which submitApply reports as missing.
     */
    private void addApplyNumTextChangedListener(final MetaDataProperty property, final EditText totalCountEdit) {
        totalCountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String totalCountStr = totalCountEdit.getText().toString();
                if (TextUtils.isEmpty(totalCountStr)) {
                    totalCountStr = "0";
                }
                if (totalCountStr == null || "".equals(totalCountStr)) {
                    //保存之前金额计算
                } else {
                    // Parses through Double and truncates to long, so 0042 is stored as 42. The
                    // 10-character limit keeps the value within long range.
                    Double totalCountDouble = Double.valueOf(totalCountStr);
                    long totalCountLong = (long) (totalCountDouble * 1);
                    String key = property.getStorageFields().get(0);
                    ReflectUtil.reflectSetExtension(wish.getExtension(), key, totalCountLong);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 地址条目
     */
    private void addApplyAddressViewToContent(final MetaDataProperty property, LayoutParams params) {
        // Kept for onActivityResult, which maps a picked address into this property's storage
        // fields.
        addressProperty = property;
        addressItemView = new ApplyItemView(this);
        String name = property.getDispalyNames().getName(this);
        if (TextUtils.isEmpty(name)) {
            addressItemView.getTitleTv().setText(property.getName());
        } else {
            addressItemView.getTitleTv().setText(name);
        }


        // Shows the address text held in the first storage field.
        String address = (String) ReflectUtil.getExtensionValue(wish.getExtension(), property.getStorageFields().get(0), 0);
        addressItemView.getRightTv().setText("" + address);
        // The append icon marks the row as empty until an address is picked.
        addressItemView.getRightArrow().setBackgroundResource(R.drawable.append_icon);
        params.setMargins(0, DensityUtils.dp2px(15), 0, 0);
        applyTypeContentLl.addView(addressItemView, params);

        responseToApplyAddress();
    }

    private void responseToApplyAddress() {

        // Request code 9036 is matched in onActivityResult to read the addressData extra.
        addressItemView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    Intent intent = new Intent(WWEditCommonActivity.this, AddAddressActivity.class);
                    startActivityForResult(intent, 9036);
                }
            }
        });
    }


    /**
     * 金额条目
     */
    private void addApplyTotalCountViewToContent(final MetaDataProperty property, LayoutParams params) {
        View applyTotalCountView = View.inflate(this, R.layout.apply_item_total_count_view, null);
        final EditText totalCountEdit = (EditText) applyTotalCountView.findViewById(R.id.apply_item_right_tv);
        // Allows a decimal point. calculateApplyTotalCount then limits input to 10 integer digits
        // and 2 decimals.
        totalCountEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        TextView applyTotalCountTitle = (TextView) applyTotalCountView.findViewById(R.id.apply_item_title);
        String name = property.getDispalyNames().getName(this);
        if (TextUtils.isEmpty(name)) {
            applyTotalCountTitle.setText(property.getName());
        } else {
            applyTotalCountTitle.setText(name);
        }


        // The stored long holds the amount times 10000. For example, 123450000 becomes 12345.0 and
        // shows as 12345, and 125000 shows as 12.5.
        long totalCount = (long) ReflectUtil.getExtensionValue(wish.getExtension(), property.getStorageFields().get(0), 0);
        double totalCountDouble = totalCount * 1 / 10000d;
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        totalCountEdit.setText(decimalFormat.format(totalCountDouble));

        params.setMargins(0, DensityUtils.dp2px(15), 0, 0);

        applyTypeContentLl.addView(applyTotalCountView, params);

        // The watcher is attached after the formatted text is set, so loading does not reround and
        // rewrite the stored amount.
        addApplyTotalCountTextChangedListener(property, totalCountEdit);
    }


    private void addApplyTotalCountTextChangedListener(final MetaDataProperty property, final EditText totalCountEdit) {
        totalCountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                calculateApplyTotalCount(s, start, count, totalCountEdit, property);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * Trims the typed text to at most 10 integer digits and 2 decimals. Each correction goes back
     * through setText, which re-enters this method through the watcher with the corrected text.
     * The method then stores the amount times 10000 in the first storage field.
     */
    private void calculateApplyTotalCount(CharSequence s, int start, int count, EditText totalCountEdit, MetaDataProperty property) {
        String oldStr = String.valueOf(s);
        if (oldStr.toString().contains(".")) {
            // More than two digits after the dot. For 12.345 the count is 6 - 1 - 2 = 3, so the
            // text is cut unless the integer part is over 10 digits.
            if (oldStr.length() - 1 - oldStr.toString().indexOf(".") > 2) {
                if (oldStr.toString().indexOf(".") > 10) {
                    //超过10位 不能继续输入 移除这个要输入的
                    CharSequence begin = oldStr.subSequence(0, start);
                    // Removes just the characters typed in this change, from start to start +
                    // count, and leaves the cursor where they were typed.
                    CharSequence end = oldStr.substring(start + count);
                    oldStr = begin.toString() + end.toString();
                    totalCountEdit.setText(oldStr);
                    totalCountEdit.setSelection(start);
                } else {
                    // Keeps the dot plus two digits: indexOf('.') + 3 is the exclusive end, so
                    // 12.345 becomes 12.34.
                    oldStr = s.subSequence(0,
                            s.toString().indexOf(".") + 3).toString();
                    totalCountEdit.setText(oldStr);
                    totalCountEdit.setSelection(start);
                }
            } else {
                // With two or fewer decimals, only an integer part longer than 10 digits is
                // rejected, again by removing the typed characters.
                if (oldStr.toString().indexOf(".") > 10 && oldStr.toString().indexOf(".") > 10) {
                    //超过10位 不能继续输入 移除这个要输入的
                    CharSequence begin = oldStr.subSequence(0, start);
                    CharSequence end = oldStr.substring(start + count);
                    oldStr = begin.toString() + end.toString();
                    totalCountEdit.setText(oldStr);
                    totalCountEdit.setSelection(start);
                }
            }
        } else {
            // No dot: text over 10 characters is cut to its first 10, and the cursor moves to the
            // end.
            if (oldStr.length() > 10) {
                oldStr = oldStr.toString().substring(0, 10);
                totalCountEdit.setText(oldStr);
                totalCountEdit.setSelection(oldStr.length());
            }
        }//判断小数点前10位,后两位
        // A lone dot becomes 0., and the cursor is placed after it at index 2.
        if (oldStr.toString().trim().substring(0).equals(".")) {
            // 只输入了小数点时，前面补0
            oldStr = "0" + oldStr;
            totalCountEdit.setText(oldStr);
            totalCountEdit.setSelection(2);
        }
        String totalCountStr = oldStr;
        // After the checks above, an empty field stores 0, which submitApply rejects, so no
        // earlier amount stays in the extension.
        if (totalCountStr == null || "".equals(totalCountStr)) {
            ReflectUtil.reflectSetExtension(wish.getExtension(), property.getStorageFields().get(0), (long) 0);
        } else {
            // Rounds half up to two places before scaling, so 12.5 becomes 125000. The cast to
            // long drops any fraction left by the double multiplication.
            Double totalCountDouble = Double.valueOf(totalCountStr);
            double money = new BigDecimal(totalCountDouble).setScale(2,
                    BigDecimal.ROUND_HALF_UP).doubleValue();
            long totalCountLong = (long) (money * 10000);
            String key = property.getStorageFields().get(0);
            ReflectUtil.reflectSetExtension(wish.getExtension(), key, totalCountLong);
        }
    }

    /**
     * 请假时长
     */
    private void addApplyTimeViewToContent(final MetaDataProperty property,
                                           LayoutParams params) {

        // Creates the leave-time row. initLeaveTime fills its value text at load, and
        // updateExtensionValue updates it after the picker returns.
        selectTimeProperty = property;
        selectTimeView = new ApplyItemView(this);
        String name = property.getDispalyNames().getName(this);
        if (TextUtils.isEmpty(name)) {
            selectTimeView.getTitleTv().setText(property.getName());
        } else {
            selectTimeView.getTitleTv().setText(name);
        }
        params.setMargins(0, DensityUtils.dp2px(15), 0, 0);
        applyTypeContentLl.addView(selectTimeView, params);

        responseToApplySelectTime();
    }

    private void responseToApplySelectTime() {

        selectTimeView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A fast second tap is ignored, so only one time picker opens.
                if (!Utils.isFastDoubleClick()) {
                    switchToSelectTime();
                }
            }
        });
    }

    /**
     * 申请类型
     */
    private void addApplyTypeViewToContent(final MetaDataProperty property,
                                           final LayoutParams params) {
        final ApplyItemView applyTypeItemView = new ApplyItemView(this);
        String name = property.getDispalyNames().getName(this);
        if (TextUtils.isEmpty(name)) {
            applyTypeItemView.getTitleTv().setText(property.getName());
        } else {
            applyTypeItemView.getTitleTv().setText(name);
        }

        // Shows the current brief content as the selected type, whatever the option order is.
        applyTypeItemView.getRightTv().setText(information.getBriefContent());

        params.setMargins(0, DensityUtils.dp2px(15), 0, 0);

        // getStringArrayAndIndex also sets typeValues itself. The returned index is 0 in every
        // case.
        Object[] indexAndValues = getStringArrayAndIndex(property, applyTypeItemView);
        typeValues = (String[]) indexAndValues[1];
        selectIndex = (Integer) indexAndValues[0];
        applyTypeContentLl.addView(applyTypeItemView, params);

        responseToApplySelectType(applyTypeItemView);

    }

    private void responseToApplySelectType(final ApplyItemView applyTypeItemView) {
        applyTypeItemView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    selectApplyType(applyTypeItemView);
                }
            }
        });
    }

    private void initWish() {

        // Fresh lists, so participants from an earlier call are not kept.
        approverWishParticipantList = new ArrayList<WishParticipant>();
        observerWishParticipantList = new ArrayList<WishParticipant>();


        // The applicant entry goes in first. initParticipants then splits the wish's stored
        // participants.
        wishParticipantListInit();

        initParticipants();
        initApproversData();
        initObserversData();
        initMaterials();
        // setText fires the explain watcher attached in setListener, so the wish content follows
        // it.
        explainDetail.setText(wish.getContent());
        // Copies the field text back so the content matches exactly what the field holds.
        wish.setContent(explainDetail.getText().toString());

    }

    /**
     * Resets the submission list to just the current user as applicant at position 0.
     * resetWishParticipant relies on this before it appends approvers and observers.
     */
    private void wishParticipantListInit() {
        if (wishParticipantList == null) {
            wishParticipantList = new ArrayList<WishParticipant>();
        } else {
            wishParticipantList.clear();
        }


        WishParticipant participant = new WishParticipant();
        participant.setPosition(0);
        participant.setRole(WishParticipantRole.Applicant);
        participant.setUserId(DirectoryConfiguration
                .getUserId(this));
        wishParticipantList.add(participant);
    }

    private void setListener() {
        // Wires the explain watcher and the click handlers for the fixed rows and title bar. The
        // template rows get their own handlers when they are created.
        addExplainTextChangedListener();
        responseToApprover();
        responseToObserver();
        responseToMaterial();
        responseToCommit();
        responseToTitleBar();
        responseToBack();

    }


    private void addExplainTextChangedListener() {
        explainDetail.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                wish.setContent(explainDetail.getText().toString());

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void responseToBack() {
        // The title bar logo asks for confirmation before leaving. onBackPressed runs only when
        // the user confirms and the tap is not a fast double click.
        mAbTitleBar.getLogoView().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    KeyboardManager.hideKeyboard(mContext);

                    DialogUtility
                            .showAlertDialog(
                                    WWEditCommonActivity.this,
                                    R.string.ww_edit_dialog_abandon_message,
                                    R.string.ww_add_dialog_abandon,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            if (!Utils.isFastDoubleClick()) {
                                                onBackPressed();
                                            }
                                        }
                                    });
                }

            }
        });

    }

    private void responseToTitleBar() {
        // Tapping the title opens the instructions for the wish's template.
        mAbTitleBar.getTitleTextLayout().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!Utils.isFastDoubleClick()) {
                    WWApplyInstructionsActivity.startActivity(WWEditCommonActivity.this, wish.getTemplateId());
                }
            }
        });
    }

    private void responseToCommit() {
        // Confirm runs submitApply unless it was a fast double click.
        titleTextBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!Utils.isFastDoubleClick()) {
                    submitApply();
                }
            }
        });

    }


    private void responseToMaterial() {
        materialItemView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!Utils.isFastDoubleClick()) {
                    Intent intent = new Intent(WWEditCommonActivity.this,
                            WWAddFilesActivity.class);

                    // Marks every entity SUCCESS_UPLOAD before passing the list, including those
                    // loaded from the wish.
                    if (fileEntityList != null && fileEntityList.size() > 0) {
                        for (FileEntity item : fileEntityList) {
                            item.setUploadState(FileEntity.UploadState.SUCCESS_UPLOAD);
                        }
                    }
                    intent.putExtra(WWConstDef.MATERIAL_DELIVERY_KEY, fileEntityList);
                    // Passes the wish id with the list. The result returns under
                    // REQUEST_CODE_ADD_MATERIAL with the same extra key.
                    intent.putExtra("WishId", wish.getId());
                    startActivityForResult(intent, WWConstDef.REQUEST_CODE_ADD_MATERIAL);
                }
            }
        });

    }

    private void responseToObserver() {
        observerItemView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!Utils.isFastDoubleClick()) {
                    pickObserverUserActivity();
                }
            }
        });
    }

    private void responseToApprover() {
        approverItemView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!Utils.isFastDoubleClick()) {
                    // Opens the approver picker, preselected with approverUsers. The result comes
                    // back under REQUEST_ADD_APPROVE_PEOPLE_TO_COMMON_CODE.
                    Intent intent = new Intent(WWEditCommonActivity.this,
                            WWAddApprovePersonActivity.class);
                    intent.putExtra(WWConstDef.HAS_SELECT_APPROVE_PEOPLE, approverUsers);
                    startActivityForResult(intent, WWConstDef.REQUEST_ADD_APPROVE_PEOPLE_TO_COMMON_CODE);
                }
            }
        });
    }


    /**
     * Strips leading zeros, then trims. For example, 007 gives 7, and 000 gives an empty string.
     */
    public String removeFirstZero(String str) {
        return str.replaceAll("^(0+)", "").trim();
    }

    /**
     * Only text with a dot after its first character changes: trailing zeros go first, then a
     * trailing dot. For example, 12.500 gives 12.5, 12.00 gives 12, and 100 stays 100.
     */
    public String subZeroAndDot(String s) {
        if (s.indexOf(".") > 0) {
            s = s.replaceAll("0+?$", "");//去掉多余的0
            s = s.replaceAll("[.]$", "");//如最后一位是.则去掉
        }
        return s;
    }

    /**
     * Rounds half up to two places, then drops trailing zeros and the dot. For example, 3.456
     * gives 3.46, and 5.0 gives 5.
     */
    public String subZeroAndDot(Double d) {
        double t = new BigDecimal(d).setScale(2,
                BigDecimal.ROUND_HALF_UP).doubleValue();
        String s = String.valueOf(t);
        if (s.indexOf(".") > 0) {
            s = s.replaceAll("0+?$", "");//去掉多余的0
            s = s.replaceAll("[.]$", "");//如最后一位是.则去掉
        }
        return s;
    }

    private void switchToSelectTime() {

        Intent intent = new Intent(this,
                WWSelectApplyTimeActivity.class);
        // Passes selectTimeMap as the picker's starting selection. The result comes back under
        // REQUESTCODE_SELECT_TIME.
        intent.putExtra(WWConstDef.SELECT_TIME_MAP_BACK_TO_ADD_COMMON_ACTIVITY, selectTimeMap);
        startActivityForResult(intent, WWConstDef.REQUESTCODE_SELECT_TIME);

    }

    private void submitApply() {
        List<MetaDataProperty> metaDataList = wish.deserializeMetaData();
        // Checks required template fields in template order and stops at the first missing one
        // with its own toast.
        for (MetaDataProperty property : metaDataList) {
            String type = property.getType();
            if (WWConstDef.APPLY_TIME.equals(type)) {
                // A time property needs at least one slot.
                if (timeEntityList == null || timeEntityList.isEmpty()) {
                    Toast.makeText(this, R.string.ww_add_apply_time_disable, Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (WWConstDef.APPLY_TOTAL_COUNT.equals(type)) {
                // Amount and integer rows treat 0 as missing, so an empty field fails here.
                long value = (long) ReflectUtil.getExtensionValue(wish.getExtension(), property.getStorageFields().get(0), 0);
                if (0 == value) {
                    Toast.makeText(this, R.string.ww_add_apply_total_count_disable, Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (WWConstDef.APPLY_ADDRESS.equals(type)) {
                // An address needs non-empty text in its first storage field.
                String value = (String) ReflectUtil.getExtensionValue(wish.getExtension(), property.getStorageFields().get(0), 0);
                if (TextUtils.isEmpty(value)) {
                    Toast.makeText(this, R.string.ww_add_apply_address_disable, Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (WWConstDef.APPLY_NUM.equals(type)) {
                long value = (long) ReflectUtil.getExtensionValue(wish.getExtension(), property.getStorageFields().get(0), 0);
                if (0 == value) {
                    Toast.makeText(this, R.string.ww_add_apply_num_disable, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        // At least one approver is required. Otherwise only a toast is shown.
        if (approverWishParticipantList != null && !approverWishParticipantList.isEmpty()) {

            // Rewrites the brief information in the form setDataWithWish used, so the comparison
            // with the snapshot uses matching forms.
            wish.setBriefInformationJson(getBriefInformation(information));

            if (isCheckWishChanged()) {

                // The three checks read wish.getParticipants(), which still holds the stored list.
                // They must run before resetWishParticipant overwrites it.
                boolean approverWishParticipantIsChanged = checkApproverWishParticipantIsChanged();
                boolean approverWishParticipantIsHaveDelete = checkApproverWishParticipantIsHaveDeleted();
                boolean observerWishParticipantIsChanged = checkObserverWishParticipantIsChanged();

                //如果两个json相同 就说明用户没有修改心愿内容
                if (originalWishJson.equals(Wish.serialize(wish)) && !approverWishParticipantIsChanged) {
                    // Only observers changed: post with no confirmation. Nothing changed: show a
                    // toast and stay.
                    if (observerWishParticipantIsChanged) {
                        resetWishParticipant();
                        postNewWish();
                    } else {
                        Toast.makeText(this, R.string.ww_edit_not_change, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                //只修改了审批人 如果删除了审批人弹出确认框
                if (originalWishJson.equals(Wish.serialize(wish))) {
                    // Removing an approver needs confirmation. Adding approvers or only reordering
                    // them posts directly, because the deletion check ignores order.
                    if (approverWishParticipantIsHaveDelete) {
                        DialogUtility.showPositiveNegativeAlertDialog(WWEditCommonActivity.this, R.string.ww_update_prompt, R.string.dialog_confirm,
                                R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        resetWishParticipant();
                                        postNewWish();
                                    }
                                });
                    } else {
                        resetWishParticipant();
                        postNewWish();
                    }
                    return;
                } else {
                    // Any change to the wish itself asks for confirmation before posting. Cancel
                    // leaves the participants unchanged.
                    DialogUtility.showPositiveNegativeAlertDialog(WWEditCommonActivity.this, R.string.ww_update_prompt, R.string.dialog_confirm,
                            R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    resetWishParticipant();
                                    postNewWish();
                                }
                            });
                }
            } else {
                // When isCheckWishChanged returns false, the post happens straight away.
                resetWishParticipant();
                postNewWish();
            }

        } else {
            Toast.makeText(this, R.string.ww_add_approver_disable, Toast.LENGTH_SHORT).show();
        }

    }

    private void resetWishParticipant() {
        // Rebuilds the submission list as applicant, approvers, observers and sets it on the wish.
        wishParticipantListInit();

        wishParticipantList.addAll(approverWishParticipantList);
        wishParticipantList.addAll(observerWishParticipantList);
        wish.setParticipants(wishParticipantList);
    }

    /**
     * 子类可重写，返回false时不检查修改直接提交
     */
    protected boolean isCheckWishChanged() {
        return true;
    }


    /**
     * 提交编辑心愿
     */
    protected void postNewWish() {
        LoadingView.show(this, WWEditCommonActivity.this, R.string.loading_submitting);
        // Replaces the fastjson brief information with a JsonWriter object holding Title,
        // BriefContent and Description. A null description is written as an empty string.
        wish.setBriefInformationJson(getBriefInformationJson(information));
        UpdateWish updateWish = new UpdateWish(wish);

        WishingWellApplication.getWishingWellEngine().invokeAsync(updateWish,
                3,
                true,
                new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
                    @Override
                    public void handleStatusSuccess(HttpInvokeItem item,
                                                    boolean isCache) {
                        LoadingView.dismiss();
                        UpdateWish updateWish = (UpdateWish) item;
                        HttpInvokeItem.HttpInvokeItemStandardOutput output = (HttpInvokeItem.HttpInvokeItemStandardOutput) updateWish.getOutput();
                        int code = (int) output.code;
                        // Code 0 saves the chosen approvers and observers for this template, posts
                        // notification 8287, returns RESULT_OK and closes. Codes -8 and -2 have
                        // their own messages. -1 and any other code show the generic HTTP error
                        // and leave the screen open.
                        switch (code) {
                            case 0:
                                FileSaveUtils.saveApproversToFile(WWEditCommonActivity.this, wish.getTemplateId(), approverUsers);

                                FileSaveUtils.saveObserversToFile(WWEditCommonActivity.this, wish.getTemplateId(), observerUsers);

                                Toast.makeText(WWEditCommonActivity.this, R.string.ww_add_submit_succeed, Toast.LENGTH_SHORT).show();
                                NotificationCenter.getInstance().postNotification(8287, null);

                                setResult(RESULT_OK);
                                WWEditCommonActivity.this.finish();
                                break;
                            case -8:
                                Toast.makeText(WWEditCommonActivity.this, R.string.result_code_wishwell_update_8, Toast.LENGTH_SHORT).show();
                                break;
                            case -2:
                                Toast.makeText(WWEditCommonActivity.this, R.string.result_code_wishwell_update_2, Toast.LENGTH_SHORT).show();
                                break;
                            case -1:
                                Toast.makeText(WWEditCommonActivity.this, R.string.operation_http_error, Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(WWEditCommonActivity.this, R.string.operation_http_error, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }

                    @Override
                    public void handleStatusFailure(HttpInvokeItem item,
                                                    boolean isCache) {
                        // On failure only the loading view is closed. The edits stay in place for
                        // another try.
                        LoadingView.dismiss();
                    }
                });
    }

    /**
     * 抄送的人
     */
    private void pickObserverUserActivity() {

        // Multi-select friend picker, preselected by observerUserIds. The result returns under
        // REQUESTCODE_CC_PEOPLE with a users extra.
        Intent intent = new Intent(this, PickFriendsActivity.class);
        intent.putExtra("isSingleSelected", false);
        intent.putExtra("selectedUsers", observerUserIds);
        intent.putExtra("AddLogo", R.drawable.menu_itask_back_selector);
        intent.putExtra("Merge", true);
        this.startActivityForResult(intent, WWConstDef.REQUESTCODE_CC_PEOPLE);
    }

    /**
     * 选择申请类型
     */
    private void selectApplyType(final ApplyItemView applyItemView) {
        // Builds the picker dialog. With one option it only writes that text to the row and never
        // shows the dialog. With no options nothing happens.
        final Dialog dialog = new Dialog(this, R.style.Translucent_NoTitle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);
        final NumberPicker np = (NumberPicker) dialog
                .findViewById(R.id.numberPicker);
        final TextView title = (TextView) dialog.findViewById(R.id.title);
        Button cancelBtn = (Button) dialog.findViewById(R.id.cannelBtn);
        Button commitBtn = (Button) dialog.findViewById(R.id.commitBtn);
        title.setText(getResources().getString(
                R.string.select_apply_type_title));

        if (typeValues != null && typeValues.length > 0) {
            if (typeValues.length == 1) {
                applyItemView.getRightTv().setText(typeValues[selectIndex]);
            } else {
                // The picker spans indexes 0 to length - 1 without wrapping and shows the option
                // texts. It starts on selectIndex.
                np.setMaxValue(typeValues.length - 1);
                np.setMinValue(0);
                np.setFocusable(true);
                np.setFocusableInTouchMode(true);
                np.setWrapSelectorWheel(false);
                np.setDisplayedValues(typeValues);
                selectedValue = typeValues[selectIndex];
                np.setValue(selectIndex);

                np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal,
                                              int newVal) {
                        // Changing the picker only updates the pending choice. Nothing reaches the
                        // wish until confirm.
                        selectedValue = typeValues[newVal];
                        selectIndex = newVal;
                    }
                });

                cancelBtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                commitBtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Confirm writes the choice into the row, the wish subject, extension SS0
                        // and the brief content, then serializes the brief information again.
                        // Cancel changes none of these.
                        applyItemView.getRightTv().setText(selectedValue);
                        dialog.dismiss();
                        // Re-reads the brief information from the wish before changing it.
                        information = wish.deserializeBriefInformation();
                        wish.setSubject(selectedValue);
                        wish.getExtension().setSS0(selectedValue);
                        information.setBriefContent(selectedValue);
                        wish.setBriefInformationJson(getBriefInformation(information));
                    }
                });

                dialog.show();
            }
        }
    }

    private String getBriefInformation(BriefInformation briefInformation) {
        // fastjson form, used while editing and for the snapshot comparison.
        return JSON.toJSONString(briefInformation);

    }

    protected String getBriefInformationJson(BriefInformation information) {
        // Form sent to the server by postNewWish, with exactly three keys.
        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        jsonWriter.name("Title").value(information.getTitle());
        jsonWriter.name("BriefContent").value(information.getBriefContent());
        if (information.getDescription() == null) {
            jsonWriter.name("Description").value("");
        } else {
            jsonWriter.name("Description").value(information.getDescription());
        }
        jsonWriter.endObject();
        return jsonWriter.close();
    }

    /**
     * Returns an index and the option texts, and also stores the texts in typeValues. The option
     * whose value equals the first default value is moved to the front. For example, options A, B,
     * C with a default matching B give B, A, C. The index returned is 0 in every case.
     */
    private Object[] getStringArrayAndIndex(MetaDataProperty property, ApplyItemView applyItemView) {
        Object[] objects = new Object[2];
        Integer index = 0;

        List<MetaDataOption> options = property.getOptions();
        if (null != options && options.size() > 0) {
            final int optionSize = options.size();
            typeValues = new String[optionSize];
            String defaultValue = "";
            if (null != property.getDefaultValues() && property.getDefaultValues().size() > 0) {
                defaultValue = property.getDefaultValues().get(0);
            }
            for (int i = 0; i < optionSize; i++) {
                MetaDataOption option = options.get(i);
                typeValues[i] = option.getText();
                // Each option value must be non-null, because equals is called on it. If several
                // match, the last one is moved.
                if (option.getValue().equals(defaultValue)) {
                    index = i;
                }
            }
            if (index != 0) {
                ArrayList<String> orderedValues = new ArrayList<>();
                for (int i = 0; i < typeValues.length; i++) {
                    orderedValues.add(typeValues[i]);
                }
                // intValue selects remove by position, not remove by object.
                String value = orderedValues.remove(index.intValue());
                orderedValues.add(0, value);
                for (int i = 0; i < orderedValues.size(); i++) {
                    typeValues[i] = orderedValues.get(i);
                }
                index = 0;
            }

            objects[0] = index;
            objects[1] = typeValues;
        } else {
            objects[0] = index;
            // No options give an empty array, so the type picker does nothing.
            typeValues = new String[0];
            objects[1] = typeValues;
        }

        return objects;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch replaces the state for the picker it launched. Results that are not OK leave
        // everything unchanged.
        if (requestCode == WWConstDef.REQUESTCODE_CC_PEOPLE && resultCode == WWConstDef.RESULT_OK) {
            // Replaces the observer users, then rebuilds their ids and participants.
            observerUsers = (ArrayList<DirectoryUser>) data.getExtras().get("users");
            if (observerUsers != null) {
                addGuidToList(observerUsers, WWConstDef.ADD_CC_PEOPLE);
            }
        } else if (requestCode == WWConstDef.REQUEST_ADD_APPROVE_PEOPLE_TO_COMMON_CODE &&
                resultCode == WWConstDef.RESULT_OK) {
            // Replaces the approver users, then rebuilds approver participants with fresh
            // positions.
            approverUsers = (ArrayList<DirectoryUser>) data.getExtras().get("users");
            if (approverUsers != null) {
                addGuidToList(approverUsers, WWConstDef.ADD_APPROVE_PEOPLE);
            }
        } else if (requestCode == WWConstDef.REQUEST_CODE_ADD_MATERIAL &&
                resultCode == WWConstDef.RESULT_OK) {

            // Replaces the file list, then rebuilds the wish's materials JSON and the row count.
            fileEntityList = (ArrayList<FileEntity>) data.getExtras().get(WWConstDef.MATERIAL_DELIVERY_KEY);
            if (fileEntityList != null) {
                addFileGuidToList(fileEntityList);
            }
        } else if (requestCode == WWConstDef.REQUESTCODE_SELECT_TIME && resultCode == WWConstDef.RESULT_OK) {
            if (data != null) {
                // The slot list and the day map both come back. updateExtensionValue writes the
                // slots into the wish.
                timeEntityList = (List<TimeEntity>) data.getExtras().get(WWConstDef.SELECT_TIME_BACK_TO_ADD_COMMON_ACTIVITY);
                selectTimeMap = (HashMap<String, TimeEntity>) data.getExtras().get(WWConstDef.SELECT_TIME_MAP_BACK_TO_ADD_COMMON_ACTIVITY);

                updateExtensionValue(timeEntityList);
            }
        } else if (requestCode == 9036 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Address selectedAddress = data.getParcelableExtra("addressData");

                // Needs at least three storage fields: address text, then latitude and longitude
                // times 10^9 truncated to long. For example, 31.5 becomes 31500000000.
                List<String> list = addressProperty.getStorageFields();
                int len = list.size();
                if (len > 0) {
                    ReflectUtil.reflectSetExtension(wish.getExtension(), list.get(0), selectedAddress.getAddress());
                    ReflectUtil.reflectSetExtension(wish.getExtension(), list.get(1), (long) (selectedAddress.getLatitude() * 1000000000));
                    ReflectUtil.reflectSetExtension(wish.getExtension(), list.get(2), (long) (selectedAddress.getLongitude() * 1000000000));
                }


                addressItemView.getRightTv().setText("" + selectedAddress.getAddress());
                // Hides the add arrow once an address is set.
                addressItemView.getRightArrow().setVisibility(View.GONE);

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 更新申请时长
     */
    private void updateExtensionValue(List<TimeEntity> timeList) {
        // Does nothing without a time property. An empty list only shows the zero-hours text and
        // leaves the extension values as they were.
        if (selectTimeProperty != null) {
            if (timeList == null || timeList.isEmpty()) { //时长列表为空 那么选择时长显示是0
                if (selectTimeView != null) {
                    selectTimeView.getRightTv().setText(getString(R.string.ww_add_leave_time_0_hours));
                }
                return;
            }
            double summaryTime = 0;
            int len = timeList.size();
            Date startTime = null;
            Date endTime = null;
            Calendar cal = Calendar.getInstance();
            JsonWriter jsonWriter = new JsonWriter();
            jsonWriter.beginObject();
            jsonWriter.name("TimeSlots");
            jsonWriter.beginArray();
            for (int i = 0; i < len; i++) {
                TimeEntity entity = timeList.get(i);
                // Tracks the earliest start and the latest end across all slots, compared in
                // milliseconds.
                if (i == 0) {
                    startTime = entity.getStartTime();
                    endTime = entity.getEndTime();
                } else {
                    if (DateFormatUtil.getMilliSecond(entity.getStartTime()) < DateFormatUtil.getMilliSecond(startTime)) {
                        startTime = entity.getStartTime();
                    }
                    if (DateFormatUtil.getMilliSecond(entity.getEndTime()) > DateFormatUtil.getMilliSecond(endTime)) {
                        endTime = entity.getEndTime();
                    }
                }
                summaryTime += entity.getHours();
                // Each slot becomes an object with IsFullDay, BeginTime and Length. BeginTime uses
                // DateFormatUtil.format2, and Length is in seconds.
                jsonWriter.beginObject();

                jsonWriter.name("IsFullDay").value(entity.isFullDay());

                cal.setTime(entity.getStartTime());
                jsonWriter.name("BeginTime").value(DateFormatUtil.convertFromMilSeconds(cal, DateFormatUtil.format2));

                cal.setTime(entity.getEndTime());
                jsonWriter.name("Length").value(entity.getDurationInSeconds());

                jsonWriter.endObject();
            }
            jsonWriter.endArray();
            // TimeZone is written as the fixed value 8.
            jsonWriter.name("TimeZone").value(8L);
            jsonWriter.endObject();
            // Needs four storage fields: total seconds, slot JSON, earliest start and latest end.
            // For example, 12 hours stores 43200 seconds.
            List<String> list = selectTimeProperty.getStorageFields();
            len = list.size();

            if (len > 0) {

                //时长
                ReflectUtil.reflectSetExtension(wish.getExtension(), list.get(0), (long) (summaryTime * 60 * 60));
                //时间段数组
                ReflectUtil.reflectSetExtension(wish.getExtension(), list.get(1), jsonWriter.close());
                //开始时间
                ReflectUtil.reflectSetExtension(wish.getExtension(), list.get(2), startTime);
                //结束时间
                ReflectUtil.reflectSetExtension(wish.getExtension(), list.get(3), endTime);
            }


            // Shows the total in 8-hour days. 16 hours shows 2 days, 20 hours shows 2 days and 4.0
            // hours, and 4 hours shows only 4.0 hours.
            if (0 == summaryTime % 8) {
                selectTimeView.getRightTv().setText(getString(R.string.ask_for_leave_time_string_day, (int) (summaryTime / (double) 8)));
            } else {
                if ((int) (summaryTime / (double) 8) == 0) {
                    selectTimeView.getRightTv().setText(getString(R.string.ask_for_leave_time_string_hours, String.valueOf(summaryTime % 8)));
                } else {
                    selectTimeView.getRightTv().setText(getString(R.string.ask_for_leave_time_string, (int) (summaryTime / (double) 8), String.valueOf(summaryTime % 8)));
                }
            }
        }
    }

    /**
     * Writes an Attachments array containing only entities with an upload time above 0, and shows
     * their count or the no-material text. A null or empty list writes {}.
     */
    protected void addFileGuidToList(ArrayList<FileEntity> attachments) {
        int itemCount = 0;
        if (attachments != null && !attachments.isEmpty()) {
            JsonWriter jsonWriter = new JsonWriter();
            jsonWriter.beginObject();
            jsonWriter.name("Attachments");
            jsonWriter.beginArray();
            for (FileEntity attachment : attachments) {
                // Files loaded by initMaterials carry their creation time as upload time, so they
                // are kept.
                if (attachment.getUploadTime() > 0) //此字段用来判断是否上传成功
                {
                    itemCount++;
                    jsonWriter.beginObject();
                    jsonWriter.name("Id").value(attachment.getId().toString());
                    jsonWriter.name("Mime").value(attachment.getMiniType());
                    jsonWriter.name("Name").value(attachment.getFileName());
                    jsonWriter.name("Size").value(attachment.getFileSize());
                    // The local upload time is converted to UTC before it is written.
                    jsonWriter.name("CreatedTime").value(DateTimeUtility.convertLocalToUtc(attachment.getRealUploadTime()));
                    jsonWriter.endObject();
                }
            }
            jsonWriter.endArray();
            jsonWriter.endObject();
            wish.setMaterialsJson(jsonWriter.close());
        } else {
            wish.setMaterialsJson("{}");
        }

        materialItemView.getRightTv().setText(itemCount <= 0 ? getString(R.string.no_add_material) : String.valueOf(itemCount));

    }

    /**
     * Rebuilds observer or approver participants from the picker's users. Observers all get
     * position 0. Approvers get 1, 2, 3 and so on in picker order, after the applicant at 0.
     */
    private void addGuidToList(ArrayList<DirectoryUser> users, int type) {
        if (type == WWConstDef.ADD_CC_PEOPLE) {
            // Clears both lists before refilling, so removed users leave the ids and the
            // participants.
            observerUserIds.clear();
            observerWishParticipantList.clear();
            if (users.size() > 0) {
                observerItemView.getRightTv().setText(
                        getString(R.string.apply_item_cc_right_total_string,
                                users.size()));
                Iterator<DirectoryUser> iterator = users.iterator();
                while (iterator.hasNext()) {
                    DirectoryUser user = iterator.next();
                    observerUserIds.add(user.id);
                    WishParticipant wishParticipant = new WishParticipant();
                    wishParticipant.setUserId(user.id);
                    wishParticipant.setPosition(0);
                    wishParticipant
                            .setRole(WishParticipantRole.Observer);
                    observerWishParticipantList.add(wishParticipant);
                }
            } else {
                observerItemView.getRightTv().setText("");
            }
        } else if (type == WWConstDef.ADD_APPROVE_PEOPLE) {
            approverWishParticipantList.clear();
            if (users.size() > 0) {
                approverItemView.getRightTv()
                        .setText(getString(
                                R.string.apply_item_shen_right_total_string, users.size()));
                Iterator<DirectoryUser> iterator = users.iterator();
                int i = 0;
                while (iterator.hasNext()) {
                    DirectoryUser user = iterator.next();
                    WishParticipant wishParticipant = new WishParticipant();
                    wishParticipant.setUserId(user.id);
                    wishParticipant
                            .setRole(WishParticipantRole.Approver);
                    wishParticipant.setPosition(i + 1);
                    approverWishParticipantList.add(wishParticipant);
                    i++;

                }
            } else {
                // No approvers left: show the not-set text. submitApply will then refuse to post.
                approverItemView.getRightTv().setText(
                        getString(
                                R.string.new_apply_shenpi_no_setting));
            }
        }
    }

    /**
     * 初始化请假时长
     */
    private void initLeaveTime() {
        // Rebuilds time slots from the JSON in extension field US0. An empty value makes the
        // JSONObject constructor throw JSONException, which is caught, so no slots or total are
        // shown.
        String timeSlotsJson = "";
        try {
            timeSlotsJson = wish.getExtension().getUS0();
            if (TextUtils.isEmpty(timeSlotsJson)) {
                timeSlotsJson = "";
            }
            List<WishExtensionTime> list = WishExtensionTime.parseWishExtensionTime(new JSONObject(timeSlotsJson));
            String key = "";
            float summaryTime = 0;
            for (WishExtensionTime wishExtensionTime : list) {
                Date beginTime = wishExtensionTime.getBeginTime();
                // Day key in yyyy/MM/dd form, matching the picker's map keys.
                key = DateTimeUtility.getDateTimeString(beginTime,
                        "yyyy/MM/dd");
                float time = wishExtensionTime.getDurationInHours();
                summaryTime += time;
                Calendar cal = Calendar.getInstance();
                cal.setTime(beginTime);

                TimeEntity entity = new TimeEntity();
                entity.setHours(time);
                entity.setCal(cal);
                entity.setKey(key);
                entity.setEndTime(wishExtensionTime.getEndTime());
                entity.setStartTime(wishExtensionTime.getBeginTime());
                entity.setFullDayBySwitch(wishExtensionTime.isFullDay());
                entity.setIsFullDay(wishExtensionTime.isFullDay());
                // Each slot is added to the list. The map keeps one slot per day, the last one
                // when a day repeats.
                timeEntityList.add(entity);
                if (selectTimeMap == null) {
                    selectTimeMap = new HashMap<String, TimeEntity>();
                }
                selectTimeMap.put(key, entity);
            }

                // Same 8-hour day display as updateExtensionValue. For example, 12 hours shows 1
                // day and 4.0 hours.
                if (0 == summaryTime % 8) {
                    selectTimeView.getRightTv().setText(getString(R.string.ask_for_leave_time_string_day, (int) (summaryTime / 8)));
                } else {
                    if ((int) (summaryTime / 8) == 0) {
                        selectTimeView.getRightTv().setText(getString(R.string.ask_for_leave_time_string_hours, String.valueOf(summaryTime % 8)));
                    } else {
                        selectTimeView.getRightTv().setText(getString(R.string.ask_for_leave_time_string, (int) (summaryTime / 8), String.valueOf(summaryTime % 8)));
                    }
                }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initParticipants() {
        // Splits the wish's participants into approvers and observers, skipping other roles such
        // as the applicant. Approvers are then sorted by ascending position.
        List<WishParticipant> participants = wish.getParticipants();

        if (participants != null) {
            for (WishParticipant wishParticipant : participants) {

                if (wishParticipant.getRole() == WishParticipantRole.Approver) {
                    approverWishParticipantList.add(wishParticipant);
                } else if (wishParticipant.getRole() == WishParticipantRole.Observer) {
                    observerWishParticipantList.add(wishParticipant);
                }

            }
            Collections.sort(approverWishParticipantList, new Comparator<WishParticipant>() {
                @Override
                public int compare(WishParticipant lhs, WishParticipant rhs) {
                    return lhs.getPosition() < rhs.getPosition() ? -1 : 1;
                }
            });
        }
    }


    /**
     * Returns false when the current approvers match the stored ones: same count, and each one
     * found by containsApprover with its user id and position. With no stored participants, only a
     * non-empty current list counts as a change.
     */
    private boolean checkApproverWishParticipantIsChanged() {

        boolean ret = true;

        List<WishParticipant> participants = wish.getParticipants();
        List<WishParticipant> approverWishParticipants = new ArrayList<>();

        if (participants != null) {
            for (WishParticipant wishParticipant : participants) {

                if (wishParticipant.getRole() == WishParticipantRole.Approver) {
                    approverWishParticipants.add(wishParticipant);
                }
            }


            boolean isSameApprover = true;

            if (this.approverWishParticipantList.size() != approverWishParticipants.size()) {
                isSameApprover = false;
            } else {
                for (WishParticipant item : this.approverWishParticipantList) {

                    if (!wish.containsApprover(item.getUserId(), item.getPosition())) {
                        isSameApprover = false;
                        break;
                    }
                }
            }
            if (isSameApprover) {
                ret = false;
            }
        } else {

            if (this.approverWishParticipantList.size() <= 0) {
                ret = false;
            }

        }

        return ret;
    }

    /**
     * Returns true when a stored approver's user id is missing from the current approvers. Order
     * is ignored, so swapping A and B from positions 1, 2 to 2, 1 is not a deletion, but dropping
     * B is. No stored approvers means nothing was deleted.
     */
    private boolean checkApproverWishParticipantIsHaveDeleted() {

        boolean ret = false;

        List<WishParticipant> participants = wish.getParticipants();
        List<WishParticipant> approverWishParticipants = new ArrayList<>();

        if (participants != null) {
            for (WishParticipant wishParticipant : participants) {

                if (wishParticipant.getRole() == WishParticipantRole.Approver) {
                    approverWishParticipants.add(wishParticipant);
                }
            }


            if (approverWishParticipants.isEmpty()) { //如果上一个列表为空  那么就没有删除过
                ret = false;
            } else {
                if (this.approverWishParticipantList.isEmpty()) {
                    ret = true;
                } else {
                    for (WishParticipant item : approverWishParticipants) {

                        boolean haveThisOne = false;

                        for (WishParticipant itemCheck : this.approverWishParticipantList) {

                            if (item.getUserId().equals(itemCheck.getUserId())
                                    && item.getRole() == itemCheck.getRole()) {
                                haveThisOne = true;
                                break;
                            }
                        }
                        if (!haveThisOne) {
                            // Stops at the first stored approver that is missing.
                            return true;
                        }
                    }
                }

            }

        }

        return ret;
    }


    /**
     * Same comparison as for approvers, except containsObserver matches by user id only, so
     * observer positions play no part.
     */
    private boolean checkObserverWishParticipantIsChanged() {
        boolean ret = true;

        List<WishParticipant> participants = wish.getParticipants();
        List<WishParticipant> observerWishParticipants = new ArrayList<>();

        if (participants != null) {
            for (WishParticipant wishParticipant : participants) {

                if (wishParticipant.getRole() == WishParticipantRole.Observer) {
                    observerWishParticipants.add(wishParticipant);
                }
            }


            boolean isSameObserver = true;

            if (this.observerWishParticipantList.size() != observerWishParticipants.size()) {
                isSameObserver = false;
            } else {
                for (WishParticipant item : this.observerWishParticipantList) {

                    if (!wish.containsObserver(item.getUserId())) {
                        isSameObserver = false;
                        break;
                    }
                }
            }
            if (isSameObserver) {
                ret = false;
            }
        } else {

            if (this.observerWishParticipantList.size() <= 0) {
                ret = false;
            }

        }

        return ret;
    }

    /**
     * Looks up each approver's directory user and appends it to approverUsers in onSuccess. The
     * row count includes only users added by the time the loop ends. A failed lookup is only
     * logged.
     */
    private void initApproversData() {
        if (approverWishParticipantList == null
                || approverWishParticipantList.size() <= 0) {
            approverItemView.getRightTv()
                    .setText(getResources().getString(
                            R.string.new_apply_shenpi_no_setting));
            return;
        }
        int len = approverWishParticipantList.size();
        for (int i = 0; i < len; i++) {
            WishParticipant wishParticipant = approverWishParticipantList
                    .get(i);
            DirectoryRepository dir = CollaborationHeart.getDirectoryRepository();
            dir.getUser(wishParticipant.getUserId(),
                    new DirectoryRepository.OnUserData() {

                        @Override
                        public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                            approverUsers.add(user);
                        }

                        @Override
                        public void onFailure() {
                            Logger.error(
                                    "WWEditActivity",
                                    "Failed to get user from DirectoryRepository");
                        }
                    });
        }

        if (approverUsers.size() > 0) {
            approverItemView.getRightTv()
                    .setText(getResources().getString(
                            R.string.apply_item_shen_right_total_string,
                            approverUsers.size()));
        } else {
            approverItemView.getRightTv().setText("");
        }

    }

    /**
     * Looks up only the first observer. That lookup's onSuccess then shows the count of all
     * observers. A failure only logs and leaves the row as it was.
     */
    private void initObserversData() {
        WishParticipant observer = null;
        if (observerWishParticipantList == null
                || observerWishParticipantList.size() <= 0) {
            observerItemView.getRightTv().setText("");
            return;
        }
        observer = observerWishParticipantList.get(0);
        DirectoryRepository dir = CollaborationHeart.getDirectoryRepository();
        dir.getUser(observer.getUserId(),
                new DirectoryRepository.OnUserData() {

                    @Override
                    public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                        if (observerWishParticipantList.size() > 0) {
                            observerItemView
                                    .getRightTv()
                                    .setText(
                                            getString(
                                                    R.string.apply_item_cc_right_total_string,
                                                    observerWishParticipantList
                                                            .size()));
                        } else {
                            observerItemView.getRightTv().setText("");
                        }
                    }

                    @Override
                    public void onFailure() {
                        Logger.error(
                                "WWEditActivity",
                                "Failed to get user from DirectoryRepository");
                    }
                });

        // Seeds the picker's preselection with every observer's id.
        for (WishParticipant participant : observerWishParticipantList) {
            observerUserIds.add(participant.getUserId());
        }

    }

    /**
     * Turns the wish's materials JSON into FileEntity items with wish id, type, name, local path
     * and MIME type. An empty value or an empty list leaves the row at its default text. A JSON
     * error is only printed.
     */
    private void initMaterials() {
        if (TextUtils.isEmpty(wish.getMaterialsJson())) {
            return;
        }
        try {
            ArrayList<Attachment> attachments = Attachment.deserialize(new JSONObject(wish.getMaterialsJson()));
            if (attachments == null || attachments.isEmpty()) {
                return;
            }
            int itemCount = 0;
            for (Attachment attachment : attachments) {
                itemCount++;
                FileEntity fileEntity = new FileEntity();
                fileEntity.setWishId(wish.getId());
                fileEntity.setId(attachment.id);
                // Attachment types other than IMAGE and FILE leave the entity type unset.
                if (attachment.type == AttachmentType.IMAGE) {
                    fileEntity.setType(FileEntityType.Image);
                } else if (attachment.type == AttachmentType.FILE) {
                    fileEntity.setType(FileEntityType.File);
                }
                fileEntity.setFileName(attachment.name);
                // The creation time becomes the upload time, which marks the entry as uploaded for
                // addFileGuidToList.
                fileEntity.setUploadTime(attachment.CreatedDate.getTime());
                fileEntity.setPath(AttachmentDirectory.getWishingWishAttachmentPath(wish.getId(), attachment.id.toString()));

                fileEntity.setMiniType(attachment.mimeType);
                fileEntity.setRealUploadTime(attachment.CreatedDate);

                fileEntityList.add(fileEntity);
            }

            materialItemView.getRightTv().setText(itemCount <= 0 ? getResources()
                    .getString(R.string.no_add_material) : String.valueOf(itemCount));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets fixed titles, icons and default right texts for the approver, observer, material and
     * explain rows. It hides some bottom lines and the explain arrow.
     */
    private void showOrHideLines() {
        approverItemView.getTitleTv().setText(
                getString(R.string.new_apply_shenpi_string));
        approverItemView.getBottomLine().setVisibility(View.GONE);
        approverItemView.getRightTv().setText(
                getString(R.string.new_apply_shenpi_no_setting));

        observerItemView.getTitleTv().setText(
                getString(R.string.new_apply_cc_string));
        observerItemView.getRightArrow().setBackgroundResource(R.drawable.append_icon);

        materialItemView.getBottomLine().setVisibility(View.GONE);
        materialItemView.getTitleTv().setText(
                getString(R.string.new_apply_material_string));

        explainItemView.getRightArrow().setVisibility(View.GONE);
        explainItemView.getBottomLine().setVisibility(View.GONE);
        explainItemView.getTitleTv().setText(
                getString(R.string.new_apply_explain_string));

        materialItemView.getRightTv().setText(
                getString(R.string.no_add_material));
    }

    /**
     * Accessors that expose the fixed rows and the explain field.
     */
    public ApplyItemView getApproverItemView() {
        return approverItemView;
    }

    public ApplyItemView getObserverItemView() {
        return observerItemView;
    }

    public ApplyItemView getMaterialItemView() {
        return materialItemView;
    }

    public ApplyItemView getExplainItemView() {
        return explainItemView;
    }

    public LinearLayout getApplyTypeContentLl() {
        return applyTypeContentLl;
    }

    public EditText getExplainDetail() {
        return explainDetail;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always returns true, so the default back handling never runs here.
        // onBackPressed runs only from the abandon dialog's confirm button. A fast repeated press
        // skips the dialog but is still consumed.
        boolean res = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            KeyboardManager.hideKeyboard(mContext);
            if (!Utils.isFastDoubleClick()) {
                DialogUtility.showAlertDialog(WWEditCommonActivity.this, R.string.ww_edit_dialog_abandon_message,
                        R.string.ww_add_dialog_abandon,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onBackPressed();
                            }
                        });
            }
            res = true;
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }
}
