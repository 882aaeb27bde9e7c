import javax.microedition.lcdui.Image;

/**
 * A card in the card game: its name, its top, bottom, left and right values, whether it is
 * marked for the hand, and its icon. The defaults show until real values are assigned.
 */
public class UnitInfo {

    boolean marked = false;
    boolean selected;
    Image icon;
    String name = "";
    String cardName = "";
    String top = "5";
    String bottom = "2";
    String left = "3";
    String right = "4";
    String element = "火";
}
