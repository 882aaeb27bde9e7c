import javax.microedition.lcdui.Image;

/**
 * Frames of one animation, with grid columns, frame width and per-frame delay. In a battle it is a
 * skill: type (colCount), MP cost (frameDelay), all targets (frameWidth), power, rate and effect
 * images.
 */
public class FrameSet {

    String name;

    int colCount;
    int rate;

    int frameDelay;
    int frameWidth;
    int power;

    Image[] frames;

    public FrameSet(String name, int colCount, int rowCount, int frameDelay,
            int frameWidth, int frameHeight, Image[] frames) {
        this.name = name;
        this.colCount = colCount;
        this.rate = rowCount;
        this.frameWidth = frameWidth;
        this.frameDelay = frameDelay;
        this.power = frameHeight;
        this.frames = frames;
    }

}
