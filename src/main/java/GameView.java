/*
 * Runs a MIDP game on one full-screen canvas. Platform key callbacks fill small queues that
 * processInputQueue later drains into midlet.onKey; paint draws soft-key labels over whatever
 * midlet.paintScreen drew; helper methods read packed resource files, decode text, play sounds and
 * keep progress in record stores. A second layer is a table-driven screen machine: initState
 * parses a state-table asset into an Object[] whose slot 17 holds the game Object[] filled by
 * initGame, and tickTimers, paintGame and handleKey drive it every frame. tickTimers spreads
 * resource loading over ticks, switches states, keeps a back stack and calls updateGame, whose
 * return value runCommand turns into the next state and its side effects. Every field is static
 * and shared, so setMidlet must run before anything that touches canvas, loadStrings before
 * registerItem, getString or initGame, and initState before drawFade.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Only one instance is created, by setMidlet, and kept in the static field canvas. The static
 * helpers reach the display size, repaints and game-action mapping through that field, so they
 * throw a NullPointerException if called before setMidlet.
 */
public final class GameView extends GameCanvas implements PlayerListener {

    /**
     * Receives every callback this canvas forwards: onKey from processInputQueue and flushKeys,
     * paintScreen from paint, startApp from showNotify and pauseApp from hideNotify. Set by
     * setMidlet.
     */
    private static MidletHolder midlet;

    /**
     * Set by showCanvas just before setCurrent, so the showNotify the platform sends for that
     * switch is consumed once instead of calling midlet.startApp.
     */
    private static boolean ignoreShowNotify;

    // left soft key
    private static int leftSoftKeyId;
    private static String leftSoftKeyText;
    private static Image leftSoftKeyImage;
    /**
     * Registered value (the 0x03 slot in resourceTable) of the item on the left soft key.
     * selectItem compares a new item's value with it to decide which side the new item takes and
     * whether the old one is displaced.
     */
    private static int leftSoftKeyValue;
    // right soft key
    private static int rightSoftKeyId;
    private static String rightSoftKeyText;
    private static Image rightSoftKeyImage;
    /**
     * Same as leftSoftKeyValue, for the right side. selectItem moves the right item aside when a
     * new item with a larger value arrives.
     */
    private static int rightSoftKeyValue;

    /**
     * Created in loadStrings. registerItem stores up to four entries per item under Integer keys
     * whose top byte selects the kind; selectItem and getItemValue read them back.
     */
    private static Hashtable resourceTable;
    /**
     * Bold small monospace font chosen in loadStrings. paint draws soft-key text with it, and
     * lineHeight is derived from its height.
     */
    private static Font font;
    /**
     * paint draws only while this is true. repaintNow sets it around a forced repaint, so repaints
     * that the platform triggers on its own draw nothing.
     */
    private static boolean repainting;
    private static GameView canvas;

    /**
     * Keys currently held, oldest first. keyBufferCount is the index of the last entry, and -1
     * means empty. flushKeys reports every entry as released.
     */
    private static int[] keyBuffer;
    private static int keyBufferCount;
    /**
     * Presses received since the last processInputQueue call, at most five. pressedCount is the
     * last used index, -1 when empty. The releasedKeys and repeatedKeys pairs below follow the
     * same scheme.
     */
    private static int[] pressedKeys;
    private static int pressedCount;
    private static int[] releasedKeys;
    private static int releasedCount;
    private static int[] repeatedKeys;
    private static int repeatedCount;
    /**
     * Each flag is set by its callback even when the matching queue is full, and is cleared by
     * processInputQueue once that queue is drained.
     */
    private static boolean hasPressedKeys = false;
    private static boolean hasReleasedKeys = false;
    private static boolean hasRepeatedKeys = false;

    /**
     * Height of the soft-key band: font height plus 6, set in loadStrings. Menus laid out in
     * tickTimers leave this much room at the bottom.
     */
    private static int lineHeight;
    /**
     * createPlayer passes only the first entry, so every sound asset is handed to the platform as
     * that type.
     */
    private static final String[] mimeTypes = {"audio/midi", "audio/wav", "audio/amr", "audio/mpeg"};

    /**
     * The Player started by playSound or setSoundMode, or null. stopCurrentSound closes and clears
     * it.
     */
    private static Player player;
    /**
     * Asset id and loop count of the last started sound. They are kept so setSoundMode can restart
     * the same sound with the same loops when sound is switched back on. playingId is -1 after
     * stopCurrentSound.
     */
    private static int playingId;
    /**
     * 0 means silent: playSound does nothing while it is 0. setSoundMode sets it to 0 or 3.
     */
    private static int soundMode;
    private static int loopCount;

    /**
     * One-file cache. loadResourceFile reads a packed file into resourceData and records its name,
     * and a later request for the same name reuses those bytes. Any loadText or loadAsset call can
     * replace the cache, so extractEntry must directly follow its own loadResourceFile call, with
     * no other load in between.
     */
    private static String loadedResourceName;
    private static byte[] resourceData;

    /**
     * 24 entries, filled by loadStrings from resource p and then from app properties. getString
     * takes a 1-based index.
     */
    private static String[] stringTable;
    /**
     * Maps each byte of encoded text to a character. It is loaded by the first loadText call that
     * needs it and kept afterwards.
     */
    private static char[] charTable;

    /**
     * Once lockRecords sets this, saveRecord writes only when called with action 1, and the
     * high-score rewrite in runCommand is skipped.
     */
    private static boolean recordsLocked;

    /**
     * TrialScreen created on demand by getProgress and shared through slot 11 of the game
     * Object[].
     */
    private static TrialScreen progress;

    /**
     * Set to request a save. The next updateGame call writes the gamedata record, unless
     * isCheatUnlocked, and clears this flag.
     */
    public static boolean needsSave;

    public static String title;

    public static String creditsText;

    /**
     * Key sequence that state 0 of handleKey compares against the last four mapped key presses. A
     * match sets cheatUnlocked.
     */
    private static int[] cheatSequence = {55, 56, 55, 52};
    /**
     * Once true, it stays true for the session. isCheatUnlocked reports it, and updateGame then
     * skips writing gamedata.
     */
    private static boolean cheatUnlocked = false;

    /**
     * When false, updateGame sets MidletHolder.busy on every call. tickTimers clears it on
     * entering states 0, 4, 10 and 65536.
     */
    public static boolean idle;

    /**
     * Saved in gamedata next to helpShown and tutorialShown, each written as one byte with 1 for
     * true.
     */
    private static boolean musicOn;
    private static boolean sfxOn;

    /**
     * Selected stage index, stored first in gamedata. runCommand sets it from a menu selection or
     * to fixed values, and initGame uses it to index stageLevels.
     */
    public static byte stage;

    /**
     * Six entries each, one per stage, saved and loaded in the gamedata record. A stageStates
     * value of 2 makes addMenuItem show the stage as a locked item. initGame and the reset command
     * start every stage at 2, then set stages 0 and 1 to 3.
     */
    public static byte[] stageStates;
    public static byte[] stageLevels;
    public static int[] stageScores;
    public static int currentLevel;
    private static int bonus;
    private static int coins;
    public static boolean helpShown;
    private static boolean tutorialShown;
    /**
     * Armed by updateGame when it sees game flag 2. On the following call it re-runs updateState
     * for the current state and clears itself.
     */
    public static boolean pendingLoad;

    /**
     * Text arrays decoded in initGame. loadText returns null for any id that fails to decode, so
     * entries can be null.
     */
    public static String[] menuItems;
    public static String[] optionLabels;
    public static String[] helpLines;
    public static String helpTitle;
    public static String[] hintLabels;
    private static String[] itemLabels;
    public static String[] messages;
    /**
     * Rows from loadStageNames. Column 0 of each row serves as the list label and as the table
     * title.
     */
    private static String[][] stageNames;
    /**
     * Indexed [table][rank][k], with gridSizes[0] tables and gridSizes[1] values per rank. Only
     * ranks 0 to 4 are read from or written to the hs record.
     */
    private static int[][][] highScores;
    /**
     * Five ints used by the score screens: [0] number of tables, [1] values per rank, [2] table
     * shown, [3] which of the two score menus is current. In [3], -7 asks updateMenu to leave.
     */
    private static int[] gridSizes;

    /**
     * drawFade fills the screen with fadeColor at fadeAlpha and then resets fadeAlpha to 0, so a
     * fade must be set again on every frame that should show it.
     */
    private static int fadeColor = 0;
    public static int fadeAlpha = 0;
    /**
     * One 32 by 32 tile of ARGB pixels (1024 ints). It is allocated in initState and reused by
     * drawFade for every tile.
     */
    private static int[] fadeBuffer;

    static {
        String[] extensions = {".mid", ".wav", ".amr", ".mp3"};
    }

    /**
     * Sets full-screen mode and gives each key queue five slots, with its count at -1, which every
     * reader treats as empty.
     */
    public GameView() {
        // false keeps the key callbacks active for game-action keys; GameCanvas would otherwise
        // suppress them.
        super(false);
        setFullScreenMode(true);
        keyBuffer = new int[5];
        pressedKeys = new int[5];
        releasedKeys = new int[5];
        repeatedKeys = new int[5];
        keyBufferCount = -1;
        pressedCount = -1;
        releasedCount = -1;
        repeatedCount = -1;
    }

    /**
     * Records a press twice: in keyBuffer, which tracks held keys and grows without limit, and in
     * pressedKeys, which holds at most five presses until processInputQueue drains it. Example: a
     * sixth press within one frame still enters keyBuffer and sets hasPressedKeys, but is not
     * reported through processInputQueue.
     */
    protected final void keyPressed(int keyCode) {
        keyBufferCount++;
        // When the held-key buffer is full, it is replaced by a copy one slot longer, so its
        // length only grows.
        if(keyBufferCount >= keyBuffer.length) {
            int[] oldBuffer = keyBuffer;
            keyBuffer = new int[oldBuffer.length + 1];
            System.arraycopy(oldBuffer, 0, keyBuffer, 0, oldBuffer.length);
        }

        keyBuffer[keyBufferCount] = keyCode;

        // pressedCount reaches at most 4, the last index of the five-slot queue. Further presses
        // in the same frame are left out of the queue.
        if(pressedCount < 4) {
            pressedCount++;
            pressedKeys[pressedCount] = keyCode;
        }

        hasPressedKeys = true;
    }

    /**
     * Closes a player and ignores any exception, so callers can close a player in any state. null
     * is accepted and does nothing.
     */
    private static void closePlayer(Player p) {
        if(p != null) {
            try {
                p.close();
            } catch(Exception e) {
            }
        }
    }

    /**
     * Reads from the shared canvas, so setMidlet must have run.
     */
    public static int getCanvasHeight() {
        return canvas.getHeight();
    }

    /**
     * Opens an existing store without creating it and returns its record with id 1, the single
     * record that saveRecord writes. A missing store or any other failure gives null. Sets
     * MidletHolder.busy before touching storage.
     */
    public static byte[] loadRecord(String recordName) {
        MidletHolder.busy = true;

        byte[] data = null;
        try {
            // With false, a store that was never saved throws here, and the method returns null
            // rather than creating an empty store.
            RecordStore rs = RecordStore.openRecordStore(recordName, false);
            data = rs.getRecord(1);
            rs.closeRecordStore();
        } catch(Exception e) {
        }

        return data;
    }

    /**
     * An asset id packs a file number in the upper 16 bits and an entry index in the lower 16.
     * Example: 65541 gives group 65541 >>> 16 = 1 and index 65541 & 0xFFFF = 5, so entry 5 of
     * resource file r1 is returned. -1 returns null.
     */
    public static byte[] loadAsset(int assetId) {
        byte[] data = null;

        if(assetId != -1) {
            int group = assetId >>> 16;
            int index = assetId & 0xFFFF;
            // Loads or reuses the cached file. extractEntry then copies from that cache, so the
            // two calls must stay together.
            loadResourceFile(new StringBuffer().append("r").append(group).toString());
            data = extractEntry(index);
        }

        return data;
    }

    /**
     * Creates the player for a sound asset, prefetches it if needed, sets the loop count (-1 loops
     * forever in MMAPI) and starts it. Volume is set to 50 when the player offers a VolumeControl.
     * Exceptions are swallowed, so the result may be null or a player that failed to start.
     */
    private static Player startPlayer(int playerId, int loops) {
        Player p = null;
        try {
            p = createPlayer(playerId);
            if(p.getState() != Player.PREFETCHED) {
                p.prefetch();
            }
            p.setLoopCount(loops);

            VolumeControl vc = (VolumeControl)p.getControl("VolumeControl");
            if(vc != null) {
                // Level 50 on the 0 to 100 VolumeControl scale.
                vc.setLevel(50);
            }

            p.start();
        } catch(Exception e) {
        }

        return p;
    }

    /**
     * Copies one entry out of the cached file. The file holds a big-endian entry count at byte 4
     * and a table of four-byte absolute offsets starting at byte 8. An entry ends where the next
     * one starts, and the last entry runs to the end of the array. Example: index 2 reads its
     * offset at 8 + (2 << 2) = 16 and the next offset at 20.
     */
    private static byte[] extractEntry(int index) {
        int totalSize = resourceData.length;
        int entryCount = readCachedInt(4);

        int offset = readCachedInt(8 + (index << 2));
        int size;
        // The last entry has no following offset, so its size is measured against the array
        // length.
        if(index == entryCount - 1) {
            size = totalSize - offset;
        } else {
            int nextOffset = readCachedInt(8 + (index << 2) + 4);
            size = nextOffset - offset;
        }

        byte[] data = new byte[size];
        System.arraycopy(resourceData, offset, data, 0, size);
        return data;
    }

    /**
     * Fills placeholders. With one argument it replaces %U; with more, argument i replaces %iU.
     * Example: %0U/%1U with {3, 10} gives 3/10. Only the first occurrence of each placeholder is
     * replaced. Any exception, such as a null args array, returns what was built so far.
     */
    public static String formatTemplate(String template, String[] args) {
        String result = template;
        try {
            if(args.length == 1) {
                result = replaceFirst(result, "%U", args[0]);
            } else {
                for(int i = 0; i < args.length; i++) {
                    result = replaceFirst(result, new StringBuffer().append("%").append(i).append("U").toString(), args[i]);
                }
            }
        } catch(Exception e) {
        }

        return result;
    }

    /**
     * Called from the game loop to deliver queued input on that thread: presses, then releases,
     * then repeats, reported through midlet.onKey with actions 0, 1 and 2. Each queue is emptied
     * and its flag cleared after delivery, so queued events are not delivered twice.
     */
    public static void processInputQueue() {
        if(hasPressedKeys) {
            for(int i = 0; i <= pressedCount; i++) {
                flushKeys(3);
                int key = pressedKeys[i];
                // -6 goes to the item on the left soft key and -7 to the item on the right one,
                // both as action 3 with the item's id instead of the key code. When that side has
                // no item (id -1), the press is dropped.
                if(key != -6 && key != -6) {
                    if(key == -7 || key == -7) {
                        if(rightSoftKeyId != -1) {
                            midlet.onKey(rightSoftKeyId, 3);
                        }
                    } else {
                        midlet.onKey(key, 0);
                    }
                } else if(leftSoftKeyId != -1) {
                    midlet.onKey(leftSoftKeyId, 3);
                }
            }

            hasPressedKeys = false;
            pressedCount = -1;
        }

        if(hasReleasedKeys) {
            for(int i = 0; i <= releasedCount; i++) {
                int key = releasedKeys[i];
                int removed = 0;

                // Compacts keyBuffer the same way keyReleased does, shifting later entries left
                // past copies of the released key before the release is reported.
                for(int j = 0; j <= keyBufferCount; j++) {
                    if(keyBuffer[j] == key) {
                        removed++;
                    }

                    if(j + removed <= keyBufferCount) {
                        keyBuffer[j] = keyBuffer[j + removed];
                    }
                }

                keyBufferCount -= removed;
                // Releases of -6 and -7 are taken out of the held-key buffer but not reported as
                // key releases; their presses went out as soft-key item actions.
                if(key != -6 && key != -6 && key != -7 && key != -7) {
                    midlet.onKey(key, 1);
                }
            }

            hasReleasedKeys = false;
            releasedCount = -1;
        }

        // keyRepeated queues repeats only for keys other than -6 and -7; they are reported as
        // action 2.
        if(hasRepeatedKeys) {
            for(int i = 0; i <= repeatedCount; i++) {
                int key = repeatedKeys[i];
                midlet.onKey(key, 2);
            }

            hasRepeatedKeys = false;
            repeatedCount = -1;
        }
    }

    /**
     * Forces a synchronous repaint. serviceRepaints makes paint run before it returns, so paint
     * sees repainting as true and draws. Calling repaint alone would let paint run later, with the
     * flag already false.
     */
    public static void repaintNow() {
        repainting = true;
        canvas.repaint();
        canvas.serviceRepaints();
        repainting = false;
    }

    /**
     * Makes saveRecord skip writes that do not pass action 1. Nothing here unlocks it again.
     */
    public static void lockRecords() {
        recordsLocked = true;
    }

    /**
     * Treats becoming visible as a resume and calls midlet.startApp, except for the one
     * notification that follows showCanvas. Any Throwable from startApp is swallowed.
     */
    protected final void showNotify() {
        if(ignoreShowNotify) {
            ignoreShowNotify = false;
        } else {
            try {
                midlet.startApp();
            } catch(Throwable t) {
            }
        }
    }

    /**
     * Decodes an asset's bytes, loaded through loadAsset, as an image. -1 gives null.
     */
    public static Image loadImage(int assetId) {
        Image img = null;
        if(assetId != -1) {
            byte[] data = loadAsset(assetId);
            img = Image.createImage(data, 0, data.length);
        }

        return img;
    }

    /**
     * Empties both soft keys; paint and processInputQueue skip a side whose id is -1. The stored
     * values stay, but selectItem compares them only while the matching id is set.
     */
    public static void clearPending() {
        leftSoftKeyId = -1;
        leftSoftKeyImage = null;
        leftSoftKeyText = null;
        rightSoftKeyId = -1;
        rightSoftKeyImage = null;
        rightSoftKeyText = null;
    }

    /**
     * Normalises a key code to a number-key code. Digits, star and pound are returned unchanged.
     * Other keys go through the canvas game-action mapping: FIRE to 5, UP to 2, DOWN to 8, LEFT to
     * 4, RIGHT to 6. Anything without one of these actions gives 0. Callers then compare only
     * against KEY_NUM constants, so navigation keys and the keypad behave the same.
     */
    public static int mapKeyToAction(int keyCode) {
        if((keyCode < KEY_NUM0 || keyCode > KEY_NUM9) && keyCode != KEY_STAR && keyCode != KEY_POUND) {
            int gameAction = 0;
            try {
                // getGameAction may throw for a code the device does not know. The exception
                // leaves gameAction at 0, and the method returns 0.
                gameAction = canvas.getGameAction(keyCode);
            } catch(Exception e) {
            }

            if(gameAction != 0) {
                int mapped;
                if(gameAction == FIRE) {
                    mapped = KEY_NUM5;
                } else if(gameAction == UP) {
                    mapped = KEY_NUM2;
                } else if(gameAction == DOWN) {
                    mapped = KEY_NUM8;
                } else if(gameAction == LEFT) {
                    mapped = KEY_NUM4;
                } else if(gameAction == RIGHT) {
                    mapped = KEY_NUM6;
                } else {
                    mapped = 0;
                }

                return mapped;
            } else {
                return 0;
            }
        } else {
            return keyCode;
        }
    }

    /**
     * Font height plus 6; valid after loadStrings.
     */
    public static int getLineHeight() {
        return lineHeight;
    }

    // keys 0x00/0x01/0x02/0x03 << 24 | itemId hold text id, text, image and value
    public static void registerItem(int itemId, int textId, Image image, int value) {
        // Needs resourceTable from loadStrings. The 0x00 and 0x03 slots hold boxed ints.
        // getItemValue and selectItem unbox the 0x03 slot, so an item must be registered before
        // either of them sees its id.
        resourceTable.put(new Integer(0x00000000 | itemId), new Integer(textId));
        // The label is decoded once here. selectItem and paint use this stored string and do not
        // call loadText again.
        resourceTable.put(new Integer(0x01000000 | itemId), loadText(textId));
        // Without an image no 0x02 slot is stored, so selectItem reads null and paint draws the
        // label as outlined text instead.
        if(image != null) {
            resourceTable.put(new Integer(0x02000000 | itemId), image);
        }

        resourceTable.put(new Integer(0x03000000 | itemId), new Integer(value));
    }

    /**
     * Returns decoded text for an id built like an asset id: the upper 16 bits pick file
     * l0_<group> and the lower 16 the entry. -1 gives null and -2 the empty string. Each byte of
     * the entry is an index into charTable. Example: 261 selects entry 261 of l0_0, and a
     * three-byte entry becomes a three-character string. Any failure returns null.
     */
    public static String loadText(int textId) {
        String result = null;

        if(textId != -1) {
            if(textId == -2) {
                return "";
            }

            try {
                // The character table is entry 0 of l0_0. Two bytes are skipped, then a
                // modified-UTF string holds the characters in index order. It is read once and
                // kept for the session.
                if(charTable == null) {
                    loadResourceFile(new StringBuffer().append("l").append(0).append("_").append(0).toString());
                    byte[] encodingData = extractEntry(0);
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(encodingData));
                    in.readByte();
                    in.readByte();
                    String charTableStr = in.readUTF();
                    in.close();
                    charTable = charTableStr.toCharArray();
                }

                int group = textId >>> 16;
                int index = textId & 0xFFFF;

                // Replaces the cached resource file, so alternating text and asset lookups reread
                // their files each time.
                loadResourceFile(new StringBuffer().append("l").append(0).append("_").append(group).toString());
                byte[] textData = extractEntry(index);

                StringBuffer sb = new StringBuffer(textData.length);
                for(int i = 0; i < textData.length; i++) {
                    // & 0xFF turns the signed byte into 0..255, so bytes above 127 reach entries
                    // 128 to 255 of the table.
                    sb.append(charTable[textData[i] & 0xFF]);
                }

                result = sb.toString();
            } catch(Exception e) {
            }

            return result;
        } else {
            return null;
        }
    }

    /**
     * Returns the 0x03 value that registerItem stored. For an unregistered id the lookup gives
     * null and the unboxing throws a NullPointerException.
     */
    private static int getItemValue(int itemId) {
        return ((Integer)resourceTable.get(new Integer(0x03000000 | itemId))).intValue();
    }

    public static int getCanvasWidth() {
        return canvas.getWidth();
    }

    /**
     * Replaces the current sound with soundId, looping loops times (-1 means forever). Skipped
     * while soundMode is 0 or the id is -1. The id and loop count are kept so setSoundMode can
     * restart the sound.
     */
    private static void playSound(int soundId, int loops) {
        if(soundMode != 0 && soundId != -1) {
            closePlayer(null);
            // Closes the running player first, so only one sound plays at a time.
            stopCurrentSound();
            loopCount = loops;
            player = startPlayer(soundId, loops);
            playingId = soundId;
        }
    }

    /**
     * Reads a packed resource into the one-file cache. The first four bytes give the total size in
     * bytes, counting themselves. An array of that size is made, and the rest of the stream is
     * read into positions 4 onward. Example: a header of 1000 gives a 1000-byte array with bytes 4
     * to 999 from the file. Returns false if the resource is absent or reading fails.
     */
    private static boolean loadResourceFile(String resourceName) {
        boolean loaded = false;

        // A repeated request for the cached file returns at once without opening a stream.
        if(resourceName.equals(loadedResourceName)) {
            loaded = true;
        } else {
            MidletHolder.busy = true;
            // The cache is cleared before reading, so after a failed load no old name matches and
            // the next request reads again.
            loadedResourceName = null;
            resourceData = null;

            try {
                resourceData = new byte[4];

                InputStream in = canvas.getClass().getResourceAsStream(resourceName);
                if(in != null) {
                    in.read(resourceData, 0, 4);
                    int totalSize = readCachedInt(0);
                    int pos = 4;
                    resourceData = new byte[totalSize];

                    // read may return fewer bytes than asked for, so the loop keeps reading until
                    // the array is full.
                    while(pos < totalSize) {
                        int n = in.read(resourceData, pos, totalSize - pos);
                        pos += n;
                    }

                    in.close();
                    loadedResourceName = resourceName;
                    loaded = true;
                }
            } catch(Exception e) {
            }
        }

        return loaded;
    }

    /**
     * String slot 22 (stringTable[21]) holds a number that selects a text id from the third row of
     * the table. A one-character result counts as no hint, and the method returns the empty string
     * rather than null.
     */
    public static String getHintText(int hintId) {
        String result = null;
        int[][] hintTextIds = {{-1, 454, 451, 455, 456}, {-1, 452, 451, 453, -1}, {-1, 457, 451, 458, 459}};

        String str = stringTable[21];
        if(str != null) {
            int selectedIndex = Integer.parseInt(str);
            result = loadText(hintTextIds[2][selectedIndex]);
            if(result != null && result.length() == 1) {
                result = null;
            }
        }

        if(result == null) {
            result = "";
        }

        return result;
    }

    /**
     * Puts a registered item on a soft key. Action 1 forces the left side, and any other non-zero
     * action forces the right. Action 0 places by value: values 0 and 1 go left, but go right when
     * the left item's value is not larger. Other values go right, but go left when the right
     * item's value is not smaller. A displaced item moves to the opposite side after clearPending
     * empties both sides.
     */
    public static void selectItem(int itemId, int action) {
        String text = (String)resourceTable.get(new Integer(0x01000000 | itemId));
        Image image = (Image)resourceTable.get(new Integer(0x02000000 | itemId));
        int value = ((Integer)resourceTable.get(new Integer(0x03000000 | itemId))).intValue();
        boolean onLeft = true;
        int displacedId = -1;

        if(action == 0) {
            if(value == 0 || value == 1) {
                if(leftSoftKeyId != -1) {
                    // Example: left holds value 1 and the new item has value 0. The old left item
                    // is displaced and re-added with action 3, so it lands on the right, and the
                    // new item takes the left.
                    if(value < leftSoftKeyValue) {
                        displacedId = leftSoftKeyId;
                    } else {
                        onLeft = false;
                    }
                } else if(rightSoftKeyId != -1) {
                }
            } else if(rightSoftKeyId == -1) {
                onLeft = false;
            } else if(value > rightSoftKeyValue) {
                displacedId = rightSoftKeyId;
                onLeft = false;
            }

            // clearPending empties both sides before the displaced item is re-added, so an item
            // already on the other side does not stay.
            if(displacedId != -1) {
                clearPending();
                if(onLeft) {
                    selectItem(displacedId, 3);
                } else {
                    selectItem(displacedId, 1);
                }
            }
        } else if(action != 1) {
            onLeft = false;
        }

        if(onLeft) {
            leftSoftKeyId = itemId;
            leftSoftKeyImage = image;
            leftSoftKeyText = text;
            leftSoftKeyValue = value;
        } else {
            rightSoftKeyId = itemId;
            rightSoftKeyImage = image;
            rightSoftKeyText = text;
            rightSoftKeyValue = value;
        }
    }

    /**
     * Closes the player but keeps the reference and playingId, unlike stopCurrentSound, so
     * setSoundMode still finds a player to restart.
     */
    public static void stopSound() {
        if(player != null) {
            closePlayer(player);
        }
    }

    /**
     * Makes the canvas current and flags the showNotify that follows, so that notification does
     * not call midlet.startApp.
     */
    public static void showCanvas(boolean force) {
        ignoreShowNotify = true;
        Display.getDisplay(MidletHolder.midletInstance).setCurrent(canvas);
    }

    public static void stopAll() {
        closePlayer(null);
    }

    /**
     * Queues a repeat for any key except -6 and -7, at most five per frame. Those two keys are not
     * passed on as repeats.
     */
    protected final void keyRepeated(int keyCode) {
        if(keyCode != -6 && keyCode != -6 && keyCode != -7 && keyCode != -7) {
            if(repeatedCount < 4) {
                repeatedCount++;
                repeatedKeys[repeatedCount] = keyCode;
            }

            hasRepeatedKeys = true;
        }
    }

    /**
     * Draws only during repaintNow. The midlet paints the screen first, then the clip is reset to
     * the whole canvas so a clip the midlet left cannot cut off the soft-key labels. Labels sit 2
     * px from the sides and bottom. Images are placed by their own size. Text is drawn four times
     * in black at one-pixel offsets and once in white on top, giving an outline.
     */
    public final void paint(Graphics g) {
        if(repainting) {
            midlet.paintScreen(g);
            g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());

            int width = canvas.getWidth();
            int height = canvas.getHeight() - 2;
            g.setFont(font);

            if(leftSoftKeyId != -1) {
                if(leftSoftKeyImage != null) {
                    // With a TOP anchor, subtracting the image height puts the image's bottom edge
                    // at height, 2 px above the canvas bottom.
                    g.drawImage(leftSoftKeyImage, 2, height - leftSoftKeyImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                } else {
                    // outlined text
                    g.setColor(0);
                    g.drawString(leftSoftKeyText, 2, height - 1, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString(leftSoftKeyText, 3, height - 1 - 1, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString(leftSoftKeyText, 4, height - 1, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString(leftSoftKeyText, 3, height - 1 + 1, Graphics.BOTTOM | Graphics.LEFT);
                    g.setColor(16777215);
                    g.drawString(leftSoftKeyText, 3, height - 1, Graphics.BOTTOM | Graphics.LEFT);
                }
            }

            if(rightSoftKeyId != -1) {
                if(rightSoftKeyImage != null) {
                    g.drawImage(rightSoftKeyImage, width - 2 - rightSoftKeyImage.getWidth(), height - rightSoftKeyImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                } else {
                    // RIGHT anchoring makes the text end 2 px from the right edge, with the four
                    // black copies offset by one pixel around it.
                    int textX = width - 2;
                    int textY = height - 1;
                    g.setColor(0);
                    g.drawString(rightSoftKeyText, textX - 1, textY, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawString(rightSoftKeyText, textX, textY - 1, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawString(rightSoftKeyText, textX + 1, textY, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawString(rightSoftKeyText, textX, textY + 1, Graphics.BOTTOM | Graphics.RIGHT);
                    g.setColor(16777215);
                    g.drawString(rightSoftKeyText, textX, textY, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
        }

    }

    /**
     * Player events are received, but nothing is done with them.
     */
    public final void playerUpdate(Player player, String eventType, Object eventData) {
    }

    /**
     * Removes the released key from keyBuffer by shifting later entries left by the number of
     * matches seen so far, then queues the release (at most five per frame) for processInputQueue.
     * Example: buffer [4, 6, 8] with 6 released; at index 1 the match is counted and 8 moves into
     * that slot, leaving [4, 8] with keyBufferCount 1.
     */
    protected final void keyReleased(int keyCode) {
        int removed = 0;

        for(int i = 0; i <= keyBufferCount; i++) {
            if(keyBuffer[i] == keyCode) {
                removed++;
            }

            if(i + removed <= keyBufferCount) {
                keyBuffer[i] = keyBuffer[i + removed];
            }
        }

        keyBufferCount -= removed;
        if(releasedCount < 4) {
            releasedCount++;
            releasedKeys[releasedCount] = keyCode;
        }

        hasReleasedKeys = true;
    }

    /**
     * Replaces a whole store: it is deleted and, when data is not null, recreated holding that one
     * record. As the first record in a new store it gets id 1, which is what loadRecord reads.
     * null data just deletes. While recordsLocked is set, only action 1 writes. Failures are
     * swallowed.
     */
    public static void saveRecord(String recordName, byte[] data, int action) {
        MidletHolder.busy = true;

        if(!recordsLocked || action == 1) {
            try {
                // Deleting a store that does not exist throws; the exception is ignored so the
                // write can proceed.
                RecordStore.deleteRecordStore(recordName);
            } catch(Exception e) {
            }

            if(data != null) {
                try {
                    RecordStore rs = RecordStore.openRecordStore(recordName, true);
                    rs.addRecord(data, 0, data.length);
                    rs.closeRecordStore();
                } catch(Exception e) {
                }

            }
        }
    }

    /**
     * Replaces only the first match, and returns the text unchanged when search is absent.
     * Example: replacing %U with x in a%Ub%U gives axb%U.
     */
    private static String replaceFirst(String text, String search, String replacement) {
        int pos = text.indexOf(search);
        if(pos >= 0) {
            return new StringBuffer()
                .append(text.substring(0, pos))
                .append(replacement)
                .append(text.substring(pos + search.length()))
                .toString();
        }

        return text;
    }

    /**
     * Big-endian int from the cached file. & 255 on each byte stops sign extension from setting
     * high bits.
     */
    private static int readCachedInt(int offset) {
        return (resourceData[offset] & 255) << 24
            | (resourceData[offset + 1] & 255) << 16
            | (resourceData[offset + 2] & 255) << 8
            | resourceData[offset + 3] & 255;
    }

    /**
     * Creates the singleton canvas on the first call only, then stores the midlet; later calls
     * only swap the midlet.
     */
    public static void setMidlet(MidletHolder midletInstance) {
        if(canvas == null) {
            canvas = new GameView();
        }

        midlet = midletInstance;
    }

    /**
     * Closes the player and forgets both it and its id, so setSoundMode then has nothing to
     * restart.
     */
    public static void stopCurrentSound() {
        closePlayer(player);
        playingId = -1;
        player = null;
    }

    /**
     * Treats hiding as a pause of the midlet; any Throwable is swallowed.
     */
    protected final void hideNotify() {
        try {
            midlet.pauseApp();
        } catch(Throwable t) {
        }
    }

    /**
     * Builds a player over the asset's bytes, with the canvas as listener. Any failure returns
     * null; startPlayer's next getState call then throws inside its own try, and startPlayer
     * returns null.
     */
    private static Player createPlayer(int soundId) {
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(loadAsset(soundId)), mimeTypes[0]);
            p.addPlayerListener(canvas);
            return p;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Sets up text and soft-key state. Resource p holds pairs of a 1-based slot byte and a
     * modified-UTF string, read until end of stream; app properties with suffixes 1 to 24 then
     * override any slot they supply. Example: a pair (3, x) fills stringTable[2], which
     * getString(3) returns. Also creates resourceTable, empties both soft keys and picks the label
     * font.
     */
    public static void loadStrings() {
        MidletHolder.busy = true;

        stringTable = new String[24];

        try {
            InputStream in = canvas.getClass().getResourceAsStream("p");
            if(in != null) {
                DataInputStream dis = new DataInputStream(in);

                try {
                    // The loop ends only at end of stream, when readByte or readUTF throws
                    // EOFException; that handler closes the stream.
                    while(true) {
                        byte index = dis.readByte();
                        stringTable[index - 1] = dis.readUTF();
                    }
                } catch(EOFException e) {
                    dis.close();
                }
            }
        } catch(Exception e) {
        }

        // An app property present for slot i replaces what resource p gave it; an absent property
        // leaves the slot unchanged.
        for(int i = 1; i <= 24; i++) {
            String str = MidletHolder.midletInstance.getAppProperty(new StringBuffer().append("DCHOC-").append(i).toString());
            if(str != null) {
                stringTable[i - 1] = str;
            }
        }

        String[] args = new String[1];
        args[0] = loadText(2);
        resourceTable = new Hashtable();

        leftSoftKeyId = -1;
        rightSoftKeyId = -1;

        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Example: a 12 px font gives a line height of 18.
        lineHeight = font.getHeight() + 2 + 2 + 2;
    }

    /**
     * 1-based: getString(1) returns stringTable[0]. Slots that neither resource p nor a property
     * filled are null.
     */
    public static String getString(int index) {
        return stringTable[index - 1];
    }

    /**
     * Action 0 reports every held key to the midlet as released (action 1) and empties keyBuffer.
     * Other actions leave the buffer untouched.
     */
    public static void flushKeys(int action) {
        if(action == 0) {
            for(int i = 0; i <= keyBufferCount; i++) {
                midlet.onKey(keyBuffer[i], 1);
            }

            keyBufferCount = -1;
        }

    }

    /**
     * Creates the TrialScreen on first use; initGame stores the same instance in game slot 11.
     */
    public static TrialScreen getProgress() {
        if(progress == null) {
            progress = new TrialScreen();
        }

        return progress;
    }

    /**
     * Builds the game Object[] that tickTimers later reaches through its own slot 17. Slot 1 is an
     * 11-flag boolean array. Slot 2 holds six ints: [0] is the 5000 ms timer of mode 29 and [2]
     * the music id playing (-1 for none). Slots 6, 7 and 9 to 12 hold fonts, selection, score
     * state, TrialScreen and GameScreen. Progress is reset, then replaced from the gamedata
     * record; the sound flag comes from settings, and menu and help texts are decoded.
     */
    public static void initGame(Object[] state, DCDynamite app, Object[] textFont, Object[] optionFont, Object[] helpFont) {
        state[1] = new boolean[11];
        state[2] = new int[6];
        ((int[])state[2])[0] = 5000;
        ((int[])state[2])[2] = -1;
        ((boolean[])state[1])[6] = false;

        state[9] = new int[1];
        ((boolean[])state[1])[1] = false;
        state[12] = new GameScreen();

        needsSave = false;
        stage = 0;
        stageStates = new byte[6];
        stageLevels = new byte[6];
        stageScores = new int[6];
        currentLevel = 0;
        bonus = 0;

        // Every stage starts with state 2; stages 0 and 1 are set to 3 below.
        for(byte i = 0; i < 6; i = (byte)(i + 1)) {
            if(i < 6) {
                stageStates[i] = 2;
            } else {
                stageStates[i] = 4;
            }

            stageScores[i] = 0;
        }

        stageStates[0] = 3;

        for(int i = 1; i <= 1; i++) {
            stageStates[i] = 3;
        }

        musicOn = false;
        sfxOn = false;
        helpShown = false;
        tutorialShown = false;

        state[7] = textFont;
        // Flag 5 is true when string slot 5 was supplied; isItemVisible uses it to show main-menu
        // items 1 and 7.
        boolean hasProgress = stringTable[4] != null;
        ((boolean[])state[1])[5] = hasProgress;

        Object[] scoreState = new Object[4];
        scoreState[1] = new boolean[1];

        gridSizes = new int[5];
        // The number of stage-name rows decides how many score tables exist. With gridSizes[1] =
        // 1, each rank holds one value.
        String[][] names = MidletHolder.midletInstance.loadStageNames();

        gridSizes[0] = names.length;
        gridSizes[1] = 1;
        // The middle dimension is 6, but loadHighScores and the reset in runCommand use ranks 0 to
        // 4.
        highScores = new int[gridSizes[0]][6][gridSizes[1]];

        loadHighScores();

        state[10] = scoreState;

        state[11] = getProgress();
        // Flag 6 ends up equal to TrialScreen.enabled; getMenuText uses it to swap the first item
        // of menu 3.
        boolean trialEnabled = (((TrialScreen)state[11]).enabled ? 4 : 2) == 4;

        ((boolean[])state[1])[6] = trialEnabled;

        try {
            Object[] fontData = new Object[3];
            SelectMenu.initFont(fontData, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
            state[6] = fontData;
        } catch(Exception e) {
        }

        GameScreen.setPalettes(textFont, optionFont, helpFont);

        // gamedata layout, matching the writer in updateGame: a stage byte, four boolean bytes and
        // a bonus int; then six times a state byte, a level byte and a score int; then a grid
        // index byte and a coins int, 50 bytes in all. A truncated record ends in an IOException
        // that keeps the fields read so far.
        byte[] recordData = loadRecord("gamedata");
        if(recordData != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
                DataInputStream dis = new DataInputStream(bais);

                stage = dis.readByte();
                musicOn = dis.readByte() == 1 ? true : false;
                sfxOn = dis.readByte() == 1 ? true : false;
                helpShown = dis.readByte() == 1 ? true : false;
                tutorialShown = dis.readByte() == 1 ? true : false;
                bonus = dis.readInt();

                for(byte i = 0; i < 6; i = (byte)(i + 1)) {
                    stageStates[i] = dis.readByte();
                    // Negative bytes in the record are replaced with the defaults 2 and 0.
                    if(stageStates[i] < 0) {
                        stageStates[i] = 2;
                    }

                    stageLevels[i] = dis.readByte();
                    if(stageLevels[i] < 0) {
                        stageLevels[i] = 0;
                    }

                    stageScores[i] = dis.readInt();
                }

                GameScreen.gridIndex = dis.readByte();
                coins = dis.readInt();
                // The current level is the saved level of the saved stage.
                currentLevel = stageLevels[stage] >= 0 ? stageLevels[stage] : 0;
            } catch(IOException e) {
            }
        }

        ((int[])state[2])[2] = -1;

        // Only byte 3 of the four-byte settings record is used: 1 sets flag 4, which saveSettings
        // writes back.
        byte[] settingsData = loadRecord("settings");
        if(settingsData != null) {
            boolean sound = settingsData[3] == 1;
            ((boolean[])state[1])[4] = sound;
        }

        loadText(100);

        // Slots 2 and 3 of menuItems stay null.
        menuItems = new String[6];
        menuItems[0] = loadText(261);
        menuItems[1] = loadText(262);
        menuItems[4] = loadText(265);
        menuItems[5] = loadText(266);

        String[] extraLabels = new String[2];
        extraLabels[0] = loadText(373);

        optionLabels = new String[6];
        optionLabels[0] = loadText(66);
        optionLabels[1] = loadText(69);
        optionLabels[2] = loadText(96);
        optionLabels[3] = loadText(98);
        optionLabels[4] = loadText(97);
        optionLabels[5] = loadText(99);

        helpLines = new String[17];
        helpLines[0] = loadText(345);
        helpLines[1] = loadText(346);
        helpLines[2] = loadText(348);
        helpLines[3] = loadText(349);
        helpLines[4] = loadText(350);
        helpLines[5] = loadText(351);
        helpLines[6] = loadText(352);
        helpLines[7] = loadText(353);
        helpLines[8] = loadText(354);
        helpLines[9] = loadText(355);
        helpLines[10] = loadText(356);
        helpLines[11] = loadText(357);
        helpLines[12] = loadText(364);
        helpLines[13] = loadText(365);
        helpLines[14] = loadText(366);
        helpLines[15] = loadText(367);
        helpLines[16] = loadText(368);

        helpTitle = loadText(347);

        hintLabels = new String[2];
        hintLabels[0] = loadText(93);
        hintLabels[1] = loadText(170);

        itemLabels = new String[9];
        itemLabels[0] = loadText(157);
        itemLabels[1] = loadText(158);
        itemLabels[2] = loadText(159);
        itemLabels[3] = loadText(160);
        itemLabels[4] = loadText(161);
        itemLabels[5] = loadText(162);
        itemLabels[6] = loadText(163);
        itemLabels[7] = loadText(164);
        itemLabels[8] = loadText(165);

        loadText(166);
        loadText(167);

        messages = new String[2];
        messages[0] = loadText(10);
        messages[1] = loadText(11);

        title = loadText(101);
        creditsText = loadText(102);

        if((GameScreen)state[12] != null) {
            ((GameScreen)state[12]).releaseBuffers();
        }

        // No music update is pending until markLoaded sets flag 2 and updateGame sees it.
        pendingLoad = false;
    }

    /**
     * Runs once per tick for the current state (mode) and returns a command for runCommand: -1 for
     * nothing, -2 for the first entry of the active frame list, -3 for back, or a command id such
     * as 18. Before the per-mode work, it writes any pending save, applies a pending music update
     * and consumes the repaint and loaded flags.
     */
    private static int updateGame(Object[] state, int mode, int delta) {
        // Writes the fields in exactly the order initGame reads them. While isCheatUnlocked is
        // true the write is skipped, but needsSave is still cleared.
        if(needsSave) {
            if(!isCheatUnlocked()) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                try {
                    dos.writeByte(stage);
                    if(musicOn) {
                        dos.writeByte(1);
                    } else {
                        dos.writeByte(0);
                    }

                    if(sfxOn) {
                        dos.writeByte(1);
                    } else {
                        dos.writeByte(0);
                    }

                    if(helpShown) {
                        dos.writeByte(1);
                    } else {
                        dos.writeByte(0);
                    }

                    if(tutorialShown) {
                        dos.writeByte(1);
                    } else {
                        dos.writeByte(0);
                    }

                    dos.writeInt(bonus);

                    for(byte i = 0; i < 6; i = (byte)(i + 1)) {
                        dos.writeByte(stageStates[i]);
                        dos.writeByte(stageLevels[i]);
                        dos.writeInt(stageScores[i]);
                    }

                    dos.writeByte(GameScreen.gridIndex);
                    dos.writeInt(coins);
                    dos.close();
                    saveRecord("gamedata", baos.toByteArray(), 0);
                } catch(IOException e) {
                }
            }

            needsSave = false;
        }

        // pendingLoad was armed on an earlier tick by the loaded flag. It re-runs updateState for
        // the current state id, so music restarts after markLoaded forgot the music id.
        if(pendingLoad) {
            updateState(state, ((int[])state[2])[1]);
            pendingLoad = false;
        }

        if(!idle) {
            MidletHolder.busy = true;
        }

        // Flag 9 is set by requestRepaint. It is consumed here, and command 0 is returned instead
        // of running this tick's mode logic.
        if(((boolean[])state[1])[9]) {
            ((boolean[])state[1])[9] = false;
            return 0;
        }

        // Flag 2 is set by markLoaded. It arms pendingLoad for the next tick. In mode 36 it also
        // returns command 18 at once, unless the GameScreen reports one of the listed states or is
        // paused.
        if(((boolean[])state[1])[2]) {
            ((boolean[])state[1])[2] = false;
            pendingLoad = true;

            if(mode == 36 && ((GameScreen)state[12]).getState() != 3 && ((GameScreen)state[12]).getState() != 4 && ((GameScreen)state[12]).getState() != 7 && ((GameScreen)state[12]).getState() != 11 && ((GameScreen)state[12]).getState() != 5 && !((GameScreen)state[12]).paused && ((GameScreen)state[12]).getState() != 14 && ((GameScreen)state[12]).getState() != 12) {
                return 18;
            }
        }

        switch(mode) {
            case 28:
                // Mode 28 plays the animation in game slot 8 until it reports finished, then
                // returns -2. handleKey can jump it to the last frame.
                if(((Animation)state[8]).isFinished()) {
                    return -2;
                }

                ((Animation)state[8]).advance(delta);
                break;
            // Mode 29 counts the slot 2[0] timer down by delta ms. Example: 5000 with 50 ms ticks
            // reaches 0 after 100 ticks and, since the test is < 0, returns -2 on the 101st.
            // Confirming in handleKey sets the timer to 0 to end sooner.
            case 29:
                ((int[])state[2])[0] -= delta;
                if(((int[])state[2])[0] < 0) {
                    return -2;
                }
                break;
            case 30:
                // Score screen: updateMenu returns non-zero when the user leaves, and that becomes
                // -3 (back).
                if(updateMenu((Object[])state[10], delta) != 0) {
                    return -3;
                }
                break;
            // Link screens. MenuScreen.selected picks the menu to show: 0 and up a link page, -1
            // the back page, -2 the help page. When the active menu differs from that target, it
            // is switched and reset, and the next tick starts ticking it. Any non-zero result
            // tears down every MenuScreen menu and returns -3.
            case 31:
            case 32: {
                MidletHolder.busy = true;
                int menuResult = 0;
                MenuScreen.animTime += delta;

                // With no links the screen finishes at once.
                if(MenuScreen.links.length == 0) {
                    menuResult = 2;
                } else {
                    SelectMenu targetMenu = null;
                    if(MenuScreen.selected >= 0) {
                        targetMenu = MenuScreen.menuItems[MenuScreen.selected];
                    } else if(MenuScreen.selected == -1) {
                        targetMenu = MenuScreen.backMenu;
                    } else if(MenuScreen.selected == -2) {
                        targetMenu = MenuScreen.helpMenu;
                    }

                    if(MenuScreen.activeMenu != null && MenuScreen.activeMenu == targetMenu) {
                        int[] menuEvent = MenuScreen.activeMenu.tick(delta);
                        if(menuEvent != null) {
                            // On a negative page, an event on the help page (-2) returns to the
                            // page remembered in lastKey; an event on the back page finishes the
                            // screen.
                            if(MenuScreen.pageIndex < 0) {
                                if(MenuScreen.pageIndex == -2) {
                                    MenuScreen.selected = MenuScreen.lastKey;
                                } else {
                                    menuResult = 2;
                                }
                            } else if(menuEvent[1] == MenuScreen.menuTop) {
                                // On a link page, an event whose id equals menuTop opens that
                                // page's link on a new MenuScreen thread and shows the help page,
                                // remembering the current page. Other events finish the screen.
                                MenuScreen.url = MenuScreen.links[MenuScreen.pageIndex];
                                new Thread(new MenuScreen()).start();
                                MenuScreen.lastKey = MenuScreen.pageIndex;
                                MenuScreen.selected = -2;
                            } else {
                                menuResult = 2;
                            }
                        }
                    } else {
                        MenuScreen.pageIndex = MenuScreen.selected;
                        MenuScreen.activeMenu = targetMenu;
                        targetMenu.resetState();
                    }

                    // Clears the MenuScreen statics and the soft keys, so a later visit rebuilds
                    // everything from scratch.
                    if(menuResult != 0) {
                        MenuScreen.pageIndex = 0;
                        MenuScreen.selected = 0;
                        clearPending();
                        MenuScreen.activeMenu = null;
                        MenuScreen.menuItems = null;
                        MenuScreen.backMenu = null;
                        MenuScreen.helpMenu = null;
                        MenuScreen.leftIcon = null;
                        MenuScreen.rightIcon = null;
                    }
                }

                if(menuResult != 0) {
                    ((boolean[])state[1])[3] = menuResult == 1;
                    return -3;
                }
                break;
            }
            case 33:
            case 34:
            case 35:
            case 38:
            case 39: {
                int ar;
                // Trial screens: a non-zero action from nextAction sets flag 6 when it is 4. Mode
                // 35 then goes back with -3; the other modes return -2.
                if((ar = ((TrialScreen)state[11]).nextAction(delta)) != 0) {
                    ((boolean[])state[1])[6] = ar == 4;
                    if(mode == 35) {
                        return -3;
                    } else {
                        return -2;
                    }
                }
                break;
            }
            case 36: {
                // GameScreen results: 1 gives command 18; 2 gives -2, or command 20 in GameScreen
                // states 7 and 6; 4 sets flag 0 and gives 27; 3 gives 21.
                int result = ((GameScreen)state[12]).update(delta);
                // baseLevel accumulates elapsed ms and drops to 0 once it passes 4000.
                SelectMenu.baseLevel = SelectMenu.baseLevel + delta;
                if(SelectMenu.baseLevel > 4000) {
                    SelectMenu.baseLevel = 0;
                }

                if(result == 1) {
                    return 18;
                }

                if(result == 2) {
                    if(((GameScreen)state[12]).getState() != 7 && ((GameScreen)state[12]).getState() != 6) {
                        return -2;
                    } else {
                        return 20;
                    }
                }

                if(result == 4) {
                    ((boolean[])state[1])[0] = true;
                    return 27;
                }

                if(result == 3) {
                    return 21;
                }
                break;
            }
            case 37:
            case 40:
                // Modes 37 and 40 use the same score menu as mode 30, but leave with -2 instead of
                // -3.
                if(updateMenu((Object[])state[10], delta) != 0) {
                    return -2;
                }
                break;
            default:
                break;
        }

        // popup timeout
        if(((int[])state[2])[5] > 0) {
            ((int[])state[2])[5] -= delta;
            // The popup in game slot 4, opened in handleKey with a 2000 ms timeout, is cleared and
            // dropped once the timer reaches zero.
            if(((int[])state[2])[5] <= 0) {
                if((SelectMenu)state[4] != null) {
                    ((SelectMenu)state[4]).clearItems();
                    state[4] = null;
                }
            }
        }

        // -1 makes runCommand do nothing.
        return -1;
    }

    /**
     * Draws the background layer of a state; paintGame then draws the active menu and the fade on
     * top. Modes without a case draw nothing here.
     */
    private static void paintState(Object[] state, int mode, Graphics g) {
        switch(mode) {
            // Mode 28 centres the animation on a filled canvas; >> 1 halves the width and height.
            case 28:
                g.setColor(16777215);
                g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                ((Animation)state[8]).draw(g, canvas.getWidth() >> 1, canvas.getHeight() >> 1);
                return;
            case 29: {
                g.setColor(16777215);
                g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                // Mode 29 centres the lines of game slot 5 vertically, with one pixel between
                // rows. Example: three lines of height 10 on a 100 px screen start at (100 - 30)
                // >> 1 = 35, then 46 and 57.
                int rowHeight = SelectMenu.fontHeight((Object[])state[7]);

                for(int i = 0; i < ((String[])state[5]).length; i++) {
                    SelectMenu.drawText((Object[])state[7], g, ((String[])state[5])[i], canvas.getWidth() >> 1, ((canvas.getHeight() - ((String[])state[5]).length * rowHeight) >> 1) + i * (rowHeight + 1), Graphics.TOP | Graphics.HCENTER);
                }
                return;
            }
            case 30:
            case 37:
            case 40: {
                // Score screens show whichever menu updateMenu made current, kept in score-state
                // slot 2.
                clearScreen(g);
                Object[] scoreState = (Object[])state[10];
                if((SelectMenu)scoreState[2] != null) {
                    ((SelectMenu)scoreState[2]).paintAt(g, 0, 0);
                }
                return;
            }
            case 31:
            case 32:
                clearScreen(g);
                // Negative page indexes are the back (-1) and help (-2) pages, drawn full screen
                // without arrows.
                if(MenuScreen.pageIndex < 0) {
                    if(MenuScreen.pageIndex == -1) {
                        MenuScreen.backMenu.paintAt(g, 0, 0);
                    }

                    if(MenuScreen.pageIndex == -2) {
                        MenuScreen.helpMenu.paintAt(g, 0, 0);
                    }
                    return;
                }

                if(MenuScreen.activeMenu != null) {
                    int offsetX = 0;
                    // With more than one link, the menu moves right by the arrow width plus 5 px,
                    // leaving room for the left arrow.
                    if(MenuScreen.linkCount > 1) {
                        offsetX = MenuScreen.rightIcon.getWidth() + 5;
                    }

                    MenuScreen.activeMenu.paintAt(g, offsetX, 0);
                    if(MenuScreen.pageIndex > -1 && MenuScreen.linkCount > 1) {
                        // arrows bounce with time
                        int shift = MenuScreen.animTime / 120 % 5;
                        // Example: animTime 500 gives 500 / 120 % 5 = 4, so the left arrow is
                        // drawn at x 1 and the right one 4 px further right than at rest. The
                        // shift cycles through 0 to 4 every 600 ms.
                        g.drawImage(MenuScreen.leftIcon, 5 - shift, canvas.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                        g.drawImage(MenuScreen.rightIcon, canvas.getWidth() - 5 + shift, canvas.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
                    }
                }
                break;
            case 33:
            case 34:
            case 35:
            case 38:
            case 39: {
                clearScreen(g);
                TrialScreen trial = (TrialScreen)state[11];
                // Trial screens draw the TrialScreen's current form only while the trial is
                // enabled.
                if(trial.enabled && trial.currentForm != null) {
                    trial.currentForm.paintAt(g, 0, 0);
                }
                return;
            }
            // Game mode 36 hands the whole frame to the GameScreen.
            case 36:
                ((GameScreen)state[12]).paint(g);
                return;
            case 65536:
                return;
            default:
                break;
        }

    }

    /**
     * Fills the canvas with the background colour used behind menus and the loading bar.
     */
    private static void clearScreen(Graphics g) {
        g.setColor(12217416);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    /**
     * Returns the text for a menu title (itemIndex -1) or item. Some items get other text: menu 3
     * item 0 uses text 21 while flag 6 is set; menu 0 item 0 uses the TrialScreen promo text; menu
     * 0 items 5 and 11 get null; text 46 in menu 4 item 3 or menu 10 item 6 gets null. Everything
     * else goes to loadText.
     */
    private static String getMenuText(Object[] state, int menuId, int textId, int itemIndex) {
        if(menuId == 3) {
            if(itemIndex == 0 && ((boolean[])state[1])[6]) {
                textId = 21;
            }
        } else if(menuId == 0) {
            if(itemIndex == 0) {
                return ((TrialScreen)state[11]).getPromoText();
            }

            if(itemIndex == 11) {
                return null;
            }

            if(itemIndex == 5) {
                return null;
            }
        } else if(textId == 46 && (menuId == 4 && itemIndex == 3 || menuId == 10 && itemIndex == 6)) {
            return null;
        }

        return loadText(textId);
    }

    /**
     * Hook called at points in a menu's life. Action 0 comes before items are added and does
     * nothing. Action 1 comes after items are built and gives menus 7 and 8 the font data from
     * game slot 6. Action 2 comes when the menu becomes active and syncs sound values and prunes
     * menu 10. Action 3 comes after activation and does nothing.
     */
    private static void updateMenuItem(Object[] state, int menuIndex, SelectMenu menu, int action) {
        if(action != 0) {
            if(action == 1) {
                switch(menuIndex) {
                    case 7:
                    case 8:
                        menu.setFontsForMenu(null, (Object[])state[6], (Object[])state[6]);
                        break;
                    default:
                        break;
                }
                return;
            }

            if(action == 2) {
                int mode;
                // soundMode is 0 or 3, so option value index 0 means off and 1 means on.
                if(soundMode == 0) {
                    mode = 0;
                } else {
                    mode = 1;
                }

                switch(menuIndex) {
                    case 4:
                        menu.setValueIndex(0, mode);
                        break;
                    // Menu 10 shows the sound value at item 4. It drops items while flag 1 is set,
                    // or while the GameScreen is in state 3 or 4, recomputing its layout after
                    // each change.
                    case 10:
                        menu.setValueIndex(4, mode);
                        if(((boolean[])state[1])[1]) {
                            menu.removeItem(1);
                            menu.removeItem(2);
                            menu.removeItem(3);
                            menu.computeLayout(false);
                        }

                        if((GameScreen)state[12] != null) {
                            if(((GameScreen)state[12]).getState() == 3 || ((GameScreen)state[12]).getState() == 4) {
                                menu.removeItem(1);
                            }

                            menu.computeLayout(false);
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Group pairs whose resources stay loaded across a change: only 0 to 1 and 2 to 1. tickTimers
     * checks old to new before releasing groups, and new to old before planning group load steps,
     * so moving from 1 back to 0 or 2 plans no group loading.
     */
    private static boolean isAllowedTransition(int fromId, int toId) {
        if(toId == 1) {
            if(fromId == 0 || fromId == 2) {
                return true;
            }
        }

        return false;
    }

    /**
     * Loading start stops the music and forgets its id, so updateState restarts music for the new
     * state. Loading end notifies the midlet.
     */
    private static void setLoading(Object[] state, boolean loading) {
        if(loading) {
            stopCurrentSound();
            ((int[])state[2])[2] = -1;
        } else {
            MidletHolder.midletInstance.loadingFinished();
        }

    }

    /**
     * Per-state load work, called by tickTimers for each step after the group steps, with step
     * counting from 0. Only some steps do work: step 1 of states 30, 32 and 35, and every step of
     * state 36 up to its 18.
     */
    private static void loadStateStep(Object[] state, int stateId, int step) {
        switch(stateId) {
            case 30:
                if(step == 1) {
                    setScoreMenuMode((Object[])state[10], 0);
                    buildMenus((Object[])state[10]);
                    return;
                }
                break;
            case 31:
                return;
            case 32:
                if(step == 1) {
                    // Asset 65541 is entry 5 of file r1: a link-count byte, then four ints per
                    // link. They are stored transposed, so layout[j] holds field j of every link.
                    byte[] menuData = loadAsset(65541);
                    ByteArrayInputStream bais = new ByteArrayInputStream(menuData);
                    DataInputStream dis = new DataInputStream(bais);

                    try {
                        byte linkCount = dis.readByte();
                        MenuScreen.layout = new int[4][linkCount];

                        for(int i = 0; i < linkCount; i++) {
                            for(int j = 0; j < 4; j++) {
                                MenuScreen.layout[j][i] = dis.readInt();
                            }
                        }

                        dis.close();
                        bais.close();
                    } catch(IOException e) {
                    }

                    // Registers item 34 with text 461 and value 0; value 0 ranks it with the
                    // left-side items in selectItem.
                    registerItem(34, 461, null, 0);
                    String[] links = MenuScreen.readLinks();
                    MenuScreen.buildMenu(MenuScreen.layout[1], MenuScreen.layout[3], MenuScreen.layout[0], MenuScreen.layout[2], links, 34, 5);
                    return;
                }
                break;
            case 35:
                if(step == 1) {
                    ((TrialScreen)state[11]).handleKey(4);
                    ((TrialScreen)state[11]).buildForms();
                    return;
                }
                break;
            // State 36 passes every step to the GameScreen. While flag 0 is set, steps 8 to 17
            // also run setupPhase with phases 0 to 9 for the current stage, and step 17 clears the
            // flag. Example: step 12 sets up phase 4.
            case 36:
                ((GameScreen)state[12]).setScreen(step);
                if(step >= 8 && ((boolean[])state[1])[0]) {
                    ((GameScreen)state[12]).setupPhase(stage, step - 8);
                    if(step >= 17) {
                        ((boolean[])state[1])[0] = false;
                    }
                }
                break;
            case 43:
                return;
            default:
                break;
        }

    }

    /**
     * Switching off sets mode 0 and stops and forgets the player. Switching on sets mode 3, closes
     * any current player and, if one was held, starts the remembered sound again with the
     * remembered loop count.
     */
    private static void setSoundMode(boolean mode) {
        int newMode;
        if(mode) {
            newMode = 3;
        } else {
            newMode = 0;
        }

        soundMode = newMode;
        if(newMode == 0) {
            stopCurrentSound();
            return;
        }

        closePlayer(player);
        if(soundMode != 0 && player != null) {
            player = startPlayer(playingId, loopCount);
        }

    }

    /**
     * Chooses the music for the state being entered. Every listed state, including 36 in any
     * GameScreen state, uses asset 65537 (entry 1 of r1); other states stop the music. The sound
     * restarts only when the id differs from the one in game slot 2[2], so moving between states
     * with the same music does not restart it.
     */
    private static void updateState(Object[] state, int stateId) {
        // While game flag 3 is set, entering or leaving state 32 leaves the music alone.
        if(((boolean[])state[1])[3] && (stateId == 32 || ((int[])state[2])[3] == 32)) {
            return;
        }

        int musicId = -1;
        switch(stateId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 29:
            case 30:
            case 40:
                musicId = 65537;
                break;
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 65536:
                musicId = 65537;
                break;
            case 36:
                switch(((GameScreen)state[12]).getState()) {
                    case 3:
                        musicId = 65537;
                        break;
                    default:
                        musicId = 65537;
                        break;
                }
                break;
            default:
                break;
        }

        if(musicId == -1) {
            stopCurrentSound();
        } else if(musicId != ((int[])state[2])[2]) {
            playSound(musicId, -1);
        }

        ((int[])state[2])[2] = musicId;
    }

    /**
     * Writes the four-byte settings record, with only byte 3 set, from flag 4. Action 1 lets it
     * through even when records are locked.
     */
    private static void saveSettings(Object[] state) {
        byte[] settingsData = new byte[4];
        settingsData[3] = ((boolean[])state[1])[4] ? (byte)1 : (byte)0;
        saveRecord("settings", settingsData, 1);
    }

    /**
     * Styles 4 and 5 mark boxed menus: tickTimers centres them at their preferred size, and
     * paintGame draws them over white.
     */
    private static boolean isSelectable(SelectMenu menu) {
        return menu.getStyle() == 4 || menu.getStyle() == 5;
    }

    /**
     * Per-menu visibility table; menus and items not listed stay visible. Main-menu item 1 shows
     * only when flag 5 is set and flag 4 is clear, item 7 only when both are set, and item 0 only
     * when TrialScreen has promo text.
     */
    private static boolean isItemVisible(Object[] state, int menuId, int itemIndex) {
        boolean vis = true;
        switch(menuId) {
            case 0:
                if(itemIndex == 8) {
                    vis = false;
                } else if(itemIndex == 1) {
                    if(!((boolean[])state[1])[5] || ((boolean[])state[1])[4]) {
                        vis = false;
                    }
                } else if(itemIndex == 7) {
                    if(!((boolean[])state[1])[5] || !((boolean[])state[1])[4]) {
                        vis = false;
                    }
                } else if(itemIndex == 0) {
                    if(((TrialScreen)state[11]).getPromoText() == null) {
                        vis = false;
                    }
                } else if(itemIndex == 11) {
                    vis = false;
                } else if(itemIndex == 5) {
                    vis = false;
                } else if(itemIndex == 3) {
                    vis = false;
                } else if(itemIndex == 4) {
                    vis = false;
                }
                break;
            case 2:
                if(itemIndex == 4) {
                    vis = false;
                } else if(itemIndex == 2) {
                    vis = false;
                }
                break;
            case 4:
                if(itemIndex == 0) {
                    vis = true;
                } else if(itemIndex == 1) {
                    vis = false;
                } else if(itemIndex == 2) {
                    vis = false;
                } else if(itemIndex == 4) {
                    vis = false;
                } else if(itemIndex == 3) {
                    vis = false;
                }
                break;
            case 10:
                if(itemIndex == 4) {
                    vis = true;
                } else if(itemIndex == 5) {
                    vis = false;
                } else if(itemIndex == 7) {
                    vis = false;
                } else if(itemIndex == 6) {
                    vis = false;
                }
                break;
            case 18:
                if(itemIndex == 0) {
                    vis = false;
                } else if(itemIndex == 1) {
                    vis = false;
                } else if(itemIndex == 2) {
                    vis = false;
                }
                break;
            case 22:
                if(itemIndex == 5) {
                    vis = false;
                } else if(itemIndex == 4) {
                    vis = false;
                } else if(itemIndex == 3) {
                    vis = false;
                } else if(itemIndex == 2) {
                    vis = false;
                }
                break;
            case 23:
                if(itemIndex == 3) {
                    vis = false;
                } else if(itemIndex == 4) {
                    vis = false;
                } else if(itemIndex == 5) {
                    vis = false;
                }
                break;
            case 24:
                if(itemIndex == 0) {
                    vis = false;
                } else if(itemIndex == 1) {
                    vis = false;
                } else if(itemIndex == 2) {
                    vis = false;
                } else if(itemIndex == 3) {
                    vis = false;
                } else if(itemIndex == 4) {
                    vis = false;
                } else if(itemIndex == 5) {
                    vis = false;
                }
                break;
            case 25:
                if(itemIndex == 3) {
                    vis = false;
                } else if(itemIndex == 4) {
                    vis = false;
                } else if(itemIndex == 5) {
                    vis = false;
                }
                break;
            case 26:
                if(itemIndex == 3) {
                    vis = false;
                } else if(itemIndex == 4) {
                    vis = false;
                } else if(itemIndex == 5) {
                    vis = false;
                }
                break;
            case 27:
                if(itemIndex == 0) {
                    vis = false;
                } else if(itemIndex == 1) {
                    vis = false;
                } else if(itemIndex == 2) {
                    vis = false;
                } else if(itemIndex == 3) {
                    vis = false;
                } else if(itemIndex == 4) {
                    vis = false;
                } else if(itemIndex == 5) {
                    vis = false;
                }
        }

        return vis;
    }

    /**
     * Adds a visible item, adjusting stage lists first. In menus 22, 23 and 25, an item whose
     * stage has state 2 becomes type -1 with text 22. In menus 23 and 25, an open stage's label
     * gets a dash and one of texts 103 to 105 for levels 1 to 3. Example: menu 22 item 1 checks
     * stage (1 << 1) + 1 = 3.
     */
    private static void addMenuItem(Object[] state, int menuId, SelectMenu menu, int itemIndex, int type, String text, Image[] icons, int target) {
        if(isItemVisible(state, menuId, itemIndex)) {
            switch(menuId) {
                case 22:
                    int stateIdx = itemIndex == 0 ? 0 : (itemIndex << 1) + itemIndex;
                    if(stageStates[stateIdx] == 2) {
                        type = -1;
                        text = loadText(22);
                    }
                    break;
                case 23:
                    int stateIdx2 = SelectMenu.scaledWidth(0) + itemIndex;
                    if(stageStates[stateIdx2] == 2) {
                        type = -1;
                        text = loadText(22);
                    } else {
                        switch(stageLevels[stateIdx2]) {
                            case 1:
                                text = new StringBuffer().append(text).append("-").append(loadText(103)).toString();
                                break;
                            case 2:
                                text = new StringBuffer().append(text).append("-").append(loadText(104)).toString();
                                break;
                            case 3:
                                text = new StringBuffer().append(text).append("-").append(loadText(105)).toString();
                        }
                    }
                    break;
                case 25:
                    int stateIdx3 = SelectMenu.scaledWidth(1) + itemIndex;
                    if(stageStates[stateIdx3] == 2) {
                        type = -1;
                        text = loadText(22);
                    } else {
                        switch(stageLevels[stateIdx3]) {
                            case 1:
                                text = new StringBuffer().append(text).append("-").append(loadText(103)).toString();
                                break;
                            case 2:
                                text = new StringBuffer().append(text).append("-").append(loadText(104)).toString();
                                break;
                            case 3:
                                text = new StringBuffer().append(text).append("-").append(loadText(105)).toString();
                        }
                    }
                    break;
                default:
                    break;
            }

            menu.setItem(itemIndex, type, text, target);
            if(menuId == 0 && itemIndex == 1) {
                // Main-menu item 1 blinks with this sequence of durations.
                menu.setBlinkPattern(itemIndex, new int[]{300, 300, 300, 300, 1000, 300});
            }

        }
    }

    // states that are not pushed onto the back stack
    private static boolean isHistoryState(int stateId) {
        switch(stateId) {
            case 7:
            case 8:
            case 28:
            case 29:
                return false;
            default:
                return true;
        }
    }

    /**
     * True once the key sequence has been entered in state 0.
     */
    public static boolean isCheatUnlocked() {
        if(cheatUnlocked) {
            return true;
        }

        return false;
    }

    /**
     * Parses a sprite asset into an Object[]: slot 0 two flags, 1 a per-entry shared-data index, 2
     * durations, 3 start times, 4 one int per entry, 5 bounds x, y, w, h plus total length, 6
     * element lists. Header byte 0 bit 0 clear means byte-sized coordinates, and bit 1 clear
     * byte-sized durations. Byte 1 is the entry count, and bytes 2 and 3 set the flags. -1 builds
     * one empty entry of unbounded duration.
     */
    public static void initSprite(Object[] state, int assetId, boolean load) {
        state[0] = new boolean[2];
        state[5] = new int[5];
        ((int[])state[5])[4] = Integer.MAX_VALUE;

        if(assetId == -1) {
            state[6] = new Object[1][];
            Object[] animData = new Object[3];
            initArray(animData, true);
            ((Object[][])state[6])[0] = animData;
            state[1] = new byte[]{0};
            state[2] = new int[]{Integer.MAX_VALUE};
            state[3] = new int[1];
            state[4] = new int[]{-8355712};
        } else {
            Animation.resetPending();
            byte[] data = loadAsset(assetId);
            boolean useByteOffsets = (data[0] & 1) == 0;
            boolean useByteLength = (data[0] & 2) == 0;
            int spriteCount = data[1] & 255;

            state[2] = new int[spriteCount];
            state[3] = new int[spriteCount];
            state[6] = new Object[spriteCount][];
            state[1] = new byte[spriteCount];
            boolean loadPalette = data[2] == 1;
            ((boolean[])state[0])[0] = loadPalette;
            boolean loadFrames = data[3] == 1;
            ((boolean[])state[0])[1] = loadFrames;

            int pos = 8;
            // Byte coordinates fit in bytes 4 to 7, with x and y signed and w and h unsigned.
            // Short coordinates use bytes 4 to 11, so the per-entry data starts at 12 instead of
            // 8.
            if(useByteOffsets) {
                byte x = data[4];
                ((int[])state[5])[0] = x;
                byte y = data[5];
                ((int[])state[5])[1] = y;
                short w = (short)(data[6] & 255);
                ((int[])state[5])[2] = w;
                short h = (short)(data[7] & 255);
                ((int[])state[5])[3] = h;
            } else {
                short x = (short)(data[4] << 8 | data[5] & 255);
                ((int[])state[5])[0] = x;
                short y = (short)(data[6] << 8 | data[7] & 255);
                ((int[])state[5])[1] = y;
                short w = (short)(data[8] << 8 | data[9] & 255);
                ((int[])state[5])[2] = w;
                short h = (short)(data[10] << 8 | data[11] & 255);
                ((int[])state[5])[3] = h;
                pos = 12;
            }

            for(int i = 0; i < spriteCount; i++) {
                ((byte[])state[1])[i] = data[pos++];
                int animIndex = ((byte[])state[1])[i] & 255;
                // 255 marks an entry with its own element list. Any other value names an entry
                // whose list is shared; it is linked after parsing.
                if(animIndex == 255) {
                    Object[] animData = new Object[3];
                    initArray(animData, false);
                    ((Object[][])state[6])[i] = animData;
                }
            }

            int offset = 0;
            boolean offsetFlag = false;

            // Durations take one or two bytes, and state[3] gets running start times. Example:
            // durations 100 and 200 give starts 0 and 100 and a total of 300. A zero duration
            // means unbounded (Integer.MAX_VALUE) and leaves the total at Integer.MAX_VALUE.
            for(int i = 0; i < spriteCount; i++) {
                int offsetValue;
                if(useByteLength) {
                    offsetValue = data[pos++] & 255;
                } else {
                    offsetValue = (data[pos++] & 255) << 8 | data[pos++] & 255;
                }

                if(offsetValue == 0) {
                    offsetValue = Integer.MAX_VALUE;
                    offsetFlag = true;
                }

                ((int[])state[2])[i] = offsetValue;
                ((int[])state[3])[i] = offset;
                offset += offsetValue;
            }

            if(!offsetFlag) {
                int totalSize = ((int[])state[3])[spriteCount - 1] + ((int[])state[2])[spriteCount - 1];
                ((int[])state[5])[4] = totalSize;
            }

            state[4] = new int[spriteCount];

            // One big-endian int per entry.
            for(int i = 0; i < spriteCount; i++) {
                int b0 = data[pos++] & 255;
                int b1 = data[pos++] & 255;
                int b2 = data[pos++] & 255;
                int b3 = data[pos++] & 255;
                int value = b0 << 24 | b1 << 16 | b2 << 8 | b3;
                ((int[])state[4])[i] = value;
            }

            // One byte between that table and the element lists is skipped.
            pos++;

            for(int i = 0; i < spriteCount; i++) {
                int animIndex = ((byte[])state[1])[i] & 255;
                if(animIndex == 255) {
                    Object[] animData = ((Object[][])state[6])[i];
                    // skip the origin
                    if(useByteOffsets) {
                        pos += 2;
                    } else {
                        pos += 4;
                    }

                    // Frame records: an index byte, then frame bounds that are skipped, 4 or 8
                    // bytes depending on coordinate size.
                    int frameCount = data[pos++] & 255;
                    animData[0] = new int[frameCount][];

                    for(int j = 0; j < frameCount; j++) {
                        int frameIndex = data[pos++] & 255;
                        // skip the frame bounds
                        if(useByteOffsets) {
                            pos += 4;
                        } else {
                            pos += 8;
                        }

                        int[] frame = new int[1];
                        Animation.setFirst(frame, frameIndex);
                        ((int[][])animData[0])[j] = frame;
                    }

                    // Element records by type: 1 is an image, 9 a nested animation, 7 a clip
                    // rectangle, and anything else a coloured rectangle whose three colour bytes
                    // come first. drawSprite reads cmd using the same positions.
                    int commandCount = data[pos++] & 255;
                    animData[2] = new int[commandCount][];
                    int[] imageInfo = new int[2];

                    for(int j = 0; j < commandCount; j++) {
                        byte cmdType = data[pos++];
                        int[] cmd;
                        if(cmdType == 1) {
                            cmd = new int[5];
                            if(useByteOffsets) {
                                cmd[1] = data[pos++];
                                cmd[2] = data[pos++];
                            } else {
                                cmd[1] = (short)(data[pos++] << 8 | data[pos++] & 255);
                                cmd[2] = (short)(data[pos++] << 8 | data[pos++] & 255);
                            }

                            // Image format byte: the high nibble plus one is the downsample
                            // factor, and the low nibble is the format. Example: 0x23 gives
                            // downsample 3 and format 3.
                            int v = data[pos++] & 255;
                            int downsample = (v >> 4) + 1;
                            int format = v & 15;
                            int imageId = data[pos++] << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
                            Animation.registerImage(imageId, data[pos++] & 255, format, downsample, false, imageInfo);
                            cmd[3] = imageInfo[0];
                            cmd[4] = imageInfo[1];
                        } else if(cmdType == 9) {
                            cmd = new int[5];
                            if(useByteOffsets) {
                                cmd[1] = data[pos++];
                                cmd[2] = data[pos++];
                            } else {
                                cmd[1] = (short)(data[pos++] << 8 | data[pos++] & 255);
                                cmd[2] = (short)(data[pos++] << 8 | data[pos++] & 255);
                            }

                            cmd[3] = data[pos++];
                            // Type 9 stores the index that addAnimation returns for the four-byte
                            // animation id; drawSprite fetches it with Animation.getAnimation.
                            cmd[4] = Animation.addAnimation(data[pos++] << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255);
                        } else if(cmdType == 7) {
                            cmd = new int[5];
                            if(useByteOffsets) {
                                cmd[1] = data[pos++];
                                cmd[2] = data[pos++];
                                cmd[3] = data[pos++] & 255;
                                cmd[4] = data[pos++] & 255;
                            } else {
                                cmd[1] = (short)(data[pos++] << 8 | data[pos++] & 255);
                                cmd[2] = (short)(data[pos++] << 8 | data[pos++] & 255);
                                cmd[3] = (short)(data[pos++] << 8 | data[pos++] & 255);
                                cmd[4] = (short)(data[pos++] << 8 | data[pos++] & 255);
                            }
                        } else {
                            // RGB bytes with alpha forced to 0xFF; the rectangle follows in cmd[2]
                            // to cmd[5].
                            int color = 0xFF000000 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
                            cmd = new int[6];
                            if(useByteOffsets) {
                                cmd[2] = data[pos++];
                                cmd[3] = data[pos++];
                                cmd[4] = data[pos++] & 255;
                                cmd[5] = data[pos++] & 255;
                            } else {
                                for(int k = 0; k < 4; k++) {
                                    cmd[k + 2] = (short)(data[pos++] << 8 | data[pos++] & 255);
                                }
                            }

                            cmd[1] = color;
                        }

                        cmd[0] = cmdType;
                        ((int[][])animData[2])[j] = cmd;
                    }
                }
            }

            // Shared lists are linked only after every entry is parsed, so an entry may refer to
            // one that comes later.
            for(int i = 0; i < spriteCount; i++) {
                int animIndex = ((byte[])state[1])[i] & 255;
                if(animIndex != 255) {
                    ((Object[][])state[6])[i] = ((Object[][])state[6])[animIndex];
                }
            }

        }
    }

    /**
     * Draws the entry active at frameIndex. Scanning start times from the end finds the last entry
     * whose start is not after frameIndex; unless flag 1 is set, frameIndex becomes relative to
     * that start. Example: starts {0, 100, 300} and frameIndex 150 select entry 1 at local frame
     * 50. Elements draw in order, relative to (baseX, baseY) minus the bounds origin.
     */
    public static final void drawSprite(Object[] state, Graphics g, int baseX, int baseY, int frameIndex) {
        int spriteIndex = ((int[])state[2]).length;

        int spriteOffset;
        while(true) {
            if(--spriteIndex < 0) {
                spriteOffset = -1;
                break;
            }

            if(frameIndex >= ((int[])state[3])[spriteIndex]) {
                spriteOffset = spriteIndex;
                break;
            }
        }

        if(!((boolean[])state[0])[1]) {
            frameIndex -= ((int[])state[3])[spriteOffset];
        }

        Object[] animData = ((Object[][])state[6])[spriteOffset];
        int originX = baseX - ((int[])state[5])[0];
        int originY = baseY - ((int[])state[5])[1];
        int numElements = ((int[][])animData[2]).length;
        boolean clipChanged = false;
        int savedClipX = 0;
        int savedClipY = 0;
        int savedClipW = 0;
        int savedClipH = 0;

        for(int i = 0; i < numElements; i++) {
            int[] elem = ((int[][])animData[2])[i];
            int type = elem[0];
            if(type == 1) {
                int draw_x = elem[1] + originX;
                int draw_y = elem[2] + originY;
                int imageId = elem[3];
                int flags = elem[4];
                Image img = Animation.getImage(imageId);
                // Bit 0 selects TRANS_MIRROR and bit 1 adds TRANS_MIRROR_ROT180; with both set,
                // the OR equals TRANS_ROT180.
                if(flags != 0) {
                    int transform = 0;
                    if((flags & 1) != 0) {
                        transform = Sprite.TRANS_MIRROR;
                    }

                    if((flags & 2) != 0) {
                        transform |= Sprite.TRANS_MIRROR_ROT180;
                    }

                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, draw_x, draw_y, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(img, draw_x, draw_y, Graphics.TOP | Graphics.LEFT);
                }
            } else if(type == 7) {
                // The caller's clip is saved at the first clip element and restored after the
                // loop, so clip elements affect only this sprite.
                if(!clipChanged) {
                    clipChanged = true;
                    savedClipX = g.getClipX();
                    savedClipY = g.getClipY();
                    savedClipW = g.getClipWidth();
                    savedClipH = g.getClipHeight();
                }

                int clip_x1 = elem[1] + originX;
                int clip_y1 = elem[2] + originY;
                int clip_x2 = clip_x1 + elem[3];
                int clip_y2 = clip_y1 + elem[4];
                // The rectangle is intersected with the saved clip, not with an earlier clip
                // element. If they do not overlap, the current clip is left as it is.
                if(clip_x2 > savedClipX && clip_y2 > savedClipY && clip_x1 < savedClipX + savedClipW && clip_y1 < savedClipY + savedClipH) {
                    if(clip_x1 < savedClipX) {
                        clip_x1 = savedClipX;
                    }

                    if(clip_x2 > savedClipX + savedClipW) {
                        clip_x2 = savedClipX + savedClipW;
                    }

                    if(clip_y1 < savedClipY) {
                        clip_y1 = savedClipY;
                    }

                    if(clip_y2 > savedClipY + savedClipH) {
                        clip_y2 = savedClipY + savedClipH;
                    }

                    g.setClip(clip_x1, clip_y1, clip_x2 - clip_x1, clip_y2 - clip_y1);
                }
            } else if(type == 9) {
                int aff_x = elem[1] + originX;
                int aff_y = elem[2] + originY;
                int instIdx = elem[4];
                Animation inst = Animation.getAnimation(instIdx);
                // A nested animation is played and drawn at the same frame only when its bounds
                // overlap the current clip.
                if(aff_x + inst.getBoundWidth() > g.getClipX() && aff_y + inst.getBoundHeight() > g.getClipY() && aff_x < g.getClipX() + g.getClipWidth() && aff_y < g.getClipY() + g.getClipHeight()) {
                    inst.play(0, -2, false);
                    inst.seek(frameIndex);
                    inst.draw(g, aff_x + inst.getBoundX(), aff_y + inst.getBoundY());
                }
            } else {
                // Other types set the colour, and type 2 fills its rectangle with it.
                g.setColor(elem[1]);
                if(type == 2) {
                    g.fillRect(originX + elem[2], originY + elem[3], elem[4], elem[5]);
                }
            }
        }

        if(clipChanged) {
            g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        }

    }

    /**
     * With true, fills the frame and element slots with empty arrays, as the placeholder sprite
     * needs. With false, the slots stay null for the parser to fill.
     */
    private static void initArray(Object[] state, boolean initData) {
        if(initData) {
            state[0] = new int[0][];
            state[2] = new int[0][];
        }

    }

    /**
     * Sets flag 0 of the score state for flag 1 and chooses the first menu: the table list (0)
     * when there are several tables and flag 0 is clear, otherwise the table itself (1). Returns
     * true only for flags other than 1 and 2.
     */
    private static boolean setScoreMenuMode(Object[] state, int flag) {
        ((boolean[])state[1])[0] = flag == 1;
        if(gridSizes[0] != 1 && !((boolean[])state[1])[0]) {
            gridSizes[3] = 0;
        } else {
            gridSizes[3] = 1;
        }

        if(flag == 2 || flag == 1) {
            return false;
        }

        return true;
    }

    /**
     * Runs the score screens. It builds the menus on first use. When the current menu is not the
     * one gridSizes[3] selects, it switches to it, which takes this tick; otherwise it ticks the
     * menu. Returns 1 when the user leaves, and the menus are then dropped so the next visit
     * rebuilds them.
     */
    private static int updateMenu(Object[] state, int deltaTime) {
        MidletHolder.busy = true;

        int result = 0;
        if(((SelectMenu[])state[3]) == null) {
            buildMenus(state);
        }

        if((SelectMenu)state[2] != ((SelectMenu[])state[3])[gridSizes[3]]) {
            state[2] = ((SelectMenu[])state[3])[gridSizes[3]];
            if(gridSizes[3] == 1) {
                // Back from the table leads to -7 (leave) when flag 0 is set or there is only one
                // table; otherwise it leads to the list (0).
                if(((boolean[])state[1])[0] || gridSizes[0] <= 1) {
                    ((int[])state[0])[1] = -7;
                } else {
                    ((int[])state[0])[1] = 0;
                }

                ((SelectMenu)state[2]).setTitle(stageNames[gridSizes[2]][0], (Image)null, 1);
                String displayText = "";

                // The table shows ranks 1 to 5 as one item, joined with a backslash-n sequence.
                for(int i = 1; i <= 5; i++) {
                    displayText = new StringBuffer()
                        .append(displayText)
                        .append(getEntryText(gridSizes[2], i))
                        .toString();
                    if(i < 5) {
                        displayText = new StringBuffer()
                            .append(displayText)
                            .append("\\n")
                            .toString();
                    }
                }

                ((SelectMenu)state[2]).setItem(0, 1, displayText, -1);
                ((SelectMenu)state[2]).relayout(canvas.getWidth(), canvas.getHeight());
            }

            ((SelectMenu)state[2]).resetState();
        } else {
            int[] menuEvent;
            if((menuEvent = ((SelectMenu)state[2]).tick(deltaTime)) != null) {
                result = 0;
                if(menuEvent[0] == 0) {
                    // Event type 0 with id 5 is the soft key set in buildMenus. It moves to the
                    // target stored for the current menu, and -7 ends the screen.
                    if(menuEvent[1] == 5) {
                        gridSizes[3] = ((int[])state[0])[gridSizes[3]];
                        if(gridSizes[3] == -7) {
                            result = 1;
                            state[2] = null;
                            state[3] = null;
                        }
                    }
                } else if(menuEvent[0] == 1) {
                    // Choosing an entry in the list (type 1 events carry the item target, here the
                    // table index) opens that table.
                    if(gridSizes[3] == 0) {
                        gridSizes[2] = menuEvent[1];
                        gridSizes[3] = 1;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Formats one line: the rank, a dot and a space, the name getStageName gives for the rank's
     * stored value, then a trailing space. Example: rank 2 gives 2. followed by that name and a
     * space.
     */
    private static String getEntryText(int stageIndex, int rank) {
        String result = new StringBuffer().append(rank).append(". ").toString();

        for(int i = 0; i < 1; i++) {
            result = new StringBuffer()
                .append(result)
                .append(MidletHolder.midletInstance
                    .getStageName(highScores[gridSizes[2]][rank - 1][0]))
                .toString();
            if(rank != 0) {
                result = new StringBuffer()
                    .append(result)
                    .append(" ")
                    .toString();
            }
        }

        return result;
    }

    /**
     * Reads the hs record as ints in [table][rank 0..4][value] order, the order the reset in
     * runCommand writes. Without a record the table keeps its zeros, and a short record stops at
     * the first failing read.
     */
    private static void loadHighScores() {
        try {
            byte[] data;
            if((data = loadRecord("hs")) != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);

                for(int i = 0; i < gridSizes[0]; i++) {
                    for(int j = 0; j < 5; j++) {
                        for(int k = 0; k < gridSizes[1]; k++) {
                            highScores[i][j][k] = dis.readInt();
                        }
                    }
                }

                dis.close();
                bais.close();
            }

        } catch(Exception e) {
        }
    }

    /**
     * Creates the list menu, only when there are several tables, and the single-item table menu.
     * The list's back target state[0][0] is -7, so leaving the list ends the screen. updateMenu
     * fills in the table item's text.
     */
    private static void buildMenus(Object[] state) {
        stageNames = MidletHolder.midletInstance.loadStageNames();
        state[3] = new SelectMenu[2];
        state[0] = new int[2];

        if(gridSizes[0] != 1) {
            ((SelectMenu[])state[3])[0] = new SelectMenu();
            ((int[])state[0])[0] = -7;
            ((SelectMenu[])state[3])[0].initItems(0, gridSizes[0], 0);
            ((SelectMenu[])state[3])[0].setTitle(loadText(43), (Image)null, 1);

            for(int i = 0; i < gridSizes[0]; i++) {
                ((SelectMenu[])state[3])[0].setItem(i, 0, stageNames[i][0], i);
            }

            ((SelectMenu[])state[3])[0].setSoftKey(0, 0);
            ((SelectMenu[])state[3])[0].setSoftKey(5, 1);
            ((SelectMenu[])state[3])[0].relayout(canvas.getWidth(), canvas.getHeight());
        }

        ((SelectMenu[])state[3])[1] = new SelectMenu();
        ((SelectMenu[])state[3])[1].initItems(1, 1, 0);
        ((SelectMenu[])state[3])[1].setSoftKey(5, 1);
    }

    /**
     * Parses a state-table asset into an Object[]. Byte 0 is the size of the command table and
     * byte 1 is skipped; the command table of shorts follows, and state[1] maps a command to a
     * target state or -1. Next come the group count; the counts M of menu states, L of list states
     * and D of conditional states; one group byte per state; and one offset short per state into
     * the raw data kept in state[7].
     */
    public static void initState(Object[] state, int stateId, Object[] game) {
        // Boolean slots: [0] forward navigation, [1] push the current state on the back stack when
        // leaving it, [2] loading, [3] loading pending animations, [4] fade-in wanted after the
        // state change.
        state[0] = new boolean[5];
        // Int slots: [0] current state, [1] next state (-1 for none), [2] and [3] M, [4] L, [5] M
        // + L, [6] back-stack depth, [7] to [11] the loading plan and progress, [12] fade-out ms
        // and [13] fade-in ms, each -1 or 0 when idle.
        state[10] = new int[14];
        ((int[])state[10])[0] = -1;
        ((int[])state[10])[1] = -1;
        ((int[])state[10])[12] = -1;
        ((int[])state[10])[13] = 0;
        ((boolean[])state[0])[4] = false;

        // Slot 17 is the game Object[] from initGame, passed to every update, paint and load step.
        state[17] = game;
        byte[] data = loadAsset(stateId);
        state[7] = data;

        int baseSize = data[0] & 255;
        int pos = 2;
        state[1] = new short[baseSize];

        for(int i = 0; i < baseSize; i++) {
            ((short[])state[1])[i] = (short)((data[pos++] & 255) << 8 | data[pos++] & 255);
        }

        state[16] = new boolean[data[pos++] & 255];

        int transitionCount = data[pos++] & 255;
        ((int[])state[10])[2] = transitionCount;
        ((int[])state[10])[3] = ((int[])state[10])[2];
        int addCount = data[pos++] & 255;
        ((int[])state[10])[4] = addCount;
        ((int[])state[10])[5] = ((int[])state[10])[3] + ((int[])state[10])[4];
        int directCount = data[pos++] & 255;
        // One group byte and one offset per state, M + L + D in all.
        int commandCount = ((int[])state[10])[2] + ((int[])state[10])[4] + directCount;
        state[8] = new byte[commandCount];

        for(int i = 0; i < commandCount; i++) {
            ((byte[])state[8])[i] = data[pos++];
        }

        state[2] = new short[commandCount];

        for(int i = 0; i < commandCount; i++) {
            ((short[])state[2])[i] = (short)((data[pos++] & 255) << 8 | data[pos++] & 255);
        }

        // The starting state becomes the pending next state, so the first tickTimers call loads
        // and enters it.
        int mainIndex = data[pos] & 255;
        ((int[])state[10])[1] = mainIndex;
        state[15] = new SelectMenu[((int[])state[10])[2]];
        state[12] = new short[((int[])state[10])[2]][];
        state[13] = new short[((int[])state[10])[4]][];
        state[14] = new short[directCount][];
        state[9] = new byte[((int[])state[10])[2]];

        // State ids form ranges: 0 to M-1 are menus, M to M+L-1 frame lists, then conditional
        // states. Example: M = 3, L = 2, D = 1 gives menus 0 to 2, lists 3 and 4, and conditional
        // state 5. List and trigger data are decoded now; menus are built during loading.
        int assetIndex = ((int[])state[10])[2];

        for(int i = 0; i < ((int[])state[10])[4]; i++) {
            loadFrameList(state, assetIndex);
            assetIndex++;
        }

        for(int i = 0; i < directCount; i++) {
            loadTriggers(state, assetIndex);
            assetIndex++;
        }

        // The back stack can hold one entry per state.
        state[5] = new short[((int[])state[10])[2] + directCount + ((int[])state[10])[4]];
        ((int[])state[10])[6] = 0;
        ((boolean[])state[0])[1] = false;
        fadeBuffer = new int[1024];
    }

    /**
     * Runs one tick. A running fade-out or fade-in countdown consumes the tick. Otherwise a
     * pending next state is loaded and entered, possibly over several ticks behind a progress bar,
     * and conditional states chain on at once. With nothing pending, updateGame runs for the
     * current state, its command goes to runCommand, and the active menu is ticked and its events
     * handled.
     */
    public static final void tickTimers(Object[] state, int deltaTime) {
        if(((int[])state[10])[12] > 0) {
            ((int[])state[10])[12] -= deltaTime;
            ((int[])state[10])[12] = Math.max(((int[])state[10])[12], 0);
            return;
        }

        if(((int[])state[10])[13] > 0) {
            ((int[])state[10])[13] -= deltaTime;
            ((int[])state[10])[13] = Math.max(((int[])state[10])[13], 0);
            return;
        }

        if(((int[])state[10])[1] != -1) {
            int currentId;
            // fade out before leaving these states
            if(((int[])state[10])[12] == -1 && !((boolean[])state[0])[2]
                && ((currentId = ((int[])state[10])[0]) == 36 || currentId == 29 || currentId == 65536)) {
                ((int[])state[10])[12] = 250;
                return;
            }

            MidletHolder.busy = true;

            // Loops so a conditional state can pick its target and enter it in the same tick. The
            // break statements leave the loop so loading continues on later ticks.
            while(((int[])state[10])[1] != -1) {
                if(!((boolean[])state[0])[2]) {
                    // Groups of the old and new state, -1 for none.
                    byte oldGroup = ((int[])state[10])[0] != -1 ? ((byte[])state[8])[((int[])state[10])[0]] : (byte)-1;
                    byte newGroup = ((byte[])state[8])[((int[])state[10])[1]];
                    if(((int[])state[10])[0] != -1) {
                        if(oldGroup != -1) {
                            // Leaving one group for another, unless isAllowedTransition permits
                            // the pair, releases every loaded group except the new one. Group 2
                            // frees the GameScreen buffers, group 4 frees the animation and its
                            // text, and built menus of each released group are dropped.
                            if(oldGroup != newGroup && !isAllowedTransition(oldGroup, newGroup)) {
                                int group = ((boolean[])state[16]).length;

                                while(--group >= 0) {
                                    if(((boolean[])state[16])[group] && group != newGroup) {
                                        Object[] game = (Object[])state[17];
                                        switch(group) {
                                            case 2:
                                                ((GameScreen)game[12]).releaseBuffers();
                                                break;
                                            case 4:
                                                ((Animation)game[8]).release();
                                                game[8] = null;
                                                game[5] = null;
                                                break;
                                            default:
                                                break;
                                        }

                                        int step = ((byte[])state[8]).length;

                                        while(--step >= 0) {
                                            if(((byte[])state[8])[step] == group && isStepValid(state, step)) {
                                                releaseMenu(state, step);
                                            }
                                        }

                                        ((boolean[])state[16])[group] = false;
                                    }
                                }
                            }
                        } else if(isStepValid(state, ((int[])state[10])[0])) {
                            // An old state with no group drops only its own menu.
                            releaseMenu(state, ((int[])state[10])[0]);
                        }

                        // The active menu, list and trigger are cleared before the new state sets
                        // them.
                        state[11] = null;
                        state[3] = null;
                        state[4] = null;
                        clearPending();
                    }

                    ((int[])state[10])[9] = 0;
                    // Entering a new group plans its load steps, none when the pair is allowed.
                    // Example: group 4 needs one step per page of animation set 0 plus two more,
                    // for the animation object and the wrapped text.
                    if(newGroup != -1 && newGroup != oldGroup) {
                        if(!isAllowedTransition(newGroup, oldGroup)) {
                            Object[] game = (Object[])state[17];
                            int groupSteps;
                            switch(newGroup) {
                                case 0:
                                    groupSteps = ((boolean[])game[1])[10] ? Animation.getPageCount(1) : Animation.getPageCount(1) + 1;
                                    break;
                                case 2:
                                    groupSteps = Animation.getPageCount(2);
                                    break;
                                case 3:
                                    groupSteps = 6;
                                    break;
                                case 4:
                                    groupSteps = Animation.getPageCount(0) + 2;
                                    break;
                                default:
                                    groupSteps = 0;
                                    break;
                            }

                            ((int[])state[10])[9] = groupSteps;
                        }

                        // Every unbuilt menu of the new group is queued for building, counted
                        // first so the array is sized exactly. Within the same group, or with no
                        // group, only the target menu is queued.
                        int menuCount = 0;

                        for(int i = 0; i < ((byte[])state[8]).length; i++) {
                            if(((byte[])state[8])[i] == newGroup && isStepValid(state, i) && ((SelectMenu[])state[15])[i] == null) {
                                menuCount++;
                            }
                        }

                        state[6] = new short[menuCount];
                        int filled = 0;

                        for(int i = 0; i < ((byte[])state[8]).length; i++) {
                            if(((byte[])state[8])[i] == newGroup && isStepValid(state, i) && ((SelectMenu[])state[15])[i] == null) {
                                ((short[])state[6])[filled++] = (short)i;
                            }
                        }
                    } else {
                        int target = ((int[])state[10])[1];
                        if(isStepValid(state, target) && ((SelectMenu[])state[15])[target] == null) {
                            state[6] = new short[]{(short)target};
                        } else {
                            state[6] = new short[0];
                        }
                    }

                    // Fixed extra steps for loadStateStep: 100 for states 30, 31, 32, 35 and 43,
                    // and 18 for state 36.
                    int extraSteps;
                    switch(((int[])state[10])[1]) {
                        case 30:
                        case 31:
                        case 32:
                        case 35:
                        case 43:
                            extraSteps = 100;
                            break;
                        case 36:
                            extraSteps = 18;
                            break;
                        default:
                            extraSteps = 0;
                            break;
                    }

                    ((int[])state[10])[10] = extraSteps;
                    ((int[])state[10])[7] = ((int[])state[10])[9] + ((int[])state[10])[10] + ((short[])state[6]).length;
                    ((int[])state[10])[11] = 75;
                    // With work to do, loading starts and the loop breaks, so paintGame shows the
                    // bar. With none, the state is entered in this same tick.
                    if(((int[])state[10])[7] > 0) {
                        setLoading((Object[])state[17], true);
                        ((int[])state[10])[8] = 0;
                        ((boolean[])state[0])[2] = true;
                        ((boolean[])state[0])[3] = false;
                        clearPending();
                        break;
                    }
                } else {
                    if(((int[])state[10])[8] < ((int[])state[10])[7]) {
                        long startTime = System.currentTimeMillis();
                        int elapsed;

                        // run load steps for at most 50 ms per tick
                        do {
                            // In the second phase, each step loads one pending animation.
                            if(((boolean[])state[0])[3]) {
                                Animation.loadNextPending();
                            } else {
                                // Step numbers run through three ranges: first the group steps,
                                // then the extra state steps passed to loadStateStep from 0, then
                                // one step per queued menu.
                                int step = ((int[])state[10])[8];
                                if(step < ((int[])state[10])[9]) {
                                    byte group = ((byte[])state[8])[((int[])state[10])[1]];
                                    Object[] game = (Object[])state[17];
                                    new StringBuffer().append("loadStateGroup group ").append(group).append(" step ")
                                        .append(step).toString();
                                    switch(group) {
                                        case 0:
                                            // Group 0 step 0 only sets game flag 10, after which
                                            // group 0 plans one step fewer; later steps preload
                                            // animation pages.
                                            if(step == 0) {
                                                if(!((boolean[])game[1])[10]) {
                                                    ((boolean[])game[1])[10] = true;
                                                }
                                                break;
                                            }

                                            Animation.preloadAnimations(1, step - 1, 0);
                                            break;
                                        case 2:
                                            Animation.preloadAnimations(2, step, ((GameScreen)game[12]).getLevel());
                                            break;
                                        case 3:
                                            // Group 3 steps 0 and 2 store readiness in game flags
                                            // 7 and 8. Steps 1 and 3 build the forms and score
                                            // menus only when ready. Conditional states 45 and 47
                                            // test those flags.
                                            if(step == 0) {
                                                boolean ready = ((TrialScreen)game[11]).handleKey(2);
                                                ((boolean[])game[1])[7] = ready;
                                                break;
                                            }

                                            if(step == 1) {
                                                if(((boolean[])game[1])[7]) {
                                                    ((TrialScreen)game[11]).buildForms();
                                                }
                                                break;
                                            }

                                            if(step == 2) {
                                                boolean ready = setScoreMenuMode((Object[])game[10], 2);
                                                ((boolean[])game[1])[8] = ready;
                                                break;
                                            }

                                            if(step == 3 && ((boolean[])game[1])[8]) {
                                                buildMenus((Object[])game[10]);
                                            }
                                            break;
                                        case 4:
                                            if(step == 0) {
                                                game[8] = new Animation(Animation.loadAnimationData(65553), false);
                                                break;
                                            }

                                            if(step == 1) {
                                                game[5] = SelectMenu.wrapText(loadText(54), (Object[])game[7], canvas.getWidth() - 8);
                                                break;
                                            }

                                            Animation.preloadAnimations(0, step - 2, 0);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    int subStep = step - ((int[])state[10])[9];
                                    if(subStep < ((int[])state[10])[10]) {
                                        loadStateStep((Object[])state[17], ((int[])state[10])[1], subStep);
                                    } else {
                                        short cmdIndex = ((short[])state[6])[subStep - ((int[])state[10])[10]];
                                        // Steps for state ids 8 and 9 build no menu.
                                        if(cmdIndex != 8 && cmdIndex != 9) {
                                            // Menu record: item count, type, flags, style, title
                                            // text id, one image record, title alignment, left
                                            // soft key and target, right soft key and target, then
                                            // the items.
                                            byte[] bytes = (byte[])state[7];
                                            int bytesPos = ((short[])state[2])[cmdIndex];
                                            byte viewCount = bytes[bytesPos++];
                                            Vector retainedIds = new Vector();
                                            Image[][] frames = new Image[1][];
                                            Animation[] anims = new Animation[1];
                                            byte menuType = bytes[bytesPos++];
                                            byte menuFlags = bytes[bytesPos++];
                                            SelectMenu newMenu = new SelectMenu();
                                            updateMenuItem((Object[])state[17], cmdIndex, newMenu, 0);
                                            newMenu.initItems(menuType, viewCount, menuFlags);
                                            byte layoutStyle = bytes[bytesPos++];
                                            newMenu.setStyle(layoutStyle);
                                            int titleId = readInt(bytes, bytesPos);
                                            bytesPos += 4;
                                            String titleText = getMenuText((Object[])state[17], cmdIndex, titleId, -1);
                                            bytesPos = readFrames(bytes, bytesPos, 1, frames, anims);
                                            Image titleImage = frames[0] == null ? null : frames[0][0];
                                            Animation anim = anims[0];
                                            byte titleAlign = bytes[bytesPos++];
                                            if(titleText != null && titleText.length() != 0 || anim != null || titleImage != null) {
                                                newMenu.setTitle(titleImage == null ? titleText : null, titleImage, titleAlign);
                                            }

                                            byte leftKey = bytes[bytesPos++];
                                            int leftTarget = bytes[bytesPos++] & 255;
                                            // A target byte of 255 means the soft key has no
                                            // target. Otherwise the key and target pair is kept
                                            // for event handling in tickTimers.
                                            if(leftTarget != 255) {
                                                retainedIds.addElement(new Integer(leftKey));
                                                retainedIds.addElement(new Integer(leftTarget));
                                            }

                                            newMenu.setSoftKey(leftKey, 0);
                                            byte rightKey = bytes[bytesPos++];
                                            int rightTarget = bytes[bytesPos++] & 255;
                                            if(rightTarget != 255) {
                                                retainedIds.addElement(new Integer(rightKey));
                                                retainedIds.addElement(new Integer(rightTarget));
                                            }

                                            newMenu.setSoftKey(rightKey, 1);

                                            // Item types: 0 is an action item (text id, three
                                            // image records, target); 1 a value item (text id,
                                            // four image records, labels, one image record per
                                            // label, target); 4 a plain text item. Types 2 and 3
                                            // are skipped by size. Example: type 2 skips 4 + 4 * 5
                                            // + 3 = 27 bytes.
                                            for(int i = 0; i < viewCount; i++) {
                                                byte type = bytes[bytesPos++];
                                                switch(type) {
                                                    case 0: {
                                                        int itemId = readInt(bytes, bytesPos);
                                                        bytesPos += 4;
                                                        String text = getMenuText((Object[])state[17], cmdIndex, itemId, i);
                                                        bytesPos = readFrames(bytes, bytesPos, 3, frames, anims);
                                                        Image[] icons = frames[0];
                                                        short target = readOptionalShort(bytes[bytesPos++]);
                                                        addMenuItem((Object[])state[17], cmdIndex, newMenu, i, type, text, icons, target);
                                                        break;
                                                    }
                                                    case 1: {
                                                        int itemId = readInt(bytes, bytesPos);
                                                        bytesPos += 4;
                                                        String text = getMenuText((Object[])state[17], cmdIndex, itemId, i);
                                                        int valuePos = readFrames(bytes, bytesPos, 4, frames, anims);
                                                        byte valueCount = bytes[valuePos++];
                                                        String[] labels = new String[valueCount];

                                                        for(int l = 0; l < valueCount; l++) {
                                                            int labelId = readInt(bytes, valuePos);
                                                            valuePos += 4;
                                                            labels[l] = getMenuText((Object[])state[17], cmdIndex, labelId, i);
                                                        }

                                                        bytesPos = readFrames(bytes, valuePos, valueCount, frames, anims);
                                                        short target = readOptionalShort(bytes[bytesPos++]);
                                                        if(isItemVisible((Object[])state[17], cmdIndex, i)) {
                                                            newMenu.setValueItem(i, text, labels, target);
                                                        }
                                                        break;
                                                    }
                                                    case 2:
                                                        bytesPos += 4;
                                                        bytesPos = readFrames(bytes, bytesPos, 4, frames, anims);
                                                        bytesPos += 3;
                                                        break;
                                                    case 3:
                                                        bytesPos += 9;
                                                        bytesPos = readFrames(bytes, bytesPos, 3, frames, anims);
                                                        bytesPos += 2;
                                                        break;
                                                    case 4: {
                                                        int itemId = readInt(bytes, bytesPos);
                                                        bytesPos += 4;
                                                        String text = getMenuText((Object[])state[17], cmdIndex, itemId, i);
                                                        bytesPos = readFrames(bytes, bytesPos, 1, frames, anims);
                                                        Image[] icons = frames[0];
                                                        addMenuItem((Object[])state[17], cmdIndex, newMenu, i, 1, text, icons, -1);
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                }
                                            }

                                            updateMenuItem((Object[])state[17], cmdIndex, newMenu, 1);
                                            int lw = canvas.getWidth();
                                            int lh = canvas.getHeight();
                                            int lx = 0;
                                            int ly = 0;

                                            // Boxed menus are centred at their preferred size
                                            // above the soft-key band; others fill the canvas.
                                            // Example: a 240 x 320 canvas, lineHeight 18 and a 200
                                            // x 150 menu give x = 40 >> 1 = 20 and y = (302 - 150)
                                            // >> 1 = 76.
                                            if(isSelectable(newMenu)) {
                                                int layoutW = canvas.getWidth();
                                                int layoutH = canvas.getHeight() - lineHeight;
                                                lw = newMenu.preferredWidth(layoutW);
                                                lh = newMenu.preferredHeight(lw, layoutH);
                                                lx = layoutW - lw >> 1;
                                                ly = layoutH - lh >> 1;
                                            }

                                            newMenu.layoutAt(lx, ly, lw, lh);
                                            newMenu.selectItem(0);
                                            ((SelectMenu[])state[15])[cmdIndex] = newMenu;
                                            // Pairs are flattened as key, target, key, target.
                                            if(retainedIds.size() > 0) {
                                                short[] retained = new short[retainedIds.size()];

                                                for(int i = 0; i < retainedIds.size(); i++) {
                                                    retained[i] = (short)((Integer)retainedIds.elementAt(i)).intValue();
                                                }

                                                ((short[][])state[12])[cmdIndex] = retained;
                                            }
                                        }
                                    }
                                }
                            }

                            ((int[])state[10])[8]++;
                            elapsed = (int)(System.currentTimeMillis() - startTime);
                        } while(((int[])state[10])[8] < ((int[])state[10])[7] && elapsed < 50);
                        break;
                    }

                    // After the planned steps, pending animation loads run as a second phase sized
                    // by Animation's pending count. Progress then moves to the remaining 75
                    // percent.
                    if(!((boolean[])state[0])[3]) {
                        int pendingCount = Animation.getPendingCount();
                        ((int[])state[10])[7] = pendingCount;
                        if(((int[])state[10])[7] > 0) {
                            ((int[])state[10])[8] = 0;
                            ((boolean[])state[0])[3] = true;
                            break;
                        }
                    }

                    // Marking the group loaded lets a later change to another group release it.
                    byte loadedGroup;
                    if((loadedGroup = ((byte[])state[8])[((int[])state[10])[1]]) != -1) {
                        ((boolean[])state[16])[loadedGroup] = true;
                    }

                    setLoading((Object[])state[17], false);
                    ((boolean[])state[0])[2] = false;
                }

                int previousId = ((int[])state[10])[0];
                int newState = ((int[])state[10])[1];
                ((int[])state[10])[0] = newState;
                ((int[])state[10])[1] = -1;

                // If the new state is already on the back stack, the stack is cut back to just
                // below it. Example: stack [0, 4, 10] with depth 3, entering 4, finds it at index
                // 1 and leaves depth 1.
                int stackIdx = ((int[])state[10])[6];

                while(--stackIdx >= 0) {
                    if(((short[])state[5])[stackIdx] == ((int[])state[10])[0]) {
                        ((int[])state[10])[6] = stackIdx;
                        break;
                    }
                }

                int activeId = ((int[])state[10])[0];
                // Entering states 36, 29 or 65536 asks for a 250 ms fade-in at the end of this
                // call.
                if(activeId == 36 || activeId == 29 || activeId == 65536) {
                    ((boolean[])state[0])[4] = true;
                }

                if(activeId < ((int[])state[10])[2]) {
                    state[11] = ((SelectMenu[])state[15])[activeId];
                    // Forward navigation selects the first item; going back restores the index
                    // remembered in state[9].
                    if(((boolean[])state[0])[0]) {
                        ((SelectMenu)state[11]).selectItem(0);
                    } else {
                        ((SelectMenu)state[11]).selectItem(((byte[])state[9])[((int[])state[10])[0]] & 255);
                    }

                    updateMenuItem((Object[])state[17], activeId, (SelectMenu)state[11], 2);
                    ((SelectMenu)state[11]).resetState();
                    updateMenuItem((Object[])state[17], activeId, (SelectMenu)state[11], 3);
                    ((boolean[])state[0])[1] = isHistoryState(activeId);
                } else if(activeId < ((int[])state[10])[2] + ((int[])state[10])[4]) {
                    if(((short[][])state[13])[activeId - ((int[])state[10])[3]] == null) {
                        loadFrameList(state, activeId);
                    }

                    state[3] = ((short[][])state[13])[activeId - ((int[])state[10])[3]];
                    ((boolean[])state[0])[1] = isHistoryState(activeId);
                } else {
                    if(((short[][])state[14])[activeId - ((int[])state[10])[5]] == null) {
                        loadTriggers(state, activeId);
                    }

                    state[4] = ((short[][])state[14])[activeId - ((int[])state[10])[5]];
                    ((boolean[])state[0])[1] = false;
                }

                Object[] game = (Object[])state[17];
                int stateId = ((int[])state[10])[0];
                SelectMenu menu = (SelectMenu)state[11];
                // Entering states 0, 4, 10 or 65536 clears idle. 65536 falls through into case 22,
                // so it sets both game flag 1 and game flag 0.
                switch(stateId) {
                    case 0:
                        idle = false;
                        // Returning to state 0 from link screen 32 selects main-menu item 7.
                        if(previousId == 32) {
                            menu.selectItem(7);
                        }

                        ((boolean[])game[1])[0] = true;
                        break;
                    case 4:
                    case 10:
                        idle = false;
                        break;
                    case 65536:
                        idle = false;
                        ((boolean[])game[1])[1] = true;
                    case 22:
                        ((boolean[])game[1])[0] = true;
                        break;
                    case 36:
                        ((boolean[])game[1])[1] = false;
                        break;
                    default:
                        break;
                }

                // Leaving state 4 or 10 writes the settings record.
                if(previousId == 4 || previousId == 10) {
                    saveSettings(game);
                }

                ((int[])game[2])[3] = previousId;
                // The music changes unless game flag 3 is set and the previous state was 32.
                if(!((boolean[])game[1])[3] || previousId != 32) {
                    updateState(game, stateId);
                }

                game[3] = menu;
                ((int[])game[2])[1] = stateId;
                // A conditional state runs command 0 or 1 of its pair, depending on a per-state
                // test. The command sets the next state, and continue re-enters the loop to enter
                // it in this tick.
                if((short[])state[4] != null) {
                    // conditional states jump to one of two targets
                    boolean condition;
                    switch(((int[])state[10])[0]) {
                        case 44:
                            condition = false;
                            break;
                        case 45:
                            condition = ((boolean[])game[1])[7];
                            break;
                        case 46:
                            condition = true;
                            break;
                        case 47:
                            condition = ((boolean[])game[1])[8];
                            break;
                        case 48:
                            condition = ((TrialScreen)game[11]).handleKey(3);
                            break;
                        case 49:
                            condition = ((TrialScreen)game[11]).handleKey(5);
                            break;
                        case 50:
                            condition = false;
                            break;
                        case 51:
                            condition = false;
                            break;
                        case 52:
                            condition = ((boolean[])game[1])[1];
                            break;
                        case 53:
                            condition = false;
                            break;
                        default:
                            condition = false;
                            break;
                    }

                    if(condition) {
                        runCommand(state, ((short[])state[4])[0]);
                        continue;
                    }

                    runCommand(state, ((short[])state[4])[1]);
                }
            }

            ((int[])state[10])[12] = -1;
            // After a state change, a requested fade-in starts at 250 ms; otherwise the fade-in
            // slot is set to -1.
            if(((boolean[])state[0])[4]) {
                ((int[])state[10])[13] = 250;
                ((boolean[])state[0])[4] = false;
                return;
            }

            ((int[])state[10])[13] = -1;
            return;
        }

        // With no state change pending, the current state's game logic runs and its result goes
        // straight to runCommand.
        runCommand(state, updateGame((Object[])state[17], ((int[])state[10])[0], deltaTime));
        if((SelectMenu)state[11] != null) {
            // The selected index is stored on every tick, so going back can restore it.
            int[] menuEvent = ((SelectMenu)state[11]).tick(deltaTime);
            ((byte[])state[9])[((int[])state[10])[0]] = (byte)((SelectMenu)state[11]).getSelectedIndex();
            if(menuEvent != null) {
                // Type 1 events carry an item's command. Type 0 events carry a soft-key item id,
                // matched against this menu's key and target pairs; when none matches, an item
                // value of 2 means back.
                if(menuEvent[0] == 1) {
                    runCommand(state, menuEvent[1]);
                    return;
                }

                if(menuEvent[0] == 0) {
                    boolean handled = false;
                    short[] softKeys;
                    if((softKeys = ((short[][])state[12])[((int[])state[10])[0]]) != null) {
                        int i = 0;
                        while(i < softKeys.length) {
                            short key = softKeys[i++];
                            short target = softKeys[i++];
                            if(key == menuEvent[1]) {
                                runCommand(state, target);
                                handled = true;
                            }
                        }
                    }

                    if(!handled) {
                        int itemId = menuEvent[1];
                        if(itemId != -1 && getItemValue(itemId) == 2) {
                            runCommand(state, -3);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws a loading bar while loading. Otherwise it draws the state background, then the active
     * menu (over white for boxed menus, over the background colour otherwise), then the state 0
     * popup and any fade.
     */
    public static final void paintGame(Object[] state, Graphics g) {
        if(((boolean[])state[0])[2]) {
            int loadProgress = getLoadProgress(state);
            int w = canvas.getWidth();
            int h = canvas.getHeight();
            g.setColor(12217416);
            g.fillRect(0, 0, w, h);
            new StringBuffer().append("load ").append(loadProgress).toString();
            clearPending();
            // The bar is half the screen wide and h/64 tall, but at least 5 px, and centred; the
            // fill is inset by 2 px. Example: 240 x 320 at 50 percent gives a 120 x 5 bar at (60,
            // 157), filled 116 * 50 / 100 = 58 px.
            int barW = w >> 1;
            int barH = Math.max(h >> 6, 5);
            int x = w - barW >> 1;
            int y = h - barH >> 1;
            int pw = (barW - 4) * loadProgress / 100;
            g.setColor(0);
            g.drawRect(x, y, barW - 1, barH - 1);
            g.setColor(16777215);
            g.fillRect(x + 2, y + 2, pw, barH - 4);
            return;
        }

        paintState((Object[])state[17], ((int[])state[10])[0], g);
        if((SelectMenu)state[11] != null) {
            Object[] game = (Object[])state[17];
            int stateId = ((int[])state[10])[0];
            SelectMenu menu = (SelectMenu)state[11];
            if(isSelectable(menu)) {
                g.setColor(16777215);
                g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            } else {
                clearScreen(g);
            }

            menu.paint(g);
            if(stateId == 0 && (SelectMenu)game[4] != null) {
                ((SelectMenu)game[4]).paint(g);
            }
        }

        // Fade-out alpha rises from 0 to 255 as slot 12 counts down from 250 to 0; fade-in alpha
        // falls as slot 13 counts down. Example: 125 ms left of a fade-out gives 255 * 125 / 250 =
        // 127.
        if(((int[])state[10])[12] >= 0 || ((int[])state[10])[13] > 0) {
            fadeColor = 197379;
            if(((int[])state[10])[12] >= 0) {
                fadeAlpha = 255 * (250 - ((int[])state[10])[12]) / 250;
            } else {
                fadeAlpha = 255 * ((int[])state[10])[13] / 250;
            }
        }

        drawFade(g);
    }

    /**
     * Covers the canvas with fadeColor at fadeAlpha, clamped to 255, by blending the 32 x 32 tile
     * over a grid, with edge tiles trimmed. Example: width 100 uses tiles at x 0, 32, 64 and 96,
     * the last one 4 px wide. Resets fadeAlpha to 0 afterwards.
     */
    public static void drawFade(Graphics g) {
        if(fadeAlpha <= 0) {
            return;
        } else {
            fadeAlpha = Math.min(255, fadeAlpha);
            int color = fadeColor;
            int alpha = fadeAlpha;

            for(int i = 0; i < fadeBuffer.length; i++) {
                fadeBuffer[i] = alpha << 24 | color;
            }

            int w = canvas.getWidth();
            int h = canvas.getHeight();

            for(int x = 0; x < w; x += 32) {
                for(int y = 0; y < h; y += 32) {
                    // The last argument turns on alpha processing, so the tile blends with the
                    // pixels below instead of replacing them.
                    g.drawRGB(fadeBuffer, 0, 32, x, y, Math.min(32, w - x), Math.min(32, h - y), true);
                }
            }

            fadeAlpha = 0;
        }
    }

    /**
     * Ignored while loading or fading. The active menu sees the key first, then per-state handling
     * runs. confirm means a press that maps to 5, or a soft-key action (action 3) on an item whose
     * registered value is 0.
     */
    public static final void handleKey(Object[] state, int key, int action) {
        if(((boolean[])state[0])[2]) {
            return;
        }

        if(((int[])state[10])[12] < 0 && ((int[])state[10])[13] <= 0) {
            if((SelectMenu)state[11] != null) {
                ((SelectMenu)state[11]).handleKey(key, action);
            }

            if((Object[])state[17] != null) {
                Object[] game = (Object[])state[17];
                int stateId = ((int[])state[10])[0];
                int command = mapKeyToAction(key);
                boolean confirm = action == 0 && command == KEY_NUM5 || action == 3 && getItemValue(key) == 0;

                switch(stateId) {
                    case 0:
                        // In state 0, while stringTable[15] is set, each press goes into a ring
                        // buffer indexed by the press count in game slot 2[4].
                        if(action == 0 && stringTable[15] != null) {
                            if((int[])game[0] == null) {
                                game[0] = new int[cheatSequence.length];
                            }

                            // ring buffer of the last keys, compared with the cheat sequence
                            ((int[])game[0])[((int[])game[2])[4] % cheatSequence.length] = command;
                            boolean mismatch = false;

                            // Compares starting from the oldest stored press. Example: with four
                            // slots and count 6, the press goes to slot 2, and slots 3, 0, 1, 2
                            // are checked against the sequence in that order.
                            for(int i = 0; i < cheatSequence.length && !mismatch; i++) {
                                if(((int[])game[0])[(((int[])game[2])[4] + i + 1) % cheatSequence.length] != cheatSequence[i]) {
                                    mismatch = true;
                                }
                            }

                            if(!mismatch) {
                                cheatUnlocked = true;
                                // The popup is three quarters of the screen wide and centred, with
                                // its height reduced by a quarter of the screen and the line
                                // height. It closes after 2000 ms through updateGame. Example:
                                // width 240 gives a popup 180 wide at x 30.
                                int it = canvas.getWidth() - (canvas.getWidth() >> 2);
                                int ith = canvas.getHeight() - (canvas.getHeight() >> 2) - lineHeight;
                                int itx = canvas.getWidth() - it >> 1;
                                int ity = canvas.getHeight() - ith >> 1;
                                ((int[])game[2])[5] = 2000;
                                game[4] = new SelectMenu();
                                ((SelectMenu)game[4]).initItems(1, 1, 3);
                                ((SelectMenu)game[4]).setFontsForMenu(GameScreen.fontSetA, GameScreen.fontSetB, GameScreen.colorSet);
                                ((SelectMenu)game[4]).setItem(0, 1, loadText(23), -1);
                                ((SelectMenu)game[4]).setSoftKey(1, 0);
                                ((SelectMenu)game[4]).setStyle(4);
                                ((SelectMenu)game[4]).layoutAt(itx, ity, it, ith);
                            }

                            ((int[])game[2])[4]++;
                        }

                        return;
                    case 8:
                    case 33:
                    case 34:
                    case 35:
                    case 38:
                    case 39: {
                        TrialScreen trial = (TrialScreen)game[11];
                        // Trial forms get keys only while the trial is enabled and not expired.
                        if(trial.enabled && !trial.expired) {
                            if(trial.currentForm != null) {
                                trial.currentForm.handleKey(key, action);
                            }
                        }
                        return;
                    }
                    case 28:
                        // Confirming jumps the animation to its last frame, and updateGame returns
                        // -2 once the animation reports finished.
                        if(confirm) {
                            ((Animation)game[8]).reset(((Animation)game[8]).getFrameCount() - 1);
                        }
                        break;
                    case 29:
                        break;
                    case 30:
                    case 37:
                    case 40: {
                        Object[] scoreState = (Object[])game[10];
                        if((SelectMenu)scoreState[2] != null) {
                            ((SelectMenu)scoreState[2]).handleKey(key, action);
                        }
                        return;
                    }
                    case 31:
                    case 32:
                        if(MenuScreen.activeMenu != null) {
                            if(MenuScreen.menuItems != null) {
                                int direction = 0;
                                if(action == 0) {
                                    direction = mapKeyToAction(key);
                                }

                                // On a link page, left and right (4 and 6 after mapping) move
                                // between pages, wrapping at both ends. updateGame switches the
                                // shown menu on the next tick.
                                if(MenuScreen.pageIndex >= 0) {
                                    if(direction == KEY_NUM4) {
                                        if(--MenuScreen.selected < 0) {
                                            MenuScreen.selected = MenuScreen.menuItems.length - 1;
                                        }
                                    } else if(direction == KEY_NUM6 && ++MenuScreen.selected > MenuScreen.menuItems.length - 1) {
                                        MenuScreen.selected = 0;
                                    }
                                }
                            }

                            MenuScreen.activeMenu.handleKey(key, action);
                        }
                        return;
                    case 36:
                    case 41:
                    case 42:
                    case 43:
                        ((GameScreen)game[12]).onKey(key, action);
                        return;
                    case 65536:
                        return;
                    default:
                        return;
                }

                // Confirming zeroes the mode 29 timer, so the next updateGame tick drives it below
                // 0 and returns -2.
                if(stateId == 29 && confirm) {
                    ((int[])game[2])[0] = 0;
                    return;
                }
            }
        }
    }

    /**
     * Outside loading, sets game flag 2 and forgets the music id, so updateGame arms pendingLoad
     * and the music is chosen again.
     */
    public static final void markLoaded(Object[] state) {
        if(!((boolean[])state[0])[2]) {
            Object[] game = (Object[])state[17];
            ((boolean[])game[1])[2] = true;
            ((int[])game[2])[2] = -1;
        }
    }

    /**
     * The next updateGame call consumes flag 9 and returns command 0.
     */
    public static final void requestRepaint(Object[] state) {
        ((boolean[])((Object[])state[17])[1])[9] = true;
    }

    /**
     * Only ids below M are menu states with SelectMenu slots.
     */
    private static boolean isStepValid(Object[] state, int step) {
        if(step < ((int[])state[10])[2]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Skips count image records, each four id bytes and one flag byte, and returns the offset
     * after them; the output slots are reset to null. Example: offset 10 and count 3 return 25.
     */
    private static int readFrames(byte[] data, int offset, int count, Image[][] outImages, Animation[] outAnims) {
        outImages[0] = null;
        outAnims[0] = null;
        int[] imageIds = new int[count];
        byte[] imageFlags = new byte[count];

        for(int i = 0; i < count; i++) {
            imageIds[i] = readInt(data, offset);
            offset += 4;
            imageFlags[i] = data[offset++];
        }

        return offset;
    }

    /**
     * Decodes a frame list: a count byte, then one target byte per entry, with 255 meaning -1. Its
     * offset index is M + (step - M), which is step itself.
     */
    private static void loadFrameList(Object[] state, int step) {
        byte[] data = (byte[])state[7];
        int offset = ((short[])state[2])[((int[])state[10])[2] + (step - ((int[])state[10])[3])];
        int count = data[offset++] & 255;
        short[] frames = new short[count];

        for(int i = 0; i < count; i++) {
            frames[i] = readOptionalShort(data[offset++]);
        }

        ((short[][])state[13])[step - ((int[])state[10])[3]] = frames;
    }

    /**
     * Reads a single-byte id where 255 means none: 255 gives -1, and 5 gives 5.
     */
    private static short readOptionalShort(byte value) {
        short result = (short)(value & 255);
        if(result == 255) {
            return -1;
        } else {
            return result;
        }
    }

    /**
     * Big-endian int: the first byte keeps its sign, and the rest are masked to 0..255.
     */
    public static int readInt(byte[] data, int offset) {
        return data[offset++] << 24 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 8 | data[offset] & 255;
    }

    /**
     * Decodes a conditional state's two targets: [0] is used when its test holds, [1] otherwise.
     */
    private static void loadTriggers(Object[] state, int step) {
        byte[] data = (byte[])state[7];
        int offset = ((short[])state[2])[((int[])state[10])[2] + ((int[])state[10])[4] + (step - ((int[])state[10])[5])];
        short[] actions = new short[2];
        actions[0] = readOptionalShort(data[offset++]);
        actions[1] = readOptionalShort(data[offset]);
        ((short[][])state[14])[step - ((int[])state[10])[5]] = actions;
    }

    /**
     * Applies a command. -1 does nothing. -2 runs the first command of the active frame list. -3
     * goes back to the state on top of the back stack and pops it. 0 and up look up a target in
     * the command table, then apply that command's side effect to the game Object[].
     */
    private static void runCommand(Object[] state, int command) {
        short previous = -1;
        if(((int[])state[10])[6] > 0) {
            previous = ((short[])state[5])[((int[])state[10])[6] - 1];
        }

        if(command != -1) {
            if(command == -2) {
                if((short[])state[3] != null && ((short[])state[3]).length > 0) {
                    runCommand(state, ((short[])state[3])[0]);
                }
            } else if(command == -3) {
                // go back
                ((boolean[])state[0])[0] = false;
                ((int[])state[10])[1] = previous;
                ((int[])state[10])[6]--;
            } else if(command >= 0) {
                short target;
                // A target of -1 means the command has only its side effect. Otherwise navigation
                // is forward, the current menu's selection is remembered, and the current state is
                // pushed if it is a history state. If the target equals the state on top of the
                // stack, the move counts as back and pops instead. Example: stack [0, 4] with
                // target 4 leaves depth 1.
                if((target = ((short[])state[1])[command]) != -1) {
                    ((boolean[])state[0])[0] = true;
                    ((int[])state[10])[1] = target;
                    if(isStepValid(state, ((int[])state[10])[0])) {
                        ((byte[])state[9])[((int[])state[10])[0]] = (byte)((SelectMenu)state[11]).getSelectedIndex();
                    }

                    if(previous == target) {
                        ((boolean[])state[0])[0] = false;
                        ((int[])state[10])[6]--;
                    } else if(((boolean[])state[0])[1]) {
                        ((short[])state[5])[((int[])state[10])[6]++] = (short)((int[])state[10])[0];
                    }
                }

                Object[] game = (Object[])state[17];
                switch(command) {
                    case 2:
                        ((boolean[])game[1])[4] = true;
                        saveSettings(game);
                        return;
                    case 3:
                        ((GameScreen)game[12]).onDismiss();
                        return;
                    case 4:
                        return;
                    case 5:
                    case 60:
                    case 64:
                        // Commands 5, 60 and 64 only set the midlet's quit request.
                        MidletHolder.midletInstance.quitRequested = true;
                        return;
                    // Commands 6 to 10 remember which entry of the current menu was chosen; the
                    // stage commands read it later to compute the stage.
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        ((int[])game[9])[0] = ((SelectMenu)game[3]).getSelectedIndex();
                        return;
                    case 11:
                        return;
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                    case 44:
                    case 45:
                    case 46:
                    case 47:
                    case 48:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54: {
                        int[] selection = (int[])game[9];
                        int selected = ((SelectMenu)game[3]).getSelectedIndex();
                        // The stage is the remembered group's base from SelectMenu.scaledWidth
                        // plus the item chosen in the current menu.
                        int base = SelectMenu.scaledWidth(selection[0]);
                        stage = (byte)(base + selected);
                        return;
                    }
                    case 17:
                        stage = 25;
                        return;
                    case 22:
                        ((GameScreen)game[12]).restartLevel();
                        return;
                    case 23:
                    case 56: {
                        // Command 56 reads the sound value at item 0 and command 23 the one at
                        // item 4. Either switches sound to match and, when sound is on, plays
                        // asset 65536 (entry 0 of r1) once.
                        int index = command == 56 ? 0 : 4;
                        int value = ((SelectMenu)game[3]).getValueIndex(index);
                        setSoundMode(value != 0);
                        playSound(65536, 1);
                        return;
                    }
                    case 24:
                    case 25:
                    case 26:
                    case 57:
                    case 58:
                    case 59:
                    case 61:
                        // reset all progress
                        saveRecord("gamedata", null, 1);

                        for(int i = 0; i < gridSizes[0]; i++) {
                            for(int j = 0; j < 5; j++) {
                                for(int k = 0; k < gridSizes[1]; k++) {
                                    highScores[i][j][k] = 0;
                                }
                            }
                        }

                        try {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            DataOutputStream dos = new DataOutputStream(baos);

                            for(int i = 0; i < gridSizes[0]; i++) {
                                for(int j = 0; j < 5; j++) {
                                    for(int k = 0; k < gridSizes[1]; k++) {
                                        dos.writeInt(highScores[i][j][k]);
                                    }
                                }
                            }

                            byte[] data = baos.toByteArray();
                            String name = "hs";
                            MidletHolder.busy = true;
                            if(!recordsLocked) {
                                try {
                                    RecordStore.deleteRecordStore(name);
                                } catch(Exception e) {
                                }

                                if(data != null) {
                                    try {
                                        RecordStore rs = RecordStore.openRecordStore(name, true);
                                        rs.addRecord(data, 0, data.length);
                                        rs.closeRecordStore();
                                    } catch(Exception e) {
                                    }
                                }
                            }

                            dos.close();
                            baos.close();
                        } catch(Exception e) {
                        }

                        stage = 0;
                        musicOn = false;
                        sfxOn = false;
                        helpShown = false;
                        tutorialShown = false;
                        stageStates = new byte[6];
                        stageLevels = new byte[6];
                        currentLevel = 0;

                        for(byte i = 0; i < 6; i = (byte)(i + 1)) {
                            if(i < 6) {
                                stageStates[i] = 2;
                            } else {
                                stageStates[i] = 4;
                            }

                            stageScores[i] = 0;
                        }

                        coins = 0;
                        bonus = 0;
                        stageStates[0] = 3;

                        for(int i = 1; i <= 1; i++) {
                            stageStates[i] = 3;
                        }
                        return;
                    case 27:
                        ((GameScreen)game[12]).endLevel();
                        return;
                    case 28:
                        return;
                    case 29:
                        ((GameScreen)game[12]).setNextState(7);
                        return;
                    // Command 30 sets game flag 0; the setupPhase steps of state 36 run only while
                    // it is set.
                    case 30:
                        ((boolean[])game[1])[0] = true;
                        break;
                    case 37:
                        stage = 26;
                        return;
                    case 43:
                        stage = 27;
                        return;
                    case 49:
                        stage = 28;
                        return;
                    case 55:
                        stage = 29;
                        return;
                    case 62:
                        // Commands 62 and 63 switch sound on and off without changing the settings
                        // flag.
                        setSoundMode(true);
                        return;
                    case 63:
                        setSoundMode(false);
                        return;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Frees a built menu's items and empties its slot, so it is built again the next time its
     * group is loaded.
     */
    private static void releaseMenu(Object[] state, int index) {
        if(((SelectMenu[])state[15])[index] != null) {
            ((SelectMenu[])state[15])[index].clearItems();
            ((SelectMenu[])state[15])[index] = null;
        }

    }

    /**
     * Percent of loading done, or -1 when not loading. The planned steps cover the first 25
     * percent (100 minus slot 11), and pending animations the last 75. Example: 5 of 10 planned
     * steps give 5 * 25 / 10 = 12, and 40 of 80 pending loads give 25 + 40 * 75 / 80 = 62.
     * Finishing the plan with nothing pending reports 100.
     */
    public static final int getLoadProgress(Object[] state) {
        int progress = -1;
        if(((boolean[])state[0])[2]) {
            int loadShare = 100 - ((int[])state[10])[11];
            if(((boolean[])state[0])[3]) {
                progress = loadShare + ((int[])state[10])[8] * ((int[])state[10])[11] / ((int[])state[10])[7];
            } else {
                progress = ((int[])state[10])[8] * loadShare / ((int[])state[10])[7];
                if(((int[])state[10])[8] == ((int[])state[10])[7] && Animation.getPendingCount() == 0) {
                    progress = 100;
                }
            }
        }

        return progress;
    }
}
