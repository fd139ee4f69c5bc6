/*
 * MIDlet entry point that builds the game canvas once on first start and shows it, while exit
 * hands shutdown straight to the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MagicCrystals extends MIDlet {
    public static Display display;
    private static MagicCrystalsCanvas screen;
    private boolean started = false;

    public MagicCrystals() {
    }

    protected final void destroyApp(boolean unconditional) {}

    public final void exit() {
        // The application manager does not call destroyApp after this, so cleanup placed there
        // would not run on this path.
        notifyDestroyed();
    }

    protected final void pauseApp() {}

    protected final void startApp() {
        // Only build the screen on the first start; later resumes keep it
        if (!started) {
            screen = new MagicCrystalsCanvas(this);

            display = Display.getDisplay(this);
            display.setCurrent(screen);
            started = true;
        }
    }
}
