import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class. Start, pause and destroy are passed to the canvas as its own events 2, 1
 * and 3; event 3 ends with notifyDestroyed.
 */
public final class PopeyeMIDlet extends MIDlet {

    /**
     * Made once with the MIDlet. startApp can run again after pauseApp, and each time it sets the
     * canvas current and sends event 2.
     */
    private final PopeyeCanvas canvas = new PopeyeCanvas(this);

    protected void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
        canvas.notifyState(2);
    }

    protected void pauseApp() {
        canvas.notifyState(1);
    }

    protected void destroyApp(boolean unconditional) {
        canvas.notifyState(3);
    }
}
