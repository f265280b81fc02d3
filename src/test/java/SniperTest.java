/*
 * Tests stage 8, where a lens moves over the scene and fire shoots at a single target sprite. The
 * class boots once, and each test starts the stage again from the main menu. shootTheTarget sets
 * GameScreen.offsetX and offsetY on every check until GameScreen.actionPending holds, then presses
 * fire. The kill count, energy and combat timer on the combat screen are set directly, so that a
 * win and a loss are reached quickly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Stage 8: the lens over the 240x220 scene, the target and its shots. */
public class SniperTest
{
    @BeforeClass
    public static void boot()
    {
        Phone.bootToMainMenu();
    }

    @Before
    public void playTheSniperStage()
    {
        Phone.toMainMenu();
        Phone.playStage(8);
    }

    private static GameScreen combat()
    {
        return Phone.game().combat;
    }

    /** Puts the lens on the target, as a player would aim, and fires. */
    private static void shootTheTarget()
    {
        final Enemy target = Phone.game().sprites;
        Phone.waitFor("the lens is on the target", new Phone.Condition()
        {
            public boolean holds()
            {
                short[] rect = Enemy.frameRects[0][target.frame];
                byte[] offset = Enemy.frameOffsets[0][target.frame];
                // Example: a frame 20 wide with an offset of 0 gives mapX - 30 + (10 + 0) / 2,
                // that is mapX - 25.
                GameScreen.offsetX = target.mapX - 30 + (rect[2] / 2 + offset[2]) / 2;
                // The vertical offset subtracts its half-size term where the horizontal one adds
                // it.
                GameScreen.offsetY = target.mapY - 30 - (rect[3] / 2 - offset[3]) / 2;
                return GameScreen.actionPending;
            }
        });
        Phone.press(MainCanvas.KEY_FIRE);
    }

    @Test
    public void theLensMovesAndAHitCountsAKillAndTheTargetReappears()
    {
        int x = GameScreen.offsetX;
        Phone.hold(MainCanvas.KEY_RIGHT);
        Phone.frames(3);
        Phone.release(MainCanvas.KEY_RIGHT);
        // Three frames of holding right must move the lens by at least 10 pixels.
        assertTrue(GameScreen.offsetX >= x + 10);
        final Enemy target = Phone.game().sprites;
        final int mapX = target.mapX;
        final int mapY = target.mapY;
        shootTheTarget();
        Phone.waitFor("a kill is counted", new Phone.Condition()
        {
            public boolean holds()
            {
                return combat().kills == 1;
            }
        });
        Phone.frames(1);
        // One frame after the kill, the target's state is 0 again and it has moved or shows frame
        // 6.
        assertEquals(0, target.state);
        assertTrue("it reappears at a spawn point", target.mapX != mapX || target.mapY != mapY || target.frame == 6);
    }

    @Test
    public void moreThanFifteenKillsWin()
    {
        // With 15 kills already counted, one more hit wins, and the next stage loaded is stage 3.
        combat().kills = 15;
        shootTheTarget();
        Phone.waitForState(MainCanvas.STATE_PROGRESS);
        assertEquals(3, Phone.game().stage);
        Phone.skipStory();
    }

    @Test
    public void theTargetsShotsFlashShakeAndCostEnergyUntilTheBarIsEmpty()
    {
        // A combat timer of 200 makes the target shoot on the next frame, and that shot takes
        // energy from 10 to 9.
        combat().combatTimer = 200;
        Phone.frames(1);
        assertEquals(9, combat().energy);
        assertTrue(Phone.game().camera.highlightActive || GameScreen2.shakeTimer > 0);
        combat().energy = 1;
        combat().combatTimer = 200;
        // With energy at 1, the next shot empties the bar and brings up the options screen.
        Phone.waitForState(MainCanvas.STATE_OPTIONS);
        // Continue starts the stage again with its counters at 0.
        Phone.press(MainCanvas.KEY_FIRE);
        Phone.skipStory();
        assertEquals(8, Phone.game().stage);
        assertEquals(10, combat().energy);
        assertEquals(0, combat().kills);
    }
}
