/*
 * Drives the packaged MIDlet through Phone, one test per screen, and checks the canvas fields that
 * each key press changes. Name-ascending order makes the tests one session. boot starts the MIDlet
 * once, and each test leaves the game on the main menu (state 2) for the next. Exit runs last
 * because it ends the MIDlet.
 */
package dalbelio.game;

import static dalbelio.game.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, title, main menu, help and credits, in the order a player meets them; exit last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

  @BeforeClass
  public static void boot() throws Exception {
    start();
  }

  /**
   * Reaches a main-menu row from the title (state 1) or the menu by stepping DOWN. The row must be
   * one the cursor can stop on; row 1 without a save is skipped, so asking for it would keep this
   * loop going.
   */
  static void toMenuRow(int row) throws Exception {
    if (num("state") == 1) {
      press(FIRE);
    }
    waitState(2);
    while (num("menuCursor") != row) {
      press(DOWN);
    }
  }

  @Test
  public void a_startLoadsEveryStepThenShowsTheTitle() throws Exception {
    assertEquals(1, num("state"));
    assertEquals(342, ((byte[][]) get("Assets.texts")).length);
    assertNotNull(get("Assets.fontImage"));
    assertNotNull(get("invRect"));
    assertEquals(0, num("stepIndex"));
  }

  @Test
  public void b_titleKeyOpensTheMainMenu() throws Exception {
    press(RIGHT);
    waitState(2);
    assertEquals(0, num("menuCursor"));
  }

  @Test
  public void c_menuWrapsAndSkipsContinueWithoutASave() throws Exception {
    // Without a save, DOWN from 0 jumps past Continue (row 1) to 2, and UP from 0 wraps to the
    // last row, 4.
    toMenuRow(0);
    press(DOWN);
    assertEquals(2, num("menuCursor"));
    press(UP);
    assertEquals(0, num("menuCursor"));
    press(UP);
    assertEquals(4, num("menuCursor"));
    press(DOWN);
    assertEquals(0, num("menuCursor"));
  }

  @Test
  public void d_helpPagesAndGoesBack() throws Exception {
    toMenuRow(3);
    press(FIRE);
    waitState(9);
    assertEquals(3, num("menuMax"));
    // SOFT1 turns the page from 0 to 1, and DOWN stops at the last page, menuMax 3.
    press(SOFT1);
    assertEquals(1, num("menuIndex"));
    press(DOWN);
    press(DOWN);
    press(DOWN);
    assertEquals(3, num("menuIndex"));
    assertEquals(-1, num("topLabel"));
    press(UP);
    assertEquals(2, num("menuIndex"));
    press(SOFT2);
    waitState(2);
  }

  @Test
  public void e_creditsScrollShowTheVersionAndTheLogoRises() throws Exception {
    toMenuRow(2);
    press(FIRE);
    waitState(4);
    byte[] version = ((byte[][]) get("Assets.texts"))[324];
    assertArrayEquals(new byte[] {33, 32, 32}, new byte[] {version[7], version[9], version[11]});
    int y = num("splashY");
    Thread.sleep(300);
    assertTrue(num("splashY") < y);
    set("splashIndex", 32);
    set("splashY", 0);
    waitFor("splashIndex", 33);
    int logo = num("logoY");
    Thread.sleep(300);
    assertTrue(num("logoY") < logo);
    press(SOFT2);
    waitState(2);
  }

  @Test
  public void f_softKeysComeFromCfgAndStarAndPoundAct() throws Exception {
    assertEquals(50, num("frameDelay"));
    toMenuRow(3);
    press(FIRE);
    waitState(9);
    // STAR pages forward like SOFT1, and POUND goes back to the menu like SOFT2.
    press(STAR);
    assertEquals(1, num("menuIndex"));
    press(POUND);
    waitState(2);
    // keys the configuration does not name do nothing in the help screen
    toMenuRow(3);
    press(FIRE);
    waitState(9);
    press(-10);
    Thread.sleep(200);
    assertEquals(0, num("menuIndex"));
    assertEquals(9, num("state"));
    press(SOFT2);
    waitState(2);
  }

  @Test
  public void g_exitEndsTheMidlet() throws Exception {
    toMenuRow(4);
    press(FIRE);
    // Polls up to 100 times 20 ms, until the display is gone or shows something other than the
    // game canvas.
    for (int i = 0; i < 100 && display() != null && display().getCurrent() == canvas; i++) {
      Thread.sleep(20);
    }
    assertTrue(display() == null || display().getCurrent() != canvas);
  }
}
