/*
 * Checks a new game through loading, the typed story text, pause, the in-game menu, and a screen
 * covering the canvas. Each test starts from the main menu, where fire on item 0 begins stage 0.
 * Several tests end in play, so toMainMenu runs before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** New game, story text, pause, the in-game menu and the incoming-call screen. */
public class PlayTest
{
    @BeforeClass
    public static void toMainMenu()
    {
        Phone.bootToMainMenu();
    }

    @Before
    public void fromTheMainMenu()
    {
        Phone.toMainMenu();
    }

    private static void newGameToPlay()
    {
        // Fire on main menu item 0 starts a new game.
        Phone.press(MainCanvas.KEY_FIRE);
        Phone.skipStory();
    }

    @Test
    public void newGameLoadsStageZeroThroughLoadingTransitionAndStory()
    {
        Phone.press(MainCanvas.KEY_FIRE);
        Phone.waitForState(MainCanvas.STATE_PROGRESS);
        Phone.waitForState(MainCanvas.STATE_STAGE_ENTER);
        Phone.waitForState(MainCanvas.STATE_STORY_TEXT);
        assertEquals(0, Phone.game().stage);
        assertEquals(18, Phone.game().enemies.length);
        Phone.skipStory();
        assertTrue(MainCanvas.instance.finished);
        // The player drops from the spawn onto the floor below it.
        Phone.waitFor("the player lands", new Phone.Condition()
        {
            public boolean holds()
            {
                // The player must fall from the spawn to y 191 (12 * 16 - 1) and stay at x 14.
                return Phone.game().player.posY == 12 * 16 - 1;
            }
        });
        assertEquals(14, Phone.game().player.posX);
    }

    @Test
    public void storyTypesWindowsOfSixteenAndFireCompletesOrAdvancesThem()
    {
        Phone.press(MainCanvas.KEY_FIRE);
        Phone.waitForState(MainCanvas.STATE_STORY_TEXT);
        Phone.waitFor("the first window is typed", new Phone.Condition()
        {
            public boolean holds()
            {
                // The story is typed in windows of 16 characters. visibleChars stops at 16 and
                // stays there for three more frames until a key is pressed.
                return MainCanvas.visibleChars == 16;
            }
        });
        Phone.frames(3);
        assertEquals("a full window waits for a key", 16, MainCanvas.visibleChars);
        // KEY_5 moves the window start to 16, and fire then shows the second window at once,
        // giving visibleChars 32.
        Phone.press(MainCanvas.KEY_5);
        Phone.frames(1);
        assertEquals(16, MainCanvas.scrollStart);
        Phone.press(MainCanvas.KEY_FIRE);
        Phone.frames(1);
        assertEquals("fire completes the window", 32, MainCanvas.visibleChars);
        // Left is ignored by the story screen, so nothing changes over two frames.
        Phone.press(MainCanvas.KEY_LEFT);
        Phone.frames(2);
        assertEquals(32, MainCanvas.visibleChars);
        assertEquals(MainCanvas.STATE_STORY_TEXT, MainCanvas.currentState);
        Phone.skipStory();
        // After skipping, visibleChars equals the length of storyPages[0][0], so the whole text
        // was shown.
        assertEquals(MainCanvas.storyPages[0][0].length(), MainCanvas.visibleChars);
    }

    @Test
    public void leftSoftKeyPausesAndResumesPlay()
    {
        newGameToPlay();
        Phone.press(MainCanvas.KEY_SOFT_LEFT);
        assertEquals(MainCanvas.STATE_PAUSED, MainCanvas.currentState);
        // Fire while paused must neither resume play nor let the player fall, which is checked
        // through his y.
        int y = Phone.game().player.posY;
        Phone.press(MainCanvas.KEY_FIRE);
        Phone.frames(3);
        assertEquals(MainCanvas.STATE_PAUSED, MainCanvas.currentState);
        assertEquals(y, Phone.game().player.posY);
        Phone.press(MainCanvas.KEY_SOFT_LEFT);
        assertEquals(MainCanvas.STATE_GAME, MainCanvas.currentState);
    }

    @Test
    public void inGameMenuResumesOpensHelpAndAboutAndGoesBackToTheMainMenu()
    {
        newGameToPlay();
        Phone.press(MainCanvas.KEY_SOFT_RIGHT);
        assertEquals(MainCanvas.STATE_MENU_LIST, MainCanvas.currentState);
        // In the menu list MainCanvas.frame holds the selected item. Up from 0 wraps to 3, so the
        // list has four items.
        Phone.press(MainCanvas.KEY_UP);
        assertEquals("up wraps to the last item", 3, MainCanvas.frame);
        Phone.press(MainCanvas.KEY_DOWN);
        assertEquals("down wraps to the first item", 0, MainCanvas.frame);
        Phone.press(MainCanvas.KEY_SOFT_LEFT);
        assertEquals(MainCanvas.STATE_GAME, MainCanvas.currentState);

        Phone.press(MainCanvas.KEY_SOFT_RIGHT);
        // KEY_8 moves down to item 1, which the left soft key opens as help, and fire returns to
        // the list.
        Phone.press(MainCanvas.KEY_8);
        Phone.press(MainCanvas.KEY_SOFT_LEFT);
        assertEquals(MainCanvas.STATE_HELP, MainCanvas.currentState);
        Phone.press(MainCanvas.KEY_FIRE);
        assertEquals(MainCanvas.STATE_MENU_LIST, MainCanvas.currentState);

        // Two downs then select about, and after returning, one up selects the item that goes back
        // to the main menu.
        Phone.press(MainCanvas.KEY_DOWN);
        Phone.press(MainCanvas.KEY_DOWN);
        Phone.press(MainCanvas.KEY_SOFT_LEFT);
        assertEquals(MainCanvas.STATE_ABOUT, MainCanvas.currentState);
        Phone.press(MainCanvas.KEY_SOFT_RIGHT);
        assertEquals(MainCanvas.STATE_MENU_LIST, MainCanvas.currentState);

        Phone.press(MainCanvas.KEY_UP);
        Phone.press(MainCanvas.KEY_SOFT_LEFT);
        assertEquals(MainCanvas.STATE_MAIN_MENU, MainCanvas.currentState);
    }

    @Test
    public void anIncomingCallShowsTheInterruptionAndAKeyReturnsToTheScreenAsItWas()
    {
        // Two downs and fire open help from the main menu, and right turns to page 1.
        Phone.press(MainCanvas.KEY_DOWN);
        Phone.press(MainCanvas.KEY_DOWN);
        Phone.press(MainCanvas.KEY_FIRE);
        Phone.frames(2);
        Phone.press(MainCanvas.KEY_RIGHT);
        // The host covers the canvas with another screen, as a call does, then shows it again.
        final Display display = Display.getDisplay(GameMIDlet.app);
        // Showing a Form hides the canvas. Showing the canvas again still leaves it in
        // STATE_HIDDEN until a key is pressed.
        display.setCurrent(new Form("call"));
        Phone.waitForState(MainCanvas.STATE_HIDDEN);
        display.setCurrent(MainCanvas.instance);
        Phone.frames(2);
        assertEquals(MainCanvas.STATE_HIDDEN, MainCanvas.currentState);
        Phone.press(MainCanvas.KEY_1);
        // KEY_1, a key the main menu ignores, still leaves STATE_HIDDEN and returns to help on the
        // page it showed before.
        assertEquals(MainCanvas.STATE_HELP, MainCanvas.currentState);
        assertEquals("the help page is kept", 1, MainCanvas.frame);
        Phone.press(MainCanvas.KEY_FIRE);
    }
}
