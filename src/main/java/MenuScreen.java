/*
 * Holds static state for a set of paged link menus. readLinks splits a stored "!.!"-separated
 * string into per-page URLs. buildMenu turns those links, plus text and image resource ids, into
 * one SelectMenu per non-null link, and also builds shared help and back menus. run tries to open
 * the current url. After buildMenu drops null entries, links and menuItems stay parallel by index,
 * so buildMenu must run before either array is indexed.
 */
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Runnable {

    static SelectMenu activeMenu;
    static SelectMenu[] menuItems;
    static String url;
    static int pageIndex;
    static int selected;
    static int lastKey;
    public static int version;
    static String[] links;
    static SelectMenu backMenu;
    static SelectMenu helpMenu;
    static Image leftIcon;
    static Image rightIcon;
    static int menuTop;
    static int[][] layout;
    static int linkCount;
    static int animTime;
    
    /**
     * Asks MidletHolder to open the current url; only when that call returns false is selected
     * reset to -1.
     */
    public final void run()
    {
        if(MidletHolder.openUrl(url)) return;
        selected = -1;
    }

    public static String[] readLinks()
    {
        String rawLinks;
        // With no stored link string, the result is one literal "none" entry, not the null that a
        // parsed "none" segment gives below.
        if((rawLinks = GameView.getString(5)) == null) {
            return new String[] {
                "none"
            };
        }
        // count the "!.!"-separated entries
        int count = 0;
        int nextDelim;
        // Counts segments: "a!.!b" gives 2, a trailing delimiter as in "a!.!" adds none, and an
        // empty string gives 0, leaving the result array empty.
        for(int searchPos = 0; searchPos < rawLinks.length(); searchPos = nextDelim + 3)
        {
            count++;
            if((nextDelim = rawLinks.indexOf("!.!", searchPos)) == -1) break;
        }
        String[] links = new String[count];
        int currentPos = 0;
        String lang = GameView.loadText(462);
        for(int idx = 0; idx < links.length; idx++)
        {
            int nextPos;
            if((nextPos = rawLinks.indexOf("!.!", currentPos)) == -1) nextPos = rawLinks.length();
            String link = "nolink";
            // An empty segment, such as between two adjacent delimiters, stays "nolink"; a segment
            // reading "none" becomes null, so buildMenu drops it.
            if(currentPos < nextPos)
            {
                link = rawLinks.substring(currentPos, nextPos);
                if("none".equals(link)) link = null;

                else
                if("nolink".equals(link))
                    link = "nolink";
                
                else {
                    // Appends each tracking parameter the segment lacks; the language check looks
                    // for "lng" without "=", so any occurrence of that text suppresses it.
                    if(link.indexOf("aid=") == -1) link += "&aid=4";
                    if(link.indexOf("clk=") == -1) link += "&clk=0";
                    if(link.indexOf("car=") == -1) link += "&car=" + GameView.getString(2);
                    if(link.indexOf("lng") == -1)  link += "&lng=" + lang;
                }
            }
            links[idx] = link;
            // Steps past the three-character delimiter; after the last segment this points beyond
            // the string, but the loop is bounded by the count.
            currentPos = nextPos + 3;
        }

        return links;
    }

    public static void buildMenu(int titleIds[], int titleImgIds[],
                                   int footerIds[], int footerImgIds[],
                                   String links[], int selectKey, int backKey)
    {
        // Each resource array is read at the indexes of links, so none of them may be shorter than
        // links.
        int count = titleIds.length;
        String titleStrs[] = new String[count];
        Image titleImgs[] = new Image[count];
        String footerStrs[] = new String[count];
        Image footerImgs[] = new Image[count];
        for(int i = 0; i < count; i++) {
            titleStrs[i] = GameView.loadText(titleIds[i]);
            titleImgs[i] = GameView.loadImage(titleImgIds[i]);
            footerStrs[i] = GameView.loadText(footerIds[i]);
            footerImgs[i] = GameView.loadImage(footerImgIds[i]);
        }
        MenuScreen.links = links;
        linkCount = 0;
        for(int i = 0; i < links.length; i++) {
            if(links[i] != null) linkCount++;
        }
        menuTop = 34;
        int arrowGap = 0;
        // Arrows are only loaded when there are two or more link menus; their widths plus 10 are
        // subtracted from each link menu's layout width.
        if(linkCount > 1) {
            leftIcon = GameView.loadImage(0x10003);
            rightIcon = GameView.loadImage(0x10004);
            arrowGap = leftIcon.getWidth() + rightIcon.getWidth() + 10;
        }
        // Compacts the links: from {a, null, b}, a and b land at 0 and 1 in both links and
        // menuItems, while i still selects their text.
        MenuScreen.links = new String[MenuScreen.linkCount];
            menuItems = new SelectMenu[MenuScreen.linkCount];
        int menuIdx = 0;
        for(int i = 0; i < links.length; i++) {
            if(links[i] != null) {
                MenuScreen.links[menuIdx] = links[i];
                String titleText = null;
                if(titleStrs[i] != null) titleText = titleStrs[i];
                String footerText = null;
                // The footer gets a hint text appended; a null footer stays null.
                if(footerStrs[i] != null) footerText = footerStrs[i] + GameView.getHintText(2);
                SelectMenu m = new SelectMenu();
                m.initItems(1, 2, 0);
                m.setTitle(titleText, null, 1);
                m.setItem(0, 1, footerText, 0);
                m.setSoftKey(34, 0);
                m.setSoftKey(5, 1);
                m.relayout(GameView.getCanvasWidth() - arrowGap, GameView.getCanvasHeight());
                menuItems[menuIdx] = m;
                menuIdx++;
            }
        }

        // The help and back menus share title text 51, differ only in body text, and use the full
        // canvas width since they show no arrows.
        String title = GameView.loadText(51);
        helpMenu = new SelectMenu();
        helpMenu.initItems(1, 1, 0);
        helpMenu.setTitle(title, null, 1);
        helpMenu.setItem(0, 1, GameView.loadText(463), 0);
        helpMenu.setSoftKey(1, 0);
        helpMenu.relayout(GameView.getCanvasWidth(), GameView.getCanvasHeight());
        backMenu = new SelectMenu();
        backMenu.initItems(1, 1, 0);
        backMenu.setTitle(title, null, 1);
        backMenu.setItem(0, 1, GameView.loadText(464), 0);
        backMenu.setSoftKey(1, 0);
        backMenu.relayout(GameView.getCanvasWidth(), GameView.getCanvasHeight());
    }


}
