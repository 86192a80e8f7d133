/*
 * Shows a usage-limited prompt. The constructor reads config strings, bumps a launch counter
 * persisted in record "pc", and starts in state 1 once that counter passes the limit. handleKey
 * moves between states on keys 2 and 4. nextAction builds three SelectMenu forms on first use,
 * indexed by state, then ticks the current form and maps its result to a returned action code.
 */
import javax.microedition.lcdui.Image;

public final class TrialScreen implements Runnable {
    /**
     * True only when string 10 exists; when false, handleKey returns false, nextAction returns 2
     * and getPromoText returns null.
     */
    boolean enabled;
    boolean expired;
    private String promoText;
    /**
     * Index into forms: 0 is the normal screen, 1 is used once the counter passes the limit, and 2
     * is entered through key 4.
     */
    int state;
    int retryCount;
    private SelectMenu[] forms;
    SelectMenu currentForm;
    int timeoutMs;
    boolean finished;
    private int usageCount;
    private int usageLimit;

    public TrialScreen() {
        this.state = 0;
        this.promoText = GameView.getString(10);
        this.enabled = this.promoText != null;
        String timeout = GameView.getString(11);
        if (timeout != null) {
            // Config gives whole seconds, so "30" becomes 30000.
            this.timeoutMs = Integer.parseInt(timeout) * 1000;
        }
        String limitStr = GameView.getString(12);
        if (limitStr != null) {
            this.usageLimit = Integer.parseInt(limitStr);
            if (this.usageLimit != 0) {
                // The counter is kept as one signed byte, so a count past 127 wraps negative when
                // stored.
                byte[] data = GameView.loadRecord("pc");
                if (data != null) {
                    this.usageCount = data[0];
                } else {
                    data = new byte[1];
                }
                // Every construction adds one while the limit is nonzero; with limit 3, the fourth
                // launch gives count 4 > 3 and state 1.
                this.usageCount++;
                data[0] = (byte)this.usageCount;
                GameView.saveRecord("pc", data, 1);
                if (this.usageCount > this.usageLimit) {
                    this.state = 1;
                }
            }
        }
    }

    public final boolean handleKey(int key) {
        if (!this.enabled) {
            return false;
        }
        if (key == 2) {
            GameView.lockRecords();
            // Key 2 recomputes the state from the counter rather than restoring the previous one.
            if (this.usageCount > this.usageLimit) {
                this.state = 1;
            } else {
                this.state = 0;
            }
            return true;
        }
        if (key == 4) {
            this.finished = false;
            this.state = 2;
            return true;
        }
        return false;
    }

    public final int nextAction(int deltaMs) {
        if (!this.enabled) {
            return 2;
        }
        if (this.expired) {
            return 0;
        }
        int action = 0;
        if (this.forms == null) {
            buildForms();
        }
        // A newly selected form is only reset on this call; ticking starts on the next call.
        if (this.currentForm == null || this.currentForm != this.forms[this.state]) {
            this.currentForm = this.forms[this.state];
            this.currentForm.resetState();
        } else {
            int[] result = this.currentForm.tick(deltaMs);
            if (result != null) {
                // Results 1 and 5 both end the screen with action 4, result 6 marks expiry, and
                // any other value yields no action.
                if (result[1] == 1) {
                    this.finished = true;
                    action = 4;
                } else if (result[1] == 24) {
                    // No action for this result
                } else if (result[1] == 5) {
                    this.finished = true;
                    action = 4;
                } else if (result[1] == 6) {
                    this.expired = true;
                }
            }
        }
        // Dropping the forms makes the next call rebuild them, so the remaining-count text
        // reflects the current counter.
        if (action != 0) {
            this.state = 0;
            GameView.clearPending();
            this.currentForm = null;
            this.forms = null;
        }
        // After expiry the midlet is destroyed, and later calls return 0 at the early check.
        if (this.expired) {
            try {
                MidletHolder.midlet.destroyApp(false);
            } catch (Exception ignored) {
            }
        }
        return action;
    }

    public final void run() {
    }

    public final void buildForms() {
        String line1 = GameView.loadText(465);
        String line2;
        if (this.usageLimit > 0) {
            // Counts the current run as remaining: limit 5 and count 3 give 3.
            int remaining = this.usageLimit - this.usageCount + 1;
            String template = GameView.loadText(466);
            line1 = line1 + "\\n" + GameView.formatTemplate(template, new String[]{remaining + ""});
            if (this.usageCount > this.usageLimit) {
                line2 = GameView.loadText(467);
            } else {
                line2 = GameView.loadText(468);
            }
        } else {
            line2 = GameView.loadText(468);
        }
        String line3 = GameView.loadText(472);
        String combined = line2 + "\\n" + line3;

        // Form 0 shows line1, form 1 shows line2 and line3, and form 2 shows line3 alone.
        this.forms = new SelectMenu[3];
        String title = GameView.loadText(473);

        this.forms[0] = new SelectMenu();
        this.forms[0].initItems(1, 2, 0);
        this.forms[0].setTitle(title, (Image) null, 1);
        this.forms[0].setItem(1, 1, line1, 0);
        this.forms[0].setSoftKey(1, 0);
        this.forms[0].relayout(GameView.getCanvasWidth(), GameView.getCanvasHeight());

        this.forms[1] = new SelectMenu();
        this.forms[1].initItems(1, 2, 0);
        this.forms[1].setTitle(title, (Image) null, 1);
        this.forms[1].setItem(1, 1, combined, 0);
        this.forms[1].setSoftKey(6, 1);
        this.forms[1].relayout(GameView.getCanvasWidth(), GameView.getCanvasHeight());

        this.forms[2] = new SelectMenu();
        this.forms[2].initItems(1, 2, 0);
        this.forms[2].setTitle(title, (Image) null, 1);
        this.forms[2].setItem(1, 1, line3, 0);
        // Over the limit, form 2 takes the same soft key as form 1.
        if (this.usageCount > this.usageLimit) {
            this.forms[2].setSoftKey(6, 1);
        } else {
            this.forms[2].setSoftKey(5, 1);
        }
        this.forms[2].relayout(GameView.getCanvasWidth(), GameView.getCanvasHeight());
    }

    public final String getPromoText() {
        if (!this.enabled) {
            return null;
        }
        return GameView.loadText(50);
    }
}
