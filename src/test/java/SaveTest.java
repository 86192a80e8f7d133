/*
 * Launches the game with a DCHOC-5 property, reaches the main menu, and checks that saved progress
 * and the settings record survive a reload. The tests run in name order, since the second expects
 * the menu left by the first. reload repeats start-up loading on a fresh 13-slot array, which
 * refills the static progress fields from the record stores; saveNow raises the save flag and
 * waits up to three seconds for the game to clear it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Record stores written by the game and read back by its own loaders (GameView.loadRecord, initGame). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public final class SaveTest {

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Phone.start(new String[] {"DCHOC-5: http://localhost/a!.!http://localhost/b"});
        Phone.toMainMenu(false);
    }

    @Before
    public void firstItem() {
        // Moves up until index 1 (the new-games item) or a lower one is selected, with at most 8
        // presses.
        for(int i = 0; i < 8 && ((SelectMenu)Phone.flow()[11]).getSelectedIndex() > 1; i++) Phone.press(Phone.UP);
    }

    /** Runs the start-up loader again, as a new launch would, on a fresh game array. */
    static Object[] reload() {
        Object[] game = new Object[13];
        GameView.initGame(game, MidletHolder.midletInstance, GameScreen.fontSetA, GameScreen.fontSetB, GameScreen.colorSet);
        return game;
    }

    static void saveNow() {
        GameView.needsSave = true;
        Phone.waitFor(new Phone.Check() { public boolean ok() { return !GameView.needsSave; } }, 3000);
    }

    @Test
    public void a_progressIsSavedAndReloaded() {
        GameView.stage = 2;
        GameView.stageStates[4] = 3;
        GameView.stageLevels[2] = 3;
        GameView.stageScores[2] = 12345;
        GameScreen.gridIndex = 2;
        saveNow();
        // Changing these values after the save means the checks below pass only if reload reads
        // them back from the store.
        GameView.stageStates[4] = 2;
        GameView.stageLevels[2] = 0;
        GameScreen.gridIndex = 0;
        reload();
        assertEquals(2, GameView.stage);
        assertEquals(3, GameView.stageStates[4]);
        assertEquals(3, GameView.stageLevels[2]);
        assertEquals(12345, GameView.stageScores[2]);
        assertEquals("bag size", 2, GameScreen.gridIndex);
        // Here currentLevel follows the stars stored for stage 2.
        assertEquals("stars of the current stage", 3, GameView.currentLevel);
    }

    @Test
    public void b_visitedMoreGamesIsKept() {
        assertEquals("new-games item first", 1, ((SelectMenu)Phone.flow()[11]).getSelectedIndex());
        Phone.keys(new int[] {Phone.FIRE}, 32);
        assertEquals("settings byte 3", 1, GameView.loadRecord("settings")[3]);
        assertTrue("visited after a reload", ((boolean[])reload()[1])[4]);
        Phone.keys(new int[] {Phone.SOFT_RIGHT}, 0);
        assertEquals("the once-visited item is selected", 7, ((SelectMenu)Phone.flow()[11]).getSelectedIndex());
    }
}
