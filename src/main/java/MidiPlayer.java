/*
 * Plays MIDI tracks held in memory on a background thread that services play and stop requests.
 * loadResources must run first: it fills the shared static midiData from resources "/0", "/1" and
 * onward, stores the owner in instance and sets running. requestPlay and requestStop record a
 * request and notify instance, waking run, which calls playTrack or stopPlayback and then clears
 * the request. One static Player is shared, so starting a different track closes the previous one.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements Runnable
{
  public static MidiPlayer instance;
  public boolean running = false;
  public boolean stopRequested = false;

  public static Player player;
  public static byte[][] midiData = null;
  /**
   * -1 means no current track; stopPlayback resets it so the next play builds a new player.
   */
  public int currentIndex = -1;
  /**
   * -1 means no pending play; run checks this before stopRequested, so a play wins when both are
   * set.
   */
  public int requestedIndex = -1;
  public static long lastStartTime;

  public final void loadResources(MidiPlayer owner, int trackCount)
  {
    // Tracks load only on the first call; later calls with another trackCount keep the first
    // array.
    if (midiData == null)
    {
      midiData = new byte[trackCount][];
      int i = 0;
      try
      {
        while (i < trackCount)
        {
          // Resource "/i" is read to its end, then closed. Any exception ends the loop and leaves
          // later entries null.
          InputStream in = "a".getClass().getResourceAsStream(new StringBuffer().append("/").append(i).toString());
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          for (int b = in.read(); b != -1; b = in.read())
            out.write(b);
          in.close();
          midiData[i] = out.toByteArray();
          i++;
        }
      }
      catch (Exception e) { }
    }
    instance = owner;
    this.running = true;
  }

  public final void run()
  {
    while (this.running)
    {
      if (this.requestedIndex != -1)
      {
        playTrack(this.requestedIndex);
        this.requestedIndex = -1;
      }
      else if (this.stopRequested)
      {
        stopPlayback(0);
        this.stopRequested = false;
      }
      else {
          synchronized (this) {
                                try
                                {
                                        // a request made since the checks above is not waited past
                                        if (this.requestedIndex == -1 && !this.stopRequested)
                                                wait();
                                }
                                catch (Exception e)
                                {
                                }
                        }
          }
    }
  }

  public final void requestPlay(int index)
  {
    // Locks and notifies instance, so run is woken only when it runs on that same object.
    synchronized (instance)
    {
      this.requestedIndex = index;
      instance.notify();
    }
  }

  public final void playTrack(int index)
  {
    long elapsed;
    // Ignore requests arriving within 200 ms of the last start
    if ( (elapsed=(System.currentTimeMillis() - lastStartTime)) > 0L && elapsed < 200L)
    {
      return;
    }
    if ((player != null) && (Player.STARTED == player.getState()) && (index == this.currentIndex))
    {
      return;
    }
    try
    {
      if ((player != null) && (index != this.currentIndex))
      {
        stopPlayback(0);
      }
      // A same-index request whose player is no longer started reuses that player and restarts it.
      if (index != this.currentIndex)
      {
        player = Manager.createPlayer(new ByteArrayInputStream(midiData[index]), "audio/midi");
        player.realize();
      }
      ((VolumeControl)player.getControl("VolumeControl")).setLevel(55);
      player.start();
      lastStartTime = System.currentTimeMillis();
      // Set only after start succeeds; a failure leaves the previous index.
      this.currentIndex = index;
    }
    catch (Exception e)
    {
    }
  }

  public final void requestStop(int unused)
  {
    synchronized (instance)
    {
      this.stopRequested = true;
      instance.notify();
    }
  }

  public final void stopPlayback(int unused)
  {
    // Cleared before the try, so even if closing fails the next play creates a new player.
    this.currentIndex = -1;
    try
    {
      if (null == player) return;
      if (Player.STARTED == player.getState())
      {
        player.stop();
      }
      if (Player.PREFETCHED == player.getState())
      {
        player.deallocate();
      }
      player.close();
      player = null;
      this.currentIndex = -1;
    }
    catch (Exception e)
    {
    }
  }
}
