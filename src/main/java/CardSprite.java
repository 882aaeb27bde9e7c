/*
 * Draws one labelled card centred on x + offsetX, y + offsetY. When an image path is set, the
 * image is fetched once from MainApp.cache and kept, then drawn with the label centred near its
 * top. Without a path only the label is drawn. Any drawing error is swallowed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CardSprite {
	int index;
	int offsetX;
	int offsetY;
	String imagePath;
	String label;
	String command;
	Image image;

	public void drawCard(Graphics g, int x, int y) {
		try {
			if (imagePath != null && imagePath.trim().length() > 0) {
				// Caching the image means later draws skip the lookup. A null result is retried on
				// the next draw.
				if(image == null){
					image = MainApp.cache.getImage(imagePath);
				}
				if (image != null) {
					int left = x + offsetX - image.getWidth() / 2;
					int top = y + offsetY - image.getHeight() / 2;
					g.drawImage(image, left, top, Graphics.LEFT | Graphics.TOP);
					g.setColor(MainApp.view.scene.labelColor);
					// The label is centred horizontally on the card, 3 px below the image's top edge.
					g.drawString(label, x + offsetX - MainApp.font.stringWidth(label) / 2, top + 3, Graphics.LEFT | Graphics.TOP);
				}
			} else {
				g.setColor(MainApp.view.scene.labelColor);
				int left = x + offsetX - g.getFont().stringWidth(label) / 2;
				g.drawString(label, left, y + offsetY, Graphics.LEFT | Graphics.TOP);
			}
		} catch (Exception e) {
		}
	}

}
