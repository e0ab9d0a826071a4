package mimeno.taskforce.ui.view.dynamicgrid;

public class BaseDynamicGridAdapter {

}
