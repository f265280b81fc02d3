import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stage 7: the boss hunts the player; debris from the switches brings it down and the game ends. */
public class BossTest
{
    /**
     * 11 * 16 - 1 = 175 is the last pixel line above tile row 11, with 16-pixel tiles; the
     * player's feet go there.
     */
    private static final int FLOOR = 11 * 16 - 1;

    /**
     * The stage is loaded once; the single test plays it from start to finish.
     */
    @BeforeClass
    public static void playTheBoss()
    {
        Phone.bootToMainMenu();
        Phone.playStage(7);
    }

    private static short[] boss()
    {
        return Phone.game().boss;
    }

    private static Player player()
    {
        return Phone.game().player;
    }

    /** Puts the player at switch 1 with the boss ahead, then fires at the switch and again. */
    private static void throwDebris()
    {
        Phone.placePlayer(150, FLOOR);
        Phone.onEventThread(new Runnable()
        {
            public void run()
            {
                // Full hit points, so the beam damage seen earlier does not end the run at the
                // switch.
                player().hitPoints = player().maxHitPoints;
                // No shot or beam interrupts the player at the switch.
                player().hitCooldown = 100;
                // Arrows and shots already in flight are removed so none reaches the player at the
                // switch.
                GameScreen2.arrows.removeAllElements();
                GameScreen2.enemyShots.removeAllElements();
                player().facingLeft = false;
                // Re-arms switch 1; the first debris hit sets it back to 0, so the second throw
                // needs this too.
                Phone.game().switches[1][2] = 1;
                // The boss goes 60 pixels to the right, the side the player faces.
                boss()[0] = (short) (player().posX + 60);
                // Clears boss()[2], whose value 2 marks the beam in the test below.
                boss()[2] = 0;
            }
        });
        // Fire is held until state 38, then released and pressed once more: the second press
        // throws the debris.
        Phone.hold(MainCanvas.KEY_FIRE);
        Phone.waitFor("the player stands at the switch", new Phone.Condition()
        {
            public boolean holds()
            {
                return player().activeState == 38;
            }
        });
        Phone.release(MainCanvas.KEY_FIRE);
        Phone.press(MainCanvas.KEY_FIRE);
    }

    @Test
    public void theBossHuntsFiresItsBeamAndItsMissilesAndDebrisBringsItDown()
    {
        Phone.placePlayer(150, FLOOR);
        Phone.waitFor("the boss fires its beam over the player", new Phone.Condition()
        {
            public boolean holds()
            {
                return boss()[2] == 2;
            }
        });
        // The beam must be within 9 pixels of posX + 9.
        assertTrue(Math.abs(boss()[0] - (player().posX + 9)) < 10);
        Phone.waitFor("the beam hurts the player", new Phone.Condition()
        {
            public boolean holds()
            {
                return player().hitPoints < player().maxHitPoints;
            }
        });
        Phone.waitFor("it fires missiles at the drop targets", new Phone.Condition()
        {
            public boolean holds()
            {
                // Either eight arrows are out or boss()[2] has reached 1; either one passes.
                return GameScreen2.arrows.size() == 8 || boss()[2] == 1;
            }
        });

        // Fire at a switch, then fire again: debris flies up at the boss.
        throwDebris();
        Phone.waitFor("the debris hits the boss", new Phone.Condition()
        {
            public boolean holds()
            {
                return boss()[4] == 5;
            }
        });
        assertEquals(0, Phone.game().switches[1][2]);

        // With boss()[4] at 1, the next debris hit is expected to end the stage.
        boss()[4] = 1;
        throwDebris();
        // Stage end comes first; the game-over text and the main menu follow.
        Phone.waitForState(MainCanvas.STATE_STAGE_END);
        // The game end scrolls its text and returns to the main menu.
        Phone.waitForState(MainCanvas.STATE_GAME_OVER);
        Phone.waitForState(MainCanvas.STATE_MAIN_MENU);
    }
}
