/*
 * Runs a four-digit code-breaking screen: the constructor picks a secret of four distinct digits,
 * handleKey builds and submits guesses, and paint draws a keypad, one LCD row per attempt and a
 * strip of confirmed digits. Feedback is written straight into the shared Assets.texts entries
 * 0x104, 0x105 and 0x106, which paint then draws, so those texts must already exist with at least
 * four bytes each. A correct guess, or a fifth wrong one, sets solved accordingly and sets
 * GameCanvas.instance.nextState to 5.
 */
package dalbelio.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CrackerPanel {

  /**
   * Layout values are static and set during the first paint only; later paints reuse them.
   */
  private static int width, height;
  private static int rightX, topY;
  private static int keypadX, keypadY;
  private static int lcdX, lcdY;
  private Image buttonUpImage, buttonDownImage;
  private boolean needsRedraw = true;

  private int[] secret =  new int[4];
  private int[] guess = new int[4];
  private int attempts = 0;
  private int guessCount = 0;
  private int digit = -1;
  private int pressed = -1;
  private boolean checking = false;

  public short winEntry = 255, winEntry2 = 255, lossEntry = 255;
  public boolean solved = false;
  private final int panelHeight = GameCanvas.screenHeight - 16;

  public CrackerPanel() {

    buttonUpImage   = Assets.loadImage("/crackerButtonUp.png");
    buttonDownImage = Assets.loadImage("/crackerButtonDown.png");
    needsRedraw = true;

    // four distinct random digits
    secret[0] = Assets.randomInt(10);
    // Each loop draws again until the digit differs from all earlier ones.
    while((secret[1] = Assets.randomInt(10)) == secret[0]) {}
    while((secret[2] = Assets.randomInt(10)) == secret[0] ||
          secret[2] == secret[1]) {}
    while((secret[3] = Assets.randomInt(10)) == secret[0] ||
          secret[3] == secret[1] ||
          secret[3] == secret[2]) {}

    // Sets the first four bytes of the per-guess feedback and the confirmed-digit texts to the
    // code of '0'.
    for(int i = 0; i < 4; i++) {
      Assets.texts[0x104][i] = (byte)'0';
      Assets.texts[0x105][i] = (byte)'0';
    }

  }

  public final void paint(Graphics g) {
    // Only the first paint draws the scene and both framed panels; later paints redraw just the
    // keypad, the current LCD row and the top strip over them.
    if(needsRedraw) {
      needsRedraw = false;

      GameCanvas.instance.drawScene(g);

      g.setClip(0, 0, GameCanvas.screenWidth, panelHeight);
      g.setColor(0x637177);
      g.fillRect(0, 0, GameCanvas.screenWidth, panelHeight);

      topY =  26;
      // For a 176-pixel-wide screen, width = (176 - 9) / 2 = 83 and rightX = 3 + 173 / 2 + 1 = 90,
      // so the left panel spans x 3..86 with its shadow at 87 and the right panel starts at 90.
      width = (GameCanvas.screenWidth - 6 -3) / 2;
      height = panelHeight - 18 - 5 - 5 - 3;

      rightX = 3 + (GameCanvas.screenWidth - 6 + 3) / 2 + 1;

      drawFrame(g, 3, topY, width, height, true);
      g.setColor(0x23282A);
      g.fillRect(rightX, topY, width, height);
      drawFrame(g, rightX, topY, width, height, false);
    }

    int cellSize = buttonUpImage.getHeight();
    // The 3x4 keypad is centred in the left panel using the button image's height as the cell size
    // in both directions.
    keypadX = 2 + ((((GameCanvas.screenWidth - 6 - 3) / 2) - cellSize * 3) / 2) - 1;
    keypadY = ((panelHeight - 18 - 5 - 5 - 3) - cellSize * 4) / 2 + 2;

    keypadX += 3;
    keypadY += 26;

    for(int i = 0; i < 3 ; i++) {
      for(int j = 0; j < 4; j++) {
        g.setClip(keypadX + i*cellSize, keypadY + j*cellSize, cellSize, cellSize);
        // the button of the last pressed key is drawn pressed
        if(j*3 + i != pressed - '0' - 1 &&
          (j != 3 || i != 1 || pressed != '0') &&
          (j != 3 || i != 2 || pressed != '#') &&
          (j != 3 || i != 0 || pressed != '*')) {
          g.drawImage(buttonUpImage, keypadX + i * cellSize, keypadY + j * cellSize, Graphics.TOP | Graphics.LEFT);
        } else {
          g.drawImage(buttonDownImage, keypadX + i * cellSize, keypadY + j * cellSize, Graphics.TOP | Graphics.LEFT);
        }
        if(j < 3) {
          // Rows 0 to 2 hold keys 1 to 9 in reading order, labelled by texts from 0xf9 onward;
          // each label is centred by one glyph's width and the 7-pixel glyph height.
          Assets.drawText(g, keypadX + i*cellSize + (cellSize - Assets.glyphWidths[0x21 + j*3 + i])/2,
                             keypadY + j*cellSize + (cellSize - 7)/2,
                             0xf9 + j*3 + i);
        }
      }
    }

    // The bottom row is '*', '0', '#' from left to right, matching the keys the highlight test
    // checks.
    Assets.drawText(g, keypadX + 0 * cellSize + (cellSize - Assets.glyphWidths[0x11])/2,
                       keypadY + 3 * cellSize + (cellSize - 7)/2, 0x102);
    Assets.drawText(g, keypadX + 1 * cellSize + (cellSize - Assets.glyphWidths[0x20])/2,
                       keypadY + 3 * cellSize + (cellSize - 7)/2, 0xf8);
    Assets.drawText(g, keypadX + 2 * cellSize + (cellSize - Assets.glyphWidths[0x36])/2,
                       keypadY + 3 * cellSize + (cellSize - 7)/2, 0x103);

    g.setClip(0, 0, GameCanvas.screenWidth, panelHeight);

    lcdX = rightX + 2 + 2;
    lcdY = topY + 2 + 2;

    // Positions not yet entered get code '7', which drawText renders as a blank of that width.
    for(int i = 0; i < 4; i++) {
      if(i < guessCount) {
        Assets.texts[0x106][i] = (byte)(32 + guess[i]);
      } else{
        Assets.texts[0x106][i] = (byte)('7');
      }
    }

    g.setClip(0, 0, GameCanvas.screenWidth, panelHeight);

    g.setColor(0x23282A);
    // Each attempt has its own 9-pixel row, so attempt n is drawn at lcdY + 9n and earlier rows
    // keep their results.
    g.fillRect(lcdX, lcdY + attempts*9, width / 2, 7);

    Assets.drawText(g, lcdX, lcdY + attempts*9, 0x106);
    // Feedback appears only during the synchronous repaint handleKey triggers while checking is
    // true, right-aligned on the same row.
    if(guessCount == 4 && checking) {
      int w = Assets.measureText(0x104);
      Assets.drawText(g, rightX + width - w - 2, lcdY + attempts*9, 0x104);
    }

    g.setClip(0, 0, GameCanvas.screenWidth, panelHeight);

    g.setColor(0x23282A);
    g.fillRect(3, 5, GameCanvas.screenWidth - 6, 18);
    drawFrame(g, 3, 5, GameCanvas.screenWidth - 6, 18, false);
    Assets.drawText(g, 7, 10, 0x105);

    g.setClip(0, 0, GameCanvas.screenWidth, panelHeight);
  }

  /**
   * Sides are drawn in a mid tone, the top edge light and the bottom edge dark, swapped when up is
   * false, so the box looks raised or sunk.
   */
  private final void drawBevel(Graphics g, int x, int y, int w, int h, boolean up) {
    g.setColor(0x92A6AF);
    g.drawLine(x, y + 1, x, y + h);
    g.drawLine(x + w, y + 1, x + w, y + h);
    if(up) {
      g.setColor(0xB5CED9);
    } else {
      g.setColor(0x3E464A);
    }
    g.drawLine(x, y, x + w, y);
    if(up) {
      g.setColor(0x3E464A);
    } else {
      g.setColor(0xB5CED9);
    }
    g.drawLine(x + 1, y + h, x + w - 1, y + h);
  }

  public final void drawFrame(Graphics g, int x, int y, int w, int h, boolean up) {
    drawBevel(g, x, y, w, h, up);
    // A second bevel one pixel inside thickens the edge; a raised frame also gets a dark shadow
    // line to its right and below.
    drawBevel(g, x + 1,	y + 1, w - 2, h - 2, up);

    if(up) {
      g.setColor(0x23282A);
      g.drawLine(x + 1, y + h + 1, x + w + 1, y + h + 1);
      g.drawLine(x + w + 1, y + 1, x + w + 1, y + h + 1);
    }
  }

  public final void handleKey(int keyCode, int action) {
    // Recorded before any check, so the key shows as pressed even when it is ignored.
    pressed = keyCode;

    if(keyCode >= '0' && keyCode <= '9' && guessCount < 4) {
      digit = keyCode - '0';
      // a digit may be used only once per guess
      for(int i = 0; i < guessCount; i++) {
        if(guess[i] == digit) {
          return;
        }
      }
      guess[guessCount] = digit;
      guessCount++;
      digit = -1;
      return;
    }

    // Removes the last entered digit; with none entered it does nothing.
    if(keyCode == '*' || action == 5) {
      if(guessCount > 0) {
        guessCount--;
      }
      return;
    }

    if(keyCode == '#' || action == 6) {
      if(guessCount == 4) {

        // The per-guess feedback is reset on each submit, while the confirmed-digit text keeps
        // positions found in earlier attempts.
        for(int i = 0; i < 4; i++) {
          Assets.texts[0x104][i] = (byte)'0';
        }

        // a digit in its place is shown as itself, a digit in the wrong place as '1'
        for(int i = 0; i < 4; i++) {
          if(guess[i] == secret[i]) {
            Assets.texts[0x104][i] = (byte)(32 + secret[i]);
            Assets.texts[0x105][i] = (byte)(32 + secret[i]);
          } else {
              for(int j = 0; j < 4; j++) {
                if(guess[i] == secret[j]) {
                  Assets.texts[0x104][i] = (byte)('1');
                }
              }
          }
        }

        // checking is true only across this synchronous repaint, so paint draws the feedback on
        // the current row before attempts moves the next guess one row down.
        checking = true;
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
        digit = -1;
        checking = false;

        attempts++;
        guessCount = 0;

        boolean found = true;
        for(int i = 0; i < 4; i++) {
          found &= (guess[i] == secret[i]);
        }

        if(found) {
          solved = true;
          GameCanvas.instance.nextState = 5;
          return;
        }

        // After five submitted guesses without a match the panel ends unsolved.
        if(attempts >= 5) {
          solved = false;
          GameCanvas.instance.nextState = 5;
        }
      }
    }
  }

  /**
   * keyCode is not used; only the pressed highlight and digit are cleared.
   */
  public final void reset(int keyCode) {
    digit = -1;
    pressed = -1;
  }
}
