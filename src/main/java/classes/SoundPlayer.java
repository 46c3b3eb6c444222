/*
 * Plays registered sound resources on a low-priority worker thread that polls every 30 ms. play,
 * stop and shutdown only set fields under the instance lock. The worker combines playState and
 * request to decide each step, and playerUpdate, called by the media system, moves playState on
 * its events. Changing tracks while one plays runs stop, a 200 ms wait, close, a second wait, then
 * open. A shutdown request closes the current player and ends the thread.
 */
package classes;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
  implements Runnable, PlayerListener
{
  private Hashtable tracks;
  private String currentTrack;
  private String pendingTrack;
  private byte repeatCount;
  private boolean running;
  private byte volume;
  /**
   * Written by both the worker and playerUpdate; the switch in run is the only reader. 0 is idle
   * and 1 follows a start; 2 and 3 follow the worker's own stop and close; 4, 5 and 6 follow the
   * stopped, closed and end-of-media events or the 200 ms waits.
   */
  private byte playState;
  /**
   * 0 none, 1 open pendingTrack, 2 stop, 3 shut down.
   */
  private byte request;
  private static final String[] mimeTypes = {
    "audio/midi", "audio/amr", "audio/x-wav", "audio/mmf", "audio/mp3" };
  /**
   * Time of the last stop or close. The worker waits 200 ms after it before the next step of a
   * track change.
   */
  private long lastStopTime = 0L;

  private SoundTrack findTrack(String key) {
    return (SoundTrack)this.tracks.get(key);
  }

  public SoundPlayer(byte dummy)
  {
    this.tracks = new Hashtable();

    this.running = true;
    this.volume = 70;
    this.playState = 0;

    this.request = 0;

    Thread thread = new Thread(this);
    thread.setPriority(1);
    thread.start();
  }

  public final synchronized void shutdown() {
    this.request = 3;
    Thread.yield();
  }
  /**
   * Only players created afterwards pick up the new level in createPlayer; an open player keeps
   * its volume.
   */
  public final void setVolume(byte level) {
    this.volume = level;
  }

  public final void addTrack(String name, byte format)
  {
    SoundTrack track = new SoundTrack();
    track.format = format;
    this.tracks.put(name, track);
  }

  /**
   * On any failure the player and stream are closed and null is returned, which sends the worker
   * back to idle.
   */
  private Player createPlayer(String path, String mimeType) {
    InputStream stream = getClass().getResourceAsStream(path);
    Player player = null;
    try {
      player = Manager.createPlayer(stream, mimeType);
      player.addPlayerListener(this);
      player.realize();
      VolumeControl vc = (VolumeControl)((Controllable)player).getControl("VolumeControl");
      if (vc != null) vc.setLevel(this.volume); 
    }
    catch (Exception ex) {
      if (player != null) player.close();
      try { stream.close(); } catch (Exception closing) {}
      return null;
    }
    return player;
  }

  /**
   * Ignored at volume 0 or for unregistered paths. priority decides: a pending track
   * with a higher value is kept, and while playing a lower one is dropped unless force is set.
   * repeatCount 0 means loop until stopped.
   */
  public final synchronized void play(String path, byte flags, boolean force)
  {
    if (this.volume <= 0) return;
    byte activePriority = 0;
    SoundTrack current;
    if ((this.currentTrack != null) && ((current = findTrack(this.currentTrack)) != null)) {
      activePriority = current.priority;
    }
    SoundTrack track;
    if ((track = findTrack(path)) == null) return;
    if ((this.pendingTrack != null) && (findTrack(this.pendingTrack).priority > track.priority)) return;

    if ((this.playState == 1) && (!force) && (track.priority < activePriority)) return;
    this.pendingTrack = path;
    this.repeatCount = 0;
    this.request = 1;
  }

  public final synchronized void stop() {
    this.request = 2;
  }

  public void run() {
    while (this.running) {
      synchronized (this) {
        // high nibble: current play state, low nibble: pending request
        switch (this.playState << 4 | this.request) {
        // A change while playing runs 17 (stop), 33 (wait), 65 (close), 49 (wait) and then 81
        // (open the pending track). From idle, case 1 opens it at once.
        case 17:
          Player player = findTrack(this.currentTrack).player;
          try { player.stop();
            player.deallocate();
            this.lastStopTime = System.currentTimeMillis(); } catch (MediaException e) {
          }
          this.playState = 2;
          break;
        case 33:
          if (System.currentTimeMillis() - this.lastStopTime > 200L) this.playState = 4;
          break;
        case 65:
        case 97:
          closePlayer(findTrack(this.currentTrack).player);
          this.playState = 3;
          break;
        case 64:
          closePlayer(findTrack(this.currentTrack).player);
          this.playState = 3;
          break;
        case 96:
          // repeatCount 0 loops until stopped. A count above 1 is decremented and the track
          // replayed, and a count of 1 closes the player.
          if ((this.repeatCount > 1) || (this.repeatCount == 0)) {
            if (this.repeatCount > 1) this.repeatCount = (byte)(this.repeatCount - 1); 
            SoundTrack track = findTrack(this.currentTrack);

            startPlayer(track.player);
            this.playState = 1;
            this.request = 0;
          } else {
            closePlayer(findTrack(this.currentTrack).player);
            this.playState = 3;
          }
          break;
        case 49:
          if (System.currentTimeMillis() - this.lastStopTime > 200L) this.playState = 5;
          break;
        case 18:
          closePlayer(findTrack(this.currentTrack).player);
          this.playState = 3;
          this.request = 0;
          break;
        case 1:
        case 81:
          this.currentTrack = this.pendingTrack;
          this.pendingTrack = null;
          SoundTrack track = findTrack(this.currentTrack);
          Player created;
          // Each track is opened with the MIME type of its format. A failed open returns to idle
          // and drops the request.
          if ((created = createPlayer(this.currentTrack, mimeTypes[track.format])) == null) {
            this.currentTrack = null;
            this.playState = 0;
            this.request = 0;
          } else {
            track.player = created;
            startPlayer(track.player);
            this.playState = 1;
            this.request = 0;
          }
        }

        // Checked after the switch, so a shutdown takes effect within one cycle whatever the
        // state.
        if (this.request == 3) {
          if (this.currentTrack != null) closePlayer(findTrack(this.currentTrack).player);
          this.running = false;
        }
      }
      try { Thread.sleep(30L); } catch (InterruptedException e) {
      }
    }
    this.tracks = null;
  }

  /**
   * Runs on the media system's thread and takes the instance lock, so its playState writes do not
   * interleave with the worker's cycle.
   */
  public void playerUpdate(Player player, String event, Object data) {
    if (event.equals("started")) return;
    if (event.equals("stopped")) { synchronized (this) { this.playState = 4; return; } }
    if (event.equals("closed")) { synchronized (this) { this.playState = 5; return; } }
    if (event.equals("endOfMedia")) synchronized (this) { this.playState = 6; return;
    }
  }

  /**
   * MediaException is ignored, so the worker records state 1 even if the start failed.
   */
  private static void startPlayer(Player player) { try { player.prefetch();
      player.start(); } catch (MediaException e)
    {
    }
  }

  private void closePlayer(Player player) {
    player.close();
    this.lastStopTime = System.currentTimeMillis();
  }
}
