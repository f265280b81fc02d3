/*
 * Kills the player three times on stage 0, by setting energy to 0 and by dropping him off the map.
 * It then takes each exit from the options screen in turn: continue, back to the main menu, and
 * quit.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Energy at 0, or a fall out of the map, plays the death and opens the options screen. */
public class DeathTest
{
    private static void dies()
    {
        Phone.waitForState(MainCanvas.STATE_STAGE_END);
        Phone.waitForState(MainCanvas.STATE_OPTIONS);
        assertEquals(0, Phone.game().player.hitPoints);
    }

    @Test
    public void deathLeadsToOptionsThatContinueGoToTheMenuOrQuit()
    {
        Phone.bootToMainMenu();
        Phone.playStage(0);
        Phone.game().player.hitPoints = 0;
        dies();
        assertEquals("nothing is saved by dying", 0, Phone.game().stage);
        // Continue reloads the stage.
        Phone.press(MainCanvas.KEY_FIRE);
        Phone.skipStory();
        assertEquals(0, Phone.game().stage);
        assertEquals(Phone.game().player.maxHitPoints, Phone.game().player.hitPoints);

        Phone.clearEnemies();
        // mapSize[1] counts tiles of 16 pixels, so this y is the bottom edge of the map.
        int bottom = Phone.game().camera.mapSize[1] * 16;
        Phone.placePlayer(300, bottom);
        dies();
        Phone.press(MainCanvas.KEY_UP);
        Phone.press(MainCanvas.KEY_DOWN);
        Phone.press(MainCanvas.KEY_DOWN);
        Phone.press(MainCanvas.KEY_5);
        assertEquals(MainCanvas.STATE_MAIN_MENU, MainCanvas.currentState);

        Phone.playStage(0);
        Phone.game().player.hitPoints = 0;
        dies();
        Phone.press(MainCanvas.KEY_UP);
        // The left soft key picks the highlighted option, as KEY_5 did above, and here that option
        // quits. The test therefore waits for GameMIDlet.app to become null.
        Phone.display().keyPressed(MainCanvas.KEY_SOFT_LEFT);
        Phone.waitUntilDestroyed();
    }
}
