import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: play a stage from the world select to its results; the next stage unlocks and stays unlocked. */
public class JobPlayStageTest {

    private static int screenState() {
        return Phone.screen().getState();
    }

    private static void waitScreen(final int state) {
        Phone.waitFor(new Phone.Check() { public boolean ok() { return screenState() == state; } }, 10000);
    }

    /**
     * The wait also requires no title menu and character state 0, so the next key is not dropped
     * mid-move.
     */
    private static void waitTile(final int x, final int y) {
        Phone.waitFor(new Phone.Check() { public boolean ok() {
            return Phone.field(Phone.screen(), "titleMenu") == null && Animation.getTileX(Phone.player()) == x && Animation.getTileY(Phone.player()) == y && Animation.getCharacterState(Phone.player()) == 0;
        } }, 10000);
    }

    /**
     * At most 12 presses, 900 ms apart.
     */
    private static void pressUntil(int key, Phone.Check check) {
        for(int i = 0; i < 12 && !check.ok(); i++) {
            Phone.press(key);
            Phone.sleep(900);
        }
        assertTrue(check.ok());
    }

    @Test
    public void playsCopperCreekToItsResults() throws Exception {
        Phone.start(new String[0]);
        Phone.toMainMenu(false);
        Phone.keys(new int[] {Phone.FIRE}, 22);
        Phone.keys(new int[] {Phone.FIRE}, 23);
        // The third item is locked before Copper Creek has been played.
        assertEquals("Locked", ((String[][])Phone.field(Phone.flow()[11], "itemLines"))[2][0]);
        Phone.keys(new int[] {Phone.DOWN, Phone.FIRE}, 36);
        assertEquals(1, GameView.stage);
        waitScreen(5);
        Phone.press(Phone.SOFT_LEFT);
        waitScreen(1);
        waitTile(8, 3);
        int energy = Phone.intField(Phone.screen(), "lives");

        // down the ladder, dig the gold beside it, climb back and cash it in
        Phone.press(Phone.DOWN);
        waitTile(8, 4);
        // each dig takes one chunk of the three-chunk nugget into the bag, then the miner steps in
        pressUntil(Phone.RIGHT, new Phone.Check() { public boolean ok() { return Animation.getDigCount(Phone.player()) == 3; } });
        pressUntil(Phone.RIGHT, new Phone.Check() { public boolean ok() { return Animation.getTileX(Phone.player()) == 9; } });
        Phone.press(Phone.LEFT);
        waitTile(8, 4);
        Phone.press(Phone.UP);
        waitTile(8, 3);
        // 3 chunks at 1000 each gives at least 3000 gold, with the bag emptied at the surface.
        Phone.waitFor(new Phone.Check() { public boolean ok() {
            return Phone.intField(GameScreen.class, "gold") >= 3000 && Animation.getDigCount(Phone.player()) == 0;
        } }, 10000);

        // dynamite from the ladder blasts the soft rock at 9,5
        Object[] map = Phone.map();
        int rock = Phone.cell(9, 5);
        assertEquals(41, Animation.getTileIndexAt(map, rock));
        Phone.press(Phone.DOWN);
        waitTile(8, 4);
        Phone.press(Phone.DOWN);
        waitTile(8, 5);
        Phone.press(Phone.SOFT_RIGHT);
        // SOFT_LEFT is pressed only once isMax holds for the HUD menu.
        Phone.waitFor(new Phone.Check() { public boolean ok() { return SelectMenu.isMax((Object[])Phone.field(Phone.screen(), "hudMenu")); } }, 5000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Animation.getTileIndexAt(map, rock) != 41; } }, 10000);
        // The blast either cost energy or let ticks run. Either one shows the stage went on.
        assertTrue(Phone.intField(Phone.screen(), "lives") < energy || Phone.intField(Phone.screen(), "ticks") > 0);

        // give up from the pause menu: the results give one star and unlock Crate Canyon
        Phone.waitFor(new Phone.Check() { public boolean ok() { return !SelectMenu.isActive((Object[])Phone.field(Phone.screen(), "hudMenu")); } }, 5000);
        Phone.sleep(300);
        Phone.keys(new int[] {Phone.SOFT_LEFT}, 10);
        // The fourth pause item gives up, which leads to the results, state 7.
        Phone.keys(new int[] {Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE}, 36);
        waitScreen(7);
        assertEquals(1, Phone.intField(Phone.screen(), "stars"));
        Phone.keys(new int[] {Phone.SOFT_LEFT}, 22);
        assertEquals(3, GameView.stageStates[2]);

        // a restart reads the progress back from "gamedata"
        GameView.stageStates[2] = 2;
        GameView.initGame(new Object[13], MidletHolder.midletInstance, GameScreen.fontSetA, GameScreen.fontSetB, GameScreen.colorSet);
        assertEquals(3, GameView.stageStates[2]);
    }
}
