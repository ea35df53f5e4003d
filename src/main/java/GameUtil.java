import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Small helpers for the particle effects: random numbers and pixel work on images.
 */
class GameUtil {
  private static final Random random = new Random();

  /** A number in [min, max); min when the range is empty. */
  static int random(int min, int max) {
    if (max <= min) {
      return min;
    }
    // Masking the sign bit keeps the remainder non-negative, which Math.abs would not do for
    // Integer.MIN_VALUE; random(-2, 2) gives -2 to 1.
    return min + (random.nextInt() & 0x7fffffff) % (max - min);
  }

  /** A copy blended towards colour by amount / 256; amount 0 leaves the pixels as they are. x is not read. */
  static Image tintImage(Image img, int colour, int amount, int x) {
    return blend(img, colour, amount, 256);
  }

  /**
   * A copy that keeps alpha percent of each pixel's opacity and is blended towards colour by the
   * rest: 100 leaves the pixels as they are, 0 makes them clear. x is not read.
   */
  static Image fadeImage(Image img, int colour, int alpha, int x) {
    // alpha 50 gives amount 128 and opacity 128, half of each.
    return blend(img, colour, (100 - alpha) * 256 / 100, alpha * 256 / 100);
  }

  private static Image blend(Image img, int colour, int amount, int opacity) {
    int w = img.getWidth();
    int h = img.getHeight();
    int[] pixels = new int[w * h];
    img.getRGB(pixels, 0, w, 0, 0, w, h);
    for (int i = 0; i < pixels.length; i++) {
      int p = pixels[i];
      // The unsigned shift keeps an alpha of 0xff from going negative; opacity 256 keeps the alpha
      // whole.
      int a = (p >>> 24) * opacity >> 8;
      int rgb = 0;
      for (int shift = 0; shift < 24; shift += 8) {
        int c = p >> shift & 0xff;
        // Each channel moves amount / 256 of the way to colour's channel: black towards white at
        // 128 gives 255 * 128 >> 8 = 127.
        c += ((colour >> shift & 0xff) - c) * amount >> 8;
        rgb |= c << shift;
      }
      pixels[i] = a << 24 | rgb;
    }
    return Image.createRGBImage(pixels, w, h, true);
  }

  static void clearVector(Vector v) {
    v.removeAllElements();
  }
}
