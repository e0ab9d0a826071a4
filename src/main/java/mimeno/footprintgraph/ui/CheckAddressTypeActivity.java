/*
 * Lets the user pick one or more place categories from a fixed list of twenty, preselects the ones
 * saved earlier, and stores the picked names as one "|"-joined string through
 * DirectoryConfiguration. onCreate must run its steps in order: the list is built, its check flags
 * are set from the saved string, the adapter is created on that list, and listeners are attached
 * to views that initView created. The title bar save text starts disabled, and checkSaveEnable
 * turns it on when the selection differs from the saved set. The list footer restores the three
 * built-in default categories.
 */
package mimeno.footprintgraph.ui;

import android.common.DensityUtils;
import android.common.DeviceUtility;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.footprintgraph.ui.adapter.AddressTypeAdapter;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;
import java.util.List;

public class CheckAddressTypeActivity extends BaseActivity implements View.OnClickListener {

    private ListView addressTypeListView;
    private AddressTypeAdapter addressTypeAdapter;
    private AbTitleBar abTitleBar;
    private TextView rightTextView;
    private Button addressTypeFoot;
    private List<AddressType> addressTypeList;
    private String defaultValue;
    private String[] defaultValueList;

    /**
     * Save handler: with no network it only shows a toast. Otherwise it joins the checked names in
     * the order the adapter returns them, so checked A and C give "A|C" with no trailing
     * separator, stores the result and closes with RESULT_OK.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!DeviceUtility.isNetWorkAvailable(CheckAddressTypeActivity.this))
                showToast(R.string.network_disable);
            else {
                List<AddressType> checkValueList = addressTypeAdapter.getCheckedAddressType();
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < checkValueList.size(); i++) {
                    AddressType item = checkValueList.get(i);
                    stringBuilder.append(item.cnName);
                    if (i != checkValueList.size() - 1) {
                        stringBuilder.append("|");
                    }
                }
                DirectoryConfiguration.setAddressTypeDefaultValue(CheckAddressTypeActivity.this, stringBuilder.toString());
                setResult(RESULT_OK);
                finish();
            }
        }
    };

    /**
     * The adapter toggles the row, then the save state is recomputed on every tap.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            addressTypeAdapter.setCheck(position);
            checkSaveEnable();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.check_address_type_activity);
        initAddressTypeData();
        initActionBar();
        initDefaultValue();
        initView();
        setListener();

    }

    /**
     * cnName and enName hold the same text for each entry; only cnName is used for matching and
     * saving. All entries start unchecked until initDefaultValue runs.
     */
    private void initAddressTypeData() {
        addressTypeList = new ArrayList<AddressType>();
        addressTypeList.add(new AddressType("商务住宅", "商务住宅", false));
        addressTypeList.add(new AddressType("公司企业", "公司企业", false));
        addressTypeList.add(new AddressType("政府机构及社会团体", "政府机构及社会团体", false));
        addressTypeList.add(new AddressType("科教文化服务", "科教文化服务", false));
        addressTypeList.add(new AddressType("金融保险服务", "金融保险服务", false));
        addressTypeList.add(new AddressType("生活服务", "生活服务", false));
        addressTypeList.add(new AddressType("餐饮服务", "餐饮服务", false));
        addressTypeList.add(new AddressType("住宿服务", "住宿服务", false));
        addressTypeList.add(new AddressType("购物服务", "购物服务", false));
        addressTypeList.add(new AddressType("风景名胜", "风景名胜", false));
        addressTypeList.add(new AddressType("体育休闲服务", "体育休闲服务", false));
        addressTypeList.add(new AddressType("医疗保健服务", "医疗保健服务", false));
        addressTypeList.add(new AddressType("交通设施服务", "交通设施服务", false));
        addressTypeList.add(new AddressType("道路附属设施", "道路附属设施", false));
        addressTypeList.add(new AddressType("地名地址信息", "地名地址信息", false));
        addressTypeList.add(new AddressType("公共设施", "公共设施", false));
        addressTypeList.add(new AddressType("汽车服务", "汽车服务", false));
        addressTypeList.add(new AddressType("汽车销售", "汽车销售", false));
        addressTypeList.add(new AddressType("汽车维修", "汽车维修", false));
        addressTypeList.add(new AddressType("摩托车服务", "摩托车服务", false));
    }

    private void initActionBar() {
        abTitleBar = getTitleBar();
        abTitleBar.setTitleText(getString(R.string.address_type));
        abTitleBar.setLogo(R.drawable.footprint_time_check_close_selector);
        abTitleBar.setTitleBarBackgroundColor(getResources().getColor(R.color.white));

        rightTextView = new TextView(this);
        rightTextView.setBackgroundColor(Color.TRANSPARENT);
        rightTextView.setText(getString(R.string.crop_save));
        rightTextView.setTextColor(getResources().getColor(R.color.prompt_gray_color));
        rightTextView.setPadding(0, 0, DensityUtils.dp2px(18), 0);
        rightTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        rightTextView.setEnabled(false);
        rightTextView.setClickable(false);
        abTitleBar.clearRightView();
        abTitleBar.addRightView(rightTextView);
    }

    private void initDefaultValue() {
        defaultValue = DirectoryConfiguration.getAddressTypeDefaultValue(this);
        if (TextUtils.isEmpty(defaultValue)) {
            // With nothing saved yet, this falls back to the first three categories, the same set
            // that responseToDefaultValue applies.
            defaultValue = "商务住宅|公司企业|政府机构及社会团体";
        }
        // The separator is escaped because split takes a regex. defaultValueList is kept for
        // checkSaveEnable, which compares against it; saved names that match no entry are skipped
        // here.
        defaultValueList = defaultValue.split("\\|");
        for (String defaultValueItem : defaultValueList) {
            for (AddressType addressTypeItem : addressTypeList) {
                if (addressTypeItem.cnName.equals(defaultValueItem)) {
                    addressTypeItem.isCheck = true;
                    break;
                }
            }
        }
    }


    private void initView() {
        addressTypeListView = (ListView) findViewById(R.id.typeList);
        addressTypeListView.setDividerHeight(0);
        View footView = View.inflate(this, R.layout.address_type_foot, null);
        // Both the footer view and the button inside it route to onClick in this class, so tapping
        // either resets to the defaults.
        footView.setOnClickListener(this);
        addressTypeFoot = (Button) footView.findViewById(R.id.defaultValue);
        addressTypeListView.addFooterView(footView);
        addressTypeAdapter = new AddressTypeAdapter(this);
        addressTypeAdapter.setDataList(addressTypeList);

        addressTypeListView.setAdapter(addressTypeAdapter);
    }

    /**
     * Treats the comparison as a set test. If the sizes are equal and every checked name is found
     * in the saved list, nothing changed and save stays grey and disabled. With saved A|B|C,
     * checking A|B|D leaves D unmatched, so save is enabled. Checking only A|B gives a size
     * mismatch, so save is also enabled. An empty selection disables save.
     */
    private void checkSaveEnable() {

        List<AddressType> checkValueList = addressTypeAdapter.getCheckedAddressType();
        if (checkValueList.isEmpty()) {
            rightTextView.setTextColor(getResources().getColor(R.color.prompt_gray_color));
            rightTextView.setEnabled(false);
            rightTextView.setClickable(false);
        } else{
            if (checkValueList.size() == defaultValueList.length){
                // Assume the selection is unchanged first; the loop below re-enables save on the
                // first checked name that is absent from the saved list.
                rightTextView.setTextColor(getResources().getColor(R.color.prompt_gray_color));
                rightTextView.setEnabled(false);
                rightTextView.setClickable(false);
                // 判断集合是否相同
                for (AddressType checkItem: checkValueList) {
                    boolean isHaveDefaultValue = false;
                    for (String defaultValueItem: defaultValueList) {
                        if (defaultValueItem.equals(checkItem.cnName)) {
                            isHaveDefaultValue = true;
                            break;
                        }
                    }
                    if (isHaveDefaultValue) {
                        continue;
                    } else {
                        rightTextView.setTextColor(getResources().getColor(R.color.footprint));
                        rightTextView.setEnabled(true);
                        rightTextView.setClickable(true);
                        break;
                    }
                }
            }else {
                rightTextView.setTextColor(getResources().getColor(R.color.footprint));
                rightTextView.setEnabled(true);
                rightTextView.setClickable(true);
            }
        }
    }

    private void setListener() {
        addressTypeFoot.setOnClickListener(this);
        addressTypeListView.setOnItemClickListener(onItemClickListener);
        rightTextView.setOnClickListener(onClickListener);
    }

    @Override
    public void onClick(View v) {
        responseToDefaultValue();
    }

    /**
     * Clears every flag, checks the three built-in categories, hands the list back to the adapter
     * and redraws it. defaultValueList is not updated here, so save ends up disabled afterwards
     * only if the saved value already was this set.
     */
    private void responseToDefaultValue() {
        String defValue = "商务住宅|公司企业|政府机构及社会团体";
        // 把所有的选项设为false
        String[] setDefaultValueList = defValue.split("\\|");
        for (AddressType addressTypeItem : addressTypeList) {
            addressTypeItem.isCheck = false;
        }
        for (String defaultValueItem : setDefaultValueList) {
            for (AddressType addressTypeItem : addressTypeList) {
                if (addressTypeItem.cnName.equals(defaultValueItem)) {
                    addressTypeItem.isCheck = true;
                    break;
                }
            }
        }
        addressTypeAdapter.setDataList(addressTypeList);
        addressTypeAdapter.notifyDataSetChanged();
        checkSaveEnable();
    }


    /**
     * One row of the list. isCheck is set in place by initDefaultValue and responseToDefaultValue,
     * and the checked rows are read back through the adapter's getCheckedAddressType.
     */
    public class AddressType {
        public String cnName;
        public String enName;
        public boolean isCheck;


        public AddressType(String cnName, String enName, boolean isCheck) {
            this.cnName = cnName;
            this.enName = enName;
            this.isCheck = isCheck;
        }
    }
}
