/*
 * Screen for editing an ordered list of option strings, which come in and go back under the
 * "options" extra. The options live in a DCOptionAdapter shown in a DragSortListView, which
 * reorders them through the adapter's drop handling. A footer row appends blank options up to the
 * adapter's maximum. The finish button in the title bar is enabled only while at least one option
 * has text, and it is rechecked after loading, after a removal and after an edit returns from the
 * content editor. Finishing drops empty options before the list is returned.
 */
package mimeno.datacube.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.datacube.ui.R;
import mimeno.datacube.ui.adapter.DCOptionAdapter;
import mimeno.datacube.ui.utils.DCConstantUtils;
import mimeno.datacube.ui.utils.DCListUtils;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.KeyboardManager;

import com.handmark.pulltorefresh.library.internal.Utils;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Iterator;

public class DCEditOptionsActivity extends BaseActivity implements DCOptionAdapter.RemoveListener {

    private DragSortListView listView;
    private DCOptionAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.dc_activity_edit_options);
        // initActionBar must run before initView, because initView ends by checking the finish
        // button, and that check needs rightTextView.
        initActionBar();
        initView();
    }

    private TextView rightTextView;

    private void initActionBar() {
        AbTitleBar abTitleBar = getTitleBar();
        abTitleBar.setLogo(R.drawable.dc_menu_back_icon);
        abTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_datacube_backbg));
        abTitleBar.setTitleText(R.string.dc_edit_option);

        View rightView = LayoutInflater.from(this).inflate(R.layout.actionbar_right_view_layout, null);

        rightTextView = (TextView) rightView.findViewById(R.id.tvRight);
        rightTextView.setVisibility(View.VISIBLE);
        rightTextView.setText(R.string.dc_edit_option_finish);

        // Clears any existing right-side views so that only the finish label shows.
        abTitleBar.clearRightView();
        abTitleBar.addRightView(rightView);

        responseToBack(abTitleBar);
        responseToFinish(rightTextView);
    }

    private void responseToFinish(TextView rightTextView) {
        rightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    KeyboardManager.hideKeyboard(mContext);
                    Intent intent = new Intent();
                    // The cast assumes getData returns an ArrayList. Empty entries, such as blank
                    // rows added from the footer, are removed in place through the iterator before
                    // the list goes into the result.
                    ArrayList<String> optionsArray = (ArrayList<String>) adapter.getData();
                    Iterator<String> iterator = optionsArray.iterator();
                    String optionItemStr;
                    while (iterator.hasNext()) {
                        optionItemStr = iterator.next();
                        if (TextUtils.isEmpty(optionItemStr)) {
                            iterator.remove();
                        }
                    }
                    intent.putStringArrayListExtra("options", optionsArray);
                    setResult(RESULT_OK, intent);
                    finish();
                }

            }
        });
    }

    private void responseToBack(AbTitleBar abTitleBar) {
        abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!Utils.isFastDoubleClick()) {
                    onBackPressed();
                }
            }
        });
    }

    private void initView() {
        listView = (DragSortListView) findViewById(R.id.listView);
        adapter = new DCOptionAdapter(this, R.layout.dc_activity_edit_options_listview_item);
        adapter.setRemoveListener(this);
        // The adapter handles drops itself, so dragging a row reorders the adapter's data.
        listView.setDropListener(adapter);
        listView.setDragEnabled(true);

        View footerView = LayoutInflater.from(this).inflate(R.layout.dc_activity_edit_option_footer, null);
        // The footer is added before setAdapter, the order that older ListView versions require
        // for footers.
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);

        ArrayList<String> data = getIntent().getStringArrayListExtra("options");
        // The incoming list may contain empty entries; the check right after this decides whether
        // finishing is possible.
        adapter.setData(data);
        checkRightFinishButtonStatus();
        responseToAdd(footerView);
    }

    private void responseToAdd(View footerView) {
        footerView.findViewById(R.id.addLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    // When the list already holds the maximum, a toast names the limit instead of
                    // adding a row; with a maximum of 10, the eleventh tap only shows the message.
                    if (adapter.getCount() >= adapter.getMaxCount()) {
                        Toast.makeText(mContext, getString(R.string.dc_edit_max_number, adapter.getMaxCount()), Toast.LENGTH_SHORT).show();
                    } else {
                        // A blank entry leaves the finish button as it was, since blank options
                        // never count toward enabling it.
                        adapter.add("");
                        listView.setSelection(listView.getBottom());
                    }

                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only EDIT_CONTENT results with RESULT_OK and non-null data are applied. The returned
        // text goes to adapter.update, and the button is rechecked because that text may now be
        // empty or filled.
        if (resultCode == RESULT_OK && requestCode == DCConstantUtils.RequestCode.EDIT_CONTENT) {
            if (data != null) {
                String result = data.getStringExtra("content");
                adapter.update(result);
                checkRightFinishButtonStatus();
            }
        }
    }

    /**
     * 检查右侧完成按钮状态，当有可选选项输入才能进行设置
     */
    private void checkRightFinishButtonStatus() {
        // adapter is null until initView creates it, and rightTextView must already exist when
        // this runs.
        if (adapter != null) {
            ArrayList<String> optionsArray = (ArrayList<String>) adapter.getData();
            int haveDataOptionsNum = 0;
            if (!DCListUtils.isEmpty(optionsArray)) {
                for (String item : optionsArray) {
                    // The loop stops at the first non-empty option, so the count is at most 1; for
                    // ["", "A", "B"] it stops at "A" with a count of 1.
                    if (!TextUtils.isEmpty(item) && ++haveDataOptionsNum > 0) {
                        break;
                    }
                }
            }

            // Without any text the button is grayed out and disabled, so a list that is all blank
            // cannot be returned.
            if (haveDataOptionsNum == 0) {
                rightTextView.setTextColor(getResources().getColor(R.color.prompt_gray_color));
                rightTextView.setEnabled(false);
            } else {
                rightTextView.setTextColor(getResources().getColor(R.color.dc_actionbar_right_text_color));
                rightTextView.setEnabled(true);
            }
        }
    }

    @Override
    public void remove(int position) {
        checkRightFinishButtonStatus();
    }
}
