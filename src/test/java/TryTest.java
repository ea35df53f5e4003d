import org.junit.Test;
import static org.junit.Assert.*;

public class TryTest {
  @Test
  public void start() throws Exception {
    Phone.start();
    Phone.frames(1);
    Phone.shot("/tmp/s_start.png");
    Phone.press(Phone.SOFT_LEFT);
    Phone.frames(20);
    Phone.shot("/tmp/s_splash.png");
    Phone.frames(72);
    Phone.shot("/tmp/s_menu.png");
    Phone.press(Phone.KEY_5);
    Phone.frames(1);
    Phone.shot("/tmp/s_name.png");
    Phone.press(Phone.SOFT_LEFT);
    Phone.frames(1);
    Phone.shot("/tmp/s_board.png");
    Phone.press(Phone.KEY_5);
    Phone.frames(40);
    Phone.shot("/tmp/s_intro.png");
    Phone.press(Phone.KEY_5);
    Phone.frames(20);
    Phone.shot("/tmp/s_level.png");
    System.out.println("SCREEN " + Phone.screen());
  }
}
