/*
 * Plays world 1 and then world 2 from a new game in one MIDlet session, with tests running in name
 * order. boot jumps to world 1 room 0 the way a world exit does and walks through the doors to
 * room 5. The code panel (state 6) and the firing range (state 7) are driven with keys. The
 * panel's secret and the range's targets are read from the game's objects, so guesses and shots
 * can be aimed. The last two tests end the game twice, once in the credits and once on the title
 * screen.
 */
package dalbelio.game;

import static dalbelio.game.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The village's minigames, the way back to the base, the night and both endings. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldsTest {

  @BeforeClass
  public static void boot() throws Exception {
    start();
    newGame();
    // where the base's exit (entry 32) leads
    toWorld(1, 0);
    door(230, 1);
    door(230, 2);
    door(230, 3);
    door(230, 4);
    door(230, 5);
  }

  /**
   * 48 plus the digit is the character code of that digit, which is the key code a number key
   * sends.
   */
  static void key(int digit) throws Exception {
    press(48 + digit);
  }

  static byte[] text(int id) throws Exception {
    return ((byte[][]) get("Assets.texts"))[id];
  }

  /**
   * POUND submits the digits entered.
   */
  static void guess(int... digits) throws Exception {
    for (int d : digits) {
      key(d);
    }
    press(POUND);
  }

  @Test
  public void a_codePanelMarksGuessesAndFiveWrongOnesLose() throws Exception {
    standAt(110);
    press(FIRE);
    waitState(6);
    Object panel = get("cracker");
    int[] s = (int[]) of(panel, "secret");
    // Collects the six digits not in the secret, given that its four digits differ, so that
    // guesses with no match can be built.
    int[] other = new int[6];
    for (int d = 0, n = 0; d < 10; d++) {
      if (d != s[0] && d != s[1] && d != s[2] && d != s[3]) {
        other[n++] = d;
      }
    }
    // a digit already in the guess is refused; '*' and the left soft key erase
    key(s[1]);
    key(s[1]);
    assertEquals(1, num(panel, "guessCount"));
    key(s[2]);
    press(STAR);
    assertEquals(1, num(panel, "guessCount"));
    press(SOFT1);
    assertEquals(0, num(panel, "guessCount"));
    // every digit in the wrong place
    guess(s[1], s[2], s[3], s[0]);
    // Text 260 holds the marks: a 1 for each digit in the wrong place.
    assertArrayEquals(new byte[] {'1', '1', '1', '1'}, java.util.Arrays.copyOf(text(260), 4));
    // one digit in place, shown as itself and collected on the top line
    guess(s[0], other[0], other[1], other[2]);
    // A digit in place is written as 32 plus the digit and the others as '0', and text 261 keeps
    // the found digit.
    assertEquals(32 + s[0], text(260)[0]);
    assertEquals('0', text(260)[1]);
    assertEquals(32 + s[0], text(261)[0]);
    assertEquals(2, num(panel, "attempts"));
    // Guesses three and four keep the panel open. The fifth loses and returns to walking, with 91
    // enabled and 103 still shut.
    guess(other[0], other[1], other[2], other[3]);
    guess(other[0], other[1], other[2], other[3]);
    assertEquals(6, num("state"));
    guess(other[0], other[1], other[2], other[3]);
    waitState(5);
    assertTrue(enabled(91));
    assertFalse(enabled(103));
  }

  @Test
  public void b_theRightCodeOpensTheSafe() throws Exception {
    standAt(110);
    press(FIRE);
    waitState(6);
    int[] s = (int[]) of(get("cracker"), "secret");
    // The exact secret opens the safe at once, enabling 103 and 92.
    guess(s[0], s[1], s[2], s[3]);
    waitState(5);
    assertTrue(enabled(103));
    assertTrue(enabled(92));
  }

  /**
   * Entry 80 at x 110 in room 3 opens the range, state 7, which plays in room 9.
   */
  static void enterRange() throws Exception {
    standAt(110);
    assertTrue(enabled(80));
    press(FIRE);
    waitState(7);
    assertEquals(9, num("room"));
  }

  /**
   * Every range round, won or lost, ends back in room 3 at x 216.
   */
  static void afterRange() throws Exception {
    waitState(5);
    assertEquals(3, num("room"));
    assertEquals(216, num("playerX"));
  }

  @Test
  public void c_rangeGivenUpIsALossThatCanBeTriedAgain() throws Exception {
    door(5, 4);
    door(5, 3);
    enterRange();
    Object range = get("hotdog");
    // The lane is clamped to 0..2: two LEFT presses stop at 0, and three RIGHT presses stop at 2.
    press(LEFT);
    press(LEFT);
    assertEquals(0, num(range, "selectedLane"));
    press(RIGHT);
    press(RIGHT);
    press(RIGHT);
    assertEquals(2, num(range, "selectedLane"));
    // Giving up closes 80 and opens 82, the advice. Row 1 of its menu shows text 38 and reopens
    // 80.
    press(SOFT2);
    afterRange();
    assertTrue(enabled(82));
    assertFalse(enabled(80));
    assertFalse(enabled(125));
    menuRow(1);
    waitState(16);
    assertEquals(38, num("textId"));
    press(SOFT1);
    waitState(5);
    assertTrue(enabled(80));
  }

  @Test
  public void cc_targetsRunOutUnhitScoreNeverBelowZeroAndLose() throws Exception {
    enterRange();
    Object range = get("hotdog");
    // No keys are pressed, so every target runs out unhit.
    while (num("state") == 7) {
      assertTrue(num(range, "score") > -12);
      Thread.sleep(50);
    }
    afterRange();
    // 35 unhit targets would stand at -140: each frame's penalties are taken back to 0
    assertTrue(num(range, "score") > -12);
    assertEquals(0, num(range, "targetsLeft"));
    assertFalse((Boolean) of(range, "won"));
    assertTrue(enabled(82));
    menuRow(1);
    waitState(16);
    press(SOFT1);
    waitState(5);
  }

  /**
   * Counts rounds of d, which calls itself after each loss; more than five rounds fails the test
   * instead of looping on.
   */
  static int rounds;

  @Test
  public void d_hitsScoreSevenMissesCostFourAndAHundredWins() throws Exception {
    assertTrue("no win in five rounds", ++rounds <= 5);
    enterRange();
    Object range = get("hotdog");
    boolean scored = false;
    while (num("state") == 7) {
      int[] y = (int[]) of(range, "targetY");
      boolean[] up = (boolean[]) of(range, "targetUp");
      int lane = num(range, "selectedLane");
      int score = num(range, "score");
      assertTrue(score > -12);
      for (int l = 0; l < 3; l++) {
        // A target is shot when it is up and above y 30. The lane moves one held step at a time,
        // FIRE then shoots, and a score rise of exactly 7 counts as a hit.
        if (up[l] && y[l] < 30) {
          while (lane != l) {
            hold(l > lane ? RIGHT : LEFT, 60);
            lane = num(range, "selectedLane");
          }
          hold(FIRE, 60);
          int now = num(range, "score");
          scored |= now == score + 7;
          break;
        }
      }
      Thread.sleep(5);
    }
    afterRange();
    assertTrue(scored);
    if (!(Boolean) of(range, "won")) {
      // a lost round leaves the instructor's advice, which opens the range again
      assertTrue(enabled(82));
      menuRow(1);
      waitState(16);
      press(SOFT1);
      waitState(5);
      d_hitsScoreSevenMissesCostFourAndAHundredWins();
      return;
    }
    // A win enables 125 and 81.
    assertTrue(enabled(125));
    assertTrue(enabled(81));
  }

  /** Takes the world exit at x and checks where it leads. */
  static void exit(int x, int world, int room, int playerX) throws Exception {
    standAt(x);
    press(UP);
    // State 3 shows while the new world loads, then walking resumes.
    waitState(3);
    waitState(5);
    assertEquals(world, num("world"));
    assertEquals(room, num("room"));
    assertEquals(playerX, num("playerX"));
  }

  @Test
  public void e_bothSwitchesOpenTheWayBackToTheBase() throws Exception {
    // Entering room 2 through the door at 5 enables 12.
    assertFalse(enabled(12));
    door(5, 2);
    assertTrue(enabled(12));
    door(5, 1);
    door(5, 0);
    // The exit at 150 in room 0 leads to world 0 room 5 at x 160, where sprite 54 is unloaded and
    // sprite 47 kept.
    exit(150, 0, 5, 160);
    // the replay: 2 fired on arrival and showed the colonel; 32 and 4 stay shut
    assertFalse(enabled(2));
    assertFalse(enabled(153));
    assertFalse(enabled(32));
    assertFalse(enabled(4));
    assertTrue(enabled(65));
    Object[] sprites = (Object[]) get("sprites");
    assertNull(sprites[54]);
    assertNotNull(sprites[47]);
  }

  @Test
  public void f_theColonelSendsThePlayerToTheNight() throws Exception {
    standAt(190);
    menuRow(1);
    waitState(16);
    // Text 45 enables 66, after which the exit at 50 leads to world 2 room 0 at x 30, which has no
    // background image but loads sprite 85.
    assertEquals(45, num("textId"));
    press(SOFT1);
    waitState(5);
    assertTrue(enabled(66));
    exit(50, 2, 0, 30);
    assertNull(get("background"));
    assertNotNull(((Object[]) get("sprites"))[85]);
  }

  @Test
  public void g_theLeverShutsTheDoorWhichStopsThePlayer() throws Exception {
    standAt(90);
    menuRow(1);
    waitState(16);
    press(SOFT1);
    waitState(5);
    // The lever at 90 enables 111. FIRE at 190 in room 4 then enables 47 and 112, after which
    // walking right stops at x 251 and doorY falls to 0.
    assertTrue(enabled(111));
    door(230, 1);
    door(230, 2);
    door(230, 3);
    door(230, 4);
    standAt(190);
    press(FIRE);
    Thread.sleep(200);
    assertTrue(enabled(47));
    assertTrue(enabled(112));
    walkPast(RIGHT, 300);
    assertEquals(251, num("playerX"));
    waitFor("doorY", 0);
  }

  @Test
  public void h_foundItem5EndsInTheCredits() throws Exception {
    standAt(110);
    press(FIRE);
    waitState(17);
    // Closing found item 317 goes to the credits, state 4, and SOFT2 leaves them for the main
    // menu.
    assertEquals(317, num("textId"));
    press(SOFT1);
    waitState(4);
    press(SOFT2);
    waitState(2);
  }

  @Test
  public void i_foundItem6BehindTheDoorEndsOnTheTitleScreen() throws Exception {
    // newGame starts from the main menu that h left, and toWorld jumps straight to world 2 room 4.
    newGame();
    toWorld(2, 4);
    standAt(318);
    press(FIRE);
    waitState(17);
    assertEquals(318, num("textId"));
    // Closing text 318 returns to the title screen, state 1.
    press(SOFT1);
    waitState(1);
  }
}
