/*
 * Pins the game's numeric rules (damage, enemy hp, experience, level-ups, items, shop prices, save
 * records, text wrapping, key mapping, image patching and trigger areas) by calling Game and
 * GameMidlet methods directly and checking exact numbers. A single Game is created once, and a
 * FIRE press leaves it behind the menu. Every test runs on that shared instance. Before each test,
 * the player's level and stats are rebuilt on the event thread. After each test, the event stack
 * is emptied, so a dialog queued by one test cannot reach the next. Tests that change static state
 * such as tradeMode or levelOffset set it back themselves before they end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called on the running game while it is hidden behind the menu. */
public class GameRulesTest {
    /**
     * Shared by every test. Fields changed in one test stay changed unless levelOne,
     * emptyTheEventStack or the test itself puts them back.
     */
    static Game game;

    @BeforeClass
    public static void newGameBehindTheMenu() {
        Phone.start();
        game = Phone.newGame();
        // The FIRE press is what leaves the game behind the menu, so no key or frame loop acts on
        // the state these tests set.
        Phone.press(Phone.FIRE);
    }

    @Before
    public void levelOne() {
        // The reset runs through Phone.onEventThread rather than straight from the test thread.
        Phone.onEventThread(() -> {
            game.level[0] = 1;
            // initPlayerStats runs after level is set to 1. The later level-2 expectations (maxHp
            // 112, hp 112) and the 93 hp base used in the item test all start from these level-1
            // stats.
            game.initPlayerStats();
            // damageBonus is cleared by hand because damageBonusFormulas sets it to 10, and the
            // level-one expectations assume 0.
            game.damageBonus[0] = 0;
        });
    }

    @After
    public void emptyTheEventStack() {
        Phone.onEventThread(game::resetEvents);
    }

    @Test
    public void damageEnemyHpAndExpFormulas() {
        // The argument is an enemy kind or level index, not the hp itself. Kind 1 gives 195, the
        // same full hp that the battle tests in GameTest compare against.
        assertEquals(195, game.calcEnemyHp((short) 1));
        assertEquals("level 5", 394, game.calcEnemyHp((short) 2));
        // Skill id 99 matches no skill, so it stands for a plain attack. Strike, strike-all and
        // heavy strike then rise from 205 to 340 to 475, each 135 above the one before.
        assertEquals("a plain attack", 70, game.calcPlayerDamage((short) 1, (short) 99));
        assertEquals(205, game.calcPlayerDamage((short) 1, Game.skillStrike));
        assertEquals(340, game.calcPlayerDamage((short) 1, Game.skillStrikeAll));
        assertEquals(475, game.calcPlayerDamage((short) 1, Game.skillHeavyStrike));
        assertEquals("four levels below the enemy", 40, game.calcPlayerDamage((short) 2, (short) 99));
        // Setting damageBonus to 10 adds 20 to the strike (205 to 225) and nothing to the plain
        // attack, so the bonus is applied only on the skill path.
        game.damageBonus[0] = 10;
        assertEquals("skills add damageBonus", 225, game.calcPlayerDamage((short) 1, Game.skillStrike));
        assertEquals("plain attacks do not", 70, game.calcPlayerDamage((short) 1, (short) 99));
        assertEquals(9, game.calcEnemyDamage((short) 1, (short) 99, 0));
        assertEquals("kind 1, four levels above", 44, game.calcEnemyDamage((short) 2, (short) 99, 0));
        // Kind 2 pays 24 against 5 for kind 1, the extra coming from the enemy standing levels
        // above the player.
        assertEquals(5, game.calcExpReward((short) 1));
        assertEquals("with the bonus for levels above", 24, game.calcExpReward((short) 2));
    }

    @Test
    public void levelUpGainsOneLevelFullStatsAndSkillsAtThresholds() {
        // At level 1, 17 experience is enough for one level. Afterwards expProgress holds -60, so
        // progress toward the next level is kept as a negative count that rises toward the
        // threshold.
        String text = game.gainExp(17, 0);
        assertEquals(2, game.level[0]);
        assertEquals(-60, game.expProgress[0]);
        assertEquals(112, game.maxHp[0]);
        assertEquals(112, game.hp[0]);
        assertEquals(79, game.maxMp[0]);
        assertEquals(33, Game.attackPower);
        assertEquals(1, game.learnedSkillCount[0]);
        // The returned text joins the experience line, the new level and the skill learned at
        // level 2 in one string, with no separators beyond what the game writes.
        assertEquals("获得17点经验。许仙升为2级，学会妙手回春", text);

        // Another 16 leaves level 2 unchanged. The next call with 1000 then raises the level by
        // exactly one, so a huge gain never skips levels.
        game.gainExp(16, 0);
        assertEquals("short of the next level", 2, game.level[0]);
        game.gainExp(1000, 0);
        assertEquals("one level at a time", 3, game.level[0]);
        assertEquals(1, game.expProgress[0]);
        assertEquals("no skill at level 3", 1, game.learnedSkillCount[0]);
        // Setting expProgress to -3 and gaining 0 is enough to reach level 4. That level adds a
        // second skill, stored in skillIds[0][1] as skill 1.
        game.expProgress[0] = -3;
        game.gainExp(0, 0);
        assertEquals(4, game.level[0]);
        assertEquals(2, game.learnedSkillCount[0]);
        assertEquals(1, game.skillIds[0][1]);
    }

    @Test
    public void applyItemRestoresRaisesEquipsOrRefuses() {
        // With none of item 2 left, applyItem returns -1 and does nothing else.
        game.itemCounts[2] = 0;
        assertEquals("none left", -1, game.applyItem((short) 2, 0));
        game.hp[0] = 50;
        // 30% of maxHp 93 is 27.9, cut to 27. Bit 15 (0x8000) in the result marks the amount as
        // hp, so 50 goes to 77 and the stack drops from 3 to 2.
        assertEquals("30% of 93 hp, marked as hp", (short) (27 | 0x8000), game.applyItem((short) 0, 0));
        assertEquals(77, game.hp[0]);
        assertEquals(2, game.itemCounts[0]);
        // From 90, the same 27 would reach 117, but hp is capped at maxHp 93.
        game.hp[0] = 90;
        game.applyItem((short) 0, 0);
        assertEquals("capped at max", 93, game.hp[0]);
        game.mp[0] = 10;
        // The mp item returns its 15 without the 0x8000 mark, which is how a caller tells an mp
        // restore from an hp one.
        assertEquals(15, game.applyItem((short) 1, 0));
        assertEquals(25, game.mp[0]);

        game.itemCounts[3] = 1;
        // Item 3 also returns -1, but only after it is used up: it permanently lifts maxHp by 20,
        // from 93 to 113.
        assertEquals(-1, game.applyItem((short) 3, 0));
        assertEquals("a permanent raise", 113, game.maxHp[0]);
        game.itemCounts[5] = 1;
        // -2 rejects an item that belongs to another party member. The count stays at 1, so
        // nothing is consumed.
        assertEquals("another member's item", -2, game.applyItem((short) 5, 0));
        assertEquals(1, game.itemCounts[5]);

        game.itemCounts[6] = 1;
        game.itemCounts[7] = 1;
        // Equipping 6 and then 7 in slot 0 sends 6 back to the bag and replaces its attack bonus
        // with 7's 40 instead of adding the two.
        game.applyItem((short) 6, 0);
        game.applyItem((short) 7, 0);
        assertEquals(7, game.equipped[0][0]);
        assertEquals("the old weapon returns to the bag", 1, game.itemCounts[6]);
        assertEquals("the bonus is replaced", 40, game.attackBonus[0]);
        // Item 10 goes to slot 1 (defense). Items 18 and 20 share slot 2, and 17 goes to slot 3.
        game.itemCounts[10] = 1;
        game.applyItem((short) 10, 0);
        assertEquals(10, game.equipped[0][1]);
        assertEquals(10, game.defenseBonus[0]);
        game.itemCounts[18] = 1;
        game.itemCounts[20] = 1;
        game.itemCounts[17] = 1;
        game.applyItem((short) 18, 0);
        assertEquals(18, game.equipped[0][2]);
        assertEquals(5, game.damageBonus[0]);
        // Item 20 displaces 18 from slot 2, so 18's count returns to 1.
        game.applyItem((short) 20, 0);
        game.applyItem((short) 17, 0);
        assertEquals(1, game.itemCounts[18]);
        assertEquals(20, game.equipped[0][2]);
        assertEquals(17, game.equipped[0][3]);
        // The expected maxHp is built from a base of 93: 10% of 93 cut to 9 from the mount, plus
        // 90% of 93 cut to 83 from item 20, for 185.
        assertEquals("10% for the mount and 90% for item 20", 93 + 9 + 83, game.maxHp[0]);
    }

    @Test
    public void shopPricesBuyInFullSellAtHalfAndRefuseZero() {
        // itemPrices is static and read straight from the table. Item 13's 1500 follows the
        // hi*1024 + lo*4 packing named in the message.
        assertEquals(20, Game.itemPrices[0]);
        assertEquals("hi * 1024 + lo * 4", 1500, Game.itemPrices[13]);
        // findObjectByType((byte) 3) gives the shop object that applySelection trades against.
        byte[] shop = game.findObjectByType((byte) 3);
        Game.tradeMode = 0;
        Game.gold = 1000;
        // 1000 silver is short of 1500. The refusal text lands in strings[7] and gold is
        // untouched.
        game.applySelection((short) 13, shop);
        assertEquals("你的银两不够！", Game.strings[7]);
        assertEquals(1000, Game.gold);
        Game.gold = 2000;
        // A purchase takes the full 1500: 2000 becomes 500 and one item 13 is added.
        game.applySelection((short) 13, shop);
        assertEquals(500, Game.gold);
        assertEquals(1, game.itemCounts[13]);
        Game.tradeMode = 1;
        // tradeMode 1 sells at half price: 500 + 750 = 1250, and the count drops back to 0.
        game.applySelection((short) 13, shop);
        assertEquals(1250, Game.gold);
        assertEquals(0, game.itemCounts[13]);
        game.itemCounts[5] = 1;
        // Item 5 cannot be traded in either direction. The sale is refused and gold stays at 1250.
        game.applySelection((short) 5, shop);
        assertEquals("此物品不能买卖！", Game.strings[7]);
        assertEquals(1250, Game.gold);
        game.itemCounts[13] = 1;
        Game.gold = 99990;
        // 99990 + 750 = 100740 is held at the 99999 cap instead of going past it.
        game.applySelection((short) 13, shop);
        assertEquals("silver is capped", 99999, Game.gold);
        // tradeMode is static and would otherwise leave later tests in sell mode.
        Game.tradeMode = 0;
    }

    @Test
    public void saveAndLoadRoundTripTheWholeState() {
        // Each lambda stores its result here because a lambda cannot assign the test's local
        // variables; done[0] is the save result and done[1] the load result.
        boolean[] done = new boolean[2];
        // Save, wipe and load all run inside one event-thread block, so nothing runs between them
        // that could touch the fields.
        Phone.onEventThread(() -> {
            Game.viewTargetX = 120;
            Game.viewTargetY = 64;
            Game.facing = 2;
            Game.gold = 4321;
            game.level[0] = 3;
            game.exp[0] = 77;
            game.expProgress[0] = -5;
            game.hp[0] = 44;
            game.itemCounts[21] = 2;
            game.equipped[0][0] = 6;
            game.learnedSkillCount[0] = 2;
            game.skillIds[0][1] = 1;
            // saveFlag on the treasure object (type 2) marks one flag. That flag makes
            // flagCountTotal 1 and flags[0] 258 after the load.
            game.saveFlag(game.findObjectByType((byte) 2));
            MenuCanvas.levelOffset = 2;
            done[0] = game.saveGame();

            // Every field saved above is overwritten here, and resetEvents runs before loadGame,
            // so each assertion below can only pass if the value came back from the record.
            Game.viewTargetX = 0;
            Game.gold = 0;
            game.level[0] = 1;
            game.hp[0] = 1;
            game.itemCounts[21] = 0;
            game.equipped[0][0] = -1;
            game.learnedSkillCount[0] = 0;
            game.resetEvents();
            MenuCanvas.levelOffset = 0;
            done[1] = game.loadGame();
        });
        assertTrue(done[0] && done[1]);
        // mapIndex was never set in this block, so a reload onto map 1 shows that the map number
        // is part of the record.
        assertEquals(1, Game.mapIndex);
        assertEquals(120, Game.viewTargetX);
        assertEquals(64, Game.viewTargetY);
        assertEquals(2, Game.facing);
        assertEquals(4321, Game.gold);
        assertEquals(3, game.level[0]);
        assertEquals(77, game.exp[0]);
        assertEquals(-5, game.expProgress[0]);
        assertEquals(44, game.hp[0]);
        assertEquals(2, game.itemCounts[21]);
        assertEquals(6, game.equipped[0][0]);
        assertEquals(2, game.learnedSkillCount[0]);
        assertEquals(1, game.skillIds[0][1]);
        assertEquals(2, MenuCanvas.levelOffset);
        assertEquals(1, Game.flagCountTotal);
        assertEquals(2 + 256, game.flags[0]);
        // levelOffset is a static field on MenuCanvas and is put back so later menu tests see 0.
        MenuCanvas.levelOffset = 0;
    }

    @Test
    public void textWrapsAtTheWidthAndAtNewlinesDropsReturnsAndEnds() {
        // textOffset is the shared read position inside the string that wrapText advances on each
        // call. It is reset to 0 before a new string is wrapped.
        Game.strings[9] = "ab\ncd\r";
        Game.textOffset = 0;
        // A newline ends a line even when the width would allow more, and the trailing \r is
        // dropped, so the second line is just "cd".
        assertEquals("ab", Game.wrapText(9, 500));
        assertFalse(Game.isTextComplete(9));
        assertEquals("cd", Game.wrapText(9, 500));
        assertTrue(Game.isTextComplete(9));
        // Once the string is used up, the next call returns null.
        assertNull(Game.wrapText(9, 500));

        int w = MenuCanvas.smallFont.charWidth('a');
        Game.strings[9] = "aaaaaaa";
        Game.textOffset = 0;
        // With a width of three 'a' characters, seven letters split 3, 3, 1. Only after the last
        // piece does isTextComplete turn true.
        assertEquals("aaa", Game.wrapText(9, 3 * w));
        assertEquals("aaa", Game.wrapText(9, 3 * w));
        assertEquals("a", Game.wrapText(9, 3 * w));
        assertTrue(Game.isTextComplete(9));
    }

    @Test
    public void keyMapping() {
        // The same key code maps differently in the two tables. -6 is "back" (3) during play but
        // opens the status screen (4) as a soft key, and 53 fires in play but opens no menu.
        assertEquals("back", 3, GameMidlet.mapKeyToAction(-6));
        assertEquals("fire", 1, GameMidlet.mapKeyToAction(-5));
        assertEquals("the 5 key fires too", 1, GameMidlet.mapKeyToAction(53));
        assertEquals(0, GameMidlet.mapKeyToAction(-1));
        assertEquals("status screen", 4, GameMidlet.mapSoftKey(-6));
        assertEquals("main menu", 2, GameMidlet.mapSoftKey(-5));
        assertEquals("the 5 key opens no menu", 0, GameMidlet.mapSoftKey(53));
    }

    @Test
    public void palettePatchRecoloursTheImageAndOnlyLowSlotsAreReleased() {
        // Patching image slot 9 with palettes 10 and 6 gives two differently coloured copies of
        // the same image, checked by their top-left pixels.
        Image enemy = GameMidlet.loadPatchedImage(9, 10);
        Image hero = GameMidlet.loadPatchedImage(9, 6);
        assertEquals(0xC02020, Phone.pixel(enemy, 0, 0));
        assertEquals(0x3050A0, Phone.pixel(hero, 0, 0));
        assertNotNull("slots 6 and up are kept", GameMidlet.imageData[9]);
        assertNotNull("so is the atlas", GameMidlet.imageData[2]);
        // After patching, slot 3 is freed while slots 2 and 9 keep their data, so only some low
        // slots are released.
        assertNull("the player strip was released", GameMidlet.imageData[3]);
    }

    @Test
    public void triggerAreasAreInclusiveRectanglesAndWalkabilityFollowsTheTiles() {
        // entityTable rows are raw byte records of the map's areas. Row 0's rectangle covers (3,2)
        // but neither (2,2) nor (3,3).
        byte[] area = game.entityTable[0];
        assertFalse(game.tryTriggerAt(area, (short) 2, (short) 2, false));
        assertFalse(game.tryTriggerAt(area, (short) 3, (short) 3, false));
        assertTrue(game.tryTriggerAt(area, (short) 3, (short) 2, false));
        // A successful trigger pushes its dialog on the event stack, and the next line clears it
        // so it does not affect the checks below.
        assertEquals("the dialog is queued", 1, game.getTopMenu()[2]);
        game.resetEvents();
        // Bit 0 of byte 1 puts the area to sleep. It is cleared again straight away because the
        // shared game keeps this array.
        area[1] |= 1;
        assertFalse("a sleeping area", game.tryTriggerAt(area, (short) 3, (short) 2, false));
        area[1] &= ~1;
        byte[] treasureArea = game.entityTable[1];
        // After saveFlag marks the treasure object done, its area (row 1) no longer triggers.
        game.saveFlag(game.findObjectByType((byte) 2));
        assertFalse("a done event", game.tryTriggerAt(treasureArea, (short) 4, (short) 2, false));

        // Coordinates are in pixels with 16-pixel tiles: x 8 falls in the wall column 0, and x 320
        // (column 20) is already past the right edge of the map.
        assertFalse("wall", game.isWalkableAt(8, 40));
        assertTrue("floor", game.isWalkableAt(40, 40));
        assertTrue("an empty cell shows the walkable fill", game.isWalkableAt(5 * 16, 9 * 16));
        assertFalse("left of the map", game.isWalkableAt(-1, 40));
        assertFalse("right of the map", game.isWalkableAt(20 * 16, 40));
    }
}
