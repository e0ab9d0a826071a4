package mimeno.calendarcenter.entity;

import java.util.List;

/**
 * One page of to-dos, with time strings for the next and previous pages.
 */
public class TodosEntity {

    public int code;
    public String description;
    public String nextToDoTime;
    public String previousToDoTime;

    public List<TodoEntity> todoEntityList;
}
