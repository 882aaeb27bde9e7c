/*
 * Maps string keys to objects with two parallel vectors, where the key at each index pairs with
 * the value at the same index. Lookups scan linearly, put keeps the first value stored for a key
 * and ignores later ones, and getImage returns null instead of failing when the stored value is
 * not an Image.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ResourceCache {
    private Vector values;
    private Vector keys;

    public ResourceCache() {
        this.values = new Vector();
        this.keys = new Vector();
    }

    public void put(String key, Object value) {
        for (int i = 0; i < this.keys.size(); i++) {
            if (((String) this.keys.elementAt(i)).equals(key)) {
                return;
            }
        }
        this.keys.addElement(key);
        this.values.addElement(value);
    }

    public Object get(String key) {
        int size = this.keys.size();
        for (int i = 0; i < size; i++) {
            if (((String) this.keys.elementAt(i)).equals(key)) {
                return this.values.elementAt(i);
            }
        }
        return null;
    }

    public Image getImage(String key) {
        try {
            return (Image) get(key);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void clear() {
        this.values.removeAllElements();
        this.keys.removeAllElements();
    }
}
