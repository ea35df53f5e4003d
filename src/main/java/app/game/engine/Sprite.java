/*
 * Holds animation data and draws frames built from rectangular parts of one image. Regions give
 * each part's source rectangle, frames list the parts of each frame, frameIndices map an animation
 * row and step to a frame, and transforms hold two four-value boxes per row. drawFrame resolves a
 * frame index, then drawFrameAt places each part, combines the frame and part transforms, and
 * draws through drawPart. Drawing uses the single source image or, after createImages, one cut
 * image per region. All sprites share the clip set by setClip and the useDrawRegion switch.
 */
package app.game.engine;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    // <editor-fold defaultstate="collapsed" desc="Comment">
    /*
     * variables
     */
// </editor-fold>
   private Image sourceImage;
   /**
    * One image per region after createImages, indexed by region number; null until then.
    */
   private Image[] images;
   /**
    * True once createImages has run; afterwards setImage cuts a new image at once and drawing uses
    * images instead of sourceImage.
    */
   private boolean sliced;
   /**
    * Clip rectangle shared by all sprites and restored before each part is drawn; zero until
    * setClip is called.
    */
   private static int clipX;
   private static int clipY;
   private static int clipW;
   private static int clipH;
   /**
    * Four shorts per region: x, y, width and height in the source image.
    */
   public short[] regions;
   /**
    * Eight shorts per row, holding two boxes of four values, read by readTransform.
    */
   public short[] transforms;
   /**
    * Each frame is a flat list of parts, four shorts per part.
    */
   public short[][] frames;
   /**
    * Per animation row, the frame index of each step.
    */
   public short[][] frameIndices;
   public short[] extra;
    // <editor-fold defaultstate="collapsed" desc="Comment">
    /*
     * when false, parts are drawn through Nokia DirectGraphics instead of drawRegion
     */
// </editor-fold>
   public static boolean useDrawRegion;
   /**
    * These codes go straight to Graphics.drawRegion, so they follow MIDP Sprite numbering: 1 flips
    * vertically, 2 mirrors horizontally, 3 rotates 180 degrees, and 4 to 7 swap width and height.
    */
   public static final int TRANS_0 = 0;
   public static final int TRANS_1 = 1;
   public static final int TRANS_2 = 2;
   public static final int TRANS_3 = 3;
   public static final int TRANS_4 = 4;
   public static final int TRANS_5 = 5;
   public static final int TRANS_6 = 6;
   public static final int TRANS_7 = 7;
   /**
    * Looked up as FLIP_TABLE[frame transform][part transform] to get the transform a part is drawn
    * with; row 0 is empty because transform 0 skips the lookup.
    */
   private static final byte[][] FLIP_TABLE = new byte[][]{
      new byte[0],
      {1, 0, 3, 2, 6, 7, 4, 5},
      {2, 3, 0, 1, 5, 4, 7, 6},
      {3, 2, 1, 0, 7, 6, 5, 4},
      {4, 5, 6, 7, 0, 1, 2, 3},
      {5, 4, 7, 6, 2, 3, 0, 1},
      {6, 7, 4, 5, 1, 0, 3, 2},
      {7, 6, 5, 4, 3, 2, 1, 0}
   };

    // <editor-fold defaultstate="collapsed" desc="Comment">
    /*
     * constructors
     */
// </editor-fold>
   public Sprite(byte[] data){
      // Loads the five tables from records 0 to 4 of data.
      ResourceReader reader = new ResourceReader();
      reader.openBytes(data);
      this.load(reader, 0);
      reader.close();
      reader =null;
   }
   /**
    * Keeps the given arrays without copying; there is no image until setImage is called.
    */
   public Sprite(short[] regions, short[] transforms, short[][] frames, short[][] indices, short[] extra){
      this.sourceImage = null;
      this.images = null;
      this.sliced = false;
      this.regions = regions;
      this.transforms = transforms;
      this.frames = frames;
      this.frameIndices = indices;
      this.extra = extra;
   }
   public Sprite(ResourceReader reader, int index){
      this.sourceImage = null;
      this.images = null;
      this.sliced = false;
      load(reader,index);
   }
   /**
    * Shares the other sprite's tables but not its images, so setImage or copyFrom must run before
    * drawing.
    */
   public Sprite(Sprite other){
      this.sourceImage = null;
      this.images = null;
      this.sliced = false;

      this.regions = other.regions;
      this.transforms = other.transforms;
      this.frames = other.frames;
      this.frameIndices = other.frameIndices;
      this.extra = other.extra;
   }

    // <editor-fold defaultstate="collapsed" desc="Comment">
    /*
     * methods
     */
// </editor-fold>
   public static void setClip(int x, int y, int w, int h) {
      clipX = x;
      clipY = y;
      clipW = w;
      clipH = h;
   }

   /**
    * Fills t with a box starting at short row * 8 + col * 4, so col is expected to be 0 or 1; a
    * negative row or an index past the table gives all zeros. Slots 0 and 2 act as x bounds and
    * slots 1 and 3 as y bounds. A flip negates and swaps the matching pair, so type 1 turns {-4,
    * -10, 4, 0} into {-4, 0, 4, 10}, and types 4 to 7 also trade x with y.
    */
   public final void readTransform(int[] t, int row, int col, int type) {
      if (t == null) {
         return;
      }
      if (row < 0 || this.transforms == null || (row << 3) + (col << 2) >= this.transforms.length) {
         int i = 0;
         while (i < 4) {
            t[i++] = 0;
         }
         return;
      }
      int idx = (row << 3) + (col << 2);
      switch (type) {
         case 1: {
            t[0] = this.transforms[idx++];
            t[3] = -this.transforms[idx++];
            t[2] = this.transforms[idx++];
            t[1] = -this.transforms[idx++];
            break;
         }
         case 2: {
            t[2] = -this.transforms[idx++];
            t[1] = this.transforms[idx++];
            t[0] = -this.transforms[idx++];
            t[3] = this.transforms[idx++];
            break;
         }
         case 3: {
            t[2] = -this.transforms[idx++];
            t[3] = -this.transforms[idx++];
            t[0] = -this.transforms[idx++];
            t[1] = -this.transforms[idx++];
            break;
         }
         case 4: {
            t[1] = this.transforms[idx++];
            t[0] = this.transforms[idx++];
            t[3] = this.transforms[idx++];
            t[2] = this.transforms[idx++];
            break;
         }
         case 5: {
            t[1] = this.transforms[idx++];
            t[2] = -this.transforms[idx++];
            t[3] = this.transforms[idx++];
            t[0] = -this.transforms[idx++];
            break;
         }
         case 6: {
            t[3] = -this.transforms[idx++];
            t[0] = this.transforms[idx++];
            t[1] = -this.transforms[idx++];
            t[2] = this.transforms[idx++];
            break;
         }
         case 7: {
            t[3] = -this.transforms[idx++];
            t[2] = -this.transforms[idx++];
            t[1] = -this.transforms[idx++];
            t[0] = -this.transforms[idx++];
            break;
         }
         default: {
            t[0] = this.transforms[idx++];
            t[1] = this.transforms[idx++];
            t[2] = this.transforms[idx++];
            t[3] = this.transforms[idx++];
            break;
         }
      }
   }

   /**
    * Returns -1 for a bad row, a negative col or an empty row. col wraps, so with 3 steps col 7
    * gives step 1, and the stored value is read as unsigned 0 to 255.
    */
   public final int getIndex(int row, int col) {
      if (row < 0 || row >= this.frameIndices.length) {
         return -1;
      }
      if (col < 0 || this.frameIndices[row].length == 0) {
         return -1;
      }
      if (col >= this.frameIndices[row].length) {
         col %= this.frameIndices[row].length;
      }
      return 255 & this.frameIndices[row][col];
   }

   /**
    * Drops any earlier cut images; when sliced, the new image is cut right away.
    */
   public final void setImage(Image img) {
      this.images = null;
      this.sourceImage = img;
      if(sliced){
         createImages();
      }
   }

   /**
    * Takes the other sprite's cut images when this sprite is sliced, otherwise its source image;
    * the choice follows this sprite's sliced flag, not the other's.
    */
   public final void copyFrom(Sprite other) {
      this.sourceImage = null;
      this.images = null;
      if (this.sliced) {
         this.images = other.images;
      } else {
         this.sourceImage = other.sourceImage;
      }
   }

   /**
    * An out-of-range index draws nothing. Each part's offset is mirrored or swapped according to
    * the frame transform, so under transform 2 an offset (5, 3) lands at (x - 5, y + 3). The
    * part's own transform is then combined with the frame's through FLIP_TABLE.
    */
   public final void drawFrameAt(int x, int y, int index, int transform, Graphics g) {
      if (index < 0 || index >= this.frames.length) {
         return;
      }
      short[] frame = this.frames[index];
      int len = frame.length;
      int i = 0;
      // each frame element is: region index, part transform, offset x, offset y
      while (i < len) {
         // Region index times 4 is the position of the region's first short.
         int offset = frame[i++] << 2;
         int sx = x;
         int sy = y;
         int trans = frame[i++];
         int elementIdx = i++;
         // Skips the offset y slot; it is read below as frame[elementIdx + 1].
         i++;
         switch (transform) {
            case 1: {
               sx += frame[elementIdx];
               sy -= frame[elementIdx + 1];
               break;
            }
            case 2: {
               sx -= frame[elementIdx];
               sy += frame[elementIdx + 1];
               break;
            }
            case 3: {
               sx -= frame[elementIdx];
               sy -= frame[elementIdx + 1];
               break;
            }
            case 4: {
               sx += frame[elementIdx + 1];
               sy += frame[elementIdx];
               break;
            }
            case 5: {
               sx -= frame[elementIdx + 1];
               sy += frame[elementIdx];
               break;
            }
            case 6: {
               sx += frame[elementIdx + 1];
               sy -= frame[elementIdx];
               break;
            }
            case 7: {
               sx -= frame[elementIdx + 1];
               sy -= frame[elementIdx];
               break;
            }
            default: {
               sx += frame[elementIdx];
               sy += frame[elementIdx + 1];
               break;
            }
         }
         int rx = this.regions[offset++];
         int ry = this.regions[offset++];
         int rw = this.regions[offset++];
         int rh = this.regions[offset++];
         int t = transform > 0 ? FLIP_TABLE[transform][trans] : trans;
         // A flipped part must extend back from its anchor, so the anchor moves by the part's
         // width or height, with the two traded for rotated transforms. A 10-wide part mirrored
         // with t 2 at sx 20 is drawn from 10.
         switch (t) {
            case 1: {
               sy -= rh;
               break;
            }
            case 2: {
               sx -= rw;
               break;
            }
            case 3: {
               sx -= rw;
               sy -= rh;
               break;
            }
            case 5: {
               sx -= rh;
               break;
            }
            case 6: {
               sy -= rw;
               break;
            }
            case 7: {
               sx -= rh;
               sy -= rw;
               break;
            }
         }
         // Resets to the shared clip before each part, because drawPart narrows the clip with
         // clipRect.
         g.setClip(clipX, clipY, clipW, clipH);
         if (this.sliced) {
            // offset was advanced past the four region shorts, so stepping back 4 and shifting by
            // 2 gives the region index.
            offset -= 4;
            drawPart(g, this.images[offset >> 2], 0, 0, rw, rh, t, sx, sy);
            continue;
         }
         drawPart(g, this.sourceImage, rx, ry, rw, rh, t, sx, sy);
      }
   }

   /**
    * A bad row or step gives index -1, which drawFrameAt ignores.
    */
   public final void drawFrame(int x, int y, int row, int col, int transform, Graphics g) {
      drawFrameAt(x, y, this.getIndex(row, col), transform, g);
   }

   /**
    * Cuts one image per region from sourceImage and then releases it. Without a source image it
    * only sets sliced, so the next setImage does the cutting.
    */
   public void createImages() {
      this.sliced = true;
      if (this.sourceImage != null) {
         int len = this.regions.length >> 2;
         this.images = new Image[len];
         int n = 0;
         for (int i = 0; i < len; ++i) {
            this.images[i] = Image.createImage(this.sourceImage, this.regions[n + 0], this.regions[n + 1], this.regions[n + 2], this.regions[n + 3], 0);
            n += 4;
         }
         this.sourceImage = null;
      }
   }

   /**
    * Narrows the clip to the part's on-screen box, with width and height swapped for transforms 4
    * to 7. It then draws with drawRegion or, when useDrawRegion is false, draws the whole image
    * through DirectGraphics so that only the clipped region shows.
    */
   private void drawPart(Graphics g, Image subImage, int regionX, int regionY, int regionW, int regionH, int transform, int attachX, int attachY) {
      if (transform < 4) {
         g.clipRect(attachX, attachY, regionW, regionH);
      } else {
         g.clipRect(attachX, attachY, regionH, regionW);
      }
      if (useDrawRegion) {
         g.drawRegion(subImage, regionX, regionY, regionW, regionH, transform, attachX, attachY, Graphics.TOP | Graphics.LEFT);
      } else {
         // ix and iy are the margins left of and above the region, and iw and ih the margins right
         // of and below it. For transform 2, an image 100 wide with a region at x 20, width 30,
         // gives iw 50; after mirroring the region starts 50 pixels in, so attachX moves back by
         // 50.
         int ix = regionX;
         int iy = regionY;
         int iw = subImage.getWidth() - regionW - regionX;
         int ih = subImage.getHeight() - regionH - regionY;
         // map the transform to a DirectGraphics manipulation and shift the whole image so the region lands at the anchor
         switch (transform) {
            case 1: {
               attachX -= ix;
               attachY -= ih;
               transform = DirectGraphics.FLIP_VERTICAL;
               break;
            }
            case 2: {
               attachX -= iw;
               attachY -= iy;
               transform = DirectGraphics.FLIP_HORIZONTAL;
               break;
            }
            case 3: {
               attachX -= iw;
               attachY -= ih;
               transform = 180;
               break;
            }
            case 4: {
               attachX -= iy;
               attachY -= ix;
               transform = DirectGraphics.FLIP_VERTICAL | 90;
               break;
            }
            case 5: {
               attachX -= ih;
               attachY -= ix;
               transform = 270;
               break;
            }
            case 6: {
               attachX -= iy;
               attachY -= iw;
               transform = 90;
               break;
            }
            case 7: {
               attachX -= ih;
               attachY -= iw;
               transform = DirectGraphics.FLIP_HORIZONTAL | 90;
               break;
            }
            default: {
               attachX -= ix;
               attachY -= iy;
            }
         }
         DirectUtils.getDirectGraphics(g).drawImage(subImage, attachX, attachY, Graphics.TOP | Graphics.LEFT, transform);
      }
   }

   /**
    * Reads five consecutive records starting at id: regions, transforms, frames, frameIndices and
    * extra.
    */
   private void load(ResourceReader reader, int id) {
      this.regions = reader.readFirstShorts(id++);
      this.transforms = reader.readFirstShorts(id++);
      this.frames = reader.readShortArrays(id++);
      this.frameIndices = reader.readShortArrays(id++);
      this.extra = reader.readFirstShorts(id++);
   }
static {
      // drawRegion is the default drawing path; DirectGraphics is used only after this is set to
      // false.
      Sprite.useDrawRegion = true;
      Sprite.clipX = 0;
      Sprite.clipY = 0;
      Sprite.clipW = 0;
      Sprite.clipH = 0;
   }
}
