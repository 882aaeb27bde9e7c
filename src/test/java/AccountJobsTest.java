/*
 * Drives MainApp's account screens end to end through Client, which presses commands and fills
 * forms as a user would. Each test checks what the screens show and which packets the GameServer
 * logged through saw(). Client.start in the BeforeClass hook brings up the server and the emulator
 * once, and every test after that shares the same running client. So each test begins by steering
 * to a known screen (toConnectForm or Client.mainMenu) and does not assume where the last one left
 * off. Accounts come from Client.newUser, so no two tests register the same name on the shared
 * server, and tests that break the server version or the proxy setting restore them in finally
 * blocks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 1-7, 18 and 19 of shared/JOBS.md, run through MainApp in the headless emulator against the
 * game server stand-in.
 */
public class AccountJobsTest {

    /**
     * Client.start returns at once if the server is already up, so whichever test class runs first
     * pays for the start-up and the rest reuse it.
     */
    @BeforeClass
    public static void start() throws Exception {
        Client.start();
    }

    /**
     * Calls showTitle only when some other screen is up; the wait fails the test if the connect
     * form is not back within five seconds.
     */
    static void toConnectForm() throws Exception {
        if (!Client.title().equals("连接方式")) {
            MainApp.view.showTitle();
            Client.waitTitle("连接方式", 5000);
        }
    }

    @Test
    public void startUpChecksTheVersionInBothModesAndSetsTheKey() throws Exception {
        toConnectForm();
        // Selects the second entry of the first choice group, which the assertion below expects to
        // become connectionMode 1; the second half repeats the start-up with entry 0 and mode 0.
        Client.pick(0, 1);
        Client.command("确定");
        Client.waitTitle("提示", 15000);
        assertTrue(Client.text().indexOf("欢迎来到人间") >= 0);
        assertEquals(1, MainApp.connectionMode);
        // The start-up that checks the version is also where the key is set, so it must equal the
        // server's KEY after either mode.
        assertEquals(GameServer.KEY, MainApp.byteKey);
        Client.command("确定");
        Client.waitTitle("人间", 5000);

        // Back to the connect form to run the start-up again in the other mode.
        MainApp.view.showTitle();
        Client.waitTitle("连接方式", 5000);
        Client.pick(0, 0);
        Client.command("确定");
        Client.waitTitle("提示", 15000);
        assertEquals(0, MainApp.connectionMode);
        Client.command("确定");
        Client.waitTitle("人间", 5000);
    }

    @Test
    public void startUpRefusedOrWithoutServerSaysSo() throws Exception {
        toConnectForm();
        // A minVersion the client does not reach makes the server refuse it; 0x0801 is put back in
        // finally so the later start-ups still pass.
        Client.server.minVersion = 0x0900;
        try {
            Client.command("确定");
            Client.waitText("客户端版本过旧", 15000);
        } finally {
            Client.server.minVersion = 0x0801;
        }
        // Kept to restore afterwards; Client.start set it, so it is not null, which
        // System.setProperty would reject.
        String port = System.getProperty("http.proxyPort");
        // Binding port 0 gets a free port, and closing it at once leaves nothing listening there,
        // so the next request through that proxy port cannot connect.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        closed.close();
        try {
            MainApp.view.showTitle();
            Client.waitTitle("连接方式", 5000);
            Client.command("确定");
            Client.waitText("无法连接服务器", 15000);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // Dismissing the error returns to the connect form; mainMenu then completes a normal
        // start-up so the next test begins from the menu.
        Client.command("确定");
        Client.waitTitle("连接方式", 5000);
        Client.mainMenu();
    }

    @Test
    public void registerCreatesTheAccountAndLogsIn() throws Exception {
        String user = Client.newUser();
        Client.register(user, "secret");
        // After registering, the client logs in and the character list with its empty slot row is
        // on screen, as the server's log lines confirm.
        assertTrue(Client.rows().indexOf("空位") >= 0);
        assertTrue(Client.server.saw("pkt 5 register user=" + user + ": created"));
        assertTrue(Client.server.saw("pkt 2 login user=" + user));
    }

    @Test
    public void loginListsCharactersAndRemembersTheAccount() throws Exception {
        String user = Client.newUser();
        Client.register(user, "pw1");
        Client.mainMenu();
        Client.open("开始", "登录");
        Client.fill(new String[] {user, "pw1"});
        // The first choice group's first entry is checked in this round and cleared in the second,
        // to compare what loadRecord restores each time.
        Client.pick(0, 0);
        Client.command("确定");
        Client.waitTitle("选择角色", 15000);

        // the next start reads the RecordStore into the login form
        MainApp.userName = "";
        MainApp.password = "";
        MainApp.instance.loadRecord();
        Form f = (Form) ScreenController.createLoginForm();
        assertEquals(user, ((TextField) f.get(0)).getString());
        assertEquals("pw1", ((TextField) f.get(1)).getString());

        Client.mainMenu();
        Client.open("开始", "登录");
        Client.fill(new String[] {user, "pw1"});
        // With the entry cleared, the stored record keeps the user name but holds an empty
        // password, as the asserts below show.
        Client.pick(0, 0, false);
        Client.command("确定");
        Client.waitTitle("选择角色", 15000);
        MainApp.userName = "";
        MainApp.password = "";
        MainApp.instance.loadRecord();
        assertEquals(user, MainApp.userName);
        assertEquals("", MainApp.password);
    }

    @Test
    public void wrongPasswordGivesTheServerTextAndTheLoginForm() throws Exception {
        String user = Client.newUser();
        Client.register(user, "right");
        Client.mainMenu();
        Client.open("开始", "登录");
        // submit fills and presses 确定 in one step; the refusal text shown is the server's own.
        Client.submit(new String[] {user, "wrong"});
        Client.waitText("密码错误", 15000);
        Client.command("确定");
        // The error dialog leads back to the login form rather than the main menu.
        Client.waitTitle("登录", 5000);
    }

    @Test
    public void createCharacterShowsItInAFreshList() throws Exception {
        String user = Client.newUser();
        Client.register(user, "pw");
        Client.createHero("新角" + user);
        // The server logs the creation with the name it received.
        assertTrue(Client.server.saw("name=新角" + user + ": hero"));

        // the same name again is refused by the server, back on the create form
        Client.register(Client.newUser(), "pw");
        // register leaves the new account's character list on screen, so its empty slot row can be
        // opened directly and the clash is with a name held by another account.
        Client.open("空位 (创建角色)", "创建角色");
        Client.submit(new String[] {"新角" + user});
        Client.waitText("角色名已存在", 15000);
        Client.command("确定");
        Client.waitTitle("创建角色", 5000);
    }

    @Test
    public void enterTheWorldShowsTheMapScene() throws Exception {
        // enterWorld makes a fresh account per call, so only the label's prefix is fixed; map,
        // speed and sprite count are expected to be the same for every hero.
        StageView scene = Client.enterWorld();
        assertEquals("村庄", scene.title);
        assertTrue(scene.hero.label.startsWith("侠user"));
        assertEquals(6, scene.hero.speed);
        assertEquals(2, scene.sprites.size());
        assertEquals(MainApp.heroId, scene.hero.id);

        // a character the server no longer has: its error text, then the main menu
        String user = Client.newUser();
        Client.register(user, "pw");
        Client.createHero("消失" + user);
        // Clearing the server's heroes after the list is shown means the client still offers the
        // character but entering it fails.
        Client.server.heroes.clear();
        Client.choose("消失" + user);
        Client.waitText("角色不存在", 15000);
        Client.command("确定");
        Client.waitTitle("人间", 5000);
    }

    @Test
    public void securityCodeThenNewPassword() throws Exception {
        String user = Client.newUser();
        Client.register(user, "old");
        Client.mainMenu();
        // The main menu row 修改密码 opens a screen with the same title, and inside it 设置安全码 opens the
        // code form.
        Client.open("修改密码", "修改密码");
        Client.open("设置安全码", "设置安全码");
        // Fields in form order: user, current password, then the code twice.
        Client.submit(new String[] {user, "old", "1234", "1234"});
        Client.waitText("成功设置安全码", 15000);
        Client.command("确定");
        Client.waitTitle("人间", 5000);

        // The same label twice: once for the submenu, once for the password form within it.
        Client.open("修改密码", "修改密码");
        Client.open("修改密码", "修改密码");
        // The password form takes user, security code and the new password; the old password is
        // not asked for.
        Client.submit(new String[] {user, "1234", "new"});
        Client.waitText("成功设置新密码", 15000);
        Client.command("确定");
        Client.waitTitle("人间", 5000);

        // The new password must log in and the old one must be refused afterwards.
        Client.open("开始", "登录");
        Client.submit(new String[] {user, "new"});
        Client.waitTitle("选择角色", 15000);
        Client.mainMenu();
        Client.open("开始", "登录");
        Client.submit(new String[] {user, "old"});
        Client.waitText("密码错误", 15000);

        Client.mainMenu();
        Client.open("修改密码", "修改密码");
        // This row leads to a text screen rather than a form.
        Client.choose("关于安全码");
        Client.waitText("*关于安全码*", 5000);
    }

    @Test
    public void securityCodeRefusedByTheServerReturnsToItsForm() throws Exception {
        String user = Client.newUser();
        Client.register(user, "pw");
        Client.mainMenu();
        Client.open("修改密码", "修改密码");
        Client.open("设置安全码", "设置安全码");
        // Matching codes pass the form's own check, so the wrong password reaches the server and
        // is refused there.
        Client.submit(new String[] {user, "bad", "1", "1"});
        Client.waitText("密码错误", 15000);
        Client.command("确定");
        // The refusal returns to the security code form so the user can try again.
        Client.waitTitle("设置安全码", 5000);
    }

    @Test
    public void bindAccountSendsTheSms() throws Exception {
        Client.mainMenu();
        Client.open("绑定帐号", "绑定帐号");
        Client.fill(new String[] {"jack"});
        // With the default choice the SMS text starts VA; picking entry 2 of the first choice
        // group below gives MA, both sent to 100000.
        Client.command("发送短信");
        Client.waitText("发送VAjack到100000成功", 5000);
        Client.command("确定");
        Client.waitTitle("人间", 5000);

        Client.open("绑定帐号", "绑定帐号");
        Client.fill(new String[] {"jack"});
        Client.pick(0, 2);
        Client.command("发送短信");
        Client.waitText("发送MAjack到100000成功", 5000);
    }

    @Test
    public void helpShowsTheHelpText() throws Exception {
        Client.mainMenu();
        Client.open("帮助", "帮助");
        assertTrue(Client.text().indexOf("*操作说明*") >= 0);
        Client.command("确定");
        Client.waitTitle("人间", 5000);
    }

    @Test
    public void serverFailingMidGameGivesNetworkErrorAndTheConnectForm() throws Exception {
        // Pressing '1' on the map while the server is down must end in 网络错误 with the scene
        // cleared.
        Client.enterWorld();
        Client.server.stop();
        try {
            Client.key('1');
            Client.waitText("网络错误", 15000);
            assertEquals(null, MainApp.view.scene);
        } finally {
            // Restarting on the same port keeps the proxy setting valid for the tests that follow.
            Client.server.start(Client.server.port);
        }
        Client.command("确定");
        Client.waitTitle("连接方式", 5000);

        // polls alone give up only after five failures in a row
        Client.enterWorld();
        Client.server.stop();
        try {
            // Nine seconds without the server must still leave the map up in state 1; the 40
            // second wait then covers the remaining failed polls.
            Thread.sleep(9000);
            assertEquals(MainApp.view, Client.current());
            assertEquals(1, MainApp.view.state);
            Client.waitText("网络错误", 40000);
        } finally {
            Client.server.start(Client.server.port);
        }
        Client.command("确定");
        Client.waitTitle("连接方式", 5000);
        Client.mainMenu();
    }

    @Test
    public void formChecksRefuseEmptyOrMismatchedFields() throws Exception {
        Client.mainMenu();
        Client.open("开始", "登录");
        // Each case below must show its own check message; empty user and password on the login
        // form give the prompt for both.
        Client.submit(new String[] {"", ""});
        Client.waitText("请输入帐号和密码", 5000);

        Client.mainMenu();
        Client.open("注册新用户", "注册");
        Client.submit(new String[] {"a", "b", ""});
        Client.waitText("请输入帐号和密码", 5000);
        Client.command("确定");
        Client.waitTitle("注册", 5000);
        // All three fields filled but the two passwords differ.
        Client.submit(new String[] {"a", "b", "c"});
        Client.waitText("两个密码必须一致", 5000);

        String user = Client.newUser();
        Client.register(user, "pw");
        Client.mainMenu();
        Client.open("注册新用户", "注册");
        // A name register already created gives the server's 帐号已存在 reply.
        Client.submit(new String[] {user, "x", "x"});
        Client.waitText("帐号已存在", 15000);

        Client.register(Client.newUser(), "pw");
        Client.open("空位 (创建角色)", "创建角色");
        // Pressing 确定 with the name field left empty.
        Client.command("确定");
        Client.waitText("请输入角色名称", 5000);

        Client.mainMenu();
        Client.open("修改密码", "修改密码");
        Client.open("设置安全码", "设置安全码");
        Client.submit(new String[] {"a", "b", "1", "2"});
        Client.waitText("两个安全码必须一致", 5000);
        // Dismissing the message returns to the security code form, so the next submit refills it.
        Client.command("确定");
        Client.submit(new String[] {"a", "", "1", "1"});
        Client.waitText("请输入帐号、密码和安全码", 5000);

        Client.mainMenu();
        Client.open("修改密码", "修改密码");
        Client.open("修改密码", "修改密码");
        Client.submit(new String[] {"a", "", "new"});
        Client.waitText("请输入帐号、新密码和安全码", 5000);
    }
}
