package com.garmedor.taskforce.httpinvokeitems;

public class GetTaskLogList extends android.common.http.HttpInvokeItem {
    
}
