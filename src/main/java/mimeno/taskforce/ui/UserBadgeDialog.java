package mimeno.taskforce.ui;

public class UserBadgeDialog {

}
