import javax.microedition.lcdui.Image;

/**
 * Plain record whose defaults show until real values are assigned.
 */
public class UnitInfo {

    boolean enabled = false;
    boolean selected;
    Image icon;
    String name = "";
    String description = "";
    String valueA = "5";
    String valueB = "2";
    String valueC = "3";
    String valueD = "4";
    String element = "火";
}
