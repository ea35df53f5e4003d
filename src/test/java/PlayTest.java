import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;


import org.junit.Test;

/** Playing levels with the keys, and the rules the character's walk rests on. */
public class PlayTest {

  /** The keys that solve each of the twenty layouts; levels 21 to 40 repeat them. */
  static final String[] SOLUTIONS = {
    "U1 R2 5 D1 5 L2 5 R4 5",
    "R3 D1 5 L1 U1 5 L3 5 R4 5",
    "R2 5 w5 L2 5 R4 5",
    "U1 R1 5 D1 5 L1 5 U1 R5 5",
    "R3 D2 5 U1 5 L3 U1 5 R5 D1 5",
    "R5 D2 5 U1 5 L5 U1 5 R6 D1 5",
    "R4 D1 5 L1 5 L3 U1 5 R5 5",
    "R3 D1 5 L1 5 L2 U1 5 R4 D2 5",
    "R4 D1 5 U1 5 L4 5 R6 5",
    "R3 D1 5 U1 5 L3 5 R6 5",
    "U1 R1 5 D1 5 R5 5 L1 5 L5 5 U1 R7 5",
    "R2 5 w5 R2 D2 5 U1 5 L4 U1 5 R6 D1 5",
    "R1 D1 5 R1 U1 5 L2 5 R6 D2 5",
    "R2 5 w5 R3 D2 5 U1 5 L5 U1 5 R7 D1 5",
    "R7 D2 5 L1 5 L6 U2 5 R8 D1 5",
    "U1 R2 5 D1 5 R3 U1 5 D1 5 L5 5 R8 5",
    "U1 R1 5 D1 5 L1 5 R7 5",
    "U1 R2 5 D1 5 L2 5 U2 R6 5",
    "R2 D1 5 U1 5 R1 D1 5 U1 5 L3 5 R5 5",
    "R2 5 w5 R6 D2 5 L1 5 L7 U2 5 R9 D1 5",
  };

  static Object game() {
    return Phone.game;
  }

  static boolean solved() throws Exception {
    return Phone.is(game(), "levelSolved");
  }

  /** Runs frames until the level is solved, at most max of them. */
  static void walk(int max) throws Exception {
    for (int i = 0; i < max && !solved(); i++) {
      Phone.frames(1);
    }
  }

  /** Level n from the board, as if the levels before it were solved. */
  static void at(int level) throws Exception {
    Phone.board();
    ((byte[]) Phone.get(game(), "unlockedLevel"))[0] = (byte) level;
    // play() opens this chosen level; unlockedLevel[0], raised just above, lets the board accept
    // it.
    Phone.set(game(), "currentLevel", Integer.valueOf(level));
    Phone.play();
  }

  static int flags(int row, int col) throws Exception {
    return ((int[][]) Phone.get(game(), "tileFlags"))[row][col];
  }

  static Object first(String list) throws Exception {
    return ((Vector) Phone.get(game(), list)).elementAt(0);
  }

  @Test
  public void playsLevelOneWithTheKeysAndOpensLevelTwo() throws Exception {
    Phone.board();
    Phone.play();
    Object g = game();
    // the slider lifts, refuses a side it cannot take, slides down into the empty slot, drops
    Phone.keys("U1 R2 5");
    assertTrue(Phone.is(g, "lifting"));
    Phone.keys("L1 D1 5");
    assertFalse(Phone.is(g, "lifting"));
    byte[][] tiles = (byte[][]) Phone.get(g, "tiles");
    assertEquals(2, tiles[1][2]);
    assertEquals(5, tiles[0][2]);
    // the flag over void is refused with a flash and stays carried
    Phone.keys("L2 5 U1 5");
    assertTrue(Phone.is(g, "flagCarried"));
    assertTrue(Phone.is(g, "blockedFlash"));
    Phone.keys("D1 R4 5");
    assertFalse(Phone.is(g, "flagCarried"));
    walk(200);
    assertTrue(solved());
    int moves = Phone.getInt(g, "moveCount");
    // One move for the slide down and one for the flag set on the exit. The refused side, the lift
    // and the pick-ups count nothing.
    assertEquals(2, moves);
    // 1000 less 10 a move, the values from the data file: 2 moves give 980.
    assertEquals(1000 - 10 * moves, Phone.getInt(g, "levelScore"));
    assertEquals(1000 - 10 * moves, Phone.getInt(g, "totalScore"));
    // Record 2 holds the level's best move count, and record 1 holds the unlocked level.
    assertEquals(moves, Phone.record(2)[0]);
    Phone.frames(30);
    Phone.press(Phone.KEY_5);
    assertEquals(2, Phone.getInt(g, "currentLevel"));
    assertEquals(2, Phone.record(1)[0]);
    Phone.until(256, 100);
    assertFalse(solved());
    // back on the board, the arrows reach level 2 and stop there
    Phone.keys("5 w10 > U U 5 >");
    Phone.until(128, 100);
    Phone.keys("w5 5 5 L1");
    assertEquals(32768, Phone.screen());
    assertEquals(1, Phone.getInt(g, "currentLevel"));
    Phone.keys("R1 R1");
    assertEquals(2, Phone.getInt(g, "currentLevel"));
  }

  @Test
  public void aLevelSolvedInManyMovesScoresNothingAndKeepsItsBestInTheByte() throws Exception {
    Phone.board();
    Phone.play();
    // the slider down and up 64 times before the solution: 130 moves
    Phone.keys("U1 R2 5");
    for (int i = 0; i < 64; i++) {
      Phone.keys("D1 U1");
    }
    Phone.keys("D1 5 L2 5 R4 5");
    walk(200);
    assertTrue(solved());
    // 64 round trips make 128 slides; the last slide down and the flag bring it to 130.
    assertEquals(130, Phone.getInt(game(), "moveCount"));
    // 1000 - 10 × 130 is negative, and the score stops at 0.
    assertEquals(0, Phone.getInt(game(), "levelScore"));
    assertEquals(0, Phone.getInt(game(), "totalScore"));
    // 130 does not fit a signed byte, and the record holds 127, the largest it can.
    assertEquals(127, Phone.record(2)[0]);
  }

  @Test
  public void everyLevelIsSolvedAndTheLastReturnsToTheMenu() throws Exception {
    Phone.board();
    Phone.press(Phone.KEY_5);
    for (int level = 1; level <= 40; level++) {
      Phone.until(256, 100);
      Phone.press(Phone.KEY_5);
      Phone.frames(10);
      // Levels 21 to 40 reuse the twenty layouts.
      Phone.keys(SOLUTIONS[(level - 1) % SOLUTIONS.length]);
      walk(400);
      assertTrue("level " + level, solved());
      Phone.press(Phone.KEY_5);
    }
    Phone.until(128, 100);
    assertEquals(128, Phone.screen());
    assertEquals(40, Phone.record(1)[0]);
    char[] scores = (char[]) Phone.get(game(), "scores");
    assertEquals(Phone.getInt(game(), "totalScore"), scores[0]);
    assertTrue(scores[0] > 0);
  }

  @Test
  public void slopesAreWalkedOnTheDiagonal() throws Exception {
    boolean up = false;
    at(4);
    // The low bits are links, L|U = 1|2 = 3 for the slope, with bit 0x80. Its top above has R|D =
    // 4|8 = 12, with bit 0x40.
    assertEquals(0x80 | 3, flags(1, 3));
    assertEquals(0x40 | 12, flags(0, 3));
    Phone.keys("U1 R1 5 D1 5 L1 5 U1 R5 5");
    for (int i = 0; i < 300 && !solved(); i++) {
      Phone.frames(1);
      // Screen y grows downward, so dx > 0 with dy < 0 is a walk up and to the right.
      up |= Phone.getInt(game(), "walkDx") > 0 && Phone.getInt(game(), "walkDy") < 0;
    }
    assertTrue(up && solved());
    boolean down = false;
    at(5);
    Phone.keys("R3 D2 5 U1 5 L3 U1 5 R5 D1 5");
    for (int i = 0; i < 300 && !solved(); i++) {
      Phone.frames(1);
      down |= Phone.getInt(game(), "walkDx") > 0 && Phone.getInt(game(), "walkDy") > 0;
    }
    assertTrue(down && solved());
  }

  @Test
  public void aSlopeTopLinksOnlyWhenItsNeighbourLinksBack() throws Exception {
    at(14);
    // the piece left of the slope's top stands upright, so the top keeps only its slope bit
    assertEquals(0x20, flags(0, 3));
    Phone.keys("R2 5 w5");
    // After the turn, the top gains its links L|D = 1|8 = 9.
    assertEquals(0x20 | 9, flags(0, 3));
  }

  @Test
  public void ladderAndLiftEndsAreCrossedSideways() throws Exception {
    at(10);
    // The low bits are links: 1031 = 1024 + 7 (L|U|R) for the ladder top, and 1549 = 1536 + 13
    // (L|R|D) for the lift bottom.
    assertEquals(1031, flags(0, 2));
    assertEquals(1549, flags(0, 4));
    Phone.keys("R3 D1 5 U1 5 L3 5 R6 5");
    walk(300);
    assertTrue(solved());
  }

  @Test
  public void aPortalTakesTheCharacterToItsPair() throws Exception {
    at(6);
    Phone.keys("R5 D2 5 U1 5 L5 U1 5 R6 D1 5");
    boolean jumped = false;
    for (int i = 0; i < 300 && !solved(); i++) {
      // Cells are 30 pixels, so y / 30 is the row. The jump is row 0 before a frame and row 1
      // after it.
      int row = Phone.getInt(game(), "playerY") / 30;
      Phone.frames(1);
      jumped |= row == 0 && Phone.getInt(game(), "playerY") / 30 == 1;
    }
    assertTrue(jumped && solved());
  }

  @Test
  public void aBoxRisesToTheCornerAndCarriesTheCharacterDown() throws Exception {
    at(8);
    Object box = first("boxes");
    assertEquals(2, Phone.getInt(box, "row"));
    Phone.keys("R3 D1 5 L1 5 L2 U1 5 R4 D2 5");
    int highest = 2;
    for (int i = 0; i < 300 && !solved(); i++) {
      Phone.frames(1);
      // Rows count down the screen, so the least row is the highest point.
      highest = Math.min(highest, Phone.getInt(box, "row"));
    }
    assertEquals(0, highest);
    assertTrue(solved());
    assertEquals(2, Phone.getInt(box, "row"));
  }

  @Test
  public void aDoorOpensWhenALadderChainReachesALift() throws Exception {
    at(7);
    Object door = first("doors");
    Phone.keys("5 R5 5 w60");
    // The flag is on the exit, yet the door stays shut until the ladder reaches the lift.
    assertFalse(Phone.is(door, "active"));
    assertEquals(5, Phone.getInt(game(), "blockedState"));
    Phone.keys("L1 D1 5 L1 5 w5");
    assertTrue(Phone.is(door, "active"));
    assertTrue(Phone.getInt(door, "frame") > 0);
    walk(300);
    assertTrue(solved());
  }

  @Test
  public void aMonsterThatReachesTheCharacterCatchesIt() throws Exception {
    at(9);
    Object monster = first("monsters");
    // the flag put down beyond the portal, where the monster is
    Phone.keys("5 D2 R1 5 w150");
    int x = Phone.getInt(game(), "playerX");
    Phone.frames(10);
    // caught: the monster plays its catch and the character stands where they met
    assertEquals(7, Phone.getInt(monster, "anim"));
    assertEquals(10, Phone.getInt(game(), "playerAction"));
    assertEquals(x, Phone.getInt(game(), "playerX"));
    assertEquals(x / 30, Phone.getInt(monster, "col"));
    assertEquals(2, Phone.getInt(monster, "row"));
    // 86 lies in row 2 (60 to 89), the monster's row.
    assertEquals(86, Phone.getInt(game(), "playerY"));
  }

  @Test
  public void aTurnedPieceLinksOnItsNewSides() throws Exception {
    at(3);
    // 10 is U|D (2|8): the piece stands upright.
    assertEquals(10, flags(0, 2));
    // the flag waits on the exit while the upright piece stops the walk, then the piece turns
    Phone.keys("5 R4 5 w40");
    // 45 is the middle of column 1 (30 to 59), the cell left of the piece.
    assertEquals(45, Phone.getInt(game(), "playerX"));
    Phone.keys("L2 5 w5");
    assertEquals(5, ((byte[][]) Phone.get(game(), "tileTransform"))[0][2]);
    // After the turn the links are L|R, 1|4 = 5.
    assertEquals(5, flags(0, 2));
    walk(200);
    assertTrue(solved());
  }
}
