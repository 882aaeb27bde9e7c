/*
 * Runs the game's full-screen view on a 240 by 320 layout centred in the canvas. A thread started
 * by start ticks every 200 ms: it feeds the held key to updateInput, updates the current StageView
 * and repaints. The int state selects both what paint draws and how keyPressed reacts: 0, 5 and 6
 * show a loading line, 1 the map, 2 the chat log, 3 a paged message, 4 a menu, 7 the logo and 8 a
 * connecting line. showMessage and showMenu fill shared dialog fields and unlock input; confirming
 * a dialog hands control back to MainApp.script and locks input until a show method unlocks it.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Loop condition of run; start sets it and returns early while it is already true.
     */
    public boolean running;// mark the game is run or not.
    /**
     * Current map scene: run updates it every tick, paint draws it in state 1, and the key
     * handlers read its hero, markers and nearest sprite.
     */
    public StageView scene;
    public boolean redraw;

    // ----- 画面状态 -----
    public int state;
    /**
     * Cached font height; chat rows in state 2 are lineHeight + 1 pixels apart.
     */
    private int lineHeight;
    private String loadingText = "版本认证，请稍候";
    /**
     * Key code that run hands to updateInput on every tick; keyPressed stores only keys that
     * should repeat while held, and keyReleased clears it.
     */
    public int pendingKey;

    private boolean paused;

    /**
     * Starts in state 0, showing the loading line, with empty chat, outgoing and private-message
     * vectors and input unlocked; nothing animates until start runs the thread.
     */
    public GameCanvas() {
        lineHeight = MainApp.font.getHeight();
        paused = false;
        running = false;
        state = 0;
        redraw = false;
        scrollPos = 0;
        lines = new Vector();
        lineColors = new Vector();
        outgoingChat = new Vector();
        privateMessages = new Vector();
        inputLocked = false;
    }

    /**
     * Repeated calls return early while running is true, so only the first call starts a loop
     * thread.
     */
    public void start() {
        if (running) {
            // Already running
            return;
        }
        running = true;
        paused = false;
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * While paused, run skips input and scene updates but still repaints every 200 ms whenever
     * this canvas is the current display.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }



    /**
     * Clears the screen to white, then shifts the origin so the fixed 240 by 320 layout is
     * centred; every state below draws in those layout coordinates.
     */
    protected void paint(Graphics g) {

        try {
            g.setFont(MainApp.font);

            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            // On a 176 by 208 screen the shift is (-32, -56), so layout point (120, 160) lands at
            // screen point (88, 104).
            g.translate((getWidth() - 240) / 2, (getHeight() - 320) / 2);
            switch (state) {
                case 1:
                    scene.paint(g);
                    break;
                case 2:
                    g.setColor(0x000000);
                    g.fillRect(0, 0, getWidth(), getHeight());

                    g.setColor(0x7C5032);
                    g.fillRoundRect(0, 0, 239, 319, 10, 10);
                    g.setColor(0xFFD02E);
                    g.drawRoundRect(0, 0, 239, 319, 10, 10);

                    g.setColor(0xffffff);
                    g.drawString("说话", 3, 318, Graphics.LEFT | Graphics.BOTTOM);
                    g.drawString("返回", 237, 318, Graphics.RIGHT | Graphics.BOTTOM);
                    if (lines.size() > 0) {
                        for (int i = scrollPos; i > scrollPos - 14 && i >= 0; i--) {
                            String line = (String) lines.elementAt(i);
                            // lines and lineColors are read at the same index, so both vectors
                            // must grow together and each colour must be an Integer.
                            g.setColor(((Integer) lineColors.elementAt(i)).intValue());
                            g.drawString(line, 2, 10 + (i + 14 - scrollPos - 1) * (lineHeight + 1), Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    g.setColor(0xffffff);
                    // Down arrow while newer lines lie below the last one shown.
                    if (scrollPos < lines.size() - 1) {
                        MainApp.drawWipe(g, 120, 315, 4, 6);
                    }

                    if (scrollPos - 14 >= 0) {
                        MainApp.drawWipe(g, 120, 5, 4, 1);
                    }
                    break;

                case 3: {
                    // 消息提示
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 240, 320);
                    // y advances past each drawn element, matching the heights showMessage
                    // subtracted when it sized visibleCount.
                    int y = 0;
                    if (headerImage != null) {
                        g.drawImage(headerImage, 120, y, Graphics.HCENTER | Graphics.TOP);
                        y += headerImage.getHeight();
                    }
                    // 标题
                    if (title != null && title.length() > 0) {
                        g.setColor(0xffff00);
                        g.drawString(title, 5, y, Graphics.LEFT | Graphics.TOP);
                        y += lineSpacing;
                    }
                    // 内容行
                    g.setColor(0xffffff);
                    for (int i = 0; i < visibleCount; i++) {
                        int index = firstItem + i;
                        if (index >= items.length) {
                            break;
                        }
                        g.drawString(items[index], 5, y, Graphics.LEFT | Graphics.TOP);
                        y += lineSpacing;
                    }
                    // 提示箭头
                    int offset = (MainApp.frameIndex / 5) % 2 * 3;
                    g.setColor(0xFF8400);
                    MainApp.drawWipe(g, 120, 315 + offset, 4, 6);
                }
                break;

                case 4: {
                    // 消息菜单
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 240, 320);
                    int y = 0;
                    if (headerImage != null) {
                        g.drawImage(headerImage, 120, y, Graphics.HCENTER | Graphics.TOP);
                        y += headerImage.getHeight();
                    }
                    if (title != null) {
                        g.setColor(0xffff00);
                        g.drawString(title, 5, y, Graphics.LEFT | Graphics.TOP);
                    }

                    // Message lines here use the same firstItem offset as the options below.
                    if (items != null) {
                        int itemY = y + lineSpacing;
                        g.setColor(0xffffff);
                        for (int i = 0; i < visibleCount; i++) {
                            int index = firstItem + i;
                            if (index >= items.length) {
                                break;
                            }
                            g.drawString(items[index], 5, itemY, Graphics.LEFT | Graphics.TOP);
                            itemY += lineSpacing;
                        }
                    }

                    // 菜单背景/边框
                    if (options.length <= visibleCount) {
                        y = 320 - lineSpacing * options.length - 6;
                        // to bottom
                        g.setColor(0xFFF794);
                        g.fillRect(5, y, 230, lineSpacing * options.length + 6);
                        g.setColor(0xBD8C00);
                        g.drawRect(5, y, 230, lineSpacing * options.length + 6 - 1);
                        g.drawRect(6, y + 1, 230 - 2, lineSpacing * options.length + 6 - 3);
                        g.drawRect(7, y + 2, 230 - 2 - 2, lineSpacing * options.length + 6 - 5);
                        // The 3-pixel step clears the triple border before the first option.
                        y += 3;
                    } else {
                        // full screen
                        g.setColor(0xFFF794);
                        g.fillRect(5, y, 230, 320 - y);
                        g.setColor(0xBD8C00);
                        g.drawRect(5, y, 230, 320 - y - 1);
                        g.drawRect(6, y + 1, 230 - 2, 320 - y - 3);
                        g.drawRect(7, y + 2, 230 - 2 - 2, 320 - y - 5);
                        y += 3;
                    }
                    // Up arrow in the top-right corner while options are scrolled off above.
                    if (firstItem > 0) {
                        g.setColor(0xFF8400);
                        MainApp.drawWipe(g, 225, y + 1, 4, 1);
                    }

                    // The extra 10 pixels leave room for that arrow and match the 10 that showMenu
                    // subtracts when sizing visibleCount.
                    if (options.length > visibleCount) {
                        y += 10;
                    }
                    // Clips to the box interior so long or scrolled option text stays inside the
                    // border; the full clip is restored after the list.
                    g.setClip(8, y, 224, 320 - y);

                    // 菜单项
                    for (int i = 0; i < visibleCount; i++) {
                        if (firstItem + i < options.length) {
                            if (firstItem + i == selectedOption) {
                                // highlight selected option
                                g.setColor(0xFF0000);
                                g.fillRect(5, y, 230, lineSpacing);
                                g.setColor(0xffffff);
                                g.drawString(options[firstItem + i], 10 - textScroll, y, Graphics.LEFT | Graphics.TOP);
                                // Marquee for long options: each repaint shifts the text 3 pixels
                                // left while its remaining width exceeds the 224-pixel clip, so a
                                // 260-pixel option stops after 12 repaints at textScroll 36.
                                if (MainApp.font.stringWidth(options[firstItem + i]) - textScroll > 224) {
                                    textScroll += 3;
                                }
                            } else {
                                g.setColor(0x000000);
                                g.drawString(options[firstItem + i], 10, y, Graphics.LEFT | Graphics.TOP);
                            }

                            y += lineSpacing;
                        }
                    }
                    g.setClip(0, 0, getWidth(), getHeight());

                    // Down arrow at the bottom while options remain below the page.
                    if (firstItem + visibleCount < options.length) {
                        g.setColor(0xFF8400);
                        MainApp.drawWipe(g, 225, 316, 4, 6);
                    }
                }
                break;

                //加载窗口
                case 0:
                case 5:
                case 6:
                    // States 0, 5 and 6 share this loading screen; the text colour is 0xffffff
                    // minus MainApp.colorOf of the tick count, so it follows frameIndex.
                    g.setColor(0xffffff - MainApp.colorOf(MainApp.frameIndex));

                    g.drawString(MainApp.connectingText, 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
                    break;

                case 7://启动界面
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 240, 320);
                    // Logo centred on black; run switches to showTitle after enough ticks.
                    g.drawImage(logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    break;

                case 8://启动界面
                    g.setColor(0xffffff - MainApp.colorOf(MainApp.frameIndex));
                    // Centres loadingText by measuring its width and anchoring at its left edge.
                    g.drawString(loadingText, (240 - MainApp.font.stringWidth(loadingText)) / 2, 160, Graphics.LEFT | Graphics.BOTTOM);

                    break;
            }
            // Undoes the centring shift so the origin is back where it was when paint began.
            g.translate(-(getWidth() - 240) / 2, -(getHeight() - 320) / 2);

        } catch (Exception e) {
            // Any exception ends this paint after printing; the next tick of run paints again.
            System.out.println("error in paint cvgame. sometime is no harm." + e.toString());
        }


    }

    /**
     * Applies the key held in pendingKey once per tick from run. On the map it moves the hero's
     * target and leaves pendingKey set, so a held key repeats; every other state clears pendingKey
     * so the key acts only once.
     */
    private void updateInput(int k) {
        if (k == 0) {
            return;
        }
        // code stays 0 if getGameAction rejects the key, and 0 matches none of the direction
        // cases.
        int code = 0;
        try {
            code = getGameAction(k);
        } catch (Exception e) {
        }

        // Drops the held key whenever another screen is current, so it cannot keep acting in the
        // background.
        if (Display.getDisplay(MainApp.instance).getCurrent() != this) {
            pendingKey = 0;
            return;
        }

        switch (state) {
            case 1://地图界面
                switch (code) {
                    case FullCanvas.LEFT:
                        // Targets one pixel beyond a full step: with baseX 100 and speed 4, LEFT
                        // sets targetX to 95.
                        scene.hero.targetX = scene.hero.baseX - scene.hero.speed - 1;
                        break;

                    case FullCanvas.RIGHT:
                        scene.hero.targetX = scene.hero.baseX + scene.hero.speed + 1;
                        break;

                    case FullCanvas.UP:
                        scene.hero.targetY = scene.hero.baseY - scene.hero.speed - 1;
                        break;

                    case FullCanvas.DOWN:
                        scene.hero.targetY = scene.hero.baseY + scene.hero.speed + 1;
                        break;
                }
                break;

            case 2://聊天窗口
                switch (code) {
                    case FullCanvas.UP:
                        if (scrollPos - 14 >= 0) {
                            scrollPos--;
                        }
                        break;

                    case FullCanvas.DOWN:
                        // Scrolling down stops at the last line.
                        if (scrollPos < lines.size() - 1) {
                            scrollPos++;
                        }
                        break;
                }
                pendingKey = 0;
                break;

            case 0:
                pendingKey = 0;
                break;

            default:
                pendingKey = 0;
                break;
        }
    }

    /**
     * Handles discrete key presses by state. Most actions happen here directly; only keys that
     * should repeat are stored in pendingKey for updateInput.
     */
    public void keyPressed(int nkey) {

        // Set once a dialog hands control back to the script, so extra presses reach neither the
        // dialog nor the map until a show method clears it.
        if (inputLocked) {
            return;
        }
        // Cleared first so a new press cancels any held key; the branches below store nkey again
        // only where it should repeat.
        pendingKey = 0;
        int code = 0;
        try {
            try {
                code = getGameAction(nkey);
            } catch (Exception e) {
            }

            switch (state) {
                case 2://聊天窗口
                    // Chat compares raw key codes, so '#' is matched here even though it has no
                    // game action.
                    switch (nkey) {
                        // 左软键说话
                        case FullCanvas.KEY_SOFTKEY1:
                            // Left soft key opens the channel list for speaking, built from the
                            // hero id, this map's id and this canvas.
                            Display.getDisplay(MainApp.instance).setCurrent(ScreenController.createChannelList(MainApp.heroId, scene.mapId, this));
                            break;

                        // 右软键或#返回
                        case FullCanvas.KEY_SOFTKEY2:
                        case '#':
                            state = 1;
                            break;

                        default:
                            // Other keys are stored so that updateInput can turn UP or DOWN into
                            // one scroll step.
                            pendingKey = nkey;
                    }
                    break;

                case 1://地图界面
                    // 右软键
                    if (nkey == FullCanvas.KEY_SOFTKEY2) {
                        if (!MainApp.script.isRunning()) {
                            Display.getDisplay(MainApp.instance).setCurrent(ScreenController.createGameMenu(this));
                        }
                        break;
                    }

                    // 确认键或左软键
                    if (code == FullCanvas.FIRE || nkey == FullCanvas.KEY_SOFTKEY1) {
                        if (MainApp.script.isRunning()) {
                            break;
                        }

                        // Confirm tries three actions in order and stops at the first that
                        // applies: a marker found by findMarkerAt, then the nearest sprite's
                        // command, then the role menu script. All are skipped while scene.showHint
                        // is set.
                        if (state == 1 && scene != null && (!scene.showHint)) {
                            CardSprite m = scene.findMarkerAt();
                            if (m != null) {
                                // Markers send their command with the map id as target, while the
                                // nearest sprite below sends with its own id.
                                MainApp.server.sendChat(m.command, scene.mapId, "");
                                break;
                            }
                        }

                        if (state == 1 && scene != null && (!scene.showHint)) {
                            if (scene.nearestSprite != null) {
                                MainApp.server.sendChat(scene.nearestSprite.command, scene.nearestSprite.id, "");
                                break;
                            }
                        }

                        if (state == 1 && scene != null && (!scene.showHint)) {
                            // With nothing nearby, confirm runs the role menu script for the hero;
                            // its right-soft-key exit is handled in state 4.
                            MainApp.script.addScript(MainApp.roleMenuScript, MainApp.heroId);
                            break;
                        }

                        break;
                    }

                    // 快捷补魔
                    if (nkey == FullCanvas.KEY_NUM9) {
                        if (MainApp.script.isRunning()) {
                            break;
                        }
                        if (state == 1 && scene != null && (!scene.showHint)) {
                            MainApp.server.sendChat("菜单.快捷补魔", scene.hero.id, "");
                        }
                        break;
                    }

                    if (nkey == FullCanvas.KEY_NUM3) {
                        if (MainApp.script.isRunning()) {
                            break;
                        }

                        if (state == 1 && scene != null && (!scene.showHint)) {
                            // Key 3 opens a speak box for the hero, passing the screen that is
                            // current at that moment.
                            Display.getDisplay(MainApp.instance).setCurrent(ScreenController.createSpeakBox(MainApp.heroId, 1, Display.getDisplay(MainApp.instance).getCurrent()));
                        }

                        break;
                    }

                    if (nkey == FullCanvas.KEY_NUM7) {
                        if (MainApp.script.isRunning()) {
                            break;
                        }

                        if (state == 1 && scene != null && (!scene.showHint)) {
                            // Keys 7 and 1 send the commands held in MainApp.key7Command and
                            // MainApp.key1Command with the hero's id.
                            MainApp.server.sendChat(MainApp.key7Command, scene.hero.id, "");
                        }


                        break;
                    }

                    // Toggles showLabels, which makes MapObject draw labels on every object, not
                    // just the nearest.
                    if (nkey == FullCanvas.KEY_STAR) {
                        MainApp.showLabels = !MainApp.showLabels;
                        break;
                    }

                    // 隐藏玩家
                    if (nkey == FullCanvas.KEY_NUM0) {
                        // Toggles showPlayers; while false, MapObject skips objects with id over
                        // 10000 except the one equal to heroId.
                        MainApp.showPlayers = !MainApp.showPlayers;
                        break;
                    }

                    // 打开消息
                    if (nkey == '#') {
                        // Private messages are read oldest first: element 0 is removed and shown.
                        // With none waiting, # opens the chat log scrolled to its newest line.
                        if (privateMessages.size() > 0) {
                            Point p = (Point) privateMessages.elementAt(0);
                            privateMessages.removeElementAt(0);
                            Display.getDisplay(MainApp.instance).setCurrent(ScreenController.createMessageInfo(p, this));
                        } else {
                            state = 2;
                            scrollPos = lines.size() - 1;
                        }
                        break;
                    }

                    if (nkey == FullCanvas.KEY_NUM1) {
                        if (MainApp.script.isRunning()) {
                            break;
                        }

                        if (state == 1 && scene != null && (!scene.showHint)) {
                            MainApp.server.sendChat(MainApp.key1Command, scene.hero.id, "");
                        }

                        break;
                    }

                    // Any other key, such as a direction, is kept so updateInput moves the hero
                    // every tick until the key is released.
                    this.pendingKey = nkey;
                    break;

                case 3://消息提示窗口
                    // left soft key, fire or down for continue
                    if (nkey == FullCanvas.KEY_SOFTKEY1 || code == FullCanvas.FIRE || code == FullCanvas.DOWN) {
                        // Pages forward by visibleCount; with 25 lines and 10 per page, firstItem
                        // goes 0, 10, 20 and the next press resumes the script.
                        if (firstItem + visibleCount < items.length) {
                            firstItem += visibleCount;
                        } else {
                            // continue script
                            MainApp.script.resumeScript();
                            inputLocked = true;
                        }
                    } else if (code == FullCanvas.UP) {
                        // up
                        if (firstItem > 0) {
                            // Pages back by visibleCount, clamped so firstItem cannot go below 0.
                            firstItem -= visibleCount;
                            if (firstItem < 0) {
                                firstItem = 0;
                            }
                        }
                    }
                    break;

                case 4://菜单提示对话框
                    if (code == FullCanvas.UP) {
                        // Moving above the page's first row scrolls the page up one option; each
                        // selection change restarts the marquee at textScroll 0.
                        if (selectedOption > 0) {
                            selectedOption--;
                            if (selectedOption < firstItem) {
                                firstItem--;
                            }
                            textScroll = 0;
                        } else {
                            // UP on the first option wraps to the last and shows the final page:
                            // with 12 options and visibleCount 8, firstItem becomes 4.
                            selectedOption = options.length - 1;
                            firstItem = Math.max(options.length - visibleCount, 0);
                            textScroll = 0;
                        }
                        break;
                    } else if (code == FullCanvas.DOWN) {
                        if (selectedOption < options.length - 1) {
                            selectedOption++;
                            // DOWN past the page's last row scrolls one option; DOWN on the last
                            // option wraps back to the first page.
                            if (selectedOption >= firstItem + visibleCount) {
                                firstItem++;
                            }
                            textScroll = 0;
                            break;
                        } else {
                            selectedOption = 0;
                            firstItem = 0;
                            textScroll = 0;
                            break;
                        }
                    }

                    if (code == FullCanvas.FIRE || nkey == FullCanvas.KEY_SOFTKEY1) {
                        // Confirm jumps the script to the label paired with the selected option in
                        // optionValues, resumes it and locks input; an index outside optionValues
                        // does nothing.
                        if (selectedOption >= 0 && selectedOption < optionValues.length) {
                            MainApp.script.skipToLabel(optionValues[selectedOption]);
                            MainApp.script.resumeScript();
                            inputLocked = true;
                        }
                    } else if (nkey == FullCanvas.KEY_SOFTKEY2) {
                        // Right soft key closes only the role menu: the script is finished only
                        // when its text equals MainApp.roleMenuScript, otherwise the key is
                        // ignored.
                        if (!MainApp.script.scriptText.toString().equals(MainApp.roleMenuScript)) {
                            break;
                        }

                        MainApp.script.finishScript();
                    }
                    break;
            }
        } catch (Exception e) {
            // Any exception silently ends handling of this key.
            return;
        }
    }

    /**
     * Releasing any key stops the repeat driven by pendingKey.
     */
    public void keyReleased(int nkey) {
        pendingKey = 0;
    }

    // 刷新触发点。包涵刷新界面和更新内容(更新内容见scene的内容)
    public void run() {// 界面线程
        // Each pass is one tick of about 200 ms; MainApp.frameIndex counts ticks for animations.
        while (running) {
            try {
                // 帧计数
                if (MainApp.frameIndex == 10000000) {
                    // Wraps the tick counter at 10000000 back to 0 so it cannot overflow.
                    MainApp.frameIndex = 0;
                } else {
                    MainApp.frameIndex++;
                }

                // Logo phase: 200 ms per tick with no input or scene update. After 16 ticks, about
                // 3.2 seconds, showTitle moves to state 8 and resets frameCounter, so this branch
                // is left.
                if (state == 7) {
                    Thread.currentThread().sleep(200);

                    ++frameCounter;
                    if (frameCounter > 15) {
                        showTitle();
                        repaint();
                    }

                    continue;
                }

                // While paused only repaints happen, and only while this canvas is on screen.
                if (paused) {
                    if (Display.getDisplay(MainApp.instance).getCurrent() == this) {
                        repaint();
                        serviceRepaints();
                    }
                    Thread.currentThread().sleep(200);
                } else {
                    // update and render
                    // 1000/200=5 frame per second FPS
                    long start = System.currentTimeMillis();

                    // key events
                    updateInput(pendingKey);

                    // scene
                    if (scene != null) {
                        scene.update();
                    }

                    // repaint
                    repaint();
                    serviceRepaints();

                    // fps
                    long deltaTime = 200 - System.currentTimeMillis() + start;
                    // Sleeps the rest of the 200 ms budget: a tick whose work took 70 ms sleeps
                    // 130 ms, and one that took over 200 ms starts the next tick at once.
                    if (deltaTime > 0) {
                        Thread.currentThread().sleep(deltaTime);
                    }
                }
            } catch (Exception e) {
               // An exception in a tick is printed and followed by a 200 ms pause, so a repeating
               // failure does not spin the loop.
               e.printStackTrace();
                try {
                    Thread.currentThread().sleep(200);
                } catch (Exception e2) {
                }
            }
        }
    }

    // ----- 聊天消息 -----
    public int scrollPos;
    /**
     * Chat log text, oldest first; paint draws the rows that end at index scrollPos.
     */
    public Vector lines;
    /**
     * Integer colour for the entry of lines at the same index.
     */
    public Vector lineColors;
    public Vector outgoingChat;
    /**
     * Queue of Point entries: # on the map removes and shows the first, and MapObject draws a talk
     * icon over the hero while any remain.
     */
    public Vector privateMessages;

    /**
     * When true, keyPressed ignores all keys; set after a dialog resumes the script, cleared by
     * showMessage, showMenu and showGameView.
     */
    public boolean inputLocked;

    /**
     * Empties the chat log, its colours, the outgoing queue and the private messages, and resets
     * the scroll position; each vector is null-checked first.
     */
    public void clearLines() {
        scrollPos = 0;
        if (lines != null) {
            lines.removeAllElements();
        }

        if (lineColors != null) {
            lineColors.removeAllElements();
        }

        if (outgoingChat != null) {
            outgoingChat.removeAllElements();
        }

        if (privateMessages != null) {
            privateMessages.removeAllElements();
        }
    }

    // ----- 子对话框 -----
    private int visibleCount;
    /**
     * Menu option labels; optionValues holds the script label for each one at the same index.
     */
    private String[] options;
    private String[] optionValues;
    /**
     * Index of the highlighted option; the UP and DOWN handling keeps it between firstItem and
     * firstItem + visibleCount - 1.
     */
    int selectedOption;
    /**
     * Pixels the selected option is shifted left by the marquee in paint; reset to 0 on every
     * selection change and by showMenu.
     */
    private int textScroll;

    // ----- 信息显示 ------
    private Image headerImage;
    /**
     * Bracketed title line, or empty in state 3 when no speaker is given.
     */
    private String title;
    /**
     * Wrapped message lines for state 3, also drawn above the options in state 4 while set.
     */
    private String[] items;
    /**
     * Index of the first shown message line in state 3 and of the first shown option in state 4.
     */
    private int firstItem;

    /**
     * The header image stays for later dialogs until it is replaced; showMessage and showMenu
     * subtract its height from the space they lay out.
     */
    public void setHeaderImage(Image image) {
        headerImage = image;
    }

    /**
     * Dialog row height: font height plus 4. It is computed once when the class initializes, so
     * MainApp.font must already be set by then.
     */
    private static int lineSpacing = MainApp.font.getHeight() + 4;
    /**
     * Sets up state 3 for a message from speaker sp and unlocks input. visibleCount is the rows
     * left below header and title, minus one row kept for the continue arrow.
     */
    public void showMessage(String sp, String message) {
        int y = 0;
        if (headerImage != null) {
            y += headerImage.getHeight();
        }

        if (sp != null && sp.length() != 0) {
            title = "[" + sp + "]";
            y += lineSpacing;
        } else {
            title = "";
        }

        // With no header, a speaker and lineSpacing 16: y is 16 and (320 - 16 - 16) / 16 gives 18
        // rows per page.
        visibleCount = (320 - y - lineSpacing) / lineSpacing;
        // Wraps to 230 pixels, the width left inside the 5-pixel margins.
        items = MainApp.wrapText(message, 230, MainApp.font);
        firstItem = 0;
        state = 3;
        inputLocked = false;
    }

    /**
     * Sets up state 4 with option labels and their script labels, selects the first option and
     * unlocks input. Title and items are replaced only when text is non-empty; otherwise those
     * from the previous dialog are drawn again.
     */
    public void showMenu(String text, String[] options, String[] values) {
        if (text != null && text.length() != 0) {
            title = "[" + text + "]";
            items = null;
        }

        this.options = options;
        this.optionValues = values;
        int y = 0;
        if (headerImage != null) {
            y += headerImage.getHeight();
        }

        // Space left after the header, the 6-pixel box padding and the 10-pixel arrow gap, in
        // whole rows: with no header and lineSpacing 16, (320 - 6 - 10) / 16 gives 19.
        visibleCount = 320 - y - 6;
        visibleCount -= 10;
        visibleCount /= lineSpacing;
        firstItem = 0;
        selectedOption = 0;
        textScroll = 0;
        state = 4;
        inputLocked = false;
    }

    /**
     * Releases the dialog's title, lines and options without changing state.
     */
    public void clearMenu() {
        title = null;
        items = null;
        options = null;
        optionValues = null;
    }

    // ----- 各界面切换 -----
    public void showGameView() {
        // Returns to the map and unlocks input.
        state = 1;
        inputLocked = false;
    }

    // ----- 启动界面 -----
    private Image logoImage;
    /**
     * Ticks spent on the logo, counted by run in state 7.
     */
    private int frameCounter;

    /**
     * Loads the logo, enters state 7 and makes this canvas current; run then counts 16 ticks
     * before calling showTitle. If the image fails to load, the exception is printed and the state
     * is left unchanged.
     */
    public void showLogo() {
        try {
            logoImage = Image.createImage("/logo.png");
            state = 7;
            frameCounter = 0;

            Display.getDisplay(MainApp.instance).setCurrent(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the logo phase: frees the image, enters state 8 and shows the connection form from
     * ScreenController in place of this canvas.
     */
    public void showTitle() {
        try {
            logoImage = null;
            state = 8;
            frameCounter = 0;

            Display.getDisplay(MainApp.instance).setCurrent(ScreenController.createConnectForm());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
