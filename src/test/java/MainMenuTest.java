/*
 * Checks the main menu's navigation and the help and about screens it opens. atFirstItem asserts
 * the main menu at item 0 before each test without moving there, so each test relies on the one
 * before ending in that position.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Main menu, and the help and about screens it opens. */
public class MainMenuTest
{
    @BeforeClass
    public static void toMainMenu()
    {
        Phone.bootToMainMenu();
    }

    @Before
    public void atFirstItem()
    {
        assertEquals(MainCanvas.STATE_MAIN_MENU, MainCanvas.currentState);
        assertEquals(0, MainCanvas.menuIndex);
    }

    @Test
    public void upAndDownCycleTheFiveItemsWrappingAtBothEnds()
    {
        Phone.press(MainCanvas.KEY_UP);
        // Up from item 0 wraps to item 4. KEY_2 moves up like UP, and KEY_8 moves down like DOWN.
        assertEquals(4, MainCanvas.menuIndex);
        Phone.press(MainCanvas.KEY_2);
        assertEquals(3, MainCanvas.menuIndex);
        Phone.press(MainCanvas.KEY_DOWN);
        Phone.press(MainCanvas.KEY_8);
        assertEquals(0, MainCanvas.menuIndex);
        // A key the menu does not use changes nothing.
        Phone.press(MainCanvas.KEY_1);
        assertEquals(0, MainCanvas.menuIndex);
        assertEquals(MainCanvas.STATE_MAIN_MENU, MainCanvas.currentState);
    }

    @Test
    public void helpPagesLeftAndRightAndReturnsToTheMenu()
    {
        // Two downs select item 2, which fire opens as help.
        Phone.press(MainCanvas.KEY_DOWN);
        Phone.press(MainCanvas.KEY_DOWN);
        Phone.press(MainCanvas.KEY_FIRE);
        Phone.waitForState(MainCanvas.STATE_HELP);
        Phone.frames(2);
        Phone.press(MainCanvas.KEY_LEFT);
        // MainCanvas.frame holds the help page. Left on page 0 stays at 0, right and 6 both go
        // forward, and 4 goes back.
        assertEquals("no page before the first", 0, MainCanvas.frame);
        Phone.press(MainCanvas.KEY_RIGHT);
        Phone.press(MainCanvas.KEY_6);
        assertEquals(2, MainCanvas.frame);
        Phone.press(MainCanvas.KEY_4);
        assertEquals(1, MainCanvas.frame);
        Phone.press(MainCanvas.KEY_SOFT_RIGHT);
        assertEquals(MainCanvas.STATE_MAIN_MENU, MainCanvas.currentState);
    }

    @Test
    public void aboutReturnsToTheMenuOnFire()
    {
        // Two ups wrap from item 0 to item 3, which the left soft key opens as about.
        Phone.press(MainCanvas.KEY_UP);
        Phone.press(MainCanvas.KEY_UP);
        Phone.press(MainCanvas.KEY_SOFT_LEFT);
        Phone.waitForState(MainCanvas.STATE_ABOUT);
        Phone.press(MainCanvas.KEY_LEFT);
        // Left does not leave the about screen.
        assertEquals(MainCanvas.STATE_ABOUT, MainCanvas.currentState);
        Phone.press(MainCanvas.KEY_FIRE);
        assertEquals(MainCanvas.STATE_MAIN_MENU, MainCanvas.currentState);
    }
}
