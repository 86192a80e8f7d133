/*
 * Abstract MIDlet base that keeps static references to the running MIDlet and a DCDynamite
 * instance plus a busy flag, and declares key and paint hooks beside the lifecycle methods
 * subclasses implement.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class MidletHolder extends MIDlet {

    static boolean busy;
    static MidletHolder midlet;
    static DCDynamite midletInstance;

    public static boolean openUrl(String url) {
        try {
            // Any exception, including one from an unset midlet, makes this return false; the
            // boolean platformRequest returns is ignored.
            midlet.platformRequest(url);
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    public abstract void onKey(int key, int action);

    public abstract void paintScreen(Graphics g);

    protected abstract void startApp() throws MIDletStateChangeException;

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;
}
