/*
 * Callback run after the track list's contents or current position change.
 */
package ua.a5.voice.remover.trackplayer;

public interface TrackListListener {
    public void contentUpdated();
}
