/*
 * MIDlet entry point that keeps a static reference to itself and one GameScreen: the first
 * startApp creates and shows it, later starts call its showNotify, and pauseApp calls hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class DMIDlet extends MIDlet {
  static DMIDlet instance;
  GameScreen canvas;

  public DMIDlet() {
    instance = this;
  }

  protected void startApp()
      throws MIDletStateChangeException {

    if (canvas == null) {
      canvas = new GameScreen();
      Display.getDisplay(this).setCurrent(canvas);
    } else {
      canvas.showNotify();
    }
  }

  protected void pauseApp() {
    canvas.hideNotify();
  }

  protected void destroyApp(boolean unconditional)
      throws MIDletStateChangeException {}

public void showCanvas() {
    Display.getDisplay(this).setCurrent(canvas);
  }

  public void exit(){
    // Ends the MIDlet without destroyApp being called.
    notifyDestroyed();
  }

}
