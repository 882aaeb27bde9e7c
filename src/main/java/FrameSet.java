import javax.microedition.lcdui.Image;

/**
 * Frames of one animation, with grid columns and rows, frame size and per-frame delay.
 */
public class FrameSet {

    String name;

    int colCount;
    int rowCount;

    int frameDelay;
    int frameWidth;
    int frameHeight;

    Image[] frames;

    public FrameSet(String name, int colCount, int rowCount, int frameDelay,
            int frameWidth, int frameHeight, Image[] frames) {
        this.name = name;
        this.colCount = colCount;
        this.rowCount = rowCount;
        this.frameWidth = frameWidth;
        this.frameDelay = frameDelay;
        this.frameHeight = frameHeight;
        this.frames = frames;
    }

}
