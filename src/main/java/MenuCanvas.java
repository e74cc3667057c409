import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main menu, text pager, message box and number pad share this canvas. Only one is drawn at a
 * time, checked in the order overlay, number pad, text page, message box, menu.
 */
public class MenuCanvas extends GameCanvas {
    Displayable resumeScreen;

    static int gridTop = 120;
    static int gridStep = 37;
    static int buttonSize = 32;
    static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Image cursorImage, overlayImage, backgroundImage;
    public static int levelOffset = 0;
    String[] menuItems =
    {
        "开始游戏", "读取进度", "保存进度", "帮助信息", "公司信息", "退出程序"
    };
    static String hintText;
    /**
     * A disabledIndex of -1 means no row is disabled. updateResumeItem sets it to 2 when there is
     * no game to resume.
     */
    int selectedIndex, disabledIndex = -1;
    boolean showingMessage = false;
    String messageTitle, messageLine1, messageLine2;

    /** Used for text message screens */
    String pageText;
    Displayable returnScreen;
    int scrollOffset;
    /**
     * Set by paint and read by keyPressed, so it reflects the page as last drawn.
     */
    boolean atScrollEnd;
    static byte flagByte;
    
    boolean inPasswordEntry = false;
    String passwordInput = "";

    /** Registers this canvas as the current instance */
    public MenuCanvas() {
        // Passing false keeps key events going to keyPressed, not only to the polled key state.
        super(false);
        // The newest canvas replaces the static instance. returnToMenu builds a fresh one each
        // time.
        instance = this;
    }

    /** Show a text page to the user
     * @param text Text to display, will be paged automatically
     * @param ret Screen to return to after displaying, can be null
     */
    public void showText(String text, Displayable ret) {
        pageText = text;
        returnScreen = ret;
        // A new page always starts at its first line.
        scrollOffset = 0;
        repaint();
    }

    /** Key event handler */
    public void keyPressed(int keyCode) {
        // While startApp is still loading, every key is dropped, including one that would close
        // the splash image.
        int action = GameMidlet.mapKeyToAction(keyCode);

        // if we are loading, ignore all key events
        if (GameMidlet.loading) return;

        // if the overlay image is displaying, stop displaying it
        if (overlayImage != null) {
            // Each dismissing step returns, so the key that closes the overlay or message does
            // nothing else.
            overlayImage = null;
            repaint();
            System.gc();
            return;
        }

        // if the message box is visible, hide it
        if (showingMessage) {
            showingMessage = false;
            repaint();
            return;
        }

        // On the number pad, digits are typed (5 too, before it counts as fire), back deletes the
        // last one or leaves the pad when there is none, and fire leaves it and starts at the
        // default level, as the pad's text says of a wrong password: none is checked here.
        if (inPasswordEntry) {
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) passwordInput += (char) keyCode;
            else if (action == 3 && passwordInput.length() > 0) passwordInput = passwordInput.substring(0, passwordInput.length() - 1);
            else if (action == 3) inPasswordEntry = false;
            else if (action == 1) {
                inPasswordEntry = false;
                selectedIndex = 0;
                activateItem(0);
            }
            repaint();
            return;
        }

        // Action 1 (fire) returns at once, so the key is not also handled as a game action below.
        // Action 3 (back) breaks and still reaches the second switch.
        switch (action) {
            // If fire key was pressed
            case 1:
                // Activate the selected menu item
                if (pageText == null) {
                    activateItem(selectedIndex);
                } else if (!atScrollEnd) {
                    // On a text page, fire moves down one line until paint has found the last
                    // page.
                    scrollOffset += 1;
                }
                repaint();
                return;

            // If the back soft key was pressed
            case 3:
                // If a text page is visible
                if (pageText != null) {
                    pageText = null;
                    // With no return screen, clearing pageText brings the menu back on the next
                    // paint.
                    if (returnScreen != null)
                        Game.display.setCurrent(returnScreen);
                    else repaint();
                } else if (null != resumeScreen) {
                    System.gc();
                    Game.display.setCurrent(resumeScreen);
                }
                break;
        }

        switch (getGameAction(keyCode)) {
            case GameCanvas.UP: // Previous menu item
                if (pageText == null) selectedIndex--;
                // The disabled row is skipped both before and after wrapping. With disabledIndex
                // 2, the selection goes 3 → 2 → 1; from 0 it wraps to 5.
                if (selectedIndex == disabledIndex) selectedIndex--;
                if (selectedIndex < 0) selectedIndex = menuItems.length - 1;
                if (selectedIndex == disabledIndex) selectedIndex--;
                if (scrollOffset > 0) scrollOffset -= 1;
                break;

            case GameCanvas.DOWN: // Next menu item
                if (pageText == null) selectedIndex++;
                // The same skip applies going down. With disabledIndex 2, the selection goes 1 → 2
                // → 3; from 5 it wraps to 0.
                if (selectedIndex == disabledIndex) selectedIndex++;
                if (selectedIndex > menuItems.length - 1) selectedIndex = 0;
                if (selectedIndex == disabledIndex) selectedIndex++;
                if (!atScrollEnd) scrollOffset += 1;
                break;

        }
        repaint();

    }

    /** Activate the selected menu item and start handling it
     * @param item Not used, the current selection is activated
     */
    public final void activateItem(int item) {
        // Handle the menu choice
            if (selectedIndex == 0) {
                // Branches test selectedIndex; the item argument is ignored. With no paused game,
                // a new one starts at level 1 and the start text is shown with the game as
                // its return screen. Otherwise the paused game is shown again.
                if (null == resumeScreen) {
                    GameMidlet.instance.game.level[0] = 1;
                    GameMidlet.instance.game.resetEvents();
                    GameMidlet.instance.game.initPlayerStats();
                    GameMidlet.instance.game.refreshView();
                    showText(GameMidlet.startLabel, GameMidlet.instance.game);
                } else Game.display.setCurrent(resumeScreen);
            }
         //读取进度
            if (selectedIndex == 1) {
                // When loadGame() returns false, the no-record message is shown and the screen
                // stays as it is.
                if(Game.instance.loadGame()){
                Game r = null;
                // resumeScreen is cast to Game here, so it must only ever hold a Game.
                if (null == resumeScreen) r = GameMidlet.instance.game;
                else r = (Game) resumeScreen;
                // The view and facing fields are read before loadMap and refreshObjects and
                // written back afterwards, so they keep their values across a load.
                short savedViewX = r.viewX;
                short savedViewY = r.viewY;
                short savedFacing = r.facing;
                r.loadMap(Game.mapIndex);
                r.refreshObjects();
                r.viewX = savedViewX;
                r.viewY = savedViewY;
                r.facing = savedFacing;
                Game.display.setCurrent(r);
              }
                else {
                    showingMessage = true;
                    messageTitle = "没有可用的记录！";
                    messageLine1 = "";
                    messageLine2 = "";
                    repaint();
                    // serviceRepaints makes the message visible before this method returns.
                    serviceRepaints();
                }
            }
            if (selectedIndex == 2) {
                // Without a running game, this row opens the number pad instead. The menu keeps
                // the row disabled in that state.
                if (null != resumeScreen) {
                    inPasswordEntry = false;
                    showingMessage = true;
                    if(Game.instance.saveGame()){
                    messageTitle = "保存成功！";
                    messageLine1 = "";
                    messageLine2 = "";
                }
                    else{
                    messageTitle = "存储空间不足！";
                    messageLine1 = "请释放存储空间";
                    messageLine2 = "并重新启动手机";
                  }
                    repaint();
                    serviceRepaints();
                } else {
                    inPasswordEntry = true;
                    passwordInput = "";
                    repaint();
                }
            }
            
            if (selectedIndex == 3) {
            // Items 3 and 4 show strings[1] and strings[2], loaded in startApp, and return to the
            // menu.
            showText(GameMidlet.loadLabel, null);
            }
            if (selectedIndex == 4) {
                  showText(GameMidlet.saveLabel, null);

            }




            if (selectedIndex == 5) {
                // destroyApp is empty, so notifyDestroyed is what ends the MIDlet.
                GameMidlet.instance.destroyApp(false);
                GameMidlet.instance.notifyDestroyed();
            }
    }

    /** Show the hint popup box */
    public final void showHint() {
        showText(hintText + "\r\n 【按右软键继续】", null);
    }

    /** Show notify handler, calls the garbage collector and hides the message box */
    public final void showNotify() {
        System.gc();
        // A message box never survives the canvas being hidden and shown again.
        showingMessage = false;
    }

    /** Returns the menu layout as x, y, row step and row height */
    public final Vector getLayout() {
        // Returns four Integers: left x 34, first row top 24, row step 32 and row box height 28.
        // Row i spans y 24+32i to 52+32i, so row 5 runs from 184 to 212.
        int x = 34;
        int y = 24;
        int rowStep = 32;
        int rowHeight = 28;
        Vector v = new Vector();
        v.addElement(new Integer(x));
        v.addElement(new Integer(y));
        v.addElement(new Integer(rowStep));
        v.addElement(new Integer(rowHeight));
        return v;
    }

    /** Touch event handler
     * @param x The x position of the event
     * @param y The y position of the event
     */
    public void pointerPressed(int x, int y) {
        if (GameMidlet.loading) return;
        if (inPasswordEntry) return;
        if (pageText != null) {
            // On a text page, a tap on the left soft key acts as back (-6). Anywhere else, the
            // upper half sends -1 and the lower half sends -2.
            if (GameMidlet.softKeyAt(this, x, y) == 3) keyPressed(-6);
            else {
                if (y < getHeight() / 2) keyPressed(-1);
                else keyPressed(-2);
            }
            return;
        }
        // if the overlay image is displaying, stop displaying it
        if (overlayImage != null) {
            overlayImage = null;
            repaint();
            System.gc();
            return;
        }
        if (showingMessage) {
            showingMessage = false;
            repaint();
            serviceRepaints();
            return;
        }

        // Get info on the menu and its buttons
        Vector v = getLayout();
        // Only y0 and rowStep are used for hit testing. The x position is not checked.
        int y0 = ((Integer) v.elementAt(1)).intValue(),
                rowStep = ((Integer) v.elementAt(2)).intValue();

        // Loop through each button
        for (int i = 0; i < menuItems.length; i++) {
            // Row i is hit when y lies strictly between y0+i*rowStep+2 and y0+(i+1)*rowStep+2, so
            // row 1 covers 58<y<90. A first tap selects the row; a tap on the selected row
            // activates it.
            if (y > ((y0 + i * rowStep) + 2) && y < ((y0 + (i + 1) * rowStep) + 2)) // if the touch screen location is located in a button
            {
                if (i == disabledIndex) continue;
                if (selectedIndex != i) {  // was this selected?
                    selectedIndex = i;
                    repaint();
                    return;
                }
               activateItem(selectedIndex);
            }
        }
    }
    
    /** Update screen handler. This handles the graphical state of the menu */
    public final void paint(Graphics g) {
        // The message box centres its lines using this large font's widths.
        Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        g.setFont(f);

        // If an overlay image is set, show it centred and return
        if (overlayImage != null) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(overlayImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }
        // If we haven't loaded our images, load them
        if (backgroundImage == null) {
            // Both images load together on the first menu paint. The backgroundImage check guards
            // both.
            cursorImage = GameMidlet.loadPatchedImage(8, 9);
            backgroundImage = GameMidlet.loadPatchedImage(2, 2);
        }

        // Fill background with colour
        g.setColor(0xaE9F6f);
        g.fillRect(0, 0, getWidth(), getHeight());
        Game.drawBackground(g, this);

        // Set the clip bounds to be for the whole screen
        g.setClip(0, 0, getWidth(), getHeight());
        // Displaying as in password entry menu
        if (inPasswordEntry) {
            g.setFont(smallFont);
            g.setColor(0x000000);
            g.drawString("请输入第三部", getWidth() / 2, 10, Graphics.TOP | Graphics.HCENTER);
            g.drawString("密码，如果密", getWidth() / 2, 25, Graphics.TOP | Graphics.HCENTER);
            g.drawString("码输入错误按", getWidth() / 2, 40, Graphics.TOP | Graphics.HCENTER);
            g.drawString("默认级别开始", getWidth() / 2, 55, Graphics.TOP | Graphics.HCENTER);
            // Display password input thus far
            g.setColor(0xFFffff);
            g.drawString(passwordInput, 2 * 13, 75, Graphics.TOP | Graphics.LEFT);
            // Draw the number keyboard
            for (int i = 0; i < 10; i++) {
                // Draw the shadow
                g.setColor(0x000000);
                // Ten keys in two rows of five. A row is 4*37+32 = 180 px wide and centred, so on
                // a 240 px screen key i sits at x 30+(i%5)*37, y 120+(i/5)*37. Each face is drawn
                // 1 px in and 3 px smaller over a black shadow.
                g.fillRoundRect((getWidth() - gridStep * 4 - buttonSize) / 2 + (i % 5) * gridStep, gridTop + (i / 5) * gridStep, buttonSize, buttonSize, 5, 5);

                g.setColor(0xb6b7b7);
                g.fillRoundRect((getWidth() - gridStep * 4 - buttonSize) / 2 + 1 + (i % 5) * gridStep, gridTop + 1 + (i / 5) * gridStep, buttonSize - 3, buttonSize - 3, 5, 5);

                // Draw the number
                g.setColor(0x5a90ac);
                g.drawString(i + "", (getWidth() - gridStep * 4 - buttonSize) / 2 + (buttonSize - g.getFont().getHeight()) / 2 + (i % 5) * gridStep + 2, gridTop + (i / 5) * gridStep + (buttonSize - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
            // Draw the accept (right softkey) button
            GameMidlet.drawRightSoftKey(g, "确定");
            // The left soft key deletes while there is input and goes back when input is empty.
            if (passwordInput.length() > 0)
                GameMidlet.drawLeftSoftKey(g, "删除");
            else GameMidlet.drawLeftSoftKey(g, "返回");
        } else if (pageText != null) {
            g.setColor(0xFFffff);
            g.setFont(smallFont);

            // Clip to the text area
            g.setClip(0, 12, getWidth(), getHeight() - 24);

            // Paginate the string
            int line = 0, printed = 0;
            // The shared Game text buffer and position are overwritten on every paint of a page.
            Game.strings[0] = pageText;
            Game.textOffset = 0;
            while (!Game.isTextComplete(0)) {
                // Lines wrap to the screen width less 20 px. Lines before scrollOffset are wrapped
                // but not drawn, so every paint walks the text from its start.
                String text = Game.wrapText(0, getWidth() - 10 - 10);
                if (line < scrollOffset) {
                    line++;
                    continue;
                }
                line++;
                // Line n is drawn at y 12 + n*(font height + 6). The clip hides anything past the
                // text area.
                g.drawString(text, 2 * 6, 2 * 6 + printed * (smallFont.getHeight() + 3 * 2), Graphics.TOP | Graphics.LEFT);
                printed++;
            }
            // We are at the end if a screen hasn't filled
            if (printed > 6) atScrollEnd = false;
            else atScrollEnd = true;
            // Set clip to the whole screen to draw the back button
            g.setClip(0, 0, getWidth(), getHeight());

            GameMidlet.drawLeftSoftKey(g, "返回");
        } else if (showingMessage) {
            // Draw the popup message box
            g.setColor(0xFFffff);
            g.drawString(messageTitle, (getWidth() - f.stringWidth(messageTitle)) / 2, 35, Graphics.TOP | Graphics.LEFT);
            g.drawString(messageLine1, (getWidth() - f.stringWidth(messageLine1)) / 2, 55, Graphics.TOP | Graphics.LEFT);
            g.drawString(messageLine2, (getWidth() - f.stringWidth(messageLine2)) / 2, 75, Graphics.TOP | Graphics.LEFT);
            String returnPrompt = "请按任意键返回";
            g.drawString(returnPrompt, (getWidth() - f.stringWidth(returnPrompt)) / 2, 95, Graphics.TOP | Graphics.LEFT);
        } else {
            // Get info on the menu and its buttons, use it to compute clipping area
            Vector v = getLayout();
            int x0 = ((Integer) v.elementAt(0)).intValue(),
                    y0 = ((Integer) v.elementAt(1)).intValue(),
                    rowStep = ((Integer) v.elementAt(2)).intValue(),
                    rowHeight = ((Integer) v.elementAt(3)).intValue();

            // Print all menu items
            for (int i = 0; i < menuItems.length; i++) {
                if (i == disabledIndex)
                    g.setColor(0x98A19C);
                else
                    g.setColor(0x6E5736);
                // Each row is filled with the disabled or normal colour, outlined in black and
                // labelled 18 px in from its left edge.
                g.fillRect(x0, y0 + i * rowStep, getWidth() - 2 * x0, rowHeight);
                g.setColor(0x000000);
                g.drawRect(x0, y0 + i * rowStep, getWidth() - 2 * x0, rowHeight);
                g.setColor(0xFFffff);
                // Draw the menu text
                g.drawString(menuItems[i], x0 + 3 * 6, y0 + i * rowStep + 2, Graphics.TOP | Graphics.LEFT);
            }
            // Draw the cursor icon
            g.setClip(x0, y0 + (selectedIndex) * rowStep + 7, 2 * 8, 9);
            // The clip set above limits the cursor to a 16x9 area, 7 px below the top of the
            // selected row.
            g.drawImage(cursorImage, x0, y0 + (selectedIndex) * rowStep + 7, Graphics.TOP | Graphics.LEFT);
        }
        
    }

    /** The instance of this class */
    public static MenuCanvas instance;

    /** Switch the first item between start and continue; saving is disabled without a running game */
    public void updateResumeItem() {
        // Call this after resumeScreen changes, since both the first label and the disabled row
        // follow it.
        if (resumeScreen != null) {
            menuItems[0] = "继续游戏";
            disabledIndex = -1;
        } else {
            menuItems[0] = "开始游戏";
            disabledIndex = 2;
        }
    }

    public void pointerReleased(int x, int y) {
        // The message box, text pages and menu rows are pointerPressed's; a release serves only
        // the number pad.
        if (inPasswordEntry) {
            // On the number pad, the left soft key sends -6 (back) and the right one sends -5
            // (fire).
            if (GameMidlet.softKeyAt(this, x, y) == 3) keyPressed(-6);
            else if (GameMidlet.softKeyAt(this, x, y) == 1) keyPressed(-5);
            else {
                // 0-9
                for (int i = 0; i < 10; i++) {
                    if (
                            x > ((getWidth() - gridStep * 4 - buttonSize) / 2 + (i % 5) * gridStep) &&
                            x < (((getWidth() - gridStep * 4 - buttonSize) / 2 + (i % 5) * gridStep) + buttonSize - 3) &&
                            y > (gridTop + (i / 5) * gridStep) && y < ((gridTop + (i / 5) * gridStep) + buttonSize - 3)
                            ) {
                        // Key i sends KEY_NUM0+i, so key 7 sends 55. The hit box starts at the
                        // shadow edge and is buttonSize-3 wide and tall.
                        keyPressed(Canvas.KEY_NUM0 + i);
                    }
                }
            }
        }
    }
};
