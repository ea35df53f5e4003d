/*
 * Reads sound resources into a byte cache keyed by resource name and keeps one MMAPI Player for
 * the latest load: a MIDI player for one fixed name and a WAV player otherwise. Play, stop and the
 * volume methods act on that one player. currentName records which name it was loaded from, so
 * isCurrent can answer callers. Errors are printed and swallowed, so callers see no exception.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
  private Player player;
  private String currentName = "";
  private VolumeControl volumeControl;
  private boolean muted = false;

  Hashtable cache = new Hashtable();


  public void load(String name) {
    try {
      currentName = name;
      // The last player is released before the new one is made, so a failed load leaves none.
      if(player != null) player.close();
      player = null;
      volumeControl = null;
      InputStream stream = this.getClass().getResourceAsStream(name);
      int count;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] data = new byte[1024];
      while((count = stream.read(data)) > 0) bytes.write(data, 0, count);
      stream.close();
      // The bytes are cached before the player is made, so the create method finds them and does
      // not call load again.
      cache.put(name, bytes.toByteArray());
      if(name.equals("/sound1.mid"))
      createMidiPlayer(currentName);
      else
      createWavPlayer(currentName);
      // Realize and prefetch prepare the player ahead of play, and a loop count of 1 plays it once
      // per start.
      player.realize();
      player.prefetch();
      player.setLoopCount(1);

    } catch (Exception e) {
      System.out.println(" 打开声音文件错误！ ");
    }

  }

  public void createWavPlayer(String s) {
          try {
            // On a cache miss this first calls load, which fills the cache for s.
            if(cache.get(s) == null) load(s);
          ByteArrayInputStream byteStream = new ByteArrayInputStream((byte[])cache.get(s));
          DataInputStream dataStream = new DataInputStream(byteStream);
          player = Manager.createPlayer(dataStream, "audio/x-wav");
          dataStream.close();
          byteStream.close();
        } catch (Exception e) {
          System.out.println(" 创建声音文件错误！ ");
        }
  }
    public void createMidiPlayer(String s) {
          try {
            if(cache.get(s) == null) load(s);
            ByteArrayInputStream byteStream = new ByteArrayInputStream((byte[])cache.get(s));
            DataInputStream dataStream = new DataInputStream(byteStream);
            player = Manager.createPlayer(dataStream, "audio/midi");
            dataStream.close();
            byteStream.close();
          } catch (Exception e) {
            System.out.println(" 创建声音文件错误！ ");
          }
     }

 /**
  * The volume control is fetched once from the current player and reused until the next load.
  */
 void setVolume(int level) {
    if(volumeControl == null) {
      volumeControl = (VolumeControl)player.getControl("VolumeControl");
    }
    volumeControl.setLevel(level);
  }

  public void stop() {

    if(player != null) {
      try {
        player.stop();
        // Clearing currentName makes isCurrent false afterwards, while the player and the cached
        // bytes stay.
        clearCurrent();
      } catch (MediaException e) {
        System.out.println(" 关闭声音文件错误！ ");
      }
    }

  }

  public void unload(String name) {
    // Cached bytes are dropped only for the current name; any other name is left in the cache.
    if(isCurrent(name)) {
      cache.remove(name);
    }
  }

  public void clearAll() {
    // Empties the cache and the current name but leaves the player open.
    clearCurrent();
    cache.clear();
  }


  public void play() {
    try {
      if(player != null) player.start();
    } catch (MediaException e) {
      e.printStackTrace();
      this.currentName = "";
    }

  }

  void clearCurrent() {
    this.currentName = "";
  }

  public boolean isCurrent(String name) {
    return name.equals(this.currentName);
  }


 public static String mimeTypeOf(String fileName) throws Exception {
 String ext = "", mt = "";
 // The extension is taken after the last dot and lowercased, so "/a.MID" gives audio/midi; no dot
 // or an unknown extension gives an empty string.
 int idot = fileName.lastIndexOf('.');

 if(idot >= 0) ext = fileName.substring(idot + 1).toLowerCase();

 if(ext.equals("mpg") || ext.equals("avi")) mt = "video/mpeg";
 else if(ext.equals("mid") || ext.equals("kar")) mt = "audio/midi";
 else if(ext.equals("wav")) mt = "audio/x-wav";
 else if(ext.equals("jts")) mt = "audio/x-tone-seq";
 else if(ext.equals("txt")) mt = "audio/x-txt";
 else if(ext.equals("amr")) mt = "audio/amr";
 else if(ext.equals("awb")) mt = "audio/amr-wb";
 else if(ext.equals("gif")) mt = "image/gif";
 return mt;
 }

    public boolean isMuted() { return this.muted; }
    public void toggleMute() { muted = !muted; }
    public int getVolume()
    {
        if (null == volumeControl)
        {
            volumeControl = (VolumeControl)player.getControl("VolumeControl");
        }
        return volumeControl.getLevel();
    }

}
