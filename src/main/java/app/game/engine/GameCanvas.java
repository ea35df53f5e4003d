package app.game.engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that runs the game one frame at a time: a frame thread calls run(), which
 * repaints, and each paint runs one tick() on the static graphics. Keys are kept as bit masks:
 * number key n is 1 << n, then UP 1024, DOWN 2048, LEFT 4096, RIGHT 8192, FIRE 16384, left soft
 * 32768 and right soft 65536.
 */
public abstract class GameCanvas extends Canvas implements Runnable {

   public static Graphics graphics;
   public static int width;
   public static int height;
   public static int fullWidth;
   public static int fullHeight;
   public static boolean defaultMode = true;
   public static boolean compatMode;
   /** Fire, 5 and the left soft key. */
   public static final int confirmKeys = 49184;

   /**
    * Keys down now; a release clears its bit.
    */
   private static int held;
   /**
    * Presses since the last paint, kept even when the key is already released.
    */
   private static int pressed;
   /**
    * The presses this frame's tick sees.
    */
   private static int hits;

   public int screen;
   public int frameMillis = 50;
   public boolean running;
   private Thread thread;

   protected GameCanvas() {
      setFullScreenMode(true);
      // setViewSize may later shrink width and height; fullWidth and fullHeight keep the screen's
      // size.
      fullWidth = width = getWidth();
      fullHeight = height = getHeight();
   }

   public static void setViewSize(int w, int h) {
      width = w;
      height = h;
   }

   /** True when a key in mask was pressed before this frame; each press is seen by one frame. */
   public static boolean keyHit(int mask) {
      return (hits & mask) != 0;
   }

   public static boolean keyDown(int mask) {
      return (held & mask) != 0;
   }

   /** Lets go of the held keys outside keep; presses not yet seen still reach keyHit. */
   public static void resetKeys(int keep) {
      held &= keep;
   }

   private int maskOf(int keyCode) {
      if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
         return 1 << (keyCode - KEY_NUM0);
      }
      // The soft keys are matched by raw code before any game action is asked for.
      if (keyCode == -6) {
         return 32768;
      }
      if (keyCode == -7) {
         return 65536;
      }
      // A key with no game action gives 0 and changes neither held nor pressed.
      switch (getGameAction(keyCode)) {
      case UP:
         return 1024;
      case DOWN:
         return 2048;
      case LEFT:
         return 4096;
      case RIGHT:
         return 8192;
      case FIRE:
         return 16384;
      default:
         return 0;
      }
   }

   protected void keyPressed(int keyCode) {
      int mask = maskOf(keyCode);
      held |= mask;
      // A tap released before the next frame still reaches keyHit through pressed.
      pressed |= mask;
   }

   protected void keyReleased(int keyCode) {
      held &= ~maskOf(keyCode);
   }

   /** Starts the frame thread the first time the canvas is shown. */
   public void showNotify() {
      // Later calls keep the thread already started.
      if (thread == null) {
         thread = new Thread(this);
         thread.start();
      }
   }

   protected abstract void tick();

   protected void paint(Graphics g) {
      graphics = g;
      // Moving pressed into hits and clearing it before tick makes each press reach one tick only.
      hits = pressed;
      pressed = 0;
      tick();
   }
}
