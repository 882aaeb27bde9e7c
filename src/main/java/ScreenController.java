/*
 * Builds each input, menu and message screen of the game with the MIDP LCDUI classes and handles
 * their commands. Each static factory makes a new ScreenController, sets a numeric screenType and
 * the widgets that screen needs, registers the controller as the command listener and returns the
 * Displayable. commandAction then branches on screenType. It reads and checks the widgets, writes
 * shared static fields on MainApp, calls MainApp.server methods and makes the next screen current.
 * Screens chain through the returnTo field. createCharacterSelect must run before
 * createCharacterForm, because it fills the MainApp server arrays that the creation form reads.
 */
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 游戏中的各个输入、菜单界面及其命令处理
 */
public class ScreenController implements CommandListener
{
    /**
     * Set only by createMessageForm and createTextInput. commandAction resumes or finishes it,
     * then sets it to null so a later command cannot act on the same script twice.
     */
    private ScriptRunner callback;//脚本
    /**
     * Passed as the first argument to MainApp.server.sendChat when a text-input screen is
     * confirmed.
     */
    private String recipient;
    /**
     * Used by screen types 7, 8 and 9. Type 8 fills it from Point.y of the received message, and
     * type 9 writes it into Point.x of the queued chat line.
     */
    private int targetId;//对象ID
    /**
     * The channel list produces 1 or 3. The value 1 also switches on the world-chat rate limit in
     * the type 9 branch.
     */
    private int mode;//模式：区别具体的说话对象来源
    /**
     * A value of 0 makes the TextBox accept any text; any other value gives the NUMERIC
     * constraint. Only the exact value 1 turns on the non-negative parse check.
     */
    int numericOnly;//只能数字输入
    /**
     * When null, the typed text is sent unchanged.
     */
    String prefix;//输入内容前附加的前缀
    
    //手机菜单关联的命令
    private static Command sendSmsCommand = new Command("发送短信", Command.OK, 1);
    private static Command okCommand = new Command("确定", Command.OK, 1);
    private static Command backCommand = new Command("返回", Command.BACK, 1);
    private static Command replyCommand = new Command("回复", Command.OK, 1);
    private static Command addFriendCommand = new Command("加为好友", Command.OK, 1);
    private static Command blockCommand = new Command("加入黑名单", Command.OK, 1);
    
    /**
     * The screen made current when this one closes. For a type 0 message form, a null value makes
     * any command exit the application.
     */
    private Displayable returnTo;//返回当前绑定的窗口
    private ChoiceGroup choice;//选择控件组
    private TextField accountField;//账号输入框
    private TextField passwordField;//密码输入框
    private TextField extraField;//额外输入的文本栏
    private TextField repeatField;
    private Form form;//表单
    private List list;//列表控件
    private TextBox textBox;//输入文本框
    /**
     * Selects the branch in commandAction: 0 message, 2 text input, 3 login, 4 register, 5 main
     * menu, 6 character creation, 7 channel list, 8 received message, 9 speak box, 10 game menu,
     * 11 character list, 12 password menu, 13 set security code, 14 change password, 15 connection
     * mode, 16 account binding.
     */
    private int screenType;
    /**
     * Character ids, indexed the same way as the list rows. An id of 0 marks an empty slot, which
     * opens character creation instead of entering the world.
     */
    private int[] choiceValues;
    /**
     * Server key for each character row. It is looked up in MainApp.serverKeys to choose the game
     * URL.
     */
    private int[] keys;
    /**
     * Shows MainApp.serverNames. Its selected index is also used to index MainApp.serverUrls and
     * MainApp.serverKeys.
     */
    private ChoiceGroup serverChoice;
    /**
     * For a message form, true calls showTitle after returning. For a text input, it only decides
     * whether the Back command is added.
     */
    private boolean closeOnBack;//返回时是否回到标题
    
    //帮助文本
    private String introText = "*《人间》*\n" + "在线游戏\n" + "你将扮演附有镇魂仙元神的少年，历尽磨练，最后重修昆仑镜。\n" + "\n" + "*操作说明*\n"
            + "方向键--控制角色或光标移动\n" + "右软键--系统菜单\n" + "左软键--确定键/打开角色菜单\n" + "*--角色名显示开关\n" + "0--其他玩家角色显示开关\n"
            + "#--进入聊天窗口/收到信息时可直接\n" + "3--向世界说话\n" + "7--好友列表\n" + "\n" + "*游戏管理员*\n" + "Email:\n" + "support@game.example\n"
            + "\n" + "*游戏中心*\n" + "http://www.game.example\n" + "客服电话:\n" + "020-00000000\n" + "客服E-mail:\n"
            + "service@game.example";
    /**
     * Shown by the third entry of the password menu.
     */
    private String securityHelpText = "*关于安全码*\n" + "安全码是为了保证您的帐号安全性而专门设定的，当您忘记密码时，您可以通过帐号和安全码去设置新的密码。由于安全码只能设置一次，所以设置成功后请牢记！";

    /**
     * 创建带文本和按钮的界面
     * */
    public static Displayable createMessageForm(String title, String text, ScriptRunner callback, Displayable returnTo, boolean closeOnBack)
    {
        // Type 0 screen: a form with one text block.
        ScreenController screen = new ScreenController();
        
        screen.closeOnBack = closeOnBack;
        screen.screenType = 0;
        screen.form = new Form(title);
        screen.form.append(text);
        // Only OK is added, but the type 0 branch never checks which command fired, so any command
        // closes the form.
        screen.form.addCommand(okCommand);
        screen.form.setCommandListener(screen);
        screen.returnTo = returnTo;
        screen.callback = callback;
        return screen.form;
    }
    
    /**
     * 创建文本输入菜单
     * */
    public static Displayable createTextInput(String label, String title, String extra, String prefix, int maxLength, int numericOnly,
            String recipient, ScriptRunner callback, Displayable returnTo, boolean closeOnBack)
    {
        ScreenController screen = new ScreenController();
        screen.screenType = 2;
        // maxLength sets the TextBox capacity. The input constraint comes from numericOnly, as
        // described on that field.
        screen.textBox = new TextBox(title, "", maxLength, numericOnly == 0 ? TextField.ANY : TextField.NUMERIC);
        screen.numericOnly = numericOnly;
        screen.prefix = prefix;
        screen.textBox.addCommand(okCommand);
        // Without this the user can only confirm, because an empty confirm is ignored and keeps
        // the box open.
        if (closeOnBack)
        {
            screen.textBox.addCommand(backCommand);
        }
        screen.textBox.setCommandListener(screen);
        screen.returnTo = returnTo;
        screen.callback = callback;
        screen.recipient = recipient;
        return screen.textBox;
    }
    
    /**
     * 创建登录界面
     * */
    public static Displayable createLoginForm()
    {
        ScreenController screen = new ScreenController();
        screen.screenType = 3;
        screen.accountField = new TextField("帐号", MainApp.userName, 20, TextField.EMAILADDR);
        // The saved password is filled in only when the remember flag is 1; otherwise the field
        // starts empty.
        screen.passwordField = new TextField("密码", MainApp.rememberFlag == 1 ? MainApp.password : "", 20, TextField.PASSWORD);
        // A MULTIPLE group holding one element works as a checkbox. The login branch reads element
        // 0 as the remember flag.
        screen.choice = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[] { "保存密码" }, null);
        // The selection state is set explicitly both ways, so the box always matches the stored
        // flag.
        if (MainApp.rememberFlag == 1)
        {
            screen.choice.setSelectedIndex(0, true);
        }
        else
        {
            screen.choice.setSelectedIndex(0, false);
        }
        screen.form = new Form("登录");
        screen.form.append(screen.accountField);
        screen.form.append(screen.passwordField);
        screen.form.append(screen.choice);
        screen.form.addCommand(okCommand);
        screen.form.addCommand(backCommand);
        screen.form.setCommandListener(screen);
        return screen.form;
    }
    
    /**
     * 创建注册界面
     * */
    public static Displayable createRegisterForm()
    {
        ScreenController screen = new ScreenController();
        screen.screenType = 4;
        screen.accountField = new TextField("帐号", MainApp.userName, 20, TextField.EMAILADDR);
        screen.passwordField = new TextField("密码", "", 20, TextField.PASSWORD);
        // Here extraField holds the repeated password, which the register branch compares with
        // passwordField.
        screen.extraField = new TextField("重复密码", "", 20, TextField.PASSWORD);
        screen.form = new Form("注册");
        screen.form.append(screen.accountField);
        screen.form.append(screen.passwordField);
        screen.form.append(screen.extraField);
        screen.form.addCommand(okCommand);
        screen.form.addCommand(backCommand);
        screen.form.setCommandListener(screen);
        return screen.form;
    }
    
    /**
     * No commands and no listener are attached, so this screen stays until other code makes
     * another screen current.
     */
    public static Displayable createWaitForm(String text)
    {
        Form waitForm = new Form("等待");
        waitForm.append(text);
        return waitForm;
    }
    
    /**
     * 客户端菜单
     * */
    public static Displayable createMainMenu()
    {
        // The row order must match the switch in the type 5 branch, which goes by index 0 to 5.
        ScreenController screen = new ScreenController();
        
        screen.screenType = 5;
        screen.list = new List("人间", Choice.IMPLICIT);
        screen.list.append("开始", null);
        screen.list.append("注册新用户", null);
        screen.list.append("绑定帐号", null);
        screen.list.append("修改密码", null);
        screen.list.append("帮助", null);
        screen.list.append("退出", null);
        // In an IMPLICIT list, picking a row also fires List.SELECT_COMMAND. The type 5 branch
        // ignores the command and acts on the selected index.
        screen.list.addCommand(okCommand);
        screen.list.setCommandListener(screen);
        return screen.list;
    }
    
    /**
     * 创建角色
     */
    public static Displayable createCharacterForm(int index, Displayable returnTo)
    {
        ScreenController screen = new ScreenController();
        
        screen.screenType = 6;
        screen.form = new Form("创建角色");
        // The character name is limited to 10 characters.
        screen.accountField = new TextField("角色名称", "", 10, TextField.ANY);
        screen.form.append(screen.accountField);
        screen.choice = new ChoiceGroup("", Choice.EXCLUSIVE, new String[] { "男", "女" }, null);
        screen.choice.setSelectedIndex(0, true);
        screen.form.append(screen.choice);
        
        // This reads MainApp.serverNames, so createCharacterSelect must have run first to fill it.
        screen.serverChoice = new ChoiceGroup("选择服务分区:", Choice.EXCLUSIVE, MainApp.serverNames, null);
        // Selecting index 0 needs at least one entry in MainApp.serverNames.
        screen.serverChoice.setSelectedIndex(0, true);
        screen.form.append(screen.serverChoice);
        screen.form.addCommand(okCommand);
        screen.form.addCommand(backCommand);
        screen.form.setCommandListener(screen);
        // The Back command returns here, which is the character list that opened this form.
        screen.returnTo = returnTo;
        return screen.form;
    }
    
    /**
     * 选择发表频道
     */
    public static Displayable createChannelList(int targetId, int mode, Displayable returnTo)
    {
        // Row 0 leads to mode 1 and row 1 to mode 3 in the type 7 branch.
        ScreenController screen = new ScreenController();
        screen.screenType = 7;
        screen.list = new List("选择发表频道", Choice.IMPLICIT);
        screen.list.append("世界", null);
        screen.list.append("帮派", null);
        screen.list.setSelectedIndex(0, true);
        screen.list.addCommand(okCommand);
        screen.list.setCommandListener(screen);
        screen.returnTo = returnTo;
        screen.targetId = targetId;
        screen.mode = mode;
        return screen.list;
    }
    
    /**
     * 显示收到的信息
     */
    public static Displayable createMessageInfo(Point info, Displayable returnTo)
    {
        // The received message comes in a Point: name is the shown text, x the mode and y the
        // target id. The outgoing queue uses the opposite order (x target, y mode).
        ScreenController screen = new ScreenController();
        screen.screenType = 8;
        screen.form = new Form("信息");
        screen.form.append(info.name);
        // The four commands are told apart by identity in the type 8 branch.
        screen.form.addCommand(replyCommand);
        screen.form.addCommand(backCommand);
        screen.form.addCommand(addFriendCommand);
        screen.form.addCommand(blockCommand);
        screen.form.setCommandListener(screen);
        screen.returnTo = returnTo;
        screen.targetId = info.y;
        screen.mode = info.x;
        return screen.form;
    }
    
    /**
     * 说话菜单
     * */
    public static Displayable createSpeakBox(int targetId, int mode, Displayable returnTo)
    {
        ScreenController screen = new ScreenController();
        screen.screenType = 9;
        // A chat line can hold at most 30 characters.
        screen.textBox = new TextBox("说话", "", 30, TextField.ANY);
        
        screen.textBox.addCommand(okCommand);
        
        screen.textBox.addCommand(backCommand);
        
        screen.textBox.setCommandListener(screen);
        screen.returnTo = returnTo;
        screen.targetId = targetId;
        screen.mode = mode;
        return screen.textBox;
    }
    
    /**
     * 游戏菜单
     * */
    public static Displayable createGameMenu(Displayable returnTo)
    {
        ScreenController screen = new ScreenController();
        
        // The row order must match the switch in the type 10 branch.
        screen.screenType = 10;
        screen.list = new List("人间", Choice.IMPLICIT);
        screen.list.append("继续游戏", null);
        screen.list.append("退出游戏", null);
        screen.list.append("帮助", null);
        screen.list.append("手机时间", null);
        screen.list.addCommand(okCommand);
        screen.list.setCommandListener(screen);
        screen.returnTo = returnTo;
        return screen.list;
    }
    
    /**
     * 选择角色列表
     */
    public static Displayable createCharacterSelect(int[] characterIds, String[] characterNames, int[] characterServerKeys,
            int[] serverKeys, String[] serverNames, String[] serverUrls)
    {
        // The list rows follow characterNames. choiceValues and keys are read with the same row
        // index, so characterIds and characterServerKeys must be in the same order as the names.
        ScreenController screen = new ScreenController();
        
        screen.screenType = 11;
        screen.list = new List("选择角色", Choice.IMPLICIT);
        for (int i = 0; i < characterNames.length; i++)
        {
            screen.list.append(characterNames[i], null);
        }
        screen.list.addCommand(okCommand);
        screen.list.addCommand(backCommand);
        screen.list.setCommandListener(screen);
        screen.choiceValues = characterIds;
        screen.keys = characterServerKeys;
        // These static assignments are side effects used later by createCharacterForm and by both
        // the type 6 and type 11 branches.
        MainApp.serverKeys = serverKeys;
        MainApp.serverNames = serverNames;
        MainApp.serverUrls = serverUrls;
        
        return screen.list;
    }
    
    /**
     * 修改密码菜单
     * */
    public static Displayable createPasswordMenu()
    {
        ScreenController screen = new ScreenController();
        
        // The row order matches the switch in the type 12 branch.
        screen.screenType = 12;
        screen.list = new List("修改密码", Choice.IMPLICIT);
        screen.list.append("设置安全码", null);
        screen.list.append("修改密码", null);
        screen.list.append("关于安全码", null);
        screen.list.addCommand(okCommand);
        screen.list.addCommand(backCommand);
        screen.list.setCommandListener(screen);
        return screen.list;
    }
    
    /**
     * 设置安全码界面
     * */
    public static Displayable createSetSecurityForm()
    {
        ScreenController screen = new ScreenController();
        screen.screenType = 13;
        screen.accountField = new TextField("帐号", MainApp.userName, 20, TextField.EMAILADDR);
        screen.passwordField = new TextField("密码", "", 20, TextField.PASSWORD);
        // The security code is entered twice, in extraField and repeatField, and the two must
        // match before anything is sent.
        screen.extraField = new TextField("安全码", "", 20, TextField.ANY);
        screen.repeatField = new TextField("重复安全码", "", 20, TextField.ANY);
        screen.form = new Form("设置安全码");
        screen.form.append(screen.accountField);
        screen.form.append(screen.passwordField);
        screen.form.append(screen.extraField);
        screen.form.append(screen.repeatField);
        screen.form.addCommand(okCommand);
        screen.form.addCommand(backCommand);
        screen.form.setCommandListener(screen);
        return screen.form;
    }
    
    /**
     *修改密码界面 
     * */
    public static Displayable createChangePasswordForm()
    {
        ScreenController screen = new ScreenController();
        screen.screenType = 14;
        screen.accountField = new TextField("帐号", MainApp.userName, 20, TextField.EMAILADDR);
        // On this form passwordField holds the security code and extraField holds the new
        // password. The type 14 branch reads them in that swapped order.
        screen.passwordField = new TextField("安全码", "", 20, TextField.ANY);
        screen.extraField = new TextField("新密码", "", 20, TextField.PASSWORD);
        screen.form = new Form("修改密码");
        screen.form.append(screen.accountField);
        screen.form.append(screen.passwordField);
        screen.form.append(screen.extraField);
        screen.form.addCommand(okCommand);
        screen.form.addCommand(backCommand);
        screen.form.setCommandListener(screen);
        return screen.form;
    }
    
    public static Displayable createConnectForm()
    {
        // No Back command and a null returnTo: leaving this screen always goes to the game view.
        ScreenController screen = new ScreenController();
        screen.screenType = 15;
        screen.form = new Form("连接方式");
        screen.form.append("请选择一种连接方式，并在手机询问是否允许连接网络时，选择允许。");
        screen.choice = new ChoiceGroup("", Choice.EXCLUSIVE, new String[] { "直接连接", "代理连接" }, null);
        // Index 1, the second option, is selected by default. The type 15 branch copies the
        // selected index into MainApp.connectionMode.
        screen.choice.setSelectedIndex(1, true);
        screen.form.append(screen.choice);
        screen.form.addCommand(okCommand);
        screen.form.setCommandListener(screen);
        screen.returnTo = null;
        return screen.form;
    }
    
    /**
     * 绑定帐号界面
     * */
    public static Displayable createBindForm()
    {
        ScreenController screen = new ScreenController();
        screen.screenType = 16;
        screen.form = new Form("绑定帐号");
        screen.form
                .append("《人间》帐号可免费玩到10级，如果您想继续体验人间的魅力，并增加帐号安全性，全国(上海辽宁除外)请编写短信VA+您的帐号到100000绑定(例如您的帐号为jack,就编写短信VAjack)，(辽宁地区发送V+您的帐号到100000绑定,上海地区发送MA+您的帐号到100000绑定)，资费均为8元/月，多次发送不会重复收费。\n");
        // The order of the region options must match the switch in the type 16 branch that picks
        // the message prefix.
        screen.choice = new ChoiceGroup("你所在地区", Choice.EXCLUSIVE, new String[] { "全国(上海辽宁除外)", "辽宁地区", "上海地区" }, null);
        screen.choice.setSelectedIndex(0, true);
        screen.form.append(screen.choice);
        
        screen.accountField = new TextField("帐号", MainApp.userName, 20, TextField.EMAILADDR);
        screen.form.append(screen.accountField);
        // This screen uses sendSmsCommand instead of okCommand, and the type 16 branch checks for
        // it by identity.
        screen.form.addCommand(sendSmsCommand);
        screen.form.addCommand(backCommand);
        screen.form.setCommandListener(screen);
        screen.returnTo = null;
        return screen.form;
    }
    
    /**
     * This one listener serves every screen. The whole body is wrapped in a try block, so any
     * exception in a branch is printed and still-pending scripts are finished, instead of the
     * exception escaping to the LCDUI thread.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        try
        {
            // A message form closes on any command.
            if (screenType == 0)
            {
                // With no screen to return to, closing the message exits the whole application.
                if (returnTo == null)
                {
                    MainApp.instance.exit();
                    return;
                }
                // The previous screen is made current first. Then the script is resumed once and
                // the reference dropped, so the form is not kept alive.
                Display.getDisplay(MainApp.instance).setCurrent(returnTo);
                if (callback != null)
                {
                    callback.resumeScript();
                    callback = null;
                }
                returnTo = null;
                form = null;
                if (closeOnBack)
                {
                    MainApp.view.showTitle();
                }
            }
            else if (screenType == 2)
            {
                if (command == okCommand)
                {
                    // Confirming empty text does nothing and leaves the box open.
                    String text = textBox.getString();
                    if ("".equals(text))
                    {
                        return;
                    }
                    // The NUMERIC constraint still allows a minus sign, so "-5" reaches here and
                    // is rejected. A number beyond the int range, such as "99999999999", throws
                    // NumberFormatException and is rejected the same way. The notice returns to
                    // the current screen, which is this text box.
                    if (numericOnly == 1)
                    {
                        try
                        {
                            int value = Integer.parseInt(text);
                            if (value < 0)
                            {
                                Display.getDisplay(MainApp.instance).setCurrent(
                                        createMessageForm("提示", "不可输入负数", null, Display.getDisplay(MainApp.instance).getCurrent(), false));
                                return;
                            }
                        }
                        catch (NumberFormatException ex)
                        {
                            Display.getDisplay(MainApp.instance).setCurrent(
                                    createMessageForm("提示", "不可输入负数", null, Display.getDisplay(MainApp.instance).getCurrent(), false));
                            return;
                        }
                    }
                    if (callback != null)
                    {
                        // For example, prefix "A" and text "12" produce "A12".
                        if (prefix != null)
                        {
                            text = new StringBuffer().append(prefix).append(text).toString();
                        }
                        // The script is finished before the chat is sent, and then cleared so it
                        // is not finished a second time.
                        callback.finishScript();
                        MainApp.server.sendChat(recipient, callback.scriptId, text);
                        callback = null;
                    }
                }
                else if (command == backCommand && callback != null)
                {
                    callback.finishScript();
                    callback = null;
                }
                // Every command reaches this point. If OK fired while callback was null, the text
                // is dropped but the box still closes.
                Display.getDisplay(MainApp.instance).setCurrent(returnTo);
                textBox = null;
                returnTo = null;
            }
            else if (screenType == 3)
            {
                if (command == okCommand)
                {
                    String account = accountField.getString().trim();
                    String pass = passwordField.getString().trim();
                    // 1 when the remember checkbox is ticked, otherwise 0. It is stored as a byte
                    // in MainApp.rememberFlag.
                    int selected = choice.isSelected(0) ? 1 : 0;
                    if (account.length() == 0 || pass.length() == 0)
                    {
                        // Passing displayable as returnTo brings the user back to this form after
                        // the notice.
                        Display.getDisplay(MainApp.instance).setCurrent(createMessageForm("提示", "请输入帐号和密码", null, displayable, false));
                        return;
                    }
                    // The credentials are stored and saved before sendLogin. Then the view's state
                    // is set to 0 before the view is shown.
                    MainApp.userName = account;
                    MainApp.password = pass;
                    MainApp.rememberFlag = (byte) selected;
                    MainApp.instance.saveRecord();
                    MainApp.server.sendLogin(account, pass);
                    MainApp.view.state = 0;
                    Display.getDisplay(MainApp.instance).setCurrent(MainApp.view);
                }
                else
                {
                    // Any command other than OK, here only Back, builds a new main menu.
                    Display.getDisplay(MainApp.instance).setCurrent(createMainMenu());
                }
            }
            else if (screenType == 4)
            {
                if (command == okCommand)
                {
                    String account = accountField.getString().trim();
                    String pass = passwordField.getString().trim();
                    String repeat = extraField.getString().trim();
                    if (account.length() == 0 || pass.length() == 0 || repeat.length() == 0)
                    {
                        Display.getDisplay(MainApp.instance).setCurrent(createMessageForm("提示", "请输入帐号和密码", null, displayable, false));
                        return;
                    }
                    // The two passwords are compared exactly, after trimming, and case matters.
                    if (!pass.equals(repeat))
                    {
                        Display.getDisplay(MainApp.instance).setCurrent(createMessageForm("提示", "两个密码必须一致", null, displayable, false));
                        return;
                    }
                    // The credentials are kept in memory but not saved with saveRecord here. A
                    // wait form stays up until other code replaces it.
                    MainApp.userName = account;
                    MainApp.password = pass;
                    MainApp.server.sendRegister(account, pass);
                    Display.getDisplay(MainApp.instance).setCurrent(createWaitForm("正在进行注册..."));
                }
                else
                {
                    Display.getDisplay(MainApp.instance).setCurrent(createMainMenu());
                }
            }
            else if (screenType == 5)
            {
                // Acts on the selected row whatever command fired, so OK and an implicit select
                // behave the same.
                switch (list.getSelectedIndex())
                {
                    case 0:
                        Display.getDisplay(MainApp.instance).setCurrent(createLoginForm());
                        break;
                    case 1:
                        Display.getDisplay(MainApp.instance).setCurrent(createRegisterForm());
                        break;
                    case 2:
                        Display.getDisplay(MainApp.instance).setCurrent(createBindForm());
                        break;
                    case 3:
                        Display.getDisplay(MainApp.instance).setCurrent(createPasswordMenu());
                        break;
                    case 4:
                    {
                        Displayable helpScreen = createMessageForm("帮助", introText, null, displayable, false);
                        Display.getDisplay(MainApp.instance).setCurrent(helpScreen);
                        break;
                    }
                    case 5:
                        MainApp.instance.exit();
                        break;
                    default:
                        break;
                }
            }
            else if (screenType == 6)
            {
                if (command == okCommand)
                {
                    String name = accountField.getString().trim();
                    // 0 or 1, the gender option order in the EXCLUSIVE group.
                    int gender = choice.getSelectedIndex();
                    int serverIndex = serverChoice.getSelectedIndex();
                    if (name.length() == 0)
                    {
                        Display.getDisplay(MainApp.instance).setCurrent(createMessageForm("提示", "请输入角色名称", null, displayable, false));
                        return;
                    }
                    
                    // serverIndex indexes serverUrls and serverKeys in parallel. Both arrays, and
                    // serverNames shown in serverChoice, are set together by createCharacterSelect
                    // and must have matching lengths and order.
                    MainApp.gameUrl = MainApp.serverUrls[serverIndex];
                    Display.getDisplay(MainApp.instance).setCurrent(createWaitForm("创建角色..."));
                    
                    // The creation form is kept in MainApp.currentDisplay before the create
                    // request is sent.
                    MainApp.currentDisplay = displayable;
                    MainApp.server.sendCreateCharacter(name, gender, MainApp.serverKeys[serverIndex]);
                }
                else if (command == backCommand)
                {
                    Display.getDisplay(MainApp.instance).setCurrent(returnTo);
                }
            }
            else if (screenType == 7)
            {
                // Row 0 opens the speak box with mode 1 and row 1 with mode 3. returnTo is passed
                // on so the speak box returns to the screen that opened the channel list.
                int selected = list.getSelectedIndex();
                if (selected == 0)
                {
                    Display.getDisplay(MainApp.instance).setCurrent(createSpeakBox(targetId, 1, returnTo));
                }
                else if (selected == 1)
                {
                    Display.getDisplay(MainApp.instance).setCurrent(createSpeakBox(targetId, 3, returnTo));
                }
            }
            else if (screenType == 8)
            {
                // Reply keeps the sender's mode, so the answer goes back through the same channel.
                if (command == replyCommand)
                {
                    Display.getDisplay(MainApp.instance).setCurrent(createSpeakBox(targetId, mode, returnTo));
                }
                else if (command == backCommand)
                {
                    Display.getDisplay(MainApp.instance).setCurrent(returnTo);
                }
                else if (command == addFriendCommand)
                {
                    // Adding a friend or a block entry sends a fixed menu string, with mode as the
                    // second argument, and leaves this screen open.
                    MainApp.server.sendChat("菜单.加好友", mode, "");
                }
                else if (command == blockCommand)
                {
                    MainApp.server.sendChat("菜单.加黑名", mode, "");
                }
            }
            else if (screenType == 9)
            {
                if (command == okCommand)
                {
                    String text = textBox.getString();
                    // Text that is empty or only whitespace queues nothing, but the box still
                    // closes below.
                    if (text != null && text.trim().length() > 0)
                    {
                        if (mode == 1)
                        {
                            long now = System.currentTimeMillis();
                            // World chat is limited to one line per 20000 ms. Example: last line
                            // at 100000, now at 115000: 15000 < 20000, so it is rejected. The
                            // timestamp is not updated on rejection, so the wait counts from the
                            // last line actually sent. The notice returns to returnTo, not to this
                            // box, so the typed text is lost.
                            if (now - MainApp.lastWorldChatTime < 20000L)
                            {
                                Display.getDisplay(MainApp.instance).setCurrent(createMessageForm("提示", "说话请不要这么快", null, returnTo, false));
                                return;
                            }
                            MainApp.lastWorldChatTime = now;
                        }
                        // A queued chat line stores the target id in x, the mode in y and the
                        // trimmed text in name. The view consumes it from outgoingChat.
                        Point point = new Point();
                        point.x = targetId;
                        point.y = mode;
                        point.name = text.trim();
                        MainApp.view.outgoingChat.addElement(point);
                    }
                }
                // Reached on OK (whether or not a line was queued) and on Back.
                Display.getDisplay(MainApp.instance).setCurrent(returnTo);
                textBox = null;
            }
            else if (screenType == 10)
            {
                switch (list.getSelectedIndex())
                {
                    case 0:
                        Display.getDisplay(MainApp.instance).setCurrent(returnTo);
                        break;
                    case 1:
                        // Only the logout request is sent here; this branch does not change the
                        // screen.
                        MainApp.server.sendLogout(MainApp.heroId);
                        break;
                    case 2:
                    {
                        Displayable helpScreen = createMessageForm("帮助", introText, null, displayable, false);
                        Display.getDisplay(MainApp.instance).setCurrent(helpScreen);
                        break;
                    }
                    case 3:
                    {
                        // Calendar.MONTH counts from 0, hence the +1. The other fields are not
                        // zero-padded, so 9:05:07 shows as "9:5:7".
                        Calendar calendar = Calendar.getInstance();
                        StringBuffer buffer = new StringBuffer();
                        buffer.append(calendar.get(Calendar.YEAR)).append('年').append(calendar.get(Calendar.MONTH) + 1).append('月').append(
                                calendar.get(Calendar.DAY_OF_MONTH)).append("日\n").append(calendar.get(Calendar.HOUR_OF_DAY)).append(':').append(
                                calendar.get(Calendar.MINUTE)).append(':').append(calendar.get(Calendar.SECOND));
                        Displayable timeScreen = createMessageForm("手机时间", buffer.toString(), null, displayable, false);
                        Display.getDisplay(MainApp.instance).setCurrent(timeScreen);
                        break;
                    }
                    default:
                        break;
                }
            }
            else if (screenType == 11)
            {
                // An IMPLICIT list fires SELECT_COMMAND when a row is picked, so it is accepted as
                // well as OK.
                if (command == okCommand || command == List.SELECT_COMMAND)
                {
                    int index = list.getSelectedIndex();
                    // Keeps the index inside choiceValues. This also covers -1, the value for an
                    // empty list.
                    if (index < 0 || index >= choiceValues.length) { return; }
                    if (choiceValues[index] == 0)
                    {
                        // An empty slot opens creation with a 1-based slot number, and the list
                        // itself as the screen to return to.
                        Display.getDisplay(MainApp.instance).setCurrent(createCharacterForm(index + 1, list));
                        return;
                    }
                    // This is a linear search for the row's key in serverKeys. If no entry
                    // matches, gameUrl keeps its previous value.
                    int i = 0;
                    while (i < MainApp.serverKeys.length)
                    {
                        if (MainApp.serverKeys[i] == keys[index])
                        {
                            MainApp.gameUrl = MainApp.serverUrls[i];
                            break;
                        }
                        i++;
                    }
                    // The view is reset and shown before the enter-world request, which uses the
                    // stored user name and password.
                    MainApp.view.state = 0;
                    Display.getDisplay(MainApp.instance).setCurrent(MainApp.view);
                    MainApp.server.sendEnterWorld(MainApp.userName, MainApp.password, choiceValues[index]);
                }
                else if (command == backCommand)
                {
                    Display.getDisplay(MainApp.instance).setCurrent(createMainMenu());
                }
            }
            else if (screenType == 12)
            {
                if (command == okCommand || command == List.SELECT_COMMAND)
                {
                    switch (list.getSelectedIndex())
                    {
                        case 0:
                            // The row order matches createPasswordMenu: set code, change password,
                            // about the code.
                            Display.getDisplay(MainApp.instance).setCurrent(createSetSecurityForm());
                            break;
                        case 1:
                            Display.getDisplay(MainApp.instance).setCurrent(createChangePasswordForm());
                            break;
                        case 2:
                        {
                            // The help form returns to this password menu.
                            Displayable helpScreen = createMessageForm("帮助", securityHelpText, null, displayable, false);
                            Display.getDisplay(MainApp.instance).setCurrent(helpScreen);
                            break;
                        }
                        default:
                            break;
                    }
                }
                else if (command == backCommand)
                {
                    Display.getDisplay(MainApp.instance).setCurrent(createMainMenu());
                }
            }
            else if (screenType == 13)
            {
                if (command == okCommand)
                {
                    String account = accountField.getString().trim();
                    String password1 = passwordField.getString().trim();
                    String safetyCode = extraField.getString().trim();
                    String safetyCodeRepeat = repeatField.getString().trim();
                    if (account.length() == 0 || password1.length() == 0 || safetyCode.length() == 0 || safetyCodeRepeat.length() == 0)
                    {
                        Display.getDisplay(MainApp.instance).setCurrent(createMessageForm("提示", "请输入帐号、密码和安全码", null, displayable, false));
                        return;
                    }
                    // The two security-code entries must match exactly before the request is sent.
                    if (!safetyCode.equals(safetyCodeRepeat))
                    {
                        Display.getDisplay(MainApp.instance).setCurrent(createMessageForm("提示", "两个安全码必须一致", null, displayable, false));
                        return;
                    }
                    // The password entered here replaces the stored one in memory.
                    MainApp.userName = account;
                    MainApp.password = password1;
                    MainApp.server.sendSecurityCode(account, password1, safetyCode);
                    Display.getDisplay(MainApp.instance).setCurrent(createWaitForm("正在设置安全码..."));
                }
                else if (command == backCommand)
                {
                    Display.getDisplay(MainApp.instance).setCurrent(createPasswordMenu());
                }
            }
            else if (screenType == 14)
            {
                if (command == okCommand)
                {
                    String account = accountField.getString().trim();
                    // The field names are swapped on this form: extraField holds the new password
                    // and passwordField the security code.
                    String newPassword1 = extraField.getString().trim();
                    String safetyCode1 = passwordField.getString().trim();
                    if (account.length() == 0 || newPassword1.length() == 0 || safetyCode1.length() == 0)
                    {
                        Display.getDisplay(MainApp.instance).setCurrent(createMessageForm("提示", "请输入帐号、新密码和安全码", null, displayable, false));
                        return;
                    }
                    MainApp.userName = account;
                    MainApp.password = newPassword1;
                    MainApp.server.sendNewPassword(account, newPassword1, safetyCode1);
                    Display.getDisplay(MainApp.instance).setCurrent(createWaitForm("正在设置新密码..."));
                }
                else if (command == backCommand)
                {
                    Display.getDisplay(MainApp.instance).setCurrent(createPasswordMenu());
                }
            }
            else if (screenType == 15)
            {
                // Any command confirms. The chosen index becomes MainApp.connectionMode, then the
                // view is shown and a version check is sent.
                MainApp.connectionMode = choice.getSelectedIndex();
                Display.getDisplay(MainApp.instance).setCurrent(MainApp.view);
                MainApp.server.sendVersionCheck();
            }
            else if (screenType == 16)
            {
                if (command == backCommand)
                {
                    Display.getDisplay(MainApp.instance).setCurrent(createMainMenu());
                }
                else if (command == sendSmsCommand)
                {
                    StringBuffer buffer = new StringBuffer();
                    // The region index picks the message prefix. Example: region 0 and account
                    // "abc" give "VAabc".
                    switch (choice.getSelectedIndex())
                    {
                        case 0:
                            buffer.append("VA");
                            break;
                        case 1:
                            buffer.append("V");
                            break;
                        case 2:
                            buffer.append("MA");
                            break;
                        default:
                            break;
                    }
                    buffer.append(accountField.getString().trim());
                    String number = "100000";
                    // Both results show a notice that leads to a new main menu, and the notice
                    // repeats the exact text and number, so the user can send it by hand.
                    if (sendSms(number, buffer.toString()))
                    {
                        Display.getDisplay(MainApp.instance).setCurrent(
                                createMessageForm("提示", new StringBuffer().append("发送").append(buffer.toString()).append("到").append(number)
                                        .append("成功，当你收到确认短信后，请核对帐号").toString(), null, createMainMenu(), false));
                    }
                    else
                    {
                        Display.getDisplay(MainApp.instance).setCurrent(
                                createMessageForm("提示", new StringBuffer().append("发送").append(buffer.toString()).append("到").append(number)
                                        .append("失败，请重试并允许程序发送短信息，或手动编写短信息并发送").toString(), null, createMainMenu(), false));
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // The pending script is finished but not cleared, and the screen is not changed.
            ex.printStackTrace();
            if (callback != null)
            {
                callback.finishScript();
            }
        }
    }

    /**
     * 发送短信方法
     * */
    private boolean sendSms(String number, String text)
    {
        MessageConnection connection = null;
        boolean success = true;
        try
        {
            String address = new StringBuffer().append("sms://").append(number).toString();
            connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setAddress(address);
            message.setPayloadText(text);
            connection.send(message);
        }
        catch (Throwable ex)
        {
            // Catching Throwable also covers errors such as a refused messaging permission, so any
            // failure yields false.
            success = false;
        }
        if (connection != null)
        {
            try
            {
                connection.close();
                return success;
            }
            catch (Exception ex)
            {
                return false;
            }
        }
        // Reached only when Connector.open failed and no connection exists to close.
        return false;
    }
}
