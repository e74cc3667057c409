import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs GameMidlet once per test JVM in headless MicroEmulator and drives it as a player. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6;

    /** What the player saw while the MIDlet loaded: the splash colours in order, and the menu after the keys sent meanwhile. */
    static final List<Integer> splashColors = new ArrayList<>();
    static int selectedAfterLoading = -1;
    static String pageAfterLoading;

    private Phone() {
    }

    /** Starts the MIDlet the first time, pressing keys while it loads, and waits until loading has ended. */
    static synchronized void start() {
        if (GameMidlet.instance != null) return;
        new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"})).start();
        boolean keysSent = false;
        Image last = null;
        long end = System.currentTimeMillis() + 30000;
        while (!GameMidlet.started || MenuCanvas.backgroundImage == null) {
            Image shown = MenuCanvas.overlayImage;
            if (shown != null && shown != last) {
                splashColors.add(pixel(shown, 0, 0));
                last = shown;
            }
            if (!keysSent && GameMidlet.loading && MenuCanvas.instance != null && current() == MenuCanvas.instance) {
                display().keyPressed(DOWN);
                display().keyPressed(FIRE);
                keysSent = true;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not finish loading");
            sleep(10);
        }
        onEventThread(() -> { });
        selectedAfterLoading = menu().selectedIndex;
        pageAfterLoading = menu().pageText;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess();
    }

    static Displayable current() {
        return Display.getDisplay(GameMidlet.instance).getCurrent();
    }

    static MenuCanvas menu() {
        return (MenuCanvas) current();
    }

    static Game game() {
        return Game.instance;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The colour at (x, y) of the last frame the emulator painted. */
    static int screenPixel(int x, int y) {
        J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        return ((BufferedImage) ((J2SEMutableImage) d.getDisplayImage()).getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    /** Runs r on the emulator's event thread, after the events before it, and waits until it has run. */
    static void onEventThread(Runnable r) {
        final boolean[] done = {false};
        Display.getDisplay(GameMidlet.instance).callSerially(() -> {
            r.run();
            done[0] = true;
        });
        waitFor("the event thread", () -> done[0], 10000);
    }

    /** Waits until the events queued so far have run, and the display switch any of them asked for. */
    static void settle() {
        onEventThread(() -> { });
        onEventThread(() -> { });
    }

    /** A key press and release; on the game it waits until a frame has used the key. */
    static void press(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
        settle();
        if (current() instanceof Game) {
            waitFor("a frame to use key " + key, () -> Game.keyCode != key || !(current() instanceof Game), 5000);
            settle();
        }
    }

    /** A tap at (x, y) on the current screen, press then release as the emulator sends it, and what it led to. */
    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        settle();
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) press(key);
    }

    /** Waits about n frames of the game's 150 ms loop. */
    static void frames(int n) {
        sleep(160L * n);
        settle();
    }

    /** From anywhere, the way the ending event goes: back to a new main menu, its hint page closed. */
    static MenuCanvas toMenu() {
        onEventThread(() -> GameMidlet.instance.returnToMenu());
        press(SOFT_LEFT);
        return menu();
    }

    /** Starts a new game from the main menu and waits until the entry events of map 1 are over. */
    static Game newGame() {
        toMenu();
        press(FIRE);
        press(SOFT_LEFT);
        waitFor("the game", () -> current() == Game.instance, 5000);
        clearEvents();
        return Game.instance;
    }

    /** Closes dialogs with fire and waits out timed events until nothing is on the event stack. */
    static void clearEvents() {
        waitFor("the events to end", () -> {
            if (game().getTopMenu() == null) return true;
            if (game().getTopMenuType() == 2) press(FIRE);
            else frames(1);
            return false;
        }, 20000);
    }

    static byte[] top() {
        return game().getTopMenu();
    }

    /** Walks along the current row until an upward step probes tile column col. */
    static void walkToColumn(int col) {
        while ((Game.viewTargetX + 8) / 16 < col) press(RIGHT);
        while ((Game.viewTargetX + 8) / 16 > col) press(LEFT);
    }

    /** Walks to column col and steps up until the trigger area in row 2 there stops the step. */
    static void touch(int col) {
        walkToColumn(col);
        int y;
        do {
            y = Game.viewTargetY;
            press(UP);
        } while (top() == null && Game.viewTargetY != y);
    }

    /** Fights with fire on the wheel (attack) until the battle on top has closed. */
    static void fight() {
        fightUntil("the battle to end", () -> false);
    }

    /** Fights with fire on the wheel (attack) until done holds or the battle on top has closed. */
    static void fightUntil(String what, BooleanSupplier done) {
        waitFor(what, () -> {
            byte[] t = top();
            if (t == null || t[4] != 3 || done.getAsBoolean()) return true;
            if (t[7] == 1 || t[7] == 0) press(FIRE);
            else frames(1);
            return false;
        }, 60000);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
