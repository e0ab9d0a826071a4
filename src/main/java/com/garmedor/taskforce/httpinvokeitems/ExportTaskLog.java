package com.garmedor.taskforce.httpinvokeitems;

public class ExportTaskLog extends android.common.http.HttpInvokeItem {
    
}
