/*
 * Runs the game loop: the constructor starts a thread that, every frameDelay milliseconds, bumps
 * frameCount and asks the canvas to repaint, while startApp shows that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable
{
	static short frameDelay = 100;
	static int frameCount = 0;
	static GameMIDlet app;

	MainCanvas canvas = new MainCanvas();

	Thread thread;

	public GameMIDlet()
	{
		app = this;
		this.thread = new Thread(this);
		this.thread.start();
	}

	public void startApp()
	{
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {}

	public static void quit()
	{
		app.destroyApp(true);
		app.notifyDestroyed();
		// Clearing the static reference means quit can run only once.
		app = null;
	}

	public void run()
	{
		while (true)
		{
			try
			{
				frameCount++;
				Thread.sleep(frameDelay);
				canvas.repaint();
			} catch (Exception e) {}
		}
	}
}
