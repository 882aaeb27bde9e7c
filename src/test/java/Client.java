/*
 * Runs the whole client in one JVM for the tests: start() brings up the GameServer and
 * MicroEmulator's headless MIDlet runner once, and every other method drives or reads the screen
 * the Display shows for MainApp.instance. Input goes in as the phone's would, through a screen's
 * CommandListener or a canvas's key handlers, and reads come from the LCDUI items, MainApp's
 * static fields and the server's log via saw(). All waits go through waitFor, which polls a Check
 * every 100 ms and fails the test with a description of the current screen. mainMenu starts
 * everything if needed, register and createHero work from the menu and the character list,
 * enterWorld chains them to reach the map, and npcOption walks and talks from there.
 */
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Assert;

/**
 * Test harness: starts the game server stand-in on a free loopback port and MainApp in
 * MicroEmulator's headless mode once per JVM, with the JVM's HTTP proxy pointed at the stand-in,
 * then drives the screens as a user does, through each screen's commands and the canvases' keys.
 */
public class Client {

    /**
     * One GameServer per JVM; once it is set, start() has already run.
     */
    static GameServer server;
    /**
     * Counter for newUser; accounts stay on the server across tests, so each generated name is
     * used once.
     */
    static int users;

    /**
     * Synchronized and returning early once server is set, so every test class can call it and
     * only the first does the work.
     */
    static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = new GameServer();
        // Port 0 lets the server take a free port, which start returns.
        int port = server.start(0);
        // The client's HTTP requests reach the GameServer through these proxy settings;
        // AccountJobsTest changes the port to test a failed connection.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // In-memory record stores, a 240x320 device, and MainApp loaded by the system class loader
        // so the static fields the tests read are the running MIDlet's own.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "--appclassloader", "system", "MainApp"});
        // The logo shows as MainApp.view in state 7 within 3 s; the connect form follows within 20
        // s.
        waitFor("the logo", 3000, new Check() {
            public boolean ok() {
                return current() == MainApp.view && MainApp.view.state == 7;
            }
        });
        waitFor("the connect form", 20000, new Check() {
            public boolean ok() {
                return title().equals("连接方式");
            }
        });
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls until ok() returns true or ms have passed; a RuntimeException from ok(), such as a
     * cast on a screen that is still changing, only counts as not yet, while checked exceptions
     * end the wait.
     */
    static void waitFor(String what, long ms, Check c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                if (c.ok()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            Thread.sleep(100);
        }
        Assert.fail("waited " + ms + " ms for " + what + "; now on " + describe());
    }

    static Displayable current() {
        return Display.getDisplay(MainApp.instance).getCurrent();
    }

    /**
     * Empty string when nothing is shown or the screen has no title, so callers can compare with
     * equals.
     */
    static String title() {
        Displayable d = current();
        return d == null || d.getTitle() == null ? "" : d.getTitle();
    }

    /** The text a form shows: its strings and the labels and values of its items. */
    static String text() {
        Displayable d = current();
        StringBuffer sb = new StringBuffer();
        // Only StringItem text is collected from a form; text fields and choice groups add
        // nothing, and any screen other than a Form or TextBox gives an empty string.
        if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                if (f.get(i) instanceof StringItem) {
                    sb.append(((StringItem) f.get(i)).getText());
                }
            }
        } else if (d instanceof TextBox) {
            sb.append(((TextBox) d).getString());
        }
        return sb.toString();
    }

    /**
     * Text for failure messages: class, title, shown text and, on the map canvas, its state.
     */
    static String describe() {
        Displayable d = current();
        return d == null ? "nothing" : d.getClass().getName() + " \"" + title() + "\" " + text()
                + (d == MainApp.view ? " state " + MainApp.view.state : "");
    }

    static void waitTitle(final String t, long ms) throws Exception {
        waitFor("screen " + t, ms, new Check() {
            public boolean ok() {
                return title().equals(t);
            }
        });
    }

    static void waitText(final String t, long ms) throws Exception {
        waitFor("text " + t, ms, new Check() {
            public boolean ok() {
                return text().indexOf(t) >= 0;
            }
        });
    }

    /** Runs the current screen's command with this label, as the phone's soft key would. */
    static void command(String label) throws Exception {
        // getCommands and getCommandListener are not public on Displayable, so they are reached by
        // reflection; the first command whose label matches runs on the test thread.
        Displayable d = current();
        Method gc = Displayable.class.getDeclaredMethod("getCommands");
        gc.setAccessible(true);
        Method gl = Displayable.class.getDeclaredMethod("getCommandListener");
        gl.setAccessible(true);
        Vector cmds = (Vector) gc.invoke(d);
        for (int i = 0; i < cmds.size(); i++) {
            Command c = (Command) cmds.elementAt(i);
            if (c.getLabel().equals(label)) {
                ((CommandListener) gl.invoke(d)).commandAction(c, d);
                // the new screen comes through the emulator's event queue
                long end = System.currentTimeMillis() + 2000;
                try {
                    // Waits at most 2 s for the display to move off d; if it stays, command
                    // returns anyway and the caller's own wait decides.
                    while (current() == d && System.currentTimeMillis() < end) {
                        Thread.sleep(50);
                    }
                } catch (NullPointerException programEnded) {
                    // the display went with the MIDlet
                }
                return;
            }
        }
        Assert.fail("no command " + label + " on " + describe());
    }

    /** Picks a row of the current list by its text, then OK. */
    static void choose(String row) throws Exception {
        // Throws a ClassCastException if the current screen isn't a List.
        List l = (List) current();
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).equals(row)) {
                l.setSelectedIndex(i, true);
                command("确定");
                return;
            }
        }
        Assert.fail("no row " + row + " on " + describe());
    }

    /** Picks a row and waits for the screen it opens. */
    static void open(String row, String title) throws Exception {
        choose(row);
        waitTitle(title, 5000);
    }

    /** Fills the form's text fields in order and presses OK. */
    static void submit(String[] values) throws Exception {
        fill(values);
        command("确定");
    }

    /** Types into the text box shown now and presses OK. */
    static void type(String text) throws Exception {
        ((TextBox) current()).setString(text);
        command("确定");
    }

    /** Fills the form's text fields in order. */
    static void fill(String[] values) {
        // Values go to TextFields only, in order; other items are skipped, surplus values are
        // ignored, and fields past the last value keep their text.
        Form f = (Form) current();
        int k = 0;
        for (int i = 0; i < f.size() && k < values.length; i++) {
            if (f.get(i) instanceof TextField) {
                ((TextField) f.get(i)).setString(values[k++]);
            }
        }
    }

    static void pick(int choiceGroup, int index) {
        pick(choiceGroup, index, true);
    }

    static void pick(int choiceGroup, int index, boolean on) {
        Form f = (Form) current();
        int k = 0;
        // k counts ChoiceGroups only, since k++ runs only after instanceof is true; with on false
        // the entry is cleared.
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof ChoiceGroup && k++ == choiceGroup) {
                ((ChoiceGroup) f.get(i)).setSelectedIndex(index, on);
            }
        }
    }

    /** Presses and releases a key on the current canvas. */
    static void key(int code) throws Exception {
        // keyPressed and keyReleased are protected on Canvas, hence the reflection; both run on
        // the calling thread.
        Canvas c = (Canvas) current();
        Method p = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        Method r = Canvas.class.getDeclaredMethod("keyReleased", int.class);
        p.setAccessible(true);
        r.setAccessible(true);
        p.invoke(c, code);
        r.invoke(c, code);
    }

    /**
     * Key codes the canvases' handlers receive for the directions, fire and the two soft keys.
     */
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    /** From wherever the client is, back to the main menu the way the program gets there. */
    static void mainMenu() throws Exception {
        // From the connect form it finishes a start-up in mode 0; in the world it logs out through
        // MainApp.server; on any other screen but the menu it sets the main menu directly.
        start();
        if (title().equals("连接方式")) {
            pick(0, 0);
            command("确定");
            waitTitle("提示", 15000);
            command("确定");
        } else if (MainApp.view.scene != null) {
            // The logout is expected to bring the main menu back by itself, the same path a user
            // takes.
            MainApp.server.sendLogout(MainApp.heroId);
        } else if (!onMainMenu()) {
            Display.getDisplay(MainApp.instance).setCurrent(ScreenController.createMainMenu());
        }
        waitFor("the main menu", 5000, new Check() {
            public boolean ok() {
                return onMainMenu();
            }
        });
    }

    static boolean onMainMenu() {
        // The main list is told apart by its title 人间 and first row 开始; rows() runs only once
        // current is known to be a List.
        return current() instanceof List && title().equals("人间") && rows().startsWith("开始|");
    }

    static String newUser() {
        // user1, user2 and so on.
        return "user" + (++users);
    }

    /** Registers through the register form; the client then logs in and lists the characters. */
    static void register(String user, String pass) throws Exception {
        // From the main menu: the name, then the password twice so the match check passes; the 20
        // s wait covers the register and the login that follows.
        mainMenu();
        choose("注册新用户");
        waitTitle("注册", 5000);
        fill(new String[] {user, pass, pass});
        command("确定");
        waitTitle("选择角色", 20000);
    }

    /** Creates a character from the empty slot of the character list shown now. */
    static void createHero(String name) throws Exception {
        choose("空位 (创建角色)");
        waitTitle("创建角色", 5000);
        fill(new String[] {name});
        command("确定");
        // Up to 20 s for the list titled 选择角色 to come back with the new name in it.
        waitFor("the new character in the list", 20000, new Check() {
            public boolean ok() {
                return title().equals("选择角色") && rows().indexOf(name) >= 0;
            }
        });
    }

    /**
     * Each row is followed by |, so startsWith("开始|") matches an exact first row.
     */
    static String rows() {
        List l = (List) current();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < l.size(); i++) {
            sb.append(l.getString(i)).append('|');
        }
        return sb.toString();
    }

    /** A new account with one character, in the world on the map. */
    static StageView enterWorld() throws Exception {
        String user = newUser();
        register(user, "pw");
        createHero("侠" + user);
        choose("侠" + user);
        // Ready once the map is current in state 1 with a scene and no script running, so tests
        // don't press keys while a script is still in progress.
        waitFor("the map", 20000, new Check() {
            public boolean ok() {
                return current() == MainApp.view && MainApp.view.state == 1 && MainApp.view.scene != null
                        && !MainApp.script.isRunning();
            }
        });
        return MainApp.view.scene;
    }

    /** Holds a key on the map for a while, as a thumb on the phone does. */
    static void hold(int code, long ms) throws Exception {
        // Presses on MainApp.view directly and releases after ms; the 400 ms after release lets
        // the movement stop.
        MainApp.view.keyPressed(code);
        Thread.sleep(ms);
        MainApp.view.keyReleased(code);
        Thread.sleep(400);
    }

    /** Walks the hero right or left until it stands at x or past it. */
    static void walkTo(final int x) throws Exception {
        final MapObject hero = MainApp.view.scene.hero;
        // The direction comes from where the hero stands now; the key is held until baseX reaches
        // x, so the hero may stop a little past it.
        final int code = hero.baseX < x ? RIGHT : LEFT;
        MainApp.view.keyPressed(code);
        waitFor("the hero at " + x, 20000, new Check() {
            public boolean ok() {
                return code == RIGHT ? hero.baseX >= x : hero.baseX <= x;
            }
        });
        MainApp.view.keyReleased(code);
        // 600 ms for the hero to come to rest after the release.
        Thread.sleep(600);
    }

    static void waitState(final int state, long ms) throws Exception {
        waitFor("map state " + state, ms, new Check() {
            public boolean ok() {
                return current() == MainApp.view && MainApp.view.state == state;
            }
        });
    }

    /** Waits for a line in the chat log (the # screen), where msg() and chat lines land. */
    static void waitLine(final String part, long ms) throws Exception {
        waitFor("log line " + part, ms, new Check() {
            public boolean ok() {
                return logHas(part);
            }
        });
    }

    static boolean logHas(String part) {
        // Reads MainApp.view.lines directly; a line matches if it contains part anywhere.
        Vector lines = MainApp.view.lines;
        for (int i = 0; i < lines.size(); i++) {
            if (((String) lines.elementAt(i)).indexOf(part) >= 0) {
                return true;
            }
        }
        return false;
    }

    static void waitSeen(final String part, long ms) throws Exception {
        waitFor("the stand-in to see " + part, ms, new Check() {
            public boolean ok() {
                // True once the GameServer's log contains part.
                return server.saw(part);
            }
        });
    }

    /** Walks up to the NPC facing it, talks, pages past the greeting and picks an option of its menu. */
    static void npcOption(String option) throws Exception {
        // A hero past 76 is first walked back to 70 so the last walk to 82 is always rightward.
        if (MainApp.view.scene.hero.baseX > 76) {
            walkTo(70);
        }
        walkTo(82);
        // FIRE talks: state 3 shows the greeting, and a second FIRE brings the option menu in
        // state 4.
        key(FIRE);
        waitState(3, 15000);
        key(FIRE);
        waitState(4, 5000);
        // options is private to the view; the wanted option's index sets how many DOWN presses
        // reach it, and an option that isn't there runs off the array's end.
        String[] options = (String[]) field(MainApp.view, "options");
        int i = 0;
        while (!options[i].equals(option)) {
            i++;
        }
        for (int k = 0; k < i; k++) {
            key(DOWN);
        }
        key(FIRE);
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only in the object's own class, not in its superclasses; the same
        // holds for setField.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void setField(Object o, String name, Object value) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static Object call(Object o, String name, Class[] types, Object[] args) throws Exception {
        // An exception thrown inside the method is rethrown as its cause, so tests see the
        // method's own exception rather than the reflection wrapper.
        Method m = o.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        try {
            return m.invoke(o, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }
}
