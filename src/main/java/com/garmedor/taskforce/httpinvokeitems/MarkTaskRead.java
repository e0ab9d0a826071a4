package com.garmedor.taskforce.httpinvokeitems;

public class MarkTaskRead extends android.common.http.HttpInvokeItem {
    
}
