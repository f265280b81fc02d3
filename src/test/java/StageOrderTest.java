/*
 * Forces a win on each stage in the listed order by setting the stage and the STAGE_END state on
 * the event thread, then checks which stage comes next. After the last stage in the list, 7, the
 * game must reach game over instead of the progress screen.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageOrderTest
{
    @Test
    public void wonStagesFollowTheGamesOrderAndTheBossEndsIt()
    {
        Phone.bootToMainMenu();
        Phone.playStage(0);
        final int[] order = {0, 1, 2, 9, 10, 11, 8, 3, 4, 5, 6, 7};
        for (int i = 0; i < order.length; ++i)
        {
            final int stage = order[i];
            Phone.onEventThread(new Runnable()
            {
                public void run()
                {
                    GameScreen2 game = Phone.game();
                    game.stage = (byte) stage;
                    game.player.hitPoints = 10;
                    // The stage, the hit points, the redraw flag and the state change are all set
                    // in one step on the event thread.
                    game.combat.needsRedraw = true;
                    MainCanvas.setState(MainCanvas.STATE_STAGE_END);
                }
            });
            Phone.waitFor("stage " + stage + " is won", new Phone.Condition()
            {
                public boolean holds()
                {
                    return MainCanvas.currentState == MainCanvas.STATE_PROGRESS || MainCanvas.currentState == MainCanvas.STATE_GAME_OVER;
                }
            });
            // Each win except the last must load the next stage in the list before its story is
            // skipped.
            if (i + 1 < order.length)
            {
                assertEquals(order[i + 1], Phone.game().stage);
                Phone.skipStory();
            }
            else
            {
                assertEquals(MainCanvas.STATE_GAME_OVER, MainCanvas.currentState);
            }
        }
    }
}
