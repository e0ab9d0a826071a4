/*
 * Lets the user name a report property, pick its kind (text, percentage, number, option list or
 * date) and choose whether it is required, then returns it to the caller. init decides between add
 * and edit from the incoming parcelable, and that choice drives the title, the starting kind and
 * which rows accept taps. Row taps, the number and date dialogs and the option editor's result all
 * end in showSelectView, which stores the chosen kind in the type field and redraws the check
 * icons. The OK button copies the name, that type field and the required switch into the property
 * and sends it back under the key it arrived with.
 */
package mimeno.datacube.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.datacube.entity.ReportMetadataProperties;
import mimeno.datacube.enums.ReportPropertyType;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.utils.DCConstantUtils;
import mimeno.datacube.ui.utils.DCListUtils;
import mimeno.datacube.ui.utils.DCUIHelper;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.KeyboardManager;

import com.handmark.pulltorefresh.library.internal.Utils;

public class DCSelectAttributesActivity extends BaseActivity {
	private TextView updatePrompt, timeText, selectText, numberText, percentageText, stringText;
	private LinearLayout layoutString, layoutPercentage, layoutNumber, layoutOption, layoutDate;
	/**
	 * The property being added or edited; every choice on this screen is written into this object,
	 * and it is what gets put into the result on OK.
	 */
	private ReportMetadataProperties propertie;
	/**
	 * Kind currently marked as selected. Only showSelectView sets it, and the OK handler saves
	 * this field rather than the property's own type string.
	 */
	private ReportPropertyType type;
	private EditText typeNameEt;
	private CheckBox toggleButton;
	private AbTitleBar abTitleBar;
	/**
	 * Starts true and is cleared by init when no property was passed in, so it means "editing an
	 * existing property".
	 */
	private boolean isEdit = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays Unknown until initView calls showSelectView with the property's stored type.
		type = ReportPropertyType.Unknown;
		
		setAbContentView(R.layout.dc_activity_select_attributes);
		// init must run before initActionBar and initView, because both branch on isEdit and read
		// propertie.
		init();

		initActionBar();
		initView();
	}

	private void init() {
		
		propertie = getIntent().getParcelableExtra(
				"MetadataPropertie");
		// No incoming property means add mode, and a fresh object is created so the rest of the
		// screen always has one to write into.
		if (propertie == null) {

			isEdit = false;
			propertie = new ReportMetadataProperties();
		}
	}

	private void initActionBar() {
		abTitleBar = getTitleBar();
		abTitleBar.setLogo(R.drawable.dc_menu_back_icon);

		if (isEdit) {
			abTitleBar.setTitleText(R.string.dc_select_edit_attributes);
		} else {
			abTitleBar.setTitleText(R.string.dc_select_add_attributes);
		}

		abTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(
				R.drawable.actionbar_datacube_backbg));

		// The right-hand view is inflated without a parent, and the title bar's right views are
		// cleared before it is added, so a single OK label is shown and wired to responseToFinish.
		View rightView = LayoutInflater.from(this).inflate(
				R.layout.actionbar_right_view_layout, null);
		final TextView rightTextView = (TextView) rightView
				.findViewById(R.id.tvRight);
		rightTextView.setVisibility(View.VISIBLE);
		rightTextView.setText(R.string.dc_select_attributes_ok);
		abTitleBar.clearRightView();
		abTitleBar.addRightView(rightView);

		responseToFinish(rightTextView);
		responseToBack(abTitleBar);
	}

	private void initView() {

		typeNameEt = (EditText) findViewById(R.id.etTypeName);

		toggleButton = (CheckBox) findViewById(R.id.toggleBtn);

		layoutString = (LinearLayout) findViewById(R.id.llLayoutString);
		layoutPercentage = (LinearLayout) findViewById(R.id.llLayoutPercentage);

		stringText = (TextView) findViewById(R.id.stringText);
		percentageText = (TextView) findViewById(R.id.percentageText);
		numberText = (TextView) findViewById(R.id.numberText);
		selectText = (TextView) findViewById(R.id.selectText);
		timeText = (TextView) findViewById(R.id.timeText);

		layoutNumber = (LinearLayout) findViewById(R.id.llLayoutNumber);
		layoutOption = (LinearLayout) findViewById(R.id.llLayoutOption);

		layoutDate = (LinearLayout) findViewById(R.id.llLayoutDate);

		updatePrompt = (TextView) findViewById(R.id.update_prompt);

		if (isEdit) {
			typeNameEt.setText(propertie.getDisplayName());
		} else {
			// In add mode the kind defaults to String, so showSelectView below marks the text row.
			propertie.setType(ReportPropertyType
					.valueToString(ReportPropertyType.String));
		}

		// When isOldOrNew is false, the percentage label is given the dc_select_percentage text
		// here; a locked percentage property gets the same text from noResponseToPrompt.
		if (!propertie.isOldOrNew()) {
			String percentageString = getString(R.string.dc_select_percentage);
			percentageText.setText(percentageString);
		}

		// The switch means "required", so it is checked when the property is not optional; the OK
		// handler inverts it back.
		toggleButton.setChecked(!propertie.isOptional());
		showSelectView(propertie.getType());

		setListener();
	}

	private void setListener() {

		// An existing property with isOldOrNew true is locked to its kind group: the prompt shows,
		// only that group's row gets a listener and the other labels turn grey. The row stays
		// tappable, so a number or date property can still move within its group, e.g.
		// Decimal6Places to Currency. A kind missing from the switch leaves every row without a
		// listener.
		if (isEdit && propertie.isOldOrNew()) {
			updatePrompt.setVisibility(View.VISIBLE);
			// This local shadows the type field, which is not changed here.
			ReportPropertyType type = ReportPropertyType.stringToValue(propertie.getType());
			switch (type) {
			case String:
				responseToSelectView(layoutString);

				noResponseToPrompt(layoutString);
				break;
			case Percentage:
				responseToSelectView(layoutPercentage);
				noResponseToPrompt(layoutPercentage);
				break;
			case SingleSelection:
				responseToSelectView(layoutOption);

				noResponseToPrompt(layoutOption);
				break;
			case DateTime:
			case TimeSpan:
			case Date:
				responseToSelectView(layoutDate);
				noResponseToPrompt(layoutDate);
				break;
			case Integer:
			case Decimal6Places:
			case Currency:
				responseToSelectView(layoutNumber);

				noResponseToPrompt(layoutNumber);
				break;
			}
		} else {
			// New and unlocked properties get all five rows clickable; INVISIBLE hides the prompt
			// but keeps its space in the layout.
			updatePrompt.setVisibility(View.INVISIBLE);
			responseToSelectView(layoutString);
			responseToSelectView(layoutPercentage);
			responseToSelectView(layoutNumber);
			responseToSelectView(layoutOption);
			responseToSelectView(layoutDate);
		}
	}

	/**
	 * Greys the labels of every row except the one passed in, matching rows by reference; only the
	 * percentage case also resets that row's label text.
	 */
	private void noResponseToPrompt(LinearLayout haveResponse) {
		if (layoutString == haveResponse) {
			percentageText.setTextColor(getResources().getColor(
					R.color.prompt_hint_color));
			numberText.setTextColor(getResources().getColor(
					R.color.prompt_hint_color));
			selectText.setTextColor(getResources().getColor(
					R.color.prompt_hint_color));
			timeText.setTextColor(getResources().getColor(
					R.color.prompt_hint_color));
		}
		if (layoutPercentage == haveResponse) {

			stringText.setTextColor(getResources().getColor(
					R.color.prompt_hint_color));
			numberText.setTextColor(getResources().getColor(
					R.color.prompt_hint_color));
			selectText.setTextColor(getResources().getColor(
					R.color.prompt_hint_color));
			timeText.setTextColor(getResources().getColor(
					R.color.prompt_hint_color));

			String percentageString = getString(R.string.dc_select_percentage);
			percentageText.setText(percentageString);
		}
		if (layoutNumber == haveResponse) {
			stringText.setTextColor(getResources().getColor(
					R.color.prompt_hint_color));
			percentageText.setTextColor(getResources().getColor(
					R.color.prompt_hint_color));
			selectText.setTextColor(getResources().getColor(
					R.color.prompt_hint_color));
			timeText.setTextColor(getResources().getColor(
					R.color.prompt_hint_color));

		}
		if (layoutOption == haveResponse) {
			stringText.setTextColor(getResources().getColor(
					R.color.prompt_hint_color));
			percentageText.setTextColor(getResources().getColor(
					R.color.prompt_hint_color));
			numberText.setTextColor(getResources().getColor(
					R.color.prompt_hint_color));
			timeText.setTextColor(getResources().getColor(
					R.color.prompt_hint_color));
		}
		if (layoutDate == haveResponse) {

			stringText.setTextColor(getResources().getColor(
					R.color.prompt_hint_color));
			percentageText.setTextColor(getResources().getColor(
					R.color.prompt_hint_color));
			numberText.setTextColor(getResources().getColor(
					R.color.prompt_hint_color));
			selectText.setTextColor(getResources().getColor(
					R.color.prompt_hint_color));
		}
	}

	/**
	 * The listener hands the tapped row to setSelectView, which identifies it by reference; the
	 * cast means it may only be attached to the row LinearLayouts.
	 */
	private void responseToSelectView(View layout) {

		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setSelectView((LinearLayout) v);
			}
		});
	}

	/**
	 * Text and percentage apply at once and are skipped when already selected. Number and date
	 * open a chooser seeded with the current type. The option row opens the option editor with the
	 * current options only when the kind is already SingleSelection, otherwise with none, and the
	 * kind only changes once that editor returns to onActivityResult.
	 */
	private void setSelectView(LinearLayout layout) {

		if (layout == layoutString) {
			if (type != ReportPropertyType.String) {
				propertie.setType(ReportPropertyType
						.valueToString(ReportPropertyType.String));
				showSelectView(propertie.getType());
			}
		} else if (layout == layoutPercentage) {
			if (type != ReportPropertyType.Percentage) {
				propertie.setType(ReportPropertyType
						.valueToString(ReportPropertyType.Percentage));
				showSelectView(propertie.getType());
			}
		} else if (layout == layoutNumber) {
			showNumberTypeDialog(type);
		} else if (layout == layoutOption) {
			if (type != ReportPropertyType.SingleSelection) {
				DCUIHelper.showEditOptions(
						DCSelectAttributesActivity.this,
						DCConstantUtils.RequestCode.EDIT_OPTIONS, null);
			} else {
				DCUIHelper.showEditOptions(
						DCSelectAttributesActivity.this,
						DCConstantUtils.RequestCode.EDIT_OPTIONS,
						propertie.getOptions());
			}
		} else if (layout == layoutDate) {
			showDateTypeDialog(type);
		}
	}

	/**
	 * 数字类型对话框
	 */
	private void showNumberTypeDialog(ReportPropertyType type) {
		// Items are mapped by position in dc_select_attr_number_arrays. Index 1 is preselected
		// only for Currency, so an Integer property opens with item 0 marked. Item 0 stores
		// Decimal6Places, item 1 stores Currency, any other index changes nothing, and the dialog
		// closes on every tap.
		int checkIndex = 0;

		if (type == ReportPropertyType.Currency) {
			checkIndex = 1;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dc_select_number_type));
		String[] stringArray = getResources().getStringArray(
				R.array.dc_select_attr_number_arrays);

		builder.setSingleChoiceItems(stringArray, checkIndex,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							propertie
									.setType(ReportPropertyType
											.valueToString(ReportPropertyType.Decimal6Places));
							showSelectView(propertie.getType());
							break;
						case 1:
							propertie
									.setType(ReportPropertyType
											.valueToString(ReportPropertyType.Currency));
							showSelectView(propertie.getType());
							break;
						default:
							break;
						}
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	/**
	 * 时间类型对话框
	 */
	private void showDateTypeDialog(ReportPropertyType type) {

		// Same scheme for dates: index 1 is preselected only for DateTime, so Date and TimeSpan
		// open on item 0; item 0 stores Date and item 1 stores DateTime.
		int checkIndex = 0;

		if (type == ReportPropertyType.DateTime) {
			checkIndex = 1;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dc_select_date_type));
		String[] stringArray = getResources().getStringArray(
				R.array.dc_select_attr_date_arrays);

		builder.setSingleChoiceItems(stringArray, checkIndex,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:

							propertie.setType(ReportPropertyType
									.valueToString(ReportPropertyType.Date));
							showSelectView(propertie.getType());
							break;
						case 1:
							propertie
									.setType(ReportPropertyType
											.valueToString(ReportPropertyType.DateTime));
							showSelectView(propertie.getType());
							break;
						default:
							break;
						}
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Converts the stored string to the enum, records it in the type field and marks the row for
	 * its group. Integer, Decimal6Places and Currency all mark the number row, while Date,
	 * DateTime and TimeSpan all mark the date row. A kind with no case, such as Unknown, updates
	 * the field but leaves the icons as they were.
	 */
	public void showSelectView(String type) {
		ReportPropertyType propertyType = ReportPropertyType
				.stringToValue(type);
		this.type = propertyType;
		switch (propertyType) {
		case String:

			setSelectViewIcon(propertyType, layoutString, layoutPercentage,
					layoutNumber, layoutDate, layoutOption);
			break;
		case Percentage:
			setSelectViewIcon(propertyType, layoutPercentage, layoutString,
					layoutNumber, layoutDate, layoutOption);
			break;
		case SingleSelection:

			setSelectViewIcon(propertyType, layoutOption, layoutString,
					layoutPercentage, layoutDate, layoutNumber);
			break;
		case DateTime:
		case TimeSpan:
		case Date:
			setSelectViewIcon(propertyType, layoutDate, layoutString,
					layoutPercentage, layoutNumber, layoutOption);
			break;
		case Integer:
		case Decimal6Places:
		case Currency:
			setSelectViewIcon(propertyType, layoutNumber, layoutString,
					layoutPercentage, layoutDate, layoutOption);
			break;
		}
	}

	/**
	 * Relies on each row's layout: child 0 is the check ImageView, and when the row has more than
	 * two children, child 2 is a TextView for the subtype. The checked row's subtitle comes from
	 * the type: SingleSelection with three options formats dc_select_options_count with 3, an
	 * empty list gives 0, and String and Percentage leave it blank. Every other row is unchecked
	 * and its subtitle cleared.
	 */
	private void setSelectViewIcon(ReportPropertyType type,
			LinearLayout checkView, LinearLayout... unCheckViews) {
		ImageView checkIv = (ImageView) checkView.getChildAt(0);

		TextView typeNameTv = null;

		if (checkView.getChildCount() > 2) {
			typeNameTv = (TextView) checkView.getChildAt(2);
		}
		String text = "";
		switch (type) {
		case SingleSelection:
			if (!DCListUtils.isEmpty(propertie.getOptions())) {
				text = getString(R.string.dc_select_options_count,
						propertie.getOptions().size());
			} else {
				text = getString(R.string.dc_select_options_count, 0);
			}
			break;
		case DateTime:
			text = getString(R.string.dc_select_dateandtime);
			break;
		case TimeSpan:
			text = getString(R.string.dc_select_timespan);
			break;
		case Date:
			text = getString(R.string.dc_select_date);
			break;
		case Integer:
			text = getString(R.string.dc_select_interger);
			break;
		case Decimal6Places:
			text = getString(R.string.dc_select_decimal);
			break;
		case Currency:
			text = getString(R.string.dc_select_currency);
			break;
		}
		if (typeNameTv != null) {
			typeNameTv.setText(text);
		}
		checkIv.setImageResource(R.drawable.dc_check_icon);

		for (LinearLayout unCheckView : unCheckViews) {
			ImageView unCheckIv = (ImageView) unCheckView.getChildAt(0);
			unCheckIv.setImageResource(R.drawable.dc_uncheck_icon);

			if (unCheckView.getChildCount() > 2) {
				TextView childTv = (TextView) unCheckView.getChildAt(2);
				childTv.setText("");

			}
		}
	}

	private void responseToFinish(final TextView rightTextView) {
		rightTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps flagged by Utils.isFastDoubleClick are ignored, so one press saves only
				// once.
				if (!Utils.isFastDoubleClick()) {

					KeyboardManager.hideKeyboard(mContext);

					String typeName = typeNameEt.getText().toString();
					// An empty name blocks saving: a toast asks for one and the screen stays open.
					if (TextUtils.isEmpty(typeName)) {
						Toast.makeText(mContext,
								R.string.dc_select_type_name, Toast.LENGTH_SHORT)
								.show();
					} else {
						propertie.setDisplayName(typeName);

						// The kind saved is the last one showSelectView displayed, taken from the
						// type field.
						propertie.setType(ReportPropertyType
								.valueToString(type));

						// An unchecked switch means the property is optional.
						propertie.setIsOptional(toggleButton.isChecked() ? false
								: true);

						Intent intent = new Intent();
						// Sent back under the same "MetadataPropertie" key that init reads.
						intent.putExtra("MetadataPropertie",
								propertie);
						setResult(RESULT_OK, intent);

						finish();
					}

				}
			}
		});
	}

	private void responseToBack(AbTitleBar abTitleBar) {
		abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!Utils.isFastDoubleClick()) {
					KeyboardManager.hideKeyboard(mContext);
					// Leaving this way never calls setResult, so the caller gets RESULT_CANCELED
					// with no data.
					onBackPressed();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled, and an options result without data is ignored.
		// Returning from the option editor is the only path that switches the kind to
		// SingleSelection, storing the list from the "options" extra before redrawing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case DCConstantUtils.RequestCode.EDIT_OPTIONS:
				if (data != null) {
					
					propertie.setType(ReportPropertyType
							.valueToString(ReportPropertyType.SingleSelection));
					propertie.setOptions(data
							.getStringArrayListExtra("options"));
					showSelectView(propertie.getType());
				}
				break;
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
