/*
 * Fights on stage 0's ground floor. Before each test the player is left alone, with only the
 * pistol charged, full energy and facing right. A helper builds a single enemy of a chosen kind on
 * the event thread beside him. The tests check that fire strikes or shoots depending on a near
 * enemy, that key 7 cycles the charged weapons, that kinds 0 to 4 each hurt the player and die,
 * and that an enemy patrols one floor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Melee, shooting, weapon switching and the enemies of every kind, on stage 0's long ground floor. */
public class FightTest
{
    /**
     * This is the feet y one pixel above tile row 33: 33 * 16 - 1 = 527.
     */
    private static final int GROUND = 33 * 16 - 1;

    @BeforeClass
    public static void playStageZero()
    {
        Phone.bootToMainMenu();
        Phone.playStage(0);
    }

    @Before
    public void aloneOnTheGround()
    {
        Phone.onEventThread(new Runnable()
        {
            public void run()
            {
                // weaponCharge is static, so resetting it here undoes what the previous test
                // spent. Replacing the enemies array empties the stage.
                Phone.game().enemies = new character[0];
                GameScreen2.enemyShots.removeAllElements();
                GameScreen2.playerShots.removeAllElements();
                Player.weaponCharge = new byte[] {100, 0, 0, 0};
                player().weapon = 0;
                player().facingLeft = false;
                player().hitPoints = player().maxHitPoints;
            }
        });
        Phone.placePlayer(300, GROUND);
    }

    private static Player player()
    {
        return Phone.game().player;
    }

    /** Puts one enemy of a kind on the ground, dx to the right of the player, facing him. */
    private static character enemy(final int kind, final int dx)
    {
        // The array carries the enemy out of the Runnable. It is filled before onEventThread
        // returns, because sync waits for the queued code to run.
        final character[] made = new character[1];
        Phone.onEventThread(new Runnable()
        {
            public void run()
            {
                made[0] = new character(Phone.game());
                made[0].loadLevel(player().posX + dx, GROUND + 1, kind);
                made[0].facingLeft = true;
                // This one-element array replaces the others, so only this enemy is on the stage.
                Phone.game().enemies = made;
            }
        });
        return made[0];
    }

    private static void fire(int frames)
    {
        Phone.hold(MainCanvas.KEY_FIRE);
        Phone.frames(frames);
        Phone.release(MainCanvas.KEY_FIRE);
    }

    @Test
    public void fireStrikesAnEnemyInFrontAndShootsOtherwise()
    {
        character enemy = enemy(0, 24);
        fire(2);
        assertEquals("melee strike", 28, player().activeState);
        Phone.frames(6);
        assertTrue("the strike hurt it", enemy.hitPoints < enemy.maxHitPoints);

        Phone.clearEnemies();
        Phone.frames(8);
        fire(4);
        assertEquals("shooting", 32, player().activeState);
        assertTrue(GameScreen2.playerShots.size() > 0);
        assertEquals("the pistol never drains", 100, Player.weaponCharge[0]);
    }

    @Test
    public void sevenSwitchesToTheNextChargedWeaponAndAnEmptyOneSwitchesBack()
    {
        // Weapon 2 gets a single charge. Once it is spent the player falls back to weapon 0, and
        // with weapons 1 to 3 empty, key 7 keeps him on weapon 0.
        Player.weaponCharge[2] = 1;
        Phone.press(MainCanvas.KEY_7);
        assertEquals(2, player().weapon);
        Phone.frames(10);
        fire(6);
        assertEquals("the last charge is spent", 0, Player.weaponCharge[2]);
        assertEquals(0, player().weapon);
        Phone.press(MainCanvas.KEY_7);
        assertEquals("no other weapon has charge", 0, player().weapon);
    }

    @Test
    public void everyEnemyKindHurtsThePlayerAndDiesOfHits()
    {
        for (int kind = 0; kind <= 4; ++kind)
        {
            Phone.placePlayer(300, GROUND);
            // Kind 1 starts 24 pixels away and the others 60, and each must reach the player and
            // hurt him.
            final character enemy = enemy(kind, kind == 1 ? 24 : 60);
            final int full = player().maxHitPoints;
            player().hitPoints = (short) full;
            Phone.waitFor("kind " + kind + " hits the player", new Phone.Condition()
            {
                public boolean holds()
                {
                    return player().hitPoints < full;
                }
            });
            Phone.waitFor("kind " + kind + " dies of the player's shots", new Phone.Condition()
            {
                public boolean holds()
                {
                    // Energy is refilled on each poll so the player outlasts the fight. Fire is
                    // held only while he is in state 9, the state placePlayer leaves him in.
                    player().hitPoints = (short) full;
                    if (player().activeState == 9)
                    {
                        Phone.hold(MainCanvas.KEY_FIRE);
                    }
                    return enemy.activeState == 7;
                }
            });
            // Fire may still be held from the condition, so it is released before the next kind is
            // placed.
            Phone.release(MainCanvas.KEY_FIRE);
            assertEquals(0, enemy.hitPoints);
        }
    }

    @Test
    public void anEnemyIdlesWalksAndTurnsAtTheEdgesOfItsFloor()
    {
        Phone.placePlayer(1100, GROUND);
        // Row 23 holds a floor from x 432 to 591.
        final character enemy = enemy(0, 0);
        Phone.onEventThread(new Runnable()
        {
            public void run()
            {
                // Reloading at y 368 (23 * 16) puts the enemy on the row 23 floor, far from the
                // player at x 1100.
                enemy.loadLevel(500, 23 * 16, 0);
            }
        });
        final boolean[] walked = new boolean[2];
        Phone.waitFor("it walks both ways", new Phone.Condition()
        {
            public boolean holds()
            {
                if (enemy.activeState == 21)
                {
                    // Index 0 records state 21 seen facing left, and index 1 facing right.
                    walked[enemy.facingLeft ? 0 : 1] = true;
                }
                return walked[0] && walked[1];
            }
        });
        assertEquals("it stays on its floor", 23 * 16 - 1, enemy.posY);
        // The body must stay between x 432 and 592, so it turned at both edges without falling
        // off.
        assertTrue(enemy.posX >= 432 && enemy.posX + enemy.bodyWidth <= 592);
        assertEquals(enemy.maxHitPoints, enemy.hitPoints);
    }
}
