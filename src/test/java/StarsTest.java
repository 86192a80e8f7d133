import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stars from the stage header's gold thresholds and the stages they unlock (GameScreen result, markNextStage). */
public final class StarsTest {

    static GameScreen screen;

    @BeforeClass
    public static void toWorldSelect() throws Exception {
        Phone.start(new String[0]);
        Phone.toMainMenu(false);
        Phone.keys(new int[] {Phone.FIRE}, 22);
        // The same GameScreen object is reused for every play in this class.
        screen = (GameScreen)Phone.game()[12];
    }

    /** From the world select, plays stage "item" of world 1 and gives up with the given gold; ends on the result. */
    static void result(int item, int gold) throws Exception {
        Phone.keys(new int[] {Phone.FIRE}, 23);
        for(int i = 0; i < item; i++) Phone.press(Phone.DOWN);
        Phone.keys(new int[] {Phone.FIRE}, 36);
        assertEquals(item, GameView.stage);
        Phone.waitPlaying();
        Phone.paint(); // a later stage paints its own HUD
        // gold is a private static field, set directly so each threshold can be hit exactly.
        Field f = GameScreen.class.getDeclaredField("gold");
        f.setAccessible(true);
        f.setInt(null, gold);
        screen.setNextState(7); // what "give up" (command 29) does
        Phone.waitFor(new Phone.Check() { public boolean ok() { return screen.getState() == 7; } }, 5000);
    }

    @Test
    public void starsFromHeaderUnlockTheNextStage() throws Exception {
        // One below the first threshold. From the asserts, stageStates uses 1 for done, 2 for
        // locked and 3 for unlocked.
        result(1, 2999); // stage 1 needs 3000 / 6000 / 9000
        assertEquals("below the first threshold: no star", 0, GameView.stageLevels[1]);
        assertEquals("and nothing unlocked", 2, GameView.stageStates[2]);
        // FIRE on the result screen returns to the world select (22).
        Phone.keys(new int[] {Phone.FIRE}, 22);

        // Exactly 6000 counts, so thresholds include their own value.
        result(1, 6000);
        assertEquals("6000 is two stars", 2, GameView.stageLevels[1]);
        assertEquals("best gold kept", 6000, GameView.stageScores[1]);
        assertEquals("stage 1 done", 1, GameView.stageStates[1]);
        assertEquals("stage 2 unlocked", 3, GameView.stageStates[2]);
        assertEquals(2, GameView.stageStates[3]);
        Phone.keys(new int[] {Phone.FIRE}, 22);

        // Stage 2 ends world 1, so a star here unlocks stage 3, the first of world 2.
        result(2, 4000); // stage 2 needs 4000 for one star
        assertEquals(1, GameView.stageLevels[2]);
        assertEquals("stage 3, world 2, unlocked", 3, GameView.stageStates[3]);
        assertEquals(2, GameView.stageStates[4]);
        Phone.keys(new int[] {Phone.FIRE}, 22);
        // Index 1 can only be reached once world 2 is unlocked.
        Phone.keys(new int[] {Phone.DOWN}, 22);
        assertEquals("world 2 selectable", 1, ((SelectMenu)Phone.flow()[11]).getSelectedIndex());
    }
}
