/*
 * Entry point of the program: the first startApp builds and initializes one GameEngine in a static
 * field, and every start resumes it. pauseApp pauses the game, and destroyApp sets
 * GameCanvas.gameState to -1.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftGRIO extends MIDlet
{

    public static GameEngine game;
    public static GloftGRIO instance;

    public GloftGRIO()
    {
        instance = this;
    }

    public void startApp()
    {
        if(game == null)
        {
            game = new GameEngine(this, Display.getDisplay(this));
            game.initGame();
        }
        game.resumeGame();
    }

    public void pauseApp()
    {
        game.pauseGame();
    }

    public void destroyApp(boolean flag)
    {
        if(game != null)
        {
            GameEngine current = game;
            GameCanvas.gameState = -1;
        }
    }
}
