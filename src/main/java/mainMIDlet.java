/*
 * Builds the game canvas in the constructor, publishes the MIDlet through a static field, and
 * shows the canvas whenever the platform starts or resumes the app.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class mainMIDlet extends MIDlet {

    SoccerCanvas screen;
    static mainMIDlet instance;

    public mainMIDlet() {

        screen = new SoccerCanvas();
     
        instance = this;
        Display.getDisplay(this);
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(screen);
    }

    public void pauseApp() {}

    public void destroyApp(boolean destroy) {
        
    }
}
