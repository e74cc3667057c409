import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

// GameMidlet class - starts up the game, loads the resources and shows the menu.
public class GameMidlet
        extends MIDlet
{
    /** The current instance of the GameMidlet, since there is only one */
    static GameMidlet instance;

    /** Language strings */
    static String startLabel, loadLabel, saveLabel;

    /** Image slots */
    static Image[] images = new Image[4];

    /** Display instance */
    private Display display;

    /** Game instance */
    Game game;

    /** True while the app is loading, false otherwise */
    public static boolean loading = true;

    /** Stores image data */
    static byte[][] imageData;

    /** Stores the palette patch entries */
    static byte[][] patchData;

    /** Whether we started or not */
    static boolean started = false;

    // Dpad and soft key parameters //\\

    /** Position of the left soft key */
    static int leftButtonX = 0, leftButtonY = 220;

    /** Position of the right soft key */
    static int rightButtonX = 200, rightButtonY = 220;

    /** Dpad width and height */
    static int dpadWidth = 40, dpadHeight = 30;

    /** Sets reference to 'this' and gets the display. */
    public GameMidlet() {
        // Static helpers reach the single MIDlet through instance.
        instance = this;
        display = Display.getDisplay(this);
    }

    // Start and paused handling //\\
    public void startApp() {
        // startApp may run again after a pause. The started flag limits the loading sequence to
        // one run.
        if (started) return;
        readIndex();
        // Mask 0xFFffff selects up to 24 image entries, starting right after the patch entries.
        // readIndex runs first so that loadPatchedImage has patchData.
        loadImages(0, 0xFFffff);
        // Loading starts, key events are ignored until it is done
        loading = true;

        // Both waits count from this moment. The first splash therefore stays until at least 4 s
        // and the second until 6 s in total, however long loading took.
        long timeStart = System.currentTimeMillis();

        MenuCanvas splashScreen;
        splashScreen = new MenuCanvas();//main menu
        splashScreen.updateResumeItem();
        MenuCanvas.overlayImage = loadPatchedImage(0, 0);
        display.setCurrent(splashScreen);
        Game.display = display;
        game = new Game();
        Game.mapIndex = 240;
        game.loadStrings();
        // strings 0 to 3 are read right after loadStrings. The menu uses them for the start page,
        // items 3 and 4, and the hint.
        startLabel = game.strings[0];
        loadLabel = game.strings[1];
        saveLabel = game.strings[2];
        MenuCanvas.hintText = game.strings[3];
        while (System.currentTimeMillis() - timeStart < 4000) {};

        // show the second splash image
        MenuCanvas.overlayImage = loadPatchedImage(1, 1);
        // serviceRepaints paints the second splash at once, because the busy wait below blocks
        // this thread.
        splashScreen.repaint();
        splashScreen.serviceRepaints();
        while (System.currentTimeMillis() - timeStart < 6000) {};

        // Init the game data objects and images
        game.loadTileSet();
        game.boxImage = loadPatchedImage(3, 3);
        game.statusIcon = loadPatchedImage(4, 4);
        // Loading has finished, hide the images
        MenuCanvas.overlayImage = null;

        // Keys are accepted again only from here. By then overlayImage is null, so the next key
        // reaches the menu.
        loading = false;

        started = true;

        // Paint the screen
        splashScreen.repaint();
    }

    /** Go back to the menu screen */
    public final void returnToMenu() {
        // The new menu's resumeScreen is null, so it offers a new game and disables saving.
        Game.gameState = 4;
        MenuCanvas menu = new MenuCanvas();
        menu.updateResumeItem();
        display.setCurrent(menu);
        // The hint page is shown over the menu, and back returns to it.
        menu.showHint();
        game.resetEvents();
        game.initPlayerStats();
    }

    /** Not used. */
    public final void pauseApp() {}

    /** Not used. */
    public final void destroyApp(boolean unconditional) {}

    // Image loading and patching //\\

    /** Load an image from the stored data and return it. Data below index 6 is released, except index 2
     * @param index The index to use in the imageData array
     * @returns The decoded Image
     */
    public static final Image loadImage(int index) {
        // Decodes the bytes as stored, including any patch already written into them.
        Image i = Image.createImage(imageData[index], 0, imageData[index].length);
        // A released slot cannot be decoded again. Only index 2 and indexes 6 and up may be loaded
        // more than once.
        if (index < 6 && index != 2) imageData[index] = null;
        return i;
    }

    /** Load an image from the stored data and return it, but patch it first unless patchIndex is 255.
     * Data below index 6 is released, except index 2
     * @param index The index to use in the imageData array
     * @param patchIndex The index to use in the patch array
     * @returns The decoded Image
     */
    public static final Image loadPatchedImage(int index, int patchIndex) {
        int location = 0;
        if (patchIndex != 255) {
            // Apply a patch to the image data array
            location = patchData[patchIndex][0] * 256 + patchData[patchIndex][1];
            imageData[index][location - 4] = 'P';
            imageData[index][location - 3] = 'L';
            imageData[index][location - 2] = 'T';
            imageData[index][location - 1] = 'E';
            // Copy the rest of the patch entry in after the chunk name
                for (int i = 2; i < patchData[patchIndex].length; i++) imageData[index][location - 2 + i] = patchData[patchIndex][i];
        }
        // The patch is written into imageData in place, before this call may release the data.
        return loadImage(index);
    }

    // Index reading and proprietary resource storage //\\
    public final void readIndex() {
        // Any failure leaves patchData null or partly filled, and nothing is reported.
        try {
            // Layout: three skipped bytes, the entry count, the patch count, a two-byte big-endian
            // length per entry, then each entry's data preceded by one skipped byte.
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/ojp"));
            dis.read();        // header bytes, skipped
            dis.read();
            dis.read();
            int entries = dis.read(); // total number of entries
            int skip = dis.read();    // number of patch entries before the images
            patchData = new byte[skip][];
            short[] slen = new short[entries];
            for (int k = 0; k < entries; k++) {
                slen[k] = (short) (dis.read() * 256 + dis.read());
                // Only the first skip entries (the patch entries) are kept here. Image entries are
                // left for loadImages.
                if (k < skip) patchData[k] = new byte[slen[k]];
            }
            for (int i = 0; i < skip; i++) {
                dis.read();
                dis.readFully(patchData[i]);
            }

            dis.close();
            // Help garbage collector
            entries = 0;
            slen = null;
            dis = null;
            System.gc();
        }
        catch (Exception k) {        // errors are ignored
        }
    }

    // Partial image reading //\\
    public final void loadImages(int offset, int mask) {
        try {

            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/ojp"));
            //read the first 5 bytes
            dis.read();        // header bytes, skipped
            dis.read();
            dis.read();
            int entries = dis.read(); // total number of entries
            int skip = dis.read();    // number of patch entries before the images

            // Init the data array if it is null
            if (imageData == null) imageData = new byte[entries - skip][];
            // read the lengths of the entries
            short[] slen = new short[entries];

            // Allocate the data arrays selected by the mask
            int bitMask = 0x1;
            // Bit 0 of mask stands for the first entry at offset+skip; earlier entries use no bit.
            // Image entry k is stored in imageData[k-skip].
            for (int k = 0; k < entries; k++) {
                slen[k] = (short) (dis.read() * 256 + dis.read());
                if (k < offset + skip) continue;
                if ((bitMask & mask) > 0)
                    imageData[k - skip] = new byte[slen[k]];
                bitMask <<= 1;
            }

            // Read and store images until every selected one is read
            bitMask = 0x1;
            // Reading stops once every selected bit has been cleared, so trailing entries are
            // never read.
            for (int k = 0; k < entries && mask > 0; k++) {
                // One byte before each entry's data is skipped.
                dis.read();
                if (k < offset + skip) {
                    dis.skip(slen[k]);
                    continue;
                }

                if ((bitMask & mask) > 0) {
                    dis.readFully(imageData[k - skip]);
                    mask &= ~bitMask;
                }
                else {
                    dis.skip(slen[k]);
                }
                bitMask <<= 1;
            }

            // close the stream
            dis.close();
            // Help garbage collector
            entries = 0;
            slen = null;
            dis = null;
            System.gc();
        }
        catch (Exception k) {        // errors are ignored
        }
    }

    // Key mapping //\\

    /** Map a keycode to an action type 
     * @param keyCode The code to map
     * @returns 3 for the -6 soft key, 1 for fire (53 or -5), otherwise 0
     */
    public static final int mapKeyToAction(int keyCode) {
        // The 5 key fires like -5. -6 gives 3, the same value softKeyAt returns for the left
        // button.
        if (-6 == keyCode) return 3;
        if (GameCanvas.KEY_NUM5 == keyCode || -5 == keyCode)
            return 1;
        return 0;
    }

    /** Map a soft key code to a value
     * @param keyCode The code to map
     * @returns 4 for -6, 2 for -5, otherwise 0
     */
    public static final int mapSoftKey(int keyCode) {
        // Unlike mapKeyToAction, -6 gives 4 and -5 gives 2.
        if (-6 == keyCode) return 4;
        if (-5 == keyCode) return 2;
        return 0;
    }

    /** Draw the left soft key button
     * @param g Graphics context to draw the soft button on
     * @param name The name of this soft button
     */
    public static void drawLeftSoftKey(Graphics g, String name) {
        g.setColor(0xC0C0C0);
        // Soft keys are 39x19 boxes at fixed positions (0,220) and (200,220), with the label 3 px
        // inside.
        g.fillRect(leftButtonX, leftButtonY, 39, 19);
        g.setColor(0x000000);
        g.drawRect(leftButtonX, leftButtonY, 39, 19);
        g.drawString(name, leftButtonX + 3, leftButtonY + 3, Graphics.TOP | Graphics.LEFT);
    }

    /** Draw the right soft key button
     * @param g Graphics context to draw the soft button on
     * @param name The name of this soft button
     */
    public static void drawRightSoftKey(Graphics g, String name) {
        g.setColor(0xC0C0C0);
        g.fillRect(rightButtonX, rightButtonY, 39, 19);
        g.setColor(0x000000);
        g.drawRect(rightButtonX, rightButtonY, 39, 19);
        g.drawString(name, rightButtonX + 3, rightButtonY + 3, Graphics.TOP | Graphics.LEFT);
    }

    /** Determines which soft key button is at the given (x,y) coordinates
     * @param c The GameCanvas the touch happened on
     * @param x X position of the touch
     * @param y Y position of the touch
     * @returns 3 for the left button, 1 for the right button, otherwise 0
     */
    public static int softKeyAt(GameCanvas c, int x, int y) {
        // Bounds are strict. The left key spans x 1 to 38 and the right key from x 201 to the
        // screen width, both from y 221 to the screen bottom.
        if (x > leftButtonX && x < leftButtonX + 39) {
            if (y > leftButtonY && y < c.getHeight()) return 3;
        }
        if (x > rightButtonX && x < c.getWidth()) {
            if (y > rightButtonY && y < c.getHeight()) return 1;
        }
        return 0;
    }

    /** Returns the direction the dpad was pressed
     * @param c The GameCanvas to draw upon
     * @param x X position of the touch
     * @param y Y position of the touch
     * @param cx Reference point for the fallback direction (X axis)
     * @param cy Reference point for the fallback direction (Y axis)
     * @returns -1 for up, -2 for down, -3 for left, -4 for right
     */
    public static int dpadDirectionAt(GameCanvas c, int x, int y, int cx, int cy) {
        // The pad is centred at the bottom, 1 px above the edge. On a 240 px wide screen originX
        // is 100, and each arm cell of the 40x30 pad is 13 px wide and 10 px tall.
        int originX = (c.getWidth() - dpadWidth) / 2, originY = c.getHeight() - dpadHeight - 1;

        // Exact hits on an arm win, with the vertical arms checked first.
        if (x > originX + dpadWidth / 3 && x < originX + dpadWidth * 2 / 3) {
            if (y > originY && y < originY + dpadHeight / 3) return -1;
            if (y > originY + dpadHeight * 2 / 3 && y < originY + dpadHeight) return -2;
        }

        if (y > originY + dpadHeight / 3 && y < originY + dpadHeight * 2 / 3) {
            if (x > originX && x < originX + dpadWidth / 3) return -3;
            if (x > originX + dpadWidth * 2 / 3 && x < originX + dpadWidth) return -4;
        }

        // otherwise take the approximate direction from the reference point
        int a = x - cx, b = y - cy;

        // Otherwise the larger of |a| and |b|, compared squared, picks the axis. A tie goes
        // vertical, and a b of 0 counts as up.
        if (a >= 0) {        // right half
            if (a * a > b * b) return -4;  // right
            else if (b <= 0) return -1;       // up
            else return -2;                 // down
        }
        else {        // left half
            if (a * a > b * b) return -3;   // left
            else if (b <= 0) return -1;       // up
            else return -2;                 // down
        }
    }

    /** Draw a DPad on the screen
     * @param c The GameCanvas instance to draw upon
     * @param g The Graphics context to draw upon
     * @param keyCode The direction to highlight (-1 up, -2 down, -3 left, -4 right)
     */
    public static void drawDpad(GameCanvas c, Graphics g, int keyCode) {
        int originX = (c.getWidth() - dpadWidth) / 2, originY = c.getHeight() - dpadHeight - 1;
        int color = 0xC0C0C0, colorPressed = 0xFF8000;

        // UP
        g.setColor(color);
        if (keyCode == -1) g.setColor(colorPressed);
        // The four triangles cover the same thirds of the pad as the hit zones in dpadDirectionAt.
        g.fillTriangle(
                originX + dpadWidth / 2, originY,                                    // top
                originX + dpadWidth / 3, originY + dpadHeight / 3,                   // left
                originX + dpadWidth * 2 / 3, originY + dpadHeight / 3                // right
        );

        // LEFT
        g.setColor(color);
        if (keyCode == -3) g.setColor(colorPressed);
        g.fillTriangle(
                originX, originY + dpadHeight / 2,                   // left
                originX + dpadWidth / 3, originY + dpadHeight / 3,   // top
                originX + dpadWidth / 3, originY + dpadHeight * 2 / 3// bottom
        );

        // RIGHT
        g.setColor(color);
        if (keyCode == -4) g.setColor(colorPressed);
        g.fillTriangle(
                originX + dpadWidth, originY + dpadHeight / 2,                      // right
                originX + dpadWidth * 2 / 3, originY + dpadHeight / 3,              // top
                originX + dpadWidth * 2 / 3, originY + dpadHeight * 2 / 3           // bottom
        );

        // DOWN
        g.setColor(color);
        if (keyCode == -2) g.setColor(colorPressed);
        g.fillTriangle(
                originX + dpadWidth / 2, originY + dpadHeight,                      // bottom
                originX + dpadWidth / 3, originY + dpadHeight * 2 / 3,              // left
                originX + dpadWidth * 2 / 3, originY + dpadHeight * 2 / 3           // right
        );
    }
}
