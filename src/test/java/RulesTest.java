/*
 * Boots to stage 0 once for the whole class, clears its enemies, and checks game rules against the
 * loaded state: tile map queries, weapon charge bookkeeping, firing with an empty weapon and door
 * pairing. The tests share one game and the static Player.weaponCharge array, so each test sets
 * the values it relies on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the platform stages rest on, checked on stage 0 as it is loaded. */
public class RulesTest
{
    @BeforeClass
    public static void playStageZero()
    {
        Phone.bootToMainMenu();
        Phone.playStage(0);
        Phone.clearEnemies();
    }

    private static Player player()
    {
        return Phone.game().player;
    }

    @Test
    public void tileFlagsDecideWhereBodiesPassStandAndClimb()
    {
        TileMap map = Phone.game().camera;
        // Row 12 is floor from x 0 to 255; column 7 holds its ladder, row 12 the ladder's top.
        int floorY = 12 * 16 + 4;
        // y 164 lies inside row 10, above the floor.
        int airY = 10 * 16 + 4;
        assertFalse(map.canStandAt(40, floorY));
        assertFalse(map.isFreeAt(40, floorY));
        assertFalse(map.isWalkable(40, floorY));
        assertTrue(map.canStandAt(40, airY) && map.isFreeAt(40, airY) && map.isWalkable(40, airY));
        // Column 7 spans x 112 to 127, so x 116 is inside it; y 224 is in row 14, below the
        // ladder's top in row 12.
        assertTrue(map.isLadderAt(7 * 16 + 4, 14 * 16));
        assertTrue("a ladder is passed through", map.canStandAt(7 * 16 + 4, 14 * 16) && map.isFreeAt(7 * 16 + 4, 14 * 16));
        assertTrue(map.isLadderTopAt(7 * 16 + 4, floorY));
        assertFalse("the ladder's top is floor", map.isFreeAt(7 * 16 + 4, floorY));
        assertFalse(map.isLadderAt(40, airY) || map.isLadderTopAt(40, airY));
        // A negative x is outside the map.
        assertTrue("outside the map is empty", map.isFreeAt(-40, floorY) && map.canStandAt(-40, floorY));
    }

    @Test
    public void weaponChargeIsCappedDrainsPerShotAndAnEmptyWeaponGivesWayToTheNextCharged()
    {
        // Charges are bytes indexed by weapon: slot 0 starts at 100 and the others start empty.
        Player.weaponCharge = new byte[] {100, 0, 0, 0};
        for (int i = 0; i < 4; ++i)
        {
            player().chargeWeapon(3);
        }
        // Four charges on weapon 3 end at the cap of 99.
        assertEquals(99, Player.weaponCharge[3]);
        player().chargeWeapon(3);
        assertEquals("a full weapon stays full", 99, Player.weaponCharge[3]);
        // Charging weapon 1 also selects it.
        player().chargeWeapon(1);
        assertEquals(1, player().weapon);
        Player.weaponCharge[1] = 2;
        player().drainWeapon();
        assertEquals(1, Player.weaponCharge[1]);
        assertEquals(1, player().weapon);
        // Draining weapon 1 from 1 to 0 selects weapon 3, the next charged weapon after it, and
        // passes over the empty weapon 2.
        player().drainWeapon();
        assertEquals("the search goes on from the emptied weapon", 3, player().weapon);
        player().weapon = 0;
        // Weapon 0 keeps its charge of 100 after a drain.
        player().drainWeapon();
        assertEquals(100, Player.weaponCharge[0]);
    }

    @Test
    public void fireWithAnEmptyWeaponDoesNotShoot()
    {
        Phone.placePlayer(150, 12 * 16 - 1);
        Player.weaponCharge = new byte[] {100, 0, 0, 0};
        player().weapon = 2;
        GameScreen2.playerShots.removeAllElements();
        Phone.hold(MainCanvas.KEY_FIRE);
        Phone.frames(4);
        Phone.release(MainCanvas.KEY_FIRE);
        // Four frames of fire with the empty weapon 2 leave the player in state 9 and queue no
        // shot; weapon 0 is then selected again for the later tests.
        assertEquals(9, player().activeState);
        assertEquals(0, GameScreen2.playerShots.size());
        player().weapon = 0;
    }

    @Test
    public void doorsArePairedTwoByTwo()
    {
        Phone.onEventThread(new Runnable()
        {
            public void run()
            {
                // The doors array is replaced and updated in one step on the event thread, so the
                // running game cannot interleave with it.
                GameScreen2.doors = new short[][] {{100, 192, 0, 0}, {200, 192, 0, 0}, {300, 192, 3, 3}, {400, 192, 0, 0}};
                Phone.game().updateDoors();
            }
        });
        assertEquals("door 2 comes out of door 3", 4, GameScreen2.doors[3][2]);
        // The player ends at door 3's x plus 13, which is 413.
        assertEquals(400 + 22 - 9, player().posX);
        assertEquals(0, GameScreen2.doors[0][2]);
        assertEquals(0, GameScreen2.doors[1][2]);
        Phone.game().loadDoors();
    }
}
