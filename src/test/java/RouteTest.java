/*
 * Plays stage 0 through key input alone: after clearing enemies, the player walks to five ladders
 * in turn and climbs each to a given floor, then holds right until the stage ends, and the test
 * checks that stage 1 is loaded. The helpers wait on the player's position or activeState instead
 * of counting frames, so each step ends only when the game shows it is done.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Stage 0 is played from its spawn down its ladders to the exit, and stage 1 loads. */
public class RouteTest
{
    private static Player player()
    {
        return Phone.game().player;
    }

    private static void walkTo(final int x)
    {
        // The direction is fixed at the start, and the hold ends once the player is within 20
        // pixels of x on the approach side.
        final int key = x > player().posX ? MainCanvas.KEY_RIGHT : MainCanvas.KEY_LEFT;
        Phone.hold(key);
        Phone.waitFor("the player walks to x " + x, new Phone.Condition()
        {
            public boolean holds()
            {
                return key == MainCanvas.KEY_RIGHT ? player().posX >= x - 20 : player().posX <= x + 20;
            }
        });
        Phone.release(key);
        // The first steps of a walk are short: taps finish the way.
        for (int i = 0; i < 40 && Math.abs(player().posX - x) > 3; ++i)
        {
            int tap = x > player().posX ? MainCanvas.KEY_RIGHT : MainCanvas.KEY_LEFT;
            Phone.hold(tap);
            Phone.frames(1);
            Phone.release(tap);
            Phone.frames(1);
        }
    }

    /** Walks to a ladder's column and climbs it up or down to the floor of a row. */
    private static void ladder(int column, final int row)
    {
        // A ladder in column c is aimed at x = c * 16 - 1; column 7 gives 111.
        walkTo(column * 16 - 1);
        Phone.waitFor("the player stands", new Phone.Condition()
        {
            public boolean holds()
            {
                return player().activeState == 9;
            }
        });
        // The floor of row r is y = r * 16 - 1, so row 18 gives 287; a floor below the player
        // means climbing down.
        int key = row * 16 - 1 > player().posY ? MainCanvas.KEY_DOWN : MainCanvas.KEY_UP;
        if (key == MainCanvas.KEY_DOWN)
        {
            Phone.press(MainCanvas.KEY_DOWN);
            Phone.waitFor("the player crouches", new Phone.Condition()
            {
                public boolean holds()
                {
                    return player().activeState == 4;
                }
            });
        }
        Phone.hold(key);
        Phone.waitFor("the player reaches row " + row, new Phone.Condition()
        {
            public boolean holds()
            {
                // The climb ends only when the player is in state 9 and exactly on that floor's y.
                return player().activeState == 9 && player().posY == row * 16 - 1;
            }
        });
        Phone.release(key);
    }

    @Test
    public void stageZeroIsPlayedFromItsSpawnToItsExit()
    {
        Phone.bootToMainMenu();
        Phone.press(MainCanvas.KEY_FIRE);
        Phone.skipStory();
        Phone.clearEnemies();
        ladder(7, 18);
        ladder(9, 25);
        ladder(7, 29);
        ladder(4, 33);
        ladder(50, 29);
        Phone.hold(MainCanvas.KEY_RIGHT);
        Phone.waitForState(MainCanvas.STATE_STAGE_END);
        Phone.release(MainCanvas.KEY_RIGHT);
        Phone.skipStory();
        assertEquals(1, Phone.game().stage);
    }
}
