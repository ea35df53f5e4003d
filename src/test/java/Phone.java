import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Drives the real MIDlet in MicroEmulator headless, in this JVM, with a memory record store:
 * keys go in through the display, and each frame is one repaint served by the display, so keys
 * and frames keep their order. The frame thread is stopped, so the test counts the frames.
 */
class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  static final int KEY_2 = '2', KEY_4 = '4', KEY_5 = '5', KEY_6 = '6', KEY_8 = '8';

  static MIDlet midlet;
  static Object screen;

  /** Starts a fresh MIDlet: a new store, the start screen, no frame thread. */
  static void start() throws Exception {
    if (midlet != null) {
      MIDletBridge.getMIDletAccess().destroyApp(true);
      MIDletBridge.clear();
    }
    Headless.main(new String[] {"--appclasspath", "target/classes", "DMIDlet"});
    midlet = MIDletBridge.getCurrentMIDlet();
    MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(midlet));
    long end = System.currentTimeMillis() + 20000;
    while ((screen = get(midlet, "canvas")) == null || get(screen, "thread") == null || display().getCurrent() != screen) {
      if (System.currentTimeMillis() > end) {
        throw new IllegalStateException("the MIDlet did not start");
      }
      Thread.sleep(20);
    }
    set(screen, "stopped", Boolean.TRUE);
    ((Thread) get(screen, "thread")).join(5000);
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

  /** A press and release, then one frame. */
  static void press(int key) {
    display().keyPressed(key);
    display().keyReleased(key);
    frames(1);
  }

  static void hold(int key, int n) {
    display().keyPressed(key);
    frames(n);
    display().keyReleased(key);
  }

  static int screen() throws Exception {
    return ((Integer) get(screen, "screen")).intValue();
  }

  /** The colour at x, y of the last painted frame. */
  static int pixel(int x, int y) {
    J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
    return image.getImage() instanceof java.awt.image.BufferedImage
        ? ((java.awt.image.BufferedImage) image.getImage()).getRGB(x, y) & 0xffffff : -1;
  }

  static Field field(Object o, String name) throws Exception {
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
    return ((Number) get(o, name)).intValue();
  }

  static boolean is(Object o, String name) throws Exception {
    return ((Boolean) get(o, name)).booleanValue();
  }

  static void set(Object o, String name, Object value) throws Exception {
    field(o, name).set(o, value);
  }

  static Object call(Object o, String name, Class[] types, Object... args) throws Exception {
    for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(o, args);
      } catch (NoSuchMethodException e) {
        // look in the superclass
      }
    }
    throw new NoSuchMethodException(name);
  }

  static void shot(String file) throws Exception {
    J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
    if (image == null) { System.out.println("NO IMAGE " + file); return; }
    javax.imageio.ImageIO.write((java.awt.image.BufferedImage) image.getImage(), "png", new java.io.File(file));
  }
}
