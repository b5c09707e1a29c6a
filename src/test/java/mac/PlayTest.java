/*
 * Plays stage 0 with frames stepped by the test. startMidlet takes over the frame thread once and
 * turns sound off, and each test begins from a fresh run through Midlet.newGame. quietField stops
 * the scroll and empties every layer but the player's, and inControl waits out the fly-in and
 * drops invincibility. put and firstOf place and find objects, so each test builds its own scene.
 * Checks read the same static GameCanvas fields the game updates, such as kills, totalScore, lives
 * and slotCounts.
 */
package mac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

    /**
     * Colour the tests expect wherever stage 0's background tiles are drawn, read back as ARGB
     * with Image.getRGB.
     */
    private static final int TILE_COLOUR = 0xFF285A32;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Midlet.startAndTakeOver();
        // Stages start silent unless a test turns this on. soundFollowsTheSettingWhenAStageStarts
        // turns it back off at its end.
        GameCanvas.soundSetting = false;
    }

    @Before
    public void newGame() {
        // enemiesShootTwiceAsOftenInHardMode leaves hard mode on, so it is cleared before each
        // fresh run.
        GameCanvas.hardModeSetting = false;
        Midlet.newGame();
    }

    /** Holds the scroll so that no more enemies come, and empties the field but for the player. */
    private static void quietField() {
        GameCanvas.scrollSpeed = 0;
        for (int layer = 0; layer < 9; layer++) {
            if (layer != GameCanvas.LAYER_PLAYER) {
                GameCanvas.clearLayer(layer);
            }
        }
    }

    private static void inControl() {
        // Thirty frames are enough for the fly-in (variant 0) to end with the player in control
        // (variant 1). invincibleTimer is then cleared so hits count at once.
        Midlet.frames(30);
        assertEquals(1, GameCanvas.player.variant);
        GameCanvas.invincibleTimer = 0;
    }

    static GameObject put(int layer, int kind, int x, int y) {
        // Builds a one-hit object centred at (x, y). posX and posY hold the same point scaled by
        // 8, the form tests write to move objects, so x = 40 gives posX = 320.
        GameObject o = new GameObject();
        o.kind = (byte) kind;
        o.bitmap = 5;
        o.frameWidth = 32;
        o.frameHeight = 32;
        o.health = 1;
        o.posX = (short) (x * 8);
        o.posY = (short) (y * 8);
        o.centerX = (short) x;
        o.centerY = (short) y;
        GameCanvas.add(layer, o);
        return o;
    }

    @Test
    public void newGameSetsUpStageZeroAndScrolls() {
        // A fresh run is in play state 1 on stage 0, with a 52-row map, the HUD up and the ship
        // still flying in.
        assertEquals(1, GameCanvas.gameState);
        assertEquals(0, GameCanvas.stage);
        assertEquals(52, GameCanvas.mapRows);
        assertTrue(GameCanvas.hudShown);
        assertEquals("flying in", 0, GameCanvas.player.variant);
        // Two background points, one near the top-left and one far down the right, must already
        // show tiles before any frame has scrolled.
        int[] row = new int[1];
        GameCanvas.backgroundImage.getRGB(row, 0, 1, 5, 0, 1, 1);
        assertEquals("the first screen is drawn whole", TILE_COLOUR, row[0]);
        GameCanvas.backgroundImage.getRGB(row, 0, 1, 170, 200, 1, 1);
        assertEquals(TILE_COLOUR, row[0]);
        // Over 45 frames the scroll advances 8 a frame (45 * 8 = 360), the fly-in ends, the HUD
        // hides and spawning has begun.
        int scroll = GameCanvas.scrollPos;
        Midlet.frames(45);
        assertEquals(1, GameCanvas.player.variant);
        assertFalse(GameCanvas.hudShown);
        assertEquals(scroll + 45 * 8, GameCanvas.scrollPos);
        assertTrue("enemies come as the map scrolls", GameCanvas.enemiesSpawned > 0);
    }

    @Test
    public void movesWithArrowsAndDigitsInsideTheScreen() {
        quietField();
        inControl();
        int x = GameCanvas.player.centerX;
        int y = GameCanvas.player.centerY;
        // Five frames held move 20, so 4 pixels a frame. RIGHT and 4, then 2 and DOWN, undo or add
        // to each other. Holding DOWN for 50 frames, far more than the distance, stops at centerY
        // 192.
        Midlet.hold(Midlet.code(Canvas.RIGHT), 5);
        assertEquals(x + 20, GameCanvas.player.centerX);
        Midlet.hold(Canvas.KEY_NUM4, 5);
        assertEquals(x, GameCanvas.player.centerX);
        Midlet.hold(Canvas.KEY_NUM2, 5);
        assertEquals(y - 20, GameCanvas.player.centerY);
        Midlet.hold(Midlet.code(Canvas.DOWN), 50);
        assertEquals(192, GameCanvas.player.centerY);
    }

    @Test
    public void eachFormFiresItsShots() {
        quietField();
        inControl();
        // Shots are counted cumulatively in the shots layer: the first form adds 1, the second 2
        // more (3), the third 3 more (6). # cycles frameX from 0 to 32 and back to 0 after three
        // presses, and 5 tapped within one frame fires like FIRE.
        Midlet.press(Midlet.code(Canvas.FIRE));
        assertEquals(1, GameCanvas.slotCounts[GameCanvas.LAYER_SHOTS]);
        Midlet.press(Canvas.KEY_POUND);
        assertEquals(32, GameCanvas.player.frameX);
        Midlet.press(Canvas.KEY_NUM5);
        assertEquals(3, GameCanvas.slotCounts[GameCanvas.LAYER_SHOTS]);
        Midlet.press(Canvas.KEY_POUND);
        Midlet.press(Canvas.KEY_NUM5);
        assertEquals(6, GameCanvas.slotCounts[GameCanvas.LAYER_SHOTS]);
        Midlet.press(Canvas.KEY_POUND);
        assertEquals("back to the first form", 0, GameCanvas.player.frameX);
    }

    @Test
    public void aShotDestroysAnEnemyForPointsAndAMedal() {
        quietField();
        inControl();
        // An enemy straight above the player at y 60 is reached within 20 frames. The result is
        // one kill, 100 points and a medal in the medals layer.
        put(GameCanvas.LAYER_AIR, 1, GameCanvas.player.centerX, 60);
        Midlet.press(Midlet.code(Canvas.FIRE));
        Midlet.frames(20);
        assertEquals(1, GameCanvas.kills);
        assertEquals(100, GameCanvas.totalScore);
        assertEquals(0, GameCanvas.slotCounts[GameCanvas.LAYER_AIR]);
        assertEquals(1, GameCanvas.slotCounts[GameCanvas.LAYER_MEDALS]);
        GameObject medal = firstOf(GameCanvas.LAYER_MEDALS);
        // Moving the medal onto the player's row collects it within two frames for another 100
        // points.
        medal.posY = (short) (GameCanvas.player.centerY * 8);
        Midlet.frames(2);
        assertEquals(1, GameCanvas.medals);
        assertEquals(200, GameCanvas.totalScore);
    }

    /**
     * Returns the object in the lowest occupied slot of a layer, or null when the layer is empty.
     */
    static GameObject firstOf(int layer) {
        for (int slot = 0; slot < GameCanvas.sprites[layer].length; slot++) {
            if (GameCanvas.sprites[layer][slot] != null) {
                return GameCanvas.sprites[layer][slot];
            }
        }
        return null;
    }

    @Test
    public void holdingFiveChargesTheLaserThatHitsWhatIsAbove() {
        quietField();
        inControl();
        // The target 10 pixels off the player's centre is destroyed despite health 3, while the
        // one 50 pixels off keeps its health.
        GameObject above = put(GameCanvas.LAYER_AIR, 1, GameCanvas.player.centerX + 10, 40);
        above.health = 3;
        GameObject aside = put(GameCanvas.LAYER_AIR, 1, GameCanvas.player.centerX + 50, 40);
        // Held 9 frames, the charge reads 8 on release. The next frame turns it into fireFlash
        // with an 8-pixel beamWidth, and 12 frames later the flash is over. A 3-frame hold in the
        // next test leaves both at 0.
        Midlet.hold(Canvas.KEY_NUM5, 9);
        assertEquals(8, GameCanvas.flashTimer);
        Midlet.frames(1);
        assertEquals(0, GameCanvas.flashTimer);
        assertTrue(GameCanvas.fireFlash > 0);
        assertEquals(8, GameCanvas.beamWidth);
        Midlet.frames(3);
        assertEquals("destroyed by the beam", 1, GameCanvas.kills);
        assertEquals(1, aside.health);
        Midlet.frames(12);
        assertEquals(0, GameCanvas.fireFlash);
    }

    @Test
    public void aShortHoldFiresNoLaser() {
        quietField();
        inControl();
        Midlet.hold(Canvas.KEY_NUM5, 3);
        Midlet.frames(1);
        assertEquals(0, GameCanvas.fireFlash);
        assertEquals(0, GameCanvas.flashTimer);
    }

    @Test
    public void bombClearsBulletsHitsEnemiesAndShakes() {
        quietField();
        inControl();
        // A still bullet, a tough enemy (health 100) and a one-hit enemy. The run's single bomb
        // removes the bullet, takes 20 off the tough one (100 to 80), kills the other and starts a
        // shake.
        put(GameCanvas.LAYER_BULLETS, 0, 40, 40).speedY = 0;
        GameObject big = put(GameCanvas.LAYER_AIR, 1, 120, 50);
        big.health = 100;
        put(GameCanvas.LAYER_AIR, 1, 40, 80);
        Midlet.press(Canvas.KEY_NUM0);
        assertEquals(0, GameCanvas.bombs);
        assertEquals(0, GameCanvas.slotCounts[GameCanvas.LAYER_BULLETS]);
        assertEquals(80, big.health);
        assertEquals(1, GameCanvas.kills);
        assertTrue(GameCanvas.shakeAmount > 0);
        // With bombs at 0 a second press changes nothing. The shake dies out within 20 frames.
        Midlet.press(Canvas.KEY_NUM0);
        assertEquals("no bombs left: nothing", 80, big.health);
        Midlet.frames(20);
        assertEquals(0, GameCanvas.shakeAmount);
    }

    @Test
    public void enemiesShootTwiceAsOftenInHardMode() {
        quietField();
        // A ground turret of kind 5 fires on its first frame and waits 50. With hard mode on and
        // its cooldown forced to 1, it fires on the next frame and reloads to 25, half the normal
        // wait.
        GameObject turret = put(GameCanvas.LAYER_GROUND, 5, 88, 60);
        Midlet.frames(1);
        assertEquals(1, GameCanvas.slotCounts[GameCanvas.LAYER_BULLETS]);
        assertEquals(50, turret.cooldown);
        GameCanvas.hardModeSetting = true;
        turret.cooldown = 1;
        Midlet.frames(1);
        assertEquals(2, GameCanvas.slotCounts[GameCanvas.LAYER_BULLETS]);
        assertEquals(25, turret.cooldown);
    }

    @Test
    public void soundFollowsTheSettingWhenAStageStarts() {
        // The @Before run started with sound off. A run started with the setting on turns sound
        // on, and the setting is turned back off for later tests.
        assertFalse(GameCanvas.soundOn);
        GameCanvas.soundSetting = true;
        Midlet.newGame();
        assertTrue(GameCanvas.soundOn);
        GameCanvas.soundSetting = false;
    }

    @Test
    public void pauseMenuResumesTogglesSoundAndLeaves() throws Exception {
        quietField();
        // The left soft key (code -6) opens pause, gameState 6, after one more frame. A fresh
        // pause menu sits on resume, so FIRE goes straight back to play.
        Midlet.press(Midlet.LEFT_SOFT);
        Midlet.frames(1);
        assertEquals(6, GameCanvas.gameState);
        Midlet.press(Midlet.code(Canvas.FIRE));
        assertEquals("a fresh pause menu resumes", 1, GameCanvas.gameState);
        assertFalse(GameCanvas.soundOn);

        Midlet.press(Midlet.LEFT_SOFT);
        Midlet.frames(1);
        // DOWN then FIRE toggles sound from the second item. Then 2 steps back up to resume.
        Midlet.press(Midlet.code(Canvas.DOWN));
        Midlet.press(Midlet.code(Canvas.FIRE));
        assertTrue("sound on", GameCanvas.soundOn);
        Midlet.press(Canvas.KEY_NUM2);
        Midlet.press(Midlet.code(Canvas.FIRE));
        assertEquals("resumed", 1, GameCanvas.gameState);

        Midlet.press(Midlet.LEFT_SOFT);
        Midlet.frames(1);
        // Item 2 returns to the title. takeOver is called again and soundSetting reset to false
        // before the next run.
        GameCanvas.menuIndex = 2;
        Midlet.press(Midlet.code(Canvas.FIRE));
        assertEquals(5, GameCanvas.gameState);
        assertEquals("the title", 0, GameCanvas.menuState);
        Midlet.takeOver();
        GameCanvas.soundSetting = false;

        Midlet.newGame();
        Midlet.press(Midlet.LEFT_SOFT);
        Midlet.frames(1);
        // Item 3 ends the game with gameState 2, the value ExitTest expects from the title's exit
        // item.
        GameCanvas.menuIndex = 3;
        Midlet.press(Midlet.code(Canvas.FIRE));
        assertEquals("exit", 2, GameCanvas.gameState);
    }

    @Test
    public void aHitCostsALifeThenTheShipFliesInAgainSafe() {
        quietField();
        inControl();
        // A still bullet on the ship costs a life within two frames (3 to 2), sets rating to 50
        // and makes player.count negative. Forty frames later the ship flies in again with
        // invincibleTimer running.
        put(GameCanvas.LAYER_BULLETS, 0, GameCanvas.player.centerX, GameCanvas.player.centerY).speedY = 0;
        Midlet.frames(2);
        assertEquals(2, GameCanvas.lives);
        assertEquals(50, GameCanvas.rating);
        assertTrue(GameCanvas.player.count < 0);
        Midlet.frames(40);
        assertEquals(0, GameCanvas.player.variant);
        assertTrue(GameCanvas.invincibleTimer > 0);
        // Twenty-five more frames in, an enemy placed on the ship takes no life and leaves
        // player.count at 0.
        Midlet.frames(25);
        put(GameCanvas.LAYER_AIR, 1, GameCanvas.player.centerX, GameCanvas.player.centerY);
        Midlet.frames(2);
        assertEquals("safe while invincible", 2, GameCanvas.lives);
        assertEquals(0, GameCanvas.player.count);
    }

    @Test
    public void lastLifeLostRanksTheScoreThenNameEntry() {
        quietField();
        inControl();
        // Last life and a score of 15000. Forty-two frames after the crash gameState is 7, and 62
        // more bring the title's name entry.
        GameCanvas.lives = 1;
        GameCanvas.totalScore = 15000;
        put(GameCanvas.LAYER_AIR, 1, GameCanvas.player.centerX, GameCanvas.player.centerY);
        Midlet.frames(42);
        assertEquals(7, GameCanvas.gameState);
        Midlet.frames(62);
        assertEquals(5, GameCanvas.gameState);
        assertEquals("name entry", 8, GameCanvas.menuState);
        // The new 15000 ranks below the 15000 already at index 1, so it lands at index 2 and
        // pushes 10000 down to index 3.
        assertEquals("equal scores rank below", 2, MainGame.highlightIndex);
        assertEquals(15000, GameCanvas.highScores[2]);
        assertEquals(15000, GameCanvas.highScores[1]);
        assertEquals(10000, GameCanvas.highScores[3]);
        // UP changes the first letter to 'K', and three FIREs confirm the three letters before the
        // table opens. loadScores then shows the entry was saved.
        Midlet.press(Midlet.code(Canvas.UP));
        Midlet.press(Midlet.code(Canvas.FIRE));
        Midlet.press(Midlet.code(Canvas.FIRE));
        Midlet.press(Midlet.code(Canvas.FIRE));
        assertEquals("the table", 4, GameCanvas.menuState);
        assertEquals('K', GameCanvas.highScoreNames[2].charAt(0));
        MainGame.loadScores();
        assertEquals("saved", 15000, GameCanvas.highScores[2]);
    }

    @Test
    public void aScoreOffTheTableGoesStraightToIt() {
        quietField();
        inControl();
        GameCanvas.lives = 1;
        // A score of 10 ranks nowhere, so the same 42 + 62 frames lead straight to the table with
        // nothing highlighted (-1).
        GameCanvas.totalScore = 10;
        put(GameCanvas.LAYER_BULLETS, 0, GameCanvas.player.centerX, GameCanvas.player.centerY).speedY = 0;
        Midlet.frames(42 + 62);
        assertEquals(4, GameCanvas.menuState);
        assertEquals(-1, MainGame.highlightIndex);
    }

    @Test
    public void theBossDestroyedWinsTheStageAndShowsTheSummary() {
        quietField();
        inControl();
        // With scrollSpeed 1, the step from 599 * 8 makes the boss appear in its own layer on the
        // next frame. The air and ground layers are then cleared.
        GameCanvas.scrollSpeed = 1;
        GameCanvas.scrollPos = 599 * 8;
        Midlet.frames(1);
        GameObject boss = firstOf(GameCanvas.LAYER_BOSS);
        assertEquals(GameCanvas.KIND_BOSS, boss.kind);
        GameCanvas.clearLayer(GameCanvas.LAYER_AIR);
        GameCanvas.clearLayer(GameCanvas.LAYER_GROUND);
        Midlet.frames(40);
        assertTrue("fires", GameCanvas.slotCounts[GameCanvas.LAYER_BULLETS] > 0);
        // The player is made invincible, the boss left on 1 health and the ship lined up under it.
        // The loop waits up to 30 frames for the shot to land.
        GameCanvas.invincibleTimer = 1000;
        boss.health = 1;
        GameCanvas.player.centerX = boss.centerX;
        Midlet.press(Midlet.code(Canvas.FIRE));
        for (int i = 0; i < 30 && GameCanvas.kills == 0; i++) {
            Midlet.frames(1);
        }
        assertEquals(1, GameCanvas.kills);
        // The boss is worth at least 5000 and shakes the screen. Sixty frames later the title
        // state shows the summary, which holds over the following frames.
        assertTrue(GameCanvas.totalScore >= 5000);
        assertTrue(GameCanvas.shakeAmount > 0);
        Midlet.frames(60);
        assertEquals(5, GameCanvas.gameState);
        assertEquals("the summary", 7, GameCanvas.menuState);
        Midlet.frames(3);
        assertEquals(7, GameCanvas.menuState);
    }

    @Test
    public void theMedalTargetWinsTheStage() {
        quietField();
        inControl();
        // Each frame a still medal is set 10 pixels above the ship and collected. Forty medals
        // meet the target, and the summary follows within 50 frames.
        for (int i = 0; i < 40; i++) {
            put(GameCanvas.LAYER_MEDALS, 0, GameCanvas.player.centerX, GameCanvas.player.centerY - 10).speedY = 0;
            Midlet.frames(1);
        }
        assertEquals(40, GameCanvas.medals);
        Midlet.frames(50);
        assertEquals(7, GameCanvas.menuState);
    }

    @Test
    public void rectanglesOverlapOnlyInside() {
        // Boxes are placed by centre. Two 10 by 10 frames with centres 9 apart on both axes
        // overlap, while at 10 apart on x their edges only meet and they do not.
        GameObject a = new GameObject();
        a.frameWidth = 10;
        a.frameHeight = 10;
        GameObject b = new GameObject();
        b.frameWidth = 10;
        b.frameHeight = 10;
        b.centerX = 9;
        b.centerY = 9;
        assertTrue(GameCanvas.overlaps(a, b));
        b.centerX = 10;
        assertFalse("edges touching", GameCanvas.overlaps(a, b));
    }

    @Test
    public void meteorsTakeNoDamageAndTheShipOnlyWhileActive() {
        quietField();
        // Meteors ignore damage (10 leaves health 1), and the ship ignores it until active. Once
        // active, 5 damage takes it from 5 to 0 and scores 10000, and a second call on the dead
        // ship scores nothing.
        GameObject meteor = put(GameCanvas.LAYER_GROUND, GameCanvas.KIND_METEOR, 40, 40);
        GameObject ship = put(GameCanvas.LAYER_BOSS, GameCanvas.KIND_SHIP, 80, 36);
        ship.health = 5;
        GameCanvas.damage(GameCanvas.LAYER_GROUND, 0, 10);
        GameCanvas.damage(GameCanvas.LAYER_BOSS, 0, 1);
        assertEquals(1, meteor.health);
        assertEquals(5, ship.health);
        ship.active = true;
        GameCanvas.damage(GameCanvas.LAYER_BOSS, 0, 5);
        assertEquals(0, ship.health);
        assertEquals(10000, GameCanvas.totalScore);
        assertEquals("the ship's end is updateActor's", ship, GameCanvas.sprites[GameCanvas.LAYER_BOSS][0]);
        GameCanvas.damage(GameCanvas.LAYER_BOSS, 0, 5);
        assertEquals("scored once", 10000, GameCanvas.totalScore);
    }

    @Test
    public void shakeRefillsTheWholeGapOfEachStrip() {
        quietField();
        inControl();
        // The screen is filled first, so any strip the shake leaves unpainted shows the fill
        // instead of tiles. Rows 30 to 179 of the 208 read from viewportY must all be tiles.
        Image screen = Image.createImage(176, 220);
        screen.getGraphics().fillRect(0, 0, 176, 220);
        GameCanvas.shakeAmount = 9;
        MainGame.paint(screen.getGraphics());
        int[] column = new int[208];
        screen.getRGB(column, 0, 1, 0, GameCanvas.viewportY, 1, 208);
        for (int y = 30; y < 180; y++) {
            assertEquals("row " + y, TILE_COLOUR, column[y]);
        }
    }

    @Test
    public void spritesAreClippedToThePlayAreaOnAWideScreen() {
        quietField();
        inControl();
        int viewportX = GameCanvas.viewportX;
        // A 240-pixel screen with the play area offset by 32. For an enemy centred at x 170, the
        // pixel 175 columns into the area must differ from the one at 180.
        GameCanvas.viewportX = 32;
        try {
            put(GameCanvas.LAYER_AIR, 1, 170, 100).speedY = 0;
            Image screen = Image.createImage(240, 220);
            MainGame.paint(screen.getGraphics());
            int[] pixel = new int[1];
            screen.getRGB(pixel, 0, 1, 32 + 175, GameCanvas.viewportY + 100, 1, 1);
            int sprite = pixel[0];
            screen.getRGB(pixel, 0, 1, 32 + 180, GameCanvas.viewportY + 100, 1, 1);
            assertNotEquals(sprite, pixel[0]);
        } finally {
            // Restored so later tests paint at the real offset.
            GameCanvas.viewportX = viewportX;
        }
    }
}
