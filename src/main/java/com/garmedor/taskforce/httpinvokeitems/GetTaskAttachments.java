package com.garmedor.taskforce.httpinvokeitems;

public class GetTaskAttachments extends android.common.http.HttpInvokeItem {
    
}
