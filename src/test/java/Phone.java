import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Starts the real DCDynamite MIDlet in MicroEmulator's headless phone, in this JVM
 * (system class loader), and presses its keys. Each test class runs in a fresh JVM.
 */
final class Phone {

    /**
     * Raw key codes handed straight to GameView.keyPressed and keyReleased, not Canvas game
     * actions.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    // the phone's home folder: its record stores stay on disk there between launches in one JVM
    private static File home;

    private Phone() {
    }

    /** Launches the MIDlet with the given JAD properties ("DCHOC-5: ..." lines) and waits for the flow. */
    static void start(String[] properties) throws IOException {
        // Each launch writes a new JAD, so property lines from an earlier test class never carry
        // over.
        File jad = File.createTempFile("dcdynamite", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: DCDynamite, , DCDynamite\nMIDlet-Name: DCDynamite\nMIDlet-Vendor: test\nMIDlet-Version: 1.0.0\n");
        for(int i = 0; i < properties.length; i++) out.write(properties[i] + "\n");
        out.close();
        // The home folder is made once per JVM, so later launches in the same class reopen the
        // same record stores.
        if(home == null) {
            home = File.createTempFile("phone", "");
            // createTempFile only reserves a unique name; it is swapped for a directory of that
            // name.
            home.delete();
            home.mkdirs();
            System.setProperty("user.home", home.getPath());
        }
        // Cleared first, so the wait below can only pass on this launch's instance, not the
        // previous one.
        MidletHolder.midletInstance = null;
        // The system class loader puts the MIDlet in the tests' own classes, so the static fields
        // read here are the game's.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad", jad.getPath(), "DCDynamite"});
        waitFor(new Check() { public boolean ok() { return MidletHolder.midletInstance != null && MidletHolder.midletInstance.flow != null; } }, 10000);
    }

    static Object[] flow() {
        return MidletHolder.midletInstance.flow;
    }

    static Object[] game() {
        return (Object[])flow()[17];
    }

    /** The flow state shown now, once no transition is pending. */
    static int state() {
        int s[] = (int[])flow()[10];
        // Returns -1 while a next state is queued (s[1] != -1) or flag flow[0][2] is set.
        return s[1] == -1 && !((boolean[])flow()[0])[2] ? s[0] : -1;
    }

    static void waitState(final int state) {
        waitFor(new Check() { public boolean ok() { return state() == state; } }, 10000);
    }

    static void press(int key) {
        Canvas canvas = (Canvas)Display.getDisplay(MidletHolder.midlet).getCurrent();
        ((GameView)canvas).keyPressed(key);
        // The key stays down 60 ms and the gap lasts 120 ms, so the game thread sees the press and
        // the release apart.
        sleep(60);
        ((GameView)canvas).keyReleased(key);
        sleep(120);
    }

    /** Presses the keys in turn, then waits for the flow to settle in the given state. */
    static void keys(int[] keys, int state) {
        for(int i = 0; i < keys.length; i++) press(keys[i]);
        waitState(state);
        // The extra 300 ms lets the new screen finish its entry before the next key arrives.
        sleep(300);
    }

    /** Goes from the splash through the intro, trial notice (if any) and sound prompt to the main menu. */
    static void toMainMenu(boolean sound) {
        // The splash may already have moved on to 29 by the time this runs.
        waitFor(new Check() { public boolean ok() { return state() == 28 || state() == 29; } }, 10000);
        press(FIRE);
        waitState(29);
        sleep(300);
        press(FIRE);
        // 33 is the trial notice, shown only in some configurations; otherwise the sound prompt,
        // 7, comes next.
        waitFor(new Check() { public boolean ok() { return state() == 33 || state() == 7; } }, 10000);
        if(state() == 33) {
            // SOFT_LEFT has no effect until the trial form exists.
            waitFor(new Check() { public boolean ok() { return ((TrialScreen)game()[11]).currentForm != null; } }, 10000);
            keys(new int[] {SOFT_LEFT}, 7);
        }
        // FIRE alone takes the prompt's first choice; DOWN first picks the other one.
        if(!sound) press(DOWN);
        keys(new int[] {FIRE}, 0);
    }

    static GameScreen screen() {
        return (GameScreen)game()[12];
    }

    static Object[] player() {
        return (Object[])field(screen(), "player");
    }

    static Object[] map() {
        return (Object[])field(screen(), "digTiles");
    }

    static int cell(int x, int y) {
        // Row-major index: on a map 10 wide, x 3 and y 2 give 23.
        return x + y * Animation.getMapWidth(map());
    }

    /** From the main menu, enters stage "item" of world 1 and waits for its briefing. */
    static void enterStage(int item) {
        keys(new int[] {FIRE}, 22);
        keys(new int[] {FIRE}, 23);
        // Each DOWN moves one stage down from the first.
        for(int i = 0; i < item; i++) press(DOWN);
        keys(new int[] {FIRE}, 36);
        waitFor(new Check() { public boolean ok() { return screen().getState() == 5; } }, 10000);
    }

    /** Presses a key in a stage and waits until the miner stands still again. */
    static void act(int key) {
        press(key);
        // Without this wait, the next key can arrive while the miner is still moving.
        waitFor(new Check() { public boolean ok() { return Animation.getCharacterState(player()) == 0; } }, 5000);
    }

    /** Waits in the game state until the stage is being played, dismissing its briefing. */
    static void waitPlaying() {
        waitState(36);
        waitFor(new Check() { public boolean ok() {
            // SOFT_LEFT is pressed again on every poll while the briefing (state 5) is still up.
            if(screen().getState() == 5) press(SOFT_LEFT);
            return screen().getState() == 1 && !screen().paused && field(screen(), "titleMenu") == null;
        } }, 10000);
    }

    /** Paints the current screen as the canvas does, on an image of the canvas's size. */
    static void paint() {
        Canvas canvas = (Canvas)Display.getDisplay(MidletHolder.midlet).getCurrent();
        // Draws onto an off-screen image, so painting side effects happen without touching the
        // display.
        GameView.paintGame(flow(), javax.microedition.lcdui.Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
    }

    /** Reads a field, private ones too, of an object or (target a Class) a class. */
    static Object field(Object target, String name) {
        try {
            // getDeclaredField sees only fields declared on that exact class, not inherited ones.
            Class type = target instanceof Class ? (Class)target : target.getClass();
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target instanceof Class ? null : target);
        } catch(Exception e) {
            // Any reflection failure becomes a test failure rather than a checked exception.
            throw new AssertionError(e.toString());
        }
    }

    static int intField(Object target, String name) {
        return ((Number)field(target, name)).intValue();
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(Check check, long ms) {
        long end = System.currentTimeMillis() + ms;
        // Polls every 20 ms; the condition is checked once more after the deadline before it
        // fails.
        while(!check.ok()) {
            if(System.currentTimeMillis() > end) throw new AssertionError("timed out in state " + state());
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            // An interrupt only cuts the sleep short; it is not passed on.
            Thread.sleep(ms);
        } catch(InterruptedException e) {
        }
    }
}
