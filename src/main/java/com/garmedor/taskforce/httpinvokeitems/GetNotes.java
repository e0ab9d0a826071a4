package com.garmedor.taskforce.httpinvokeitems;

public class GetNotes extends android.common.http.HttpInvokeItem {
    
}
