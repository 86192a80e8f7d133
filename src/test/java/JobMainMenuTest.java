/*
 * Opens each main-menu item in turn and backs out, relying on Back to keep the selection so that
 * one more DOWN reaches the next item. It then picks Exit, flow state 11, confirms with FIRE, and
 * waits for quitRequested.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: every main-menu item opens its screen and comes back; Exit asks, and Yes ends the MIDlet. */
public class JobMainMenuTest {

    private static void openAndBack(int[] keys, int screen) {
        Phone.keys(keys, screen);
        // Back must return to state 0 with the selection kept, or the next key sequence opens the
        // wrong item.
        Phone.keys(new int[] {Phone.SOFT_RIGHT}, 0);
    }

    @Test
    public void opensEachScreenAndExits() throws Exception {
        Phone.start(new String[] {"DCHOC-5: http://localhost/a!.!http://localhost/b"});
        Phone.toMainMenu(false);
        openAndBack(new int[] {Phone.FIRE}, 32);
        openAndBack(new int[] {Phone.UP, Phone.UP, Phone.FIRE}, 22);
        openAndBack(new int[] {Phone.DOWN, Phone.FIRE}, 30);
        openAndBack(new int[] {Phone.DOWN, Phone.DOWN, Phone.FIRE}, 4);
        openAndBack(new int[] {Phone.DOWN, Phone.FIRE}, 14);
        openAndBack(new int[] {Phone.DOWN, Phone.FIRE}, 15);
        Phone.keys(new int[] {Phone.DOWN, Phone.FIRE}, 11);
        Phone.press(Phone.FIRE);
        // The exit runs through the game loop, so the flag is polled for up to 10 seconds.
        Phone.waitFor(new Phone.Check() { public boolean ok() { return MidletHolder.midletInstance.quitRequested; } }, 10000);
        assertTrue(MidletHolder.midletInstance.quitRequested);
    }
}
