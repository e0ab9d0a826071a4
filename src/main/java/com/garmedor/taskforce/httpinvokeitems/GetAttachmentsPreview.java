package com.garmedor.taskforce.httpinvokeitems;

public class GetAttachmentsPreview extends android.common.http.HttpInvokeItem {
    
}
