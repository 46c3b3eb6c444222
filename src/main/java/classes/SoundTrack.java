/*
 * Holds one media Player with its volume, priority and format index; priority starts at 1.
 */
package classes;

import javax.microedition.media.Player;

final class SoundTrack {
    Player player;
    byte volume;
    byte priority;
    // index into SoundPlayer's MIME types
    byte format;

    public SoundTrack() {
        this.volume = 0;
        this.priority = 1;
    }
}
