/*
 * Runs and draws one map screen on a 240 by 320 display. update moves the hero and the other map
 * objects toward their targets, sorts the objects by y, places the camera, advances the shared log
 * and the scrolling ticker, and finds the object just in front of the hero. paint then draws the
 * fill, the backdrop, the tile row, the markers and the objects in y order, then the top and
 * bottom panels with the text that update left in place. The log and ticker queues are static, so
 * every instance shares them; this class only drains the pending queues and never adds to them.
 * update should run before paint in each frame, because paint relies on the camera and sprite
 * order that update computes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StageView {
    /**
     * Map objects other than the hero; update re-sorts them by baseY on every call, and paint
     * relies on that order to slot the hero in.
     */
    public Vector sprites;
    public MapObject hero;
    /**
     * Drawn beneath all objects; findMarkerAt tests the hero's position against their offsetX and
     * offsetY.
     */
    public CardSprite[] markers;
    public Vector extras;
    public int levelNumber;
    public String title;
    public int mapId;
    public int levelWidth;
    public int levelHeight;
    public int backgroundColor;
    /**
     * Images repeated left to right in a row whose bottom rests on the level's top edge;
     * tileImages, tileWidths and tileRowWidth are filled from them on the first paintTiles that
     * finds tileImages null.
     */
    public String[] tileNames;
    public Image[] tileImages;
    private int[] tileWidths;
    /**
     * Sum of the widths of the tiles that loaded, with a missing image counting 0; a value of 0
     * means no row is drawn.
     */
    private int tileRowWidth;
    public int fillColor;
    public String backgroundName;
    public Image backgroundImage;
    public String caption;
    /**
     * Paired by index with decorOffsets, so it must be at least as long; each image's bottom-left
     * corner goes at that x and y, measured from the level's top-left corner.
     */
    public Image[] decorImages;
    public int[][] decorOffsets;
    /**
     * Chooses how clampCamera places a level shorter than the space above the bottom panel: 1 top,
     * 2 centred, 3 centred and lowered by topPanelHeight, 4 centred allowing for the first tile's
     * height, any other value resting on the panel.
     */
    public int verticalAlign = 0;
    /**
     * Screen position of the level's origin, added to world coordinates when drawing; it is zero
     * or negative when the level is larger than the screen and positive when the level is centred
     * in a smaller one.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Log lines waiting to scroll in, with their colours at the same index in pendingColors;
     * update removes from both together, so the two must stay the same length.
     */
    static Vector pendingLines = null;
    static Vector pendingColors = null;
    /**
     * At most 8 lines, oldest first, each with its colour at the same index in shownColors.
     */
    static Vector shownLines = null;
    static Vector shownColors = null;
    static Vector messageQueue = null;
    static Vector messageDurations = null;
    /**
     * Pixels by which the shown log is pushed up; it runs from 0 just after a line arrives up to
     * font height plus one, which also marks the log as idle.
     */
    static int scrollOffset = 0;
    static String currentMessage = null;
    static int currentMessageWidth;
    static int currentMessageTime;
    /**
     * Left x of the ticker text; it starts at 240 and drops by 15 on each update.
     */
    static int currentMessageX;
    MapObject nearestSprite;
    boolean showHint;
    /**
     * Panel sizes in pixels on the 320-pixel-high screen; clampCamera also uses them to fit short
     * levels between the panels.
     */
    static int bottomPanelHeight = 140;
    static int panelMargin = 20;
    static int topPanelHeight = 72;
    int labelColor;

    public StageView() {
        this.decorImages = new Image[0];
        this.decorOffsets = new int[0][2];
        this.labelColor = 0;
        this.sprites = new Vector();
        this.extras = new Vector();
        this.markers = new CardSprite[0];
        // Only the first instance creates the static queues, so later instances keep whatever log
        // and ticker text is still pending.
        if (StageView.pendingLines == null) {
            StageView.pendingLines = new Vector();
            StageView.pendingColors = new Vector();
            StageView.messageQueue = new Vector();
            StageView.messageDurations = new Vector();
            StageView.shownLines = new Vector();
            StageView.shownColors = new Vector();
        }
        this.nearestSprite = null;
        this.showHint = false;
    }

    public void update() {
        try {
            if (hero.targetX != hero.baseX) {
                if (hero.targetX > hero.baseX) {
                    // Frame 1 faces right and 0 faces left; findNearestSprite reads this to decide
                    // which side of the hero to search.
                    hero.frame = 1;
                } else {
                    hero.frame = 0;
                }
                // The hero steps toward its target (targetX, targetY) by at most speed per update,
                // on each axis separately. For example, baseX 50, targetX 80 and speed 12 give 62.
                hero.baseX += clamp(hero.targetX - hero.baseX, -hero.speed, hero.speed);
                hero.baseX = clamp(hero.baseX, 10, levelWidth - 10);
                // Reaching an edge sets the target to the current position, so the hero stops
                // there; objects in sprites get no such reset and keep their targets.
                if (hero.baseX == 10 || hero.baseX == levelWidth - 10) {
                    hero.targetX = hero.baseX;
                }
            }
            if (hero.targetY != hero.baseY) {
                hero.baseY += clamp(hero.targetY - hero.baseY, -hero.speed, hero.speed);
                hero.baseY = clamp(hero.baseY, 5, levelHeight - 5);
                if (hero.baseY == 5 || hero.baseY == levelHeight - 5) {
                    hero.targetY = hero.baseY;
                }
            }

            for (int i = 0; i < sprites.size(); ++i) {
                MapObject obj = (MapObject) sprites.elementAt(i);
                if (obj.targetX != obj.baseX) {
                    if (obj.targetX > obj.baseX) {
                        obj.frame = 1;
                    } else {
                        obj.frame = 0;
                    }

                    obj.baseX += clamp(obj.targetX - obj.baseX, -obj.speed, obj.speed);
                    obj.baseX = clamp(obj.baseX, 10, levelWidth - 10);
                }
                
                if (obj.targetY != obj.baseY) {
                    obj.baseY += clamp(obj.targetY - obj.baseY, -obj.speed, obj.speed);
                    obj.baseY = clamp(obj.baseY, 5, levelHeight - 5);
                }
            }
            // Sorting here keeps paint's y-ordered hero insertion correct, and the camera follows
            // the position the hero has just moved to.
            sortSprites();
            clampCamera();
            // Every fifth frame one pending log line scrolls into the visible log
            if (MainApp.frameIndex % 5 == 0) {
                if (StageView.pendingLines.size() > 0) {
                    // Once 8 lines are shown, the oldest line drops out together with its colour.
                    if (StageView.shownLines.size() >= 8) {
                        StageView.shownLines.removeElementAt(0);
                        StageView.shownColors.removeElementAt(0);
                    }
                    StageView.shownLines.addElement(pendingLines.elementAt(0));
                    StageView.pendingLines.removeElementAt(0);
                    StageView.shownColors.addElement(pendingColors.elementAt(0));
                    StageView.pendingColors.removeElementAt(0);
                    // An offset of 0 puts the new line one row lower, and the following frames
                    // slide it up.
                    StageView.scrollOffset = 0;
                } else {
                    StageView.scrollOffset = MainApp.font.getHeight() + 1;
                }
            } else if (StageView.scrollOffset < MainApp.font.getHeight()) {
                // Between fifth frames the log moves up a fifth of a row per frame: with font
                // height 14, frames 1 to 4 of the cycle give 3, 6, 9 and 12. When idle the offset
                // is 15, which is not below 14, so it stays put.
                StageView.scrollOffset = (MainApp.font.getHeight() + 1) * (MainApp.frameIndex % 5) / 5;
            }
            
            if (StageView.currentMessage != null) {
                // Text is cleared only once its right end has passed x 0, so only one text shows
                // at a time: text 90 pixels wide is moved 23 times, to x -105, and cleared on the
                // next update.
                if (StageView.currentMessageX + StageView.currentMessageWidth < 0) {
                    StageView.currentMessage = null;
                    StageView.currentMessageWidth = 0;
                    StageView.currentMessageTime = 0;
                    StageView.currentMessageX = 0;
                } else {
                    currentMessageX -= 15;
                }
            }
            if (StageView.currentMessage == null && StageView.messageQueue.size() > 0) {
                StageView.currentMessage = (String)StageView.messageQueue.elementAt(0);
                StageView.messageQueue.removeElementAt(0);
                // messageDurations runs parallel to messageQueue and must hold an Integer for each
                // queued text.
                StageView.currentMessageTime = (Integer)StageView.messageDurations.elementAt(0);
                StageView.messageDurations.removeElementAt(0);
                StageView.currentMessageX = 240;
                StageView.currentMessageWidth = MainApp.font.stringWidth(StageView.currentMessage);
            }
            findNearestSprite();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void paint(Graphics g) {
        try {
            // n is the height of the Graphics font; log rows are spaced n + 1 pixels apart.
            final int n = g.getFont().getHeight();
            g.setClip(0, 0, 240, 320);
            g.setColor(backgroundColor);
            g.fillRect(0, 0, 240, 320);
            paintBackdrop(g);
            paintTiles(g);

            for (int i = 0; i < markers.length; ++i) {
                markers[i].drawCard(g, cameraX, cameraY);
            }
            // The hero is drawn in y order among the sorted sprites
            boolean b = false;
            for (int j = 0; j < sprites.size(); ++j) {
                MapObject obj = (MapObject) sprites.elementAt(j);
                if (!b && hero.baseY <= obj.baseY) {
                    hero.draw(g, cameraX, cameraY);
                    b = true;
                }
                obj.draw(g, cameraX, cameraY);
            }
            if (!b) {
                hero.draw(g, cameraX, cameraY);
            }
            
            // The top panel shows the title followed by the hero's coordinates.
            String locationText = title + " (" + hero.baseX + ", " + hero.baseY + ")";
            g.setClip(0, 0, 240, 320);
            g.setColor(0x7C5032);
            g.fillRoundRect(0, 0, 239, topPanelHeight-1, 10, 10);
            g.setColor(0xFFD02E);
            g.drawRoundRect(0, 0, 239, topPanelHeight-1, 10, 10);
            g.setClip(2, 0, 236, topPanelHeight);
            g.setColor(0xFFFFFF);
            g.setClip(0, 0, 240, 320);
            g.drawString(locationText, 120, 8, Graphics.TOP | Graphics.HCENTER);

            if (StageView.currentMessage != null) {
                g.drawString(StageView.currentMessage, StageView.currentMessageX, 30, Graphics.TOP | Graphics.LEFT);
            }
            if (showHint) {
                // The hint colour changes with the frame index.
                g.setColor(MainApp.colorOf(MainApp.frameIndex));
                g.drawString(MainApp.loadingText, 120, 51, Graphics.TOP | Graphics.HCENTER);
            }
            g.setClip(0, 0, 240, 320);
            g.setColor(0x7C5032);
            g.fillRoundRect(0, 320-bottomPanelHeight, 239, bottomPanelHeight-1, 10, 10);
            g.setColor(0xFFD02E);
            g.drawRoundRect(0, 320-bottomPanelHeight, 239, bottomPanelHeight-1, 10, 10);
            // The log clip holds seven rows of n + 1 pixels, starting 3 pixels into the bottom
            // panel at y 183.
            g.setClip(0, 320-bottomPanelHeight+3, 240, (n+1)*7);

            // Rows are placed so that the last line sits in the seventh row: with n 14 and 8 lines
            // shown, line is 168 minus scrollOffset, so the first line lies above the clip and the
            // eighth lands at 273 when scrollOffset is 0. With fewer lines, every line starts
            // lower.
            int line = 320-bottomPanelHeight+3 + (7-StageView.shownColors.size())*(n + 1) - StageView.scrollOffset;
            for (int i = 0; i < StageView.shownLines.size(); ++i) {
                g.setColor((Integer)StageView.shownColors.elementAt(i));
                g.drawString((String)StageView.shownLines.elementAt(i), 2, line + (n + 1) * i, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, 240, 320);
            g.setColor(0xffffff);
            MainApp.drawWipe(g, 10, 315, 4, 6);
            MainApp.drawWipe(g, 230, 315, 4, 6);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void paintTiles(Graphics g) {
        // Runs only when the level's top edge is below the screen top, since the row is drawn in
        // the space above the level.
        if (cameraY > 0) {
            g.setClip(Math.max(0, cameraX), 0, Math.min(240, levelWidth), 320);
            
            if (tileImages == null && tileNames != null && tileNames.length != 0) {
                tileImages = new Image[tileNames.length];
                tileWidths = new int[tileNames.length];
                tileRowWidth = 0;
                for (int i = 0; i < tileImages.length; ++i) {
                    tileImages[i] = MainApp.cache.getImage(tileNames[i]);
                    if (tileImages[i] != null) {
                        tileWidths[i] = tileImages[i].getWidth();
                        tileRowWidth += tileWidths[i];
                    }
                }
            }
            if (tileRowWidth > 0) {
                // Skip tiles that lie fully left of the screen, then repeat the row across it
                int x = cameraX % tileRowWidth;
                int j = 0;
                // Example: cameraX -250 with widths 100, 100 and 80 gives x -250. The first two
                // tiles are skipped, leaving the third at x -50, and tiles then follow at 30, 130
                // and 230 until x passes 240.
                while (j < tileWidths.length && -x >= tileWidths[j]) {
                    x += tileWidths[j];
                    ++j;
                }
                if (j >= tileImages.length) {
                    return;
                }
                while (x < 240) {
                    if (tileImages[j] != null) {
                        g.drawImage(tileImages[j], x, cameraY, Graphics.LEFT | Graphics.BOTTOM);
                    }
                    x += tileWidths[j];
                    // After the last tile, j wraps to 0 so the row repeats.
                    if (j < tileWidths.length - 1) {
                        ++j;
                    } else {
                        j = 0;
                    }
                }
            }
            for (int i = 0; i < decorOffsets.length; ++i) {
                // Decor is drawn only when it overlaps the screen horizontally; vertical position
                // is not checked.
                if (decorImages[i] != null && cameraX + decorOffsets[i][0] < 240 && cameraX + decorOffsets[i][0] + decorImages[i].getWidth() > 0) {
                    g.drawImage(decorImages[i], cameraX + decorOffsets[i][0], cameraY + decorOffsets[i][1], Graphics.LEFT | Graphics.BOTTOM);
                }
            }
            g.setClip(0, 0, 240, 320);
        }
    }

    public void paintBackdrop(Graphics g) {
        // Fill and backdrop are limited to the level's on-screen rectangle, whose size is the
        // level size capped at the screen size.
        int clipX = Math.max(0, cameraX);
        int clipY = Math.max(0, cameraY);
        int clipW = Math.min(240, levelWidth);
        int clipH = Math.min(320, levelHeight);
        g.setClip(clipX, clipY, clipW, clipH);
        g.setColor(fillColor);
        g.fillRect(clipX, clipY, clipW, clipH);
        if (backgroundName == null || backgroundName.length() == 0) {
            return;
        }
        if (backgroundImage == null) {
            // The image is fetched once and kept; if the fetch fails, the next paint tries again.
            backgroundImage = MainApp.cache.getImage(backgroundName);
        }
        if (backgroundImage == null) {
            return;
        }
        int imgW = backgroundImage.getWidth();
        int imgH = backgroundImage.getHeight();
        int startX;
        // A positive camera offset starts the image at the level's corner. Otherwise the remainder
        // lines the image up with the scrolled level: cameraX -130 and image width 100 give startX
        // -30, and copies are drawn at -30, 70 and 170.
        if (cameraX > 0) {
            startX = cameraX;
        } else {
            startX = cameraX % imgW;
        }
        int startY;
        if (cameraY > 0) {
            startY = cameraY;
        } else {
            startY = cameraY % imgH;
        }
        int rightEdge = Math.max(0, startX) + clipW;
        int bottomEdge = Math.max(0, startY) + clipH;
        for (int y = startY; y < bottomEdge; y += imgH) {
            for (int x = startX; x < rightEdge; x += imgW) {
                g.drawImage(backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    private void clampCamera() {
        // A narrow level is centred, so width 200 gives cameraX 20. A wider level puts the hero at
        // screen x 120, clamped so no space shows beyond either edge: width 400 and hero x 300
        // give -180, clamped to -160.
        if (levelWidth < 240) {
            cameraX = (240 - levelWidth) / 2;
        } else {
            int hx = 120 - hero.baseX;
            if (hx > 0) {
                cameraX = 0;
            } else if (hx < 240 - levelWidth) {
                cameraX = 240 - levelWidth;
            } else {
                cameraX = hx;
            }
        }
        // Levels shorter than 180 pixels, the space above the bottom panel, are placed by
        // verticalAlign; every case except 1 is capped so the level does not reach into the bottom
        // panel.
        if (levelHeight < 320 - bottomPanelHeight) {
            switch (verticalAlign) {
                case 1: {
                    cameraY = 0;
                    break;
                }
                case 2: {
                    // Centres the level between the panels. With levelHeight 100 this gives 76.
                    cameraY = Math.min(320 - levelHeight - bottomPanelHeight, (320 + topPanelHeight - levelHeight - bottomPanelHeight) / 2);
                    break;
                }
                case 3: {
                    // With levelHeight 100 this is 72 + 76 = 148, capped to 80, so the level ends
                    // exactly on the bottom panel.
                    cameraY = Math.min(320 - levelHeight - bottomPanelHeight, topPanelHeight+ (320 + topPanelHeight - bottomPanelHeight - levelHeight) / 2);
                    break;
                }
                case 4: {
                    if (tileNames == null || tileNames.length == 0) {
                        cameraY = Math.min(320 - levelHeight - bottomPanelHeight, (320 + topPanelHeight - bottomPanelHeight - levelHeight) / 2);
                        break;
                    }
                    final Image first = MainApp.cache.getImage(tileNames[0]);
                    // A missing image counts as height 0, as paintTiles counts it as width 0.
                    final int height = first == null ? 0 : first.getHeight();
                    cameraY = Math.min(320 - levelHeight - bottomPanelHeight, (320 + topPanelHeight - bottomPanelHeight - levelHeight + height) / 2);
                    break;
                }
                default: {
                    // The level rests on the bottom panel: levelHeight 100 gives 80.
                    cameraY = 320 - levelHeight - bottomPanelHeight;
                    break;
                }
            }
        } else {
            // Taller levels put the hero at screen y 160, clamped between 320 - levelHeight and 0.
            int hy = 160 - hero.baseY;
            if (hy > 0) {
                cameraY = 0;
            } else if (hy < 320 - levelHeight) {
                cameraY = 320 - levelHeight;
            } else {
                cameraY = hy;
            }
        }
    }

    /**
     * Returns the first marker whose offset lies less than 10 pixels from the hero on both axes,
     * or null; a marker exactly 10 away does not count.
     */
    public CardSprite findMarkerAt() {
        for (int i = 0; i < markers.length; ++i) {
            if (hero.baseX > markers[i].offsetX - 10 && hero.baseX < markers[i].offsetX + 10 && hero.baseY > markers[i].offsetY - 10 && hero.baseY < markers[i].offsetY + 10) {
                return markers[i];
            }
        }
        return null;
    }

    // Picks the closest sprite in front of the hero, in the direction it faces
    private void findNearestSprite() {
        this.nearestSprite = null;
        // A candidate has dx and dy of at most 10 each, so its sum is at most 20; the start value
        // of 21 therefore just lets the first candidate through, and a later one replaces it only
        // if strictly closer.
        int minDist = 21;
        for (int i = 0; i < sprites.size(); ++i) {
            MapObject sprite = (MapObject) sprites.elementAt(i);
            // Sprites with id above 10000 count only when the id equals heroId or showPlayers is
            // set.
            if (sprite.id <= 10000 || sprite.id == MainApp.heroId || MainApp.showPlayers) {
                int dy = Math.abs(hero.baseY - sprite.baseY);
                if (dy > 10) continue;
                
                int dx;
                // Distance is measured from a point 10 pixels ahead of the hero: facing right at x
                // 100, a sprite at x 115 has dx 5.
                if (hero.frame == 0) {
                    dx = Math.abs(hero.baseX - 10 - sprite.baseX);
                } else {
                    dx = Math.abs(sprite.baseX - (hero.baseX + 10));
                }
                if (dx <= 10 && dx + dy < minDist) {
                    minDist = dx + dy;
                    this.nearestSprite = sprite;
                }
            }
        }
    }

    // Bubble sort by y so that lower sprites are drawn last
    private void sortSprites() {
        for (int i = 0; i < sprites.size() - 1; ++i) {
            for (int j = 0; j < sprites.size() - 1 - i; ++j) {
                MapObject a = (MapObject) sprites.elementAt(j);
                MapObject b = (MapObject) sprites.elementAt(j + 1);
                // The strict comparison keeps sprites with equal y in their existing order; the
                // remove and insert pair swaps a one place to the right.
                if (a.baseY > b.baseY) {
                    sprites.removeElementAt(j);
                    sprites.insertElementAt(a, j + 1);
                }
            }
        }
    }

    /**
     * Bounds are inclusive; update uses this both to cap a step at the speed and to keep positions
     * inside the edge margins.
     */
    private int clamp(int v, int lo, int hi) {
        if (v < lo) {
            return lo;
        }
        if (v > hi) {
            return hi;
        }
        return v;
    }

    /**
     * Matches on id and returns the first hit, or null. Every element must be a
     * FrameAnimation.
     */
    public static FrameAnimation findById(int targetId, Vector list) {
        // Linear scan from the start; an empty list returns null.
        for (int i = 0; i < list.size(); ++i) {
            FrameAnimation anim = (FrameAnimation) list.elementAt(i);
            if (anim.id == targetId) {
                return anim;
            }
        }
        return null;
    }
}
