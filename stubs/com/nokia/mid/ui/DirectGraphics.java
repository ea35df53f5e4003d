// Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: only the
// member the game calls, drawn through MIDP 2 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Nokia's declares more members.
 */
public interface DirectGraphics {
  int FLIP_HORIZONTAL = 8192;
  int FLIP_VERTICAL = 16384;

  /** manipulation: a counter-clockwise rotation of 0, 90, 180 or 270 degrees, then the flip bits. */
  void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
