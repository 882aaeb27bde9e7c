/*
 * Draws one map object at a screen point made from the camera offset passed in plus its base
 * coordinates. Sprites are looked up by id in the current scene's extras on first use and cached;
 * the standing sprite is used when the object has reached its target and the moving one otherwise,
 * and drawLabel adds the name and status icons above it. What shows depends on MainApp.showPlayers
 * and MainApp.showLabels, which GameCanvas toggles from the keypad.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MapObject {

    public int id;
    public String label;
    public int kind;
    public int baseX;
    public int baseY;
    public int targetX;
    public int targetY;
    public String command;
    public int spriteId;
    public int hoverSpriteId;
    public FrameAnimation sprite;
    public FrameAnimation hoverSprite;
    public int frame;
    public int speed;
    public int markerType;
    public int overlayId;
    public FrameAnimation overlaySprite;


    public MapObject() {
        // frame starts at 1 and is passed unchanged to every sprite draw call.
        frame = 1;
    }

    public void draw(Graphics g, int x, int y) {
        try {
            // Objects with id over 10000, other than the one equal to heroId, stay hidden while
            // showPlayers is false.
            if (id > 10000 && id != MainApp.heroId && !MainApp.showPlayers) {
                return;
            }

            int nx = x + baseX;
            int ny = y + baseY;
            // Culls by the anchor point only: with x -50 and baseX 30, nx is -20 and nothing is
            // drawn, even if part of the sprite would reach the screen.
            if (nx < 0 || ny < 0 || nx > 240 || ny > 320) {
                return;
            }
            // Once found a sprite is cached; an id that findById cannot resolve is looked up again
            // on every draw.
            if (sprite == null) {
                sprite = StageView.findById(spriteId, MainApp.view.scene.extras);
            }



            if (hoverSprite == null) {
                hoverSprite = StageView.findById(hoverSpriteId, MainApp.view.scene.extras);
            }

            if (overlayId > 0 && overlaySprite == null) {
                overlaySprite = StageView.findById(overlayId, MainApp.view.scene.extras);
            }

            // select sprite: standing when at the target, moving otherwise
            if (baseX == targetX && baseY == targetY && sprite != null) {
                sprite.draw(g, nx, ny, frame);

                drawLabel(g, nx, ny);

            } else if (hoverSprite != null) {
                hoverSprite.draw(g, nx, ny, frame);
                drawLabel(g, nx, ny);
            }

            // overlay
            if (overlaySprite != null) {
                // The overlay is drawn over the body sprite whether the object is moving or not.
                if (frame == 0) {
                    overlaySprite.draw(g, nx, ny, frame);
                } else {
                    overlaySprite.draw(g, nx, ny, frame);
                }
            }//end if(overlaySprite)
        } catch (Exception e) {

        }

    }

    private void drawLabel(Graphics g, int nx, int ny) {
        // f is the vertical offset of the first frame of the standing sprite, or of the moving one
        // when that is missing, and sets how far above ny the label and icons sit.
        int f = (sprite != null ? sprite : hoverSprite).offsets[0][1];
        Font f2 = g.getFont();

        int height = f2.getHeight();

        // The nearest object gets a filled label box in the labelColor colour, with inverted text.
        // Others show labels only while showLabels is set.
        if (this == MainApp.view.scene.nearestSprite) {


            // With f 30, font height 12 and ny 200, the box spans y 154 to 170 and the text bottom
            // sits at 168.
            int width = MainApp.font.stringWidth(label) + 5;
            g.setColor(MainApp.view.scene.labelColor);
            g.fillRect(nx - width / 2, ny - f - height - 4, width, height + 4);
            // Subtracting from 0xffffff inverts each channel, so a labelColor of 0x0000FF gives
            // text in 0xFFFF00.
            g.setColor(0xffffff - MainApp.view.scene.labelColor);

            g.drawString(label, nx - MainApp.font.stringWidth(label) / 2, ny - f - 2, Graphics.LEFT | Graphics.BOTTOM);
        } else if (MainApp.showLabels) {
            g.setColor(MainApp.view.scene.labelColor);
            g.drawString(label, nx - MainApp.font.stringWidth(label) / 2, ny - f - 2, Graphics.LEFT | Graphics.BOTTOM);
        }

        if (markerType == 1) {
            // alternate between normal and mirrored image
            if (MainApp.frameIndex % 2 == 0) {
                g.drawImage(MainApp.fightImage, nx, ny - f, Graphics.HCENTER | Graphics.BOTTOM);
            } else {
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                dg.drawImage(MainApp.fightImage, nx, ny - f, Graphics.HCENTER | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
            }


        }


        if (markerType == 2) {
            g.drawImage(MainApp.cardImage, nx, ny - f, Graphics.HCENTER | Graphics.BOTTOM);
        }

        // indicator
        if (this == MainApp.view.scene.hero) {
            // The talk icon shows over the hero while the view's privateMessages list is
            // non-empty; each # press on the map removes one entry.
            if (MainApp.view.privateMessages.size() > 0) {
                g.drawImage(MainApp.talkImage, nx, ny - f, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }


    }

}
