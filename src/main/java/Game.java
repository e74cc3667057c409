/*
 * Runs the overworld and battle screen of the game on a full-screen canvas. A background thread
 * asks for a repaint about every 150 ms while the canvas is shown. Each paint takes the last key,
 * passes it either to the top event on the actorList stack or to player movement, then draws the
 * tile map, sprites, the player and the event stack. Events are byte arrays whose byte 4 holds
 * their kind (dialog 2, battle 3, map change 4, reward 5, list 8, status 11, shop 15 and others);
 * drawMenu starts, draws and advances them, while applyMenuChoice, finishMenu and applySelection
 * turn keys and list choices into state changes. loadMap reads the /oje and /ojm resources, and
 * through loadStrings /ojd, to fill the trigger areas, event objects, tile window, item, frame and
 * monster tables and the strings of the current map. Finished events are kept as ids in flags,
 * which saveGame and loadGame write to and read from a record store together with position, party
 * stats and item counts.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Game extends FullCanvas implements Runnable {

    /**
     * Display that paint hands a fresh MenuCanvas to when the menu soft key comes in.
     */
    static Display display;
    /**
     * Most recently built Game; the constructor assigns it after starting the repaint thread.
     */
    static Game instance;
    static int gameState;
    // ----- 地图状态 -----
    static short mapIndex;
    /**
     * mapGroup and mapIndex name the current map. loadMap takes the spawn entry whose group and
     * map match both, and drawMenu passes both to triggerMapEvents after a map change. Trigger
     * areas, event objects and strings are kept only when their map byte equals mapIndex or has
     * all four high bits set (& 240 == 240), which makes them valid on every map.
     */
    static short mapGroup;
    /**
     * Key to act on in the next paint; KEY_NUM0 means no key. keyPressed stores it. paint resets
     * it at once when an event takes it or movement is refused, and otherwise only after the key
     * is released, so a held direction repeats once per frame.
     */
    static int keyCode = Canvas.KEY_NUM0;
    static int lastKeyCode = Canvas.KEY_NUM0;
    /**
     * True while no key is down: keyPressed clears it and keyReleased sets it.
     */
    static boolean keyHeld = true;
    static long lastTick = 0;
    // 字符串表
    static String[] strings = new String[300];
    /**
     * menuLabels holds the row labels of the list event (kind 8); each row entry stores an index
     * into it. The strings table above is indexed by string id, filled per map by loadStrings, and
     * slots 7 and 8 are rewritten at run time with messages that dialogs built on the fly then
     * show.
     */
    static String[] menuLabels = new String[50];
    static Image tileSheetImage;
    /**
     * 16 x 16 tiles cut from the tile sheet by loadTileSet, numbered row by row; map cells and
     * sprite codes index it with their low 7 bits.
     */
    static Image[] tileImages;
    /**
     * Two pictures the single-target skill animation shows in turn at the left of the screen; each
     * stays null if loading it throws.
     */
    Image iconStart;
    Image iconEnd;
    // ----- 地图参数 -----
    static short viewX;
    /**
     * viewX and viewY are the world pixel of the screen's top left corner; loadMap and scrollView
     * keep them between the map minimum and the map maximum minus the screen size plus one tile.
     */
    static short viewY;
    /**
     * Height and width in tiles of the window of the map that loadMap copies into tileMap, (max -
     * min) / 16 + 1 in each direction.
     */
    static short mapRows;
    static short mapCols;
    /**
     * Tile size in pixels. The map loader also reads bounds and spawn points as tiles times 16, so
     * both must stay 16.
     */
    static short tileWidth = 16;
    static short tileHeight = 16;
    // ----- 屏幕参数 -----
    static int screenWidth = 176;
    /**
     * screenWidth and screenHeight are fixed, and the layout values below derive from them: panelY
     * = (208 - 108) / 2 = 50 and panelHeight = 208 - 2 * 50 - 8 = 100, the band the battle panel
     * covers.
     */
    static int screenHeight = 208;
    static int panelX = 0;
    static int panelY = (screenHeight - 108) / 2;
    /**
     * Vertical distance from the top of the battle panel to the first enemy; each further enemy
     * slot sits 12 px lower and 10 px further left.
     */
    static int battleOffsetY = 28;
    static int panelMargin = 8;
    static int fontBaseline = 13;
    static int panelWidth = screenWidth;
    static int panelHeight = screenHeight - 2 * panelY - 8;
    // 地图平铺数据
    byte[] tileMap;
    // 地图参数
    static int tilesetCount;
    /**
     * Player start position in pixels, read as tiles times 16 from the spawn entry loadMap
     * matches.
     */
    static int spawnX;
    static int spawnY;
    static int mapMinX;   // 地图左上角横坐标
    /**
     * World pixel of the last tile column or row of the map; ranges are inclusive, so isWalkableAt
     * accepts x up to mapMaxX + tileWidth - 1.
     */
    static int mapMaxX;
    static int mapMinY;
    static int mapMaxY;
    /**
     * Pixels scrollView keeps between the player and each screen edge; loadMap also puts the
     * camera this far up and left of the spawn point before clamping it.
     */
    short cameraMargin = 48;   // 视图跟转角色
    /**
     * Set whenever the map layer must be drawn again; drawScene repaints tiles, sprites and player
     * only while it is set and then clears it, while events draw every frame.
     */
    static boolean needsRedraw;
    /**
     * Number of records in spriteData; each record is spriteStride shorts (kind, code, x, y,
     * depth), so the 300 slots hold 60 records.
     */
    static short spriteCount;
    static int spriteStride = 5;
    short[] spriteData = new short[300];
    // ----- 菜单 -----
    static int menuWidth = 124;
    /**
     * Dialog box size and top. The constructor widens it to 176 - 8 = 168 and moves the top to 208
     * - 40 - 4 = 164, the bottom of the screen.
     */
    static int menuHeight = 40;
    static int menuY = 79;
    /**
     * Dialog spacing: lines are 15 px apart, the face sits iconPadX and textPadY inside the box,
     * and text starts at 2 + textX = 26.
     */
    static short lineHeight = 15;
    static short iconPadX = 2;
    static short textX = 24;
    static short textPadY = 4;
    /**
     * Lines shown per dialog page; drawMenu wraps the text into lineCount lines for each page.
     */
    static short lineCount = 2;
    /**
     * drawSubtitle puts up to charsPerLine + 1 = 10 characters on its first line and the rest on a
     * second.
     */
    static short charsPerLine = 9;
    static int textColor;
    /**
     * Size of the full-screen frame lists draw; one less than the screen so the outline stays on
     * it.
     */
    static int innerWidth;
    static int innerHeight;
    /**
     * Top left of the list rows; each row is lineSpacing px below the last and its text starts
     * textIndent px right of the cursor icon.
     */
    static short cursorX = 0;
    static short cursorY = 0;
    static short lineSpacing = 14;
    static short textIndent = 18;
    /**
     * Height of the list header bar: two small-font lines plus 4 px, the space drawSubtitle writes
     * into.
     */
    static int headerHeight = MenuCanvas.smallFont.getHeight() * 2 + 4;
    static int colorMax = 255;
    /**
     * Entry event lists read by loadMap: byte 0 is a group, byte 1 an entry id, and every later
     * byte an event id that triggerMapEvents pushes when group and entry match.
     */
    byte[][] mapLayers;
    /**
     * Number of event objects loaded for the current map.
     */
    static short objectCount;
    /**
     * Event objects of the current map and global ones, 27 bytes each: [0] id marked done when a
     * dialog closes, [1] id drawn beneath or owning a list, [2] id, [3] map, [4] kind, [5] flags
     * (1 remove, 2 has sprite, 8 done, 16 started, 32 persistent, 64 chained battle), [6] sprite
     * code, [9] and [10] tile y and x, kind data from [11].
     */
    byte[][] objectTable = new byte[110][];
    /**
     * Stack of running events; the last element not marked done (flag 8) is the top and receives
     * keys. Objects with flag 1 are swept out after each key and each draw.
     */
    Vector actorList = new Vector();
    /**
     * Number of used entries in flags.
     */
    static short flagCountTotal;
    /**
     * Ids of finished events as id + map * 256; objects whose id is listed start marked done when
     * a map loads, and saveFlag never adds an id twice.
     */
    short[] flags = new short[400];
    /**
     * Trigger areas of the current map: [0] map, bit 0 of [1] disables the area, [2]..[5]
     * inclusive tile rectangle x1, y1, x2, y2, [6] event count followed by the event ids.
     */
    byte[][] entityTable = new byte[110][];
    static short entityCount;
    /**
     * Per monster: code >> 10 selects the frame size and the image group (loaded as group 9 +
     * (code >> 10), image code & 255); bit 8 is read by drawSprite. drawMenu also indexes it by
     * party member to draw their sprites.
     */
    short[] monsterSpriteCodes;
    /**
     * Per monster: value % 50 is its level and value / 50 its kind; kind 1 hits 66% harder and
     * kinds 0, 2 and 4 lunge further in the enemy phase.
     */
    short[] monsterTypes;
    /**
     * String id of each monster's name, shown in the battle title.
     */
    short[] monsterNameIds;
    short[] frameWidths;   // 角色动画帧尺寸
    short[] frameHeights;
    /**
     * battleSprites[0] holds the enemy image of the running battle; it is set at battle start and
     * for each chained group and released when the battle ends.
     */
    Image[] battleSprites = new Image[2];
    /**
     * Sprite code of the current enemy group; finishMenu adds one for a chained battle, so the
     * next group uses the next code.
     */
    static int battleSpriteIndex;
    /**
     * Frame counter of the running animation or battle state; drawMenu resets it to 0 whenever the
     * battle state byte changes, so every state counts its own ticks.
     */
    static short animTick;
    /**
     * Amount shown by the restore animation: bit 15 set means hp, clear means mp, and the low 15
     * bits are the amount. applyItem also returns -1 or -2 through it to signal nothing to show.
     */
    static short restoredAmount;
    /**
     * Row cursor of list events, with 255 meaning cancelled. When a battle ends it carries the
     * outcome instead: 0 won, 1 lost, 2 fled.
     */
    static int selectedIndex;
    /**
     * First list row on screen; rows scrollOffset .. scrollOffset + visibleRows - 1 are drawn.
     */
    static int scrollOffset;
    /**
     * Exp earned in the running battle, summed from calcExpReward for every enemy slot once all
     * are down.
     */
    static short battleExp;
    static short comboStep;
    /**
     * Wheel position of each member: 0 attack, 1 skill, 2 flee, 3 item, the order of actionNames
     * in the battle drawing.
     */
    short[] actionCursor = new short[2];
    /**
     * Chosen skill id (skillHeal and the three below) or 99 for a plain attack; it selects the
     * state 6 animation and the damage formula.
     */
    static short pendingAction;
    /**
     * Read position in the string wrapText is laying out; callers set it to 0 before laying out a
     * text from the start.
     */
    static int textOffset;
    /**
     * Text drawn in the header of a list that has no rows.
     */
    static String statusMessage;
    /**
     * Party member that status-screen items are used on; set to 0 when the party has one member.
     */
    static int selectedItem;
    /**
     * Shop page: 0 lists items to buy, 1 the bag to sell; left and right switch pages.
     */
    static int tradeMode;
    /**
     * When set, both the shown and the applied player damage are multiplied by 1.7; set about one
     * attack in six from the system clock.
     */
    static boolean isCrit;
    /**
     * Hp of up to three enemy slots; slots above the battle's lastEnemySlot are not read.
     */
    int[] enemyHp = new int[3];
    /**
     * Damage roll in percent, 95 to 109, taken from the clock when an attack starts so the shown
     * and applied numbers use the same value.
     */
    static int damagePercent;
    /**
     * Trigger area that last fired. Starting a battle enables it again, winning sets bit 0 of its
     * byte 1 to disable it, and clearEntityFlags enables every area again.
     */
    static byte[] currentRecord;
    /**
     * Buy-page cursor and scroll (savedSelection, savedScroll) and sell-page cursor and scroll
     * (sellIndex, savedScrollView), so switching pages returns to the same rows.
     */
    static int savedSelection;
    static int sellIndex;
    static int savedScroll;
    static int savedScrollView;
    /**
     * Rows a list shows at once; set to maxVisibleRows when a list opens.
     */
    static int visibleRows;
    static short maxVisibleRows = 7;
    static short actionCount = 4;
    /**
     * Picture getTileImage returns for kind -5: the player strip, faces of kind -5 and the status
     * portrait. statusIcon is the kind -4 picture, a strip of 35 px frames.
     */
    static Image boxImage;
    static Image statusIcon;
    /**
     * String id of each item's name, read by loadMap; names may carry a "/n" prefix that
     * getLinePart drops.
     */
    static short[] itemIdTable;
    /**
     * Buy price per item; selling returns half, and price 0 forbids selling.
     */
    static int[] itemPrices;
    /**
     * Tile numbers the player may step on; isWalkableAt searches it for the low 7 bits of the
     * cell.
     */
    byte[] walkableTiles;
    static int mapDataLength;
    /**
     * Tile drawn for empty cells (127). The location record gives it; -1 there means the map's own
     * default, bit 7 mirrors it, and values of tileImages.length or more turn the fill strip off.
     */
    static byte tileFillId;
    String[] unitNames = {"许仙", ""}; // 角色名表
    static short partySize = 1;    // 队员数量
    /**
     * Party slot of each member, or -1 once the member falls in battle; finishMenu restores them
     * from savedPartySlots when a battle ends.
     */
    int[] partySlots = new int[2];
    int[] savedPartySlots = new int[2];
    /**
     * Bit 0 set once a member has acted in the current round; cleared for everyone when a new
     * round starts.
     */
    int[] actionUsed = new int[2];
    /**
     * Member choosing an action on the wheel.
     */
    static int activeMember;
    /**
     * Member that a heal or restore lands on and whose number the restore animation shows.
     */
    static int targetMember;
    /**
     * Party member an enemy attack hits, or 255 when it hits every living member.
     */
    static int targetIndex;
    /**
     * Per-member stats indexed 0 and 1; applyItem, applyLevel and healTarget keep hp and mp at or
     * below these maximums.
     */
    int[] maxHp = new int[2];
    int[] hp = new int[2];
    int[] maxMp = new int[2];
    int[] mp = new int[2];
    int[] level = new int[2];
    int[] statX = new int[2];
    int[] exp = new int[2];
    /**
     * Exp counter relative to the next level: gainExp adds each award plus 3 and levels up once
     * the counter reaches 0, then subtracts the next level's requirement.
     */
    int[] expProgress = new int[2];
    static int gold;         // 金钱
    short[] itemCounts = new short[50]; // 包裹里各物品数量
    short[][] equipped = new short[2][4];  // 角色身上装备物品ID:武防宝骑
    /**
     * Number of entries of skillIds in use for each member.
     */
    short[] learnedSkillCount = new short[2];
    /**
     * Attack and defense of the leader, recomputed from the level by applyLevel and shared by both
     * members.
     */
    static short attackPower;
    static short defensePower;
    /**
     * Per-member percent bonuses set by equipment in applyItem: attack raises player damage,
     * defense lowers enemy damage, and damage adds to skill damage.
     */
    int[] attackBonus = new int[2];
    int[] defenseBonus = new int[2];
    int[] damageBonus = new int[2];
    /**
     * Skill ids; pendingAction and skillIds hold these values, and getSkillCost and
     * calcPlayerDamage compare against them.
     */
    static short skillHeal = 0;
    static short skillStrike = 1;
    static short skillStrikeAll = 2;
    static short skillHeavyStrike = 3;
    /**
     * String id of each skill's name, indexed by skill id.
     */
    static short[] skillNameIndex = new short[]{190, 191, 192, 193};
    /**
     * Learned skill ids per member in the order learned, up to six each.
     */
    short[][] skillIds = new short[2][6];
    /**
     * Level at which skill i is learned: gainExp teaches skill i when a level-up reaches
     * skillLevelThresholds[i] for the first time.
     */
    short[] skillLevelThresholds = new short[]{2, 4, 6, 8};
    /**
     * Two bytes per item describing its use, read by applyItem.
     */
    byte[] itemEffects;
    // ----- 角色参数 -----
    static short viewTargetX;
    /**
     * viewTargetX and viewTargetY are the player position in world pixels, the top left of the 22
     * x 38 sprite box.
     */
    static short viewTargetY;
    /**
     * Direction the player faces: 0 down, 1 left, 2 right, 3 up; also the side isBlocked probes.
     */
    static short facing;
    static short moveStep = 8;
    /**
     * Walk frame, toggled between 0 and 1 on every direction key.
     */
    static short animFrame;
    static short spriteWidth;
    static short spriteHeight;
    /**
     * Collision box inside the sprite, set by loadMap: 12 x 8 px starting 2 px right and 24 px
     * down.
     */
    static short hitboxOffsetX;
    static short hitboxOffsetY;
    static short hitboxWidth;
    static short hitboxHeight;
    /**
     * Counts move attempts that moved the player or hit an unwalkable tile; at 30 tryMove enables
     * every trigger area again.
     */
    static short blockedTicks;
    /**
     * True while the canvas is shown; run asks for repaints only while it is set.
     */
    static boolean isRunning = false;
    Thread gameThread;
    /**
     * One-tile-tall strip of the fill tile, a tile wider than the screen, drawn under every tile
     * row so empty cells show the fill.
     */
    Image mapBuffer = null;
    // ----- 动态战斗 -----
    static short[] lastEnemySlot = new short[120];
    // ----- 其他 -----
    static boolean playerTurn = true;
    /**
     * Targeted enemy slot while the party acts, and the acting enemy slot during the enemy phase.
     * playerTurn above is false while a target is being picked: the blinking arrow shows and up
     * and down move it.
     */
    static short cursorIndex;
    /**
     * Alternates each battle frame so the target arrow bobs by 2 px.
     */
    static boolean blinkToggle;
    /**
     * Hp of enemy slot 0 at battle start, the full length of every enemy hp bar.
     */
    static int enemyMaxHp;
    /**
     * Enemy turns taken in the current enemy phase; beginTurn sets it to 0 and the end of a battle
     * to 3.
     */
    static short turnCount = 3;
    /**
     * Pixels drawSprite lifts a sprite; set to 10 while a member is drawn and member 0 has item 17
     * in slot 3.
     */
    static short offsetBump;
    /**
     * Overlay switches drawSprite reads for the next draw: hasBadge and effectAura add an image
     * from patched set 6, effectLeft and effectRight a 16 px piece of the background tiles beside
     * the sprite.
     */
    static boolean hasBadge;
    /**
     * Set when the enemy phase starts. While it is set, keys on the wheel hand the turn to the
     * next enemy; the key after the last enemy clears it and puts the wheel back on attack.
     */
    static boolean fleeFlag;
    static boolean effectAura;
    static boolean multiHit;
    static boolean effectLeft;
    static boolean effectRight;
    /**
     * Value computed by the kind 21 event and written to the save record.
     */
    static int registrationCode;
    /**
     * Sum of the raw string bytes loadStrings read while mapIndex was 240; the kind 21 event
     * compares it with a constant.
     */
    int checksum;
    /**
     * Frames spent on the map with no event running, used for slow regeneration.
     */
    int idleTicks;
    /**
     * Map index the name banner uses; enterMap and loadGame set it.
     */
    int savedMapIndex;
    int savedMapGroup;
    int updateCount = 0;

    Random random;          // 随机数

    /**
     * Loads the two skill icons, sizes the dialog and list frames from the screen and starts the
     * repaint thread; nothing is drawn until showNotify sets isRunning.
     */
    Game() {
        random = new Random();
        try {
            // Images 16 and 17 of GameMidlet's resources; any exception is swallowed and leaves
            // the field null.
            iconStart = GameMidlet.loadImage(16);
            iconEnd = GameMidlet.loadImage(17);
        } catch (Exception e) {
        }

        // For the 176 x 208 screen the dialog is 168 wide with its top at 164, and lists use a 175
        // x 207 frame.
        menuWidth = screenWidth - 8;
        menuY = screenHeight - menuHeight - 4; //对话框位置
        innerWidth = screenWidth - 1;
        innerHeight = screenHeight - 1;

        // The thread loops for as long as the program runs.
        gameThread = new Thread(this);
        gameThread.start();
        instance = this;
    }

    /**
     * Paces frames without sleeping: each pass spins with Thread.yield until 150 ms have passed,
     * then requests a repaint if the canvas is shown, giving six to seven frames a second. The
     * loop never ends.
     */
    public final void run() {
        long frameDelay = 150;
        while (true) {
            long startTime = System.currentTimeMillis();
            while (System.currentTimeMillis() - startTime < frameDelay) {
                Thread.yield();
            }

            if (isRunning) {
                repaint();
            }
        }
    }


    /**
     * Returns the MIDlet attribute named key; getAppProperty gives null when the attribute is
     * absent.
     */
    public static final String readAppProperty(String key) {
        return ((MIDlet) GameMidlet.instance).getAppProperty(key);
    }

    /**
     * Draws text black over a 1 px white halo: four white copies offset left, right, up and down,
     * then the black copy on top. Leaves the colour set to black.
     */
    public static final void drawOutlinedText(Graphics g, String text, int x, int y) {
        g.setColor(16777215);
        g.drawString(text, x - 1, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x, y - 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x, y + 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(0);
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Routes a key. With an event on top it goes to closeMenuItem, whose result may ask for a map
     * redraw, and false is returned so paint drops the key. Otherwise tryMove runs: its bit 2 set
     * (moved, not a direction, or a soft key) returns true, clear (a trigger area fired) returns
     * false.
     */
    public final boolean handleKey(int key) {
        if (getTopMenu() != null) {
            if (closeMenuItem(key)) {
                needsRedraw = true;
            }
            return false;
        } else if ((tryMove(key) & 2) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only stores the key; paint does the work on the next frame.
     */
    public final void keyPressed(int key) {
        keyCode = key;
        keyHeld = false;
    }

    /**
     * Marks the key released so paint clears keyCode after using it once more, and forces a map
     * redraw.
     */
    public final void keyReleased(int key) {
        needsRedraw = true;
        keyHeld = true;
    }

    /**
     * Stops repaints while another screen is shown.
     */
    public final void hideNotify() {
        isRunning = false;
    }

    /**
     * Comes back with no key pending and a full map redraw.
     */
    public final void showNotify() {
        System.gc();
        keyCode = Canvas.KEY_NUM0;
        isRunning = true;
        needsRedraw = true;
        this.repaint();
    }

    /**
     * Splits text at the two-character marker "/n". part 1 returns what follows it and any other
     * part what precedes it; without the marker part 1 is the whole text and part 0 is empty. E.g.
     * "A/nB" gives "B" for 1 and "A" for 0.
     */
    public final String getLinePart(String text, int part) {
        String firstPart;
        String secondPart;
        int sepIndex = text.indexOf("/n");
        if (-1 == sepIndex) {
            firstPart = "";
            secondPart = text;
        } else {
            firstPart = text.substring(0, sepIndex);
            secondPart = text.substring(sepIndex + 2);
        }
        if (part == 1) {
            return secondPart;
        } else {
            return firstPart;
        }
    }

    /**
     * One frame: regenerate, handle the pending key, then draw. The key is handled first because
     * handleKey may push events that drawScene draws in the same frame.
     */
    public final void paint(Graphics g) {
        if (getTopMenu() == null) {
            // Only frames with no event on top count as idle.
            idleTicks++;
        }
        // 地图上闲置时缓慢回复命和气
        if (idleTicks > 30) {
            // Every 31 idle frames member 0 gains 3 hp and 2 mp, capped at the maximums; at six to
            // seven frames a second that is about every five seconds.
            hp[0] += 3;
            if (hp[0] > maxHp[0]) {
                hp[0] = maxHp[0];
            }
            mp[0] += 2;
            if (mp[0] > maxMp[0]) {
                mp[0] = maxMp[0];
            }
            idleTicks = 0;
        }
        lastKeyCode = keyCode;
        int key = keyCode;
        // Soft-key action of the key: 4 opens the status screen and 2 the main menu below, both
        // only when handleKey returned true.
        int action = GameMidlet.mapSoftKey(key);
        // Keys taken by an event or stopped by a trigger area are dropped here so they do not
        // repeat.
        if (!handleKey(key)) {
            keyCode = Canvas.KEY_NUM0;
            drawScene(g);
            return;
        }
        if (action == 4) {
            // Status event built in place: id -5, kind 11, five rows in [11] with the cursor on
            // row 0 in [7].
            byte[] menu = new byte[27];
            initObject(menu, (byte) -5, (byte) 11);
            menu[11] = 5;
            menu[7] = 0;
            addMenu(menu);
            keyCode = Canvas.KEY_NUM0;
        }
        if (action == 2) {
            // The menu canvas keeps this screen to return to; paint stops here so the map is not
            // drawn behind it.
            MenuCanvas menuCanvas = new MenuCanvas();
            menuCanvas.resumeScreen = this;
            menuCanvas.updateResumeItem();
            display.setCurrent(menuCanvas);
            return;
        }
        drawScene(g);
        // A released key is consumed; a held one stays to move again next frame.
        if (keyHeld) {
            keyCode = Canvas.KEY_NUM0;
        }
    }

    /**
     * Draws the map layer only when needsRedraw is set, so events drawn over the screen keep their
     * image. Sprites are split around the player by depth: those whose depth is at most the bottom
     * of the player's hitbox are drawn behind, the rest in front.
     */
    public final void drawScene(Graphics g) {
        if (needsRedraw) {
            needsRedraw = false;
            drawTiles(g, tileWidth, tileHeight, viewX - mapMinX, viewY - mapMinY, screenWidth, screenHeight);
            drawSprites(g, viewTargetY + hitboxOffsetY + hitboxHeight, false);
            // During a battle (kind 3 on top) the player is not drawn.
            if (getTopMenuType() != 3) {
                drawPlayer(g);
            }
            drawSprites(g, viewTargetY + hitboxOffsetY + hitboxHeight, true);
        }
        // Events and the map name are drawn every frame over whatever is there.
        drawMenuStack(g);
        drawMapName(g);
    }

    /**
     * Draws the visible tiles. screenX and screenY are the view offset inside the map window;
     * columns run from screenX / 16 to (screenX + 175) / 16, e.g. offset 20 gives columns 1..12,
     * the first and last partly shown.
     */
    public final void drawTiles(Graphics g, int tileW, int tileH, int screenX, int screenY, int viewW, int viewH) {
        DirectUtils.getDirectGraphics(g);
        int startCol = screenX / tileW;
        int endCol = (screenX + viewW - 1) / tileW;
        int startRow = screenY / tileH;
        int endRow = (screenY + viewH - 1) / tileH;
        // The fill strip is drawn once per row so empty cells show the fill tile; it is skipped
        // when tileFillId names no tile.
        if ((tileFillId & 127) < tileImages.length) {
            for (int row = startRow; row <= endRow; ++row) {
                g.drawImage(mapBuffer, startCol * tileW - (viewX - mapMinX), row * tileH - (viewY - mapMinY), Graphics.TOP | Graphics.LEFT);
            }
        }
        // Starts one tile to the left because drawX is advanced before each cell is drawn.
        int drawX = startCol * tileW - (viewX - mapMinX) - tileW;
        int drawY = startRow * tileH - (viewY - mapMinY);
        int endX = mapMaxX / 16;
        int endY = mapMaxY / 16;

        byte[] topMenu = getTopMenu();
        for (int row = startRow; row <= endRow; ++row) {
            for (int col = startCol; col <= endCol; ++col) {
                drawX += tileW;
                if (row >= 0 && col >= 0 && row <= endY && col <= endX) {
                    // Cell byte: low 7 bits the tile, 127 empty, bit 7 mirrored. With a battle on
                    // top, rows whose top is between panelY + 16 and panelY + panelHeight - 16 are
                    // left for the panel.
                    byte mapIdx = tileMap[row * mapCols + col];
                    // 战斗时面板区域不绘制地图
                    if (127 != (mapIdx & 127) && (topMenu == null || topMenu[4] != 3
                            || drawY < panelY + tileH || drawY > panelY + panelHeight - tileH)) {
                        Image img = tileImages[mapIdx & 127];
                        if (null != img) {
                            if ((mapIdx & 128) != 0) {
                                // 水平镜像
                                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawImage(img, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                } else {
                    // Cells outside the map are filled black.
                    g.setColor(0);
                    g.fillRect(drawX, drawY, tileW, tileH);
                }
            }
            drawY += tileH;

            // Back to the first column for the next row.
            drawX = startCol * tileW - (viewX - mapMinX) - tileW;
        }

    }

    /**
     * Picture for a sprite or face kind: 127 and -8 take the tile value & 127, -4 the status icon
     * strip, -5 the box image; any other kind gives null.
     */
    public final Image getTileImage(int type, int value) {
        if (type != 127 && type != -8) {
            if (type == -4) {
                return statusIcon;
            } else if (type == -5) {
                return boxImage;
            }

            return null;
        } else {
            return tileImages[value & 127];
        }
    }

    /**
     * Kinds -4 and -7 are vertical strips of 35 px frames, so state n is shown by shifting the
     * image up n * 35 px, e.g. state 2 gives -70; other kinds need no shift.
     */
    public final int getTileOffsetY(int type, int state) {
        if (type != -4 && type != -7) {
            return 0;
        } else {
            return -(state * 35);
        }
    }

    /**
     * Reloads map 1 of group 0 and pushes the events of its group 0, entry 1 layer.
     */
    public final void refreshView() {
        enterMap(0, 1);
        triggerMapEvents(0, 1);
    }

    /**
     * Returns the next line of strings[id] that fits maxWidth in the small font, starting at
     * textOffset and advancing it. A newline ends the line and is consumed; a character that would
     * overflow is left for the next call; carriage returns are not copied but their width still
     * counts. Returns null once the text is used up.
     */
    public static final String wrapText(int id, int maxWidth) {
        String text = strings[id];
        int lineWidth = 0;
        StringBuffer lineBuffer = new StringBuffer();

        int valid;
        // Continues where the last call stopped, so a text is laid out from the start only after
        // textOffset is set to 0.
        for (valid = textOffset; valid < text.length(); ++valid) {
            if (text.charAt(valid) == 10) {
                textOffset = valid + 1;
                return lineBuffer.toString();
            }

            if (lineWidth + MenuCanvas.smallFont.charWidth(text.charAt(valid)) > maxWidth) {
                textOffset = valid;
                return lineBuffer.toString();
            }

            if (text.charAt(valid) != 13) {
                lineBuffer.append(text.charAt(valid));
            }

            lineWidth += MenuCanvas.smallFont.charWidth(text.charAt(valid));
        }

        textOffset = valid;
        // A line of zero width means the text was exhausted.
        if (lineWidth > 0) {
            return lineBuffer.toString();
        }

        return null;
    }

    /**
     * True once wrapText has consumed the whole of strings[id]; meaningful only after a layout
     * pass over the same id.
     */
    public static final boolean isTextComplete(int id) {
        return strings[id].length() == textOffset;
    }

    /**
     * Sends the key to the top event and sweeps finished ones out. Returns whether the map must be
     * redrawn; battles and lists return false.
     */
    public final boolean closeMenuItem(int key) {
        byte[] menu;
        int index;

        if (actorList.size() <= 0) {
            return false;
        }
        index = actorList.size();

        // Walks down from the top past objects marked done; if every object is done the loop stops
        // at the bottom one and that one gets the key.
        do {
            menu = (byte[]) actorList.elementAt(index - 1);
            --index;
        } while ((menu[5] & 8) != 0 && index > 0);

        // Events with id -1 (255 unsigned) ignore keys.
        if ((menu[2] & 255) == 255) {
            return false;
        }
        boolean needsRedraw = applyMenuChoice(menu, key);

        // Sweeps every object marked for removal, not only the one that handled the key.
        for (index = actorList.size() - 1; index >= 0; --index) {
            if ((((byte[]) actorList.elementAt(index))[5] & 1) != 0) {
                actorList.removeElementAt(index);
            }
        }

        if (menu[4] == 3 || menu[4] == 8) {
            needsRedraw = false;
        }

        return needsRedraw;
    }

    /**
     * Forgets all finished-event ids and drops every running event.
     */
    public final void resetEvents() {
        flagCountTotal = 0;
        actorList.removeAllElements();
    }

    /**
     * Probes one point on the leading side of the box: top or bottom centre for up and down, left
     * or right middle for left and right. E.g. x 10, w 12 moving up probes x 16, tile column 1.
     * Returns true when a trigger area covering that tile fired.
     */
    public final boolean isBlocked(int state, short x, short y, short w, short h) {
        int checkX = 0, checkY = 0;
        if (state == 3) {
            checkX = x + w / 2;
            checkY = y + 1;
        } else if (state == 0) {
            checkX = x + w / 2;
            checkY = y + h - 1;
        } else if (state == 1) {
            checkX = x + 1;
            checkY = y + h / 2;
        } else if (state == 2) {
            checkX = x + w - 1;
            checkY = y + h / 2;
        }
        // tryTriggerAt pushes the area's events, so probing a direction also starts those events.
        for (short i = 0; i < entityCount; i++) {
            if (this.tryTriggerAt(entityTable[i], (short) (checkX / tileWidth), (short) (checkY / tileHeight), false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds an event by id: first among running events valid on this map or globally, so their
     * live state wins, then among the loaded objects. Returns the first match or null.
     */
    public final byte[] findObjectByType(byte type) {
        for (int idx = 0; idx < actorList.size(); ++idx) {
            byte[] obj = (byte[]) actorList.elementAt(idx);
            if (obj[2] == type && (obj[3] == mapIndex || (obj[3] & 240) == 240)) {
                return obj;
            }
        }

        // Table entries match by id alone; loadMap keeps only this map's and global objects.
        for (int idx = 0; idx < objectCount; ++idx) {
            if (objectTable[idx] != null && objectTable[idx][2] == type) {
                return objectTable[idx];
            }
        }
        return null;
    }

    /**
     * Draws the top running event. When it finishes this frame (drawMenu returns true) the next
     * one down is drawn in the same frame, except after a battle.
     */
    public final void drawMenuStack(Graphics g) {
        if (actorList.size() <= 0) {
            return;
        }
        int idx = actorList.size() - 1;
        byte[] obj;
        // Skips objects marked done; if all are, nothing is drawn.
        do {
            obj = (byte[]) actorList.elementAt(idx);
            --idx;
        } while ((obj[5] & 8) != 0 && idx >= 0);
        if ((obj[5] & 8) != 0) {
            return;
        }

        boolean changed = drawMenu(g, obj);
        byte objType = obj[4];
        // The removal sweep runs after drawing, so an event can mark itself for removal inside
        // drawMenu.
        for (int remIdx = actorList.size() - 1; remIdx >= 0; --remIdx) {
            if ((((byte[]) actorList.elementAt(remIdx))[5] & 1) != 0) {
                actorList.removeElementAt(remIdx);
            }
        }
        if (changed && objType != 3) {
            drawMenuStack(g);
        }
    }

    /**
     * Adds a sprite record for every loaded object not yet done; updateSpriteSlot itself skips
     * objects without the sprite flag.
     */
    public final void refreshObjects() {
        for (int i = 0; i < objectCount; ++i) {
            byte[] obj = this.objectTable[i];
            if ((obj[5] & 8) == 0) {
                updateSpriteSlot(obj, true);
            }
        }
    }

    /**
     * Applies one key to the running event obj by its kind and returns whether the map should be
     * redrawn. category 1 acts as confirm and 3 as back in the branches below.
     */
    public final boolean applyMenuChoice(byte[] obj, int key) {
        int gameAction = this.getGameAction(key);
        int category = GameMidlet.mapKeyToAction(key);
        byte[] other;

        // Dialog: confirm or back shows the next page, or marks it for removal once the text has
        // been fully laid out.
        if (obj[4] == 2) {
            if (category == 1 || category == 3) {
                if (isTextComplete(obj[16] & 255)) {
                    obj[5] |= 1;
                }
                this.finishMenu(obj);
            }
        } else {
            if (obj[4] != 11) {
                // List: other is its owner (shop, battle or status screen). Confirm picks the row,
                // or cancels (255) when the list is empty; back cancels. finishMenu then passes
                // the result to the owner.
                if (obj[4] == 8) {
                    other = this.findObjectByType(obj[1]);
                    if (category == 1) {
                        if (obj[11] == 0) {
                            selectedIndex = 255;
                        }
                        obj[5] |= 1;
                    } else if (category == 3) {
                        selectedIndex = 255;
                        obj[5] |= 1;
                    } else if (Canvas.UP == gameAction) {
                        --selectedIndex;
                        if (selectedIndex < scrollOffset) {
                            if (selectedIndex < 0) {
                                selectedIndex = (short) (obj[11] - 1);
                                if (obj[11] >= visibleRows) {
                                    scrollOffset = (short) (selectedIndex + 1 - visibleRows);
                                } else {
                                    scrollOffset = 0;
                                }
                            } else {
                                scrollOffset = selectedIndex;
                            }
                        }
                    } else if (Canvas.DOWN == gameAction) {
                        // Down wraps from the last row to row 0 at the top.
                        ++selectedIndex;
                        if (selectedIndex > obj[11] - 1) {
                            selectedIndex = 0;
                            scrollOffset = 0;
                        } else if (selectedIndex >= scrollOffset + visibleRows) {
                            if (obj[11] >= visibleRows) {
                                scrollOffset = (short) (selectedIndex + 1 - visibleRows);
                            } else {
                                scrollOffset = 0;
                            }
                        }
                    } else if (Canvas.LEFT == gameAction) {
                        if (other != null && other[4] == 15 && tradeMode == 1) {
                            savedScrollView = scrollOffset;
                            sellIndex = selectedIndex;
                            tradeMode = 0;
                            fillShopMenu(obj, other);
                        }
                    } else {
                        // Right on a shop's buy page goes to the sell page; other keys leave the
                        // list untouched.
                        if (Canvas.RIGHT != gameAction) {
                            return false;
                        }
                        if (other != null && other[4] == 15 && tradeMode == 0) {
                            savedScroll = scrollOffset;
                            savedSelection = selectedIndex;
                            tradeMode = 1;
                            fillInventoryMenu(obj, other);
                        }
                    }
                    // Returns true only when the owner is a shop or missing, so lists of battles
                    // and the status screen do not redraw the map.
                    finishMenu(obj);
                    if (other != null && other[4] != 15) {
                        return false;
                    }
                    return true;
                }
                // Battle: keys act on the state byte [7]: 0 start, 1 wheel, 5 enemy phase, 6
                // action, 7 skill list, 8 player hits land, 9 enemy hits land, 11 restore, 12 item
                // list, 14 heal target.
                if (obj[4] == 3) {
                    // Items 10-12 use '1' and items 13-15 use '3'; the first one in stock is used.
                    int[] keyIds = {Canvas.KEY_NUM1, Canvas.KEY_NUM1, Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM3, Canvas.KEY_NUM3};
                    int cursor = cursorIndex;
                    int searching = 1;
                    // While picking a target, up steps back through slots with hp left, wrapping
                    // from slot 0 to the highest slot; the search ends only on a living enemy, so
                    // one must be alive.
                    if (!playerTurn && Canvas.UP == gameAction) {
                        while (searching == 1) {
                            if (--cursor < 0) {
                                cursor = lastEnemySlot[obj[2]];
                            }
                            if (enemyHp[cursor] > 0 && cursor >= 0) {
                                cursorIndex = (short) cursor;
                                searching = 0;
                            }
                        }
                    } else if (!playerTurn && Canvas.DOWN == gameAction) {
                        // Down steps forward in the same way, wrapping to slot 0.
                        while (searching == 1) {
                            cursor++;
                            if (cursor > lastEnemySlot[obj[2]]) {
                                cursor = 0;
                            }
                            if (enemyHp[cursor] > 0 && cursor >= 0) {
                                cursorIndex = (short) cursor;
                                searching = 0;
                            }
                        }
                    } else if (category == 3) {
                        // Back cancels target picking; from the skill list, item list or heal
                        // target it returns to the wheel, and leaving heal target refunds the
                        // heal's mp, which was taken when the heal started.
                        if (!playerTurn) {
                            playerTurn = true;
                        } else if (obj[7] == 12 || obj[7] == 7 || obj[7] == 14) {
                            if (obj[7] == 14) {
                                mp[activeMember] += this.getSkillCost(activeMember, pendingAction);
                            }
                            obj[7] = 1;
                        }
                    } else if (key != Canvas.KEY_NUM1 && key != Canvas.KEY_NUM3) {
                        // Keys other than the item shortcuts 1 and 3 get here. Confirm works only
                        // after the enemy phase has been stepped through (fleeFlag clear) and
                        // while this member has not acted.
                        if (!fleeFlag && category == 1 && (actionUsed[activeMember] & 1) == 0) {
                            if (obj[7] == 1) {
                                // Skill: the first confirm opens the skill list; after a target is
                                // picked, confirm starts the action (state 6).
                                if (actionCursor[activeMember] == 1) { // 技
                                    if (!playerTurn) {
                                        comboStep = 0;
                                        obj[7] = 6;
                                        // The clock decides a critical hit: (ms / 10) % 6 == 0 is
                                        // about one time in six.
                                        if (System.currentTimeMillis() / 10L % 6L == 0L) {
                                            isCrit = true;
                                        } else {
                                            isCrit = false;
                                        }
                                        animTick = 0;
                                        playerTurn = true;
                                    } else {
                                        isCrit = false;
                                        obj[7] = 7;
                                        // List of learned skills the member can pay for with
                                        // current mp. Each row stores its position in the learned
                                        // list and the skill id; menuLabels is filled at that
                                        // position, so rows are labelled through it.
                                        other = new byte[10 + 2 * learnedSkillCount[activeMember] + 10];
                                        initObject(other, (byte) -5, (byte) 8);
                                        visibleRows = maxVisibleRows;
                                        statusMessage = "没有可用绝技";
                                        byte skillCount = 0;
                                        for (short skillIdx = 0; skillIdx < learnedSkillCount[activeMember]; skillIdx++) {
                                            if (this.getSkillCost(activeMember, skillIds[activeMember][skillIdx]) <= mp[activeMember]) {
                                                menuLabels[skillIdx] = strings[skillNameIndex[skillIds[activeMember][skillIdx]]];
                                                other[11 + skillCount * 2 + 1] = (byte) skillIdx;
                                                other[11 + skillCount * 2 + 2] = (byte) skillIds[activeMember][skillIdx];
                                                skillCount++;
                                            }
                                        }
                                        other[11] = skillCount;
                                        other[1] = obj[2];
                                        addMenu(other);
                                    }
                                } else if (actionCursor[activeMember] == 0) { // 攻
                                    // Attack: with one enemy left it starts at once; otherwise the
                                    // first confirm enters target picking on the lowest living
                                    // slot and the second starts the plain attack (99).
                                    short aliveCount = 0;
                                    short lastAlive = 0;
                                    for (short enemyIdx = 0; enemyIdx < lastEnemySlot[obj[2]] + 1; enemyIdx++) {
                                        if (enemyHp[enemyIdx] > 0) {
                                            aliveCount++;
                                            lastAlive = enemyIdx;
                                        }
                                    }
                                    if (aliveCount == 1) {
                                        playerTurn = false;
                                        cursorIndex = lastAlive;
                                    }
                                    if (playerTurn) {
                                        playerTurn = false;
                                        // Counting down leaves cursorIndex on the lowest slot with
                                        // hp left.
                                        for (short enemyIdx = (short) (lastEnemySlot[obj[2]] + 1); enemyIdx > 0; enemyIdx--) {
                                            if (enemyHp[enemyIdx - 1] > 0) {
                                                cursorIndex = (short) (enemyIdx - 1);
                                            }
                                        }
                                    } else {
                                        comboStep = 0;
                                        obj[7] = 6;
                                        if (System.currentTimeMillis() / 10L % 6L == 0L) {
                                            isCrit = true;
                                        } else {
                                            isCrit = false;
                                        }
                                        pendingAction = 99;
                                        animTick = 0;
                                        playerTurn = true;
                                    }
                                } else {
                                    // Flee ends the battle with outcome 2 at once.
                                    if (actionCursor[activeMember] == 2) { // 逃
                                        obj[5] |= 1;
                                        selectedIndex = 2;
                                        return finishMenu(obj);
                                    }
                                    // Item list of bag items 0..5 that are in stock, each labelled
                                    // with its count.
                                    if (actionCursor[activeMember] == 3) { // 物
                                        obj[7] = 12;
                                        other = new byte[150];
                                        initObject(other, (byte) -5, (byte) 8);
                                        visibleRows = maxVisibleRows;
                                        statusMessage = "没有可用物品";
                                        byte itemIdx = 0;
                                        for (byte idx = 0; idx < 6; ++idx) {
                                            if (itemCounts[idx] > 0) {
                                                menuLabels[itemIdx] = strings[itemIdTable[idx]]
                                                        + "  " + itemCounts[idx] + " 个";
                                                other[11 + itemIdx * 2 + 1] = itemIdx;
                                                other[11 + itemIdx * 2 + 2] = idx;
                                                ++itemIdx;
                                            }
                                        }
                                        other[11] = itemIdx;
                                        other[1] = obj[2];
                                        addMenu(other);
                                    } else {
                                        obj[5] |= 1;
                                    }
                                }
                            } else if (obj[7] == 14) {
                                // Confirm in heal target heals the chosen member by 68 and shows
                                // it (state 11).
                                if (pendingAction == skillHeal) {
                                    healTarget(68);
                                }
                                obj[7] = 11;
                                animTick = 0;
                            }
                            return true;
                        }
                        // While fleeFlag is set, a key on the wheel lets the next enemy act (state
                        // 5, next slot) as long as more than one enemy is alive; turnCount stops
                        // this after the highest slot, or one step sooner when that slot is dead.
                        if (obj[7] == 1) {
                            int skip = 0;
                            if (enemyHp[lastEnemySlot[obj[2]]] == 0) {
                                skip = 1;
                            }
                            if (turnCount < lastEnemySlot[obj[2]] - skip) {
                                short deadCount = 0;
                                turnCount++;
                                for (short enemyIdx = 0; enemyIdx < lastEnemySlot[obj[2]] + 1; enemyIdx++) {
                                    if (enemyHp[enemyIdx] <= 0) {
                                        deadCount++;
                                    }
                                }
                                if (lastEnemySlot[obj[2]] - deadCount > 0) {
                                    obj[7] = 5;
                                    cursorIndex++;
                                }
                            } else if (fleeFlag) {
                                // The key after the last enemy turn clears fleeFlag and puts the
                                // wheel back on attack.
                                fleeFlag = false;
                                actionCursor[activeMember] = 0;
                            } else if (Canvas.UP != gameAction && Canvas.LEFT != gameAction
                                    || (actionUsed[activeMember] & 1) != 0 || !playerTurn) {
                                // Otherwise direction keys turn the wheel when the member may act
                                // and no target is being picked: down or right forward, up or left
                                // back, wrapping over the four actions.
                                if ((Canvas.DOWN == gameAction || Canvas.RIGHT == gameAction)
                                        && (actionUsed[activeMember] & 1) == 0 && playerTurn) {
                                    actionCursor[activeMember]++;
                                    if (actionCursor[activeMember] >= actionCount) {
                                        actionCursor[activeMember] = 0;
                                    }
                                }
                            } else {
                                actionCursor[activeMember]--;
                                if (actionCursor[activeMember] < 0) {
                                    actionCursor[activeMember] = (short) (actionCount - 1);
                                }
                            }
                        } else {
                            // Only the heal-target state takes keys past this point; up and down
                            // cycle through living members.
                            if (obj[7] != 14) {
                                return false;
                            }
                            if (Canvas.UP == gameAction) {
                                do {
                                    targetMember++;
                                    if (targetMember >= partySize) {
                                        targetMember = 0;
                                    }
                                } while (partySlots[targetMember] == -1);
                            } else if (Canvas.DOWN == gameAction) {
                                do {
                                    targetMember--;
                                    if (targetMember < 0) {
                                        targetMember = partySize - 1;
                                    }
                                } while (partySlots[targetMember] == -1);
                            }
                        }
                    } else if ((actionUsed[activeMember] & 1) == 0) {
                        // 数字键快捷使用物品
                        for (short itemIdx = 10; itemIdx < 10 + keyIds.length; itemIdx++) {
                            if (itemCounts[itemIdx] > 0 && keyIds[itemIdx - 10] == key) {
                                restoredAmount = applyItem(itemIdx, activeMember);
                                animTick = 0;
                                targetMember = activeMember;
                                obj[7] = 11;
                                break;
                            }
                        }
                    }
                    // Shared exit for battle keys; finishMenu acts here only when the battle is
                    // done or just starting.
                    finishMenu(obj);
                    return false;
                }
                return false;
            }
            // 状态界面
            if (category == 1) {
                other = new byte[120];
                statusMessage = "没有可用物品";
                initObject(other, (byte) -3, (byte) 8);
                visibleRows = maxVisibleRows;
                int from = 0;
                int to = 0;
                if (obj[7] == 0) {
                    from = 6;
                    to = 10;
                }
                if (obj[7] == 1) {
                    from = 10;
                    to = 14;
                }
                if (obj[7] == 2) {
                    from = 18;
                    to = 22;
                }
                if (obj[7] == 3) {
                    from = 17;
                    to = 18;
                }
                if (obj[7] == 4) {
                    from = 0;
                    to = 6;
                }
                byte count = 0;
                for (byte idx = (byte) from; idx < to; idx++) {
                    if (itemCounts[idx] > 0) {
                        menuLabels[count] = strings[itemIdTable[idx]] + " " + itemCounts[idx] + " 个";
                        other[11 + count * 2 + 1] = count;
                        other[11 + count * 2 + 2] = idx;
                        count++;
                    }
                }
                other[11] = count;
                other[1] = obj[2];
                addMenu(other);
            } else if (category == 3) {
                // Back closes the status screen and clears the row.
                obj[7] = -1;
                obj[5] |= 1;
            } else if (Canvas.UP == gameAction) {
                // Up and down skip rows 2 and 3: up from 4 lands on 1 and down from 1 lands on 4.
                obj[7]--;
                if (obj[7] < 0) {
                    obj[7] = (byte) (obj[11] - 1);
                }
                if (obj[7] == 3) {
                    obj[7] = 1;
                }
            } else {
                if (Canvas.DOWN != gameAction) {
                    return false;
                }
                obj[7]++;
                if (obj[7] > obj[11] - 1) {
                    obj[7] = 0;
                }
                if (obj[7] == 2) {
                    obj[7] = 4;
                }
            }
            // With one member every item goes to member 0.
            if (partySize == 1) {
                selectedItem = 0;
            }
            finishMenu(obj);
        }

        return true;
    }

    /**
     * Fires a trigger area covering tile (x, y) if the area is enabled: remembers it in
     * currentRecord and pushes each of its events not yet done. Returns true when at least one was
     * pushed.
     */
    public final boolean tryTriggerAt(byte[] obj, short x, short y, boolean lock) {
        boolean triggered = false;
        if (obj[2] <= x && obj[3] <= y && obj[4] >= x && obj[5] >= y
                && (obj[1] & 1) == 0) {
            // Bounds are inclusive, e.g. an area from 3 to 5 includes tile 5.
            currentRecord = obj;
            byte eventCount = obj[6];

            for (short i = 0; i < eventCount; ++i) {
                byte[] event = this.findObjectByType(obj[6 + i + 1]);
                if (event != null && (event[5] & 8) == 0) {
                    triggered = true;
                    this.addMenu(event);
                }
            }

            return triggered;
        }

        return false;
    }

    public final void drawSprite(Graphics g, Image image, int x, int y, boolean isEnemy, int code) {
        // code >> 10 indexes frameWidths and frameHeights; bit 8 set skips the second pass below.
        int frame = code >> 10;
        int frameFlags = code >> 8 & 3;
        if (image == null) {
            return;
        }
        int width = image.getWidth();
        image.getHeight();
        int drawX;
        int clipWidth;
        // Enemies show the left frameWidths columns. Party members whose image is at least 2 px
        // wider than the frame show the part right of it instead, e.g. width 44 with frame 22
        // shows columns 22..43.
        if (!isEnemy && width - frameWidths[frame] >= 2) {
            drawX = x - frameWidths[frame];
            clipWidth = width - frameWidths[frame];
        } else {
            drawX = x;
            clipWidth = frameWidths[frame];
        }
        // The image is placed frameHeights above y, so this clip, starting frameHeights below y,
        // shows image rows from 2 * frameHeights down; with frame height 38 that is row 76 onward.
        g.setClip(x, y + frameHeights[frame] - offsetBump, clipWidth, getHeight());
        g.drawImage(image, drawX, y - frameHeights[frame] - offsetBump, Graphics.TOP | Graphics.LEFT);
        // The second pass clips to frameHeights rows at y, showing image rows frameHeights .. 2 *
        // frameHeights - 1.
        if ((frameFlags & 1) == 0) {
            g.setClip(x, y - offsetBump, clipWidth, frameHeights[frame]);
            g.drawImage(image, drawX, y - frameHeights[frame] - offsetBump, Graphics.TOP | Graphics.LEFT);
        }
        // Overlays follow the sprite at the lifted position; effectAura draws the same overlay
        // mirrored, 6 px further left.
        if (hasBadge) {
            Image overlay = GameMidlet.loadPatchedImage(6, 7);
            g.setClip(x, y - offsetBump + 13, 36, 36);
            g.drawImage(overlay, x, y - offsetBump + 13, Graphics.TOP | Graphics.LEFT);
        }
        if (effectAura) {
            Image overlay = GameMidlet.loadPatchedImage(6, 7);
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            g.setClip(x - 6, y - offsetBump + 13, 36, 36);
            dg.drawImage(overlay, x - 6, y - offsetBump + 13, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }
        // effectLeft and effectRight take a 16 x 16 piece of MenuCanvas.backgroundImage, placed
        // just left of the sprite or mirrored just right of it.
        if (effectLeft) {
            g.setClip(x - 16, y - offsetBump + 4, 16, 16);
            g.drawImage(MenuCanvas.backgroundImage, drawX - 16, y - frameHeights[frame] - offsetBump + 4 - 64, Graphics.TOP | Graphics.LEFT);
        }
        if (effectRight) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            g.setClip(x + clipWidth, y - offsetBump + 3, 16, 16);
            dg.drawImage(MenuCanvas.backgroundImage, x + clipWidth - 32, y - offsetBump + 3 - 64, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }
        // The clip is reset to the whole canvas for later drawing.
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Runs when an event is drawn without its started bit (16): clears removal, sets started and
     * does the kind's setup.
     */
    public final boolean runMenuEntry(byte[] obj) {
        obj[5] &= ~1;
        obj[5] |= 16;
        // Kind 20 records itself when persistent, then asks GameMidlet to return to its menu.
        if (obj[4] == 20) {
            if ((obj[5] & 32) != 0) {
                this.saveFlag(obj);
            }

            GameMidlet.instance.returnToMenu();
        }

        byte[] newObj;
        // A dialog starts before page 1; finishMenu advances [12] to 1.
        if (obj[4] == 2) {
            obj[12] = 0;
            textOffset = 0;
            return finishMenu(obj);
        } else if (obj[4] == 15) {
            // A shop opens a list owned by it on the buy page, with both pages' cursors reset.
            tradeMode = 0;
            newObj = new byte[120];
            savedSelection = 0;
            sellIndex = 0;
            savedScroll = 0;
            savedScrollView = 0;
            scrollOffset = 0;
            initObject(newObj, (byte) -3, (byte) 8);
            visibleRows = maxVisibleRows;
            fillShopMenu(newObj, obj);
            addMenu(newObj);
            return false;
        } else if (obj[4] != 4 && obj[4] != 17 && obj[4] != 16) {
            // Battle start: resets cursors, copies the party so fallen members can be restored
            // afterwards, and enables the trigger area that started it again.
            if (obj[4] == 3) {
                blockedTicks = 0;
                scrollOffset = 0;
                selectedIndex = 0;
                activeMember = 0;
                System.arraycopy(partySlots, 0, savedPartySlots, 0, 2);
                currentRecord[1] &= ~1;
                obj[7] = 0;

                // Each enemy slot gets calcEnemyHp of the monster, tripled for persistent battles
                // (flag 32).
                for (int idx = 0; idx < lastEnemySlot[obj[2]] + 1; ++idx) {
                    enemyHp[idx] = this.calcEnemyHp(obj[11]);
                    if ((obj[5] & 32) != 0) {
                        enemyHp[idx] = enemyHp[idx] * 3;
                    }
                }

                // Bars scale against slot 0's hp, which every slot starts with.
                enemyMaxHp = enemyHp[0];
                battleExp = 0;
                // Enemy image from group 9 + (code >> 10), image code & 255; image 6 of group 9
                // goes to GameMidlet.images[0], party member 0's battle sprite.
                battleSpriteIndex = monsterSpriteCodes[obj[11]];
                battleSprites[0] = GameMidlet.loadPatchedImage(9 + (battleSpriteIndex >> 10), battleSpriteIndex & 255);
                GameMidlet.images[0] = GameMidlet.loadPatchedImage(9, 6);
                System.gc();
                // finishMenu sees state 0 and moves to the wheel (state 1) with all action bits
                // cleared.
                return finishMenu(obj);
            } else if (obj[4] == 8) {
                if (selectedIndex == 255) {
                    selectedIndex = 0;
                    scrollOffset = 0;
                }

                while (selectedIndex >= obj[11]) {
                    --selectedIndex;
                    --scrollOffset;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }

                obj[5] &= ~1;
                return finishMenu(obj);
            } else if (obj[4] == 11) {
                scrollOffset = 0;
                obj[5] &= ~1;
                return finishMenu(obj);
            } else {
                // Kind 21 builds registrationCode from the host part of an app property and marks
                // the event whose id is in [11] as done unless the result equals one of two
                // constants.
                if (obj[4] == 21) {
                    // 根据下载地址计算校验值
                    registrationCode = 0;
                    try {
                        // The property name is string 254; if the property is absent toLowerCase
                        // throws and the value stays 0.
                        String request = readAppProperty(strings[254]).toLowerCase();
                        registrationCode = 1;
                        if (request.startsWith("http:")) {
                            int hostEnd = request.indexOf("/", 7);
                            if (hostEnd < 0) {
                                hostEnd = request.length();
                            }
                            if (hostEnd > 22) {
                                hostEnd = 22;
                            }
                            String host = request.substring(7, hostEnd);
                            // The prefix is 3 when the host starts with string 255 and 2
                            // otherwise, added at bit 12.
                            int prefix = 2;
                            if (host.startsWith(strings[255])) {
                                prefix = 3;
                            }
                            // Each term is one plus the position of a letter in the host, 0 when
                            // absent; the first is added as is and the rest shifted left by 4.
                            registrationCode = host.indexOf("o") + 1;
                            registrationCode += (host.indexOf("n") + 1) << 4;
                            registrationCode += (host.indexOf(".") + 1) << 4;
                            registrationCode += (host.indexOf("g") + 1) << 4;
                            registrationCode += (host.indexOf("d") + 1) << 4;
                            registrationCode += prefix << 12;
                        }
                    } catch (Exception e) {
                    }

                    // Unless checksum equals its constant only the low 12 bits are kept, which
                    // drops the prefix.
                    if (this.checksum != 1347175) {
                        registrationCode &= 4095;
                    }

                    if (registrationCode != 12499 && registrationCode != 8261) {
                        this.saveFlag(this.findObjectByType(obj[11]));
                    }

                    if ((obj[5] & 32) != 0) {
                        this.saveFlag(obj);
                    }
                }

                // Kind 12 restores hp and mp of every member to their maximums.
                if (obj[4] == 12) {
                    for (int idx = 0; idx < partySize; idx++) {
                        hp[idx] = maxHp[idx];
                        mp[idx] = maxMp[idx];
                    }

                    if ((obj[5] & 32) != 0) {
                        saveFlag(obj);
                    }
                }

                // Reward: marks itself for removal, builds the reward message in strings[8] from
                // the [11] entries and shows it in a new dialog.
                if (obj[4] == 5) {
                    obj[5] |= 1;
                    obj[5] &= ~16;
                    strings[8] = "得到 ";

                    for (int i = 0; i < obj[11]; ++i) {
                        if (i > 0) {
                            strings[8] = strings[8] + "和 ";
                        }

                        // Item id 99 means silver in hundreds, e.g. amount 3 adds 300, capped at
                        // 99999; other ids add the amount to that bag slot.
                        if (obj[11 + i * 2 + 1] == 99) {
                            gold += obj[11 + i * 2 + 2] * 100;
                            if (gold > 99999) {
                                gold = 99999;
                            }

                            strings[8] = strings[8] + obj[11 + i * 2 + 2] * 100 + " 两银子";
                        } else {
                            itemCounts[obj[11 + i * 2 + 1]] += obj[11 + i * 2 + 2];
                            String name = this.getLinePart(strings[itemIdTable[obj[11 + i * 2 + 1]]], 1);
                            strings[8] = strings[8] + obj[11 + i * 2 + 2] + " 个" + name;
                        }
                    }

                    // Dialog with face kind -5 image 0, page 1 and text id 8.
                    newObj = new byte[27];
                    initObject(newObj, (byte) -5, (byte) 2);
                    newObj[13] = -5;
                    newObj[14] = 0;
                    newObj[15] = 1;
                    newObj[16] = 8;
                    addMenu(newObj);
                    if ((obj[5] & 32) != 0) {
                        saveFlag(obj);
                    }
                }

                // Kind 19 does its work in drawMenu.
                if (obj[4] == 19) {
                    return false;
                }
            }
        } else {
            // animTick starts at 0 for the animated kinds 4, 16 and 17.
            animTick = 0;
            return false;
        }

        return true;
    }

    /**
     * Draws text black in the list header: up to 10 characters on a line at y 4 and the rest at y
     * 18, or one line at y 11 when short.
     */
    public final void drawSubtitle(Graphics g, String text) {
        g.setColor(0);
        if (text.length() > charsPerLine + 1) {
            g.drawString(text.substring(0, charsPerLine + 1), 4, 4, Graphics.LEFT | Graphics.TOP);
            g.drawString(text.substring(charsPerLine + 1, text.length()), 4, 18, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawString(text, 4, 11, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws one event by kind and returns true when it finished this frame.
     */
    public final boolean drawMenu(Graphics g, byte[] obj) {
        // Done or removed events return true at once, so drawMenuStack goes on to the next.
        if (obj == null || (obj[5] & 1) != 0 || (obj[5] & 8) != 0) {
            return true;
        }

        byte[] other;
        // The object named in [1] is drawn first, underneath; lists, which fill the screen, skip
        // this.
        if (obj[1] != -1 && obj[4] != 8) {
            this.drawMenu(g, this.findObjectByType(obj[1]));
        }

        // The first draw runs the kind's setup.
        if ((obj[5] & 16) == 0) {
            this.runMenuEntry(obj);
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        boolean changed = false;
        // Kinds 7, 12 and 21 finish on their first frame; their effect is the setup in
        // runMenuEntry.
        if (obj[4] == 7 || obj[4] == 12 || obj[4] == 21) {
            obj[5] |= 1;
            obj[5] &= ~16;
            changed = true;
        }

        // Kind 19 changes the saved state of up to seven objects: [11] & 7 is the count, pairs
        // from [12] give id and map, and bit 3 + n of [11] decides for pair n. A set bit
        // un-finishes the object, a clear bit finishes it; e.g. [11] = 0x0A changes two objects,
        // un-finishing the first and finishing the second.
        if (obj[4] == 19) {
            short mask = 8;

            for (int idx = 0; idx < (obj[11] & 7); ++idx) {
                other = this.findObjectByType(obj[12 + idx * 2]);
                // An object not loaded or of another map is replaced by a blank array with the
                // same id and map, so only its entry in flags changes.
                if (null == other || other[3] != obj[12 + idx * 2 + 1]) {
                    other = new byte[27];
                    other[3] = obj[12 + idx * 2 + 1];
                    other[2] = obj[12 + idx * 2];
                    other[5] = 0;
                }

                if ((mask & obj[11]) != 0) {
                    clearSavedFlag(other);
                } else {
                    saveFlag(other);
                }

                mask <<= 1;
                needsRedraw = true;
            }

            obj[5] |= 1;
            obj[5] &= ~16;
            changed = true;
        }

        // Kind 17 shows string [11] on black from tick 2 to 19, 7 characters per line from y 60
        // with 17 px between lines; e.g. 16 characters make lines of 7, 7 and 2. It ends after
        // tick 20.
        if (obj[4] == 17) {
            ++animTick;
            if (animTick > 1 && animTick < 20) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setFont(MenuCanvas.smallFont);
                int length = strings[obj[11] & 255].length();

                for (int line = 0; line < length / 7 + 1 && line * 7 < length; ++line) {
                    int end = (line + 1) * 7 > length ? length : (line + 1) * 7;
                    String text = strings[obj[11] & 255].substring(line * 7, end);
                    if (text != null && text.length() > 0) {
                        drawOutlinedText(g, text, 25, 60 + 17 * line);
                    }
                }
            }

            if (animTick > 20) {
                needsRedraw = true;
                obj[5] |= 1;
                obj[5] &= ~16;
                changed = true;
            }
        }

        // Kind 16 with [11] 0 flashes the screen white for two frames.
        if (obj[4] == 16 && obj[11] == 0) {
            ++animTick;
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            if (animTick > 1) {
                needsRedraw = true;
                obj[5] |= 1;
                obj[5] &= ~16;
                changed = true;
            }
        }

        // Kind 4 changes map: shows the loading text on tick 0, loads map [12] of group [11] on
        // tick 1, and runs the wipe chosen by [13] up to tick 7 before firing the new map's entry
        // events.
        if (obj[4] == 4) {
            needsRedraw = true;
            int steps = 7;
            if (animTick == 0) {
                g.setFont(Font.getFont(0, 0, 0));
                drawOutlinedText(g, "地图载入中……", 14, 56);
                needsRedraw = false;
            }

            // High nibble 2 in [13] loads on every frame and skips the wipe, finishing on the
            // first frame.
            if (animTick == 1 || (obj[13] & 240) == 32) {
                enterMap(obj[11], obj[12]);
            }

            if (animTick < steps && (obj[13] & 240) != 32) {
                // 转场效果
                g.setColor(0);
                // The low nibble of [13] picks the wipe: 0 stays black, 1 a centred box shrinking
                // from the edges, 2 a black frame getting thinner, 3 black below a line moving
                // down, 4 black above a line moving up, 5 black right of a line moving right, 6
                // black left of a line moving left.
                if ((obj[13] & 15) == 0) {
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }

                // E.g. on tick 3 of 176 x 208 the box is at (37, 44) and 101 x 119 px.
                if ((obj[13] & 15) == 1) {
                    g.fillRect(this.getWidth() * animTick / 2 / steps, screenHeight * animTick / 2 / steps, screenWidth - screenWidth * animTick / steps, screenHeight - screenHeight * animTick / steps);
                } else if ((obj[13] & 15) == 2) {
                    int remain = steps - animTick;
                    g.fillRect(0, 0, screenWidth, screenHeight * remain / 2 / steps);
                    g.fillRect(0, screenHeight * remain / 2 / steps, screenWidth * remain / 2 / steps, screenHeight - screenHeight * remain * 2 / 2 / steps);
                    g.fillRect(this.getWidth() - screenWidth * remain / 2 / steps, screenHeight * remain / 2 / steps, screenWidth * remain / 2 / steps, screenHeight - screenHeight * remain * 2 / 2 / steps);
                    g.fillRect(0, screenHeight - screenHeight * remain / 2 / steps - 1, screenWidth, screenHeight * remain / 2 / steps + 2);
                } else if ((obj[13] & 15) == 3) {
                    g.fillRect(0, screenHeight * animTick / steps, screenWidth, screenHeight);
                } else if ((obj[13] & 15) == 4) {
                    g.fillRect(0, 0, screenWidth, screenHeight - screenHeight * animTick / steps);
                } else if ((obj[13] & 15) == 5) {
                    g.fillRect(this.getWidth() * animTick / steps, 0, screenWidth, screenHeight);
                } else if ((obj[13] & 15) == 6) {
                    g.fillRect(0, 0, screenWidth - screenWidth * animTick / steps, screenHeight);
                }

                // High nibble 1 keeps the loading text over the wipe.
                if ((obj[13] & 240) == 16) {
                    g.setFont(Font.getFont(0, 0, 0));
                    drawOutlinedText(g, "地图载入中……", 14, 56);
                }

                ++animTick;
            } else {
                // Fires the layer events of the group and map just entered.
                obj[5] |= 1;
                changed = true;
                this.triggerMapEvents(mapGroup, mapIndex);
                needsRedraw = true;
            }
        }

        if (obj[4] == 2) { // 对话框
            g.setColor(16777215);
            g.fillRoundRect(2, menuY, menuWidth, menuHeight, 6, 6);
            g.setColor(2776237);
            g.drawRoundRect(2, menuY, menuWidth, menuHeight, 6, 6);
            g.setColor(textColor);
            g.setFont(MenuCanvas.smallFont);
            // The face is clipped to a 20 px column; kind -5 faces are shifted 44 px left and
            // shown 38 px tall.
            if (obj[13] != -1 && obj[14] != -1) {
                Image face = this.getTileImage(obj[13], obj[14]);
                int faceHeight = 35;
                int iconOffsetX = 0;
                if (obj[13] == -5) {
                    iconOffsetX = -44;
                    faceHeight = 38;
                }

                int faceOffsetY = getTileOffsetY(obj[13], obj[14]);
                g.setClip(2 + iconPadX, menuY + textPadY, 20, faceHeight);
                g.drawImage(face, 2 + iconPadX + iconOffsetX, menuY + textPadY + faceOffsetY, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
            }

            textOffset = 0;
            String[] lines = new String[lineCount];

            for (int page = 0; page < obj[12]; page++) {
                for (int line = 0; line < lineCount; line++) {
                    lines[line] = wrapText(obj[16] & 255, menuWidth - 30);
                    if (page == obj[12] - 1 && lines[line] != null) {
                        g.drawString(lines[line], 2 + textX, menuY + textPadY + line * lineHeight, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }

        // List: full-screen frame with a header, rows from scrollOffset, a corner icon and the
        // silver total; shops also get buy and sell tabs.
        if (obj[4] == 8) {
            other = this.findObjectByType(obj[1]);
            g.setColor(-788529153);
            g.fillRect(0, 0, innerWidth, innerHeight);
            g.setFont(MenuCanvas.smallFont);
            g.setColor(0, 128, 255);
            g.fillRect(0, 0, innerWidth, headerHeight);
            g.setColor(0);
            g.drawRect(0, 0, innerWidth, innerHeight);
            g.drawRect(2, 2, innerWidth - 4, innerHeight - 4);
            // The tab of the current page is drawn plain blue, the other outlined.
            if (other != null && other[4] == 15) {
                if (tradeMode == 0) {
                    g.setColor(2303);
                    g.drawString("买", 5, screenHeight - 18, Graphics.LEFT | Graphics.TOP);
                    drawOutlinedText(g, "卖", 19, screenHeight - 17);
                } else {
                    drawOutlinedText(g, "买", 5, screenHeight - 17);
                    g.setColor(2303);
                    g.drawString("卖", 19, screenHeight - 18, Graphics.LEFT | Graphics.TOP);
                }

                g.setColor(16777215);

                // Six lines per side draw two small white arrow heads between the tabs.
                for (int idx = 0; idx < 6; ++idx) {
                    g.drawLine(33 + idx, screenHeight - 12 - idx, 38, this.getHeight() - 12 - idx);
                    g.drawLine(33 + idx, screenHeight - 12 + idx, 38, this.getHeight() - 12 + idx);
                    g.drawLine(46 - idx, screenHeight - 12 - idx, 41, this.getHeight() - 12 - idx);
                    g.drawLine(46 - idx, screenHeight - 12 + idx, 41, this.getHeight() - 12 + idx);
                }

                g.setColor(16711680);
                String goldText = "金钱:" + gold;
            }

            // An empty list shows statusMessage in the header.
            if (obj[11] == 0) {
                drawSubtitle(g, statusMessage);
            }

            Image cursor = GameMidlet.loadPatchedImage(7, 8);
            g.setFont(MenuCanvas.smallFont);

            // Row labels may hold "/n": the part before it goes to the header when the row is
            // selected, the part after is the row text.
            for (int row = scrollOffset; row < scrollOffset + visibleRows && row < obj[11]; ++row) {
                String text = menuLabels[obj[11 + row * 2 + 1] & 255];
                String label;
                String content;
                int sepIndex = text.indexOf("/n");
                if (-1 == sepIndex) {
                    content = text;
                    label = new String("");
                } else {
                    label = text.substring(0, sepIndex);
                    content = text.substring(sepIndex + 2);
                }
                if (text == null) {
                    break;
                }

                // The cursor icon comes from patched image (7, 8), shifted 80 px up to show its
                // frame.
                if (row == selectedIndex) {
                    drawSubtitle(g, label);
                    g.setColor(255);
                    g.setClip(cursorX, cursorY + headerHeight + (row - scrollOffset) * lineSpacing - 6, 16, 16);
                    g.drawImage(cursor, cursorX, cursorY + headerHeight + (row - scrollOffset) * lineSpacing - 6 - 80, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, this.getWidth(), this.getHeight());
                } else {
                    g.setColor(0);
                }

                g.drawString(content, cursorX + textIndent, cursorY + headerHeight + (row - scrollOffset) * lineSpacing, Graphics.LEFT | Graphics.TOP);
            }

            g.setClip(this.getWidth() - 20, screenHeight - 20, 16, 16);
            g.drawImage(cursor, screenWidth - 20, screenHeight - 20 - 96, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.setColor(16711680);
            g.drawString("金钱:" + gold, 51, screenHeight - 17, Graphics.LEFT | Graphics.TOP);
        }

        // Battle: draws the panel, enemies and bars, the action wheel, the party and the running
        // state's animation, and moves the state byte on when an animation ends.
        if (obj[4] == 3) { // 战斗
            byte state = obj[7];
            g.setColor(0);
            g.fillRect(panelX, panelY, panelWidth, panelHeight);

            // Top and bottom panel borders are cut from 16 px tiles of backgroundImage.
            for (int col = 0; col < this.getWidth() / 16 + 1; ++col) {
                g.setClip(col * 16, panelY, 16, 9);
                g.drawImage(MenuCanvas.backgroundImage, col * 16 - 32, -48 + panelY, Graphics.TOP | Graphics.LEFT);
                g.setClip(col * 16, panelY + panelHeight, 16, 9);
                g.drawImage(MenuCanvas.backgroundImage, col * 16 - 32, panelY + panelHeight - 48, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, this.getWidth(), this.getHeight());
            }

            int border = 2;

            for (int col = 0; col < screenWidth / 16; ++col) {
                g.setClip(col * 16, panelY + panelHeight - 16, 16, 16);
                g.drawImage(MenuCanvas.backgroundImage, col * 16 - 16, panelY + panelHeight - 16 - 64, Graphics.TOP | Graphics.LEFT);
            }

            // The floor is a stepped band: each of the border rows widens by one tile on each
            // side, with end tiles on both sides, the right one mirrored.
            int middle = this.getWidth() / 16 - 2 * border;

            for (int step = 0; step < border; ++step) {
                g.setClip((border - 1 - step) * 16, panelY + panelHeight - 16 * (border + 1 - step), 16, 16);
                g.drawImage(MenuCanvas.backgroundImage, (border - 1 - step) * 16 - 16, panelY + panelHeight - 16 * (border + 1 - step) - 48, Graphics.TOP | Graphics.LEFT);

                for (int col = 0; col < middle + 2 * step; ++col) {
                    g.setClip((border - step + col) * 16, panelY + panelHeight - 16 * (border + 1 - step), 16, 16);
                    g.drawImage(MenuCanvas.backgroundImage, (border - step + col) * 16 - 32, panelY + panelHeight - 16 * (border + 1 - step) - 64, Graphics.TOP | Graphics.LEFT);
                }

                g.setClip((middle + border + step) * 16, panelY + panelHeight - 16 * (border + 1 - step), 16, 16);
                g.drawRegion(MenuCanvas.backgroundImage, 16, 48, 16, 16, Sprite.TRANS_MIRROR, (middle + border + step) * 16, panelY + panelHeight - 16 * (border + 1 - step), Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            // Monster name in a boxed title at the top left of the panel.
            String titleText = strings[monsterNameIds[obj[11]]];
            int titleWidth = MenuCanvas.smallFont.stringWidth(titleText);
            g.setColor(5376513);
            g.fillRect(0, panelY, titleWidth + 4, MenuCanvas.smallFont.getHeight());
            g.setColor(16172083);
            g.drawRect(0, panelY, titleWidth + 4, MenuCanvas.smallFont.getHeight());
            g.setColor(16777215);
            g.setFont(MenuCanvas.smallFont);
            g.drawString(titleText, 2, panelY + 1, Graphics.LEFT | Graphics.TOP);
            // Member 0's hp and mp as 22 px bars, e.g. hp 45 of 90 fills 11 px.
            int partyY = panelY + battleOffsetY + 48;
            int barX = panelX + panelWidth - 55 + 8;
            drawHpBar(g, barX + 4, partyY - 48 - 8, 22 * hp[0] / maxHp[0], 22, 914538, 501063);
            drawHpBar(g, barX + 4, partyY - 48 - 2, 22 * mp[0] / maxMp[0], 22, 4820988, 1845199);
            // The enemy phase draws its enemies further down.
            if (state != 5) {
                // While hits land (state 8), struck enemies shake by 1 px each frame.
                if (state == 8) {
                    for (int idx = 0; idx < lastEnemySlot[obj[2]] + 1; ++idx) {
                        if (enemyHp[idx] > 0) {
                            // A skill that hits every enemy (skillStrikeAll) shakes them all;
                            // otherwise only the target shakes.
                            if (pendingAction == skillStrikeAll) {
                                drawSprite(g, battleSprites[0], panelX + 30 + animTick % 2 - idx * 10, panelY + battleOffsetY + idx * 12, true, battleSpriteIndex);
                            } else if (idx == cursorIndex) {
                                drawSprite(g, battleSprites[0], panelX + 30 + animTick % 2 - idx * 10, panelY + battleOffsetY + idx * 12, true, battleSpriteIndex);
                            } else {
                                drawSprite(g, battleSprites[0], panelX + 30 - idx * 10, panelY + battleOffsetY + idx * 12, true, battleSpriteIndex);
                            }

                            drawHpBar(g, panelX + 30 - idx * 10, panelY + battleOffsetY + idx * 12 - 10, 22 * enemyHp[idx] / enemyMaxHp, 22, 914538, 501063);
                        }
                    }
                } else {
                    // Other states draw enemies still; while a target is picked, a two-colour
                    // arrow above it bobs 2 px each frame.
                    for (int idx = 0; idx < lastEnemySlot[obj[2]] + 1; ++idx) {
                        short baseX = (short) (panelX + 30 - idx * 10);
                        short baseY = (short) (panelY + battleOffsetY + idx * 12);
                        if (enemyHp[idx] > 0) {
                            drawSprite(g, battleSprites[0], baseX, baseY, true, battleSpriteIndex);
                            drawHpBar(g, baseX, baseY - 10, 22 * enemyHp[idx] / enemyMaxHp, 22, 914538, 501063);
                        }

                        // 闪烁的目标指示三角
                        if (idx == cursorIndex && !playerTurn) {
                            if (blinkToggle) {
                                dg.fillTriangle(baseX + 10, baseY - 12, baseX + 18, baseY - 12, baseX + 14, baseY - 6, -14540033);
                                dg.fillTriangle(baseX + 10, baseY - 11, baseX + 18, baseY - 11, baseX + 14, baseY - 7, -222);
                                blinkToggle = false;
                            } else {
                                dg.fillTriangle(baseX + 10, baseY - 12 - 2, baseX + 18, baseY - 12 - 2, baseX + 14, baseY - 6 - 2, -14540033);
                                dg.fillTriangle(baseX + 10, baseY - 11 - 2, baseX + 18, baseY - 11 - 2, baseX + 14, baseY - 7 - 2, -222);
                                blinkToggle = true;
                            }
                        }
                    }
                }
            }

            // Overlay state is cleared before the party is drawn.
            offsetBump = 0;
            hasBadge = false;
            int partyX = panelX + panelWidth - 55 + 12;
            int partyBaseY = 25 + panelY + battleOffsetY - 9;
            // Wheel of four icons at up, left, down and right, radius 16 around (119, panelY +
            // panelHeight - 10); the selected action sits at the top and the rest follow in order,
            // with its name in the middle.
            if (state == 1 || state == 14) {
                // 行动选择轮盘
                int wheelX = screenWidth - 57;
                int wheelY = panelY + panelHeight - 10;
                int radius = 16;
                g.setColor(0);
                int boxSize = 18;
                g.drawRect(wheelX - boxSize / 2, wheelY - radius - boxSize / 2, boxSize - 1, boxSize - 1);
                g.drawArc(wheelX - (radius - 5), wheelY - (radius - 5), 2 * (radius - 5), 2 * (radius - 5), 0, 360);
                // Direction vectors in hundredths, scaled by radius / 100.
                int[] dirX = {0, -100, 0, 100};
                int[] dirY = {-100, 0, 100, 0};
                String[] actionNames = {"攻", "技", "逃", "物"};
                // icon starts at the selected action so the top position always shows it.
                int icon = actionCursor[activeMember];
                Image[] icons = new Image[4];

                for (int idx = 0; idx < actionCount; ++idx) {
                    int iconX = radius * dirX[idx] / 100 + wheelX;
                    int iconY = wheelY + radius * dirY[idx] / 100;
                    g.setClip(iconX - 8, iconY - 8, 16, 16);
                    g.drawImage(MenuCanvas.backgroundImage, iconX - 8, iconY - 8 - icon * 16, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, this.getWidth(), this.getHeight());
                    ++icon;
                    if (icon >= actionCount) {
                        icon = 0;
                    }
                }

                g.setFont(MenuCanvas.smallFont);
                drawOutlinedText(g, actionNames[actionCursor[activeMember]], wheelX - 6, wheelY - 6);
            }

            // One tick per drawn frame, whatever the state.
            ++animTick;

            // Member n sits 20 * n px right of and higher than member 0; members are drawn from
            // the last.
            for (int idx = partySize - 1; idx >= 0; --idx) {
                int dx = partyX + idx * 20;
                int dy = partyBaseY - idx * 20 - 10;
                if (partySlots[idx] != -1) {
                    // Item 17 in member 0's slot 3 gives each drawn member the aura and a 10 px
                    // lift.
                    if (equipped[0][3] == 17) {
                        effectAura = true;
                        offsetBump = 10;
                    }
                    effectRight = true;
                    // The member an enemy hits shakes 2 px; the acting member in state 6 is drawn
                    // by its animation instead.
                    if (state == 9 && (targetIndex == idx || targetIndex == 255)) {
                        drawSprite(g, GameMidlet.images[idx], dx + animTick % 2 * 2, dy, false, monsterSpriteCodes[idx]);
                    } else if (state != 6 || activeMember != idx) {
                        drawSprite(g, GameMidlet.images[idx], dx, dy, false, monsterSpriteCodes[idx]);
                    }
                    effectRight = false;
                    effectAura = false;
                    offsetBump = 0;
                    if (state == 6 && activeMember == idx) {
                        // Marks the member as having acted on every frame of its action.
                        actionUsed[activeMember] |= 1;
                        if (pendingAction == 99) { // 普通攻击
                            if (equipped[0][3] == 17) {
                                effectAura = true;
                                offsetBump = 10;
                            }

                            // Plain attack: the member is drawn next to the enemy row with the
                            // slash piece; on tick 2 the roll is taken and hits land (state 8).
                            effectLeft = true;
                            drawSprite(g, GameMidlet.images[idx], partyX - 19 - 20, partyBaseY - 13 - activeMember * 20 + cursorIndex * 12, true, monsterSpriteCodes[idx]);
                            effectAura = false;
                            offsetBump = 0;
                            effectLeft = false;
                            if (animTick == 2) {
                                damagePercent = (int) (System.currentTimeMillis() / 10L % 15L) + 95;
                                obj[7] = 8;
                            }
                        } else if (pendingAction == skillStrikeAll) { // 全体攻击
                            multiHit = true;
                            if (equipped[0][3] == 17) {
                                effectAura = true;
                                offsetBump = 10;
                            }

                            effectLeft = true;
                            drawSprite(g, GameMidlet.images[idx], partyX - 19 - 20, partyBaseY - 13 - activeMember * 20 + 10, true, monsterSpriteCodes[idx]);
                            effectAura = false;
                            offsetBump = 0;
                            effectLeft = false;
                            // The projectile flies left 12 px per tick; on tick 7 the roll is
                            // taken, mp is paid and every enemy is hit.
                            g.setClip(partyX - 19 - 20 - animTick * 12, partyBaseY - 13 - 10 - activeMember * 20 + cursorIndex * 10, 32, 48);
                            g.drawImage(MenuCanvas.backgroundImage, partyX - 19 - 20 - 16 - animTick * 12, partyBaseY - 13 - 10 - activeMember * 20 + cursorIndex * 10, Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, this.getWidth(), this.getHeight());
                            if (animTick == 7) {
                                damagePercent = (int) (System.currentTimeMillis() / 10L % 15L) + 95;
                                obj[7] = 8;
                                mp[activeMember] -= this.getSkillCost(activeMember, pendingAction);
                            }
                        } else if (pendingAction == skillHeavyStrike) {
                            effectRight = true;
                            if (equipped[0][3] == 17) {
                                effectAura = true;
                                offsetBump = 10;
                            }

                            drawSprite(g, GameMidlet.images[idx], dx, dy, false, monsterSpriteCodes[idx]);
                            targetMember = activeMember;
                            effectAura = false;
                            offsetBump = 0;
                            effectRight = false;

                            short targetX = (short) (panelX + 30 - cursorIndex * 10);
                            short targetY = (short) (panelY + battleOffsetY + cursorIndex * 12);

                            int colorRef = 16777215;
                            g.setColor(5492213);
                            g.drawArc(dx + (5 - animTick) * 2, dy + (5 - animTick) * 2, animTick * 4, animTick * 4, 0, 360);
                            g.drawArc(targetX + animTick * 2, targetY + animTick * 2, (5 - animTick) * 4, (5 - animTick) * 4, 0, 360);
                            if (animTick > 1) {
                                g.setColor(colorRef);
                                g.drawArc(dx + (6 - animTick) * 3, dy + (6 - animTick) * 3, (animTick - 1) * 6, (animTick - 1) * 6, 0, 360);
                                g.drawArc(targetX + (animTick - 1) * 3, dy + (animTick - 1) * 3, (6 - animTick) * 6, (6 - animTick) * 6, 0, 360);
                            }

                            if (animTick > 2) {
                                g.setColor(colorRef);
                                g.drawArc(dx + (7 - animTick) * 3, dy + (7 - animTick) * 3, (animTick - 2) * 6, (animTick - 2) * 6, 0, 360);
                                g.drawArc(dx + (animTick - 2) * 3, dy + (animTick - 2) * 3, (7 - animTick) * 6, (7 - animTick) * 6, 0, 360);
                            }

                            if (animTick == 5) {
                                damagePercent = (int) (System.currentTimeMillis() / 10L % 15L) + 95;
                                obj[7] = 8;
                                mp[activeMember] -= this.getSkillCost(activeMember, pendingAction);
                            }
                        } else if (pendingAction == skillHeal) { // 治疗
                            effectRight = true;
                            if (equipped[0][3] == 17) {
                                effectAura = true;
                                offsetBump = 10;
                            }

                            drawSprite(g, GameMidlet.images[idx], dx, dy, false, monsterSpriteCodes[idx]);
                            targetMember = activeMember;
                            effectAura = false;
                            offsetBump = 0;
                            effectRight = false;
                            // The mp is taken now. With one member standing the heal lands on
                            // the healer at once; otherwise the target is picked in state 14,
                            // where cancel gives the mp back. Healing clears the action bit again.
                            mp[activeMember] -= this.getSkillCost(activeMember, pendingAction);
                            if (this.countAlive() == 1) {
                                this.healTarget(68);
                                obj[7] = 11;
                            } else {
                                obj[7] = 14;
                            }

                            actionUsed[activeMember] &= ~1;
                        } else if (pendingAction == skillStrike) {
                            multiHit = false;
                            if (equipped[0][3] == 17) {
                                effectAura = true;
                                offsetBump = 10;
                            }

                            effectLeft = true;
                            drawSprite(g, GameMidlet.images[idx], partyX - 19, partyBaseY - 13 + cursorIndex * 10, true, monsterSpriteCodes[idx]);
                            effectAura = false;
                            offsetBump = 0;
                            effectLeft = false;
                            if (animTick < 2) {
                                g.drawImage(iconStart, 0, 50, Graphics.TOP | Graphics.LEFT);
                            } else if (animTick < 4) {
                                g.drawImage(iconEnd, 0, 50, Graphics.TOP | Graphics.LEFT);
                            } else {
                                damagePercent = (int) (System.currentTimeMillis() / 10L % 15L) + 95;
                                mp[activeMember] -= this.getSkillCost(activeMember, pendingAction);
                                obj[7] = 8;
                            }
                        }
                    } else if (state == 11 && targetMember == idx) {
                        // 回复数值
                        if (animTick < 4) {
                            g.setColor(16777215);
                            g.drawArc(dx + (3 - animTick) * 5, dy + 20 - animTick * 5, animTick * 10, animTick * 10, 0, 360);
                            // restoredAmount bit 15 marks restored hp (yellow); otherwise it is mp
                            // (blue). The low 15 bits are the amount.
                            String amountText = "+" + (restoredAmount & 0x7fff);
                            if ((restoredAmount & 0x8000) != 0) {
                                g.setColor(16776960);
                            } else {
                                g.setColor(255);
                            }
                            g.drawString(amountText, dx - 6, dy - 6 - animTick * 3, Graphics.LEFT | Graphics.TOP);
                        } else {
                            // After four ticks of the restore animation the wheel returns.
                            obj[7] = 1;
                        }
                    } else if (state == 9 && (targetIndex == idx || targetIndex == 255)) {
                        // 敌人攻击结算
                        if (animTick < 3) {
                            // Damage shows for three ticks and is applied after them. damagePercent
                            // is a 95-109 percent roll taken when the attack began.
                            int damage = calcEnemyDamage(obj[11], pendingAction, idx) * damagePercent / 100;
                            String damageText = "-" + damage;
                            g.setColor(16777215);
                            g.drawString(damageText, dx - 6, dy - 6 - animTick * 3, Graphics.LEFT | Graphics.TOP);
                        } else {
                            // Damage is applied to the target, or to every living member for 255;
                            // a member at 0 hp leaves its party slot.
                            for (int member = 0; member < partySize; member++) {
                                if (partySlots[member] != -1 && (targetIndex == 255 || targetIndex == member)) {
                                    int damage = calcEnemyDamage(obj[11], pendingAction, member) * damagePercent / 100;
                                    hp[member] -= damage;
                                    if (hp[member] <= 0) {
                                        hp[member] = 0;
                                        partySlots[member] = -1;
                                    }
                                }
                            }
                            // alive reaches partySize only when every slot is -1, which loses the
                            // battle (outcome 1).
                            int alive;
                            for (alive = 0; alive < partySize && partySlots[alive] == -1; alive++) {
                            }
                            if (alive == partySize) {
                                obj[5] |= 1;
                                selectedIndex = 1;
                                return finishMenu(obj);
                            }
                            // If the acting member fell, the next living one takes the wheel.
                            if (targetIndex == 255) {
                                for (int member = 0; member < partySize; member++) {
                                    if (activeMember == member && partySlots[member] == -1) {
                                        cycleActiveMember();
                                    }
                                }
                            } else if (partySlots[targetIndex] == -1 && activeMember == targetIndex) {
                                cycleActiveMember();
                            }
                            // Back to the wheel for a new round in which every member may act.
                            obj[7] = 1;
                            for (int member = 0; member < 2; member++) {
                                actionUsed[member] = 0;
                            }
                        }
                    }
                }
            }

            // Player hits: numbers rise for ticks 0..4 and damage is applied on tick 5; multiHit
            // hits every slot, and fallen slots are clamped back to 0.
            if (state == 8) {
                // 我方攻击结算
                if (animTick < 5) {
                    if (multiHit) {
                        for (int enemy = 0; enemy < lastEnemySlot[obj[2]] + 1; enemy++) {
                            int damage = calcPlayerDamage(obj[11], pendingAction) * damagePercent / 100;
                            if (isCrit) {
                                damage = damage * 170 / 100;
                            }
                            String damageText = "-" + damage;
                            g.setColor(16777215);
                            if (enemyHp[enemy] > 0) {
                                g.drawString(damageText, panelX + 30 + 16 - enemy * 6, panelY + battleOffsetY - animTick * 2 + enemy * 16, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    } else {
                        int damage = calcPlayerDamage(obj[11], pendingAction) * damagePercent / 100;
                        if (isCrit) {
                            damage = damage * 170 / 100;
                        }
                        String damageText = "-" + damage;
                        g.setColor(16777215);
                        g.drawString(damageText, panelX + 30 + 16, panelY + battleOffsetY - animTick * 2, Graphics.LEFT | Graphics.TOP);
                    }
                }
                if (animTick == 5) {
                    if (multiHit) {
                        for (int enemy = 0; enemy < lastEnemySlot[obj[2]] + 1; enemy++) {
                            int damage = calcPlayerDamage(obj[11], pendingAction) * damagePercent / 100;
                            if (isCrit) {
                                damage = damage * 170 / 100;
                            }
                            enemyHp[enemy] -= damage;
                        }
                        multiHit = false;
                    } else {
                        int damage = calcPlayerDamage(obj[11], pendingAction) * damagePercent / 100;
                        if (isCrit) {
                            damage = damage * 170 / 100;
                        }
                        enemyHp[cursorIndex] -= damage;
                    }
                    // Hp below zero is clamped so bars and death checks see 0.
                    if (enemyHp[0] <= 0) {
                        enemyHp[0] = 0;
                    }
                    if (enemyHp[1] <= 0) {
                        enemyHp[1] = 0;
                    }
                    if (enemyHp[2] <= 0) {
                        enemyHp[2] = 0;
                    }
                    short deadCount = 0;
                    for (short enemy = 0; enemy < lastEnemySlot[obj[2]] + 1; enemy++) {
                        if (enemyHp[enemy] <= 0) {
                            deadCount++;
                        }
                    }
                    // All enemies are down once more are dead than the highest slot index, e.g. 3
                    // dead with slot 2 as highest. Each enemy adds its exp reward to battleExp.
                    if (lastEnemySlot[obj[2]] - deadCount < 0) {
                        for (short enemy = 0; enemy < lastEnemySlot[obj[2]] + 1; enemy++) {
                            battleExp += calcExpReward(obj[11]);
                        }
                        enemyHp[0] = 0;
                        enemyHp[1] = 0;
                        enemyHp[2] = 0;
                        selectedIndex = 0;
                        obj[5] |= 1;
                        return finishMenu(obj);
                    }
                    // The battle goes on with the next member or the enemy phase.
                    beginTurn(obj);
                }
            }

            // Enemy phase: move to the next living slot, pick a target on tick 1, lunge, and after
            // four ticks take the roll and hit (state 9).
            if (state == 5) {
                // 敌人回合
                if (cursorIndex < 3) {
                    // Dead slots are passed over and counted as turns taken.
                    do {
                        if (enemyHp[cursorIndex] > 0) {
                            break;
                        }
                        cursorIndex++;
                        turnCount++;
                    } while (cursorIndex <= 2);
                }
                int attackOffsetX = 0;
                int attackOffsetY = 0;
                int steps = 4;
                if (animTick == 1) {
                    // About one time in nine, by the clock, the enemy hits every member (255);
                    // otherwise a member chosen by the clock, moved forward past fallen ones.
                    if (System.currentTimeMillis() / 20L % 9L == 0L) {
                        targetIndex = 255;
                    } else {
                        targetIndex = (int) (System.currentTimeMillis() / 20L % partySize);
                        while (partySlots[targetIndex] == -1) {
                            targetIndex++;
                            if (targetIndex == partySize) {
                                targetIndex = 0;
                            }
                        }
                    }
                }
                // Monsters of kinds 0, 2 and 4 move 5 px further right and down when they attack.
                if (monsterTypes[obj[11]] / 50 == 0 || monsterTypes[obj[11]] / 50 == 2 || monsterTypes[obj[11]] / 50 == 4) {
                    attackOffsetX = 5;
                    attackOffsetY = battleOffsetY + 5;
                }
                for (int enemy = 0; enemy < lastEnemySlot[obj[2]] + 1; enemy++) {
                    short baseX = (short) (panelX + 30 - enemy * 10);
                    short baseY = (short) (panelY + battleOffsetY + enemy * 12);
                    if (enemyHp[enemy] > 0) {
                        // The acting enemy is drawn beside the party with the party-style clip;
                        // its bar stays at its slot.
                        if (enemy != cursorIndex) {
                            drawSprite(g, battleSprites[0], baseX, baseY, true, battleSpriteIndex);
                            drawHpBar(g, baseX, baseY - 10, 22 * enemyHp[enemy] / enemyMaxHp, 22, 914538, 501063);
                        } else {
                            drawSprite(g, battleSprites[0], panelX + 30 + attackOffsetX + 5 + 17, panelY + battleOffsetY + attackOffsetY - 20 - 5, false, battleSpriteIndex);
                            drawHpBar(g, baseX, baseY - 10, 22 * enemyHp[enemy] / enemyMaxHp, 22, 914538, 501063);
                        }
                    }
                }
                if (animTick >= steps) {
                    damagePercent = (int) (System.currentTimeMillis() / 10L % 15L) + 95;
                    obj[7] = 9;
                }
            }
            // Any state change restarts the tick counter for the new state.
            if (state != obj[7]) {
                animTick = 0;
            }
        }

        // Status screen of member 0: portrait, hp and mp bars with numbers, level and exp on the
        // left; weapon and armour names and the items entry on the right, with a red box on row
        // [7].
        if (obj[4] == 11) { // 状态界面
            int margin = 2;
            int boxX = 11;
            int boxY = 9;
            int boxW = 36;
            int boxH = 37;
            g.setColor(192, 192, 192);
            g.fillRect(0, 0, this.getWidth(), screenHeight);
            drawBackground(g, this);
            g.setColor(193, 125, 234);
            g.fillRect(boxX, boxY, boxW, boxH);
            g.setColor(128, 64, 0);
            g.drawRect(boxX, boxY, boxW, boxH);
            g.setColor(0);
            g.drawRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2);
            // The portrait is frame 2 of boxImage, shifted 2 * spriteWidth left.
            g.setClip(boxX + 4, boxY, spriteWidth, boxH - 2);
            g.drawImage(boxImage, -spriteWidth * 2 + boxX + 4, boxY + 2, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            int barWidth = 34;
            String[] statLabels = {"命:", "", "气:", "", "等级:", "经验:"};
            Font font = Font.getFont(32, 0, 8);
            g.setFont(font);
            g.setColor(0);
            for (int row = 0; row < 6; row++) {
                int rowY = boxY + boxH + margin + row * 17;
                g.setColor(0);
                g.drawString(statLabels[row], margin, rowY + 1, Graphics.LEFT | Graphics.TOP);
                if (row == 0) {
                    g.setColor(92, 92, 92);
                    g.fillRect(margin + font.stringWidth(statLabels[row]), rowY + 6, barWidth, 4);
                    g.setColor(914538);
                    // Bars are 34 px, e.g. hp 31 of 93 fills 11 px.
                    g.fillRect(margin + font.stringWidth(statLabels[row]), rowY + 6, hp[0] * barWidth / maxHp[0], 4);
                } else if (row == 1) {
                    String text = "" + hp[0] + "/" + maxHp[0];
                    g.setColor(0);
                    g.drawString(text, margin + font.stringWidth(statLabels[0]) + barWidth - font.stringWidth(text), rowY + 1, Graphics.LEFT | Graphics.TOP);
                } else if (row == 2) {
                    g.setColor(92, 92, 92);
                    g.fillRect(margin + font.stringWidth(statLabels[row]), rowY + 6, barWidth, 4);
                    g.setColor(0, 0, 255);
                    g.fillRect(margin + font.stringWidth(statLabels[row]), rowY + 6, mp[0] * barWidth / maxMp[0], 4);
                } else if (row == 3) {
                    String text = "" + mp[0] + "/" + maxMp[0];
                    g.setColor(0);
                    g.drawString(text, margin + font.stringWidth(statLabels[0]) + barWidth - font.stringWidth(text), rowY + 1, Graphics.LEFT | Graphics.TOP);
                }
                if (row == 4) {
                    // Level is shown with MenuCanvas.levelOffset added, as in gainExp.
                    String text = " " + (level[0] + MenuCanvas.levelOffset);
                    g.setColor(0);
                    g.drawString(text, margin + font.stringWidth(statLabels[row]), rowY + 3, Graphics.LEFT | Graphics.TOP);
                }
                if (row == 5) {
                    String text = " " + exp[0];
                    g.setColor(0);
                    g.drawString(text, margin + font.stringWidth(statLabels[row]), rowY + 3, Graphics.LEFT | Graphics.TOP);
                }
            }
            int dividerX = 66;
            g.setColor(0);
            g.drawLine(dividerX, 10, dividerX, 100);
            g.setColor(128, 64, 0);
            g.drawLine(dividerX + 1, 10, dividerX + 1, 100);
            int rowGap = 30;
            String[] slotLabels = {"武:", "防:", "宝", "骑", "     "};
            // Row labels are drawn for rows 0, 1 and 4, 30 px apart; rows 2 and 3 have none.
            for (int slot = 0; slot < 5; slot++) {
                if (slot != 2 && slot != 3) {
                    g.setColor(0);
                    g.drawString(slotLabels[slot], dividerX + 6, 16 + slot * rowGap, Graphics.LEFT | Graphics.TOP);
                    g.drawLine(dividerX + 6 + font.stringWidth(slotLabels[slot]), 16 + slot * rowGap + font.getHeight(),
                            this.getWidth() - 4, 16 + slot * rowGap + font.getHeight());
                }
            }
            // Equipped weapon and armour names, taking the part after "/n"; -1 shows the word for
            // none.
            for (int slot = 0; slot < 2; slot++) {
                String name;
                if (equipped[0][slot] != -1) {
                    g.setColor(128, 64, 0);
                    int sepIndex = strings[itemIdTable[equipped[0][slot]]].indexOf("/n");
                    if (-1 == sepIndex) {
                        name = strings[itemIdTable[equipped[0][slot]]];
                    } else {
                        name = strings[itemIdTable[equipped[0][slot]]].substring(sepIndex + 2);
                    }
                } else {
                    name = "无";
                }
                g.drawString(name, dividerX + 6 + font.stringWidth(slotLabels[slot]), 16 + slot * rowGap, Graphics.LEFT | Graphics.TOP);
            }
            g.setColor(0);
            String viewItems = "查看物品";
            g.drawString(viewItems, dividerX + 6 + font.stringWidth(slotLabels[4]), 16 + 4 * rowGap, Graphics.LEFT | Graphics.TOP);
            g.setColor(255, 0, 0);
            // The red double box is as wide as a fixed three-character name on equipment rows and
            // as wide as the items text on rows 2 and 4.
            g.drawRect(dividerX + 6 + font.stringWidth(slotLabels[obj[7]]), 16 + obj[7] * rowGap - 1,
                    obj[7] != 2 && obj[7] != 4 ? font.stringWidth("青铜甲") : font.stringWidth(viewItems),
                    font.getHeight() + 1);
            g.drawRect(dividerX + 6 + font.stringWidth(slotLabels[obj[7]]) - 1, 16 + obj[7] * rowGap - 2,
                    obj[7] != 2 && obj[7] != 4 ? font.stringWidth("青铜甲") : font.stringWidth(viewItems),
                    font.getHeight() + 3);
            Image cursor = GameMidlet.loadPatchedImage(7, 8);
            g.setClip(screenWidth - 16, screenHeight - 16, 16, 16);
            g.drawImage(cursor, screenWidth - 16, screenHeight - 16 - 80, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, this.getWidth(), this.getHeight());
        }

        // A persistent event records its id when it finishes.
        if (changed && (obj[5] & 32) != 0) {
            saveFlag(obj);
        }
        return changed;
    }

    /**
     * Finishes a step of an event and returns true when the event is over: dialogs advance a page,
     * lists hand their choice to the owner, and battles pay out or end.
     */
    public final boolean finishMenu(byte[] obj) {
        if (obj[4] == 2) {
            if ((obj[5] & 1) != 0) {
                // A closed dialog marks the object named in [0] done as well, and itself when
                // persistent.
                if (obj[0] != -1) {
                    byte[] owner = this.findObjectByType(obj[0]);
                    if (null != owner) {
                        saveFlag(owner);
                    }
                }

                if ((obj[5] & 32) != 0) {
                    this.saveFlag(obj);
                }

                // Clearing started lets a dialog that is pushed again begin from page 1.
                obj[5] &= ~16;
                return true;
            }

            // Not finished: next page.
            ++obj[12];
            return false;
        } else if (obj[4] == 8) {
            if ((obj[5] & 1) != 0) {
                short selection;
                // The selected row's value is its second byte; 255 passes on a cancel.
                if (selectedIndex == 255) {
                    selection = 255;
                } else {
                    selection = obj[11 + selectedIndex * 2 + 2];
                }

                if (obj[1] != -1) {
                    byte[] owner = this.findObjectByType(obj[1]);
                    // When the owner accepts, the list detaches from it and closes; otherwise it
                    // stays open and shop pages are rebuilt to show new counts and prices.
                    if (this.applySelection(selection, owner)) {
                        obj[1] = -1;
                        return true;
                    } else {
                        obj[5] &= ~1;
                        if (owner != null && owner[4] == 15) {
                            if (tradeMode == 1) {
                                sellIndex = selectedIndex;
                                savedScrollView = scrollOffset;
                                this.fillInventoryMenu(obj, owner);
                            } else {
                                savedSelection = selectedIndex;
                                savedScroll = scrollOffset;
                                this.fillShopMenu(obj, owner);
                            }
                        }

                        return false;
                    }
                } else {
                    // A list without owner just closes.
                    return true;
                }
            } else {
                return false;
            }
        } else {
            if (obj[4] == 3) {
                if ((obj[5] & 1) != 0) {
                    // 连续战斗：切换到下一组敌人
                    if ((obj[5] & 64) != 0 && 0 == selectedIndex) {
                        // Chained battle after a win: clears done and chain (65 = 1 + 64) and
                        // returns to the wheel with the next sprite code and full hp in every
                        // slot.
                        obj[5] &= ~65;
                        obj[7] = 1;
                        actionUsed[0] &= ~1;
                        actionUsed[1] &= ~1;
                        ++battleSpriteIndex;
                        battleSprites[0] = GameMidlet.loadPatchedImage(9 + (battleSpriteIndex >> 10), battleSpriteIndex & 255);
                        // The next group starts with the full hp the battle began with.
                        for (int idx = 0; idx < lastEnemySlot[obj[2]] + 1; ++idx) {
                            enemyHp[idx] = enemyMaxHp;
                        }
                        return false;
                    }
                    // Battle over: frees the enemy image and builds the message for the outcome in
                    // selectedIndex.
                    obj[5] &= ~16;
                    battleSprites[0] = null;
                    System.gc();

                    String text = null;
                    if (0 == selectedIndex) {
                        turnCount = 3;
                        String summary = "战斗胜利。";
                        if (obj[12] != 0 || obj[13] != 0) {
                            summary = summary + "得到 ";
                        }

                        // Silver reward is [12] * 8, e.g. 25 gives 200, capped at 99999; drops add
                        // pairs from [14], item then amount, [13] times.
                        if (obj[12] != 0) {
                            summary = summary + (obj[12] & 255) * 8 + " 两银子";
                            gold += (obj[12] & 255) * 8;
                            if (gold > 99999) {
                                gold = 99999;
                            }
                            summary = summary + "，";
                        }

                        for (int i = 0; i < obj[13]; ++i) {
                            summary = summary + obj[13 + i * 2 + 2] + " 个" + this.getLinePart(strings[itemIdTable[obj[13 + i * 2 + 1]]], 1);
                            summary = summary + "，";
                            itemCounts[obj[13 + i * 2 + 1]] += obj[13 + i * 2 + 2];
                        }

                        // battleExp is the summed exp reward of all defeated enemies. The acting
                        // member gets all of it and the other member four fifths, e.g. 50 gives 50
                        // and 40. Member 0's share is cut by a further four fifths while it is
                        // down.
                        int[] exps = new int[2];
                        exps[activeMember] = battleExp;
                        exps[1 - activeMember] = battleExp * 4 / 5;
                        if (partySlots[0] == -1) {
                            exps[0] = exps[0] * 4 / 5;
                        }

                        text = summary + this.gainExp(exps[0], 0);
                        if (partySize > 1) {
                            text = text + "，";
                            text = text + this.gainExp(exps[1], 1);
                        }

                        // A won battle disables the trigger area that started it.
                        currentRecord[1] |= 1;
                        if ((obj[5] & 32) != 0) {
                            saveFlag(obj);
                        }

                    } else {
                        // A loss or flight drops every running event, including this battle.
                        this.actorList.removeAllElements();
                    }

                    // After a loss every trigger area is enabled again.
                    if (1 == selectedIndex) {
                        this.clearEntityFlags();
                        blockedTicks = 0;
                        turnCount = 3;
                        text = "下次一定不能轻敌";
                    }

                    if (2 == selectedIndex) {
                        turnCount = 3;
                        text = "哼，不与你们一般见识。";
                    }

                    // Fallen members return to their slots.
                    System.arraycopy(this.savedPartySlots, 0, this.partySlots, 0, 2);
                    // The outcome text goes into strings[7], shown by a new dialog with face -5
                    // image 0.
                    byte[] newObj = new byte[27];
                    initObject(newObj, (byte) -5, (byte) 2);
                    newObj[13] = -5;
                    newObj[14] = 0;
                    strings[7] = text;
                    newObj[15] = 1;
                    newObj[16] = 7;
                    this.addMenu(newObj);
                    // Battle images are released.
                    GameMidlet.images[3] = null;
                    GameMidlet.images[2] = null;
                    GameMidlet.images[1] = null;
                    GameMidlet.images[0] = null;
                    System.gc();

                    return true;
                }

                // State 0 (start) moves to the wheel with every member free to act.
                if (obj[7] == 0) {
                    obj[7] = 1;
                    for (int i = 0; i < 2; ++i) {
                        actionUsed[i] = 0;
                    }
                }

                return false;
            }
        }

        return false;
    }

    /**
     * Takes a list result for its owner obj and returns true when the list should close; value is
     * the row's second byte or 255 for cancel.
     */
    public final boolean applySelection(short value, byte[] obj) {
        if (obj[4] == 3) {
            // Skill list: cancel goes back to the wheel; otherwise the skill becomes pendingAction
            // and, with one enemy left, that enemy is the target.
            if (obj[7] == 7) {
                if (value == 255) {
                    obj[7] = 1;
                } else {
                    pendingAction = value;
                    short count = 0;
                    short last = 0;
                    for (short i = 0; i < lastEnemySlot[obj[2]] + 1; ++i) {
                        if (enemyHp[i] > 0) {
                            ++count;
                            last = i;
                        }
                    }

                    if (count == 1) {
                        playerTurn = false;
                        cursorIndex = last;
                    }

                    // Single-target skills (skillHeavyStrike, skillStrike) with more than one enemy
                    // alive go back to the wheel to pick a target. Every other skill starts at
                    // once.
                    if (pendingAction != skillHeavyStrike && pendingAction != skillStrike || !playerTurn) {
                        obj[7] = 6;
                        animTick = 0;
                        playerTurn = true;
                    } else {
                        obj[7] = 1;
                        playerTurn = false;
                    }
                }
            } else if (obj[7] == 12) {
                // Item list: cancel returns to the wheel.
                if (value == 255) {
                    obj[7] = 1;
                } else {
                    // A usable hp or mp item starts the restore animation on the acting member; -1
                    // and -2 return to the wheel.
                    restoredAmount = applyItem(value, activeMember);
                    if (restoredAmount != -1 && restoredAmount != -2) {
                        animTick = 0;
                        targetMember = activeMember;
                        obj[7] = 11;
                    } else {
                        obj[7] = 1;
                    }
                }
            } else if (obj[7] == 0) {
                // A list closed at battle start passes through to finishMenu.
                return finishMenu(obj);
            }

            return true;
        } else if (obj[4] == 11) {
            // Status screen: cancel closes the list.
            if (value == 255) {
                return true;
            } else {
                String name;
                // Uses the item on selectedItem; -2 (item for another member) shows a refusal,
                // otherwise items 6 and above are reported as equipped.
                if (this.applyItem(value, selectedItem) == -2) {
                    strings[7] = "此物品无法使用！";
                } else {
                    name = this.getLinePart(strings[itemIdTable[value]], 1);
                    strings[7] = "使用了一个" + name;
                    if (value > 5) {
                        strings[7] = "装备" + name;
                    }
                }

                // Feeds KEY_NUM5 through the status screen's key handling as if it were pressed,
                // before the message is shown.
                this.applyMenuChoice(obj, Canvas.KEY_NUM5);
                // The message dialog is owned by id -3, the id lists are created with, so the list
                // stays drawn under it.
                byte[] newObj = new byte[27];
                initObject(newObj, (byte) -5, (byte) 2);
                newObj[1] = -3;
                newObj[13] = -1;
                newObj[14] = -1;
                newObj[15] = 1;
                newObj[16] = 7;
                this.addMenu(newObj);
                return true;
            }
        } else if (obj[4] == 15) {
            // Shop: buys or sells one of the chosen item, reports it in a dialog and keeps the
            // list open (false).
            if (value != 255) {
                if (tradeMode == 0) {
                    // Buying needs the full price in silver; gold is clamped at 0 after paying.
                    if (itemPrices[value] > gold) {
                        strings[7] = "你的银两不够！";
                    } else {
                        strings[7] = "购买了一个" + this.getLinePart(strings[itemIdTable[value]], 1);
                        ++itemCounts[value];
                        gold -= itemPrices[value];
                        if (gold < 0) {
                            gold = 0;
                        }
                    }
                } else if (itemPrices[value] == 0) {
                    // Items priced 0 cannot be sold.
                    strings[7] = "此物品不能买卖！";
                } else {
                    // Selling returns half the price, e.g. 120 gives 60, capped at 99999.
                    strings[7] = "卖出了一个" + this.getLinePart(strings[itemIdTable[value]], 1);
                    --itemCounts[value];
                    gold += itemPrices[value] / 2;
                    if (gold > 99999) {
                        gold = 99999;
                    }
                }

                byte[] newObj = new byte[27];
                initObject(newObj, (byte) -5, (byte) 2);
                newObj[1] = -3;
                newObj[13] = -1;
                newObj[14] = -1;
                newObj[15] = 1;
                newObj[16] = 7;
                this.addMenu(newObj);
                return false;
            } else {
                // Cancel closes the shop and records it when persistent.
                obj[5] |= 1;
                obj[5] &= ~16;
                if ((obj[5] & 32) != 0) {
                    saveFlag(obj);
                }

                return true;
            }
        } else {
            // Other owners just finish.
            obj[5] |= 1;
            this.finishMenu(obj);
            return false;
        }
    }

    /**
     * Adds or removes the map sprite of an object; only objects with the sprite flag (2) that
     * belong to a single map take part.
     */
    public final void updateSpriteSlot(byte[] obj, boolean add) {
        if ((obj[5] & 2) == 0) {
            return;
        }
        if ((obj[3] & 240) == 240) {
            return;
        }
        int type = -11;
        int depth = -128;
        int offsetY = 0;
        // Top two bits of [6]: 01 status strip drawn 16 px higher, 10 mirrored tile, 00 tile, 11
        // text label (kind -11, depth 128 px above its position). The rest of [6] is the code.
        if ((obj[6] & 192) == 64) {
            type = -4;
            offsetY = 16;
            depth = 16;
        } else if ((obj[6] & 192) == 128) {
            type = -8;
            offsetY = 0;
            depth = 16;
        } else if ((obj[6] & 192) == 0) {
            type = 127;
            offsetY = 0;
            depth = 16;
        }
        byte code = (byte) (obj[6] & ~192);
        // Removal matches kind, code and position, then shifts later records down one; without a
        // match the table is unchanged.
        if (!add) {
            int i;
            for (i = 0; i < spriteCount; ++i) {
                int base = i * spriteStride;
                if (spriteData[base + 0] != -1
                        && spriteData[base + 0] == type
                        && spriteData[base + 1] == code
                        && spriteData[base + 2] == obj[10] * 16
                        && spriteData[base + 3] == obj[9] * 16 - offsetY) {
                    --spriteCount;
                    break;
                }
            }

            for (; i < spriteCount; ++i) {
                int base = i * spriteStride;
                spriteData[base + 0] = spriteData[base + spriteStride + 0];
                spriteData[base + 1] = spriteData[base + spriteStride + 1];
                spriteData[base + 2] = spriteData[base + spriteStride + 2];
                spriteData[base + 3] = spriteData[base + spriteStride + 3];
                spriteData[base + 4] = spriteData[base + spriteStride + 4];
            }

        } else {
            // Adds at the end: x = [10] * 16, y = [9] * 16 minus the kind's offset, depth = [9] *
            // 16 plus its depth; e.g. [10] 5, [9] 3, kind 01 gives (80, 32) with depth 64.
            int base = spriteCount * spriteStride;
            spriteData[base + 0] = (short) type;
            spriteData[base + 1] = (short) code;
            spriteData[base + 2] = (short) (obj[10] * 16);
            spriteData[base + 3] = (short) (obj[9] * 16 - offsetY);
            spriteData[base + 4] = (short) (obj[9] * 16 + depth);
            ++spriteCount;
        }

        needsRedraw = true;
    }

    public final void initObject(byte[] obj, byte type, byte trigger) {
        obj[2] = type;
        obj[3] = (byte) mapIndex;
        obj[4] = trigger;
        obj[5] = 0;
        obj[1] = -1;
        obj[0] = -1;
    }

    public final void addMenu(byte[] obj) {
        this.actorList.addElement(obj);
        obj[5] &= ~1;
    }

    public final void clearEntityFlags() {
        for (short i = 0; i < entityCount; ++i) {
            entityTable[i][1] &= ~1;
        }
    }

    protected final void loadMap(short index) {
        try {
            tileMap = null;
            System.gc();
            DataInputStream entityStream = new DataInputStream(getClass().getResourceAsStream("/oje"));
            entityStream.read();
            entityStream.read();
            entityStream.read();
            int totalEntries = entityStream.read() * 256 + entityStream.read();
            entityCount = 0;
            byte recordId = 0;
            int recordRemaining = 0;

            // 触发区域
            for (int ii = 0; ii < totalEntries; ++ii) {
                if (recordRemaining == 0) {
                    recordId = (byte) entityStream.read();
                    recordRemaining = entityStream.read();
                }

                --recordRemaining;
                int posX = entityStream.read();
                int posY = entityStream.read();
                int size = entityStream.read();
                int lenY = size & 15;
                int lenX = size >> 4;
                int blockSize = entityStream.read();
                byte[] entity = new byte[blockSize + 7];
                entity[0] = recordId;
                entity[1] = 0;
                entity[2] = (byte) posX;
                entity[3] = (byte) posY;
                entity[4] = (byte) (lenX + posX);
                entity[5] = (byte) (lenY + posY);
                entity[6] = (byte) blockSize;

                for (int k = 0; k < entity[6]; ++k) {
                    entity[6 + k + 1] = (byte) entityStream.read();
                }

                if (entity[0] == mapIndex || (entity[0] & 240) == 240) {
                    entityTable[entityCount++] = entity;
                }
            }

            int locationCount = entityStream.read();
            entityStream.skip(index * 6);
            tilesetCount = entityStream.read();
            mapMinX = entityStream.read() * 16;
            mapMinY = entityStream.read() * 16;
            mapMaxX = entityStream.read() * 16;
            mapMaxY = entityStream.read() * 16;
            tileFillId = (byte) entityStream.read();
            entityStream.skip((locationCount - 1 - index) * 6);
            int entryCount = entityStream.read();
            int entry;

            // 入口位置
            for (entry = 0; entry < entryCount; entry++) {
                int packed = entityStream.read();
                facing = (short) (packed >> 5);
                int group = packed & 31;
                int map = entityStream.read();
                spawnX = entityStream.read() * 16;
                spawnY = entityStream.read() * 16;
                if (group == mapGroup && map == mapIndex) {
                    break;
                }
            }

            viewX = (short) (spawnX - cameraMargin);
            if (viewX < mapMinX) {
                viewX = (short) mapMinX;
            }
            if (viewX > mapMaxX - screenWidth + tileWidth) {
                viewX = (short) (mapMaxX - screenWidth + tileWidth);
            }
            viewY = (short) (spawnY - cameraMargin);
            if (viewY < mapMinY) {
                viewY = (short) mapMinY;
            }
            if (viewY > mapMaxY - screenHeight + tileHeight) {
                viewY = (short) (mapMaxY - screenHeight + tileHeight);
            }
            entityStream.skip((entryCount - 1 - entry) * 4);
            int layerCount = entityStream.read();
            mapLayers = new byte[layerCount][];

            for (int k = 0; k < layerCount; ++k) {
                int length = entityStream.read();
                mapLayers[k] = new byte[length];
                entityStream.readFully(mapLayers[k], 0, length);
            }

            int itemCount = entityStream.read();

            itemIdTable = new short[itemCount];
            itemPrices = new int[itemCount];
            itemEffects = new byte[itemCount * 2];

            for (int k = 0; k < itemCount; k++) {
                itemIdTable[k] = (short) (entityStream.read() * 256 + entityStream.read());
                itemPrices[k] = entityStream.read() * 1024 + entityStream.read() * 4;
                itemEffects[k * 2] = (byte) entityStream.read();
                itemEffects[k * 2 + 1] = (byte) entityStream.read();
            }
            int frameCount = entityStream.read();

            frameWidths = new short[frameCount];
            frameHeights = new short[frameCount];

            for (int k = 0; k < frameCount; k++) {
                frameWidths[k] = (short) entityStream.read();
                frameHeights[k] = (short) entityStream.read();
            }
            int monsterCount = entityStream.read();

            monsterSpriteCodes = new short[monsterCount];
            monsterTypes = new short[monsterCount];
            monsterNameIds = new short[monsterCount];

            for (int k = 0; k < monsterCount; k++) {
                monsterNameIds[k] = (short) (entityStream.read() * 256 + entityStream.read());
                monsterTypes[k] = (short) entityStream.read();
                monsterSpriteCodes[k] = (short) (entityStream.read() * 256 + entityStream.read());
            }
            spriteCount = 0;
            byte[] faceTypes = {-4, -5, 127, -1};

            // 事件对象
            try {
                int objectTotal = entityStream.read() * 256 + entityStream.read();
                objectCount = 0;
                byte objectMap = 0;
                int mapRemaining = 0;
                int idRemaining = 0;
                int nextId = 0;
                for (int k = 0; k < objectTotal; k++) {
                    if (mapRemaining == 0) {
                        objectMap = (byte) entityStream.read();
                        mapRemaining = entityStream.read();
                    }
                    mapRemaining--;
                    if (idRemaining == 0) {
                        nextId = entityStream.read();
                        idRemaining = entityStream.read();
                    }
                    idRemaining--;
                    byte[] object = new byte[27];
                    object[2] = (byte) nextId++;
                    object[3] = objectMap;
                    object[4] = (byte) entityStream.read();
                    object[5] = (byte) entityStream.read();
                    if ((object[5] & 2) != 0) {
                        object[6] = (byte) entityStream.read();
                        object[9] = (byte) entityStream.read();
                        object[10] = (byte) entityStream.read();
                    }
                    object[0] = -1;
                    object[1] = -1;
                    // Battle layout. [11] is the monster index into monsterNameIds, monsterTypes
                    // and monsterSpriteCodes. [12] is the gold reward in units of 8. [13] is the
                    // drop count from the low 3 bits of the packed byte. Bits 3..7 of that byte
                    // give the highest enemy slot, kept per battle id in lastEnemySlot. enemyHp
                    // has three slots, so only 0..2 can be used there.
                    if (object[4] == 3) {
                        object[11] = (byte) entityStream.read();
                        object[12] = (byte) entityStream.read();
                        byte packed = (byte) entityStream.read();
                        object[13] = (byte) (packed & 7);
                        // Only battles of the current map, and those valid on every map, write
                        // lastEnemySlot. Battles of other maps therefore cannot overwrite it.
                        if (object[3] == mapIndex || (object[3] & 240) == 240) {
                            lastEnemySlot[object[2]] = (short) (packed >> 3 & 31);
                        }
                        for (int i = 0; i < object[13]; i++) {
                            object[13 + i * 2 + 2] = (byte) entityStream.read();
                        }
                        for (int i = 0; i < object[13]; i++) {
                            object[13 + i * 2 + 1] = (byte) entityStream.read();
                        }
                    }
                    if (object[4] == 20) {
                        object[11] = (byte) entityStream.read();
                    }
                    if (object[4] == 21) {
                        object[11] = (byte) entityStream.read();
                    }
                    if (object[4] == 16) {
                        object[11] = (byte) entityStream.read();
                    }
                    if (object[4] == 2) {
                        object[15] = 1;
                        int face = entityStream.read();
                        object[16] = (byte) entityStream.read();
                        object[13] = faceTypes[face >> 6];
                        object[14] = (byte) (face & 63);
                    }
                    if (object[4] == 4) {
                        object[13] = (byte) entityStream.read();
                        object[11] = (byte) entityStream.read();
                        object[12] = (byte) entityStream.read();
                    }
                    if (object[4] == 5) {
                        object[11] = (byte) entityStream.read();
                        for (int i = 0; i < object[11]; i++) {
                            object[11 + i * 2 + 2] = (byte) entityStream.read();
                        }
                        for (int i = 0; i < object[11]; i++) {
                            object[11 + i * 2 + 1] = (byte) entityStream.read();
                        }
                    }
                    if (object[4] == 15) {
                        object[11] = (byte) entityStream.read();
                        for (int i = 0; i < object[11]; i++) {
                            object[11 + i + 1] = (byte) entityStream.read();
                        }
                    }
                    if (object[4] == 17) {
                        object[11] = (byte) entityStream.read();
                    }
                    if (object[4] == 19) {
                        object[11] = (byte) entityStream.read();
                        for (int i = 0; i < (object[11] & 7); i++) {
                            object[12 + i * 2 + 1] = (byte) entityStream.read();
                        }
                        for (int i = 0; i < (object[11] & 7); i++) {
                            object[12 + i * 2] = (byte) entityStream.read();
                        }
                    }
                    if (object[3] == mapIndex || (object[3] & 240) == 240) {
                        objectTable[objectCount] = object;
                        objectCount++;
                    }
                }
                entityStream.close();
            } catch (Exception e) {
            }
            // 已完成的事件打上标记
            for (int i = 0; i < objectCount; i++) {
                for (int j = 0; j < flagCountTotal; j++) {
                    short triggerId = (short) ((objectTable[i][2] & 255) + (objectTable[i][3] & 255) * 256);
                    if (flags[j] == triggerId) {
                        objectTable[i][5] |= 8;
                        break;
                    }
                }
            }
            System.gc();

            DataInputStream mapStream = new DataInputStream(getClass().getResourceAsStream("/ojm"));
            mapStream.read();
            mapStream.read();
            mapStream.read();
            int tilesetTotal = mapStream.read();
            mapStream.read();
            int skip = tilesetTotal * 2;

            for (int k = 0; k < tilesetCount; ++k) {
                skip += mapStream.read() * 256 + mapStream.read() - 1;
            }

            ++skip;
            mapStream.skip(skip);
            int mapWidth = mapStream.read();
            int mapHeight = mapStream.read();
            mapDataLength = mapStream.read() * 65536 + mapStream.read() * 256 + mapStream.read();
            byte defaultFill = (byte) mapStream.read();
            walkableTiles = new byte[mapStream.read()];
            mapStream.readFully(walkableTiles);

            for (int k = 0; k < walkableTiles.length; ++k) {
                if (walkableTiles[k] == (defaultFill & 127) && tileFillId != -1) {
                    walkableTiles[k] = (byte) (tileFillId & 127);
                }
            }

            if (tileFillId == -1) {
                tileFillId = defaultFill;
            }

            mapStream.read();
            mapStream.read();
            int orientation = mapStream.read();
            int minRow = mapMinY / 16;
            int minCol = mapMinX / 16;
            int maxRow = mapMaxY / 16;
            int maxCol = mapMaxX / 16;
            mapCols = (short) (maxCol - minCol + 1);
            mapRows = (short) (maxRow - minRow + 1);
            tileMap = new byte[mapCols * mapRows];
            int rowCount;
            int rowLength;
            if ((orientation & 3) != 1 && (orientation & 3) != 2) {
                rowCount = mapHeight;
                rowLength = mapWidth;
            } else {
                rowCount = mapWidth;
                rowLength = mapHeight;
            }
            byte[] row = new byte[rowLength];

            // 按方向旋转/镜像读取地图
            for (int r = 0; r < rowCount; ++r) {
                mapStream.readFully(row);
                if ((orientation & 4) > 0) {
                    for (int k = 0; k < rowLength / 2; ++k) {
                        if ((row[rowLength - 1 - k] & 255) == 127) {
                            row[rowLength - 1 - k] = row[k];
                        }
                    }
                }

                if ((orientation & 3) == 0 && r >= minRow && r <= maxRow) {
                    for (int c = minCol; c <= maxCol; ++c) {
                        tileMap[c - minCol + (r - minRow) * mapCols] = row[c];
                    }
                }

                if ((orientation & 3) == 3 && r >= minRow && r <= maxRow) {
                    for (int c = minCol; c <= maxCol; ++c) {
                        tileMap[c - minCol + (r - minRow) * mapCols] = row[rowLength - 1 - c];
                    }
                }

                if ((orientation & 3) == 1 && r >= minCol && r <= maxCol) {
                    for (int c = minRow; c <= maxRow; ++c) {
                        tileMap[r - minCol + (c - minRow) * mapCols] = row[rowLength - 1 - c];
                    }
                }

                if ((orientation & 3) == 2 && rowCount - 1 - r >= minCol && rowCount - 1 - r <= maxCol) {
                    for (int c = minRow; c <= maxRow; ++c) {
                        tileMap[rowCount - 1 - r - minCol + (c - minRow) * mapCols] = row[c];
                    }
                }
            }

            mapStream.close();
            if ((tileFillId & 127) < tileImages.length) {
                Image fillImage = tileImages[tileFillId & 127];
                int mirrored = tileFillId & 128;
                mapBuffer = Image.createImage(this.getWidth() + tileWidth, tileHeight);
                Graphics bufferGraphics = mapBuffer.getGraphics();
                DirectGraphics bufferDg = DirectUtils.getDirectGraphics(bufferGraphics);

                for (int k = 0; k <= screenWidth / tileWidth; ++k) {
                    if (mirrored != 0) {
                        bufferDg.drawImage(fillImage, k * tileWidth, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    } else {
                        bufferGraphics.drawImage(fillImage, k * tileWidth, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            System.gc();
            this.loadStrings();
            System.gc();
        } catch (Exception exFirst) {
        }

        spriteWidth = 22;
        spriteHeight = 38;
        hitboxOffsetX = 2;
        hitboxOffsetY = 24;
        hitboxWidth = 12;
        hitboxHeight = 8;
        moveStep = 8;
    }

    public final void loadStrings() {
        byte[] buffer = new byte[514];
        byte[] output = new byte[1000];
        int checksumValue = 0;
        boolean foundTarget = false;

        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/ojd"));
            stream.read();
            stream.read();
            stream.read();
            int listCount = stream.read() * 256 + stream.read();
            byte[] keys = new byte[listCount];
            byte[] lengths = new byte[listCount];
            stream.readFully(keys);
            stream.readFully(lengths);

            int groupSize;
            for (int ii = 0; ii < listCount; ii += groupSize) {
                int index = stream.read() * 256 + stream.read();
                groupSize = stream.read();

                for (int k = 0; k < groupSize; k++) {
                    int outLen = 0;
                    stream.readFully(buffer, 0, (lengths[ii + k] & 255) * 2);
                    // 双字节字符解码为 UTF-8
                    for (int ii2 = 0; ii2 < (lengths[ii + k] & 255); ++ii2) {
                        checksumValue += (buffer[ii2 * 2] & 255) + (buffer[ii2 * 2 + 1] & 255);
                        buffer[ii2 * 2] ^= 128;
                        buffer[ii2 * 2 + 1] ^= 128;
                        if (buffer[ii2 * 2 + 1] == 0) {
                            output[outLen++] = buffer[ii2 * 2];
                        } else {
                            output[outLen++] = (byte) (224 | (buffer[ii2 * 2 + 1] >> 4) & 15);
                            output[outLen++] = (byte) (128 | (buffer[ii2 * 2 + 1] << 2) & 60 | (buffer[ii2 * 2] >> 6) & 3);
                            output[outLen++] = (byte) (128 | buffer[ii2 * 2] & 63);
                        }
                    }

                    output[outLen] = 0;
                    if ((keys[ii + k] & 255) == mapIndex) {
                        strings[index + k] = new String(output, 0, outLen, "UTF-8");
                        foundTarget = true;
                    } else {
                        if (foundTarget) {
                            stream.close();
                            return;
                        }
                        if ((keys[ii + k] & 240) != 240) {
                            strings[index + k] = null;
                        }
                    }
                }
            }

            stream.close();
        } catch (Exception ex) {
        }
        if (mapIndex == 240) {
            this.checksum = checksumValue;
        }
    }

    public static final void loadTileSet() {
        tileSheetImage = GameMidlet.loadPatchedImage(5, 5);
        int tileColumns = (tileSheetImage.getWidth() + 15) / 16;
        int tileRows = (tileSheetImage.getHeight() + 15) / 16;
        tileImages = new Image[tileColumns * tileRows];
        for (int i = 0; i < tileColumns * tileRows; i++) {
            tileImages[i] = Image.createImage(tileSheetImage, i % tileColumns * tileWidth, i / tileColumns * tileHeight, tileWidth, tileHeight, Sprite.TRANS_NONE);
        }
        tileSheetImage = null;
    }

    public final void enterMap(int group, int map) {
        ++updateCount;
        savedMapGroup = group;
        savedMapIndex = map;
        mapIndex = (short) map;
        mapGroup = (short) group;
        loadMap((short) map);
        refreshObjects();
        viewTargetX = (short) spawnX;
        viewTargetY = (short) spawnY;
    }

    public final boolean isWalkableAt(int x, int y) {
        if (x >= mapMinX && x < mapMaxX + tileWidth && y >= mapMinY && y < mapMaxY + tileHeight) {
            byte tile = tileMap[mapCols * ((y - mapMinY) / tileHeight) + (x - mapMinX) / tileWidth];
            if ((tile & 127) == 127) {
                tile = tileFillId;
            }

            for (short i = 0; i < walkableTiles.length; ++i) {
                if ((tile & 127) == walkableTiles[i]) {
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    public final void drawSprites(Graphics g, int depth, boolean front) {
        for (int i = 0; i < spriteCount; ++i) {
            int base = i * spriteStride;
            if (!(front ^ spriteData[base + 4] > depth)) {
                String text = "";
                int w = 16;
                int h = 16;
                short type = spriteData[base + 0];
                if (type == -4 || type == -7) {
                    w = 21;
                    h = 35;
                }

                if (type == -11) {
                    if (spriteData[base + 1] < 10) {
                        text = "";
                    } else {
                        text = strings[spriteData[base + 1]];
                        w = MenuCanvas.smallFont.stringWidth(text);
                        h = MenuCanvas.smallFont.getHeight();
                    }
                }

                if (spriteData[base + 2] > viewX - w
                        && spriteData[base + 2] < viewX + screenWidth
                        && spriteData[base + 3] > viewY - h
                        && spriteData[base + 3] < viewY + screenHeight) {
                    if (type == -11) {
                        if (spriteData[base + 1] >= 10) {
                            g.setFont(MenuCanvas.smallFont);
                            drawOutlinedText(g, text, spriteData[base + 2] - viewX, spriteData[base + 3] - viewY);
                        }
                    } else {
                        Image image = this.getTileImage(type, spriteData[base + 1]);
                        int shiftX = 0;
                        short offsetY = (short) this.getTileOffsetY(type, spriteData[base + 1]);
                        g.setClip(spriteData[base + 2] - viewX, spriteData[base + 3] - viewY, w, h);
                        if (null != image) {
                            if (type == -8) {
                                DirectUtils.getDirectGraphics(g).drawImage(image, spriteData[base + 2] - viewX - shiftX, spriteData[base + 3] - viewY + offsetY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                            } else {
                                g.drawImage(image, spriteData[base + 2] - viewX - shiftX, spriteData[base + 3] - viewY + offsetY, Graphics.TOP | Graphics.LEFT);
                            }
                        }

                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                }
            }
        }

    }

    public final boolean scrollView(int vx, int vy, int w, int h) {
        boolean changed = false;
        short vxx = viewX;
        short vyy = viewY;

        for (; vx - vxx < cameraMargin && vxx > mapMinX; --vxx) {
            changed = true;
        }

        for (; vx - vxx > this.getWidth() - cameraMargin - w && vxx < mapMaxX - this.getWidth() + tileWidth; ++vxx) {
            changed = true;
        }

        for (; vy - vyy < cameraMargin && vyy > mapMinY; --vyy) {
            changed = true;
        }

        for (; vy - vyy > this.getHeight() - cameraMargin - h && vyy < mapMaxY - this.getHeight() + tileHeight; ++vyy) {
            changed = true;
        }

        viewX = vxx;
        viewY = vyy;
        return changed;
    }

    public final void initPlayerStats() {
        equipped[0][0] = -1;
        equipped[0][1] = -1;
        equipped[0][2] = -1;
        equipped[0][3] = -1;
        attackPower = (short) ((184 * level[0] * level[0] + 4079 * level[0] + 24288) / 1000);
        defensePower = (short) ((-57 * level[0] * level[0] + 6501 * level[0] + 11680) / 1000);
        defenseBonus[0] = 20;
        attackBonus[0] = 10;
        exp[0] = 0;
        expProgress[0] = -20;
        expProgress[1] = 0;
        exp[1] = 0;

        for (int i = 0; i < 2; ++i) {
            partySlots[i] = i;
            maxHp[i] = hp[i] = (-112 * level[i] * level[i] * level[i] + 2520 * level[i] * level[i] + 11979 * level[i] + 79141) / 1000;
            maxMp[i] = mp[i] = (15 * level[i] * level[i] * level[i] + -904 * level[i] * level[i] + 31475 * level[i] + 19882) / 1000;
        }

        for (int i = 0; i < 50; ++i) {
            itemCounts[i] = 0;
        }

        gold = 800;
        itemCounts[0] = 3;
        itemCounts[1] = 3;
        learnedSkillCount[0] = 0;
    }

    public final byte tryMove(int key) {
        if (GameMidlet.mapKeyToAction(key) != 0) {
            return 2;
        }
        int gameAction = this.getGameAction(key);

        short targetX = viewTargetX;
        short targetY = viewTargetY;
        if (Canvas.UP == gameAction) {
            facing = 3;
            targetY -= moveStep;
            animFrame = (short) (1 - animFrame);
        } else if (Canvas.DOWN == gameAction) {
            facing = 0;
            targetY += moveStep;
            animFrame = (short) (1 - animFrame);
        } else if (Canvas.LEFT == gameAction) {
            facing = 1;
            targetX -= moveStep;
            animFrame = (short) (1 - animFrame);
        } else {
            if (Canvas.RIGHT != gameAction) {
                return 2;
            }

            facing = 2;
            targetX += moveStep;
            animFrame = (short) (1 - animFrame);
        }

        byte result = 0;
        if (!this.isBlockedAt(facing, targetX, targetY)) {
            result |= 2;
            if (tryMoveTo(targetX, targetY, key)) {
                blockedTicks++;
                if (blockedTicks >= 30) {
                    this.clearEntityFlags();
                    blockedTicks = 0;
                }
            }

            this.scrollView(viewTargetX, viewTargetY, spriteWidth, spriteHeight);
            needsRedraw = true;
        } else {
            needsRedraw = true;
        }
        return result;
    }

    public final boolean isBlockedAt(int direction, int x, int y) {
        if (isBlocked(direction, (short) (x + hitboxOffsetX), (short) (y + hitboxOffsetY), hitboxWidth, hitboxHeight)) {
            return true;
        }
        return false;
    }

    public final void drawPlayer(Graphics g) {
        int dir = facing;
        Image image = this.getTileImage(-5, facing * 2 + animFrame);
        if (++dir > 3) {
            dir = 0;
        }

        int spriteX = -(dir * 2 + animFrame) % 8 * 22;
        int spriteY = this.getTileOffsetY(-5, facing * 2 + animFrame);
        int screenX = viewTargetX - viewX - 3;
        int screenY = viewTargetY - viewY - 4;
        g.setClip(screenX, screenY, spriteWidth, spriteHeight);
        g.drawImage(image, screenX + spriteX, screenY + spriteY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final boolean tryMoveTo(short targetX, short targetY, int keyCode) {
        int offsetX = targetX + hitboxOffsetX;
        int offsetY = targetY + hitboxOffsetY;
        int checkX1;
        int checkY1;
        int checkX2;
        int checkY2;

        // 只检测移动方向上的碰撞边
        if (targetX - viewTargetX < 0) {
            checkX1 = offsetX;
            checkY1 = offsetY;
            checkX2 = checkX1;
            checkY2 = checkY1 + hitboxHeight - 1;
        } else if (targetY - viewTargetY < 0) {
            checkX1 = offsetX;
            checkY1 = offsetY;
            checkX2 = checkX1 + hitboxWidth - 1;
            checkY2 = checkY1;
        } else if (targetX - viewTargetX > 0) {
            checkX1 = offsetX + hitboxWidth - 1;
            checkY1 = offsetY;
            checkX2 = checkX1;
            checkY2 = checkY1 + hitboxHeight - 1;
        } else {
            if (targetY - viewTargetY <= 0) {
                return false;
            }

            checkX1 = offsetX;
            checkY1 = offsetY + hitboxHeight - 1;
            checkX2 = checkX1 + hitboxWidth - 1;
            checkY2 = checkY1;
        }

        boolean walkable1 = isWalkableAt(checkX1, checkY1);
        boolean walkable2 = isWalkableAt(checkX2, checkY2);
        if (walkable1 && walkable2) {
            boolean moved = false;
            if (targetX >= mapMinX && targetX + spriteWidth <= mapMinX + mapCols * tileWidth && targetX != viewTargetX) {
                moved = true;
                viewTargetX = targetX;
            }

            if (targetY >= mapMinY && targetY + spriteHeight <= mapMinY + mapRows * tileHeight && targetY != viewTargetY) {
                moved = true;
                viewTargetY = targetY;
            }

            return moved;
        }

        return true;
    }

    public final int calcEnemyHp(short monsterIndex) {
        int enemyLevel = monsterTypes[monsterIndex] % 50;
        return (-112 * enemyLevel * enemyLevel * enemyLevel + 2520 * enemyLevel * enemyLevel + 11979 * enemyLevel + 79141) / 1000 * 210 / 100;
    }

    /**
     * With attackPower 28, attackBonus 10 and equal levels, atk is 28 * 230 / 100 = 64, then 64 *
     * 110 / 100 = 70. Each level above the enemy adds 12% of the 64. skillStrike makes 70 * 1.5 +
     * 100 = 205, skillStrikeAll 70 * 2 + 200 = 340 and skillHeavyStrike 70 * 2.5 + 300 = 475.
     * Skills also add damageBonus percent; a plain attack (99) does not.
     */
    public final int calcPlayerDamage(short monsterIndex, short action) {
        int enemyLevel = monsterTypes[monsterIndex] % 50;
        int levelDiff = level[0] - enemyLevel;
        int atk = attackPower * 230 / 100 * (100 + attackBonus[0]) / 100 + attackPower * 230 / 100 * levelDiff * 12 / 100;
        int damage = atk;
        int result = atk + atk * random.nextInt() % 2 / 100;
        int divisor = 1;
        if (action == skillStrike) {
            int bonus = 100 / divisor;
            result = damage * 150 / 100 + bonus;
        } else if (action == skillStrikeAll) {
            result = damage * 2 + 200 / divisor;
        } else if (action == skillHeavyStrike) {
            int bonus = 300 / divisor;
            result = damage * 250 / 100 + bonus;
        }

        if (action != 99) {
            result += result * damageBonus[activeMember] / 100;
        }

        if (result < 0) {
            result = 0;
        }

        return result;
    }

    /**
     * The base is one sixth of the hp curve at the leader's level, minus a third of defenseBonus.
     * Each level the enemy is above adds 5% of the curve; each level below removes about 1.7%. At
     * level 1 with defenseBonus 20 this gives 93 / 6 - 20 / 3 = 15 - 6 = 9. Kind 1 monsters hit 66%
     * harder.
     */
    public final int calcEnemyDamage(short monsterIndex, short action, int targetIdx) {
        int levelDiff = monsterTypes[monsterIndex] % 50 - level[0];
        int expectedHp = (-112 * level[0] * level[0] * level[0] + 2520 * level[0] * level[0] + 11979 * level[0] + 79141) / 1000;
        int damage;
        if (levelDiff < 0) {
            damage = expectedHp / 6 - defenseBonus[0] / 3 + expectedHp / 6 * levelDiff * 10 / 100;
        } else {
            damage = expectedHp / 6 - defenseBonus[0] / 3 + expectedHp / 2 * levelDiff * 10 / 100;
        }

        int result = damage + damage * random.nextInt() % 2 / 100;
        if (monsterTypes[monsterIndex] / 50 == 1) {
            result = result * 166 / 100;
        }

        if (result < 0) {
            result = 0;
        }

        return result;
    }

    public final short getSkillCost(int member, short skill) {
        if (skill == skillStrike) {
            return 32;
        }
        if (skill == skillStrikeAll) {
            return 86;
        }
        if (skill == skillHeavyStrike) {
            return 131;
        }
        if (skill == skillHeal) {
            return 24;
        }
        return 0;
    }

    public final int calcExpReward(short monsterIndex) {
        short enemyLevel = (short) (monsterTypes[monsterIndex] % 50);
        int base = (13029 * enemyLevel * enemyLevel + -4381 * enemyLevel + 86745) / 1000
                / (18 + (47 * enemyLevel * enemyLevel + 618 * enemyLevel + 163) * 125 / 100 / 1000);
        int reward = base + base * random.nextInt() % 2 / 100;
        int bonus = 0;

        for (int step = 1; step < enemyLevel - level[0]; ++step) {
            bonus += reward * step * (5 + step) / 100 + 1;
        }

        return reward + bonus;
    }

    public final String gainExp(int baseExp, int memberIdx) {
        exp[memberIdx] += baseExp;
        expProgress[memberIdx] += baseExp + 3;
        String s = "获得" + baseExp + "点经验";
        int nextLevel = level[memberIdx] + 1;
        int needed = (nextLevel * nextLevel * nextLevel + nextLevel * nextLevel) * 5;
        int newLevel = level[memberIdx] + 1;
        if (expProgress[memberIdx] >= 0) {
            expProgress[memberIdx] -= needed;
            if (expProgress[memberIdx] >= needed) {
                expProgress[memberIdx] = 1;
            }

            this.applyLevel(newLevel, memberIdx);
            hp[memberIdx] = maxHp[memberIdx];
            mp[memberIdx] = maxMp[memberIdx];
            s = s + "。" + unitNames[memberIdx] + "升为" + (newLevel + MenuCanvas.levelOffset) + "级";

            for (int skill = 0; skill < skillLevelThresholds.length; ++skill) {
                short conditionLevel = skillLevelThresholds[skill];
                if (conditionLevel > level[memberIdx] && conditionLevel <= newLevel) {
                    skillIds[memberIdx][learnedSkillCount[memberIdx]] = (short) skill;
                    learnedSkillCount[memberIdx]++;
                    s = s + "，学会" + this.getLinePart(strings[skillNameIndex[skill]], 1);
                }
            }

            level[memberIdx] = newLevel;
        }

        return s;
    }

    public final void applyLevel(int newLevel, int memberIdx) {
        int newMaxHp = (-112 * newLevel * newLevel * newLevel + 2520 * newLevel * newLevel + 11979 * newLevel + 79141) / 1000;
        int newMaxMp = (15 * newLevel * newLevel * newLevel + -904 * newLevel * newLevel + 31475 * newLevel + 19882) / 1000;
        if (equipped[0][3] == 17) {
            maxHp[memberIdx] = newMaxHp * 10 / 100 + newMaxHp;
            if (equipped[0][2] == 20) {
                maxHp[memberIdx] += newMaxHp * 90 / 100;
            }
        } else {
            maxHp[memberIdx] = newMaxHp;
        }

        maxMp[memberIdx] = newMaxMp;
        if (hp[memberIdx] > maxHp[memberIdx]) {
            hp[memberIdx] = maxHp[memberIdx];
        }

        attackPower = (short) ((184 * newLevel * newLevel + 4079 * newLevel + 24288) / 1000);
        defensePower = (short) ((-57 * newLevel * newLevel + 6501 * newLevel + 11680) / 1000);
    }

    public final short applyItem(short itemIndex, int memberIdx) {
        if (itemCounts[itemIndex] <= 0) {
            return -1;
        }
        int effectFlags = itemEffects[itemIndex * 2] & 255;
        int effectValue = itemEffects[itemIndex * 2 + 1] & 255;
        int[][] stats = new int[][]{hp, mp, maxHp, maxMp, attackBonus, defenseBonus, damageBonus};
        int statIdx = (effectFlags & 96) >> 5;
        int result;
        if ((effectFlags & 128) != 0) {
            result = (effectFlags & 31) * 256 + effectValue;
            stats[statIdx][memberIdx] += result;
        } else {
            int target = (effectFlags & 12) >> 2;
            if (target != 3 && target != memberIdx) {
                return -2;
            }

            if ((effectFlags & 16) != 0) {
                result = stats[statIdx % 2 + 2][memberIdx] * effectValue / 100;
                stats[statIdx][memberIdx] += result;
            } else {
                // 装备
                if (itemIndex >= 18 && itemIndex <= 21) {
                    if (equipped[memberIdx][2] >= 0) {
                        ++itemCounts[equipped[memberIdx][2]];
                    }

                    equipped[memberIdx][2] = itemIndex;
                    this.applyLevel(level[memberIdx], memberIdx);
                } else if (itemIndex == 17) {
                    if (equipped[memberIdx][3] >= 0) {
                        ++itemCounts[equipped[memberIdx][3]];
                    }

                    equipped[memberIdx][3] = itemIndex;
                    this.applyLevel(level[memberIdx], memberIdx);
                } else {
                    if (equipped[memberIdx][statIdx] >= 0) {
                        ++itemCounts[equipped[memberIdx][statIdx]];
                    }

                    equipped[memberIdx][statIdx] = itemIndex;
                }

                // Equipping sets bonus stat 4 + statIdx (attackBonus, defenseBonus, damageBonus) to
                // byte 2, replacing the previous value instead of adding.
                statIdx += 4;
                result = effectValue;
                stats[statIdx][memberIdx] = effectValue;
            }
        }

        itemCounts[itemIndex]--;
        if (stats[0][memberIdx] > stats[2][memberIdx]) {
            stats[0][memberIdx] = stats[2][memberIdx];
        }

        if (stats[1][memberIdx] > stats[3][memberIdx]) {
            stats[1][memberIdx] = stats[3][memberIdx];
        }

        // 最高位标记回复的是命
        if (statIdx == 0) {
            result |= 0x8000;
        }

        if (statIdx > 1) {
            return -1;
        }
        return (short) result;
    }

    public final boolean saveGame() {
        RecordStore record = null;
        try {
            record = RecordStore.openRecordStore("oj", true);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(output);
            dataOut.writeShort(mapGroup);
            dataOut.writeShort(mapIndex);
            dataOut.writeShort(viewX);
            dataOut.writeShort(viewY);
            dataOut.writeByte(MenuCanvas.flagByte);
            dataOut.writeShort(MenuCanvas.levelOffset);
            dataOut.writeByte(partySize);
            dataOut.writeShort(viewTargetX);
            dataOut.writeShort(viewTargetY);
            dataOut.writeShort(facing);
            dataOut.writeInt(gold);
            dataOut.writeInt(attackPower);
            dataOut.writeInt(defensePower);
            dataOut.writeInt(registrationCode);

            for (int i = 0; i < 2; i++) {

                dataOut.writeInt(maxHp[i]);
                dataOut.writeInt(hp[i]);
                dataOut.writeInt(maxMp[i]);
                dataOut.writeInt(mp[i]);
                dataOut.writeInt(level[i]);
                dataOut.writeInt(statX[i]);
                dataOut.writeInt(exp[i]);
                dataOut.writeInt(expProgress[i]);

                for (int slot = 0; slot < 4; ++slot) {
                    dataOut.writeShort(equipped[i][slot]);
                }

                dataOut.writeShort(attackBonus[i]);
                dataOut.writeShort(defenseBonus[i]);
                dataOut.writeShort(damageBonus[i]);
                dataOut.writeShort(learnedSkillCount[i]);

                for (short skill = 0; skill < learnedSkillCount[i]; ++skill) {
                    dataOut.writeShort(skillIds[i][skill]);
                }
            }

            for (int i = 0; i < 50; i++) {
                dataOut.writeShort(itemCounts[i]);
            }

            dataOut.writeShort(flagCountTotal);

            for (short i = 0; i < flagCountTotal; ++i) {
                dataOut.writeShort(flags[i]);
            }

            output.flush();
            byte[] saveData = output.toByteArray();
            if (record.getNumRecords() > 0) {
                record.setRecord(1, saveData, 0, saveData.length);
            } else {
                record.addRecord(saveData, 0, saveData.length);
            }

            output.close();
            dataOut.close();
            record.closeRecordStore();
            return true;
        } catch (Exception ignored) {
            try {
                if (record != null) record.closeRecordStore();
            } catch (Exception alreadyClosed) {
            }
            return false;
        }
    }

    public final boolean loadGame() {
        byte[] recordData;
        try {
            RecordStore record = RecordStore.openRecordStore("oj", true);
            RecordEnumeration enumeration = record.enumerateRecords(null, null, false);
            if (enumeration.numRecords() == 0) {
                enumeration.destroy();
                record.closeRecordStore();
                return false;
            }

            recordData = enumeration.nextRecord();
            ByteArrayInputStream input = new ByteArrayInputStream(recordData);
            DataInputStream dataIn = new DataInputStream(input);
            mapGroup = dataIn.readShort();
            mapIndex = dataIn.readShort();
            savedMapIndex = mapIndex;
            viewX = dataIn.readShort();
            viewY = dataIn.readShort();
            MenuCanvas.flagByte = dataIn.readByte();
            MenuCanvas.levelOffset = dataIn.readShort();
            partySize = (short) dataIn.readByte();
            viewTargetX = dataIn.readShort();
            viewTargetY = dataIn.readShort();
            facing = dataIn.readShort();
            gold = dataIn.readInt();
            attackPower = (short) dataIn.readInt();
            defensePower = (short) dataIn.readInt();
            registrationCode = dataIn.readInt();

            for (int i = 0; i < 2; i++) {

                maxHp[i] = dataIn.readInt();
                hp[i] = dataIn.readInt();
                maxMp[i] = dataIn.readInt();
                mp[i] = dataIn.readInt();
                level[i] = dataIn.readInt();
                statX[i] = dataIn.readInt();
                exp[i] = dataIn.readInt();
                expProgress[i] = dataIn.readInt();

                for (int slot = 0; slot < 4; ++slot) {
                    equipped[i][slot] = dataIn.readShort();
                }

                attackBonus[i] = dataIn.readShort();
                defenseBonus[i] = dataIn.readShort();
                damageBonus[i] = dataIn.readShort();
                learnedSkillCount[i] = dataIn.readShort();

                for (int skill = 0; skill < learnedSkillCount[i]; ++skill) {
                    skillIds[i][skill] = dataIn.readShort();
                }
            }

            for (int i = 0; i < 50; i++) {
                itemCounts[i] = dataIn.readShort();
            }

            flagCountTotal = dataIn.readShort();

            for (int i = 0; i < flagCountTotal; i++) {
                flags[i] = dataIn.readShort();
            }

            input.close();
            dataIn.close();
            enumeration.destroy();
            record.closeRecordStore();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public final void clearSavedFlag(byte[] obj) {
        obj[5] &= ~8;
        obj[5] &= ~1;
        short triggerId = (short) ((obj[2] & 255) + (obj[3] & 255) * 256);

        short i;
        for (i = 0; i < flagCountTotal; ++i) {
            if (flags[i] == triggerId) {
                --flagCountTotal;
                updateSpriteSlot(obj, true);
                break;
            }
        }

        for (; i < flagCountTotal; ++i) {
            flags[i] = flags[i + 1];
        }

    }

    public final void saveFlag(byte[] obj) {
        obj[5] |= 8;
        obj[5] |= 1;
        short triggerId = (short) ((obj[2] & 255) + (obj[3] & 255) * 256);

        short i;
        for (i = 0; i < flagCountTotal && flags[i] != triggerId; ++i) {
        }

        if (i == flagCountTotal) {
            flags[flagCountTotal++] = triggerId;
        }

        updateSpriteSlot(obj, false);
    }

    public final void cycleActiveMember() {
        do {
            ++activeMember;
            if (activeMember >= partySize) {
                activeMember = 0;
            }
        } while (partySlots[activeMember] == -1);

    }

    public final void fillShopMenu(byte[] obj, byte[] other) {
        int count = other[11];
        if (other[2] == 46 && mapIndex == 4 && (equipped[0][3] == 20 || itemCounts[20] > 0)) {
            --count;
        }

        for (int idx = 0; idx < count; ++idx) {
            menuLabels[idx] = strings[itemIdTable[other[11 + idx + 1]]] + "   " + itemPrices[other[11 + idx + 1]];
            obj[11 + idx * 2 + 1] = (byte) idx;
            obj[11 + idx * 2 + 2] = other[11 + idx + 1];
        }

        obj[11] = (byte) count;
        obj[1] = other[2];
        selectedIndex = savedSelection;
        scrollOffset = savedScroll;
        if (selectedIndex >= obj[11]) {
            selectedIndex = obj[11] - 1;
            --scrollOffset;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }

    }

    public final void fillInventoryMenu(byte[] obj, byte[] other) {
        statusMessage = "没有可卖物品";
        byte count = 0;
        for (byte i = 0; i < 50; ++i) {
            if (itemCounts[i] > 0) {
                menuLabels[count] = strings[itemIdTable[i]] + " " + itemCounts[i] + " 个";
                obj[11 + count * 2 + 1] = count;
                obj[11 + count * 2 + 2] = i;
                ++count;
            }
        }

        obj[11] = count;
        obj[1] = other[2];
        selectedIndex = sellIndex;
        scrollOffset = savedScrollView;
        if (selectedIndex >= obj[11]) {
            selectedIndex = obj[11] - 1;
            --scrollOffset;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }

    }

    public final void beginTurn(byte[] obj) {
        int i;
        for (i = 0; i < partySize && (partySlots[i] == -1 || (actionUsed[i] & 1) != 0); ++i) {
        }
        if (i == partySize) {
            // 全员行动完毕，轮到敌人
            cursorIndex = 0;
            turnCount = 0;
            fleeFlag = true;
            obj[7] = 5;
        } else {
            obj[7] = 1;
            cycleActiveMember();
        }
    }

    public final int countAlive() {
        int count = 0;
        for (int i = 0; i < partySize; i++) {
            if (partySlots[i] != -1) {
                count++;
            }
        }
        return count;
    }

    public final void healTarget(int amount) {
        restoredAmount = (short) amount;
        if (restoredAmount > maxHp[targetMember] - hp[targetMember]) {
            restoredAmount = (short) (maxHp[targetMember] - hp[targetMember]);
        }

        hp[targetMember] += restoredAmount;
        restoredAmount |= 0x8000;
    }

    public final void triggerMapEvents(int group, int entryId) {
        for (int i = 0; i < mapLayers.length; ++i) {
            if (group == (mapLayers[i][0] & 255) && entryId == (mapLayers[i][1] & 255)) {
                for (int event = 0; event < mapLayers[i].length - 2; ++event) {
                    byte[] obj = findObjectByType(mapLayers[i][2 + event]);
                    if ((obj[5] & 8) == 0) {
                        addMenu(obj);
                    }
                }
            }
        }
    }

    public final void drawMapName(Graphics g) {
        if (this.getTopMenuType() != -1 && this.getTopMenuType() != 2) {
            return;
        }
        if (getTopMenu() != null && getTopMenu()[1] != -1) {
            return;
        }

        String[] names = {"", "许家前院", "许家正房",
                "杭州城", "荒郊野外", "接引桥", "江心岛", "大雄宝殿",
                "金山寺前院", "西侧大殿", "东侧大殿",
                "杭州城", "杭州城东", "", "", "", "", "", "", "",
                "", "", ""};

        int nameWidth = MenuCanvas.smallFont.stringWidth(names[savedMapIndex]);
        g.setColor(5376513);
        g.fillRect(0, 0, nameWidth + 4, MenuCanvas.smallFont.getHeight() + 2);
        g.setColor(16172083);
        g.drawRect(0, 0, nameWidth + 4, MenuCanvas.smallFont.getHeight() + 2);
        g.setColor(16777215);
        g.setFont(MenuCanvas.smallFont);
        g.drawString(names[savedMapIndex], 2, 2, Graphics.LEFT | Graphics.TOP);
    }

    public final void drawHpBar(Graphics g, int x, int y, int fill, int width, int topColor, int bottomColor) {
        g.setColor(12976128);
        g.fillRect(x, y, width, 2);
        g.setColor(topColor);
        g.drawLine(x, y + 1, x + fill, y + 1);
        g.setColor(bottomColor);
        g.drawLine(x, y + 2, x + fill, y + 2);
        g.setColor(16777215);
        g.drawRect(x, y, width, 3);
    }

    /**
     * Top and bottom borders cut from the 16 px tiles of MenuCanvas.backgroundImage.
     */
    public static final void drawBackground(Graphics g, Canvas canvas) {
        for (int i = 0; i < canvas.getWidth() / 16 + 1; i++) {
            g.setClip(i * 16, 0, 16, 9);
            g.drawImage(MenuCanvas.backgroundImage, i * 16 - 32, -48, Graphics.TOP | Graphics.LEFT);
            g.setClip(i * 16, canvas.getHeight() - 8, 16, 9);
            g.drawImage(MenuCanvas.backgroundImage, i * 16 - 32, canvas.getHeight() - 7 - 48, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        }

    }

    public final byte[] getTopMenu() {
        int num = this.actorList.size();
        if (num <= 0) {
            return null;
        }
        int i;
        for (i = num - 1; i >= 0 && (this.actorList.elementAt(i) == null || (((byte[]) this.actorList.elementAt(i))[5] & 8) != 0); --i) {
        }

        if (i < 0) {
            return null;
        }
        return (byte[]) this.actorList.elementAt(i);
    }

    public final byte getTopMenuType() {
        byte[] menu = this.getTopMenu();
        if (null == menu) {
            return -1;
        }
        return menu[4];
    }

}
