import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Pickups, doors, towers and the gate. */
public class StageObjectsTest
{
    @BeforeClass
    public static void boot()
    {
        Phone.bootToMainMenu();
    }

    /**
     * Every test starts stage 0 anew, so pickups, doors and towers are back in their first state.
     */
    @Before
    public void playStageZeroAlone()
    {
        Phone.toMainMenu();
        Phone.playStage(0);
        Phone.clearEnemies();
    }

    private static Player player()
    {
        return Phone.game().player;
    }

    @Test
    public void healthRefillsEnergyAndAWeaponChargesAndSelectsIt()
    {
        player().hitPoints = 3;
        // Health lies at x 924 on the floor of row 29.
        Phone.placePlayer(930, 29 * 16 - 1);
        assertEquals(player().maxHitPoints, player().hitPoints);
        // Health is pickup 2 in stage 0. Its column 3 becomes 1 once the pickup is taken.
        assertEquals(1, GameScreen2.pickups[2][3]);
        // Weapon 1 lies at x 159 on the floor of row 25.
        Phone.placePlayer(165, 25 * 16 - 1);
        assertEquals(1, player().weapon);
        assertEquals(30, Player.weaponCharge[1]);
        // The same spot again: the pickup is gone, so the charge stays unchanged.
        Phone.placePlayer(165, 25 * 16 - 1);
        assertEquals("a pickup is taken once", 30, Player.weaponCharge[1]);
    }

    @Test
    public void upAtADoorComesOutOfItsPartner()
    {
        // Door 0 stands at x 898 on the floor of row 12; its partner, door 1, at x 1010.
        Phone.placePlayer(898 + 22 - 9, 12 * 16 - 1);
        Phone.press(MainCanvas.KEY_UP);
        // Door 0 shows 2 while the player passes through, and 1 afterwards.
        assertEquals(2, GameScreen2.doors[0][2]);
        Phone.waitFor("the player comes out of door 1", new Phone.Condition()
        {
            public boolean holds()
            {
                return player().activeState == 9 && player().posX == 1010 + 22 - 9;
            }
        });
        assertEquals(12 * 16 - 1, player().posY);
        assertEquals("the way back is door 1", 0, GameScreen2.doors[1][2]);
        assertEquals(1, GameScreen2.doors[0][2]);
    }

    @Test
    public void fireAtACapReleasesItsTower()
    {
        // The standing tower blocks x 660 on row 29 until it falls.
        assertFalse(Phone.game().camera.canStandAt(660, 29 * 16 - 1));
        // The cap stands at x 41 on the floor of row 29.
        Phone.placePlayer(25, 29 * 16 - 1);
        Phone.hold(MainCanvas.KEY_FIRE);
        Phone.frames(2);
        Phone.release(MainCanvas.KEY_FIRE);
        assertEquals(1, GameScreen2.towerCaps[0][2]);
        Phone.waitFor("the tower is down", new Phone.Condition()
        {
            public boolean holds()
            {
                return GameScreen2.towers[0][2] == 2;
            }
        });
        assertTrue(Phone.game().camera.canStandAt(660, 29 * 16 - 1));
    }

    @Test
    public void fireAtTheGateTurnsItsLampsIntoABridge()
    {
        // The gate is on stage 1, so this test leaves stage 0.
        Phone.toMainMenu();
        Phone.playStage(1);
        Phone.clearEnemies();
        // Before the shot, the bridge spot is not lit.
        assertFalse(GameScreen2.isLampHit(360, 90));
        // The gate stands at x 73 on the floor of row 6.
        Phone.placePlayer(50, 6 * 16 - 1);
        Phone.hold(MainCanvas.KEY_FIRE);
        Phone.frames(2);
        Phone.release(MainCanvas.KEY_FIRE);
        assertEquals(1, GameScreen2.gates[0][2]);
        Phone.frames(4);
        for (int i = 0; i < 4; ++i)
        {
            assertEquals(0, GameScreen2.lamps[i][2]);
        }
        // The player can now walk onto the bridge, one step above the floor.
        Phone.placePlayer(360, 5 * 16 - 1);
        Phone.frames(3);
        // After 3 frames the player is still at that height, so it stands on the bridge and does
        // not fall.
        assertEquals(5 * 16 - 1, player().posY);
    }
}
