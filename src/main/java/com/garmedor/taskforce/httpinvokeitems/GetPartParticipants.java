package com.garmedor.taskforce.httpinvokeitems;

public class GetPartParticipants extends android.common.http.HttpInvokeItem {
    
}
