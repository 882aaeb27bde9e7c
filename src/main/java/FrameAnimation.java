/*
 * Draws one frame of a looping animation, picked by the shared MainApp.frameIndex, fetching each
 * frame image lazily from MainApp.cache by name and placing it by its per-frame offset, optionally
 * mirrored.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameAnimation {
    int id;
    int frameCount;
    String[] frameNames;
    Image[] frames;
    int[][] offsets;

    public void draw(Graphics g, int x, int y, int mode) {
        int index = MainApp.frameIndex % this.frameCount;
        try {
            if (this.frames == null) {
                this.frames = new Image[this.frameNames.length];
            }
            if (this.frames[index] == null) {
                this.frames[index] = MainApp.cache.getImage(this.frameNames[index]);
            }
            if (mode == 0 && this.frames[index] != null) {
                g.drawImage(this.frames[index], x - this.offsets[index][0], y - this.offsets[index][1], Graphics.LEFT | Graphics.TOP);
            } else if (this.frames[index] != null) {
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                // Mirrored, the x offset is measured from the right edge: width 20, offset 5 and x
                // 100 give left 85, so x stays 5 pixels inside the flipped image.
                dg.drawImage(this.frames[index], (x - this.frames[index].getWidth()) + this.offsets[index][0], y - this.offsets[index][1], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
