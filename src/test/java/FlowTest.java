import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Menu flow: back stack and selections (GameView.runCommand and tickTimers, driven by keys). Each test starts and ends in the main menu. */
public final class FlowTest {

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Phone.start(new String[0]);
        Phone.toMainMenu(false);
    }

    @Before
    public void firstItem() {
        // Up to 4 backs, 500 ms apart, recover the main menu if an earlier test failed part way.
        for(int i = 0; i < 4 && Phone.state() != 0; i++) { // back to the main menu after a failed test
            Phone.press(Phone.SOFT_RIGHT);
            Phone.sleep(500);
        }
        // At most 8 presses up, to reach item id 2.
        for(int i = 0; i < 8 && selected() != 2; i++) Phone.press(Phone.UP); // play, the first item
    }

    private static int depth() {
        return ((int[])Phone.flow()[10])[6];
    }

    /**
     * The history stack lives in flow slot 5, and its depth is entry 6 of slot 10. This is only
     * valid while depth() > 0.
     */
    private static int top() {
        return ((short[])Phone.flow()[5])[depth() - 1];
    }

    private static int selected() {
        return ((SelectMenu)Phone.flow()[11]).getSelectedIndex();
    }

    @Test
    public void startChainIsNotInHistory() {
        assertEquals("28, 29, trigger 45 and 7 are not pushed", 0, depth());
    }

    @Test
    public void backPopsAndKeepsSelection() {
        Phone.keys(new int[] {Phone.DOWN, Phone.DOWN, Phone.FIRE}, 4); // main menu item 9: options
        assertEquals(1, depth());
        assertEquals(0, top());
        Phone.keys(new int[] {Phone.SOFT_RIGHT}, 0);
        assertEquals(0, depth());
        assertEquals("selection kept on back", 9, selected());
    }

    @Test
    public void targetOnStackTopCountsAsBack() {
        Phone.keys(new int[] {Phone.DOWN, Phone.DOWN, Phone.FIRE}, 4);
        Phone.keys(new int[] {Phone.DOWN, Phone.FIRE}, 13); // options item 5: erase progress?
        assertEquals(2, depth());
        assertEquals(4, top());
        // A command whose target is the stack top pops instead of pushing, so depth goes from 2 to
        // 1.
        Phone.keys(new int[] {Phone.DOWN, Phone.FIRE}, 4); // No: command 73 targets 4, the stack top
        assertEquals(1, depth());
        assertEquals("back keeps the options selection", 5, selected());
        Phone.keys(new int[] {Phone.SOFT_RIGHT}, 0);
        assertEquals(0, depth());
    }

    @Test
    public void menuWithoutGroupIsRebuiltOnEntry() {
        Phone.keys(new int[] {Phone.FIRE}, 22); // play: world select, group -1
        Phone.keys(new int[] {Phone.DOWN}, 22);
        assertEquals("world 2 is locked", 0, selected());
        Phone.keys(new int[] {Phone.FIRE}, 23);
        // The world select has group -1 and is rebuilt on every entry, so leaving and coming back
        // shows the unlock. The finally block restores 2 for the later tests in this process.
        GameView.stageStates[3] = 3;
        try {
            Phone.keys(new int[] {Phone.SOFT_RIGHT}, 22);
            Phone.keys(new int[] {Phone.DOWN}, 22);
            assertEquals("world 2 unlocked in the rebuilt menu", 1, selected());
        } finally {
            GameView.stageStates[3] = 2;
        }
        Phone.keys(new int[] {Phone.SOFT_RIGHT}, 0);
        assertEquals(0, depth());
    }
}
