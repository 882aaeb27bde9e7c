/*
 * Plays the battle, tutorial battle and card game screens that an NPC's options open, using Client
 * to reach the map and talk to the NPC, then pressing keys straight on the BattleCanvas or
 * CardGame shown. Each test checks the stats and results the screen takes from the GameServer,
 * what the server logged, and the line MainApp's log gets afterwards. battle() and backOnTheMap()
 * bracket a fight: the first waits for the canvas, the second keeps attacking until the map is
 * back in state 1. Fields such as timeLimit and turnSeconds are lowered by hand so the timed paths
 * run without waiting out the real limits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 15-17 of shared/JOBS.md: battle, tutorial battle and card game, through MainApp in the
 * headless emulator against the game server stand-in.
 */
public class BattleJobsTest {

    /**
     * Shares the one server and emulator started by whichever test class ran first.
     */
    @BeforeClass
    public static void start() throws Exception {
        Client.start();
    }

    /**
     * Returns the BattleCanvas once the display switches to one, failing after 15 s.
     */
    static BattleCanvas battle() throws Exception {
        Client.waitFor("the battle screen", 15000, new Client.Check() {
            public boolean ok() {
                return Client.current() instanceof BattleCanvas;
            }
        });
        return (BattleCanvas) Client.current();
    }

    /**
     * Each 100 ms poll that finds the battle in its command menu (state 0) attacks once, so the
     * fight runs to its end however many rounds it takes; the wait ends when the map is current
     * again in state 1.
     */
    static void backOnTheMap(final BattleCanvas b) throws Exception {
        Client.waitFor("the map after the battle", 60000, new Client.Check() {
            public boolean ok() {
                if (Client.current() == b && b.state == 0) {
                    // 攻击, then the first living target
                    b.keyPressed('1');
                    if (b.state == 4) {
                        b.keyPressed(Client.FIRE);
                    }
                }
                return Client.current() == MainApp.view && MainApp.view.state == 1;
            }
        });
    }

    @Test
    public void battleShowsTheServersStatsAndReportsEscapeAndVictory() throws Exception {
        StageView scene = Client.enterWorld();
        Client.npcOption("战斗");
        BattleCanvas b = battle();
        // These are the numbers the GameServer sends for the hero, the two units and the skills.
        assertEquals(100, b.player.hp);
        assertEquals(50, b.player.mp);
        assertEquals(20, b.player.attack);
        assertEquals(5, b.player.defense);
        assertEquals(10, b.player.agility);
        assertEquals(2, b.units.length);
        assertNotNull(b.units[1].icon);
        assertEquals(12, b.units[0].attack);
        assertEquals(8, b.units[0].agility);
        assertEquals(12, b.units[1].agility);
        assertEquals("火球", b.menuLabels[4]);
        assertEquals(150, b.skills[1].power);
        assertEquals(30, b.skills[0].rate);
        // canSelect is private, hence the reflective call; entry 5 must be refused.
        assertFalse(((Boolean) Client.call(b, "canSelect", new Class[] {int.class}, new Object[] {5})).booleanValue());

        // agility 10 against an average of 10: the escape chance is 100
        b.keyPressed('3');
        // The server logs the escape with the hp and mp the client reports, and the same figures
        // reach the log line.
        Client.waitSeen("pkt 8 battle result hero=" + scene.hero.id + " map 1: 逃跑 hp 100 mp 50", 15000);
        Client.waitLine("战斗逃跑 生命100 法力50", 15000);

        Client.npcOption("战斗");
        // A second battle with the same NPC; b2 is final so the Check below can read it.
        final BattleCanvas b2 = battle();
        // 偷窃 (power 100) on the first target
        b2.keyPressed('7');
        b2.keyPressed(Client.FIRE);
        Client.waitFor("the steal's result", 15000, new Client.Check() {
            public boolean ok() {
                return "偷窃成功".equals(b2.messageLine1);
            }
        });
        // The steal alone does not end the battle; backOnTheMap fights on to victory, and the win
        // report lists both defeated ids and the stolen one.
        backOnTheMap(b2);
        Client.waitSeen("胜利", 15000);
        Client.waitLine("战斗胜利 击败500 击败501 偷得500", 15000);
    }

    @Test
    public void battleOfferedInAPollEndsInDefeatAndTheSceneReturns() throws Exception {
        StageView scene = Client.enterWorld();
        // With this option the challenge arrives as a log line before the battle screen opens.
        Client.npcOption("切磋");
        Client.waitLine("有人向你挑战", 15000);
        BattleCanvas b = battle();
        assertEquals("魔头", b.units[0].label);
        // The attacks from backOnTheMap are expected to lose this fight: the server logs defeat
        // with hp 0 and the hero is sent back.
        backOnTheMap(b);
        Client.waitSeen("pkt 8 battle result hero=" + scene.hero.id + " map 1: 失败 hp 0", 15000);
        Client.waitLine("你被打败了，回到村口", 15000);
    }

    @Test
    public void tutorialBattlePlaysTheServersStepsUntilItsTitle() throws Exception {
        StageView scene = Client.enterWorld();
        Client.npcOption("教学");
        final BattleCanvas b = battle();
        // Entry 1 carries the ---- label, which canSelect treats as unavailable.
        assertTrue(b.isTutorial);
        assertEquals("----", b.menuLabels[1]);
        Client.waitFor("the command menu", 10000, new Client.Check() {
            public boolean ok() {
                return b.state == 0;
            }
        });
        // The fireball goes to the server as a tutorial packet, and the reply sets the enemy's hp
        // and the player's hp and mp checked below.
        b.keyPressed('7');
        Client.waitSeen("pkt 14 tutorial hero=" + scene.hero.id + " \"火球\": enemy hp 10, hp 92, mp 35", 15000);
        Client.waitFor("the fireball's second line", 15000, new Client.Check() {
            public boolean ok() {
                return "造成20点伤害".equals(b.messageLine2);
            }
        });
        Client.waitFor("the next round", 15000, new Client.Check() {
            public boolean ok() {
                return b.state == 0;
            }
        });
        assertEquals(10, b.units[0].hp);
        assertEquals(92, b.player.hp);
        assertEquals(35, b.player.mp);
        // the turn limit attacks by itself
        b.timeLimit = 1;
        // The automatic attack finishes the tutorial on the server side with the player's figures
        // unchanged.
        Client.waitSeen("\"攻击\": enemy hp 0, hp 92, mp 35, finished", 15000);
        Client.waitFor("the result title", 15000, new Client.Check() {
            public boolean ok() {
                return b.state == 7 && "教学胜利".equals(b.messageLine1);
            }
        });
        // FIRE on the result screen returns to the map in state 1.
        b.keyPressed(Client.FIRE);
        Client.waitState(1, 5000);
        // leaving the end screen also ends the battle's own loop
        Thread loop = (Thread) Client.field(b, "thread");
        // thread is private, read by reflection; join waits up to 2 s for it to stop.
        loop.join(2000);
        assertFalse(loop.isAlive());
    }

    @Test
    public void cardGamePicksFivePlaysTheBoardAndReturnsToTheMap() throws Exception {
        StageView scene = Client.enterWorld();
        Client.npcOption("打牌");
        Client.waitFor("the card game", 15000, new Client.Check() {
            public boolean ok() {
                return Client.current() instanceof CardGame;
            }
        });
        // g is final so the Checks below can read its state.
        final CardGame g = (CardGame) Client.current();
        assertEquals("老者", g.subtitle);
        Client.waitFor("the card list", 5000, new Client.Check() {
            public boolean ok() {
                return g.state == 0;
            }
        });
        // FIRE marks the card under the cursor and DOWN moves on, so cards 0 to 4 are marked,
        // which moves the game to state 1.
        for (int i = 0; i < 5; i++) {
            g.keyPressed(Client.FIRE);
            g.keyPressed(Client.DOWN);
        }
        assertEquals(1, g.state);
        // FIRE in state 1 sends the five names, in list order, to the server.
        g.keyPressed(Client.FIRE);
        Client.waitSeen("card choice room " + g.roomId + ": 青龙 白虎 朱雀 玄武 麒麟", 15000);
        for (int turn = 0; turn < 5; turn++) {
            // State 3 marks the player's turn; each of the five turns waits for it.
            Client.waitFor("my turn", 30000, new Client.Check() {
                public boolean ok() {
                    return g.state == 3;
                }
            });
            // First turn by hand: RIGHT then FIRE picks the second card (白虎), which opens slot
            // choice in state 4, and RIGHT then FIRE puts it in slot 1.
            if (turn == 0) {
                assertEquals(5, g.cards.length);
                g.keyPressed(Client.RIGHT);
                g.keyPressed(Client.FIRE);
                assertEquals(4, g.state);
                g.keyPressed(Client.RIGHT);
                g.keyPressed(Client.FIRE);
                Client.waitSeen("白虎 -> slot 1", 15000);
            } else {
                // the turn limit plays the first card into the first empty slot
                g.turnSeconds = 0;
            }
        }
        // Up to 90 s for the remaining turns to play out and the game to end in state 5.
        Client.waitFor("the end message", 90000, new Client.Check() {
            public boolean ok() {
                return g.ended && g.state == 5;
            }
        });
        assertEquals("你赢了 5:4", g.message);
        // Slot 1, where the hero put 白虎, holds the hero's id at the end.
        assertEquals(scene.hero.id, g.slots[1]);
        g.keyPressed(Client.FIRE);
        // The server must see the quoted reload request before the map is back with a scene.
        Client.waitSeen("\"菜单.重load场景\"", 15000);
        Client.waitState(1, 15000);
        assertNotNull(MainApp.view.scene);
    }
}
