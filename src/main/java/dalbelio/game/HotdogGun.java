/*
 * Runs a three-lane shooting minigame. update raises, holds and lowers targets and spawns new ones
 * at random. handleKey moves the gun between lanes and fires. draw renders the scene and counts
 * down the hit and recoil timers. Per-lane state sits in parallel arrays, and targets move up from
 * baseline y 68. Reaching 100 points is a win, while running out of spawns or quitting is a loss,
 * and each outcome sets GameCanvas state 5.
 */
package dalbelio.game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HotdogGun
{
  public static final int groundY = GameCanvas.screenHeight - 16 - Assets.textPanelHeight;
  private static final int laneWidth = GameCanvas.screenWidth - GameCanvas.screenWidth / 3;
  private static int gunTop;
  private static int hitScore = 7;
  private static int missPenalty = -4;
  private Random rng = new Random();
  private boolean[] targetUp = new boolean[3];
  private Image targetImage;
  private int[] targetY = new int[3];
  private int[] hitTimer = new int[3];
  private int frameWidth;
  /**
   * Ticks a target stays fully raised before it sinks.
   */
  private int holdTicks = 20;
  private int moveSpeed = 6;
  private int[] holdCountdown = new int[3];
  /**
   * Per-lane motion state: 1 is rising, 0 is holding at the top and -1 is sinking.
   */
  private int[] phase = new int[3];
  private int selectedLane = 1;
  /**
   * Recoil counter set to 3 on each shot; it blocks further shots until draw counts it back to
   * zero.
   */
  private int burstTimer = 0;
  private Image gunImage;
  private Image burstImage;
  public short winEntry = 255;
  public short winEntry2 = 255;
  public short lossEntry = 255;
  public boolean won = false;
  public int score = 0;
  public int targetsLeft = 35;

  public HotdogGun()
  {
    this.gunImage = Assets.loadImage("/hotdogGun.png");
    this.burstImage = Assets.loadImage("/hotdogBurst.png");
    this.targetImage = Assets.loadImage("/hotdogTarget.png");
    this.frameWidth = (this.targetImage.getWidth() / 3);
    gunTop = groundY - this.gunImage.getHeight();
    for (int i = 0; i < 3; ++i)
    {
      this.phase[i] = 0;
      this.hitTimer[i] = 0;
      this.targetY[i] = 68;
      this.targetUp[i] = false;
    }
  }

  public final void spawnTarget(int lane)
  {
    if (this.targetUp[lane])
      return;
    // A lane still playing its hit animation cannot respawn yet.
    if (this.hitTimer[lane] > 0)
      return;
    this.phase[lane] = 1;
    this.holdCountdown[lane] = this.holdTicks;
    this.targetY[lane] = 68;
    this.targetUp[lane] = true;
    // targetsLeft counts spawned targets, and running out ends the round as a loss.
    --this.targetsLeft;
    if (this.targetsLeft <= 0)
    {
      this.won = false;
      GameCanvas.instance.nextState = 5;
    }
  }

  public final void draw(Graphics g)
  {
    GameCanvas.instance.cameraX = 0;
    GameCanvas.instance.drawWorld(g);
    GameCanvas.instance.drawScene(g);
    for (int i = 0; i < 3; ++i)
    {
      if ((this.targetUp[i]) || (this.hitTimer[i] > 4))
      {
        // Lanes split the central two-thirds of the screen. For width 240, laneWidth is 160 and
        // lane 1 is centred at 40 + 53 + 26 = 119, less half the frame width.
        int x = (GameCanvas.screenWidth - laneWidth) / 2 + i * laneWidth / 3 - this.frameWidth / 2 + laneWidth / 6;
        // Clipping above y 68 shows only the risen part, so the target appears to emerge from the
        // ground line.
        g.setClip(x, this.targetY[i], this.frameWidth, 68 - this.targetY[i]);
        // Shifting the sheet left by hitTimer / 4 frames picks the frame: hitTimer 11 to 8 shows
        // frame 2, 7 to 5 shows frame 1, and an unhit target shows frame 0.
        g.drawImage(this.targetImage, x - this.hitTimer[i] / 4 * this.frameWidth, this.targetY[i], Graphics.TOP | Graphics.LEFT); 
      }
      if (this.hitTimer[i] != 0) --this.hitTimer[i];
    }
    g.setClip(0, 0, GameCanvas.screenWidth, groundY);
    int x = (GameCanvas.screenWidth - laneWidth) / 2 + this.selectedLane * laneWidth / 3 - this.gunImage.getWidth() / 2 + laneWidth / 6;
    // The gun drops burstTimer pixels for recoil while the burst sprite rises above it.
    g.drawImage(this.gunImage, x, gunTop + this.burstTimer, Graphics.TOP | Graphics.LEFT);
    if (this.burstTimer >= 1)
    {
      int x2 = (GameCanvas.screenWidth - laneWidth) / 2 + this.selectedLane * laneWidth / 3 - this.burstImage.getWidth() / 2 + laneWidth / 6;
      g.drawImage(this.burstImage, x2, gunTop - this.burstTimer - 2, Graphics.TOP | Graphics.LEFT);
    }
    if (this.burstTimer != 0) --this.burstTimer;
    // Miss penalties can push score below zero, so it is clamped before display.
    if (this.score < 0) this.score = 0;
    Assets.drawText(g, 10, Assets.textPanelY + 8, 265);
    Assets.drawNumber(g, 15 + Assets.measureText(265), Assets.textPanelY + 8, this.score);
  }

  public final void update()
  {
    for (int i = 0; i < 3; ++i)
    {
      if (this.targetUp[i])
      {
        // Once the top reaches 68 minus the sprite height, the target is fully out and starts
        // holding.
        if (this.targetY[i] <= 68 - this.targetImage.getHeight())
        {
          this.phase[i] = 0;
        }
        if (this.phase[i] == 0) --this.holdCountdown[i];
        if (this.holdCountdown[i] <= 0)
        {
          this.phase[i] = -1;
        }
        if (this.phase[i] == 1) this.targetY[i] -= this.moveSpeed;
        if (this.phase[i] == -1) this.targetY[i] += this.moveSpeed;
      }
      // A target that sank below the baseline is cleared, and one never hit costs missPenalty.
      if (this.targetY[i] <= 68)
        continue;
      if (this.targetUp[i]) this.score += missPenalty;
      this.phase[i] = 0;
      this.targetUp[i] = false;
    }
    // Half the ticks try a spawn in a random lane, and spawnTarget drops the attempt if that lane
    // is busy.
    if (nextRandomInt(2) != 0) return;
    spawnTarget(nextRandomInt(3));
  }

  // Returns a random value in the range [0, bound).
  final int nextRandomInt(int bound)
  {
    int i = this.rng.nextInt() % bound;
    if (i < 0)
      i += bound;
    return i;
  }

  public final void handleKey(int action)
  {
    if (action == 4)
    {
      if (this.selectedLane != 0) --this.selectedLane;
      return;
    }
    if (action == 2)
    {
      if (this.selectedLane != 2) ++this.selectedLane;
      return;
    }
    if (action == 9)
    {
      if (this.burstTimer != 0)
        return;
      if (this.targetUp[this.selectedLane])
      {
        // A hit counts only once the target's top is above 68 minus three quarters of its height.
        if (this.targetY[this.selectedLane] < 68 - this.targetImage.getHeight() / 4 * 3)
        {
          this.score += hitScore;
          if (this.score >= 100)
          {
            this.won = true;
            GameCanvas.instance.nextState = 5;
          }
          this.hitTimer[this.selectedLane] = 11;
          this.targetUp[this.selectedLane] = false;
        }
      }
      // Every shot, hit or miss, starts the recoil cooldown.
      this.burstTimer = 3;
      return;
    }
    // Action 6 abandons the minigame as a loss.
    if (action != 6)
      return;
    this.won = false;
    GameCanvas.instance.nextState = 5;
  }
}
