import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Gamelet extends MIDlet {
    static Gamelet instance;
    private GameCanvas canvas;

    public Gamelet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    /**
     * An interruption, such as a call, opens the pause screen; while it shows, another changes nothing.
     */
    protected void pauseApp() {
        if (GameScreen2.currentState != 6) {
            GameScreen2.setPendingState(6);
        }
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.requestStop();
    }
}
