/*
 * Enters stage 0 and moves the player down to row 4, then opens the pause menu, state 10, three
 * times. Resume clears paused and keeps row 4, Restart puts the player back on row 3, and Help
 * opens page 14 and returns. Finally it turns sound on from the pause menu and picks the main-menu
 * item, and FIRE on the prompt, state 12, returns to state 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 6: the pause menu resumes, restarts, shows help, switches sound and asks before the main menu. */
public class JobPauseTest {

    @Test
    public void resumesRestartsAndLeaves() throws Exception {
        Phone.start(new String[0]);
        Phone.toMainMenu(false);
        Phone.enterStage(0);
        Phone.waitPlaying();
        Phone.press(Phone.DOWN);
        // The move runs over several ticks, so the test waits for row 4.
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Animation.getTileY(Phone.player()) == 4; } }, 5000);

        Phone.keys(new int[] {Phone.SOFT_LEFT}, 10);
        Phone.keys(new int[] {Phone.FIRE}, 36);
        assertFalse(Phone.screen().paused);
        assertEquals(4, Animation.getTileY(Phone.player()));

        Phone.keys(new int[] {Phone.SOFT_LEFT}, 10);
        Phone.keys(new int[] {Phone.DOWN, Phone.FIRE}, 36);
        Phone.waitPlaying();
        // Restart puts the player back on the start row, 3.
        assertEquals(3, Animation.getTileY(Phone.player()));

        Phone.keys(new int[] {Phone.SOFT_LEFT}, 10);
        Phone.keys(new int[] {Phone.DOWN, Phone.DOWN, Phone.FIRE}, 14);
        Phone.keys(new int[] {Phone.SOFT_RIGHT}, 10);
        // Two DOWNs reach the sound item, where RIGHT turns sound on.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.intField(GameView.class, "soundMode") != 0; } }, 5000);
        Phone.keys(new int[] {Phone.DOWN, Phone.FIRE}, 12);
        Phone.keys(new int[] {Phone.FIRE}, 0);
    }
}
