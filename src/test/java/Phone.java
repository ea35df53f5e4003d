import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the real MIDlet in MicroEmulator headless, in this JVM, with a memory record store:
 * keys go in through the display, and each frame is one repaint served by the display, so keys
 * and frames keep their order. The frame thread is stopped, so the test counts the frames.
 */
class Phone {
  /**
   * Number keys use MIDP's codes, which equal the characters' values: '5' is 53.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  static final int KEY_2 = '2', KEY_5 = '5', KEY_8 = '8';

  static MIDlet midlet;
  static Object game;

  /** Starts a fresh MIDlet on the large device and a fresh store: the start screen, no frame thread. */
  static void start() throws Exception {
    Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
        "--appclasspath", "target/classes", "DMIDlet"});
    midlet = MIDletBridge.getCurrentMIDlet();
    // Binds the test thread to this MIDlet, so the later MIDletBridge and record store calls made
    // from it find it.
    MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(midlet));
    long end = System.currentTimeMillis() + 20000;
    // Polls every 20 ms for at most 20 s, until the canvas and its thread exist and the canvas is
    // the shown screen.
    while ((game = get(midlet, "canvas")) == null || get(game, "thread") == null || display().getCurrent() != game) {
      if (System.currentTimeMillis() > end) {
        throw new IllegalStateException("the MIDlet did not start");
      }
      Thread.sleep(20);
    }
    set(game, "stopped", Boolean.TRUE);
    ((Thread) get(game, "thread")).join(5000);
  }

  /** From a fresh start to the main menu, with sound on or off. */
  static void menu(boolean sound) throws Exception {
    start();
    press(sound ? SOFT_LEFT : SOFT_RIGHT);
    until(128, 200);
  }

  /** From a fresh start to the level board, with a new name (the one the entry starts with). */
  static void board() throws Exception {
    menu(false);
    press(KEY_5);
    press(SOFT_LEFT);
  }

  /** From the board: the chosen level, its intro closed. */
  static void play() throws Exception {
    press(KEY_5);
    until(256, 100);
    press(KEY_5);
    frames(10);
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static void frames(int n) {
    for (int i = 0; i < n; i++) {
      display().repaint();
      display().serviceRepaints();
    }
  }

  /** Runs frames until the screen is the one named, at most max of them. */
  static void until(int screen, int max) throws Exception {
    // Ends quietly after max frames even if the screen was not reached; callers assert the screen
    // themselves.
    for (int i = 0; i < max && screen() != screen; i++) {
      frames(1);
    }
  }

  /** Waits until the display has handed on the key events sent so far. */
  static void flush() {
    // The task runs after the key events already queued. The flag is set under the lock, so a
    // notify that comes before wait() is not lost.
    final boolean[] ran = {false};
    display().getDisplay().callSerially(new Runnable() {
      public void run() {
        synchronized (ran) {
          ran[0] = true;
          ran.notifyAll();
        }
      }
    });
    synchronized (ran) {
      // Loops so that a spurious wakeup does not end the wait early.
      while (!ran[0]) {
        try {
          ran.wait();
        } catch (InterruptedException e) {
          throw new IllegalStateException(e);
        }
      }
    }
  }

  /** A press and release, then one frame. */
  static void press(int key) {
    // Both go in before the frame, so a key that acts only while held gets no held frame.
    display().keyPressed(key);
    display().keyReleased(key);
    flush();
    frames(1);
  }

  static void hold(int key, int n) {
    display().keyPressed(key);
    flush();
    frames(n);
    display().keyReleased(key);
    flush();
  }

  /**
   * Plays keys: 5, L/R/U/D n (an arrow held for n cells, three frames a cell), w n (n frames),
   * soft keys < and >.
   */
  static void keys(String script) {
    // An empty script still yields one empty token, which fails at charAt.
    for (String k : script.trim().split("\\s+")) {
      // The digits after the letter are the count: R4 holds right for 12 frames, and w10 runs 10
      // frames.
      int n = k.length() > 1 ? Integer.parseInt(k.substring(1)) : 1;
      switch (k.charAt(0)) {
      case '5': press(KEY_5); break;
      case '<': press(SOFT_LEFT); break;
      case '>': press(SOFT_RIGHT); break;
      case 'L': hold(LEFT, 3 * n); break;
      case 'R': hold(RIGHT, 3 * n); break;
      case 'U': hold(UP, 3 * n); break;
      case 'D': hold(DOWN, 3 * n); break;
      case 'w': frames(n); break;
      default: throw new IllegalArgumentException(k);
      }
    }
  }

  /** A record of the game's store, as the MIDlet left it. */
  static byte[] record(int id) throws Exception {
    // false: the store is not created, and a missing store throws.
    RecordStore store = RecordStore.openRecordStore("record", false);
    byte[] data = store.getRecord(id);
    store.closeRecordStore();
    return data;
  }

  static int screen() throws Exception {
    return getInt(game, "screen");
  }

  static Field field(Object o, String name) throws Exception {
    // Searches the nearest class first, so a field in a subclass hides one of the same name above
    // it.
    for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  static Object get(Object o, String name) throws Exception {
    return field(o, name).get(o);
  }

  static int getInt(Object o, String name) throws Exception {
    Object v = get(o, name);
    // A char field comes boxed as Character, which is not a Number.
    return v instanceof Character ? ((Character) v).charValue() : ((Number) v).intValue();
  }

  static boolean is(Object o, String name) throws Exception {
    return ((Boolean) get(o, name)).booleanValue();
  }

  static void set(Object o, String name, Object value) throws Exception {
    field(o, name).set(o, value);
  }
}
