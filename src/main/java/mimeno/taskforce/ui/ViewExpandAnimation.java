package mimeno.taskforce.ui;

public class ViewExpandAnimation {

}
