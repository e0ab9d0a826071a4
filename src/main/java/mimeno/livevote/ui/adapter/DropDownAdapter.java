/*
 * Lists the strings of the lv_query_type_array resource as drop-down rows, one row per array
 * entry, with the array index used as the row id. Rows are inflated once and then reused through a
 * holder stored in the view tag, so each later bind only rewrites the text.
 */
package mimeno.livevote.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.livevote.ui.R;

public class DropDownAdapter extends BaseAdapter{
	private Context _context;
	private LayoutInflater _inflater; 
	private String[] queryType;
	
	private int selectId;
	private int questionCount;
	
	public DropDownAdapter(Context context) {
		_context = context;
		_inflater = LayoutInflater.from(context);
		// The array is read once here, so getCount and getItem reflect the resource as it was when
		// the adapter was built.
		queryType = context.getResources().getStringArray(R.array.lv_query_type_array);
	}
	
	@Override
	public int getCount() {
		return queryType.length;
	}

	@Override
	public Object getItem(int position) {
		return queryType[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A null convertView means no row is available for reuse; otherwise the holder saved by
		// setTag below is read back instead of calling findViewById again.
		if(convertView == null)
		{
			holder = new Holder();
			convertView = _inflater.inflate(R.layout.lv_drop_down_list_item, null);
			holder.dropText = (TextView)convertView.findViewById(R.id.question_item_text);
			holder.dropImage = (ImageView) convertView.findViewById(R.id.image_select);
			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder)convertView.getTag();
		}
		
		holder.dropText.setText(queryType[position]);
		
		return convertView;
	}
	
	class Holder {
		TextView dropText;
		ImageView dropImage;
	}
}
