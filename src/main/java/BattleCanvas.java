/*
 * Runs one turn-based battle on a fixed 240 by 320 canvas. A private thread calls updateState and
 * repaints about every 60 ms, paint draws according to the shared state field, and key presses
 * drive a six-slot command menu offering attack, absorb, flee and up to three skills. In a normal
 * battle, beginAction decides whether the player or the enemies act first, and executeAction or
 * enemyAttack then set the state and phase fields that the update and draw methods step through.
 * In tutorial mode, beginAction passes the chosen command to app.server.sendTutorialCommand, and
 * the steps that setBattleScript later supplies are replayed by nextEvent and endTurn. exitBattle
 * stops the loop and then either reports the result with the dead, captured and stolen unit ids or
 * restores the main screen.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is its own Runnable, so the animation loop in run and the key callbacks both change
 * the same fields.
 */
public class BattleCanvas extends FullCanvas implements Runnable {

  Displayable dialog = null; //将返回的 Dialog 窗口

/**
 * Field initializers run in textual order, so app has to be declared above arrowImage, which loads
 * through it.
 */
private MainApp app=MainApp.instance;
  Random random = new Random();

  /**
   * alive, unitX and unitY are parallel to units and share its indices; a unit stays in units
   * after it dies and is only hidden through alive.
   */
  boolean[] alive;
  MenuItem[] units;
  int[] unitX;
  int[] unitY;
  /**
   * Baseline for the unit icons: each icon's bottom sits on floorY, and hp bars and impact arcs
   * are drawn at floorY + 5.
   */
  int floorY = 158;
  /**
   * The horizontal skill beam is centred on groundY + 28, which is 136 with floorY at 158.
   */
  int groundY = floorY - 50;
  Image arrowImage = app.loadImage("arrow.png");
  ListPanel player;

  int lastKey;
  boolean isTutorial;
  int stepIndex;
  int stepCount;
  /**
   * The tutorial script arrays are indexed by stepIndex and are read only while stepIndex <
   * stepCount.
   */
  int[] stepSides;
  int[] stepActions;
  String[] stepItemNames;
  String[] stepTexts;
  int[] battleParams;
  int[] stepEnemyHp;
  int[] battleEnemyMp;
  int[] stepPlayerHp;
  int[] stepPlayerMp;
  boolean scriptFinished;
  String resultTitle;
  /**
   * startMillis is reset when the intro ends and whenever nextEvent hands control back to the
   * menu, so each tutorial turn gets its own timeLimit seconds.
   */
  long startMillis;
  int elapsedSeconds;
  int timeLimit = 30;

  /**
   * The state values are 15 for the intro, 0 for the command menu, 4 for choosing a target, 2 for
   * the player's action animation, 3 for the enemy lunge or a scripted pause, 5 for the heal
   * countdown, 9 for a centred notice, 10 for absorb, 11 for the wait after a buff, 13 for waiting
   * in the tutorial, 14 for timed script text, 7 for defeat or script end, 8 for victory, and 100
   * after exit.
   */
  int state;
  private Thread thread;
  private boolean running;
  /**
   * Toggled between 0 and 1 while the player takes a hit, which jitters the status bars and the
   * command frame.
   */
  int shakeX = 0;
  int shakeY = 0;

  FrameSet[] skills;
  /**
   * Index into skills for the chosen skill, that is menuCursor - 3; drawAction and updateAction
   * read it to choose the animation.
   */
  int targetIndex;
  int menuCursor;
  int selectedUnit;
  /**
   * escapeAttempts counts every try in this battle; each earlier failure adds 10 percent in
   * tryEscape.
   */
  int escapeAttempts = 0;
  /**
   * Percent chance that an enemy attack is dodged, set by an action 5 skill and checked in
   * enemyAttack.
   */
  int dodgeChance = 0;
  /**
   * Set by buff skills through actionType 6 and 7 and added to the player's attack or defense for
   * the rest of the battle.
   */
  int bonusAttack = 0;
  int bonusDefense = 0;
  /**
   * HP drained by an action 8 skill, held until the damage numbers finish and then added to
   * player.hp.
   */
  int absorbedHp = 0;
  Image[] effectImages;
  int effectFrame;
  String sceneText = "";
  String messageLine1 = "";
  String messageLine2 = "";
  int timer;
  /**
   * The meaning of phase depends on state. In state 2, values below 10 are frames of the skill
   * animation and 10 to 13 are the hit sequence shared by all actions; in state 3 it walks the
   * enemy lunge.
   */
  int phase;
  int delay;
  boolean flashToggle;
  int phaseTimer;
  int actionType;
  /**
   * Together with enemyTurn, this records who has already acted in the current round, so endTurn
   * and enemyAttack know whether the other side still has to move.
   */
  boolean hasPlayerTurn;
  boolean enemyTurn;
  int enemyIndex;
  int counter;
  int savedX;
  /**
   * One slot per battle unit, with -1 meaning nothing recorded. This array and the two like it go
   * to sendBattleResult on exit, so a battle holds at most three units.
   */
  int[] deadEnemyIds = {
      -1, -1, -1};
  /**
   * Paired with damages by slot; a target of -1 marks a slot that the damage loops and the number
   * display skip.
   */
  int[] targets;
  int[] damages;
  /**
   * Enemy damage is taken off player.hp in steps of damageDivisor, one step per tick, so the hp
   * bar drains visibly instead of dropping at once.
   */
  int incomingDamage;
  int damageDivisor;
  /**
   * Damage up to minDivisor drains 2 per tick; above it the step is damage / minDivisor, so 35
   * drains 3 per tick and the last tick takes the remaining 2.
   */
  int minDivisor = 10;
  int healAmount;
  boolean captureSuccess;
  /**
   * Pixel targets for the absorb animation, computed in executeAction from the unit's current
   * unitY.
   */
  int captureLimitY;
  int captureTargetY;
  int captureStartY;
  int[] capturedIds = {
      -1, -1, -1};
  int captureStep;
  boolean highlightEnabled;
  /**
   * Subtracted from the capture chance in rollHit, so a higher value makes absorb harder.
   */
  int difficulty;
  int[] stolenIds = {
      -1, -1, -1};
  boolean stealSuccess;
  int effectX;
  int effectY;
  int slideX;
  int slideY;
  int animFrame;
  int offsetX;
  int offsetY;
  int flashCount;
  int hitMode;
  int tickCounter;
  int textLength;
  int fadeOffset;

    /**
     * Holds the digit key that opened target selection; pressing that digit again confirms the
     * highlighted unit.
     */
    private int lastSubKey=0;
  /**
   * Static fields are computed when the class initializes, so MainApp.font must already be set by
   * then.
   */
  private static int hpLabelWidth = MainApp.font.stringWidth("生命");
  private static int mpLabelWidth = MainApp.font.stringWidth("法力");
  /**
   * The string "----" marks an empty slot, which canSelect rejects and drawCommandMenu greys. The
   * constructor writes skill names into slots 3 to 5 and, in the tutorial, blanks slot 1.
   */
  String[] menuLabels = {
      "攻击", "吸灵", "逃跑", "----", "----", "----"};
  /**
   * Key hints drawn in the small font at each button's right edge; they match the digit keys
   * handled in handleKey.
   */
  String[] menuKeys = {
      "1", "2", "3", "7", "8", "9"};
  /**
   * Centre points of the buttons in a three-column, two-row grid; the columns are split at x 79
   * and 159 by drawCommandFrame.
   */
  private static int[] menuX = {
      39, 119, 199, 39, 119, 199};
  private static int[] menuY = {
      212, 212, 212, 238, 238, 238};

  /**
   * The label and its key hint are laid out as one block of this width, centred on menuX, with 4
   * pixels of spacing.
   */
  private int buttonWidth(int i) {
    return MainApp.font.stringWidth(menuLabels[i]) + keyLabelWidth + 4;
  }

  /**
   * Used only for the key hints; drawCommandMenu switches back to MainApp.font right after each
   * hint.
   */
  private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
  private static int keyLabelWidth = smallFont.stringWidth("4");

  /**
   * Each skill of the player becomes a menu entry in slots 3..5, so the player may hold at
   * most three skills. The thread starts last because run reads these arrays at once.
   */
  public BattleCanvas(ListPanel panel, MenuItem[] battleUnits, int difficulty, boolean tutorial) {
    isTutorial = tutorial;
    this.difficulty = difficulty;
    player = panel;
    // Each skill is copied out of player.skills, so skills[i] always lines up with menu slot i +
    // 3.
    int count = player.skills.size();
    skills = new FrameSet[count];
    for (int idx = 0; idx < count; ++idx) {
      skills[idx] = (FrameSet) player.skills.elementAt(idx);
      menuLabels[idx + 3] = skills[idx].name;
    }
    units = battleUnits;
    alive = new boolean[units.length];
    unitX = new int[units.length];
    unitY = new int[units.length];
    // Sums the icon widths so the row of units can be centred with 20 pixel gaps between icons.
    int totalWidth = 0;
    for (int idx = 0; idx < units.length; ++idx) {
      totalWidth += units[idx].icon.getWidth();
      alive[idx] = true;
      unitY[idx] = floorY - units[idx].icon.getHeight();
    }
    // For two 40 pixel icons, (240 - 80 - 20) / 2 = 70, so they are placed at x 70 and 70 + 40 +
    // 20 = 130.
    unitX[0] = (240 - totalWidth - (units.length - 1) * 20) / 2;
    for (int idx2 = 1; idx2 < units.length; ++idx2) {
      unitX[idx2] = unitX[idx2 - 1] + units[idx2 - 1].icon.getWidth() + 20;
    }
    // The tutorial opens on the intro screen for 20 ticks, about 1.2 seconds at 60 ms per frame,
    // and disables absorb by blanking its label.
    if (isTutorial) {
      state = 15;
      timer = 20;
      menuLabels[1] = "----";
    }

    running = true;
    thread = new Thread(this);
    thread.start();
  }

  /**
   * Keys act only in state 0, state 4 and tutorial state 7. Keys pressed during animations are
   * ignored, so an action cannot be interrupted halfway.
   */
  protected void keyPressed(int keyCode) {
    lastKey = keyCode;
    switch (state) {
      case 0:
        handleKey(keyCode, 0);
        break;
      case 4:
        handleSubKey(keyCode);
        break;
      case 7:
        if (isTutorial) {
          running = false;
          app.server.restoreMainScreen(dialog);
        }
        break;
    }
  }

  /**
   * Any exception ends the loop, and with it the thread; exitBattle ends the loop normally by
   * clearing running.
   */
  public void run() {
    try {
      while (running == true) {
        long frameStart = System.currentTimeMillis();
        updateState();
        // 新手教程限时
        if (isTutorial && (state == 0 || state == 1)) {
          // Counts seconds since startMillis. When the limit is reached, unit 0 is attacked as if
          // the player had chosen it, and beginAction moves to state 13, so the timeout fires only
          // once.
          elapsedSeconds = (int) ( (System.currentTimeMillis() - startMillis) / 1000L);
          if (elapsedSeconds >= timeLimit) {
            actionType = 0;
            state = 13;
            targets = null;
            damages = null;
            System.gc();
            targets = new int[1];
            damages = new int[1];
            targets[0] = 0;
            beginAction();
          }
        }
        repaint();
        serviceRepaints();
        long now = System.currentTimeMillis();
        // Sleeps for whatever remains of the 60 ms frame; a frame that took longer is followed at
        // once by the next one.
        long remaining = 60L - (now - frameStart);
        if (remaining > 0) {
          Thread.sleep(remaining);
        }
      }
    } catch (Exception e) {
      System.out.println("thread error:" + e.toString());
    }
  }

  /**
   * The size is fixed, so the centring offsets that paint passes to translate are always 0.
   */
  public int getWidth() { return 240; }

  public int getHeight() { return 320; }

  public void paint(Graphics g) {
    try {
      g.setFont(MainApp.font);
      g.setClip(0, 0, getWidth(), getHeight());
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.translate( (getWidth() - 240) / 2, (getHeight() - 320) / 2);

      // States 3, 11, 13 and 14 reuse the same layout as the victory screen: background, bars,
      // units and two message lines. State 1 has no layout and leaves the screen black.
      switch (state) {
        case 15:
          g.setColor(0xffffff);
          if (app.view.scene != null) {
            g.drawString(app.view.scene.hero.label, 30, 110, Graphics.TOP | Graphics.LEFT);
          }
          g.setColor(0xff0000);
          g.drawString("V S", 110, 150, Graphics.TOP | Graphics.LEFT);
          g.setColor(0xffffff);
          g.drawString(units[0].label, 210, 190, Graphics.TOP | Graphics.RIGHT);
          break;

        case 4:
          drawTargetSelect(g);
          break;
        case 2:
          drawAction(g);
          break;
        case 3:
          ;
        case 11:
          ;
        case 13:
          ;
        case 14:
          drawVictory(g);
          break;

        case 5:
          drawResult(g);
          break;
        case 9:
          drawMessageScreen(g);
          break;

        case 0:
          drawBattleScene(g);
          break;

        case 7:
          ;
        case 8:
          drawMenuScreen(g);
          break;

        case 10:
          drawTrail(g);
          break;
      }

      // The top and bottom message boxes are drawn after the state's picture, so they always cover
      // those screen bands.
      drawMessageBox(g);
      // 先绘制界面，再绘制剩余时间
      if (isTutorial && state == 0) {
        g.setClip(0, 0, 240, 320);
        MainApp.drawOutlinedText(g, 220, 50, 20, String.valueOf(timeLimit - elapsedSeconds), 0xff0000, 0xffffff);
      }
      g.translate( - (getWidth() - 240) / 2, - (getHeight() - 320) / 2);

    } catch (Exception e) {
    }
  }

  /**
   * Draws a title and message box over rows 0 to 72 and a log box from row 259, taking the text
   * and scroll values from app.view.scene.
   */
  private void drawMessageBox(Graphics g) {
    int h = g.getFont().getHeight();
    int x, y;
    x = 0;
    y = 0;
    g.setClip(0, 0, 240, 320);
    //外框
    g.setColor(0x7C5032);
    g.fillRoundRect(x, y, 239, y + 72, 10, 10);
    g.setColor(0xFFD02E);
    g.drawRoundRect(x, y, 239, y + 72, 10, 10);

    y = 259;
    //选择框
    g.setClip(0, 0, 240, 320);
    //外框
    g.setColor(0x7C5032);
    g.fillRoundRect(x, y, 239, 60, 10, 10);
    g.setColor(0xFFD02E);
    g.drawRoundRect(x, y, 239, 60, 10, 10);

    //标题
    g.setColor(0xffffff);
    g.drawString(app.view.scene.title, 120, 13, 16 | 1);

    //消息
    StageView scene = app.view.scene;

    if (scene.currentMessage != null) {
      g.setClip(2, 0, 236, 72);
      g.setColor(0xffffff);
      String showString = scene.currentMessage;
      g.drawString(showString, scene.currentMessageX, 41, Graphics.TOP | Graphics.LEFT);

    }
    //列表
    try {

      // The clip limits the log to three text lines of height h + 1 inside the bottom box.
      g.setClip(0, 261, 240, (h + 1) * 3);
      int size = 4;
      // With fewer colour entries the log starts lower. With 2 entries the start is 261 + 2 * (h +
      // 1) - scrollOffset, so short logs sit at the bottom and scrollOffset pushes longer ones
      // upward.
      y = 261 + (size - scene.shownColors.size()) * (h + 1) - scene.scrollOffset;

      // Element 0 is skipped; element n is drawn n - 1 rows below y, and only when it falls inside
      // the visible band.
      for (int line = 1; line < scene.shownLines.size(); ++line) {
        if (y + (h + 1) * (line - 1) <= 320 &&
            y + (h + 1) * (line - 1) >= 260 - h) {

          g.setColor( ((Integer) scene.shownColors.elementAt(line)).intValue());
          g.drawString( (String) scene.shownLines.elementAt(line), 2,
                                   y + (h + 1) * (line - 1), Graphics.TOP | Graphics.LEFT);
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Advances the current state by one tick. States 0 and 4 have no case because they wait for
   * keys, and state 13 has none because it waits for setBattleScript.
   */
  private void updateState() {
    switch (state) {

      // When the intro timer runs out, the tutorial countdown clock starts.
      case 15: {
        --timer;
        if (timer <= 0) {
          startMillis = System.currentTimeMillis();
          elapsedSeconds = 0;
          state = 0;
        }
        break;
      }

      // Victory pauses for delay ticks and then exits with result 1; a tutorial battle stays here
      // until a key is pressed.
      case 8:
        if (isTutorial) {
          break;
        }
        if (delay > 0) {
          --delay;
          break;
        }
        exitBattle(1);
        break;

      case 2:
        updateAction();
        break;

      case 9:
        updateMessage();
        break;

      case 3:
        updateAttack();
        break;

      case 10:
        updateAbsorb();
        break;

      case 5:
        updateResult();
        break;

      case 11:
        updateWait();
        break;

      // Defeat exits with result 2 after its pause; executeAction uses 3 for a successful escape.
      case 7:
        if (isTutorial) {
          break;
        }
        if (delay > 0) {
          --delay;
          break;
        }
        exitBattle(2);
        break;

      case 14:
        updateTextTimer();
        break;
    }
  }

  /**
   * The hp bar is 20 pixels wide at full hp: 30 of 60 hp gives 30 * 20 / 60 + 1 = 11 pixels, and
   * the + 1 keeps a one-pixel sliver at zero.
   */
  private void drawUnits(Graphics g) {
    for (int idx = 0; idx < units.length; ++idx) {
      if (alive[idx]) {
        g.drawImage(units[idx].icon, unitX[idx], unitY[idx], Graphics.TOP | Graphics.LEFT);
        g.setColor(0xff0000);
        g.fillRect(unitX[idx] + (units[idx].icon.getWidth() - 20) / 2,
                      floorY + 5, units[idx].hp * 20 /
                      units[idx].maxHp + 1, 2);
      }
    }
  }

  /**
   * Paints the scene, then blacks out rows 0 to 72 and 180 to 320, leaving a band for the
   * battlefield.
   */
  private void drawBackground(Graphics g) {

      if (app.view.scene != null) {

        app.view.scene.paintBackdrop(g);
        app.view.scene.paintTiles(g);

      }
      g.setColor(0);
      g.fillRect(0, 0, 240, 72);
      g.fillRect(0, 180, 240, 140);
  }

  private void drawStatusBars(Graphics g) {

    g.setColor(0xFFCB00);
    g.drawRect(0 + shakeX, 180 + shakeY, 239, 28);
    g.setColor(0xFFFFFF);
    g.drawString("生命", 8 + shakeX, 180 + shakeY + 4, Graphics.TOP | Graphics.LEFT);
    g.drawString("法力", 120 + shakeX + 6, 180 + shakeY + 4, Graphics.TOP | Graphics.LEFT);

    //生命条
    g.setColor(0xFFCB00);
    g.drawRect(8 + shakeX + hpLabelWidth + 6, 180 + 9 + shakeY,
                  64 +
                  2, 8);
    g.setColor(0xFF0000);

    // player.hp over player.maxHp on a 64 pixel scale: 50 of 100 fills 33 pixels.
    g.fillRect(8 + shakeX + hpLabelWidth + 6 + 1, 180 + 10 + shakeY,
                  player.hp * 64 /
                  player.maxHp + 1, 7);

    //法力条
    g.setColor(0xFFCB00);
    g.drawRect(132 + shakeX + mpLabelWidth, 180 + 9 + shakeY, 64 + 2, 8);
    g.setColor(0xC59B6D);

    g.fillRect(132 + shakeX + mpLabelWidth + 1, 180 + 10 + shakeY,
                  player.mp * 64 /
                  player.maxMp + 1, 7);

  }

  /**
   * The frame uses two vertical dividers and one horizontal one to form the 3 by 2 cells that
   * menuX and menuY address.
   */
  private void drawCommandFrame(Graphics g) {

    g.setColor(0xFFCB00);
    g.drawRect(0 + shakeX, 208 + shakeY, 239, 51);
    g.drawLine(79 + shakeX, 208 + shakeY, 79 + shakeX, 259 + shakeY);
    g.drawLine(159 + shakeX, 208 + shakeY, 159 + shakeX,
                           259 + shakeY);
    g.drawLine(0 + shakeX, 233 + shakeY, 239 + shakeX, 233 + shakeY);
  }

  private void drawCommandMenu(Graphics g) {
    drawCommandFrame(g);
    for (int idx = 0; idx < menuLabels.length; ++idx) {
      // The cursor colour wins over the grey, so a disabled slot under the cursor still shows as
      // selected.
      if (menuCursor == idx) {
        g.setColor(0xFFCB00);
      }
      else {
        if (menuLabels[idx].equals("----")) {
          g.setColor(0x999999);
        }
        else if (idx >= 3 && idx - 3 < skills.length) {
          // Greyed when mpCost exceeds player.mp; executeAction deducts mpCost from
          // player.mp on use.
          if (skills[idx - 3].mpCost > player.mp) {
            g.setColor(0x999999);
          }
          else {
            g.setColor(0xFFFFFF);
          }
        }
        else {
          g.setColor(0xFFFFFF);
        }
      }

      // With a label 24 pixels wide and a hint 6 pixels wide, buttonWidth is 34: the label starts
      // at 39 - 17 = 22 and the hint's right edge falls at 56.
      g.drawString(menuLabels[idx],
                      menuX[idx] - (buttonWidth(idx) >> 1),
                      menuY[idx], Graphics.TOP | Graphics.LEFT);
      // The font is set back afterwards because drawMessageBox later takes its line height from
      // g.getFont().
      g.setFont(smallFont);
      g.drawString(menuKeys[idx],
                      menuX[idx] + (buttonWidth(idx) >> 1),
                      menuY[idx] - 2, Graphics.TOP | Graphics.RIGHT);
      g.setFont(MainApp.font);
    }
  }

  /**
   * The two message lines reuse the y positions of the menu rows, replacing the menu cells.
   */
  private void drawMessage(Graphics g) {
    g.setColor(0xFFCB00);
    g.drawRect(0 + shakeX, 208 + shakeY, 239, 51);
    g.setColor(0xFFFFFF);
    g.drawString(messageLine1, 2, menuY[0], Graphics.TOP | Graphics.LEFT);
    g.drawString(messageLine2, 2, menuY[3], Graphics.TOP | Graphics.LEFT);
  }

  private void drawMenuScreen(Graphics g) {
    drawStatusBars(g);
    drawCommandMenu(g);
    g.setColor(0xffffff);
    // Shift binds more loosely than minus, so this is (240 - width) >> 1, which centres the text;
    // the y value is worked out the same way.
    g.drawString(messageLine1,
                    240 - MainApp.font.stringWidth(messageLine1) >> 1,
                    320 - MainApp.font.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
  }

  private void drawBattleScene(Graphics g) {
    drawBackground(g);
    drawStatusBars(g);
    drawUnits(g);
    drawCommandMenu(g);
  }

  /**
   * keyCode -5 or -6 runs the slot under menuCursor; confirmKey is the digit that led here, or 0
   * when the cursor was confirmed directly.
   */
  private void handleKey(int keyCode, int confirmKey) {
    lastSubKey=confirmKey;
    if (keyCode == -5||keyCode == -6) {
      enemyTurn = false;
      // When only one enemy is alive, target selection is skipped and the attack goes straight to
      // that unit.
      if (menuCursor == 0) {
        int only = findOnlyAlive();
        actionType = 0;
        if (only != -1) {
          targets = null;
          damages = null;
          System.gc();
          targets = new int[1];
          damages = new int[1];
          targets[0] = only;
          beginAction();
        }
        else {
          // With several enemies alive, target selection starts on the first living one.
          selectedUnit = nextAlive( -1);
          state = 4;
        }
      }
      else if (menuCursor == 1) {
        // Absorb aims through selectedUnit alone and leaves targets untouched.
        int only = findOnlyAlive();
        actionType = 3;
        if (only != -1) {
          selectedUnit = only;
          beginAction();
        }
        else {
          selectedUnit = nextAlive( -1);
          state = 4;
        }

      }
      else if (menuCursor == 2) {
        // Outside the tutorial, fleeing runs at once with no chance of the enemies moving first.
        actionType = 4;
        if (isTutorial) {
          beginAction();
        }
        else {
          executeAction();
        }
      }

      // Slots 3..5 dispatch on type: 0 becomes action 1, 1/8/9/10 become actions 2/8/9/10, and
      // any other value is used as the action number.
      if (menuCursor >= 3 && menuCursor - 3 < skills.length &&
          canSelect(menuCursor)) {
        targetIndex = menuCursor - 3;
        effectImages = skills[targetIndex].frames;

        if (skills[targetIndex].type == 0) {
          actionType = 1;
          beginAction();
        }
        else if (skills[targetIndex].type == 1 ||
                 skills[targetIndex].type == 8 ||
                 skills[targetIndex].type == 9 ||
                 skills[targetIndex].type == 10) {
          if (skills[targetIndex].type == 8) {
            actionType = 8;
          }
          else if (skills[targetIndex].type == 9) {
            actionType = 9;
          }
          else if (skills[targetIndex].type == 10) {
            actionType = 10;
          }
          else {
            actionType = 2;
          }
          // allTargets 0 picks one target; otherwise slots 0..2 are all hit, with dead or missing
          // slots set to -1.
          if (skills[targetIndex].allTargets == 0) {
            int only = findOnlyAlive();
            if (only != -1) {
              targets = null;
              damages = null;
              System.gc();
              targets = new int[1];
              damages = new int[1];
              targets[0] = only;
              selectedUnit = only;
              beginAction();
            }
            else {
              selectedUnit = nextAlive( -1);
              state = 4;
            }
          }
          else {
            targets = null;
            damages = null;
            System.gc();
            targets = new int[3];
            damages = new int[3];
            for (int slot = 0; slot < 3; ++slot) {
              if (slot < alive.length) {
                if (alive[slot]) {
                  targets[slot] = slot;
                }
                else {
                  targets[slot] = - 1;
                }
              }
              else {
                targets[slot] = - 1;
              }
            }
            beginAction();
          }
        }
        else {
          actionType = skills[targetIndex].type;
          beginAction();
        }
      }
      return;
    }

    {
      // Key -4 moves right: from 0 it skips a disabled absorb slot, slots 1 to 4 advance only onto
      // a selectable slot, and slot 5 wraps to 0.
      if (keyCode == -4) {
        if (menuCursor == 0) {
          menuCursor = canSelect(1) ? 1 : 2;
        }
        else if (menuCursor >= 1 && menuCursor <= 4) {
          int next = menuCursor;
          if (canSelect(menuCursor + 1)) {
            next = menuCursor + 1;
          }

          menuCursor = next;
        }
        else if (menuCursor == 5) {
          menuCursor = 0;
        }
        return;
      }
      else if (keyCode == -3) {
        if (menuCursor > 0 && menuCursor < 6) {
          --menuCursor;
          if (menuCursor == 1 && !canSelect(1)) {
            --menuCursor;
          }
        }
        else if (menuCursor == 0 && canSelect(5)) {
          menuCursor = 5;
        }
        return;
      }
      else if (keyCode == -1) {
        // 向上
        if (menuCursor == 3 || menuCursor == 4 || menuCursor == 5) {
          menuCursor = menuCursor - 3;
          if (menuCursor == 1 && !canSelect(1)) {
            --menuCursor;
          }
        }
      }
      else if (keyCode == -2) {
        // 向下
        if (menuCursor == 0) {
          // Down prefers the slot directly below and otherwise takes another usable skill. From
          // slot 1, with only slot 3 usable, 4 fails and 3 is chosen; with none usable the cursor
          // stays.
          menuCursor = canSelect(3) ? 3 : (canSelect(4) ? 4 : (canSelect(5) ? 5 : 0));
        }
        else if (menuCursor == 1) {
          menuCursor = canSelect(4) ? 4 : (canSelect(3) ? 3 : (canSelect(5) ? 5 : 1));
        }
        else if (menuCursor == 2) {
          menuCursor = canSelect(5) ? 5 : (canSelect(3) ? 3 : (canSelect(4) ? 4 : 2));
        }

      }
      else {
        // Codes 49 to 51 and 55 to 57 are the MIDP digit keys 1 to 3 and 7 to 9, matching
        // menuKeys. Each moves the cursor and re-enters as a confirm, passing the digit along.
        switch (keyCode) {
          case 49:

            if (canSelect(0)) {
              menuCursor = 0;
              handleKey( -5, keyCode);
            }

            return;
          case 50:

            if (canSelect(1)) {
              menuCursor = 1;
              handleKey( -5, keyCode);
            }

            return;
          case 51:
            if (canSelect(2)) {
              menuCursor = 2;
              handleKey( -5, keyCode);
            }
            return;

          case 55:
            if (canSelect(3)) {
              menuCursor = 3;
              handleKey( -5, keyCode);
            }
            return;

          case 56:
            if (canSelect(4)) {
              menuCursor = 4;
              handleKey( -5, keyCode);
            }
            return;

          case 57:
            if (canSelect(5)) {
              menuCursor = 5;
              handleKey( -5, keyCode);
            }
            return;

        }

      }
    }
  }

  private void drawTargetSelect(Graphics g) {
    drawBackground(g);
    drawStatusBars(g);
    drawUnits(g);
    g.setColor(0xFFCB00);
    g.drawString("确定"  , 2, 257, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString("取消" , 238, 257, Graphics.BOTTOM | Graphics.RIGHT);
    // The arrow is centred horizontally over the selected icon, with its bottom touching the
    // icon's top.
    g.drawImage(arrowImage,
                   unitX[selectedUnit] +
                   units[selectedUnit].icon.getWidth() / 2 -
                   arrowImage.getWidth() / 2,
                   unitY[selectedUnit] - arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Key -7 goes back to the menu and keeps actionType, which is set again by the next menu choice.
   */
  private void handleSubKey(int keyCode) {
    if (keyCode == -7) {
      // 返回菜单
      state = 0;
    }
    else if (keyCode != -5 && keyCode != KEY_NUM5&&keyCode != -6) {

      if (keyCode == -4) {
        int next = nextAlive(selectedUnit);
        if (next != -1) {
          selectedUnit = next;
        }
      }
      else if (keyCode == -3) {
        int prev = prevAlive(selectedUnit);
        if (prev != -1) {
          selectedUnit = prev;
        }
      }
      else if(keyCode==lastSubKey){
        // A repeat of the digit that opened this screen behaves like the confirm key.
        handleSubKey( -5);
      }
    }
    else {
      // Every action except absorb gets a fresh one-slot target array holding the chosen unit.
      if (actionType != 3) {
        targets = null;
        damages = null;
        System.gc();
        targets = new int[1];
        damages = new int[1];
        targets[0] = selectedUnit;
      }
      beginAction();
    }
  }

  private void drawAction(Graphics g) {
    // Phases below 10 show the skill's own animation; phases 10 to 12 are the hit sequence shared
    // by all actions, and phase 13 shows only the message.
    if (phase < 10) {
      if (skills[targetIndex].type == 1 &&
          skills[targetIndex].allTargets == 0) {
        drawAttackAnim(g);
        drawUnits(g);
      }
      else if (skills[targetIndex].type == 1 &&
               skills[targetIndex].allTargets == 1) {
        drawSkillAnim(g);
      }
      else if (skills[targetIndex].type == 8) {
        drawFlashBackground(g);
        drawUnits(g);
      }
      else if (skills[targetIndex].type == 9) {
        drawSpecialEffect(g);
      }
    }
    else if (phase == 10) {
      drawBackground(g);
      drawStatusBars(g);
      for (int idx = 0; idx < units.length; ++idx) {
        if (alive[idx]) {
          if (flashToggle) {
            g.drawImage(units[idx].icon, unitX[idx],
                           unitY[idx], Graphics.TOP | Graphics.LEFT);
          }
          else {
            // While flashToggle is false, targeted units are left out, so they blink as
            // updateAction flips the flag.
            boolean isTarget = false;
            for (int slot = 0; slot < targets.length; ++slot) {
              if (idx == targets[slot]) {
                isTarget = true;
              }
            }

            if (isTarget == false) {
              g.drawImage(units[idx].icon, unitX[idx],
                             unitY[idx], Graphics.TOP | Graphics.LEFT);
            }
          }
        }
      }
    }
    else if (phase == 11) {
      drawBackground(g);
      drawStatusBars(g);
      drawUnits(g);
      g.setColor(app.view.scene.labelColor);
      for (int slot = 0; slot < targets.length; ++slot) {
        if (targets[slot] != - 1) {
          int textX = unitX[targets[slot]] +
              units[targets[slot]].icon.getWidth() / 2 - 5;
          // phaseTimer grows from 0 to 6 during phase 11, so with unitY 100 the number rises from
          // y 92 to y 86.
          int textY = unitY[targets[slot]] - 8 - phaseTimer;
          g.drawString("-" + damages[slot], textX, textY, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    else if (phase == 12) {
      drawBackground(g);
      drawStatusBars(g);
      drawUnits(g);
    }

    drawMessage(g);
  }

  /**
   * Steps the action animation. When a skill animation reaches phase 10, the shared sequence
   * blinks the targets, shows the numbers, applies damage and then calls endTurn.
   */
  private void updateAction() {
    if (phase < 10) {
      if (skills[targetIndex].type == 1 &&
          skills[targetIndex].allTargets == 0) {
        updateMoveAnim();
      }
      else if (skills[targetIndex].type == 1 &&
               skills[targetIndex].allTargets == 1) {
        updateSkillAnim();
      }
      else if (skills[targetIndex].type == 8) {
        updateFlash();
      }
      else if (skills[targetIndex].type == 9) {
        updateSpecial();
      }
    }
    else if (phase == 10) {
      // The targets blink once per tick for delay ticks, 3 as set by executeAction or nextEvent.
      if (delay > 0) {
        flashToggle = !flashToggle;
        --delay;
      }
      else {

        if (actionType ==10) {
          // 偷窃结果
          if (stealSuccess) {
            messageLine1 = "偷窃成功" ;
          }
          else {
            messageLine1 = "偷窃失败" ;

          }
          messageLine2 = "";
          phaseTimer = 5;
          phase = 12;
        }
        else {
          // When every slot dealt 0, the numbers are skipped and the ineffective-attack message is
          // shown through phase 13.
          boolean noDamage = true;
          for (int slot = 0; slot < damages.length; ++slot) {
            if (damages[slot] != 0) {
              noDamage = false;
            }
          }

          if (isTutorial) {
            noDamage = false;
          }

          if (noDamage == false) {
            flashToggle = true;
            phaseTimer = 0;
            phase = 11;
          }
          else {
            messageLine1 = "攻击失效";
            messageLine2 = "";
            phaseTimer = 5;
            phase = 13;
          }
        }
      }

    }
    else if (phase == 11) {

      // 伤害数字上升
      ++phaseTimer;
      // After 7 ticks of rising numbers, phaseTimer is set to 1, so phase 12 waits 2 more ticks
      // before endTurn.
      if (phaseTimer > 6) {
        phaseTimer = 1;
        phase = 12;
        // Outside the tutorial, damage lands only now, after the numbers finish; in the tutorial,
        // endTurn sets hp from the script instead.
        if (! (isTutorial)) {
          for (int slot = 0; slot < targets.length; ++slot) {
            if (targets[slot] != -1) {
              units[targets[slot]].hp -= damages[slot];
              if (units[targets[slot]].hp <= 0) {
                units[targets[slot]].hp = 0;
                alive[targets[slot]] = false;
                // A unit's id is recorded in its own slot, so deadEnemyIds lines up with units by
                // index.
                deadEnemyIds[targets[slot]] = units[targets[slot]].id ;
              }
            }
          }
          if (absorbedHp > 0) {
            player.hp += absorbedHp;
            absorbedHp = 0;
            if (player.hp > player.maxHp) {
              player.hp = player.maxHp;
            }
          }
        }
        else {
          showScript(0);
        }
      }
    }
    else if (phase == 12) {
      //结束等待
      --phaseTimer;
      if (phaseTimer < 0) {
        endTurn();
      }
    }
    else if (phase == 13) {
      //结束等待
      --phaseTimer;
      // showScript can raise phaseTimer to 7, which holds the script text for 8 ticks in phase 12.
      if (phaseTimer < 0) {
        phaseTimer = 1;
        phase = 12;
        showScript(0);
      }

    }
  }

  /**
   * Phase 0 drops the projectile onto the first target. Phases 1 to 9 then grow, pulse and shrink
   * a blast of half-discs centred under that target.
   */
  private void drawAttackAnim(Graphics g) {
    if (phase == 0) {
      // 飞弹
      if (effectImages != null && effectImages.length > 0 &&
          effectImages[effectFrame] != null) {
        g.drawImage(effectImages[effectFrame], effectX, effectY, Graphics.TOP | Graphics.LEFT);
      }

    }
    else if (phase == 1) {
      // 冲击
      drawHalfArcs(g, unitX[targets[0]] +
                   units[targets[0]].icon.getWidth() / 2, 5, 9, 11);
    }
    else if (phase == 2) {
      // 扩散
      drawHalfArcs(g, unitX[targets[0]] +
                   units[targets[0]].icon.getWidth() / 2, 13, 20, 23);
    }
    else if (phase == 3) {
      // 消散
      drawHalfArcs(g, unitX[targets[0]] +
                   units[targets[0]].icon.getWidth() / 2, 21, 33, 38);
    }
    else if (phase == 4) {
      // 消散
      drawHalfArcs(g, unitX[targets[0]] +
                   units[targets[0]].icon.getWidth() / 2, 26, 32, 40);
    }
    else if (phase == 5) {
      // 消散
      drawHalfArcs(g, unitX[targets[0]] +
                   units[targets[0]].icon.getWidth() / 2, 21, 33, 38);
    }
    else if (phase == 6) {
      // 消散
      drawHalfArcs(g, unitX[targets[0]] +
                   units[targets[0]].icon.getWidth() / 2, 26, 32, 40);
    }
    else if (phase == 7) {
      // 消散
      drawHalfArcs(g, unitX[targets[0]] +
                   units[targets[0]].icon.getWidth() / 2, 21, 33, 38);
    }
    else if (phase == 8) {
      // 扩散
      drawHalfArcs(g, unitX[targets[0]] +
                   units[targets[0]].icon.getWidth() / 2, 13, 20, 23);
    }
    else if (phase == 9) {
      // 冲击
      drawHalfArcs(g, unitX[targets[0]] +
                   units[targets[0]].icon.getWidth() / 2, 5, 9, 11);
    }

  }

  /**
   * Draws three concentric upper half-discs on the floor line, largest first so the smaller ones
   * paint over it. Radius r gives a box at centerX - r, floorY + 5 - r, size 2r.
   */
  private void drawHalfArcs(Graphics g,
                            int centerX,
                            int inner,
                            int middle,
                            int outer) {
    g.setColor(0xFF6600);
    // The start angle 0 and arc 180 draw only the top half, so the blast rises from the floor
    // line.
    g.fillArc(centerX - outer, floorY +
                   5 - outer, outer * 2, outer * 2, 0, 180);
    g.setColor(0xFF9900);
    g.fillArc(centerX - middle, floorY +
                   5 - middle, middle * 2, middle * 2, 0, 180);
    g.setColor(0xFFFFFF);
    g.fillArc(centerX - inner, floorY +
                   5 - inner, inner * 2, inner * 2, 0, 180);
  }

  private void updateMoveAnim() {
    // The projectile falls 5 pixels per tick until its bottom reaches floorY + 5. A 20 pixel image
    // starting at -20 needs 33 ticks, and its frame changes every 3 ticks.
    if (phase == 0) {
      // 飞弹
      if (effectY >= floorY +
          5 - effectImages[0].getHeight()) {
        phase = 1;
      }
      else {
        effectY += 5;
      }
      --delay;
      if (delay <= 0 && effectImages != null) {
        effectFrame = (effectFrame + 1) % effectImages.length;
        delay = 3;
      }

    }
    else if (phase >= 1 & phase <= 9) {
      // Phases 1 to 9 last one tick each; reaching 10 hands over to the shared hit sequence.
      ++phase;
    }
  }

  private void drawSkillAnim(Graphics g) {
    // Phase 0 slides the effect image rightward with a trail line behind it. Phases 1 to 3 widen a
    // beam across the field, phase 4 shakes the units, and phases 5 to 7 narrow the beam again.
    if (phase == 0) {
      // 飞弹
      drawUnits(g);
      if (effectImages != null && effectImages[effectFrame] != null) {
        g.drawImage(effectImages[effectFrame], slideX, slideY, Graphics.TOP | Graphics.LEFT);
      }
      g.setColor(0xC0F2FF);
      g.fillRect(0, groundY +
                    28, slideX, 1);

    }
    else if (phase == 1) {
      // 冲击
      drawUnits(g);
      g.setColor(0xC0F2FF);
      g.fillRect(0, groundY - 4 +
                    28, 240, 1);
      g.fillRect(0, groundY + 2 +
                    28, 240, 1);
      g.setColor(0xFFFFFF);
      g.fillRect(0, groundY - 3 +
                    28, 240, 5);

    }
    else if (phase == 2) {
      // 扩散
      g.setColor(0x00CCFF);
      g.fillRect(0, groundY - 9 +
                    28, 240, 1);
      g.fillRect(0, groundY + 7 +
                    28, 240, 1);
      g.setColor(0xC0F2FF);
      g.fillRect(0, groundY - 8 +
                    28, 240, 3);
      g.fillRect(0, groundY + 4 +
                    28, 240, 3);
      g.setColor(0xFFFFFF);
      g.fillRect(0, groundY - 5 +
                    28, 240, 9);
      drawUnits(g);

    }
    else if (phase == 3) {
      // 消散
      g.setColor(0x00CCFF);
      g.fillRect(0, groundY - 16 +
                    28, 240, 2);
      g.fillRect(0, groundY + 15 +
                    28, 240, 2);
      g.setColor(0xC0F2FF);
      g.fillRect(0, groundY - 14 +
                    28, 240, 7);
      g.fillRect(0, groundY + 8 +
                    28, 240, 7);
      g.setColor(0xFFFFFF);
      g.fillRect(0, groundY - 7 +
                    28, 240, 15);
      drawUnits(g);

    }
    else if (phase == 4) {
      // Phase 4 alternates two beam thicknesses by tick and draws the units moved by offsetX and
      // offsetY.
      if (animFrame % 2 == 0) {
        g.setColor(0x00CCFF);
        g.fillRect(0, groundY - 21 +
                      28, 240, 3);
        g.fillRect(0, groundY + 19 +
                      28, 240, 3);
        g.setColor(0xC0F2FF);
        g.fillRect(0, groundY - 18 +
                      28, 240, 8);
        g.fillRect(0, groundY + 11 +
                      28, 240, 8);
        g.setColor(0xFFFFFF);
        g.fillRect(0, groundY - 10 +
                      28, 240, 21);
      }
      else {
        g.setColor(0x00CCFF);
        g.fillRect(0, groundY - 20 +
                      28, 240, 3);
        g.fillRect(0, groundY + 18 +
                      28, 240, 3);
        g.setColor(0xC0F2FF);
        g.fillRect(0, groundY - 17 +
                      28, 240, 8);
        g.fillRect(0, groundY + 10 +
                      28, 240, 8);
        g.setColor(0xFFFFFF);
        g.fillRect(0, groundY - 9 +
                      28, 240, 19);
      }
      for (int idx = 0; idx < units.length; ++idx) {
        if (alive[idx]) {
          g.drawImage(units[idx].icon,
                         unitX[idx] + offsetX, unitY[idx] + offsetY, Graphics.TOP | Graphics.LEFT);
          g.setColor(0xff0000);
          g.fillRect(unitX[idx] + (units[idx].icon.getWidth() - 20) / 2,
                        floorY + 5,
                        units[idx].hp * 20 / units[idx].maxHp + 1, 2);
        }
      }

      return;
    }
    else if (phase == 5) {
      // 消散
      g.setColor(0x00CCFF);
      g.fillRect(0, groundY - 16 +
                    28, 240, 2);
      g.fillRect(0, groundY + 15 +
                    28, 240, 2);
      g.setColor(0xC0F2FF);
      g.fillRect(0, groundY - 14 +
                    28, 240, 7);
      g.fillRect(0, groundY + 8 +
                    28, 240, 7);
      g.setColor(0xFFFFFF);
      g.fillRect(0, groundY - 7 +
                    28, 240, 15);
      drawUnits(g);

    }
    else if (phase == 6) {
      // 扩散
      g.setColor(0x00CCFF);
      g.fillRect(0, groundY - 9 +
                    28, 240, 1);
      g.fillRect(0, groundY + 7 +
                    28, 240, 1);
      g.setColor(0xC0F2FF);
      g.fillRect(0, groundY - 8 +
                    28, 240, 3);
      g.fillRect(0, groundY + 4 +
                    28, 240, 3);
      g.setColor(0xFFFFFF);
      g.fillRect(0, groundY - 5 +
                    28, 240, 9);
      drawUnits(g);

    }
    else if (phase == 7) {
      // 冲击
      g.setColor(0xC0F2FF);
      g.fillRect(0, groundY - 4 +
                    28, 240, 1);
      g.fillRect(0, groundY + 2 +
                    28, 240, 1);
      g.setColor(0xFFFFFF);
      g.fillRect(0, groundY - 3 +
                    28, 240, 5);
      drawUnits(g);
    }

  }

  /**
   * The slide moves 10 pixels per tick until slideX reaches 240; phases 1 to 3 then take one tick
   * each.
   */
  private void updateSkillAnim() {
    if (phase == 0) {
      // 飞弹
      if (slideX >= 240) {
        phase = 1;
      }
      else {
        slideX += 10;
      }
      if (effectImages != null) {
        --delay;
        if (delay <= 0) {
          effectFrame = (effectFrame + 1) % effectImages.length;
          delay = 3;
        }
      }

    }
    else if (phase >= 1 & phase <= 3) {
      ++phase;
      if (phase == 4) {
        animFrame = 0;
        delay = 3;
      }

    }
    else if (phase == 4) {
      // The four offsets (0,0), (0,2), (0,4) and (-2,4) repeat, and 12 ticks give three shake
      // cycles.
      if (animFrame % 4 == 0) {
        offsetY = 0;
        offsetX = 0;
      }
      else if (animFrame % 4 == 1) {
        offsetX = 0;
        offsetY = 2;
      }
      else if (animFrame % 4 == 2) {
        offsetX = 0;
        offsetY = 4;
      }
      else if (animFrame % 4 == 3) {
        offsetX = -2;
        offsetY = 4;
      }
      ++animFrame;
      if (animFrame >= 12) {
        phase = 5;
      }
    }

    else if (phase >= 5 & phase <= 7) {
      ++phase;
      if (phase == 8) {
        // After phase 7 the animation jumps to 10, skipping 8 and 9, because this animation has no
        // frames there.
        phase = 10;
      }

    }

  }

  /**
   * The top 208 rows flash dark red and black on alternate ticks while circles over each target
   * shrink.
   */
  private void drawFlashBackground(Graphics g) {
    if (animFrame % 2 == 0) {
      g.setColor(0x990000);
      g.fillRect(0, 0, 240, 208);
    }
    else {
      g.setColor(0);
      g.fillRect(0, 0, 240, 208);
    }
    for (int slot = 0; slot < targets.length; ++slot) {
      if (targets[slot] != - 1) {
        // The radii are 26, 24 and 20 minus flashCount, so at flashCount 18 they are 8, 6 and 2,
        // which is when updateFlash moves to phase 10.
        drawCircles(g, unitX[targets[slot]] +
                    units[targets[slot]].icon.getHeight() / 2,
                    26 - flashCount, 24 - flashCount, 20 - flashCount);
      }
    }
  }

  private void drawCircles(Graphics g, int centerX, int outer, int middle,
                           int inner) {
    g.setColor(0x993366);
    g.fillArc(centerX - outer, 71 - outer, outer * 2, outer * 2, 0, 360);
    g.setColor(0x666699);
    g.fillArc(centerX - middle, 71 - middle, middle * 2, middle * 2, 0, 360);
    g.setColor(0xffffff);
    g.fillArc(centerX - inner, 71 - inner, inner * 2, inner * 2, 0, 360);

  }

  private void updateFlash() {
    ++animFrame;
    ++flashCount;
    if (flashCount >= 18) {
      phase = 10;
    }

  }

  /**
   * Phase 0 types out the skill name over the target. Phase 1 splits the target icon, sliding its
   * top half left and its bottom half right. Phase 2, the miss path, shows only the white field.
   */
  private void drawSpecialEffect(Graphics g) {
    g.setColor(0xffffff);
    g.fillRect(0, 0, 240, 208);
    if (phase == 0) {
      g.drawImage(units[targets[0]].icon, unitX[targets[0]],
                     unitY[targets[0]], Graphics.TOP | Graphics.LEFT);
      g.setColor(0x990000);
      // The x position uses the full name width, so each letter appears in its final place as
      // textLength grows.
      String shown = skills[targetIndex].name.substring(0, textLength);
      g.drawString(shown,
                      (240 - MainApp.font.stringWidth(skills[targetIndex].name)) /
                      2, 60, Graphics.TOP | Graphics.LEFT);
    }
    else if (phase == 1) {
      g.setClip(unitX[targets[0]] - fadeOffset, unitY[targets[0]],
                   units[targets[0]].icon.getWidth(),
                   units[targets[0]].icon.getHeight() / 2);
      g.drawImage(units[targets[0]].icon, unitX[targets[0]] - fadeOffset,
                     unitY[targets[0]], Graphics.TOP | Graphics.LEFT);
      g.setClip(unitX[targets[0]] + fadeOffset,
                   unitY[targets[0]] + units[targets[0]].icon.getHeight() / 2,
                   units[targets[0]].icon.getWidth(),
                   units[targets[0]].icon.getHeight() / 2);
      g.drawImage(units[targets[0]].icon, unitX[targets[0]] + fadeOffset,
                     unitY[targets[0]], Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, 240, 320);
    }

  }

  /**
   * One letter is added every 3 ticks: tickCounter counts 2, 1, 0 and then textLength grows, so a
   * 4-letter name starting at 1 needs 9 ticks.
   */
  private void updateSpecial() {
    if (phase == 0) {
      if (textLength < skills[targetIndex].name.length()) {
        if (tickCounter > 0) {
          --tickCounter;
        }
        else {
          ++textLength;
          tickCounter = 2;
        }
      }
      else {
        phase = 1;
      }
    }
    else if (phase == 1) {
      // The halves drift one pixel apart per tick, for 10 ticks.
      ++fadeOffset;
      if (fadeOffset >= 10) {
        phase = 10;
      }

    }
    else if (phase == 2) {
      // The miss path waits until delay drops below 0; with the 3 set in executeAction that is 4
      // ticks.
      --delay;
      if (delay < 0) {
        phase = 10;
      }

    }

  }

  private void drawResult(Graphics g) {
    drawBackground(g);
    drawStatusBars(g);
    drawUnits(g);
    drawMessage(g);
  }

  /**
   * Counts down from 14, the value set by executeAction for healing skills. At 7 the heal is
   * applied, clamped to maxHp, and shown; at 0 the turn ends.
   */
  private void updateResult() {
    --phase;
    if (phase == 7) {
      messageLine1 = "生命增加" + healAmount;
      messageLine2 = "";
      player.hp += healAmount;
      healAmount = 0;
      if (player.hp >= player.maxHp) {
        player.hp = player.maxHp;
      }
    }
    else if (phase <= 0) {
      endTurn();
    }

  }

  private void drawVictory(Graphics g) {
    drawBackground(g);
    drawStatusBars(g);
    drawUnits(g);
    drawMessage(g);
  }

  /**
   * Runs the enemy attack sequence: a lunge of 2 pixels per tick for 4 ticks and back, then a
   * shake, the hp drain, a pause, and the next enemy.
   */
  private void updateAttack() {
    if (phase == 0) {
      if (counter <= 3) {
        unitX[enemyIndex] += 2;
        ++counter;
      }
      else {
        phase = 1;
        counter = 0;
      }
    }
    else if (phase == 1) {
      if (counter <= 3) {
        unitX[enemyIndex] -= 2;
        ++counter;
      }
      else {
        // The unit is put back at savedX so that rounding in the lunge cannot shift it.
        if (incomingDamage > 0) {
          phase = 2;
          counter = 3;
          messageLine1 = "你受到伤害";
          messageLine2 = incomingDamage + "点";

        }
        else {
          messageLine1 = "攻击失效";
          messageLine2 = "";
          counter = 3;
          phase = 5;

        }
        unitX[enemyIndex] = savedX;
      }

    }
    else if (phase == 2) {
      if (counter > 0) {
        --counter;
        // The shake lasts 3 ticks, with each offset alternating between 0 and 1.
        shakeX = (shakeX + 1) % 2;
        shakeY = (shakeY + 1) % 2;
      }
      else {
        // The tutorial skips the hp drain in phase 3 because endTurn sets player.hp from the
        // script.
        if (isTutorial) {
          counter = 3;
          phase = 4;
          showScript(1);
        }
        else {
          counter = 3;
          shakeX = 0;
          shakeY = 0;
          phase = 3;
        }
      }
    }
    else if (phase == 3) {
      if (incomingDamage > 0) {
        // Each tick takes at most damageDivisor from player.hp. Reaching 0 clears the rest, so hp
        // never goes negative.
        if (incomingDamage >= damageDivisor) {
          incomingDamage -= damageDivisor;
          player.hp -= damageDivisor;
        }
        else {
          player.hp -= incomingDamage;
          incomingDamage -= incomingDamage;
        }
        if (player.hp <= 0) {
          player.hp = 0;
          incomingDamage = 0;
        }

      }
      else {
        counter = 3;
        phase = 4;
      }
    }
    else if (phase == 4) {
      --counter;
      if (counter < 0) {
        if (isTutorial) {
          endTurn();
        }
        else {
          // The defeat check comes only after the pause, so the final hit is still visible before
          // the loss screen.
          if (player.hp <= 0) {
            delay = 5;
            state = 7;
            messageLine1 = "战斗失败";
            messageLine2 = "";
          }
          else {
            // enemyIndex still holds this attacker, so the next call moves on to the next living
            // enemy.
            enemyAttack();
          }
        }
      }
    }
    else if (phase == 5) {
      --counter;
      if (counter < 0) {
        // This is the path for a miss or a scripted pause; showScript can lengthen the pause from
        // 2 to 8 ticks.
        counter = 1;
        phase = 4;
        showScript(1);
      }
    }

  }

  private void drawMessageScreen(Graphics g) {
    drawBattleScene(g);
    g.setColor(app.view.scene.labelColor);
    g.drawString(sceneText,
                    (240 - MainApp.font.stringWidth(sceneText)) / 2, 65, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Used after buff skills: timer starts at 10, so the message stays 11 ticks before endTurn.
   */
  private void updateWait() {
    --timer;
    if (timer < 0) {
      endTurn();
    }

  }

  private void updateMessage() {
    if (timer > 0) {
      --timer;
    }
    else {
      // Setting enemyIndex to -1 makes the following enemyAttack start its scan at unit 0.
      enemyIndex = -1;
      if (enemyTurn) {
        state = 2;
      }
      else {
        enemyAttack();
      }
    }
  }

  /**
   * While absorbing, the selected unit sits in a white column edged with 4 pixel green bands,
   * drawn down to floorY.
   */
  private void drawTrail(Graphics g) {
    if (highlightEnabled) {
      int width = units[selectedUnit].icon.getWidth();
      g.setColor(0x006600);
      g.fillRect(unitX[selectedUnit] - 8, 0, 4, floorY);
      g.fillRect(unitX[selectedUnit] + width + 4, 0, 4, floorY);
      g.setColor(0x00ff00);
      g.fillRect(unitX[selectedUnit] - 4, 0, 4, floorY);
      g.fillRect(unitX[selectedUnit] + width, 0, 4, floorY);
      g.setColor(0xffffff);
      g.fillRect(unitX[selectedUnit], 0, width, floorY);
    }
    drawUnits(g);
    drawMessage(g);
  }

  private void updateAbsorb() {
    if (phase == 0) {
      // captureStartY is half of the starting y. A unit at 118 rises 1 pixel per tick to 59; on
      // success it keeps rising at 3 pixels per tick until it is off the top, and on failure
      // captureTargetY equals captureStartY, so it stops at 59.
      if (unitY[selectedUnit] > captureTargetY) {
        if (unitY[selectedUnit] < captureStartY) {
          unitY[selectedUnit] -= 3;
          messageLine1 = "吸灵成功";
          messageLine2 = "";
        }
        else {
          --unitY[selectedUnit];
        }
      }
      else {
        messageLine2 = "";
        // A captured unit counts as dead for allDead and target selection, and its id goes into
        // capturedIds at its own index.
        if (captureSuccess) {
          capturedIds[selectedUnit] = units[selectedUnit].id;
          alive[selectedUnit] = false;
          endTurn();
        }
        else {
          messageLine1 = "吸灵失败";
          phase = 1;
        }
      }
    }
    else if (phase == 1) {
      // After a failure the unit falls back 3 pixels per tick to its old y. It is clamped there,
      // and endTurn follows 3 ticks later.
      if (unitY[selectedUnit] < captureLimitY) {
        unitY[selectedUnit] += 3;
      }
      else {
        unitY[selectedUnit] = captureLimitY;
        delay = 2;
        phase = 2;
        highlightEnabled = false;
      }
    }
    else if (phase == 2) {
      --delay;
      if (delay < 0) {
        endTurn();
      }

    }

  }

  private void updateTextTimer() {
    --timer;
    if (timer < 0) {
      // The first expiry clears this step's text in the array and waits 10 more ticks; the
      // second ends the turn.
      if (stepTexts[stepIndex].equals("")) {
        endTurn();
      }
      else {
        timer = 10;
        // Clearing the entry also stops showScript from showing this step's text again.
        stepTexts[stepIndex] = "";
      }
    }
  }

  /**
   * Decides whether absorb succeeds. A dead unit always fails; otherwise the unit's missing share
   * of hp, less difficulty, is compared with a roll.
   */
  private boolean rollHit(int index) {
    if (alive[index] == false) {
      return false;
    }
    else {
      // The chance grows with the share of hp lost from maxHp, less the difficulty. MaxHp
      // 100, hp 25 and difficulty 10 give 75 - 10 = 65 percent. units[index].maxHp must be
      // nonzero.
      int lostPercent = (units[index].maxHp - units[index].hp) * 100 /
          units[index].maxHp;
      int chance = lostPercent - difficulty;
      // Shifting right by one clears the sign bit, so the roll runs from 1 to 100. A chance of 0
      // or below never succeeds, as with a unit at full hp and difficulty 0.
      int roll = (random.nextInt() >>> 1) % 100 + 1;
      if (roll <= chance) {
        return true;
      }
      else {
        return false;
      }
    }
  }

  /**
   * Closes one action. In the tutorial it moves to the next script step. Otherwise it checks for
   * victory, lets the enemies act if they have not yet done so this round, or returns to the menu.
   */
  private void endTurn() {
    if (isTutorial) {
      // The step's script values are copied in exactly, so hp and mp match the script whatever the
      // animations showed.
      units[0].hp = stepEnemyHp[stepIndex];
      player.hp = stepPlayerHp[stepIndex];
      player.mp = stepPlayerMp[stepIndex];
      ++stepIndex;
      nextEvent();
    }
    else {
      if (allDead()) {
        state = 8;
        messageLine1 = "战斗胜利";
        delay = 5;
      }
      else {
        // If the enemies have already acted, the round is over; otherwise they act now, starting
        // from unit 0.
        if (enemyTurn) {
          state = 0;
        }
        else {
          enemyIndex = -1;
          enemyAttack();
        }
      }

    }
  }

  /**
   * False when out of range, for "----", for a slot without a FrameSet, or when mpCost exceeds
   * player.mp.
   */
  private boolean canSelect(int index) {
    if (index >= 0 && index < menuLabels.length) {
      if (menuLabels[index].equals("----")) {
        return false;
      }
      if (index >= 3 && index - 3 >= skills.length) {
        return false;
      }
      if (index >= 3 && index - 3 < skills.length &&
          skills[index - 3].mpCost > player.mp) {
        return false;
      }
      return true;
    }
    return false;
  }

  // 仅剩一个存活单位时返回其下标，否则返回 -1
  private int findOnlyAlive() {
    int count = 0;
    int last = 0;
    for (int idx = 0; idx < units.length; ++idx) {
      if (alive[idx]) {
        ++count;
        last = idx;
      }
    }
    // No living unit also returns -1, the same as several.
    if (count == 1) {
      return last;
    }
    return -1;
  }

  // 播放教程脚本中的下一步
  void nextEvent() {
    if (stepIndex < stepCount) {
      // A side 0 step is the player's action and a side 1 step is the enemy's; the action code
      // selects the animation and message.
      if (stepSides[stepIndex] == 0) {
        phase = 10;
        delay = 3;
        flashToggle = true;
        hasPlayerTurn = true;
        effectFrame = 0;
        // The displayed damage comes from the script's hp values. With stepEnemyHp[0] 80 and
        // units[0].hp 100, step 0 shows 20; a later step with 50 shows 80 - 50 = 30, measured from
        // step 0. Negative results are turned positive.
        if (stepActions[stepIndex] == 0 || stepActions[stepIndex] == 2 ||
            stepActions[stepIndex] == 5) {
          if (stepIndex == 0) {
            damages[0] = stepEnemyHp[stepIndex] - units[0].hp;
          }
          else {
            damages[0] = stepEnemyHp[0] - stepEnemyHp[stepIndex];
          }
          if (damages[0] < 0) {
            damages[0] *= -1;
          }
        }
        if (stepActions[stepIndex] == 0) {
          state = 2;
          messageLine1 = "你攻击";
          messageLine2 = units[0].label;
        }
        else if (stepActions[stepIndex] == 1) {
          messageLine1 = "你使用";
          messageLine2 = stepItemNames[stepIndex];
          phase = 20;
          // Heal is the script's player.hp target minus the current value; endTurn then copies that
          // same target into player.hp.
          healAmount = stepPlayerHp[stepIndex] - player.hp;
          state = 3;
          phase = 5;
          counter = 9;
        }
        else if (stepActions[stepIndex] == 2) {
          messageLine1 = "你使用";
          messageLine2 = stepItemNames[stepIndex];
          state = 2;
          phase = 0;
          animFrame = 0;
          flashCount = 0;
          // The layout follows the skill last chosen in the menu through targetIndex, not the
          // script's item name.
          if (skills[targetIndex].allTargets == 0) {
            if (effectImages != null && effectImages.length > 0 && effectImages[0] != null) {
              effectX = unitX[0] + (units[0].icon.getHeight() - effectImages[0].getWidth()) / 2;
              effectY = 0 - effectImages[0].getHeight();
            }
          }
          else if (effectImages != null && effectImages.length > 0 && effectImages[0] != null) {
            slideX = 0 - effectImages[0].getWidth();
            slideY = groundY + 1 + 28 - effectImages[0].getHeight() / 2 - 1;
          }
        }
        else if (stepActions[stepIndex] == 3) {
          messageLine1 = "你";
          messageLine2 = stepItemNames[stepIndex];
          state = 3;
          phase = 5;
          counter = 6;
        }
        else if (stepActions[stepIndex] == 5) {
          state = 2;
          fadeOffset = 0;
          tickCounter = 2;
          textLength = 1;
          // A zero-damage step takes the miss path in phase 2 and never types out the name.
          if (damages[0] == 0) {
            hitMode = 0;
            phase = 2;
          }
          else {
            hitMode = 1;
            phase = 0;
          }
        }
        else {
          messageLine1 = "你使用";
          messageLine2 = stepItemNames[stepIndex];
          state = 3;
          phase = 5;
          counter = 6;
        }
      }
      else if (stepSides[stepIndex] == 1) {
        messageLine1 = units[0].label;
        enemyTurn = true;
        phase = 0;
        counter = 0;
        savedX = unitX[0];
        state = 3;
        // Enemy actions other than 0 and 2 only show their message for 7 ticks; attacks lunge and
        // compute incomingDamage from the script.
        if (stepActions[stepIndex] != 0 && stepActions[stepIndex] != 2) {
          messageLine2 = "使用" + stepItemNames[stepIndex];
          phase = 5;
          counter = 6;
        }
        else {
          if (stepActions[stepIndex] == 0) {
            messageLine2 = "攻击你";
          }
          else {
            messageLine2 = "使用" + stepItemNames[stepIndex];
          }
          if (stepIndex == 0) {
            // Damage to the player is derived the same way, from stepPlayerHp, which endTurn
            // also copies into player.hp.
            incomingDamage = stepPlayerHp[stepIndex] - player.hp;
          }
          else {
            incomingDamage = stepPlayerHp[0] - stepPlayerHp[stepIndex];
          }
          if (incomingDamage < 0) {
            incomingDamage *= -1;
          }
        }
      }
    }
    else if (scriptFinished) {
      // After the last step, a finished script shows resultTitle on the end screen, and a key
      // press there returns to the main screen.
      state = 7;
      messageLine1 = resultTitle;
    }
    else {
      // An unfinished script returns to the menu for the player's next command and restarts the
      // countdown.
      state = 0;
      startMillis = System.currentTimeMillis();
      elapsedSeconds = 0;
    }
  }

  /**
   * The arrays are kept by reference. Each must hold at least count entries, and stepTexts
   * entries must be non-null because they are compared with equals. Playback restarts at step 0.
   */
  void setBattleScript(int count, int[] sides, int[] actions, String[] itemNames,
                       String[] texts, int[] params, int[] enemyHp, int[] enemyMp,
                       int[] playerHp, int[] playerMp, boolean finished, String title) {
    stepCount = count;
    stepSides = sides;
    stepActions = actions;
    stepItemNames = itemNames;
    stepTexts = texts;
    battleParams = params;
    stepEnemyHp = enemyHp;
    battleEnemyMp = enemyMp;
    stepPlayerHp = playerHp;
    stepPlayerMp = playerMp;
    scriptFinished = finished;
    resultTitle = title;
    // Starting again at step 0 means a new script always plays from its first entry.
    stepIndex = 0;
    nextEvent();
  }

  /**
   * Ends the battle. result is 1 for victory, 2 for defeat and 3 for escape.
   */
  private void exitBattle(int result) {
    // No case matches state 100, so updateState does nothing and only the message boxes are
    // painted until the loop sees running is false.
    state = 100;
    running = false;
    thread = null;
    alive = null;

    effectImages = null;
    skills = null;

    // Only the references in units are cleared; player is kept until after sendBattleResult has
    // read hp and mp.
    for (int idx = 0; idx < units.length; ++idx) {
      units[idx].icon = null;
    }
    units = null;

    System.gc();
    if (isTutorial) {
      app.server.restoreMainScreen(dialog);
      player = null;
    }
    else {
      try {
        // Reports the result, player.hp, player.mp and the three id arrays; any exception here
        // is ignored.
        app.server.sendBattleResult(app.heroId, app.view.scene.mapId, result, player.hp, player.mp,
                                   deadEnemyIds,
                                   capturedIds, stolenIds);
      }
      catch (Exception e) {
      }
      player = null;
    }
  }

  /**
   * Shows the current step's text in the tutorial, split on newlines into at most two lines. The
   * timer for the running phase is raised to 7, holding the text for 8 ticks; target 0 means
   * phaseTimer, anything else means counter.
   */
  private void showScript(int target) {
    if (isTutorial) {
      if (stepTexts != null &&
          (stepTexts[stepIndex].equals("") == false)) {
        String[] lines = app.split(stepTexts[stepIndex], "\n");
        if (lines != null) {
          if (lines.length >= 1) {
            messageLine1 = lines[0];
            messageLine2 = "";
            if (target == 0) {
              phaseTimer = 7;
            }
            else {
              counter = 7;
            }
          }

          if (lines.length >= 2) {
            messageLine2 = lines[1];
            if (target == 0) {
              phaseTimer = 7;
            }
            else {
              counter = 7;
            }
          }

        }
      }
    }

  }

  private void beginAction() {
    if (isTutorial) {
      // The canvas is repainted at once so the waiting message is on screen before the call to
      // sendTutorialCommand.
      messageLine1 = "请稍候";
      messageLine2 = "";
      // State 13 has no update step, so nothing advances until setBattleScript starts the returned
      // steps.
      state = 13;
      String command = "";
      if (actionType == 0) {
        command = "攻击";
      }
      else if (actionType == 3) {
        command = "吸灵";
      }
      else if (actionType == 4) {
        command = "逃跑";
      }
      else {
        command = skills[targetIndex].name;
      }

      repaint();
      serviceRepaints();
      try {
        // Exceptions from the call are ignored, which leaves the canvas in state 13.
        app.server.sendTutorialCommand(command, 100);
      }
      catch (Exception e) {
      }
    }
    else {
      hasPlayerTurn = false;
      enemyTurn = false;
      // 十分之三的几率由敌方先行动
      int roll = (random.nextInt() >>> 1) % 10 + 1;
      // When the enemies go first, hasPlayerTurn stays false, so enemyAttack calls executeAction
      // after the last enemy has attacked.
      if (roll > 3) {
        executeAction();
      }
      else {
        enemyIndex = -1;
        enemyAttack();
      }
    }
  }

  /**
   * Starts the chosen action, setting state and phase for its animation and working out damage,
   * heal or effect before anything is drawn.
   */
  private void executeAction() {
    effectFrame = 0;
    delay = 3;
    flashToggle = true;
    hasPlayerTurn = true;
    messageLine1 = "";
    messageLine2 = "";
    if (actionType == 0) {
      // The roll runs from 0 to 9, scaling damage to between 100 and 109 percent. Attack 20, roll
      // 5 and defense 6 give 20 * 105 / 100 - 6 = 15, never below 0.
      int roll = (random.nextInt() >>> 1) % 10;
      phase = 10;
      // A plain attack skips the animation and starts at phase 10 with the blink.
      damages[0] = (player.attack + bonusAttack) * (100 + roll) / 100 -
          units[targets[0]].defense;
      if (damages[0] < 0) {
        damages[0] = 0;
      }
      state = 2;
      messageLine1 = "你攻击";
      messageLine2 = units[targets[0]].label;
    }
    else if (actionType == 1) {
      player.mp -= skills[targetIndex].mpCost;
      messageLine1 = "你使用";
      messageLine2 = skills[targetIndex].name;
      phase = 14;
      // Heals rate percent of player.maxHp: maxHp 200 at rate 25 gives 50. It is paid out by
      // updateResult when phase reaches 7.
      healAmount = player.maxHp * skills[targetIndex].rate / 100;
      // State 5 with phase 14 runs updateResult, which pays the heal at phase 7.
      state = 5;
    }
    else if (actionType == 2) {
      messageLine1 = "你使用";
      messageLine2 = skills[targetIndex].name;
      phase = 0;
      // Single-target skills drop a projectile from above the screen; area skills slide in from
      // beyond the left edge.
      if (skills[targetIndex].allTargets == 0) {
        int roll = (random.nextInt() >>> 1) % 10;
        // Power is applied before the roll, and integer division truncates at each step. Attack
        // 20, power 150 and roll 0 give 30, less defense.
        damages[0] = (player.attack + bonusAttack) * skills[targetIndex].power / 100 *
            (100 + roll) / 100 - units[targets[0]].defense;
        if (damages[0] < 0) {
          damages[0] = 0;
        }
        effectX = unitX[targets[0]] +
            (units[targets[0]].icon.getHeight() - effectImages[0].getWidth()) / 2;
        effectY = 0 - effectImages[0].getHeight();
      }
      else {
        // Each living target gets its own roll; slots marked -1 keep damage 0.
        for (int slot = 0; slot < targets.length; ++slot) {
          if (targets[slot] != -1) {
            int roll = (random.nextInt() >>> 1) % 10;
            damages[slot] = (player.attack + bonusAttack) * skills[targetIndex].power / 100 *
                (100 + roll) / 100 - units[targets[slot]].defense;
            if (damages[slot] < 0) {
              damages[slot] = 0;
            }
          }
        }
        slideX = 0 - effectImages[0].getWidth();
        slideY = groundY + 1 + 28 - effectImages[0].getHeight() / 2 - 1;
      }
      player.mp -= skills[targetIndex].mpCost;
      state = 2;
    }
    else if (actionType == 3) {
      if (units[selectedUnit].hp <= 0) {
        state = 2;
      }
      else {
        messageLine1 = "你试图吸走";
        messageLine2 = units[selectedUnit].label;
        captureSuccess = rollHit(selectedUnit);
        // Half of the unit's y is where the rising speed changes in updateAbsorb, and on failure
        // it is where the rise stops.
        captureStartY = unitY[selectedUnit] / 2;
        if (captureSuccess) {
          captureTargetY = 0 - units[selectedUnit].icon.getHeight();
        }
        else {
          captureTargetY = captureStartY;
        }
        captureLimitY = unitY[selectedUnit];
        captureStep = 0;
        highlightEnabled = true;
        state = 10;
        phase = 0;
      }
    }
    else if (actionType == 4) {
      // A failed escape shows a notice for 5 ticks, and then updateMessage hands the turn to the
      // enemies.
      if (tryEscape()) {
        exitBattle(3);
      }
      else {
        sceneText = "逃跑失败";
        timer = 5;
        state = 9;
      }
    }
    else {
      // These defaults make buff skills wait 11 ticks in state 11. The damage skills below change
      // state and phase to their own animations.
      phase = 10;
      messageLine1 = "你使用";
      messageLine2 = skills[targetIndex].name;
      timer = 10;
      state = 11;
      player.mp -= skills[targetIndex].mpCost;
      if (actionType == 5) {
        // Power is taken directly as the percent chance that enemy attacks miss, and it stays in
        // effect for the rest of the battle.
        dodgeChance = skills[targetIndex].power;
      }
      else if (actionType == 6) {
        // Power 150 with attack 20 gives bonusAttack 10; a power below 100 makes it negative.
        bonusAttack = player.attack * (skills[targetIndex].power - 100) / 100;
      }
      else if (actionType == 7) {
        // Same rule as the attack buff: power 120 with defense 10 adds 2 defense.
        bonusDefense = player.defense * (skills[targetIndex].power - 100) / 100;
      }
      else if (actionType == 8) {
        int baseDamage = (player.attack + bonusAttack) * skills[targetIndex].power / 100;
        absorbedHp = 0;
        // All targets share one roll here, unlike the per-slot rolls of action 2.
        int roll = (random.nextInt() >>> 1) % 10;
        for (int slot = 0; slot < targets.length; ++slot) {
          if (targets[slot] != -1) {
            damages[slot] = baseDamage * (100 + roll) / 100 - units[targets[slot]].defense;
            if (damages[slot] < 0) {
              damages[slot] = 0;
            }
            // Drain adds up rate percent of each hit. Hits of 13 and 9 at rate 50 give 6 + 4 = 10,
            // which is added to player.hp in phase 11.
            absorbedHp += damages[slot] * skills[targetIndex].rate / 100;
          }
        }
        phase = 0;
        animFrame = 0;
        flashCount = 0;
        state = 2;
      }
      else if (actionType == 9) {
        int chance = (random.nextInt() >>> 1) % 100;
        int roll = (random.nextInt() >>> 1) % 10;
        // The draw runs from 0 to 99 and hits when it is at most rate, so rate r hits for r + 1 of
        // the 100 values. On a hit the roll is applied before power.
        if (chance <= skills[targetIndex].rate) {
          damages[0] = (player.attack + bonusAttack) * (100 + roll) / 100 *
              skills[targetIndex].power / 100 - units[targets[0]].defense;
          if (damages[0] < 0) {
            damages[0] = 0;
          }
          hitMode = 1;
          phase = 0;
        }
        else {
          damages[0] = 0;
          hitMode = 0;
          phase = 2;
        }
        fadeOffset = 0;
        tickCounter = 2;
        textLength = 1;
        state = 2;
      }
      else if (actionType == 10) {
        stealSuccess = false;
        // Each unit can be stolen from once per battle, since a recorded id blocks later attempts;
        // success needs a draw from 0 to 99 below power.
        if (stolenIds[selectedUnit] == -1 &&
            (random.nextInt() >>> 1) % 100 < skills[targetIndex].power) {
          stolenIds[selectedUnit] = units[selectedUnit].id;
          stealSuccess = true;
        }
        phase = 10;
        state = 2;
      }
    }
  }

  /**
   * Gives the next living enemy after enemyIndex its attack. When none remains, the turn passes to
   * the menu or to the player's pending action.
   */
  private void enemyAttack() {
    enemyIndex = nextAlive(enemyIndex);
    messageLine1 = "";
    messageLine2 = "";
    if (enemyIndex != -1) {
      messageLine1 = units[enemyIndex].label;
      messageLine2 = "攻击你";
      // The dodge check comes first, so a dodged attack still lunges but deals 0 and takes the
      // miss path.
      if ((random.nextInt() >>> 1) % 100 < dodgeChance) {
        incomingDamage = 0;
      }
      else {
        // Enemy damage ranges from 80 to 119 percent of attack, less the player's defense and
        // bonusDefense. Attack 30 at 100 percent against defense 10 gives 20, which drains 2 per
        // tick.
        int percent = (random.nextInt() >>> 1) % 40 + 80;
        incomingDamage = units[enemyIndex].attack * percent / 100 - player.defense - bonusDefense;
        // A blocked hit still deals 1 to 4 points of damage.
        if (incomingDamage <= 0) {
          incomingDamage = (random.nextInt() >>> 1) % 4 + 1;
        }
      }
      if (incomingDamage <= minDivisor) {
        damageDivisor = 2;
      }
      else {
        damageDivisor = incomingDamage / minDivisor;
      }
      enemyTurn = true;
      phase = 0;
      counter = 0;
      savedX = unitX[enemyIndex];
      state = 3;
    }
    else if (hasPlayerTurn) {
      // If the player has already acted, the round ends at the menu; otherwise the player's chosen
      // action runs now.
      state = 0;
    }
    else {
      executeAction();
    }
  }

  /**
   * Starting from -1 scans from unit 0; the result is -1 when no later unit is alive.
   */
  private int nextAlive(int index) {
    index++;
    if (index >= alive.length) {
      return -1;
    }
    for (int idx = index; idx < alive.length; ++idx) {
      if (alive[idx]) {
        return idx;
      }
    }
    return -1;
  }

  /**
   * Scans backwards from index - 1 and returns -1 when no earlier unit is alive.
   */
  private int prevAlive(int index) {
    if (--index < 0) {
      return -1;
    }
    for (int idx = index; idx >= 0; --idx) {
      if (alive[idx]) {
        return idx;
      }
    }
    return -1;
  }

  /**
   * Returns true for an empty unit list as well.
   */
  private boolean allDead() {
    for (int idx = 0; idx < alive.length; ++idx) {
      if (alive[idx]) {
        return false;
      }
    }
    return true;
  }

  // 逃跑几率随尝试次数增加
  private boolean tryEscape() {
    int count = 0;
    int total = 0;
    ++escapeAttempts;
    for (int idx = 0; idx < alive.length; ++idx) {
      if (alive[idx]) {
        ++count;
        total += units[idx].agility;
      }
    }
    int average = total / count;
    // Agility above the living enemies' average always escapes. Agility equal to the average also
    // gives a chance of at least 100, so it escapes too.
    if (player.agility > average) {
      return true;
    }
    // With agility 8 against an average of 10, the first try has an 80 percent chance and the
    // second 90, since each earlier attempt adds 10.
    int chance = player.agility * 100 / average + (escapeAttempts - 1) * 10;
    if ((random.nextInt() >>> 1) % 100 + 1 <= chance) {
      return true;
    }
    return false;
  }
}
