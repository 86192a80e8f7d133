/*
 * Starts with DCHOC-10 on and DCHOC-12 set to 20, then walks the start chain. The splash is state
 * 28 with an Animation in game slot 8, the intro is 29, and the trial notice is 33, whose form
 * reads "20 plays left". The sound prompt is 7 and the main menu is 0. Choosing sound with FIRE
 * must start music 65537.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: splash, intro text, trial notice with the launches left, sound prompt, main menu with music. */
public class JobStartTest {

    @Test
    public void startsThroughTheNoticesToTheMainMenuWithMusic() throws Exception {
        Phone.start(new String[] {"DCHOC-10: on", "DCHOC-12: 20"});
        Phone.waitState(28);
        assertTrue(Phone.game()[8] instanceof Animation);
        Phone.keys(new int[] {Phone.FIRE}, 29);
        Phone.keys(new int[] {Phone.FIRE}, 33);
        final TrialScreen trial = (TrialScreen)Phone.game()[11];
        // The notice form is built after the state change, so the test waits for it.
        Phone.waitFor(new Phone.Check() { public boolean ok() { return trial.currentForm != null; } }, 10000);
        assertEquals("20 plays left", ((String[][])Phone.field(trial.currentForm, "itemLines"))[1][1]);
        Phone.keys(new int[] {Phone.SOFT_LEFT}, 7);
        Phone.keys(new int[] {Phone.FIRE}, 0);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.intField(GameView.class, "playingId") == 65537; } }, 5000);
    }
}
