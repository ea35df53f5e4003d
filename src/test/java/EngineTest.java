/*
 * Checks the engine classes one rule at a time on an emulated device: key masks and their
 * per-frame hits in GameCanvas, wrapping, markup and scrolling in TextBox, sprite transforms and
 * drawing, the packed record file and record store of ResourceReader, pixel blending in GameUtil
 * and clip caching in SoundPlayer. Helpers build the inputs in memory. They give a canvas subclass
 * that notes key state each frame, a four by two sprite, and a byte container written in the
 * layout the reader is fed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.engine.GameCanvas;
import app.game.engine.ResourceReader;
import app.game.engine.Sprite;
import app.game.engine.TextBox;

/** The engine's rules, on MicroEmulator's device. */
public class EngineTest {

  /**
   * Starts the emulated phone once before any test, since canvases, fonts and images need a
   * device.
   */
  @BeforeClass
  public static void device() throws Exception {
    Phone.start();
  }

  /** A canvas whose frames note what the keys were. */
  static class Pad extends GameCanvas {
    /**
     * The bits the next tick asks about, and what keyHit and keyDown returned for them on the last
     * frame.
     */
    int mask;
    boolean hit;
    boolean down;

    void key(int code, boolean pressed) {
      if (pressed) {
        keyPressed(code);
      } else {
        keyReleased(code);
      }
    }

    /**
     * One frame without the frame thread: paint turns the pending presses into hits and runs tick
     * on a scratch image's graphics.
     */
    void frame() {
      paint(Image.createImage(10, 10).getGraphics());
    }

    protected void tick() {
      hit = keyHit(mask);
      down = keyDown(mask);
    }

    public void run() {
    }
  }

  @Test
  public void keysBecomeBitsAndEachPressIsSeenByOneFrame() {
    Pad pad = new Pad();
    // Number keys map to 1 << (code - '0'), -1 to -5 go through the device's game actions, and -6
    // and -7 are the soft keys; masks pairs with codes by index.
    int[] codes = {'0', '2', '5', '8', '9', -1, -2, -3, -4, -5, -6, -7};
    int[] masks = {1, 4, 32, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536};
    // A press released before the frame still shows as a hit but not as held. Pressing again while
    // every other bit is asked for shows neither, which proves each code sets only its own bit.
    for (int i = 0; i < codes.length; i++) {
      pad.mask = masks[i];
      pad.key(codes[i], true);
      pad.key(codes[i], false);
      pad.frame();
      assertTrue("key " + codes[i], pad.hit);
      assertFalse(pad.down);
      pad.mask = ~masks[i];
      pad.key(codes[i], true);
      pad.frame();
      assertFalse("key " + codes[i], pad.hit || pad.down);
      pad.key(codes[i], false);
    }
    // A key held across frames: the first frame sees it hit and down, the second only down,
    // because paint clears the pending presses.
    pad.mask = 32;
    pad.key('5', true);
    pad.frame();
    assertTrue(pad.hit && pad.down);
    pad.frame();
    assertFalse(pad.hit);
    assertTrue(pad.down);
    // a key whose release was lost is let go; a fresh press still counts
    GameCanvas.resetKeys(0);
    pad.frame();
    assertFalse(pad.down);
    pad.key('5', true);
    // resetKeys clears only the held mask, so the press made just before it stays pending and the
    // next frame turns it into a hit.
    GameCanvas.resetKeys(0);
    pad.frame();
    assertTrue(pad.hit);
    pad.key('5', false);
  }

  static int lines(String text, int chars, int rows) {
    TextBox box = new TextBox();
    Font font = Font.getDefaultFont();
    // The box is sized in 'M' widths and default-font lines, so chars letters fit a line; the row
    // count limits only scrolling, not wrapping.
    box.setText(text, chars * font.charWidth('M'), rows * font.getHeight());
    return box.getLineCount();
  }

  static int scroll(TextBox box) throws Exception {
    return Phone.getInt(box, "scroll");
  }

  @Test
  public void textWrapsByCharacterBreaksOnMarksAndReadsItsMarkup() throws Exception {
    // Ten letters three to a line wrap into 3, 3, 3 and 1; the two ^l marks split the second text
    // into MM, M and MM.
    assertEquals(4, lines("MMMMMMMMMM", 3, 1));
    assertEquals(3, lines("MM^lM^lMM", 3, 1));
    // With no sprites set, ^d takes a zero-wide box, and ^c, ^f and ^m take no room, so both
    // letters stay on one line.
    assertEquals(1, lines("^c(16711680)^f(0,1,16)^m(90,8421504)^d(1)MM", 3, 1));
    TextBox box = new TextBox();
    // The run MM is closed when ^f comes and carries the red from ^c and the default font; the
    // last M gets size 8, which is Font.SIZE_SMALL.
    box.setText("^c(16711680)MM^f(0,0,8)M", 100, 20);
    Vector line = (Vector) ((Vector) Phone.get(box, "lines")).elementAt(0);
    assertEquals(2, line.size());
    Object[] first = (Object[]) line.elementAt(0);
    assertEquals(Integer.valueOf(0xff0000), first[0]);
    assertEquals("MM", first[2]);
    assertEquals(Font.SIZE_SMALL, ((Font) ((Object[]) line.elementAt(1))[1]).getSize());
  }

  @Test
  public void textScrollsALineAtATimeWithinItsBounds() throws Exception {
    int h = Font.getDefaultFont().getHeight();
    TextBox box = new TextBox();
    // Six one-letter lines of height h in a two-line box put lineTops at 0 to 6h, so scroll stops
    // at 6h - 2h = 4h.
    box.setText("A^lB^lC^lD^lE^lF", 100, 2 * h);
    for (int i = 0; i < 10; i++) {
      box.setScrolling(true);
    }
    assertEquals(4 * h, scroll(box));
    // Scrolling up moves to the largest line top below 4h, which is 3h.
    box.setScrolling(false);
    assertEquals(3 * h, scroll(box));
    for (int i = 0; i < 10; i++) {
      box.setScrolling(false);
    }
    assertEquals(0, scroll(box));
    // a one-line box pages through every line and back, as the level hints do
    box.setText("A^lB^lC^lD", 100, h);
    for (int i = 0; i < box.getLineCount() - 1; i++) {
      box.scrollBy(h);
    }
    assertEquals(3 * h, scroll(box));
    for (int i = 0; i < 3; i++) {
      box.scrollBy(-h);
    }
    assertEquals(0, scroll(box));
  }

  static Sprite sprite() {
    Sprite s = new Sprite(new short[] {0, 0, 4, 2}, new short[] {1, 2, 3, 4, 5, 6, 7, 8},
        new short[][] {{0, 5, 2, 1}}, new short[][] {{0, 0, 0}, {}}, null);
    // A four by two opaque image: red and green pixels on the top row, blue and white below.
    int[] rgb = {0xffff0000, 0xffff0000, 0xff00ff00, 0xff00ff00, 0xff0000ff, 0xff0000ff, 0xffffffff, 0xffffffff};
    s.setImage(Image.createRGBImage(rgb, 4, 2, true));
    return s;
  }

  @Test
  public void spritesReadTransformsAndIndexes() {
    Sprite s = sprite();
    int[] t = new int[4];
    s.readTransform(t, 0, 1, 0);
    assertArrayEquals(new int[] {5, 6, 7, 8}, t);
    s.readTransform(t, 0, 0, 5);
    assertArrayEquals(new int[] {-4, 1, -2, 3}, t);
    s.readTransform(t, 1, 0, 0);
    assertArrayEquals(new int[4], t);
    // getIndex gives -1 here for frames 1 and 2 and for a negative second argument.
    assertEquals(0, s.getIndex(0, 4));
    assertEquals(-1, s.getIndex(1, 0));
    assertEquals(-1, s.getIndex(2, 0));
    assertEquals(-1, s.getIndex(0, -1));
  }

  static int[] drawn(Sprite s, boolean drawRegion) {
    Image img = Image.createImage(20, 20);
    Graphics g = img.getGraphics();
    // The clip covers the whole scratch image. The flag is set back to true afterwards so later
    // draws use drawRegion again.
    Sprite.setClip(0, 0, 20, 20);
    Sprite.useDrawRegion = drawRegion;
    s.drawFrame(8, 8, 0, 1, 3, g);
    Sprite.useDrawRegion = true;
    int[] rgb = new int[400];
    img.getRGB(rgb, 0, 20, 0, 0, 20, 20);
    return rgb;
  }

  @Test
  public void aFrameDrawsAlikeThroughDrawRegionAndTheDirectGraphics() {
    Sprite s = sprite();
    int[] region = drawn(s, true);
    assertArrayEquals(region, drawn(s, false));
    int painted = 0;
    for (int p : region) {
      // The mutable image starts white, so only painted pixels differ from 0xffffff; white pixels
      // the frame draws are not counted.
      painted += (p & 0xffffff) != 0xffffff ? 1 : 0;
    }
    assertEquals(6, painted);
  }

  static byte[] file(byte[]... records) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // offsets[i] is where record i starts, with one more entry for the end: records of 3 and 2
    // bytes give 0, 3, 5.
    int[] offsets = new int[records.length + 1];
    for (int i = 0; i < records.length; i++) {
      offsets[i + 1] = offsets[i] + records[i].length;
    }
    // Header: the offset count in one byte, so at most 255, then two zero bytes.
    b.write(offsets.length);
    b.write(0);
    b.write(0);
    // Each offset takes three bytes, low byte first; write keeps only the low eight bits of its
    // argument.
    for (int o : offsets) {
      b.write(o);
      b.write(o >> 8);
      b.write(o >> 16);
    }
    for (byte[] r : records) {
      b.write(r, 0, r.length);
    }
    return b.toByteArray();
  }

  static byte[] bytes(int... values) {
    byte[] b = new byte[values.length];
    for (int i = 0; i < b.length; i++) {
      // The cast keeps the low byte, so 0x80 is stored as -128 and -5 as 0xFB.
      b[i] = (byte) values[i];
    }
    return b;
  }

  @Test
  public void theReaderUnpacksTablesStringsAndAbsentRecords() {
    ResourceReader reader = new ResourceReader();
    String text = "A中";
    byte[] string = new byte[2 + 2 * text.length()];
    for (int i = 0; i < text.length(); i++) {
      // Each character is stored XORed with 0xAAAA, low byte first, after two leading zero bytes.
      string[2 + 2 * i] = (byte) (text.charAt(i) ^ 0xAAAA);
      string[3 + 2 * i] = (byte) ((text.charAt(i) ^ 0xAAAA) >> 8);
    }
    reader.openBytes(file(
        bytes(0, 2, 0, 3, 1, -2, 3, 4, 5, 127),
        // two rows of 1 and 3: a literal short, a repeated byte, a repeated short
        bytes(0, 2, 0x80, 4, 1, 3, 0x80, 0x10, 1, 0x01, 0x2C, 0x80, 0x20, 2, -5, 0x80, 0x30, 1, 0x03, 0xE8),
        bytes(0),
        string,
        bytes(0, 2, 0, 2, 7, -7, 1, 0x80, 0x10, 1, 0x01, 0x02)));
    assertEquals(5, reader.getCount());
    short[][] plain = reader.readShortArrays(0);
    assertArrayEquals(new short[] {1, -2, 3}, plain[0]);
    assertArrayEquals(new short[] {4, 5, 127}, plain[1]);
    short[][] squeezed = reader.readShortArrays(1);
    assertArrayEquals(new short[] {300}, squeezed[0]);
    assertArrayEquals(new short[] {-5, -5, 1000}, squeezed[1]);
    // The one-byte record 2 comes back as null rather than as an empty table.
    assertNull(reader.readShortArrays(2));
    assertEquals(text, reader.readString(3));
    byte[][] cut = reader.readByteArrays(4);
    assertArrayEquals(new byte[] {7, -7}, cut[0]);
    assertArrayEquals(new byte[] {1, 2}, cut[1]);
  }

  @Test
  public void theReaderRebuildsImagesFromTheirChunks() throws Exception {
    // Reads the packed resource from the build output, so the build must have run first.
    FileInputStream in = new FileInputStream("target/classes/view");
    byte[] data = new byte[in.available()];
    assertEquals(data.length, in.read(data));
    in.close();
    ResourceReader reader = new ResourceReader();
    reader.openBytes(data);
    // Record 51 must rebuild into a 16 by 16 image with the expected colour at pixel (5, 5).
    Image pattern = reader.readImage(51);
    assertEquals(16, pattern.getWidth());
    assertEquals(16, pattern.getHeight());
    int[] rgb = new int[1];
    pattern.getRGB(rgb, 0, 1, 5, 5, 1, 1);
    assertEquals(0x405070, rgb[0] & 0xffffff);
  }

  @Test
  public void aNamedFileIsReadAgainAfterBytesWereOpened() throws Exception {
    // the game's own reader, whose class loader serves it the named files
    Class c = Phone.midlet.getClass().getClassLoader().loadClass("app.game.engine.ResourceReader");
    // Methods are found by reflection because this class is not the ResourceReader the test
    // imports.
    Method open = c.getMethod("openResource", String.class);
    Method openBytes = c.getMethod("openBytes", byte[].class);
    Method read = c.getMethod("readRecord", int.class);
    // A reader that only opened the named file gives the baseline bytes of record 0.
    Object fresh = c.newInstance();
    open.invoke(fresh, "/view");
    byte[] first = (byte[]) read.invoke(fresh, 0);
    Object reader = c.newInstance();
    open.invoke(reader, "/view");
    // Two one-byte records take the named file's place on this reader.
    openBytes.invoke(reader, file(bytes(1), bytes(2)));
    read.invoke(reader, 1);
    // bytes cannot be opened again, and the named file is not read in their place
    assertNull(read.invoke(reader, 0));
    open.invoke(reader, "/view");
    assertArrayEquals(first, (byte[]) read.invoke(reader, 0));
  }

  @Test
  public void recordsAreAddedOnAFreshStoreThenReadAndWritten() {
    // The time makes a store name that no earlier run has used.
    String store = "fresh" + System.nanoTime();
    byte[] data = {9, 9};
    // Reading a record the new store lacks returns false and zero-fills the buffer.
    assertFalse(ResourceReader.readWriteRecord(store, 1, data, true));
    assertArrayEquals(new byte[2], data);
    assertTrue(ResourceReader.readWriteRecord(store, 1, new byte[] {4, 2}, false));
    assertTrue(ResourceReader.readWriteRecord(store, 1, data, true));
    assertArrayEquals(new byte[] {4, 2}, data);
    // Writing record 3 fails when the store holds only record 1.
    assertFalse(ResourceReader.readWriteRecord(store, 3, new byte[] {1}, false));
  }

  @Test
  public void imagesAreTintedAndFadedPixelByPixel() {
    Image img = Image.createRGBImage(new int[] {0xff000000, 0x80204060}, 2, 1, true);
    int[] rgb = new int[2];
    GameUtil.tintImage(img, 0xffffff, 0, 0).getRGB(rgb, 0, 2, 0, 0, 2, 1);
    assertArrayEquals(new int[] {0xff000000, 0x80204060}, rgb);
    // Blending towards white by 128/256 turns each black channel into (255 * 128) >> 8 = 127,
    // while alpha stays 0xff.
    GameUtil.tintImage(img, 0xffffff, 128, 0).getRGB(rgb, 0, 2, 0, 0, 2, 1);
    assertEquals(0xff7f7f7f, rgb[0]);
    GameUtil.fadeImage(img, 0xffffff, 100, 0).getRGB(rgb, 0, 2, 0, 0, 2, 1);
    assertEquals(0xff000000, rgb[0]);
    // Alpha 0 gives opacity 0, so the pixel's alpha drops to 0 whatever colour is blended in.
    GameUtil.fadeImage(img, 0xffffff, 0, 0).getRGB(rgb, 0, 2, 0, 0, 2, 1);
    assertEquals(0, rgb[0] >>> 24);
    // The upper bound is exclusive, so random(-2, 2) must stay within -2 to 1.
    for (int i = 0; i < 100; i++) {
      int r = GameUtil.random(-2, 2);
      assertTrue(r >= -2 && r < 2);
    }
  }

  @Test
  public void aSoundIsCachedWholeAndALoadClosesTheLastPlayer() throws Exception {
    SoundPlayer sound = new SoundPlayer();
    // an empty clip is cached as it is read, not asked for again and again
    sound.load("/empty.wav");
    assertEquals(0, ((byte[]) sound.cache.get("/empty.wav")).length);
    sound.load("/sound1.mid");
    Player first = (Player) Phone.get(sound, "player");
    sound.load("/sound1.mid");
    // first is the Player the previous load left in the field; loading the clip again must have
    // closed it.
    assertEquals(Player.CLOSED, first.getState());
  }
}
