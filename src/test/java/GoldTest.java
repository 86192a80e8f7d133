/*
 * Checks how gold is kept on stage 0. The first test works directly on the shared slot array from
 * SelectMenu.getSharedState. The second drives the player through the emulated phone and watches
 * GameScreen's static gold field. Name-ascending order runs the slot test before the second test
 * ends the briefing.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Gold in the map's slots (SelectMenu) and the bag cashed in at the surface (GameScreen), on stage 0. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public final class GoldTest {

    @BeforeClass
    public static void enterStage0() throws Exception {
        Phone.start(new String[0]);
        Phone.toMainMenu(false);
        Phone.enterStage(0);
    }

    @Test
    public void a_slotsHoldTheMapGold() {
        Object[] slots = SelectMenu.getSharedState();
        assertEquals("tile 32 holds 2 chunks", 2, SelectMenu.getSlotValue(slots, Phone.cell(9, 6)));
        assertEquals("earth holds none", 0, SelectMenu.getSlotValue(slots, Phone.cell(10, 10)));
        // Earth cell 10,10 starts empty and serves as a scratch slot.
        int i = Phone.cell(10, 10);
        SelectMenu.addToSlot(slots, i, 5);
        SelectMenu.addToSlot(slots, i, 3);
        assertEquals(8, SelectMenu.getSlotValue(slots, i));
        SelectMenu.reduceSlot(slots, i);
        // 8 - 8/4 = 6.
        assertEquals("a blast loses a quarter, rounded down", 6, SelectMenu.getSlotValue(slots, i));
        SelectMenu.clearSlot(slots, i);
        // clearSlot removes one chunk per call, so 6 becomes 5.
        assertEquals("digging takes one chunk", 5, SelectMenu.getSlotValue(slots, i));
        // Asking for 9999 out of 5 leaves 0 rather than a negative count.
        SelectMenu.takeFromSlot(slots, i, 9999);
        assertEquals("taking more than there is empties the slot", 0, SelectMenu.getSlotValue(slots, i));
        SelectMenu.addToSlot(slots, i, 1);
        assertEquals("an emptied slot takes gold again", 1, SelectMenu.getSlotValue(slots, i));
        // This empties the scratch slot again so the cell holds no gold afterwards.
        SelectMenu.takeFromSlot(slots, i, 1);
    }

    @Test
    public void b_bagIsCashedOnlyAtTheSurface() {
        Phone.press(Phone.FIRE); // end the briefing
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.screen().getState() == 1; } }, 5000);
        Phone.act(Phone.DOWN); // on the ladder at 3,4
        int before = Phone.intField(GameScreen.class, "gold");
        Animation.incrementDigCount(Phone.player());
        Animation.incrementDigCount(Phone.player());
        // The 800 ms wait gives the game loop time to cash in, if it ever did so below the
        // surface.
        Phone.sleep(800);
        assertEquals("no cashing under the surface", 2, Animation.getDigCount(Phone.player()));
        assertEquals(before, Phone.intField(GameScreen.class, "gold"));
        Phone.act(Phone.UP); // on the surface at 3,3
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Animation.getDigCount(Phone.player()) == 0; } }, 3000);
        // Two chunks at 1000 each add 2000.
        assertEquals("1000 gold a chunk", before + 2000, Phone.intField(GameScreen.class, "gold"));
    }
}
