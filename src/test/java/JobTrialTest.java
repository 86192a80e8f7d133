/*
 * Runs two launches with a launch limit of 1 and checks that the counter in record pc goes from 1
 * to 2. Between them it destroys the first MIDlet, waits for its thread to end, and clears
 * GameView's static progress through reflection. The second launch stops at notice 33, which says
 * the trial has ended, and SOFT_RIGHT quits without reaching state 7.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: each launch counts in "pc"; past the limit the notice says so and its Exit ends the MIDlet. */
public class JobTrialTest {

    private static String[][] notice() {
        final TrialScreen trial = (TrialScreen)Phone.game()[11];
        Phone.waitFor(new Phone.Check() { public boolean ok() { return trial.currentForm != null; } }, 10000);
        return (String[][])Phone.field(trial.currentForm, "itemLines");
    }

    @Test
    public void endsTheMidletPastTheLaunchLimit() throws Exception {
        String[] jad = {"DCHOC-10: on", "DCHOC-12: 1"};
        Phone.start(jad);
        Phone.toMainMenu(false);
        assertEquals(1, GameView.loadRecord("pc")[0]);
        // The private thread is read so the test can wait until the first game loop has finished.
        final Thread first = (Thread)Phone.field(MidletHolder.midletInstance, "thread");
        MidletHolder.midletInstance.destroyApp(true);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return !first.isAlive(); } }, 5000);

        // a new process starts without the first one's TrialScreen
        java.lang.reflect.Field progress = GameView.class.getDeclaredField("progress");
        progress.setAccessible(true);
        // Static fields outlive a MIDlet in the same JVM, so progress is cleared by hand.
        progress.set(null, null);
        Phone.start(jad);
        Phone.waitState(33);
        assertEquals("Your trial has ended.", notice()[1][0]);
        assertEquals(2, GameView.loadRecord("pc")[0]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return MidletHolder.midletInstance.quitRequested; } }, 5000);
        // Quitting from the notice must skip the sound prompt, state 7.
        assertTrue(Phone.state() != 7);
    }
}
