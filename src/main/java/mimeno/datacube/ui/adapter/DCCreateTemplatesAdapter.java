/*
 * Lists the properties of a report template being created, with each row showing the name, a type
 * label and a delete icon. Deleting removes the row and tells the RemoveListener the position; a
 * property for which isOldOrNew is true first asks for confirmation. Tapping a row remembers its
 * position in editPosition and opens the attribute editor, and the edited result later comes back
 * through replace, which writes it to that remembered position.
 */
package mimeno.datacube.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import mimeno.datacube.entity.ReportMetadataProperties;
import mimeno.datacube.enums.ReportPropertyType;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.utils.DCConstantUtils;
import mimeno.datacube.ui.utils.DCUIHelper;

import collaboration.infrastructure.ui.util.DialogUtility;

import com.handmark.pulltorefresh.library.internal.Utils;

public class DCCreateTemplatesAdapter extends
		DCAdapter<ReportMetadataProperties> {

	/**
	 * Position of the row last opened for editing; replace writes there, so only the most recent
	 * edit is tracked.
	 */
	private int editPosition;
	private RemoveListener removeListener;
	private String[] typeArrays = null;
	private Context context;

	public DCCreateTemplatesAdapter(Context context, int id) {
		super(context, id);
		this.context = context;
		// Type labels are loaded once here and mapped from each property's type in convert.
		typeArrays = getContext().getResources().getStringArray(
				R.array.dc_create_report_template_type_arrays);
	}

	@Override
	public void convert(BaseViewHolder holder,
			final ReportMetadataProperties item, final int position) {
		holder.setViewText(R.id.tvName, item.getDisplayName());
		// The divider under the last row is hidden; other rows show it again because row views are
		// reused.
		if (position == getCount() - 1) {
			holder.getView(R.id.line).setVisibility(View.GONE);
		} else {
			holder.getView(R.id.line).setVisibility(View.VISIBLE);
		}
		String typeStr = ReportPropertyType.stringToContent(typeArrays,
				item.getType());
		if (item.isOptional()) {
			// Optional properties have their type label wrapped in an optional-type format string.
			typeStr = getContext().getString(R.string.dc_select_type_optional,
					typeStr);
		}
		holder.setViewText(R.id.tvType, typeStr);

		holder.setViewOnClick(R.id.ivDelete, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fast-double-click guard drops repeated taps so a property cannot be removed
				// twice or the editor opened twice.
				if (!Utils.isFastDoubleClick()) {
					if (item.isOldOrNew()) {
						int message = R.string.dc_delete_attributes_prompt;
						int okMessage = R.string.dc_delete_attributes_ok;
						int cancelMessage = R.string.cancel;
						// Uses the context passed to the constructor for the dialog; the removal
						// only runs if the positive button is pressed.
						DialogUtility.showPositiveNegativeAlertDialog(context,
								message, okMessage, cancelMessage,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										remove(position);
										if (removeListener != null) {
											removeListener.remove(position);
										}
									}
								});
					} else {
						remove(position);
						if (removeListener != null) {
							removeListener.remove(position);
						}
					}
				}
			}
		});

		holder.getConvertView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isFastDoubleClick()) {
					editPosition = position;
					DCUIHelper.showSelectAttributes(getContext(),
							DCConstantUtils.RequestCode.CREATE_REPORT_TO_EDIT_PROPERTIE, item);
				}
			}
		});
	}

	@Override
	public void replace(ReportMetadataProperties item) {
		if (item != null) {
			replace(editPosition, item);
		}
	}

	public RemoveListener getRemoveListener() {
		return removeListener;
	}

	public void setRemoveListener(RemoveListener removeListener) {
		this.removeListener = removeListener;
	}

	public interface RemoveListener {
		void remove(int position);
	}
}
