// Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: it hands out a
// DirectGraphics that draws through MIDP 2 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nokia's DirectUtils also has createImage; this one has only getDirectGraphics.
 */
public class DirectUtils {
  // x and y of each MIDP transform's matrix (a, b, c, d: x' = a x + b y, y' = c x + d y)
  private static final int[][] MATRICES = {
    {1, 0, 0, 1}, {1, 0, 0, -1}, {-1, 0, 0, 1}, {-1, 0, 0, -1},
    {0, 1, 1, 0}, {0, -1, 1, 0}, {0, 1, -1, 0}, {0, -1, -1, 0}
  };

  public static DirectGraphics getDirectGraphics(final Graphics g) {
    return new DirectGraphics() {
      public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toTransform(manipulation), x, y, anchor);
      }
    };
  }

  /** The MIDP Sprite transform that equals a Nokia manipulation. */
  static int toTransform(int manipulation) {
    // counter-clockwise quarter turns: (x, y) -> (y, -x) each
    int[] m = MATRICES[0];
    for (int turns = (manipulation & 0x1ff) / 90; turns > 0; turns--) {
      m = new int[] {m[2], m[3], -m[0], -m[1]};
    }
    if ((manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0) {
      m = new int[] {-m[0], -m[1], m[2], m[3]};
    }
    if ((manipulation & DirectGraphics.FLIP_VERTICAL) != 0) {
      m = new int[] {m[0], m[1], -m[2], -m[3]};
    }
    int t = 0;
    while (m[0] != MATRICES[t][0] || m[1] != MATRICES[t][1] || m[2] != MATRICES[t][2] || m[3] != MATRICES[t][3]) {
      t++;
    }
    return t;
  }
}
