package com.garmedor.taskforce;

/**
 * The task module's name for the attachment helpers (mime types by file name, type icons): the
 * same ones as the other modules use.
 */
public class AttachmentExtension extends collaboration.infrastructure.attachment.models.AttachmentExtension {
}
