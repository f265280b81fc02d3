import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMIDlet in MicroEmulator's in-process host, with the system class loader, so a test sees
 * the very classes the MIDlet runs, and presses keys on it as a player would.
 */
final class Phone
{
    /**
     * Polled on the test thread, not on the host's event thread.
     */
    interface Condition
    {
        boolean holds();
    }

    /**
     * Set once the canvas shows; display() and sync() need it.
     */
    private static GameMIDlet midlet;

    private Phone() {}

    /** Starts the MIDlet in the host and waits until its canvas is showing. */
    static void boot()
    {
        // A shorter frame delay only makes the game's own frame loop tick faster.
        GameMIDlet.frameDelay = 10;
        Thread host = new Thread(new Runnable()
        {
            public void run()
            {
                // With the system class loader the host runs the same classes whose static fields
                // the tests read and write.
                Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet"});
            }
        });
        // A daemon thread does not keep the test JVM alive after the tests end.
        host.setDaemon(true);
        host.start();
        started();
    }

    /** Waits until a MIDlet the host started shows its canvas. */
    static void started()
    {
        waitFor("the MIDlet starts", new Condition()
        {
            public boolean holds()
            {
                // All three must hold: the MIDlet exists, its canvas exists, and the canvas is
                // showing.
                return GameMIDlet.app != null && MainCanvas.instance != null && MainCanvas.instance.isShown();
            }
        });
        midlet = GameMIDlet.app;
    }

    /** Boots and lets the splashes and the opening play, then a key opens the main menu. */
    static void bootToMainMenu()
    {
        boot();
        toOpeningEnd();
    }

    static void toOpeningEnd()
    {
        waitFor("the opening reaches its last frame", new Condition()
        {
            public boolean holds()
            {
                // A key before frame 54 is ignored, so it is sent only from there.
                return MainCanvas.currentState == MainCanvas.STATE_OPENING && MainCanvas.frame >= 54;
            }
        });
        press(MainCanvas.KEY_5);
        waitForState(MainCanvas.STATE_MAIN_MENU);
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key, then waits until the host has handled both. */
    static void press(int key)
    {
        hold(key);
        release(key);
    }

    static void hold(int key)
    {
        // sync after each key, so the next step sees the key handled.
        display().keyPressed(key);
        sync();
    }

    static void release(int key)
    {
        display().keyReleased(key);
        sync();
    }

    /** Waits until every event queued before it, keys and paints, has run on the host's thread. */
    static void sync()
    {
        // callSerially runs the latch only after every earlier event, so its count-down proves
        // they have run.
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable()
        {
            public void run()
            {
                done.countDown();
            }
        });
        try
        {
            // A host that does not answer within 10 seconds fails the test instead of hanging it.
            if (!done.await(10, TimeUnit.SECONDS))
            {
                throw new AssertionError("the host's event thread does not answer");
            }
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Runs code on the host's event thread, between two frames. */
    static void onEventThread(final Runnable code)
    {
        // The code runs between frames, so game state is never changed mid-frame; the sync that
        // follows returns only after it ran.
        Display.getDisplay(midlet).callSerially(code);
        sync();
    }

    static void waitForState(final byte state)
    {
        waitFor("state " + state, new Condition()
        {
            public boolean holds()
            {
                return MainCanvas.currentState == state;
            }
        });
    }

    static void waitFor(String what, Condition condition)
    {
        // Every wait fails after 30 seconds, polling every 5 ms; the message names the state the
        // canvas is in.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting until " + what + " (state " + MainCanvas.currentState + ")");
            }
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    static GameScreen2 game()
    {
        return MainCanvas.instance.game;
    }

    /** Goes back to the main menu the way the in-game menu does, unless it is showing already. */
    static void toMainMenu()
    {
        if (MainCanvas.currentState != MainCanvas.STATE_MAIN_MENU)
        {
            onEventThread(new Runnable()
            {
                public void run()
                {
                    // Images are cleared before the state change, as the in-game menu does.
                    ImageDraw.clearAllImages();
                    MainCanvas.setState(MainCanvas.STATE_MAIN_MENU);
                }
            });
        }
    }

    /** Loads a stage through the loading screen, as the stage order does, and plays its story out. */
    static void playStage(final int stage)
    {
        onEventThread(new Runnable()
        {
            public void run()
            {
                // The stage is stored as a byte; values above 127 wrap.
                game().stage = (byte) stage;
                MainCanvas.setState(MainCanvas.STATE_PROGRESS);
            }
        });
        skipStory();
    }

    /** Leaves the stage without enemies, for jobs that are tried where none interferes. */
    static void clearEnemies()
    {
        onEventThread(new Runnable()
        {
            public void run()
            {
                game().enemies = new character[0];
            }
        });
    }

    /** Waits until the MIDlet has told the host it is destroyed. */
    static void waitUntilDestroyed()
    {
        waitFor("the MIDlet is destroyed", new Condition()
        {
            public boolean holds()
            {
                return GameMIDlet.app == null;
            }
        });
    }

    /** Presses fire until play begins. */
    static void skipStory()
    {
        waitFor("play begins", new Condition()
        {
            public boolean holds()
            {
                // Fire is pressed only on story text; the loading and entry screens are waited
                // through.
                if (MainCanvas.currentState == MainCanvas.STATE_STORY_TEXT)
                {
                    press(MainCanvas.KEY_FIRE);
                }
                return MainCanvas.currentState == MainCanvas.STATE_GAME;
            }
        });
        // Two frames, so the stage has started playing when this returns.
        frames(2);
    }

    /** Puts the player's feet at a place, between two frames. */
    static void placePlayer(final int x, final int y)
    {
        onEventThread(new Runnable()
        {
            public void run()
            {
                game().player.posX = x;
                game().player.posY = y;
                game().player.setState((byte) 9);
            }
        });
        // Two frames, so the game has acted on the new place.
        frames(2);
    }

    /** Waits for the given number of the game's frames to pass. */
    static void frames(int count)
    {
        // The target is fixed before waiting; frameCount is counted by the game.
        final int end = GameMIDlet.frameCount + count;
        waitFor(count + " frames", new Condition()
        {
            public boolean holds()
            {
                return GameMIDlet.frameCount >= end;
            }
        });
        // sync also waits out events queued during those frames.
        sync();
    }
}
