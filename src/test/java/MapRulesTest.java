import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the map jobs rest on: the script reader and argument parser (ScriptRunner), the hero's
 * steps, edge clamping, camera and FIRE targets (StageView), and the trade's limits (TradeCanvas).
 */
public class MapRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Client.start();
    }

    static Object parse(ScriptRunner r, String method, String line, int arg) throws Exception {
        return Client.call(r, method, new Class[] {String.class, int.class}, new Object[] {line, new Integer(arg)});
    }

    static String next(ScriptRunner r) throws Exception {
        return (String) Client.call(r, "readCommand", new Class[0], new Object[0]);
    }

    @Test
    public void scriptReaderSplitsCommandsSkipsCommentsAndFindsLabels() throws Exception {
        ScriptRunner r = new ScriptRunner();
        r.scriptText = new StringBuffer("\r\n  // a comment\nshow(\"a\",\"b\");  ;\nhere:\r\nmsg(\"x\")\nthere:\nreturn()\n");
        assertEquals("show(\"a\",\"b\")", next(r));
        assertEquals("here:", next(r));
        assertEquals("msg(\"x\")", next(r));
        r.skipToLabel("here");
        assertEquals("msg(\"x\")", next(r));
        r.skipToLabel("there");
        assertEquals("return()", next(r));
        try {
            r.skipToLabel("nowhere");
            fail("a missing label must end the script");
        } catch (StringIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void scriptArgumentsHonourQuotesEscapesAndSeparators() throws Exception {
        ScriptRunner r = new ScriptRunner();
        assertEquals("a,b", parse(r, "getStringArg", "show(\"a,b\",\"c\")", 0));
        assertEquals("c", parse(r, "getStringArg", "show(\"a,b\",\"c\")", 1));
        assertEquals("say \"hi\"\nnow", parse(r, "getStringArg", "show(\"say \\\"hi\\\"\\nnow\")", 0));
        assertEquals(new Integer(12), parse(r, "getIntArg", "shop(\"t,1\",12,3)", 1));
        assertEquals(new Integer(3), parse(r, "getIntArg", "shop(\"t,1\",12,3)", 2));
        assertEquals(new Integer(2), parse(r, "getIntArg", "f(1+2)", 1));
        assertEquals("return", Client.call(r, "getCommandName", new Class[] {String.class}, new Object[] {"return()"}));
        assertEquals("", Client.call(r, "getCommandName", new Class[] {String.class}, new Object[] {"noparens"}));
        String[] bad = {"show(abc)", "show(\"a\"x)", "show()"};
        for (int i = 0; i < bad.length; i++) {
            try {
                parse(r, "getStringArg", bad[i], 0);
                fail(bad[i] + " must be refused");
            } catch (Exception expected) {
                assertEquals("script format error:" + bad[i], expected.getMessage());
            }
        }
        try {
            parse(r, "getIntArg", "input(\"t\",-5)", 1);
            fail("a negative number is split at its minus sign");
        } catch (NumberFormatException expected) {
        }
    }

    static StageView level(int width, int height, int x, int y) {
        StageView s = new StageView();
        s.levelWidth = width;
        s.levelHeight = height;
        s.tileNames = new String[0];
        s.hero = new MapObject();
        s.hero.baseX = x;
        s.hero.targetX = x;
        s.hero.baseY = y;
        s.hero.targetY = y;
        s.hero.speed = 6;
        return s;
    }

    static int camera(StageView s, String axis) throws Exception {
        return ((Integer) Client.field(s, "camera" + axis)).intValue();
    }

    @Test
    public void heroStepsAtItsSpeedStopsAtTheEdgesAndTheCameraFollows() throws Exception {
        StageView s = level(480, 100, 50, 50);
        s.hero.targetX = 80;
        s.update();
        assertEquals(56, s.hero.baseX);
        assertEquals(1, s.hero.frame);
        s.hero.targetX = 0;
        s.update();
        assertEquals(50, s.hero.baseX);
        assertEquals(0, s.hero.frame);
        s.hero.baseX = 13;
        s.update();
        assertEquals(10, s.hero.baseX);
        assertEquals(10, s.hero.targetX);
        s.hero.baseX = 468;
        s.hero.targetX = 500;
        s.update();
        assertEquals(470, s.hero.baseX);
        assertEquals(470, s.hero.targetX);
        s.hero.targetY = 200;
        s.update();
        assertEquals(56, s.hero.baseY);
        s.hero.baseY = 93;
        s.update();
        assertEquals(95, s.hero.baseY);
        assertEquals(-240, camera(s, "X"));
        assertEquals(80, camera(s, "Y"));
        s.hero.baseX = 300;
        s.hero.targetX = 300;
        s.update();
        assertEquals(-180, camera(s, "X"));
        s.hero.baseX = 60;
        s.hero.targetX = 60;
        s.update();
        assertEquals(0, camera(s, "X"));

        StageView narrow = level(200, 400, 100, 200);
        narrow.update();
        assertEquals(20, camera(narrow, "X"));
        assertEquals(-40, camera(narrow, "Y"));
        narrow.hero.baseY = 395;
        narrow.hero.targetY = 395;
        narrow.update();
        assertEquals(-80, camera(narrow, "Y"));

        // a short level without a tile list is drawn through to its bottom panel
        StageView bare = level(480, 100, 50, 50);
        bare.tileNames = null;
        bare.update();
        Image screen = Image.createImage(240, 320);
        bare.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 120, 250, 1, 1);
        assertEquals(0x7C5032, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void fireFindsTheMarkerUnderfootOrTheSpriteAhead() throws Exception {
        StageView s = level(480, 100, 151, 50);
        CardSprite marker = new CardSprite();
        marker.offsetX = 160;
        marker.offsetY = 50;
        s.markers = new CardSprite[] {marker};
        assertSame(marker, s.findMarkerAt());
        s.hero.baseX = 150;
        assertNull(s.findMarkerAt());

        MapObject npc = new MapObject();
        npc.id = 100;
        npc.baseX = 180;
        npc.targetX = 180;
        npc.baseY = 55;
        npc.targetY = 55;
        s.sprites.addElement(npc);
        s.hero.baseX = 160;
        s.hero.targetX = 160;
        s.hero.frame = 1;
        s.update();
        assertSame(npc, Client.field(s, "nearestSprite"));
        s.hero.frame = 0;
        Client.call(s, "findNearestSprite", new Class[0], new Object[0]);
        assertNull(Client.field(s, "nearestSprite"));
        s.hero.frame = 1;
        s.hero.baseY = 40;
        Client.call(s, "findNearestSprite", new Class[0], new Object[0]);
        assertNull(Client.field(s, "nearestSprite"));
    }

    static TradeCanvas shop(int mode, int slotsUsed, int capacity, int cash) {
        return new TradeCanvas("店", 1, mode, slotsUsed, capacity, cash, new String[] {"甲", "乙"},
                new int[] {100, 30}, new int[] {2, 9}, new String[] {"甲的说明", "乙的说明"});
    }

    static Object get(TradeCanvas t, String field) throws Exception {
        return Client.field(t, field);
    }

    @Test
    public void tradeKeepsWithinCashSpaceAndStock() throws Exception {
        TradeCanvas t = shop(0, 18, 20, 230);
        t.keyPressed(Client.RIGHT);
        t.keyPressed(Client.RIGHT);
        assertEquals(new Integer(200), get(t, "total"));
        t.keyPressed(Client.RIGHT);
        assertEquals("现金不足", get(t, "message"));
        t.keyPressed(Client.FIRE);
        t.keyPressed(Client.DOWN);
        t.keyPressed(Client.RIGHT);
        assertEquals("背包已满", get(t, "message"));
        t.keyPressed(Client.FIRE);
        t.keyPressed(Client.UP);
        t.keyPressed(Client.LEFT);
        t.keyPressed(Client.DOWN);
        t.keyPressed(Client.RIGHT);
        assertEquals(new Integer(130), get(t, "total"));
        assertEquals(new Integer(20), get(t, "slotsUsed"));

        TradeCanvas sell = shop(1, 20, 20, 0);
        sell.keyPressed(Client.RIGHT);
        sell.keyPressed(Client.RIGHT);
        assertEquals(new Integer(200), get(sell, "total"));
        assertEquals(new Integer(18), get(sell, "slotsUsed"));
        sell.keyPressed(Client.RIGHT);
        assertEquals("没有更多的", get(sell, "message"));
        sell.keyPressed(Client.FIRE);
        sell.keyPressed(Client.DOWN);
        sell.keyPressed(Client.LEFT);
        assertEquals("没有更多的", get(sell, "message"));
    }
}
