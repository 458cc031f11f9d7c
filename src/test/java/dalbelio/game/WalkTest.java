/*
 * Plays world 0 from a new game in one MIDlet session, test after test in name order, each
 * starting where the last one left the player. Phone writes fields such as playerX directly and
 * presses keys. The asserts read back room, textId, the inventory and the enabled flags of rows in
 * the entries table. Among the states, 5 is walking, 12 is the menu that fire or SOFT1 opens, 16
 * is dialogue text and 8 is the inventory. The last tests save, quit and continue, including after
 * a restart with the same record store.
 */
package dalbelio.game;

import static dalbelio.game.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The walking game of world 0, played from a new game in the order the world leads. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalkTest {

  @BeforeClass
  public static void boot() throws Exception {
    start();
    newGame();
  }

  /**
   * Item ids, held as Integer objects.
   */
  static Vector<?> inventory() throws Exception {
    return (Vector<?>) get("inventory");
  }

  /**
   * selected is a row of the entries table, or negative when nothing is marked; column 0 of that
   * row is the entry id.
   */
  static int selectedId() throws Exception {
    int k = num("selected");
    return k < 0 ? -1 : ((short[][]) get("entries"))[k][0];
  }

  @Test
  public void a_newGameStartsInRoom0WithItem10() throws Exception {
    assertEquals(0, num("world"));
    assertEquals(0, num("room"));
    assertEquals(89, num("playerX"));
    assertEquals(1, inventory().size());
    assertEquals(10, ((Integer) inventory().elementAt(0)).intValue());
    assertNotNull(((Object[]) get("sprites"))[47]);
    assertNotNull(get("background"));
  }

  @Test
  public void b_walkingTurnsFirstStopsAtTheEdgeAndTheCameraFollows() throws Exception {
    // The first press only turns the player: facing becomes -1 and playerX stays 89.
    press(LEFT);
    Thread.sleep(200);
    assertEquals(-1, num("facing"));
    assertEquals(89, num("playerX"));
    // Walking left is clamped at x 0, where the camera also stays at 0.
    walkPast(LEFT, -1);
    assertEquals(0, num("playerX"));
    assertEquals(0, num("cameraX"));
    walkPast(RIGHT, 150);
    assertTrue(num("cameraX") > 0);
  }

  @Test
  public void c_contactEntryFiresADialogueThatEnablesTheNext() throws Exception {
    // The walk to 150 crossed the contact entry, which opened dialogue text 0 without a key press.
    waitState(16);
    assertEquals(0, num("textId"));
    assertTrue((Boolean) get("noWalk"));
    assertFalse(enabled(4));
    assertTrue(enabled(10));
    press(SOFT1);
    waitState(5);
  }

  @Test
  public void d_edgeDoorsAndTheWalkingEntry() throws Exception {
    // The door at 230 leads to room 1 with the player near its left edge. Walking past 100 there
    // swaps entry 13 for 14, and the door at 5 leads back to room 0 at x 200.
    door(230, 1);
    assertTrue(num("playerX") < 20);
    assertTrue(enabled(13));
    walkPast(RIGHT, 100);
    assertFalse(enabled(13));
    assertTrue(enabled(14));
    door(5, 0);
    assertEquals(200, num("playerX"));
    door(230, 1);
  }

  @Test
  public void e_actionMenuLooksAndTalks() throws Exception {
    standAt(134);
    // At x 134 the marked entry is 10. Row 0 of its menu shows text 178, and closing that text
    // returns to the action menu with menuSub 2 rather than to walking.
    assertEquals(10, selectedId());
    menuRow(0);
    waitState(16);
    assertEquals(178, num("textId"));
    press(SOFT1);
    waitState(12);
    assertEquals(2, num("menuSub"));
    press(DOWN);
    press(FIRE);
    waitState(16);
    assertEquals(51, num("textId"));
    assertFalse((Boolean) get("noWalk"));
    assertFalse((Boolean) get("standing"));
    assertTrue(enabled(11));
    press(SOFT1);
    waitState(5);
  }

  @Test
  public void f_pickupsGoIntoTheInventoryOrStay() throws Exception {
    door(230, 2);
    standAt(90);
    assertEquals(11, selectedId());
    // Row 1 on entry 11 adds item 1 and disables the entry. The same row on entry 14 shows one of
    // texts 296 to 298 and leaves it enabled.
    menuRow(1);
    waitState(16);
    assertEquals(300, num("textId"));
    assertTrue(inventory().contains(Integer.valueOf(1)));
    assertFalse(enabled(11));
    press(SOFT1);
    waitState(5);
    standAt(170);
    assertEquals(14, selectedId());
    menuRow(1);
    waitState(16);
    assertTrue(num("textId") >= 296 && num("textId") <= 298);
    assertTrue(enabled(14));
    press(SOFT1);
    waitState(5);
  }

  @Test
  public void g_inventoryBrowsesDescribesAndUsesItems() throws Exception {
    press(SOFT2);
    waitState(8);
    // The cursor stops at both ends: LEFT at 0 stays 0, and two RIGHT presses stop at 1, the last
    // of the two items.
    press(LEFT);
    assertEquals(0, num("invCursor"));
    press(RIGHT);
    press(RIGHT);
    assertEquals(1, num("invCursor"));
    // Row 0 describes the item with text 164, and closing returns to the inventory, state 8.
    menuRow(0);
    waitState(16);
    assertEquals(164, num("textId"));
    press(SOFT1);
    waitState(8);
    // item 10 fits nowhere
    press(LEFT);
    menuRow(1);
    waitState(16);
    assertEquals(1, num("textId"));
    press(SOFT1);
    waitState(5);
    // the bucket fits the puddle
    press(SOFT2);
    waitState(8);
    press(RIGHT);
    // Using the bucket shows no text; the game goes straight back to walking, enables 15 and drops
    // item 1.
    menuRow(1);
    waitState(5);
    assertTrue(enabled(15));
    assertFalse(inventory().contains(Integer.valueOf(1)));
  }

  @Test
  public void h_keyOpensTheStoreroomAndAFacingAwayDoorLeadsIn() throws Exception {
    standAt(130);
    assertEquals(15, selectedId());
    menuRow(1);
    waitState(16);
    assertEquals(301, num("textId"));
    assertTrue(enabled(159));
    press(SOFT1);
    waitState(5);
    // Back through the door at 5, the player stands on room 1's right side, past x 200.
    door(5, 1);
    assertTrue(num("playerX") > 200);
    door(230, 2);
    door(230, 3);
    standAt(170);
    assertEquals(18, selectedId());
    // FIRE on entry 18 acts without opening the menu and disables both 18 and 19.
    press(FIRE);
    Thread.sleep(200);
    assertFalse(enabled(19));
    assertFalse(enabled(18));
    standAt(110);
    // UP at 110 passes through state 13 before walking in room 4 at x 40.
    press(UP);
    waitState(13);
    waitState(5);
    assertEquals(4, num("room"));
    assertEquals(40, num("playerX"));
  }

  @Test
  public void i_foundItemShowsItsPictureAndText() throws Exception {
    standAt(118);
    press(FIRE);
    waitState(17);
    assertEquals(315, num("textId"));
    press(SOFT1);
    waitState(5);
    assertTrue(enabled(20));
    assertTrue(enabled(60));
  }

  @Test
  public void j_colonelShowsOnceTheSignIsGone() throws Exception {
    door(30, 3);
    assertEquals(112, num("playerX"));
    door(230, 5);
    // The array is read once and kept, so its timer cell shows the game's later writes. The timer
    // stays still until FIRE at 70 disables entry 153.
    short[][] anim = ((short[][][]) get("animated"))[5];
    short timer = anim[0][4];
    Thread.sleep(300);
    assertEquals(timer, anim[0][4]);
    standAt(70);
    press(FIRE);
    Thread.sleep(200);
    assertFalse(enabled(153));
    assertNotEquals(timer, anim[0][4]);
    standAt(142);
    menuRow(1);
    waitState(16);
    assertEquals(10, num("textId"));
    // menuMax 1 means two choices, and DOWN selects the second.
    assertEquals(1, num("menuMax"));
    press(DOWN);
    assertEquals(1, num("menuIndex"));
    press(SOFT1);
    waitState(5);
    assertTrue(enabled(202));
  }

  @Test
  public void k_gameMenuSavesAndQuits() throws Exception {
    standAt(100);
    // SOFT1 while walking opens the game menu with menuSub 0; its first row saves and shows text
    // 319.
    press(SOFT1);
    waitState(12);
    assertEquals(0, num("menuSub"));
    press(FIRE);
    waitState(16);
    assertEquals(319, num("textId"));
    assertTrue((Boolean) get("hasSave"));
    // closing the text walks on, whatever menu came before
    press(SOFT1);
    waitState(5);
    // Row 1 of the game menu leads to state 20. There SOFT2 goes back to walking and SOFT1 goes to
    // the main menu.
    press(SOFT1);
    press(DOWN);
    press(FIRE);
    waitState(20);
    press(SOFT2);
    waitState(5);
    press(SOFT1);
    press(DOWN);
    press(FIRE);
    waitState(20);
    press(SOFT1);
    waitState(2);
  }

  @Test
  public void l_continueBringsTheSavedGameBack() throws Exception {
    continueGame();
  }

  @Test
  public void m_continueAfterTheMidletStartsAgain() throws Exception {
    press(SOFT1);
    press(DOWN);
    press(FIRE);
    waitState(20);
    press(SOFT1);
    waitState(2);
    press(UP);
    press(FIRE);
    Thread.sleep(500);
    // restart launches the MIDlet again from the host's launcher with the same record store, and
    // FIRE then leaves the title for the main menu.
    restart();
    press(FIRE);
    waitState(2);
    continueGame();
  }

  static void continueGame() throws Exception {
    // With a save, DOWN from row 0 stops on Continue, row 1. The restored game matches the save
    // taken at x 100 in room 5.
    press(DOWN);
    assertEquals(1, num("menuCursor"));
    press(FIRE);
    waitState(5);
    assertEquals(0, num("world"));
    assertEquals(5, num("room"));
    assertEquals(100, num("playerX"));
    assertTrue(inventory().contains(Integer.valueOf(2)));
    assertFalse(enabled(153));
    assertTrue(enabled(202));
    assertTrue(enabled(159));
  }
}
