import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class TradeCanvas extends FullCanvas {

	// Trade setup data
	private String title; // Shop title
	private int tradeId; // ID of the trade shop
	private int mode; // 0 = buy, 1 = sell
	private int slotsUsed; // Initial slots used in player's inventory
	private int capacity; // Maximum inventory size
	private int cash; // Player's initial cash
	private String[] itemNames; // Item names
	private int[] prices; // Item prices
	private int[] maxQuantities; // Maximum quantities available
	private String[] itemDescriptions; // Item descriptions

	// State data
	private int[] quantities; // Current quantities selected for each item
	private int total; // Total cost (buy) or total income (sell)
	private int scrollOffset; // First visible item row index
	private int selected; // Currently selected item index
	private int itemTotal; // Total number of items
	private int visibleRows; // Number of visible item rows

	// Layout constants
	private int rowHeight; // Height of each item row
	private int titleY; // Y position for title row
	private int listTop; // Y position for top border of item list
	private int totalY; // Y position for total row
	private int cashY; // Y position for cash row
	private int listHeight; // Height of the item list area
	private int thumbHeight; // Height of the scroll thumb
	private int countWidth; // Width for quantity display

	// UI elements
	private String text; // Scratch text for drawing
	private int state; // Current UI state: 0=main, 1=menu, 2=message, 3=detail
	private String message = ""; // Temporary feedback message
	String[] menuItems = new String[3]; // Menu options
	private int menuSelection; // Selected menu item index

	// Detailed description dialog
	private String detailTitle; // Title for detail dialog
	private String[] detailLines; // Wrapped detail text

	public TradeCanvas(String title, int tradeId, int mode, int slotsUsed,
			int capacity, int cash, String[] itemNames, int[] prices,
			int[] maxQuantities, String[] itemDescriptions) {

		// Store the trade data
		this.title = title;
		this.tradeId = tradeId;
		this.mode = mode;
		this.slotsUsed = slotsUsed;
		this.capacity = capacity;
		this.cash = cash;
		this.itemNames = itemNames;
		this.prices = prices;
		this.maxQuantities = maxQuantities;
		this.itemDescriptions = itemDescriptions;
		// Starts every selection at zero. prices, maxQuantities and itemDescriptions are indexed
		// by the same positions, so each needs at least itemNames.length entries.
		quantities = new int[itemNames.length];
		total = 0;
		selected = 0;
		scrollOffset = 0;
		itemTotal = itemNames.length;

		// Initialize layout dimensions
		rowHeight = MainApp.font.getHeight() + 5; // Row height with padding
		// Three rows are reserved for the title, total and cash lines. For example, font height 16
		// gives rowHeight 21 and (320 - 63) / 21 = 12 rows. Then listHeight is 252, listTop is 22,
		// totalY is 279 and cashY is 301.
		visibleRows = (320 - rowHeight * 3) / rowHeight; // Calculate visible rows
		titleY = 4; // Y position for title
		listHeight = visibleRows * rowHeight; // Total height of item list
		listTop = (320 - listHeight) / 3; // Top position of item list
		totalY = listTop + listHeight + 5; // Y position for total
		cashY = totalY + rowHeight + 1; // Y position for cash
		// Divides by the item count, so an empty item list throws ArithmeticException here. The
		// thumb covers visibleRows/items of the track (listHeight - 4). For example, 12 rows, 24
		// items and a 248 px track give 124 px. With fewer items than rows the thumb fills the
		// track.
		thumbHeight = Math.min(listHeight - 4, visibleRows * (listHeight - 4) / itemNames.length); // Scroll thumb height
		countWidth = MainApp.font.stringWidth("00/00"); // Width for quantity display
	}

	/**
	 * Main paint method
	 */
	@Override
	protected void paint(Graphics g) {
		g.setFont(MainApp.font); // Set default font
		g.setClip(0, 0, getWidth(), getHeight()); // Set clipping to full screen
		g.setColor(0xffffff); // White background
		g.fillRect(0, 0, getWidth(), getHeight()); // Fill background
		// Drawing uses a fixed 240x320 area centred on the screen. The translation is undone after
		// the switch.
		g.translate((getWidth() - 240) / 2, (getHeight() - 320) / 2); // Center content

		// Exceptions are printed rather than propagated, so the translation below is still undone.
		try {
			// Handle different UI states
			switch (state) {
				case 0: // Main trading screen
					drawMain(g);
					break;
				case 1: // Menu overlay
					// Labels are set on every paint, and slot 2 depends on mode.
					if (mode == 0){ 
						// Buy mode
						menuItems[2] = "决定买入";
					} else if (mode == 1){
						// Sell mode
						menuItems[2] = "决定卖出";	
					}
					menuItems[1] = "没兴趣,离开";
					menuItems[0] = "再想想";
					drawMain(g);
					drawMenu(g);
					break;
				case 2: // Message display
					drawMain(g);
					drawMessage(g);
					break;
				case 3: // Detailed item description
					drawDetail(g);
					break;
			}
		} catch (Exception e) {
			e.printStackTrace(); // Log any rendering errors
		}
		g.translate(-(getWidth() - 240) / 2, -(getHeight() - 320) / 2); // Restore translation
	}

	/**
	 * Draws the main trading interface
	 */
	private void drawMain(Graphics g) {
		// Draw background and border
		g.setColor(0x000000); // Black background
		g.fillRect(0, 0, 240, 320); // Fill main area
		g.setColor(0xBD8C00); // Dark yellow border
		g.drawRect(0, 0, 239, 319); // Main border
		g.drawRect(1, 1, 237, 317); // Inner border

		// Draw title row
		g.setColor(0xffffff); // White text
		text = title + '(' + (mode == 0 ? "买" : "卖") + ')'; // Title + mode
		g.drawString(text, 20, titleY, Graphics.LEFT | Graphics.TOP); // Left-aligned title
		g.setColor(0xffff00); // Yellow text
		g.drawString(slotsUsed + "/" + capacity, 238 - rowHeight, titleY,
				Graphics.RIGHT | Graphics.TOP); // Right-aligned slots

		// Draw item list borders
		g.setColor(0xBD8C00); // Dark yellow color
		g.drawLine(0, listTop, 240, listTop); // Top border
		g.drawLine(0, listTop + listHeight + 1, 240, listTop + listHeight + 1); // Bottom border
		g.drawRect(233, listTop, 5, listHeight); // Scroll bar
		// Uses the same scale as thumbHeight, so the thumb reaches the track bottom when
		// scrollOffset = itemTotal - visibleRows.
		g.fillRect(235, listTop + 2 + scrollOffset * (listHeight - 4) / itemTotal,
				2, thumbHeight); // Scroll thumb

		// Draw individual item rows
		for (int i = 0; i < visibleRows; i++) {
			g.setColor(0xffffff); // White text
			int index = scrollOffset + i;
			if (index >= itemNames.length){
				break; // Stop if no more items
			}
			int y = listTop + 1 + i * rowHeight; // Y position for current item row
			// Format item display text
			text = itemNames[index] + '(' + prices[index] + ")"; // Name and price
			g.drawString(text, 5, y + 2, Graphics.LEFT | Graphics.TOP); // Item info

			// Draw quantity control arrows
			g.setColor(0xBD8C00); // Dark yellow color
			MainApp.drawWipe(g, 232 - countWidth - 10, y + rowHeight / 2, 4, 2); // Minus arrow
			MainApp.drawWipe(g, 231, y + rowHeight / 2, 4, 5); // Plus arrow

			// Draw quantity display
			g.setColor(0xffff00); // Yellow text
			StringBuffer quantityText = new StringBuffer();
			if (quantities[index] < 10){
				quantityText.append('0'); // Pad single digits
			}
			quantityText.append(quantities[index]);
			quantityText.append('/');
			if (maxQuantities[index] < 10){
				quantityText.append('0'); // Pad single digits
			}
			quantityText.append(maxQuantities[index]);
			text = quantityText.toString();
			// countWidth is measured on "00/00", so counts of 100 or more are wider than the slot
			// and this centring offset goes negative.
			int textX = 232 - countWidth - 5 + (countWidth - MainApp.font.stringWidth(text)) / 2;
			g.drawString(text, textX, y + 2, Graphics.LEFT | Graphics.TOP); // Quantity display

			// Highlight selected item
			if (index == selected) {
				g.setColor(0xffffff); // White highlight
				g.drawRect(3, y, 229, rowHeight - 1); // Selection rectangle
			}
		}

		// Draw total row
		g.setColor(0xffffff); // White text
		text = (mode == 0 ? "总花费" : "总收入"); // Total cost/income label
		g.drawString(text, 5, totalY, Graphics.LEFT | Graphics.TOP); // Left-aligned total text
		g.drawString("两", 236, totalY, Graphics.RIGHT | Graphics.TOP); // Currency unit
		g.drawString("你的金钱", 5, cashY, Graphics.LEFT | Graphics.TOP); // Cash label
		g.drawString("两", 236, cashY, Graphics.RIGHT | Graphics.TOP); // Currency unit

		// Draw values (Yellow)
		g.setColor(0xffff00); // Yellow text
		g.drawString(String.valueOf(total), 238 - rowHeight, totalY,
				Graphics.RIGHT | Graphics.TOP); // Total amount
		g.drawString(String.valueOf(cash), 238 - rowHeight, cashY,
				Graphics.RIGHT | Graphics.TOP); // Cash amount

		// Draw white arrows
		g.setColor(0xffffff); // White arrows
		MainApp.drawWipe(g, 6, 318, 3, 6); // Left arrow
		MainApp.drawWipe(g, 234, 318, 3, 6); // Right arrow

	}

	/**
	 * Draws the menu overlay
	 */
	private void drawMenu(Graphics g) {
		// Menu background
		int itemHeight = MainApp.font.getHeight() + 4;
		// Bottom-anchors the menu: three item rows plus 6 px of border.
		int y = 320 - itemHeight * 3 - 6;

		g.setColor(0xfff794); // Light yellow background
		g.fillRect(5, y, 230, itemHeight * menuItems.length + 6);
		
		// Draw main border
		g.setColor(0xBD8C00); // Dark yellow border
		g.drawRect(5, y, 230, itemHeight * menuItems.length + 5);
		
		// Draw inner borders
		g.drawRect(6, y + 1, 230 - 2, itemHeight * menuItems.length + 5 - 2);
		g.drawRect(7, y + 2, 230 - 4, itemHeight * menuItems.length + 5 - 4);
		
		y += 3;  // First menu item position
		
		// Keeps the red highlight inside the borders. The clip is reset after the loop.
		g.setClip(8, y, 224, 320 - y);
		for (int i = 0; i < 3; i++) {
			if (i == menuSelection) {
				g.setColor(0xff0000); // Red highlight
				g.fillRect(5, y, 230, itemHeight);
				g.setColor(0xffffff); // Selection text
				g.drawString(menuItems[i], 5 + 5, y + 1,
						Graphics.LEFT | Graphics.TOP);
			} else {
				g.setColor(0x000000); // Normal text
				g.drawString(menuItems[i], 5 + 5, y + 1,
						Graphics.LEFT | Graphics.TOP);
			}
			y += itemHeight;
		}
		g.setClip(0, 0, getWidth(), getHeight());
	}
	

	/**
	 * Draws temporary feedback message
	 */
	private void drawMessage(Graphics g) {
		g.setColor(0xfff794); // Light yellow message background
		int w = MainApp.font.stringWidth(message); // Message width
		int x = (240 - w) / 2 - 4; // Center x position
		// Centres on a 240 px height, so the box sits above the middle of the 320 px area.
		int y = (240 - rowHeight) / 2 - 4; // Center y position
		g.fillRect(x, y, w + 8, rowHeight + 8);
		
		// Three-layer border
		g.setColor(0xBD8C00); // Dark yellow border
		g.drawRect(x, y, w + 8, rowHeight + 8);
		g.drawRect(x + 1, y + 1, w + 6, rowHeight + 6);
		g.drawRect(x + 2, y + 2, w + 4, rowHeight + 4);
		g.setColor(0xfff794); // Light yellow inner fill
		g.fillRect(x + 3, y + 3, w, rowHeight);
		g.setColor(0x000000); // Black text
		g.drawString(message, x + 3, y + 3 + 2,
					Graphics.LEFT | Graphics.TOP); // Display message
	}

	/**
	 * Draws detailed item description
	 */
	private void drawDetail(Graphics g) {
		// Detail screen background
		g.setColor(0x000000); // Black background
		g.fillRect(0, 0, 240, 320); // Fill screen
		g.setColor(0xffff00); // Yellow text
		g.drawString(detailTitle, 10, 0, Graphics.LEFT | Graphics.TOP); // Item title
		g.setColor(0xffffff); // White text

		// Display wrapped description lines
		if (detailLines != null && detailLines.length > 0) {
			int h = g.getFont().getHeight(); // Line height
			for (int i = 0; i < detailLines.length; i++) {
				// Line i goes in row i + 1, because row 0 holds the title.
				g.drawString(detailLines[i], 3, 3 + (i + 1) * h, Graphics.LEFT
						| Graphics.TOP);
			}
		}
	}

	/**
	 * Handles key events for all UI states
	 */
	public void keyPressed(int keyCode) {
		// getGameAction may throw for codes with no mapping. Action 0 then matches no branch, but
		// the raw-code checks still apply.
		int gameAction = 0;
		try {
			gameAction = getGameAction(keyCode); // Get game action mapping
		} catch (Exception e) {
		}

		switch (state) {
			case 0: // Main screen
				if (gameAction == Canvas.UP) { // Move selection up
					if (selected > 0) {
						selected--;
						// Keeps selected inside the window [scrollOffset, scrollOffset +
						// visibleRows).
						if (selected < scrollOffset){
							scrollOffset--; // Scroll if needed
						}
					}
				} else if (gameAction == Canvas.DOWN) { // Move selection down
					if (selected < itemTotal - 1) {
						selected++;
						if (selected - scrollOffset >= visibleRows){
							scrollOffset++; // Scroll if needed
						}
					}
				} else if (gameAction == Canvas.LEFT) { // Decrease quantity
					// In both modes LEFT lowers and RIGHT raises the pending count. The method
					// names do not follow the trade direction.
					sell(selected);
				} else if (gameAction == Canvas.RIGHT) { // Increase quantity
					buy(selected);
				} else if (gameAction == Canvas.FIRE || keyCode == -6) { // Open menu
					menuSelection = 0;
					state = 1;
				} else if (keyCode == -7 || keyCode == '3') { // Show item details
					detailTitle = "[" + itemNames[selected] + "]";
					detailLines = MainApp.wrapText(itemDescriptions[selected],
							232, MainApp.font);
					state = 3;
				}
				break;

			case 1: // Menu screen
				if (gameAction == Canvas.UP) { // Move selection up
					if (menuSelection > 0) {
						--menuSelection;
					}
				} else if (gameAction == Canvas.DOWN) { // Move selection down
					if (menuSelection < 2) {
						++menuSelection;
					}
				} else if (gameAction == Canvas.FIRE || keyCode == -6) { // Select option
					// Returns to trading with the pending counts kept.
					if (menuSelection == 0) {
						state = 0;
					} else if (menuSelection == 1) {
						// Leaves without sending anything, so the pending counts are dropped.
						Display.getDisplay(MainApp.instance).setCurrent(MainApp.view); // Exit trade
						MainApp.script.finishScript();
						MainApp.script.resumeScript();
					} else {
						// The view switches and the script resumes before the update is sent. A
						// failed send is only printed.
						Display.getDisplay(MainApp.instance).setCurrent(MainApp.view); // Exit with update
						MainApp.script.finishScript();
						MainApp.script.resumeScript();
						try {
							MainApp.server.sendTrade(tradeId, mode,
									itemNames, prices, quantities); // Update inventory
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				break;

			case 2: // Message display
				// Any key dismisses the message and is otherwise ignored.
				state = 0; // Return to main screen
				break;
			case 3: // Detail display
				state = 0; // Return to main screen
				break;
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * Increases the selected quantity of an item
	 */
	private void buy(int index) {
		int max = maxQuantities[index];
		if (mode == 0) {
			// Cash is checked first, so when cash and space both fail only the cash message shows.
			// Each unit takes one slot.
			if (total + prices[index] > cash) { // Check if enough cash
				state = 2;
				message = "现金不足";
			} else if (slotsUsed >= capacity) { // Check if enough space
				state = 2;
				message = "背包已满";
			} else if (quantities[index] >= max) { // Check max quantity
				state = 2;
				message = "没有更多的";
			} else {
				// Add one item to the purchase
				quantities[index]++;
				total += prices[index];
				slotsUsed++;
			}
		} else {
			// Selling checks neither cash nor space. Each unit sold frees one slot and adds to
			// income.
			if (quantities[index] >= max) { // Check max quantity (sell mode)
				state = 2;
				message = "没有更多的";
			} else {
				// Add one item to the sale
				quantities[index]++;
				total += prices[index];
				slotsUsed--;
			}
		}
	}

	/**
	 * Decreases the selected quantity of an item
	 */
	private void sell(int index) {
		if (mode == 0) {
			// Mirrors buy(). A count never drops below 0, and undoing a unit restores total and
			// slotsUsed exactly.
			if (quantities[index] == 0) { // Check if any items selected
				state = 2;
				message = "没有更多的";
			} else {
				// Remove one item from the purchase
				quantities[index]--;
				total -= prices[index];
				slotsUsed--;
			}
		} else {
			if (quantities[index] == 0) { // Check if any items selected (sell mode)
				state = 2;
				message = "没有更多的";
			} else {
				// Remove one item from the sale
				quantities[index]--;
				total -= prices[index];
				slotsUsed++;
			}
		}
	}
}
