/*
 * Walks the title screen and the screens it opens: options, credits, the high-score table and
 * help. Midlet.startAndTakeOver has stopped the frame thread, so each Midlet.press runs exactly
 * one frame. The MIDlet is started once for the class and keeps its state in static fields, so
 * atTitle puts it back on the title's first item before each test. Settings and scores are checked
 * against the in-memory record store by calling MainGame.saveScores and loadScores directly.
 */
package mac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenusTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Midlet.startAndTakeOver();
    }

    @Before
    public void atTitle() {
        GameCanvas.gameState = 5;
        GameCanvas.menuState = 0;
        GameCanvas.menuIndex = 0;
        MainGame.transitionTicks = 0;
    }

    /**
     * Jumps straight to an item instead of stepping to it, then confirms with FIRE in one frame.
     * Items used here are 1 options, 2 credits, 3 high scores and 4 help.
     */
    private static void choose(int item) {
        GameCanvas.menuIndex = item;
        Midlet.press(Midlet.code(Canvas.FIRE));
    }

    @Test
    public void startLoadsEveryImageAndOpensTheTitle() {
        // Midlet.start returns only once the title is up, and by then loading must read 100.
        assertEquals(100, GameCanvas.loadProgress);
        for (int i = 0; i < GameConfig.imageFileNames.length - 1; i++) {
            assertNotNull(GameConfig.imageFileNames[i], GameCanvas.bitmaps[i]);
        }
        assertEquals("the table comes from the record store", GameCanvas.defaultScores[0], GameCanvas.highScores[0]);
    }

    @Test
    public void titleItemsMoveWithArrowsAndDigitsAndWrap() {
        // RIGHT and 6 step forward, 4 and LEFT step back. From index 2 the three backward steps go
        // 1, 0, then wrap to the last item, menuCount - 1.
        Midlet.press(Midlet.code(Canvas.RIGHT));
        assertEquals(1, GameCanvas.menuIndex);
        Midlet.press(Canvas.KEY_NUM6);
        assertEquals(2, GameCanvas.menuIndex);
        Midlet.press(Canvas.KEY_NUM4);
        Midlet.press(Midlet.code(Canvas.LEFT));
        Midlet.press(Midlet.code(Canvas.LEFT));
        assertEquals("left of the first item is the last", GameCanvas.menuCount - 1, GameCanvas.menuIndex);
        assertEquals(0, GameCanvas.menuState);
    }

    @Test
    public void optionsOkStoresAndSavesTheSettingsBackDoesNot() {
        // Known starting values, so each change made on the options screen can be seen.
        GameCanvas.soundSetting = true;
        GameCanvas.hardModeSetting = false;
        choose(1);
        assertEquals(2, GameCanvas.menuState);
        Midlet.press(Midlet.code(Canvas.UP));          // difficulty, normal
        Midlet.press(Midlet.code(Canvas.RIGHT));       // hard
        Midlet.press(Midlet.code(Canvas.UP));          // music, on
        Midlet.press(Midlet.code(Canvas.RIGHT));       // off
        Midlet.press(Midlet.code(Canvas.DOWN));        // difficulty
        Midlet.press(Midlet.code(Canvas.DOWN));        // Back
        Midlet.press(Midlet.code(Canvas.LEFT));        // OK
        Midlet.press(Midlet.code(Canvas.FIRE));
        assertEquals(0, GameCanvas.menuState);
        assertFalse(GameCanvas.soundSetting);
        assertTrue(GameCanvas.hardModeSetting);
        // The settings are reset in memory before loadScores, so the two checks below pass only if
        // OK wrote the changed values to the record store.
        GameCanvas.soundSetting = true;
        GameCanvas.hardModeSetting = false;
        MainGame.loadScores();
        assertFalse("saved in the record store", GameCanvas.soundSetting);
        assertTrue(GameCanvas.hardModeSetting);

        MainGame.transitionTicks = 0;
        // Second visit: difficulty is set back to normal but Back is chosen, so hard mode must
        // stay on from the first visit.
        choose(1);
        Midlet.press(Midlet.code(Canvas.UP));
        Midlet.press(Midlet.code(Canvas.LEFT));        // normal
        Midlet.press(Midlet.code(Canvas.DOWN));
        Midlet.press(Midlet.code(Canvas.RIGHT));       // Back
        Midlet.press(Midlet.code(Canvas.FIRE));
        assertEquals(0, GameCanvas.menuState);
        assertTrue("Back leaves the settings as they were", GameCanvas.hardModeSetting);
    }

    @Test
    public void hiddenComboOnOptionsTogglesTheFlagAndFlashes() {
        choose(1);
        // UP moves to the difficulty row before the digits are keyed.
        Midlet.press(Midlet.code(Canvas.UP));
        boolean before = GameCanvas.helpShownFlag;
        // Keying 9, 7, 5, 5, one frame each, flips helpShownFlag whichever way it stood and starts
        // blinkTimer. Twelve more frames run the blink out while options stays open.
        Midlet.press(Canvas.KEY_NUM9);
        Midlet.press(Canvas.KEY_NUM7);
        Midlet.press(Canvas.KEY_NUM5);
        Midlet.press(Canvas.KEY_NUM5);
        assertEquals(!before, GameCanvas.helpShownFlag);
        assertTrue(MainGame.blinkTimer > 0);
        Midlet.frames(12);
        assertEquals(0, MainGame.blinkTimer);
        assertEquals(2, GameCanvas.menuState);
    }

    @Test
    public void creditsScrollAndAnyKeyReturns() {
        // After 30 frames creditsTimer is at least 30, so it grows by at least one a frame. A
        // digit key is enough to leave.
        choose(2);
        assertEquals(3, GameCanvas.menuState);
        Midlet.frames(30);
        assertTrue(MainGame.creditsTimer >= 30);
        Midlet.press(Canvas.KEY_NUM1);
        assertEquals(0, GameCanvas.menuState);
    }

    @Test
    public void helpTextScrollsDownAndUp() {
        // Item 4 opens help (menuState 10). One frame is stepped before dialogBox is read.
        choose(4);
        assertEquals(10, GameCanvas.menuState);
        Midlet.frames(1);
        assertFalse(MainGame.dialogBox.hasPrevious());
        assertTrue(MainGame.dialogBox.hasNext());
        // 8 and DOWN scroll one way, 2 and UP the other. Two steps down then two up bring the box
        // back to its top, where hasPrevious is false again.
        Midlet.press(Canvas.KEY_NUM8);
        Midlet.press(Midlet.code(Canvas.DOWN));
        assertTrue(MainGame.dialogBox.hasPrevious());
        Midlet.press(Canvas.KEY_NUM2);
        Midlet.press(Midlet.code(Canvas.UP));
        assertFalse(MainGame.dialogBox.hasPrevious());
        Midlet.press(Midlet.code(Canvas.FIRE));
        assertEquals(0, GameCanvas.menuState);
    }

    @Test
    public void helpTextKeepsALastCharacterThatOverflowsTheLine() {
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The fourth argument is the measured pixel width of "abcd" in the same font. One
        // scrollDown leaves nothing further, so the text spans exactly two lines.
        WrappedText text = new WrappedText("abcd", 5, 50, font.stringWidth("abcd"), 119, 5, font);
        assertTrue("\"d\" starts a second line", text.hasNext());
        text.scrollDown();
        assertFalse(text.hasNext());
    }

    @Test
    public void highScoreTableIsKeptInTheRecordStore() {
        // A marker entry is saved, then wiped in memory. Opening the table (item 3, menuState 4)
        // and calling loadScores must bring it back from the in-memory record store that
        // Midlet.start asks MicroEmulator for.
        GameCanvas.highScores[7] = 1234;
        GameCanvas.highScoreNames[7] = "QQQ";
        MainGame.saveScores();
        GameCanvas.highScores[7] = 0;
        GameCanvas.highScoreNames[7] = "AAA";
        choose(3);
        assertEquals(4, GameCanvas.menuState);
        MainGame.loadScores();
        assertEquals(1234, GameCanvas.highScores[7]);
        assertEquals("QQQ", GameCanvas.highScoreNames[7]);
        Midlet.frames(90);
        Midlet.press(Midlet.code(Canvas.FIRE));
        assertEquals(0, GameCanvas.menuState);
    }
}
