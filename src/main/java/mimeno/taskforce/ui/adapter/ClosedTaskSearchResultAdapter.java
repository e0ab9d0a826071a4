package mimeno.taskforce.ui.adapter;

public class ClosedTaskSearchResultAdapter {

}
