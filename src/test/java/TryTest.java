import org.junit.Test;
import static org.junit.Assert.*;

public class TryTest {
  static void play(String script) throws Exception {
    for (String t : script.trim().split("\\s+")) {
      char k = t.charAt(0);
      int n = t.length() > 1 ? Integer.parseInt(t.substring(1)) : 1;
      switch (k) {
        case '5': Phone.press(Phone.KEY_5); break;
        case 'L': Phone.hold(Phone.LEFT, 3 * n); break;
        case 'R': Phone.hold(Phone.RIGHT, 3 * n); break;
        case 'U': Phone.hold(Phone.UP, 3 * n); break;
        case 'D': Phone.hold(Phone.DOWN, 3 * n); break;
        case 'w': Phone.frames(n); break;
      }
      if (Boolean.getBoolean("trace")) System.out.println("  " + t + " " + state());
    }
  }

  static String state() throws Exception {
    Object s = Phone.screen;
    return "solved=" + Phone.get(s, "levelSolved") + " player=" + Phone.get(s, "playerX") + "," + Phone.get(s, "playerY")
      + " act=" + Phone.get(s, "playerAction") + " flag=" + Phone.get(s, "flagX") + "," + Phone.get(s, "flagY")
      + " ptr=" + Phone.get(s, "pointerX") + "," + Phone.get(s, "pointerY") + " mode=" + Phone.get(s, "pointerMode")
      + " path=" + Phone.get(s, "pathIndex") + " blocked=" + Phone.get(s, "blockedState") + " screen=" + Phone.screen();
  }

  @Test
  public void levels() throws Exception {
    String[] scripts = System.getProperty("scripts", "").split(";");
    int first = Integer.getInteger("first", 1);
    Phone.start();
    Phone.press(Phone.SOFT_RIGHT);
    Phone.frames(92);
    System.out.println("S1 " + Phone.screen());
    Phone.press(Phone.KEY_5);
    System.out.println("S2 " + Phone.screen());
    Phone.press(Phone.SOFT_LEFT);
    System.out.println("S3 " + Phone.screen());
    for (int i = 0; i < scripts.length; i++) {
      int level = first + i;
      Phone.set(Phone.screen, "currentLevel", level);
      ((byte[]) Phone.get(Phone.screen, "scoreBytes"))[0] = 40;
      Phone.set(Phone.screen, "screen", 32768);
      Phone.press(Phone.KEY_5);
      Phone.frames(20);
      Phone.press(Phone.KEY_5);
      Phone.frames(10);
      Phone.shot("/tmp/l" + level + "a.png");
      play(scripts[i]);
      int f = 0;
      while (!((Boolean) Phone.get(Phone.screen, "levelSolved")) && f < 400) { Phone.frames(1); f++; }
      Phone.shot("/tmp/l" + level + "b.png");
      System.out.println("LEVEL " + level + " frames " + f + " " + state());
      if (((Boolean) Phone.get(Phone.screen, "levelSolved"))) { Phone.frames(60); Phone.press(Phone.KEY_5); Phone.frames(20); }
      Phone.set(Phone.screen, "screen", 32768);
    }
  }
}
