/*
 * Plays stages 1 and 2, reaching them through toStage. toStage stands in for each earlier win by
 * putting the title state on menuState 6, waiting for the summary and leaving it with FIRE. ship
 * scrolls stage 1 to its command ship and clears the layers around it, so tests can drive the
 * ship, its turrets and its beam one frame at a time. The stage 2 checks cover its missing
 * weapons, meteors, its end-of-map win and the trial ending that leads to ranking the score.
 */
package mac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class StagesTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Midlet.startAndTakeOver();
        GameCanvas.soundSetting = false;
    }

    /** A new run, then each stage before the one asked for won and its summary left with a key. */
    private static void toStage(int stage) {
        Midlet.newGame();
        for (int s = 0; s < stage; s++) {
            // Menu state 6 becomes the summary, menuState 7, within two frames. FIRE on it starts
            // the next stage, and two frames put it in play (gameState 1).
            GameCanvas.gameState = 5;
            GameCanvas.menuState = 6;
            Midlet.frames(2);
            assertEquals("the summary", 7, GameCanvas.menuState);
            Midlet.press(Midlet.code(Canvas.FIRE));
            Midlet.frames(2);
        }
        assertEquals(stage, GameCanvas.stage);
        assertEquals(1, GameCanvas.gameState);
    }

    /** Scrolls to the command ship and clears what came before it. */
    private static GameObject ship() {
        // At scroll 339 * 8, one frame brings the ship. The air, ground and bullet layers are then
        // cleared, leaving the ship and its turrets.
        GameCanvas.scrollPos = 339 * 8;
        Midlet.frames(1);
        GameCanvas.clearLayer(GameCanvas.LAYER_AIR);
        GameCanvas.clearLayer(GameCanvas.LAYER_GROUND);
        GameCanvas.clearLayer(GameCanvas.LAYER_BULLETS);
        GameObject ship = PlayTest.firstOf(GameCanvas.LAYER_BOSS);
        assertNotNull(ship);
        return ship;
    }

    @Test
    public void aKeyOnTheSummaryStartsStageOneWithItsDialogue() {
        toStage(1);
        assertEquals(52, GameCanvas.mapRows);
        assertTrue(GameCanvas.dialogueShown);
        assertEquals(0, GameCanvas.dialogueIndex);
        Midlet.frames(62);
        assertEquals("the next pair", 2, GameCanvas.dialogueIndex);
    }

    @Test
    public void theShipsTurretsFireAndFallOneByOne() {
        toStage(1);
        GameObject ship = ship();
        // The ship enters with 18 turrets. After 90 frames it rests at centerY 36 and its turrets
        // are already firing.
        assertEquals(50200, ship.usage);
        assertEquals(18, GameCanvas.slotCounts[GameCanvas.LAYER_TURRETS]);
        Midlet.frames(90);
        assertEquals(36, ship.centerY);
        assertTrue("updateActor has them fire", GameCanvas.slotCounts[GameCanvas.LAYER_BULLETS] > 0);
        GameCanvas.clearLayer(GameCanvas.LAYER_BULLETS);
        // Turret 3 is forced to fire on the next frame and fires once (count 0). Its bullet takes
        // the width 16 set here and heads downward, and the turret keeps following the ship by
        // offsetY.
        GameObject child = ship.children[3];
        child.count = -1;
        child.deltaX = -1;
        child.width = 16;
        Midlet.frames(1);
        assertEquals("fires once", 0, child.count);
        GameObject bullet = PlayTest.firstOf(GameCanvas.LAYER_BULLETS);
        assertEquals(16, bullet.frameWidth);
        assertTrue("aimed down at the player", bullet.speedY > 0);
        assertEquals(ship.centerY + child.offsetY, child.centerY);
        // Damage 100 on the turret's slot marks it destroyed, drops the layer count from 18 to 17
        // and adds 200 points.
        int score = GameCanvas.totalScore;
        for (int slot = 0; slot < 18; slot++) {
            if (GameCanvas.sprites[GameCanvas.LAYER_TURRETS][slot] == child) {
                GameCanvas.damage(GameCanvas.LAYER_TURRETS, slot, 100);
            }
        }
        assertEquals(GameCanvas.KIND_DESTROYED, child.kind);
        assertEquals(17, GameCanvas.slotCounts[GameCanvas.LAYER_TURRETS]);
        assertEquals(score + 200, GameCanvas.totalScore);
    }

    @Test
    public void aShotPassesOverTheInactiveShipToTheTurretAboveIt() {
        toStage(1);
        GameObject ship = ship();
        // After 60 frames the ship is inactive. The player, invincible and lined up under turret
        // 11 at y 150, fires once, and 14 frames let the shot arrive. The shot passes the ship
        // without damage and hits turret 11, while turret 3 keeps health 4.
        Midlet.frames(60);
        GameObject turret = ship.children[11];
        int health = ship.health;
        GameCanvas.player.centerX = turret.centerX;
        GameCanvas.player.centerY = 150;
        GameCanvas.invincibleTimer = 1000;
        Midlet.press(Midlet.code(Canvas.FIRE));
        Midlet.frames(14);
        assertFalse(ship.active);
        assertEquals("the ship is not hit", health, ship.health);
        assertEquals("the turret is", 3, turret.health);
        assertEquals("the shot stops there", 4, ship.children[3].health);
    }

    @Test
    public void theBeamPushesThePlayerAsideAndCostsALife() {
        toStage(1);
        GameObject ship = ship();
        GameCanvas.invincibleTimer = 1000;
        Midlet.frames(90);
        // With variant 2, deltaX 0 and the player at (82, 150), two frames make the ship active
        // and push the player right of 82, with no life lost while invincible. The active ship
        // then takes 1 damage. With invincibility gone, three frames at x 82 cost a life (3 to 2).
        ship.variant = 2;
        ship.deltaX = 0;
        GameCanvas.player.centerX = 82;
        GameCanvas.player.centerY = 150;
        GameCanvas.invincibleTimer = 1000;
        Midlet.frames(2);
        assertTrue(ship.active);
        assertTrue("pushed aside", GameCanvas.player.centerX > 82);
        assertEquals(3, GameCanvas.lives);
        int health = ship.health;
        for (int slot = 0; slot < GameCanvas.sprites[GameCanvas.LAYER_BOSS].length; slot++) {
            if (GameCanvas.sprites[GameCanvas.LAYER_BOSS][slot] == ship) {
                GameCanvas.damage(GameCanvas.LAYER_BOSS, slot, 1);
            }
        }
        assertEquals("damaged while active", health - 1, ship.health);
        ship.deltaX = 0;
        GameCanvas.player.centerX = 82;
        GameCanvas.invincibleTimer = 0;
        Midlet.frames(3);
        assertEquals(2, GameCanvas.lives);
    }

    @Test
    public void theShipDestroyedWinsTheStage() {
        toStage(1);
        GameObject ship = ship();
        Midlet.frames(40);
        // At health 0, after 30 frames the ship is on variant 9 with every turret gone. Forty more
        // finish its explosion, and the summary comes 60 after that.
        ship.health = 0;
        Midlet.frames(30);
        assertEquals(9, ship.variant);
        assertEquals("its turrets go with it", 0, GameCanvas.slotCounts[GameCanvas.LAYER_TURRETS]);
        Midlet.frames(40);
        assertTrue(ship.explosionDone);
        Midlet.frames(60);
        assertEquals(7, GameCanvas.menuState);
    }

    @Test
    public void stageTwoHasNoWeaponsAndMeteorsCostALife() {
        toStage(2);
        // Stage 2 has four dialogue lines. After 30 frames, FIRE, the bomb key and an 8-frame hold
        // of 5 give no shot, no bomb used and no laser.
        assertEquals(4, MainGame.dialogueLines[GameCanvas.stage].length);
        assertTrue(GameCanvas.dialogueShown);
        Midlet.frames(30);
        GameCanvas.invincibleTimer = 0;
        Midlet.press(Midlet.code(Canvas.FIRE));
        Midlet.press(Canvas.KEY_NUM0);
        Midlet.hold(Canvas.KEY_NUM5, 8);
        Midlet.frames(1);
        assertEquals(0, GameCanvas.slotCounts[GameCanvas.LAYER_SHOTS]);
        assertEquals(1, GameCanvas.bombs);
        assertEquals(0, GameCanvas.fireFlash);
        // The first ground object is a meteor. Moved onto the ship, it costs a life within two
        // frames.
        GameObject meteor = PlayTest.firstOf(GameCanvas.LAYER_GROUND);
        assertEquals(GameCanvas.KIND_METEOR, meteor.kind);
        meteor.posX = (short) (GameCanvas.player.centerX * 8);
        meteor.posY = (short) (GameCanvas.player.centerY * 8);
        Midlet.frames(2);
        assertEquals(2, GameCanvas.lives);
    }

    @Test
    public void stageTwoIsWonAtTheEndOfItsMap() {
        toStage(2);
        GameCanvas.invincibleTimer = 1000;
        // Scroll is set 40 short of (mapHeight - 208) * 8. Within 30 frames the player has left
        // normal control, and 60 later the summary shows.
        GameCanvas.scrollPos = (GameCanvas.mapHeight - 208) * 8 - 40;
        Midlet.frames(30);
        assertFalse("flying off", GameCanvas.player.variant == 1);
        Midlet.frames(60);
        assertEquals(7, GameCanvas.menuState);
    }

    @Test
    public void afterStageTwoTheTrialEndsThenTheScoreIsRanked() {
        toStage(2);
        // Stage 2 is won with 30000. FIRE on its summary opens the trial ending, menuState 9,
        // instead of a next stage. Twenty frames and FIRE lead to gameState 7, then a frame later
        // to name entry, with the score at the top of the table and entryStages[0] at 4.
        GameCanvas.totalScore = 30000;
        GameCanvas.gameState = 5;
        GameCanvas.menuState = 6;
        Midlet.frames(2);
        Midlet.press(Midlet.code(Canvas.FIRE));
        assertEquals("the trial ending", 9, GameCanvas.menuState);
        Midlet.frames(20);
        Midlet.press(Midlet.code(Canvas.FIRE));
        assertEquals(7, GameCanvas.gameState);
        Midlet.frames(1);
        assertEquals("name entry", 8, GameCanvas.menuState);
        assertEquals(30000, GameCanvas.highScores[0]);
        assertEquals(4, GameCanvas.entryStages[0]);
    }
}
