import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Reaching a stage's exit saves progress; the main menu loads it, in a new run of the MIDlet too. */
public class ProgressTest
{
    /**
     * Opened with createIfNecessary false, so this throws if nothing has been saved yet. The stage
     * is the first byte of record 1.
     */
    private static int savedStage() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("COMBAT", false);
        byte stage = store.getRecord(1)[0];
        store.closeRecordStore();
        return stage;
    }

    /**
     * Down moves from the first menu item to the one below it, which this test uses as the load
     * entry.
     */
    private static void loadFromTheMainMenu()
    {
        Phone.press(MainCanvas.KEY_DOWN);
        Phone.press(MainCanvas.KEY_FIRE);
        Phone.skipStory();
    }

    @Test
    public void theExitSavesAndLoadsTheNextStageWhichTheMenuResumesAfterARestart() throws Exception
    {
        Phone.bootToMainMenu();
        Phone.playStage(0);
        Phone.clearEnemies();
        // Stage 0's exit box stands at x 1116 on the floor of row 29.
        Phone.placePlayer(1116, 29 * 16 - 1);
        Phone.waitForState(MainCanvas.STATE_STAGE_END);
        Phone.waitForState(MainCanvas.STATE_PROGRESS);
        assertEquals(1, savedStage());
        Phone.skipStory();
        assertEquals(1, Phone.game().stage);
        assertEquals(14, Phone.game().player.posX);

        Phone.toMainMenu();
        // The stage is cleared first, so the next check shows the stage came from the store and
        // was not left in memory.
        Phone.game().stage = 0;
        loadFromTheMainMenu();
        assertEquals(1, Phone.game().stage);

        // A new run: quit, and the host starts the MIDlet again, from its first screen.
        GameMIDlet first = GameMIDlet.app;
        Phone.toMainMenu();
        Phone.press(MainCanvas.KEY_UP);
        Phone.display().keyPressed(MainCanvas.KEY_FIRE);
        Phone.waitUntilDestroyed();
        MainCanvas.setState(MainCanvas.STATE_ANIM_3);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Phone.started();
        // A new GameMIDlet instance proves the stage below can only come from the record store.
        assertNotSame(first, GameMIDlet.app);
        Phone.toOpeningEnd();
        // A fresh run starts at stage 0 until the saved stage is loaded.
        assertEquals(0, Phone.game().stage);
        loadFromTheMainMenu();
        assertEquals(1, Phone.game().stage);
    }
}
