package collaboration.infrastructure.ui.externaluser;

/**
 * Why a Search found no one to add, as a string resource to show.
 */
public interface HandleFailure {
    void handleFailure(int messageResId);
}
