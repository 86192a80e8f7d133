/*
 * Tests digging, surface collapse and dynamite blasts on the stage 0 map. A class-level setup
 * starts the emulated phone, reaches the main menu and enters the stage once, so every test shares
 * one map. Name-ascending order runs both a_ tests while the briefing still holds the game loop
 * away from the map; b_ then ends the briefing and moves the player. Tiles are written with
 * Animation.setTile and gold with SelectMenu.setSlot, and both are read back through tile and the
 * slot getters.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Dig, collapse and blast rules of Animation on stage 0 (the map of src/main/res/stages.txt, start cell 3,3). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public final class DigTest {

    /**
     * This runs once for the class, so the later tests see the map changes made by the earlier
     * ones.
     */
    @BeforeClass
    public static void enterStage0() throws Exception {
        Phone.start(new String[0]);
        Phone.toMainMenu(false);
        Phone.enterStage(0);
    }

    /**
     * Gives the tile index at column x, row y of the current map.
     */
    static int tile(int x, int y) {
        return Animation.getTileIndexAt(Phone.map(), Phone.cell(x, y));
    }

    @Test
    public void a_blastClearsRockInRangeAndMovesOrLosesGold() {
        // Still in the briefing: the game loop leaves the map alone. Row 12, blast from 8 to the left, power 3.
        Object[] slots = SelectMenu.getSharedState();
        // Cells 9 and 8 become background 9, so the blast at 8 has open space only on its right
        // and sends its whole power left.
        Animation.setTile(Phone.map(), Phone.cell(9, 12), 9, -98);
        Animation.setTile(Phone.map(), Phone.cell(8, 12), 9, -98);
        Animation.setTile(Phone.map(), Phone.cell(7, 12), 30, 41);
        Animation.setTile(Phone.map(), Phone.cell(6, 12), 30, 36); // 8 chunks, earth above and below
        SelectMenu.setSlot(slots, Phone.cell(6, 12), -2, 8);
        Animation.setTile(Phone.map(), Phone.cell(6, 11), 30, -98);
        Animation.setTile(Phone.map(), Phone.cell(6, 13), 30, -98);
        Animation.setTile(Phone.map(), Phone.cell(5, 12), 30, 34); // 5 chunks, rock above and below
        SelectMenu.setSlot(slots, Phone.cell(5, 12), -2, 5);
        Animation.setTile(Phone.map(), Phone.cell(5, 11), 30, 41);
        Animation.setTile(Phone.map(), Phone.cell(5, 13), 30, 41);
        Animation.setTile(Phone.map(), Phone.cell(4, 12), 30, 41);
        // Power 3 going left reaches columns 7, 6 and 5 and stops before 4.
        blast(8, 12, 3);
        assertEquals("rock in range cleared", 9, tile(7, 12));
        assertEquals("gold tile cleared", 9, tile(6, 12));
        assertEquals("boxed-in gold cleared", 9, tile(5, 12));
        assertEquals("rock past the power untouched", 41, tile(4, 12));
        // The eight chunks lose a quarter, so 8 - 8/4 = 6, and 6 splits into 3 above and 3 below.
        assertEquals("8 chunks lose a quarter, half goes up", 3, SelectMenu.getSlotValue(slots, Phone.cell(6, 11)));
        assertEquals("and half goes down", 3, SelectMenu.getSlotValue(slots, Phone.cell(6, 13)));
        // The earth tiles that took the gold now read tile 33.
        assertEquals(33, tile(6, 11));
        assertEquals(33, tile(6, 13));
        // The five chunks have rock above and below and no open side, so the slot drops to 0 and
        // the rock stays 41.
        assertEquals("gold with no open neighbour is lost", 0, SelectMenu.getSlotValue(slots, Phone.cell(5, 12)));
        assertEquals(41, tile(5, 11));
    }

    /**
     * Sets off the explosion at x,y and then advances it five steps of 200 ms, so its effects are
     * in place before the asserts run.
     */
    static void blast(int x, int y, int power) {
        Animation.dynamiteExplode(Phone.map(), x, y, 3, power, null, null);
        for(int i = 0; i < 5; i++) Animation.updateExplosion(Phone.map(), 200);
    }

    @Test
    public void a_blastSplitRaysMapEdgeAndOneChunk() {
        // Row 14: open on both sides of 6, so power 6 splits into two rays of 3; the left one stops at bedrock on 4.
        Animation.setTile(Phone.map(), Phone.cell(5, 14), 9, -98);
        Animation.setTile(Phone.map(), Phone.cell(7, 14), 9, -98);
        Animation.setTile(Phone.map(), Phone.cell(4, 14), 30, 44);
        for(int x = 8; x <= 10; x++) Animation.setTile(Phone.map(), Phone.cell(x, 14), 30, 41);
        blast(6, 14, 6);
        // The right ray of 3 covers columns 7, 8 and 9, so 9 is cleared and 10 keeps its rock.
        assertEquals("the right ray goes on alone", 9, tile(9, 14));
        assertEquals(41, tile(10, 14));
        // Row 15: bedrock on the right sends all the power left, past column 0.
        for(int x = 0; x <= 2; x++) Animation.setTile(Phone.map(), Phone.cell(x, 15), 9, -98);
        Animation.setTile(Phone.map(), Phone.cell(4, 15), 30, 44);
        // This rock is a marker that the leftward blast from 3,15 must leave untouched once its
        // ray reaches column 0.
        Animation.setTile(Phone.map(), Phone.cell(13, 14), 30, 41);
        // Bedrock at 4 closes the right side, so all 4 power goes left through columns 2, 1 and 0
        // and then meets the edge.
        blast(3, 15, 4);
        assertEquals("the ray stops at the map's edge", 41, tile(13, 14));
        // Row 16: a 2-chunk tile holding one chunk, earth above and below.
        Animation.setTile(Phone.map(), Phone.cell(12, 16), 30, 44);
        // Tile 32 starts with 2 chunks, and the next line lowers its slot to 1.
        Animation.setTile(Phone.map(), Phone.cell(10, 16), 30, 32);
        SelectMenu.setSlot(SelectMenu.getSharedState(), Phone.cell(10, 16), -2, 1);
        Animation.setTile(Phone.map(), Phone.cell(10, 15), 30, -98);
        Animation.setTile(Phone.map(), Phone.cell(10, 17), 30, -98);
        // Bedrock at 12 sends the power of 2 left from 11 into column 10.
        blast(11, 16, 2);
        // A quarter of 1 rounds down to 0, so no chunk is lost, and the single chunk cannot split,
        // so it all lands below.
        assertEquals("one chunk goes down whole", 1, SelectMenu.getSlotValue(SelectMenu.getSharedState(), Phone.cell(10, 17)));
    }

    @Test
    public void b_digEarthGoldAndCollapse() {
        // Screen state 1 is the playing state that the rest of the test needs before it sends
        // moves.
        Phone.press(Phone.FIRE); // end the briefing
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.screen().getState() == 1; } }, 5000);
        Phone.act(Phone.DOWN);
        Phone.act(Phone.DOWN); // on the ladder at 3,5
        Phone.act(Phone.RIGHT);
        assertEquals("dug earth leaves background 9", 9, tile(4, 5));
        Phone.act(Phone.RIGHT);
        Phone.act(Phone.RIGHT);
        Phone.act(Phone.RIGHT); // at 5,5, next to the 1-chunk gold at 6,5
        // limit is the bag size for the current grid, and the loop fills the dig count up to it.
        int limit = GameScreen.cellSizes[GameScreen.gridIndex];
        while(Animation.getDigCount(Phone.player()) < limit) Animation.incrementDigCount(Phone.player());
        Phone.act(Phone.RIGHT);
        // With the bag full the dig is refused, so the gold tile 31 stays and the count stays at
        // the limit.
        assertEquals("a full bag digs no gold", 31, tile(6, 5));
        assertEquals(limit, Animation.getDigCount(Phone.player()));
        // One free place lets the next dig take the chunk, which brings the count back to limit.
        Animation.decrementDigCount(Phone.player());
        Phone.act(Phone.RIGHT);
        assertEquals("the gold went into the bag", limit, Animation.getDigCount(Phone.player()));
        assertEquals("earth stays behind the gold", 30, tile(6, 5));
        assertEquals(0, SelectMenu.getSlotValue(SelectMenu.getSharedState(), Phone.cell(6, 5)));
        Phone.act(Phone.LEFT);
        Phone.act(Phone.LEFT);
        Phone.act(Phone.UP); // at 3,4, under the surface
        // Before the dig below it, the surface cell at 4,3 shows tile 19.
        assertEquals(19, tile(4, 3));
        Phone.act(Phone.RIGHT);
        assertEquals("the surface above the dug cell collapses", 23, tile(4, 3));
        assertEquals("its right neighbour gets a hole on the left", 19, tile(5, 3));
    }
}
