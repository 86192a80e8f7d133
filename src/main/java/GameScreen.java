/*
 * Runs one level of a tile-based digging game: setupPhase loads and builds the map in numbered
 * phases, update advances a per-frame state machine, and processInput and onKey turn key bits and
 * command ids into moves, dynamite charges and state changes. paint draws the scrolled map, the
 * charge preview, HUD counters and any brief, dialog, overlay or sliding message. State changes
 * are requested through nextState and applied at the top of the next update, which then returns
 * without simulating that frame. Gold, the displayed gold, the message queue and the level data
 * are static and shared. lives and ticks form an energy counter that every dig action drains.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen {
    /**
     * Direction and select keys currently held, as bits: 0x1 moves left, 0x2 right, 0x4 up, 0x8
     * down and 0x10 selects; onKey sets a bit on press and clears it on release.
     */
    private int keyState;
    /**
     * The same key bits latched on press and cleared only when processInput consumes them, so a
     * press released before the next frame still acts once.
     */
    private int pendingKeys;
    /**
     * Command id delivered by onKey with key type 3, or -1 when none is waiting; clearKeys resets
     * it.
     */
    private int lastPointer = -1;
    /**
     * Current state; -1 paints a black screen, 1 is play, 2 free scrolling, 5 the level brief, 7
     * the result dialog, 8 and 9 a fade out and in, 12 and 14 a text overlay.
     */
    private int state;
    /**
     * State to switch to at the start of the next update; -1 means no change is pending.
     */
    private int nextState;
    /**
     * Milliseconds of fade, counted up to 500 in state 8 and back down to 0 in state 9; paint
     * scales it to an alpha of 0..255.
     */
    private int fadeTimer;
    /**
     * Milliseconds since the current state began; free scrolling in state 2 spends it in 5 ms
     * units.
     */
    private int elapsed;
    /**
     * Time gathered across update calls; the game only advances once at least 16 ms have built up.
     */
    private int frameAccum;
    /**
     * When set, the next update rebuilds the soft commands through updateCommands and then clears
     * it.
     */
    private boolean needsRedraw;
    private int currentLevel;
    public boolean paused;
    /**
     * How many of the three star thresholds the gold has passed, moved at most one step per frame
     * by updateStarProgress.
     */
    private int reachedStarCount;
    /**
     * Gold needed for one, two and three stars, copied from levelData in resetLevelState.
     */
    private int[] starThresholds = new int[3];
    /**
     * Per-threshold marker: 1 once reached, -1 after gold fell back below it, 0 after a level
     * reset.
     */
    private int[] starFlags = new int[3];
    /**
     * True once the surface bonus was paid, or from the start when the level has no surface bonus.
     */
    private boolean timerDone;
    /**
     * True once the depth checkpoint bonus was paid for this level.
     */
    private boolean checkpointDone;
    /**
     * Arms a single overlay shown when the displayed gold first reaches the top star threshold;
     * reaching the surface also disarms it.
     */
    private boolean hintPending;
    /**
     * Character state array used by the Animation helpers; created in setup phase 6.
     */
    private Object[] player;
    /**
     * Map state array used by the Animation helpers; created in setup phase 4 and sized in phase
     * 5.
     */
    private Object[] digTiles;
    /**
     * View position in pixels; update eases it toward targetX and targetY.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Scroll destination in pixels, or -1 when none; centerOn never yields -1 because it clamps at
     * 0.
     */
    private int targetX;
    private int targetY;
    /**
     * Which arrows were held during the last free-scroll frame; when none were, the elapsed time
     * is dropped.
     */
    private boolean mScrollMovingLeft;
    private boolean mScrollMovingRight;
    private boolean mScrollMovingUp;
    private boolean mScrollMovingDown;
    /**
     * Energy is lives * 35 + ticks; ticks runs from 1 to 35 and each wrap below 1 takes a life.
     */
    private int lives;
    private int ticks;
    /**
     * Counts paid moves; every fifth one costs 1 instead of the tile's cost.
     */
    private int dropCount;
    /**
     * Limits which entries of mDepthsInMetersForHints can still raise a low-energy message; each
     * message lowers it by one.
     */
    private int hintsLeft;
    /**
     * HUD charge menu kept as arrays for SelectMenu: [0] flags, [1] charge counts and [2] timers
     * with the selected index in element 1; [2][0] is -1 when closed and 0..300 while sliding.
     */
    private Object[] hudMenu;
    /**
     * Gold value the HUD last settled on; paint counts the shown figure from here toward gold and
     * then stores gold here.
     */
    private static int goldThreshold;
    /**
     * Gold of the running level, shared by all instances.
     */
    private static int gold;
    /**
     * 0 when idle, otherwise milliseconds (starting at 1) of the 500 ms gold count-up and cash-in.
     */
    private int goldTimer;
    /**
     * Index into cellSizes used for the chunk counter.
     */
    public static int gridIndex;
    /**
     * Lowered by each cost passed to addScore while positive, and set to 0 when a level is reset.
     */
    private int warnTimer;
    /**
     * Single-item text panel shown in states 12 and 14; clearing it lets the HUD draw again.
     */
    private SelectMenu overlayMenu;
    /**
     * Sprite slot state shared through SelectMenu.getSharedState and filled by applyTiles.
     */
    private Object[] spriteState;
    /**
     * Planted charge: [0] column, [1] row and [2] charge index, with [2] = -1 when nothing is
     * planted.
     */
    private int[] digTarget;
    /**
     * Remaining milliseconds of screen shake; paint jitters the view while it is positive.
     */
    private int shakeTimer;
    /**
     * Queue of up to three messages; slot 0 is the one shown in the sliding title panel.
     */
    private static String[] hintMessages;
    /**
     * Milliseconds the title panel has stayed fully shown; at 5000 it starts to slide back up.
     */
    private int titleTimer;
    private SelectMenu titleMenu;
    /**
     * Title panel vertical offset in 1/128 pixels, negative while hidden above the screen.
     */
    private int titleOffset;
    /**
     * Slide speed in 1/128 pixels per millisecond.
     */
    private int titleSpeed;
    private boolean hasDepthGoal;
    private boolean hasBonusLabel;
    private String starTarget1Text;
    private String starTarget2Text;
    private String starTarget3Text;
    private int bonusTimerMs;
    /**
     * Star rating from 0 to 3 worked out by refreshStats.
     */
    private byte stars;
    /**
     * Result rows: column 0 holds the row type or -1 when unused, columns 1 and 2 hold values and
     * column 3 a goal; types 0, 1 and 4 sit in rows of the same index.
     */
    private int[][] scoreTable = new int[8][4];
    private String bonusText = "";
    private String depthProgress = "";
    private String total = "";
    private String goldLost = "";
    private String goldCollected = "";
    private String starTargetText = "";
    /**
     * Chunks being cashed in this count-up; they are removed from the player one by one over 500
     * ms.
     */
    private int chunksToCash;
    /**
     * Time carried between chunk removals during a cash-in.
     */
    private int cashTimer;
    /**
     * Top-left corner of the brief or result dialog; whichever menu was laid out last sets it.
     */
    private int centerX;
    private int centerY;
    /**
     * The three star labels, loaded on demand and dropped in resetLevelState.
     */
    private String[] levelLabels;
    private String chunksLabel;
    /**
     * Value shown in chunksLabel; -1 forces a rebuild on the next paint so the string is only
     * built on change.
     */
    private int lastChunks = -1;
    private String depthValue;
    /**
     * Energy value shown in depthValue; -1 forces a rebuild.
     */
    private int lastDepthShown = -1;
    private String goldValue;
    /**
     * Gold shown in goldValue; -1 forces a rebuild.
     */
    private int lastGoldDisplay;
    private Animation counterAnim;
    private SelectMenu briefMenu;
    private SelectMenu dialogMenu;
    /**
     * Nineteen costs copied from levelData, indexed by action id or by the tile type handleInput
     * returns.
     */
    private int[] levelParams;
    /**
     * Level description loaded in setup phase 2; holds star thresholds, start cell, goals and
     * costs.
     */
    private static SpriteSheet levelData;
    /**
     * Map size in cells; mapW can be wider than originalW, the width stored in the level, so the
     * map fills the screen.
     */
    private int mapW;
    private int mapH;
    private int originalW;
    private SectionTable sectionTable;
    private Renderer renderer;
    public static Object[] fontSetA;
    public static Object[] fontSetB;
    public static Object[] colorSet;
    private int soundTile = -1;
    private int bonusScore;
    /**
     * Level resource ids, indexed by the level number given to setupPhase.
     */
    private static int[] levelResourceIds;
    /**
     * Sprite classes for tiles 31..37 (index tile - 31); tile 38 reuses entry 4.
     */
    public static final int[] tileClasses;
    /**
     * Power of charges 0..3; the preview walks this many cells and dynamiteExplode receives it.
     */
    private static int[] powerCosts;
    public static final int[] tileValues;
    /**
     * Energy percentages below which a low-energy message may be queued; addScore compares them to
     * the remaining share, not to a depth.
     */
    private static int[] mDepthsInMetersForHints;
    /**
     * Chunk capacity shown after the slash in the chunk counter, picked by gridIndex.
     */
    public static final int[] cellSizes;
    /**
     * 48-bit state of the random generator behind the screen shake.
     */
    private static long randomSeed;
    /**
     * 256 fixed-point samples built once by initRandom.
     */
    private static short[] sineTable = null;

    static {
        // Builds the static lookup tables once when the class loads.
        int[] levelIds = {65691, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        levelResourceIds = new int[]{65679, 65682, 65685, 65688, 65691, 65694};
        tileClasses = new int[]{1, 2, 3, 5, 6, 8, 15};
        powerCosts = new int[]{3, 5, 5, 5};
        tileValues = new int[]{0, 0, 0, 0, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1500, 1800, 800, 0, 0};
        mDepthsInMetersForHints = new int[]{10, 20, 30, 50};
        cellSizes = new int[]{15, 20, 25, 30};
        int[] goldLimits = {5000, 5000, 5000};
        int[] rowOffsets = {5, 11, 17};
        int[] frameIdsA = {150, 151, 152};
        int[] frameIdsB = {145, 146, 147};
        int[] tileKinds = {4, 7, 14, 16, 21};
        // Three empty message slots; queueMessage drops a message when all three are full.
        hintMessages = new String[3];
        GameView.getCanvasWidth();
        GameView.getCanvasHeight();
        GameView.getCanvasWidth();
        GameView.getCanvasHeight();
    }

    public GameScreen() {
        // Resets the shared gridIndex, so the chunk counter uses cellSizes[0] until something else
        // sets it.
        gridIndex = 0;
    }

    public final int getState() {
        return this.state;
    }

    public final void releaseBuffers() {
        if (this.hudMenu != null)
            SelectMenu.release(this.hudMenu);
        this.hudMenu = null;
    }

    public final void setScreen(int i) {
        // Creates the resources a screen needs: id 0 makes the HUD menu once and keeps it across
        // levels, id 1 a fresh unset charge target, id 6 resets the cached HUD strings and loads
        // the counter animation.
        switch (i) {
            case 0: {
                if (this.hudMenu == null) {
                    Object[] menu = new Object[5];
                    SelectMenu.initState(menu);
                    this.hudMenu = menu;
                }
                break;
            }
            case 1: {
                int[] target = new int[3];
                SelectMenu.markUnset(target);
                this.digTarget = target;
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            case 6: {
                this.depthValue = "";
                // Setting the cached values to -1 makes the next paint rebuild each HUD string
                // whatever its value.
                this.lastDepthShown = -1;
                this.goldValue = "";
                this.lastGoldDisplay = -1;
                this.counterAnim = new Animation(Animation.loadAnimationData(65581), true);
                this.chunksLabel = "0";
                this.lastChunks = -1;
                this.ensureLevelLabels();
                break;
            }
            default:
                break;
        }
    }

    public final void setNextState(int i) {
        // Requesting 7 blanks the screen at once (state -1) so the black screen is painted until
        // update has built the result dialog.
        this.nextState = i;
        if (this.nextState == 7) {
            this.state = -1;
        }
    }

    /**
     * Unlocks the next stage by raising its entry in GameView.stageStates from 2 to 3 after a
     * better result.
     */
    private static void markNextStage() {
        // After stage 1 only stage 2 is checked, and only a 2 there is raised.
        if (GameView.stage == 1) {
            for (int i = GameView.stage + 1; i <= GameView.stage + 1; i++) {
                if (GameView.stageStates[i] == 2) {
                    /* Now the player can select the next stage. */
                    GameView.stageStates[i] = 3;
                }
            }
        } else if (GameView.stage > 1) {
            int next = -1;
            // For later stages the scan over 2..5 stops with nothing when it meets a 0 or 3 first,
            // and otherwise picks the first 2; for states {1, 2, 2, 0} at stages 2..5, stage 3
            // becomes 3.
            for (int i = 2; i < 6; i++) {
                if (GameView.stageStates[i] == 0 || GameView.stageStates[i] == 3) {
                    next = -1;
                    break;
                }
                if (GameView.stageStates[i] == 2) {
                    next = i;
                    break;
                }
            }
            if (next > -1) {
                for (int j = next; j < next + 1; j++) {
                    if (j < 6) {
                        GameView.stageStates[j] = 3;
                    }
                }
            }
        }
    }

    private void ensureLevelLabels() {
        // The three star labels are loaded once and kept until resetLevelState clears them.
        if (this.levelLabels == null) {
            this.levelLabels = new String[3];
            this.levelLabels[0] = GameView.loadText(103);
            this.levelLabels[1] = GameView.loadText(104);
            this.levelLabels[2] = GameView.loadText(105);
        }
    }

    /**
     * Works out the star count and the result strings from gold and the result rows; update and
     * restartLevel call it before buildDialog reads those fields.
     */
    private void refreshStats() {
        // Columns 1 and 2 are cleared first so values from an earlier call do not remain.
        for (byte b = 0; b < this.scoreTable.length; b++) {
            this.scoreTable[b][1] = 0;
            this.scoreTable[b][2] = 0;
        }
        this.stars = 0;
        // Thresholds tint, alpha and mode give one, two and three stars; with 1000, 2000 and 3000,
        // gold 2500 gives 2 stars.
        if (gold >= levelData.tint) {
            this.stars = 1;
            if (gold >= levelData.alpha) {
                this.stars = 2;
                if (gold >= levelData.mode) {
                    this.stars = 3;
                }
            }
        }
        if (this.stars <= 0) {
            // With no star the dialog shows the gold needed for the first star.
            this.starTargetText = formatNumber(levelData.tint, true);
        }
        for (byte b = 0; b < this.scoreTable.length; b++) {
            switch (this.scoreTable[b][0]) {
                case 0:
                    // The paused dialog reads column 1 and the result dialog column 2, so gold
                    // lands in the column the caller will show.
                    if (this.paused)
                        this.scoreTable[0][1] = gold;
                    else
                        this.scoreTable[0][2] = gold;
                    break;
                case 1:
                    this.scoreTable[1][2] = Animation.getDeepestRow(this.digTiles);
                    // Past the goal the text caps at the goal, so goal 10 and deepest row 12 gives
                    // "10 / 10".
                    if (this.scoreTable[1][2] > this.scoreTable[1][3]) {
                        this.depthProgress = new StringBuffer().append(this.scoreTable[1][3]).append(" / ").append(this.scoreTable[1][3]).toString();
                    } else {
                        this.depthProgress = new StringBuffer().append(this.scoreTable[1][2]).append(" / ").append(this.scoreTable[1][3]).toString();
                    }
                    break;
                case 4:
                    // Column 2 set to 1 makes buildDialog show messages[0] for the surface row.
                    if (this.timerDone)
                        this.scoreTable[4][2] = 1;
                    break;
                case 5:
                    this.goldLost = formatNumber(this.scoreTable[5][1], true);
                    break;
                case 6:
                    this.total = formatNumber(this.scoreTable[6][1], true);
                    break;
                default:
                    break;
            }
        }
        // buildDialog replaces this with column 2 when the game is not paused.
        this.goldCollected = formatNumber(this.scoreTable[0][1], true);
    }

    /**
     * Reports whether any result row has type 4, the surface bonus row, whatever the argument.
     */
    private boolean hasTimerRow(int i) {
        for (byte b = 0; b < this.scoreTable.length; b++) {
            if (this.scoreTable[b][0] == 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Advances the screen by one call: first applies a pending state change and returns, then
     * gathers time and runs at most one step per 16 ms, capped at 333 ms. Its result comes from
     * processInput, or 0 when input was not processed.
     */
    public final int update(int delta) {
        if (this.nextState != -1) {
            switch (this.nextState) {
                case 1:
                    // Returning to play from state 3 or 14 asks GameView to load again.
                    if (this.state == 3 || this.state == 14)
                        GameView.pendingLoad = true;
                    break;
                case 3:
                case 4:
                    // States 3 and 4 are never entered: the pending value is replaced by the
                    // current state, which leaves state unchanged.
                    this.nextState = this.state;
                    break;
                case 5:
                    GameView.pendingLoad = true;
                    // Entering the brief: the star targets are formatted and the brief menu is
                    // built with one line per target and label.
                    this.starTarget1Text = formatNumber(levelData.tint, true);
                    this.starTarget2Text = formatNumber(levelData.alpha, true);
                    this.starTarget3Text = formatNumber(levelData.mode, true);
                    this.ensureLevelLabels();
                    this.hasDepthGoal = false;
                    this.hasBonusLabel = false;
                    if (levelData.depthGoal > 0) {
                        this.hasDepthGoal = true;
                        // The shown depth goal is depthGoal - 4, matching the checkpoint test and
                        // scoreTable[1][3]; depthGoal 14 shows 10.
                        GameView.menuItems[2] = GameView.formatTemplate(GameView.loadText(263),
                                new String[]{new StringBuffer().append("").append(levelData.depthGoal - 4).toString()});
                    }
                    if (levelData.hasSurfaceBonus)
                        this.hasBonusLabel = true;
                    this.briefMenu = null;
                    this.briefMenu = new SelectMenu();
                    // Thirteen item slots; 8 holds the extra-goals heading, 9 the depth goal and
                    // 12 the surface bonus, and 10 and 11 stay empty.
                    this.briefMenu.initItems(1, 13, 3);
                    this.briefMenu.setFontsForMenu(fontSetA, fontSetB, colorSet);
                    this.briefMenu.setStyle(8);
                    this.briefMenu.setItem(0, 1, GameView.menuItems[0], -1);
                    this.briefMenu.setItem(1, 1, "", -1);
                    this.briefMenu.setItem(2, 1, this.starTarget1Text, -1);
                    this.briefMenu.setItem(3, 1, this.levelLabels[0], -1);
                    this.briefMenu.setItem(4, 1, this.starTarget2Text, -1);
                    this.briefMenu.setItem(5, 1, this.levelLabels[1], -1);
                    this.briefMenu.setItem(6, 1, this.starTarget3Text, -1);
                    this.briefMenu.setItem(7, 1, this.levelLabels[2], -1);
                    if (this.hasDepthGoal || this.hasBonusLabel) {
                        this.briefMenu.setItem(8, 1, GameView.menuItems[1], -1);
                        if (levelData.depthGoal > 0)
                            this.briefMenu.setItem(9, 1, GameView.menuItems[2], -1);
                        if (levelData.hasSurfaceBonus)
                            this.briefMenu.setItem(12, 1, GameView.menuItems[5], -1);
                    }
                    // The brief is laid out within 80% of the width and 80% of the height left
                    // after one text line.
                    this.briefMenu.relayout(GameView.getCanvasWidth() * 4 / 5,
                            (GameView.getCanvasHeight() - GameView.getLineHeight()) * 4 / 5);
                    // Subtraction binds tighter than the shift, so this is (canvas - menu) / 2;
                    // 240 and 200 give 20.
                    this.centerX = GameView.getCanvasWidth() - this.briefMenu.getWidth() >> 1;
                    this.centerY = GameView.getCanvasHeight() - this.briefMenu.getHeight() >> 1;
                    break;
                case 7:
                    GameView.pendingLoad = true;
                    // Entering the result: messages go, the HUD menu closes, and the best score is
                    // kept when gold reaches it.
                    this.clearMessages();
                    ((int[]) this.hudMenu[2])[0] = -1;
                    this.bonusTimerMs = 1000;
                    if (gold >= GameView.stageScores[this.currentLevel])
                        GameView.stageScores[this.currentLevel] = gold;
                    this.refreshStats();
                    // GameView.currentLevel briefly holds the stage's previous best star count,
                    // with a negative entry read as 0.
                    GameView.currentLevel = (GameView.stageLevels[this.currentLevel] >= 0
                                          ? GameView.stageLevels[this.currentLevel]
                                          : 0);
                    // Only a better star count is stored, marks the stage as 1 and unlocks the
                    // next one.
                    if (this.stars > GameView.currentLevel) {
                        GameView.stageLevels[this.currentLevel] = this.stars;
                        GameView.stageStates[this.currentLevel] = 1;
                        markNextStage();
                    }
                    this.dialogMenu = null;
                    // refreshStats must run first so stars and the row strings are current when
                    // the dialog is built.
                    this.buildDialog();
                    GameView.needsSave = true;
                    break;
                default:
                    break;
            }
            // Leaving state 6 restarts star progress; outside level 0 a message names the first
            // star threshold.
            if (this.state == 6 && this.nextState != 6 && this.nextState != -1) {
                this.reachedStarCount = 0;
                if (this.currentLevel != 0)
                    queueMessage(GameView.formatTemplate(GameView.optionLabels[0],
                            new String[]{formatNumber(this.starThresholds[this.reachedStarCount], false)}));
            }
            // The switch takes the whole call: elapsed, pause and keys reset and 0 is returned, so
            // no game step runs this frame.
            this.state = this.nextState;
            this.nextState = -1;
            this.elapsed = 0;
            this.clearPaused();
            this.clearKeys();
            if (this.state != 6)
                this.updateCommands();
            return 0;
        }
        if (this.needsRedraw) {
            this.updateCommands();
            this.needsRedraw = false;
        }
        // Short frames add up: deltas of 10 and 10 give one step of 20 on the second call; a 1000
        // ms stall runs as one step of 333.
        this.frameAccum += delta;
        if (this.frameAccum < 16)
            return 0;
        int step = this.frameAccum;
        if (step > 333)
            step = 333;
        this.frameAccum = 0;
        // GameView.idle is set only during play or free scrolling, unpaused, above level 1.
        if (this.currentLevel > 1 && (this.state == 1 || this.state == 2) && !this.paused)
            GameView.idle = true;
        else
            GameView.idle = false;
        // While paused only input and the dialog animation run; the world, scroll and timers stand
        // still.
        if (this.paused) {
            this.processInput(step);
            if (this.dialogMenu != null)
                this.dialogMenu.tick(step);
            return 0;
        }
        this.elapsed += step;
        if (this.titleMenu != null)
            this.titleMenu.tick(step);
        // State 6 lasts one frame and then asks for play.
        if (this.state == 6) {
            this.setNextState(1);
        } else if (this.state == 12) {
            this.overlayMenu.tick(step);
        } else if (this.state == 5) {
            if (this.briefMenu != null)
                this.briefMenu.tick(step);
        } else if (this.state == 7) {
            // With no star, bonusTimerMs drops from 1000 to 0 the first time this state runs.
            if (this.stars <= 0 && this.bonusTimerMs >= 1000)
                this.bonusTimerMs = 0;
            if (this.dialogMenu != null)
                this.dialogMenu.tick(step);
        } else {
            // Free scrolling skips gold, cash-in and fade handling but still runs the shared steps
            // below.
            if (this.state != 2) {
                if (this.state == 1) {
                    // collectGold runs before the pickup below is added, so both can start the 500
                    // ms count-up in the same frame.
                    this.collectGold();
                    if (Animation.getGold(this.player) > 0) {
                        gold += Animation.getGold(this.player);
                        this.goldTimer = 1;
                        Animation.clearGold(this.player);
                    }
                    if (SelectMenu.isMax(this.hudMenu)) {
                    }
                } else if (this.state == 8) {
                    // Fade out for 500 ms, then respawn at the level start when a surface row
                    // exists, otherwise at the first tile 12, and jump the view there without
                    // easing.
                    this.fadeTimer += step;
                    if (this.fadeTimer >= 500) {
                        if (this.hasTimerRow(4)) {
                            byte[] start = levelData.startCell;
                            Animation.setPosition(this.player, start[0] + (this.mapW - this.originalW) / 2, start[1]);
                            Animation.requestRedraw(this.player);
                        } else
                            this.placeAtExit();
                        this.centerOn(Animation.getX(this.player), Animation.getY(this.player));
                        // Copying the target into the scroll snaps the view; the target itself
                        // stays set and is cleared by the easing on the next frame.
                        this.scrollX = this.targetX;
                        this.scrollY = this.targetY;
                        this.setNextState(9);
                    }
                } else if (this.state == 9) {
                    // Fading back in ends in play with a cost of 20 energy and 4000 gold taken,
                    // never below 0.
                    this.fadeTimer -= step;
                    if (this.fadeTimer <= 0) {
                        this.setNextState(1);
                        this.addScore(20);
                        gold = Math.max(0, gold - 4000);
                        this.goldTimer = 1;
                        ((boolean[]) this.hudMenu[0])[2] = true;
                        this.collectGold();
                    }
                }
            }
            // The view moves toward the target at one pixel per millisecond: from 100 to 130 with
            // steps of 20 it reads 120, then 130, and the target becomes -1.
            if (this.targetX != -1) {
                if (this.targetX > this.scrollX)
                    this.scrollX = Math.min(this.targetX, this.scrollX + step);
                else if (this.targetX < this.scrollX)
                    this.scrollX = Math.max(this.targetX, this.scrollX - step);
                if (this.scrollX == this.targetX)
                    this.targetX = -1;
            }
            if (this.targetY != -1) {
                if (this.targetY > this.scrollY)
                    this.scrollY = Math.min(this.targetY, this.scrollY + step);
                else if (this.targetY < this.scrollY)
                    this.scrollY = Math.max(this.targetY, this.scrollY - step);
                if (this.scrollY == this.targetY)
                    this.targetY = -1;
            }
            this.updateHud(step);
            Animation.updateCharacter(this.player, step, null, null);
            int loss;
            // A positive value from takeTarget is charged as energy through addScore.
            if ((loss = Animation.takeTarget(this.player)) > 0) {
                this.addScore(loss);
            }
            // Reaching any row above 4 pays the surface bonus once and disarms the overlay.
            if (!this.timerDone && Animation.getTileY(this.player) < 4) {
                this.hintPending = false;
                this.timerDone = true;
                awardBonus(4);
            }
            // Each dirty flag taken from the player adds 1250 to bonusScore.
            if (Animation.consumeDirty(this.player))
                this.bonusScore += 1250;
            // The flag is read now but the deepest row is updated only after the checkpoint test,
            // so a new record is seen by that test on the next frame.
            boolean rowChanged = Animation.consumeFlag(this.player);
            SelectMenu.addTimeToAll(this.spriteState, step);
            GameView.getCanvasWidth();
            GameView.getCanvasHeight();
            if (this.state == 1) {
                // The view follows the player only when no scroll target is running and the HUD
                // menu is not active.
                if (this.targetX == -1 && !SelectMenu.isActive(this.hudMenu))
                    this.centerOnPlayer();
            }
            Animation.updateExplosion(this.digTiles, step);
            // Event 2 from the map adds the level's dynamite pickup to charge 0 and refreshes the
            // commands.
            if (Animation.takeEvent(this.digTiles) == 2) {
                SelectMenu.addAmount(this.hudMenu, 0, levelData.dynamitePickup);
                this.updateCommands();
            }
            if (!this.checkpointDone && levelData.depthGoal > 0
                && Animation.getDeepestRow(this.digTiles) >= levelData.depthGoal - 4) {
                this.checkpointDone = true;
                awardBonus(1);
            }
            if (rowChanged)
                Animation.updateDeepestRow(this.digTiles, Animation.getTileY(this.player));
            Object[] menu = this.hudMenu;
            boolean refreshCommands = false;
            // HUD menu slide: element 0 runs 0..300 while [0][0] asks it open and back to -1 when
            // closing; element 3 times 300 ms before element 2 takes the selected index from
            // element 1.
            if (((int[]) menu[2])[0] != -1) {
                if (((int[]) menu[2])[3] >= 0) {
                    ((int[]) menu[2])[3] += step;
                    if (((int[]) menu[2])[3] >= 300) {
                        ((int[]) menu[2])[3] = -1;
                        ((int[]) menu[2])[2] = ((int[]) menu[2])[1];
                    }
                }
                SelectMenu.sprites[0].advance(step);
                if (((boolean[]) menu[0])[0]) {
                    ((int[]) menu[2])[0] = Math.min(300, ((int[]) menu[2])[0] + step);
                    // While fully open this runs every frame, keeping commands 41 and 5 offered.
                    if (((int[]) menu[2])[0] == 300) {
                        GameView.clearPending();
                        GameView.selectItem(41, 0);
                        GameView.selectItem(5, 0);
                    }
                } else {
                    int previous = ((int[]) menu[2])[0];
                    ((int[]) menu[2])[0] = Math.max(-1, ((int[]) menu[2])[0] - step);
                    // Commands are rebuilt once, on the frame the slide first reaches -1.
                    if (((int[]) menu[2])[0] == -1 && previous >= 0)
                        refreshCommands = true;
                }
            }
            if (refreshCommands)
                this.updateCommands();
            this.updateStarProgress();
        }
        if (this.titleMenu != null) {
            if (this.titleTimer < 5000) {
                // The title panel slides in from above, stays 5000 ms, then slides out; offsets
                // are in 1/128 pixels.
                if (this.titleOffset < 0) {
                    this.titleOffset += step * this.titleSpeed;
                    if (this.titleOffset >= 0)
                        this.titleOffset = 0;
                } else {
                    this.titleTimer += step;
                    if (this.soundTile != -1) {
                        if (hintMessages[1] != null)
                            this.titleTimer = 5000;
                        else if (((byte[]) null)[this.soundTile] != 0)
                            this.titleTimer = 0;
                    }
                }
            } else {
                this.titleOffset -= step * this.titleSpeed;
                // Once fully above the screen the next queued message moves to slot 0 and a new
                // panel is built for it.
                if (this.titleOffset < -(this.titleMenu.getHeight() << 7))
                    this.shiftMessages();
            }
        } else if (hintMessages[0] != null) {
            this.titleMenu = new SelectMenu();
            this.titleMenu.initItems(1, 1, 1);
            this.titleMenu.setFontsForMenu(fontSetA, fontSetB, colorSet);
            this.titleMenu.setStyle(8);
            this.titleMenu.setItem(0, 1, hintMessages[0], -1);
            // The smaller term always wins: width 240 gives min(243, 236) = 236.
            int menuWidth = Math.min(3 + GameView.getCanvasWidth(), GameView.getCanvasWidth() - 3 - 1);
            int menuHeight = this.titleMenu.preferredHeight(menuWidth, GameView.getCanvasHeight() / 2);
            this.titleMenu.relayout(menuWidth, menuHeight);
            this.titleTimer = 0;
            this.titleOffset = -(this.titleMenu.getHeight() << 7);
            // Taller panels slide faster: 4 lines give 30 + 16 = 46, so a 40 px panel starting at
            // -5120 drops in about 111 ms.
            this.titleSpeed = 30 + (this.titleMenu.getHeight() / SelectMenu.fontHeight(fontSetB) << 2);
            this.needsRedraw = true;
        }
        if (this.shakeTimer > 0)
            this.shakeTimer -= step;
        // Input is handled after the world step, so moves act on updated positions.
        return this.processInput(step);
    }

    /**
     * Cashes in carried chunks when the player stands on tile type 19..23, but only if no cash-in
     * or count-up is running and the player holds at least one.
     */
    private void collectGold() {
        if (this.chunksToCash != 0 || this.goldTimer != 0 || Animation.getDigCount(this.player) <= 0)
            return;

        int tile;
        if ((tile = Animation.getTileType(this.player)) == 19 || tile == 21 || tile == 23 || tile == 20 || tile == 22) {
            // Each chunk is worth 1000, so 3 chunks add 3000 and start a 500 ms cash-in.
            gold += Animation.getDigCount(this.player) * 1000;
            this.goldTimer = 1;
            this.cashTimer = 0;
            this.chunksToCash = Animation.getDigCount(this.player);
        }
    }

    /**
     * Runs the 500 ms count-up and cash-in, and shows the pending overlay once the displayed gold
     * reaches the top threshold.
     */
    private void updateHud(int step) {
        if (this.goldTimer > 0) {
            this.goldTimer += step;
            if (this.goldTimer >= 500) {
                this.goldTimer = 0;
                // At the end of the count-up any chunks not yet removed are cleared at once.
                if (this.chunksToCash > 0)
                    Animation.clearDigCount(this.player);
                this.chunksToCash = 0;
            }
        }
        // goldThreshold trails gold during the count-up, so chunks are removed only while the
        // display is still catching up.
        if (this.chunksToCash > 0 && gold > goldThreshold && this.goldTimer > 0
            && this.goldTimer < 500) {
            new StringBuffer().append("mHudNumberOfGoldChunksToCash ").append(this.chunksToCash).toString();
            this.cashTimer += step;
            // Chunks leave at even intervals: 3 chunks take one every 166 ms; the check on
            // chunksToCash keeps the divisor above zero.
            while (this.cashTimer > 500 / this.chunksToCash) {
                this.cashTimer -= 500 / this.chunksToCash;
                Animation.decrementDigCount(this.player);
            }
        }
        boolean topStarReached = false;
        if (this.starThresholds[2] <= goldThreshold)
            topStarReached = true;
        if (this.hintPending && topStarReached) {
            this.hintPending = false;
            this.showOverlay(0, 12);
        }
    }

    /**
     * Consumes keys and commands for the frame and returns 0 normally, 1 for command 9, and 2 for
     * command 15 or a confirm on the result dialog.
     */
    private int processInput(int delta) {
        if (this.titleMenu != null) {
            // While a message panel is shown every key and command is discarded.
            this.clearKeys();
            return 0;
        }
        // With the HUD menu active all input goes to charge selection and nothing moves the
        // player.
        if (SelectMenu.isActive(this.hudMenu)) {
            Object[] menu = this.hudMenu;
            int keys = this.keyState;
            int command = this.lastPointer;
            int chosen;
            choose: {
                if (SelectMenu.isMax(menu)) {
                    if (command != -1) {
                        keys = 0;
                        // Command 41 fires the selected charge and uses one of them.
                        if (command == 41) {
                            SelectMenu.updateState(menu);
                            SelectMenu.decrementCount(menu, ((int[]) menu[2])[1]);
                            chosen = ((int[]) menu[2])[1];
                            break choose;
                        }
                        if (command == 5)
                            SelectMenu.updateState(menu);
                    }
                    // With more than one charge type in stock, left and right move the selection
                    // with wraparound, skipping empty ones: counts {2, 0, 1, 0} and right from 0
                    // land on 2.
                    if (!SelectMenu.isEmpty(menu)) {
                        if (SelectMenu.countPositive(menu) > 1) {
                            if ((keys & 0x2) != 0) {
                                do {
                                    ((int[]) menu[2])[1]++;
                                    if (((int[]) menu[2])[1] == ((int[]) menu[1]).length)
                                        ((int[]) menu[2])[1] = 0;
                                } while (((int[]) menu[1])[((int[]) menu[2])[1]] == 0);
                                ((int[]) menu[2])[3] = 0;
                                ((boolean[]) menu[0])[1] = false;
                            } else if ((keys & 0x1) != 0) {
                                do {
                                    ((int[]) menu[2])[1]--;
                                    if (((int[]) menu[2])[1] == -1)
                                        ((int[]) menu[2])[1] = ((int[]) menu[1]).length - 1;
                                } while (((int[]) menu[1])[((int[]) menu[2])[1]] == 0);
                                ((int[]) menu[2])[3] = 0;
                                ((boolean[]) menu[0])[1] = true;
                            }
                        }
                        // Select fires the highlighted charge and takes one from its count.
                        if ((keys & 0x10) != 0) {
                            SelectMenu.updateState(menu);
                            SelectMenu.decrementCount(menu, ((int[]) menu[2])[1]);
                            chosen = ((int[]) menu[2])[1];
                        } else
                            chosen = -1;
                    } else
                        chosen = -1;
                } else
                    chosen = -1;
            }
            if (chosen != -1) {
                // Charges 0..3 are planted at the player's cell and blown at once through action
                // 18.
                if (chosen <= 3) {
                    int cellX = Animation.getTileX(this.player);
                    int cellY = Animation.getTileY(this.player);
                    this.digTarget[2] = chosen;
                    this.digTarget[0] = cellX;
                    this.digTarget[1] = cellY;
                    this.triggerAction(18, 1);
                } else if (chosen != 4 && chosen == 6) {
                    this.showOverlay(1, 14);
                }
            }
            this.clearKeys();
            return 0;
        }
        // Commands from the soft keys; keys are cleared first so a command cannot also act as a
        // key.
        if (this.lastPointer != -1) {
            int command = this.lastPointer;
            this.clearKeys();
            if (command == 9)
                return 1;
            // Command 5 in free scrolling recentres on the player and returns to play.
            if (command == 5) {
                if (this.state == 2) {
                    this.centerOnPlayer();
                    this.setNextState(1);
                }
            } else {
                if (command == 15)
                    return 2;
                if (command == 42)
                    SelectMenu.updateState(this.hudMenu);
                else if (command != 39 && command != 13) {
                    // Commands 43 and 2 end the level; 44 and 7 close the overlay and resume play.
                    if (command == 43 || command == 2) {
                        this.overlayMenu = null;
                        this.setNextState(7);
                    } else if (command == 44 || command == 7) {
                        this.overlayMenu = null;
                        this.setNextState(1);
                    } else if (command == 1) {
                        if (this.paused) {
                            this.clearPaused();
                            this.needsRedraw = true;
                        }
                        if (this.state == 5)
                            this.setNextState(6);
                    }
                }
            }
        }
        switch (this.state) {
            case 1:
            case 10: {
                // While paused only select acts: it resumes and asks for a redraw.
                if (this.paused) {
                    if ((this.keyState & 0x10) != 0 || (this.pendingKeys & 0x10) != 0) {
                        this.pendingKeys &= ~0x10;
                        this.clearPaused();
                        this.needsRedraw = true;
                        GameView.idle = true;
                    }
                    this.clearKeys();
                    return 0;
                }
                // Each held or latched arrow makes one move attempt; more than one can fire in the
                // same frame.
                if ((this.keyState & 0x2) != 0 || (this.pendingKeys & 0x2) != 0) {
                    this.pendingKeys &= ~0x2;
                    this.triggerAction(0, 1);
                }
                if ((this.keyState & 0x1) != 0 || (this.pendingKeys & 0x1) != 0) {
                    this.pendingKeys &= ~0x1;
                    this.triggerAction(0, 3);
                }
                if ((this.keyState & 0x4) != 0 || (this.pendingKeys & 0x4) != 0) {
                    this.pendingKeys &= ~0x4;
                    this.triggerAction(0, 0);
                }
                if ((this.keyState & 0x8) != 0 || (this.pendingKeys & 0x8) != 0) {
                    this.pendingKeys &= ~0x8;
                    this.triggerAction(0, 2);
                }
                if ((this.keyState & 0x10) == 0 && (this.pendingKeys & 0x10) == 0)
                    break;
                this.pendingKeys &= ~0x10;
                // Select either passes -1 to the character in state 2 or, on tile types 12, 13,
                // 14, 26, 27 or 28, requests state 3.
                if (Animation.getCharacterState(this.player) == 2)
                    Animation.handleInput(this.player, -1, null);
                else {
                    int tile = Animation.getTileType(this.player);
                    if (tile == 12 || tile == 13 || tile == 14 || tile == 26 || tile == 27 || tile == 28)
                        this.setNextState(3);
                }
                this.keyState = 0;
                break;
            }
            case 2: {
                if (this.paused) {
                    if ((this.keyState & 0x10) != 0 || (this.pendingKeys & 0x10) != 0) {
                        this.pendingKeys &= ~0x10;
                        this.clearPaused();
                        this.needsRedraw = true;
                        GameView.idle = true;
                    }
                    this.clearKeys();
                    return 0;
                }
                // Scrolling speed is one pixel per 5 ms with the remainder kept: elapsed 23 gives
                // 4 pixels and leaves 3.
                int distance = 0;
                while (this.elapsed >= 5) {
                    this.elapsed -= 5;
                    distance++;
                }
                if ((this.keyState & 0x2) != 0 || (this.pendingKeys & 0x2) != 0) {
                    this.pendingKeys &= ~0x2;
                    this.mScrollMovingRight = true;
                    // Scrolling stops at the map edge minus the canvas, and at 0 on the other
                    // side.
                    this.scrollX = Math.min(Animation.getPixelWidth(this.digTiles) - GameView.getCanvasWidth(),
                            this.scrollX + distance);
                } else
                    this.mScrollMovingRight = false;
                if ((this.keyState & 0x1) != 0 || (this.pendingKeys & 0x1) != 0) {
                    this.pendingKeys &= ~0x1;
                    this.mScrollMovingLeft = true;
                    this.scrollX = Math.max(0, this.scrollX - distance);
                } else
                    this.mScrollMovingLeft = false;
                if ((this.keyState & 0x4) != 0 || (this.pendingKeys & 0x4) != 0) {
                    this.pendingKeys &= ~0x4;
                    this.mScrollMovingUp = true;
                    this.scrollY = Math.max(0, this.scrollY - distance);
                } else
                    this.mScrollMovingUp = false;
                if ((this.keyState & 0x8) != 0 || (this.pendingKeys & 0x8) != 0) {
                    this.pendingKeys &= ~0x8;
                    this.mScrollMovingDown = true;
                    this.scrollY = Math.min(Animation.getPixelHeight(this.digTiles) - GameView.getCanvasHeight(),
                            this.scrollY + distance);
                } else
                    this.mScrollMovingDown = false;
                // Without an arrow held the time is dropped so the next press does not jump.
                if (!this.mScrollMovingLeft && !this.mScrollMovingRight && !this.mScrollMovingUp
                        && !this.mScrollMovingDown)
                    this.elapsed = 0;
                break;
            }
            case 5: {
                if ((this.keyState & 0x10) == 0 && (this.pendingKeys & 0x10) == 0)
                    break;
                this.pendingKeys &= ~0x10;
                this.setNextState(6);
                break;
            }
            case 7: {
                if ((this.keyState & 0x10) == 0 && (this.pendingKeys & 0x10) == 0)
                    break;
                this.pendingKeys &= ~0x10;
                // Confirming the result dialog drops it and returns 2 to the caller.
                this.dialogMenu = null;
                return 2;
            }
            case 12: {
                // Confirming an overlay in state 12 resumes play; in state 14 it ends the level.
                if ((this.keyState & 0x10) == 0 && (this.pendingKeys & 0x10) == 0)
                    break;
                this.pendingKeys &= ~0x10;
                this.overlayMenu = null;
                this.setNextState(1);
                break;
            }
            case 14: {
                if ((this.keyState & 0x10) == 0 && (this.pendingKeys & 0x10) == 0)
                    break;
                this.pendingKeys &= ~0x10;
                this.overlayMenu = null;
                this.setNextState(7);
                break;
            }
            default: {
                if (this.paused) {
                    if ((this.keyState & 0x10) != 0 || (this.pendingKeys & 0x10) != 0) {
                        this.pendingKeys &= ~0x10;
                        this.clearPaused();
                        this.needsRedraw = true;
                        GameView.idle = true;
                    }
                    this.clearKeys();
                    return 0;
                }
                break;
            }
        }
        return 0;
    }

    private void clearPaused() {
        // Resuming from pause asks GameView to load again; clearing when not paused has no effect.
        if (this.paused)
            GameView.pendingLoad = true;
        this.paused = false;
    }

    /**
     * Moves star progress one step per call: down when gold fell below the last reached threshold
     * (flag -1), up when it reached the next one (flag 1).
     */
    private void updateStarProgress() {
        if (this.reachedStarCount > 0 && this.starThresholds[this.reachedStarCount - 1] > gold) {
            this.reachedStarCount--;
            this.starFlags[this.reachedStarCount] = -1;
        } else if (this.reachedStarCount < this.starThresholds.length) {
            if (this.starThresholds[this.reachedStarCount] <= gold) {
                this.starFlags[this.reachedStarCount] = 1;
                this.reachedStarCount++;
                // Thresholds the displayed gold already passed are skipped without flags: with
                // thresholds 1000, 2000, 3000 and displayed gold 2500, reaching the first also
                // passes the second.
                while (this.reachedStarCount < this.starThresholds.length
                       && this.starThresholds[this.reachedStarCount] <= goldThreshold)
                    this.reachedStarCount++;
            }
        }
    }

    /**
     * Spends energy rather than adding score: ticks drop by the amount, a message may be queued,
     * and each wrap below 1 costs a life; running out when lives is 0 ends the level.
     */
    private void addScore(int amount) {
        this.ticks -= amount;
        int depth = this.lives * 35 + this.ticks;
        // Remaining energy as a share of the starting total: startLives 2 gives 105, and lives 1
        // with ticks 20 gives 55 * 100 / 105 = 52%.
        int percent = depth * 100 / (levelData.startLives * 35 + 35);
        byte index = 0;
        while (index < mDepthsInMetersForHints.length) {
            // The first threshold at or above the share whose index is below hintsLeft fires: at
            // 45% index 3 (50%) fires while hintsLeft is 4.
            if (percent > mDepthsInMetersForHints[index] || this.hintsLeft <= index) {
                index++;
                continue;
            }
            // The very first message at index 0 only sets helpShown instead of being queued.
            if (!GameView.helpShown && index == 0)
                GameView.helpShown = true;
            else
                queueMessage(GameView.formatTemplate(GameView.optionLabels[1], new String[]{new StringBuffer().append("").append(percent).toString()}));
            this.hintsLeft--;
            break;
        }
        if (this.warnTimer > 0)
            this.warnTimer -= amount;
        // Each wrap adds 35 and takes a life: lives 1, ticks 5 and a cost of 12 give ticks 28 and
        // lives 0.
        while (this.ticks <= 0) {
            this.ticks += 35;
            if (this.lives == 0)
                this.setNextState(7);
            this.lives--;
        }
    }

    /**
     * Performs a game action and charges its energy cost: action 0 moves or digs in a direction,
     * action 18 blows the planted charge.
     */
    private void triggerAction(int action, int direction) {
        if (this.paused)
            return;
        boolean applyCost = true;
        int cost = this.levelParams[action];
        switch (action) {
            case 0: {
                int tile;
                // -3 from handleInput counts as tile 0 with dropCount at 5, so the increment below
                // makes it 6, resets it and the move costs 1.
                if ((tile = Animation.handleInput(this.player, direction, null)) == -3) {
                    tile = 0;
                    this.dropCount = 5;
                }
                // On tile types 13..16 the cost goes to the character through setTargetIndex and
                // is not charged here.
                if (tile != 16 && tile != 13 && tile != 14 && tile != 15) {
                    // A negative result means nothing happened; in character states 0 and 3 the
                    // held keys are dropped so the blocked move is not retried every frame.
                    if (tile < 0) {
                        if (Animation.getCharacterState(this.player) == 0 || Animation.getCharacterState(this.player) == 3)
                            this.keyState = 0;
                        applyCost = false;
                        break;
                    }
                    // Every fifth paid move costs 1 instead of the tile's cost.
                    cost = this.levelParams[tile];
                    this.dropCount++;
                    if (this.dropCount >= 5) {
                        this.dropCount = 0;
                        cost = 1;
                    }
                    break;
                }
                Animation.setTargetIndex(this.player, this.levelParams[tile]);
                applyCost = false;
                break;
            }
            case 18: {
                // A blast shakes the view for at least 1000 ms and keeps a longer running shake.
                if (1000 > this.shakeTimer)
                    this.shakeTimer = 1000;
                Animation.dynamiteExplode(this.digTiles, Animation.getTileX(this.player),
                                      Animation.getTileY(this.player),
                                      SelectMenu.remapKey(this.digTarget[2]),
                                      powerCosts[this.digTarget[2]], null, null);
                // The charge is marked spent before recentring so paint no longer draws its
                // sprite.
                this.digTarget[2] = -1;
                this.centerOnPlayer();
                break;
            }
            default:
                break;
        }
        // The cost is levelParams[action] unless the tile case replaced it.
        if (applyCost)
            this.addScore(cost);
    }

    private void setScroll(int x, int y) {
        // Setting both to -1 stops any running scroll easing.
        this.targetX = x;
        this.targetY = y;
    }

    private void centerOn(int x, int y) {
        // Only the lower edge is clamped here and paint clamps the upper one: canvas 240x320 and a
        // point at (300, 100) give target (180, 0).
        this.setScroll(Math.max(0, x - GameView.getCanvasWidth() / 2),
                       Math.max(0, y - GameView.getCanvasHeight() / 2));
    }

    private void centerOnPlayer() {
        this.centerOn(Animation.getX(this.player), Animation.getY(this.player));
    }

    /**
     * Draws either the result dialog or the map with its charge preview, player, HUD counters and
     * menus, then the dim layer, brief, overlay, pause dialog, message panel and fade.
     */
    public final void paint(Graphics graphics) {
        int width = GameView.getCanvasWidth();
        int height = GameView.getCanvasHeight();
        int shakeX = 0;
        int shakeY = 0;
        if (this.shakeTimer > 0) {
            // nextRandom is never negative, so each offset lies in -2..1.
            shakeX = nextRandom() % 4 - 2;
            shakeY = nextRandom() % 4 - 2;
        }
        // State -1 paints only black, hiding the map while a level loads or a result is built.
        if (this.state == -1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
            return;
        }
        if (this.state == 7)
            this.drawDialog(graphics);
        else {
            // The view is clamped to the far edge here; shake can still push it below 0 at the
            // near edge.
            int viewX = this.scrollX + shakeX;
            if (viewX >= Animation.getPixelWidth(this.digTiles) - width)
                viewX = Animation.getPixelWidth(this.digTiles) - width;
            int viewY = this.scrollY + shakeY;
            if (viewY >= Animation.getPixelHeight(this.digTiles) - height)
                viewY = Animation.getPixelHeight(this.digTiles) - height;
            Animation.setViewPosition(this.digTiles, viewX, viewY);
            Animation.paintMap(this.digTiles, graphics, 0, 0);
            // Preview the cells reached by the selected charge
            if (SelectMenu.isMax(this.hudMenu) && ((int[]) this.hudMenu[2])[1] != -1) {
                // Cells are 20 pixels, so the player cell's screen corner is its cell times 20
                // minus the view.
                int x = Animation.getTileX(this.player) * 20 - viewX;
                int y = Animation.getTileY(this.player) * 20 - viewY;
                if (((int[]) this.hudMenu[2])[1] <= 3) {
                    int direction = SelectMenu.remapKey(((int[]) this.hudMenu[2])[1]);
                    int power = powerCosts[((int[]) this.hudMenu[2])[1]];
                    int leftReach = 0;
                    int cell = Animation.getTileIndex(this.player);
                    // Downward and upward blasts centre the view on the middle of the reach.
                    if (direction == 2) {
                        this.centerOn(x + viewX, y + (power / 2 + 1) * 20 + viewY);
                    } else if (direction == 0) {
                        this.centerOn(x + viewX, y - (power / 2 - 1) * 20 + viewY);
                    } else if (direction == 3) {
                        // For a left blast the map reports how far the blast reaches left; a full
                        // reach moves the start one cell left, and no reach turns it to the right
                        // with one more cell of power.
                        leftReach = Animation.getExplosionPower(this.digTiles, Animation.getTileX(this.player),
                                                             Animation.getTileY(this.player), power);
                        new StringBuffer().append("powerToExplodeLeftLeft ").append(leftReach).append(" power ").append(power)
                                .toString();
                        int offset = 0;
                        if (leftReach == power) {
                            offset = -(leftReach / 2 - 1) * 20;
                            if (direction == 3) {
                                x -= 20;
                                cell--;
                            }
                        }
                        if (leftReach == 0) {
                            direction = 1;
                            power++;
                            offset = power / 2 * 20;
                        }
                        this.centerOn(x + offset + viewX, y + viewY);
                    }
                    // The walk starts one cell beyond the player in the vertical directions.
                    if (direction == 2) {
                        y += 20;
                        cell += Animation.getMapWidth(this.digTiles);
                    } else if (direction == 0) {
                        y -= 20;
                        cell -= Animation.getMapWidth(this.digTiles);
                    }
                    // Marks up to power cells with red circles, skipping the player's own cell; an
                    // undiggable cell ends the walk, except to the left where it jumps to the cell
                    // right of the player and goes on.
                    for (int n = power - 1; n >= 0; n--) {
                        if (!Animation.isDiggable(this.digTiles, cell)) {
                            if (direction != 3)
                                break;
                            while (leftReach > 0) {
                                leftReach--;
                                n--;
                            }
                            direction = 1;
                            x = (Animation.getTileX(this.player) + 1) * 20 - viewX;
                            cell = Animation.getTileIndex(this.player) + 1;
                        } else {
                            if (cell != Animation.getTileIndex(this.player)) {
                                graphics.setColor(255, 0, 0);
                                graphics.fillArc(x, y, 20, 20, 0, 360);
                            }
                            if (direction == 2) {
                                y += 20;
                                cell += Animation.getMapWidth(this.digTiles);
                            } else if (direction == 0) {
                                y -= 20;
                                cell -= Animation.getMapWidth(this.digTiles);
                            } else if (direction == 3) {
                                x -= 20;
                                cell--;
                                leftReach--;
                                new StringBuffer().append("powerToExplodeLeftLeft ").append(leftReach).toString();
                                // When the left reach is used up the walk also continues rightward
                                // from the player.
                                if (leftReach < 0) {
                                    direction = 1;
                                    x = (Animation.getTileX(this.player) + 1) * 20 - viewX;
                                    cell = Animation.getTileIndex(this.player) + 1;
                                }
                            } else if (direction == 1) {
                                x += 20;
                                cell++;
                            }
                            // Stops before the index passes the last map cell.
                            if (cell >= Animation.getTileCount(this.digTiles))
                                break;
                        }
                    }
                }
            }
            if (this.digTarget[2] != -1) {
                int viewLeft = Animation.getViewX(this.digTiles);
                int viewTop = Animation.getViewY(this.digTiles);
                // The planted charge sprite is drawn at the horizontal centre and bottom edge of
                // its cell; index 5 has no sprite.
                if (this.digTarget[2] != 5) {
                    SelectMenu.sprites[this.digTarget[2]].draw(graphics,
                            this.digTarget[0] * 20 - viewLeft + 10, (this.digTarget[1] + 1) * 20 - viewTop);
                }
            }
            Animation.paint(this.player, graphics, viewX, viewY);
            int screenWidth = GameView.getCanvasWidth();
            GameView.getCanvasHeight();
            // Gold is shown only when the level has a top star threshold above zero.
            if (this.starThresholds[2] > 0) {
                int shownGold = goldThreshold;
                if (goldThreshold != gold) {
                    // With the count-up idle the display snaps to gold; otherwise it moves in
                    // proportion: from 1000 toward 4000 at 250 ms it reads 2500.
                    if (this.goldTimer == 0)
                        shownGold = goldThreshold = gold;
                    else
                        shownGold = Math.min(gold, shownGold + (gold - goldThreshold) * this.goldTimer / 500);
                }
                // The text is rebuilt only when the shown figure changes, to avoid making a string
                // every frame.
                if (this.lastGoldDisplay != shownGold) {
                    this.lastGoldDisplay = shownGold;
                    this.goldValue = null;
                    this.goldValue = new StringBuffer().append("$ ").append(shownGold).toString();
                }
                SelectMenu.drawText(colorSet, graphics, this.goldValue, 0, 0, 20);
            }
            int depth;
            // The energy counter sits at the top right, with the counter animation just left of
            // it.
            if ((depth = this.lives * 35 + this.ticks) != this.lastDepthShown) {
                this.lastDepthShown = depth;
                this.depthValue = null;
                this.depthValue = new StringBuffer().append("").append(depth).toString();
            }
            SelectMenu.drawText(colorSet, graphics, this.depthValue,
                    screenWidth - SelectMenu.stringWidth(colorSet, this.depthValue) - 3, 0, 20);
            this.counterAnim.draw(graphics, screenWidth - SelectMenu.stringWidth(colorSet, this.depthValue)
                                               - 3 - this.counterAnim.getBoundWidth(),
                               this.counterAnim.getBoundHeight());
            int chunks;
            if ((chunks = Animation.getDigCount(this.player)) != this.lastChunks) {
                this.lastChunks = chunks;
                this.chunksLabel = null;
                // The chunk counter reads carried chunks over capacity, such as "3/20" with
                // gridIndex 1, centred at the bottom.
                this.chunksLabel = new StringBuffer().append(chunks).append("/").append(cellSizes[gridIndex]).toString();
            }
            SelectMenu.drawText(colorSet, graphics, this.chunksLabel, GameView.getCanvasWidth() >> 1, GameView.getCanvasHeight(), 33);
            // The HUD menu is hidden while scrolling freely, during brief or result, and behind an
            // overlay.
            if (this.state != 2 && this.state != 5 && this.state != 7
                    && this.overlayMenu == null) {
                SelectMenu.paintState(this.hudMenu, graphics);
            }
        }
        // A half-strength dim sits behind any overlay, the pause dialog and the brief.
        if (this.overlayMenu != null || this.paused || this.state == 5) {
            GameView.fadeAlpha = 128;
            GameView.drawFade(graphics);
        }
        if (this.state == 5 && this.briefMenu != null)
            this.briefMenu.paintAt(graphics, this.centerX, this.centerY);
        if (this.overlayMenu != null)
            this.overlayMenu.paintAt(graphics, width - this.overlayMenu.getWidth()
                              >> 1, height - this.overlayMenu.getHeight() >> 1);
        if (this.paused)
            this.drawDialog(graphics);
        if (this.titleMenu != null && this.state != 2)
            this.titleMenu.paintAt(graphics, 3, 0 + (this.titleOffset >> 7));
        if (this.state == 9 || this.state == 8) {
            // The fade grows with time: 250 ms of 500 gives alpha 127.
            GameView.fadeAlpha = this.fadeTimer * 255 / 500;
            GameView.drawFade(graphics);
        }
    }

    /**
     * Builds the 23-slot result or pause dialog from the result rows; refreshStats must have run
     * so stars and strings are current.
     */
    private void buildDialog() {
        this.dialogMenu = new SelectMenu();
        this.dialogMenu.initItems(1, 23, 3);
        this.dialogMenu.setFontsForMenu(fontSetA, fontSetB, colorSet);
        this.dialogMenu.setStyle(8);
        // The pause dialog opens with creditsText; the result dialog with a success or failure
        // line picked by stars.
        if (this.paused)
            this.dialogMenu.setItem(0, 1, GameView.creditsText, -1);
        else {
            this.goldCollected = formatNumber(this.scoreTable[0][2], true);
            if (this.stars > 0)
                this.dialogMenu.setItem(0, 1, GameView.helpLines[0], -1);
            else
                this.dialogMenu.setItem(0, 1, GameView.helpLines[1], -1);
        }
        this.dialogMenu.setItem(1, 1, "", -1);
        // Each used row type writes into fixed slots, so unused types leave gaps that the menu
        // keeps empty.
        for (byte b = 0; b < this.scoreTable.length; b++) {
            switch (this.scoreTable[b][0]) {
                case 0:
                    this.dialogMenu.setItem(2, 1, GameView.helpLines[14], -1);
                    this.dialogMenu.setItem(3, 1, this.goldCollected, -1);
                    if (this.stars <= 0) {
                        this.dialogMenu.setItem(4, 1, GameView.helpLines[3], -1);
                        this.dialogMenu.setItem(5, 1, this.starTargetText, -1);
                    }
                    break;
                case 1:
                    this.dialogMenu.setItem(12, 1, GameView.helpLines[5], -1);
                    this.dialogMenu.setItem(13, 1, this.depthProgress, -1);
                    break;
                case 2:
                    this.dialogMenu.setItem(14, 1, GameView.helpLines[4], -1);
                    this.dialogMenu.setItem(15, 1, this.bonusText, -1);
                    break;
                case 3:
                    this.dialogMenu.setItem(16, 1, GameView.helpLines[6], -1);
                    this.dialogMenu.setItem(17, 1, this.scoreTable[b][2] == 1 ? GameView.messages[0] : GameView.messages[1], -1);
                    break;
                case 4:
                    this.dialogMenu.setItem(18, 1, GameView.helpLines[7], -1);
                    this.dialogMenu.setItem(19, 1, this.scoreTable[b][2] == 1 ? GameView.messages[0] : GameView.messages[1], -1);
                    break;
                case 5:
                    this.dialogMenu.setItem(6, 1, GameView.helpLines[13], -1);
                    this.dialogMenu.setItem(7, 1, this.goldLost, -1);
                    break;
                case 6:
                    this.dialogMenu.setItem(8, 1, GameView.helpLines[14], -1);
                    this.dialogMenu.setItem(9, 1, this.total, -1);
                    break;
                case 7: {
                    String string = GameView.formatTemplate(GameView.helpLines[15], new String[]{new StringBuffer().append("").append(this.scoreTable[b][1]).toString()});
                    this.dialogMenu.setItem(10, 1, GameView.helpLines[5], -1);
                    this.dialogMenu.setItem(11, 1, string, -1);
                    break;
                }
                default:
                    break;
            }
        }
        // The star label for the rating earned, stars 1..3 picking labels 0..2.
        if (this.stars > 0)
            this.dialogMenu.setItem(21, 1, this.levelLabels[this.stars - 1], -1);
        if (this.state == 7)
            this.dialogMenu.setItem(22, 1, GameView.helpLines[8 + this.stars], -1);
        // The dialog may take 90% of the width and 80% of the height left after one line.
        this.dialogMenu.relayout(GameView.getCanvasWidth() * 9 / 10,
                          (GameView.getCanvasHeight() - GameView.getLineHeight()) * 4 / 5);
        this.centerX = GameView.getCanvasWidth() - this.dialogMenu.getWidth() >> 1;
        this.centerY = GameView.getCanvasHeight() - this.dialogMenu.getHeight() >> 1;
    }

    private void drawDialog(Graphics graphics) {
        // Nothing is drawn until a dialog exists; the solid fill hides the map behind it.
        if (this.dialogMenu != null) {
            graphics.setColor(12217416);
            graphics.fillRect(0, 0, GameView.getCanvasWidth(), GameView.getCanvasHeight());
            this.dialogMenu.paintAt(graphics, this.centerX, this.centerY);
        }
    }

    /**
     * Routes a key event: an open menu sees it first, type 3 records a command, and types 0 and 1
     * (press and release) update the key bits.
     */
    public final void onKey(int key, int type) {
        // While a message panel is shown it gets every key and nothing else reacts.
        if (this.titleMenu != null) {
            this.titleMenu.handleKey(key, type);
            return;
        }
        if (this.state == 12) {
            if (this.overlayMenu != null)
                this.overlayMenu.handleKey(key, type);
        } else if (this.state == 5) {
            if (this.briefMenu != null)
                this.briefMenu.handleKey(key, type);
        } else if ((this.state == 7 || this.paused) && this.dialogMenu != null) {
            this.dialogMenu.handleKey(key, type);
        }
        // Only press (0) and release (1) go on to change key bits.
        if (type != 0 && type != 1) {
            if (type == 3)
                this.lastPointer = key;
            return;
        }
        int action = GameView.mapKeyToAction(key);
        int bits = 0;
        switch (action) {
            case 49:
                // The gated actions add five of each charge, add 100 ticks or add a chunk.
                if (GameView.isCheatUnlocked()) {
                    SelectMenu.addAmount(this.hudMenu, 2, 5);
                    SelectMenu.addAmount(this.hudMenu, 3, 5);
                    SelectMenu.addAmount(this.hudMenu, 0, 5);
                    SelectMenu.addAmount(this.hudMenu, 1, 5);
                    this.clearKeys();
                }
                break;
            case 50:
                bits = 4;
                break;
            case 51:
                if (GameView.isCheatUnlocked()) {
                    this.ticks += 100;
                    this.clearKeys();
                }
                break;
            case 52:
                bits = 1;
                break;
            case 53:
                bits = 16;
                break;
            case 54:
                bits = 2;
                break;
            case 55:
                if (GameView.isCheatUnlocked()) {
                    Animation.incrementDigCount(this.player);
                    this.clearKeys();
                }
                break;
            case 56:
                bits = 8;
                break;
            case 57:
                // On release this sets the displayed gold high, gives top-threshold gold, marks
                // the stage's best as -1 and spends all energy: lives 2 and ticks 10 cost 80, and
                // the wrap loop ends the level with lives -1.
                if (GameView.isCheatUnlocked() && type == 1) {
                    goldThreshold = 100000;
                    gold = levelData.mode;
                    GameView.stageLevels[this.currentLevel] = -1;
                    this.addScore(this.lives * 35 + this.ticks);
                    this.clearKeys();
                }
                break;
            default:
                break;
        }
        // A press sets both the held and the latched bit; a release clears only the held bit, so a
        // quick tap still acts once.
        if (type == 0) {
            this.keyState |= bits;
            this.pendingKeys |= bits;
            return;
        }
        this.keyState &= ~bits;
    }

    public final void onDismiss() {
        // Leaving state 3 blanks the screen; update's case 3 then copies state -1 into the pending
        // state, so the screen stays blank.
        if (this.state == 3) {
            GameView.pendingLoad = true;
            this.state = -1;
            this.nextState = 3;
        }
        this.clearKeys();
        this.needsRedraw = true;
    }

    public final void requestRepaint() {
        this.needsRedraw = true;
    }

    private void clearKeys() {
        this.lastPointer = -1;
        this.keyState = 0;
        this.pendingKeys = 0;
    }

    /**
     * Replaces the soft commands offered in GameView with the ids suited to the current state and
     * pause.
     */
    private void updateCommands() {
        GameView.clearPending();
        switch (this.state) {
            case 0:
            case 2:
                // Paused screens offer only command 1, which resumes.
                if (this.paused)
                    GameView.selectItem(1, 0);
                else
                    GameView.selectItem(5, 3);
                break;
            case 1:
                if (this.paused)
                    GameView.selectItem(1, 0);
                else {
                    GameView.selectItem(9, 0);
                    // Command 42, which opens the HUD menu, is offered only when some charge is in
                    // stock.
                    if (!SelectMenu.isEmpty(this.hudMenu))
                        GameView.selectItem(42, 0);
                }
                break;
            case 3:
            case 4:
                break;
            case 5:
                GameView.selectItem(1, 0);
                break;
            case 6:
                break;
            case 7:
                GameView.selectItem(15, 0);
                break;
            case 11:
                GameView.selectItem(2, 0);
                GameView.selectItem(7, 0);
                break;
            case 12:
                GameView.selectItem(44, 0);
                GameView.selectItem(43, 0);
                break;
            case 14:
                GameView.selectItem(2, 0);
                GameView.selectItem(7, 0);
                break;
            default:
                if (this.paused)
                    GameView.selectItem(1, 0);
                break;
        }
    }

    /**
     * Loads a level in phases 0..6 that must run in order: each uses what the earlier ones built,
     * and phase 6 drops the renderer and section table.
     */
    public final void setupPhase(int level, int phase) {
        if (phase == 0) {
            this.state = -1;
            this.currentLevel = level;
            this.paused = false;
            // Requesting the brief also records the level and sets state -1 so the screen stays
            // black while loading.
            this.setNextState(5);
            this.renderer = new Renderer();
        } else if (phase == 1)
            this.sectionTable = new SectionTable(65697, this.renderer);
        else if (phase == 2) {
            levelData = new SpriteSheet(levelResourceIds[level], this.renderer, this.sectionTable);
        } else if (phase == 3) {
            // Every non-null resource entry is loaded through the renderer from phase 0.
            for (int s = this.sectionTable.sections.length - 1; s >= 0; s--) {
                SectionGroup group = this.sectionTable.sections[s];
                for (int e = group.entries.length - 1; e >= 0; e--) {
                    ResourceEntry entry = group.entries[e];
                    if (entry != null)
                        entry.load(this.renderer);
                }
            }
        } else if (phase == 4) {
            // The map array is sized to the canvas and given the section table's tiles.
            int kind = levelData.skyColorIndex;
            Object[] map = new Object[6];
            Animation.initMap(map, kind);
            this.digTiles = map;
            int canvasWidth = GameView.getCanvasWidth();
            int canvasHeight = GameView.getCanvasHeight();
            Animation.setViewSize(this.digTiles, canvasWidth, canvasHeight);
            Animation.setTileSet(this.digTiles, this.sectionTable);
        } else if (phase == 5) {
            this.scrollY = 0;
            this.scrollX = 0;
            this.setScroll(-1, -1);
            // The last layer of kind 1 sets the map size in cells.
            Object[][] layers = levelData.entries;
            this.mapW = 0;
            this.mapH = 0;
            for (int i = 0; i < layers.length; i++) {
                Object[] layer;
                if ((layer = layers[i]) != null) {
                    if (((int[]) layer[0])[0] == 1) {
                        Object[] header = (Object[]) layer[1];
                        this.mapW = ((int[]) header[0])[0];
                        this.mapH = ((int[]) header[0])[1];
                    }
                }
            }
            this.originalW = this.mapW;
            // A map narrower than the screen is widened: 10 cells (200 px) on a 240 px canvas
            // become 13, with 1 padding column on the left and 2 on the right.
            if (this.mapW * 20 < GameView.getCanvasWidth())
                this.mapW = GameView.getCanvasWidth() / 20 + 1;
            Animation.setMapSize(this.digTiles, this.mapW, this.mapH);
            this.spriteState = SelectMenu.getSharedState();
            SelectMenu.initSlots(this.spriteState, this.digTiles);
            this.checkpointDone = false;
            for (int i = 0; i < layers.length; i++) {
                Object[] layer;
                if ((layer = layers[i]) != null) {
                    switch (((int[]) layer[0])[0]) {
                        case 0:
                        case 1:
                            ResourceEntry[] tiles;
                            if ((tiles = (ResourceEntry[]) ((Object[]) layer[1])[1]).length
                                    < this.mapW * this.mapH) {
                                // Widen the layer to the map width, padding both sides with the row's first tile
                                ResourceEntry[] widened = new ResourceEntry[this.mapW * this.mapH];
                                // Each row is centred and both margins are filled from that row of
                                // the stored layer.
                                for (int row = 0; row < this.mapH; row++) {
                                    for (int col = 0; col < this.originalW; col++)
                                        widened[(this.mapW - this.originalW) / 2 + col + row * this.mapW] = tiles[col + row
                                                * this.originalW];
                                    for (int col = 0; col < (this.mapW - this.originalW) / 2; col++)
                                        widened[col + row * this.mapW] = tiles[row * this.originalW];
                                    for (int col = this.originalW + (this.mapW - this.originalW) / 2; col < this.mapW; col++)
                                        widened[col + row * this.mapW] = tiles[row * this.originalW];
                                }
                                // Kind 0 layers become foreground tiles and kind 1 layers
                                // background tiles.
                                if (((int[]) layer[0])[0] == 0)
                                    Animation.setForegroundTiles(this.digTiles, widened);
                                else
                                    Animation.setBackgroundTiles(this.digTiles, widened);
                            } else {
                                if (((int[]) layer[0])[0] == 0)
                                    Animation.setForegroundTiles(this.digTiles, tiles);
                                else
                                    Animation.setBackgroundTiles(this.digTiles, tiles);
                            }
                            break;
                        case 3:
                            System.out.println(new StringBuffer().append("going to collapse layer").append(i).toString());
                            break;
                        default:
                            break;
                    }
                }
            }
        } else if (phase == 6) {
            // Tiles are converted before the player is placed, so the map and sprite slots hold
            // their play form.
            this.applyTiles();
            this.lives = levelData.startLives;
            // The player starts with startLives lives and a full 35 ticks.
            this.ticks = 35;
            this.hintsLeft = mDepthsInMetersForHints.length;
            if (this.levelParams == null)
                this.levelParams = new int[19];
            this.levelParams[0] = levelData.originX;
            this.levelParams[1] = levelData.originY;
            this.levelParams[2] = levelData.scaleX;
            this.levelParams[3] = levelData.scaleY;
            this.levelParams[4] = levelData.stepX;
            this.levelParams[5] = levelData.stepY;
            this.levelParams[6] = levelData.frameCount;
            this.levelParams[7] = levelData.frameRate;
            this.levelParams[8] = levelData.startIndex;
            this.levelParams[9] = levelData.endIndex;
            this.levelParams[10] = levelData.loopCount;
            this.levelParams[11] = levelData.pivotX;
            this.levelParams[12] = levelData.pivotY;
            this.levelParams[13] = levelData.anchorX;
            this.levelParams[14] = levelData.anchorY;
            this.levelParams[15] = levelData.clipX;
            this.levelParams[16] = levelData.clipY;
            this.levelParams[17] = levelData.clipWidth;
            this.levelParams[18] = levelData.clipHeight;
            SelectMenu.resetCounts(this.hudMenu);
            SelectMenu.addAmount(this.hudMenu, 0, levelData.startDynamite);
            Object[] state = new Object[4];
            Animation.initState(state, this.digTiles);
            this.player = state;
            byte[] start = levelData.startCell;
            // The start column is moved right by the left padding added in phase 5.
            Animation.setPosition(this.player, start[0] + (this.mapW - this.originalW) / 2, start[1]);
            Animation.resetMap(this.digTiles);
            // The first view centres on the player within the map; a player exactly at the screen
            // centre leaves the scroll at 0.
            if (Animation.getX(this.player) > GameView.getCanvasWidth() >> 1)
                this.scrollX = Math.min(Animation.getPixelWidth(this.digTiles) - GameView.getCanvasWidth(),
                        Animation.getX(this.player) - (GameView.getCanvasWidth() >> 1));
            else if (Animation.getX(this.player) < GameView.getCanvasWidth() >> 1)
                this.scrollX = Math.max(0, Animation.getX(this.player) - (GameView.getCanvasWidth() >> 1));
            if (Animation.getY(this.player) > GameView.getCanvasHeight() >> 1)
                this.scrollY = Math.min(Animation.getPixelHeight(this.digTiles) - GameView.getCanvasHeight(),
                        Animation.getY(this.player) - (GameView.getCanvasHeight() >> 1));
            else if (Animation.getY(this.player) < GameView.getCanvasHeight() >> 1)
                this.scrollY = Math.max(0, Animation.getY(this.player) - (GameView.getCanvasHeight() >> 1));
            this.clearMessages();
            // resetLevelState sets gold and the thresholds that the HUD and star tracking read.
            this.resetLevelState();
            this.renderer = null;
            this.sectionTable = null;
        }
    }

    /**
     * Pays a flat 2000 gold and queues the message for the checkpoint (1) or the surface (4).
     */
    private static void awardBonus(int i) {
        gold += 2000;
        if (i == 1) {
            queueMessage(GameView.optionLabels[3]);
            return;
        }
        if (i == 4) {
            queueMessage(GameView.optionLabels[5]);
        }
    }

    /**
     * Turns map tile codes into their play form: 31..38 get sprite slots, 7 is replaced with -99
     * and gets a plain slot, and several codes are replaced with tile 30.
     */
    private void applyTiles() {
        for (int i = Animation.getTileCount(this.digTiles) - 1; i >= 0; i--) {
            int tile;
            if ((tile = Animation.getTileIndexAt(this.digTiles, i)) >= 31 && tile <= 37)
                SelectMenu.setSlot(this.spriteState, i, -2, tileClasses[tile - 31]);
            else if (tile == 38)
                SelectMenu.setSlot(this.spriteState, i, -2, tileClasses[4]);
            else if (tile == 51) {
                Animation.setTile(this.digTiles, i, 30, -98, false);
            } else if (tile == 24) {
                Animation.setTile(this.digTiles, i, 30, -98, false);
            } else if (tile == 7) {
                Animation.setTile(this.digTiles, i, -99, -98);
                SelectMenu.setSlot(this.spriteState, i, 0, 0);
            } else if (tile == 48) {
                Animation.setTile(this.digTiles, i, 30, -98, false);
            } else if (tile != 53 && tile != 58) {
                if (tile == 49) {
                    Animation.setTile(this.digTiles, i, 30, -98, false);
                } else if (tile == 54) {
                    Animation.setTile(this.digTiles, i, 30, -98, false);
                }
            } else {
                Animation.setTile(this.digTiles, i, 30, -98, false);
            }
        }
    }

    /**
     * Resets gold, result rows and star targets for a new level; the displayed gold starts equal
     * to gold, so no count-up runs at start.
     */
    private void resetLevelState() {
        goldThreshold = gold = levelData.startGold;
        for (byte b = 0; b < this.scoreTable.length; b++)
            this.scoreTable[b][0] = -1;
        this.scoreTable[0][0] = 0;
        this.starThresholds[0] = levelData.tint;
        this.starThresholds[1] = levelData.alpha;
        this.starThresholds[2] = levelData.mode;
        // Levels with a depth goal use row 1 with goal depthGoal - 4.
        if (levelData.depthGoal > 0) {
            this.scoreTable[1][0] = 1;
            this.scoreTable[1][3] = levelData.depthGoal - 4;
        }
        // Levels with a surface bonus use row 4 with goal 1 and leave timerDone false until it is
        // paid.
        if (levelData.hasSurfaceBonus) {
            this.timerDone = false;
            this.scoreTable[4][0] = 4;
            this.scoreTable[4][3] = 1;
        } else
            this.timerDone = true;
        this.levelLabels = null;
        this.warnTimer = 0;
        this.dropCount = 0;
        for (int i = 0; i < 3; i++)
            this.starFlags[i] = 0;
        this.hintPending = true;
        this.bonusScore = 0;
    }

    /**
     * Pauses the game and opens the pause dialog: the HUD menu closes, stats are refreshed and
     * messages are cleared.
     */
    public final void restartLevel() {
        if (SelectMenu.isActive(this.hudMenu))
            ((int[]) this.hudMenu[2])[0] = -1;
        this.paused = true;
        this.refreshStats();
        this.needsRedraw = true;
        this.clearMessages();
        this.dialogMenu = null;
        this.buildDialog();
    }

    /**
     * Puts the message in the first empty slot; with all three full it is dropped.
     */
    private static void queueMessage(String s) {
        for (byte b = 0; b < hintMessages.length; b++) {
            if (hintMessages[b] == null) {
                hintMessages[b] = s;
                return;
            }
        }
    }

    /**
     * Empties the queue and drops the panel so nothing further is shown.
     */
    private void clearMessages() {
        for (byte b = 0; b < hintMessages.length; b++) {
            hintMessages[b] = null;
        }
        this.titleMenu = null;
    }

    /**
     * Removes the shown message and moves the rest up one slot: {a, b, c} becomes {b, c, null};
     * the copy stops at the first empty slot.
     */
    private void shiftMessages() {
        if (hintMessages[0] != null) {
            hintMessages[0] = null;
            this.titleMenu = null;
            for (byte b = 1; b < hintMessages.length; b++) {
                if (hintMessages[b] == null) {
                    return;
                }
                hintMessages[b - 1] = hintMessages[b];
                hintMessages[b] = null;
            }
        }
    }

    public static void setPalettes(Object[] fontsA, Object[] fontsB,
                                   Object[] colors) {
        // These font and color sets are handed to every menu built here, so they must be set
        // before a menu is created.
        fontSetA = fontsA;
        fontSetB = fontsB;
        colorSet = colors;
    }

    /**
     * Moves the player to the first tile 12 in row order: on a 13-wide map index 40 gives column
     * 1, row 3.
     */
    private void placeAtExit() {
        int count = Animation.getTileCount(this.digTiles);
        for (int i = 0; i < count; i++) {
            if (Animation.getTileIndexAt(this.digTiles, i) == 12) {
                Animation.requestRedraw(this.player);
                Animation.setPosition(this.player, i % Animation.getMapWidth(this.digTiles),
                                  i / Animation.getMapWidth(this.digTiles));
                return;
            }
        }
    }

    public final int getLevel() {
        return this.currentLevel;
    }

    private void showOverlay(int hintIndex, int next) {
        // The HUD menu is put through updateState before the overlay opens.
        if (SelectMenu.isActive(this.hudMenu))
            SelectMenu.updateState(this.hudMenu);
        this.overlayMenu = new SelectMenu();
        this.overlayMenu.initItems(1, 1, 3);
        this.overlayMenu.setFontsForMenu(fontSetA, fontSetB, colorSet);
        this.overlayMenu.setStyle(8);
        this.overlayMenu.setItem(0, 1, GameView.hintLabels[hintIndex], -1);
        // The panel may take 80% of the width and 80% of the height left after one line; the
        // subtraction happens before the shift.
        int menuHeight = this.overlayMenu.preferredHeight((GameView.getCanvasWidth() << 3) / 10,
                                                  (GameView.getCanvasHeight()
                                                   - GameView.getLineHeight() << 3) / 10);
        this.overlayMenu.relayout((GameView.getCanvasWidth() << 3) / 10, menuHeight);
        // The overlay shows in the given next state; keys are cleared so the press that caused it
        // is not reused.
        this.setNextState(next);
        this.clearKeys();
    }

    public final void endLevel() {
        this.clearOverlays();
    }

    public final void clearOverlays() {
        this.briefMenu = null;
        this.dialogMenu = null;
    }

    /**
     * Seeds the generator from the clock and builds the table once by rotating the pair (sine 0,
     * cosine 1024) by 25/1024 per step: stored values start 0, 25, 50.
     */
    public static void initRandom() {
        int sine = 0;
        int cosine = 1024;
        randomSeed = (System.currentTimeMillis() ^ 0x5deece66dL) & 0xffffffffffffL;
        if (sineTable == null) {
            sineTable = new short[256];
            for (int i = 0; i < 256; i++) {
                sineTable[i] = (short) sine;
                cosine -= sine * 25 >> 10;
                sine += cosine * 25 >> 10;
            }
        }
    }

    // 48-bit linear congruential generator
    private static int nextRandom() {
        // The top 24 bits of the low 32 are returned, so results run from 0 to 16777215 and are
        // never negative.
        return (int) ((randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL) >>> 16) & 0xffffff;
    }

    /**
     * Formats a non-negative number in groups of three with GameView.title between groups, padding
     * inner groups to three digits: 1005 gives "1", title, "005"; with the flag set it is wrapped
     * in the helpTitle template.
     */
    private static String formatNumber(int i, boolean withTemplate) {
        StringBuffer stringbuffer = new StringBuffer();
        do {
            int group = i % 1000;
            // Groups are taken from the right and inserted at the front, so 1234567 yields 567,
            // then 234, then 1.
            if ((i /= 1000) > 0) {
                if (group < 10)
                    stringbuffer.insert(0,
                                        new StringBuffer().append(GameView.title).append("00").append(String.valueOf(group)).toString());
                else if (group < 100)
                    stringbuffer.insert(0,
                                        new StringBuffer().append(GameView.title).append("0").append(String.valueOf(group)).toString());
                else
                    stringbuffer.insert(0,
                                        new StringBuffer().append(GameView.title).append(String.valueOf(group)).toString());
            } else
                stringbuffer.insert(0, String.valueOf(group));
        } while (i != 0);
        if (withTemplate)
            return GameView.formatTemplate(GameView.helpTitle, new String[] { stringbuffer.toString() });
        return stringbuffer.toString();
    }
}
