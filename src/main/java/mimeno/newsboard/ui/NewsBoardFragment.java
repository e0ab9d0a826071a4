package mimeno.newsboard.ui;

import android.app.Activity;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.common.ModuleMainFragmentTitleParams;
import mimeno.newsboard.invokeitems.GetCategoryNewsListInvokeItem;
import mimeno.newsboard.invokeitems.GetSharePointCategoryNewList;
import mimeno.newsboard.invokeitems.GetUserNewsCategories;
import mimeno.newsboard.invokeitems.MarkReadCategoryNews;
import mimeno.newsboard.models.News;
import mimeno.newsboard.models.NewsCategory;
import mimeno.newsboard.models.UpdateEntity;
import mimeno.newsboard.ui.adapter.BannerNewsAdapter;
import mimeno.newsboard.ui.adapter.NewsAdapter;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.Initialize;
import collaboration.infrastructure.ui.BOFragment;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The news module's main page: the user's news categories as tabs, and for the chosen category its
 * banner news above a list of its news, paged by LoadType. A SharePoint category lists the items of
 * its SharePoint list instead, with no banner and no paging. Showing a category with unread news
 * marks it read.
 */
public class NewsBoardFragment extends BOFragment implements OnLoadMoreListener {
    private static final int OnePageCount = 20;
    private static final int BannerCount = 5;
    // NotificationCenter event ids posted by the detail screen
    private static final int NEWS_READ_COUNT_UPDATED = 9055;
    private static final int NEWS_COMMENT_COUNT_UPDATED = 9056;

    private Activity _hostActivity;
    private View rootView;
    private LinearLayout categoryTabs;
    private NewsListView newsListView;
    private NewsAdapter newsAdapter;
    private BannerNewsAdapter bannerAdapter;
    private ArrayList<NewsCategory> categories = new ArrayList<NewsCategory>();
    private NewsCategory currentCategory;

    public NewsBoardFragment() {
        mPageName = "NewsBoardFragment";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _hostActivity = activity;
        NotificationCenter.getInstance().addObserver(NEWS_READ_COUNT_UPDATED, didNewsRead);
        NotificationCenter.getInstance().addObserver(NEWS_COMMENT_COUNT_UPDATED, didCommentCountUpdated);
    }

    @Override
    public void onDetach() {
        NotificationCenter.getInstance().removeObserver(NEWS_READ_COUNT_UPDATED, didNewsRead);
        NotificationCenter.getInstance().removeObserver(NEWS_COMMENT_COUNT_UPDATED, didCommentCountUpdated);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_news_board, container, false);
        initActionBarView();
        categoryTabs = (LinearLayout) rootView.findViewById(R.id.news_category_tabs);
        newsListView = (NewsListView) rootView.findViewById(R.id.news_list_view);

        newsAdapter = new NewsAdapter(_hostActivity);
        newsListView.setAdapter(newsAdapter);
        bannerAdapter = new BannerNewsAdapter(_hostActivity, DensityUtils.getScreenWidth(_hostActivity));
        newsListView.setHeaderAdapter(bannerAdapter);

        newsListView.setAbOnListViewListener(new NewsListView.AbOnListViewListener() {
            @Override
            public void onRefresh() {
                refreshCategory();
            }

            @Override
            public void onLoadMore() {
                loadMore();
            }
        });

        newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull header with the banner and the load-more footer carry no news.
                Object item = parent.getAdapter().getItem(position);
                if (item instanceof News) {
                    openNews((News) item);
                }
            }
        });

        loadCategories();
        return rootView;
    }

    @Override
    public void initActionBarView() {
        AbTitleBar titleBar = ((BaseActivity) _hostActivity).getTitleBar();
        titleBar.setVisibility(View.VISIBLE);
        titleBar.clearTitleView();
        titleBar.clearRightView();
        try {
            ModuleMainFragmentTitleParams params = NewsBoardApplication.getApplicationInstance(_hostActivity);
            titleBar.setTitleText(params.title);
            titleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(params.actionBarBackgroundResourceId));
            if (params.actionBarIconResourceId != 0) {
                titleBar.setLogo(params.actionBarResourceId);
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void refreshFragmentData() {
        loadCategories();
    }

    /**
     * Loads the next page of the current category, after the news already shown.
     */
    @Override
    public void loadMore() {
        if (currentCategory == null || isSharePoint(currentCategory)) {
            newsListView.stopLoadMore();
            return;
        }
        loadNews(LoadType.LOAD_MORE);
    }

    private void loadCategories() {
        HttpEngine engine = NewsBoardApplication.getNewsEngine();
        if (engine == null) {
            Toast.makeText(_hostActivity, R.string.network_disable, Toast.LENGTH_SHORT).show();
            return;
        }
        GetUserNewsCategories item = new GetUserNewsCategories(DirectoryConfiguration.getUserId(_hostActivity));
        engine.invokeAsync(item, 0, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem invokeItem, boolean isCache) {
                GetUserNewsCategories.NewsCategories result = ((GetUserNewsCategories) invokeItem).getOutput();
                if (rootView == null || result.code != 0 || result.getNewCategories() == null) {
                    return;
                }
                showCategories(result.getNewCategories());
            }

            @Override
            public void handleFailure(HttpInvokeItem invokeItem, boolean isCache) {
                if (!isCache && rootView != null) {
                    Toast.makeText(_hostActivity, R.string.network_disable, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Rebuilds the tabs; the category shown before stays chosen when it is still there, otherwise
     * the first one is.
     */
    private void showCategories(List<NewsCategory> list) {
        Guid currentId = currentCategory == null ? null : currentCategory.id;
        categories.clear();
        categories.addAll(list);
        categoryTabs.removeAllViews();
        NewsCategory select = null;
        for (final NewsCategory category : categories) {
            TextView tab = new TextView(_hostActivity);
            tab.setText(category.name);
            tab.setGravity(Gravity.CENTER);
            int padding = DensityUtils.dp2px(12);
            tab.setPadding(padding, 0, padding, 0);
            tab.setCompoundDrawablePadding(DensityUtils.dp2px(4));
            tab.setTag(category);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (category != currentCategory) {
                        selectCategory(category);
                    }
                }
            });
            categoryTabs.addView(tab, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (currentId != null && currentId.equals(category.id)) {
                select = category;
            }
        }
        if (select == null && !categories.isEmpty()) {
            select = categories.get(0);
        }
        if (select != null) {
            selectCategory(select);
        } else {
            currentCategory = null;
            updateTabs();
        }
    }

    private void selectCategory(NewsCategory category) {
        currentCategory = category;
        updateTabs();
        newsAdapter.setData(new ArrayList<News>());
        bannerAdapter.setData(new ArrayList<News>());
        newsListView.setHeaderAdapter(bannerAdapter);
        refreshCategory();
        if (category.unreadCount > 0) {
            markRead(category);
        }
    }

    /**
     * Shows which tab is chosen and which categories still have unread news.
     */
    private void updateTabs() {
        for (int i = 0; i < categoryTabs.getChildCount(); i++) {
            TextView tab = (TextView) categoryTabs.getChildAt(i);
            NewsCategory category = (NewsCategory) tab.getTag();
            boolean selected = category == currentCategory;
            tab.setSelected(selected);
            tab.setTextColor(getResources().getColor(selected ? R.color.news_tab_text_selected : R.color.news_tab_text));
            tab.setCompoundDrawablesWithIntrinsicBounds(0, 0, category.unreadCount > 0 ? R.drawable.news_unread_dot : 0, 0);
        }
    }

    private void refreshCategory() {
        if (currentCategory == null) {
            newsListView.stopRefresh();
            return;
        }
        if (isSharePoint(currentCategory)) {
            newsListView.setPullLoadEnable(false);
            loadSharePointNews(currentCategory);
        } else {
            newsListView.setPullLoadEnable(true);
            loadBanner();
            loadNews(LoadType.FIRST_LOAD);
        }
    }

    private boolean isSharePoint(NewsCategory category) {
        return category.dataSource == NewsCategory.NewsCategoryDataSource.NB_NEWS_DATASOURCE_SHAREPOINT;
    }

    private void loadBanner() {
        HttpEngine engine = NewsBoardApplication.getNewsEngine();
        if (engine == null) {
            return;
        }
        GetCategoryNewsListInvokeItem item = new GetCategoryNewsListInvokeItem(currentCategory.id, 0, BannerCount, true);
        engine.invokeAsync(item, 0, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem invokeItem, boolean isCache) {
                GetCategoryNewsListInvokeItem banner = (GetCategoryNewsListInvokeItem) invokeItem;
                if (!isCurrent(banner._categoryId)) {
                    return;
                }
                bannerAdapter.setData(new ArrayList<News>(banner.getOutput()));
                newsListView.setHeaderAdapter(bannerAdapter);
            }

            @Override
            public void handleFailure(HttpInvokeItem invokeItem, boolean isCache) {
            }
        });
    }

    /**
     * FIRST_LOAD asks for the first page and replaces the list; LOAD_MORE asks for the page after
     * the news already shown and appends it. A page first shown from the cache is replaced by the
     * network's answer for the same page.
     */
    private void loadNews(final LoadType loadType) {
        HttpEngine engine = NewsBoardApplication.getNewsEngine();
        if (engine == null) {
            stopLoading(loadType);
            Toast.makeText(_hostActivity, R.string.network_disable, Toast.LENGTH_SHORT).show();
            return;
        }
        int start = loadType == LoadType.FIRST_LOAD ? 0 : newsAdapter.getCount();
        GetCategoryNewsListInvokeItem item = new GetCategoryNewsListInvokeItem(currentCategory.id, start, OnePageCount, false);
        engine.invokeAsync(item, 0, true, new HttpEngineCallback() {
            private boolean cachedPageShown = false;

            @Override
            public void handleSuccess(HttpInvokeItem invokeItem, boolean isCache) {
                GetCategoryNewsListInvokeItem newsList = (GetCategoryNewsListInvokeItem) invokeItem;
                if (!isCurrent(newsList._categoryId)) {
                    return;
                }
                ArrayList<News> page = new ArrayList<News>(newsList.getOutput());
                if (loadType == LoadType.FIRST_LOAD) {
                    newsAdapter.setData(page);
                } else if (cachedPageShown) {
                    newsAdapter.loadMoreSetData(page);
                } else {
                    if (!isCache && page.isEmpty()) {
                        Toast.makeText(_hostActivity, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                    }
                    newsAdapter.addData(page);
                }
                if (isCache) {
                    cachedPageShown = true;
                } else {
                    stopLoading(loadType);
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem invokeItem, boolean isCache) {
                if (!isCache && isCurrent(((GetCategoryNewsListInvokeItem) invokeItem)._categoryId)) {
                    stopLoading(loadType);
                    Toast.makeText(_hostActivity, R.string.network_disable, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void stopLoading(LoadType loadType) {
        if (loadType == LoadType.FIRST_LOAD) {
            newsListView.stopRefresh();
        } else {
            newsListView.stopLoadMore();
        }
    }

    /**
     * A SharePoint category's news come from the list its metadata names, read with the O365
     * token.
     */
    private void loadSharePointNews(final NewsCategory category) {
        if (TextUtils.isEmpty(category.listApiUrl)) {
            newsAdapter.setData(new ArrayList<News>());
            newsListView.stopRefresh();
            return;
        }
        HttpEngine engine = new HttpEngine(category.listApiUrl,
                DirectoryConfiguration.getO365AccessToken(CollaborationHeart.getAppContext()), Initialize.auth);
        engine.invokeAsync(new GetSharePointCategoryNewList(), 0, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem invokeItem, boolean isCache) {
                if (category != currentCategory) {
                    return;
                }
                newsAdapter.setData(((GetSharePointCategoryNewList) invokeItem).getOutput());
                if (!isCache) {
                    newsListView.stopRefresh();
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem invokeItem, boolean isCache) {
                if (!isCache && category == currentCategory) {
                    newsListView.stopRefresh();
                    Toast.makeText(_hostActivity, R.string.network_disable, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void markRead(final NewsCategory category) {
        HttpEngine engine = NewsBoardApplication.getNewsEngine();
        if (engine == null) {
            return;
        }
        MarkReadCategoryNews item = new MarkReadCategoryNews(DirectoryConfiguration.getUserId(_hostActivity), category.id);
        engine.invokeAsync(item, 3, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem invokeItem, boolean isCache) {
                MarkReadCategoryNews.MarkReadResult result = ((MarkReadCategoryNews) invokeItem).getOutput();
                if (result.code == 0) {
                    category.unreadCount = 0;
                    if (rootView != null) {
                        updateTabs();
                    }
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem invokeItem, boolean isCache) {
            }
        });
    }

    private boolean isCurrent(Guid categoryId) {
        return rootView != null && currentCategory != null && currentCategory.id != null
                && currentCategory.id.equals(categoryId);
    }

    private void openNews(News news) {
        Intent intent = new Intent(_hostActivity,
                news.isSharedPoint ? SharePointNewsDetailActivity.class : NewsDetailActivity.class);
        intent.putExtra("NewsId", news.id);
        intent.putExtra("News", news);
        startActivity(intent);
    }

    private News findNews(Guid newsId) {
        if (newsAdapter == null || newsId == null) {
            return null;
        }
        for (News news : newsAdapter.getData()) {
            if (newsId.equals(news.id)) {
                return news;
            }
        }
        return null;
    }

    /**
     * The detail screen posts the news id once it has shown the news: one more view.
     */
    private Observer didNewsRead = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            News news = findNews((Guid) data);
            if (news != null) {
                news.pageViews++;
                newsAdapter.notifyDataSetChanged();
            }
        }
    };

    private Observer didCommentCountUpdated = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (data instanceof UpdateEntity) {
                UpdateEntity update = (UpdateEntity) data;
                News news = findNews(update.newsId);
                if (news != null) {
                    news.commentCount += update.delta;
                    newsAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void onDestroyView() {
        rootView = null;
        super.onDestroyView();
    }
}
