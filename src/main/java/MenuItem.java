/*
 * Plain holder for a label, id, agility, current and maximum hp, attack, defense and an icon, all
 * set once by the constructor and kept in package-visible fields.
 */
import javax.microedition.lcdui.Image;

/**
 * An enemy in a battle: its name, id, agility, hp of maxHp, attack, defense and icon.
 */
public class MenuItem {
    String label;
    int id;
    int agility;
    int hp;
    int maxHp;
    int attack;
    int defense;
    Image icon;

    public MenuItem(String label, int id, int agility, int hp, int maxHp, int attack, int defense, Image icon) {
        this.label = label;
        this.id = id;
        this.agility = agility;
        this.hp = hp;
        this.maxHp = maxHp;
        this.attack = attack;
        this.defense = defense;
        this.icon = icon;
    }
}
