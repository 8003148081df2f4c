package client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppManager;
import unnamed.GameApp;

public class AppMIDlet extends MIDlet {

	/**
     * Creates the application and registers it with the AppManager.
     */
    public AppMIDlet() {
		// The application object must be registered before startApp runs, since startApp and
		// pauseApp reach it only through the AppManager.
		AppManager.setInstance(new GameApp(this));
	}

    /**
     * Start the AppManager and display the Engine or current screen.
     */
	protected void startApp() {
		AppManager.getInstance().start();
		// keep the current screen if one is already shown
		Display display = Display.getDisplay(this);
		// Re-setting the shown screen on resume keeps a dialog or form that was open when the
		// MIDlet was paused, instead of returning to the engine.
		if (display.getCurrent() != null)
			display.setCurrent(display.getCurrent());
		// otherwise show the engine screen
		else
			display.setCurrent(AppManager.getEngine());
    }

    /**
     * Stops the engine while the application is paused.
     */
    protected void pauseApp() {
    	AppManager.stopEngine();
    }

    /**
     * Pauses the application instance before the MIDlet is destroyed.
     */
    protected void destroyApp(boolean unconditional) {
    	AppManager.getInstance().pause();
    }

    /**
     * Destroys the MIDlet and notifies the platform that it is destroyed.
     */
    public void quitApp() {
        // destroyApp only pauses the application; notifyDestroyed must follow so the platform ends
        // the MIDlet.
        destroyApp(true);
        notifyDestroyed();
    }

}
