/*
 * Runs the MIDlet lifecycle: the first startApp loads settings, builds the GameScreen and shows
 * the intro scene; pause only silences sounds when configured, and destroy releases the screen.
 */
import javax.microedition.midlet.MIDlet;

public class CardPack extends MIDlet {

	private boolean firstStart = true;
	private static GameScreen screen = null;

	public void startApp() {
		// startApp runs again after every resume, so the setup happens only once.
		if(firstStart){
			if(!ConfigReader.loadConfig())
				System.out.println("couldnt read boxal.inf in root directory");
			else
				System.out.println("read boxal.inf OK");
			firstStart = false;
			screen = GameScreen.init(new GameScreen(), this);
			if (screen == null) {
				notifyDestroyed();
			}else{
				GameScreen.setScene(new IntroScreen());
				screen.start();
			}
		}
	}

	public void pauseApp() {
		if(ConfigReader.pauseOnSuspend){
			screen.stopAllSounds();
		}
	}

	public void destroyApp(boolean unconditional) {
		GameScreen.releaseInstance();
		System.out.println("midlet destroyApp() called");
	}
}
