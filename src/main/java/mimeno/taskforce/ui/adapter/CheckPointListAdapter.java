package mimeno.taskforce.ui.adapter;

public class CheckPointListAdapter {

}
