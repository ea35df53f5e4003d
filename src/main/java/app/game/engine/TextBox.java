package app.game.engine;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Rich text in a box, wrapped by character to the box width. Markup: ^c(rgb) colour,
 * ^f(face,style,size) font, ^l line break, ^d(n) frame n of the box's sprite (its size is the
 * frame's transform box), ^m(..) read and skipped. The text scrolls within the box.
 */
public class TextBox {

   private int boxWidth;
   private int boxHeight;
   private Sprite[] sprites;
   /** Per line: a Vector of pieces; a piece is {Integer colour, Font, String} or {Integer colour, Font, Integer frame}. */
   private Vector lines = new Vector();
   /**
    * lineTops[n] is line n's top from the text's top; the last entry is the whole text height.
    */
   private int[] lineTops = new int[1];
   private int scroll;
   private String source;
   /**
    * frameBox returns this same array, so its values hold only until its next call.
    */
   private final int[] box = new int[4];

   public void setSprites(Sprite[] sprites) {
      this.sprites = sprites;
      // Layout is redone because picture sizes come from the sprites.
      layout(source);
   }

   public void setText(String text, int w, int h) {
      boxWidth = w;
      boxHeight = h;
      scroll = 0;
      source = text;
      layout(text);
   }

   private int[] frameBox(int frame) {
      // Without sprites every picture is 0 by 0, so it takes no width.
      if (sprites == null || sprites.length == 0) {
         box[0] = box[1] = box[2] = box[3] = 0;
      } else {
         // Only the first sprite gives picture sizes.
         sprites[0].readTransform(box, frame, 0, 0);
      }
      return box;
   }

   // the numbers between the brackets that open at open, then where the text goes on after them
   private static int[] args(String text, int open) {
      // Every markup code but ^l needs its closing ')'.
      int close = text.indexOf(')', open);
      int count = 1;
      for (int i = open; i < close; i++) {
         if (text.charAt(i) == ',') {
            count++;
         }
      }
      // The last slot holds where the text goes on: "(1,2)" opening at 0 gives {1, 2, 5}.
      int[] result = new int[count + 1];
      int start = open + 1;
      for (int n = 0; n < count; n++) {
         int end = n < count - 1 ? text.indexOf(',', start) : close;
         // Spaces round a number are allowed; anything else that is not a number throws
         // NumberFormatException.
         result[n] = Integer.parseInt(text.substring(start, end).trim());
         start = end + 1;
      }
      result[count] = close + 1;
      return result;
   }

   private void layout(String text) {
      lines.removeAllElements();
      Vector line = new Vector();
      // There is always at least one line, even for null or empty text.
      lines.addElement(line);
      if (text == null) {
         measure();
         return;
      }
      Integer colour = new Integer(0xffffff);
      Font font = Font.getDefaultFont();
      int x = 0;
      StringBuffer run = new StringBuffer();
      int i = 0;
      while (i < text.length()) {
         char c = text.charAt(i);
         // A '^' as the last character is kept as plain text.
         if (c == '^' && i + 1 < text.length()) {
            char code = text.charAt(i + 1);
            // The run is closed off before markup changes colour or font, so each piece keeps the
            // look it was read with.
            if (run.length() > 0) {
               line.addElement(new Object[] { colour, font, run.toString() });
               run.setLength(0);
            }
            if (code == 'l') {
               line = new Vector();
               lines.addElement(line);
               x = 0;
               i += 2;
               continue;
            }
            int[] a = args(text, i + 2);
            // Codes other than c, f, d and l read their arguments and are skipped.
            i = a[a.length - 1];
            if (code == 'c') {
               colour = new Integer(a[0]);
            } else if (code == 'f') {
               font = Font.getFont(a[0], a[1], a[2]);
            } else if (code == 'd') {
               int[] b = frameBox(a[0]);
               // Wrapping only when x > 0 lets a picture wider than the box take a line of its
               // own.
               if (x > 0 && x + b[2] - b[0] > boxWidth) {
                  line = new Vector();
                  lines.addElement(line);
                  x = 0;
               }
               line.addElement(new Object[] { colour, font, new Integer(a[0]) });
               x += b[2] - b[0];
            }
            continue;
         }
         int w = font.charWidth(c);
         // x > 0 keeps at least one character on a line; ten Ms in a box three Ms wide give lines
         // of 3, 3, 3 and 1.
         if (x > 0 && x + w > boxWidth) {
            if (run.length() > 0) {
               line.addElement(new Object[] { colour, font, run.toString() });
               run.setLength(0);
            }
            line = new Vector();
            lines.addElement(line);
            x = 0;
         }
         run.append(c);
         x += w;
         i++;
      }
      if (run.length() > 0) {
         line.addElement(new Object[] { colour, font, run.toString() });
      }
      measure();
   }

   // each line is as tall as its tallest font or picture
   private void measure() {
      lineTops = new int[lines.size() + 1];
      for (int n = 0; n < lines.size(); n++) {
         Vector line = (Vector) lines.elementAt(n);
         // An empty line still takes the default font's height.
         int h = Font.getDefaultFont().getHeight();
         for (int k = 0; k < line.size(); k++) {
            Object[] piece = (Object[]) line.elementAt(k);
            int[] b = piece[2] instanceof Integer ? frameBox(((Integer) piece[2]).intValue()) : null;
            h = Math.max(h, b != null ? b[3] - b[1] : ((Font) piece[1]).getHeight());
         }
         lineTops[n + 1] = lineTops[n] + h;
      }
   }

   public int getLineCount() {
      return lines.size();
   }

   /** Moves the text by dy pixels, kept between the top and the last line. */
   public void scrollBy(int dy) {
      // When the text is shorter than the box the upper bound is negative and max keeps scroll at
      // 0; six lines of height h in a 2h box stop at 4h.
      scroll = Math.max(0, Math.min(scroll + dy, lineTops[lines.size()] - boxHeight));
   }

   /** Scrolls to the next line's top, or to the previous one's when down is false. */
   public void setScrolling(boolean down) {
      int target = scroll;
      // Down takes the first line top below scroll; up keeps the last one above it. The text's
      // bottom is a target too, and scrollBy clamps it.
      for (int n = 0; n <= lines.size(); n++) {
         if (down ? lineTops[n] > scroll : lineTops[n] < scroll) {
            target = lineTops[n];
            if (down) {
               break;
            }
         }
      }
      scrollBy(target - scroll);
   }

   public void draw(Graphics g, int x, int y) {
      g.setClip(x, y, boxWidth, boxHeight);
      for (int n = 0; n < lines.size(); n++) {
         // Lines wholly outside the box are skipped; ones cut by its edges are drawn and clipped.
         int top = y + lineTops[n] - scroll;
         int bottom = y + lineTops[n + 1] - scroll;
         if (bottom <= y || top >= y + boxHeight) {
            continue;
         }
         Vector line = (Vector) lines.elementAt(n);
         int px = x;
         for (int k = 0; k < line.size(); k++) {
            Object[] piece = (Object[]) line.elementAt(k);
            if (piece[2] instanceof String) {
               String s = (String) piece[2];
               g.setColor(((Integer) piece[0]).intValue());
               g.setFont((Font) piece[1]);
               // Pieces sit on the line's bottom, so mixed fonts and pictures share one bottom
               // edge.
               g.drawString(s, px, bottom, Graphics.BOTTOM | Graphics.LEFT);
               px += ((Font) piece[1]).stringWidth(s);
            } else {
               int frame = ((Integer) piece[2]).intValue();
               int[] b = frameBox(frame);
               // Shifting by the frame's box puts its left edge at px and its bottom on the line's
               // bottom.
               sprites[0].drawFrameAt(px - b[0], bottom - b[3], frame, 0, g);
               // The box clip is set again after each picture so later text stays inside the box.
               g.setClip(x, y, boxWidth, boxHeight);
               px += b[2] - b[0];
            }
         }
      }
   }

   /**
    * Draws the scroll marker on the whole screen (width by fullHeight), centred on width / 2 with
    * its bottom at y, in colour: a triangle up while text lies above the box, one down while text
    * lies below it.
    */
   public void drawFramed(Graphics g, int width, int y, int anchor, int colour, int fullHeight) {
      // The markers lie outside the box, so the clip is widened first and is left that way.
      g.setClip(0, 0, width, fullHeight);
      g.setColor(colour);
      // Without HCENTER the markers sit around x 0, half of each off the left edge.
      int cx = (anchor & Graphics.HCENTER) != 0 ? width / 2 : 0;
      if (scroll > 0) {
         g.fillTriangle(cx - 10, y - 2, cx - 2, y - 2, cx - 6, y - 8);
      }
      // Same bound as scrollBy: the down marker shows until scroll reaches its largest value.
      if (scroll < lineTops[lines.size()] - boxHeight) {
         g.fillTriangle(cx + 2, y - 8, cx + 10, y - 8, cx + 6, y - 2);
      }
   }
}
