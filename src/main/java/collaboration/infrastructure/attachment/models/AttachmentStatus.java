package collaboration.infrastructure.attachment.models;

/**
 * How the last transfer of an attachment ended: NONE before any, HTTPSUCCESS, HTTPERROR when the
 * server answered with an error status, EXCEPTION when no answer came (network failure).
 */
public enum AttachmentStatus {
    NONE,
    HTTPSUCCESS,
    HTTPERROR,
    EXCEPTION
}
