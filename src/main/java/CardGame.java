/*
 * Runs a two-player card match on a full-screen canvas. The player first marks five cards from a
 * scrolling list against a countdown and confirms them, then plays hand cards onto a 3x3 table. A
 * background thread ticks about every 70 ms: it advances the countdowns, the blink flag and the
 * timed state changes, then repaints. keyPressed and paint both branch on the integer state (0
 * list, 1 confirm, 2 table, 3 pick card, 4 pick slot, 5 message, 6 play prompt, 8 played result,
 * 10 title). Choices go out through MainApp.server, while setRoom, setCards and setHand take in
 * room, hand and table updates. start must run before anything is shown or ticked.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CardGame extends FullCanvas implements Runnable {
	private MainApp app = MainApp.instance;

	Thread thread;
	/**
	 * Loop flag for run. It is cleared only during the teardown in state 5.
	 */
	boolean running;

	ResourceCache imageCache;
	UnitInfo[] cards; // 选择用的卡片列表
	/**
	 * Count of marked list entries. Reaching five opens the confirm box.
	 */
	int selectedCount = 0;

	// 选择动画控制项
	int state; // 游戏中的不同状态值
	/**
	 * Number of list rows shown at once. scrollOffset keeps cursor inside the rows from
	 * scrollOffset to scrollOffset + maxVisible - 1.
	 */
	int maxVisible = 10;
	int cursor; // 列表中光标所在位置。
	int scrollOffset; // 滚屏控制
	int lineHeight = MainApp.font.getHeight() + 4; // 所有文字行的高度
	int listY = 320 - (lineHeight * maxVisible + 6);
	int confirmY = 320 - (lineHeight * 5 + 6);
	int textX = 84;
	int bottomY = getHeight() - 2;
	int choice; // 当显示yesno信息确认时所选的值。是或否。

	Image cardImage = app.loadImage("card.png");
	Image redCardImage = app.loadImage("redcard.png");
	Image blueCardImage = app.loadImage("bluecard.png");

	/**
	 * 0 marks an empty slot; drawTable and the empty-slot searches rely on it. A value equal to
	 * MainApp.heroId draws on the blue card, any other value on the red card.
	 */
	int[] slots = { 0, 0, 0, 0, 0, 0, 0, 0, 0 }; // 牌桌出牌状态, 记录各位置中的卡牌值
	/**
	 * Runs parallel to slots: each entry is the image name that the cache looks up for that table
	 * position.
	 */
	String[] slotNames; // 记录各位置的卡牌图像名称
	int[] handCards; //  记录所抽手牌值
	String[] handNames; // 记录所抽手牌图像名称
	int[][] slotPositions = { { 12, 12 }, { 74, 12 }, { 136, 12 }, { 12, 74 },
			{ 74, 74 }, { 136, 74 }, { 12, 136 }, { 74, 136 }, { 136, 136 }
	}; // 各位置的图像所对的屏幕坐标

	// 游戏动画控制变量
	int focusIndex; // 当前聚焦的卡片索引值。
	/**
	 * Toggled each time timer drops below zero. Because timer restarts at 5, it flips every 6
	 * ticks, about 420 ms.
	 */
	boolean blink;
	int timer; // 一个定时器，用于各状态间的时间控制。
	/**
	 * Sub-step of state 8: -2 waits before swapping in the new table, 2 holds the result before
	 * the next state.
	 */
	int phase; // 一个阶段标志

	/**
	 * Hand cards are indexed by position in cards, so the hand may hold at most five entries when
	 * the table is drawn.
	 */
	int[][] handPositions = { { 16, 260 }, { 60, 260 }, { 104, 260 },
			{ 148, 260 }, { 192, 260 } };
	/**
	 * Index into slots and slotPositions for the target of the current play.
	 */
	int selectedSlot; // 当前选择的出牌位置。
	String message = ""; // 提示信息。
	/**
	 * While true, run recomputes elapsedSeconds from startMillis on every tick.
	 */
	boolean timing = false; // 计时标志.
	int waitSeconds = 60; // 初选制定时时间。
	int turnSeconds = 35; // 轮换时计时。
	long startMillis;
	int elapsedSeconds;
	int roomId; // 游戏房间号
	int firstTurn;
	String title; // 标题画面中的第一行文字
	String subtitle; // 标题画面中的第二行文字
	/**
	 * Table position of the latest play, set by setHand. It indexes both handCards and
	 * slotPositions.
	 */
	int ownerIndex; // 最近出牌的位置索引值
	/**
	 * When true, the result phase goes to the message state rather than passing the turn, and a
	 * key press there tears the game down.
	 */
	boolean ended = false;

	public CardGame(UnitInfo[] root) {
		// Only stores the list; nothing ticks until start.
		cards = root;
		running = true;
		cursor = 0;
		scrollOffset = 0;
	}

	public void start() {
		Display.getDisplay(app).setCurrent(app.cardGame);
		// Title is shown with timer 12, so run needs 13 ticks (about 0.9 s) to reach -1 before it
		// starts the list countdown.
		state = 10; // 10为游戏标题
		timer = 12;
		thread = new Thread(this);
		thread.start();
	}

	protected void keyPressed(int code) {
		// States 6, 8 and 10 ignore keys, since they advance on their own timers.
		switch (state) {
		case 0: // 卡片列表选择
			handleSelectKey(code);
			break;
		case 1: // 卡片列表确认
			handleConfirmKey(code);
			break;
		case 2: // 牌桌显示
			handleWaitKey(code);
			break;
		case 3: // 选择卡片
			handleFocusKey(code);
			break;
		case 4: // 选择出牌位置
			handleSlotKey(code);
			break;
		case 5: // 显示留言
			// Teardown: stops the loop, drops references and the image cache, then asks the server
			// to resume pending work. If that throws, it falls back to the main menu.
			if (ended) {
				running = false;
				thread = null;
				cards = null;
				slotNames = null;
				redCardImage = null;
				blueCardImage = null;
				if (imageCache != null) {
					imageCache.clear();
					imageCache = null;
				}
				System.gc();
				try {
					MainApp.server.resumePending();
				} catch (Exception e) {
					e.printStackTrace();
					Display.getDisplay(app).setCurrent(
							ScreenController.createMainMenu());
				}
				app.cardGame = null;
			}
			break;
		}
	}

	/**
	 * Clears to black, then draws the screen for the current state. Drawing errors are printed,
	 * not rethrown.
	 */
	public void paint(Graphics g) {
		try {
			g.setFont(MainApp.font);
			// 以下为清屏
			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth(), getHeight());

			// 显示选单
			if (state == 0) {
				drawSelectList(g);
			} // 显示确认
			else if (state == 1) {
				drawConfirm(g);
			} // 显示牌桌
			else if (state == 2) {
				drawBoard(g);
			} // 选择卡片
			else if (state == 3) {
				drawPick(g);
			} // 选择出牌位置
			else if (state == 4) {
				drawSlot(g);
			} // 显示留言
			else if (state == 5) {
				drawMessage(g);
			} // 提示出牌
			else if (state == 6) {
				drawRequest(g);
			} // 显示出牌结果
			else if (state == 8) {
				drawSlotCard(g);
			} // 显示标题
			else if (state == 10) {
				drawTitle(g);
			}

		} catch (Exception e) {
			System.out
					.println("error in CCardGame.paint. some time it is no harm"
							+ e.toString());
		}
	}

	public void run() {
		while (running) {
			try {
				// elapsedSeconds only moves while timing is on, so the countdowns stay frozen
				// otherwise.
				if (timing)
					elapsedSeconds = (int) ((System.currentTimeMillis() - startMillis) / 1000);

				if (state == 0 || state == 1) {
					// On the selection timeout, the first five list entries are sent whatever
					// their marks are, and the screen waits for the opponent.
					if (elapsedSeconds >= waitSeconds) {
						timing = false;
						try {
							UnitInfo[] arr = new UnitInfo[5];
							for (int i = 0; i < arr.length; i++) {
								arr[i] = cards[i];
							}
							MainApp.server.sendCardChoice(roomId,
									MainApp.heroId, arr);
						} catch (Exception e) {
						}
						message = "等待对方选卡";
						state = 5;
					}
				} else if (state == 2 || state == 3 || state == 4) {
					timer--;
					if (timer < 0) {
						blink = !blink;
						timer = 5;
					}
					// On turn timeout, the first hand card is played automatically into the first
					// empty slot.
					if (elapsedSeconds >= turnSeconds) {
						timing = false;
						focusIndex = 0;
						selectedSlot = findEmptySlot();
						discardCard();
					}
				} else if (state == 6) {
					// Prompt shown for 9 ticks (timer set to 8 by setState), then the turn
					// countdown restarts and card picking begins.
					timer--;
					if (timer < 0) {
						timing = true;
						startMillis = System.currentTimeMillis();
						setState(3);
					}
				} else if (state == 10) {
					timer--;
					if (timer < 0) {
						startMillis = System.currentTimeMillis();
						timing = true;
						setState(0);
					}
				} else if (state == 8) {
					if (phase == -2) {
						timer--;
						if (timer < 0) {
							slots = null;
							slotNames = null;
							System.gc();
							// After the swap, slots and handCards refer to the same array. The new
							// table layout becomes the board that drawTable reads.
							slots = handCards;
							slotNames = handNames;
							phase = 2;
							timer = 8;
						}
					} else if (phase == 2) {
						timer--;
						if (timer < 0) {
							if (ended) {
								setState(5);
							} else {
								// A last-played card other than MainApp.heroId hands the turn
								// here; otherwise this side waits.
								if (handCards[ownerIndex] != MainApp.heroId) {
									setState(6);
								} else {
									message = "等待对方出卡";
									setState(5);
								}
							}
						}
					}
				}
				repaint();
				serviceRepaints();
				// The fixed sleep sets the tick length that all timer counts above are measured
				// in.
				Thread.sleep(70);
			} catch (Exception e) {
				System.out.println("thread error:" + e.toString());
			}
		}
	}

	// 绘制卡片列表用于选择。
	public void drawSelectList(Graphics g) {
		// Shows the four side values of the card under the cursor in a cross at the top, then the
		// countdown, then the scrolling list box at the bottom.
		g.setColor(0xffffff);

		g.drawString(cards[cursor].top, 120, 5, Graphics.TOP | Graphics.HCENTER);
		g.drawString(cards[cursor].left, 95, 5 + lineHeight, Graphics.TOP | Graphics.HCENTER);
		g.drawString(cards[cursor].right, 145, 5 + lineHeight, Graphics.TOP | Graphics.HCENTER);
		g.drawString(cards[cursor].bottom, 120, 5 + lineHeight + lineHeight,
				Graphics.TOP | Graphics.HCENTER);

		// 显示倒计时
		g.setColor(0xffcc00);
		drawTimer(g);
		// 显示列表框体
		int count = cards.length < maxVisible ? cards.length : maxVisible;
		// Box height follows the real row count so the box sits on the bottom edge of a 320 px
		// screen. With lineHeight 20 and 10 rows, listY = 320 - 206 = 114.
		listY = 320 - (lineHeight * count + 6);
		g.setColor(0xfff794);
		g.fillRect(5, listY - 3, 230, lineHeight * count + 6);
		g.setColor(0xbd8c00);
		g.drawRect(5, listY - 3, 229, lineHeight * count + 5);
		g.drawRect(6, listY - 2, 227, lineHeight * count + 3);
		g.drawRect(7, listY - 1, 225, lineHeight * count + 1);

		// 绘制卡片列表
		g.setColor(0xff0000);
		// Highlight bar for the cursor row, placed by its position inside the visible window.
		g.fillRect(8, (cursor - scrollOffset) * lineHeight + listY - 1, 224,
				lineHeight);

		for (int i = 0; i < maxVisible && i < cards.length; i++) {
			if (i == cursor - scrollOffset) {
				g.setColor(0xffffff);
			} else {
				g.setColor(0x000000);
			}
			g.drawString(cards[scrollOffset + i].cardName, textX, i
					* lineHeight + listY, Graphics.TOP | Graphics.LEFT);
			// A star marks the cards already chosen.
			if (cards[scrollOffset + i].marked) {
				g.drawString("*", textX - 15, i * lineHeight + listY + 2,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	// 操作卡片列表的键盘事件
	public void handleSelectKey(int code) {
		int action = 0;
		try {
			// getGameAction throws for key codes it does not map, so action stays 0 in that case.
			action = getGameAction(code);
		} catch (Exception e) {
		}
		// 游标向上移动
		if (action == Canvas.UP) {
			if (cursor > 0) {
				cursor--;
				// Moving above the first visible row scrolls the window up by one.
				if (cursor == scrollOffset - 1) {
					scrollOffset--;
				}
			}
		} // 游标向下移动
		else if (action == Canvas.DOWN) {
			if (state == 0) {
				if (cursor < cards.length - 1) {
					cursor++;
					// With maxVisible 10 and scrollOffset 0, moving the cursor from 9 to 10 makes
					// the difference 10, so scrollOffset becomes 1.
					if (cursor - scrollOffset == maxVisible) {
						scrollOffset++;
					}
				}
			}
		} // 选择或取消选择卡片
		else if (action == Canvas.FIRE || code == -6) {
			// With five marked, the only allowed change is unmarking. Firing on an unmarked card
			// reopens the confirm box instead.
			if (selectedCount == 5) { // 若已有5张卡片被选择
				// 仅可再次取消选择
				if (cards[cursor].marked) {
					cards[cursor].marked = false;
					selectedCount--;
				}
				// 若当前卡片未被选择，则进入确认框处理。
				else {
					state = 1;
					choice = 0;
				}
			}
			// 若未满5张卡片被选择，切换选择状态。
			else {
				// 选择或取消选择
				cards[cursor].marked = !cards[cursor].marked;
				if (cards[cursor].marked) {
					selectedCount++;
				} else {
					selectedCount--;
				}
				// 当达到5张卡片被选时，进入确认框处理。
				if (selectedCount == 5) {
					// Reaching five opens the confirm box with "yes" preselected.
					state = 1;
					choice = 0;
				}
			}
		}
	}

	// 绘制确认列表
	public void drawConfirm(Graphics g) {
		g.setColor(0xffffff);
		// Text is centred for a 240 px wide screen.
		g.drawString("是否确定选择下", (240 - MainApp.font.stringWidth("是否确定选择下")) / 2,
				2, Graphics.TOP | Graphics.LEFT);
		g.drawString("列卡片进行游戏?", (240 - MainApp.font.stringWidth("列卡片进行游戏?")) / 2,
				lineHeight + 2, Graphics.TOP | Graphics.LEFT);
		// 显示倒计时
		drawTimer(g);

		g.setColor(0xffffff);
		g.drawString("是", 62, lineHeight * 2 + 2, Graphics.TOP
				| Graphics.LEFT);
		g.drawString("否", 132, lineHeight * 2 + 2, Graphics.TOP
				| Graphics.LEFT);
		// The marker sits just left of the chosen option: x 55 for yes at 62, x 125 for no at 132.
		MainApp.drawWipe(g, choice == 0 ? 55 : 125,
				lineHeight * 2 + 10, 5, 5);

		// 显示列表框体
		g.setColor(0xfff794);
		g.fillRect(5, confirmY - 3, 230, lineHeight * 5 + 6);
		g.setColor(0xbd8c00);
		g.drawRect(5, confirmY - 3, 229, lineHeight * 5 + 5);
		g.drawRect(6, confirmY - 2, 227, lineHeight * 5 + 3);
		g.drawRect(7, confirmY - 1, 225, lineHeight * 5 + 1);

		// 显示已选列表
		g.setColor(0x000000);
		// Marked cards are listed in list order, one row each.
		int count = 0;
		for (int i = 0; i < cards.length; i++) {
			if (cards[i].marked) {
				g.drawString(cards[i].cardName, textX,
						count * lineHeight + confirmY, Graphics.TOP
								| Graphics.LEFT);
				g.drawString("*", textX - 20, count * lineHeight + confirmY + 2,
						Graphics.TOP | Graphics.LEFT);
				count++;
			}
		}
	}

	// 处理确认列表中的键盘事件
	public void handleConfirmKey(int code) {
		int action = 0;
		try {
			action = getGameAction(code);
		} catch (Exception e) {
		}
		// 选定选项
		if (action == Canvas.FIRE || code == -6) {
			// 当选是时，提交所选卡片
			if (choice == 0) {
				// Stops the countdown and packs the marked cards, in list order, into a five-entry
				// array. Send errors are ignored and the screen waits for the opponent.
				timing = false;
				try {
					UnitInfo[] arr = new UnitInfo[5];
					int count = 0;
					for (int i = 0; i < cards.length; i++) {
						if (cards[i].marked) {
							arr[count] = cards[i];
							count++;
						}
					}
					MainApp.server.sendCardChoice(roomId, MainApp.heroId,
							arr);
				} catch (Exception e) {

				}
				message = "等待对方选卡";
				state = 5;
			}
			// 当选否时，回到选卡列表。
			else {
				// Returning keeps all five marks, so the next fire on an unmarked card reopens
				// this box.
				state = 0;
			}
		} // 选择是
		else if (action == Canvas.LEFT) {
			choice = 0;
		} // 选择否
		else if (action == Canvas.RIGHT) {
			choice = 1;
		}
	}

	// 绘制牌桌
	public void drawBoard(Graphics g) {
		drawTable(g);
		drawTimer(g);
	}

	// 在牌桌中处理键盘动作
	public void handleWaitKey(int code) {
		int action = 0;
		try {
			action = getGameAction(code);
		} catch (Exception e) {
		}
		// Either soft key code or FIRE leaves the table view and starts card picking.
		if (code == -6 || code == -7 || action == Canvas.FIRE) {
			state = 3;
		}
	}

	// 绘制牌桌与所选卡片的焦点
	public void drawPick(Graphics g) {
		drawTable(g);
		// A 40x40 frame blinks on the focused hand card.
		if (blink) {
			g.setColor(0xff0000);
			g
					.drawRect(handPositions[focusIndex][0],
							handPositions[focusIndex][1], 40, 40);
		}
		drawTimer(g);
	}

	// 在手牌中轮换所选卡片
	public void handleFocusKey(int code) {
		int action = 0;
		try {
			action = getGameAction(code);
		} catch (Exception e) {
		}
		// 选中当前卡片
		if (action == Canvas.FIRE || code == -6) {
			// Picking a card starts the slot choice at the first empty table position.
			selectedSlot = findEmptySlot();
			state = 4;
		} // 返回牌桌显示
		else if (code == -7) {
			setState(2);
		} // 向前轮换卡片
		else if (action == Canvas.LEFT) {
			// Moves with wraparound. With 5 cards, moving left from 0 gives (0 + 4) % 5 = 4.
			focusIndex = (focusIndex + cards.length - 1) % cards.length;
		} // 向后轮换卡片
		else if (action == Canvas.RIGHT) {
			focusIndex = (focusIndex + 1) % cards.length;
		}
	}

	// 显示定时器。
	public void drawTimer(Graphics g) {
		if (timing) {
			int n = 0;
			// Outside the list and confirm states this shows the turn countdown, e.g. 35 - 12 =
			// 23.
			if (state != 0 && state != 1) {
				n = turnSeconds - elapsedSeconds;
			} else {
				n = waitSeconds - elapsedSeconds;
			}
			MainApp.drawOutlinedText(g, 235, 20, Graphics.TOP
					| Graphics.RIGHT, String.valueOf(n), 0xff0000, 0xffffff);
		}
	}

	// 绘制选择出牌位置
	public void drawSlot(Graphics g) {
		drawTable(g);
		// Previews the focused card at the chosen slot. Slot coordinates are offset by the grid
		// origin (26, 60).
		g
				.drawImage(blueCardImage, slotPositions[selectedSlot][0] + 26,
						slotPositions[selectedSlot][1] + 60, (Graphics.TOP
								| Graphics.LEFT));
		g.drawImage(cards[focusIndex].icon,
				slotPositions[selectedSlot][0] + 26,
				slotPositions[selectedSlot][1] + 60, (Graphics.TOP
						| Graphics.LEFT));
		drawTimer(g);
		if (blink) {
			g.setColor(0xff0000);
			g.drawRect(slotPositions[selectedSlot][0] + 26,
					slotPositions[selectedSlot][1] + 60, 40, 40);
		}
	}

	// 轮换出牌位置
	public void handleSlotKey(int code) {
		int action = 0;
		try {
			action = getGameAction(code);
		} catch (Exception e) {
		}
		// 返回卡片选择
		if (code == -7) {
			state = 3;
		} // 在所选位置出牌
		else if (action == Canvas.FIRE || code == -6) {
			timing = false;
			discardCard();
		} // 向前移动出牌位置
		else if (action == Canvas.LEFT) {
			// Left and right step through the nine positions in order with wraparound. Up and down
			// step by 3, one row, and skip filled slots.
			selectedSlot = prevEmptySlot(selectedSlot);
		} // 向后移动出牌位置
		else if (action == Canvas.RIGHT) {
			selectedSlot = nextEmptySlot(selectedSlot);
		} // 向上移动出牌位置
		else if (action == Canvas.UP) {
			selectedSlot = emptySlotBehind(selectedSlot);
		} // 向下移动出牌位置。
		else if (action == Canvas.DOWN) {
			selectedSlot = emptySlotAhead(selectedSlot);
		}
	}

	// 显示出牌结果
	public void drawSlotCard(Graphics g) {
		drawTable(g);
		// The card backing shows who owns the last play: red unless the played value equals
		// MainApp.heroId.
		if (handCards[ownerIndex] != MainApp.heroId) {
			g.drawImage(redCardImage,
					slotPositions[ownerIndex][0] + 26,
					slotPositions[ownerIndex][1] + 60, (Graphics.TOP | Graphics.LEFT));
		} else {
			g.drawImage(blueCardImage,
					slotPositions[ownerIndex][0] + 26,
					slotPositions[ownerIndex][1] + 60, (Graphics.TOP | Graphics.LEFT));
		}
		g.drawImage(imageCache.getImage(handNames[ownerIndex]),
				slotPositions[ownerIndex][0] + 26,
				slotPositions[ownerIndex][1] + 60, (Graphics.TOP | Graphics.LEFT));
	}

	public void drawMessage(Graphics g) {
		drawTable(g);
		drawBanner(g, message);
	}

	public void drawRequest(Graphics g) {
		drawTable(g);
		drawBanner(g, "请出卡");
	}

	public void drawTitle(Graphics g) {
		g.setColor(0xffffff);
		g.drawString(title, 24, 110, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xff0000);
		g.drawString("V S", 110, 150, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xffffff);
		g.drawString(subtitle, 216, 190, Graphics.TOP | Graphics.RIGHT);
	}

	public void drawTable(Graphics g) {
		g.setColor(0xf1e1a1);
		g.fillRect(0, 0, 240, 320);

		g.setColor(0xcc9966);
		g.drawRect(26, 60, 187, 187);
		g.drawRect(27, 61, 185, 185);
		g.setColor(0xcc6600);
		g.drawLine(88, 62, 88, 245);
		g.drawLine(150, 62, 150, 245);
		g.drawLine(28, 122, 211, 122);
		g.drawLine(28, 184, 211, 184);
		g.setColor(0xffffff);
		g.drawLine(89, 62, 89, 245);
		g.drawLine(151, 62, 151, 245);
		g.drawLine(28, 123, 211, 123);
		g.drawLine(28, 185, 211, 185);

		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != 0) {
				if (slots[i] != MainApp.heroId) {
					g.drawImage(redCardImage,
							slotPositions[i][0] + 26,
							slotPositions[i][1] + 60, Graphics.TOP
									| Graphics.LEFT);
				} else {
					g.drawImage(blueCardImage,
							slotPositions[i][0] + 26,
							slotPositions[i][1] + 60, Graphics.TOP
									| Graphics.LEFT);
				}
				g.drawImage(imageCache.getImage(slotNames[i]),
						slotPositions[i][0] + 26,
						slotPositions[i][1] + 60, (Graphics.TOP | Graphics.LEFT));
			}
		}

		for (int i = 0; i < cards.length; i++) {
			if (cards[i].icon != null) {
				g.drawImage(blueCardImage, handPositions[i][0],
						handPositions[i][1], (Graphics.TOP | Graphics.LEFT));
				g.drawImage(cards[i].icon, handPositions[i][0],
						handPositions[i][1], (Graphics.TOP | Graphics.LEFT));
			}
		}
	}

	public void drawBanner(Graphics g, String message) {
		int nameLen = MainApp.font.stringWidth(message);
		// Centres the message box on the 240 px width.
		int x = (240 - nameLen) / 2;
		g.setColor(0x000000);
		g.drawRect(x - 7, 134, nameLen + 8, 30);
		g.setColor(0xbd8c00);
		g.fillRect(x - 6, 135, nameLen + 7, 29);
		g.setColor(0xffffff);
		g.drawString(message, x, 142, Graphics.TOP | Graphics.LEFT);
	}

	public void setState(int s) {
		state = s;
		// Entering the prompt state always resets timer, so the prompt lasts 9 ticks.
		if (state == 6) {
			timer = 8;
		}
	}

	/**
	 * The choice is sent before the card leaves the hand, since the send reads
	 * cards[focusIndex]. Send errors are swallowed.
	 */
	public void discardCard() {
		try {
			MainApp.server.sendCardPlay(roomId, MainApp.heroId,
					cards[focusIndex], selectedSlot);
		} catch (Exception e) {
		}
		// Rebuilds the hand without the played card, so the hand shrinks by one entry each play.
		UnitInfo[] arr = new UnitInfo[cards.length - 1];
		int count = 0;
		for (int i = 0; i < cards.length; i++) {
			if (i != focusIndex) {
				arr[count] = cards[i];
				count++;
			}
		}
		cards = null;
		cards = arr;

		System.gc();
		focusIndex = 0;

		// Waits in the message state until the server's reply arrives through setHand.
		message = "请稍候";
		setState(5);
	}

	public void setRoom(int roomId, int firstTurn, String title,
			String subtitle, UnitInfo[] cards) {
		// Records the room, who moves first and the two title lines. cards replaces the selection
		// list.
		this.roomId = roomId;
		this.firstTurn = firstTurn;
		this.title = title;
		this.subtitle = subtitle;
		this.cards = cards;
	}

	public void setCards(UnitInfo[] cards, ResourceCache imageCache) {
		// Replaces the list with the dealt hand and the cache that table images come from, then
		// picks the opening state.
		this.cards = null;
		System.gc();
		this.cards = cards;
		this.imageCache = imageCache;
		// firstTurn 0 starts with this side prompted to play; any other value waits.
		if (firstTurn == 0) {
			setState(6);
		} else {
			message = "等待对方出卡";
			setState(5);
		}
	}

	public void setHand(int[] handCards, String[] handNames, int player) {
		// Stores the next table layout. phase -2 with timer 10 makes run swap it in after 11
		// ticks, about 0.8 s, while drawSlotCard shows the play.
		this.handCards = null;
		this.handNames = null;
		this.handCards = handCards;
		this.handNames = handNames;
		ownerIndex = player;
		timer = 10;
		phase = -2;
		setState(8);
	}

	public int findEmptySlot() {
		// Returns the lowest empty index from 0 to 8, or 0 when every slot is filled.
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == 0) {
				return i;
			}
		}
		return 0;
	}

	private int prevEmptySlot(int pos) {
		// The step searches recurse until they land on a slot holding 0, so they need at least one
		// empty slot.
		int p = pos;
		p = (p + slots.length - 1) % slots.length;
		if (slots[p] == 0) {
			return p;
		}
		return prevEmptySlot(p);
	}

	private int nextEmptySlot(int pos) {
		int p = pos;
		p = (p + 1) % slots.length;
		if (slots[p] == 0) {
			return p;
		}
		return nextEmptySlot(p);
	}

	private int emptySlotAhead(int pos) {
		int p = pos;
		// Same column, next row, wrapping to the top: 7 gives (7 + 3) % 9 = 1.
		p = (p + 3) % slots.length;
		if (slots[p] == 0) {
			return p;
		}
		return emptySlotAhead(p);
	}

	private int emptySlotBehind(int pos) {
		int p = pos;
		// Same column, previous row, wrapping to the bottom: 1 gives (1 + 9 - 3) % 9 = 7.
		p = (p + slots.length - 3) % slots.length;
		if (slots[p] == 0) {
			return p;
		}
		return emptySlotBehind(p);
	}
}
