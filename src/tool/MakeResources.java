/*
 * Parses line-based text sources into binary assets and packs them into the two containers. main
 * runs the parsers in a fixed order: texts first, packed on its own, then misc, anims, tiles,
 * stages and flow. Each of these stores its results through put into the shared assets map keyed
 * by absolute id. Generated ids come from the nextId counter through png and tiles, so reordering
 * those calls renumbers the assets. tiles fills the character legend that stages uses to turn map
 * rows into layer bytes, so it must run first.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Builds the game's resource files from the readable sources in src/main/res:
 * <pre>java src/tool/MakeResources.java src/main/res target/classes</pre>
 * writes p (empty: the JAD supplies DCHOC-n), l0_0 (texts) and r1 (all other
 * assets). Both containers are: int total size, int entry count, int offset
 * per entry, entry bytes (GameView.loadResourceFile / extractEntry); an asset
 * id is 0x10000 + r1 entry. Generated pictures, tile entries and image
 * descriptors get ids from FIRST_FREE on, in the order the sources list them
 * (misc.txt, anims.txt, tiles.txt). Unused entries are empty.
 */
public final class MakeResources {

    private static final int R1 = 0x10000;
    private static final int FIRST_FREE = R1 + 194;
    private static final int FLOW = R1 + 2;
    /**
     * Fixed ids are absolute: SECTIONS is R1 + 161 and STAGES is R1 + 143, so stage n lands at
     * entry 143 + 3n, with its layers at the next two entries.
     */
    private static final int SECTIONS = 65697;
    private static final int STAGES = 65679;
    /**
     * flow sizes its record and group tables to the sum of these, 54 states.
     */
    private static final int MENUS = 28, SCREENS = 16, TRIGGERS = 10;

    /**
     * The TreeMap keeps ids ascending, which container relies on when it writes entry bytes after
     * the offsets.
     */
    private static final Map<Integer, byte[]> assets = new TreeMap<>();
    /**
     * Cache from picture key (size, colour, shape) to id, so equal pictures are stored once.
     */
    private static final Map<String, Integer> pictures = new HashMap<>();
    /**
     * Each png cache miss takes one id, as does each tile descriptor and each tile entry.
     */
    private static int nextId = FIRST_FREE;

    private MakeResources() {
    }

    public static void main(String[] args) throws IOException {
        Path src = Path.of(args[0]);
        Path out = Path.of(args[1]);
        Files.createDirectories(out);
        Files.write(out.resolve("p"), new byte[0]);
        byte[] texts = texts(Files.readAllLines(src.resolve("texts.txt"), StandardCharsets.UTF_8));
        Files.write(out.resolve("l0_0"), texts);
        misc(read(src, "misc.txt"));
        anims(read(src, "anims.txt"));
        Map<Character, int[]> legend = new HashMap<>();
        tiles(read(src, "tiles.txt"), legend);
        stages(read(src, "stages.txt"), legend);
        flow(read(src, "flow.txt"));
        TreeMap<Integer, byte[]> entries = new TreeMap<>();
        // Rebases absolute ids to entry numbers: id 0x10000 + 5 becomes entry 5.
        for (Map.Entry<Integer, byte[]> e : assets.entrySet())
            entries.put(e.getKey() - R1, e.getValue());
        // The count is the highest entry plus one; container gives every number without an entry a
        // zero-length entry.
        byte[] r1 = container(entries, entries.lastKey() + 1);
        Files.write(out.resolve("r1"), r1);
        System.out.println("MakeResources: r1 " + r1.length + " bytes, l0_0 " + texts.length + " bytes");
    }

    /** Byte builder, big-endian. */
    private static final class Bytes extends ByteArrayOutputStream {
        /**
         * write(int) keeps only the low 8 bits, so b(-1) and b(0x1FF) both write 0xFF.
         */
        Bytes b(int v) {
            write(v);
            return this;
        }

        /**
         * High byte first: s(0x1234) writes 0x12, then 0x34.
         */
        Bytes s(int v) {
            return b(v >> 8).b(v);
        }

        /**
         * Two shorts, high half first; i(-1) writes FF FF FF FF.
         */
        Bytes i(int v) {
            return s(v >> 16).s(v);
        }

        /**
         * One byte unless wide, then two.
         */
        Bytes c(int v, boolean wide) {
            return wide ? s(v) : b(v);
        }

        Bytes fill(int n) {
            writeBytes(new byte[n]);
            return this;
        }
    }

    /** Lines without blank lines and # comments (map rows "|...|" are kept whole, '#' is a character). */
    private static List<String> read(Path dir, String name) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve(name), StandardCharsets.UTF_8)) {
            // Lines are trimmed first, so a map row may be indented; its inner spaces survive
            // because only the ends are trimmed.
            line = line.trim();
            if (!line.startsWith("|"))
                line = stripComment(line);
            // Lines left empty after stripping, including whole-line comments, are dropped.
            if (!line.isEmpty())
                lines.add(line);
        }
        return lines;
    }

    /** Cuts a # comment off; a quoted '#' (a map character) is kept. */
    private static String stripComment(String line) {
        // Example: in map '#' 1 - # wall, the first '#' follows a quote and is kept, while the
        // second is cut, giving map '#' 1 -.
        for (int i = 0; i < line.length(); i++)
            if (line.charAt(i) == '#' && (i == 0 || line.charAt(i - 1) != '\''))
                return line.substring(0, i).trim();
        return line;
    }

    /**
     * Anything other than a lone '-' must parse as decimal, or NumberFormatException is thrown; -1
     * written through b() becomes 0xFF.
     */
    private static int num(String s) {
        return s.equals("-") ? -1 : Integer.parseInt(s);
    }

    /**
     * separator is a regular expression for String.split; the x, comma and slash the callers pass
     * are not special characters.
     */
    private static int[] nums(String s, String separator) {
        String[] parts = s.split(separator);
        int[] v = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
            v[i] = num(parts[i]);
        return v;
    }

    /**
     * Only the upper bound is checked, so '-' (-1) passes and is written as 0xFF; count is the
     * commands value read so far.
     */
    private static int command(String s, int count) {
        int c = num(s);
        if (c >= count)
            throw new IllegalStateException("command " + c + " is outside the table");
        return c;
    }

    /**
     * A fixed id in the sources that meets a generated one stops the build here instead of
     * silently losing an asset.
     */
    private static void put(int id, byte[] data) {
        if (assets.put(id, data) != null)
            throw new IllegalStateException("asset " + id + " written twice");
    }

    /**
     * Offsets count from the start of the whole container, after the 8-byte header and one 4-byte
     * offset per entry. A number without an entry repeats the next offset. Example: count 3 with
     * entry 0 (5 bytes) and entry 2 (3 bytes) gives offsets 20, 25, 25 and a total size of 28.
     */
    private static byte[] container(Map<Integer, byte[]> entries, int count) {
        int size = 8 + 4 * count;
        for (byte[] e : entries.values())
            size += e.length;
        Bytes o = new Bytes().i(size).i(count);
        int pos = 8 + 4 * count;
        for (int i = 0; i < count; i++) {
            o.i(pos);
            if (entries.containsKey(i))
                pos += entries.get(i).length;
        }
        // Entry bytes follow in key order, which matches the offsets because both callers pass
        // TreeMaps and set count to the last key plus one.
        for (byte[] e : entries.values())
            o.writeBytes(e);
        return o.toByteArray();
    }

    /** l0_0: entry 0 = char table (2 bytes, writeUTF), entry k = text k as char table indexes. */
    private static byte[] texts(List<String> lines) throws IOException {
        TreeMap<Integer, String> texts = new TreeMap<>();
        for (String line : lines) {
            // Only lines with a tab are texts: the number before the tab is the entry, and the
            // rest is kept verbatim, including trailing spaces and any '#'.
            int tab = line.indexOf('\t');
            if (line.startsWith("#") || tab < 0)
                continue;
            texts.put(Integer.parseInt(line.substring(0, tab).trim()), line.substring(tab + 1));
        }
        // The seeded characters keep fixed indexes; other characters follow in order of first use,
        // scanning texts by ascending number.
        StringBuilder table = new StringBuilder(" \\n%U0123456789");
        for (String text : texts.values())
            for (char ch : text.toCharArray())
                if (table.indexOf(String.valueOf(ch)) < 0)
                    table.append(ch);
        // Each text character is stored as its table index in one byte, hence the 256 limit.
        if (table.length() > 256)
            throw new IllegalStateException("more than 256 characters in the texts");
        Map<Integer, byte[]> entries = new TreeMap<>();
        // Entry 0 is two zero bytes, then writeUTF's 2-byte length and the modified UTF-8
        // characters.
        Bytes head = new Bytes().b(0).b(0);
        new DataOutputStream(head).writeUTF(table.toString());
        entries.put(0, head.toByteArray());
        for (Map.Entry<Integer, String> e : texts.entrySet()) {
            String text = e.getValue();
            byte[] b = new byte[text.length()];
            // Every character was added to the table above, so indexOf finds each one; indexes of
            // 128 and up become negative bytes.
            for (int i = 0; i < b.length; i++)
                b[i] = (byte) table.indexOf(String.valueOf(text.charAt(i)));
            entries.put(e.getKey(), b);
        }
        // lastKey throws NoSuchElementException when no text line was found.
        return container(entries, texts.lastKey() + 1);
    }

    /** A flat one-colour PNG (shape u, v, < or > = triangle), shared per size/colour/shape. */
    private static int png(int w, int h, int rgb, char shape) {
        // The same flat picture requested by several animations or tiles gets one id.
        String key = w + "x" + h + ":" + rgb + shape;
        Integer id = pictures.get(key);
        if (id == null) {
            id = nextId++;
            put(id, pngBytes(w, h, rgb, shape));
            pictures.put(key, id);
        }
        return id;
    }

    private static byte[] pngBytes(int w, int h, int rgb, char shape) {
        // Shape '-' gives an opaque RGB image; other shapes use ARGB, whose unset pixels stay
        // fully transparent, while filled pixels get full alpha added to the 24-bit colour.
        BufferedImage img = new BufferedImage(w, h, shape == '-' ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (inside(shape, x, y, w, h))
                    img.setRGB(x, y, 0xFF000000 | rgb);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", b);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return b.toByteArray();
    }

    /**
     * 'v' and '>' mirror the coordinate and reuse the 'u' and '<' tests. With w = h = 4 under 'u',
     * row 0 keeps columns 1 and 2, and rows 2 and 3 keep all four, so the point is at the top. '<'
     * applies the same test along x, with the point at the left. Any other shape fills the
     * rectangle.
     */
    private static boolean inside(char shape, int x, int y, int w, int h) {
        if (shape == 'v')
            y = h - 1 - y;
        if (shape == '>')
            x = w - 1 - x;
        if (shape == 'u' || shape == 'v')
            return Math.abs(2 * x + 1 - w) * h <= (y + 1) * w;
        if (shape == '<' || shape == '>')
            return Math.abs(2 * y + 1 - h) * w <= (x + 1) * h;
        return true;
    }

    /**
     * The first word picks the directive; lines with other first words are ignored.
     */
    private static void misc(List<String> lines) {
        Bytes rows = null;
        int rowCount = 0;
        int layoutId = 0;
        for (String line : lines) {
            String[] t = line.split("\\s+");
            if (t[0].equals("midi")) {
                // midi: id, program number, then notes from the fourth word on.
                put(num(t[1]), midi(num(t[2]), t, 3));
            } else if (t[0].equals("png")) {
                int[] size = nums(t[2], "x");
                // png: id, WxH, hex colour, shape character.
                put(num(t[1]), pngBytes(size[0], size[1], Integer.parseInt(t[3], 16), t[4].charAt(0)));
            } else if (t[0].equals("palette")) {
                // palette: t[2] gets the colours as 3-byte RGB triples in line order, and t[1]
                // gets an asset holding only the id t[2] as an int.
                Bytes colours = new Bytes();
                for (int k = 3; k < t.length; k++) {
                    int rgb = Integer.parseInt(t[k], 16);
                    colours.b(rgb >> 16).b(rgb >> 8).b(rgb);
                }
                put(num(t[2]), colours.toByteArray());
                put(num(t[1]), new Bytes().i(num(t[2])).toByteArray());
            } else if (t[0].equals("moregames")) {
                // Must come before any row line, since rows is null until then.
                layoutId = num(t[1]);
                rows = new Bytes();
            } else if (t[0].equals("row")) {
                // Each row stores four ints, with '-' as -1.
                rowCount++;
                for (int k = 1; k <= 4; k++)
                    rows.i(num(t[k]));
            }
        }
        // The row count takes one byte, so counts above 255 wrap; without a moregames line rows is
        // still null here, and a NullPointerException is thrown.
        Bytes layout = new Bytes().b(rowCount);
        layout.writeBytes(rows.toByteArray());
        put(layoutId, layout.toByteArray());
    }

    /** A format-0 Standard MIDI File, 96 ticks per beat, 120 bpm, notes "key/ticks" (key 0 = rest). */
    private static byte[] midi(int program, String[] t, int first) {
        // A set-tempo meta event at delta 0, then a program change on channel 0, also at delta 0.
        Bytes track = new Bytes().b(0).b(0xFF).b(0x51).b(3).b(0x07).b(0xA1).b(0x20);
        track.b(0).b(0xC0).b(program);
        // rest gathers the ticks of 0 keys, so they become the delta before the next note-on or
        // the end of track.
        int rest = 0;
        for (int k = first; k < t.length; k++) {
            int[] note = nums(t[k], "/");
            if (note[0] != 0) {
                // Note-on at velocity 100 and note-off at velocity 64. Example: 60/96 0/48 62/96
                // gives deltas 0, 96, 48, 96, then 0 for the end of track.
                vlq(track, rest, 0).b(0x90).b(note[0]).b(100);
                vlq(track, note[1], 0).b(0x80).b(note[0]).b(64);
                rest = 0;
            } else {
                rest += note[1];
            }
        }
        vlq(track, rest, 0).b(0xFF).b(0x2F).b(0);
        // Header chunk of length 6: format 0, one track and 96 ticks per quarter note; then the
        // track chunk with its byte length.
        Bytes file = new Bytes().i(0x4D546864).i(6).s(0).s(1).s(96).i(0x4D54726B).i(track.size());
        file.writeBytes(track.toByteArray());
        return file.toByteArray();
    }

    /**
     * MIDI variable-length quantity, most significant 7-bit group first, with bit 7 set on all but
     * the last group: 200 becomes 0x81 0x48.
     */
    private static Bytes vlq(Bytes o, int v, int more) {
        if (v > 127)
            vlq(o, v >> 7, 0x80);
        return o.b(v & 0x7F | more);
    }

    /** Animation assets (layout: GameView.initSprite). */
    private static void anims(List<String> lines) {
        // Line layout: id, WxH, anchor x,y, a flag word, then items.
        for (String line : lines) {
            String[] t = line.split("\\s+");
            int[] size = nums(t[1], "x");
            int[] anchor = nums(t[2], ",");
            // The last of u, v, < or > in the flag word is the shape, with '-' when none appears;
            // a d anywhere sets dig.
            char shape = '-';
            for (char ch : t[3].toCharArray())
                if ("uv<>".indexOf(ch) >= 0)
                    shape = ch;
            boolean dig = t[3].indexOf('d') >= 0;
            List<int[]> frames = new ArrayList<>();
            int[] rect = null;
            for (int k = 4; k < t.length; k++) {
                // @x,y,w,h,colour sets the rectangle with a hex colour, and a later @ replaces an
                // earlier one; every other item is colour/time for one frame.
                if (t[k].startsWith("@")) {
                    String[] r = t[k].substring(1).split(",");
                    rect = new int[] {num(r[0]), num(r[1]), num(r[2]), num(r[3]), Integer.parseInt(r[4], 16)};
                } else {
                    String[] f = t[k].split("/");
                    frames.add(new int[] {Integer.parseInt(f[0], 16), num(f[1])});
                }
            }
            put(num(t[0]), anim(size[0], size[1], anchor[0], anchor[1], shape, dig, frames, rect));
        }
    }

    private static byte[] anim(int w, int h, int ax, int ay, char shape, boolean dig, List<int[]> frames, int[] rect) {
        int n = frames.size();
        // Anchor and size share one width flag. If any falls outside a byte, all four and the
        // per-frame coordinates are written as shorts; a 300x20 sprite makes each such field two
        // bytes.
        boolean wide = w > 255 || h > 255 || ax < -128 || ax > 127 || ay < -128 || ay > 127;
        boolean longTimes = false;
        // Frame times get their own flag, set when any time exceeds 255.
        for (int[] f : frames)
            longTimes |= f[1] > 255;
        // Bit 0 is the width flag and bit 1 the time flag; the frame count takes one byte.
        Bytes o = new Bytes().b((wide ? 1 : 0) | (longTimes ? 2 : 0)).b(n).b(0).b(0);
        o.c(ax, wide).c(ay, wide).c(w, wide).c(h, wide);
        // Frame times are written in frame order, between the per-frame 0xFF bytes and the
        // per-frame constant ints.
        for (int k = 0; k < n; k++)
            o.b(0xFF);
        for (int[] f : frames)
            o.c(f[1], longTimes);
        for (int k = 0; k < n; k++)
            o.i(0xFF808080);
        o.b(0);
        // Each frame gets zero x and y, then a dig block (byte 1 with zeroed fields) or a single
        // 0.
        for (int[] f : frames) {
            o.c(0, wide).c(0, wide);
            if (dig)
                o.b(1).b(0).c(0, wide).c(0, wide).c(0, wide).c(0, wide);
            else
                o.b(0);
            // This byte matches the number of parts written next: the picture part, plus the
            // rectangle part when one was given.
            o.b(rect == null ? 1 : 2);
            o.b(1).c(0, wide).c(0, wide).b(0).i(png(w, h, f[0], shape)).b(253);
            if (rect != null) {
                // The rectangle colour is three bytes, red first, followed by its four coordinates
                // sized by the width flag; every frame repeats the same rectangle.
                o.b(2).b(rect[4] >> 16).b(rect[4] >> 8).b(rect[4]);
                o.c(rect[0], wide).c(rect[1], wide).c(rect[2], wide).c(rect[3], wide);
            }
        }
        return o.toByteArray();
    }

    /** Section table 65697 (one section), its ResourceEntries, descriptors and 20x20 PNGs. */
    private static void tiles(List<String> lines, Map<Character, int[]> legend) {
        // types and entries stay parallel; a tile's position in them is the index that map lines
        // put in the legend.
        List<Integer> types = new ArrayList<>();
        List<Integer> entries = new ArrayList<>();
        for (String line : lines) {
            String[] t = line.split("\\s+");
            if (t[0].equals("tile")) {
                // tile: type number, hex colour; the picture (shared among equal colours), the
                // descriptor naming it and the entry naming the descriptor are numbered in that
                // order.
                int picture = png(20, 20, Integer.parseInt(t[2], 16), '-');
                int descriptor = nextId++;
                put(descriptor, new Bytes().b(0).i(picture).b(253).toByteArray());
                int entry = nextId++;
                put(entry, new Bytes().b(num(t[1])).b(0).i(descriptor).toByteArray());
                types.add(num(t[1]));
                entries.add(entry);
            } else if (t[0].equals("map")) {
                // map: quoted character, background type, then a foreground type or '-' for none
                // (-1).
                int fg = t[3].equals("-") ? -1 : types.indexOf(num(t[3]));
                // A type resolves to the first tile with that number, so a map line must follow
                // its tiles.
                int bg = types.indexOf(num(t[2]));
                if (bg < 0 || (fg < 0 && !t[3].equals("-")))
                    throw new IllegalStateException("unknown tile type in: " + line);
                // The key is the middle character of the quoted word: '#' has length 3, so index 1
                // gives #.
                legend.put(t[1].charAt(t[1].length() / 2), new int[] {bg, fg});
            }
        }
        // Section header: 1, the entry count in one byte and two zeros, then one int id per tile
        // in file order.
        Bytes o = new Bytes().b(1).b(entries.size()).b(0).b(0);
        for (int id : entries)
            o.i(id);
        put(SECTIONS, o.toByteArray());
    }

    private static void stages(List<String> lines, Map<Character, int[]> legend) {
        Map<String, int[]> keys = new HashMap<>();
        List<String> rows = new ArrayList<>();
        int stage = -1;
        // A copy gets a trailing stage -1, so the last stage is written by the same branch as the
        // others.
        lines = new ArrayList<>(lines);
        lines.add("stage -1");
        for (String line : lines) {
            // read() trimmed only the line ends, so inner spaces between the bars are map cells.
            if (line.startsWith("|")) {
                rows.add(line.substring(1, line.length() - 1));
                continue;
            }
            String[] t = line.split("\\s+");
            // Stage n takes ids STAGES + 3n to STAGES + 3n + 2.
            if (t[0].equals("stage")) {
                if (stage >= 0)
                    stage(STAGES + 3 * stage, keys, rows, legend);
                // Key lines before the first stage line are cleared here and never used.
                stage = num(t[1]);
                keys.clear();
                rows.clear();
            } else {
                int[] v = new int[t.length - 1];
                for (int k = 1; k < t.length; k++)
                    v[k - 1] = num(t[k]);
                // Every value goes through num, so '-' becomes -1; a repeated key replaces the
                // earlier one.
                keys.put(t[0], v);
            }
        }
    }

    /** A level (SpriteSheet layout) and its two layers at id + 1 (foreground) and id + 2 (background). */
    private static void stage(int id, Map<String, int[]> keys, List<String> rows, Map<Character, int[]> legend) {
        // A stage with no rows throws IndexOutOfBoundsException here; a missing spare, start,
        // costs, stars, depth, sky, surface or dynamite key throws NullPointerException.
        int w = rows.get(0).length();
        int h = rows.size();
        int[] spare = keys.get("spare");
        int[] start = keys.get("start");
        int[] costs = keys.get("costs");
        int[] stars = keys.get("stars");
        int depth = keys.get("depth")[0];
        // costs must hold exactly 19 values; start is checked only against the upper bounds.
        if (costs.length != 19 || start[0] >= w || start[1] >= h)
            throw new IllegalStateException("bad stage " + id);
        // The level record is always 320 bytes: fields sit at set places with zero padding between
        // them.
        Bytes o = new Bytes().i(spare[0]).b(start[0]).b(start[1]).i(spare[1]).b(keys.get("sky")[0]).fill(13);
        for (int c : costs)
            o.i(c);
        // Positive depth is stored plus 4, so 3 is written as 7, and 0 or -1 as 0.
        o.i(stars[0]).i(stars[1]).i(stars[2]).i(depth > 0 ? depth + 4 : 0);
        o.b(keys.get("surface")[0]).i(keys.get("dynamite")[0]).fill(128).i(spare[2]).fill(56);
        // The record ends with the byte 2 and the two layer ids, the foreground followed by 0 and
        // the background by 1.
        o.b(2).i(id + 1).b(0).i(id + 2).b(1);
        put(id, o.toByteArray());
        // Each layer holds width and height as ints, bytes 1 and 0, then one byte per cell, row by
        // row.
        Bytes fg = new Bytes().i(w).i(h).b(1).b(0);
        Bytes bg = new Bytes().i(w).i(h).b(1).b(0);
        for (String row : rows) {
            if (row.length() != w)
                throw new IllegalStateException("stage " + id + ": row of another width: " + row);
            for (char ch : row.toCharArray()) {
                int[] cell = legend.get(ch);
                if (cell == null)
                    throw new IllegalStateException("stage " + id + ": unknown map character " + ch);
                // One legend pair fills both layers; no foreground (-1) is written as 0xFF.
                bg.b(cell[0]);
                fg.b(cell[1]);
            }
        }
        put(id + 1, fg.toByteArray());
        put(id + 2, bg.toByteArray());
    }

    /** The menu flow (layout: GameView.initState and the menu builder in tickTimers). */
    private static void flow(List<String> lines) {
        // An id of 54 or above in the sources throws ArrayIndexOutOfBoundsException.
        int states = MENUS + SCREENS + TRIGGERS;
        byte[][] records = new byte[states][];
        int[] groups = new int[states];
        // A state no line names keeps group -1.
        Arrays.fill(groups, -1);
        int commandCount = 0, groupCount = 0, initial = 0;
        Map<Integer, Integer> targets = new HashMap<>();
        Bytes head = null, items = null;
        int menu = -1, itemCount = 0;
        lines = new ArrayList<>(lines);
        // The end sentinel closes a menu still open after the last line.
        lines.add("end");
        for (String line : lines) {
            String[] t = line.split("\\s+");
            String k = t[0];
            // An open menu collects act, val, txt and - lines; the first other line closes it,
            // writing the item count byte before the head and items.
            if (menu >= 0 && !k.equals("act") && !k.equals("val") && !k.equals("txt") && !k.equals("-")) {
                Bytes record = new Bytes().b(itemCount);
                record.writeBytes(head.toByteArray());
                record.writeBytes(items.toByteArray());
                records[menu] = record.toByteArray();
                menu = -1;
            }
            if (k.equals("commands")) {
                // Must precede cmd and menu lines, since the checks compare against the count read
                // so far, which is 0 before this line.
                commandCount = num(t[1]);
            } else if (k.equals("groups")) {
                groupCount = num(t[1]);
            } else if (k.equals("initial")) {
                initial = num(t[1]);
            } else if (k.equals("cmd")) {
                // cmd c target: a command without a cmd line gets the target -1.
                if (num(t[1]) >= commandCount || num(t[2]) == 8 || num(t[2]) == 9)
                    throw new IllegalStateException("bad command (menus 8 and 9 are never built): " + line);
                targets.put(num(t[1]), num(t[2]));
            } else if (k.equals("menu")) {
                menu = num(t[1]);
                groups[menu] = num(t[2]);
                // Menu head: three bytes and an int, then the fixed -1, 0 and 1, then byte,
                // command, byte, command from words 7 to 10.
                head = new Bytes().b(num(t[3])).b(num(t[4])).b(num(t[5])).i(num(t[6])).i(-1).b(0).b(1);
                head.b(num(t[7])).b(command(t[8], commandCount)).b(num(t[9])).b(command(t[10], commandCount));
                items = new Bytes();
                itemCount = 0;
            } else if (k.equals("act")) {
                // The leading byte tells the items apart: 0 for act, 1 for val, 4 for txt, 0xFF
                // for '-'.
                items.b(0).i(num(t[1])).i(-1).b(0).i(-1).b(0).i(-1).b(0).b(command(t[2], commandCount));
                itemCount++;
            } else if (k.equals("val")) {
                // Labels run from the fourth word on: val 5 2 10 11 12 has three.
                int labels = t.length - 3;
                items.b(1).i(num(t[1]));
                for (int j = 0; j < 4; j++)
                    items.i(-1).b(0);
                items.b(labels);
                for (int j = 0; j < labels; j++)
                    items.i(num(t[3 + j]));
                for (int j = 0; j < labels; j++)
                    items.i(-1).b(0);
                items.b(command(t[2], commandCount));
                itemCount++;
            } else if (k.equals("txt")) {
                items.b(4).i(num(t[1])).i(-1).b(0);
                itemCount++;
            } else if (k.equals("-")) {
                items.b(0xFF);
                itemCount++;
            } else if (k.equals("screen") || k.equals("trigger")) {
                int id = num(t[1]);
                groups[id] = num(t[2]);
                // A screen record starts with its command count; a trigger record holds only the
                // command bytes.
                Bytes record = k.equals("screen") ? new Bytes().b(t.length - 3) : new Bytes();
                for (int j = 3; j < t.length; j++)
                    record.b(command(t[j], commandCount));
                records[id] = record.toByteArray();
            }
        }
        // States with no record share this 18-byte record, laid out like a menu record with no
        // items.
        byte[] empty = new Bytes().b(0).b(0).b(0).b(1).i(-1).i(-1).b(0).b(1).b(-1).b(-1).b(-1).b(-1).toByteArray();
        Bytes o = new Bytes().b(commandCount).b(0);
        for (int c = 0; c < commandCount; c++)
            o.s(targets.getOrDefault(c, -1));
        o.b(groupCount).b(MENUS).b(SCREENS).b(TRIGGERS);
        for (int g : groups)
            o.b(g);
        // pos is where the body starts: the header so far, one 2-byte offset per state and the
        // initial byte.
        int pos = o.size() + 2 * states + 1;
        Map<String, Integer> offsets = new HashMap<>();
        Bytes body = new Bytes();
        for (int s = 0; s < states; s++) {
            byte[] r = records[s] != null ? records[s] : empty;
            // ISO-8859-1 maps each byte to one char, so equal keys mean equal records; duplicates
            // are stored once and share an offset.
            String key = new String(r, StandardCharsets.ISO_8859_1);
            if (!offsets.containsKey(key)) {
                offsets.put(key, pos + body.size());
                body.writeBytes(r);
            }
            o.s(offsets.get(key));
        }
        o.b(initial);
        o.writeBytes(body.toByteArray());
        // Offsets are written in two bytes, and this keeps the whole asset below 32768 bytes.
        if (o.size() >= 32768)
            throw new IllegalStateException("flow asset too large");
        put(FLOW, o.toByteArray());
    }
}
