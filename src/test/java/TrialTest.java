/*
 * With a limit of 2 in DCHOC-12, the MIDlet's own launch leaves a count of 1 in "pc", and each
 * TrialScreen built here raises it by one. On key 2, a count equal to the limit gives the notice
 * form, state 0, and a count of 3 gives the expired form, state 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Trial launches counted in record store "pc" against DCHOC-12: the last allowed launch and the first one past it. */
public final class TrialTest {

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Phone.start(new String[] {"DCHOC-10: trial", "DCHOC-12: 2"});
        Phone.toMainMenu(false);
    }

    @Test
    public void theLimitItselfIsStillAllowed() {
        assertEquals("the MIDlet's own launch", 1, GameView.loadRecord("pc")[0]);
        TrialScreen second = new TrialScreen();
        assertEquals(2, GameView.loadRecord("pc")[0]);
        assertTrue(second.handleKey(2));
        assertEquals("at the limit: the notice form", 0, second.state);
        TrialScreen third = new TrialScreen();
        assertEquals(3, GameView.loadRecord("pc")[0]);
        assertTrue(third.handleKey(2));
        assertEquals("past the limit: the expired form", 1, third.state);
    }
}
