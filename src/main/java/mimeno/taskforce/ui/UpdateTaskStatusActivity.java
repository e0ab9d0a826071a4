package mimeno.taskforce.ui;

public class UpdateTaskStatusActivity {

}
