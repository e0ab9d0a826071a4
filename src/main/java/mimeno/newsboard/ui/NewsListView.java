/*
 * A ListView with a stretchable pull-to-refresh header, a banner ViewPager with a page indicator
 * beneath it, and a "load more" footer that works by tap or by pull. onTouchEvent turns downward
 * drags at the top into header growth. On release it either starts a refresh through
 * AbOnListViewListener.onRefresh, once the header reaches its natural height, or lets the Scroller
 * shrink the header, which computeScroll applies frame by frame. Upward drags at the last item, or
 * a footer tap, call onLoadMore. stopRefresh and stopLoadMore read the adapter count to pick the
 * footer state, so they rely on setAdapter having run.
 */
package mimeno.newsboard.ui;

import android.common.DensityUtils;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

import collaboration.infrastructure.ui.view.CirclePageIndicator;

import com.handmark.pulltorefresh.library.AbListViewFooter;
import com.handmark.pulltorefresh.library.AbListViewHeader;

public class NewsListView extends ListView implements AbsListView.OnScrollListener{
	// Pull down distance ratio
	private final static float OFFSET_RADIO = 1.8f;
	
	private LinearLayout listHeader;
	private LinearLayout titleHeader;
	private ViewPager headerDataView;
	private View container;
	
	// Pull down view
	private AbListViewHeader mHeaderView;
	// Pull over view
	private AbListViewFooter mFooterView;
	private AbOnListViewListener mListViewListener;
	
	// Header view height
	private int mHeaderViewHeight;
	// footer view height
	private int mFooterViewHeight;

	// last touch y
	private float mLastY = -1;
	// scroll back target
	private static final int SCROLLBACK_HEADER = 0;
	private static final int SCROLLBACK_FOOTER = 1;
	// scroll duration
	private static final int SCROLL_DURATION = 200;
	/**
	 * Animates only the header's visible height; computeScroll copies its current Y into the
	 * header.
	 */
	private Scroller mScroller;
	private int mScrollBack;

	// footer load
	private boolean mPullLoading;
	private boolean mEnablePullLoad = true;
	
	// refresh
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;
	// scroll listen
	private int _currentScrollState;
	// total item count
	private int mTotalItemCount;

	private boolean mIsFooterReady = false;
	/**
	 * Adapter count saved by stopRefresh and raised by stopLoadMore; it tells whether a load added
	 * items.
	 */
	private int count = 0; 
	
	
	/**
	 * Set in setAdapter; stopRefresh and stopLoadMore read its count.
	 */
	private ListAdapter mAdapter = null;

	private CirclePageIndicator mIndicator;
	
	public NewsListView(Context context) {
		super(context);
		initialize(context);
	}
	public NewsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	public NewsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}
	/**
	 * 
	 * @功能描述 初始化
	 * @param context
	 */
	public void initialize(Context context) {
		// scroll 
		mScroller = new Scroller(context, new DecelerateInterpolator());
		// Registered through super so this class itself receives onScroll and can track the total
		// item count for the load-more check.
		super.setOnScrollListener(this);
		
		/**  set pull down  */
		
		// init head view
		if(mHeaderView==null){
			mHeaderView = new AbListViewHeader(context);
		}
		// This measured height is the pull distance that arms a refresh and the height kept while
		// refreshing.
		mHeaderViewHeight = mHeaderView.getHeaderHeight();
		mHeaderView.setGravity(Gravity.BOTTOM);
		
		/*banner add*/
		setPullRefreshEnable(true);
		listHeader = (LinearLayout) LayoutInflater.from(getContext()).inflate(
				R.layout.news_list_header_group, null);
		container=listHeader.findViewById(R.id.banner_news_container);
		headerDataView = (ViewPager) listHeader.findViewById(R.id.banner_news_view);
		
		mIndicator = (CirclePageIndicator)listHeader.findViewById(R.id.indicator);
		
		// The pull header and the banner are stacked in one vertical layout so they go into the
		// list as a single header, with the pull header on top.
		titleHeader = new LinearLayout(context);
		titleHeader.setOrientation(LinearLayout.VERTICAL);
		titleHeader.addView(mHeaderView);
		titleHeader.addView(listHeader);
		
		super.addHeaderView(titleHeader);
		
		/** set footer  */
		mFooterView = new AbListViewFooter(context);
		mFooterViewHeight = mFooterView.getFooterHeight();
		
		// Enabling loading sets footer state 1 and attaches the click handler; the footer is then
		// hidden until a load starts.
		setPullLoadEnable(true);
		// hide footer view
		mFooterView.hide();
	}
	
	/**
	 * @param enable
	 */
	public void setPullLoadEnable(boolean enable) {
		// Disabling hides the footer and drops its click handler; enabling clears mPullLoading,
		// sets state 1 and makes a tap start loading.
		mEnablePullLoad = enable;
		if (!mEnablePullLoad) {
			mFooterView.hide();
			mFooterView.setOnClickListener(null);
		} else {
			mPullLoading = false;
			mFooterView.setState(1);
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}
	
	/**
	 * Shows the footer in state 2 and marks loading in progress, which blocks further
	 * drag-triggered loads until stopLoadMore.
	 */
	private void startLoadMore() {
		mFooterView.show();
		mPullLoading = true;
		mFooterView.setState(2);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}
	
	public void stopLoadMore() {
		mFooterView.hide();
		mPullLoading = false;
		
		// If the adapter now has more items than at the last refresh or load, the footer returns to state
		// 1; otherwise it shows state 3.
		int countNew = mAdapter.getCount();
		// Example: after a refresh count is 25; a load bringing 25 more gives 50 > 25, so the
		// state is 1 and count becomes 50; a later load adding nothing leaves 50, which gives
		// state 3.
		if (countNew > count) {
			mFooterView.setState(1);
			count = countNew;
		} else {
			mFooterView.setState(3);
		}
	}
	
	public AbListViewFooter getFooterView() {
		return mFooterView;
	}
	
	/**
	 * @param enable
	 */
	private void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!mEnablePullRefresh) { // disable, hide the content
			mHeaderView.setVisibility(View.INVISIBLE);
		} else {
			mHeaderView.setVisibility(View.VISIBLE);
		}
	}
	
	public void stopRefresh() {
		// The header is animated back only if a refresh was in progress. The footer then shows
		// state 1 when the adapter has items and state 4 when it is empty, and count is reset to
		// the current size.
		if (mPullRefreshing == true) {
			mPullRefreshing = false;
			resetHeaderHeight();
		}
		count = mAdapter.getCount();
		if (count > 0) {
			mFooterView.setState(1);
		} else {
			mFooterView.setState(4);
		}
	}
	
	/**
	 * 
	 * @功能描述  update view height 
	 * @param delta
	 */
	private void updateHeaderHeight(float delta) {
		// The visible height accumulates each scaled drag delta. While not refreshing, the header
		// shows state 1 once it reaches its natural height and state 0 below it.
		int newHeight = (int) delta + mHeaderView.getVisiableHeight();
		mHeaderView.setVisiableHeight(newHeight);
		if (mEnablePullRefresh && !mPullRefreshing) { // 未处于刷新状态，更新箭头
			if (mHeaderView.getVisiableHeight() >= mHeaderViewHeight) {
				mHeaderView.setState(1);
			} else {
				mHeaderView.setState(0);
			}
		}
		setSelection(0); // scroll to top each time
	}

	/**
	 * @功能描述  reset header height 
	 */
	private void resetHeaderHeight() {
		// While refreshing with the header at or above its natural height, only the excess is
		// scrolled back. For example, 180 px visible with a natural height of 120 animates by -60
		// down to 120, and exactly 120 starts no animation. In every other case the header
		// collapses to 0 over 200 ms.
		int height = mHeaderView.getVisiableHeight();
		if (height >= mHeaderViewHeight && mPullRefreshing) {
			if (height > mHeaderViewHeight || !mPullRefreshing) {
				mScrollBack = SCROLLBACK_HEADER;
				mScroller.startScroll(0, height, 0, -(height - mHeaderViewHeight), SCROLL_DURATION);
			}
		}else{
			mScrollBack = SCROLLBACK_HEADER;
			mScroller.startScroll(0, height, 0, -(height), SCROLL_DURATION);
		}
		// The invalidate leads to computeScroll calls that drive the animation.
		invalidate();
	}
	
	/**
         * 设置刷新和加载监听器
	 * @param listViewListener
	 */
	public void setAbOnListViewListener(AbOnListViewListener listViewListener) {
		mListViewListener = listViewListener;
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		// Removing before adding keeps exactly one copy of the combined header. The footer is
		// added only on the first call, and both are added before super.setAdapter.
		removeHeaderView(titleHeader);
		addHeaderView(titleHeader);
		this.mAdapter = adapter;
		if(! mIsFooterReady){
			mIsFooterReady = true;
			mFooterView.setGravity(Gravity.TOP);
		    addFooterView(mFooterView);
		}
		
		super.setAdapter(adapter);
	}
	
	/**
	  * @Description: set listView's header adapter.
	  * @param adapter
	 */
	public void setHeaderAdapter(PagerAdapter adapter){
		this.headerDataView.setAdapter(adapter);
		this.mIndicator.setViewPager(headerDataView);
		// With pages present, the banner container is 240 dp tall and the indicator is hidden for
		// a single page. Otherwise the container height is set to 0.
		LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)container.getLayoutParams();
		int  cnt=adapter.getCount();
		if(adapter!=null && cnt>0){
			layoutParams.height=DensityUtils.dp2px(240);
			container.setLayoutParams(layoutParams);
			if(cnt==1){
				mIndicator.setVisibility(View.GONE);
			}
			else{
				mIndicator.setVisibility(View.VISIBLE);
			}
		}else{
			layoutParams.height=0;
		}
		container.setLayoutParams(layoutParams);
	}	
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// -1 marks that there is no previous touch point; ACTION_UP sets it back to -1.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive deltaY means the finger moved down since the last event.
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header grows while the first position is showing and the header is already open
			// or the finger moves down, up to a visible height of 400. The drag is divided by 1.8,
			// so a 90 px drag adds 50 px. Otherwise a load starts when the last item is visible,
			// no load is running and the finger moved up more than 5 px.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (mHeaderView.getVisiableHeight() > 0 || deltaY > 0) && mHeaderView.getVisiableHeight()<400) {
				// banner 的高度不会大于400.
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (mEnablePullLoad && ! mPullLoading && getLastVisiblePosition() == mTotalItemCount - 1
					&& deltaY < -5) {
				startLoadMore();
			}
			break;
		case MotionEvent.ACTION_UP:
			mLastY = -1; 
			if (getFirstVisiblePosition() == 0) {
				// A release with the header at or past its natural height starts a refresh once,
				// using header state 2. The reset that follows then keeps the natural height or
				// collapses the header.
				if (mEnablePullRefresh && !mPullRefreshing && mHeaderView.getVisiableHeight() >= mHeaderViewHeight) {
					mPullRefreshing = true;
					mHeaderView.setState(2);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				}
				if(mEnablePullRefresh){
					resetHeaderHeight();
				}
			} 
			break;
		default:
			break;
		}
		// The event always reaches ListView, so normal scrolling and clicks still work.
		return super.onTouchEvent(ev);
	}
	
	@Override
	public void computeScroll() {
		// Each animation frame moves the header height one step and schedules another frame until
		// the Scroller finishes.
		if (mScroller.computeScrollOffset()) {
			if (mScrollBack == SCROLLBACK_HEADER) {
				mHeaderView.setVisiableHeight(mScroller.getCurrY());
			}
			postInvalidate();
		}
		super.computeScroll();
	}
	
	private boolean  listIsAtTop() {
        // True when the list has no children or its first child's top edge sits at 0.
        return getChildCount() == 0 || getChildAt(0).getTop() == 0;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// This count includes the header and footer views, matching the positions that
		// getLastVisiblePosition reports.
		mTotalItemCount = totalItemCount;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		_currentScrollState = scrollState;
	}
	
	/**
	 * onRefresh is called on release after a full pull; onLoadMore is called from a footer tap or
	 * an upward drag at the end.
	 */
	public interface AbOnListViewListener {
		public void onRefresh();
		public void onLoadMore();
	}
}
