/**
 * Mutable holder for an x, y position and a name.
 */
public class Point {
    public int x;
    public int y;
    public String name;
}
