/*
 * Opens Help, flow state 14, and then About, state 15, from the main menu. For each it checks that
 * the first item has more than three lines of text, and then Back returns to state 0.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: the Help and About pages show their text and go back. */
public class JobHelpAboutTest {

    private static void showsTextAndGoesBack(int[] keys, int page) {
        Phone.keys(keys, page);
        String[][] lines = (String[][])Phone.field(Phone.flow()[11], "itemLines");
        assertTrue(lines[0].length > 3);
        Phone.keys(new int[] {Phone.SOFT_RIGHT}, 0);
    }

    @Test
    public void showsHelpAndAbout() throws Exception {
        Phone.start(new String[0]);
        Phone.toMainMenu(false);
        showsTextAndGoesBack(new int[] {Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE}, 14);
        // Back keeps the main-menu selection on Help, so one DOWN reaches About.
        showsTextAndGoesBack(new int[] {Phone.DOWN, Phone.FIRE}, 15);
    }
}
