import javax.microedition.lcdui.Image;

/**
 * A battle skill: name, type, MP cost, whether it hits all targets (allTargets 1) or one (0),
 * power, rate and effect images.
 */
public class FrameSet {

    String name;

    int type;
    int rate;

    int mpCost;
    int allTargets;
    int power;

    Image[] frames;

    public FrameSet(String name, int type, int rate, int mpCost,
            int allTargets, int power, Image[] frames) {
        this.name = name;
        this.type = type;
        this.rate = rate;
        this.allTargets = allTargets;
        this.mpCost = mpCost;
        this.power = power;
        this.frames = frames;
    }

}
