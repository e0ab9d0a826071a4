/*
 * Callbacks for taps on a row or its tag, each receiving the row's view.
 */
package mimeno.taskforce.ui;

/*
 * 定义一个点击item的方法
 * */
public interface TaskItemOnClicked {
	void onClicked(TaskItemHorizontalScrollView view);
	
	void onTagClicked(TaskItemHorizontalScrollView view);
}
