/*
 * Boots the MIDlet and waits through the splash into the opening. It checks that a key opens the
 * main menu only once the opening has reached frame 54.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LaunchTest
{
    @Test
    public void splashesAndOpeningPassThenAKeyOpensTheMainMenu()
    {
        Phone.boot();
        Phone.waitForState(MainCanvas.STATE_ANIM_1);
        Phone.waitForState(MainCanvas.STATE_OPENING);
        // A key before the opening's last frame is ignored (frames at the game's own pace here).
        GameMIDlet.frameDelay = 100;
        Phone.press(MainCanvas.KEY_5);
        assertEquals(MainCanvas.STATE_OPENING, MainCanvas.currentState);
        // Restoring the short delay set by Phone.boot speeds up the wait for frame 54.
        GameMIDlet.frameDelay = 10;
        Phone.waitFor("the opening's last frame", new Phone.Condition()
        {
            public boolean holds()
            {
                return MainCanvas.frame >= 54;
            }
        });
        Phone.press(MainCanvas.KEY_5);
        Phone.waitForState(MainCanvas.STATE_MAIN_MENU);
    }
}
