package collaboration.infrastructure.AudioManager;

public interface BOAudioManagerInterface {

	public void registerProximinySensor();

	public void unregisterProximinySensor();

}
