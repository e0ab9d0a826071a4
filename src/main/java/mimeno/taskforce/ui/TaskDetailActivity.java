package mimeno.taskforce.ui;

public class TaskDetailActivity {

}
