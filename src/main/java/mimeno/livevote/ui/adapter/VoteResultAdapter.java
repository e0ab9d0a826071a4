/*
 * Presents vote results as a list, one row per choice, showing an optional image, an index label,
 * the choice text, a horizontal bar and a count with a percentage. The constructor copies the
 * choices and sums their voters once; each row's rate is its voter count divided by that sum.
 * getView reuses recycled rows through a ViewHolder kept in the row tag. It colours a row
 * orange/red when the current user is among that choice's voters and blue otherwise.
 */
package mimeno.livevote.ui.adapter;

import android.common.DensityUtils;
import android.common.Guid;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mimeno.livevote.datamodel.VoteChoice;
import mimeno.livevote.datamodel.VoteParticipant;
import mimeno.livevote.ui.R;
import mimeno.livevote.ui.widget.HistogramView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.math.BigDecimal;
import java.util.ArrayList;

public class VoteResultAdapter extends BaseAdapter {

	private String[] VOTE_CHOICE_INDEX;
    private LayoutInflater mInflater;
    private Context context;
    /**
     * Adapter-owned copy, so later changes to the caller's list do not change the row count.
     */
    private ArrayList<VoteChoice> mData = new ArrayList<VoteChoice>();

    /**
     * Sum of voters across all choices, the denominator for every row's rate.
     */
    private int totalCount = 0;

	public VoteResultAdapter(Context context, ArrayList<VoteChoice> data, int totalCount){
        this.context = context;
        mInflater = LayoutInflater.from(context);

        mData.clear();
        mData.addAll(data);

        VOTE_CHOICE_INDEX = context.getResources().getStringArray(R.array.vote_choice_index);

        this.getTotalCount();
    }

	/**
	 * Adds each choice's voter count to the field; with no choices it stays 0.
	 */
	private void getTotalCount(){
		if(!mData.isEmpty()){
			for(VoteChoice vc : mData){
				this.totalCount += vc.getVotedMen().size();
			}
		}
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
    /**
     * Holds a row's child views, stored as the row's tag so a recycled row skips the findViewById
     * lookups.
     */
    class ViewHolder {
    	TextView indexView; 
    	TextView contentView;
    	HistogramView histogramView; //直方图
    	TextView rateView;//百分比
    	RelativeLayout item;
    	ImageView imgView;
    	ImageView cover;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
        if (convertView == null) {
        	convertView = mInflater.inflate(R.layout.layout_lv_result_list_item, null);
            holder = new ViewHolder();
            holder.item = (RelativeLayout) convertView.findViewById(R.id.lv_result_item);
            holder.imgView = (ImageView) convertView.findViewById(R.id.lv_result_item_image);
            holder.cover = (ImageView) convertView.findViewById(R.id.lv_result_item_cover);
            holder.indexView = (TextView) convertView.findViewById(R.id.lv_result_item_option);
            holder.contentView = (TextView) convertView.findViewById(R.id.lv_result_item_content);
            holder.histogramView = (HistogramView) convertView.findViewById(R.id.lv_result_item_histogram_view);
            holder.rateView = (TextView) convertView.findViewById(R.id.lv_result_item_rate);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        VoteChoice choice = mData.get(position);

        //add imageview
    	holder.imgView.setImageDrawable(context.getResources().getDrawable(R.drawable.drawable_white));
        if(!choice.getImageIds().isEmpty()){
            // Only the first image id is used, requested as an 80dp square PNG.
            int width = DensityUtils.dp2px(80);
            int height = DensityUtils.dp2px(80);
            String portraitUrl = CollaborationHeart.getLiveVoteImageHub().getImageUrl(choice.getImageIds().get(0), 3,width,height, "png");
        	BOImageLoader.getInstance().DisplayImage(portraitUrl, holder.imgView);
        	holder.indexView.setTextColor(android.graphics.Color.WHITE);
        	holder.cover.getBackground().setAlpha(85);
        	holder.cover.setVisibility(View.VISIBLE);
        }else{//clearing holder data for recycling
        	holder.indexView.setTextColor(Color.BLACK);
        	holder.cover.setVisibility(View.GONE);
        }

		//////////////////////add histogramview
		//index of the choice
        holder.indexView.setText(position < VOTE_CHOICE_INDEX.length ? VOTE_CHOICE_INDEX[position] : String.valueOf(position + 1));

		//content of the choice
		if(choice.getContent() == null || choice.getContent().length() <=0){
			holder.contentView.setText(context.getString(R.string.lv_result_item_image));
		}else{
			holder.contentView.setText("" + choice.getContent());
		}
		
		//Voting percentage, according to the the current choice number + Total vote number = vote percentage
		float rateFloat = this.computeVoteRate(choice);
		BigDecimal rateforShow = new BigDecimal( 100 * rateFloat);

		// Rates of 0 and 1 are shown as whole numbers, others truncated to one decimal: 1 of 3
		// votes gives 33.333… then 33.3.
		if(rateFloat == 0 || rateFloat == 1){
			rateforShow = rateforShow.setScale(0, BigDecimal.ROUND_DOWN);
		}else{
			rateforShow = rateforShow.setScale(1, BigDecimal.ROUND_DOWN);
		}

		
		holder.histogramView.setTag(position);
		//horizontal histogram
		holder.histogramView.setOrientation(HistogramView.HORIZONTAL);
		
		if(rateFloat  == 0){//zero votes, does not show histogram
			holder.histogramView.setVisibility(HistogramView.INVISIBLE);
		}else{
			holder.histogramView.setVisibility(HistogramView.VISIBLE);
		}
		
		//Current users voting choice, useed for distinguish hightlight color
		int i = 0;
		// Each voter's id is compared with the current user's id, and the loop breaks at the first
		// match, leaving i below the list size.
		for(i = 0; i < choice.getVotedMen().size(); i ++){
			if(choice.getVotedMen().get(i).getUserId().equals(DirectoryConfiguration.getUserId(context))){
				holder.histogramView.setRateBackgroundColor("#FF8000");
				holder.item.setBackgroundResource(R.drawable.vote_result_image_red_bg);
				//find in the voted list, it assumed that vote can only be casted once
				break;
			}
		}
		
		// Reached only when no voter matched, including an empty voter list, where i and the size
		// are both 0.
		if(i == choice.getVotedMen().size()){ //It does not find it in the selected list, Thus you have no selection for this item. 
    		holder.histogramView.setRateBackgroundColor("#08aeec");
    		holder.item.setBackgroundResource(R.drawable.vote_result_image_blue_bg);
		}
		
		// The bar width is this measured width times the rate: 300px at 0.25 gives 75px.
		int width = holder.histogramView.getWidth();
		
		//animation, only for a choice flagged to animate; the flag is cleared afterwards.
		if(choice.isAnim()){
			holder.histogramView.setAnim(true);
			holder.histogramView.setAnimRate(10);
			holder.histogramView.setProgress(rateFloat);
			if(width != 0)
				holder.histogramView.setRateWidth((int)(width * rateFloat));
			// Because the choice object stays in mData, the next getView for this row takes the
			// else branch and sets the width without animating.
			choice.setAnim(false);
		}else{
			holder.histogramView.setAnim(false);
			holder.histogramView.setRateWidth((int)(width * rateFloat));
		}

		//百分比的文本
		String rateText = context.getResources().getString(
				R.string.lv_result_item_rate_format,
				choice.getVotedMen().size(),
				rateforShow);
		// The formatted resource, filled with the voter count and the truncated percentage, is
		// parsed as HTML so its markup is rendered.
		Spanned ss = Html.fromHtml(rateText);
		holder.rateView.setText(ss);

		return convertView;
	}

	/**
	 * Returns 0 when the total is 0, which avoids dividing by zero, and exactly 1 when this choice
	 * holds every vote; otherwise the plain ratio, so 2 of 8 gives 0.25.
	 */
	private float computeVoteRate(VoteChoice vc){
		float rate = 0.00f;

		if(this.totalCount <= 0)
			rate = 0.00f;
		else if(vc.getVotedMen().size() == this.totalCount)
			rate = 1.00f;
		else if(vc.getVotedMen().size() == 0)
			rate = 0.00f;
		else
			rate = (float)vc.getVotedMen().size() / (float)this.totalCount;

		return rate;
	}

}
