/*
 * Builds and runs the screen for filling in or editing a report from its template, with one input
 * row per template property added to contentLayout. onCreate sets the layout, then calls getData,
 * initActionBar and initView in that order, so subclasses can set the title, report name and
 * report in getData before the title bar reads them. The add…TypeToContent overrides each build a
 * row widget and attach listeners, and setItemView records a ReportPropertyValue for that row in
 * mapValue, keyed by property id. Text watchers, the option dialog and date picker results
 * (through currentPropertyId and onActivityResult) write into those entries. checkData validates
 * the entries, compares them with oldReport on update, then copies them into the report and hands
 * it to requestSubmit.
 */
package mimeno.datacube.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.common.Guid;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.datacube.entity.Report;
import mimeno.datacube.entity.ReportMetadataProperties;
import mimeno.datacube.entity.ReportPropertyValue;
import mimeno.datacube.entity.ReportTemplate;
import mimeno.datacube.enums.ReportPropertyType;
import mimeno.datacube.ui.DataCubeApplication;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.interfaces.TemplatedToContentLayoutImpl;
import mimeno.datacube.ui.utils.DCConstantUtils;
import mimeno.datacube.ui.utils.DCDateTimeUtils;
import mimeno.datacube.ui.utils.DCListUtils;
import mimeno.datacube.ui.utils.DCUIHelper;
import mimeno.datacube.ui.utils.ReportTextChanged;
import mimeno.datacube.ui.widget.BaseReporView;
import mimeno.datacube.ui.widget.ReportEditView;
import mimeno.datacube.ui.widget.ReportEditWrapView;
import mimeno.datacube.ui.widget.ReportTextView;
import mimeno.datacube.ui.widget.ReportTimeAndDateView;

import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.KeyboardManager;
import collaboration.infrastructure.utilities.AppProfileUtils;

import com.handmark.pulltorefresh.library.internal.Utils;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 填写报表
 */
public abstract class DCBaseReportActivity extends DCBaseActivity {

    private String title = "";
    private String reportName = "";
    /**
     * Set by the date and time click listeners just before a picker is launched, and read by
     * setDateText and setDateAndTimeViewItem when the result arrives, so the result is written to
     * the property that was tapped.
     */
    private Guid currentPropertyId = Guid.empty;
    /**
     * When true and oldReport is set, checkData refuses to submit unless the explanation or at
     * least one property differs from oldReport.
     */
    protected boolean isUpdate = false;
    protected Report oldReport;
    protected Report report;
    public LinearLayout contentLayout;
    public EditText explainEt;
    protected TextView rightTextView;
    /**
     * One entry per property id, created or reused in setItemView; every listener reads the entry
     * from here and writes it back, and mapToList turns the values into the list that is
     * submitted.
     */
    protected Map<Guid, ReportPropertyValue> mapValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before any template rows can be built, since the add…TypeToContent callbacks
        // are declared on the template-to-layout contract this object drives.
        templatedToContentLayout = new TemplatedToContentLayoutImpl(this);
        setAbContentView(R.layout.dc_activity_base_report);
        // Runs before initActionBar because getAbTitle and getReportName are read there, so a
        // subclass must set them here.
        getData();
        initActionBar();
        // Finds contentLayout and explainEt; both must exist before rows are added or checkData
        // reads the explanation text.
        initView();
        // When creating is not allowed, only the expired dialog is shown; the activity is still
        // built and stays open.
        if (!AppProfileUtils.allowCreatingMoudle(
                this, DataCubeApplication.dataCubeAppId)) {
            DialogUtility.showExpiredDialog(this);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dc_activity_base_report;
    }

    @Override
    protected void initTemplatedSet() {
        // Clears old rows and rebuilds mapValue from the current report before rows are added,
        // because setItemView reads and fills mapValue for each row.
        contentLayout.removeAllViews();
        mapValue = getMapValue(report);
    }

    /**
     * Hook for subclasses to load their data; the base version does nothing.
     */
    public void getData() {
    }

    public void initView() {
        contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        explainEt = (EditText) findViewById(R.id.etExplain);
    }

    public void initActionBar() {
        // Sets the back logo, title text, report name label and background, then replaces the
        // right side with a single "finish" text button.
        AbTitleBar abTitleBar = getTitleBar();
        abTitleBar.setLogo(R.drawable.dc_menu_back_icon);
        abTitleBar.setTitleText(getAbTitle());
        TextView tvReportName = (TextView) findViewById(R.id.tvReportName);
        tvReportName.setText(getReportName());
        abTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_datacube_backbg));

        View rightView = LayoutInflater.from(this).inflate(R.layout.actionbar_right_view_layout, null);
        rightTextView = (TextView) rightView.findViewById(R.id.tvRight);
        rightTextView.setVisibility(View.VISIBLE);
        rightTextView.setText(R.string.dc_add_report_finish);
        // Clearing first keeps only this one right view on the bar.
        abTitleBar.clearRightView();
        abTitleBar.addRightView(rightView);
        abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rapid repeated taps are ignored so the back action does not run twice.
                if (!Utils.isFastDoubleClick()) {
                    leftViewClick();
                }
            }
        });
        rightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same double-tap guard for the finish button, which routes to rightViewClick for
                // subclasses to handle.
                if (!Utils.isFastDoubleClick()) {
                    rightViewClick();
                }
            }
        });
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getAbTitle() {
        return title;
    }

    public void setAbTitle(String title) {
        this.title = title;
    }

    /**
     * 按左上按钮时的操作
     */
    public void leftViewClick() {
        // Default back behaviour; subclasses can override leftViewClick to intercept it.
        onBackPressed();
    }

    /**
     * 按右上按钮时的操作
     */
    public void rightViewClick() {
    }

    /**
     * 检验输入内容是否填写完整
     */
    public void checkInputStatus() {

    }

    @Override
    public void addDateTypeToContent(LinearLayout.LayoutParams params, final ReportMetadataProperties property, int position, int allcount) {
        final ReportTextView itemView = new ReportTextView(this);
        String hintString = getString(R.string.dc_select_date);
        if (property.isOptional())
            hintString = getString(R.string.dc_select_type_optional, hintString);
        itemView.setContentShowText(hintString);
        // Hint colour marks the row as empty until setDateText switches it to the input colour.
        itemView.getContent().setTextColor(getResources().getColor(R.color.prompt_hint_color));
        itemView.setTitleText(property.getDisplayName());
        setItemView(params, property, itemView, position, allcount);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    currentPropertyId = property.getId();
                    ReportPropertyValue value = mapValue.get(currentPropertyId);
                    // The picker opens at 0 when the property has no entry or its stored L0 is 0;
                    // otherwise the stored UTC value is converted to local time first.
                    long time = 0;
                    if (value != null) {
                        if (value.getL0() != 0)
                            time = value.getL0TimeUTCToLocal();
                    }
                    DCUIHelper.selectDateTime(mContext, false, DCConstantUtils.RequestCode.SELECT_DATE, time);
                }
            }
        });
    }

    @Override
    public void addTimeSpanTypeToContent(LinearLayout.LayoutParams params, final ReportMetadataProperties property, int position, int allcount) {
    }

    @Override
    public void addDateTimeTypeToContent(LinearLayout.LayoutParams params, final ReportMetadataProperties property, int position, int allcount) {
        final ReportTimeAndDateView itemView = new ReportTimeAndDateView(this);
        itemView.setDateText(getString(R.string.dc_add_data));
        String hintString = getString(R.string.dc_add_time);
        if (property.isOptional())
            hintString = getString(R.string.dc_select_type_optional, hintString);
        itemView.setTimeText(hintString);
        itemView.setTitleText(property.getDisplayName());

        // Both labels and the divider start in the hint colour; setDateAndTimeViewItem switches
        // all three to the input colour once either half is picked.
        itemView.getDate().setTextColor(getResources().getColor(R.color.prompt_hint_color));
        itemView.getTime().setTextColor(getResources().getColor(R.color.prompt_hint_color));
        itemView.getLine().setBackgroundColor(getResources().getColor(R.color.prompt_hint_color));

        setItemView(params, property, itemView, position, allcount);
        itemView.getDate().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    currentPropertyId = property.getId();
                    ReportPropertyValue value = mapValue.get(currentPropertyId);
                    long time = 0;
                    if (value != null) {
                        if (value.getL0() != 0)
                            time = value.getL0TimeUTCToLocal();
                    }
                    // Opens in date mode; the result comes back as SELECT_DATE_AND_TIME_TO_DATE
                    // and only year, month and day are taken from it.
                    DCUIHelper.selectDateTime(mContext, false, DCConstantUtils.RequestCode.SELECT_DATE_AND_TIME_TO_DATE, time);
                }
            }
        });
        itemView.getTime().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    currentPropertyId = property.getId();
                    ReportPropertyValue value = mapValue.get(currentPropertyId);
                    long time = 0;
                    if (value != null) {
                        if (value.getL0() != 0)
                            time = value.getL0TimeUTCToLocal();
                    }
                    // Opens in time mode; the result comes back as SELECT_DATE_AND_TIME_TO_TIME
                    // and only hour and minute are taken from it.
                    DCUIHelper.selectDateTime(mContext, true, DCConstantUtils.RequestCode.SELECT_DATE_AND_TIME_TO_TIME, time);
                }
            }
        });
    }

    @Override
    public void addOptionsTypeToContent(LinearLayout.LayoutParams params, final ReportMetadataProperties property, int position, int allcount) {
        final ReportTextView itemView = new ReportTextView(this);
        String hintString = getString(R.string.dc_select_option);
        if (property.isOptional())
            hintString = getString(R.string.dc_select_type_optional, hintString);
        itemView.setContentShowText(hintString);
        itemView.getContent().setTextColor(getResources().getColor(R.color.prompt_hint_color));
        itemView.setTitleText(property.getDisplayName());
        setItemView(params, property, itemView, position, allcount);
        // Captured so the dialog's commit handler can write the chosen option into this row's
        // label.
        final TextView textView = itemView.getContent();
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!Utils.isFastDoubleClick()) {
                    showOptionsDialog(property, textView);
                }
            }
        });
    }

    /**
     * 弹出选项选择对话框
     */
    public void showOptionsDialog(final ReportMetadataProperties property, final TextView textView) {
        // Builds a title-less dialog holding a NumberPicker over the property's options, with
        // cancel and commit buttons.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dc_option_layout);
        NumberPicker np = (NumberPicker) dialog.findViewById(R.id.numberPicker); // 初始化NumberPicker
        // Blocking descendant focus stops the keyboard from editing the picker's text field, so
        // only the wheel can change the value.
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);// 禁止输入
        TextView title = (TextView) dialog.findViewById(R.id.title);
        Button cancelBtn = (Button) dialog.findViewById(R.id.cannelBtn);
        Button commitBtn = (Button) dialog.findViewById(R.id.commitBtn);
        title.setText(R.string.dc_base_report_select_type);
        final List<String> options = property.getOptions();
        if (!DCListUtils.isEmpty(options)) {
            // The wheel indices 0 to size-1 match the list, so the value can index options directly.
            // The dialog only opens when there is at least one option.
            np.setMaxValue(options.size() - 1);
            np.setMinValue(0);
            np.setFocusable(true);
            np.setFocusableInTouchMode(true);
            // With wrapping off, the wheel stops at the first and last option instead of cycling.
            np.setWrapSelectorWheel(false);
            final int size = options.size();
            String[] strOptions = new String[size];
            options.toArray(strOptions);
            np.setDisplayedValues(strOptions);
            // The wheel always opens on the first option, not on the option chosen earlier.
            np.setValue(0);
            // The entry comes from setItemView. The wheel position is only written to MS0 when the
            // commit button is pressed, so cancelling keeps the earlier choice.
            final ReportPropertyValue propertyValue = mapValue.get(property.getId());
            // Cancel leaves the entry untouched but still calls checkInputStatus, like every other
            // close path.
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    checkInputStatus();
                }
            });
            commitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The wheel value is an index into options, so the option text itself is
                    // stored in MS0 and shown in the row in the normal text colour.
                    propertyValue.setMS0(options.get(np.getValue()));
                    textView.setText(propertyValue.getMS0());
                    textView.setTextColor(getResources().getColor(R.color.dc_gray_222));
                    mapValue.put(property.getId(), propertyValue);
                    dialog.dismiss();
                    propertyValue.setHaveInputData(true);
                    checkInputStatus();
                }
            });
            // 通过反射修改NumberPicker分割线颜色
            Field[] pickerFields = NumberPicker.class.getDeclaredFields();
            // Only the first field with this name is changed; if setting it fails the error is
            // printed and the picker keeps its default divider.
            for (Field pf : pickerFields) {
                if (pf.getName().equals("mSelectionDivider")) {
                    pf.setAccessible(true);
                    try {
                        pf.set(np, new ColorDrawable(getResources().getColor(R.color.dc_receive_header_bg)));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
            // Shown only inside the non-empty branch, so a property with no options gets no dialog
            // at all.
            dialog.show();
        }
    }

    @Override
    public void addDecimalTypeToContent(LinearLayout.LayoutParams params, final ReportMetadataProperties property, int position, int allcount) {
        final ReportEditView itemView = new ReportEditView(this);
        final EditText editText = itemView.getEdit();
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        String hintString = getString(R.string.dc_select_number);
        if (property.isOptional())
            hintString = getString(R.string.dc_select_type_optional, hintString);
        editText.setHint(hintString);
        itemView.setTitleText(property.getDisplayName());
        addDecimalTypeTextChanged(editText, property.getId(), hintString);
        setItemView(params, property, itemView, position, allcount);
    }

    @Override
    public void addCurrencyTypeToContent(LinearLayout.LayoutParams params, final ReportMetadataProperties property, int position, int allcount) {
        final ReportEditView itemView = new ReportEditView(this);
        final EditText editText = itemView.getEdit();
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        String hintString = getString(R.string.dc_select_currency);
        if (property.isOptional())
            hintString = getString(R.string.dc_select_type_optional, hintString);
        editText.setHint(hintString);
        itemView.setTitleText(property.getDisplayName());
        itemView.setEditPromptText(getString(R.string.dc_add_report_yuan));
        addCurrencyTypeTextChanged(editText, property.getId(), hintString);
        setItemView(params, property, itemView, position, allcount);
    }

    @Override
    public void addPercentageTypeToContent(LinearLayout.LayoutParams params, final ReportMetadataProperties property, int position, int allcount) {
        final ReportEditView itemView = new ReportEditView(this);
        final EditText editText = itemView.getEdit();
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        String hintString = getString(R.string.dc_select_percentage_no_prompt);
        if (property.isOptional())
            hintString = getString(R.string.dc_select_type_optional, hintString);
        editText.setHint(hintString);
        itemView.setEditPromptText(getString(R.string.dc_add_report_percent));
        itemView.setTitleText(property.getDisplayName());
        addPercentageTypeTextChanged(editText, property.getId(), hintString);
        setItemView(params, property, itemView, position, allcount);
    }

    @Override
    public void addTextTypeToContent(LinearLayout.LayoutParams params, final ReportMetadataProperties property, int position, int allcount) {
        final ReportEditWrapView itemView = new ReportEditWrapView(this);
        final EditText editText = itemView.getEdit();
        String hintString = getString(R.string.dc_select_text);
        if (property.isOptional())
            hintString = getString(R.string.dc_select_type_optional, hintString);
        editText.setHint(hintString);
        itemView.setTitleText(property.getDisplayName());
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        addContentTypeTextChanged(editText, property.getId(), hintString);
        setItemView(params, property, itemView, position, allcount);
    }

    @Override
    public void addNumberTypeToContent(LinearLayout.LayoutParams params, final ReportMetadataProperties property, int position, int allcount) {
        final ReportEditView itemView = new ReportEditView(this);
        final EditText editText = itemView.getEdit();
        String hintString = getString(R.string.dc_select_number);
        if (property.isOptional())
            hintString = getString(R.string.dc_select_type_optional, hintString);
        editText.setHint(hintString);
        itemView.setTitleText(property.getDisplayName());
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        addNumberTypeTextChanged(editText, property.getId(), hintString);
        setItemView(params, property, itemView, position, allcount);
    }

    /**
     * 文本输入框
     */
    private void addContentTypeTextChanged(final EditText editText, final Guid propertyId, final String hintStr) {
        editText.addTextChangedListener(new ReportTextChanged() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole current text from the field rather than the changed slice,
                // stores it in MS0, and marks the entry as having data only when it is non-empty.
                String value = editText.getText().toString();
                ReportPropertyValue itemValue = mapValue.get(propertyId);
                if (itemValue != null) {
                    itemValue.setMS0(value);
                    if (TextUtils.isEmpty(value)) {
                        itemValue.setHaveInputData(false);
                    } else {
                        itemValue.setHaveInputData(true);
                    }
                    mapValue.put(propertyId, itemValue);
                }
                // The hint is shown only while the field is empty, and cleared otherwise.
                if (TextUtils.isEmpty(value)) {
                    editText.setHint(hintStr);
                } else {
                    editText.setHint("");
                }
                checkInputStatus();
            }
        });
    }

    /**
     * 检验货币输入格式
     */
    private void addCurrencyTypeTextChanged(final EditText editText, final Guid propertyId, final String hintStr) {
        editText.addTextChangedListener(new ReportTextChanged() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Currency: 10 integer digits, 2 decimals.
                calculateReportDecimal(10, 2, s, start, count, editText, propertyId, hintStr);
            }
        });
    }

    /**
     * 检验百分比输入格式
     */
    private void addPercentageTypeTextChanged(final EditText editText, final Guid propertyId, final String hintStr) {
        editText.addTextChangedListener(new ReportTextChanged() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Percentage: 4 integer digits, 2 decimals.
                calculateReportDecimal(4, 2, s, start, count, editText, propertyId, hintStr);
            }
        });
    }

    /**
     * 检验小数输入格式
     */
    private void addDecimalTypeTextChanged(final EditText editText, final Guid propertyId, final String hintStr) {
        editText.addTextChangedListener(new ReportTextChanged() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Decimal: 10 integer digits, 4 decimals.
                calculateReportDecimal(10, 4, s, start, count, editText, propertyId, hintStr);
            }
        });
    }

    /**
     * 检验数值的输入格式，并保存输入的值
     */
    private void calculateReportDecimal(int intCount, int decimalCount, CharSequence s, int start, int count, EditText editText, Guid propertyId, String hintStr) {
        // Normalises the text in place and stores the number in L0 as the value times 1,000,000.
        // Every editText.setText here fires the field's text watchers again, so the corrected text
        // is checked by a nested call while this call goes on with its local editStr.
        Double money;
        // An empty field or a lone minus sign counts as no data: the entry's L0 is reset to 0 and
        // the hint is shown only for the truly empty case.
        if (TextUtils.isEmpty(s) || s.toString().equals("-")) {
            ReportPropertyValue itemValue = mapValue.get(propertyId);
            if (itemValue != null) {
                itemValue.setHaveInputData(false);
                itemValue.setL0(0);
                mapValue.put(propertyId, itemValue);
            }
            if (TextUtils.isEmpty(s)) {
                editText.setHint(hintStr);
            } else {
                editText.setHint("");
            }
            checkInputStatus();
            return;
        }
        String editStr = String.valueOf(s);
        // A typed plus sign is stripped and the field rewritten, keeping the caret at the change
        // position.
        if (editStr.contains("+")) {
            editStr = editStr.replace("+", "");
            editText.setText(editStr);
            editText.setSelection(start);
        }
        boolean haveMinusSign = false;
        if (editStr.contains("-")) {
            haveMinusSign = true;
            // The sign occupies one character, so the integer-length limit is raised by one; for
            // example currency allows "-1234567890" as 11 characters.
            intCount++;
            // Strips leading zeros after the minus sign one at a time: "-007" becomes "-07" and
            // then "-7", while "-0.5" stops at the zero before the dot.
            while (editStr.length() >= 3) {
                String firstChar = editStr.substring(1, 2);
                String secondChar = editStr.substring(2, 3);
                if (firstChar.equals("0")) {
                    if (secondChar.equals(".")) {
                        break;
                    } else {
                        editStr = "-" + editStr.substring(2, editStr.length());
                        editText.setText(editStr);
                        editText.setSelection(start);
                    }
                } else {
                    break;
                }
            }
        } else {
            // Same stripping without a sign: "007" becomes "7", while "0.5" and a lone "0" are
            // left as they are.
            while (editStr.length() >= 2) {
                String firstChar = editStr.substring(0, 1);
                String secondChar = editStr.substring(1, 2);
                if (firstChar.equals("0")) {
                    if (secondChar.equals(".")) {
                        break;
                    } else {
                        editStr = editStr.substring(1, editStr.length());
                        editText.setText(editStr);
                        editText.setSelection(start);
                    }
                } else {
                    break;
                }
            }
        }

        if (editStr.toString().contains(".")) {
            // Too many decimals: when the dot sits within the integer limit the text is cut to
            // that many decimals, e.g. currency "12.345" becomes "12.34"; the cut is taken from s,
            // the text as received.
            if (editStr.length() - 1 - editStr.toString().indexOf(".") > decimalCount) {
                if (editStr.toString().indexOf(".") <= intCount) {
                    editStr = s.subSequence(0, s.toString().indexOf(".") + decimalCount + 1).toString();
                    editText.setText(editStr);
                    editText.setSelection(start);

                } else if (editStr.toString().indexOf(".") > intCount) {
                    CharSequence stringFirst = editStr.subSequence(0, start);
                    CharSequence stringLast = editStr.substring(start + count);
                    editStr = stringFirst.toString() + stringLast.toString();
                    editText.setText(editStr);
                    editText.setSelection(start);
                }
            } else if (editStr.toString().indexOf(".") > intCount) {
                CharSequence stringFirst = editStr.subSequence(0, start);
                CharSequence stringLast = editStr.substring(start + count);
                editStr = stringFirst.toString() + stringLast.toString();
                editText.setText(editStr);
                editText.setSelection(start);
            }
        } else {
            // Without a dot the text is simply cut to intCount characters, e.g. percentage "12345"
            // becomes "1234", and the caret moves to the end.
            if (editStr.length() > intCount) {
                editStr = editStr.toString().substring(0, intCount);
                editText.setText(editStr);
                editText.setSelection(editStr.length());
            }
        }
        // A lone dot becomes "0." so the value always starts with a digit.
        if (editStr.toString().trim().substring(0).equals(".")) {
            editStr = "0" + editStr;
            editText.setText(editStr);
            editText.setSelection(editStr.length());
        }
        // A trailing dot (such as "12." or "-.") is an unfinished number: the entry is marked as
        // having no data but its previous L0 is left as it was.
        if (editStr.endsWith(".") || editStr.endsWith("-.")) {
            ReportPropertyValue itemValue = mapValue.get(propertyId);
            if (itemValue != null) {
                itemValue.setHaveInputData(false);
                mapValue.put(propertyId, itemValue);
            }
            if (TextUtils.isEmpty(editStr)) {
                editText.setHint(hintStr);
            } else {
                editText.setHint("");
            }
            checkInputStatus();
            return;
        }
        if (editStr != null && !"".equals(editStr)) {
            // The sign is removed before parsing and applied afterwards, and skipped for zero, so
            // "-0" stores 0 rather than a negative zero.
            if (haveMinusSign) {
                editStr = (editStr.replace("-", ""));
            }
            money = Double.valueOf(editStr);
            if (haveMinusSign && money != 0.0) {
                money = -money;
            }
            BigDecimal bigDecimal = new BigDecimal(money);
            // Rounded half-up to the field's decimal count, then scaled by 1,000,000 and truncated
            // to a long; for example "-1.5" gives -1.5 and L0 = -1500000.
            double price = bigDecimal.setScale(decimalCount, BigDecimal.ROUND_HALF_UP).doubleValue();
            long total = (long) (price * 1000000);
            ReportPropertyValue itemValue = mapValue.get(propertyId);
            if (itemValue != null) {
                itemValue.setHaveInputData(true);
                itemValue.setL0(total);
                mapValue.put(propertyId, itemValue);
            }
        }
        // editStr is non-empty on every path that reaches here, so this normally clears the hint.
        if (TextUtils.isEmpty(editStr)) {
            editText.setHint(hintStr);
        } else {

            editText.setHint("");
        }
        checkInputStatus();
    }

    /**
     * 输入框中显示的是类型type为number的输入字符是否符合格式
     */
    private void addNumberTypeTextChanged(final EditText editText, final Guid propertyId, final String hintStr) {
        editText.addTextChangedListener(new ReportTextChanged() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Parses the whole text as a long; an empty field marks the entry as having no
                // data, and so does text that does not parse, such as a lone "-", in which case L0
                // keeps its last value.
                String value = editText.getText().toString();
                ReportPropertyValue itemValue = mapValue.get(propertyId);
                if (itemValue != null) {
                    if (TextUtils.isEmpty(value)) {
                        itemValue.setHaveInputData(false);
                    } else {
                        try {
                            long number = Long.parseLong(value);
                            itemValue.setL0(number);
                            itemValue.setHaveInputData(true);
                        } catch (NumberFormatException e) {
                            // 例如只输入了负号
                            itemValue.setHaveInputData(false);
                        }
                    }
                    mapValue.put(propertyId, itemValue);
                }
                if (TextUtils.isEmpty(value)) {
                    editText.setHint(hintStr);
                } else {
                    editText.setHint("");
                }
                checkInputStatus();
            }
        });
    }

    /**
     * 设置显示控件的分割线，并添加到内容布局中
     */
    private void setItemView(LinearLayout.LayoutParams params, ReportMetadataProperties property, BaseReporView itemView, int position, int allcount) {
        // Rows never show a top line; every row except the last (position == allcount - 1) shows a
        // bottom line as a separator.
        itemView.showTopLine(false);
        if (position == allcount - 1) {
            itemView.showBottomLine(false);
        } else {
            itemView.showBottomLine(true);
        }
        // Reuses an entry already in mapValue, such as one loaded from the report being edited, or
        // creates an empty one for this property id and type with no data.
        ReportPropertyValue value = mapValue.get(property.getId());
        if (value == null) {
            value = new ReportPropertyValue(Guid.empty,
                    property.getId(), property.getType());
            value.setHaveInputData(false);
        }
        // Linking the widget to the entry lets the picker result handlers find the row's view
        // again through mapValue.
        value.setView(itemView);
        // Runs with the entry before the row is added, so the row can show any existing value.
        showReportPropertyValue(property, value);
        mapValue.put(property.getId(), value);
        contentLayout.addView(itemView, params);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared after super.onDestroy so no later callback keeps a reference to this screen.
        mContext = null;
    }

    /**
     * 提交填写的内容
     *
     * @param report 定义好的模板内容
     */
    public abstract void requestSubmit(Report report);

    /**
     * 执行提交数据，并检验是否要toast出提示
     *
     * @param report           定义好的模板内容
     * @param isToastAndSubmit true,进行提交 false,只检测字段是否填写完整，不进行提交
     * @return true 内容填写完整 false 内容填写有问题（包括：未填写，或者和历史纪录一样）
     */
    public boolean checkData(Report report, boolean isToastAndSubmit) {
        // Returns true only when the template has properties, every required property has data,
        // and (on update) something differs from oldReport; with isToastAndSubmit it also submits.
        // An empty or missing template list returns false.
        List<ReportMetadataProperties> list = ReportTemplate.deserializeMetadataProperties(report.getTemplateMetadata());
        if (!DCListUtils.isEmpty(list)) {
            boolean isUpdateSomeThing = false;
            for (ReportMetadataProperties item : list) {
                // Optional properties are never required, but they are still compared against
                // oldReport below.
                if (!item.isOptional()) {
                    // The first incomplete required property ends the check with false, showing a
                    // toast only when isToastAndSubmit is true.
                    if (checkReportPropertyValue(item, isToastAndSubmit)) {
                        return false;
                    }
                }
                if (isUpdate && oldReport != null) {
                    // A changed explanation counts as an update for the whole report, so the
                    // per-property comparison only runs when the explanation text is equal.
                    String inputExplainStr = explainEt.getText().toString();
                    String oldExplainStr = oldReport.getContent();
                    if (inputExplainStr.equals(oldExplainStr)) {
                        final List<ReportPropertyValue> oldValueList = oldReport.getPropertyValues();
                        ReportPropertyValue oldValue = null;
                        // Finds the old value for this property id; if several match, the last one
                        // wins, and a property absent from oldReport is treated as an empty old
                        // value.
                        for (ReportPropertyValue oldValueItem : oldValueList) {
                            if (oldValueItem.getPropertyId().equals(item.getId())) {
                                oldValue = oldValueItem;
                            }
                        }
                        if (oldValue == null) {
                            oldValue = new ReportPropertyValue();
                            oldValue.setHaveInputData(false);
                        }
                        boolean propertyHaveUpdate = false;
                        ReportPropertyValue itemValue = mapValue.get(item.getId());
                        // A change in whether there is data counts as an update; when both sides
                        // have data, texts and choices are compared through MS0 with a null old
                        // text read as "", and numbers and dates through L0.
                        if (oldValue.isHaveInputData() == itemValue.isHaveInputData()) {
                            if (itemValue.isHaveInputData()) {
                                switch (oldValue.getType()) {
                                    case String:
                                    case SingleSelection:
                                        String oldValueMS0 = oldValue.getMS0();
                                        if (oldValueMS0 == null) {
                                            oldValueMS0 = "";
                                        }
                                        if (!oldValueMS0.equals(itemValue.getMS0())) {
                                            propertyHaveUpdate = true;
                                        }
                                        break;
                                    case Currency:
                                    case Percentage:
                                    case Decimal:
                                    case Decimal6Places:
                                    case Integer:
                                    case Date:
                                    case TimeSpan:
                                    case DateTime:
                                        if (oldValue.getL0() != itemValue.getL0()) {
                                            propertyHaveUpdate = true;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else {
                            propertyHaveUpdate = true;
                        }
                        if (propertyHaveUpdate) {
                            isUpdateSomeThing = true;
                        }
                    } else {
                        isUpdateSomeThing = true;
                    }
                }
            }
            // Nothing changed in edit mode: returns false without a toast so an identical report
            // is not submitted.
            if (isUpdate && oldReport != null && !isUpdateSomeThing) {
                return false;
            }
            // When isToastAndSubmit is false this is only a completeness check and the method
            // returns true without touching the report.
            if (isToastAndSubmit) {
                KeyboardManager.hideKeyboard(mContext);
                // Every entry in mapValue is copied into the report, including optional ones
                // without data, along with the explanation text, before requestSubmit is called.
                report.setPropertyValues(mapToList(mapValue));
                report.setContent(explainEt.getText().toString());
                requestSubmit(report);
            }
            return true;

        }
        return false;
    }

    /**
     * 验证该属性值是否填写完整
     *
     * @return true 填写不完整 false 填写完整
     */
    private boolean checkReportPropertyValue(ReportMetadataProperties property, boolean isToast) {
        // Returns true when the property is incomplete. For every listed type "incomplete" means
        // the entry has no data; unknown types always pass. The entry is expected to exist because
        // setItemView adds one for every row.
        ReportPropertyValue value = mapValue.get(property.getId());
        boolean isFinish = true;
        String hintText = "";
        switch (ReportPropertyType.stringToValue(property.getType())) {
            case String:
                if (!value.isHaveInputData()) {
                    isFinish = false;
                    // Text properties use the "enter" message, as do currency, percentage and the
                    // numeric types; date, choice, time span and date-time use the "select"
                    // message.
                    hintText = getString(R.string.dc_add_edit_text, property.getDisplayName());
                }
                break;
            case Currency:
                hintText = getString(R.string.dc_add_edit_text, property.getDisplayName());
                if (!value.isHaveInputData()) {
                    isFinish = false;
                }
                break;
            case Percentage:
                hintText = getString(R.string.dc_add_edit_text, property.getDisplayName());
                if (!value.isHaveInputData()) {
                    isFinish = false;
                }
                break;
            case Decimal:
                hintText = getString(R.string.dc_add_edit_text, property.getDisplayName());
                if (!value.isHaveInputData()) {
                    isFinish = false;
                }
                break;
            case Decimal6Places:
                hintText = getString(R.string.dc_add_edit_text, property.getDisplayName());
                if (!value.isHaveInputData()) {
                    isFinish = false;
                }
                break;
            case Integer:
                hintText = getString(R.string.dc_add_edit_text, property.getDisplayName());
                if (!value.isHaveInputData()) {
                    isFinish = false;
                }
                break;
            case Date:
                hintText = getString(R.string.dc_add_select, property.getDisplayName());
                if (!value.isHaveInputData()) {
                    isFinish = false;
                }
                break;
            case SingleSelection:
                hintText = getString(R.string.dc_add_select, property.getDisplayName());
                if (!value.isHaveInputData()) {
                    isFinish = false;
                }
                break;
            case TimeSpan:
                hintText = getString(R.string.dc_add_select, property.getDisplayName());
                if (!value.isHaveInputData()) {
                    isFinish = false;
                }
                break;
            case DateTime:
                hintText = getString(R.string.dc_add_select, property.getDisplayName());
                if (!value.isHaveInputData()) {
                    isFinish = false;
                }
                break;
            default:
                break;
        }
        if (!isFinish) {
            if (isToast) {
                Toast.makeText(this, hintText, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return false;
    }

    /**
     * map转list
     */
    private List<ReportPropertyValue> mapToList(Map<Guid, ReportPropertyValue> map) {
        // A null map gives null; otherwise the values are listed in the map's own iteration order.
        List<ReportPropertyValue> list = null;
        if (map == null) {
            return null;
        } else {
            Set<Map.Entry<Guid, ReportPropertyValue>> entry = map.entrySet();
            list = new ArrayList<ReportPropertyValue>();
            for (Map.Entry<Guid, ReportPropertyValue> m : entry) {
                list.add(m.getValue());
            }
        }
        return list;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers change nothing; for an OK result with data, each request code reads
        // the "Date" extra (current time if absent) and updates the row for currentPropertyId.
        if (resultCode == Activity.RESULT_OK) {
            // Plain date or time rows store the picked time and show it formatted as date or as
            // hours and minutes.
            if (requestCode == DCConstantUtils.RequestCode.SELECT_TIME && (data != null)) {
                long time = data.getLongExtra("Date", System.currentTimeMillis());
                setDateText(time, DCDateTimeUtils.getTimeHH_MM(time));
            } else if (requestCode == DCConstantUtils.RequestCode.SELECT_DATE && (data != null)) {
                long time = data.getLongExtra("Date", System.currentTimeMillis());
                setDateText(time, DCDateTimeUtils.getDateYY_MM_DD(time));

            } else if (requestCode == DCConstantUtils.RequestCode.SELECT_DATE_AND_TIME_TO_TIME && (data != null)) {
                long time = data.getLongExtra("Date", System.currentTimeMillis());
                setDateAndTimeViewItem(time, false);
            } else if (requestCode == DCConstantUtils.RequestCode.SELECT_DATE_AND_TIME_TO_DATE && (data != null)) {
                long time = data.getLongExtra("Date", System.currentTimeMillis());
                setDateAndTimeViewItem(time, true);
            }
            // Runs after any OK result, including request codes not handled above.
            checkInputStatus();
        }
    }

    /**
     * 设置日期时间显示
     */
    private void setDateAndTimeViewItem(long time, boolean isDate) {
        // Merges a picked date or time into the stored value; without an entry for
        // currentPropertyId nothing happens.
        ReportPropertyValue value = mapValue.get(currentPropertyId);
        if (value != null) {
            ReportTimeAndDateView itemView = (ReportTimeAndDateView) value.getView();
            itemView.getDate().setTextColor(getResources().getColor(R.color.datacube_input_color));
            itemView.getTime().setTextColor(getResources().getColor(R.color.datacube_input_color));
            itemView.getLine().setBackgroundColor(getResources().getColor(R.color.datacube_input_color));
            // With no stored value yet, starts from today at 00:00 in local time so the picked
            // half has something to merge into; seconds and milliseconds keep the current clock's
            // values.
            if (value.getL0() == 0) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                value.setL0TimeLocalToUTC(cal.getTimeInMillis());
            }
            Calendar nowCal = Calendar.getInstance();
            nowCal.setTimeInMillis(value.getL0TimeUTCToLocal());
            // Picking a date keeps the stored hour and minute and replaces year, month and day;
            // while the time label still reads the time placeholder the time is set to 00:00 and
            // shown as such.
            if (isDate) {
                itemView.setDateText(DCDateTimeUtils.getDateYY_MM_DD(time));
                Calendar timeCal = Calendar.getInstance();
                timeCal.setTimeInMillis(time);
                nowCal.set(Calendar.YEAR, timeCal.get(Calendar.YEAR));
                nowCal.set(Calendar.MONTH, timeCal.get(Calendar.MONTH));
                nowCal.set(Calendar.DAY_OF_MONTH, timeCal.get(Calendar.DAY_OF_MONTH));
                if (getString(R.string.dc_add_time).equals(itemView.getTime().getText().toString())) {
                    nowCal.set(Calendar.HOUR_OF_DAY, 0);
                    nowCal.set(Calendar.MINUTE, 0);
                    itemView.setTimeText("00:00");
                }
            } else {
                itemView.setTimeText(DCDateTimeUtils.getTimeHH_MM(time));
                Calendar timeCal = Calendar.getInstance();
                timeCal.setTimeInMillis(time);
                nowCal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
                nowCal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
                if (getString(R.string.dc_add_data).equals(itemView.getDate().getText().toString())) {
                    nowCal.set(Calendar.YEAR, timeCal.get(Calendar.YEAR));
                    nowCal.set(Calendar.MONTH, timeCal.get(Calendar.MONTH));
                    nowCal.set(Calendar.DAY_OF_MONTH, timeCal.get(Calendar.DAY_OF_MONTH));
                    itemView.setDateText(DCDateTimeUtils.getDateYY_MM_DD(timeCal.getTimeInMillis()));
                }
            }
            // The merged local time is stored back as UTC and the entry is marked as having data.
            value.setL0TimeLocalToUTC(nowCal.getTimeInMillis());
            value.setHaveInputData(true);
            mapValue.put(currentPropertyId, value);
        }
    }

    /**
     * 设置时间框显示
     */
    private void setDateText(long time, String text) {
        // Stores the picked local time as UTC in the entry for currentPropertyId, marks it as
        // having data, and shows the given text in the row's input colour.
        ReportPropertyValue value = mapValue.get(currentPropertyId);
        if (value != null) {
            value.setL0TimeLocalToUTC(time);
            value.setHaveInputData(true);
            mapValue.put(currentPropertyId, value);
            ReportTextView itemView = (ReportTextView) value.getView();
            itemView.getContent().setTextColor(getResources().getColor(R.color.datacube_input_color));
            itemView.setContentShowText(text);
        }
    }
}
