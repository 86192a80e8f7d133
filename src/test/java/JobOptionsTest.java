/*
 * Drives the Options screen. RIGHT on sound moves soundMode from 0 to 3 and starts sound 65536,
 * and a second RIGHT sets it back to 0 and stops playback. The test then saves progress and a full
 * score record and confirms the erase prompt, state 13. It checks that gamedata is gone, stage 2
 * is back to state 2 and all 120 score bytes are zero. Last, it rebuilds a SelectMenu with more
 * items and sets a value item past its first size.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 3: the sound option takes effect at once; reset progress asks, then erases stages and high scores. */
public class JobOptionsTest {

    @Test
    public void switchesSoundAndResetsProgress() throws Exception {
        Phone.start(new String[0]);
        Phone.toMainMenu(false);
        assertEquals(0, Phone.intField(GameView.class, "soundMode"));
        Phone.keys(new int[] {Phone.DOWN, Phone.DOWN, Phone.FIRE}, 4);
        Phone.press(Phone.RIGHT);
        // The switch is applied by the game loop, so the test polls instead of checking at once.
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.intField(GameView.class, "playingId") == 65536; } }, 5000);
        assertEquals(3, Phone.intField(GameView.class, "soundMode"));
        Phone.press(Phone.RIGHT);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.intField(GameView.class, "soundMode") == 0; } }, 5000);
        assertEquals(-1, Phone.intField(GameView.class, "playingId"));

        GameView.stageStates[2] = 3;
        // needsSave makes the game loop write gamedata, and the wait below lasts until that record
        // exists.
        GameView.needsSave = true;
        Phone.waitFor(new Phone.Check() { public boolean ok() { return GameView.loadRecord("gamedata") != null; } }, 5000);
        // Filling the record with ones makes the reset to zero visible.
        byte[] scores = new byte[120];
        java.util.Arrays.fill(scores, (byte)1);
        GameView.saveRecord("hs", scores, 1);
        Phone.keys(new int[] {Phone.DOWN, Phone.FIRE}, 13);
        Phone.keys(new int[] {Phone.FIRE}, 4);
        assertNull(GameView.loadRecord("gamedata"));
        assertEquals(2, GameView.stageStates[2]);
        assertArrayEquals("6 stages x 5 ranks, all zero", new byte[120], GameView.loadRecord("hs"));

        // a menu built again with more items takes a value item past its old size
        SelectMenu menu = new SelectMenu();
        menu.initItems(1, 1, 0);
        menu.setValueItem(0, "Sound", new String[] {"Off"}, 0);
        menu.initItems(1, 3, 0);
        menu.setValueItem(2, "Sound", new String[] {"Off", "On"}, 0);
    }
}
