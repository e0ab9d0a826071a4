/*
 * Shows one question sheet that arrives as JSON in the "QuestionJson" intent extra. onCreate
 * parses it into a QuestionSheetDetail and builds the image root URL from the image service
 * address plus "mr". It then sets up the title bar, binds the views and fills them, in that order
 * because setData uses the fields that initView sets. setData shows the title, the image, the
 * counts, the sponsor, the description and the begin and end dates. It then passes the
 * milliseconds left until the end time to checkTime, which shows the time remaining or a closed
 * label.
 */
package mimeno.mindradar.ui;

import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.json.JsonUtility;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import mimeno.mindradar.ui.utils.ViewStubUtils;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.mindradar.module.QuestionSheet;
import com.garmedor.mindradar.module.QuestionSheetDetail;
import com.garmedor.mindradar.module.QuestionSheetStatus;

import java.util.ArrayList;

import org.json.JSONObject;

public class QuestionSheetDetailActivity extends BaseActivity {
	
	private AbTitleBar abTitleBar;
	private QuestionSheetDetail questionSheetDetail;
	private TextView questionTitle;
	private BitmapMemoryImageView mindRadarImage;
	private TextView questionCount;
	private BitmapMemoryImageView avatar;
	private TextView questionShem;
	private TextView createTime;
	private TextView endTime;
	private TextView surplusDay;
	private TextView surplus;
	private TextView lastSurplus;
	private TextView description;
	/**
	 * Base URL for the sheet's images: the configured image service address combined with "mr".
	 */
	private String rootUrl;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.actvity_question_detail);
		String questionJson = getIntent().getStringExtra("QuestionJson");
		JSONObject json = JsonUtility.parseJsonObject(questionJson);
		questionSheetDetail = QuestionSheetDetail.deserializes(json);
		rootUrl = UrlUtility.combine(DirectoryConfiguration.getDefaultImageService(this), "mr");
		initActionBar();
		initView();
		setData();
	}
	private void initView(){
		questionTitle = (TextView) findViewById(R.id.question_detail_title);
		mindRadarImage = (BitmapMemoryImageView) findViewById(R.id.mindardar_question_image);
		questionCount = (TextView) findViewById(R.id.qustionsheet_count);
		avatar = (BitmapMemoryImageView) findViewById(R.id.question_avatar);
		questionShem = (TextView) findViewById(R.id.question_shem);
		description = (TextView) findViewById(R.id.question_description);
		createTime = (TextView) findViewById(R.id.question_create_time);
		endTime = (TextView) findViewById(R.id.question_end_time);
		surplusDay = (TextView) findViewById(R.id.quesiton_surplus_day);
		lastSurplus = (TextView) findViewById(R.id.question_surplus_last);
		surplus = (TextView) findViewById(R.id.question_tv_surplus);
	}
	
	private void initActionBar() {
		abTitleBar = getTitleBar();
		abTitleBar.setLogo(R.drawable.icon_mindradar_back_bg);// 设置默认logo
		abTitleBar.setTitleText(getString(R.string.question_survey));
		abTitleBar.setLogoLine(R.drawable.actionbar_line);// 设置界线
		abTitleBar.setBackgroundResource(R.drawable.actionbar_mindradar_bg);
		abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	private void setData(){
		questionTitle.setText(questionSheetDetail.title);
		// The sheet's imageIds string is turned into a list of Guids, and the image is requested
		// at full screen width and 150 dp high.
		ArrayList<Guid> mindRadarImageDetailImageIdList = QuestionSheet.convertImageListStringToList(questionSheetDetail.imageIds) ;
		ViewStubUtils.setImageDrawable(rootUrl, mindRadarImageDetailImageIdList,mindRadarImage,DensityUtils.getScreenWidth(QuestionSheetDetailActivity.this),DensityUtils.dp2px(150.0F));
		// The count is concatenated into a String because TextView.setText(int) would treat the
		// number as a string resource id.
		questionCount.setText(questionSheetDetail.questionsCount+"");
		questionShem.setText(questionSheetDetail.sponsor);
		description.setText(questionSheetDetail.description);
		createTime.setText(DateTimeUtility.getDateTimeString(DateTimeUtility.convertUtcToLocal(questionSheetDetail.beginTime), "yyyy-MM-dd"));
		endTime.setText(DateTimeUtility.getDateTimeString(DateTimeUtility.convertUtcToLocal(questionSheetDetail.endTime), "yyyy-MM-dd"));
		// Both values are milliseconds since the epoch, so a positive difference means the end
		// time is still ahead.
		long distanceTime = DateTimeUtility.convertUtcToLocal(questionSheetDetail.endTime).getTime() - System.currentTimeMillis();
		checkTime(distanceTime);
		
	}
	
	/**
	 * Shows the remaining time in the largest whole unit, using integer division. Example:
	 * 90,000,000 ms / 86,400,000 gives 1, shown with the day label. 5,400,000 ms gives 0 days and
	 * 1 hour. 120,000 ms gives 2 minutes, and anything under a minute shows 0 minutes. A negative
	 * value hides the count and shows the closed label. Draft sheets and any other status except
	 * Closed follow the same rules. A Closed sheet shows the closed label even before its end
	 * time.
	 */
	public void checkTime(long distanceTime) {
		if (questionSheetDetail.questionSheetStatus == QuestionSheetStatus.Draft) {
			if (distanceTime >= 0) {
				if (distanceTime/ (24 * 3600 * 1000) > 0 ) {
					surplusDay.setText("" + distanceTime / (24 * 3600 * 1000));
					lastSurplus.setText(getString(R.string.question_day));
				}else if (distanceTime/ (60 * 60 * 1000) > 0) {
					surplusDay.setText("" + distanceTime / (60 * 60 * 1000));
					lastSurplus.setText(getString(R.string.question_hour));
				}else {
					surplusDay.setText("" + distanceTime / (60 * 1000));
					lastSurplus.setText(getString(R.string.question_min));
				}
			}else {
				surplusDay.setVisibility(View.GONE);
				lastSurplus.setVisibility(View.GONE);
				surplus.setText(getString(R.string.question_close));
			}
		}else {
			if (distanceTime >= 0) {
				if (questionSheetDetail.questionSheetStatus == QuestionSheetStatus.Closed) {
					surplusDay.setVisibility(View.GONE);
					lastSurplus.setVisibility(View.GONE);
					surplus.setText(getString(R.string.question_close));
				}else {
					if (distanceTime/ (24 * 3600 * 1000) > 0) {
						surplusDay.setText("" + distanceTime / (24 * 3600 * 1000));
						lastSurplus.setText(getString(R.string.question_day));
					}else if (distanceTime/ (60 * 60 * 1000) > 0) {
						surplusDay.setText("" + distanceTime / (60 * 60 * 1000));
						lastSurplus.setText(getString(R.string.question_hour));
					}else {
						surplusDay.setText("" + distanceTime / (60 * 1000));
						lastSurplus.setText(getString(R.string.question_min));
					}
				}
			}else {
				surplusDay.setVisibility(View.GONE);
				lastSurplus.setVisibility(View.GONE);
				surplus.setText(getString(R.string.question_close));
			}
		}
	}
	
	@Override
	public void onDestroy() {
		questionTitle = null;
		mindRadarImage = null;
		avatar = null;
		questionCount = null;
		questionShem = null;
		createTime = null;
		endTime = null;
		surplusDay = null;
		surplus = null;
		lastSurplus = null;
		description = null;
		// Replaces the screen content with the view_null layout after the view fields are cleared
		// and before the base class finishes destroying the activity.
		setAbContentView(R.layout.view_null);
		super.onDestroy();
	}
}
