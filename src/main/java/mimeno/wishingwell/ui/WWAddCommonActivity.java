/*
 * Builds and submits a generic application form from a WishTemplate. onCreate restores saved draft
 * state, sets up fixed rows for approvers, observers, materials and explanation, then adds one
 * dynamic row per template metadata property (type choice, time, amount, address, number or text).
 * Text watchers and results from picker screens write values into one WishExtension held by the
 * wish, and into participant lists and JSON strings on the wish. The init calls in onCreate must
 * keep their order, since later ones read the template, views, wish and participant lists that
 * earlier ones create. Submitting validates required properties and approvers, sends the wish with
 * its files asynchronously, saves the chosen people per template on success and returns the new
 * wish to the caller.
 */
package mimeno.wishingwell.ui;

import android.app.Activity;
import android.app.Dialog;
import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.wishingwell.entity.FileEntity;
import mimeno.wishingwell.entity.TimeEntity;
import mimeno.wishingwell.invokeitems.AddWishInvokeItem;
import mimeno.wishingwell.model.Address;
import mimeno.wishingwell.model.BriefInformation;
import mimeno.wishingwell.model.MetaDataOption;
import mimeno.wishingwell.model.MetaDataProperty;
import mimeno.wishingwell.model.Wish;
import mimeno.wishingwell.model.WishExtension;
import mimeno.wishingwell.model.WishParticipant;
import mimeno.wishingwell.model.WishParticipantRole;
import mimeno.wishingwell.model.WishTemplate;
import mimeno.wishingwell.ui.utils.DateFormatUtil;
import mimeno.wishingwell.ui.utils.FileSaveUtils;
import mimeno.wishingwell.ui.utils.ReflectUtil;
import mimeno.wishingwell.ui.utils.WWConstDef;
import mimeno.wishingwell.ui.widget.ApplyItemView;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.PickFriendsActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.KeyboardManager;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.internal.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

/**
 * All form state lives in fields that are read both when rows are built and when submitApply
 * validates. A new metadata type therefore needs a row builder reached from addViewToContent and,
 * if it is required, a matching check in submitApply.
 */
public class WWAddCommonActivity extends BaseActivity {

    /**
     * Container that receives the dynamic rows added by addViewToContent, in template metadata
     * order.
     */
    private LinearLayout applyTypeContentLl;
    private ApplyItemView approverItemView;
    private ApplyItemView observerItemView;
    private ApplyItemView materialItemView;
    private ApplyItemView explainItemView;
    private EditText explainDetailEt;


    /**
     * Option texts of the type property, filled by getStringArrayAndIndex; the picker dialog
     * indexes it with selectIndex.
     */
    private String[] typeValues;
    /**
     * Brief information last built or deserialized; submitApply serializes whichever object was
     * assigned here last.
     */
    private BriefInformation information;
    /**
     * Ids of the chosen observers, rebuilt by addGuidToList and passed to the friend picker as its
     * preselection.
     */
    private ArrayList<Guid> observerUserIds = new ArrayList<Guid>();
    private ArrayList<DirectoryUser> observerUsers;
    private ArrayList<DirectoryUser> approverUsers = new ArrayList<DirectoryUser>();
    /**
     * Material files from the file screen; sent with the wish on submit and summarized into the
     * materials JSON by addFileGuidToList.
     */
    private ArrayList<FileEntity> fileEntityList = new ArrayList<FileEntity>();
    /**
     * Extension object attached to the wish in initWish; row watchers and picker results write
     * their storage fields here so the wish carries them on submit.
     */
    private WishExtension extension = new WishExtension();
    /**
     * Chosen time slots; submitApply refuses to send when a time property exists and this list is
     * null or empty.
     */
    private ArrayList<TimeEntity> timeEntityList = new ArrayList<>();
    /**
     * Set only when the template has an address property; the address branch of onActivityResult
     * reads its storage fields.
     */
    private MetaDataProperty addressProperty;
    private ApplyItemView addressItemView;
    /**
     * Index of the chosen type option, -1 meaning none yet. It is saved across recreation so a
     * restored choice overrides the template default.
     */
    private int selectIndex = -1;
    private String selectedValue;
    /**
     * Approver participants, rebuilt in place by addGuidToList whenever the approver selection
     * changes.
     */
    private List<WishParticipant> approverWishParticipantList;
    /**
     * Observer participants, rebuilt in place by addGuidToList whenever the observer selection
     * changes.
     */
    private List<WishParticipant> observerWishParticipantList;
    /**
     * Participant list sent with the wish: index 0 holds the applicant added in initWish, and
     * submitApply appends approvers and observers after it.
     */
    private List<WishParticipant> wishParticipantList;
    /**
     * The draft being built; initWish creates it unless it was restored from saved state.
     */
    private Wish wish;
    /**
     * Template from the launching intent; read by the title bar, the row builders, initWish and
     * submitApply.
     */
    private WishTemplate template;
    /**
     * Slot map returned by the time picker and handed back to it so the picker can show the
     * earlier selection.
     */
    private HashMap<String, TimeEntity> selectTimeMap;
    /**
     * Confirm text view in the title bar; its click submits the form.
     */
    private TextView titleTextBtn;
    /**
     * Time row view; stays null when the template has no time property.
     */
    private ApplyItemView selectTimeItemView;
    /**
     * Set only when the template has a time property; updateExtensionValue returns at once while
     * it is null.
     */
    private MetaDataProperty selectTimeProperty;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must run first because the title bar and views read the template it loads.
        init(savedInstanceState);
        setAbContentView(R.layout.ww_add_common_activity);
        // initActionBar creates titleTextBtn, which setListener binds, so it must precede
        // setListener.
        initActionBar();
        setupView();
        setListener();
        // initWish reads explainDetailEt from setupView and creates the wish and participant lists
        // that initTemplate, initApproverData and initObserverData write to, so it must come
        // before them.
        initWish();
        initTemplate();
        initApproverData();
        initObserverData();
        if (!AppProfileUtils.allowCreatingMoudle(this, WishingWellApplication.WishingWellAppId)) {
            DialogUtility.showExpiredDialog(this);
        }
    }

    /**
     * Restores the draft fields that onSaveInstanceState wrote when the activity is recreated; on
     * a fresh start they keep their field defaults. The template always comes from the launching
     * intent, and the rest of onCreate uses it without a null check, so the caller must supply it.
     */
    private void init(Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            wish = savedInstanceState.getParcelable("wish");
            selectIndex = savedInstanceState.getInt("selectIndex");
            timeEntityList = (ArrayList<TimeEntity>) savedInstanceState.getSerializable("timeEntityList");
            selectTimeMap = (HashMap<String, TimeEntity>) savedInstanceState.getSerializable("selectTimeMap");
            observerUsers = (ArrayList<DirectoryUser>) savedInstanceState.getSerializable("observerUsers");
            approverUsers = (ArrayList<DirectoryUser>) savedInstanceState.getSerializable("approverUsers");
        }
        template = (WishTemplate) getIntent().getParcelableExtra(WWConstDef.WISHTEMPLATE_KEY);
    }

    /**
     * Binds the fixed rows, uses the template display name as the explanation hint and refills the
     * explanation from a restored wish. The text is set before setListener attaches the watcher,
     * so this setText does not write back into the wish.
     */
    private void setupView() {
        applyTypeContentLl = (LinearLayout) findViewById(R.id.apply_type_content);
        approverItemView = (ApplyItemView) findViewById(R.id.approver_itemView);
        observerItemView = (ApplyItemView) findViewById(R.id.observer_itemview);
        materialItemView = (ApplyItemView) findViewById(R.id.material);
        explainItemView = (ApplyItemView) findViewById(R.id.explain);
        explainDetailEt = (EditText) findViewById(R.id.add_explain);
        String explain = template.getDisplayName().getName(this);
        explainDetailEt.setHint(explain);
        showOrHideLines();
        if (null != wish && !TextUtils.isEmpty(wish.getContent())) {
            explainDetailEt.setText(wish.getContent());
        }
    }

    /**
     * The title shows the template name with a tappable info drawable; the right-hand text view
     * built here becomes the submit button bound in responseToCommit.
     */
    private void initActionBar() {
        AbTitleBar mAbTitleBar = getTitleBar();
        mAbTitleBar.setTitleText(template.getName());
        mAbTitleBar.setLogo(R.drawable.menu_ww_back_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_setting_bg));
        mAbTitleBar.setTitleView(getResources().getDrawable(R.drawable.warning_blue));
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

    /**
     * 设置监听事件
     */
    private void setListener() {
        addExplainTextChangedListener();
        responseToApprover();
        responseToObserver();
        responseToMaterial();
        responseToCommit();
        responseToTitleBar();
        responseToBack();
    }


    /**
     * Tapping the title opens the instructions screen with the template description as its text.
     */
    private void responseToTitleBar() {
        mAbTitleBar.getTitleTextLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every row and title-bar click handler in this class checks
                // Utils.isFastDoubleClick so a rapid second tap does not open a screen or submit
                // twice.
                if (!Utils.isFastDoubleClick()) { // 防连点
                    Intent intent = new Intent(WWAddCommonActivity.this, WWApplyInstructionsActivity.class);
                    intent.putExtra(WWConstDef.APPLY_INSTRUCTION_KEY, template.getDescription());
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * The logo acts as back: it hides the keyboard and asks for confirmation before leaving, the
     * same flow as the hardware back key in onKeyDown.
     */
    private void responseToBack() {
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.isFastDoubleClick()) {
                    KeyboardManager.hideKeyboard(mContext);
                    DialogUtility.showAlertDialog(WWAddCommonActivity.this, R.string.ww_add_dialog_abandon_message, R.string
                            .ww_add_dialog_abandon, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Calling onBackPressed directly leaves without going through
                            // onKeyDown, so the confirmation dialog is not shown again.
                            onBackPressed();
                        }
                    });
                }
            }
        });
    }

    private void responseToCommit() {
        titleTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.isFastDoubleClick()) { // 防连点
                    submitApply();
                }
            }
        });
    }

    /**
     * Before opening the file screen, each file already held is marked as uploaded, then the list
     * and the wish id are passed; the edited list returns under REQUEST_CODE_ADD_MATERIAL.
     */
    private void responseToMaterial() {
        materialItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.isFastDoubleClick()) { // 防连点
                    Intent intent = new Intent(WWAddCommonActivity.this, WWAddFilesActivity.class);
                    if (null != fileEntityList) {
                        for (FileEntity item : fileEntityList) {
                            item.setUploadState(FileEntity.UploadState.SUCCESS_UPLOAD);
                        }
                    }
                    intent.putExtra(WWConstDef.MATERIAL_DELIVERY_KEY, fileEntityList);
                    intent.putExtra("WishId", wish.getId());
                    startActivityForResult(intent, WWConstDef.REQUEST_CODE_ADD_MATERIAL);
                }
            }
        });
    }

    private void responseToObserver() {
        observerItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.isFastDoubleClick()) { // 防连点
                    pickObserverUserActivity();
                }

            }
        });
    }

    /**
     * Opens the approver picker preloaded with the current approvers; the result comes back to
     * onActivityResult under the same request code.
     */
    private void responseToApprover() {
        approverItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.isFastDoubleClick()) { // 防连点
                    Intent intent = new Intent(WWAddCommonActivity.this, WWAddApprovePersonActivity.class);
                    intent.putExtra(WWConstDef.HAS_SELECT_APPROVE_PEOPLE, approverUsers);
                    startActivityForResult(intent, WWConstDef.REQUEST_ADD_APPROVE_PEOPLE_TO_COMMON_CODE);
                }
            }
        });
    }


    /**
     * Saves the draft fields that init reads back; the keys here and in init must match.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("wish", wish);
        outState.putInt("selectIndex", selectIndex);
        outState.putSerializable("timeEntityList", timeEntityList);
        outState.putSerializable("selectTimeMap", selectTimeMap);
        outState.putSerializable("observerUsers", observerUsers);
        outState.putSerializable("approverUsers", approverUsers);

    }

    /**
     * Adds one row per metadata property in template order. Each row gets fresh layout params
     * because the builders set margins on them.
     */
    private void initTemplate() {
        List<MetaDataProperty> list = template.deserializeMetaData();
        if (null != list && !list.isEmpty()) {
            for (MetaDataProperty property : list) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                        .MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                addViewToContent(property, params);
            }
        }
    }

    /**
     * Dispatches on the property type; a type matching none of these constants adds no row.
     */
    private void addViewToContent(MetaDataProperty property, LinearLayout.LayoutParams params) {
        if (WWConstDef.APPLY_TYPE.equals(property.getType())) {
            addApplyTypeViewToContent(property, params);
        } else if (WWConstDef.APPLY_TIME.equals(property.getType())) {
            addApplyTimeViewToContent(property, params);
        } else if (WWConstDef.APPLY_TOTAL_COUNT.equals(property.getType())) {
            addApplyTotalCountToContent(property, params);
        } else if (WWConstDef.APPLY_ADDRESS.equals(property.getType())) {
            addApplyAddressToContent(property, params);
        } else if (WWConstDef.APPLY_NUM.equals(property.getType())) {
            addApplyNumToContent(property, params);
        } else if (WWConstDef.APPLY_STRING.equals(property.getType())) {
            addApplyStringToContent(property, params);
        }
    }

    /**
     * Whole-number row: the number keyboard and a 10-character limit keep input to digits that the
     * watcher can parse. The unit label of the shared layout is hidden.
     */
    private void addApplyNumToContent(final MetaDataProperty property, LinearLayout.LayoutParams params) {
        View view = View.inflate(this, R.layout.apply_item_total_count_view, null);
        final EditText editText = (EditText) view.findViewById(R.id.apply_item_right_tv);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        TextView title = (TextView) view.findViewById(R.id.apply_item_title);
        View unit = view.findViewById(R.id.apply_item_unit_tv);
        unit.setVisibility(View.GONE);
        // The localized display name wins; the raw property name is the fallback when it is empty.
        String name = property.getDispalyNames().getName(this);
        if (TextUtils.isEmpty(name)) {
            title.setText(property.getName());
        } else {
            title.setText(name);
        }
        params.setMargins(0, DensityUtils.dp2px(15), 0, 0);
        applyTypeContentLl.addView(view, params);
        addApplyNumTextChangedListener(property, editText);
    }

    /**
     * Free-text row; the entered text is stored as it is in the first storage field.
     */
    private void addApplyStringToContent(final MetaDataProperty property, LinearLayout.LayoutParams params) {
        View view = View.inflate(this, R.layout.apply_item_string_view, null);
        final EditText editText = (EditText) view.findViewById(R.id.apply_item_right_tv);
        TextView title = (TextView) view.findViewById(R.id.apply_item_title);
        String name = property.getDispalyNames().getName(this);
        // The first storage field's prefix picks the length limit, in any case: "ss" allows 64
        // characters and "ms" 512. Other prefixes have no limit.
        String key = property.getStorageFields().get(0);
        if (key.toLowerCase().startsWith("ss")) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        } else if (key.toLowerCase().startsWith("ms")) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(512)});
        }
        if (TextUtils.isEmpty(name)) {
            title.setText(property.getName());
        } else {
            title.setText(name);
        }
        params.setMargins(0, DensityUtils.dp2px(15), 0, 0);
        applyTypeContentLl.addView(view, params);
        addApplyStringTextChangedListener(property, editText);
    }

    /**
     * On every change the whole current text is written to the first storage field. Empty text
     * writes an empty string through wish.getExtension(), so a cleared field does not keep the old
     * text.
     */
    private void addApplyStringTextChangedListener(final MetaDataProperty property, final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int
                    after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int
                    count) {
                String value = editText.getText().toString();
                if (!TextUtils.isEmpty(value)) {
                    String key = property.getStorageFields().get(0);
                    ReflectUtil.reflectSetExtension(extension, key, value);
                } else {
                    String key = property.getStorageFields().get(0);
                    ReflectUtil.reflectSetExtension(wish.getExtension(), key, "");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Parses the digits and stores them unscaled as a long; empty text is stored as 0, which
     * submitApply treats as not filled. Example: typing 42 stores 42.
     */
    private void addApplyNumTextChangedListener(final MetaDataProperty property, final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int
                    after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int
                    count) {
                String value = editText.getText().toString();
                if (TextUtils.isEmpty(value)) {
                    value = "0";
                }
                if (null != value && !"".equals(value)) {
                    double price = Double.valueOf(value);
                    long total = (long) (1d * price);
                    String key = property.getStorageFields().get(0);
                    ReflectUtil.reflectSetExtension(extension, key, total);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Address row starts with empty text and an add icon; a picked address later replaces the text
     * and hides the icon.
     */
    private void addApplyAddressToContent(final MetaDataProperty property, LinearLayout.LayoutParams params) {
        addressProperty = property;
        addressItemView = new ApplyItemView(this);
        String name = property.getDispalyNames().getName(this);
        if (TextUtils.isEmpty(name)) {
            addressItemView.getTitleTv().setText(property.getName());
        } else {
            addressItemView.getTitleTv().setText(name);
        }
        addressItemView.getRightTv().setText("");
        addressItemView.getRightArrow().setBackgroundResource(R.drawable.append_icon);
        params.setMargins(0, DensityUtils.dp2px(15), 0, 0);
        applyTypeContentLl.addView(addressItemView, params);
        responseToApplySelectAddress();
    }

    /**
     * Request code 9036 ties this launch to the address branch of onActivityResult; both places
     * must use the same value.
     */
    private void responseToApplySelectAddress() {
        addressItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) { // 防连点
                    Intent intent = new Intent(WWAddCommonActivity.this, AddAddressActivity.class);
                    startActivityForResult(intent, 9036);
                }
            }
        });
    }

    /**
     * Amount row accepting decimals; its watcher limits the text to 10 integer digits and 2
     * decimals and stores the value scaled by 10000.
     */
    private void addApplyTotalCountToContent(final MetaDataProperty property, LinearLayout.LayoutParams params) {
        View view = View.inflate(this, R.layout.apply_item_total_count_view, null);
        final EditText editText = (EditText) view.findViewById(R.id.apply_item_right_tv);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        TextView title = (TextView) view.findViewById(R.id.apply_item_title);
        String name = property.getDispalyNames().getName(this);
        if (TextUtils.isEmpty(name)) {
            title.setText(property.getName());
        } else {
            title.setText(name);
        }
        params.setMargins(0, DensityUtils.dp2px(15), 0, 0);
        applyTypeContentLl.addView(view, params);
        addApplyTotalCountTextChangedListener(property, editText);
    }

    /**
     * Each change is forwarded with its changed range so calculateApplyTotalCount can remove the
     * last insertion when the text is too long.
     */
    private void addApplyTotalCountTextChangedListener(final MetaDataProperty property, final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                calculateApplyTotalCount(s, start, count, editText, property);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Normalizes the amount text, then stores it. With a dot and more than two decimals, the text
     * is cut to two decimals when the dot is at index 10 or less; otherwise the characters just
     * inserted at start..start+count are removed. Without a dot, text over 10 characters keeps its
     * first 10. Each setText re-enters this method through the watcher with the corrected text,
     * which then passes the checks. Example: typing 5 after 12.34 gives 12.345, which becomes
     * 12.34.
     */
    private void calculateApplyTotalCount(CharSequence s, int start, int count, EditText editText, MetaDataProperty
            property) {
        String editStr = String.valueOf(s);
        if (editStr.toString().contains(".")) {
            // Digits after the dot are length - 1 - dot index; for 12.345 that is 6 - 1 - 2 = 3,
            // which exceeds 2.
            if (editStr.length() - 1 - editStr.toString().indexOf(".") > 2) {
                if (editStr.toString().indexOf(".") <= 10) {
                    editStr = s.subSequence(0, s.toString().indexOf(".") + 3).toString();
                    editText.setText(editStr);
                    editText.setSelection(start);
                } else if (editStr.toString().indexOf(".") > 10) {
                    CharSequence begin = editStr.subSequence(0, start);
                    CharSequence end = editStr.substring(start + count);
                    editStr = begin.toString() + end.toString();
                    editText.setText(editStr);
                    editText.setSelection(start);
                }
            } else {
                // With at most two decimals, an integer part longer than 10 digits has the
                // just-typed characters removed.
                if (editStr.toString().indexOf(".") > 10 && editStr.toString().indexOf(".") > 10) {
                    CharSequence begin = editStr.subSequence(0, start);
                    CharSequence end = editStr.substring(start + count);
                    editStr = begin.toString() + end.toString();
                    editText.setText(editStr);
                    editText.setSelection(start);
                }
            }
        } else {
            // Example: 12345678901 is cut to 1234567890 and the cursor moves to the end.
            if (editStr.length() > 10) {
                editStr = editStr.toString().substring(0, 10);
                editText.setText(editStr);
                editText.setSelection(editStr.length());
            }
        }
        // A lone dot becomes 0. with the cursor after the dot, so the parse below sees a number.
        if (editStr.toString().trim().substring(0).equals(".")) {
            editStr = "0" + editStr;
            editText.setText(editStr);
            editText.setSelection(2);
        }
        // Empty text stores 0, which submitApply rejects, so no earlier amount stays in the extension.
        if (!TextUtils.isEmpty(editStr)) {
            Double money = Double.valueOf(editStr);
            // Rounds half-up to two decimals, then scales by 10000 into a long. Example: 12.5 is
            // stored as 125000.
            double price = new BigDecimal(money).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            long total = (long) (price * 10000);
            String key = property.getStorageFields().get(0);
            ReflectUtil.reflectSetExtension(extension, key, total);
        } else {
            ReflectUtil.reflectSetExtension(extension, property.getStorageFields().get(0), (long) 0);
        }
    }

    /**
     * Time row shows the zero-hours text until slots exist. Restored slots are summarized at once
     * so the row and the extension match the draft.
     */
    private void addApplyTimeViewToContent(final MetaDataProperty property, LinearLayout.LayoutParams params) {
        selectTimeProperty = property;
        selectTimeItemView = new ApplyItemView(this);
        String name = property.getDispalyNames().getName(this);
        if (TextUtils.isEmpty(name)) {
            selectTimeItemView.getTitleTv().setText(property.getName());
        } else {
            selectTimeItemView.getTitleTv().setText(name);
        }
        selectTimeItemView.getRightTv().setText(getString(R.string.ww_add_leave_time_0_hours)); // 默认值是0,因此需要为了
        // 表现出好看,我这里设置默认值.
        params.setMargins(0, DensityUtils.dp2px(15), 0, 0);
        applyTypeContentLl.addView(selectTimeItemView, params);
        if (null != timeEntityList && 0 != timeEntityList.size()) {
            updateExtensionValue(timeEntityList);
        }
        responseToApplySelectTime();
    }

    private void responseToApplySelectTime() {
        selectTimeItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) { // 防连点
                    switchToSelectTime();
                }
            }
        });
    }

    /**
     * Type choice row. getStringArrayAndIndex fills the options and shows the template default; a
     * selectIndex restored from saved state then overrides that default. The chosen text goes into
     * SS0 and the subject of the wish.
     */
    private void addApplyTypeViewToContent(final MetaDataProperty property, LinearLayout.LayoutParams params) {
        final ApplyItemView view = new ApplyItemView(this);
        String name = property.getDispalyNames().getName(this);
        if (TextUtils.isEmpty(name)) {
            view.getTitleTv().setText(property.getName());
        } else {
            view.getTitleTv().setText(name);
        }
        params.setMargins(0, DensityUtils.dp2px(15), 0, 0);
        Object[] indexAndValues = getStringArrayAndIndex(property, view);
        typeValues = (String[]) indexAndValues[1];
        if (selectIndex != -1) {
            selectedValue = typeValues[selectIndex];
            view.getRightTv().setText(selectedValue);
        } else {
            // On a fresh start the default index is taken; it is -1 only when the property has no
            // options, and selectedValue then stays null.
            selectIndex = (Integer) indexAndValues[0];
            selectedValue = selectIndex != -1 ? typeValues[selectIndex] : null;
        }
        if (wish != null && selectIndex != -1) {
            wish.getExtension().setSS0(selectedValue);
            wish.setSubject(selectedValue);
        }
        applyTypeContentLl.addView(view, params);
        responseToApplySelectType(view);
    }

    /**
     * Tapping the row opens the option picker dialog for it.
     */
    private void responseToApplySelectType(final ApplyItemView view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) { // 防连点
                    selectApplyType(view);
                }
            }
        });
    }

    /**
     * 去掉前面的0
     */
    public String removeFirstZero(String str) {
        return str.replaceAll("^(0+)", "").trim();
    }

    /**
     * 去掉小数点之后的0
     */
    public String subZeroAndDot(String s) {
        if (s.indexOf(".") > 0) {
            s = s.replaceAll("0+?$", "");//去掉多余的0
            s = s.replaceAll("[.]$", "");//如最后一位是.则去掉
        }
        return s;
    }

    /**
     * 去掉小数点之后的0
     */
    public String subZeroAndDot(Double money) {
        String s = String.valueOf(new BigDecimal(money).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
        return subZeroAndDot(s);
    }

    /**
     * Passes the previous slot map so the picker can show it; the slot list and map come back
     * under REQUESTCODE_SELECT_TIME.
     */
    private void switchToSelectTime() {
        Intent intent = new Intent(this, WWSelectApplyTimeActivity.class);
        intent.putExtra(WWConstDef.SELECT_TIME_MAP_BACK_TO_ADD_COMMON_ACTIVITY, selectTimeMap);
        startActivityForResult(intent, WWConstDef.REQUESTCODE_SELECT_TIME);
    }

    /**
     * Mirrors the explanation text into the wish content on each change, so submit sends the
     * current text.
     */
    private void addExplainTextChangedListener() {
        explainDetailEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int
                    count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int
                    before, int count) {
                wish.setContent(explainDetailEt.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * A restored approver selection wins; otherwise the approvers saved for this template by an
     * earlier successful submit are loaded. Either way addGuidToList turns them into approver
     * participants and updates the row text. Needs the wish from initWish for its template id.
     */
    private void initApproverData() {
        if (null != approverUsers && approverUsers.size() > 0) {
            addGuidToList(approverUsers, WWConstDef.ADD_APPROVE_PEOPLE);
        } else { //没有已选的审批人时,读取该模板保存过的审批人
            approverUsers = FileSaveUtils.getSaveToFileApprovers(this, wish.getTemplateId());
            addGuidToList(approverUsers, WWConstDef.ADD_APPROVE_PEOPLE);
        }
    }

    /**
     * Same as initApproverData but for observers: a restored selection wins, otherwise the
     * observers saved for this template are loaded.
     */
    private void initObserverData() {
        if (null != observerUsers && observerUsers.size() > 0) {
            addGuidToList(observerUsers, WWConstDef.ADD_CC_PEOPLE);
        } else { //没有已选的抄送人时,读取该模板保存过的抄送人
            observerUsers = FileSaveUtils.getSaveToFileObservers(this, wish.getTemplateId());
            addGuidToList(observerUsers, WWConstDef.ADD_CC_PEOPLE);
        }
    }

    /**
     * Seeds the participant list with the applicant at position 0, which submitApply keeps while
     * replacing the rest. A restored wish is reused, but its template id, subject, content, due
     * time, materials JSON and extension are set again here; the due time is the current moment
     * and the extension becomes the extension field.
     */
    private void initWish() {
        if (null == approverWishParticipantList) {
            approverWishParticipantList = new ArrayList<>();
        }
        if (null == observerWishParticipantList) {
            observerWishParticipantList = new ArrayList<>();
        }
        wishParticipantList = new ArrayList<>();
        WishParticipant participant = new WishParticipant();
        participant.setPosition((long) 0);
        participant.setRole(WishParticipantRole.Applicant);
        participant.setUserId(DirectoryConfiguration.getUserId(WWAddCommonActivity.this));
        wishParticipantList.add(participant);
        if (null == wish) {
            wish = new Wish();
        }
        wish.setTemplateId(template.getId());
        wish.setSubject(template.getName());
        wish.setContent(explainDetailEt.getText().toString());
        wish.setDueTime(Calendar.getInstance().getTime());
        wish.setMaterialsJson("{}");
        wish.setExtension(extension);

        // Build the information for displaying the apply or approval.
        information = new BriefInformation();
        wish.setBriefInformationJson(getBriefInformation(information));
    }

    /**
     * Checks required properties in template order and stops at the first missing one with a
     * toast; text and type properties are not checked here. Then at least one approver is required
     * before anything is sent.
     */
    private void submitApply() {
        List<MetaDataProperty> list = template.deserializeMetaData();
        for (MetaDataProperty property : list) {
            String type = property.getType();
            if (WWConstDef.APPLY_TIME.equals(type)) {
                if (null == timeEntityList || timeEntityList.isEmpty()) {
                    Toast.makeText(this, R.string.ww_add_apply_time_disable, Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (WWConstDef.APPLY_TOTAL_COUNT.equals(type)) {
                // Amount and number rows store 0 when empty, so 0 means the field was not filled.
                long value = (Long) ReflectUtil.getExtensionValue(wish.getExtension(), property.getStorageFields()
                        .get(0), 0);
                if (0 == value) {
                    Toast.makeText(this, R.string.ww_add_apply_total_count_disable, Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (WWConstDef.APPLY_ADDRESS.equals(type)) {
                // Address is required; it is empty until a picked address writes the first storage
                // field.
                String address = (String) ReflectUtil.getExtensionValue(wish.getExtension(), property.getStorageFields()
                        .get(0), 0);
                if (TextUtils.isEmpty(address)) {
                    Toast.makeText(this, R.string.ww_add_apply_address_disable, Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (WWConstDef.APPLY_NUM.equals(type)) {
                long value = (Long) ReflectUtil.getExtensionValue(wish.getExtension(), property.getStorageFields()
                        .get(0), 0);
                if (0 == value) {
                    Toast.makeText(this, R.string.ww_add_apply_num_disable, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        if (null == approverWishParticipantList || approverWishParticipantList.isEmpty()) {
            Toast.makeText(this, R.string.ww_add_approver_disable, Toast.LENGTH_SHORT).show();
            return;
        }
        // Keeps only the applicant at index 0 before appending, so a repeated submit, for example
        // after a failure, does not add approvers and observers twice.
        wishParticipantList.subList(1, wishParticipantList.size()).clear();
        wishParticipantList.addAll(approverWishParticipantList);
        wishParticipantList.addAll(observerWishParticipantList);
        wish.setParticipants(wishParticipantList);
        // Brief information is serialized again so the latest type choice is sent.
        wish.setBriefInformationJson(getBriefInformation(information));
        LoadingView.show(WWAddCommonActivity.this, this, R.string.loading_submitting);
        AddWishInvokeItem item = new AddWishInvokeItem(wish, fileEntityList);
        WishingWellApplication.getWishingWellEngine().invokeAsync(item, 3, true, new HttpEngineHandleStatusCallBack
                (WWAddCommonActivity.this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {

            @Override
            public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                // The loading view shown before the call is dismissed in both the success and
                // failure callbacks.
                LoadingView.dismiss();
                AddWishInvokeItem addWishInvokeItem = (AddWishInvokeItem) item;
                AddWishInvokeItem.AddWishResult result = addWishInvokeItem.getOutput();
                // Result code 0 is success; -2 has its own message, while -1 and any other code
                // show the generic network error.
                if (result.code == 0) {
                    Toast.makeText(WWAddCommonActivity.this, R.string
                            .ww_add_submit_succeed, Toast.LENGTH_SHORT).show();
                    Wish wish = result.wish;
                    // Stores the chosen people under the template id of the returned wish;
                    // initApproverData and initObserverData read them back next time.
                    FileSaveUtils.saveApproversToFile(WWAddCommonActivity.this, wish.getTemplateId(), approverUsers);
                    FileSaveUtils.saveObserversToFile(WWAddCommonActivity.this, wish.getTemplateId(), observerUsers);
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(WWConstDef.GET_WISH_FROM_APPLY_ACTIVITY, wish);
                    intent.putExtra(WWConstDef.BUNDLE_KEY_FROM_CREATE_APPLY_ACTIVITY, bundle);
                    // The created wish goes back to the caller inside a bundle under
                    // BUNDLE_KEY_FROM_CREATE_APPLY_ACTIVITY.
                    setResult(WWConstDef.RESULT_OK, intent);
                    finish();
                } else if (result.code == -1) {
                    Toast.makeText(WWAddCommonActivity.this, R.string.operation_http_error, Toast.LENGTH_SHORT).show();
                } else if (result.code == -2) {
                    Toast.makeText(WWAddCommonActivity.this, R.string.result_code_wishwell_add_2,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(WWAddCommonActivity.this, R.string.operation_http_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                LoadingView.dismiss();
            }
        });
    }

    /**
     * Opens the multi-select friend picker preselected with observerUserIds; the chosen users
     * return under the users extra.
     */
    private void pickObserverUserActivity() {
        Intent intent = new Intent(this, PickFriendsActivity.class);
        intent.putExtra("AddLogo", R.drawable.menu_itask_back_selector);
        intent.putExtra("isSingleSelected", false);
        intent.putExtra("selectedUsers", observerUserIds);
        intent.putExtra("Merge", true);
        startActivityForResult(intent, WWConstDef.REQUESTCODE_CC_PEOPLE);
    }

    /**
     * With one option the row just shows it and no dialog opens; with several, a NumberPicker
     * spans 0 to length - 1 and starts at selectIndex. Scrolling updates selectIndex and
     * selectedValue at once, while only confirm writes the choice into the row text, SS0, subject
     * and brief information. With no options nothing happens.
     */
    private void selectApplyType(final ApplyItemView applyItemView) {
        final Dialog dialog = new Dialog(this, R.style.Translucent_NoTitle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);
        NumberPicker np = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        Button cancelBtn = (Button) dialog.findViewById(R.id.cannelBtn);
        Button commitBtn = (Button) dialog.findViewById(R.id.commitBtn);
        title.setText(getString(R.string.select_apply_type_title));
        if (null != typeValues && typeValues.length > 0) {
            if (typeValues.length == 1) {
                applyItemView.getRightTv().setText(typeValues[selectIndex]);
            } else {
                np.setMaxValue(typeValues.length - 1);
                np.setMinValue(0);
                np.setFocusable(true);
                np.setFocusableInTouchMode(true);
                // Wrapping is off so the wheel stops at the first and last option.
                np.setWrapSelectorWheel(false);
                np.setDisplayedValues(typeValues);
                selectedValue = typeValues[selectIndex];
                np.setValue(selectIndex);
                np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        selectedValue = typeValues[newVal];
                        selectIndex = newVal;
                    }
                });
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                commitBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        applyItemView.getRightTv().setText(selectedValue);
                        dialog.dismiss();

                        // Brief information is rebuilt from the wish's current JSON so only its
                        // title and content change.
                        information = wish.deserializeBriefInformation();
                        information.setTitle(template.getName());
                        wish.getExtension().setSS0(selectedValue);
                        wish.setSubject(selectedValue);
                        information.setBriefContent(selectedValue);
                        wish.setBriefInformationJson(getBriefInformation(information));
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Serialize wish brief information to json text.
     *
     * @param information The source of brief information.
     * @return The serialized json text of brief information.
     */
    private String getBriefInformation(BriefInformation information) {
        // Description is always written empty; only the title and brief content come from the
        // argument.
        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        jsonWriter.name("Title").value(information.getTitle());
        jsonWriter.name("BriefContent").value(information.getBriefContent());
        jsonWriter.name("Description").value("");
        jsonWriter.endObject();

        return jsonWriter.close();
    }

    /**
     * Returns two slots: slot 0 the Integer default index, slot 1 the option texts, also kept in
     * typeValues. The key is the first default value; an option matches when its text or value
     * equals it, and since the loop continues, the last match wins. With no match index 0 is used.
     * The chosen default is shown in the row and written as brief content. No options give -1 and
     * an empty array.
     */
    private Object[] getStringArrayAndIndex(MetaDataProperty property, ApplyItemView view) {
        Object[] objects = new Object[2];
        List<MetaDataOption> metaDataOptionList = property.getOptions();
        Integer defaultIndex = -1;
        if (null != metaDataOptionList && !metaDataOptionList.isEmpty()) {
            int size = metaDataOptionList.size();
            typeValues = new String[size];
            String key = "";
            if (null != property.getDefaultValues() && property.getDefaultValues().size() > 0) {
                key = property.getDefaultValues().get(0);
            }
            for (int i = 0; i < size; i++) {
                MetaDataOption option = metaDataOptionList.get(i);
                typeValues[i] = option.getText();
                if (option.getText().equals(key) || option.getValue().equals(key)) {
                    defaultIndex = i;
                    view.getRightTv().setText(option.getText());
                    if (null != wish) {
                        information = wish.deserializeBriefInformation();
                        information.setTitle(template.getName());
                        information.setBriefContent(option.getText());
                        wish.setBriefInformationJson(getBriefInformation(information));
                    }
                }
            }
            if (-1 == defaultIndex) {
                MetaDataOption option = metaDataOptionList.get(0);
                defaultIndex = 0;
                view.getRightTv().setText(option.getText());
                if (null != wish) {
                    information = wish.deserializeBriefInformation();
                    information.setTitle(template.getName());
                    information.setBriefContent(option.getText());
                    wish.setBriefInformationJson(getBriefInformation(information));
                }
            }
            objects[0] = defaultIndex;
            objects[1] = typeValues;
        } else {
            objects[0] = defaultIndex;
            typeValues = new String[0];
            objects[1] = typeValues;
        }
        return objects;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An observer result replaces the whole observer selection; a null list leaves the
        // previous participants in place.
        if (requestCode == WWConstDef.REQUESTCODE_CC_PEOPLE && resultCode == WWConstDef.RESULT_OK) { // 选择观察者
            observerUsers = (ArrayList<DirectoryUser>) data.getExtras().get("users");
            if (observerUsers != null) {
                addGuidToList(observerUsers, WWConstDef.ADD_CC_PEOPLE);
            }
        } else if (requestCode == WWConstDef.REQUEST_ADD_APPROVE_PEOPLE_TO_COMMON_CODE && resultCode == WWConstDef
                .RESULT_OK) { // 选择审批者
            // An approver result replaces the whole approver selection; a null list leaves the
            // previous participants in place.
            approverUsers = (ArrayList<DirectoryUser>) data.getExtras().get("users");
            if (approverUsers != null) {
                addGuidToList(approverUsers, WWConstDef.ADD_APPROVE_PEOPLE);
            }
        } else if (requestCode == WWConstDef.REQUEST_CODE_ADD_MATERIAL && resultCode == WWConstDef.RESULT_OK) { // 添加资料回调
            // The returned file list replaces the current one; only files with an upload time
            // enter the materials JSON.
            fileEntityList = (ArrayList<FileEntity>) data.getExtras().get(WWConstDef.MATERIAL_DELIVERY_KEY);
            if (null != fileEntityList) {
                addFileGuidToList(fileEntityList);
            }
        } else if (requestCode == WWConstDef.REQUESTCODE_SELECT_TIME && resultCode == WWConstDef.RESULT_OK) { //选择请假时间回调
            if (null != data) {
                // Both are kept: the slot list feeds the extension and the row text, and the map
                // goes back to the picker next time.
                timeEntityList = (ArrayList<TimeEntity>) data.getSerializableExtra
                        (WWConstDef.SELECT_TIME_BACK_TO_ADD_COMMON_ACTIVITY);
                selectTimeMap = (HashMap<String, TimeEntity>) data.getSerializableExtra
                        (WWConstDef.SELECT_TIME_MAP_BACK_TO_ADD_COMMON_ACTIVITY);
                updateExtensionValue(timeEntityList);
            }
        } else if (requestCode == 9036 && resultCode == Activity.RESULT_OK) { // 选择地址
            if (null != data) {
                // Storage fields 0 to 2 take the address text, then latitude and longitude scaled
                // by 1e9 into longs. Example: latitude 31.5 is stored as 31500000000.
                Address address = data.getParcelableExtra("addressData");
                List<String> storageFieldsList = addressProperty.getStorageFields();
                int len = storageFieldsList.size();
                if (len > 0) {
                    ReflectUtil.reflectSetExtension(extension, storageFieldsList.get(0), address.getAddress());
                    ReflectUtil.reflectSetExtension(extension, storageFieldsList.get(1), (long) (address.getLatitude() * 1e9));
                    ReflectUtil.reflectSetExtension(extension, storageFieldsList.get(2), (long) (address.getLongitude() * 1e9));
                }
                addressItemView.getRightTv().setText(address.getAddress());
                addressItemView.getRightArrow().setVisibility(View.GONE);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Summarizes the slots into four storage fields of the time property: total seconds, a
     * TimeSlots JSON, earliest start and latest end. It returns at once when the template has no
     * time property. The row text counts 8 hours as one day.
     */
    private void updateExtensionValue(List<TimeEntity> timeEntityList) {
        if (selectTimeProperty == null) {
            return; // no time matadata, needn't update time
        }
        int hoursPerDay = 8; //每天8个小时算一天

        if (null != timeEntityList && !timeEntityList.isEmpty()) {
            Date earliestDateTime = null;
            Date latestDateTime = null;
            double hours = 0d;
            Calendar calendar = Calendar.getInstance();
            final int MaxCount = timeEntityList.size();
            JsonWriter jsonWriter = new JsonWriter();
            jsonWriter.beginObject();
            jsonWriter.name("TimeSlots");
            jsonWriter.beginArray();
            for (int i = 0; i < MaxCount; i++) {
                TimeEntity entity = timeEntityList.get(i);
                // The first slot seeds the earliest and latest bounds; later slots only widen
                // them.
                if (i == 0) {
                    earliestDateTime = entity.getStartTime();
                    latestDateTime = entity.getEndTime();
                } else {
                    if (DateFormatUtil.getMilliSecond(entity.getStartTime()) < DateFormatUtil.getMilliSecond
                            (earliestDateTime)) {
                        earliestDateTime = entity.getStartTime();
                    }
                    if (DateFormatUtil.getMilliSecond(entity.getEndTime()) > DateFormatUtil.getMilliSecond(latestDateTime)) {
                        latestDateTime = entity.getEndTime();
                    }
                }
                // Hours are summed across slots; slots of 8 and 4 hours give 12.
                hours += entity.getHours();

                jsonWriter.beginObject();
                // Each slot entry holds the full-day flag, its start formatted with format2 and
                // its length in seconds.
                jsonWriter.name("IsFullDay").value(entity.isFullDayBySwitch());
                calendar.setTime(entity.getStartTime());
                jsonWriter.name("BeginTime").value(DateFormatUtil.convertFromMilSeconds(calendar, DateFormatUtil
                        .format2));
                calendar.setTime(entity.getEndTime());
                jsonWriter.name("Length").value(entity.getDurationInSeconds());
                jsonWriter.endObject();
            }
            jsonWriter.endArray();
            // The time zone is written as the fixed value 8 after the array.
            jsonWriter.name("TimeZone").value(8L);
            jsonWriter.endObject();

            List<String> storageFieldsList = selectTimeProperty.getStorageFields();
            int len = storageFieldsList.size();
            if (len > 0) {
                // Hours become whole seconds: 12 hours gives 43200.
                ReflectUtil.reflectSetExtension(extension, storageFieldsList.get(0), (long) ((hours * 60 * 60)));
                ReflectUtil.reflectSetExtension(extension, storageFieldsList.get(1), jsonWriter.close());
                ReflectUtil.reflectSetExtension(extension, storageFieldsList.get(2), earliestDateTime);
                ReflectUtil.reflectSetExtension(extension, storageFieldsList.get(3), latestDateTime);
            }
            if (null != selectTimeItemView) {
                // Example with 8 hours per day: 16 hours shows 2 days, 4.5 hours shows only 4.5
                // hours, and 12 hours shows 1 day and 4.0 hours.
                if (0d == (hours % (double) hoursPerDay)) {
                    selectTimeItemView.getRightTv().setText(getString(R.string.ask_for_leave_time_string_day, (int)
                            (hours / hoursPerDay)));
                } else if ((int) (hours / hoursPerDay) == 0) {
                    selectTimeItemView.getRightTv().setText(getString(R.string.ask_for_leave_time_string_hours,
                            String.valueOf(hours % hoursPerDay)));
                } else {
                    selectTimeItemView.getRightTv().setText(getString(R.string.ask_for_leave_time_string, (int)
                            (hours / hoursPerDay), String.valueOf(hours % hoursPerDay)));
                }
            }
        } else {
            // No slots resets the row to the zero-hours text.
            if (null != selectTimeItemView) {
                selectTimeItemView.getRightTv().setText(getString(R.string.ww_add_leave_time_0_hours));
            }
        }
    }

    /**
     * Rebuilds the materials JSON as an Attachments array; a file counts only when its upload time
     * is above 0. The row shows that count, or the no-material text when it is 0. A null or empty
     * list resets the JSON to {}.
     */
    private void addFileGuidToList(ArrayList<FileEntity> fileEntityList) {
        int uploadSuccess = 0;
        if (null != fileEntityList && !fileEntityList.isEmpty()) {
            JsonWriter writer = new JsonWriter();
            writer.beginObject();
            writer.name("Attachments");
            writer.beginArray();
            for (FileEntity entity : fileEntityList) {
                if (entity.getUploadTime() > 0) {
                    uploadSuccess++;
                    writer.beginObject();
                    writer.name("Id").value(entity.getId().toString());
                    writer.name("Mime").value(entity.getMiniType());
                    writer.name("Name").value(entity.getFileName());
                    writer.name("Size").value(entity.getFileSize());
                    // Creation time is converted from local time to UTC before it is written.
                    writer.name("CreatedTime").value(DateTimeUtility.convertLocalToUtc(entity
                            .getRealUploadTime()));
                    writer.endObject();
                }
            }
            writer.endArray();
            writer.endObject();
            wish.setMaterialsJson(writer.close());
        } else {
            wish.setMaterialsJson("{}");
        }
        materialItemView.getRightTv().setText(uploadSuccess <= 0 ? getString(R.string.no_add_material) : String
                .valueOf(uploadSuccess));
    }


    /**
     * Rebuilds one role's participants from the users, replacing the earlier list; any type other
     * than the two constants changes nothing. Observers all get position 0, while approvers get 1
     * to n in list order after the applicant's 0. Example: three approvers get positions 1, 2 and
     * 3.
     */
    private void addGuidToList(ArrayList<DirectoryUser> users, int type) {
        if (type == WWConstDef.ADD_CC_PEOPLE) {
            observerUserIds.clear();
            observerWishParticipantList.clear();
            if (null != users && users.size() > 0) {
                observerItemView.getRightTv().setText(getString(R.string.apply_item_cc_right_total_string, users.size
                        ()));
                for (DirectoryUser user : users) {
                    observerUserIds.add(user.id);
                    WishParticipant wishParticipant = new WishParticipant();
                    wishParticipant.setUserId(user.id);
                    wishParticipant.setPosition((long) 0);
                    wishParticipant.setRole(WishParticipantRole.Observer);
                    observerWishParticipantList.add(wishParticipant);
                }
            } else {
                // No observers leaves the row text empty, while no approvers shows the not-set
                // text.
                observerItemView.getRightTv().setText("");
            }
        } else if (type == WWConstDef.ADD_APPROVE_PEOPLE) {
            approverWishParticipantList.clear();
            if (null != users && users.size() > 0) {
                approverItemView.getRightTv().setText(getString(R.string.apply_item_shen_right_total_string, users
                        .size()));
                int size = users.size();
                for (int i = 0; i < size; i++) {
                    DirectoryUser user = users.get(i);
                    WishParticipant wishParticipant = new WishParticipant();
                    wishParticipant.setUserId(user.id);
                    wishParticipant.setRole(WishParticipantRole.Approver);
                    wishParticipant.setPosition(i + 1);
                    approverWishParticipantList.add(wishParticipant);
                }
            } else {
                approverItemView.getRightTv().setText(getString(R.string.new_apply_shenpi_no_setting));
            }
        }
    }


    /**
     * Sets the fixed titles and default right-hand texts of the four fixed rows and hides some
     * separators and arrows. Approver text starts as not set until initApproverData fills it.
     */
    private void showOrHideLines() {
        approverItemView.getBottomLine().setVisibility(View.GONE);
        approverItemView.getTitleTv().setText(getString(R.string.new_apply_shenpi_string));
        approverItemView.getRightTv().setText(getString(R.string.new_apply_shenpi_no_setting));
        observerItemView.getRightArrow().setBackgroundResource(R.drawable.append_icon);
        observerItemView.getTitleTv().setText(getString(R.string.new_apply_cc_string));
        materialItemView.getBottomLine().setVisibility(View.GONE);
        materialItemView.getTitleTv().setText(getString(R.string.new_apply_material_string));
        explainItemView.getTitleTv().setText(getString(R.string.new_apply_explain_string));
        materialItemView.getRightTv().setText(getString(R.string.no_add_material));
        explainItemView.getBottomLine().setVisibility(View.GONE);
        explainItemView.getRightArrow().setVisibility(View.GONE);
    }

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

    public EditText getExplainDetailEt() {
        return explainDetailEt;
    }

    /**
     * The back key is always consumed: it hides the keyboard and, unless the press repeats too
     * fast, asks before leaving through onBackPressed. Other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            KeyboardManager.hideKeyboard(mContext);
            if (!Utils.isFastDoubleClick()) { // 防连点
                DialogUtility.showAlertDialog(this, R.string.ww_add_dialog_abandon_message, R.string
                        .ww_add_dialog_abandon, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                });
            }
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
