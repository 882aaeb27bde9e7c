import javax.microedition.lcdui.Image;

public class MenuItem {
    String label;
    int x;
    int agility;
    int width;
    int height;
    int attack;
    int kind;
    Image icon;

    public MenuItem(String s, int x, int y, int w, int h, int id, int k, Image img) {
        this.label = "";
        this.label = s;
        this.x = x;
        this.agility = y;
        this.width = w;
        this.height = h;
        this.attack = id;
        this.kind = k;
        this.icon = img;
    }
}
