/*
 * Starts the game with the DCHOC-16 setting on and types 7-8-7-4 on the main menu, then checks
 * that the cheat is unlocked and a menu sits in game slot 4. Once that menu closes, the test puts
 * the selection back on Play and enters stage 0. It then checks four keys in the stage: 1 adds at
 * least 5 to the first HUD counter, 7 makes the dig count positive, 3 adds at least 100 ticks, and
 * 9 reaches result state 7 with 3 stars.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: with DCHOC-16, 7-8-7-4 on the main menu unlocks the cheat keys 1, 3, 7 and 9 in a stage. */
public class JobCheatTest {

    @Test
    public void unlocksAndUsesTheCheatKeys() throws Exception {
        Phone.start(new String[] {"DCHOC-16: on"});
        Phone.toMainMenu(false);
        Phone.press('7');
        Phone.press('8');
        Phone.press('7');
        Phone.press('4');
        assertTrue(GameView.isCheatUnlocked());
        // game[4] holds this menu while it shows, and the wait below lasts until it clears to
        // null.
        assertTrue(Phone.game()[4] instanceof SelectMenu);
        // 8 also moved the selection down from Play
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.game()[4] == null; } }, 5000);
        SelectMenu menu = (SelectMenu)Phone.game()[3];
        // At most 8 UP presses bring the selection back to index 2, Play.
        for(int i = 0; i < 8 && menu.getSelectedIndex() != 2; i++) Phone.press(Phone.UP);
        Phone.enterStage(0);
        Phone.waitPlaying();
        Object[] hud = (Object[])Phone.field(Phone.screen(), "hudMenu");
        // The first HUD counter is read before pressing 1, so the increase can be measured.
        int dynamite = ((int[])hud[1])[0];
        Phone.press('1');
        assertTrue(((int[])hud[1])[0] >= dynamite + 5);
        Object[] player = (Object[])Phone.field(Phone.screen(), "player");
        Phone.press('7');
        assertTrue(Animation.getDigCount(player) > 0);
        int ticks = Phone.intField(Phone.screen(), "ticks");
        Phone.press('3');
        assertTrue(Phone.intField(Phone.screen(), "ticks") >= ticks + 100);
        Phone.press('9');
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.screen().getState() == 7; } }, 10000);
        assertEquals(3, Phone.intField(Phone.screen(), "stars"));
    }
}
