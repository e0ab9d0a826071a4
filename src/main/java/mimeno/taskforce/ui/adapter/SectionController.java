package mimeno.taskforce.ui.adapter;

public class SectionController {

}
