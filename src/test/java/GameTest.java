/*
 * Plays the game end to end through the MIDlet, pressing keys and touching map entities through
 * the Phone helper, then checks the state the game reaches. Most tests begin from Phone.newGame(),
 * stand on or walk into an area, and read the event on top of the stack (byte 4 is its kind, byte
 * 7 its step). Tests that change static fields such as partySize restore them, since the phone is
 * started once for the whole class. Two tests use the "oj" record store, and the load test deletes
 * it first so it starts from no save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of the running game, played through the MIDlet with keys. */
public class GameTest {

    @BeforeClass
    public static void startPhone() {
        // The phone is started once for the whole class, so tests share the MIDlet and its static
        // game fields.
        Phone.start();
    }

    @Test
    public void newGameStartsOnMap1WithItsEntryEvents() {
        MenuCanvas menu = Phone.toMenu();
        // Before any game exists, the first menu entry is the start entry. Pressing FIRE shows the
        // start page, and the left soft key begins play.
        assertEquals("开始游戏", menu.menuItems[0]);
        Phone.press(Phone.FIRE);
        assertEquals(GameMidlet.startLabel, menu.pageText);
        Phone.press(Phone.SOFT_LEFT);
        Game game = Game.instance;
        // waitFor polls the condition until it holds or the timeout in milliseconds runs out,
        // since the switch to the game screen is not immediate.
        Phone.waitFor("the game", () -> Phone.current() == game, 5000);
        assertEquals(1, Game.mapIndex);
        assertEquals(1, game.level[0]);
        // A new game starts on map 1 at level 1 with 800 silver and three each of items 0 and 1.
        assertEquals(800, Game.gold);
        assertEquals(3, game.itemCounts[0]);
        assertEquals(3, game.itemCounts[1]);
        Phone.frames(2);
        // Map 1's entry caption (event id 15) is on top after two frames, and it gives way to the
        // entry dialog (id 16).
        assertEquals("entry caption first", 15, Phone.top()[2]);
        Phone.waitFor("the entry dialog", () -> Phone.top() != null && Phone.top()[2] == 16, 10000);
        Phone.clearEvents();
    }

    @Test
    public void fireOpensTheMenuAndContinueReturnsToTheSameGame() {
        Game game = Phone.newGame();
        // One step right moves the player from x 32 to 40. The menu opened by FIRE should then
        // resume to that spot.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        MenuCanvas menu = Phone.menu();
        assertEquals("继续游戏", menu.menuItems[0]);
        // With a game running, no entry is disabled and resumeScreen holds this game, so the first
        // entry continues it instead of starting over.
        assertEquals(-1, menu.disabledIndex);
        assertSame(game, menu.resumeScreen);
        Phone.press(Phone.FIRE);
        assertSame(game, Phone.current());
        assertEquals(40, Game.viewTargetX);
        assertEquals(1, Game.mapIndex);
    }

    @Test
    public void saveShowsSuccessUntilAnyKey() throws Exception {
        Phone.newGame();
        Phone.press(Phone.FIRE);
        MenuCanvas menu = Phone.menu();
        // Two steps down select the save entry (index 2).
        Phone.press(Phone.DOWN, 2);
        assertEquals(2, menu.selectedIndex);
        Phone.press(Phone.FIRE);
        assertTrue(menu.showingMessage);
        assertEquals("保存成功！", menu.messageTitle);
        RecordStore store = RecordStore.openRecordStore("oj", false);
        // The save writes exactly one record into the "oj" store.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        // Any key, here RIGHT, closes the success message.
        Phone.press(Phone.RIGHT);
        assertFalse(menu.showingMessage);
    }

    @Test
    public void loadRestoresTheSavedGameOrTellsThereIsNone() throws Exception {
        try {
            // The store may not exist yet, so a failure to delete it is ignored.
            RecordStore.deleteRecordStore("oj");
        } catch (Exception none) {
        }
        MenuCanvas menu = Phone.toMenu();
        // Index 1 is the load entry. With no store, it shows the no-record message.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("没有可用的记录！", menu.messageTitle);
        assertTrue(menu.showingMessage);

        Game game = Phone.newGame();
        // Taking the treasure and stepping down gives a state with 1000 silver and the treasure
        // items, which is what the save records.
        Phone.touch(4);
        Phone.clearEvents();
        Phone.press(Phone.DOWN);
        int x = Game.viewTargetX, y = Game.viewTargetY;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals("保存成功！", Phone.menu().messageTitle);
        Phone.press(Phone.FIRE);
        // Two presses up return the cursor to continue (index 0), and FIRE resumes the game.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);

        // the game goes on and changes, then the record is read back
        Phone.touch(9);
        Phone.clearEvents();
        Phone.press(Phone.RIGHT, 2);
        // The heal, two steps right and the edited gold and item 14 all differ from the save, so
        // every assertion below shows the loaded value.
        Game.gold = 5;
        game.itemCounts[14] = 0;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertSame(game, Phone.current());
        assertEquals(1, Game.mapIndex);
        assertEquals(x, Game.viewTargetX);
        assertEquals(y, Game.viewTargetY);
        assertEquals(1000, Game.gold);
        assertEquals(2, game.itemCounts[14]);
        assertEquals(1, game.itemCounts[10]);
        byte[] treasure = game.findObjectByType((byte) 2);
        // Bit 3 (value 8) of byte 5 in the treasure object is its done mark, and it survives the
        // load.
        assertTrue("the treasure stays taken", (treasure[5] & 8) != 0);
    }

    @Test
    public void walkingStepsStopAtWallsAndEdgeAndTheCameraFollows() {
        Phone.newGame();
        // Steps are 8 pixels: from y 32 one press down reaches 40.
        assertEquals(32, Game.viewTargetX);
        Phone.press(Phone.DOWN);
        assertEquals(40, Game.viewTargetY);
        Phone.press(Phone.LEFT, 3);
        // From x 32, two steps reach 16, and the third is refused because x 8 lies in the wall
        // column 0.
        assertEquals("the wall in column 0 stops the player", 16, Game.viewTargetX);
        Phone.press(Phone.UP, 6);
        // From y 40, five steps reach 0, and the sixth is refused at the map's top edge.
        assertEquals("the map's top edge stops the player", 0, Game.viewTargetY);
        assertEquals(0, Game.viewX);
        Phone.press(Phone.RIGHT, 16);
        assertEquals(144, Game.viewTargetX);
        // Sixteen steps right from 16 reach 144, and by then the view has scrolled (viewX above 0)
        // and keeps the player within its bound.
        assertTrue("the camera follows", Game.viewX > 0 && Game.viewTargetX - Game.viewX <= 176 - 48 - 22);
        assertEquals("the map name's box in the corner", 0xF6C433, Phone.screenPixel(0, 0));
    }

    @Test
    public void dialogShowsAFaceAndTurnsPagesUntilItCloses() {
        Phone.newGame();
        Phone.touch(3);
        byte[] dialog = Phone.top();
        // Kind 2 is a dialog. A negative byte 13 selects a character face, and byte 12 is the page
        // shown, which FIRE moves from 1 to 2 on the same event.
        assertEquals(2, dialog[4]);
        assertEquals("a character face", -4, dialog[13]);
        assertEquals(1, dialog[12]);
        Phone.press(Phone.FIRE);
        assertSame(dialog, Phone.top());
        assertEquals(2, dialog[12]);
        // Each left soft key press moves the dialog on. The loop gives it up to ten presses to
        // close.
        for (int i = 0; i < 10 && Phone.top() != null; i++) Phone.press(Phone.SOFT_LEFT);
        assertNull(Phone.top());
    }

    @Test
    public void treasureIsHandedOutOnce() {
        Game game = Phone.newGame();
        Phone.touch(4);
        assertEquals(1000, Game.gold);
        assertEquals(2, game.itemCounts[14]);
        assertEquals(1, game.itemCounts[10]);
        // Touching the treasure pays 200 silver (800 to 1000), two of item 14 and one of item 10,
        // and writes the notice into strings[8].
        assertTrue(Game.strings[8].startsWith("得到 200 两银子"));
        Phone.clearEvents();
        Phone.press(Phone.UP);
        assertNull(Phone.top());
        // Once emptied, the area no longer triggers and no longer blocks the step up to y 16, and
        // no silver is paid a second time.
        assertEquals("the emptied area lets the player through", 16, Game.viewTargetY);
        assertEquals(1000, Game.gold);
    }

    @Test
    public void shopBuysAtPriceAndSellsAtHalf() {
        Game game = Phone.newGame();
        Phone.touch(5);
        byte[] list = Phone.top();
        // Kind 8 is a list, here the shop's wares, with the cursor on item 0.
        assertEquals(8, list[4]);
        Phone.press(Phone.FIRE);
        // Buying item 0 costs 20 (800 to 780). The notice goes to strings[7], and a second FIRE
        // closes it and returns to the same list.
        assertEquals(780, Game.gold);
        assertEquals(4, game.itemCounts[0]);
        assertEquals("购买了一个止血草", Game.strings[7]);
        Phone.press(Phone.FIRE);
        assertSame(list, Phone.top());

        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        // The ware four rows down is item 5, priced 0, so it is given for nothing.
        assertEquals("the 0-priced ware is free", 780, Game.gold);
        assertEquals(1, game.itemCounts[5]);
        Phone.press(Phone.FIRE);
        Game.gold = 10;
        // With only 10 silver, the ware two rows up (item 6) is refused, and neither gold nor the
        // count changes.
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.FIRE);
        assertEquals("你的银两不够！", Game.strings[7]);
        assertEquals(10, Game.gold);
        assertEquals(0, game.itemCounts[6]);
        Phone.press(Phone.FIRE);

        // RIGHT switches the shop to selling (tradeMode 1). LEFT switches it back to buying before
        // the shop is left.
        Phone.press(Phone.RIGHT);
        assertEquals(1, Game.tradeMode);
        Phone.press(Phone.FIRE);
        // Item 0 sells at half of 20, so 10 silver becomes 20.
        assertEquals("sold at half of 20", 20, Game.gold);
        assertEquals(3, game.itemCounts[0]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals("此物品不能买卖！", Game.strings[7]);
        assertEquals(1, game.itemCounts[5]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        assertEquals(0, Game.tradeMode);
        Phone.press(Phone.SOFT_LEFT);
        assertNull(Phone.top());
    }

    @Test
    public void battleTurnsTheWheelAndVictoryPaysAndSleepsTheArea() {
        Game game = Phone.newGame();
        Phone.touch(6);
        byte[] battle = Phone.top();
        // Kind 3 is a battle, and step 1 of byte 7 is the action wheel waiting for a choice.
        assertEquals(3, battle[4]);
        assertEquals(1, battle[7]);
        // When fleeFlag is set, one press down comes first so the wheel is in the same state as
        // when it is clear.
        if (Game.fleeFlag) Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals(1, game.actionCursor[0]);
        Phone.press(Phone.LEFT);
        assertEquals(0, game.actionCursor[0]);
        Phone.press(Phone.FIRE);
        // FIRE on action 0 leaves the player's turn to pick a target. DOWN moves the target cursor
        // from enemy 0 to enemy 1.
        assertFalse("picking a target", Game.playerTurn);
        assertEquals(0, Game.cursorIndex);
        Phone.press(Phone.DOWN);
        assertEquals(1, Game.cursorIndex);
        Phone.press(Phone.FIRE);
        // The waitFor watches enemy 1's hp fall below its full 195, while enemy 0 keeps all of its
        // hp.
        Phone.waitFor("the attack to land", () -> game.enemyHp[1] < 195, 5000);
        assertEquals(195, game.enemyHp[0]);
        Phone.fight();
        // The battle is played out. The win pays 200 silver, one of item 0 and 10 experience.
        assertTrue(Game.strings[7].startsWith("战斗胜利。得到 200 两银子"));
        assertEquals(1000, Game.gold);
        assertEquals(4, game.itemCounts[0]);
        assertEquals(10, game.exp[0]);
        Phone.clearEvents();

        Phone.press(Phone.UP);
        // The won area sleeps, so the step up passes through it at y 16 without a battle.
        assertNull("the won battle's area sleeps", Phone.top());
        assertEquals(16, Game.viewTargetY);
        Phone.press(Phone.DOWN);
        // Leaving and re-entering 14 times makes 28 steps. With the DOWN before and the UP after,
        // that is 30, the count after which the area wakes and triggers a battle again.
        for (int i = 0; i < 14; i++) {
            Phone.press(Phone.DOWN);
            Phone.press(Phone.UP);
        }
        assertNull(Phone.top());
        Phone.press(Phone.UP);
        assertEquals("30 steps later it wakes", 3, Phone.top()[4]);
    }

    @Test
    public void chainedBattleGoesOnAndVictoryRaisesTheLevel() {
        Game game = Phone.newGame();
        // With expProgress at -3, this battle's reward is enough for the next level.
        game.expProgress[0] = -3;
        Phone.touch(7);
        byte[] battle = Phone.top();
        int sprite = Game.battleSpriteIndex;
        // A new battleSpriteIndex shows the next group has replaced the beaten one inside the same
        // battle event.
        Phone.fightUntil("the next enemy group", () -> Game.battleSpriteIndex != sprite);
        assertSame(battle, Phone.top());
        assertEquals(1, battle[7]);
        // lastEnemySlot, indexed by byte 2 of the battle, gives the last slot in use, and every
        // slot up to it must start at enemyMaxHp.
        for (int i = 0; i <= Game.lastEnemySlot[battle[2]]; i++) {
            assertEquals("slot " + i + " of the next group has full hp", Game.enemyMaxHp, game.enemyHp[i]);
        }
        Phone.fightUntil("an attack on the next group", () -> game.enemyHp[0] < Game.enemyMaxHp);
        assertSame("one attack leaves the battle open", battle, Phone.top());
        assertTrue(game.enemyHp[0] > 0);
        Phone.fight();
        assertEquals(2, game.level[0]);
        assertEquals(1, game.learnedSkillCount[0]);
        assertTrue(Game.strings[7].contains("升为2级，学会妙手回春"));
        // Levelling up fills hp to the new maximum, and the skill learned at level 2 is named in
        // the victory text.
        assertEquals(game.maxHp[0], game.hp[0]);
    }

    @Test
    public void battleSkillsItemsAndDefeat() {
        Game game = Phone.newGame();
        // Taking the treasure supplies item 14 and item 10 for the key presses further down.
        Phone.touch(4);
        Phone.clearEvents();
        Phone.press(Phone.DOWN);
        // Skill 0 is given by hand and hp lowered to 40, so the heal has something to restore.
        game.learnedSkillCount[0] = 1;
        game.skillIds[0][0] = 0;
        game.hp[0] = 40;
        Phone.touch(8);
        byte[] battle = Phone.top();
        if (Game.fleeFlag) Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("the skill list", 8, Phone.top()[4]);
        int mp = game.mp[0];
        Phone.press(Phone.FIRE);
        Phone.waitFor("the heal", () -> game.hp[0] > 40, 5000);
        assertEquals(game.maxHp[0], game.hp[0]);
        // The heal fills hp and costs 24 mp.
        assertEquals(mp - 24, game.mp[0]);
        Phone.waitFor("the wheel", () -> battle[7] == 1, 10000);
        // With a party of two, the heal must ask for a target, and the mp is taken before the
        // target is chosen. finally puts partySize back to 1 even if an assertion fails.
        Game.partySize = 2;
        try {
            Phone.press(Phone.FIRE);
            Phone.press(Phone.FIRE);
            Phone.waitFor("the heal's target to be picked", () -> battle[7] == 14, 5000);
            assertEquals("with two standing, the mp is taken before the target", mp - 48, game.mp[0]);
            Phone.press(Phone.SOFT_LEFT);
            // Cancelling the target choice returns the second 24 mp.
            assertEquals("cancel gives it back", mp - 24, game.mp[0]);
        } finally {
            Game.partySize = 1;
        }

        game.hp[0] = 30;
        // Two presses left move the wheel from 1 to action 3, the item list.
        Phone.press(Phone.LEFT, 2);
        assertEquals(3, game.actionCursor[0]);
        Phone.press(Phone.FIRE);
        assertEquals("the item list", 8, Phone.top()[4]);
        Phone.press(Phone.FIRE);
        // Item 0 restores 27 hp (30% of 93, cut down), so 30 becomes 57 and the stack drops to 2.
        assertEquals(57, game.hp[0]);
        assertEquals(2, game.itemCounts[0]);
        Phone.waitFor("the wheel", () -> battle[7] == 1, 10000);

        game.hp[0] = 30;
        // Key code 51 (the '3' key) uses item 14 directly, healing 46. Key code 49 (the '1' key)
        // uses item 10, and item 10 is equipment, so it lands in slot 1 instead of being eaten.
        Phone.press(51);
        assertEquals("key 3 uses item 14", 1, game.itemCounts[14]);
        assertEquals(30 + 46, game.hp[0]);
        Phone.waitFor("the wheel", () -> battle[7] == 1, 10000);
        Phone.press(49);
        assertEquals("key 1 uses item 10", 0, game.itemCounts[10]);
        assertEquals(10, game.equipped[0][1]);
        Phone.waitFor("the wheel", () -> battle[7] == 1, 10000);

        Phone.press(Phone.RIGHT);
        // From the wheel, RIGHT picks another action, and the fight is run to the end. The player
        // loses with hp 0 and the defeat text in strings[7].
        Phone.fight();
        assertEquals("下次一定不能轻敌", Game.strings[7]);
        assertEquals(0, game.hp[0]);
    }

    @Test
    public void fleeingEndsTheBattle() {
        Game game = Phone.newGame();
        Phone.touch(6);
        if (Game.fleeFlag) Phone.press(Phone.DOWN);
        // Action 2 is flee. It ends the battle with a kind-2 dialog of its text and pays no
        // silver.
        Phone.press(Phone.RIGHT, 2);
        assertEquals(2, game.actionCursor[0]);
        Phone.press(Phone.FIRE);
        assertEquals("哼，不与你们一般见识。", Game.strings[7]);
        assertEquals(2, Phone.top()[4]);
        assertEquals(800, Game.gold);
    }

    @Test
    public void statusScreenUsesAndEquipsItems() {
        Game game = Phone.newGame();
        // Items 3, 5 and 6 are added so the status screen has equipment, a permanent raise and an
        // unusable item to try.
        game.itemCounts[3] = 1;
        game.itemCounts[5] = 1;
        game.itemCounts[6] = 1;
        Phone.press(Phone.SOFT_LEFT);
        byte[] status = Phone.top();
        // The left soft key opens the status screen (kind 11), cursor on row 0.
        assertEquals(11, status[4]);
        assertEquals(0, status[7]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("装备铁剑", Game.strings[7]);
        assertEquals(6, game.equipped[0][0]);
        // Two FIRE presses open the item list and equip item 6 in slot 0, with attack bonus 20.
        assertEquals(20, game.attackBonus[0]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        assertSame(status, Phone.top());

        Phone.press(Phone.DOWN, 2);
        // Two presses down land on row 4, because rows 2 and 3 cannot be selected.
        assertEquals("rows 2 and 3 are skipped", 4, status[7]);
        Phone.press(Phone.FIRE);
        game.hp[0] = 50;
        Phone.press(Phone.FIRE);
        assertEquals("使用了一个止血草", Game.strings[7]);
        // The first usable item heals 27 from 50. Two rows down, item 3 raises maxHp by 20.
        assertEquals(50 + 27, game.hp[0]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals("使用了一个仙丹", Game.strings[7]);
        assertEquals(93 + 20, game.maxHp[0]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // Item 5 cannot be used from here, and its count stays 1.
        assertEquals("此物品无法使用！", Game.strings[7]);
        assertEquals(1, game.itemCounts[5]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        assertSame(status, Phone.top());
        // The left soft key backs out one level at a time: first to the status screen, then out of
        // it with nothing left on the stack.
        Phone.press(Phone.SOFT_LEFT);
        assertNull(Phone.top());
    }

    @Test
    public void mapChangeMovesToMap2AndBack() {
        Phone.newGame();
        Phone.touch(13);
        // Kind 4 changes the map. The player arrives on map 2 at (32,32), and map 2's entry dialog
        // (id 20) follows.
        assertEquals(4, Phone.top()[4]);
        Phone.waitFor("map 2", () -> Game.mapIndex == 2, 5000);
        Phone.waitFor("map 2's entry dialog", () -> Phone.top() != null && Phone.top()[2] == 20, 5000);
        assertEquals(32, Game.viewTargetX);
        assertEquals(32, Game.viewTargetY);
        Phone.clearEvents();
        Phone.touch(2);
        Phone.waitFor("map 1", () -> Game.mapIndex == 1, 5000);
        Phone.clearEvents();
        assertEquals(1, Game.mapGroup);
        // Going back puts the player on map 1 at (208,32) with mapGroup 1. The camera starts
        // already scrolled, clamped to the map and not at the origin.
        assertEquals(208, Game.viewTargetX);
        assertEquals(32, Game.viewTargetY);
        assertTrue("the camera starts clamped to the map", Game.viewX > 0);
    }

    @Test
    public void healFlashCaptionAndFlagToggleDoTheirPart() {
        Game game = Phone.newGame();
        game.hp[0] = 10;
        game.mp[0] = 1;
        Phone.touch(9);
        // Area 9 fills hp and mp to their maximums.
        assertEquals(game.maxHp[0], game.hp[0]);
        assertEquals(game.maxMp[0], game.mp[0]);

        Phone.press(Phone.DOWN);
        Phone.walkToColumn(10);
        Phone.press(Phone.UP);
        // The raw key press and release on the display, after the UP from press, set off the white
        // flash (kind 16) and then a caption (kind 17).
        Phone.display().keyPressed(Phone.UP);
        Phone.display().keyReleased(Phone.UP);
        Phone.waitFor("the white flash", () -> Phone.top() != null && Phone.top()[4] == 16, 3000);
        Phone.waitFor("the caption", () -> Phone.top() != null && Phone.top()[4] == 17, 3000);
        Phone.clearEvents();

        Phone.press(Phone.DOWN);
        Phone.touch(4);
        Phone.clearEvents();
        assertEquals(1000, Game.gold);
        Phone.press(Phone.DOWN);
        Phone.touch(11);
        // Area 11 clears bit 3 of the treasure's byte 5. The treasure then pays another 200,
        // bringing the gold to 1200.
        assertEquals(0, game.findObjectByType((byte) 2)[5] & 8);
        Phone.press(Phone.DOWN);
        Phone.touch(4);
        assertEquals("the treasure is there again", 1200, Game.gold);
    }

    @Test
    public void endingReturnsToTheMenuWithTheHint() {
        Phone.newGame();
        Phone.touch(15);
        Phone.waitFor("the menu", () -> Phone.current() instanceof MenuCanvas, 5000);
        MenuCanvas menu = Phone.menu();
        // The ending returns to the menu with the hint page and the right soft key prompt
        // appended.
        assertEquals(MenuCanvas.hintText + "\r\n 【按右软键继续】", menu.pageText);
        Phone.press(Phone.SOFT_LEFT);
        assertNull(menu.pageText);
        assertEquals("开始游戏", menu.menuItems[0]);
        // After the page is dismissed, the menu offers a new game again and resumeScreen is empty,
        // so the finished game cannot be resumed.
        assertNull(menu.resumeScreen);
    }

    @Test
    public void registrationCheckMarksTheGuardedEventDone() {
        Game game = Phone.newGame();
        Phone.touch(12);
        Phone.clearEvents();
        // Area 12 sets the done bit of the type-11 object without handing out item 17.
        assertTrue((game.findObjectByType((byte) 11)[5] & 8) != 0);
        assertEquals(0, game.itemCounts[17]);
        Phone.press(Phone.UP);
        assertEquals("nothing is left in the area", 16, Game.viewTargetY);
    }

    @Test
    public void idlingSlowlyRestoresHpAndMp() {
        Game game = Phone.newGame();
        game.hp[0] = 50;
        game.mp[0] = 10;
        // Left idle with 50 hp and 10 mp, the player regains some of both, 3 hp and 2 mp by the
        // time the hp rise is first seen.
        Phone.waitFor("regeneration", () -> game.hp[0] > 50, 10000);
        assertEquals(53, game.hp[0]);
        assertEquals(12, game.mp[0]);
    }
}
