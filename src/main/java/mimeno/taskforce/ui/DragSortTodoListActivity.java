package mimeno.taskforce.ui;

import android.app.Activity;
import android.common.DensityUtils;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import mimeno.taskforce.ui.adapter.SectionController;
import mimeno.taskforce.ui.adapter.TodoListDragSortAdapter;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;

import com.garmedor.taskforce.entity.CheckPoint;
import com.handmark.pulltorefresh.library.internal.Utils;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

public class DragSortTodoListActivity extends BaseActivity {
	private String TAG = DragSortTodoListActivity.class.getName();

	private DragSortListView dsl;
	private List<CheckPoint> checkPoints;
	private Activity mActivity;
	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_todo_list_drag_sort_layout);

		mActivity = this;
		mContext = getApplication();

		initData();
		initActionBar();
		initView();
	}

	private void initActionBar() {
		AbTitleBar mAbTitleBar = this.getTitleBar();
		mAbTitleBar.setTitleText(this
				.getString(R.string.todo_list_drag_sort_title));
		TextView logoView = (TextView) mAbTitleBar.getLogoText();
		logoView.setVisibility(View.VISIBLE);
		logoView.setText(R.string.todo_list_drag_sort_title_bar_left_cancel);
		ViewGroup.LayoutParams logoViewParams = logoView.getLayoutParams();
		logoViewParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		logoView.setLayoutParams(logoViewParams);
		logoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		logoView.setTextColor(getResources().getColor(R.color.task_force));
		logoView.setPadding(DensityUtils.px2dp(40), 0, 0, 0);
		logoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores rapid repeated taps; this path sets no result.
				if (Utils.isFastDoubleClick()) {
					return;
				}

				DragSortTodoListActivity.this.onBackPressed();
			}
		});

		TextView rightTv = new TextView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		rightTv.setLayoutParams(params);
		rightTv.setText(R.string.todo_list_drag_sort_complete);
		rightTv.setTextColor(getResources().getColor(R.color.task_force));
		rightTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		rightTv.setPadding(0, 0, DensityUtils.dp2px(18), 0);
		mAbTitleBar.clearRightView();
		mAbTitleBar.addRightView(rightTv);

		rightTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isFastDoubleClick()) {
					return;
				}

				Intent data = new Intent();
				// Returns the list under the same key it arrived with; the cast holds because
				// getParcelableArrayListExtra yields an ArrayList.
				data.putParcelableArrayListExtra("CheckPoints",
						(ArrayList<? extends Parcelable>) checkPoints);
				DragSortTodoListActivity.this.setResult(RESULT_OK, data);
				DragSortTodoListActivity.this.finish();
			}
		});
	}

	private void initData() {
		// Null when the caller supplied no "CheckPoints" extra.
		checkPoints = getIntent().getParcelableArrayListExtra("CheckPoints");
	}

	private void initView() {
		dsl = (DragSortListView) findViewById(R.id.dsl);
		final TodoListDragSortAdapter adapter = new TodoListDragSortAdapter(
				mActivity);
		// The adapter is both the data source and the drop listener, so reordering is applied by
		// the adapter.
		dsl.setDropListener(adapter);
		dsl.setAdapter(adapter);
		adapter.setData(checkPoints);

		// floatBitmap的样式控制器
		final SectionController sectionController = new SectionController(dsl,
				adapter, mActivity);

		// One controller serves as both the float view manager and the touch listener, so dragging
		// and its touch handling share state.
		dsl.setFloatViewManager(sectionController);
		dsl.setOnTouchListener(sectionController);
		dsl.setRemoveListener(new DragSortListView.RemoveListener() {

			@Override
			public void remove(int which) {
				Log.i(TAG, "remove which " + which);
				// which is the row position; the item leaves checkPoints first so the divider
				// position is recomputed from the new data before the list redraws.
				checkPoints.remove(which);
				sectionController.setmDivPos(adapter.getDivPosition());
				adapter.notifyDataSetChanged();
			}
		});
	}
}
