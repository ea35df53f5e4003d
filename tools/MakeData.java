/*
 * Generates the game's packed data files from Java tables: main sets the output folder and then
 * calls one builder per file, and each builder collects records in a Res and writes them to that
 * shared folder. Numbers go through table and row as small packed integer tables, and texts go
 * through string. Pictures go through Spr, which lays flat-coloured regions side by side in one
 * image and emits five table records plus one image record per sprite. Tile kinds, their link
 * sides and their colours live in static tables filled by the static initializer; the tile sprite,
 * the help pictures and the level maps all read them. Levels are written as character grids, and
 * level turns each into two tables.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes every data file the game opens into the folder named by the first argument, in the
 * format that app.game.engine.ResourceReader reads. The numbers, sprite tables, texts and levels
 * stand here as data; the art is blank placeholder: each image region is one flat colour.
 * Run by the build: java tools/MakeData.java target/classes
 */
public class MakeData {

  /**
   * Output folder shared by every writer; writeFile resolves each name against it, so main must
   * set it before any builder runs.
   */
  static File out;

  public static void main(String[] args) throws IOException {
    out = new File(args[0]);
    // An existing folder is reused as it is; files already in it are overwritten by name.
    out.mkdirs();
    // Each call writes its own file, so their order matters only in that out is set first.
    data();
    logo();
    view();
    menu();
    xml();
    map();
    tools();
    plainFiles();
  }

  // ---------------------------------------------------------------- the resource format

  /** A resource file: its records, written behind a table of offsets. */
  static class Res {
    /**
     * Records stay in the order added, and that position is their index in the written file, so
     * inserting one shifts every later record.
     */
    final List<byte[]> records = new ArrayList<>();

    /**
     * Appends in argument order and returns this, so calls chain as new
     * Res().add(...).add(...).write(...).
     */
    Res add(byte[]... recs) {
      records.addAll(Arrays.asList(recs));
      return this;
    }

    void write(String name) throws IOException {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      // After the count come n three-byte values: a leading 0 and then each record's end offset,
      // so record k spans offsets k to k+1. Example: records of 5 and 3 bytes give count 3, then
      // 0, 5, 8, then the 8 data bytes.
      int n = records.size() + 1;
      put3(b, n);
      int offset = 0;
      put3(b, 0);
      for (byte[] r : records) {
        offset += r.length;
        put3(b, offset);
      }
      for (byte[] r : records) {
        b.write(r, 0, r.length);
      }
      writeFile(name, b.toByteArray());
    }

    /**
     * Little-endian, low byte first; write keeps only the low eight bits of each shifted value, so
     * v must fit in 24 bits.
     */
    static void put3(ByteArrayOutputStream b, int v) {
      b.write(v);
      b.write(v >> 8);
      b.write(v >> 16);
    }
  }

  /**
   * A lone zero byte, written where a sprite has no transform table or no extra row.
   */
  static final byte[] ABSENT = {0};

  static void writeFile(String name, byte[] bytes) throws IOException {
    // try-with-resources closes the stream even when the write fails; the IOException then reaches
    // main.
    try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
      f.write(bytes);
    }
  }

  /** A packed table; squeezed when its rows differ in length or it has other than one row. */
  static byte[] table(int[][] rows, boolean squeezed) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    try {
      List<Integer> values = new ArrayList<>();
      // A squeezed table lists every row's length before any payload value.
      if (squeezed) {
        for (int[] row : rows) {
          values.add(row.length);
        }
      }
      for (int[] row : rows) {
        for (int v : row) {
          values.add(v);
        }
      }
      // The header int holds the row count in the high 16 bits, 0x8000 when squeezed, and the
      // column count below. For a squeezed table, cols counts only payload values: rows {1,2} and
      // {3} give values 2,1,1,2,3, so cols is 5 - 2 = 3 and the header is 0x28003.
      int cols = squeezed ? values.size() - rows.length : rows[0].length;
      d.writeInt(rows.length << 16 | (squeezed ? 0x8000 : 0) | cols);
      for (int v : values) {
        // Values from -127 to 127 take one byte. Any other value is escaped by the byte 0x80,
        // which as a signed byte is -128 and so can't be a plain value, then a fixed short, then
        // the value as a big-endian short. Example: 240 becomes 80 10 01 00 F0.
        if (v >= -127 && v <= 127) {
          d.writeByte(v);
        } else {
          d.writeByte(0x80);
          d.writeShort(1 << 12 | 1);
          d.writeShort(v);
        }
      }
    } catch (IOException e) {
      // A byte-array stream doesn't raise IOException, so the checked exception is rethrown
      // unchecked and callers need no throws clause.
      throw new RuntimeException(e);
    }
    return b.toByteArray();
  }

  static byte[] row(int... values) {
    return table(new int[][] {values}, false);
  }

  /**
   * Each character takes two bytes, low byte first, after an XOR with a fixed mask; the first two
   * bytes are left zero, so a string of n characters takes 2 + 2n bytes.
   */
  static byte[] string(String s) {
    byte[] b = new byte[2 + 2 * s.length()];
    for (int i = 0; i < s.length(); i++) {
      int c = s.charAt(i) ^ 0xAAAA;
      b[2 + 2 * i] = (byte) c;
      b[3 + 2 * i] = (byte) (c >> 8);
    }
    return b;
  }

  static byte[] png(BufferedImage img) {
    try {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      // The target is an in-memory stream, so the catch only turns any write error into an
      // unchecked one.
      ImageIO.write(img, "png", b);
      return b.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /** An image record: the PNG's chunks without signature and IEND, each type as a code. */
  static byte[] image(BufferedImage img) {
    byte[] p = png(img);
    // The empty entry at index 0 keeps the known codes at 1 to 4, so code 0 can mean that the four
    // type letters follow.
    List<String> known = Arrays.asList("", "IHDR", "PLTE", "tRNS", "IDAT");
    ByteArrayOutputStream chunks = new ByteArrayOutputStream();
    int count = 0;
    // A PNG is an 8-byte signature followed by chunks, each a big-endian 4-byte length, a 4-byte
    // type, the data and a 4-byte CRC. i starts past the signature and steps 12 + len per chunk.
    int i = 8;
    while (i < p.length) {
      int len = (p[i] & 255) << 24 | (p[i + 1] & 255) << 16 | (p[i + 2] & 255) << 8 | p[i + 3] & 255;
      String type = new String(p, i + 4, 4);
      if (!type.equals("IEND")) {
        count++;
        // Only the low 16 bits of the length are kept, high byte first, so each chunk's data must
        // stay under 65536 bytes.
        chunks.write(len >> 8);
        chunks.write(len);
        int code = known.indexOf(type);
        if (code > 0) {
          chunks.write(code);
        } else {
          chunks.write(0);
          chunks.write(p, i + 4, 4);
        }
        // Copies the data together with its trailing CRC, hence len + 4.
        chunks.write(p, i + 8, len + 4);
      }
      i += 12 + len;
    }
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // The chunk count goes first, in a single byte.
    b.write(count);
    b.write(chunks.toByteArray(), 0, chunks.size());
    return b.toByteArray();
  }

  static BufferedImage flat(int w, int h, int argb) {
    // Every pixel gets the same ARGB value, so any alpha passed in is kept.
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        img.setRGB(x, y, argb);
      }
    }
    return img;
  }

  /** The n-th of a set of flat colours that tell the parts apart. */
  static int colour(int n) {
    // Each step of n adds a fixed fraction to the hue and wraps below 1, so neighbouring n land
    // far apart on the colour wheel; n = 2 gives a hue of about 0.236. The HSB result is masked to
    // RGB and then forced opaque.
    float hue = (n * 0.618034f) % 1f;
    return 0xff000000 | java.awt.Color.HSBtoRGB(hue, 0.55f, 0.9f) & 0xffffff;
  }

  /** A sprite: flat regions side by side in one image, frames of parts, animation rows, boxes. */
  static class Spr {
    /**
     * Each region holds x, y, width, height and colour; y is always 0 because regions sit side by
     * side in one strip.
     */
    final List<int[]> regions = new ArrayList<>();
    final List<int[]> frames = new ArrayList<>();
    final List<int[]> rows = new ArrayList<>();
    /**
     * Box table with 8 ints per animation row: two boxes of left, top, right, bottom.
     */
    int[] transforms = new int[0];
    /**
     * Optional single row, written as the fifth record.
     */
    int[] extra;
    int width;
    int height;

    /**
     * Places the region at the strip's current right edge and widens the strip. Example:
     * region(30, 3, ...) then region(3, 30, ...) puts the second at x 30 and leaves the strip 33
     * wide and 30 high.
     */
    int region(int w, int h, int argb) {
      regions.add(new int[] {width, 0, w, h, argb});
      width += w;
      height = Math.max(height, h);
      return regions.size() - 1;
    }

    /** Frame n: parts of region, transform, x, y. */
    void frame(int n, int... parts) {
      // Pads with empty frames so frames can be set in any order; unset numbers below the highest
      // stay empty.
      while (frames.size() <= n) {
        frames.add(new int[0]);
      }
      frames.set(n, parts);
    }

    void anim(int r, int... frameNumbers) {
      // Pads the same way for animation rows; an empty row has no frames.
      while (rows.size() <= r) {
        rows.add(new int[0]);
      }
      rows.set(r, frameNumbers);
    }

    /** Transform row r, column c: left, top, right, bottom. */
    void box(int r, int c, int left, int top, int right, int bottom) {
      // Row r uses ints r*8 to r*8+7, and column c the four starting at c*4. Example: box(6, 0,
      // ...) writes 48 to 51 and grows the array to 56.
      int at = r * 8 + c * 4;
      if (transforms.length < at + 4) {
        transforms = Arrays.copyOf(transforms, Math.max(at + 4, (r + 1) * 8));
      }
      transforms[at] = left;
      transforms[at + 1] = top;
      transforms[at + 2] = right;
      transforms[at + 3] = bottom;
    }

    byte[][] records() {
      int[] flatRegions = new int[regions.size() * 4];
      for (int i = 0; i < regions.size(); i++) {
        // Copies only x, y, width and height; the colour in the fifth slot is used only by
        // image().
        System.arraycopy(regions.get(i), 0, flatRegions, i * 4, 4);
      }
      // A sprite with no animation gets row 0 showing frame 0. This changes rows, but later calls
      // then produce the same records.
      if (rows.isEmpty()) {
        anim(0, 0);
      }
      // Always five records, in this order, whatever the sprite holds.
      return new byte[][] {
        row(flatRegions),
        transforms.length == 0 ? ABSENT : row(transforms),
        table(frames.toArray(new int[0][]), true),
        table(rows.toArray(new int[0][]), true),
        extra == null ? ABSENT : row(extra)
      };
    }

    byte[] image() {
      // The image is at least one pixel each way, so a sprite with no regions still yields a valid
      // image.
      BufferedImage img = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_ARGB);
      for (int[] r : regions) {
        for (int y = 0; y < r[3]; y++) {
          for (int x = 0; x < r[2]; x++) {
            img.setRGB(r[0] + x, y, r[4]);
          }
        }
      }
      return MakeData.image(img);
    }
  }

  // ---------------------------------------------------------------- /data

  static void data() throws IOException {
    // Seventy slots; any index no line sets stays 0.
    int[] c = new int[70];
    c[0] = 240; c[1] = 320;          // view size: MicroEmulator's large device, full screen
    c[2] = 100; c[3] = 80;           // sky: 20 bands
    c[4] = 30;                       // cell size
    c[6] = 40; c[7] = 70; c[8] = 150; // sky colour
    c[9] = 1;                        // digit gap
    c[10] = 12;                      // star twinkle frames
    c[11] = 1; c[12] = 2; c[13] = 3; // menu layer speeds
    c[14] = -95;                     // menu wheel y from the bottom
    c[15] = 70; c[16] = 0;           // menu arrows x, y from the wheel
    c[17] = 8; c[18] = 8;            // panel margins
    c[19] = 30;                      // name title y
    c[20] = 12; c[21] = 14;          // letter width, height
    c[23] = -50;                     // menu picture y from the middle
    c[24] = 29; c[25] = 44;          // level board cell
    c[26] = 8;                       // board columns
    c[27] = 66;                      // board top
    c[28] = 1000; c[29] = 10;        // level score, points a move
    c[30] = 60;                      // intro y
    c[31] = -14;                     // move digits y from the bottom
    c[32] = 2;                       // move digit gap
    c[33] = 1;                       // score slot gap
    c[34] = 60;                      // last score slot x
    c[35] = 8;                       // board x
    c[36] = 2;                       // level number y
    c[37] = 150; c[38] = 75; c[39] = 2; c[40] = 30; c[41] = 30; c[42] = 30; c[43] = 55; c[44] = 80;
    c[45] = 62; c[46] = 100; c[47] = 22; // pause cursor x, y, step
    c[48] = 30; c[49] = -50; c[50] = 40; c[51] = -25; c[52] = 0; c[53] = 25; c[54] = 45;
    int line = 14;                   // one line of the hint box: the default font's height
    // the hint box moves with the map, so it stays within the 150 pixels of levels 1-3
    c[55] = 124; c[56] = line; c[57] = 124; c[58] = line; c[59] = 124; c[60] = line; // hint w, h
    c[61] = 13; c[62] = 26; c[63] = 13; c[64] = 26; c[65] = 13; c[66] = 26;           // hint x, y
    c[67] = 8; c[68] = 8;            // hint border pieces
    c[69] = 2;                       // mode: neither engine switch
    // One unsqueezed row; values past plus or minus 127, such as 240, 320 and 1000, take the
    // escaped five-byte form.
    new Res().add(row(c)).write("data");
  }

  // ---------------------------------------------------------------- /logo and plain files

  static void logo() throws IOException {
    Res r = new Res();
    // Ten images, each in its own colour from 40 on; the second is 100 by 60 and the rest are 50
    // by 40.
    for (int i = 0; i < 10; i++) {
      r.add(image(flat(i == 1 ? 100 : 50, i == 1 ? 60 : 40, colour(40 + i))));
    }
    r.write("logo");
  }

  static void plainFiles() throws IOException {
    // These files are plain PNG, WAV and MIDI under fixed names, not resource records.
    writeFile("babyImg1.png", png(flat(60, 60, colour(60))));
    writeFile("LogoCp.png", png(flat(50, 40, colour(61))));
    writeFile("sp.png", png(flat(50, 40, colour(62))));
    writeFile("menu1.png", png(flat(100, 40, colour(63))));
    for (String name : new String[] {"OK.wav", "DOG.wav", "MOVE.wav"}) {
      // Each is 800 samples at 8 kHz, a tenth of a second.
      writeFile(name, wav(800));
    }
    writeFile("sound1.mid", midi());
  }

  /** A silent 8 kHz 8-bit mono PCM WAV file of n samples. */
  static byte[] wav(int n) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // The RIFF size counts the 36 header bytes after it plus the data. The fmt chunk is 16 bytes
    // and declares PCM, one channel, 8000 samples and 8000 bytes a second, one byte per frame and
    // eight bits.
    b.writeBytes("RIFF".getBytes());
    le(b, 36 + n, 4);
    b.writeBytes("WAVEfmt ".getBytes());
    le(b, 16, 4);
    le(b, 1, 2);
    le(b, 1, 2);
    le(b, 8000, 4);
    le(b, 8000, 4);
    le(b, 1, 2);
    le(b, 8, 2);
    b.writeBytes("data".getBytes());
    le(b, n, 4);
    for (int i = 0; i < n; i++) {
      // Unsigned 8-bit PCM centres on 128, so every sample is silence.
      b.write(128);
    }
    return b.toByteArray();
  }

  static void le(ByteArrayOutputStream b, int v, int bytes) {
    for (int i = 0; i < bytes; i++) {
      // Low byte first; write keeps only the low eight bits of each shift.
      b.write(v >> 8 * i);
    }
  }

  /** A type 0 MIDI file of one track: a quiet note held for a beat. */
  static byte[] midi() {
    byte[] track = {0, (byte) 0x90, 60, 1, (byte) 0x83, 0x60, (byte) 0x80, 60, 0, 0, (byte) 0xFF, 0x2F, 0};
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // The track length is held only in the last of its four bytes, so the track must stay under
    // 256 bytes.
    b.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, (byte) track.length});
    b.writeBytes(track);
    return b.toByteArray();
  }

  // ---------------------------------------------------------------- /view

  static void view() throws IOException {
    // The order of the add calls fixes each record's index: five records for each of six sprites,
    // then their six images, then letters, digits and four bare images.
    Res r = new Res();
    Spr cursor = new Spr();
    // Each cursor mode m is a 30-pixel square outline of four 3-pixel bars around the point, in
    // its own colour, shown by row m.
    for (int m = 0; m < 6; m++) {
      int across = cursor.region(30, 3, colour(m));
      int down = cursor.region(3, 30, colour(m));
      cursor.frame(m, across, 0, -15, -15, across, 0, -15, 12, down, 0, -15, -15, down, 0, 12, -15);
      cursor.anim(m, m);
    }
    Spr flag = new Spr();
    int pole = flag.region(2, 22, 0xffdddddd);
    int cloth = flag.region(10, 7, 0xffff3030);
    flag.frame(0, pole, 0, -1, -18, cloth, 0, 1, -18);
    Spr player = new Spr();
    // Seventeen frames, one flat 12 by 22 body per action, anchored 6 left of and 20 above the
    // point; row a shows only frame a.
    for (int a = 0; a < 17; a++) {
      player.frame(a, player.region(12, 22, colour(20 + a)), 0, -6, -20);
      player.anim(a, a);
    }
    Spr border = new Spr();
    // Frames 0 to 3 put a corner in each of the four quadrants around the point, and frames 4 to 7
    // place the edge pieces.
    int corner = border.region(6, 6, 0xffffe080);
    int top = border.region(8, 6, 0xffc0a040);
    int side = border.region(6, 8, 0xffc0a040);
    border.frame(0, corner, 0, -6, -6);
    border.frame(1, corner, 0, 0, -6);
    border.frame(2, corner, 0, -6, 0);
    border.frame(3, corner, 0, 0, 0);
    border.frame(4, top, 0, 0, -6);
    border.frame(5, side, 0, 0, -12);
    border.frame(6, top, 0, 0, 0);
    border.frame(7, side, 0, -6, 0);
    Spr hud = new Spr();
    hud.frame(0, hud.region(240, 24, 0xff303848), 0, -120, -24);
    hud.frame(1, hud.region(30, 12, 0xff80c080), 0, -118, -18);
    hud.frame(2, hud.region(30, 12, 0xffc0c080), 0, 88, -18);
    hud.frame(3, hud.region(30, 12, 0xff80a0d0), 0, 88, -18);
    // Frames 4 to 13 are the digits 0 to 9, each 7 by 10.
    for (int d = 0; d < 10; d++) {
      hud.frame(4 + d, hud.region(7, 10, colour(d)), 0, 0, 0);
    }
    hud.box(0, 0, -120, -24, 120, 0);
    hud.box(6, 0, 0, 0, 7, 10); // transforms[48..51]: a move digit
    Spr panel = new Spr();
    panel.frame(0, panel.region(140, 12, 0xff6070a0), 0, -70, -70,
        panel.region(40, 10, colour(30)), 0, -65, -50, panel.region(40, 10, colour(31)), 0, -65, -25,
        panel.region(40, 10, colour(32)), 0, -65, 0, panel.region(40, 10, colour(33)), 0, -65, 25);
    // Six entries stacked 22 pixels apart, from y -62 down to 48, held as one frame of 24 ints.
    int[] entries = new int[6 * 4];
    for (int i = 0; i < 6; i++) {
      entries[i * 4] = panel.region(80, 14, colour(34 + i));
      entries[i * 4 + 2] = -40;
      entries[i * 4 + 3] = -62 + 22 * i;
    }
    panel.frame(1, entries);
    panel.frame(2, panel.region(12, 12, 0xff40e040), 0, 44, 28);
    panel.frame(3, panel.region(12, 12, 0xffe04040), 0, 44, 28);
    panel.frame(4, panel.region(10, 10, 0xffffffff), 0, 0, 2);
    for (int d = 0; d < 10; d++) {
      panel.frame(10 + d, panel.region(8, 10, colour(d)), 0, 0, 0);
    }
    // Row 2d shows digit d still; row 2d+1 alternates d with the next digit, so for d = 9 it
    // alternates with 0.
    for (int d = 0; d < 10; d++) {
      panel.anim(2 * d, 10 + d);
      panel.anim(2 * d + 1, 10 + d, 10 + (d + 1) % 10);
    }
    panel.frame(36, panel.region(100, 14, 0xffa06060), 0, -50, -20, panel.region(40, 12, 0xff80c080), 0, -50, 4);
    panel.box(0, 0, -70, -70, 70, 40);
    panel.box(0, 1, -26, 43, 26, 61);
    panel.box(1, 0, -60, -70, 60, 70);
    panel.box(4, 0, 0, 0, 10, 10);
    panel.box(5, 0, 0, 0, 8, 10);
    panel.box(36, 0, -60, -30, 60, 30);
    // All six sprites' records come first and their images after, both in this list order.
    for (Spr s : new Spr[] {cursor, flag, player, border, hud, panel}) {
      r.add(s.records());
    }
    for (Spr s : new Spr[] {cursor, flag, player, border, hud, panel}) {
      r.add(s.image());
    }
    Spr letters = new Spr();
    for (int l = 0; l < 26; l++) {
      letters.frame(l, letters.region(12, 14, colour(l)), 0, 0, 0);
    }
    letters.frame(26, letters.region(12, 4, 0xffffffff), 0, 0, 0);
    letters.frame(27, letters.region(12, 4, 0xffffffff), 0, 0, 0);
    r.add(letters.records()).add(letters.image());
    Spr digits = new Spr();
    // The banner is translucent (alpha 0xc0); frames 1 to 8 move it 29 pixels further right each
    // time, and row 1 plays them in order.
    int banner = digits.region(224, 120, 0xc0203050);
    int[] labels = new int[4];
    for (int i = 0; i < 4; i++) {
      labels[i] = digits.region(50, 10, colour(50 + i));
    }
    digits.frame(0, banner, 0, -232, 0, labels[0], 0, -224, 15, labels[1], 0, -224, 45,
        labels[2], 0, -224, 70, labels[3], 0, -224, 95);
    for (int k = 1; k <= 8; k++) {
      digits.frame(k, banner, 0, -232 + 29 * k, 0);
    }
    digits.anim(0, 0);
    digits.anim(1, 1, 2, 3, 4, 5, 6, 7, 8);
    // Row 2 has no frames.
    digits.anim(2);
    int[] small = new int[10];
    int[] large = new int[10];
    for (int d = 0; d < 10; d++) {
      digits.frame(10 + d, digits.region(7, 10, colour(d)), 0, 0, 0);
      digits.frame(20 + d, digits.region(10, 14, colour(d)), 0, 0, 0);
      small[d] = 10 + d;
      large[d] = 20 + d;
    }
    // Rows 3 and 5 hold the small digits and row 4 the large ones; the i-th frame of each row is
    // digit i.
    digits.anim(3, small);
    digits.anim(4, large);
    digits.anim(5, small);
    digits.frame(33, digits.region(24, 14, 0xffe0c060), 0, 0, 0);
    digits.frame(44, digits.region(7, 10, 0xff808080), 0, 0, 0);
    digits.anim(6, 44);
    digits.frame(45, digits.region(66, 16, 0xff303848), 0, 0, 0);
    digits.anim(7, 45);
    digits.frame(46, digits.region(24, 22, 0xff4060a0), 0, -4, -6);
    digits.frame(47, digits.region(24, 22, 0xffe0a040), 0, -4, -6);
    digits.frame(48, digits.region(24, 22, 0xff505050), 0, -4, -6);
    digits.anim(8, 46, 47, 48);
    digits.box(13, 0, 0, 0, 7, 10);
    digits.box(33, 0, 0, 0, 24, 14);
    r.add(digits.records()).add(digits.image());
    // Three tiny images of 3, 2 and 1 pixels and one of 16 by 16, written as bare image records
    // rather than sprites.
    r.add(image(flat(3, 3, 0xffffffff)), image(flat(2, 2, 0xffe0e0ff)), image(flat(1, 1, 0xffc0c0e0)));
    r.add(image(flat(16, 16, 0xff405070)));
    r.write("view");
  }

  // ---------------------------------------------------------------- /menu

  static void menu() throws IOException {
    Spr layers = new Spr();
    layers.frame(0, layers.region(10, 10, 0xffe0e0a0), 0, 0, 0);
    layers.frame(1, layers.region(30, 8, 0xff8090c0), 0, 0, 0);
    layers.frame(2, layers.region(44, 55, 0xff203060), 0, 0, 0);
    layers.anim(0, 0);
    layers.anim(1, 1);
    layers.anim(2, 2);
    // The boxes give sizes of 50 by 50, 60 by 40 and 44 by 55; for the first two these differ from
    // the regions' own sizes.
    layers.box(0, 0, 0, 0, 50, 50);
    layers.box(1, 0, 0, 0, 60, 40);
    layers.box(2, 0, 0, 0, 44, 55);
    Spr wheel = new Spr();
    wheel.frame(0, wheel.region(140, 40, 0xff404870), 0, -70, -20);
    int ring = wheel.region(20, 20, 0x80ffffff);
    // Frames 1 to 4 move one translucent ring right by 10 pixels a step, and row 1 plays them.
    for (int k = 0; k < 4; k++) {
      wheel.frame(1 + k, ring, 0, -30 + 10 * k, -10);
    }
    wheel.anim(1, 1, 2, 3, 4);
    // Entry e gets a plain row 3e + 2 and a row 3e + 4 that alternates a larger frame, whose
    // colour has 0x404040 ORed in, with the plain one; e = 1 uses rows 5 and 7. Rows never set
    // stay empty.
    for (int e = 0; e < 8; e++) {
      wheel.frame(10 + e, wheel.region(60, 16, colour(e)), 0, -30, -8);
      wheel.frame(20 + e, wheel.region(64, 18, colour(e) | 0x404040), 0, -32, -9);
      wheel.anim(e * 3 + 2, 10 + e);
      wheel.anim(e * 3 + 4, 20 + e, 10 + e, 20 + e);
    }
    wheel.frame(30, wheel.region(10, 10, 0xffc0c0c0), 0, -5, -5);
    wheel.frame(31, wheel.region(10, 10, 0xffffff40), 0, -5, -5);
    wheel.anim(23, 30);
    wheel.anim(24, 31);
    wheel.anim(0, 0);
    // The menu file holds the layers' records and image, then the wheel's records and image.
    new Res().add(layers.records()).add(layers.image()).add(wheel.records()).add(wheel.image()).write("menu");
  }

  // ---------------------------------------------------------------- /xml

  static void xml() throws IOException {
    // The help pictures: the tiles and cursors the help texts name, by ^d(n).
    Spr pictures = new Spr();
    // Picture i shows tile shown[i], and the help text's ^d(n) numbers follow this order.
    int[] shown = {FLOOR, SLIDING_LADDER, UPDOWN, TWOWAY, ROTATING, EMPTY, START, EXIT, SLOPE_UP, PORTAL,
        LADDER_TOP, LIFT_TOP, SLOPE_DOWN, LADDER_BOTTOM, LIFT_BOTTOM, DOOR, SHAFT, SLIDING_SHAFT, BOX, MONSTER};
    for (int i = 0; i < shown.length; i++) {
      pictures.frame(i, pictures.region(16, 16, TILE_COLOURS[shown[i]]), 0, 0, 0);
      // Each picture's box is 18 wide, against a 16-pixel region.
      pictures.box(i, 0, 0, 0, 18, 16);
    }
    // Pictures 20 to 25 use the same colour(m) as the cursor modes built in view().
    for (int m = 0; m < 6; m++) {
      pictures.frame(20 + m, pictures.region(16, 16, colour(m)), 0, 0, 0);
      pictures.box(20 + m, 0, 0, 0, 18, 16);
    }
    String tilesHelp = "^c(16776960)地图块图解^l^c(16777215)"
        + "^d(0)地面：角色可以走过^l^d(1)横移块：左右移动^l^d(2)竖移块：上下移动^l"
        + "^d(3)双向块：上下左右移动^l^d(4)旋转块：按5键转动^l^d(5)空格：地图块只能移入空格^l"
        + "^d(6)起点^l^d(7)出口：把旗子放在这里^l^d(8)斜坡：角色可以上下坡^l"
        + "^d(9)传送门：成对出现^l^d(10)梯子：接通升降台就能开门^l^d(11)升降台^l"
        + "^d(12)下坡：角色可以走下坡^l^d(13)梯子下端^l^d(14)升降台下端^l^d(15)门：开了才能走过^l"
        + "^d(16)竖井：箱子在里面上下^l^d(17)横移竖井：左右移动^l^d(18)箱子：载着角色上下^l"
        + "^d(19)怪物：碰到角色就抓住他";
    String cursorHelp = "^c(16776960)光标图解^l^c(16777215)"
        + "^d(20)普通：这里不能移动^l^d(21)横向：可左右移动^l^d(22)纵向：可上下移动^l"
        + "^d(23)双向：可四方移动^l^d(24)旋转：按5键转动^l^d(25)旗子：按5键拿起，再按放下^l"
        + "按5键拿起地图块，方向键移动，再按5键放下。角色会走到旗子那里，旗子到了出口就过关。";
    // Record order: the tile help, the picture sprite's five records and its image, then four more
    // strings.
    new Res().add(string(tilesHelp)).add(pictures.records()).add(pictures.image())
        .add(string("^c(16777215)关于"))
        .add(string(cursorHelp))
        .add(string("按5键拿起竖移块，按下键放进空格，再按5键放下。然后拿起旗子，放到右边的出口。"))
        .add(string("双向块能上下左右移动：拿起它，先向左再向上移进缺口，再把旗子放到出口。"))
        .add(string("旋转块按5键转动，转成横的就能走过去。"))
        .write("xml");
  }

  // ---------------------------------------------------------------- /map: tiles and levels

  static final int VOID = 0, FLOOR = 1, UPDOWN = 2, TWOWAY = 3, ROTATING = 4, EMPTY = 5, START = 6,
      EXIT = 7, SLOPE_UP = 8, SLOPE_UP_TOP = 9, SLOPE_DOWN = 10, SLOPE_DOWN_TOP = 11, SLIDING_SHAFT = 12,
      PORTAL = 13, MARKER = 14, BOX = 15, MONSTER = 16, LADDER_TOP = 17, LADDER_BOTTOM = 18,
      SLIDING_LADDER = 19, LIFT_TOP = 20, LIFT_BOTTOM = 21, DOOR = 22, SHAFT = 23, CORNER_LEFT_DOWN = 24,
      CORNER_RIGHT_DOWN = 25, CORNER_LEFT_UP = 26, CORNER_UP_RIGHT = 27, TILES = 28;
  /**
   * Bit k is side k, in the order left, up, right, down; tileSprite's bars and boxes follow that
   * order.
   */
  static final int L = 1, U = 2, R = 4, D = 8;
  /** Per tile: links, sides joined when lifted, turns, kind, slides sideways, slides up and down. */
  static final int[][] TILE_RULES = new int[TILES][];
  /**
   * Opaque ARGB per tile; VOID stays 0.
   */
  static final int[] TILE_COLOURS = new int[TILES];
  /**
   * A tile's id is its character's index here. The '.' slots (MARKER, BOX, MONSTER, DOOR) are
   * refused by level, so boxes, monsters and doors come only from the overlay.
   */
  static final String TILE_CHARS = " =^+o_SE/T\\KsP...AahWw.!7FJL";

  /**
   * Must run for an id before tileSprite reads that id's rows.
   */
  static void tile(int id, int links, int joins, int turns, int kind, int sideways, int upDown, int argb) {
    TILE_RULES[id] = new int[] {links, joins, turns, kind, sideways, upDown};
    TILE_COLOURS[id] = argb;
  }

  static {
    // Every id from 0 to 27 gets one call, so no rule row is null when tileSprite runs.
    tile(VOID, 0, 0, 0, 0, 0, 0, 0);
    tile(FLOOR, L | R, 0, 0, 0, 0, 0, 0xff8a6a4a);
    tile(UPDOWN, L | R, 0, 0, 0, 0, 1, 0xff50c070);
    tile(TWOWAY, L | R, 0, 0, 0, 1, 1, 0xffc060c0);
    tile(ROTATING, U | D, 0, 1, 0, 0, 0, 0xffe0a030);
    tile(EMPTY, 0, 0, 0, 8, 0, 0, 0xff283040);
    tile(START, R, 0, 0, 12, 0, 0, 0xff40d0d0);
    tile(EXIT, L, 0, 0, 11, 0, 0, 0xffe04040);
    tile(SLOPE_UP, L | U, U, 0, 1, 0, 0, 0xffa08050);
    tile(SLOPE_UP_TOP, R | D, D, 0, 3, 0, 0, 0xffa08050);
    tile(SLOPE_DOWN, U | R, U, 0, 1, 0, 0, 0xff907060);
    tile(SLOPE_DOWN_TOP, L | D, D, 0, 3, 0, 0, 0xff907060);
    tile(SLIDING_SHAFT, U | D, 0, 0, 0, 1, 0, 0xff50a0a0);
    tile(PORTAL, L | R, 0, 0, 2, 0, 0, 0xff9050e0);
    tile(MARKER, 0, 0, 0, 13, 0, 0, 0x80ffffff);
    tile(BOX, 0, 0, 0, 4, 0, 0, 0xffc09050);
    tile(MONSTER, 0, 0, 0, 7, 0, 0, 0xff30a030);
    tile(LADDER_TOP, L | U | R, 0, 0, 6, 0, 0, 0xffb0b060);
    tile(LADDER_BOTTOM, L | R | D, 0, 0, 9, 0, 0, 0xffb0b060);
    tile(SLIDING_LADDER, U | D, 0, 0, 6, 1, 0, 0xffd0d080);
    tile(LIFT_TOP, L | U | R, 0, 0, 10, 0, 0, 0xff7080a0);
    tile(LIFT_BOTTOM, L | R | D, 0, 0, 14, 0, 0, 0xff7080a0);
    tile(DOOR, 0, 0, 0, 5, 0, 0, 0xff805030);
    tile(SHAFT, U | D, 0, 0, 0, 0, 0, 0xff707070);
    tile(CORNER_LEFT_DOWN, L | D, 0, 0, 0, 0, 0, 0xff707070);
    tile(CORNER_RIGHT_DOWN, R | D, 0, 0, 0, 0, 0, 0xff707070);
    tile(CORNER_LEFT_UP, L | U, 0, 0, 0, 0, 0, 0xff707070);
    tile(CORNER_UP_RIGHT, U | R, 0, 0, 0, 0, 0, 0xff707070);
  }

  static Spr tileSprite() {
    Spr s = new Spr();
    // Two bar regions shared by all tiles: 15 by 6 across and 6 by 15 down.
    int across = s.region(15, 6, 0xfff0f0e0);
    int down = s.region(6, 15, 0xfff0f0e0);
    int[] extra = new int[TILES * 4];
    for (int t = 0; t < TILES; t++) {
      int[] rule = TILE_RULES[t];
      List<Integer> parts = new ArrayList<>();
      if (t != VOID) {
        // Every tile except VOID gets a 28 by 28 base centred on the point; VOID has no base and,
        // with no links, no bars.
        parts.addAll(Arrays.asList(s.region(28, 28, TILE_COLOURS[t]), 0, -14, -14));
      }
      // Bar placements for left, up, right and down, each 15 long, from the centre out to one
      // edge.
      int[][] bars = {{across, -15, -3}, {down, -3, -15}, {across, 0, -3}, {down, -3, 0}};
      for (int side = 0; side < 4; side++) {
        if ((rule[0] & 1 << side) != 0) {
          parts.addAll(Arrays.asList(bars[side][0], 0, bars[side][1], bars[side][2]));
        }
      }
      s.frame(t, parts.stream().mapToInt(Integer::intValue).toArray());
      int[] sides = new int[8];
      for (int side = 0; side < 4; side++) {
        // A set bit gives 15 on that side. SLOPE_UP links L and U, so column 0 is -15, -15, 0, 0,
        // and its join U makes column 1 0, -15, 0, 0.
        sides[side] = (rule[0] & 1 << side) != 0 ? 15 : 0;
        sides[4 + side] = (rule[1] & 1 << side) != 0 ? 15 : 0;
      }
      // left and top are negative, right and bottom positive, as a box around the cell centre
      s.box(t, 0, -sides[0], -sides[1], sides[2], sides[3]);
      s.box(t, 1, -sides[4], -sides[5], sides[6], sides[7]);
      s.anim(t, t);
      // Four ints per tile, with kind shifted into the second byte: EXIT, of kind 11, stores 2816.
      extra[t * 4] = rule[2];
      extra[t * 4 + 1] = rule[3] << 8;
      extra[t * 4 + 2] = rule[4];
      extra[t * 4 + 3] = rule[5];
    }
    // the rotating piece turns through two frames of its bare base
    int base = s.frames.get(ROTATING)[0];
    s.frame(TILES, base, 0, -14, -14);
    s.frame(TILES + 1, base, 0, -14, -14, across, 0, -15, -3);
    // Replaces row ROTATING, set to its own frame in the loop, with that frame followed by frames
    // 28 and 29.
    s.anim(ROTATING, ROTATING, TILES, TILES + 1);
    s.extra = extra;
    return s;
  }

  /**
   * A level: the map in rows of tile characters (TILE_CHARS), and the overlay: B box, M monster,
   * D door, anything else nothing.
   */
  static byte[][] level(String[] base, String[] overlay) {
    // Widths come from the first row; a shorter row leaves trailing VOID cells, while a longer one
    // overruns the array.
    int[][] tiles = new int[base.length][];
    int[][] over = new int[base.length][];
    for (int r = 0; r < base.length; r++) {
      tiles[r] = new int[base[0].length()];
      over[r] = new int[base[0].length()];
      for (int c = 0; c < base[r].length(); c++) {
        int t = TILE_CHARS.indexOf(base[r].charAt(c));
        // '.' is refused as well, since it marks ids that can't be placed as map tiles.
        if (t < 0 || base[r].charAt(c) == '.') {
          throw new IllegalArgumentException("tile " + base[r].charAt(c));
        }
        tiles[r][c] = t;
        // A missing overlay, overlay row or character all mean nothing there. Example: level
        // eight's third overlay row "  B" puts BOX at row 2, column 2.
        char o = overlay == null || r >= overlay.length || c >= overlay[r].length() ? ' ' : overlay[r].charAt(c);
        over[r][c] = o == 'B' ? BOX : o == 'M' ? MONSTER : o == 'D' ? DOOR : 0;
      }
    }
    // Both tables are unsqueezed, and every row is base[0].length wide.
    return new byte[][] {table(tiles, false), table(over, false)};
  }

  static void map() throws IOException {
    Spr tiles = tileSprite();
    Res r = new Res().add(tiles.records()).add(tiles.image());
    // Level i uses LEVELS[i % 20], so levels 21 to 40 repeat 1 to 20 in order.
    for (int i = 0; i < 40; i++) {
      // the layouts repeat to fill the forty levels
      String[][] l = LEVELS[i % LEVELS.length];
      r.add(level(l[0], l.length > 1 ? l[1] : null));
    }
    r.write("map");
  }

  /**
   * Each layout holds the base rows, top first, then an optional overlay whose rows may be empty
   * or short.
   */
  static final String[][][] LEVELS = {
    {{
      "  ^  ",
      "S=_=E",
    }},
    {{
      "S=_=E",
      "  _+ ",
    }},
    {{
      "S=o=E",
    }},
    {{
      " ^ T=E",
      "S_=/  ",
    }},
    {{
      "S=K   ",
      "  \\_=E",
      "   +  ",
    }},
    {{
      "S=P    ",
      "    P_E",
      "     ^ ",
    }},
    {{
      "S==a=E",
      "   _h ",
      "   W  ",
    }, {
      "   D  ",
    }},
    {{
      "S=7  ",
      "  _s ",
      "  L=E",
    }, {
      "",
      "",
      "  B",
    }},
    {{
      "S=P=_=E",
      "    ^  ",
      "P==    ",
    }, {
      "",
      "",
      "  M",
    }},
    {{
      "S=A_w=E",
      "   ^   ",
    }},
    {{
      " ^ T=a=E",
      "S_=/ _h ",
      "     W  ",
    }, {
      "     D",
    }},
    {{
      "S=o=P  ",
      "  P=_=E",
      "    ^  ",
    }},
    {{
      "S=_=7  ",
      " +_ !  ",
      "    L=E",
    }, {
      "",
      "",
      "    B",
    }},
    {{
      "S=oK    ",
      "   \\=_=E",
      "     ^  ",
    }},
    {{
      "S=P      ",
      "    P=a=E",
      "      _h ",
      "      W  ",
    }, {
      "",
      "      D",
    }},
    {{
      "  ^  ^   ",
      "S=_==_==E",
    }},
    {{
      " ^ T=K  ",
      "S_=/ \\=E",
    }},
    {{
      "    F=E",
      "  ^ !  ",
      "S=_=J  ",
    }, {
      "",
      "",
      "    B",
    }},
    {{
      "S=__=E",
      "  +^  ",
    }},
    {{
      "S=o=P     ",
      "     P=a=E",
      "       _h ",
      "       W  ",
    }, {
      "",
      "       D",
    }},
  };

  // ---------------------------------------------------------------- /tools

  static void tools() throws IOException {
    Spr boxes = new Spr();
    // Frame 0 is the box; frames 1 to 4 are door bars 28, 21, 14 and 7 high, which row 1 plays in
    // turn.
    boxes.frame(0, boxes.region(26, 12, TILE_COLOURS[BOX]), 0, 2, 17);
    for (int k = 0; k < 4; k++) {
      boxes.frame(1 + k, boxes.region(10, 28 - 7 * k, TILE_COLOURS[DOOR]), 0, 10, 1);
    }
    boxes.anim(0, 0);
    boxes.anim(1, 1, 2, 3, 4);
    Spr monster = new Spr();
    for (int k = 0; k < 4; k++) {
      // Heights alternate 18 and 17 by k % 2. Rows 0, 4 and 7 show frame 0, frames 1 and 2, and
      // frame 3; the other rows stay empty.
      monster.frame(k, monster.region(16, 18 - k % 2, colour(70 + k)), 0, -8, -16);
    }
    monster.anim(0, 0);
    monster.anim(4, 1, 2);
    monster.anim(7, 3);
    // The tools file holds the boxes' records and image, then the monster's records and image.
    new Res().add(boxes.records()).add(boxes.image()).add(monster.records()).add(monster.image()).write("tools");
  }
}
