/*
 * Passes two links through DCHOC-5 and checks the new mark in the main menu's itemTypes: index 1
 * is not -1 and index 7 is -1 before the visit. Opening More games sets byte 3 of the settings
 * record to 1, and RIGHT pages to the second link. SOFT_LEFT hands over a URL that starts with the
 * second link and an aid parameter. After Back the mark has moved: index 1 reads -1 and index 7
 * does not.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: "More games" shows as new until visited, pages through the links and hands the chosen one to the phone. */
public class JobMoreGamesTest {

    private static int[] mainMenuTypes() {
        return (int[])Phone.field(Phone.flow()[11], "itemTypes");
    }

    @Test
    public void pagesAndOpensALink() throws Exception {
        Phone.start(new String[] {"DCHOC-5: http://localhost/a!.!http://localhost/b"});
        Phone.toMainMenu(false);
        assertTrue(mainMenuTypes()[1] != -1);
        assertEquals(-1, mainMenuTypes()[7]);
        Phone.keys(new int[] {Phone.FIRE}, 32);
        // The first visit is stored at once, which is why the menu types change after Back.
        assertEquals(1, GameView.loadRecord("settings")[3]);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return MenuScreen.activeMenu == MenuScreen.menuItems[0]; } }, 5000);
        Phone.press(Phone.RIGHT);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return MenuScreen.activeMenu == MenuScreen.menuItems[1]; } }, 5000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return MenuScreen.activeMenu == MenuScreen.helpMenu; } }, 5000);
        assertTrue(MenuScreen.url.startsWith("http://localhost/b&aid=4"));
        Phone.sleep(500);
        // After the handover MenuScreen.selected settles at -2.
        assertEquals(-2, MenuScreen.selected);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return MenuScreen.activeMenu == MenuScreen.menuItems[1]; } }, 5000);
        Phone.keys(new int[] {Phone.SOFT_RIGHT}, 0);
        assertEquals(-1, mainMenuTypes()[1]);
        assertTrue(mainMenuTypes()[7] != -1);
    }
}
