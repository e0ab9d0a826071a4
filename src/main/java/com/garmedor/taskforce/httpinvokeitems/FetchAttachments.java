package com.garmedor.taskforce.httpinvokeitems;

public class FetchAttachments extends android.common.http.HttpInvokeItem {
    
}
