import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10: hidden by the phone the game stops its sound; back, a running stage comes back paused. */
public class JobSuspendTest {

    @Test
    public void stopsSoundAndPausesTheStage() throws Exception {
        Phone.start(new String[0]);
        Phone.toMainMenu(true);
        Phone.enterStage(0);
        Phone.waitPlaying();
        // The stage's music, 65537, must be playing before the canvas is hidden.
        assertEquals(65537, Phone.intField(GameView.class, "playingId"));
        GameView canvas = (GameView)javax.microedition.lcdui.Display.getDisplay(MidletHolder.midlet).getCurrent();
        canvas.hideNotify();
        assertEquals(-1, Phone.intField(GameView.class, "playingId"));
        // Coming back, the running stage shows the pause menu, state 10.
        canvas.showNotify();
        Phone.waitState(10);
    }
}
