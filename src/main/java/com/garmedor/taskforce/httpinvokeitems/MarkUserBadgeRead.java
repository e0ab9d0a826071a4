package com.garmedor.taskforce.httpinvokeitems;

public class MarkUserBadgeRead extends android.common.http.HttpInvokeItem {
    
}
