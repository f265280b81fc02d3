/*
 * Places the player on stage 0 with no enemies, holds keys, and polls activeState, posX and posY
 * as frames pass. Each test starts at x 14 on the row 12 floor through placePlayer, which also
 * sets state 9. The walk, the landing and the climbs each end in that state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The detective's moves on stage 0 and the camera that follows him. */
public class MoveTest
{
    /**
     * These are the feet y values one pixel above tile rows 12 and 18: 191 and 287.
     */
    private static final int ROW12 = 12 * 16 - 1;
    private static final int ROW18 = 18 * 16 - 1;

    @BeforeClass
    public static void playStageZero()
    {
        Phone.bootToMainMenu();
        Phone.playStage(0);
        // Moves are tried where no enemy interferes.
        Phone.clearEnemies();
    }

    @Before
    public void standingOnTheFloorLeft()
    {
        Phone.placePlayer(14, ROW12);
    }

    private static Player player()
    {
        return Phone.game().player;
    }

    private static void waitForPlayerState(final int state)
    {
        Phone.waitFor("player state " + state, new Phone.Condition()
        {
            public boolean holds()
            {
                return player().activeState == state;
            }
        });
    }

    @Test
    public void walksWhileAKeyIsHeldAndTheCameraFollows()
    {
        // The camera may still be moving after the player is placed, so the walk starts only once
        // cameraX reaches 0.
        Phone.waitFor("the camera settles at the left edge", new Phone.Condition()
        {
            public boolean holds()
            {
                return TileMap.cameraX == 0;
            }
        });
        Phone.hold(MainCanvas.KEY_RIGHT);
        Phone.frames(20);
        Phone.release(MainCanvas.KEY_RIGHT);
        Phone.frames(2);
        assertEquals(9, player().activeState);
        assertFalse(player().facingLeft);
        // Twenty frames of walking must carry the player more than 40 pixels past x 14.
        assertTrue("walked right", player().posX > 14 + 40);
        assertTrue("camera followed", TileMap.cameraX > 0);
        int x = player().posX;
        // KEY_4 walks left as LEFT does.
        Phone.hold(MainCanvas.KEY_4);
        Phone.frames(4);
        Phone.release(MainCanvas.KEY_4);
        assertTrue("faces and walks left", player().facingLeft && player().posX < x);
    }

    @Test
    public void jumpsUpAndLandsAgain()
    {
        Phone.press(MainCanvas.KEY_UP);
        Phone.waitFor("the player rises", new Phone.Condition()
        {
            public boolean holds()
            {
                // Rising more than 10 pixels shows a jump rather than a step, and the landing must
                // come back to exactly ROW12.
                return player().posY < ROW12 - 10;
            }
        });
        waitForPlayerState(9);
        assertEquals(ROW12, player().posY);
    }

    @Test
    public void crouchesLowerAndSlidesAfterTurning()
    {
        Phone.press(MainCanvas.KEY_DOWN);
        waitForPlayerState(4);
        Phone.frames(2);
        assertEquals(30, player().bodyHeight);
        // Facing right, right slides at once; left first turns, a second left slides.
        Phone.press(MainCanvas.KEY_LEFT);
        assertTrue(player().facingLeft);
        // The first left only turns the player, and he stays in crouch state 4.
        assertEquals(4, player().state);
        int x = 100;
        Phone.placePlayer(x, ROW12);
        // KEY_8 crouches like DOWN. facingLeft is forced, so the first KEY_6 only turns him, and
        // the second starts the slide in state 24.
        Phone.press(MainCanvas.KEY_8);
        waitForPlayerState(4);
        player().facingLeft = true;
        Phone.press(MainCanvas.KEY_6);
        assertFalse(player().facingLeft);
        Phone.press(MainCanvas.KEY_6);
        waitForPlayerState(24);
        Phone.waitFor("the slide ends", new Phone.Condition()
        {
            public boolean holds()
            {
                return player().activeState != 24;
            }
        });
        // The slide must carry the player more than 40 pixels from x 100.
        assertTrue("slid right", player().posX > x + 40);
    }

    @Test
    public void climbsTheLadderAndOverItsTop()
    {
        // The ladder in column 7 leads from the floor of row 18 up through row 12.
        Phone.placePlayer(7 * 16 - 1, ROW18);
        Phone.hold(MainCanvas.KEY_UP);
        // Holding up in the ladder's column gives state 20. Holding it further must carry him over
        // the top and stand him exactly on ROW12.
        waitForPlayerState(20);
        Phone.waitFor("the player climbs over the top", new Phone.Condition()
        {
            public boolean holds()
            {
                return player().activeState == 9 && player().posY == ROW12;
            }
        });
        Phone.release(MainCanvas.KEY_UP);
        // And down again: crouch over the ladder, then down.
        Phone.press(MainCanvas.KEY_DOWN);
        // Down at the ladder's top first crouches him in state 4. Holding down then climbs him to
        // the row 18 floor.
        waitForPlayerState(4);
        Phone.hold(MainCanvas.KEY_DOWN);
        Phone.waitFor("the player climbs down", new Phone.Condition()
        {
            public boolean holds()
            {
                return player().activeState == 9 && player().posY == ROW18;
            }
        });
        Phone.release(MainCanvas.KEY_DOWN);
    }
}
