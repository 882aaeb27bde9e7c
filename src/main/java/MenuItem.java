import javax.microedition.lcdui.Image;

public class MenuItem {
    String label;
    int x;
    int y;
    int width;
    int height;
    int id;
    int kind;
    Image icon;

    public MenuItem(String s, int x, int y, int w, int h, int id, int k, Image img) {
        this.label = "";
        this.label = s;
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.id = id;
        this.kind = k;
        this.icon = img;
    }
}
