/*
 * Supplies wish templates to a three-column grid and pads the list with blank templates so the
 * last row is always full. Blank entries are hidden with INVISIBLE, so they still hold their
 * cells. An icon is set only for templates whose id has an entry in iconHashMap.
 */
package mimeno.wishingwell.ui.adapter;

import android.common.Guid;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import mimeno.wishingwell.model.WishTemplate;
import mimeno.wishingwell.ui.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ApplyTypeGridAdapter extends BaseAdapter{
	private List<WishTemplate> list;	
	private PopupWindow window;	
	private Context context;
	private LayoutInflater inflater;
	private HashMap<Guid, Integer> iconHashMap = new HashMap<Guid, Integer>();

	/**
	 * A null or empty list is replaced by a new empty list. A non-empty list is used as given, so
	 * setData appends its padding to the caller's list.
	 */
	public ApplyTypeGridAdapter(Context context,List<WishTemplate>list,PopupWindow window){		
		this.context = context;
		this.window = window;
		if(list!=null&&list.size()>0)
			this.list = list;
		else
			this.list = new ArrayList<WishTemplate>();
		inflater = LayoutInflater.from(context);
		setData();
	}
	/**
	 * 当GridView 为3列时的布局
	 */
	private void setData(){
		// The list size modulo 3 decides the padding. A size of 4 gives remainder 1 and two
		// blanks, for 6 items; a size of 5 gives remainder 2 and one blank, for 6 items.
		int size = list.size();
		int i = size%3;
		WishTemplate wishTemplate1 = new WishTemplate();
		WishTemplate wishTemplate2 = new WishTemplate();
		if(i==1){
			this.list.add(wishTemplate1);
			this.list.add(wishTemplate2);
		}else if(i==2){
			this.list.add(wishTemplate1);
		}
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public WishTemplate getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * 当集合中数据发生改变时，更新集合改变GridView格式，调用该方法
	 * @param list
	 */
	public void notifyDataSetChanged(List<WishTemplate> list) {
		// A null list keeps the current one. That list is already padded to a multiple of 3, so
		// setData adds nothing.
		if(list!=null)
			this.list = list;
		setData();
		super.notifyDataSetChanged();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView==null){
			holder = new ViewHolder();
			convertView =  inflater.inflate(R.layout.select_apply_type, null); 
			holder.applyTypeDes = (TextView)convertView.findViewById(R.id.descripte);
			holder.applyTypeIcon = (ImageView)convertView.findViewById(R.id.image);
			holder.content = (LinearLayout)convertView.findViewById(R.id.parent);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag(); 
		}
		
		WishTemplate template = list.get(position);
		Guid templateId = template.getId();
		Integer id = iconHashMap.get(templateId);
		if(id!=null){
			holder.applyTypeIcon.setImageResource(id);
		}
		// A null or empty name marks a padding entry; INVISIBLE hides it while keeping the grid
		// cell's size.
		if(template.getName()!=null&&!("".equals(template.getName()))){
			holder.content.setVisibility(View.VISIBLE);
			holder.applyTypeDes.setText(template.getName());
		}else{
			holder.content.setVisibility(View.INVISIBLE);
		}		
		return convertView;
	}
	static class ViewHolder {
		ImageView applyTypeIcon;
		TextView applyTypeDes;
		LinearLayout content;
	}
}
