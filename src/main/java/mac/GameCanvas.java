/*
 * Runs the game on a MIDP canvas, with a thread that calls frame() at most once every 50 ms to
 * load images, hand over between stages, quit, or repaint synchronously through MainGame. Key
 * events arrive on the UI thread and are merged under the class lock into pressedKeys and
 * heldKeys, and updateKeyState turns the gathered presses into keys once a frame. One step of play
 * in handleInput reads stg.dat and sets up the stage when flagged, advances the scroll, spawns
 * objects by distance scrolled, steps the player and then the nine layer arrays. Objects keep
 * positions in eighths of a pixel (posX, posY), which place turns into the pixel centres that
 * collisions and drawing use. Every piece of state is a static field shared with MainGame.
 */
package mac;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The canvas, its frame thread and keys, loading, the menu and score tables, and the play itself.
 * MainGame draws every screen over these statics.
 */
public class GameCanvas extends Canvas implements Runnable {

    // Lifecycle
    static long gameTicks;
    static boolean painting;
    /**
     * Set by hideNotify and cleared by showNotify.
     */
    static boolean paused;
    private static Thread thread;
    /**
     * The loop in run checks this before each frame, so stopGame ends the thread after the frame
     * in progress.
     */
    private static boolean running;

    // Keys: presses gathered by keyPressed until the next frame, and the keys held down now
    static long keys;
    /**
     * ORed in by keyPressed and only cleared by updateKeyState, so a key pressed and released
     * between two frames still counts once.
     */
    private static long pressedKeys;
    /**
     * Set on press and cleared on release; movement and laser charging read it through held().
     */
    private static long heldKeys;
    static final long BIT_UP = 1L, BIT_DOWN = 2L, BIT_LEFT = 4L, BIT_RIGHT = 8L, BIT_FIRE = 16L;
    /**
     * Digit keys take bits 7 to 16 from keyBit, 1L << (7 + digit), so 0 is 0x80, 2 is 0x200, 4 is
     * 0x800, 5 is 0x1000, 6 is 0x2000 and 8 is 0x8000; star follows digit 9's bit.
     */
    static final long BIT_STAR = 1L << 17, BIT_POUND = 1L << 18, BIT_SOFT_LEFT = 1L << 19, BIT_SOFT_RIGHT = 1L << 20;

    // Drawing helpers
    static int viewportX;
    /**
     * Offsets that centre the 176 × 208 play area on the real screen, set in the constructor.
     */
    static int viewportY;
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static Image[] bitmaps = new Image[62];
    static Image backgroundImage = Image.createImage(176, 208);
    static int backgroundOffsetX;
    static Image dialogBoxImage = Image.createImage(176, 34);
    static boolean debugDraw = false;
    static String debugText;
    static String debugText2;
    /** The bitmap fonts of drawNumber, by style: the play screen's score, then the tables. */
    private static final int[] NUMBER_FONTS = {12, 60};
    /**
     * Glyphs sit side by side in one row of the font bitmap, each this many pixels high.
     */
    private static final int NUMBER_HEIGHT = 12;

    // States and menus
    static int gameState;
    static int menuState;
    static int menuCount = 6;
    static int[] menuTargets = {1, 2, 3, 4, 10, -1};
    static int menuIndex;
    static int menuDelay;
    static int demoBlink;
    static int splashCountdown = 24;
    static int loadProgress;
    /**
     * Index of the next image loadStep handles; it counts up to GameConfig.imageFileNames.length -
     * 1.
     */
    private static int loadIndex;
    /**
     * handleInput reads the stage's data from stg.dat on the next step while this is set, then
     * clears it.
     */
    static boolean needsReload;
    /**
     * handleInput calls setUpStage once while this is set, after any reload, because set-up uses
     * the scroll speed and map read by readStage.
     */
    static boolean levelInit;
    /**
     * frame() moves to the next stage and back to play when this is set and the menu reaches state
     * 5.
     */
    static boolean nextStagePending;

    // Scores and settings
    static int[] highScores = new int[8];
    static int[] entryStages = new int[8];
    static int[] rankValues = new int[8];
    static String[] highScoreNames = new String[8];
    static final int[] defaultScores = {20000, 15000, 10000, 8000, 6000, 4000, 2000, 1000};
    static final int[] defaultStages = {2, 2, 1, 1, 1, 0, 0, 0};
    static final int[] defaultRanks = {0, 0, 0, 0, 0, 0, 0, 0};
    static final String[] defaultNames = {"ACE", "SKY", "JET", "FOX", "RAY", "MAX", "ZED", "BOB"};
    static boolean soundSetting;
    static boolean soundOn;
    static boolean hardModeSetting;
    static boolean helpShownFlag;

    // The run
    static int stage;
    static int lives;
    static int bombs;
    static int totalScore;
    static int displayedScore;
    static int medals;
    static int kills;
    static int enemiesSpawned;
    static int rating;
    static int currentRankValue;
    static int retries;
    static int stageTimer;

    // Play: layers drawn 0 to 8
    static final int LAYER_GROUND = 0, LAYER_BOSS = 1, LAYER_TURRETS = 2, LAYER_MEDALS = 3, LAYER_AIR = 4,
            LAYER_SHOTS = 5, LAYER_PLAYER = 6, LAYER_BULLETS = 7, LAYER_EXPLOSIONS = 8;
    /** Layers whose objects the player's shots, laser and bomb hit, children before their ship. */
    private static final int[] TARGET_LAYERS = {LAYER_TURRETS, LAYER_AIR, LAYER_BOSS, LAYER_GROUND};
    /**
     * Replaced by setUpStage and stored in LAYER_PLAYER, but only stepPlayer moves it; the layer
     * loop in handleInput skips that layer.
     */
    static GameObject player = new GameObject();
    /**
     * Capacities by layer in LAYER_ order; LAYER_TURRETS has 18 slots for the command ship's
     * turrets, and add drops any object that finds its layer full.
     */
    static GameObject[][] sprites = {new GameObject[32], new GameObject[2], new GameObject[18], new GameObject[16],
            new GameObject[24], new GameObject[24], new GameObject[1], new GameObject[48], new GameObject[24]};
    /**
     * Occupied slots per layer, kept right by add and remove.
     */
    static int[] slotCounts = new int[9];

    // Scrolling and the stage's data
    static int scrollSpeed;
    static int scrollPos;
    static boolean tileBackground;
    /**
     * Rows by columns of tile numbers from stg.dat, numbered from 1.
     */
    static short[][] tileMap;
    static int mapRows;
    static int mapColumns;
    static int mapHeight;
    static int tileWidth = 16;
    static int tileHeight = 16;
    static int tilesetColumns = 8;
    static int tilesetIndex;
    /**
     * stageTilesetIds picks an entry here by stage: stages 0 and 1 draw with bitmap 50, stage 2
     * with bitmap 52.
     */
    static int[] tilesetBitmaps = {50, 52};
    static int[] stageTilesetIds = {0, 0, 1};
    static int backgroundMode;
    static int stageProgress;
    /**
     * Medals picked up in one stage that clear it, read from the stage's record.
     */
    private static int medalTarget;
    private static int stageMedals;
    /** Four shorts an entry: distance scrolled, kind, x, movement pattern. */
    private static short[] spawnList = new short[0];
    /**
     * Index of the first short of the next spawn entry; it steps by 4.
     */
    private static int spawnIndex;
    /**
     * Set when the medal target is met, the first boss dies, the command ship's end is done, or
     * stage 2 reaches its top; stepPlayer then flies the player off.
     */
    private static boolean stageCleared;

    // Effects
    static int shakeAmount;
    static int[] shakeOffsets = {3, -2, 4, -4, 2, -3, 1, -1};
    /**
     * Steps fire has been held since the last press; a release after 4 or more steps fires the
     * laser.
     */
    static int flashTimer;
    /**
     * Set to 48 when the laser fires; handleInput calls fireLaser each step while it is positive.
     */
    static int fireFlash;
    /**
     * Always even, from 2 to 18, taken from the charge when the laser fires.
     */
    static int beamWidth;
    static int invincibleTimer;
    /**
     * Added to the player's x each controlled step and eased by 1 towards zero.
     */
    static int dodgeSpeed;
    static boolean hudShown;
    /**
     * Starts at 40 in setUpStage; the HUD hides when it counts down to zero.
     */
    private static int hudTimer;
    static boolean dialogueShown;
    static int dialogueIndex;
    static int dialogueTimer;
    static int dialogueDelay;
    /**
     * Soft left sets it to 2; while positive, handleInput stops stepping everything but the
     * player.
     */
    static int pauseRequest;
    static int exitDelay;
    /**
     * The player's form, 0 to 2, cycled by #; it picks speed, shot speed, shot count and the
     * ship's frame column.
     */
    private static int form;

    // What each kind is, by GameObject.kind: 0 e1, 1 e2, 2 e3, 3 e5 and 4 e6 fly; 5 small and 6 big
    // turrets; 7 meteor; 8 the first boss; 9 a destroyed child turret; 10 the command ship.
    static final int KIND_METEOR = 7, KIND_BOSS = 8, KIND_DESTROYED = 9, KIND_SHIP = 10;
    /**
     * Tables indexed by kind; kind 9, a destroyed turret, has zeros throughout.
     */
    private static final int[] KIND_BITMAPS = {2, 5, 4, 14, 23, 55, 30, 32, 18, 0, 20};
    private static final int[] KIND_WIDTHS = {32, 32, 32, 32, 32, 24, 32, 32, 64, 0, 160};
    private static final int[] KIND_HEIGHTS = {32, 32, 32, 32, 32, 24, 32, 32, 48, 0, 96};
    private static final int[] KIND_HEALTH = {2, 1, 4, 3, 6, 4, 10, 1, 150, 0, 120};
    private static final int[] KIND_POINTS = {100, 100, 150, 150, 200, 200, 400, 0, 5000, 0, 10000};
    /**
     * Steps between shots, 0 for kinds that never fire; hard mode halves them, so kind 4 fires
     * every 17 steps instead of 35.
     */
    private static final int[] KIND_FIRE_DELAYS = {60, 0, 45, 70, 35, 50, 40, 0, 14, 0, 0};
    /** The player's forms: speed in pixels a step and the shot's speed in eighths. */
    private static final int[] FORM_SPEEDS = {4, 3, 2};
    /**
     * 64 eighths is 8 pixels a step for the first form's bullet.
     */
    private static final int[] FORM_SHOT_SPEEDS = {64, 48, 40};

    private static final Random random = new Random();

    /**
     * On a 240 × 320 screen the offsets come to 32 and 56; a screen smaller than 176 × 208 gives
     * negative ones.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        viewportX = (getWidth() - 176) / 2;
        viewportY = (getHeight() - 208) / 2;
    }

    // ---------------------------------------------------------------- lifecycle

    /** Shows the canvas and starts the frame thread if it is not running. */
    static void startGame() {
        // Setting the shown canvas again would hide it: MicroEmulator queues its hideNotify
        // after the showNotify.
        Display display = Display.getDisplay(SkyFortress.instance);
        if (display.getCurrent() != SkyFortress.game) {
            display.setCurrent(SkyFortress.game);
        }
        // Only one frame thread runs; stopGame clears the field so a later call here starts a new
        // one.
        if (thread == null) {
            running = true;
            thread = new Thread(SkyFortress.game);
            thread.start();
        }
    }

    static void stopGame() {
        running = false;
        thread = null;
    }

    /**
     * A gameTicks of 0 makes run draw the next frame at once; the keys are cleared under the same
     * lock keyPressed uses.
     */
    static void resetTimers() {
        synchronized (GameCanvas.class) {
            keys = 0L;
            pressedKeys = 0L;
            heldKeys = 0L;
        }
        gameTicks = 0L;
    }

    /**
     * Paces frames 50 ms apart, about 20 a second: with the last frame at 1000 and now 1030 it
     * sleeps 20 ms and checks again; a late frame is not made up, the next one simply starts at
     * once.
     */
    public void run() {
        while (running) {
            long now = System.currentTimeMillis();
            if (gameTicks != 0L && now - gameTicks < 50L) {
                try {
                    Thread.sleep(gameTicks + 50L - now);
                } catch (InterruptedException e) {
                }
                continue;
            }
            gameTicks = now;
            frame();
        }
    }

    /** One frame: loading, the hand-over to the next stage, exit, then the paint. */
    void frame() {
        // Game state 8 is loading, one image a frame.
        if (gameState == 8) {
            loadStep();
        }
        // A key on a stage's summary hands over through menu state 5 with nextStagePending set.
        if (gameState == 5 && menuState == 5 && nextStagePending) {
            stage++;
            nextStagePending = false;
            gameState = 1;
        }
        // Game state 2 ends the MIDlet, and nothing is painted.
        if (gameState == 2) {
            SkyFortress.instance.destroyApp(true);
            return;
        }
        repaint();
        // serviceRepaints waits for paint to finish, so the whole frame is drawn before the thread
        // sleeps.
        serviceRepaints();
    }

    /** Loads one image a frame, then the scores, and opens the title. */
    private static void loadStep() {
        // The last file name in the list is not loaded here.
        int count = GameConfig.imageFileNames.length - 1;
        if (loadIndex < count) {
            // Shares 100 between the images so they add up to exactly 100: with count 3 the steps
            // are 33, 33 and 34.
            int step = (loadIndex + 1) * 100 / count - loadIndex * 100 / count;
            // An image already loaded still adds its share, so the bar always reaches 100.
            if (bitmaps[loadIndex] == null) {
                loadImage(loadIndex, step);
            } else {
                loadProgress += step;
            }
            loadIndex++;
            return;
        }
        // With every image handled, the score tables are loaded and the title menu opens.
        MainGame.loadScores();
        gameState = 5;
        menuState = 0;
    }

    protected void paint(Graphics g) {
        MainGame.paint(g);
    }

    protected void hideNotify() {
        paused = true;
    }

    protected void showNotify() {
        paused = false;
    }

    // ---------------------------------------------------------------- keys

    protected void keyPressed(int keyCode) {
        long bit = keyBit(keyCode);
        // The class lock is also the one updateKeyState holds as a static synchronized method, so
        // a press can't be lost between its copy and its clear.
        synchronized (GameCanvas.class) {
            pressedKeys |= bit;
            heldKeys |= bit;
        }
    }

    protected void keyReleased(int keyCode) {
        long bit = keyBit(keyCode);
        synchronized (GameCanvas.class) {
            // Only the held bit goes, so a short tap stays in pressedKeys until the next frame
            // reads it.
            heldKeys &= ~bit;
        }
    }

    /**
     * Maps a key code to one bit, or 0 for keys the game ignores.
     */
    private long keyBit(int keyCode) {
        // Digits are tested before game actions, so 2, 4, 5, 6 and 8 get their digit bits even
        // where they also map to UP, LEFT, FIRE, RIGHT and DOWN; controlPlayer accepts both.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1L << (7 + keyCode - KEY_NUM0);
        }
        switch (keyCode) {
            case KEY_STAR:
                return BIT_STAR;
            case KEY_POUND:
                return BIT_POUND;
            // -6 and -7 are the usual left and right soft key codes.
            case -6:
                return BIT_SOFT_LEFT;
            case -7:
                return BIT_SOFT_RIGHT;
            default:
                break;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return BIT_UP;
            case DOWN:
                return BIT_DOWN;
            case LEFT:
                return BIT_LEFT;
            case RIGHT:
                return BIT_RIGHT;
            case FIRE:
                return BIT_FIRE;
            default:
                return 0L;
        }
    }

    /** Moves the presses gathered since the previous frame into keys. */
    static synchronized void updateKeyState() {
        // Each press shows in keys for one frame only.
        keys = pressedKeys;
        pressedKeys = 0L;
    }

    private static boolean held(long mask) {
        return (heldKeys & mask) != 0L;
    }

    // ---------------------------------------------------------------- drawing helpers

    static void loadImage(int index, int progress) {
        // A failed load leaves the slot null and names the file in debugText; the progress is
        // still added so loading finishes.
        try {
            bitmaps[index] = Image.createImage("/" + GameConfig.imageFileNames[index]);
        } catch (Exception e) {
            debugText = "image " + GameConfig.imageFileNames[index];
        }
        loadProgress += progress;
    }

    static void drawFrame(Graphics g, int bitmap, int x, int y, int srcX, int srcY, int w, int h) {
        drawImage(g, bitmaps[bitmap], x, y, srcX, srcY, w, h);
    }

    /** Draws the w × h region of image at (srcX, srcY) with its top-left at (x, y). */
    static void drawImage(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h) {
        // The clip limits drawing to the w × h box, and shifting the whole image by (srcX, srcY)
        // puts the wanted region in it: srcX 32 draws the image at x - 32.
        g.setClip(x, y, w, h);
        g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    static void drawText(Graphics g, String text, int x, int y) {
        // drawImage leaves a small clip behind, so text first resets it to the whole screen.
        g.setClip(0, 0, viewportX * 2 + 176, viewportY * 2 + 208);
        g.setFont(font);
        g.setColor(255, 255, 255);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws text in the bitmap font of the style, glyphs laid out as MainGame.charWidths says. */
    static void drawNumber(Graphics g, String text, int x, int y, int style) {
        int[] widths = MainGame.charWidths;
        for (int i = 0; i < text.length(); i++) {
            // Characters are counted from space; anything outside the width table is skipped
            // without moving on.
            int c = text.charAt(i) - ' ';
            if (c < 0 || c >= widths.length) {
                continue;
            }
            int srcX = 0;
            // A glyph starts after all the glyphs before it, so c = 3 starts at widths[0] +
            // widths[1] + widths[2].
            for (int j = 0; j < c; j++) {
                srcX += widths[j];
            }
            drawFrame(g, NUMBER_FONTS[style], x, y, srcX, 0, widths[c], NUMBER_HEIGHT);
            x += widths[c];
        }
    }

    static int clamp(int v, int min, int max) {
        return v < min ? min : v > max ? max : v;
    }

    /** A random number from min up to max, max excluded. */
    static int randomRange(int min, int max) {
        // Random.nextInt needs max above min; randomRange(10, 40) gives 10 to 39.
        return min + random.nextInt(max - min);
    }

    // ---------------------------------------------------------------- play

    /** One step of play: the stage's data and set-up when due, then input and every object. */
    static void handleInput() {
        if (needsReload) {
            needsReload = false;
            readStage();
        }
        if (levelInit) {
            levelInit = false;
            setUpStage();
        }
        // The scroll moves before spawning, so this step's spawns compare against the new
        // distance.
        scrollPos += scrollSpeed * 8;
        if (hudTimer > 0 && --hudTimer == 0) {
            hudShown = false;
        }
        if (shakeAmount > 0) {
            shakeAmount--;
        }
        spawnEnemies();
        stepPlayer();
        // The player, scroll and spawns go on while a pause is requested or after stepPlayer
        // changes the game state, but no other object moves.
        if (gameState != 1 || pauseRequest > 0) {
            return;
        }
        // Layers run in order 0 to 8; the player's layer is left to stepPlayer.
        for (int layer = 0; layer < 9; layer++) {
            if (layer == LAYER_PLAYER) {
                continue;
            }
            GameObject[] list = sprites[layer];
            for (int slot = 0; slot < list.length; slot++) {
                if (list[slot] != null) {
                    stepObject(layer, slot, list[slot]);
                }
            }
        }
        if (fireFlash > 0) {
            fireLaser();
        }
        // Stage 2 ends once one screen short of the map's height has scrolled: 100 rows of 16
        // pixels end it at 1392.
        if (stage == 2 && scrollPos / 8 >= mapHeight - 208) {
            stageCleared = true;
        }
    }

    /*
     * stg.dat, read with DataInputStream (big-endian). Stage s's record starts at
     * GameConfig.stageOffsets[s]:
     *   u1 columns, u2 rows, then rows x columns u1 tile numbers (from 1, top row first);
     *   u1 scroll speed (pixels a step), u1 medal target, u1 spawn count;
     *   per spawn, in order of distance: u2 distance scrolled (pixels), u1 kind, u1 x,
     *   u1 movement pattern.
     */
    static void readStage() {
        try {
            InputStream in = GameCanvas.class.getResourceAsStream("/" + GameConfig.stageDataFile);
            DataInputStream data = new DataInputStream(in);
            // Each stage's record sits at its own offset in the one file.
            data.skipBytes(GameConfig.stageOffsets[stage]);
            mapColumns = data.readUnsignedByte();
            mapRows = data.readUnsignedShort();
            tileMap = new short[mapRows][mapColumns];
            for (int row = 0; row < mapRows; row++) {
                for (int col = 0; col < mapColumns; col++) {
                    tileMap[row][col] = (short) data.readUnsignedByte();
                }
            }
            mapHeight = mapRows * tileHeight;
            scrollSpeed = data.readUnsignedByte();
            medalTarget = data.readUnsignedByte();
            // Four shorts an entry, so the array's length is the spawn count times 4.
            spawnList = new short[data.readUnsignedByte() * 4];
            for (int i = 0; i < spawnList.length; i += 4) {
                spawnList[i] = (short) data.readUnsignedShort();
                spawnList[i + 1] = (short) data.readUnsignedByte();
                spawnList[i + 2] = (short) data.readUnsignedByte();
                spawnList[i + 3] = (short) data.readUnsignedByte();
            }
            data.close();
        } catch (Exception e) {
            debugText = "stage data " + stage;
            gameState = 3;
        }
    }

    /** Clears the play field, brings the player in and draws the stage's first screen whole. */
    static void setUpStage() {
        for (int layer = 0; layer < 9; layer++) {
            // Every layer is cleared, the player's too, before the new player is added.
            clearLayer(layer);
        }
        player = new GameObject();
        player.frameWidth = 32;
        player.frameHeight = 32;
        // The player starts below the 208-pixel screen; variant 0 lifts it 3 pixels a step to 170,
        // about 24 steps.
        player.centerX = 88;
        player.centerY = 240;
        add(LAYER_PLAYER, player);
        form = 0;
        kills = 0;
        enemiesSpawned = 0;
        stageMedals = 0;
        spawnIndex = 0;
        stageCleared = false;
        flashTimer = 0;
        fireFlash = 0;
        shakeAmount = 0;
        dodgeSpeed = 0;
        invincibleTimer = 0;
        pauseRequest = 0;
        // The sound setting takes effect from the start of each stage.
        soundOn = soundSetting;
        // One 208-row step of MainGame.scrollBackground from -208 fills the ring with the map's
        // last screen.
        tileBackground = true;
        // The stage picks a tileset id, and the id picks the bitmap.
        tilesetIndex = tilesetBitmaps[stageTilesetIds[stage]];
        scrollPos = 0;
        MainGame.scrollOffset = 0;
        MainGame.backgroundScroll = -208;
        int speed = scrollSpeed;
        scrollSpeed = 208;
        MainGame.scrollBackground();
        // The stage's own speed comes back after the one large step, so play scrolls at the speed
        // from stg.dat.
        scrollSpeed = speed;
        hudShown = true;
        hudTimer = 40;
        int lines = MainGame.dialogueLines[stage].length;
        dialogueShown = lines > 0;
        dialogueIndex = 0;
        // Dialogue timing scales with the scroll speed: with 3 lines and speed 2 the timer starts
        // at -120 and the delay is 60 * 2 * 2 = 240.
        dialogueTimer = -60 * scrollSpeed;
        dialogueDelay = 60 * scrollSpeed * ((lines + 1) / 2);
    }

    private static void spawnEnemies() {
        // A while loop, so all entries due at this distance spawn in one step; the list must be in
        // order of distance.
        while (spawnIndex < spawnList.length && scrollPos / 8 >= spawnList[spawnIndex]) {
            int kind = spawnList[spawnIndex + 1];
            // The spawn starts half its height above the screen: kind 0, 32 high, starts at y -16,
            // which is posY -128.
            GameObject o = newObject(kind, spawnList[spawnIndex + 2], -KIND_HEIGHTS[kind] / 2);
            o.mode = (byte) spawnList[spawnIndex + 3];
            // The first shot comes 10 to 39 steps after spawning.
            o.cooldown = (short) randomRange(10, 40);
            // The command ship and first boss go to the boss layer; kinds 5 to 7 go to the ground
            // layer, meteors falling a pixel a step, turrets none; the rest fly down 2 pixels a
            // step in the air layer.
            if (kind == KIND_SHIP) {
                makeShip(o);
            } else if (kind == KIND_BOSS) {
                o.speedY = 16;
                add(LAYER_BOSS, o);
            } else if (kind >= 5) {
                o.speedY = (short) (kind == KIND_METEOR ? 8 : 0);
                add(LAYER_GROUND, o);
            } else {
                o.speedY = 16;
                add(LAYER_AIR, o);
            }
            // Meteors can't be destroyed (damage ignores them), so they are not counted.
            if (kind != KIND_METEOR) {
                enemiesSpawned++;
            }
            spawnIndex += 4;
        }
    }

    private static GameObject newObject(int kind, int x, int y) {
        GameObject o = new GameObject();
        o.kind = (byte) kind;
        o.bitmap = (short) KIND_BITMAPS[kind];
        o.frameWidth = (short) KIND_WIDTHS[kind];
        o.frameHeight = (short) KIND_HEIGHTS[kind];
        o.health = KIND_HEALTH[kind];
        // x and y come in pixels and are kept in eighths.
        o.posX = (short) (x * 8);
        o.posY = (short) (y * 8);
        place(o);
        return o;
    }

    /** The command ship at x 80 with its 18 turrets: 0 to 15 small in two rows, 16 and 17 big. */
    private static void makeShip(GameObject ship) {
        ship.centerX = 80;
        ship.usage = 50200;
        ship.cycleLength = 24;
        add(LAYER_BOSS, ship);
        for (int i = 0; i < GameObject.SLOT_COUNT; i++) {
            GameObject child = i < 16 ? newObject(5, 0, 0) : newObject(6, 0, 0);
            child.parent = ship;
            // The small turrets stand in columns 20 apart from -70 to 70, rows at -24 and -2 from
            // the ship's centre; the two big ones sit at -44 and 44, 26 below.
            child.baseX = (short) (i < 16 ? (i % 8) * 20 - 70 : i == 16 ? -44 : 44);
            child.offsetY = (short) (i < 8 ? -24 : i < 16 ? -2 : 26);
            ship.children[i] = child;
            add(LAYER_TURRETS, child);
        }
        // Counts the turrets; the ship itself was counted in spawnEnemies, so a command ship adds
        // 19.
        enemiesSpawned += GameObject.SLOT_COUNT;
    }

    /**
     * player.count is above 0 once hit, negative while out of play, 0 otherwise; variant 0 flies
     * in, 1 is under control, 2 flies off after a clear.
     */
    private static void stepPlayer() {
        if (invincibleTimer > 0) {
            invincibleTimer--;
        }
        // Soft left asks for the pause menu on any step, whatever the player is doing.
        if ((keys & BIT_SOFT_LEFT) != 0L) {
            pauseRequest = 2;
            menuIndex = 0;
        }
        if (player.count > 0 && player.variant == 1) {
            // Hit: the ship explodes and is out of play for 40 steps.
            player.count = -40;
            // Bitmap -1 hides the ship while it is out of play.
            player.bitmap = -1;
            lives--;
            rating += 50;
            flashTimer = 0;
            spawnExplosion(player.centerX, player.centerY);
        }
        if (player.count < 0) {
            // Counts up from -40; on reaching 0 the player returns, or the game ends with no lives
            // left.
            if (++player.count < 0) {
                return;
            }
            if (lives <= 0) {
                gameState = 7;
                exitDelay = 0;
                return;
            }
            player.variant = 0;
            player.bitmap = 0;
            player.centerX = 88;
            player.centerY = 240;
            // The timer also runs down during the fly-in, so about 36 steps of it remain once
            // control returns.
            invincibleTimer = 60;
        }
        switch (player.variant) {
            case 0:
                player.centerY -= 3;
                if (player.centerY <= 170) {
                    player.variant = 1;
                }
                break;
            case 1:
                controlPlayer();
                if (stageCleared) {
                    player.variant = 2;
                    flashTimer = 0;
                }
                break;
            case 2:
                player.centerY -= 5;
                // Fully off the top, the stage's summary opens as menu state 6.
                if (player.centerY < -32) {
                    gameState = 5;
                    menuState = 6;
                }
                break;
            default:
                // Variant 3: held while a boss explodes; MainGame.updateActor moves it.
                break;
        }
    }

    private static void controlPlayer() {
        int speed = FORM_SPEEDS[form];
        // The dodge push moves the ship before the keys do.
        int x = player.centerX + dodgeSpeed;
        int y = player.centerY;
        // The directions also answer to digits 2, 8, 4 and 6.
        if (held(BIT_UP | 0x200L)) {
            y -= speed;
        }
        if (held(BIT_DOWN | 0x8000L)) {
            y += speed;
        }
        if (held(BIT_LEFT | 0x800L)) {
            x -= speed;
        }
        if (held(BIT_RIGHT | 0x2000L)) {
            x += speed;
        }
        dodgeSpeed -= dodgeSpeed > 0 ? 1 : dodgeSpeed < 0 ? -1 : 0;
        // Keeps the 32-pixel ship inside the screen: x 16 to 160, y 16 to 192.
        player.centerX = (short) clamp(x, 16, 160);
        player.centerY = (short) clamp(y, 16, 192);
        if ((keys & BIT_POUND) != 0L) {
            form = (form + 1) % 3;
            // Each form's frame is one 32-pixel column further along.
            player.frameX = (short) (form * 32);
        }
        // Stage 2 switches the weapons off.
        if (stage == 2) {
            return;
        }
        // Key 0 drops a bomb while any are left.
        if ((keys & 0x80L) != 0L && bombs > 0) {
            dropBomb();
        }
        // A new press of fire or 5 shoots and does not charge that step; holding it charges;
        // letting go after 4 or more charged steps fires the laser.
        if ((keys & (BIT_FIRE | 0x1000L)) != 0L) {
            fireShot();
        } else if (held(BIT_FIRE | 0x1000L)) {
            flashTimer++;
        } else if (flashTimer > 0) {
            if (flashTimer >= 4) {
                fireFlash = 48;
                // The charge sets the beam's width, cut to 2 to 18 and rounded down to even: 7
                // steps give 6, 25 give 18.
                beamWidth = clamp(flashTimer, 2, 18) & ~1;
            }
            flashTimer = 0;
        }
    }

    /** One bullet in the first form, two side by side in the second, three in a fan in the third. */
    private static void fireShot() {
        int shotSpeed = FORM_SHOT_SPEEDS[form];
        for (int i = 0; i <= form; i++) {
            GameObject shot = new GameObject();
            shot.bitmap = 22;
            shot.frameWidth = 8;
            shot.frameHeight = 16;
            // Shots start 16 pixels above the player's centre.
            shot.posY = (short) ((player.centerY - 16) * 8);
            shot.speedY = (short) -shotSpeed;
            if (form == 1) {
                // The second form's two shots leave 6 pixels either side of centre.
                shot.posX = (short) ((player.centerX + i * 12 - 6) * 8);
            } else {
                shot.posX = (short) (player.centerX * 8);
                // The third form's outer shots drift 12 eighths, 1.5 pixels, a step sideways.
                shot.speedX = (short) (form == 2 ? (i - 1) * 12 : 0);
            }
            place(shot);
            add(LAYER_SHOTS, shot);
        }
    }

    private static void dropBomb() {
        bombs--;
        // The bomb wipes all enemy bullets as well.
        clearLayer(LAYER_BULLETS);
        shakeAmount = 20;
        for (int t = 0; t < TARGET_LAYERS.length; t++) {
            GameObject[] list = sprites[TARGET_LAYERS[t]];
            for (int slot = 0; slot < list.length; slot++) {
                // Only objects with their centre on the screen's rows take the 20 damage; meteors
                // are immune through damage.
                if (list[slot] != null && list[slot].centerY >= 0 && list[slot].centerY < 208) {
                    damage(TARGET_LAYERS[t], slot, 20);
                }
            }
        }
    }

    /** While fireFlash lasts, whatever is above the player within beamWidth / 2 takes damage. */
    private static void fireLaser() {
        for (int t = 0; t < TARGET_LAYERS.length; t++) {
            GameObject[] list = sprites[TARGET_LAYERS[t]];
            for (int slot = 0; slot < list.length; slot++) {
                GameObject o = list[slot];
                // Only targets above the player are hit, within half the beam plus half their
                // width: a 6-wide beam reaches a 32-wide enemy up to 19 pixels off centre.
                if (o != null && o.centerY < player.centerY
                        && Math.abs(o.centerX - player.centerX) <= beamWidth / 2 + o.frameWidth / 2) {
                    damage(TARGET_LAYERS[t], slot, 1);
                }
            }
        }
    }

    private static void stepObject(int layer, int slot, GameObject o) {
        // The object's age in steps, which drives animation and movement patterns.
        o.timer++;
        switch (layer) {
            case LAYER_BOSS:
                if (o.kind == KIND_SHIP) {
                    MainGame.updateActor(o);
                    // The command ship's end, played by MainGame.updateActor, clears the stage
                    // when it is done.
                    if (o.explosionDone) {
                        stageCleared = true;
                    }
                    return;
                }
                stepEnemy(layer, slot, o);
                return;
            case LAYER_TURRETS:
                stepChild(slot, o);
                return;
            case LAYER_GROUND:
            case LAYER_AIR:
                stepEnemy(layer, slot, o);
                return;
            case LAYER_MEDALS:
                move(o);
                // Medals spin through 8 frames 18 pixels apart, each frame held two steps.
                o.frameX = (short) (o.timer / 2 % 8 * 18);
                // Medals are picked up only while the player is in play, count 0.
                if (player.count == 0 && overlaps(o, player)) {
                    medals++;
                    stageMedals++;
                    totalScore += 100;
                    remove(layer, slot);
                    if (stageMedals >= medalTarget) {
                        stageCleared = true;
                    }
                } else if (offScreen(o)) {
                    remove(layer, slot);
                }
                return;
            case LAYER_SHOTS:
                move(o);
                if (offScreen(o)) {
                    remove(layer, slot);
                    return;
                }
                // The first target the shot overlaps takes 1 damage and the shot goes; hidden
                // objects, bitmap -1, are skipped.
                for (int t = 0; t < TARGET_LAYERS.length; t++) {
                    GameObject[] list = sprites[TARGET_LAYERS[t]];
                    for (int i = 0; i < list.length; i++) {
                        // A shot passes over the command ship while it is not active.
                        if (list[i] != null && list[i].bitmap != -1 && (list[i].kind != KIND_SHIP || list[i].active)
                                && overlaps(o, list[i])) {
                            damage(TARGET_LAYERS[t], i, 1);
                            remove(layer, slot);
                            return;
                        }
                    }
                }
                return;
            case LAYER_BULLETS:
                move(o);
                if (offScreen(o)) {
                    remove(layer, slot);
                } else if (vulnerable() && overlaps(o, player)) {
                    // A hit is only flagged here; stepPlayer handles it on its next step.
                    player.count = 1;
                    remove(layer, slot);
                }
                return;
            default:
                // Explosions play six frames, two steps each, then go.
                o.frameX = (short) (o.timer / 2 * o.frameWidth);
                if (o.timer >= 12) {
                    remove(layer, slot);
                }
                return;
        }
    }

    private static void stepEnemy(int layer, int slot, GameObject o) {
        move(o);
        int delay = KIND_FIRE_DELAYS[o.kind];
        // The cooldown resets even when the enemy is off screen, so that shot is skipped rather
        // than delayed.
        if (delay > 0 && --o.cooldown <= 0) {
            o.cooldown = (short) (hardModeSetting ? delay / 2 : delay);
            if (o.centerY > 0 && o.centerY < 200) {
                if (o.kind == KIND_BOSS) {
                    for (int i = -1; i <= 1; i++) {
                        // The first boss fires three bullets at once, 3 pixels a step down, the
                        // outer two 1.5 pixels a step sideways.
                        fireBullet(o, i * 12, 24, 8);
                    }
                } else {
                    fireAimed(o, 8);
                }
            }
        }
        if (o.kind == 0 || o.kind == 3) {
            // Kinds 0 and 3 cycle through three flip states, four steps each.
            o.flipMode = (byte) (o.timer / 4 % 3);
        }
        // Only air enemies and meteors hurt by touch; turrets and the boss do not.
        if ((layer == LAYER_AIR || o.kind == KIND_METEOR) && vulnerable() && overlaps(o, player)) {
            player.count = 1;
        }
        // The first boss stays however far it moves off screen.
        if (o.kind != KIND_BOSS && offScreen(o)) {
            remove(layer, slot);
        }
    }

    /** A turret on the command ship: rides on it, and fires once when updateActor sets count -1. */
    private static void stepChild(int slot, GameObject o) {
        GameObject ship = o.parent;
        // The turret's place is recomputed from the ship's each step.
        o.centerX = (short) (ship.centerX + o.baseX);
        o.centerY = (short) (ship.centerY + o.offsetY);
        if (ship.variant == 9) {
            // The ship is going down: what is left of its turrets goes with it.
            damage(LAYER_TURRETS, slot, o.health);
            return;
        }
        if (o.count == -1) {
            if (o.deltaX == -1) {
                fireAimed(o, o.width);
            } else {
                // A spread bullet aims by deltaX: 7 gives 18 eighths a step sideways, 0 gives -24;
                // the turret's width sets the bullet's size.
                fireBullet(o, (o.deltaX % 8 - 4) * 6, 24, o.width);
            }
            o.count = 0;
        }
    }

    /** Moves by speed, ground objects with the scroll too, and sets the pattern's turns. */
    private static void move(GameObject o) {
        switch (o.mode) {
            case 1:
                // Weave from side to side.
                o.speedX = (short) ((o.timer & 32) == 0 ? 12 : -12);
                break;
            case 2:
                // Come down, then break away to the nearer side.
                if (o.centerY > 70) {
                    o.speedY = 8;
                    o.speedX = (short) (o.centerX < 88 ? -24 : 24);
                }
                break;
            case 3:
                // Fly in, then sway at the top.
                if (o.centerY >= 40) {
                    o.speedY = 0;
                    o.speedX = (short) ((o.timer & 64) == 0 ? 6 : -6);
                }
                break;
            default:
                break;
        }
        o.posX += o.speedX;
        o.posY += o.speedY;
        // Turrets and meteors also move with the ground, scrollSpeed pixels a step on top of their
        // own speed.
        if (o.kind >= 5 && o.kind <= KIND_METEOR) {
            o.posY += scrollSpeed * 8;
        }
        place(o);
    }

    private static void place(GameObject o) {
        // The arithmetic shift rounds down for negatives too: posY -128 gives -16, and -1 gives
        // -1.
        o.centerX = (short) (o.posX >> 3);
        o.centerY = (short) (o.posY >> 3);
    }

    private static void fireAimed(GameObject from, int size) {
        int dx = player.centerX - from.centerX;
        int dy = player.centerY - from.centerY;
        // Aimed bullets travel 24 eighths, 3 pixels, a step: dx 30 and dy 40 give length 50 and
        // speeds 14 and 19.
        int length = (int) Math.sqrt(dx * dx + dy * dy);
        if (length == 0) {
            // An enemy at the player's centre fires a bullet that stays still instead of dividing
            // by zero.
            length = 1;
        }
        fireBullet(from, dx * 24 / length, dy * 24 / length, size);
    }

    /** An enemy bullet of size 8, 16 or 32, speeds in eighths of a pixel a step. */
    private static void fireBullet(GameObject from, int speedX, int speedY, int size) {
        GameObject b = new GameObject();
        b.bitmap = 27;
        b.frameWidth = (short) size;
        b.frameHeight = (short) size;
        // The bullet's frame starts size - 8 pixels in: 0 for 8, 8 for 16, 24 for 32.
        b.frameX = (short) (size - 8);
        b.posX = (short) (from.centerX * 8);
        b.posY = (short) (from.centerY * 8);
        b.speedX = (short) speedX;
        b.speedY = (short) speedY;
        place(b);
        add(LAYER_BULLETS, b);
    }

    /**
     * Takes health from a target. Meteors take none, the command ship only while active. A
     * destroyed target scores its points and, but for the command ship (whose end
     * MainGame.updateActor plays), explodes and leaves a medal; the first boss ends the stage.
     */
    static void damage(int layer, int slot, int amount) {
        GameObject o = sprites[layer][slot];
        if (o.kind == KIND_METEOR || (o.kind == KIND_SHIP && !o.active)) {
            return;
        }
        o.health -= amount;
        // Only the hit that takes health from above 0 to 0 or less goes on, so a target is scored
        // once: health 2 hit for 20 is -18 and dies; a second hit of 20 finds -18 + 20 not above 0
        // and returns.
        if (o.health > 0 || o.health + amount <= 0) {
            return;
        }
        kills++;
        totalScore += KIND_POINTS[o.kind];
        if (o.kind == KIND_SHIP) {
            // The command ship stays in its layer; its destruction is left to
            // MainGame.updateActor.
            return;
        }
        remove(layer, slot);
        spawnExplosion(o.centerX, o.centerY);
        GameObject medal = new GameObject();
        medal.bitmap = 17;
        medal.frameWidth = 18;
        medal.frameHeight = 18;
        // The medal falls 1.5 pixels a step from where the target died.
        medal.posX = (short) (o.centerX * 8);
        medal.posY = (short) (o.centerY * 8);
        medal.speedY = 12;
        place(medal);
        add(LAYER_MEDALS, medal);
        if (layer == LAYER_TURRETS) {
            // The turret has left its layer, but the ship's children array still holds it, now
            // marked destroyed.
            o.kind = KIND_DESTROYED;
        } else if (o.kind == KIND_BOSS) {
            // The first boss adds a large 64-pixel explosion from bitmap 1 and shakes the screen.
            addExplosion(o.centerX, o.centerY, 1, 64);
            shakeAmount = 20;
            stageCleared = true;
        }
    }

    static boolean vulnerable() {
        // Hurt only under control, not already hit and past the respawn invincibility.
        return player.variant == 1 && player.count == 0 && invincibleTimer <= 0;
    }

    /** Whether two objects' rectangles, from centre and size, overlap. */
    static boolean overlaps(GameObject a, GameObject b) {
        // Strict overlap: a 32-wide enemy and an 8-wide bullet touch when their centres are 19 or
        // fewer pixels apart.
        return Math.abs(a.centerX - b.centerX) * 2 < a.frameWidth + b.frameWidth
                && Math.abs(a.centerY - b.centerY) * 2 < a.frameHeight + b.frameHeight;
    }

    private static boolean offScreen(GameObject o) {
        // Objects are allowed twice their height above the top, so a fresh spawn at -half its
        // height is not removed.
        return o.centerY > 208 + o.frameHeight || o.centerY < -o.frameHeight * 2
                || o.centerX < -o.frameWidth || o.centerX > 176 + o.frameWidth;
    }

    static void spawnExplosion(int x, int y) {
        addExplosion(x, y, 26, 32);
    }

    private static void addExplosion(int x, int y, int bitmap, int size) {
        GameObject e = new GameObject();
        e.bitmap = (short) bitmap;
        e.frameWidth = (short) size;
        e.frameHeight = (short) size;
        e.centerX = (short) x;
        e.centerY = (short) y;
        add(LAYER_EXPLOSIONS, e);
        if (soundOn) {
            try {
                // Manager.playTone takes a MIDI note, a duration in milliseconds and a volume from
                // 0 to 100; a failure to play is ignored so play goes on.
                Manager.playTone(40, 60, 60);
            } catch (Exception ex) {
            }
        }
    }

    /** Puts o in a free slot of the layer; a full layer drops it. */
    static void add(int layer, GameObject o) {
        GameObject[] list = sprites[layer];
        for (int slot = 0; slot < list.length; slot++) {
            if (list[slot] == null) {
                list[slot] = o;
                slotCounts[layer]++;
                return;
            }
        }
    }

    static void remove(int layer, int slot) {
        // The null check keeps slotCounts right when a slot is removed twice.
        if (sprites[layer][slot] != null) {
            sprites[layer][slot] = null;
            slotCounts[layer]--;
        }
    }

    static void clearLayer(int layer) {
        for (int slot = 0; slot < sprites[layer].length; slot++) {
            remove(layer, slot);
        }
    }
}
