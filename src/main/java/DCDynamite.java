/*
 * Boots the MIDlet and runs its one game thread. startApp starts that thread a single time, and
 * run then loads the strings, soft-key items, palettes, fonts and scroll animations and builds the
 * game and flow state arrays. After that it loops until quitRequested is set: it drains input,
 * advances timers by the elapsed milliseconds, repaints and sleeps, and on exit it stops sound and
 * calls notifyDestroyed. The key and paint callbacks forward to GameView only once flow is
 * assigned, so events that arrive while loading do nothing.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DCDynamite extends MidletHolder implements Runnable {

    // asset id of the menu flow in r1
    static final int FLOW_ASSET = 65538;
    // soft-key item id, label text id, side value (0/1 left, 2/3 right)
    private static final int softKeys[] = {
        0, 106, 0, 1, 107, 0, 2, 108, 0, 5, 109, 2, 6, 110, 3, 7, 111, 2, 9, 112, 1,
        15, 113, 0, 24, 114, 1, 41, 115, 0, 42, 116, 1, 43, 117, 1, 44, 113, 0
    };

    /**
     * destroyApp writes this on the platform thread and the game loop reads it, so volatile makes
     * the change visible to the loop without locking.
     */
    volatile boolean quitRequested;
    private Thread thread;
    Object flow[];
    private long lastTick;

    protected final void startApp() {
        // A later startApp, after a pause, finds the thread already running, so it only passes the
        // flow to GameView.markLoaded and does not start a second loop.
        if(thread != null) {
            // flow is still null if the MIDlet resumes before run has finished building the state.
            if(flow != null) GameView.markLoaded(flow);
            return;
        }
        midlet = midletInstance = this;
        GameView.setMidlet(this);
        GameView.showCanvas(true);
        thread = new Thread(this);
        thread.start();
    }

    protected final void pauseApp() {
        GameView.stopCurrentSound();
        GameView.flushKeys(0);
    }

    protected final void destroyApp(boolean unconditional) {
        // This only raises the flag; the game thread ends its current pass, stops the sound and
        // calls notifyDestroyed itself.
        quitRequested = true;
    }

    public final void onKey(int key, int action) {
        if(flow != null) GameView.handleKey(flow, key, action);
    }

    public final void paintScreen(Graphics g) {
        if(flow != null) GameView.paintGame(flow, g);
    }

    public final void run() {
        GameView.loadStrings();
        for(int i = 0; i < softKeys.length; i += 3) {
            GameView.registerItem(softKeys[i], softKeys[i + 1], null, softKeys[i + 2]);
        }
        Animation.loadPalettes();
        GameScreen.initRandom();
        Object titleFont[] = new Object[3];
        Object itemFont[] = new Object[3];
        Object valueFont[] = new Object[3];
        SelectMenu.initFont(titleFont, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xFFFFFF, 0);
        SelectMenu.initFont(itemFont, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        SelectMenu.initFont(valueFont, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFFFFF, 0);
        SelectMenu.setFontSets(titleFont, itemFont, valueFont);
        SelectMenu.initScrollSources(new Animation(Animation.loadAnimations(new int[] {65542, 65543, 65544}), true),
                new Animation(Animation.loadAnimations(new int[] {65545, 65546, 65547}), true));
        Object game[] = new Object[13];
        GameView.initGame(game, this, titleFont, itemFont, valueFont);
        Object state[] = new Object[18];
        GameView.initState(state, FLOW_ASSET, game);
        // flow is assigned only after initState has filled it, so the null checks in onKey and
        // paintScreen skip events until the state is complete.
        flow = state;
        // This reset keeps the time spent loading out of the first tick.
        lastTick = System.currentTimeMillis();
        while(!quitRequested) {
            GameView.processInputQueue();
            long now = System.currentTimeMillis();
            // Elapsed time is capped at 200 ms, so after a 1500 ms stall the timers advance by
            // only 200, and the cap keeps the cast within int range.
            GameView.tickTimers(flow, (int)Math.min(now - lastTick, 200));
            lastTick = now;
            GameView.repaintNow();
            busy = false;
            try {
                // The 30 ms sleep paces the loop, and an interruption only shortens one pause.
                Thread.sleep(30);
            } catch(InterruptedException e) {
            }
        }
        GameView.stopCurrentSound();
        notifyDestroyed();
    }

    public final String[][] loadStageNames() {
        // Six stage names are built as one-element rows from text ids 60 to 65.
        String names[][] = new String[6][1];
        for(int i = 0; i < 6; i++) names[i][0] = GameView.loadText(60 + i);
        return names;
    }

    public final String getStageName(int value) {
        // The name is just the decimal form of the value, so 3 gives "3".
        return String.valueOf(value);
    }

    public final void loadingFinished() {
        // Resetting here keeps the loading time out of the next tickTimers call.
        lastTick = System.currentTimeMillis();
    }
}
