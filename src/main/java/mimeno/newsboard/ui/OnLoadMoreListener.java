package mimeno.newsboard.ui;

/**
 * Listener for loading more data.
 */
public interface OnLoadMoreListener {

	/**
	 * Loads more data.
	 */
	public void loadMore();
	
}
