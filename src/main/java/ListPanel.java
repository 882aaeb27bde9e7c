import java.util.Vector;

/**
 * Layout box for a grid of children: position, size, padding, column count and row height.
 */
public class ListPanel {

    int x;
    int y;
    int width;
    int height;
    int padding;
    int rowHeight;
    int columns;
    Vector children = new Vector();

    public ListPanel(int x, int y, int width, int height, int padding, int columns, int rowHeight) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.padding = padding;
        this.columns = columns;
        this.rowHeight = rowHeight;
    }

}
