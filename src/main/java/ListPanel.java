import java.util.Vector;

/**
 * The player in a battle: agility, hp of maxHp, mp of maxMp, attack, defense, and the skills.
 */
public class ListPanel {

    int agility;
    int hp;
    int maxHp;
    int mp;
    int maxMp;
    int defense;
    int attack;
    Vector skills = new Vector();

    public ListPanel(int agility, int hp, int maxHp, int mp, int maxMp, int attack, int defense) {
        this.agility = agility;
        this.hp = hp;
        this.maxHp = maxHp;
        this.mp = mp;
        this.maxMp = maxMp;
        this.attack = attack;
        this.defense = defense;
    }

}
