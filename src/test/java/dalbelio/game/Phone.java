package dalbelio.game;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Test helper: starts the packaged MIDlet in MicroEmulator's headless host, presses keys as the
 * phone hands them to the canvas and reads the running game's fields by reflection (its classes
 * come from the emulator's MIDlet class loader, not from the test's class path).
 */
final class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
  static final int STAR = 42, POUND = 35;

  static Object canvas;

  /** Starts the game once per test JVM and waits for the title screen. */
  static void start() throws Exception {
    System.setProperty("java.awt.headless", "true");
    Headless.main(new String[] {"target/dalbelio.jar"});
    attach();
  }

  /** Starts the MIDlet again in the same host, with the same record store. */
  static void restart() throws Exception {
    canvas = null;
    Common.openMIDletUrlSafe(new File("target/dalbelio.jar").toURI().toString());
    // the host shows its launcher list, whose Start command starts the MIDlet
    for (int i = 0; i < 200 && !(display() != null && display().getCurrent() instanceof List); i++) {
      Thread.sleep(20);
    }
    Field start = Launcher.class.getDeclaredField("CMD_LAUNCH");
    start.setAccessible(true);
    display().commandAction((Command) start.get(null), display().getCurrent());
    attach();
  }

  static void attach() throws Exception {
    for (int i = 0; i < 200 && canvas == null; i++) {
      Thread.sleep(50);
      Displayable d = display() == null ? null : display().getCurrent();
      if (d != null && d.getClass().getName().equals("dalbelio.game.GameCanvas")) {
        canvas = d;
      }
    }
    waitState(1);
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static Field field(Class<?> c, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  /** A field of the canvas, or a static of another game class named as "Class.field". */
  static Object get(String name) throws Exception {
    int dot = name.indexOf('.');
    if (dot < 0) {
      return field(canvas.getClass(), name).get(canvas);
    }
    Class<?> c = canvas.getClass().getClassLoader().loadClass("dalbelio.game." + name.substring(0, dot));
    return field(c, name.substring(dot + 1)).get(null);
  }

  static int num(String name) throws Exception {
    return ((Number) get(name)).intValue();
  }

  static Object of(Object target, String name) throws Exception {
    return field(target.getClass(), name).get(target);
  }

  static int num(Object target, String name) throws Exception {
    return ((Number) of(target, name)).intValue();
  }

  static void set(String name, Object value) throws Exception {
    field(canvas.getClass(), name).set(canvas, value);
  }

  /** Holds the key for a few frames, so that it acts once the next frame has passed. */
  static void press(int key) throws Exception {
    hold(key, 120);
  }

  static void hold(int key, int ms) throws Exception {
    DisplayAccess d = display();
    d.keyPressed(key);
    Thread.sleep(ms);
    d.keyReleased(key);
    Thread.sleep(80);
  }

  static void waitState(int state) throws Exception {
    waitFor("state", state);
  }

  static void waitFor(String name, int value) throws Exception {
    for (int i = 0; i < 300 && num(name) != value; i++) {
      Thread.sleep(20);
    }
    if (num(name) != value) {
      throw new AssertionError(name + " is " + num(name) + ", not " + value);
    }
  }

  /** From the title screen or the main menu, starts a new game and waits until walking. */
  static void newGame() throws Exception {
    if (num("state") == 1) {
      press(FIRE);
    }
    waitState(2);
    while (num("menuCursor") != 0) {
      press(UP);
    }
    press(FIRE);
    waitState(5);
  }

  /** Loads a world at a room as a world exit does, and waits until walking. */
  static void toWorld(int world, int room) throws Exception {
    set("world", world);
    set("room", room);
    set("nextState", 3);
    waitState(3);
    waitState(5);
  }

  /** Puts the player at x and waits for a frame to mark the spot there. */
  static void standAt(int x) throws Exception {
    set("playerX", x);
    Thread.sleep(150);
  }

  /** Holds a key until the player has passed x (or stopped). */
  static void walkPast(int key, int x) throws Exception {
    DisplayAccess d = display();
    d.keyPressed(key);
    for (int i = 0; i < 400 && (key == RIGHT ? num("playerX") < x : num("playerX") > x) && num("state") == 5; i++) {
      Thread.sleep(10);
    }
    d.keyReleased(key);
    Thread.sleep(300);
  }

  /** Runs a menu row of the action menu that fire opens at the marked spot. */
  static void menuRow(int row) throws Exception {
    press(FIRE);
    waitState(12);
    for (int i = 0; i < row; i++) {
      press(DOWN);
    }
    press(FIRE);
  }

  static void door(int x, int room) throws Exception {
    standAt(x);
    press(UP);
    waitFor("room", room);
    waitState(5);
    // the player walks in until his stride ends
    Thread.sleep(500);
  }

  /** Table index of the entry with this id in the current world. */
  static int entry(int id) throws Exception {
    short[][] entries = (short[][]) get("entries");
    for (int k = 0; k < entries.length; k++) {
      if (entries[k][0] == id) {
        return k;
      }
    }
    throw new AssertionError("no entry " + id);
  }

  static boolean enabled(int id) throws Exception {
    return (((short[][]) get("entries"))[entry(id)][4] & 0xC0) == 0xC0;
  }
}
