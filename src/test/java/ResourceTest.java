/*
 * Brings the game to its main menu once, then checks the resource loaders against the raw data.
 * The asset test parses the container itself: an int that must equal the file size, an entry
 * count, then one int offset per entry, each entry running up to the next offset. The text test
 * checks loadText for listed, unlisted and negative ids, and how formatTemplate fills %U
 * placeholders.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The resource container (r1) and the texts (l0_0), read by GameView.loadAsset and loadText. */
public final class ResourceTest {

    @BeforeClass
    public static void toMainMenu() throws Exception {
        // the reader caches one file for both threads: test it once the game has loaded its start-up screens
        Phone.start(new String[0]);
        Phone.toMainMenu(false);
    }

    @Test
    public void assetIdIsFileAndEntry() throws Exception {
        InputStream in = ResourceTest.class.getResourceAsStream("/r1");
        byte[] file = new byte[in.available()];
        new DataInputStream(in).readFully(file);
        DataInputStream head = new DataInputStream(new java.io.ByteArrayInputStream(file));
        assertEquals("the header holds the file size", file.length, head.readInt());
        int count = head.readInt();
        int[] offsets = new int[count + 1];
        for(int i = 0; i < count; i++) offsets[i] = head.readInt();
        offsets[count] = file.length; // the last entry runs to the end
        for(int i = 0; i < count; i++) {
            byte[] entry = new byte[offsets[i + 1] - offsets[i]];
            System.arraycopy(file, offsets[i], entry, 0, entry.length);
            // The id puts the container number in the upper 16 bits and the entry index in the
            // lower ones, so entry 3 of r1 is 65536 | 3 = 65539.
            assertArrayEquals("entry " + i, entry, GameView.loadAsset(1 << 16 | i));
        }
        assertNull(GameView.loadAsset(-1));
    }

    @Test
    public void textsAndTemplates() {
        assertEquals("DC Dynamite", GameView.loadText(2));
        // Each escape is two characters in the text, so the title's 11 characters, two backslash-n
        // pairs and "Dig" make the 18 compared.
        assertEquals("line breaks are backslash and n", "DC Dynamite\\n\\nDig", GameView.loadText(54).substring(0, 18));
        assertEquals("an unlisted id is empty", "", GameView.loadText(3));
        assertNull(GameView.loadText(-1));
        assertEquals("", GameView.loadText(-2));
        assertEquals("3 plays left", GameView.formatTemplate(GameView.loadText(466), new String[] {"3"}));
        assertEquals("Energy left: 40%", GameView.formatTemplate(GameView.loadText(69), new String[] {"40"}));
        assertEquals("1 of 2, not %U", GameView.formatTemplate("%0U of %1U, not %U", new String[] {"1", "2"}));
        assertEquals("one argument fills the first %U", "7 and %U", GameView.formatTemplate("%U and %U", new String[] {"7"}));
    }
}
