/*
 * Runs queued text scripts on its own thread, started by the constructor. addScript appends a
 * script and its id to two parallel queues; when idle, the run loop takes the oldest, reads
 * commands one at a time, skips labels and comments, and passes each to execute, which drives the
 * game view, input and shop screens or the server. Commands that wait for the player set paused,
 * and the loop sleeps until resumeScript clears it; finishScript or a return ends the script and
 * shows the game view.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;

public class ScriptRunner extends Thread {
    private volatile boolean stopped = false;
    /**
     * Set by commands that wait for the player; the run loop then polls every 500 ms without
     * reading commands.
     */
    private volatile boolean paused = false;
    /**
     * Script texts, parallel to scriptIds; both are pushed by addScript and popped together at
     * index 0.
     */
    private Vector commandQueue = new Vector();
    private Vector scriptIds = new Vector();
    /**
     * Images looked up by the image command; emptied on each idle pass of the run loop.
     */
    public ResourceCache images;
    /**
     * True while no script is in progress; false from when one is taken off the queue until it
     * ends.
     */
    private volatile boolean waiting = true;
    public int scriptId = 0;
    StringBuffer scriptText = null;
    private int position = 0;

    public ScriptRunner() {
        this.images = new ResourceCache();
        start();
    }

    public void run() {
        while (!this.stopped) {
            try {
                if (!this.waiting || this.scriptIds.size() != 0) {
                    if (this.waiting) {
                        this.paused = false;
                        this.waiting = false;
                        this.scriptId = ((Integer) this.scriptIds.elementAt(0)).intValue();
                        this.scriptIds.removeElementAt(0);
                        this.scriptText = (StringBuffer) this.commandQueue.elementAt(0);
                        this.commandQueue.removeElementAt(0);
                        this.position = 0;
                        MainApp.view.clearMenu();
                    }
                    while (!this.waiting) {
                        if (this.paused) {
                            sleep(500);
                        } else {
                            String cmd = readCommand();
                            // A script ends at its end of text or at a command named return, which
                            // needs parentheses: a bare "return" has no name and reaches execute
                            // as an unknown command.
                            if (cmd.length() == 0 || getCommandName(cmd).equals("return")) {
                                this.waiting = true;
                                MainApp.view.showGameView();
                                break;
                            } else if (cmd.charAt(cmd.length() - 1) == ':') {
                                // label line, nothing to run
                            } else {
                                execute(cmd);
                            }
                        }
                    }
                } else {
                    this.images.clear();
                    sleep(500);
                    continue;
                }
            } catch (InterruptedException e) {
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            // Reached after every pass that did not continue, including one that threw, so the
            // game view is shown again.
            MainApp.view.showGameView();
        }
    }

    /**
     * Both vectors must stay the same length, since run pops their heads as a pair.
     */
    public void addScript(String script, int id) {
        this.commandQueue.addElement(new StringBuffer(script));
        this.scriptIds.addElement(new Integer(id));
    }

    /**
     * Rewinds to the start and reads until a command equals the label plus a colon, leaving the
     * position just after it. With no such label, reading reaches the end, the empty command makes
     * charAt throw, and execute's handler ends the script.
     */
    public void skipToLabel(String label) throws Exception {
        this.position = 0;
        String cmd;
        do {
            cmd = readCommand();
        } while (cmd.charAt(cmd.length() - 1) != ':' || !cmd.substring(0, cmd.length() - 1).equals(label));
    }

    /**
     * Returns the next command: text up to a ';' or line feed, carriage returns dropped, trimmed.
     * Blank commands and ones starting with // are skipped by reading again. Quotes are not
     * tracked here, so a ';' inside a quoted argument still ends the command.
     */
    private String readCommand() {
        StringBuffer sb = new StringBuffer();
        while (true) {
            char ch;
            try {
                ch = this.scriptText.charAt(this.position++);
            } catch (StringIndexOutOfBoundsException e) {
                // The end of the text also ends a last command that has no terminator.
                if (sb.length() == 0) {
                    return "";
                }
                break;
            }
            if (ch == ';' || ch == '\n') {
                break;
            }
            if (ch == '\r') {
                continue;
            }
            sb.append(ch);
        }
        String rc = sb.toString().trim();
        if (rc.length() == 0) {
            return readCommand();
        }
        if (rc.charAt(0) != '/' || rc.charAt(1) != '/') {
            return rc;
        }
        return readCommand();
    }

    /**
     * Returns the text before the first '(', or "" when there is none or it comes first:
     * "say(...)" gives "say".
     */
    private String getCommandName(String cmdLine) {
        if (cmdLine == null) {
            return "";
        }
        int pos = cmdLine.indexOf("(");
        if (pos == -1 || pos == 0) {
            return "";
        }
        return cmdLine.substring(0, pos);
    }

    /**
     * Each of these characters separates arguments in getIntArg and getStringArg, so outside
     * quotes "a+b" is two arguments and a '-' cannot give an integer a sign.
     */
    private boolean isOperatorChar(char ch) {
        if (ch == ',' || ch == '<' || ch == '>' || ch == '=' || ch == '!' || ch == '+' || ch == '-' || ch == '*' || ch == '/' || ch == '%') {
            return true;
        }
        return false;
    }

    /**
     * Scans after the '(' counting separators outside quotes and collects only argument argIndex,
     * stopping at ')' or the next separator; a backslash skips the next character and quoted text
     * is never collected. For shop("t",3,4) index 1 yields 3; a missing or non-numeric argument
     * throws NumberFormatException.
     */
    private int getIntArg(String cmdLine, int argIndex) throws Exception {
        if (cmdLine == null) {
            throw new Exception("empty command line exception");
        }
        int startPos = cmdLine.indexOf("(");
        if (startPos == -1 || startPos == 0) {
            throw new Exception("bad command line exception");
        }
        int currentArg = 0;
        boolean inQuotedString = false;
        StringBuffer arg = new StringBuffer();
        for (int i = startPos + 1; i < cmdLine.length(); i++) {
            char ch = cmdLine.charAt(i);
            if (ch == '\\') {
                i++;
            } else if (ch == '\"') {
                inQuotedString = !inQuotedString;
            } else if (!inQuotedString) {
                if (ch == ')') {
                    break;
                } else if (isOperatorChar(ch)) {
                    currentArg++;
                    if (currentArg > argIndex) {
                        break;
                    }
                } else if (currentArg == argIndex) {
                    arg.append(ch);
                }
            }
        }
        String result = arg.toString().trim();
        return Integer.parseInt(result);
    }

    /**
     * Collects argument argIndex like getIntArg but keeps quoted text with its quotes, so
     * separators inside quotes stay in it; a backslash copies the next character, turning n into a
     * line feed. The trimmed result must start and end with a quote, which are stripped: in
     * say("Hi, you","ok") index 0 gives Hi, you; anything else throws a script format error.
     */
    private String getStringArg(String cmdLine, int argIndex) throws Exception {
        if (cmdLine == null) {
            throw new Exception("empty command line exception");
        }
        int startPos = cmdLine.indexOf("(");
        if (startPos == -1 || startPos == 0) {
            throw new Exception("bad command line exception");
        }
        int currentArg = 0;
        boolean inQuotedString = false;
        StringBuffer arg = new StringBuffer();
        for (int i = startPos + 1; i < cmdLine.length(); i++) {
            char ch = cmdLine.charAt(i);
            if (ch == '\\') {
                i++;
                if (currentArg == argIndex) {
                    ch = cmdLine.charAt(i);
                    if (ch == 'n') {
                        ch = '\n';
                    }
                    arg.append(ch);
                }
            } else if (ch == '\"') {
                inQuotedString = !inQuotedString;
                if (currentArg == argIndex) {
                    arg.append(ch);
                }
            } else if (inQuotedString) {
                if (currentArg == argIndex) {
                    arg.append(ch);
                }
            } else if (ch == ')') {
                break;
            } else if (isOperatorChar(ch)) {
                currentArg++;
                if (currentArg > argIndex) {
                    break;
                }
            } else if (currentArg == argIndex) {
                arg.append(ch);
            }
        }
        String result = arg.toString().trim();
        if (result.length() < 2) {
            throw new Exception(new StringBuffer().append("script format error:").append(cmdLine).toString());
        } else if (result.charAt(0) == '\"' && result.charAt(result.length() - 1) == '\"') {
            return result.substring(1, result.length() - 1);
        } else {
            throw new Exception(new StringBuffer().append("script format error:").append(cmdLine).toString());
        }
    }

    /**
     * Dispatches one command by name. Commands that open a screen or message reset the view's
     * selected option and pause until resumed; send and quit end the script after contacting the
     * server. Any exception, an unknown name included, is printed, ends the script and reports the
     * command to the server.
     */
    private void execute(String command) throws Exception {
        try {
            String cmdName = getCommandName(command);
            if (cmdName.equals("goto")) {
                skipToLabel(getStringArg(command, 0));
            } else if (cmdName.equals("show") || cmdName.equals("say")) {
                MainApp.view.selectedOption = 0;
                MainApp.view.showMessage(getStringArg(command, 0), getStringArg(command, 1));
                pauseScript();
            } else if (cmdName.equals("option")) {
                MainApp.view.selectedOption = 0;
                String title = getStringArg(command, 0);
                // Option labels and scripts arrive as |-separated lists cut with MainApp.split.
                String[] optionText = MainApp.split(getStringArg(command, 1), "|");
                String[] script = MainApp.split(getStringArg(command, 2), "|");
                MainApp.view.showMenu(title, optionText, script);
                pauseScript();
            } else if (cmdName.equals("input")) {
                String title2 = getStringArg(command, 0);
                int maxLength = getIntArg(command, 1);
                int type = getIntArg(command, 2);
                String scriptAfter = getStringArg(command, 3);
                // The three input commands differ only in the fifth argument passed as file name
                // and the final flag, true only for input3.
                Display.getDisplay(MainApp.instance).setCurrent(ScreenController.createTextInput("", title2, "", "", maxLength, type, scriptAfter, this, MainApp.view, false));
                MainApp.view.selectedOption = 0;
                pauseScript();
            } else if (cmdName.equals("input2")) {
                String title3 = getStringArg(command, 0);
                int maxLength2 = getIntArg(command, 1);
                int type2 = getIntArg(command, 2);
                String scriptAfter2 = getStringArg(command, 3);
                String fileName = getStringArg(command, 4);
                Display.getDisplay(MainApp.instance).setCurrent(ScreenController.createTextInput("", title3, "", fileName, maxLength2, type2, scriptAfter2, this, MainApp.view, false));
                MainApp.view.selectedOption = 0;
                pauseScript();
            } else if (cmdName.equals("input3")) {
                String title4 = getStringArg(command, 0);
                int maxLength3 = getIntArg(command, 1);
                int type3 = getIntArg(command, 2);
                String scriptAfter3 = getStringArg(command, 3);
                String fileName2 = getStringArg(command, 4);
                Display.getDisplay(MainApp.instance).setCurrent(ScreenController.createTextInput("", title4, "", fileName2, maxLength3, type3, scriptAfter3, this, MainApp.view, true));
                MainApp.view.selectedOption = 0;
                pauseScript();
            } else if (cmdName.equals("msg")) {
                String message = getStringArg(command, 0);
                // Wrapped to 240 pixels and appended with color code 1 to the view's line list.
                String[] lines = MainApp.wrapText(message, 240, MainApp.font);
                Integer color = new Integer(1);
                for (int i = 0; i < lines.length; i++) {
                    // The log keeps at most 50 lines, dropping the oldest line with its color;
                    // scrollPos steps back only when it is 14 or more.
                    if (MainApp.view.lines.size() >= 50) {
                        MainApp.view.lines.removeElementAt(0);
                        MainApp.view.lineColors.removeElementAt(0);
                        if (MainApp.view.scrollPos >= 14) {
                            MainApp.view.scrollPos--;
                        }
                    }
                    MainApp.view.lines.addElement(lines[i]);
                    MainApp.view.lineColors.addElement(color);
                }
                if (StageView.messageQueue.size() >= 50) {
                    StageView.messageQueue.removeElementAt(0);
                    StageView.messageDurations.removeElementAt(0);
                }
                StageView.messageQueue.addElement(message);
                StageView.messageDurations.addElement(new Integer(16777215));
            } else if (cmdName.equals("send")) {
                MainApp.server.sendChat(getStringArg(command, 0), this.scriptId, getStringArg(command, 1));
                finishScript();
            } else if (cmdName.equals("image")) {
                String imageName = getStringArg(command, 0);
                // An empty name clears the header image; a name missing from the cache passes
                // null.
                if (imageName.length() == 0) {
                    MainApp.view.setHeaderImage(null);
                } else {
                    MainApp.view.setHeaderImage(this.images.getImage(imageName));
                }
            } else if (cmdName.equals("shop")) {
                String title5 = getStringArg(command, 0);
                int points = getIntArg(command, 1);
                int nextId = getIntArg(command, 2);
                int mana = getIntArg(command, 3);
                int coins = getIntArg(command, 4);
                int dim = getIntArg(command, 5);
                // Items come in groups of four fields: description, cost, icon number, icon name.
                // "Potion|10|3|p|Sword|50|7|s" gives two items, and items.length / 4 drops an
                // incomplete trailing group.
                String[] items = MainApp.split(getStringArg(command, 6), "|");
                String[] itemDecrs = new String[(items.length / 4)];
                int[] itemCosts = new int[itemDecrs.length];
                int[] icons = new int[itemDecrs.length];
                String[] icons2 = new String[itemDecrs.length];
                for (int j = 0; j < itemDecrs.length; j++) {
                    itemDecrs[j] = items[j * 4];
                    itemCosts[j] = Integer.parseInt(items[(j * 4) + 1]);
                    icons[j] = Integer.parseInt(items[(j * 4) + 2]);
                    icons2[j] = items[(j * 4) + 3];
                }
                TradeCanvas tradeCanvas = new TradeCanvas(title5, points, nextId, mana, coins, dim, itemDecrs, itemCosts, icons, icons2);
                Display.getDisplay(MainApp.instance).setCurrent(tradeCanvas);
                MainApp.view.selectedOption = 0;
                pauseScript();
            } else if (cmdName.equals("quit")) {
                MainApp.server.sendLogout(MainApp.heroId);
                finishScript();
            } else {
                throw new Exception("error script");
            }
        } catch (Exception e) {
            e.printStackTrace();
            finishScript();
            MainApp.server.sendScriptError(command);
        }
    }

    /**
     * Makes the run loop poll every 500 ms until resumeScript.
     */
    public void pauseScript() {
        this.paused = true;
    }

    public void resumeScript() {
        this.paused = false;
    }

    /**
     * Ends the current script: the run loop leaves its command loop at the next check and takes
     * the next queued script or idles.
     */
    public void finishScript() {
        this.waiting = true;
        this.paused = false;
        MainApp.view.showGameView();
    }

    public boolean isRunning() {
        return !this.waiting;
    }

    public void reset() {
        this.commandQueue.removeAllElements();
        this.scriptIds.removeAllElements();
        finishScript();
        resumeScript();
    }
}
