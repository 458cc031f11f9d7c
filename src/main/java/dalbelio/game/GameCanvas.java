/*
 * Runs the whole game screen as one canvas driven by an integer state machine: boot loading, a
 * splash, the main menu, a scrolling text roll, per-world loading, side-scrolling room
 * exploration, action menus, text panels, the inventory and two mini-games. Each frame, run paces
 * itself, requests a repaint, calls tick to advance the current state and handleAction to consume
 * the action that keyPressed mapped. When nextState differs from state, run then calls enterState,
 * and finally reschedules itself through Display.callSerially. Rooms come from loadMap and
 * interactive points from loadEntries into the entries table. activateEntry, setEntryFlags and
 * clearEntryFlags change the flag bits of that table as the player uses it. paint draws the world
 * and composes text and soft-key labels from two off-screen images, backBuf for the text panel and
 * hudImage for the bottom bar.
 */
package dalbelio.game;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in instance fields of the one canvas; the constructor stores it in the
 * static instance field so other classes can reach it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    private Thread thread;
    /**
     * Stay 0 until boot step 0 reads getWidth and getHeight, and most layout in this class is
     * computed from them, so nothing that lays out the screen may run before that step.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Set at boot from Assets.hasSaveRecord and again after each save; the main menu skips and
     * strikes out its second row while this is false.
     */
    private boolean hasSave = false;
    /**
     * When true, LEFT and RIGHT in state 5 jump the player to the nearest enabled entry in the
     * room; this class only reads it.
     */
    public boolean canSteer = false;

    /**
     * The state being run. nextState is the requested one, and run switches to it through
     * enterState only at the end of a frame, so a change made in tick or handleAction shows from
     * the next frame's tick onward.
     */
    private int state = 0;
    public int nextState;
    /**
     * Action code set by mapKey: 1 up, 2 right, 3 down, 4 left, 9 fire or key 5, 5 star or left
     * soft key, 6 pound or right soft key, and 10, 11, 13, 17, 19 for digits 0, 1, 3, 7, 9.
     * actionPending marks it unconsumed; handleAction consumes it, and enterState and keyReleased
     * clear both fields.
     */
    private int action;
    public boolean actionPending;
    /**
     * Text ids that redrawHud writes into the soft-key bar: topLabel on the left side, which
     * labels action 5, and bottomLabel on the right side, which labels action 6; -1 leaves that
     * side empty.
     */
    private int topLabel;
    private int bottomLabel;
    private Image softLeft;
    private Image softRight;
    private Image dots;
    private Image doorImage;
    /**
     * Vertical offset of the door image in world 2 room 4. A new game starts it at -128, and
     * drawWorld moves it down one pixel per drawn frame to 0 once the door entry's flags are
     * nonzero.
     */
    public int doorY;
    /**
     * Index in entries of the entry with id 47, found while world 2 loads; both the door image and
     * the walking barrier read its flags.
     */
    private int doorIndex;
    /**
     * Parameter of the last type 7 entry: it picks the picture "/splash" + n + ".png" (6 shows
     * picture 1), and on select state 17 leads to state 4 for 5, state 1 for 6 and walking
     * otherwise.
     */
    private int pickedItem = 0;
    private Image invRect;
    private Image items;
    private Image itemsSmall;
    private Image arrows;
    /**
     * Set when a menu chooses to use an item; the next select in the inventory then applies the
     * highlighted item to the selected entry instead of opening the item menu.
     */
    private boolean awaitingUse = false;
    CrackerPanel cracker;
    HotdogGun hotdog;
    /**
     * Time the previous frame finished; -1 makes the first elapsed time so large that the first
     * frame never sleeps.
     */
    private long lastFrameTime = -1L;
    /**
     * Load step counter of states 0 and 3; each state runs stepCount (9) steps, one per frame, and
     * drawProgress turns the counter into the bar width.
     */
    private int stepIndex = 0;
    private int stepCount = 9;
    /**
     * Set by new game and by continue; world loading then loads the images shared by all worlds,
     * which are only freed again when the main menu is entered, and the flag is cleared when the
     * load ends.
     */
    private boolean firstLoad = true;
    /**
     * Highlighted row of the main menu and of the state 12 action menu; entering either state
     * resets it to 0.
     */
    private int menuCursor = 0;
    private Image arrowImg;
    /**
     * world picks the map folder, the trigger file and the sprite ranges (0, 1 or 2); room indexes
     * tileMap and the other per-room arrays; pendingRoom holds a door target while state 13 waits.
     */
    public int world = 0;
    public int room = 0;
    public int pendingRoom = 0;
    /**
     * Per-room fill colour read by loadMap as three bytes; drawTiles uses it only in world 2.
     */
    private int[] roomColors;
    /**
     * Visible tile rows and columns plus one, so a column cut by a scroll offset is still drawn; a
     * 176-pixel-wide screen gives 176 / 16 + 1 = 12 columns.
     */
    private int rowCount;
    private int colCount;
    private Image tiles;
    /**
     * tileMap[room][row][column] holds tile ids, 255 meaning empty; the length of row 0 times 16
     * is the room width in pixels that player and camera clamping use.
     */
    private short[][][] tileMap;
    private int mapCols = 0;
    private int roomWidth;
    private int mapRows = 0;
    private short[] backgroundY;
    /**
     * Room x shown at the left screen edge; every world drawing subtracts it.
     */
    public int cameraX = 0;
    private short decorCount;
    /**
     * decor[room][k] is {x in 4-pixel units, y in 4-pixel units, sprite id}; animated[room][k] is
     * {x, y in pixels, sprite id, current frame, frame timer}; animFrames[room][k] holds each
     * frame's duration in drawn frames.
     */
    private short[][][] decor;
    private short animCount;
    private short[][][] animated;
    private byte[][][] animFrames;
    /**
     * Indexed like Assets.imageNames; world loading fills, drops and reloads ranges of it per
     * world.
     */
    private Image[] sprites;
    private Image cloud;
    /**
     * Five cloud positions counted in half pixels, so clouds drift one pixel every two drawn
     * frames; cloudY is chosen at random when a cloud starts or wraps.
     */
    private int[] cloudX = {0, 240, 510, 750, 990};
    private int[] cloudY = new int[5];
    private Random rng = new Random();
    /**
     * Player sprite cell of 21 by 45 pixels drawn at y 58; unitW / 2, which is 10, is the offset
     * from playerX to the point that camera, hotspot and steering code treat as the player's
     * centre.
     */
    private int unitH = 45;
    private int unitW = 21;
    private int unitY = 58;
    /**
     * Start x per world; index 3 is used instead of the world's own entry when replay is set.
     */
    private static final int[] spawnX = {89, 30, 30, 160};
    /**
     * Left edge of the player in room pixels. nextX is the x to place the player at when entering
     * the next room, -1 for none.
     */
    public int playerX = 0;
    private int nextX = -1;
    /**
     * Item ids as Integer objects; a new game replaces the vector, and world loading adds item 10
     * when it is empty.
     */
    public Vector inventory;
    /**
     * Pixels moved in each of the 8 walk frames; a full cycle moves 1+4+5+3+1+4+5+3 = 26 pixels
     * and a half cycle 13. Index 8 is never reached because walkFrame wraps at 8.
     */
    private static final int[] stepDelta = {1, 4, 5, 3, 1, 4, 5, 3, 0};
    /**
     * Pose flags for drawUnit set while a type 2 text is shown: standing selects the back sprite
     * and noWalk the front sprite; tick clears both every walking frame.
     */
    private boolean standing = false;
    private boolean noWalk = false;
    private Image unitRight;
    private Image unitLeft;
    private Image unitStand;
    private Image unitBack;
    /**
     * Walk frame 0 to 7, used both as the stepDelta index and as the cell in the walk strips.
     */
    private int walkFrame = 0;
    private int invCursor = 0;
    /**
     * -1 left, 0 still, 1 right. facing keeps the last side moved toward so the still frame looks
     * that way; slide is nonzero for a three-tick turn toward its sign; tick counts those ticks
     * and the waits of states 13 and 19; atStop asks updateWalk to halt at the next half cycle;
     * turnPending halts the player before the next step.
     */
    public int direction = 1;
    private int facing = 0;
    private int slide = 0;
    private int tick = 0;
    private boolean atStop = true;
    private boolean turnPending = false;
    private int[] frontPoseTexts = {0, 25, 31, 38, 45, 46, 50, 82, 96, 97, 98, 103, 104, 105, 106, 107, 109, 114, 116, 117, 119};
    private int[] walkPoseTexts = {51, 118, 44};


    /**
     * menuIndex is the shown page of text textId and menuMax its last page (page count minus one);
     * icon is a cell in the items sheet drawn beside the text, -1 for none.
     */
    int menuIndex = 0;
    int menuMax = 9;
    int textId = -1;
    int icon = -1;
    /**
     * Set only by continue; it makes world loading keep the playerX and camera already in place
     * instead of putting the player at the world's spawn x.
     */
    private boolean newGame = false;
    /**
     * False only for continue, so that world loading keeps the current entries instead of reading
     * the trigger file; world loading sets it back to true.
     */
    private boolean needTrigger = true;
    /**
     * Rows of nine values from the trigger file, each 0 to 255: 0 id, 1 room, 2 x in 4-pixel
     * units, 4 flags (0x80 and 0x40 both needed to select, 0x20 fires on contact, 0x10 fires while
     * walking, low nibble a kind or world number), 5 type in the low nibble with an icon offset in
     * the high nibble, 6 to 8 parameters; 255 in an id parameter means none.
     */
    public short[][] entries;
    /**
     * Screen x of the hotspot cursor and index of the entry under the player, both -1 when nothing
     * is selectable; findHotspot recomputes them every walking tick.
     */
    private int cursorX = -1;
    private int selected = -1;
    /**
     * Cycle 0, 1, 2 while a cursor is shown, moving the cursor image by up to two pixels along its
     * direction.
     */
    private int blinkX = 0;
    private int blinkY = 0;
    private Image cursorImg;
    /**
     * Indices into entries of special ids, found during world load step 2 and kept as statics: the
     * colonel pair is read by drawAnimated in world 0, the switch pair by activateEntry in world
     * 1.
     */
    public static int colonelHideIndex;
    public static int colonelHideIndex2;
    public static int switchIndex;
    public static int switchIndex2;

    /**
     * Set when a type 8 entry leads from world 1 back to world 0; world loading then starts at
     * spawnX[3], changes four entries, swaps sprite ranges and clears it.
     */
    public boolean replay = false;
    /**
     * Shared by three users: findHotspot writes the cursor kind of the selected entry (0 right
     * edge, 1 vertical, 2 left edge, 3 plain), activateEntry copies an exit's param7 into it, and
     * state 18 reads it to place the player in the new room.
     */
    private short entryMode = 1;
    /**
     * Row set of menuRows that state 12 shows and handles.
     */
    private int menuSub;
    /**
     * True while state 12 was reached through the first row of menu 4; activateEntry then keeps
     * the selection and the back key returns to menu 4 instead of walking.
     */
    private boolean keepSelection = false;
    /**
     * Where a look text in state 16 returns on select: 0 to menu 2, 1 to menu 3, -1 to walking.
     */
    private short menuResult = -1;
    /**
     * Text ids of the state 12 rows for each menuSub; menu 4 ends with the same 244 and 245 rows
     * as menu 0 and handles them the same way.
     */
    private int[][] menuRows = {{244, 245}, {246, 247}, {237, 238, 239}, {240, 241, 239}, {242, 244, 245}, {243}};
    /**
     * Minimum milliseconds per frame, copied from frameDelayBase every run; a negative value turns
     * pacing off.
     */
    private int frameDelay;
    private static int frameDelayBase = 0;
    /**
     * backBuf is the text panel image, screen-wide and textPanelHeight tall, created once and
     * drawn at textPanelY; hudImage is the 16-pixel soft-key bar drawn at the bottom. Both are
     * static with their Graphics kept beside them.
     */
    private static Image backBuf = null;
    private static Graphics backGfx;
    private static Image hudImage = null;
    private static Graphics hudGfx;
    /**
     * ready false skips the repaint of one frame, used where a state change moves player or
     * camera; needHud and needBackdrop ask the next frame to redraw the soft-key bar or to clear
     * the panel text.
     */
    private boolean ready = true;
    private boolean needHud = false;
    private boolean needBackdrop = false;
    /**
     * Scroll state of state 4: splashIndex is the first table row still shown, splashY its screen
     * y, and logoY the y of the logo that rises after the last row.
     */
    private int splashIndex;
    private int splashY;
    private int logoY;
    /**
     * Rows of {text id, flag} scrolled in state 4, 20 pixels apart; paint draws both flag values
     * the same way.
     */
    private static final int[][] splashTable = {{323, 1}, {324, 0}, {341, 0}, {340, 0}, {341, 0}, {325, 0}, {326, 0}, {341, 0}, {340, 0}, {341, 0}, {327, 1}, {328, 0}, {341, 0}, {340, 0}, {341, 0}, {329, 1}, {330, 0}, {341, 0}, {340, 0}, {341, 0}, {331, 1}, {332, 0}, {341, 0}, {340, 0}, {341, 0}, {333, 1}, {334, 0}, {335, 0}, {341, 0}, {340, 0}, {341, 0}, {338, 1}, {332, 0}};
    private Image background;
    /**
     * True while background holds "/splash.png", so entering the main menu from the splash does
     * not load it again.
     */
    private boolean splashFlag = false;

    /**
     * The image loaded here is the one state 0 centres on the screen behind the progress bar.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        this.background = Assets.loadImage("/akella.png");
    }

    /**
     * The new thread only runs the first frame; each later frame is queued by callSerially, which
     * runs it serialized with the event stream after the repaint cycle.
     */
    public final synchronized void start() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * One frame. The repaint is requested before tick, so each painted frame shows the state
     * before that frame's update. An exception anywhere is printed and skips callSerially, which
     * ends the frame chain.
     */
    public final void run() {
        try {
            // Pacing: with a frame delay of 50 ms and the previous frame ended 20 ms ago, the
            // thread sleeps 30 ms; when more time has passed it does not sleep.
            long elapsed = System.currentTimeMillis() - lastFrameTime;
            this.frameDelay = frameDelayBase;
            if (this.frameDelay > -1 && elapsed < this.frameDelay) {
                Thread.sleep(this.frameDelay - elapsed);
            }
            if (this.ready) {
                if (this.needHud) {
                    redrawHud();
                    this.needHud = false;
                }
                // clearHud erases the old text inside the panel image, keeping its frame, before
                // the repaint shows it.
                if (this.needBackdrop) {
                    clearHud();
                    this.needBackdrop = false;
                }
                repaint();
            }
            this.ready = true;
            tick();
            // handleAction runs after tick, so a state requested by a key shows up one step later
            // than one requested by tick itself.
            handleAction();
            if (this.nextState != this.state) {
                enterState(this.nextState);
            }
            Display.getDisplay(Midlet.instance).callSerially(this);
            this.lastFrameTime = System.currentTimeMillis();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Performs an entry's effect by its type in the low nibble of field 5. Every caller passes
     * selected, so entries[index] and entries[selected] are the same row. Ending in redrawHud
     * keeps the soft-key labels in line with the state chosen here.
     */
    private final void activateEntry(int index) {
        short param6 = this.entries[index][6];
        short param7 = this.entries[index][7];
        short param8 = this.entries[index][8];
        switch (0xf & this.entries[index][5]) {
            // Type 0, an exit: param6 is the target room, param7 the entry mode and param8 the x
            // in 4-pixel units. Mode 1 waits in state 13 for 8 ticks before the room changes;
            // other modes go straight to state 18, which places the player. ready false hides the
            // frame with the old position.
            case 0:
                this.entryMode = param7;
                if (param7 == 1) {
                    this.nextX = param8 * 4;
                    this.nextState = 13;
                    this.pendingRoom = param6;
                } else {
                    // 255 leaves nextX at -1, so state 18 places the player at a room edge
                    // instead.
                    if (param8 != 255) {
                        this.nextX = param8 * 4;
                    }
                    this.nextState = 18;
                    this.room = param6;
                }
                this.ready = false;
                break;
            // Type 1, a pickup: a param6 below 64 is an item id that is added to the inventory,
            // and the entry is disabled so it cannot be taken twice; 64 and above only shows one
            // of the texts from 296 on.
            case 1:
                if (param6 < 64) {
                    showPickupText();
                    this.inventory.addElement(new Integer(param6));
                    clearEntryFlags(this.entries[this.selected][0]);
                    break;
                } else {
                    this.topLabel = 132;
                    this.bottomLabel = -1;
                    this.textId = 296 + Assets.randomInt(3);
                    this.icon = 11;
                    this.menuIndex = 0;
                    this.menuMax = Assets.textOffsets[this.textId].length - 1;
                    this.menuResult = -1;
                    this.nextState = 16;
                    break;
                }
            // Type 2, a text: param6 is the text id; the entry disables itself and enables param7
            // and param8, and the icon is 16 plus the high nibble of field 5, e.g. 0x31 gives icon
            // 19.
            case 2:
                this.textId = param6;
                clearEntryFlags(this.entries[this.selected][0]);
                setEntryFlags(param7);
                setEntryFlags(param8);
                this.topLabel = 135;
                this.bottomLabel = -1;
                this.menuIndex = 0;
                this.icon = 16 + (0xf0 & this.entries[this.selected][5]) / 16;
                this.menuMax = Assets.textOffsets[this.textId].length - 1;
                this.menuResult = -1;
                this.nextState = 16;
                this.standing = true;
                // Sets the pose while this text is shown. Ids in frontPoseTexts draw the
                // front-standing sprite, ids in walkPoseTexts the walk sprite, and any other id the
                // back sprite. walkPoseTexts is checked last, so it wins for an id in both lists.
                for (int k1 = 0; k1 < this.frontPoseTexts.length; k1++) {
                    if (this.textId == this.frontPoseTexts[k1]) {
                        this.standing = false;
                        this.noWalk = true;
                    }
                }
                for (int k2 = 0; k2 < this.walkPoseTexts.length; k2++) {
                    if (this.textId == this.walkPoseTexts[k2]) {
                        this.standing = false;
                        this.noWalk = false;
                    }
                }

                break;
            // Type 3 disables itself, enables up to three other entries and returns to walking.
            case 3:
                clearEntryFlags(this.entries[this.selected][0]);
                setEntryFlags(param6);
                setEntryFlags(param7);
                setEntryFlags(param8);
                this.nextState = 5;
                break;
            // Type 4 disables itself and up to three other entries without leaving the current
            // state.
            case 4:
                clearEntryFlags(this.entries[this.selected][0]);
                clearEntryFlags(param6);
                clearEntryFlags(param7);
                clearEntryFlags(param8);
                break;
            // Type 5 opens the number panel of state 6; topLabel and bottomLabel name its two soft
            // keys.
            case 5:
                this.topLabel = 263;
                this.bottomLabel = 264;
                // Leaving state 6 enables winEntry and winEntry2 if the panel was solved,
                // otherwise lossEntry.
                this.cracker = new CrackerPanel();
                this.cracker.winEntry = param6;
                this.cracker.winEntry2 = param7;
                this.cracker.lossEntry = param8;
                this.nextState = 6;
                break;
            // Type 6 opens the hotdog game of state 7 and disables itself so it cannot start
            // again.
            case 6:
                clearEntryFlags(this.entries[this.selected][0]);
                this.bottomLabel = 132;
                this.topLabel = -1;
                this.room = 9;
                // The hotdog game uses the same result scheme through its own three entry ids.
                // Room 9 is set while it runs, and leaving state 7 puts the player in room 3.
                this.hotdog = new HotdogGun();
                this.hotdog.winEntry = param6;
                this.hotdog.winEntry2 = param7;
                this.hotdog.lossEntry = param8;
                this.nextState = 7;
                break;
            // Type 7 shows picture screen 17 with text 312 + param6 and enables param7 and param8;
            // pickedItem keeps param6 for the picture name and the exit.
            case 7:
                clearEntryFlags(this.entries[this.selected][0]);
                setEntryFlags(param7);
                setEntryFlags(param8);
                this.topLabel = 132;
                this.bottomLabel = -1;
                this.textId = 312 + param6;
                this.pickedItem = param6;
                this.menuIndex = 0;
                this.menuMax = Assets.textOffsets[this.textId].length - 1;
                this.icon = -1;
                this.nextState = 17;
                break;
            // Type 8 changes world: the target world is the low nibble of the entry's flags,
            // param6 the room, and state 3 reloads everything; going from world 1 to world 0 sets
            // replay.
            case 8:
                if (this.world == 1 && (0xf & this.entries[index][4]) == 0) {
                    this.replay = true;
                }
                this.world = 0xf & this.entries[index][4];
                this.entryMode = param7;
                this.room = param6;
                this.nextState = 3;
                break;
        }
        // keepSelection only holds while the action came through menu 4, so its menus can keep
        // pointing at the same entry.
        if (!this.keepSelection) {
            this.cursorX = -1;
            this.selected = -1;
        }
        redrawHud();
        // After any activation in world 1, entry 12 is enabled once both switch entries have
        // nonzero flags, whichever order they were set in.
        if (this.world == 1 && this.entries[switchIndex][4] != 0 && this.entries[switchIndex2][4] != 0) {
            setEntryFlags((short) 12);
        }
    }

    /**
     * Enables every entry with this id by setting bits 0x40 and 0x80, so duplicate ids all change;
     * flags 0x05 become 0xC5. 255 means no entry and does nothing.
     */
    private final void setEntryFlags(short id) {
        if (id == 255) {
            return;
        }
        for (int k = 0; k < this.entries.length; k++) {
            if (this.entries[k][0] == id) {
                short flags = this.entries[k][4];
                this.entries[k][4] = (short) ((flags | 0x40) | 0x80);
            }
        }
    }

    /**
     * Masks -65 and -129 clear bits 0x40 and 0x80 of every entry with this id and keep the rest,
     * so 0xC5 becomes 0x05.
     */
    private final void clearEntryFlags(short id) {
        if (id == 255) {
            return;
        }
        for (int k = 0; k < this.entries.length; k++) {
            if (this.entries[k][0] == id) {
                short flags = this.entries[k][4];
                this.entries[k][4] = (short) ((flags & -65) & -129);
            }
        }
    }

    /**
     * Moves the camera a fifth of the way toward centring the player's middle. On a 176-pixel
     * screen with playerX 300 the target is 300 + 10 - 88 = 222; from cameraX 100 the step is 122
     * / 5 = 24, giving 124. Integer division stops it up to 4 pixels short.
     */
    private final void followCamera() {
        this.cameraX += ((-this.cameraX) - (screenWidth / 2) + (this.playerX + (this.unitW / 2))) / 5;
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }
        // The upper clamp runs last, so it decides the value when the room is narrower than the
        // screen.
        if (this.cameraX > (this.tileMap[this.room][0].length * 16) - screenWidth) {
            this.cameraX = (this.tileMap[this.room][0].length * 16) - screenWidth;
        }
    }

    /**
     * Called once per tick in the walking and overlay states; moves the player one walk frame or
     * counts down a turn. Stopping is deferred through atStop so a step always ends on a
     * half-cycle boundary.
     */
    private final void updateWalk() {
        // Clearing direction before moving means an entry that fired this tick leaves the player
        // exactly where it fired.
        if (this.turnPending) {
            this.direction = 0;
            this.turnPending = false;
        }
        if (this.slide == 0) {
            // The step comes from the frame index before it advances: walking right from walkFrame
            // 2 adds 5 pixels and moves to frame 3.
            this.playerX += this.direction * stepDelta[this.walkFrame];
            this.walkFrame++;
            this.walkFrame %= 8;
            // Reaching either room edge asks for a stop; the clamp itself applies at once.
            if (this.playerX <= 0) {
                this.playerX = 0;
                this.atStop = true;
            }
            if (this.playerX >= (this.tileMap[this.room][0].length * 16) - this.unitW) {
                this.playerX = (this.tileMap[this.room][0].length * 16) - this.unitW;
                this.atStop = true;
            }
            // While the door entry in world 2 room 4 has any flag set, x 272 acts as a wall just
            // like the room's right edge.
            if (this.world == 2 && this.room == 4 && this.entries[this.doorIndex][4] != 0 && this.playerX >= 272 - this.unitW) {
                this.playerX = 272 - this.unitW;
                this.atStop = true;
            }
            // A requested stop only happens when walkFrame is back at 0 or 4, so a tap walks a
            // full half cycle of 13 pixels; the last direction becomes facing for the still frame.
            if (this.atStop && this.walkFrame % 4 == 0) {
                if (this.direction != 0) {
                    this.facing = this.direction;
                }
                this.direction = 0;
                this.walkFrame = 0;
                this.atStop = false;
                return;
            }
            return;
        }
        // During a turn the player does not move; after 3 ticks facing takes the new side and
        // walking resumes in the direction handleAction already set.
        this.tick++;
        if (this.tick >= 3) {
            this.tick = 0;
            if (this.slide != 0) {
                this.facing = this.slide;
            }
            this.walkFrame = 0;
            this.slide = 0;
        }
    }

    /**
     * Per-frame logic of the current state. States 0 and 3 run one load step per frame so the
     * progress bar is redrawn between steps; the walking states move the player and camera; timed
     * states count ticks.
     */
    private final void tick() {
        switch (this.state) {
            case 0:
                // Steps 0 to 7 load boot resources; step 8 has no case, so it only brings the bar
                // to full before state 1 starts.
                switch (this.stepIndex) {
                    case 0:
                        Midlet.instance.readConfig();
                        frameDelayBase = Midlet.instance.getFrameDelay();
                        screenWidth = getWidth();
                        screenHeight = getHeight();
                        // The text panel's top y is the screen height minus the panel height
                        // minus the 16-pixel soft key bar.
                        Assets.textPanelY = (screenHeight - Assets.textPanelHeight) - 16;
                        // A frame delay of 9999 is replaced by 50 ms.
                        if (9999 == Midlet.instance.getFrameDelay()) {
                            frameDelayBase = 50;
                        }
                        // The string bundle must be loaded here because every later screen draws
                        // text from it.
                        this.hasSave = Assets.hasSaveRecord();
                        Assets.loadBundle("/string");
                        break;
                    case 1:
                        // The soft-key bar image and soft1/soft2 must exist before the first
                        // redrawHud call.
                        hudImage = Image.createImage(screenWidth, 16);
                        hudGfx = hudImage.getGraphics();
                        this.softLeft = Assets.loadImage("/soft1.png");
                        break;
                    case 2:
                        this.softRight = Assets.loadImage("/soft2.png");
                        break;
                    case 3:
                        this.arrows = Assets.loadImage("/arrows.png");
                        break;
                    case 4:
                        this.arrowImg = Assets.loadImage("/arrow.png");
                        break;
                    case 5:
                        this.dots = Assets.loadImage("/dots.png");
                        break;
                    case 6:
                        Assets.fontImage = Assets.loadImage("/font1.png");
                        break;
                    case 7:
                        this.invRect = Assets.loadImage("/inv_rect.png");
                        break;
                }
                this.stepIndex++;
                if (this.stepIndex >= this.stepCount) {
                    this.nextState = 1;
                    this.stepIndex = 0;
                    return;
                }
                return;
            case 2:
                return;
            case 3:
                // World load: stepIndex 0 to 8, one per frame, ending in walking state 5. The
                // steps depend on their order, since maps must exist before placement and sprites
                // before drawing.
                switch (this.stepIndex) {
                    case 0:
                        // backBuf is static and made only once, so later worlds reuse the same
                        // panel image.
                        if (backBuf == null) {
                            backBuf = Image.createImage(screenWidth, Assets.textPanelHeight);
                            backGfx = backBuf.getGraphics();
                        }
                        this.colCount = (screenWidth / 16) + 1;
                        this.rowCount = ((screenHeight - Assets.textPanelHeight) / 16) + 1;
                        break;
                    case 1:
                        // Room counts per world. World 1 gets one more slot than the 10 rooms
                        // loaded here, and this step leaves that extra slot null.
                        int[] counts = {11, 10, 6};
                        int n = counts[this.world];
                        if (this.world == 1) {
                            n++;
                        }
                        this.tileMap = new short[n][][];
                        this.decor = new short[n][][];
                        this.animated = new short[n][][];
                        this.animFrames = new byte[n][][];
                        this.roomColors = new int[n];
                        this.backgroundY = new short[n];
                        for (int r = 0; r < counts[this.world]; r++) {
                            loadMap(r, this.world);
                        }
                        // Start position: the world's spawn x with the camera centred on the
                        // player and clamped to the room; a continued game keeps what was already
                        // set.
                        if (!this.newGame) {
                            this.playerX = spawnX[this.world];
                            if (this.replay) {
                                this.playerX = spawnX[3];
                            }
                            this.direction = 0;
                            // With playerX 89 on a 176-pixel screen this gives 89 + 10 - 88 = 11.
                            this.cameraX = (this.playerX + (this.unitW / 2)) - (screenWidth / 2);
                            if (this.cameraX < 0) {
                                this.cameraX = 0;
                            }
                            if (this.cameraX > (this.tileMap[this.room][0].length * 16) - screenWidth) {
                                this.cameraX = (this.tileMap[this.room][0].length * 16) - screenWidth;
                            }
                        }
                        // Every world starts with the player still and facing right.
                        this.atStop = true;
                        this.walkFrame = 0;
                        this.tick = 0;
                        this.facing = 1;
                        this.slide = 0;
                        break;
                    case 2:
                        // Continue skips reading the trigger file so the entries already in memory
                        // remain; the flag then returns to true for later world changes.
                        if (this.needTrigger) {
                            loadEntries("/" + this.world + ".trig");
                        }
                        this.needTrigger = true;
                        // Looks up special entries by id; the loop keeps the last match for each
                        // id.
                        for (int k = 0; k < this.entries.length; k++) {
                            if (this.world == 0 && this.entries[k][0] == 153) {
                                colonelHideIndex = k;
                            }
                            if (this.world == 0 && this.entries[k][0] == 202) {
                                colonelHideIndex2 = k;
                            }
                            if (this.world == 2 && this.entries[k][0] == 47) {
                                this.doorIndex = k;
                            }
                            if (this.world == 1 && this.entries[k][0] == 125) {
                                switchIndex = k;
                            }
                            if (this.world == 1 && this.entries[k][0] == 103) {
                                switchIndex2 = k;
                            }
                        }
                        // Coming back to world 0 from world 1 turns on entries 65 and 2 and off 32
                        // and 4, whatever the file says.
                        if (this.replay) {
                            setEntryFlags((short) 65);
                            setEntryFlags((short) 2);
                            clearEntryFlags((short) 32);
                            clearEntryFlags((short) 4);
                            break;
                        }
                        break;
                    case 3:
                        if (this.firstLoad) {
                            this.unitRight = Assets.loadImage("/unitr.png");
                            this.unitLeft = Assets.loadImage("/unitl.png");
                            this.unitStand = Assets.loadImage("/unit_standfr.png");
                            this.unitBack = Assets.loadImage("/unit_standback.png");
                            this.items = Assets.loadImage("/items.png");
                            this.itemsSmall = Assets.loadImage("/items_sm.png");
                            // A fresh inventory starts with item 10.
                            if (this.inventory.size() == 0) {
                                this.inventory.addElement(new Integer(10));
                            }
                            this.cursorImg = Assets.loadImage("/trigger.png");
                        }
                        // World 2 needs the door image for room 4 on every load, not only the
                        // first.
                        if (this.world == 2) {
                            this.doorImage = Assets.loadImage("/door.png");
                            break;
                        } else {
                            break;
                        }
                    case 4:
                        // tiles is only null after the main menu freed it, so it is loaded at most
                        // once per play session.
                        if (this.firstLoad) {
                            if (this.tiles == null) {
                                this.tiles = Assets.loadImage("/tiles.png");
                            }
                            if (this.world != 2) {
                                this.background = Assets.loadImage("/background.png");
                            }
                            this.splashFlag = false;
                            this.cloud = Assets.loadImage("/cloud.png");
                        }
                        if (this.world == 2) {
                            this.background = null;
                        }
                        this.needBackdrop = false;
                        // Draws the empty panel frame into backBuf; text is later drawn over its
                        // inner area.
                        buildBackdrop();
                        break;
                    case 5:
                        // Sprites 0 to 45 are shared by all worlds and are loaded over three
                        // frames (0 to 14, 15 to 29, 30 to 45) so the bar keeps moving.
                        if (this.firstLoad) {
                            this.sprites = new Image[Assets.imageNames.length];
                            for (int k2 = 0; k2 < 15; k2++) {
                                this.sprites[k2] = Assets.loadImage("/" + Assets.imageNames[k2]);
                            }
                            break;
                        } else {
                            break;
                        }
                    case 6:
                        if (this.firstLoad) {
                            for (int k3 = 15; k3 < 30; k3++) {
                                sprites[k3] = Assets.loadImage("/" + Assets.imageNames[k3]);
                            }
                            break;
                        } else {
                            break;
                        }
                    case 7:
                        if (this.firstLoad) {
                            for (int k4 = 30; k4 < 46; k4++) {
                                sprites[k4] = Assets.loadImage("/" + Assets.imageNames[k4]);
                            }
                        }
                        // Returning to world 0 drops sprites 54 to 77 and reloads 46 to 53.
                        if (this.replay) {
                            for (int k5 = 54; k5 < 78; k5++) {
                                sprites[k5] = null;
                            }
                        }
                        if (this.firstLoad || this.replay) {
                            for (int k6 = 46; k6 < 54; k6++) {
                                this.sprites[k6] = Assets.loadImage("/" + Assets.imageNames[k6]);
                            }
                            break;
                        }
                        break;
                    case 8:
                        // World 1 frees sprites 46 to 53 and runs the collector before loading 54
                        // to 77, so those two ranges are not held together at this point.
                        if (this.world == 1) {
                            for (int k7 = 46; k7 < 54; k7++) {
                                sprites[k7] = null;
                            }
                            Runtime.getRuntime().gc();
                            for (int k8 = 54; k8 < 78; k8++) {
                                if (this.sprites[k8] == null) {
                                    this.sprites[k8] = Assets.loadImage("/" + Assets.imageNames[k8]);
                                }
                            }
                        }
                        // World 2 keeps only 64 to 69 of the middle ranges and then loads 78
                        // onward, again freeing memory first.
                        if (this.world == 2) {
                            for (int k9 = 46; k9 < 64; k9++) {
                                sprites[k9] = null;
                            }
                            for (int k10 = 64; k10 < 70; k10++) {
                                this.sprites[k10] = Assets.loadImage("/" + Assets.imageNames[k10]);
                            }
                            for (int k11 = 70; k11 < 78; k11++) {
                                sprites[k11] = null;
                            }
                            Runtime.getRuntime().gc();
                            for (int k12 = 78; k12 < this.sprites.length; k12++) {
                                if (this.sprites[k12] == null) {
                                    this.sprites[k12] = Assets.loadImage("/" + Assets.imageNames[k12]);
                                }
                            }
                        }
                        if (this.replay) {
                            this.replay = false;
                            break;
                        }
                        break;
                }
                // After step 8 the flags of this load are cleared and findHotspot selects whatever
                // the player starts on.
                this.stepIndex++;
                if (this.stepIndex >= this.stepCount) {
                    this.firstLoad = false;
                    this.newGame = false;
                    this.nextState = 5;
                    findHotspot();
                    this.stepIndex = 0;
                    return;
                }
                return;
            case 4:
                // Each tick lifts the rows one pixel; when the top row is more than 7 pixels above
                // the screen it is dropped and the next row, 20 pixels lower, becomes the top.
                // After the last row splashY is reset and the logo phase starts.
                if (this.splashIndex < splashTable.length) {
                    this.splashY--;
                    if (this.splashY < -7) {
                        this.splashIndex++;
                        this.splashY += 20;
                        if (this.splashIndex >= splashTable.length) {
                            this.splashY = screenHeight;
                            return;
                        }
                        return;
                    }
                    return;
                }
                // The logo stops 5 pixels above centre: on a 208-pixel screen with a 100-pixel
                // image it stops at 49.
                if (this.logoY > ((screenHeight - this.background.getHeight()) / 2) - 5) {
                    this.logoY--;
                    return;
                }
                return;
            // Walking: move, clear text poses, follow with the camera, then reselect; findHotspot
            // may fire an entry at once.
            case 5:
                updateWalk();
                this.standing = false;
                this.noWalk = false;
                followCamera();
                findHotspot();
                return;
            case 7:
                this.hotdog.update();
                return;
            // Menus, inventory, text and the confirmation keep walking and the camera running
            // behind them so a started half step finishes.
            case 8:
            case 12:
            case 16:
            case 20:
                updateWalk();
                followCamera();
                return;
            case 9:
                return;
            // Door wait: tick is reset by enterState, so after 8 frames the room changes and state
            // 18 places the player at nextX.
            case 13:
                this.tick++;
                if (this.tick >= 8) {
                    this.entryMode = 1;
                    this.room = this.pendingRoom;
                    this.nextState = 18;
                    return;
                }
                return;
            case 17:
                return;
            // Places the player in the new room from entryMode, centres and clamps the camera, and
            // hands over to walking; ready false hides the frame in between.
            case 18:
                this.ready = false;
                this.roomWidth = this.tileMap[this.room][0].length * 16;
                // Mode 2 enters at the right edge walking left, unless a target x was given, which
                // wins and stands the player still.
                if (this.entryMode == 2) {
                    this.playerX = this.roomWidth;
                    this.direction = -1;
                    if (this.nextX != -1) {
                        this.playerX = this.nextX;
                        this.direction = 0;
                        this.nextX = -1;
                    }
                } else if (this.entryMode == 0) {
                    this.playerX = -10;
                    this.direction = 1;
                } else if (this.entryMode == 1) {
                    this.playerX = this.nextX;
                    this.nextX = -1;
                }
                this.atStop = true;
                this.cameraX = (this.playerX + (this.unitW / 2)) - (screenWidth / 2);
                if (this.cameraX < 0) {
                    this.cameraX = 0;
                }
                if (this.cameraX > (this.tileMap[this.room][0].length * 16) - screenWidth) {
                    this.cameraX = (this.tileMap[this.room][0].length * 16) - screenWidth;
                }
                this.nextState = 5;
                this.stepIndex = 0;
                return;
            // After an 8-tick wait with the back sprite shown, the selected entry fires.
            case 19:
                this.tick++;
                if (this.tick >= 8 && this.selected != -1) {
                    activateEntry(this.selected);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Picks the entry in the current room whose spot is near the player's middle and that has both
     * bits 0x80 and 0x40 set; a later matching entry overrides an earlier one. It also sets the
     * cursor and can fire entries flagged to trigger on contact.
     */
    private final void findHotspot() {
        this.cursorX = -1;
        this.selected = -1;
        this.entryMode = -1;
        for (int k = 0; k < this.entries.length; k++) {
            if (this.entries[k][1] == this.room) {
                int spot = this.entries[k][2] * 4;
                int probe = this.playerX + (this.unitW / 2);
                short flags;
                // The window is 16 pixels each side, exclusive: for field 2 = 50 the spot is 200,
                // so the middle must be from 185 to 215.
                if (probe < spot + 16 && probe > spot - 16 && ((flags = this.entries[k][4]) & 128) != 0 && (flags & 64) != 0) {
                    this.cursorX = (spot - this.cameraX) - 8;
                    this.selected = k;
                    this.entryMode = 3;
                    // Exits and world changes use their param7 as the cursor kind; others keep the
                    // plain kind 3.
                    if (this.entries[k][5] == 0 || this.entries[k][5] == 8) {
                        this.entryMode = this.entries[k][7];
                    }
                    // Kinds 0 and 2 pin the cursor to the right or left edge and bob it sideways;
                    // kind 1 bobs it vertically; the plain cursor sits still above the spot.
                    switch (this.entryMode) {
                        case 0:
                            this.cursorX = screenWidth - 17;
                            this.blinkX++;
                            this.blinkX %= 3;
                            this.blinkY = 0;
                            break;
                        case 1:
                            this.blinkY++;
                            this.blinkY %= 3;
                            this.blinkX = 0;
                            break;
                        case 2:
                            this.cursorX = 0;
                            this.blinkX++;
                            this.blinkX %= 3;
                            this.blinkY = 0;
                            break;
                        default:
                            this.blinkY = 0;
                            this.blinkX = 0;
                            break;
                    }
                    // Bit 0x20 fires as soon as the player touches the spot; bit 0x10 fires only
                    // while the player is moving. turnPending stops the walk first.
                    if ((flags & 32) != 0) {
                        this.turnPending = true;
                        activateEntry(this.selected);
                        return;
                    } else if ((flags & 16) != 0 && this.direction != 0) {
                        this.turnPending = true;
                        activateEntry(this.selected);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Tells whether a key code is the configured left (slot 0) or right (slot 1) soft key. A
     * configured code of 9999 means the key is matched by the name getKeyName returns instead of
     * by code.
     */
    private final boolean isBound(int slot, int keyCode) {
        boolean match = false;
        if (slot == 0) {
            if (Midlet.instance.getLeftSoftkeyCode() == keyCode) {
                match = true;
            } else if (Midlet.instance.getLeftSoftkeyCode() == 9999 && getKeyName(keyCode).compareTo(Midlet.instance.getLeftSoftkey()) == 0) {
                match = true;
            }
        } else if (slot == 1) {
            if (Midlet.instance.getRightSoftkeyCode() == keyCode) {
                match = true;
            } else if (Midlet.instance.getRightSoftkeyCode() == 9999 && getKeyName(keyCode).compareTo(Midlet.instance.getRightSoftkey()) == 0) {
                match = true;
            }
        }
        return match;
    }

    /**
     * Runs once per state change: discards any pending action, prepares the target state, then
     * cleans up after the old one, and finally stores the new state and asks for a soft-key bar
     * redraw.
     */
    private final void enterState(int next) {
        this.actionPending = false;
        this.action = 0;
        switch (next) {
            case 1:
                this.background = Assets.loadImage("/splash.png");
                this.splashFlag = true;
                break;
            case 2:
                // sprites stays allocated once a world has loaded, so this test only tells whether
                // any world ran before; the elements are cleared but the array is kept.
                this.menuCursor = 0;
                // Leaving the game for the main menu (quit, or an ending through the title or the
                // credits) frees the world images once a world has loaded them. Both new game and
                // continue set firstLoad, so they are loaded again.
                if (this.sprites != null) {
                    this.tiles = null;
                    for (int k = 0; k < this.sprites.length; k++) {
                        sprites[k] = null;
                    }
                    this.unitRight = null;
                    this.unitLeft = null;
                    this.items = null;
                    this.unitStand = null;
                    this.unitBack = null;
                }
                Runtime.getRuntime().gc();
                if (!this.splashFlag) {
                    this.background = Assets.loadImage("/splash.png");
                }
                break;
            case 4:
                // The version is written into text 324 before the roll starts showing it.
                readVersion();
                this.background = Assets.loadImage("/jlogo.png");
                this.splashFlag = false;
                this.splashY = screenHeight;
                this.splashIndex = 0;
                this.logoY = screenHeight + 7;
                this.bottomLabel = 132;
                this.topLabel = -1;
                redrawHud();
                break;
            case 5:
                // Coming back from a menu or text needs the panel cleared; after a room entry or a
                // world load it is already clean.
                this.ready = false;
                if (this.state != 18 && this.state != 3) {
                    this.needBackdrop = true;
                }
                this.topLabel = 129;
                // The right soft-key label only shows while the inventory has items, matching
                // action 6, which opens the inventory only then.
                if (this.inventory.size() > 0) {
                    this.bottomLabel = 134;
                } else {
                    this.bottomLabel = -1;
                }
                // Any turn or walk carried from the previous state stops at the next half cycle.
                this.tick = 0;
                this.slide = 0;
                this.atStop = true;
                break;
            case 7:
                this.needBackdrop = true;
                this.bottomLabel = 132;
                break;
            case 8:
                this.needBackdrop = true;
                this.invCursor = 0;
                redrawHud();
                this.topLabel = 129;
                this.bottomLabel = 132;
                break;
            case 9:
                this.bottomLabel = 127;
                this.topLabel = 135;
                redrawHud();
                this.menuIndex = 0;
                this.menuMax = Assets.textOffsets[120].length - 1;
                break;
            case 12:
                this.needBackdrop = true;
                redrawHud();
                this.menuCursor = 0;
                this.topLabel = 131;
                this.bottomLabel = 132;
                break;
            case 13:
                this.tick = 0;
                break;
            // The text is drawn into backBuf right away, because paint in state 16 draws into it
            // only after copying it to the screen. The height passed equals textPanelHeight, since
            // textPanelY is screenHeight - textPanelHeight - 16.
            case 16:
                this.needBackdrop = false;
                this.bottomLabel = -1;
                clearHud();
                drawHud(backGfx, 0, (screenHeight - 16) - Assets.textPanelY);
                break;
            // Picture 6 reuses picture 1.
            case 17:
                int label = this.pickedItem;
                if (this.pickedItem == 6) {
                    label = 1;
                }
                this.background = Assets.loadImage("/splash" + label + ".png");
                break;
            case 19:
                this.tick = 0;
                break;
            case 20:
                this.topLabel = 321;
                this.bottomLabel = 322;
                this.textId = 320;
                this.icon = 11;
                this.menuIndex = 0;
                this.menuMax = 0;
                this.needBackdrop = false;
                clearHud();
                break;
        }
        // The cleanup switch uses the old state, so the mini-game results are applied after the
        // new state's setup above.
        switch (this.state) {
            case 6:
                // The panel's result enables either its two win entries or its loss entry; 255
                // entries do nothing.
                if (this.cracker.solved) {
                    setEntryFlags(this.cracker.winEntry);
                    setEntryFlags(this.cracker.winEntry2);
                } else {
                    setEntryFlags(this.cracker.lossEntry);
                }
                this.cracker = null;
                break;
            case 7:
                if (this.hotdog.won) {
                    setEntryFlags(this.hotdog.winEntry);
                    setEntryFlags(this.hotdog.winEntry2);
                } else {
                    setEntryFlags(this.hotdog.lossEntry);
                }
                // After the hotdog game the player stands in room 3 at x 54 * 4 = 216.
                this.room = 3;
                this.nextX = 54;
                this.playerX = this.nextX * 4;
                this.nextX = -1;
                this.hotdog = null;
                break;
            // Going back to walking from a picture screen restores the world background; world 2
            // has none. The endings keep the credits logo or title picture loaded for them.
            case 17:
                if (this.world != 2 && next == 5) {
                    this.background = Assets.loadImage("/background.png");
                }
                break;
        }
        // The state is stored last, so all the setup above still sees the state being left.
        Runtime.getRuntime().gc();
        this.state = next;
        this.needHud = true;
    }

    /**
     * mapKey runs first so handleAction sees the key on the next frame; the steering jump and the
     * number panel also react here at once.
     */
    public final void keyPressed(int keyCode) {
        mapKey(keyCode);
        switch (this.state) {
            case 5:
                if (this.canSteer) {
                    switch (getGameAction(keyCode)) {
                        case LEFT:
                        case KEY_NUM4:
                            int bestDist = 1000;
                            int bestIndex = -1;
                            for (int k = 0; k < this.entries.length; k++) {
                                // Looks for the closest enabled entry strictly to the left of
                                // playerX in this room, skipping ones at the same x as the
                                // selected entry. With playerX 100 and spots at 80 and 60, 80
                                // wins.
                                if ((this.selected == -1 || this.entries[k][2] != this.entries[this.selected][2]) && (this.entries[k][4] & 128) != 0 && this.entries[k][1] == this.room && this.playerX - (this.entries[k][2] * 4) < bestDist && this.playerX - (this.entries[k][2] * 4) > 0) {
                                    bestDist = this.playerX - (this.entries[k][2] * 4);
                                    bestIndex = k;
                                }
                            }
                            if (bestIndex != -1) {
                                // Subtracting 10 puts the player's middle (playerX + 10) on the
                                // spot, inside findHotspot's 16-pixel window.
                                this.playerX = (this.entries[bestIndex][2] * 4) - 10;
                                return;
                            }
                            return;
                        case RIGHT:
                        case KEY_NUM6:
                            int bestDist2 = 1000;
                            int bestIndex2 = -1;
                            for (int k2 = 0; k2 < this.entries.length; k2++) {
                                if ((this.selected == -1 || this.entries[k2][2] != this.entries[this.selected][2]) && (this.entries[k2][4] & 128) != 0 && this.entries[k2][1] == this.room && (this.entries[k2][2] * 4) - this.playerX < bestDist2 && (this.entries[k2][2] * 4) - this.playerX > 0) {
                                    bestDist2 = (this.entries[k2][2] * 4) - this.playerX;
                                    bestIndex2 = k2;
                                }
                            }
                            if (bestIndex2 != -1) {
                                this.playerX = (this.entries[bestIndex2][2] * 4) - 10;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
                return;
            case 6:
                this.cracker.handleKey(keyCode, this.action);
                return;
            default:
                return;
        }
    }

    /**
     * Releasing a key in walking state ends the walk at the next half cycle, or, during a turn,
     * leaves the player standing once the turn ends. Clearing the action stops the repeat that
     * handleAction keeps alive for held keys.
     */
    public final void keyReleased(int keyCode) {
        switch (this.state) {
            case 5:
                if (this.slide == 0) {
                    this.atStop = true;
                    break;
                } else {
                    this.direction = 0;
                    this.walkFrame = 0;
                    break;
                }
            case 6:
                this.cracker.reset(0);
                break;
        }
        this.actionPending = false;
        this.action = 0;
    }

    /**
     * Applies inventory item itemId to the entry whose id is itemValue (255 for none). It uses the
     * last type 1 entry whose param6 is this item: its param7 is the entry id the item must target
     * and its param8 the entry to enable. A missing entry or a wrong target shows text 1.
     */
    private final void useItem(int itemId, int itemValue) {
        int found = -1;
        for (int k = 0; k < this.entries.length; k++) {
            if (this.entries[k][5] == 1 && this.entries[k][6] == itemId) {
                found = k;
            }
        }
        if (found == -1) {
            this.topLabel = 132;
            this.bottomLabel = -1;
            this.textId = 1;
            this.icon = 16;
            this.menuIndex = 0;
            this.menuMax = Assets.textOffsets[this.textId].length - 1;
            this.keepSelection = false;
            this.menuResult = -1;
            this.nextState = 16;
            return;
        }
        short needed = this.entries[found][7];
        short result = this.entries[found][8];
        if (needed != itemValue) {
            this.topLabel = 132;
            this.bottomLabel = -1;
            this.textId = 1;
            this.icon = 16;
            this.menuIndex = 0;
            this.menuMax = Assets.textOffsets[this.textId].length - 1;
            this.menuResult = -1;
            this.nextState = 16;
            return;
        }
        setEntryFlags(result);
        // Removes the used item from the inventory; an index that matches is removed and the loop
        // goes on at the next index.
        for (int k2 = 0; k2 < this.inventory.size(); k2++) {
            if (((Integer) this.inventory.elementAt(k2)).intValue() == itemId) {
                this.inventory.removeElementAt(k2);
            }
        }
        this.nextState = 5;
    }

    /**
     * Shows the text for the selected pickup: 299 plus the item id below 64, or one of the texts
     * from 296 on for higher values. Taking item 2 also enables entry 159.
     */
    private final void showPickupText() {
        short kind = this.entries[this.selected][6];
        int textIndex;
        if (kind >= 64) {
            textIndex = 296 + Assets.randomInt(3);
        } else {
            textIndex = 299 + kind;
        }
        this.topLabel = 132;
        this.bottomLabel = -1;
        this.textId = textIndex;
        this.menuIndex = 0;
        this.icon = 11;
        this.menuMax = Assets.textOffsets[textIndex].length - 1;
        this.keepSelection = false;
        this.menuResult = -1;
        this.nextState = 16;
        if (kind == 2) {
            setEntryFlags((short) 159);
        }
    }

    /**
     * Consumes one pending action per frame for the current state. In state 5 the movement and
     * select cases set actionPending back to true, so a held key repeats each frame until
     * keyReleased or enterState clears it.
     */
    private final void handleAction() {
        if (!this.actionPending) {
            return;
        }
        this.actionPending = false;
        switch (this.state) {
            case 1:
                this.nextState = 2;
                return;
            case 2:
                switch (this.action) {
                    case 1:
                        // Without a save the menu skips row 1: from row 2, up goes to row 0; from
                        // row 0, down goes to row 2. Both directions wrap between rows 0 and 4.
                        if (this.menuCursor == 2 && !this.hasSave) {
                            this.menuCursor--;
                        }
                        this.menuCursor--;
                        if (this.menuCursor < 0) {
                            this.menuCursor = 4;
                            return;
                        }
                        return;
                    case 3:
                        if (this.menuCursor == 0 && !this.hasSave) {
                            this.menuCursor++;
                        }
                        this.menuCursor++;
                        if (this.menuCursor > 4) {
                            this.menuCursor = 0;
                            return;
                        }
                        return;
                    case 9:
                        switch (this.menuCursor) {
                            // A new game resets world, room, door and inventory and forces the
                            // shared images to load again.
                            case 0:
                                this.room = 0;
                                this.world = 0;
                                this.doorY = -128;
                                this.replay = false;
                                this.nextState = 3;
                                this.inventory = new Vector();
                                this.firstLoad = true;
                                return;
                            // Continue loads the saved game, then world loading keeps the entries
                            // and the position it finds in place.
                            case 1:
                                if (this.hasSave) {
                                    Assets.loadGame();
                                    this.newGame = true;
                                    this.firstLoad = true;
                                    this.needTrigger = false;
                                    this.nextState = 3;
                                    return;
                                }
                                return;
                            case 2:
                                this.nextState = 4;
                                return;
                            case 3:
                                this.nextState = 9;
                                return;
                            case 4:
                                Midlet.exitGame();
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 4:
                switch (this.action) {
                    case 6:
                        this.nextState = 2;
                        return;
                    default:
                        return;
                }
            case 5:
                switch (this.action) {
                    case 1:
                    case 9:
                        this.actionPending = true;
                        // Text entries open action menu 2, pickups menu 3; any other type fires
                        // directly.
                        if (this.selected != -1) {
                            if ((0xf & this.entries[this.selected][5]) == 2) {
                                this.menuSub = 2;
                                this.nextState = 12;
                                this.keepSelection = false;
                                return;
                            } else if (this.entries[this.selected][5] == 1) {
                                this.menuSub = 3;
                                this.nextState = 12;
                                this.keepSelection = false;
                                return;
                            } else {
                                activateEntry(this.selected);
                                return;
                            }
                        }
                        return;
                    case 2:
                        this.actionPending = true;
                        // Pressing toward the other side while facing away starts a three-tick
                        // turn before moving.
                        if (this.facing == -1) {
                            this.slide = 1;
                        }
                        this.direction = 1;
                        return;
                    case 4:
                        this.actionPending = true;
                        if (this.facing == 1) {
                            this.slide = -1;
                        }
                        this.direction = -1;
                        return;
                    // The left soft key opens the short menu 0 with nothing selected, or menu 4,
                    // which also offers the entry's own actions.
                    case 5:
                        this.actionPending = true;
                        if (this.selected == -1) {
                            this.menuSub = 0;
                        } else {
                            this.menuSub = 4;
                        }
                        this.nextState = 12;
                        return;
                    case 6:
                        this.actionPending = true;
                        if (this.inventory.size() > 0) {
                            this.nextState = 8;
                            this.keepSelection = false;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 7:
                this.hotdog.handleKey(this.action);
                return;
            // Inventory: left and right move the highlight within the list, select opens the item
            // menu or applies the item when a use was requested, and the right soft key closes it.
            case 8:
                switch (this.action) {
                    case 2:
                        if (this.inventory.size() > 0) {
                            this.invCursor++;
                            if (this.invCursor >= this.inventory.size()) {
                                this.invCursor = this.inventory.size() - 1;
                                return;
                            }
                            return;
                        }
                        return;
                    case 4:
                        if (this.inventory.size() > 0) {
                            this.invCursor--;
                            if (this.invCursor < 0) {
                                this.invCursor = 0;
                                return;
                            }
                            return;
                        }
                        return;
                    case 5:
                    case 9:
                        // Using an item needs a selection; without one the request is dropped and
                        // the inventory stays open.
                        if (!this.awaitingUse) {
                            this.menuSub = 1;
                            this.nextState = 12;
                            return;
                        } else if (this.inventory.size() > 0) {
                            int itemValue = ((Integer) this.inventory.elementAt(this.invCursor)).intValue();
                            if (this.selected != -1) {
                                useItem(itemValue, this.entries[this.selected][0]);
                            }
                            this.awaitingUse = false;
                            return;
                        } else {
                            return;
                        }
                    case 6:
                        this.nextState = 5;
                        return;
                    default:
                        return;
                }
            // Paging through text 120; the left label hides on the last page, and the bar is
            // redrawn after every key.
            case 9:
                switch (this.action) {
                    case 1:
                        if (this.menuIndex > 0) {
                            this.menuIndex--;
                            this.topLabel = 135;
                        }
                        if (this.menuIndex == this.menuMax) {
                            this.topLabel = -1;
                            break;
                        }
                        break;
                    case 3:
                        if (this.menuIndex < this.menuMax) {
                            this.menuIndex++;
                        }
                        if (this.menuIndex == this.menuMax) {
                            this.topLabel = -1;
                            break;
                        }
                        break;
                    case 5:
                        if (this.menuIndex < this.menuMax) {
                            this.menuIndex++;
                            if (this.menuIndex >= this.menuMax) {
                                this.topLabel = -1;
                                break;
                            } else {
                                this.topLabel = 135;
                                break;
                            }
                        }
                        break;
                    case 6:
                        this.nextState = 2;
                        break;
                }
                redrawHud();
                return;
            // Action menu: up and down stay within the current row set. Select runs the row's
            // action, and back returns to walking or to menu 4.
            case 12:
                switch (this.action) {
                    case 1:
                        this.menuCursor--;
                        if (this.menuCursor < 0) {
                            this.menuCursor = 0;
                            return;
                        }
                        return;
                    case 3:
                        this.menuCursor++;
                        if (this.menuCursor >= this.menuRows[this.menuSub].length) {
                            this.menuCursor = this.menuRows[this.menuSub].length - 1;
                            return;
                        }
                        return;
                    case 5:
                    case 9:
                        switch (this.menuSub) {
                            // Menu 0: row 0 saves and shows text 319 as confirmation; row 1 opens
                            // the quit confirmation.
                            case 0:
                                switch (this.menuCursor) {
                                    case 0:
                                        Assets.saveGame();
                                        this.hasSave = true;
                                        this.icon = 11;
                                        this.textId = 319;
                                        this.menuMax = 0;
                                        this.menuIndex = 0;
                                        this.menuResult = -1;
                                        this.nextState = 16;
                                        return;
                                    case 1:
                                        this.nextState = 20;
                                        return;
                                    default:
                                        return;
                                }
                            // Menu 1 acts on the highlighted item: row 0 shows its description
                            // (text 163 + id, icon = id), row 1 uses it on the selected entry or
                            // on nothing.
                            case 1:
                                switch (this.menuCursor) {
                                    case 0:
                                        int item = -1;
                                        int invIndex = this.invCursor;
                                        if (this.inventory.size() > invIndex && invIndex >= 0) {
                                            item = ((Integer) this.inventory.elementAt(invIndex)).intValue();
                                        }
                                        if (item >= 0) {
                                            this.icon = item;
                                            this.textId = 163 + item;
                                            this.menuMax = Assets.textOffsets[this.textId].length - 1;
                                            this.menuIndex = 0;
                                            this.menuResult = -1;
                                            this.nextState = 16;
                                            return;
                                        }
                                        return;
                                    case 1:
                                        int itemValue = ((Integer) this.inventory.elementAt(this.invCursor)).intValue();
                                        if (this.selected != -1) {
                                            useItem(itemValue, this.entries[this.selected][0]);
                                            return;
                                        } else {
                                            useItem(itemValue, 255);
                                            return;
                                        }
                                    default:
                                        return;
                                }
                            // Menu 2 acts on a text entry: row 0 shows look text 176 plus the low
                            // nibble of its flags (entry 58 with kind 12 uses text 190) and
                            // returns to this menu, row 1 fires it, row 2 picks an item to use on
                            // it.
                            case 2:
                                switch (this.menuCursor) {
                                    case 0:
                                        this.topLabel = 132;
                                        this.bottomLabel = -1;
                                        int kind = 0xf & this.entries[this.selected][4];
                                        this.textId = 176 + kind;
                                        if (kind == 12 && this.entries[this.selected][0] == 58) {
                                            this.textId = 190;
                                        }
                                        this.icon = 16 + kind;
                                        this.menuIndex = 0;
                                        this.menuMax = Assets.textOffsets[this.textId].length - 1;
                                        this.menuResult = 0;
                                        this.nextState = 16;
                                        return;
                                    case 1:
                                        activateEntry(this.selected);
                                        return;
                                    case 2:
                                        this.awaitingUse = true;
                                        if (this.inventory.size() > 0) {
                                            this.nextState = 8;
                                            return;
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            // Menu 3 acts on a pickup: row 0 describes it (text 150 + id, or 192 +
                            // id - 64 for ids from 64 on) and returns here, row 1 fires it after
                            // the state 19 wait, row 2 picks an item to use on it.
                            case 3:
                                switch (this.menuCursor) {
                                    case 0:
                                        short kind2 = this.entries[this.selected][6];
                                        int textNum;
                                        if (kind2 >= 64) {
                                            textNum = 192 + (kind2 - 64);
                                        } else {
                                            textNum = 150 + kind2;
                                        }
                                        this.topLabel = 132;
                                        this.bottomLabel = -1;
                                        this.textId = textNum;
                                        this.icon = 11;
                                        this.menuIndex = 0;
                                        this.menuMax = Assets.textOffsets[textNum].length - 1;
                                        this.menuResult = 1;
                                        this.nextState = 16;
                                        return;
                                    case 1:
                                        this.nextState = 19;
                                        return;
                                    case 2:
                                        this.awaitingUse = true;
                                        if (this.inventory.size() > 0) {
                                            this.nextState = 8;
                                            return;
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            // Menu 4 row 0 opens the selected entry's own menu while keeping the
                            // selection, menu 5 for types other than 1 and 2; rows 1 and 2 save
                            // and quit as in menu 0.
                            case 4:
                                switch (this.menuCursor) {
                                    case 0:
                                        this.keepSelection = true;
                                        if ((0xf & this.entries[this.selected][5]) == 2) {
                                            this.menuSub = 2;
                                            this.nextState = 12;
                                            return;
                                        } else if (this.entries[this.selected][5] == 1) {
                                            this.menuSub = 3;
                                            this.nextState = 12;
                                            return;
                                        } else {
                                            this.menuSub = 5;
                                            this.nextState = 12;
                                            return;
                                        }
                                    case 1:
                                        Assets.saveGame();
                                        this.hasSave = true;
                                        this.icon = 11;
                                        this.textId = 319;
                                        this.menuMax = 0;
                                        this.menuIndex = 0;
                                        this.menuResult = -1;
                                        this.nextState = 16;
                                        return;
                                    case 2:
                                        this.menuCursor = 0;
                                        this.nextState = 20;
                                        return;
                                    default:
                                        return;
                                }
                            case 5:
                                switch (this.menuCursor) {
                                    case 0:
                                        activateEntry(this.selected);
                                        this.keepSelection = false;
                                        return;
                                    default:
                                        return;
                                }
                            default:
                                return;
                        }
                    // Back returns to walking, except from menus reached through menu 4, which
                    // return to it.
                    case 6:
                        if (!this.keepSelection) {
                            this.nextState = 5;
                            return;
                        }
                        switch (this.menuSub) {
                            case 1:
                            case 2:
                            case 3:
                            case 5:
                                this.menuSub = 4;
                                this.nextState = 12;
                                return;
                            default:
                                this.nextState = 5;
                                return;
                        }
                    default:
                        return;
                }
            // Text panel: up and down page and redraw backBuf immediately, select closes.
            case 16:
                switch (this.action) {
                    case 1:
                        if (this.menuIndex > 0) {
                            this.menuIndex--;
                            clearHud();
                            drawHud(backGfx, 0, (screenHeight - 16) - Assets.textPanelY);
                            return;
                        }
                        return;
                    case 3:
                        if (this.menuIndex < this.menuMax) {
                            this.menuIndex++;
                            clearHud();
                            drawHud(backGfx, 0, (screenHeight - 16) - Assets.textPanelY);
                            return;
                        }
                        return;
                    case 5:
                        // Icons below 11 return to the inventory, which is where item descriptions
                        // (icon = item id) open from; other texts return to walking or, by
                        // menuResult, to menu 2 or 3.
                        if (this.icon >= 11) {
                            this.nextState = 5;
                            if (this.menuResult != -1) {
                                this.nextState = 12;
                            }
                            if (this.menuResult == 0) {
                                this.menuSub = 2;
                            }
                            if (this.menuResult == 1) {
                                this.menuSub = 3;
                                return;
                            }
                            return;
                        }
                        this.nextState = 8;
                        return;
                    default:
                        return;
                }
            // Picture screen: up and down page the text; select leads to state 4 after picture 5,
            // to state 1 after picture 6, and back to walking otherwise.
            case 17:
                switch (this.action) {
                    case 1:
                        if (this.menuIndex > 0) {
                            this.menuIndex--;
                            return;
                        }
                        return;
                    case 3:
                        if (this.menuIndex < this.menuMax) {
                            this.menuIndex++;
                            return;
                        }
                        return;
                    case 5:
                        switch (this.pickedItem) {
                            case 5:
                                this.nextState = 4;
                                return;
                            case 6:
                                this.nextState = 1;
                                return;
                            default:
                                this.nextState = 5;
                                return;
                        }
                    default:
                        return;
                }
            // Left soft key goes to the main menu without saving; right soft key goes back to
            // walking.
            case 20:
                switch (this.action) {
                    case 5:
                        this.nextState = 2;
                        return;
                    case 6:
                        this.nextState = 5;
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Turns a key code into an action. Codes equal to the game-action values UP, LEFT, RIGHT, DOWN
     * and FIRE (1, 2, 5, 6, 8) are taken as those directions, as are digits 2, 4, 6, 8 and 5;
     * other codes go through getGameAction, and soft keys are tried last.
     */
    private final void mapKey(int keyCode) {
        switch (keyCode) {
            case 1:
            case KEY_NUM2:
                this.action = 1;
                this.actionPending = true;
                break;
            case 2:
            case KEY_NUM4:
                this.action = 4;
                this.actionPending = true;
                break;
            case 5:
            case KEY_NUM6:
                this.action = 2;
                this.actionPending = true;
                break;
            case 6:
            case KEY_NUM8:
                this.action = 3;
                this.actionPending = true;
                break;
            case 8:
            case KEY_NUM5:
                this.action = 9;
                this.actionPending = true;
                break;
            case KEY_POUND:
                this.action = 6;
                this.actionPending = true;
                break;
            case KEY_STAR:
                this.action = 5;
                this.actionPending = true;
                break;
            case KEY_NUM0:
                this.action = 10;
                this.actionPending = true;
                break;
            case KEY_NUM1:
                this.action = 11;
                this.actionPending = true;
                break;
            case KEY_NUM3:
                this.action = 13;
                this.actionPending = true;
                break;
            case KEY_NUM7:
                this.action = 17;
                this.actionPending = true;
                break;
            case KEY_NUM9:
                this.action = 19;
                this.actionPending = true;
                break;
            default:
                // getGameAction throws for a code that is not a valid key, which is caught so the
                // soft-key check below still runs.
                try {
                    switch (getGameAction(keyCode)) {
                        case UP:
                            this.action = 1;
                            this.actionPending = true;
                            break;
                        case LEFT:
                            this.action = 4;
                            this.actionPending = true;
                            break;
                        case RIGHT:
                            this.action = 2;
                            this.actionPending = true;
                            break;
                        case DOWN:
                            this.action = 3;
                            this.actionPending = true;
                            break;
                        case FIRE:
                            this.action = 9;
                            this.actionPending = true;
                            break;
                        default:
                            this.action = 0;
                            this.actionPending = false;
                            break;
                    }
                } catch (Exception e) {
                    break;
                }
                break;
        }
        // Soft keys only count when nothing above matched: left maps to action 5, right to 6.
        if (!this.actionPending) {
            if (isBound(0, keyCode)) {
                this.action = 5;
                this.actionPending = true;
            } else if (isBound(1, keyCode)) {
                this.action = 6;
                this.actionPending = true;
            }
        }
    }

    /**
     * Draws the current page of textId into a panel area starting at top, with the icon in a slot
     * at the left and up and down arrows at the right edge when earlier or later pages exist.
     */
    private final void drawHud(Graphics graphics, int top, int height) {
        int rowY = top + 1;
        rowY += 3;
        if (this.icon != -1) {
            drawSlot(graphics, 7, rowY);
            // The items sheet is 8 icons wide with 18-pixel cells: icon 19 is column 3, row 2, so
            // the sheet is drawn 54 pixels left and 36 up from the slot interior.
            int sx = this.icon % 8;
            int sy = this.icon / 8;
            graphics.setClip(7 + 1, rowY + 1, 18, 18);
            graphics.drawImage(items, (7 + 1) - (sx * 18), (rowY + 1) - (sy * 18), 0);
            Assets.drawTextSegment(graphics, 22 + 7, rowY - 1, this.textId, this.menuIndex);
        } else {
            Assets.drawTextSegment(graphics, 7, rowY - 1, this.textId, this.menuIndex);
        }
        // The arrows image holds two 5-pixel cells: the left one is drawn at the top when
        // menuIndex is past 0, and the right one (drawn 5 pixels further left) at the bottom when
        // later pages exist.
        int arrowX = screenWidth - 13;
        int arrowTop = top + 4;
        int arrowSpan = height - 8;
        if (this.menuIndex != 0) {
            graphics.setClip(arrowX, arrowTop, 5, 10);
            graphics.drawImage(this.arrows, arrowX, arrowTop, 0);
        }
        if (this.menuIndex < this.menuMax) {
            graphics.setClip(arrowX, (arrowTop + arrowSpan) - 10, 5, 10);
            graphics.drawImage(this.arrows, arrowX - 5, (arrowTop + arrowSpan) - 10, 0);
        }
    }

    /**
     * Draws the screen for the current state; the walking and overlay states build on drawWorld,
     * drawUnit and drawScene.
     */
    protected final void paint(Graphics graphics) {
        switch (this.state) {
            case 0:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(this.background, (screenWidth - this.background.getWidth()) / 2, (screenHeight - this.background.getHeight()) / 2, 0);
                drawProgress(graphics);
                return;
            case 1:
                graphics.drawImage(this.background, 0, 0, 0);
                Assets.drawText(graphics, (screenWidth - Assets.measureText(122)) / 2, (screenHeight - 7) - 2, 122);
                return;
            case 2:
                graphics.drawImage(this.background, 0, 0, 0);
                // The menu sits in an 80 by 52 panel in the bottom right corner, with a 70 by 44
                // inner panel; each row is 8 pixels tall and the highlight follows menuCursor.
                int panelX = (screenWidth - 80) + 5;
                int panelY;
                int rowBase = (panelY = (screenHeight - 52) + 4) + 2 - 1;
                drawPanel(graphics, screenWidth - 80, screenHeight - 52, 80, 52, true, 6);
                drawPanel(graphics, panelX, panelY, 70, 44, false, 0);
                graphics.setColor(2305553);
                graphics.fillRect(panelX + 1, rowBase + (this.menuCursor * 8) + 1, 70 - 2, 8);
                rowBase++;
                graphics.drawImage(this.arrowImg, panelX + 2, rowBase + (this.menuCursor * 8) + 1, 0);
                for (int row = 0; row < 5; row++) {
                    int textRow = 123 + row;
                    Assets.drawText(graphics, panelX + ((71 - Assets.measureText(textRow)) / 2), rowBase + (row * 8), textRow);
                    // strike out the unavailable "continue" entry
                    if (row == 1 && !this.hasSave) {
                        graphics.setColor(3886620);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        for (int dy = 0; dy < 6; dy += 2) {
                            int lineY = (rowBase + (row * 8)) + dy;
                            graphics.drawLine(panelX + 1, lineY, (panelX + 71) - 3, lineY);
                        }
                    }
                }
                return;
            case 3:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawProgress(graphics);
                Assets.drawText(graphics, (screenWidth - Assets.measureText(128)) / 2, (screenHeight - 39) - 7, 128);
                return;
            case 4:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (this.splashIndex < splashTable.length) {
                    int y = this.splashY;
                    // Rows are drawn from the current top row downward, 20 pixels apart, until one
                    // would start below the screen.
                    for (int idx = this.splashIndex; idx < splashTable.length; idx++) {
                        int textNum = splashTable[idx][0];
                        if (splashTable[idx][1] != 0) {
                            Assets.drawText(graphics, (screenWidth - Assets.measureText(textNum)) / 2, y, textNum);
                        } else {
                            Assets.drawText(graphics, (screenWidth - Assets.measureText(textNum)) / 2, y, textNum);
                        }
                        y += 20;
                        if (y >= screenHeight) {
                            break;
                        }
                    }
                }
                // logoY starts at screenHeight + 7, so the logo and text 339 above it appear only
                // once it has started rising.
                if (this.logoY < screenHeight + 7) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    int textX = (screenWidth - Assets.measureText(339)) / 2;
                    graphics.drawImage(this.background, (screenWidth - this.background.getWidth()) / 2, this.logoY, 0);
                    Assets.drawText(graphics, textX, this.logoY - 21, 339);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawHudBar(graphics);
                return;
            case 5:
                drawWorld(graphics);
                drawUnit(graphics);
                drawScene(graphics);
                // The cursor image holds one 17-pixel cell per cursor kind, picked by entryMode;
                // the clip window moves with the bob offsets and sits at y 18.
                if (this.cursorX != -1) {
                    graphics.setClip(this.cursorX + this.blinkX, 18 + this.blinkY, 17, 17);
                    graphics.drawImage(this.cursorImg, (this.cursorX - (this.entryMode * 17)) + this.blinkX, 18 + this.blinkY, 0);
                    return;
                }
                return;
            case 6:
                this.cracker.paint(graphics);
                return;
            case 7:
                this.hotdog.draw(graphics);
                return;
            case 8:
                drawWorld(graphics);
                drawUnit(graphics);
                drawScene(graphics);
                // Five 14-pixel slots 17 pixels apart show inventory positions invCursor - 2 to
                // invCursor + 2, so the highlighted item sits in the middle slot; positions
                // outside the list stay empty.
                int slotX = ((screenWidth - 85) + 5) / 2 - 1;
                int slotY = Assets.textPanelY + ((Assets.textPanelHeight - 12) / 2) - 6;
                for (int s = 0; s < 5; s++) {
                    drawSlotSmall(graphics, slotX, slotY);
                    int itemId = -1;
                    int invIdx = (this.invCursor + s) - 2;
                    if (this.inventory.size() > invIdx && invIdx >= 0) {
                        itemId = ((Integer) this.inventory.elementAt(invIdx)).intValue();
                    }
                    if (itemId >= 0) {
                        graphics.setClip(slotX + 1, slotY + 1, 12, 12);
                        graphics.drawImage(this.itemsSmall, (slotX + 1) - (12 * (itemId % 8)), (slotY + 1) - (12 * (itemId / 8)), 0);
                    }
                    slotX += 17;
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(this.invRect, (screenWidth - this.invRect.getWidth()) / 2, (Assets.textPanelY + ((Assets.textPanelHeight - this.invRect.getHeight()) / 2)) - 5, 0);
                int selItem = -1;
                if (this.inventory.size() > this.invCursor) {
                    selItem = ((Integer) this.inventory.elementAt(this.invCursor)).intValue();
                }
                // The name of the highlighted item is text 137 plus its id.
                if (selItem >= 0) {
                    int nameWidth = Assets.measureText(137 + selItem);
                    Assets.drawText(graphics, (screenWidth - nameWidth) / 2, (slotY + 12) + 2 + 3, 137 + selItem);
                    return;
                }
                return;
            case 9:
                // A full-screen paged view of text 120 with texts 249 + menuIndex and 249 +
                // menuMax on the bar, separated by text 295 and spaced by the width of glyph 32
                // plus one.
                int panelH = screenHeight - 16;
                drawHudBar(graphics);
                drawPanel(graphics, 0, 0, screenWidth, panelH, true, 4);
                drawPanel(graphics, 5, 4, screenWidth - 10, panelH - 8, false, 0);
                Assets.drawTextSegment(graphics, 9, 7, 120, this.menuIndex);
                int glyph = Assets.glyphWidths[32] + 1;
                int rowY = (screenHeight - 16) + 3;
                int startX = (screenWidth - (glyph * 3)) / 2;
                Assets.drawText(graphics, startX, rowY, 248 + this.menuIndex + 1);
                int midX = startX + glyph + 1;
                Assets.drawText(graphics, midX, rowY, 295);
                Assets.drawText(graphics, midX + glyph, rowY, 248 + this.menuMax + 1);
                int arrowX = screenWidth - 13;
                int arrowSpan = ((panelH - 10) - 2) - 2;
                if (this.menuIndex != 0) {
                    graphics.setClip(arrowX, 7, 5, 10);
                    graphics.drawImage(this.arrows, arrowX, 7, 0);
                }
                if (this.menuIndex < this.menuMax) {
                    graphics.setClip(arrowX, (7 + arrowSpan) - 10, 5, 10);
                    graphics.drawImage(this.arrows, arrowX - 5, (7 + arrowSpan) - 10, 0);
                    return;
                }
                return;
            case 12:
                drawWorld(graphics);
                drawUnit(graphics);
                drawScene(graphics);
                // Rows start 5 pixels into the panel and are 8 pixels apart; the highlight and
                // arrow are drawn first so the row text lies over them.
                int rows = this.menuRows[this.menuSub].length;
                int rowY2 = Assets.textPanelY + 6 - 1;
                int rowW = (screenWidth - 10) - 2;
                graphics.setClip(6, (rowY2 - 1) + (this.menuCursor * 8), rowW, 7);
                graphics.setColor(2305553);
                graphics.fillRect(6, (rowY2 - 1) + (this.menuCursor * 8), rowW, 7);
                graphics.drawImage(this.arrowImg, 7, ((rowY2 - 2) + (this.menuCursor * 8)) + 2, 0);
                for (int r = 0; r < rows; r++) {
                    Assets.drawText(graphics, 10 + 6, rowY2 - 1, this.menuRows[this.menuSub][r]);
                    rowY2 += 8;
                }
                return;
            // While waiting, the player is drawn with the back sprite instead of the walk poses.
            case 13:
            case 19:
                drawWorld(graphics);
                int x = this.playerX - this.cameraX;
                int y2 = this.unitY;
                graphics.setClip(x, y2, this.unitW, this.unitH);
                graphics.drawImage(this.unitBack, x, y2, 0);
                drawScene(graphics);
                return;
            // Copies backBuf through drawScene before drawing into it, so each frame shows the
            // text drawn by the previous frame or by the key that changed the page.
            case 16:
                drawWorld(graphics);
                drawUnit(graphics);
                drawScene(graphics);
                drawHud(backGfx, 0, (screenHeight - 16) - Assets.textPanelY);
                return;
            // The picture fills the top, and a framed panel fills the space from its bottom edge
            // to the soft-key bar, with the text drawn directly into it.
            case 17:
                graphics.drawImage(this.background, 0, 0, 0);
                drawHudBar(graphics);
                int height = this.background.getHeight();
                int span = (screenHeight - 16) - height;
                graphics.setClip(0, height, screenWidth, span);
                drawPanel(graphics, 0, height, screenWidth, span, true, 4);
                int innerW = screenWidth - 10;
                drawPanel(graphics, 5, height + 4, innerW, span - 8, false, 0);
                drawHud(graphics, height + 2, ((screenHeight - 16) - height) - 4);
                return;
            // The confirmation text is drawn straight onto the screen over the panel, not into
            // backBuf.
            case 20:
                drawWorld(graphics);
                drawUnit(graphics);
                drawScene(graphics);
                drawHud(graphics, Assets.textPanelY, (screenHeight - 16) - Assets.textPanelY);
                return;
            default:
                return;
        }
    }

    /**
     * Fill width is the step share of the bar: on a 176-pixel screen the bar is 156 wide and step
     * 4 of 9 gives 156 * 4 / 8 = 78, drawn as a 75-pixel fill; at step 0 the width is -3 and
     * nothing is filled.
     */
    private final void drawProgress(Graphics graphics) {
        int barW = screenWidth - 20;
        int fill = (barW * this.stepIndex) / (this.stepCount - 1);
        graphics.setColor(6719556);
        graphics.drawRect(10, ((screenHeight - 10) - 2) - 4, barW, 10);
        graphics.fillRect(12, (screenHeight - 10) - 4, fill - 3, 7);
    }

    /**
     * A 20-pixel framed box whose 18-pixel interior matches one icon cell of the items sheet.
     */
    private final void drawSlot(Graphics graphics, int x, int y) {
        graphics.setClip(x, y, 20, 20);
        graphics.setColor(10859587);
        graphics.drawRect(x, y, 19, 19);
        graphics.setColor(3030294);
        graphics.fillRect(x + 1, y + 1, 18, 18);
    }

    /**
     * The 14-pixel version used in the inventory strip, with a 12-pixel interior matching the
     * small item sheet.
     */
    private final void drawSlotSmall(Graphics graphics, int x, int y) {
        graphics.setClip(x, y, 14, 14);
        graphics.setColor(10859587);
        graphics.drawRect(x, y, 13, 13);
        graphics.setColor(3030294);
        graphics.fillRect(x + 1, y + 1, 12, 12);
    }

    /**
     * In the listed states the panel image is only copied when needBackdrop is set; every other
     * state always shows it. The soft-key bar is drawn last and the clip reset for the next
     * drawing.
     */
    public final void drawScene(Graphics graphics) {
        if (this.state == 5 || this.state == 19 || this.state == 6 || this.state == 13 || this.state == 18) {
            if (this.needBackdrop) {
                drawBackdrop(graphics);
            }
        } else {
            drawBackdrop(graphics);
        }
        drawHudBar(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Copies the panel image to textPanelY, directly above the soft-key bar.
     */
    private final void drawBackdrop(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(backBuf, 0, Assets.textPanelY, 0);
    }

    /**
     * Draws the empty panel into backBuf: a raised panel with four rivets down each side and a
     * sunken inner panel 5 pixels in from the sides and 2 from the top.
     */
    private final void buildBackdrop() {
        backGfx.setClip(0, 0, screenWidth, Assets.textPanelHeight);
        drawPanel(backGfx, 0, 0, screenWidth, Assets.textPanelHeight, true, 4);
        int panelH = Assets.textPanelHeight;
        int innerH = panelH - 4;
        drawPanel(backGfx, 5, 2, screenWidth - 10, innerH, false, 0);
    }

    /**
     * Fills just inside the inner panel's frame with its own fill colour, erasing text while
     * keeping the frame drawn by buildBackdrop.
     */
    private final void clearHud() {
        backGfx.setClip(0, 0, screenWidth, Assets.textPanelHeight);
        int innerW = screenWidth - 10;
        int panelH = Assets.textPanelHeight;
        int innerH = panelH - 4;
        backGfx.setColor(3886620);
        backGfx.fillRect(6, 3, innerW - 2, innerH - 2);
    }

    public final void drawHudBar(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(hudImage, 0, screenHeight - 16, 0);
    }

    /**
     * Rebuilds the soft-key bar: 17 horizontal lines alternating colour 3886620 and black, then
     * the labels on top. It must run after topLabel or bottomLabel change for the change to show.
     */
    public final void redrawHud() {
        hudGfx.setClip(0, 0, screenWidth, screenHeight);
        for (int y = 0; y <= 16; y++) {
            if (y % 2 == 0) {
                hudGfx.setColor(3886620);
            } else {
                hudGfx.setColor(0);
            }
            hudGfx.drawLine(0, 16 - y, screenWidth, 16 - y);
        }
        if (this.topLabel != -1) {
            drawLabel(true, this.topLabel);
        }
        if (this.bottomLabel != -1) {
            drawLabel(false, this.bottomLabel);
        }
    }

    /**
     * The label text goes 10 pixels in from its side over a bar 2 pixels wider than the text.
     */
    private final void drawLabel(boolean left, int textNum) {
        int labelW = Assets.measureText(textNum);
        if (left) {
            drawBar(left, labelW + 2);
            Assets.drawText(hudGfx, 10, 4, textNum);
            return;
        }
        drawBar(left, labelW + 2);
        Assets.drawText(hudGfx, (screenWidth - labelW) - 10, 4, textNum);
    }

    /**
     * The soft-key image is read as three 10-pixel slices: the middle slice (x 10 to 19) is
     * repeated across the span, the first slice caps the start and the third (x 20 to 29) caps the
     * end. The last loop pass may get a clip of zero width.
     */
    private final void drawBar(boolean left, int span) {
        int startX = 10;
        Image barImg = this.softLeft;
        if (!left) {
            barImg = this.softRight;
            startX = (screenWidth - span) - 10;
        }
        for (int x = startX; x <= startX + span; x += 10) {
            if (x + 10 > startX + span) {
                hudGfx.setClip(x, 0, (startX + span) - x, 16);
            } else {
                hudGfx.setClip(x, 0, 10, 16);
            }
            hudGfx.drawImage(barImg, x - 10, 1, 0);
        }
        hudGfx.setClip(startX - 10, 0, 10, 16);
        hudGfx.drawImage(barImg, startX - 10, 1, 0);
        hudGfx.setClip(startX + span, 0, 10, 16);
        hudGfx.drawImage(barImg, (startX + span) - 10 - 10, 1, 0);
    }

    /**
     * Fills a box and frames it; raised panels use the lighter fill. With rivets above 1 the dots
     * image is drawn down both sides: a 52-pixel panel with 6 rivets spaces them (52 - 6) / 5 = 9
     * apart, starting 2 pixels below the top.
     */
    private final void drawPanel(Graphics graphics, int x, int y, int w, int h, boolean raised, int rivets) {
        if (raised) {
            graphics.setColor(6252583);
        } else {
            graphics.setColor(3886620);
        }
        graphics.fillRect(x, y, w, h);
        drawFrame(graphics, x, y, w - 1, h - 1, raised);
        if (rivets > 1) {
            int gap = (h - 6) / (rivets - 1);
            int y2 = y + 2;
            for (int k = 0; k < rivets; k++) {
                graphics.drawImage(this.dots, x + 2, y2, 0);
                graphics.drawImage(this.dots, (x + w) - 4, y2, 0);
                y2 += gap;
            }
        }
    }

    /**
     * A raised frame is light on top and left and black on right and bottom; a sunken frame swaps
     * the two colours. w and h are the inclusive far edges.
     */
    private final void drawFrame(Graphics graphics, int x, int y, int w, int h, boolean raised) {
        if (raised) {
            graphics.setColor(10859587);
        } else {
            graphics.setColor(0);
        }
        graphics.drawLine(x, y, x + w, y);
        graphics.drawLine(x, y, x, y + h);
        if (raised) {
            graphics.setColor(0);
        } else {
            graphics.setColor(10859587);
        }
        graphics.drawLine(x + w, y, x + w, y + h);
        graphics.drawLine(x, y + h, x + w, y + h);
    }

    /**
     * Draws the room layers back to front: fill, background, sky effects and tiles, then decor,
     * then animations, then the door in world 2 room 4 clipped to a 16 by 112 column at x 272.
     */
    public final void drawWorld(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawTiles(graphics);
        drawDecor(graphics);
        drawAnimated(graphics);
        if (this.world == 2 && this.room == 4) {
            graphics.setClip(272 - this.cameraX, 0, 16, 112);
            graphics.drawImage(this.doorImage, 272 - this.cameraX, this.doorY, 0);
            if (this.entries[this.doorIndex][4] != 0 && this.doorY < 0) {
                this.doorY++;
            }
        }
    }

    /**
     * Each cloud moves one half-pixel unit per drawn frame and wraps after twice the screen width
     * plus two cloud widths, reappearing off the left edge. Some rooms lower their clouds 20
     * pixels.
     */
    private final void drawClouds(Graphics graphics) {
        for (int k = 0; k < this.cloudX.length; k++) {
            if (this.cloudX[k] == 0 || this.cloudY[k] == 0) {
                this.cloudY[k] = Assets.randomInt(30);
                if (this.world == 0 && (this.room == 6 || this.room == 10)) {
                    this.cloudY[k] = this.cloudY[k] + 20;
                }
                if (this.world == 1 && this.room == 8) {
                    this.cloudY[k] = this.cloudY[k] + 20;
                }
            }
            this.cloudX[k] = this.cloudX[k] + 1;
            this.cloudX[k] = this.cloudX[k] % ((screenWidth + (2 * this.cloud.getWidth())) * 2);
            graphics.drawImage(this.cloud, (this.cloudX[k] / 2) - this.cloud.getWidth(), this.cloudY[k] - 16, 0);
        }
    }

    /**
     * Reseeding with the same value every frame draws the same 35 star points each time; negative
     * remainders are shifted so x falls in 0 to 177 and y in 0 to 59.
     */
    private final void drawStars(Graphics graphics) {
        this.rng.setSeed(2L);
        graphics.setColor(255, 255, 240);
        for (int k = 0; k < 35; k++) {
            int sx;
            if ((sx = this.rng.nextInt() % 178) < 0) {
                sx += 178;
            }
            int sy;
            if ((sy = this.rng.nextInt() % 60) < 0) {
                sy += 60;
            }
            graphics.drawLine(sx, sy, sx, sy);
        }
    }

    /**
     * Fills the sky colour, draws the background, clouds or stars, then the tiles visible at the
     * camera. Rows past the map's height are skipped while the y position still advances.
     */
    private final void drawTiles(Graphics graphics) {
        if (this.world == 2) {
            graphics.setColor(this.roomColors[this.room]);
        } else {
            graphics.setColor(148, 189, 222);
        }
        if (this.world == 1 && this.room == 9) {
            graphics.setColor(105, 91, 73);
        }
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // 255 in backgroundY means no background image.
        if (this.backgroundY[this.room] != 255) {
            graphics.drawImage(this.background, -2, backgroundY[this.room], 0);
        }
        if ((this.room != 9 || this.world != 1) && this.world != 2) {
            drawClouds(graphics);
        }
        if (this.world == 2 && this.room != 3 && this.room != 4) {
            drawStars(graphics);
        }
        // The first column is the camera x in tiles and the offset is its remainder: cameraX 37
        // starts at column 2, drawn at x -5.
        int firstCol = this.cameraX / 16;
        int rowY = 0;
        int offX = -(this.cameraX % 16);
        for (int r = 0; r < this.rowCount + 1; r++) {
            int colX = offX;
            if (r >= this.tileMap[this.room].length) {
                rowY += 16;
            } else {
                for (int c = 0; c < this.colCount; c++) {
                    if (!(firstCol + c >= this.tileMap[this.room][r].length || firstCol + c < 0)) {
                        short tile = 0;
                        try {
                            tile = this.tileMap[this.room][r][firstCol + c];
                        } catch (Exception e) {
                        }
                        // Tile ids 237 to 301 map to sheet cells 79 lower and ids from 302 on 83
                        // lower; the sheet is 8 tiles wide, so tile 240 becomes cell 161 at column
                        // 1, row 20.
                        if (tile != 255) {
                            if (tile >= 302) {
                                tile = (short) (tile - 83);
                            } else if (tile >= 256) {
                                tile = (short) (tile - 79);
                            } else if (tile >= 237) {
                                tile = (short) (tile - 79);
                            }
                            graphics.setClip(colX, rowY, 16, 16);
                            int sx = (tile % 8) * 16;
                            int sy = (tile / 8) * 16;
                            graphics.drawImage(this.tiles, colX - sx, rowY - sy, 0);
                        }
                    }
                    colX += 16;
                }
                rowY += 16;
            }
        }
    }

    /**
     * Draws each static decoration bottom-aligned: its bottom edge lies 16 pixels below y * 4.
     * Sprites entirely off screen are skipped.
     */
    private final void drawDecor(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int k = 0; k < this.decor[this.room].length; k++) {
            // Decor ids map to sprite indices from 160 on: id 177 becomes 18, and id 300 becomes
            // 141 - 61 = 80; ids from 320 on are lowered by 18 more.
            int id = (this.decor[this.room][k][2] - 160) + 1;
            if (this.decor[this.room][k][2] >= 298) {
                id -= 61;
            }
            if (this.decor[this.room][k][2] >= 320) {
                id -= 18;
            }
            int h = this.sprites[id].getHeight();
            int w = this.sprites[id].getWidth();
            int dx = (this.decor[this.room][k][0] * 4) - this.cameraX;
            int dy = ((this.decor[this.room][k][1] * 4) - h) + 16;
            if (this.decor[this.room][k][2] == 177) {
                dy += 3;
            }
            if (dx + w > 0 && dx < screenWidth && dy + h > 0 && dy < screenHeight) {
                graphics.drawImage(this.sprites[id], dx, dy, 0);
            }
        }
    }

    /**
     * Draws each animation from a horizontal strip of equal frames and advances its timer on every
     * draw, so animation speed follows the paint rate.
     */
    private final void drawAnimated(Graphics graphics) {
        for (int k = 0; k < this.animated[this.room].length; k++) {
            short frame = this.animated[this.room][k][3];
            int id;
            if ((id = (this.animated[this.room][k][2] - 160) + 1) > this.sprites.length) {
                id -= 79;
            }
            int h = this.sprites[id].getHeight();
            int frames = this.animFrames[this.room][k].length;
            int fw = this.sprites[id].getWidth() / frames;
            int dx = this.animated[this.room][k][0] - this.cameraX;
            int dy = (this.animated[this.room][k][1] - h) + 16;
            // In world 0, sprite 47 (the colonel) is hidden and its animation paused while either
            // entry of colonelHideIndex and colonelHideIndex2 is enabled.
            if (this.world != 0 || ((this.entries[colonelHideIndex][4] & 128) == 0 || id != 47) && ((this.entries[colonelHideIndex2][4] & 128) == 0 || id != 47)) {
                if (dx + fw > 0 && dx < screenWidth && dy + h > 0 && dy < screenHeight) {
                    graphics.setClip(dx, dy, fw, h);
                    graphics.drawImage(this.sprites[id], dx - (frame * fw), dy, 0);
                }
                // Durations are counted in drawn frames: with durations {3, 5}, frame 0 shows for
                // 3 draws and frame 1 for 5, then the frame wraps to 0.
                short nextTimer = (short) (this.animated[this.room][k][4] + 1);
                if (nextTimer == this.animFrames[this.room][k][frame]) {
                    frame++;
                    nextTimer = 0;
                }
                this.animated[this.room][k][4] = nextTimer;
                this.animated[this.room][k][3] = (short) (frame % frames);
            }
        }
    }

    /**
     * Picks the player sprite: the back sprite while a text asks for it, the front sprite during
     * turns or front-pose texts, and otherwise a cell of the left or right strip, where cells 0 to
     * 7 are walk frames and cell 8 the still pose.
     */
    private final void drawUnit(Graphics graphics) {
        int x = this.playerX - this.cameraX;
        int y = this.unitY;
        graphics.setClip(x, y, this.unitW, this.unitH);
        if (this.standing) {
            graphics.drawImage(this.unitBack, x, y, 0);
            return;
        }
        if (this.slide != 0 || this.noWalk) {
            graphics.drawImage(this.unitStand, x, y, 0);
        } else if (this.direction == -1) {
            // The left strip is drawn in reverse cell order, so walkFrame 0 uses cell 7.
            graphics.drawImage(this.unitLeft, x - ((7 - this.walkFrame) * this.unitW), y, 0);
        } else if (this.direction == 0) {
            if (this.facing == -1 || this.facing == 0) {
                graphics.drawImage(this.unitLeft, x - (8 * this.unitW), y, 0);
            }
            if (this.facing == 1) {
                graphics.drawImage(this.unitRight, x - (8 * this.unitW), y, 0);
            }
        } else if (this.direction == 1) {
            graphics.drawImage(this.unitRight, x - (this.walkFrame * this.unitW), y, 0);
        }
    }

    /**
     * Reads "/world/room.map": a skipped byte, columns, rows, another skipped byte, a three-byte
     * colour, rows * columns shorts of tile ids, decorations, then animations. Rooms not given a
     * background offset below keep 0 and draw it at y 0. A failed read is printed and leaves that
     * room's arrays unset.
     */
    public final void loadMap(int roomIndex, int worldIndex) {
        String path = "/" + worldIndex + "/" + roomIndex + ".map";
        try {
            InputStream resourceAsStream = path.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(resourceAsStream);
            stream.read();
            // The first count is the number of columns, the second the number of rows. tileMap is
            // indexed [row][column].
            this.mapCols = 255 & stream.read();
            this.roomWidth = this.mapCols * 16;
            this.mapRows = 255 & stream.read();
            stream.read();
            // backgroundY holds the y offset of the background image for the room; 255 means no
            // background image.
            if (worldIndex == 0 && (roomIndex == 2 || roomIndex == 0 || roomIndex == 1 || roomIndex == 3 || roomIndex == 4)) {
                this.backgroundY[roomIndex] = 30;
            }
            if (worldIndex == 0 && (roomIndex == 6 || roomIndex == 8 || roomIndex == 10)) {
                this.backgroundY[roomIndex] = 36;
            }
            if (worldIndex == 0 && roomIndex == 10) {
                this.backgroundY[roomIndex] = 41;
            }
            if (worldIndex == 0 && (roomIndex == 5 || roomIndex == 7 || roomIndex == 9)) {
                this.backgroundY[roomIndex] = 255;
            }
            if (worldIndex == 1 && (roomIndex == 4 || roomIndex == 0 || roomIndex == 1 || roomIndex == 2 || roomIndex == 3)) {
                this.backgroundY[roomIndex] = 30;
            }
            if (worldIndex == 1 && (roomIndex == 5 || roomIndex == 6 || roomIndex == 7)) {
                this.backgroundY[roomIndex] = 255;
            }
            if (worldIndex == 1 && roomIndex == 8) {
                this.backgroundY[roomIndex] = 36;
            }
            if (worldIndex == 2) {
                this.backgroundY[roomIndex] = 255;
            }
            int color = 0;
            for (int b = 0; b < 3; b++) {
                // The three bytes form one RGB value, high byte first: 16, 32, 48 give 16 * 65536
                // + 32 * 256 + 48 = 1056816.
                color = (color * 256) + (255 & stream.read());
            }
            this.roomColors[roomIndex] = color;
            this.tileMap[roomIndex] = new short[this.mapRows][];
            for (int row = 0; row < this.tileMap[roomIndex].length; row++) {
                this.tileMap[roomIndex][row] = new short[this.mapCols];
                for (int col = 0; col < this.mapCols; col++) {
                    this.tileMap[roomIndex][row][col] = stream.readShort();
                }
            }
            // After reading, world 1 room 5 gets tile 85 written at two positions in row 1.
            if (worldIndex == 1 && roomIndex == 5) {
                this.tileMap[roomIndex][1][1] = 85;
                this.tileMap[roomIndex][1][10] = 85;
            }
            // Each decoration stores an unsigned x byte, a signed y byte and a short sprite id, so
            // decor can sit above the top edge.
            this.decorCount = stream.readShort();
            this.decor[roomIndex] = new short[this.decorCount][3];
            for (int k = 0; k < this.decor[roomIndex].length; k++) {
                this.decor[roomIndex][k][0] = (short) (stream.read() & 255);
                this.decor[roomIndex][k][1] = (short) (byte) stream.read();
                this.decor[roomIndex][k][2] = stream.readShort();
            }
            this.colCount = (screenWidth / 16) + 1;
            this.rowCount = ((screenHeight - Assets.textPanelHeight) / 16) + 1;
            // An animation count of 255 reads no animations and leaves the room's animation arrays
            // unset.
            this.animCount = (short) (stream.read() & 255);
            if (this.animCount != 255) {
                this.animated[roomIndex] = new short[this.animCount][5];
                this.animFrames[roomIndex] = new byte[this.animCount][];
                for (int k2 = 0; k2 < this.animCount; k2++) {
                    this.animated[roomIndex][k2][0] = stream.readShort();
                    this.animated[roomIndex][k2][1] = stream.readShort();
                    this.animated[roomIndex][k2][2] = stream.readShort();
                    byte frameCount = (byte) stream.read();
                    this.animFrames[roomIndex][k2] = new byte[frameCount];
                    for (int k3 = 0; k3 < frameCount; k3++) {
                        this.animFrames[roomIndex][k2][k3] = (byte) stream.read();
                    }
                }
            }
            stream.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Reads the trigger table: one count byte, then count rows of nine bytes each, masked to 0 to
     * 255. A failure while reading is printed and leaves the rows already read; an empty file
     * gives a count of -1, which fails before entries is replaced.
     */
    public final void loadEntries(String path) {
        try {
            InputStream resourceAsStream = path.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(resourceAsStream);
            try {
                int count = stream.read();
                this.entries = new short[count][9];
                for (int k = 0; k < count; k++) {
                    for (int f = 0; f < 9; f++) {
                        this.entries[k][f] = (short) (255 & stream.read());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            stream.close();
            return;
        } catch (Exception e2) {
            e2.printStackTrace();
            return;
        }
    }

    /**
     * Writes each number of the MIDlet-Version property as byte 32 + value into text 324 at
     * positions 7, 9, 11 and so on: "1.2.3" stores 33, 34 and 35.
     */
    final void readVersion() {
        String version = Midlet.instance.getAppProperty("MIDlet-Version");
        int start = 0;
        int slot = 7;
        int dot;
        do {
            String str;
            // When no dot is left, start becomes -1 + 1 = 0, which ends the loop after the last
            // part.
            if ((dot = version.indexOf(".", start)) == -1) {
                str = version.substring(start);
            } else {
                str = version.substring(start, dot);
            }
            int parsed = Integer.parseInt(str);
            start = dot + 1;
            Assets.texts[324][slot] = (byte) (32 + parsed);
            slot += 2;
            dot = start;
        } while (dot != 0);
    }
}
