package collaboration.infrastructure.ui.externaluser;

import collaboration.infrastructure.directory.models.DirectoryCorporation;
import collaboration.infrastructure.directory.models.DirectoryUser;

/**
 * What a Search found: the account's user and corporation, and the image hub that holds the
 * user's portrait.
 */
public interface HandleSuccess {
    void handleSuccess(DirectoryUser user, DirectoryCorporation corporation, String defaultImageHubService);
}
