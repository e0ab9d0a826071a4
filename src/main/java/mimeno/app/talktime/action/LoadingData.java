/*
 * Syncs talks that have new messages into the local database on a background thread and reports
 * the total unread count. doInBackground asks the server for the ids of talks with new messages.
 * It takes each talk from TalkDB, or fetches it if missing, and hands it to loadTalkDetail.
 * loadTalkDetail stores the talk and its participants, then calls getMessages, which stores the
 * messages, updates the talk's last message and unread count, and asks the server to mark them
 * read. onPostExecute posts the resulting count through NotificationCenter.
 */
package mimeno.app.talktime.action;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpInvokeItem;
import android.common.threads.BOAsyncTask;
import android.content.Context;

import mimeno.app.talktime.TalkTimeApplication;

import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.talktime.database.MessageDB;
import com.garmedor.talktime.database.TalkDB;
import com.garmedor.talktime.database.TalkParticipantDB;
import com.garmedor.talktime.entity.MessageEntity;
import com.garmedor.talktime.entity.MessageSendStatus;
import com.garmedor.talktime.entity.TalkEntity;
import com.garmedor.talktime.invokeitems.message.GetMessages;
import com.garmedor.talktime.invokeitems.message.MessageMarkRead;
import com.garmedor.talktime.invokeitems.talk.GetNewMessageTalks;
import com.garmedor.talktime.invokeitems.talk.GetTalk;

import java.util.ArrayList;
import java.util.Collections;

public class LoadingData extends BOAsyncTask<Void,Integer,Integer>
{
    private Context context;

    public LoadingData(Context context)
    {
        this.context = context;
    }

    @Override
    protected Integer doInBackground(Void... voids)
    {
        // Stays null when the server returns no id list, so the notification then carries null
        // instead of a count.
        Integer result = null;
        HttpInvokeItem item = TalkTimeApplication.getTalkTimeEngine().invoke(new GetNewMessageTalks(TalkTimeApplication.getUserId(context)), 3);
        ArrayList<Guid> talkList = (ArrayList<Guid>)item.getResultObject();
        if(talkList != null)
        {
            for(Guid talkId : talkList)
            {
                TalkEntity talkEntity = TalkDB.getTalk(context,talkId);
                // A talk that is missing locally is fetched from the server; if that fetch also
                // yields null, loadTalkDetail skips the talk.
                if(talkEntity == null)
                {
                    GetTalk getTalk = new GetTalk(talkId);
                    HttpInvokeItem getTalkItem = TalkTimeApplication.getTalkTimeEngine().invoke(getTalk, 3);
                    talkEntity = (TalkEntity)getTalkItem.getResultObject();
                }
                loadTalkDetail(talkEntity);
            }
            // The count is read only after every talk is stored, so it covers all talks in the
            // database, not just those loaded here.
            result = TalkDB.getAllUnreadMessageNumber(context);
        }
        return result;
    }


    @Override
    protected void onPostExecute(Integer item)
    {
        super.onPostExecute(item);
        NotificationCenter.getInstance().postNotification(5191,item);
    }

    private void loadTalkDetail(TalkEntity talk)
    {
        if (context == null || talk == null)
        {
            return;
        }
        TalkDB.updateOrInsertTalk(context, talk);
        TalkParticipantDB.insertOrUpdateTalkParticipants(context, talk.Participants);
        getMessages(talk);
    }

    private void getMessages(TalkEntity talk)
    {
        GetMessages getMessages = new GetMessages(DirectoryConfiguration.getUserId(context),talk.Id);
        HttpInvokeItem getMessagesHttpItem = TalkTimeApplication.getTalkTimeEngine().invoke(getMessages,3);
        GetMessages.Result getMessagesResult = (GetMessages.Result)getMessagesHttpItem.getResultObject();
        if(getMessagesResult != null)
        {
            ArrayList<MessageEntity> messages = getMessagesResult.messages;
            if (context == null || messages.isEmpty())
            {
                return;
            }
            // After reversing, the message the server listed first is written last, so it stays as
            // the talk's last message: for [c, b, a] the writes go a, b, c and the talk ends with
            // c.
            Collections.reverse(messages);
            for(MessageEntity message : messages)
            {
                MessageDB.insertMessage(context,message,MessageSendStatus.Sent,false);
                TalkDB.updateTalkLastMessage(context,talk.Id,message.Id,message.Text, DateTimeUtility.getDateTimeString(message.CreatedDate),MessageSendStatus.Sent);
            }
            // Mark-read is sent only when the unread-count update changed at least one row, using
            // the timestamp returned with this batch; it runs asynchronously and nothing waits for
            // its reply.
            if(TalkDB.updateTalkUnreadCount(context,talk.Id,messages.size()) > 0)
            {
                String timestamp = getMessagesResult.timestamp;
                MessageMarkRead messageMarkRead = new MessageMarkRead(DirectoryConfiguration.getUserId(context),talk.Id,timestamp);
                TalkTimeApplication.getTalkTimeEngine().invokeAsync(messageMarkRead,3,true,null);
            }
        }
    }

}
