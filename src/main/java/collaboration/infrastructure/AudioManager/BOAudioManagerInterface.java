/*
 * Declares starting and stopping proximity sensor listening.
 */
package collaboration.infrastructure.AudioManager;

public interface BOAudioManagerInterface {

	public void registerProximitySensor();

	public void unregisterProximitySensor();

}
