import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 6: the pause menu resumes, restarts, shows help, switches sound and asks before the main menu. */
public class JobPauseTest {

    private static GameScreen screen() {
        return (GameScreen)Phone.game()[12];
    }

    private static Object[] player() {
        return (Object[])Phone.field(screen(), "player");
    }

    private static void waitPlaying() {
        Phone.waitState(36);
        Phone.waitFor(new Phone.Check() { public boolean ok() {
            if(screen().getState() == 5) Phone.press(Phone.SOFT_LEFT);
            return screen().getState() == 1 && !screen().paused && Phone.field(screen(), "titleMenu") == null;
        } }, 10000);
    }

    @Test
    public void resumesRestartsAndLeaves() throws Exception {
        Phone.start(new String[0]);
        Phone.toMainMenu(false);
        Phone.keys(new int[] {Phone.FIRE}, 22);
        Phone.keys(new int[] {Phone.FIRE}, 23);
        Phone.press(Phone.FIRE);
        waitPlaying();
        Phone.press(Phone.DOWN);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Animation.getTileY(player()) == 4; } }, 5000);

        Phone.keys(new int[] {Phone.SOFT_LEFT}, 10);
        Phone.keys(new int[] {Phone.FIRE}, 36);
        assertFalse(screen().paused);
        assertEquals(4, Animation.getTileY(player()));

        Phone.keys(new int[] {Phone.SOFT_LEFT}, 10);
        Phone.keys(new int[] {Phone.DOWN, Phone.FIRE}, 36);
        waitPlaying();
        assertEquals(3, Animation.getTileY(player()));

        Phone.keys(new int[] {Phone.SOFT_LEFT}, 10);
        Phone.keys(new int[] {Phone.DOWN, Phone.DOWN, Phone.FIRE}, 14);
        Phone.keys(new int[] {Phone.SOFT_RIGHT}, 10);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.intField(GameView.class, "soundMode") != 0; } }, 5000);
        Phone.keys(new int[] {Phone.DOWN, Phone.FIRE}, 12);
        Phone.keys(new int[] {Phone.FIRE}, 0);
    }
}
