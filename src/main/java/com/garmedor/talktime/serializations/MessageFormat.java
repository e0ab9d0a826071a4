package com.garmedor.talktime.serializations;

/**
 * The fields of a message that MessageSerializer writes; a new format writes them all, so a
 * message written with it reads back whole.
 */
public class MessageFormat {
    public boolean id = true;
    public boolean talkId = true;
    public boolean creatorUserId = true;
    public boolean type = true;
    public boolean recallStatus = true;
    public boolean text = true;
    public boolean attachmentsJson = true;
    public boolean metadataJson = true;
    public boolean createdDate = true;
    public boolean broadcast = true;
}
