import java.util.Vector;

/**
 * Layout box for a grid of children: position, size, padding and column count. In a battle it
 * holds the player: agility, hp y of max width, mp height of max padding, attack (columns),
 * defense, and the skills as children.
 */
public class ListPanel {

    int agility;
    int y;
    int width;
    int height;
    int padding;
    int defense;
    int columns;
    Vector children = new Vector();

    public ListPanel(int x, int y, int width, int height, int padding, int columns, int rowHeight) {
        this.agility = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.padding = padding;
        this.columns = columns;
        this.defense = rowHeight;
    }

}
