/**
 * Reads a binary asset chosen by id into a set of int settings and a table of grid entries. The
 * constructor moves one byte cursor through a big-endian header at fixed offsets, then through a
 * count-prefixed list of 5-byte records. Records of kind 0 or 1 each name a further asset, which
 * loadGroup or loadGroupAlt parse into a rows-by-cols grid of ResourceEntry objects. Those entries
 * come from the SectionTable's groups and are loaded with the Renderer, so the SectionTable must
 * already hold the groups these assets index.
 */
public final class SpriteSheet {
    /**
     * Each int field is built by shifting in four bytes, most significant first, starting from the
     * field's default of 0; bytes 00 00 01 2C, for example, give 1 * 256 + 44 = 300.
     */
    int startLives;
    /**
     * Two raw signed bytes, copied unchanged from offsets 4 and 5.
     */
    byte[] startCell;
    int startGold;
    int skyColorIndex;
    int originX;
    int originY;
    int scaleX;
    int scaleY;
    int stepX;
    int stepY;
    int frameCount;
    int frameRate;
    int startIndex;
    int endIndex;
    int loopCount;
    int pivotX;
    int pivotY;
    int anchorX;
    int anchorY;
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;
    int tint;
    int alpha;
    int mode;
    int depthGoal;
    boolean hasSurfaceBonus;
    int startDynamite;
    int dynamitePickup;
    /**
     * One slot per record. Kinds 0 and 1 get a two-element array holding an int[] with the kind
     * key and the grid pair from loadGroup or loadGroupAlt; every other kind leaves the slot null.
     */
    final Object[][] entries;

    public SpriteSheet(int assetId, Renderer renderer, SectionTable sections) {
        // Shared read cursor that every read advances, so the order of the reads below fixes each
        // field's byte offset.
        int pos = 0;
        // Any read past the end of this array throws ArrayIndexOutOfBoundsException, so an asset
        // that is too short stops construction.
        byte[] data = GameView.loadAsset(assetId);

        // Fixed-layout big-endian header; unused regions are skipped
        startLives = (startLives << 8) | (data[pos++] & 0xFF);
        startLives = (startLives << 8) | (data[pos++] & 0xFF);
        startLives = (startLives << 8) | (data[pos++] & 0xFF);
        startLives = (startLives << 8) | (data[pos++] & 0xFF);

        // Offsets 4 and 5; startGold follows at offsets 6 to 9.
        startCell = new byte[2];
        startCell[0] = data[pos++];
        startCell[1] = data[pos++];

        startGold = (startGold << 8) | (data[pos++] & 0xFF);
        startGold = (startGold << 8) | (data[pos++] & 0xFF);
        startGold = (startGold << 8) | (data[pos++] & 0xFF);
        startGold = (startGold << 8) | (data[pos++] & 0xFF);

        // Single byte at offset 10, read signed, so stored values above 0x7F come out negative.
        skyColorIndex = data[pos++];

        // Bytes 11 to 23 are passed over, so originX starts at offset 24 and each following int
        // sits four bytes further on, through depthGoal at 112.
        pos += 13;
        originX = (originX << 8) | (data[pos++] & 0xFF);
        originX = (originX << 8) | (data[pos++] & 0xFF);
        originX = (originX << 8) | (data[pos++] & 0xFF);
        originX = (originX << 8) | (data[pos++] & 0xFF);
        originY = (originY << 8) | (data[pos++] & 0xFF);
        originY = (originY << 8) | (data[pos++] & 0xFF);
        originY = (originY << 8) | (data[pos++] & 0xFF);
        originY = (originY << 8) | (data[pos++] & 0xFF);
        scaleX = (scaleX << 8) | (data[pos++] & 0xFF);
        scaleX = (scaleX << 8) | (data[pos++] & 0xFF);
        scaleX = (scaleX << 8) | (data[pos++] & 0xFF);
        scaleX = (scaleX << 8) | (data[pos++] & 0xFF);
        scaleY = (scaleY << 8) | (data[pos++] & 0xFF);
        scaleY = (scaleY << 8) | (data[pos++] & 0xFF);
        scaleY = (scaleY << 8) | (data[pos++] & 0xFF);
        scaleY = (scaleY << 8) | (data[pos++] & 0xFF);
        stepX = (stepX << 8) | (data[pos++] & 0xFF);
        stepX = (stepX << 8) | (data[pos++] & 0xFF);
        stepX = (stepX << 8) | (data[pos++] & 0xFF);
        stepX = (stepX << 8) | (data[pos++] & 0xFF);
        stepY = (stepY << 8) | (data[pos++] & 0xFF);
        stepY = (stepY << 8) | (data[pos++] & 0xFF);
        stepY = (stepY << 8) | (data[pos++] & 0xFF);
        stepY = (stepY << 8) | (data[pos++] & 0xFF);
        frameCount = (frameCount << 8) | (data[pos++] & 0xFF);
        frameCount = (frameCount << 8) | (data[pos++] & 0xFF);
        frameCount = (frameCount << 8) | (data[pos++] & 0xFF);
        frameCount = (frameCount << 8) | (data[pos++] & 0xFF);
        frameRate = (frameRate << 8) | (data[pos++] & 0xFF);
        frameRate = (frameRate << 8) | (data[pos++] & 0xFF);
        frameRate = (frameRate << 8) | (data[pos++] & 0xFF);
        frameRate = (frameRate << 8) | (data[pos++] & 0xFF);
        startIndex = (startIndex << 8) | (data[pos++] & 0xFF);
        startIndex = (startIndex << 8) | (data[pos++] & 0xFF);
        startIndex = (startIndex << 8) | (data[pos++] & 0xFF);
        startIndex = (startIndex << 8) | (data[pos++] & 0xFF);
        endIndex = (endIndex << 8) | (data[pos++] & 0xFF);
        endIndex = (endIndex << 8) | (data[pos++] & 0xFF);
        endIndex = (endIndex << 8) | (data[pos++] & 0xFF);
        endIndex = (endIndex << 8) | (data[pos++] & 0xFF);
        loopCount = (loopCount << 8) | (data[pos++] & 0xFF);
        loopCount = (loopCount << 8) | (data[pos++] & 0xFF);
        loopCount = (loopCount << 8) | (data[pos++] & 0xFF);
        loopCount = (loopCount << 8) | (data[pos++] & 0xFF);
        pivotX = (pivotX << 8) | (data[pos++] & 0xFF);
        pivotX = (pivotX << 8) | (data[pos++] & 0xFF);
        pivotX = (pivotX << 8) | (data[pos++] & 0xFF);
        pivotX = (pivotX << 8) | (data[pos++] & 0xFF);
        pivotY = (pivotY << 8) | (data[pos++] & 0xFF);
        pivotY = (pivotY << 8) | (data[pos++] & 0xFF);
        pivotY = (pivotY << 8) | (data[pos++] & 0xFF);
        pivotY = (pivotY << 8) | (data[pos++] & 0xFF);
        anchorX = (anchorX << 8) | (data[pos++] & 0xFF);
        anchorX = (anchorX << 8) | (data[pos++] & 0xFF);
        anchorX = (anchorX << 8) | (data[pos++] & 0xFF);
        anchorX = (anchorX << 8) | (data[pos++] & 0xFF);
        anchorY = (anchorY << 8) | (data[pos++] & 0xFF);
        anchorY = (anchorY << 8) | (data[pos++] & 0xFF);
        anchorY = (anchorY << 8) | (data[pos++] & 0xFF);
        anchorY = (anchorY << 8) | (data[pos++] & 0xFF);
        clipX = (clipX << 8) | (data[pos++] & 0xFF);
        clipX = (clipX << 8) | (data[pos++] & 0xFF);
        clipX = (clipX << 8) | (data[pos++] & 0xFF);
        clipX = (clipX << 8) | (data[pos++] & 0xFF);
        clipY = (clipY << 8) | (data[pos++] & 0xFF);
        clipY = (clipY << 8) | (data[pos++] & 0xFF);
        clipY = (clipY << 8) | (data[pos++] & 0xFF);
        clipY = (clipY << 8) | (data[pos++] & 0xFF);
        clipWidth = (clipWidth << 8) | (data[pos++] & 0xFF);
        clipWidth = (clipWidth << 8) | (data[pos++] & 0xFF);
        clipWidth = (clipWidth << 8) | (data[pos++] & 0xFF);
        clipWidth = (clipWidth << 8) | (data[pos++] & 0xFF);
        clipHeight = (clipHeight << 8) | (data[pos++] & 0xFF);
        clipHeight = (clipHeight << 8) | (data[pos++] & 0xFF);
        clipHeight = (clipHeight << 8) | (data[pos++] & 0xFF);
        clipHeight = (clipHeight << 8) | (data[pos++] & 0xFF);
        tint = (tint << 8) | (data[pos++] & 0xFF);
        tint = (tint << 8) | (data[pos++] & 0xFF);
        tint = (tint << 8) | (data[pos++] & 0xFF);
        tint = (tint << 8) | (data[pos++] & 0xFF);
        alpha = (alpha << 8) | (data[pos++] & 0xFF);
        alpha = (alpha << 8) | (data[pos++] & 0xFF);
        alpha = (alpha << 8) | (data[pos++] & 0xFF);
        alpha = (alpha << 8) | (data[pos++] & 0xFF);
        mode = (mode << 8) | (data[pos++] & 0xFF);
        mode = (mode << 8) | (data[pos++] & 0xFF);
        mode = (mode << 8) | (data[pos++] & 0xFF);
        mode = (mode << 8) | (data[pos++] & 0xFF);
        depthGoal = (depthGoal << 8) | (data[pos++] & 0xFF);
        depthGoal = (depthGoal << 8) | (data[pos++] & 0xFF);
        depthGoal = (depthGoal << 8) | (data[pos++] & 0xFF);
        depthGoal = (depthGoal << 8) | (data[pos++] & 0xFF);
        // Offset 116; any nonzero byte counts as true.
        hasSurfaceBonus = data[pos++] != 0;
        // Offsets 117 to 120, leaving the cursor at 121.
        startDynamite = (startDynamite << 8) | (data[pos++] & 0xFF);
        startDynamite = (startDynamite << 8) | (data[pos++] & 0xFF);
        startDynamite = (startDynamite << 8) | (data[pos++] & 0xFF);
        startDynamite = (startDynamite << 8) | (data[pos++] & 0xFF);
        // Moves the cursor from 121 to 249, where dynamitePickup is read.
        pos += 128;
        dynamitePickup = (dynamitePickup << 8) | (data[pos++] & 0xFF);
        dynamitePickup = (dynamitePickup << 8) | (data[pos++] & 0xFF);
        dynamitePickup = (dynamitePickup << 8) | (data[pos++] & 0xFF);
        dynamitePickup = (dynamitePickup << 8) | (data[pos++] & 0xFF);
        // Moves the cursor from 253 to 309, where the record count sits.
        pos += 56;
        // Unsigned, so there are 0 to 255 records; a count of zero leaves entries empty and skips
        // the loop.
        int entryCount = data[pos++] & 0xFF;
        this.entries = new Object[entryCount][];
        for (int idx = 0; idx < this.entries.length; idx++) {
            // Each record is 5 bytes, a 4-byte asset id then a 1-byte kind, so record n starts at
            // offset 310 + 5n.
            int ref = 0;
            ref = (ref << 8) | (data[pos++] & 0xFF);
            ref = (ref << 8) | (data[pos++] & 0xFF);
            ref = (ref << 8) | (data[pos++] & 0xFF);
            ref = (ref << 8) | (data[pos++] & 0xFF);
            int kind = data[pos++] & 0xFF;

            // Only kinds 0 and 1 load anything. Kinds 2 to 8 and any other value leave the slot
            // null, and their asset id is not loaded.
            switch (kind) {
                case 0:
                    // entries[idx] ends up as [int[]{0}, groupData], where groupData is
                    // [int[]{rows, cols}, ResourceEntry[rows*cols]].
                    this.entries[idx] = new Object[2];
                    Object[] groupData = new Object[2];
                    loadGroup(groupData, ref, renderer, sections);
                    setPair(this.entries[idx], 0, groupData);
                    break;
                case 1:
                    // Same shape as kind 0, but tagged with key 1 and parsed by loadGroupAlt.
                    this.entries[idx] = new Object[2];
                    Object[] altData = new Object[2];
                    loadGroupAlt(altData, ref, renderer, sections);
                    setPair(this.entries[idx], 1, altData);
                    break;
                case 2:
                    this.entries[idx] = null;
                    break;
                case 3:
                    this.entries[idx] = null;
                    break;
                case 4:
                    this.entries[idx] = null;
                    break;
                case 5:
                    this.entries[idx] = null;
                    break;
                case 6:
                    this.entries[idx] = null;
                    break;
                case 7:
                    this.entries[idx] = null;
                    break;
                case 8:
                    this.entries[idx] = null;
                    break;
                default:
                    this.entries[idx] = null;
                    break;
            }
        }
    }

    /**
     * Stores the key in a one-element int[] in slot 0 and the value in slot 1, so readers tell the
     * kinds apart by ((int[])dest[0])[0].
     */
    private static void setPair(Object[] dest, int key, Object value) {
        dest[0] = new int[1];
        ((int[])dest[0])[0] = key;
        dest[1] = value;
    }

    /**
     * Parses grid asset resId into out: slot 0 gets int[]{rows, cols} and slot 1 a ResourceEntry
     * array of rows times cols cells. The asset holds a 4-byte rows value, a 4-byte cols value, a
     * 1-byte group count, that many 1-byte section indices, then one signed byte per cell.
     */
    private static void loadGroup(Object[] out, int resId, Renderer renderer, SectionTable sections) {
        out[0] = new int[2];
        int idx = 0;
        byte[] data = GameView.loadAsset(resId);

        int rows = 0;
        rows = (rows << 8) | (data[idx++] & 0xFF);
        rows = (rows << 8) | (data[idx++] & 0xFF);
        rows = (rows << 8) | (data[idx++] & 0xFF);
        rows = (rows << 8) | (data[idx++] & 0xFF);
        ((int[])out[0])[0] = rows;

        int cols = 0;
        cols = (cols << 8) | (data[idx++] & 0xFF);
        cols = (cols << 8) | (data[idx++] & 0xFF);
        cols = (cols << 8) | (data[idx++] & 0xFF);
        cols = (cols << 8) | (data[idx++] & 0xFF);
        ((int[])out[0])[1] = cols;

        // Unsigned group count. Each following byte is an unsigned index into sections.sections,
        // so an index outside that array throws here.
        int refCount = data[idx++] & 0xFF;
        SectionGroup[] groups = new SectionGroup[refCount];
        for (int i = 0; i < groups.length; i++) {
            int sectIdx = data[idx++] & 0xFF;
            groups[i] = sections.sections[sectIdx];
        }

        // Sized from the product of rows and cols; a zero in either gives an empty grid, and no
        // cell bytes are read.
        out[1] = new ResourceEntry[((int[])out[0])[0] * ((int[])out[0])[1]];
        for (int i = 0; i < ((ResourceEntry[])out[1]).length; i++) {
            int entryIdx;
            // Cell byte read signed. 0xFF becomes -1 and leaves the cell null; values 0 to 127
            // pick an entry by its position across the listed groups, taken in order.
            if ((entryIdx = data[idx++]) != -1) {
                // Global entry index: walk the referenced groups until it falls inside one
                int groupIdx = -1;
                SectionGroup group;
                int groupSize;
                // Subtracts each group's size until the remainder goes negative. With group sizes
                // 3 and 5 and index 4: 4-3=1 continues, then 1-5=-4 stops at the second group. An
                // index at or past the total size runs off the end of groups and throws
                // ArrayIndexOutOfBoundsException.
                do {
                    group = groups[++groupIdx];
                    groupSize = group.entries.length;
                } while ((entryIdx -= groupSize) >= 0);
                // Adds back the last size to get the offset inside the chosen group: -4+5 = 1, so
                // entries[1] of the second group.
                entryIdx += groupSize;
                // load(renderer) runs on every cell that names an entry, before the entry is
                // stored, so an entry named by several cells is loaded once per cell.
                ResourceEntry entry;
                (entry = group.entries[entryIdx]).load(renderer);
                ((ResourceEntry[])out[1])[i] = entry;
            }
        }
    }

    /**
     * Reads the same layout as loadGroup step for step: rows, cols, group count, section indices,
     * then signed cell bytes with -1 meaning empty. It fills out the same way; the constructor
     * stores its result under key 1 instead of 0.
     */
    private static void loadGroupAlt(Object[] out, int resId, Renderer renderer, SectionTable sections) {
        out[0] = new int[2];
        int idx = 0;
        byte[] data = GameView.loadAsset(resId);

        int rows = 0;
        rows = (rows << 8) | (data[idx++] & 0xFF);
        rows = (rows << 8) | (data[idx++] & 0xFF);
        rows = (rows << 8) | (data[idx++] & 0xFF);
        rows = (rows << 8) | (data[idx++] & 0xFF);
        ((int[])out[0])[0] = rows;

        int cols = 0;
        cols = (cols << 8) | (data[idx++] & 0xFF);
        cols = (cols << 8) | (data[idx++] & 0xFF);
        cols = (cols << 8) | (data[idx++] & 0xFF);
        cols = (cols << 8) | (data[idx++] & 0xFF);
        ((int[])out[0])[1] = cols;

        int refCount = data[idx++] & 0xFF;
        SectionGroup[] groups = new SectionGroup[refCount];
        for (int i = 0; i < groups.length; i++) {
            int sectIdx = data[idx++] & 0xFF;
            groups[i] = sections.sections[sectIdx];
        }

        out[1] = new ResourceEntry[((int[])out[0])[0] * ((int[])out[0])[1]];
        for (int i = 0; i < ((ResourceEntry[])out[1]).length; i++) {
            int entryIdx;
            // Same group walk as in loadGroup. Group sizes 2 and 4 with index 3 give 3-2=1, then
            // 1-4=-3, and -3+4 = 1 selects entries[1] of the second group.
            if ((entryIdx = data[idx++]) != -1) {
                // Global entry index: walk the referenced groups until it falls inside one
                int groupIdx = -1;
                SectionGroup group;
                int groupSize;
                do {
                    group = groups[++groupIdx];
                    groupSize = group.entries.length;
                } while ((entryIdx -= groupSize) >= 0);
                entryIdx += groupSize;
                ResourceEntry entry;
                (entry = group.entries[entryIdx]).load(renderer);
                ((ResourceEntry[])out[1])[i] = entry;
            }
        }
    }
}
