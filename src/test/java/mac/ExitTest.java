/*
 * Checks that the title's exit item (index 5) ends the MIDlet. The frame thread keeps running
 * here, so the test sends the key pair and polls up to five seconds for MicroEmulator to drop the
 * MIDlet's context.
 */
package mac;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void titleExitItemEndsTheMidlet() throws Exception {
        Midlet.start();
        GameCanvas.menuIndex = 5;
        SkyFortress.game.keyPressed(Midlet.code(Canvas.FIRE));
        SkyFortress.game.keyReleased(Midlet.code(Canvas.FIRE));
        Midlet.waitFor(new Midlet.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(SkyFortress.instance) == null;
            }
        }, 5000);
        assertEquals(2, GameCanvas.gameState);
    }
}
