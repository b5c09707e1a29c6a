/*
 * Entry point for the Java ME runtime. Construction stores the instance statically and builds the
 * GameCanvas. The startApp, pauseApp and destroyApp methods forward to its startGame, resetTimers
 * and stopGame, and startApp can run again after a pause.
 */
package mac;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SkyFortress extends MIDlet {

	static SkyFortress instance;
        static GameCanvas game;

        static long appId = 11260230;

        public SkyFortress() {
                instance = this;
                game = new GameCanvas();
        }

        public void destroyApp(boolean unconditional) {
	        game.stopGame();
        	Display.getDisplay(this).setCurrent(null);
        	notifyDestroyed();
	}

	public void pauseApp() {
                game.resetTimers();
    	}

    	public void startApp() {
                game.startGame();
    	}

}
