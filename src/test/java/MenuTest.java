/*
 * Drives the game's main menu as a player through Phone's headless emulator and checks the menu
 * canvas fields or screen pixels after each key or tap. Every job begins from a fresh menu
 * returned by Phone.toMenu, while all jobs share the one MIDlet started in startPhone. Name order
 * puts job09, which ends that MIDlet, last in this class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menu jobs; the last one ends the MIDlet, so this class runs last and in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void startPhone() {
        // Phone.start returns at once when the MIDlet already runs, so other classes in the same
        // JVM reuse it.
        Phone.start();
    }

    @Test
    public void job01StartShowsBothSplashesIgnoresKeysThenShowsTheMenu() {
        assertEquals("splash 0, then splash 1, each with its palette", Arrays.asList(0x2060C0, 0xC06020), Phone.splashColors);
        // While loading, Phone.start sent DOWN then FIRE; row 0 still selected and no page open
        // show both were dropped.
        assertEquals("keys sent while loading were dropped", 0, Phone.selectedAfterLoading);
        assertNull(Phone.pageAfterLoading);
        MenuCanvas menu = Phone.toMenu();
        assertEquals(Arrays.asList("开始游戏", "读取进度", "保存进度", "帮助信息", "公司信息", "退出程序"), Arrays.asList(menu.menuItems));
        assertEquals(2, menu.disabledIndex);
        Phone.frames(1);
        // the menu canvas is drawn below the device's 24 px status bar
        assertEquals("the save row is greyed", 0x98A19C, Phone.screenPixel(40, 24 + 24 + 2 * 32 + 5));
        // Row 3 at y = 24 + 24 + 96 + 5 = 149 keeps its normal colour, so only the disabled row is
        // greyed.
        assertEquals(0x6E5736, Phone.screenPixel(40, 24 + 24 + 3 * 32 + 5));
    }

    @Test
    public void job02KeysWrapAndSkipTheGreyedRowAndATapSelectsThenActivates() {
        MenuCanvas menu = Phone.toMenu();
        int[] keys = {Phone.DOWN, Phone.DOWN, Phone.UP, Phone.UP, Phone.UP, Phone.DOWN};
        // DOWN 0 to 1, DOWN skips disabled row 2 to 3, UP back to 1, UP to 0, UP wraps to row 5,
        // DOWN wraps to 0.
        int[] rows = {1, 3, 1, 0, 5, 0};
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
            assertEquals("after key " + i, rows[i], menu.selectedIndex);
        }
        // Taps use canvas coordinates without the status bar, so y = 24 + 96 + 10 is row 3; the
        // first tap only selects it and the second one opens it.
        Phone.tap(60, 24 + 3 * 32 + 10);
        assertEquals(3, menu.selectedIndex);
        assertNull(menu.pageText);
        Phone.tap(60, 24 + 2 * 32 + 10);
        assertEquals("a tap on the greyed row does nothing", 3, menu.selectedIndex);
        assertNull(menu.pageText);
        Phone.tap(60, 24 + 3 * 32 + 10);
        assertEquals(GameMidlet.loadLabel, menu.pageText);
    }

    @Test
    public void job03NumberPadTypesDeletesAndFireStartsAtTheDefaultLevel() {
        MenuCanvas menu = Phone.toMenu();
        // the menu keeps the row that opens the pad disabled, so the pad is opened directly
        Phone.onEventThread(() -> {
            menu.selectedIndex = 2;
            menu.activateItem(2);
        });
        // Key codes 49 and 53 are the digits 1 and 5; SOFT_LEFT then deletes the last digit,
        // leaving "1".
        Phone.press(49);
        Phone.press(53);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("1", menu.passwordInput);
        // The first SOFT_LEFT deletes "1", and the second, on the empty pad, closes it.
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_LEFT);
        assertFalse("back on an empty pad leaves it", menu.inPasswordEntry);
        Phone.onEventThread(() -> menu.activateItem(2));
        Phone.press(55);
        Phone.press(Phone.FIRE);
        assertFalse(menu.inPasswordEntry);
        assertEquals("fire starts a new game", GameMidlet.startLabel, menu.pageText);
    }

    @Test
    public void job07HelpPageScrollsLineByLineUntilItsEnd() {
        MenuCanvas menu = Phone.toMenu();
        // Two DOWN steps from row 0 reach row 3 because row 2 is skipped.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals(GameMidlet.loadLabel, menu.pageText);
        assertFalse(menu.atScrollEnd);
        Phone.tap(80, 150);
        assertEquals("a tap on the lower half scrolls one line", 1, menu.scrollOffset);
        Phone.tap(80, 30);
        assertEquals("a tap on the upper half scrolls back one", 0, menu.scrollOffset);
        // FIRE also scrolls one line forward: 0 to 1, then DOWN gives 2 and UP gives 1.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        assertEquals(2, menu.scrollOffset);
        Phone.press(Phone.UP);
        assertEquals(1, menu.scrollOffset);
        // Capped at 40 presses, so a page that never reaches its end fails the next assertion
        // rather than looping forever.
        for (int i = 0; i < 40 && !menu.atScrollEnd; i++) Phone.press(Phone.FIRE);
        assertTrue(menu.atScrollEnd);
        int end = menu.scrollOffset;
        Phone.press(Phone.FIRE);
        assertEquals("no scrolling past the end", end, menu.scrollOffset);
        Phone.press(Phone.SOFT_LEFT);
        assertNull(menu.pageText);
    }

    @Test
    public void job08CompanyPageAndBack() {
        MenuCanvas menu = Phone.toMenu();
        // Three DOWN steps go 0, 1, 3, 4, skipping the greyed row.
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        assertEquals(GameMidlet.saveLabel, menu.pageText);
        Phone.press(Phone.SOFT_LEFT);
        assertNull(menu.pageText);
        assertEquals(4, menu.selectedIndex);
    }

    @Test
    public void job09ExitEndsTheMidlet() {
        Phone.toMenu();
        Phone.press(Phone.UP);
        // A bare keyPressed on the exit row, reached by wrapping UP to row 5, avoids press's
        // settle, which would wait on the event thread of the ending MIDlet.
        Phone.display().keyPressed(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != GameMidlet.instance, 5000);
    }
}
