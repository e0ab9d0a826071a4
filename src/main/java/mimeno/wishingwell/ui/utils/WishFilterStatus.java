package mimeno.wishingwell.ui.utils;

/**
 * The states the approvals list can be narrowed to.
 */
public enum WishFilterStatus {
    All,
    Processing,
    Approved,
    Rejected,
    Cancelled
}
