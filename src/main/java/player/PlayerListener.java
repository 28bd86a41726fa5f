package player;

/** Listens to the player behind a media.playback.PlaybackController. */
public interface PlayerListener {
}
