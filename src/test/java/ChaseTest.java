/*
 * Each test returns to the main menu and loads stage 9 afresh, so a win, a loss or moved cars from
 * one test never carry into the next. The tests drive the hero with held keys and check the timer,
 * steering, the meter, a push from another car, and both endings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Stage 9: the hero car chases the lead car against the clock. */
public class ChaseTest
{
    @BeforeClass
    public static void boot()
    {
        Phone.bootToMainMenu();
    }

    @Before
    public void playTheChase()
    {
        // A test may end in play, on stage 10 after a win, or on the options screen after a loss,
        // so the menu is restored before the stage is loaded.
        Phone.toMainMenu();
        Phone.playStage(9);
    }

    private static GameScreen combat()
    {
        return Phone.game().combat;
    }

    @Test
    public void theCarSteersTheMeterChangesAndTheOtherCarsPush()
    {
        int time = combat().timeLeft;
        Phone.frames(3);
        assertTrue("the timer runs", combat().timeLeft < time);
        int x = Phone.game().hero.posX;
        Phone.hold(MainCanvas.KEY_LEFT);
        Phone.frames(3);
        Phone.release(MainCanvas.KEY_LEFT);
        assertTrue(Phone.game().hero.posX < x);
        Phone.hold(MainCanvas.KEY_POUND);
        Phone.frames(10);
        Phone.release(MainCanvas.KEY_POUND);
        assertEquals("the meter tops out at 14", 14, combat().meter);
        int cameraY = TileMap.cameraY;
        Phone.frames(2);
        // At a full meter of 14, two frames must scroll the camera up by at least 2 * 14 = 28
        // pixels.
        assertTrue("the road scrolls with the meter", TileMap.cameraY <= cameraY - 2 * 14);
        Phone.hold(MainCanvas.KEY_STAR);
        Phone.frames(3);
        Phone.release(MainCanvas.KEY_STAR);
        assertTrue(combat().meter < 14);

        // Another car driving into the hero pushes it aside and slows it down.
        Phone.onEventThread(new Runnable()
        {
            public void run()
            {
                Player2 hero = Phone.game().hero;
                Player2 car = Phone.game().guards[1];
                // With gravity at 0 the car keeps the height it is given. Its posY is the hero's
                // posY plus TileMap.cameraY, so both cars overlap ten pixels apart.
                car.gravity = 0;
                car.posX = hero.posX + 10;
                car.posY = hero.posY + TileMap.cameraY;
            }
        });
        Phone.frames(1);
        assertEquals(2, combat().meter);
    }

    @Test
    public void touchingTheLeadCarWinsAndTheWarehouseLoads()
    {
        Phone.onEventThread(new Runnable()
        {
            public void run()
            {
                Player2 hero = Phone.game().hero;
                Player2 lead = Phone.game().guards[0];
                lead.posX = hero.posX;
                lead.posY = hero.posY + TileMap.cameraY - lead.gravity;
            }
        });
        Phone.waitForState(MainCanvas.STATE_PROGRESS);
        assertEquals(10, Phone.game().stage);
        Phone.skipStory();
    }

    @Test
    public void theTimerRunningOutLoses()
    {
        // With 2 left the timer runs out at once, and losing leaves stage 9 unchanged.
        combat().timeLeft = 2;
        Phone.waitForState(MainCanvas.STATE_OPTIONS);
        assertEquals(9, Phone.game().stage);
    }
}
