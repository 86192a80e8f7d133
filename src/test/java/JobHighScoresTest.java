/*
 * Opens High scores and waits until the menu in game slot 10 shows the right title. It checks that
 * list item 1 reads Copper Creek and that the first rank in that stage's table reads "1. 0 ". Two
 * Back presses return to the main menu, state 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: the high-score tables show, one per stage, and Back returns. */
public class JobHighScoresTest {

    private static SelectMenu menu() {
        // The menu sits at index 2 of the array in game slot 10, and it can be null while it
        // loads, which waitForMenu allows for.
        return (SelectMenu)((Object[])Phone.game()[10])[2];
    }

    private static void waitForMenu(final String title) {
        Phone.waitFor(new Phone.Check() { public boolean ok() { return menu() != null && title.equals(((String[])Phone.field(menu(), "titleLines"))[0]); } }, 5000);
    }

    @Test
    public void showsTheTablesAndGoesBack() throws Exception {
        Phone.start(new String[0]);
        Phone.toMainMenu(false);
        Phone.keys(new int[] {Phone.DOWN, Phone.FIRE}, 30);
        waitForMenu("High scores");
        assertEquals("Copper Creek", ((String[][])Phone.field(menu(), "itemLines"))[1][0]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        waitForMenu("Copper Creek");
        assertEquals("1. 0 ", ((String[][])Phone.field(menu(), "itemLines"))[0][0]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.keys(new int[] {Phone.SOFT_RIGHT}, 0);
    }
}
