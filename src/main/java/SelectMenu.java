/*
 * Implements a scrollable menu widget on the MIDP low-level Graphics API, with two layouts: mode 0
 * shows single-line rows that the user can select, and mode 1 shows wrapped text that scrolls line
 * by line. Callers store fonts and arrow sources in the statics first, then call initItems,
 * setStyle, setTitle and setItem, then relayout or layoutAt; after that they call handleKey on
 * input and call tick and paint every frame. handleKey stores at most one event, and the next tick
 * returns it. Static helpers at the end manage Object[] font sets, a bottom-bar counter state and
 * per-tile slot arrays, which the menu code does not use.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances hold per-menu layout and selection state, but the arrows, default fonts and wrap font
 * are static, so every menu shares them.
 */
public final class SelectMenu {
    
    // Static animations for scroll indicators
    private static Animation upArrowSource;
    /**
     * Template animations set by initScrollSources; menus never play these directly and only copy
     * them.
     */
    private static Animation downArrowSource;
    /**
     * Working copies taken in initItems; because they are static, the menu initialized most
     * recently owns them.
     */
    private static Animation upArrow;
    private static Animation downArrow;
    /**
     * Tallest bound height plus 2 across all sequences of the up or down source, reserved above or
     * below the content when computeLayout adds arrow rows.
     */
    private static int upRowHeight;
    private static int downRowHeight;
    
    // Scroll state
    private int scrollDirection;      // 1 = scrolling down, 2 = scrolling up
    /**
     * Clamped to 0..contentHeight-viewHeight in tick; in mode 0, selectItem keeps it a whole
     * number of rows.
     */
    private int scrollOffset;         // Current scroll position in pixels
    /**
     * Elapsed time not yet turned into pixels, so slow frames and fast frames scroll at the same
     * average speed.
     */
    private int scrollAccum;          // Accumulator for smooth scrolling
    /**
     * The y of the last item plus its height, as set at the end of each computeLayout pass.
     */
    private int contentHeight;        // Total height of all content
    
    // Animation positions for scroll arrows
    private int arrowX;
    /**
     * Arrow centres relative to the menu origin, set only in the second layout pass that reserves
     * arrow rows.
     */
    private int upArrowY;
    private int downArrowY;
    
    // Animation control
    private int scrollPhase;          // 0=just pressed, 1=scrolled, 2=released before scrolling
    /**
     * Scratch registers for animate(); tick copies the title or selection marquee state into them
     * and back out afterwards.
     */
    private int animOffset;           // Text scroll offset for marquee effect
    private int animDirection;        // Marquee direction
    private int animTimer;            // Marquee timing
    
    /**
     * Each font set is an Object[] in the form built by initFont: [0] a boolean[] whose first
     * entry is the outline flag, [1] an int[] holding text colour and outline colour, [2] the Font
     * itself.
     */
    private static Object[] titleFontSet;   // Font for menu titles
    private static Object[] itemFontSet;    // Font for menu items
    private static Object[] valueFontSet;   // Font for values/hints
    
    /**
     * Per-menu copies chosen by setFontsForMenu; each height is cached through fontHeight, which
     * adds 2 for outlined sets.
     */
    private Object[] titleFont;       // Actual title font for this menu
    private int titleFontHeight;      // Title font height
    private Object[] itemFont;        // Actual item font for this menu
    private int itemFontHeight;       // Item font height
    private Object[] valueFont;       // Actual value font for this menu
    private int valueFontHeight;      // Value font height
    
    /**
     * Hands the font to wrapLines, which takes no font argument; wrapLines sets it back to null
     * before returning.
     */
    private static Object[] wrapFontSet;    // Font used for text wrapping
    /**
     * Records whatever setStyle received, even values the switch ignores.
     */
    private int style;
    
    // Flags
    private boolean gradientBackground; // Use gradient background
    private boolean framed;           // Draw a frame around the menu
    private boolean titleOnTop;       // Title spans the top of the canvas
    private boolean titleGradient;    // Gradient behind title
    
    // Color values
    private int bgColorStart;
    private int bgColorEnd;
    private int titleColorStart;
    private int titleColorEnd;
    private int selectionColor;       // Highlight color
    /**
     * When true, computeLayout reserves arrow rows even if the content fits, as long as at least
     * three rows or lines fit.
     */
    private boolean autoScroll;       // Reserve room for scroll arrows when there is space
    /**
     * Set by setStyle: 1 and 1 for framed styles, otherwise 4 and 6.
     */
    private int padX;                 // Horizontal padding
    private int padY;                 // Vertical padding
    private int layoutMode;           // 0=selectable rows, 1=scrolling text
    /**
     * Stored by layoutAt and used only by paint.
     */
    private int originX;
    private int originY;
    /**
     * The box size after layoutContent takes 8 pixels off each dimension for a frame.
     */
    private int width;
    private int height;
    /**
     * Captured in initItems; a later change in canvas size is not seen until initItems runs again.
     */
    private int canvasWidth;
    private int canvasHeight;
    /**
     * computeLayout keeps content above the last lineHeight pixels of the canvas.
     */
    private int lineHeight;
    /**
     * Bit 1 centres the title horizontally via titleOffsetX; initItems seeds it from layoutFlags
     * and setTitle overrides it.
     */
    private int titleAlign;           // Title text alignment
    private int titleScrollX;         // Title marquee offset
    private int titleScrollDir;       // Title marquee direction
    private int titleScrollTimer;     // Title marquee timer
    private int titleOffsetX;         // Title X offset (for centering)
    /**
     * titleFontHeight plus 6, or 0 when the menu has no title.
     */
    private int titleHeight;          // Height of title section
    /**
     * Widest title line, capped at the title area width minus 6, plus a 6-pixel margin.
     */
    private int titleWrapWidth;       // Width of the title box
    private int contentPadX;          // Content horizontal padding
    private int contentTop;           // Top of content area
    private int contentWidth;         // Width of content area
    private int viewHeight;           // Visible height (scrollable area)
    /**
     * Bit 1 centres each row horizontally; bit 2 centres short content vertically in paintAt.
     */
    private int layoutFlags;          // Layout control flags
    private boolean eventPending;     // An event waits to be returned by tick()
    /**
     * [0] is 1 for an item action, which carries the selected item's itemValues entry in [1], or
     * 0, which carries a key value in [1]; tick returns this same array each time.
     */
    private final int[] pendingEvent = new int[2];
    /**
     * [0] is the left soft key action and [1] the right one; -1 means none.
     */
    private final int[] softKeys = new int[2];
    private boolean hasTitle;          // Has a title
    private int itemCount;            // Number of items
    /**
     * Whole rows that fit in viewHeight, computed only in real (non-measuring) layouts.
     */
    private int pageRows;             // Rows per page (mode 0)
    /**
     * valueFontHeight plus 6 in mode 0; selectItem divides by it to work out scroll rows.
     */
    private int rowHeight;            // Height of one row (mode 0)
    private int selScrollX;           // Selected item scroll offset
    private int selScrollDir;         // Selected item scroll direction
    private int selScrollTimer;       // Selected item scroll timer
    /**
     * Cleared after a real layout has copied it into titleLines, so later layouts reuse the lines.
     */
    private String title;             // Original title text
    private String[] titleLines;      // Wrapped title lines
    
    /**
     * Only types 0 and 5 can be selected; type 5 also owns entries in the value arrays.
     */
    private int[] itemTypes;          // Type of each item (-1 = empty)
    /**
     * For example, item 3's height is at index (3 << 2) + 3 = 15.
     */
    private int[] itemLayout;         // Layout data: [x, y, width, height] * itemCount
    private int[] wrapOffsets;        // Mode 1: number of leading lines shifted by itemTextShifts
    /**
     * Label box width: the widest text line, capped to the room left, plus 6 pixels of margin.
     */
    private int[] itemWidths;         // Calculated widths for each item
    /**
     * computeLayout resets each shift to 0.
     */
    private int[] itemTextShifts;     // Text shifts
    /**
     * Consumed by a real layout, which wraps the text into itemLines and then nulls the label;
     * measuring layouts leave it in place.
     */
    private String[] itemLabels;      // Raw labels for items
    private String[][] itemLines;     // Wrapped lines for items
    /**
     * -1 means nothing is selected; layoutContent, selectItem and removeItem update it through
     * nextSelectable and prevSelectable.
     */
    private int selectedIndex;        // Currently selected item index
    /**
     * A state of 1 blocks the fire key, the left soft key and value changes on that item, and
     * keeps the left soft key from being registered.
     */
    private int[] itemStates;         // Enable/disable states
    /**
     * Reported in pendingEvent[1] when the item fires.
     */
    private int[] itemValues;         // Custom values for each item
    
    // Value selector data (for type 5)
    private int[] valueLabelWidths;
    /**
     * Widths hold the widest value label plus 6; computeLayout resets the shifts to 0.
     */
    private int[] valueLabelShifts;
    /**
     * These arrays are sized itemCount, created on the first setValueItem call, and set back to
     * null by initItems.
     */
    private int[] valueIndexes;       // Currently selected value index
    private int[] valueCounts;        // Total number of values
    private String[][] valueLabels;   // Value labels for each item
    
    // Blink pattern data
    private int[][] blinkPatterns;    // Blink on/off pattern for each item
    /**
     * Masked to 28 bits so the modulo in paintItem never sees a negative value.
     */
    private int tickCounter;          // For animation timing
    
    private static final int[] whiteRgb;
    /**
     * Only style 8 sets this; setStyle clears it first for every other style.
     */
    private boolean hasBackdrop;
    /**
     * Counter icons drawn by paintCounter; initState fills them and release drops them.
     */
    public static Animation[] sprites;
    /**
     * Created on the first call to getSharedState.
     */
    private static Object[] sharedState;
    public static int baseLevel;

    static {
        sharedState = null;
        whiteRgb = new int[]{0xFFFFFF};

    }
    
    /**
     * Sets default fonts for all menus.
     * @param titleFontSet Font for titles
     * @param itemFontSet Font for items
     * @param valueFontSet Font for values
     */
    public static void setFontSets(Object[] titleFontSet, Object[] itemFontSet, Object[] valueFontSet) {
        // Later initItems calls pick these up; menus that were already initialized keep their
        // current fonts.
        SelectMenu.titleFontSet = titleFontSet;
        SelectMenu.itemFontSet = itemFontSet;
        SelectMenu.valueFontSet = valueFontSet;
    }
    
    /**
     * Initializes the scroll arrow animations.
     * Records the tallest sequence of each animation, plus 2 pixels.
     * @param upSource Animation for up arrow
     * @param downSource Animation for down arrow
     */
    public static void initScrollSources(Animation upSource, Animation downSource) {
        SelectMenu.upArrowSource = upSource;
        SelectMenu.downArrowSource = downSource;

        upRowHeight = 0;
        // Each sequence is started so that getBoundHeight reports its bounds; for sequences 10 and
        // 14 pixels tall the result is 16. The source is left playing its last sequence.
        for (int i = 0; i < upSource.getSequenceCount(); i++) {
            upSource.play(i, -1, true);
            upRowHeight = Math.max(upRowHeight, upSource.getBoundHeight()+2);
        }

        downRowHeight = 0;
        for (int i = 0; i < downSource.getSequenceCount(); i++) {
            downSource.play(i, -1, true);
            downRowHeight = Math.max(downRowHeight, downSource.getBoundHeight()+2);
        }
    }
    
    /**
     * Initializes the menu items array.
     * This method sets up the basic structure and allocates arrays for the specified number of items.
     * It resets the state of the menu (scroll position, selection, etc.).
     *
     * @param layoutMode The layout mode (0 = selectable rows, 1 = scrolling text).
     * @param count      The number of items to allocate.
     * @param layoutFlags Flags to control layout behavior (e.g., centering).
     */
    public final void initItems(int layoutMode, int count, int layoutFlags) {
        this.layoutMode = layoutMode;
        // -1 makes the next real layout start its search for a selectable item at 0.
        selectedIndex = -1;
        scrollDirection = 0;
        scrollAccum = 0;
        
        // Initialize complex state
        this.layoutFlags = layoutFlags;
        scrollOffset = 0;
        
        // Set default title alignment
        titleAlign = layoutFlags;
        
        // Initialize Arrays
        itemTypes = new int[count];
        // -1 marks every slot empty until setItem fills it.
        for (int idx = 0; idx < count; idx++) {
            itemTypes[idx] = -1; // -1 indicates no item
        }
        
        itemLabels = new String[count];
        itemLines = new String[count][];
        itemValues = new int[count];
        itemStates = new int[count];
        // Old value data is dropped, so setValueItem reallocates the arrays at the new count.
        valueIndexes = null;
        valueCounts = null;
        valueLabels = null;
        blinkPatterns = null;
        
        // Prepare scroll animations
        upArrow = upArrowSource.copy();
        // Both arrows are copied from the sources stored by initScrollSources, so that method has
        // to run first; since the copies are static, any menu initialized earlier loses its own.
        downArrow = downArrowSource.copy();
        
        itemCount = count;
        titleScrollDir = 1;
        hasTitle = false;
        selScrollDir = 1;
        
        // Default Soft Keys
        softKeys[0] = -1;
        softKeys[1] = -1;
        
        // Default Fonts
        setFontsForMenu(titleFontSet, itemFontSet, valueFontSet);
        // Style 2 is the default; setFontsForMenu above skips null static sets, leaving the
        // instance fonts as they were.
        setStyle(2);
        
        // These canvas dimensions bound the title width and the lower edge of the content in later
        // layouts.
        canvasWidth = GameView.getCanvasWidth();
        canvasHeight = GameView.getCanvasHeight();
        lineHeight = GameView.getLineHeight();
    }
    
    /**
     * Sets the soft key assignments.
     * @param value Action ID for the key
     * @param index Key index (0=left, 1=right)
     */
    public final void setSoftKey(int value, int index) {
        // Only indexes 0 and 1 exist.
        softKeys[index] = value;
    }
    
    /**
     * Applies a visual style to the menu.
     * Supports predefined styles with custom colors and options.
     * @param style The style to apply
     */
    public final void setStyle(int style) {
        // Cleared up front so that only case 8 turns it on.
        hasBackdrop = false;
        // Unknown styles such as 6 and 7 keep every earlier flag; style 2 keeps the earlier
        // background colours and titleGradient, and style 5 keeps the earlier title colours.
        switch (style) {
            case 1:
                gradientBackground = true;
                bgColorStart = 0xFFFFFF;
                bgColorEnd = 0xFFFFFF;
                titleOnTop = false;
                titleGradient = false;
                selectionColor = 0x90C0D6;
                framed = false;
                autoScroll = true;
                break;
            case 2:
                gradientBackground = false;
                titleOnTop = true;
                selectionColor = 0xEB3D00;
                framed = false;
                autoScroll = true;
                break;
            case 3:
                gradientBackground = true;
                bgColorStart = 0xCCFFCC;
                bgColorEnd = 0x99FF99;
                titleOnTop = false;
                titleGradient = true;
                titleColorStart = 0xCCCCFF;
                titleColorEnd = 0x9999FF;
                selectionColor = 0xEB3D00;
                framed = false;
                autoScroll = true;
                break;
            case 4:
                gradientBackground = true;
                bgColorStart = 0xCCFFCC;
                bgColorEnd = 0x99FF99;
                titleOnTop = true;
                titleGradient = true;
                titleColorStart = 0xCCCCFF;
                titleColorEnd = 0x9999FF;
                selectionColor = 0xEB3D00;
                framed = true;
                autoScroll = false;
                break;
            case 5:
                gradientBackground = true;
                bgColorStart = 0xCCFFCC;
                bgColorEnd = 0x99FF99;
                titleOnTop = false;
                titleGradient = true;
                selectionColor = 0xEB3D00;
                framed = true;
                autoScroll = false;
                break;
            case 8:
                gradientBackground = false;
                bgColorStart = 0xCCFFCC;
                bgColorEnd = 0x99FF99;
                titleOnTop = true;
                titleGradient = true;
                titleColorStart = 0xCCCCFF;
                titleColorEnd = 0x9999FF;
                selectionColor = 0xEB3D00;
                framed = false;
                autoScroll = false;
                hasBackdrop = true;
                break;
            default:
                break;
        }
        
        // Padding is chosen after the switch, so framed styles get 1-pixel padding inside the
        // 4-pixel border that layoutContent and paintAt account for.
        if (framed) {
            padX = 1;
            padY = 1;
        } else {
            padX = 4;
            padY = 6;
        }
        
        this.style = style;
    }

    public final int getStyle() {
        return style;
    }
    
    /**
     * Sets the menu title.
     * @param title Text label
     * @param image Optional icon image
     * @param align Text alignment
     */
    public final void setTitle(String title, Image image, int align) {
        // The image only counts toward hasTitle and is not kept; a null title with an image still
        // gives a title band of titleFontHeight plus 6.
        hasTitle = title != null || image != null;
        this.title = title;
        titleAlign = align;
    }
    
    /**
     * Sets a menu item.
     * @param index Item index
     * @param type Item type
     * @param label Text label
     * @param value Custom value
     */
    public final void setItem(int index, int type, String label, int value) {
        // Reusing a filled slot goes through removeItem, so the selection moves away and the
        // cached wrapped lines are dropped before the new label is stored.
        if (itemTypes[index] != -1) {
            removeItem(index);
        }
        itemTypes[index] = type;
        itemValues[index] = value;
        itemLabels[index] = label;
    }
    
    /**
     * Sets a value selector item (type 5).
     * @param index Item index
     * @param label Text label
     * @param values Selectable values array
     * @param value Custom value of the item
     */
    public final void setValueItem(int index, String label, String[] values, int value) {
        setItem(index, 5, label, value);
        
        // These arrays are sized for every item on first use, so other slots simply hold zeros.
        if (valueIndexes == null) {
            valueIndexes = new int[itemCount];
            valueCounts = new int[itemCount];
        }
        // Each new selector starts on its first value.
        valueIndexes[index] = 0;
        valueCounts[index] = values.length;
        
        if (valueLabels == null) {
            valueLabels = new String[itemCount][];
        }
        // The array is kept by reference, and paintItem reads its labels on every frame.
        valueLabels[index] = values;
    }
    
    public final void removeItem(int index) {
        // A removed selected item hands the selection to the next selectable item after it; if
        // that search wraps to a lower index, the previous selectable item is used instead. For
        // example, with five selectable items, removing selected item 4 wraps to 0, so
        // prevSelectable gives 3.
        if (itemTypes[index] != -1 && selectedIndex == index) {
            selectedIndex = nextSelectable(index);
            if (selectedIndex < index) {
                selectedIndex = prevSelectable(index);
            }
        }

        // The value and state of the item survive; only the text, wrapped lines, type and value
        // labels are cleared.
        itemLabels[index] = null;
        itemLines[index] = null;
        itemTypes[index] = -1;
        if (valueLabels != null) {
            valueLabels[index] = null;
        }
    }
    
    /**
     * Sets custom fonts for this menu.
     * @param titleFontSet Title font (null = keep current)
     * @param itemFontSet Item font (null = keep current)
     * @param valueFontSet Value font (null = keep current)
     */
    public final void setFontsForMenu(Object[] titleFontSet, Object[] itemFontSet, Object[] valueFontSet) {
        if (titleFontSet != null) {
            this.titleFont = titleFontSet;
            // Heights are cached here, so changing a Font object inside a set later leaves them
            // stale.
            this.titleFontHeight = fontHeight(titleFontSet);
        }
        if (itemFontSet != null) {
            this.itemFont = itemFontSet;
            this.itemFontHeight = fontHeight(itemFontSet);
        }
        if (valueFontSet != null) {
            this.valueFont = valueFontSet;
            this.valueFontHeight = fontHeight(valueFontSet);
        }
    }
    
    /** Computes preferred width for the given available width. */
    public final int preferredWidth(int maxWidth) {
        // A measuring layout with unbounded height keeps labels and the title text, so a later
        // real layout can still wrap them.
        layoutContent(maxWidth, Integer.MAX_VALUE, true);
        
        int titleWidth = 0;
        // A title spanning the canvas does not widen the box; one inside the box does.
        if (!titleOnTop) {
            titleWidth = Math.max(0, titleWrapWidth);
        }
        
        int itemWidth = 0;
        for (int idx = 0; idx < itemCount; idx++) {
            itemWidth = Math.max(itemWidth, itemLayout[(idx << 2) + 2]);
        }
        
        // width minus (contentWidth minus widest row) is the widest row plus both paddings: with
        // maxWidth 100, unframed, padX 4 and a widest row of 60, this gives 100-(92-60) = 68.
        int result = Math.max(titleWidth, width - (contentWidth - itemWidth));
        // The frame border of 4 pixels per side, removed again in layoutContent.
        if (framed) {
            result += 8;
        }
        
        return result;
    }
    
    public final int preferredHeight(int maxWidth, int maxHeight) {
        // Measuring layout: no selection or scroll changes, and mode 1 skips the whole-line
        // snapping.
        layoutContent(maxWidth, maxHeight, true);
        int visible = Math.min(viewHeight, contentHeight);
        if (layoutMode == 1) {
            // hasAny becomes 1 as soon as any item has wrapped lines.
            int hasAny = 0;
            int idx = itemCount;
            while (--idx >= 0) {
                hasAny = hasAny == 0 && itemLines[idx] == null ? 0 : 1;
            }
            if (hasAny != 0) {
                int rowUnit = itemFontHeight + 3;
                int rounded;
                // Rounds up to whole text lines: with itemFontHeight 12 the unit is 15, so 40
                // becomes 45.
                if ((rounded = visible / rowUnit * rowUnit) < visible) {
                    rounded += rowUnit;
                }
                visible = rounded;
            }
        } else if (layoutMode == 0) {
            int unit = rowHeight;
            // Rounds down to whole rows: rowHeight 20 turns 70 into 60.
            visible = visible / unit * unit;
        }
        
        // Removes the unused part of the view: height 200, viewHeight 150 and visible 60 give 110.
        int result = height - (viewHeight - visible);
        if (framed) {
            result += 8;
        }
        return result;
    }
    
    public final void relayout(int maxWidth, int maxHeight) {
        layoutContent(maxWidth, maxHeight, false);
    }

    private void layoutContent(int maxWidth, int maxHeight, boolean measureOnly) {
        // The frame uses 4 pixels on each side, and paintAt offsets drawing by the same amount.
        if (framed) {
            maxWidth -= 8;
            maxHeight -= 8;
        }
        width = maxWidth;
        height = maxHeight;
        
        contentPadX = padX;
        contentWidth = maxWidth - (padX << 1);
        SelectMenu menu = this;
        if (menu.hasTitle) {
            // Title band height is the title font height plus 6.
            menu.titleHeight = Math.max(menu.titleFontHeight, 0) + 6;
            int titleSpace = 0;
            // A title spanning the top is measured against the full canvas; otherwise it uses the
            // menu width.
            int titleAreaWidth = menu.titleOnTop ? menu.canvasWidth : menu.width;
            
            if (menu.title != null) {
                // While title is non-null it is re-split on every layout; once a real layout nulls
                // it, the stored titleLines are reused.
                menu.titleLines = new String[]{menu.title};
            }
            
            int titleMeasure = 0;
            int hasTitleLines = 0;
            
            if (menu.titleLines != null) {
                for (int idx = 0; idx < menu.titleLines.length; idx++) {
                    titleMeasure = Math.max(titleMeasure, stringWidth(menu.titleFont, menu.titleLines[idx]));
                }
                hasTitleLines = 1;
                // Only a real layout consumes the title text, so measuring calls stay repeatable.
                if (!measureOnly) {
                    menu.title = null;
                }
            }
            
            if (hasTitleLines != 0) {
                // Example: text 150 wide in a 120-pixel area gives min(150, 114) + 6 = 120.
                menu.titleWrapWidth = Math.min(titleMeasure, titleAreaWidth - 6) + 6;
                titleSpace = 0 + menu.titleWrapWidth;
            } else {
                menu.titleWrapWidth = 0;
            }
            
            menu.titleOffsetX = 0;
            if ((menu.titleAlign & 1) != 0) {
                // Centering halves the spare width: a 240 area and a 120 title give an offset of
                // 60.
                menu.titleOffsetX = titleAreaWidth - titleSpace >> 1;
            }
        } else {
            menu.titleHeight = 0;
        }
        
        // Fills contentTop, viewHeight, contentHeight and itemLayout, and the arrow positions when
        // needed.
        computeLayout(measureOnly);
        // Measuring stops here, leaving selection and scroll untouched.
        if (measureOnly) {
            return;
        }
        
        if (layoutMode == 0) {
            // When content overflows, the pixels left below the last full row are split evenly:
            // viewHeight 130 and rowHeight 20 give 6 rows, and 10 spare pixels push contentTop
            // down by 5.
            pageRows = viewHeight / rowHeight;
            if (viewHeight < contentHeight) {
                contentTop += (viewHeight - pageRows * rowHeight) >> 1;
            }
        }
        
        if (selectedIndex == -1) {
            selectedIndex = 0;
        }
        
        // A selectable selection stays where it is; otherwise the search goes forward to the next
        // selectable item and then back. With items 0, 1 and 3 selectable and index 2, next gives
        // 3 and prev from 3 gives 1.
        selectedIndex = nextSelectable(selectedIndex);
        if (selectedIndex != -1) {
            selectedIndex = prevSelectable(selectedIndex);
        }
        
        // Scroll restarts at the top, then selectItem scrolls the selection into view.
        scrollOffset = 0;
        if (selectedIndex != -1) {
            selectItem(selectedIndex);
        }
    }
    
    public final void layoutAt(int x, int y, int w, int h) {
        // The origin is only recorded after layout, for paint to use.
        originX = 0;
        originY = 0;
        layoutContent(w, h, false);
        originX = x;
        originY = y;
    }
    
    public final int getWidth() {
        return width;
    }
    
    public final int getHeight() {
        return height;
    }
    
    public final void resetState() {
        // resetSoftKeys re-registers the soft keys for the current selection, and in mode 1 it
        // also returns the text to the top.
        resetSoftKeys();
        scrollDirection = 0;
        titleScrollTimer = 0;
        tickCounter = 0;
        upArrow.play(0, -1, true);
        downArrow.play(0, -1, true);
    }
    
    public final int[] tick(int elapsed) {
        tickCounter += elapsed;
        // Keeps the counter non-negative for the blink modulo.
        tickCounter &= 0xFFFFFFF;
        
        // Scroll animation when scrollDirection != 0 (1=down, 2=up)
        if (scrollDirection != 0 && contentHeight > viewHeight) {
            // Scrolling only runs while a direction is set and the content is taller than the
            // view.
            scrollAccum += elapsed;
            
            // Speed is one text line per 300 time units: with itemFontHeight 12 (unit 15) and 50
            // elapsed, steps = 750/300 = 2, and 2*300/15 = 40 is taken off, leaving 10 for the
            // next tick.
            int steps = scrollAccum * (itemFontHeight + 3) / 300;
            scrollAccum -= steps * 300 / (itemFontHeight + 3);
            
            if (scrollDirection == 2) {
                scrollOffset -= steps;
            } else if (scrollDirection == 1) {
                scrollOffset += steps;
            }
            
            if (scrollPhase == 2) { // Key was released before the first step
                // A key released before any tick ran gets this single update and then stops, so a
                // tap scrolls by whatever this tick produced.
                scrollDirection = 0;
            } else {
                // From now on, a key release in handleKey stops scrolling at once.
                scrollPhase = 1;
            }
            
            // The upper bound is positive because this block only runs when content overflows.
            scrollOffset = Math.max(scrollOffset, 0);
            scrollOffset = Math.min(scrollOffset, contentHeight - viewHeight);
        }
        
        // Title marquee
        if (hasTitle) {
            // The title marquee state is copied into the scratch fields, animated, and copied
            // back.
            SelectMenu menu = this;
            String[] lines = null;
            if (menu.titleLines != null) {
                lines = menu.titleLines;
            }

            if (lines != null) {
                menu.animOffset = menu.titleScrollX;
                menu.animTimer = menu.titleScrollTimer;
                menu.animDirection = menu.titleScrollDir;
                // The limit is the title box minus its two 3-pixel margins.
                menu.animate(elapsed,
                        stringWidth(menu.titleFont, lines[0]),
                        menu.titleWrapWidth - 6);
                menu.titleScrollX = menu.animOffset;
                menu.titleScrollDir = menu.animDirection;
                menu.titleScrollTimer = menu.animTimer;
            }
        }
        
        // Marquee of the selected item
        for (int index = 0; index < itemCount; index++) {
            // Only the selected row's marquee advances; selectItem resets it whenever the
            // selection changes.
            int row = index;
            SelectMenu menu = this;
            
            if (row == menu.selectedIndex && menu.itemLines[row] != null) {
                menu.animTimer = menu.selScrollTimer;
                String[] lines;
                

                if ((lines = menu.itemLines[row]) != null) {
                    menu.animOffset = menu.selScrollX;
                    menu.animDirection = menu.selScrollDir;
                    // The limit is the label box minus its margins, matching the overflow test in
                    // paintLabel.
                    menu.animate(elapsed,
                            stringWidth(menu.valueFont, lines[0]),
                            menu.itemWidths[row] - 6);
                    menu.selScrollX = menu.animOffset;
                    menu.selScrollDir = menu.animDirection;
                }
                menu.selScrollTimer = menu.animTimer;
            }
        }
        
        // Both arrows animate every tick whether or not they are drawn.
        upArrow.advance(elapsed);
        downArrow.advance(elapsed);
        
        // In mode 1, sequence 2 plays while scrolling in that arrow's direction, and sequence 0
        // otherwise.
        if (layoutMode == 1) {
            int upTarget;
            if ((upTarget = scrollDirection == 2 ? 2 : 0) != upArrow.getCurrentIndex()) {
                upArrow.play(upTarget, -1, true);
            }
            
            int downTarget;
            if ((downTarget = scrollDirection == 1 ? 2 : 0) != downArrow.getCurrentIndex()) {
                downArrow.play(downTarget, -1, true);
            }
        } else {
            // In mode 0, handleKey plays sequence 1 once per move; when it finishes, the arrow
            // returns to sequence 0.
            if (upArrow.isFinished()) {
                upArrow.play(0, -1, true);
            }
            if (downArrow.isFinished()) {
                downArrow.play(0, -1, true);
            }
        }
        
        // The event is delivered once; the same array instance is overwritten by the next event.
        if (eventPending) {
            eventPending = false;
            return pendingEvent;
        }
        return null;
    }
    
    /**
     * Paints this component at the specified position.
     * @param graphics Graphics context
     * @param x Left position
     * @param y Top position
     */
    public final void paintAt(Graphics graphics, int x, int y) {
        // If framed, offset by 4 pixels to account for frame border
        if (framed) {
            // Matches the 8 pixels layoutContent removed, so the content sits inside the border.
            x += 4;
            y += 4;
        }
        
        // Save original clip
        int clipX = graphics.getClipX();
        // Kept for the arrows, which sit outside the content clip, and restored at the end.
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        
        // Determine title position and size
        int titleX = 0;
        int titleY = 0;
        int titleW = 0;
        int titleH = 0;
        
        // Content area (may shrink if title is drawn)
        int boxX = x;
        int boxY = y;
        int boxW = width;
        int boxH = height;
        
        // A title spanning the top is anchored at canvas (0,0), ignoring x and y.
        if (hasTitle) {
            if (titleOnTop) {
                titleX = 0;
                titleY = 0;
                titleW = canvasWidth;
            } else {
                titleX = x;
                titleY = y;
                titleW = width;
            }
            titleH = titleHeight;
        }
        
        // Draw title gradient background
        if (hasTitle && titleGradient) {
            // The clip stops the gradient from spilling outside the title band.
            graphics.setClip(titleX, titleY, titleW, titleH);
            fillGradient(graphics, titleX, titleY, titleW, titleH,
                    titleColorStart, titleColorEnd, 2);
            // The box only shrinks when a title gradient is drawn; otherwise the background also
            // covers the title area.
            boxY += titleH;
            boxH -= titleH;
        }
        
        if (hasBackdrop) {
            GameView.getCanvasWidth();
            GameView.getCanvasHeight();
            // Style 8 draws a white box with a black outline behind the content.
            graphics.setColor(whiteRgb[0]);
            graphics.fillRect(boxX, boxY, boxW, boxH);
            graphics.setColor(0x000000);
            graphics.drawRect(boxX, boxY, boxW, boxH);
        }
        
        // Draw content gradient background
        if (gradientBackground) {
            // The gradient runs top to bottom in 2-pixel bands.
            graphics.setClip(boxX, boxY, boxW, boxH);
            fillGradient(graphics, boxX, boxY, boxW, boxH,
                    bgColorStart, bgColorEnd, 2);
        }
        
        // Draw frame if framed
        if (framed) {
            // An inside title with a gradient is enclosed by the frame, so the box grows back over
            // it.
            if (!titleOnTop && titleGradient) {
                // Title is inside frame, include it
                boxY -= titleH;
                boxH += titleH;
            }
            // The box grows by the 4-pixel offset applied at the start, giving the border ring.
            boxX -= 4;
            boxY -= 4;
            boxW += 8;
            boxH += 8;
            
            int frameClipX = graphics.getClipX();
            int frameClipY = graphics.getClipY();
            int frameClipWidth = graphics.getClipWidth();
            int frameClipHeight = graphics.getClipHeight();
            // The clip limits drawing to the frame box; three rings use colour 0xFF and the ring 2
            // pixels in uses the background start colour.
            graphics.setClip(boxX, boxY, boxW, boxH);
            graphics.setColor(0xFF);
            graphics.drawRect(boxX, boxY, boxW - 1, boxH - 1);     // Outer
            graphics.drawRect(boxX + 1, boxY + 1, boxW - 3, boxH - 3);
            graphics.drawRect(boxX + 3, boxY + 3, boxW - 7, boxH - 7);
            graphics.setColor(bgColorStart);
            graphics.drawRect(boxX + 2, boxY + 2, boxW - 5, boxH - 5);
            // The clip from before the frame is restored so later drawing is not limited to the
            // frame box.
            graphics.setClip(frameClipX, frameClipY, frameClipWidth, frameClipHeight);
        }
        
        // Now draw title
        int itemsY = y;  // Start Y for items
        // The title band is drawn, and items start below it.
        if (hasTitle) {
            int tx = titleX + titleOffsetX;
            // The title clip starts at the centred x but keeps the full band width.
            graphics.setClip(tx, titleY, titleW, titleHeight);
            // Index -2 tells paintLabel to use the title lines and font.
            paintLabel(graphics, -2, tx, titleY, titleWrapWidth, titleH);
            itemsY += titleHeight;  // Items start below title
        }
        
        // Draw items
        graphics.setClip(x, itemsY, width, height - titleHeight);
        
        // With layoutFlags bit 2, short content moves down by half the unused view: view 150 and
        // content 90 shift it by 30. The title has already been drawn, so it does not move.
        if ((layoutFlags & 2) != 0 && contentHeight < viewHeight) {
            y += viewHeight - contentHeight >> 1;
        }
        
        if (layoutMode == 0) {
            for (int idx = 0; idx < itemCount; idx++) {
                int itemX = x + contentPadX + itemLayout[idx << 2];
                int itemY = itemLayout[(idx << 2) + 1] - scrollOffset;
                int itemW = itemLayout[(idx << 2) + 2];
                int itemH = itemLayout[(idx << 2) + 3];
                
                // Mode 0 draws only rows lying wholly inside the view, so half rows never appear.
                if (itemY >= 0 && itemY + itemH <= viewHeight) {
                    // itemLayout y is relative to the content top, so the content origin is added
                    // back here.
                    int drawY = itemY + (y + contentTop);
                    graphics.setClip(x + contentPadX, y + contentTop, contentWidth, viewHeight);
                    paintItem(graphics, idx, itemX, drawY, itemW, itemH, x);
                }
            }
        } else if (layoutMode == 1) {
            // Mode 1 draws every item that overlaps the view at all; the clip trims the partly
            // visible ones.
            for (int idx = 0; idx < itemCount; idx++) {
                int itemX = contentPadX + itemLayout[idx << 2];
                int itemY = contentTop + itemLayout[(idx << 2) + 1] - scrollOffset;
                int itemW = itemLayout[(idx << 2) + 2];
                int itemH = itemLayout[(idx << 2) + 3];
                
                if (itemY + itemH >= contentTop && itemY < contentTop + viewHeight) {
                    graphics.setClip(x + contentPadX, y + contentTop, contentWidth, viewHeight);
                    paintItem(graphics, idx, x + itemX, y + itemY, itemW, itemH, x);
                }
            }
        }
        
        // Draw scroll arrows if needed
        int upVisible = scrollOffset > 0 ? 1 : 0;
        // Down is visible while any content lies below the view.
        int downVisible = scrollOffset + viewHeight < contentHeight ? 1 : 0;
        
        // An arrow also shows while its sequence-1 pulse plays, even with nothing more to scroll
        // to.
        int upShow = upVisible == 0 && upArrow.getCurrentIndex() != 1 ? 0 : 1;
        int downShow = downVisible == 0 && downArrow.getCurrentIndex() != 1 ? 0 : 1;
        
        if (upShow != 0) {
            int ax = x + arrowX;
            int ay = y + upArrowY;
            int ux = ax - (upArrow.getBoundWidth() >> 1);
            int uy = ay - (upArrow.getBoundHeight() >> 1);
            // Arrows use the caller's clip because they sit in the rows reserved outside the view.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            // The arrow is centred on its stored point, then shifted by the animation's bound
            // origin.
            upArrow.draw(graphics, ux + upArrow.getBoundX(), uy + upArrow.getBoundY());
        }
        
        if (downShow != 0) {
            int ax = x + arrowX;
            int ay = y + downArrowY;
            int dx = ax - (downArrow.getBoundWidth() >> 1);
            int dy = ay - (downArrow.getBoundHeight() >> 1);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            downArrow.draw(graphics, dx + downArrow.getBoundX(), dy + downArrow.getBoundY());
        }
        
        // Restore original clip
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Paints at stored origin position.
     */
    public final void paint(Graphics graphics) {
        // Uses the origin recorded by layoutAt.
        paintAt(graphics, originX, originY);
    }
    
    /**
     * Handles key input.
     * @param value Key code
     * @param eventType 0=key press, 1=key release, 3=soft key
     */
    public final void handleKey(int value, int eventType) {
        // -1 means no event; 0 and 1 become pendingEvent[0].
        int eventResult = -1;
        
        // Input is ignored completely while an event waits for tick to deliver it.
        if (!eventPending) {
            switch (eventType) {
                case 0: // Key pressed
                    // Raw key codes become action codes through GameView before any comparison.
                    int keyCode = GameView.mapKeyToAction(value);
                    
                    // Only adjust the value if the selection is a value selector item
                    if (layoutMode == 0 && selectedIndex != -1 &&
                            itemTypes[selectedIndex] == 5 && itemStates[selectedIndex] != 1) {
                        
                        // Value selectors react to left and right only in mode 0, and only when
                        // the item is not disabled.
                        int oldIndex = valueIndexes[selectedIndex];
                        
                        // Handle Left/Right for value adjustment
                        if (keyCode == 52) { // Left arrow
                            valueIndexes[selectedIndex]--;
                        } else if (keyCode == 54) { // Right arrow
                            valueIndexes[selectedIndex]++;
                        }
                        
                        // Wrap around value
                        valueIndexes[selectedIndex] =
                                (valueIndexes[selectedIndex] + valueCounts[selectedIndex])
                                % valueCounts[selectedIndex];
                        
                        // An event fires only on a real change, so a selector with one value never
                        // fires from left or right.
                        if (valueIndexes[selectedIndex] != oldIndex) {
                            eventResult = 1;
                        }
                    }
                    
                    if (keyCode == 53) { // Fire/Select
                        // In mode 1, fire acts as the left soft key, reporting softKeys[0] as the
                        // key value.
                        if (layoutMode != 0) {
                            eventResult = 0;
                            value = softKeys[0];
                        } else if (selectedIndex != -1 && itemStates[selectedIndex] != 1) {
                            // Fire produces an event only for types 0 and 5 on an enabled
                            // selection; type 5 also steps to its next value first.
                            if (itemTypes[selectedIndex] == 0) { // Item type
                                eventResult = 1;
                            } else if (itemTypes[selectedIndex] == 5) { // Value selector
                                valueIndexes[selectedIndex] =
                                        (valueIndexes[selectedIndex] + 1) % valueCounts[selectedIndex];
                                eventResult = 1;
                            }
                        }
                    } else if (keyCode == 50) { // Up arrow
                        if (layoutMode == 0) {
                            int prev;
                            // prevSelectable wraps from the first item to the last, and a
                            // selection of -1 starts from the last item.
                            if ((prev = prevSelectable(selectedIndex)) != -1) {
                                selectItem(prev);
                                
                                // The up arrow pulses only when content remains above after the
                                // move.
                                if ((scrollOffset > 0 ? 1 : 0) != 0) {
                                    upArrow.play(1, 1, true);
                                }
                                // The new selection may be disabled, so the soft keys are
                                // registered again.
                                resetSoftKeys();
                            }
                        } else if (layoutMode == 1) {
                            // Mode 1 scrolls continuously from tick until the key is released.
                            scrollDirection = 2;
                            scrollPhase = 0;
                        }
                    } else if (keyCode == 56) { // Down arrow
                        if (layoutMode == 0) {
                            int next;
                            // A selection of -1 moves to the first selectable item.
                            if ((next = nextSelectable(selectedIndex)) != -1) {
                                selectItem(next);
                                
                                if ((scrollOffset + viewHeight < contentHeight ? 1 : 0) != 0) {
                                    downArrow.play(1, 1, true);
                                }
                                resetSoftKeys();
                            }
                        } else if (layoutMode == 1) {
                            scrollDirection = 1;
                            scrollPhase = 0;
                        }
                    }
                    break;
                    
                case 1:
                    // If tick has already moved, releasing stops at once; otherwise phase 2 lets
                    // the next tick apply its step before stopping.
                    if (scrollPhase == 1) {
                        scrollDirection = 0;
                    } else {
                        scrollPhase = 2;
                    }
                    break;
                    
                case 3:
                    if (layoutMode == 0) {
                        // The right soft key reports event 0 with its own key value.
                        if (value == softKeys[1]) {
                            eventResult = 0;
                        }
                        
                        // The left soft key fires the enabled selection, stepping a value selector
                        // first; if both soft keys share a value, this event replaces the right
                        // key's.
                        if (selectedIndex != -1 && itemStates[selectedIndex] != 1 &&
                                value == softKeys[0]) {
                            if (itemTypes[selectedIndex] == 5) {
                                valueIndexes[selectedIndex] =
                                        (valueIndexes[selectedIndex] + 1) % valueCounts[selectedIndex];
                            }
                            eventResult = 1;
                        }
                    } else {
                        // In mode 1, any soft key gives event 0 carrying the key value.
                        eventResult = 0;
                        break;
                    }
                    break;
            }
        }
        
        if (eventResult != -1) {
            eventPending = true;
            pendingEvent[0] = eventResult;
            if (eventResult == 1) {
                // Item events report the selected item's value; other events report the key value.
                pendingEvent[1] = itemValues[selectedIndex];
            } else {
                pendingEvent[1] = value;
            }
        }
    }
    
    /**
     * Selects a specific item by index.
     * @param index Item index to select
     */
    public final void selectItem(int index) {
        // Searching from index-1 picks the first selectable item at or after index, wrapping;
        // index 0 yields item 0 when it is selectable.
        selectedIndex = nextSelectable(index - 1);
        if (selectedIndex == -1) {
            return;
        }
        
        // Reset the marquee of the selected item
        selScrollTimer = 0;
        // The selection marquee restarts from its unscrolled position, pausing before it moves
        // again.
        selScrollX = 0;
        selScrollDir = 0;
        
        // Scroll to make item visible
        if (contentHeight > viewHeight) {
            // Scroll position and item position are both converted to whole rows.
            int row = scrollOffset / rowHeight;
            int totalRows = contentHeight / rowHeight;
            int itemRow = itemLayout[(selectedIndex << 2) + 1] / rowHeight;
            
            // Centres the selection, then clamps to the valid rows: with pageRows 5, itemRow 7 and
            // totalRows 12, the top row is 7-2 = 5; itemRow 11 gives 9, clamped to 12-5 = 7;
            // itemRow 1 gives -1, clamped to 0.
            scrollOffset = Math.min(Math.max(
                    Math.min(
                            Math.max(row, itemRow - (pageRows >> 1)),
                            itemRow - (pageRows - 1 >> 1)
                    ), 0), totalRows - pageRows) * rowHeight;
        } else {
            // Content that fits never scrolls.
            scrollOffset = 0;
        }
        
        selScrollDir = 0;
        selScrollX = 0;
    }
    
    public final int getSelectedIndex() {
        return selectedIndex;
    }
    
    public final void setValueIndex(int index, int value) {
        // Stored as given; paintItem uses it to index the value labels, so it has to lie within
        // 0..count-1.
        valueIndexes[index] = value;
    }
    
    public final int getValueIndex(int index) {
        return valueIndexes[index];
    }
    
    private static void fillGradient(Graphics graphics, int x, int y, int w, int h,
                                     int colorStart, int colorEnd, int step) {
        // Equal colours take the single-fill path; otherwise each channel is interpolated.
        if (colorStart != colorEnd) {
            int r0 = colorStart >> 16 & 0xFF;
            int g0 = colorStart >> 8 & 0xFF;
            int b0 = colorStart & 0xFF;
            
            int dr = (colorEnd >> 16 & 0xFF) - r0;
            int dg = (colorEnd >> 8 & 0xFF) - g0;
            int db = (colorEnd & 0xFF) - b0;
            
            // Bands are step pixels tall, and the last one is shortened to end exactly at h.
            for (int off = 0; off < h; off += step) {
                if (off + step > h) {
                    step = h - off;
                }
                
                // Each channel runs linearly from the start colour at offset 0 to the end colour
                // at h-1: with h 11 and red going from 204 to 153, offset 4 gives 204 + (-204/10)
                // = 184.
                graphics.setColor(
                        r0 + off * dr / (h - 1),
                        g0 + off * dg / (h - 1),
                        b0 + off * db / (h - 1)
                );
                graphics.fillRect(x, y + off, w, step);
            }
        } else {
            graphics.setColor(colorStart);
            graphics.fillRect(x, y, w, h);
        }
    }
    
    public static String[] wrapText(String text, Object[] fontSet, int maxWidth) {
        // The font goes through the static field because wrapLines has no font parameter.
        wrapFontSet = fontSet;
        return wrapLines(text, maxWidth, 0, 0);

    }
    
    public final void computeLayout(boolean measureOnly) {
        // Calculate vertical bounds
        int top;
        // A title inside the box needs no padding below it; a title spanning the top gets padY
        // before the content.
        if (hasTitle) {
            top = titleHeight;
            if (titleOnTop) {
                top += padY;
            }
        } else {
            top = padY;
        }
        contentTop = top;
        
        // Content never runs into the last lineHeight pixels of the canvas.
        int bottom = 0 + canvasHeight - lineHeight;
        int availH;
        // View height without arrow rows: height 200, contentTop 26 and padY 6 give 168, unless
        // the canvas bound is tighter.
        int spare = Math.min((availH = height) - contentTop - padY,
                bottom - contentTop);
        // View height with arrow rows reserved: with 10-pixel arrows, min(200-6-10, bound) - 26 -
        // 10 = 148.
        int usable = Math.min(availH - padY - downRowHeight, bottom) - contentTop - upRowHeight;
        
        int anyValueItem = 0;
        if (layoutMode == 0) {
            for (int idx = 0; idx < itemCount; idx++) {
                // Value-column arrays are only needed when mode 0 has at least one type 5 item.
                anyValueItem = anyValueItem == 0 && itemTypes[idx] != 5 ? 0 : 1;
            }
        }
        
        // Layout arrays are rebuilt on each call, so x positions start at 0.
        itemLayout = new int[itemCount << 2];
        itemTextShifts = new int[itemCount];
        itemWidths = new int[itemCount];
        
        if (layoutMode == 1) {
            wrapOffsets = new int[itemCount];
        }
        
        if (anyValueItem != 0) {
            valueLabelShifts = new int[itemCount];
            valueLabelWidths = new int[itemCount];
        }
        
        if (layoutMode == 0) {
            // One row fits the value font plus 6 pixels.
            rowHeight = Math.max(0, valueFontHeight + 6);
        }
        
        SelectMenu menu = this;
        
        // rowW adds up the value column and the label box to give the row width.
        for (int idx = 0; idx < menu.itemCount; idx++) {
            menu.itemTextShifts[idx] = 0;
            int rowW = 0;
            
            if (menu.itemTypes[idx] == 5) {
                menu.valueLabelShifts[idx] = 0;
                int maxLabel = 0;
                // The value column fits the widest label plus 6: labels 30 and 42 wide give 48.
                if (menu.valueLabels[idx] != null) {
                    for (int k = 0; k < menu.valueLabels[idx].length; k++) {
                        String label;
                        if ((label = menu.valueLabels[idx][k]) != null) {
                            maxLabel = Math.max(maxLabel,
                                    stringWidth(menu.valueFont, label));
                        }
                    }
                    maxLabel += 6;
                }
                menu.valueLabelWidths[idx] = maxLabel;
                rowW = maxLabel;
            }
            
            if (menu.layoutMode == 1) {
                menu.wrapOffsets[idx] = 0;
            }
            
            // After a real layout, the label is null, so the cached lines are reused.
            String[] lines = menu.itemLines[idx];
            String text;
            if ((text = menu.itemLabels[idx]) != null) {
                if (menu.layoutMode == 0) {
                    // Mode 0 shows each label on a single line; overflow is handled by clipping
                    // and the marquee.
                    lines = new String[]{text};
                } else {
                    // The wrap width leaves the 6-pixel margin and room for any value column.
                    int wrapW = menu.contentWidth - 6 - rowW;
                    // This branch only runs in mode 1, so the item font is chosen.
                    wrapFontSet = menu.layoutMode == 0 ?
                            menu.valueFont : menu.itemFont;
                    lines = wrapLines(text, wrapW, 0, 0);
                }
            }
            
            int rowMax = 0;
            
            if (lines != null) {
                int widest = 0;
                for (int k = 0; k < lines.length; k++) {
                    String line = lines[k];
                    int lineW;
                    if (menu.layoutMode == 0) {
                        lineW = stringWidth(menu.valueFont, line);
                    } else {
                        lineW = stringWidth(menu.itemFont, line);
                    }
                    widest = Math.max(widest, lineW);
                }
                
                // Wider text is capped to the remaining room and later clipped or scrolled by
                // paintLabel.
                int fitted = Math.min(widest, menu.contentWidth - rowW - 6);
                menu.itemWidths[idx] = fitted + 6;
                rowW += menu.itemWidths[idx];
                
                int rowHeightNeeded;
                if (menu.layoutMode == 0) {
                    rowHeightNeeded = menu.valueFontHeight + 6;
                } else {
                    // Mode 1 height is the line count times (font height + 3): three lines of a
                    // 12-pixel font take 45.
                    rowHeightNeeded = menu.itemFontHeight * lines.length + 3 * lines.length;
                }
                rowMax = Math.max(0, rowHeightNeeded);
                
                if (!measureOnly) {
                    // The label is consumed only in a real layout; the lines are cached either
                    // way.
                    menu.itemLabels[idx] = null;
                }
                menu.itemLines[idx] = lines;
            }
            
            // A real layout stretches value rows to the full content width, so the value sits at
            // the right edge; measuring keeps the natural width for preferredWidth.
            if (!measureOnly && menu.itemTypes[idx] == 5) {
                rowW = menu.contentWidth;
            }
            
            // In mode 0, non-empty rows take the shared row height, and empty slots take 0 pixels.
            if (menu.layoutMode == 0 && rowMax > 0) {
                rowMax = menu.rowHeight;
            }
            
            menu.itemLayout[(idx << 2) + 2] = rowW;
            menu.itemLayout[(idx << 2) + 3] = rowMax;
        }
        
        // Handle centering
        for (int idx = 0; idx < itemCount; idx++) {
            // With layoutFlags bit 1, x becomes (contentWidth - rowW) / 2.
            if ((layoutFlags & 1) != 0) {
                itemLayout[idx << 2] =
                        contentWidth - itemLayout[(idx << 2) + 2] >> 1;
            }
        }
        
        // Calculate layout positions (a second pass reserves room for the scroll arrows)
        int pass = 0;
        // Runs at most twice: the first pass lays out without arrows, and a second pass reserves
        // arrow rows when needed.
        do {
            if (pass != 0) {
                // Second pass: leave room for the scroll arrows
                contentTop = top + upRowHeight;
                viewHeight = usable;
                arrowX = width >> 1;
                // Each arrow is centred in its reserved row: top 26 and a 10-pixel row give
                // contentTop 36 and upArrowY 31.
                this.upArrowY = contentTop - upRowHeight + (upRowHeight >> 1);
                downArrowY = contentTop + viewHeight + (downRowHeight >> 1);
            } else {
                viewHeight = spare;
            }
            
            if (layoutMode == 1) {
                // Mode 1 keeps a 3-pixel margin above and below the text.
                contentTop += 3;
                viewHeight -= 6;
                
                if (!measureOnly) {
                    // In real layouts with any text, the view is trimmed to whole lines.
                    int hasAnyLine = 0;
                    int n = itemCount;
                    while (--n >= 0) {
                        hasAnyLine = hasAnyLine == 0 && itemLines[n] == null ? 0 : 1;
                    }
                    if (hasAnyLine != 0) {
                        int unitH = itemFontHeight + 3;
                        // The leftover pixels are split between top and bottom: view 142 and unit
                        // 15 leave 7, so contentTop gains 3 and the view becomes 135.
                        contentTop += (viewHeight % unitH) >> 1;
                        viewHeight = viewHeight / unitH * unitH;
                    }
                }
            }
            
            // Calculate item Y positions
            int cursor = 0;
            for (int k = 0; k < itemCount; k++) {
                // Items stack from y 0 in index order, and empty items add no height.
                itemLayout[(k << 2) + 1] = cursor;
                cursor += itemLayout[(k << 2) + 3];
                if (layoutMode == 1 && cursor != 0) {
                    // Mode 1 rounds each running total up to a whole line: 40 becomes (39/15+1)*15
                    // = 45.
                    cursor = ((cursor - 1) / (itemFontHeight + 3) + 1)
                            * (itemFontHeight + 3);
                }
            }
            
            // Calculate total content height
            if (itemCount > 0) {
                // With no items, contentHeight keeps its previous value.
                contentHeight = itemLayout[(itemCount - 1 << 2) + 1] +
                        itemLayout[(itemCount - 1 << 2) + 3];
            }
            
            // After the second pass the loop always ends.
            if (pass != 0) {
                pass = 0;
            } else if (contentHeight > viewHeight) {
                pass = 1; // Content overflows: lay out again with arrows
            } else if (autoScroll) {
                if (layoutMode == 0 && usable / rowHeight >= 3) {
                    pass = 1;
                } else if (layoutMode == 1 && usable / (itemFontHeight + 3) >= 3) {
                    pass = 1;
                }
            }
            
        } while (pass != 0);
    }
    
    private void animate(int elapsed, int textWidth, int limit) {
        int diff;
        // Text that fits is pinned to offset 0, and its direction and timer are left alone.
        if ((diff = textWidth - limit) <= 0) {
            animOffset = 0;
            return;
        }
        
        // The offset runs from -25 to overflow+25, and paintLabel clamps it to 0..overflow, so
        // each end pauses for 25 steps of 40, that is 1000 time units.
        diff += 25; // Overshoot margin at the end
        animTimer -= elapsed;
        
        // A long frame catches up in several steps: a timer of 0 with elapsed 100 moves three
        // pixels (-100, -60, -20, then 20).
        while (animTimer < 0) {
            if (animDirection == 1) {
                animOffset++;
            } else {
                animOffset--;
            }
            
            if (animOffset > diff) {
                animOffset = diff;
                animDirection = 0; // Bounce back
            } else if (animOffset < -25) {
                animOffset = -25;
                animDirection = 1; // Bounce forward
            }
            
            animTimer += 40; // One pixel step every 40 time units
        }
    }
    
    private void paintItem(Graphics graphics, int index, int x, int y, int w, int h, int baseX) {
        // Mode 1 ignores the stored text shift.
        int labelWidth = itemWidths[index];
        int textOffset = itemTextShifts[index];
        
        // Highlight selected item
        if (layoutMode == 1 && labelWidth > 0) {
            textOffset = 0;
        } else if (layoutMode == 0 && index == selectedIndex) {
            // The selection highlight spans the full content width from the menu's x, not just the
            // item's box.
            graphics.setColor(selectionColor);
            graphics.fillRect(baseX + contentPadX, y, contentWidth, h);
        }
        
        // Check blink
        boolean blinkOff = false;
        int[] pattern;
        
        if (blinkPatterns == null || (pattern = blinkPatterns[index]) == null) {
            blinkOff = false;
        } else {
            // Even entries of the pattern are visible durations and odd entries are hidden: with
            // [500, 250], a tick count of 600 gives phase 600, which falls in entry 1, so the item
            // is hidden.
            int total = 0;
            for (int p = 0; p < pattern.length; p++) {
                total += pattern[p];
            }
            int phase = tickCounter % total;
            int acc = 0;
            for (int p = 0; p < pattern.length; p++) {
                acc += pattern[p];
                if (phase < acc) {
                    blinkOff = (p & 1) == 1;
                    break;
                }
            }
        }
        
        // A hidden item skips its label and value, but its highlight is still drawn.
        if (blinkOff) {
            return;
        }
        
        // Draw text label
        paintLabel(graphics, index, x + textOffset, y, labelWidth, h);
        
        // Draw value for value selector item (type 5)
        if (itemTypes[index] == 5) {
            int valueW = valueLabelWidths[index];
            int valueShift = valueLabelShifts[index];
            // The value column is aligned to the right end of the row, which real layouts stretch
            // to the full content width.
            int labelX = x + w - valueW - valueShift;
            int labelIdx = valueIndexes[index];
            
            String label;
            if (valueLabels[index] != null &&
                    (label = valueLabels[index][labelIdx]) != null) {
                int labelDrawX = labelX + valueShift + 3;
                // The value text is centred vertically in the row and anchored at its left and top
                // (LEFT | TOP).
                int labelDrawY = y + (h - valueFontHeight >> 1);
                drawText(valueFont, graphics, label, labelDrawX, labelDrawY, 4 | 16);
            }
        }
    }
    
    private void paintLabel(Graphics graphics, int index, int x, int y, int w, int h) {
        String[] lines;
        
        // Index -2 stands for the title; any other index is an item.
        if (index == -2) {
            lines = titleLines;
        } else {
            lines = itemLines[index];
        }
        
        if (lines != null) {
            // The 3-pixel margin inside the box matches the 6 pixels added to widths in layout.
            x += 3;
            int fontH = itemFontHeight;
            Object[] fontSet = itemFont;
            
            if (index == -2) {
                fontH = titleFontHeight;
                fontSet = titleFont;
            } else if (layoutMode == 0) {
                fontH = valueFontHeight;
                fontSet = valueFont;
            }
            
            // Mode 1 items draw every visible wrapped line; the title and mode 0 rows draw only
            // their first line.
            if (index != -2 && layoutMode == 1) {
                // Mode 1: draw the visible wrapped lines
                int lineH = fontH + 3;
                int startY = y;
                int clipY = graphics.getClipY();
                int clipHeight = graphics.getClipHeight();
                
                int firstLine = 0;
                if (startY < clipY) {
                    firstLine = (clipY - startY) / lineH;
                }
                
                int endDraw;
                int lastLine = Math.min(firstLine +
                                ((endDraw = clipY + clipHeight - (startY + firstLine * lineH)) == 0 ?
                                        0 : (endDraw - 1) / lineH + 1),
                        itemLines[index].length);
                
                int shiftOffset = 0;
                int wrapOff = 0;
                if (layoutMode == 1) {
                    shiftOffset = itemTextShifts[index];
                    wrapOff = wrapOffsets[index];
                }
                
                for (int ln = firstLine; ln < lastLine; ln++) {
                    String s = itemLines[index][ln];
                    int lx = x;
                    int ly = startY + lineH * ln;
                    
                    // The first wrapOff lines take the stored shift; the others are centred when
                    // layoutFlags bit 1 is set, taking off the 3-pixel margin added earlier.
                    if (ln < wrapOff) {
                        lx += shiftOffset;
                    } else if ((layoutFlags & 1) != 0) {
                        lx += (w - stringWidth(fontSet, s) >> 1) - 3;
                    }
                    
                    drawText(fontSet, graphics, s, lx, ly, 4 | 16);
                }
            } else {
                // Single line with possible marquee
                int textY = y + (h - fontH >> 1);
                int textW;
                // The text fits when it is no wider than the box minus both margins.
                int fits = (textW = stringWidth(fontSet, lines[0])) <= w - 6 ? 1 : 0;
                
                int cx = graphics.getClipX();
                int cy = graphics.getClipY();
                int cw = graphics.getClipWidth();
                int ch = graphics.getClipHeight();
                
                if (fits == 0) {
                    int right = cx + cw;
                    int bottom = cy + ch;
                    int maxLeft = Math.max(cx, x);
                    int maxTop = Math.max(cy, y);
                    // The clip becomes the overlap of the current clip and the text area; the max
                    // guards give a zero-size clip when they do not overlap.
                    graphics.setClip(
                            maxLeft,
                            maxTop,
                            Math.max(maxLeft, Math.min(right, x + (w - 6))) - maxLeft,
                            Math.max(maxTop, Math.min(bottom, y + h)) - maxTop
                    );
                    
                    if (index == -2) {
                        if (titleScrollX >= 0) {
                            // The marquee offset is capped at the overflow, so the end of the text
                            // stops at the right margin; negative offsets leave the text at its
                            // start.
                            x -= Math.min(textW - (titleWrapWidth - 6), titleScrollX);
                        }
                    } else if (index == selectedIndex && selScrollX >= 0) {
                        // Only the selected item scrolls; other overflowing rows stay at their
                        // start, clipped.
                        x -= Math.min(textW - (itemWidths[index] - 6), selScrollX);
                    }
                }
                
                drawText(fontSet, graphics, lines[0], x, textY, 4 | 16);
                // The clip from before the marquee is restored.
                graphics.setClip(cx, cy, cw, ch);
            }
        }
    }
    
    private void resetSoftKeys() {
        // Pending GameView input is cleared before the keys are registered again.
        GameView.clearPending();
        
        int state = 0;
        // The guards allow for a missing array and for a selection of -1 or out of range.
        if (itemStates != null && selectedIndex < itemStates.length && selectedIndex != -1) {
            state = itemStates[selectedIndex];
        }
        
        // A disabled selection (state 1) does not get the left soft key registered.
        if (softKeys[0] != -1 && state != 1) {
            GameView.selectItem(softKeys[0], 0);
        }
        
        if (softKeys[1] != -1) {
            GameView.selectItem(softKeys[1], 0);
        }
        
        // Mode 1 always goes back to the top here.
        if (layoutMode == 1) {
            scrollOffset = 0;
        }
        
        // The selection marquee timer restarts.
        selScrollTimer = 0;
    }
    
    private int nextSelectable(int index) {
        if (itemCount == 0) {
            return -1;
        }
        
        // Each index is probed once, starting after the given one and ending with the index
        // itself: with 4 items and index 2, the order is 3, 0, 1, 2. It returns -1 when none is
        // selectable.
        int remaining = itemCount;
        do {
            index = (index + 1) % itemCount;
            int prevRemaining = remaining;
            remaining = prevRemaining - 1;
            if (prevRemaining <= 0) {
                return -1;
            }
        } while (!isSelectable(index));
        
        return index;
    }
    
    private int prevSelectable(int index) {
        if (itemCount == 0) {
            return -1;
        }
        
        // -1 is treated as 0, so the backward search starts at the last item: with 4 items, the
        // order is 3, 2, 1, 0.
        if (index == -1) {
            index = 0;
        }
        
        int remaining = itemCount;
        do {
            index = (index + itemCount - 1) % itemCount;
            int prevRemaining = remaining;
            remaining = prevRemaining - 1;
            if (prevRemaining <= 0) {
                return -1;
            }
        } while (!isSelectable(index));
        
        return index;
    }
    
    private boolean isSelectable(int index) {
        // Empty slots (-1) and any type other than 0 and 5 are skipped.
        if (itemTypes[index] != 0 && itemTypes[index] != 5) {
            return false;
        }
        return true;
    }
    
    private static String[] wrapLines(String text, int maxWidth, int unused1, int unused2) {
        // Long words with no space may break after '.' or '/'.
        char[] breakChars = {'.', '/'};
        
        Object[] fontSet = wrapFontSet;
        boolean useOutline = false;
        // Outlined fonts are 2 pixels wider, so the width limit shrinks to match.
        if (((boolean[]) fontSet[0])[0]) {
            useOutline = true;
        }
        int limit = maxWidth - (useOutline ? 2 : 0);
        
        int lineStart = 0;
        int lineEnd = 0;
        int textLength = text.length();
        Vector lineVector = new Vector();
        
        // Empty text produces one empty line, because the loop below never runs.
        if (text.length() == 0) {
            lineVector.addElement(text);
        }
        
        while (lineEnd < textLength) {
            // The search is for the two-character sequence backslash then n, which is why two
            // characters are skipped after each segment.
            if ((lineEnd = text.indexOf("\\n", lineStart)) == -1) {
                lineEnd = textLength;
            }
            
            int done = 0;
            while (done == 0) {
                int cursor = lineStart;
                int measured = 0;
                int lastSpace = -1;
                int cap = limit;
                
                // Characters are added until the width passes the limit or the segment ends;
                // lastSpace holds the position just after the most recent space.
                while (measured <= cap && cursor < lineEnd) {
                    char ch = text.charAt(cursor);
                    measured += ((Font) wrapFontSet[2]).charWidth(ch);
                    
                    cursor++;
                    if (ch == ' ') {
                        lastSpace = cursor;
                    }
                }
                
                // The rest of the segment fits, so this is its last line.
                if (cursor == lineEnd && measured <= cap) {
                    done = 1;
                } else if (lastSpace != -1) {
                    // The break falls at the last space, which is left out of the line and skipped
                    // afterwards.
                    cursor = lastSpace - 1;
                } else {
                    // With no space, the overflowing character starts the next line, unless a '.'
                    // or '/' further back allows a break after it; for example "abc/defgh"
                    // overflowing at 'g' gives "abc/".
                    cursor--;
                    int found = 0;
                    int back = cursor;
                    
                    while (back > lineStart && found == 0) {
                        int j;
                        char bc = text.charAt(back);
                        j = breakChars.length;
                        while (--j >= 0 && found == 0) {
                            if (bc == breakChars[j]) {
                                cursor = back + 1;
                                found = 1;
                            }
                        }
                        back--;
                    }
                }
                
                lineVector.addElement(text.substring(lineStart, cursor));
                
                // After a finished segment the two-character marker is skipped; after a space
                // break the space is skipped.
                if (done != 0 && cursor < textLength) {
                    cursor += 2;
                } else if (lastSpace != -1) {
                    cursor++;
                }
                
                lineStart = cursor;
            }
        }
        
        String[] result = new String[lineVector.size()];
        for (int k = 0; k < result.length; k++) {
            result[k] = (String) lineVector.elementAt(k);
        }
        
        // The static font is cleared, so each caller must set it again before wrapping.
        wrapFontSet = null;
        return result;
    }
    
    /**
     * Clears all items from the menu.
     */
    public final void clearItems() {
        // Does nothing before initItems; values, states and blink patterns survive.
        if (itemTypes != null) {
            for (int i = 0; i < itemCount; i++) {
                removeItem(i);
            }
        }
    }
    
    /**
     * Sets a blink pattern for the specified item.
     *
     * @param index  Item index.
     * @param pattern Blink timing array (even indices = visible duration, odd = hidden duration).
     */
    public final void setBlinkPattern(int index, int[] pattern) {
        // The array is created at the current item count on first use.
        if (blinkPatterns == null) {
            blinkPatterns = new int[itemCount][];
        }
        blinkPatterns[index] = pattern;
    }
    
    public static void markUnset(int[] states) {
        // Only entry 2 of the given array is written.
        states[2] = -1;
    }
    
    public static int remapKey(int key) {
        // 2 maps to itself, 3 to 0, and every other key to 3.
        if (key == 2) {
            return 2;
        }
        if (key == 3) {
            return 0;
        }
        return 3;
    }
    
    public static void initState(Object[] state) {
        // The state needs at least five slots: [0] flags, [1] counts, [2] timer and indices, [3]
        // labels, [4] the bar animation; the arrays are created before resetCounts writes into
        // them.
        state[0] = new boolean[3];
        state[2] = new int[4];
        state[1] = new int[4];
        resetCounts(state);
        sprites = new Animation[1];
        sprites[0] = Animation.getAnimationById(65554);
        // Sprite and bar animations are loaded by id; a timer of -1 marks the state inactive for
        // isActive.
        state[4] = Animation.getAnimationById(65555);
        ((int[]) state[2])[0] = -1;
        ((boolean[]) state[0])[0] = false;
        initLabels(state);
    }
    
    public static void release(Object[] state) {
        // Drops the animation references set by initState.
        state[4] = null;
        sprites = null;
    }

    public static final void initLabels(Object[] state) {
        // Only one label exists, loaded through GameView.
        state[3] = new String[1];
        ((String[]) state[3])[0] = GameView.loadText(128);
    }

    public static final void paintState(Object[] state, Graphics graphics) {
        // Nothing is drawn while every count is zero and the timer is inactive.
        if (isEmpty(state) && !isActive(state)) {
            return;
        }
        // Flag [0][2], set by resetCounts, gates all drawing.
        if (!((boolean[]) state[0])[2]) {
            return;
        }
        
        int canvasWidth = GameView.getCanvasWidth();
        int canvasHeight = GameView.getCanvasHeight();
        int barHeight;
        // The bar grows with the timer up to 300, scaled to a fifth of the canvas height: canvas
        // 320 and timer 150 give 150*64/300 = 32; at 300 it gives 64-12 = 52. A timer of -1 gives
        // 0.
        if (isMax(state)) {
            barHeight = ((int[]) state[2])[0] * (GameView.getCanvasHeight() / 5) / 300 - 12;
        } else {
            barHeight = ((int[]) state[2])[0] * (GameView.getCanvasHeight() / 5) / 300;
        }
        
        ((Animation) state[4]).draw(graphics, 0, canvasHeight - barHeight);
        
        // Only the bar animation is drawn while inactive.
        if (((int[]) state[2])[0] == -1) {
            return;
        }
        
        graphics.setColor(0x6A2F1F);
        graphics.fillRect(0, canvasHeight - barHeight, canvasWidth, barHeight);

        int activeCount;
        // Icons are only drawn when some count is positive.
        if ((activeCount = countPositive(state)) == 0) {
            return;
        }
        
        int halfW = canvasWidth >> 1;
        int iconY = GameView.getCanvasHeight() - sprites[0].getBoundHeight();
        
        // Calculate scroll/highlight position
        int shiftX = ((int[]) state[2])[3] == -1 ?
                0 : ((int[]) state[2])[3] * 5 / 300;
        int extra = 0;
        int cur = ((int[]) state[2])[1];
        
        // While sliding, flag [0][1] centres entry [2][2] with one extra icon on the left;
        // otherwise the slide is mirrored as 5 minus the shift.
        if (((int[]) state[2])[3] >= 0) {
            if (((boolean[]) state[0])[1]) {
                cur = ((int[]) state[2])[2];
                extra = 1;
            } else {
                extra = 1;
                shiftX = -shiftX + 5;
            }
        }
        
        // For one positive count, half and rightCount are both 0, so only the centre icon is
        // drawn.
        int half = (activeCount - 1) / 2;
        int rightCount = (activeCount & 1) == 1 ? half : half + 1;
        int iconX = halfW + shiftX;
        int drawn = 0;
        
        // Draw items to the left
        while (drawn < half + extra) {
            // The left index steps down and stays at 0.
            if (--cur < 0) {
                cur++;
            }
            
            // Only positive counts are drawn, 5 pixels apart, moving left.
            if (((int[]) state[1])[cur] > 0) {
                iconX -= 5;
                paintCounter(state, graphics, iconX, iconY, cur);
                drawn++;
            }
        }
        
        // Draw center item (scrolling or highlighted)
        int centerX = halfW + shiftX;
        int centerIdx;
        if (((int[]) state[2])[3] >= 0 && ((boolean[]) state[0])[1]) {
            centerIdx = ((int[]) state[2])[2];
        } else {
            centerIdx = ((int[]) state[2])[1];
        }
        // The centre icon sits at the middle of the canvas plus the slide.
        paintCounter(state, graphics, centerX, iconY, centerIdx);
        
        // Draw items to the right
        int rightDrawn = 0;
        while (rightDrawn < rightCount) {
            if (((int[]) state[1])[0] > 0) {
                centerX += 5;
                paintCounter(state, graphics, centerX, iconY, 0);
                rightDrawn++;
            }
        }
        
        // Draw the label of the current entry
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        // The label of entry [2][1] is drawn centred horizontally, with its bottom on the top of
        // the bar (HCENTER | BOTTOM).
        drawText(
                GameScreen.colorSet,
                graphics,
                ((String[]) state[3])[((int[]) state[2])[1]],
                halfW,
                canvasHeight - barHeight,
                1 | 32
        );
    }
    
    private static void paintCounter(Object[] state, Graphics graphics, int x, int y, int index) {
        // Entries 5 and 6 show only their number, with no icon.
        if (index != 6 && index != 5) {
            sprites[index].draw(graphics, x, y + 2);
        }
        
        // The count is drawn 3 pixels left of x with its right bottom corner as the anchor point
        // (RIGHT | BOTTOM).
        drawText(
                GameScreen.colorSet,
                graphics,
                "" + ((int[]) state[1])[index],
                x - 3,
                y + 5 - 1,
                0x20 | 8
        );
    }
    
    public static final void addAmount(Object[] state, int index, int amount) {
        ((int[]) state[1])[index] += amount;
    }
    
    public static final void decrementCount(Object[] state, int index) {
        // Entry 6 is never decremented.
        if (index != 6) {
            ((int[]) state[1])[index]--;
        }
    }
    
    /**
     * Resets count 0, sets the slide entry [2][3] to -1 and enables drawing.
     */
    public static final void resetCounts(Object[] state) {
        for (int i = 0; i < 1; i++) {
            ((int[]) state[1])[0] = 0;
        }
        ((int[]) state[2])[3] = -1;
        ((boolean[]) state[0])[2] = true;
    }
    
    public static final void updateState(Object[] state) {
        // Nothing changes while drawing is disabled.
        if (!((boolean[]) state[0])[2]) {
            return;
        }
        
        // The first update after initState moves the timer from -1 to 0, raises flag [0][0] and
        // starts the entry index at 0.
        if (((int[]) state[2])[0] == -1) {
            ((int[]) state[2])[0] = 0;
            ((boolean[]) state[0])[0] = true;
            ((int[]) state[2])[1] = 0;
            
            if (!isEmpty(state)) {
                do {
                    ((int[]) state[2])[1] = 0;
                } while (((int[]) state[1])[((int[]) state[2])[1]] == 0);
            }
            
            ((int[]) state[2])[2] = ((int[]) state[2])[1];
        } else if (((int[]) state[2])[0] == 300) {
            // Reaching 300 clears pending GameView input and lowers flag [0][0].
            GameView.clearPending();
            ((boolean[]) state[0])[0] = false;
        }
    }
    
    public static final boolean isActive(Object[] state) {
        // -1 is the inactive marker set by initState.
        if (((int[]) state[2])[0] != -1) {
            return true;
        }
        return false;
    }
    
    public static final boolean isMax(Object[] state) {
        // 300 is the top of the timer range used by updateState and paintState.
        if (((int[]) state[2])[0] == 300) {
            return true;
        }
        return false;
    }
    
    public static final boolean isEmpty(Object[] state) {
        // Only count 0 is checked.
        for (int i = 0; i < 1; i++) {
            if (((int[]) state[1])[0] != 0) {
                return false;
            }
        }
        return true;
    }
    
    public static final int countPositive(Object[] state) {
        int count = 0;
        // The result is 0 or 1, since only count 0 is examined.
        for (int i = 0; i < 1; i++) {
            if (((int[]) state[1])[0] > 0) {
                count++;
            }
        }
        return count;
    }
    
    /** Returns shared slot state. */
    public static Object[] getSharedState() {
        // The three slots match the layout that initSlots fills.
        if (sharedState == null) {
            sharedState = new Object[3];
        }
        return sharedState;
    }
    
    public static final void initSlots(Object[] slots, Object[] map) {
        // Three parallel arrays with one entry per map tile: [0] a type, where -1 is empty and -2
        // holds an amount, [1] the amount and [2] an accumulated time.
        slots[0] = new int[Animation.getTileCount(map)];
        slots[1] = new int[Animation.getTileCount(map)];
        slots[2] = new int[Animation.getTileCount(map)];
        
        // Every tile starts empty with amount 0; times stay 0 from array creation.
        for (int i = ((int[]) slots[0]).length - 1; i >= 0; i--) {
            ((int[]) slots[0])[i] = -1;
            ((int[]) slots[1])[i] = 0;
        }
    }
    
    public static final void setSlot(Object[] slots, int index, int type, int value) {
        // Only type -2 is accepted; other types leave the slot unchanged.
        if (type == -2) {
            ((int[]) slots[0])[index] = type;
            ((int[]) slots[1])[index] = value;
        }
    }
    
    public static final int getSlotValue(Object[] slots, int index) {
        // Non -2 tiles report 0.
        if (((int[]) slots[0])[index] == -2) {
            return ((int[]) slots[1])[index];
        }
        return 0;
    }
    
    public static final void takeFromSlot(Object[] slots, int index, int amount) {
        // The amount floors at 0, and an emptied tile goes back to -1: 3 minus 5 gives 0, so the
        // type becomes -1.
        if (((int[]) slots[0])[index] == -2) {
            ((int[]) slots[1])[index] =
                    Math.max(0, ((int[]) slots[1])[index] - amount);
            
            if (((int[]) slots[1])[index] == 0) {
                ((int[]) slots[0])[index] = -1;
            }
        }
    }
    
    public static final void clearSlot(Object[] slots, int index) {
        new StringBuffer()
                .append("removeMoneyForGoldVein mType ")
                .append(((int[]) slots[0])[index])
                .append(" mSubType[ mapIndex ] ")
                .append(((int[]) slots[1])[index])
                .toString();
        
        // One unit is taken through takeFromSlot, which empties the tile when the amount reaches
        // 0.
        if (((int[]) slots[0])[index] == -2) {
            takeFromSlot(slots, index, 1);
        }
    }
    
    public static final void reduceSlot(Object[] slots, int index) {
        // Removes a quarter, rounded down: 10 becomes 8, and 3 stays 3.
        if (((int[]) slots[0])[index] == -2 && ((int[]) slots[1])[index] > 0) {
            ((int[]) slots[1])[index] = ((int[]) slots[1])[index] -
                    (((int[]) slots[1])[index] * 25) / 100;
        }
    }
    
    public static final void addToSlot(Object[] slots, int index, int amount) {
        // Empty tiles become type -2; tiles of any other type are left alone.
        if (((int[]) slots[0])[index] == -2 || ((int[]) slots[0])[index] == -1) {
            ((int[]) slots[0])[index] = -2;
            ((int[]) slots[1])[index] += amount;
        }
    }
    
    public static final int addTimeToAll(Object[] slots, int time) {
        // Every tile's time grows by the given amount and is capped at 9999999; the method returns
        // -1.
        for (int i = ((int[]) slots[0]).length - 1; i >= 0; i--) {
            ((int[]) slots[2])[i] =
                    Math.min(((int[]) slots[2])[i] + time, 9999999);
        }
        return -1;
    }
    
    public static void initFont(Object[] fontSet, Font font, int color, int outline) {
        // Builds the font-set layout that stringWidth, fontHeight, drawText and wrapLines read.
        fontSet[0] = new boolean[1];
        fontSet[1] = new int[2];
        
        // An outline colour of -1 turns outlining off; any other value makes drawText outline the
        // text by one pixel.
        fontSet[2] = font;
        ((int[]) fontSet[1])[0] = color;
        ((int[]) fontSet[1])[1] = outline;
        
        ((boolean[]) fontSet[0])[0] = outline != -1;
    }
    
    public static final int stringWidth(Object[] fontSet, String text) {
        int width = ((Font) fontSet[2]).stringWidth(text);
        // Outlined text is 2 pixels wider, one pixel on each side.
        return width + (((boolean[]) fontSet[0])[0] ? 2 : 0);
    }
    
    public static final int fontHeight(Object[] fontSet) {
        // Outlined text is also 2 pixels taller.
        return ((Font) fontSet[2]).getHeight() +
                (((boolean[]) fontSet[0])[0] ? 2 : 0);
    }
    
    public static final void drawText(Object[] fontSet, Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setFont((Font) fontSet[2]);
        // The caller's colour is restored at the end.
        int color = graphics.getColor();
        
        if (((boolean[]) fontSet[0])[0]) {
            // For outlined text, the anchor point moves one pixel inward (LEFT right, RIGHT left,
            // TOP down, BOTTOM up) so the outline stays inside the 2 extra pixels that were
            // measured.
            if ((anchor & 4) != 0) {
                x++;
            } else if ((anchor & 8) != 0) {
                x--;
            }
            
            if ((anchor & 16) != 0) {
                y++;
            } else if ((anchor & 32) != 0) {
                y--;
            }
            
            // The outline is four copies offset by one pixel up, left, right and down, drawn in
            // the outline colour.
            graphics.setColor(((int[]) fontSet[1])[1]);
            graphics.drawString(text, x - 0, y - 1, anchor);
            graphics.drawString(text, x - 1, y - 0, anchor);
            graphics.drawString(text, x + 1, y + 0, anchor);
            graphics.drawString(text, x + 0, y + 1, anchor);
        }
        
        // The main text is drawn on top in the text colour.
        graphics.setColor(((int[]) fontSet[1])[0]);
        graphics.drawString(text, x, y, anchor);
        graphics.setColor(color);
    }
    
    /**
     * Returns three times the given count.
     * @param count Number of units
     * @return count * 3
     */
    public static int scaledWidth(int count) {
        // Adds 3 once per unit, so 4 gives 12, and zero or a negative count gives 0.
        int total = 0;
        for (int i = 0; i < count; i++) {
            total += 3;
        }
        return total;
    }
}
