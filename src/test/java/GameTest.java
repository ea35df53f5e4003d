/*
 * Plays the game end to end through emulated key presses and checks its state through the Phone
 * helpers. The helpers read the game's fields and its record store. Each test first brings the
 * game to a known point with Phone.start, Phone.menu or Phone.board and Phone.play, then sends
 * keys and frames. It then checks the screen number, field values or saved records. Phone.keys
 * takes a space-separated script of key tokens. The exit tests collect the platform requests the
 * emulator reports as messages, and they wait for the MIDlet to end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The game around the levels: start, menus, names, scores, help, about, exit and pause. */
public class GameTest {

  static Object game() {
    return Phone.game;
  }

  static int menuIndex() throws Exception {
    return Phone.getInt(game(), "menuIndex");
  }

  /** An arrow on the menu wheel, then the frames its turn takes. */
  static void turn(int key) {
    Phone.press(key);
    // Five frames let the wheel finish turning before the next key or menuIndex read.
    Phone.frames(5);
  }

  @Test
  public void startsWithSoundOnThroughTheSplashToAMovingMenu() throws Exception {
    Phone.start();
    assertEquals(16, Phone.screen());
    // the view the data sets is the phone's whole screen
    assertEquals(Phone.getInt(game(), "fullWidth"), Phone.getInt(game(), "width"));
    assertEquals(Phone.getInt(game(), "fullHeight"), Phone.getInt(game(), "height"));
    // The left soft key on the first screen starts with music on, so the theme player must be
    // playing.
    Phone.press(Phone.SOFT_LEFT);
    assertTrue(Phone.is(game(), "musicOn"));
    Player theme = (Player) Phone.get(Phone.get(game(), "sndMid"), "player");
    assertEquals(Player.STARTED, theme.getState());
    assertEquals(0, Phone.screen());
    // Screen 0 still holds after 40 frames; until then waits for the menu screen 128.
    Phone.frames(40);
    assertEquals(0, Phone.screen());
    Phone.until(128, 100);
    assertEquals(128, Phone.screen());
    // layerX[2] differs from one frame to the next, so that layer keeps moving on the menu.
    int x = ((int[]) Phone.get(game(), "layerX"))[2];
    Phone.frames(1);
    assertNotEquals(x, ((int[]) Phone.get(game(), "layerX"))[2]);

    // A new start with the right soft key leaves music off and still reaches the menu.
    Phone.start();
    Phone.press(Phone.SOFT_RIGHT);
    assertFalse(Phone.is(game(), "musicOn"));
    Phone.until(128, 100);
    assertEquals(128, Phone.screen());
  }

  @Test
  public void theMenuWheelTurnsThroughEveryEntryAndSwitchesSound() throws Exception {
    Phone.menu(false);
    // Seven turns each way come back to entry 0, and index 7 stands where 3 would sit in order.
    int[] right = new int[8];
    int[] left = new int[8];
    for (int i = 0; i < 8; i++) {
      right[i] = menuIndex();
      if (i < 7) {
        turn(Phone.RIGHT);
      }
    }
    for (int i = 0; i < 8; i++) {
      left[i] = menuIndex();
      if (i < 7) {
        turn(Phone.LEFT);
      }
    }
    assertArrayEquals(new int[] {0, 1, 2, 7, 4, 5, 6, 0}, right);
    assertArrayEquals(new int[] {0, 6, 5, 4, 7, 2, 1, 0}, left);
    // Three turns left from 0 reach entry 4. Pressing 5 there turns music on and the entry reads
    // 3, and pressing 5 again turns it off and brings back 4.
    turn(Phone.LEFT);
    turn(Phone.LEFT);
    turn(Phone.LEFT);
    assertEquals(4, menuIndex());
    Phone.press(Phone.KEY_5);
    assertTrue(Phone.is(game(), "musicOn"));
    assertEquals(3, menuIndex());
    Phone.frames(5);
    Phone.press(Phone.KEY_5);
    assertFalse(Phone.is(game(), "musicOn"));
    assertEquals(4, menuIndex());
  }

  @Test
  public void namesAreSpeltSavedPickedAndTheSixthTakesTheOldestSlot() throws Exception {
    Phone.menu(false);
    // Pressing 5 on the first entry opens screen 4. The keys then spell a name, which the left
    // soft key saves as record 5.
    Phone.press(Phone.KEY_5);
    assertEquals(4, Phone.screen());
    Phone.keys("5 5 5 5 5");
    Phone.press(Phone.RIGHT);
    Phone.keys("5 5 5 5 5");
    Phone.press(Phone.SOFT_LEFT);
    assertEquals(32768, Phone.screen());
    byte[] name = {7, 6, 2, 25};
    assertArrayEquals(name, Phone.record(5));
    // the board: only level 1 is open, so the arrows stay on it
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.DOWN);
    assertEquals(1, Phone.getInt(game(), "currentLevel"));
    // back to the names: the saved one is listed and picked
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(4, Phone.screen());
    assertArrayEquals(name, ((byte[][]) Phone.get(game(), "records"))[0]);
    // Up moves to row 0, where the saved name is listed, and 5 loads it into nameChars.
    Phone.press(Phone.UP);
    assertEquals(0, Phone.getInt(game(), "nameRow"));
    Phone.press(Phone.KEY_5);
    assertArrayEquals(name, (byte[]) Phone.get(game(), "nameChars"));
    // Five more names are entered, each after going back with the right soft key. Afterwards slots
    // 1 and 0 hold the names asserted below, and record 5 matches slot 0.
    for (int n = 0; n < 5; n++) {
      Phone.press(Phone.SOFT_RIGHT);
      if (n == 0) {
        Phone.press(Phone.DOWN);
      }
      Phone.keys("5 <");
    }
    byte[][] records = (byte[][]) Phone.get(game(), "records");
    assertArrayEquals(new byte[] {8, 6, 2, 25}, records[1]);
    assertArrayEquals(new byte[] {12, 6, 2, 25}, records[0]);
    assertArrayEquals(new byte[] {12, 6, 2, 25}, Phone.record(5));
    // Record 10's first byte reads 1 afterwards.
    assertEquals(1, Phone.record(10)[0]);
    Phone.press(Phone.KEY_5);
    Phone.until(256, 100);
    assertEquals(256, Phone.screen());
  }

  @Test
  public void theInGameMenuResumesShowsScoresAndHelpSwitchesSoundRestartsAndLeaves() throws Exception {
    Phone.board();
    Phone.play();
    Object g = game();
    // The right soft key opens the in-game menu on entry 1, and 5 there resumes play.
    Phone.press(Phone.SOFT_RIGHT);
    assertTrue(Phone.is(g, "pauseMenuShown"));
    assertEquals(1, Phone.getInt(g, "pauseIndex"));
    Phone.press(Phone.KEY_5);
    assertFalse(Phone.is(g, "pauseMenuShown"));
    assertTrue(Phone.is(g, "playing"));
    // Down then 5 shows screen 524288, and the right soft key goes back to the paused game.
    Phone.keys("> D 5");
    assertEquals(524288, Phone.screen());
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(256, Phone.screen());
    assertTrue(Phone.is(g, "pauseMenuShown"));
    // One more entry down opens screen 8, the same screen the help test reaches.
    Phone.keys("D 5");
    assertEquals(8, Phone.screen());
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(256, Phone.screen());
    // The entry after it switches sound and must leave music on.
    Phone.keys("D 5");
    assertTrue(Phone.is(g, "musicOn"));
    // restart: the level comes back as it began
    Phone.keys("> U1 R2 5 D1 5");
    assertEquals(1, Phone.getInt(g, "moveCount"));
    Phone.keys("> U 5");
    Phone.until(256, 100);
    assertEquals(0, Phone.getInt(g, "moveCount"));
    assertEquals(2, ((byte[][]) Phone.get(g, "tiles"))[0][2]);
    // back to the main menu, after its confirm, with the score saved
    Phone.keys("5 w10 > U U 5");
    assertTrue(Phone.is(g, "confirmingReturn"));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.until(128, 100);
    assertEquals(128, Phone.screen());
    // The first four bytes of record 4 hold the current name after leaving.
    assertArrayEquals((byte[]) Phone.get(g, "nameChars"), java.util.Arrays.copyOf(Phone.record(4), 4));
  }

  @Test
  public void theRestartPromptRestartsOnItsSecondPressAndCancels() throws Exception {
    Phone.board();
    Phone.play();
    Object g = game();
    // After one move, the left soft key only raises the restart prompt, and the right soft key
    // cancels it.
    Phone.keys("U1 R2 5 D1 5 <");
    assertTrue(Phone.is(g, "restartPrompt"));
    Phone.press(Phone.SOFT_RIGHT);
    assertFalse(Phone.is(g, "restartPrompt"));
    assertTrue(Phone.is(g, "playing"));
    // Two presses of the left soft key restart: screen 16384 shows, then the level returns with no
    // moves.
    Phone.keys("< <");
    assertEquals(16384, Phone.screen());
    Phone.until(256, 100);
    assertEquals(0, Phone.getInt(g, "moveCount"));
    assertEquals(2, ((byte[][]) Phone.get(g, "tiles"))[0][2]);
  }

  @Test
  public void highScoresListTheBestWithTheirNames() throws Exception {
    Phone.board();
    Phone.play();
    // After the first level's solution the keys leave to the menu, and two turns right reach the
    // scores entry.
    Phone.keys(PlayTest.SOLUTIONS[0]);
    PlayTest.walk(300);
    Phone.keys("> U U 5 >");
    Phone.until(128, 100);
    Phone.keys("w5");
    turn(Phone.RIGHT);
    turn(Phone.RIGHT);
    Phone.press(Phone.KEY_5);
    assertEquals(524288, Phone.screen());
    char[] scores = (char[]) Phone.get(game(), "scores");
    // Only one score is set: 980 under the current name's codes, and record 3 stores it high byte
    // first in two bytes.
    assertEquals(980, scores[0]);
    assertEquals(0, scores[1]);
    assertArrayEquals(new byte[] {2, 1, 2, 25}, ((byte[][]) Phone.get(game(), "nameCodes"))[0]);
    assertEquals(980, (Phone.record(3)[0] & 255) << 8 | Phone.record(3)[1] & 255);
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(128, Phone.screen());
  }

  @Test
  public void helpPagesAreChosenScrolledAndLeft() throws Exception {
    Phone.menu(false);
    turn(Phone.RIGHT);
    Phone.press(Phone.KEY_5);
    assertEquals(8, Phone.screen());
    // Down moves to help row 1, and 5 opens page 2 with its scrolling text box.
    Phone.keys("D");
    assertEquals(1, Phone.getInt(game(), "helpRow"));
    Phone.keys("5");
    assertEquals(2, Phone.getInt(game(), "helpPage"));
    Object box = Phone.get(game(), "tileHelpBox");
    // Two Down presses scroll the box, and Up scrolls it part of the way back.
    Phone.keys("D D");
    int scrolled = Phone.getInt(box, "scroll");
    assertTrue(scrolled > 0);
    Phone.keys("U");
    assertTrue(Phone.getInt(box, "scroll") < scrolled);
    // These keys return to page 1, and two Right presses leave to the menu.
    Phone.keys("> U 5");
    assertEquals(1, Phone.getInt(game(), "helpPage"));
    Phone.keys("> >");
    assertEquals(128, Phone.screen());
  }

  @Test
  public void aboutSwitchesItsTwoPages() throws Exception {
    Phone.menu(false);
    turn(Phone.LEFT);
    turn(Phone.LEFT);
    Phone.press(Phone.KEY_5);
    assertEquals(32, Phone.screen());
    // ten lines a page, 20 pixels apart from y 50: the last one ends inside the view
    assertTrue(50 + 20 * 10 <= Phone.getInt(game(), "height"));
    // Down and 2 switch pages; 8 and then Up end on page 1 again.
    Phone.press(Phone.DOWN);
    assertEquals(2, Phone.getInt(game(), "aboutPage"));
    Phone.press(Phone.KEY_2);
    assertEquals(1, Phone.getInt(game(), "aboutPage"));
    Phone.press(Phone.KEY_8);
    Phone.press(Phone.UP);
    assertEquals(1, Phone.getInt(game(), "aboutPage"));
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(128, Phone.screen());
  }

  static final Vector requests = new Vector();

  static {
    // The emulator reports platform requests as messages, and their texts are kept here for asked.
    Message.addListener(new MessageListener() {
      public void showMessage(int level, String title, String text, Throwable throwable) {
        requests.addElement(text);
      }
    });
  }

  /** True once the MIDlet has told the emulator it is done. */
  static boolean ended() throws Exception {
    // Polls up to 100 times, 20 ms apart, for the MIDlet's context to go away.
    for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(Phone.midlet) != null; i++) {
      Thread.sleep(20);
    }
    return MIDletBridge.getMIDletContext(Phone.midlet) == null;
  }

  static boolean asked() throws Exception {
    for (int i = 0; i < 100 && requests.isEmpty(); i++) {
      Thread.sleep(20);
    }
    // Waits up to the same two seconds for a message and checks that the last one names the portal
    // page.
    return !requests.isEmpty() && ((String) requests.lastElement()).indexOf("http://portal.games.example/") >= 0;
  }

  @Test
  public void exitConfirmsThenTheMoreGamesPageAsksForThePortalAndEnds() throws Exception {
    Phone.menu(false);
    turn(Phone.LEFT);
    Phone.press(Phone.KEY_5);
    // One turn left and 5 open the exit screen 1024, and the left soft key returns to the menu.
    assertEquals(1024, Phone.screen());
    Phone.press(Phone.SOFT_LEFT);
    assertEquals(128, Phone.screen());
    // Confirming twice reaches screen 1555, where the left soft key asks for the portal page and
    // ends the MIDlet.
    Phone.keys("5 5");
    assertEquals(1555, Phone.screen());
    requests.removeAllElements();
    Phone.press(Phone.SOFT_LEFT);
    assertTrue(asked());
    assertTrue(ended());

    // Entry 7, three turns right, asks for the page as soon as it is chosen.
    Phone.menu(false);
    turn(Phone.RIGHT);
    turn(Phone.RIGHT);
    turn(Phone.RIGHT);
    assertEquals(7, menuIndex());
    requests.removeAllElements();
    Phone.press(Phone.KEY_5);
    assertTrue(asked());
    assertTrue(ended());

    Phone.menu(false);
    turn(Phone.LEFT);
    // Confirming exit and then pressing Right ends the MIDlet; no page request is checked here.
    Phone.keys("5 5 >");
    assertTrue(ended());
  }

  @Test
  public void aPauseFromThePhoneWaitsForFive() throws Exception {
    Phone.board();
    Phone.play();
    Object g = game();
    // pauseApp hides the game, and key presses while hidden change nothing, pointerX included.
    MIDletBridge.getMIDletAccess().pauseApp();
    assertTrue(Phone.is(g, "hidden"));
    int x = Phone.getInt(g, "pointerX");
    Phone.keys("R2 <");
    assertTrue(Phone.is(g, "hidden"));
    assertEquals(x, Phone.getInt(g, "pointerX"));
    // After startApp the game stays hidden until 5 is pressed. Then R2 moves pointerX by 60 and
    // the frame thread still exists.
    MIDletBridge.getMIDletAccess().startApp();
    Phone.press(Phone.KEY_5);
    assertFalse(Phone.is(g, "hidden"));
    assertEquals(256, Phone.screen());
    Phone.keys("R2");
    assertEquals(x + 60, Phone.getInt(g, "pointerX"));
    assertNotNull(Phone.get(g, "thread"));
  }
}
