package com.garmedor.taskforce.httpinvokeitems;

public class GetAppModuleUserBadges extends android.common.http.HttpInvokeItem {
    
}
