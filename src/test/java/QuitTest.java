/*
 * Boots to the main menu, goes up to its last item, chooses it with key 5, and checks the host no
 * longer runs this game's MIDlet.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest
{
    @Test
    public void lastMainMenuItemTellsTheHostTheMidletIsDestroyed()
    {
        Phone.bootToMainMenu();
        Phone.press(MainCanvas.KEY_UP);
        Phone.display().keyPressed(MainCanvas.KEY_5);
        Phone.waitUntilDestroyed();
        // The host has gone back to its launcher.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
    }
}
