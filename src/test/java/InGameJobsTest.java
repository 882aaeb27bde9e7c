import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 8-14 of shared/JOBS.md: the map, walking, chat, key commands, scripts, text input, trade
 * and the system menu, through MainApp in the headless emulator against the game server stand-in.
 */
public class InGameJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        Client.start();
    }

    static MapObject sprite(StageView scene, int id) {
        for (int i = 0; i < scene.sprites.size(); i++) {
            MapObject o = (MapObject) scene.sprites.elementAt(i);
            if (o.id == id) {
                return o;
            }
        }
        return null;
    }

    @Test
    public void walkingMovesTheHeroTheCameraAndReachesTheServer() throws Exception {
        final StageView scene = Client.enterWorld();
        final MapObject hero = scene.hero;
        Client.walkTo(200);
        // steps of the hero's speed (6), then one pixel to the last target after the release
        assertTrue((hero.baseX - 60) % 6 <= 1);
        assertEquals(120 - hero.baseX, ((Integer) Client.field(scene, "cameraX")).intValue());
        final GameServer.Hero onServer = Client.server.heroes.get(hero.id);
        Client.waitFor("the position in a poll", 15000, new Client.Check() {
            public boolean ok() {
                return onServer.x == hero.baseX;
            }
        });

        Client.walkTo(10);
        assertEquals(10, hero.baseX);
        assertEquals(0, ((Integer) Client.field(scene, "cameraX")).intValue());

        final MapObject other = sprite(scene, GameServer.PLAYER_ID);
        final int target = other.targetX;
        Client.waitFor("the other player's next position", 15000, new Client.Check() {
            public boolean ok() {
                return other.targetX != target;
            }
        });
        final int from = other.baseX;
        final int to = other.targetX;
        Client.waitFor("the other player's step toward it", 5000, new Client.Check() {
            public boolean ok() {
                return Math.abs(to - other.baseX) < Math.abs(to - from);
            }
        });
    }

    @Test
    public void chatWorldGuildPrivateAndTheLog() throws Exception {
        StageView scene = Client.enterWorld();
        int id = scene.hero.id;
        MainApp.lastWorldChatTime = 0;
        Client.key('3');
        Client.waitTitle("说话", 5000);
        Client.type("大家好");
        Client.waitSeen("chat from hero=" + id + " mode 1: 大家好", 15000);
        Client.waitLine("[世界]" + scene.hero.label + "：大家好", 15000);
        Client.waitFor("the line in the map's log", 5000, new Client.Check() {
            public boolean ok() {
                return StageView.shownLines.toString().indexOf("大家好") >= 0;
            }
        });

        Client.key('3');
        Client.waitTitle("说话", 5000);
        Client.type("再说一句");
        Client.waitText("说话请不要这么快", 5000);
        Client.command("确定");

        Client.waitFor("the private message", 10000, new Client.Check() {
            public boolean ok() {
                return MainApp.view.privateMessages.size() > 0;
            }
        });
        Client.key('#');
        Client.waitTitle("信息", 5000);
        assertTrue(Client.text().indexOf("路人悄悄对你说") >= 0);
        Client.command("加为好友");
        Client.waitLine("已将20001加为好友", 15000);
        Client.command("加入黑名单");
        Client.waitLine("已将20001加入黑名单", 15000);
        Client.command("回复");
        Client.waitTitle("说话", 5000);
        Client.type("好的");
        Client.waitSeen("chat from hero=" + id + " mode 20001: 好的", 15000);
        Client.waitFor("the answer", 10000, new Client.Check() {
            public boolean ok() {
                return MainApp.view.privateMessages.size() > 0;
            }
        });
        Client.key('#');
        Client.waitText("路人悄悄对你说：收到了。", 5000);
        Client.command("返回");
        Client.waitState(1, 5000);
        Client.key('#');
        Client.waitState(2, 5000);
        Client.key(Client.SOFT1);
        Client.waitTitle("选择发表频道", 5000);
        Client.open("帮派", "说话");
        Client.type("  ");
        assertEquals(0, MainApp.view.outgoingChat.size());
        Client.key(Client.SOFT1);
        Client.waitTitle("选择发表频道", 5000);
        Client.open("帮派", "说话");
        Client.type("帮派见");
        Client.waitSeen("chat from hero=" + id + " mode 3: 帮派见", 15000);
        Client.waitLine("[帮派]", 15000);

        // the log scrolls up while older lines exist, down to the newest
        while (MainApp.view.lines.size() < 16) {
            MainApp.view.lines.addElement("旧消息");
            MainApp.view.lineColors.addElement(new Integer(0xffffff));
        }
        Client.key(Client.SOFT2);
        Client.key('#');
        final int last = MainApp.view.lines.size() - 1;
        assertEquals(last, MainApp.view.scrollPos);
        Client.hold(Client.UP, 300);
        assertEquals(last - 1, MainApp.view.scrollPos);
        Client.hold(Client.DOWN, 300);
        Client.hold(Client.DOWN, 300);
        assertEquals(last, MainApp.view.scrollPos);
    }

    @Test
    public void keyCommandsAndToggles() throws Exception {
        Client.enterWorld();
        Client.key('1');
        Client.waitLine("等级1", 15000);
        Client.key('7');
        Client.waitLine("好友列表：路人", 15000);
        Client.key('9');
        Client.waitLine("法力已补满", 15000);
        boolean labels = MainApp.showLabels;
        Client.key('*');
        assertEquals(!labels, MainApp.showLabels);
        Client.key('*');
        boolean players = MainApp.showPlayers;
        Client.key('0');
        assertEquals(!players, MainApp.showPlayers);
        Client.key('0');
    }

    @Test
    public void npcScriptMarkerAndRoleMenu() throws Exception {
        StageView scene = Client.enterWorld();
        Client.walkTo(82);
        Client.key(Client.FIRE);
        Client.waitState(3, 15000);
        assertEquals("[老者]", Client.field(MainApp.view, "title"));
        assertEquals("少年，何事？", ((String[]) Client.field(MainApp.view, "items"))[0]);
        assertNotNull(Client.field(MainApp.view, "headerImage"));
        Client.key(Client.FIRE);
        Client.waitState(4, 5000);
        assertEquals("怪招", ((String[]) Client.field(MainApp.view, "options"))[9]);
        for (int i = 0; i < 10; i++) {
            Client.key(Client.DOWN);
        }
        Client.key(Client.FIRE);
        Client.waitFor("the farewell page", 5000, new Client.Check() {
            public boolean ok() throws Exception {
                return MainApp.view.state == 3 && "慢走。".equals(((String[]) Client.field(MainApp.view, "items"))[0]);
            }
        });
        assertEquals("[老者]", Client.field(MainApp.view, "title"));
        assertEquals("后会有期。", ((String[]) Client.field(MainApp.view, "items"))[1]);
        assertEquals(3, MainApp.view.state);
        Client.key(Client.FIRE);
        Client.waitFor("the script to end", 5000, new Client.Check() {
            public boolean ok() {
                return !MainApp.script.isRunning() && MainApp.view.state == 1;
            }
        });
        assertFalse(Client.logHas("不会显示"));

        Client.npcOption("怪招");
        Client.waitSeen("script error from hero=" + scene.hero.id + ": dance(\"乱舞\")", 15000);
        Client.waitState(1, 5000);

        Client.walkTo(152);
        Client.key(Client.FIRE);
        Client.waitLine("这里是传送点，地图1", 15000);
        // the marker's label is centred on its image
        CardSprite marker = scene.markers[0];
        final int[] labelX = {0};
        marker.drawCard(new Graphics() {
            public void drawImage(Image img, int x, int y, int anchor) {
            }

            public void setColor(int rgb) {
            }

            public void drawString(String text, int x, int y, int anchor) {
                labelX[0] = x;
            }
        }, 0, 0);
        assertNotNull(marker.image);
        assertEquals(marker.offsetX - MainApp.font.stringWidth(marker.label) / 2, labelX[0]);

        Client.walkTo(230);
        Client.key(Client.FIRE);
        Client.waitState(4, 5000);
        assertEquals("[角色菜单]", Client.field(MainApp.view, "title"));
        Client.key(Client.SOFT2);
        Client.waitState(1, 5000);
        assertFalse(MainApp.script.isRunning());
        Client.key(Client.FIRE);
        Client.waitState(4, 5000);
        Client.key(Client.FIRE);
        Client.waitLine("等级1", 15000);
    }

    @Test
    public void scriptTextInputSendsWhatWasTyped() throws Exception {
        Client.enterWorld();
        Client.npcOption("问路");
        Client.waitTitle("去哪里？", 15000);
        Client.command("确定");
        assertEquals("去哪里？", Client.title());
        Client.type("长安");
        Client.waitLine("老者：问路:长安？往东走便是。", 15000);

        Client.npcOption("问路");
        Client.waitTitle("去哪里？", 15000);
        Client.command("返回");
        Client.waitState(1, 5000);
        assertFalse(MainApp.script.isRunning());

        Client.npcOption("捐款");
        Client.waitTitle("捐多少两？", 15000);
        Client.type("-5");
        Client.waitText("不可输入负数", 5000);
        Client.command("确定");
        Client.waitTitle("捐多少两？", 5000);
        Client.type("20");
        Client.waitLine("多谢你的捐款:20两", 15000);

        Client.npcOption("改名");
        Client.waitTitle("你的名号", 15000);
        Client.type("阿明");
        Client.waitLine("你的名号已改为阿明", 15000);
    }

    @Test
    public void shopBuysWithinCashAndStockAndSendsTheOrder() throws Exception {
        Client.enterWorld();
        Client.npcOption("交易");
        Client.waitFor("the shop", 15000, new Client.Check() {
            public boolean ok() {
                return Client.current() instanceof TradeCanvas;
            }
        });
        Object shop = Client.current();
        Client.key(Client.RIGHT);
        assertEquals(50, ((Integer) Client.field(shop, "total")).intValue());
        Client.key('3');
        assertEquals("[金疮药]", Client.field(shop, "detailTitle"));
        Client.key(Client.FIRE);
        Client.key(Client.LEFT);
        Client.key(Client.LEFT);
        assertEquals("没有更多的", Client.field(shop, "message"));
        Client.key(Client.FIRE);
        Client.key(Client.DOWN);
        for (int i = 0; i < 5; i++) {
            Client.key(Client.RIGHT);
        }
        assertEquals(400, ((Integer) Client.field(shop, "total")).intValue());
        Client.key(Client.RIGHT);
        assertEquals("没有更多的", Client.field(shop, "message"));
        Client.key(Client.FIRE);
        Client.key(Client.DOWN);
        Client.key(Client.RIGHT);
        assertEquals("现金不足", Client.field(shop, "message"));
        Client.key(Client.FIRE);
        assertEquals(400, ((Integer) Client.field(shop, "total")).intValue());
        // 14 of 20 slots are used: a seventh unit finds the bag full
        Client.key(Client.UP);
        Client.key(Client.UP);
        Client.key(Client.RIGHT);
        Client.key(Client.RIGHT);
        assertEquals("背包已满", Client.field(shop, "message"));
        Client.key(Client.FIRE);
        Client.key(Client.FIRE);
        Client.key(Client.DOWN);
        Client.key(Client.DOWN);
        Client.key(Client.FIRE);
        Client.waitLine("购买成功：金疮药x1 回灵丹x5 共450两", 15000);

        Client.npcOption("交易");
        Client.waitFor("the shop", 15000, new Client.Check() {
            public boolean ok() {
                return Client.current() instanceof TradeCanvas;
            }
        });
        Client.key(Client.FIRE);
        Client.key(Client.DOWN);
        Client.key(Client.FIRE);
        Client.waitState(1, 5000);
        assertFalse(MainApp.script.isRunning());
    }

    @Test
    public void systemMenuContinueHelpTimeAndLogout() throws Exception {
        StageView scene = Client.enterWorld();
        Client.key(Client.SOFT2);
        Client.waitTitle("人间", 5000);
        Client.choose("继续游戏");
        Client.waitState(1, 5000);
        Client.key(Client.SOFT2);
        Client.waitTitle("人间", 5000);
        Client.open("帮助", "帮助");
        Client.command("确定");
        Client.waitTitle("人间", 5000);
        Client.open("手机时间", "手机时间");
        assertTrue(Client.text().startsWith(Calendar.getInstance().get(Calendar.YEAR) + "年"));
        Client.command("确定");
        Client.waitTitle("人间", 5000);
        Client.choose("退出游戏");
        Client.waitFor("the main menu", 5000, new Client.Check() {
            public boolean ok() {
                return Client.onMainMenu();
            }
        });
        assertEquals(null, MainApp.view.scene);
        Client.waitSeen("pkt 4 logout hero=" + scene.hero.id, 15000);
    }
}
