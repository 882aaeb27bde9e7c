/*
 * Tests BattleCanvas and CardGame rules in isolation: each canvas is built directly with fixed
 * stats instead of server data, its own loop is stopped, and private methods such as
 * executeAction, enemyAttack, rollHit, tryEscape and canSelect are called through Client.call.
 * Random numbers come from fixed(), so every roll is known and the expected figures can be worked
 * out by hand. battle() sets the fields that act() and the asserts then change step by step, so
 * later checks in a test depend on what earlier steps left in targets, damages, mp and the bonus
 * fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the battle and card jobs rest on: damage, heal, buffs, drain and steal (executeAction), the
 * enemies' hits, capture (rollHit), escape (tryEscape), MP checks (canSelect), and the card game's
 * pick of exactly five and its slot choice.
 */
public class BattleRulesTest {

    /**
     * The canvases are built by hand, but the last test needs the GameServer and the running
     * client, which mainMenu starts if they are not up yet.
     */
    @BeforeClass
    public static void start() throws Exception {
        Client.mainMenu();
    }

    /** A Random whose every nextInt() is the given value. */
    static Random fixed(final int value) {
        // Only nextInt() is replaced; every roll the code takes through it returns value.
        return new Random() {
            public int nextInt() {
                return value;
            }
        };
    }

    /**
     * Reorders the arguments for FrameSet, whose constructor takes name, type, rate, mp, all and
     * power in that order, with a single 10x10 frame.
     */
    static FrameSet skill(String name, int type, int mp, int all, int power, int rate) {
        return new FrameSet(name, type, rate, mp, all, power, new Image[] {Image.createImage(10, 10)});
    }

    /** Player: agility 10, hp 80/200, mp 50/60, attack 20, defense 10; units id 500/501, kind 8/2. */
    static BattleCanvas battle(FrameSet[] skills) throws Exception {
        ListPanel player = new ListPanel(10, 80, 200, 50, 60, 20, 10);
        for (int i = 0; i < skills.length; i++) {
            player.skills.addElement(skills[i]);
        }
        MenuItem[] units = {
            new MenuItem("山贼", 500, 10, 25, 100, 30, 8, Image.createImage(20, 20)),
            new MenuItem("狼", 501, 10, 40, 40, 12, 2, Image.createImage(20, 20))};
        // Clearing running and sleeping 150 ms gives the canvas's loop time to stop, so the fields
        // below change only through the test's calls.
        BattleCanvas b = new BattleCanvas(player, units, 10, false);
        Client.setField(b, "running", Boolean.FALSE);
        Thread.sleep(150);
        // Rolls of 0, one target (unit 0) and room for one damage value; act() reads all of these.
        b.random = fixed(0);
        b.targets = new int[] {0};
        b.damages = new int[1];
        return b;
    }

    /**
     * executeAction takes its inputs from fields: the action type, the skill index passed in
     * targetIndex, and that skill's frames, or null when there is no such skill.
     */
    static void act(BattleCanvas b, int action, int skill) throws Exception {
        b.actionType = action;
        b.targetIndex = skill;
        b.effectImages = b.skills.length > skill ? b.skills[skill].frames : null;
        Client.call(b, "executeAction", new Class[0], new Object[0]);
    }

    @Test
    public void actionsComputeDamageHealBuffsDrainAndSteal() throws Exception {
        BattleCanvas b = battle(new FrameSet[] {skill("治疗", 0, 10, 0, 0, 25), skill("火球", 1, 15, 0, 150, 0),
            skill("吸血", 8, 5, 1, 100, 50)});
        // Plain attack: attack 20 less 8 for unit 0 is 12.
        act(b, 0, 0);
        assertEquals(20 - 8, b.damages[0]);
        // Against defense 30, above the attack of 20, the damage is 0 rather than negative.
        b.targets = new int[] {1};
        b.units[1].defense = 30;
        act(b, 0, 0);
        assertEquals(0, b.damages[0]);
        b.units[1].defense = 2;

        // Heal with skill 0 (rate 25, cost 10): 25 of every 100 of max hp 200 is 50, and mp goes
        // from 50 to 40.
        act(b, 1, 0);
        assertEquals(50, b.healAmount);
        assertEquals(40, b.player.mp);

        b.targets = new int[] {0};
        // Fireball, skill 1 with power 150 and cost 15: 20 * 150 / 100 = 30, less 8 is 22, and mp
        // falls from 40 to 25.
        act(b, 2, 1);
        assertEquals(20 * 150 / 100 - 8, b.damages[0]);
        assertEquals(25, b.player.mp);

        // bonusAttack is cleared and power reset to 150 so the buff results don't depend on
        // earlier steps.
        b.bonusAttack = 0;
        b.skills[1].power = 150;
        // Actions 6, 7 and 5 each set a different bonus field from skill 1: attack 10, defense 5,
        // and a dodge chance equal to the power of 150.
        act(b, 6, 1);
        assertEquals(10, b.bonusAttack);
        act(b, 7, 1);
        assertEquals(5, b.bonusDefense);
        act(b, 5, 1);
        assertEquals(150, b.dodgeChance);

        // Cleared again so the drain's hits use attack 20 alone: 20 - 8 = 12 on unit 0 and 20 - 2
        // = 18 on unit 1, with a -1 entry after the two units.
        b.bonusAttack = 0;
        b.targets = new int[] {0, 1, -1};
        b.damages = new int[3];
        act(b, 8, 2);
        assertEquals(12, b.damages[0]);
        assertEquals(18, b.damages[1]);
        // The drain with rate 50 gives back half of each hit: 6 of 12 plus 9 of 18.
        assertEquals(6 + 9, b.absorbedHp);

        // Power 1 with rolls of 0 lets the steal from unit 1 succeed and store its id 501 at index
        // 1; stealing from it again fails, and a roll of 2 against unit 0 fails too.
        b.skills[1].power = 1;
        b.selectedUnit = 1;
        act(b, 10, 1);
        assertTrue(b.stealSuccess);
        assertEquals(501, b.stolenIds[1]);
        act(b, 10, 1);
        assertFalse(b.stealSuccess);
        b.random = fixed(2);
        b.selectedUnit = 0;
        act(b, 10, 1);
        assertFalse(b.stealSuccess);
    }

    @Test
    public void enemiesHitForTheirAttackLessBothDefenses() throws Exception {
        // No skills; each enemyAttack call below starts with hasPlayerTurn set and enemyIndex at
        // -1, reset every time.
        BattleCanvas b = battle(new FrameSet[0]);
        b.hasPlayerTurn = true;
        b.enemyIndex = -1;
        Client.call(b, "enemyAttack", new Class[0], new Object[0]);
        // Unit 0's 30 times 80 / 100 is 24, less the player's defense 10, gives 14.
        assertEquals(30 * 80 / 100 - 10, b.incomingDamage);
        b.bonusDefense = 50;
        b.enemyIndex = -1;
        Client.call(b, "enemyAttack", new Class[0], new Object[0]);
        // With bonusDefense 50 the sum would go below zero, yet one point still lands.
        assertEquals(1, b.incomingDamage);
        // A dodge chance of 1 with rolls of 0 avoids the hit entirely.
        b.dodgeChance = 1;
        b.enemyIndex = -1;
        Client.call(b, "enemyAttack", new Class[0], new Object[0]);
        assertEquals(0, b.incomingDamage);
    }

    /**
     * tryEscape takes no argument; rollHit and canSelect take one int, boxed here for the
     * reflective call.
     */
    static boolean call(BattleCanvas b, String method, int arg) throws Exception {
        Class[] types = method.equals("tryEscape") ? new Class[0] : new Class[] {int.class};
        Object[] args = method.equals("tryEscape") ? new Object[0] : new Object[] {new Integer(arg)};
        return ((Boolean) Client.call(b, method, types, args)).booleanValue();
    }

    @Test
    public void captureEscapeAndMpChecks() throws Exception {
        BattleCanvas b = battle(new FrameSet[] {skill("小", 1, 50, 0, 100, 100), skill("大", 1, 51, 0, 100, 100)});
        // 75 of 100 lost, difficulty 10: a roll of 1..65 captures
        b.random = fixed(128);
        // 128 captures and 130, on the other side of the edge, does not.
        assertTrue(call(b, "rollHit", 0));
        b.random = fixed(130);
        assertFalse(call(b, "rollHit", 0));
        b.random = fixed(0);
        // Unit 1 was built with 40 and 40 where unit 0 has 25 and 100, so it has lost nothing and
        // even a roll of 0 fails; a dead unit can't be captured either.
        assertFalse(call(b, "rollHit", 1));
        b.alive[0] = false;
        assertFalse(call(b, "rollHit", 0));
        b.alive[0] = true;

        // agility 10 against 10: the chance is 100, then lower agility 5 gives 50 plus 10 a try
        assertTrue(call(b, "tryEscape", 0));
        b.player.agility = 5;
        // escapeAttempts is cleared so the first try starts at 50; the same roll of 100 fails
        // there and passes on the next try, at 60.
        b.escapeAttempts = 0;
        b.random = fixed(100);
        assertFalse(call(b, "tryEscape", 0));
        assertTrue(call(b, "tryEscape", 0));
        // Agility 11, above the average, escapes even with the high roll that 198 gives.
        b.player.agility = 11;
        b.random = fixed(198);
        assertTrue(call(b, "tryEscape", 0));

        // Player mp 50 against skills costing 50 and 51: entries 0 and 3 pass, 4 and 5 are
        // refused, and a ---- label refuses entry 1.
        assertTrue(call(b, "canSelect", 0));
        assertTrue(call(b, "canSelect", 3));
        assertFalse(call(b, "canSelect", 4));
        assertFalse(call(b, "canSelect", 5));
        b.menuLabels[1] = "----";
        assertFalse(call(b, "canSelect", 1));
    }

    /**
     * Builds n cards named 卡0, 卡1 and so on, and sets cards to the same array so the key handlers
     * work on them.
     */
    static CardGame cards(int n) {
        UnitInfo[] units = new UnitInfo[n];
        for (int i = 0; i < n; i++) {
            units[i] = new UnitInfo();
            units[i].cardName = "卡" + i;
        }
        CardGame g = new CardGame(units);
        g.cards = units;
        return g;
    }

    @Test
    public void cardPickTakesExactlyFiveAndSlotsSkipTakenOnes() throws Exception {
        CardGame g = cards(7);
        // FIRE then DOWN five times marks cards 0 to 4 and reaches state 1.
        for (int i = 0; i < 5; i++) {
            g.keyPressed(Client.FIRE);
            g.keyPressed(Client.DOWN);
        }
        assertEquals(1, g.state);
        // RIGHT then FIRE in state 1 goes back to the list in state 0 with the five marks kept.
        g.keyPressed(Client.RIGHT);
        g.keyPressed(Client.FIRE);
        assertEquals(0, g.state);
        // A further pick with five already marked leaves the card unmarked, keeps the count at 5
        // and returns to state 1.
        g.keyPressed(Client.DOWN);
        g.keyPressed(Client.FIRE);
        assertEquals(1, g.state);
        assertEquals(5, g.selectedCount);
        assertFalse(g.cards[5].marked);
        // Back in the list, UP and FIRE on a marked card unmarks it: card 4 is cleared and the
        // count drops to 4.
        g.state = 0;
        g.keyPressed(Client.UP);
        g.keyPressed(Client.FIRE);
        assertEquals(4, g.selectedCount);
        assertFalse(g.cards[4].marked);

        // Zeros are the empty slots, at 1, 5 and 7; findEmptySlot returns the first.
        g.slots = new int[] {7, 0, 7, 7, 7, 0, 7, 0, 7};
        assertEquals(1, g.findEmptySlot());
        // In state 4, RIGHT and LEFT step through the empty slots only, wrapping 1, 5, 7, 1; DOWN
        // from 7 lands on 1 and UP from 1 on 7.
        g.state = 4;
        g.selectedSlot = 1;
        g.keyPressed(Client.RIGHT);
        assertEquals(5, g.selectedSlot);
        g.keyPressed(Client.RIGHT);
        assertEquals(7, g.selectedSlot);
        g.keyPressed(Client.RIGHT);
        assertEquals(1, g.selectedSlot);
        g.keyPressed(Client.LEFT);
        assertEquals(7, g.selectedSlot);
        g.keyPressed(Client.DOWN);
        assertEquals(1, g.selectedSlot);
        g.keyPressed(Client.UP);
        assertEquals(7, g.selectedSlot);
    }

    @Test
    public void cardPickTimeLimitSendsTheFirstFive() throws Exception {
        CardGame g = cards(6);
        // Room 77 and waitSeconds 0 make the time limit run out at once in the game's own thread,
        // which must send the first five names, each followed by a space.
        g.roomId = 77;
        g.state = 0;
        g.waitSeconds = 0;
        g.thread = new Thread(g);
        g.thread.start();
        Client.waitFor("the automatic pick", 5000, new Client.Check() {
            public boolean ok() {
                return Client.server.saw("card choice room 77: 卡0 卡1 卡2 卡3 卡4 ");
            }
        });
        // Clearing running stops the game's thread once the pick has gone out.
        g.running = false;
        assertEquals("等待对方选卡", g.message);
        assertEquals(5, g.state);
    }
}
