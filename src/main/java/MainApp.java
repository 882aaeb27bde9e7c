/*
 * Starts the application once, wiring shared singletons (canvas, server worker, script thread,
 * image cache) into static fields that other classes reach directly, then restores saved login
 * data. It also holds static helpers used across the program: character and integer byte packing,
 * string splitting and text wrapping, outlined-text and triangle drawing, and two XOR byte
 * transforms. Login name, password and a remember flag persist as three records in fixed order.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainApp extends MIDlet {
    /**
     * XOR key used by encrypt; decrypt uses byteKey instead.
     */
    private static int xorKey = 113;
    public static MainApp instance = null;
    public static ServerThread server;
    public static ScriptRunner script;
    CardGame cardGame;
    public static GameCanvas view;
    BattleCanvas battle;
    public static ResourceCache cache;
    /**
     * Global animation tick; FrameAnimation takes it modulo its frame count.
     */
    public static int frameIndex;
    public static String userName = "";
    public static String password = "";
    /**
     * 1 means the password is saved and restored; any other value stores an empty password.
     */
    public static byte rememberFlag = 0;
    public static int heroId = 0;
    public static String tipText = "";
    public static String key1Command = "";
    public static String key7Command = "";
    public static String roleMenuScript = "";
    public static int byteKey;
    public static boolean showLabels;
    public static boolean showPlayers;
    public static Image cardImage;
    public static Image fightImage;
    public static Image talkImage;
    public static String loadingText;
    public static int loadingX;
    public static String connectingText;
    public static int connectingX;
    public static Displayable currentDisplay;
    public static long lastWorldChatTime = 0;
    public static int connectionMode = 0;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static String versionUrl = "http://203.0.113.10/game/version";
    public static String gameUrl = "http://203.0.113.10/game/game";
    public static int[] serverKeys = null;
    public static String[] serverNames;
    public static String[] serverUrls;

    protected void pauseApp() {
    }

    protected void startApp() {
        try {
            // Guard so a second startApp call, as after a pause, does not rebuild the singletons.
            if (instance == null) {
                MainApp.loadingText = "\u6570\u636e\u8bfb\u53d6\u4e2d...\u8bf7\u7a0d\u5019";
                MainApp.loadingX = (240 - MainApp.font.stringWidth(MainApp.loadingText)) / 2;
                MainApp.connectingText = "\u8fde\u63a5\u4e2d...\u8bf7\u7a0d\u5019";
                MainApp.connectingX = (240 - MainApp.font.stringWidth(MainApp.connectingText)) / 2;
                MainApp.cardImage = Image.createImage("/carding01.png");
                MainApp.fightImage = Image.createImage("/fighting01.png");
                MainApp.talkImage = Image.createImage("/talk.png");
                MainApp.showLabels = true;
                MainApp.showPlayers = true;
                MainApp.userName = "";
                MainApp.password = "";
                MainApp.instance = this;
                MainApp.view = new GameCanvas();
                MainApp.server = new ServerThread();
                MainApp.server.startWorker();
                MainApp.script = new ScriptRunner();
                MainApp.cache = new ResourceCache();
                MainApp.frameIndex = 0;
                MainApp.view.showLogo();
                MainApp.view.start();
                // Runs last, so the userName and password cleared above are replaced by any saved
                // values.
                this.loadRecord();
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer("init error").append(e.toString()).toString());
        }
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public Image loadImage(String imageName) {
        Image img = null;
        try {
            // Resource names are made absolute, so "a.png" loads /a.png; on failure null is
            // returned after a log line.
            img = Image.createImage(new StringBuffer().append("/").append(imageName).toString());
        } catch (Exception e) {
            System.out.println("load img error");
        }
        return img;
    }

    /**
     * Decodes two bytes per character, low byte first, undoing stringToBytes: {0x41, 0x00} gives
     * "A". An odd-length array throws ArrayIndexOutOfBoundsException when the missing high byte is
     * read.
     */
    public static String bytesToString(byte[] bytes) {
        int n = bytes.length;
        StringBuffer buf = new StringBuffer("");
        int i = 0;
        while (i < n) {
            int b0 = bytes[i++];
            if (b0 < 0) {
                b0 += 256;
            }
            int b1 = bytes[i++];
            if (b1 < 0) {
                b1 += 256;
            }
            buf.append((char) ((b1 << 8) + b0));
        }
        return buf.toString();
    }

    /**
     * Writes each char as two bytes, low byte first, so the result is twice the string length and
     * bytesToString restores the text exactly.
     */
    public static byte[] stringToBytes(String str) {
        int size = str.length();
        byte[] bs = new byte[size << 1];
        int i = 0;
        for (int off = 0; off < size; off++) {
            char ch = str.charAt(off);
            bs[i++] = (byte) (ch & 255);
            bs[i++] = (byte) (ch >> 8);
        }
        return bs;
    }

    /**
     * Reads the first four bytes as a big-endian int; extra bytes are ignored, and a null or
     * shorter array gives 0.
     */
    public static int bytesToInt(byte[] bytes) {
        if (bytes == null || bytes.length < 4) {
            return 0;
        }
        return ((bytes[0] & 255) << 24) | ((bytes[1] & 255) << 16) | ((bytes[2] & 255) << 8) | (bytes[3] & 255);
    }

    public static byte[] intToBytes(int val) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (val >> 24);
        bytes[1] = (byte) (val >> 16);
        bytes[2] = (byte) (val >> 8);
        bytes[3] = (byte) val;
        return bytes;
    }

    /**
     * Splits on a literal separator, which must be non-empty since the search advances by its
     * length. A separator is appended when missing, so the last piece is kept: "a||b" and "a||b|"
     * both give {"a", "", "b"}, and "" gives {""}.
     */
    public static final String[] split(String str, String sep) {
        String[] temp = null;
        int sepLen = sep.length();
        if (str.length() <= sepLen || !str.substring(str.length() - sepLen).equals(sep)) {
            str = new StringBuffer().append(str).append(sep).toString();
        }
        int pos = 0;
        int cnt = 0;
        pos = str.indexOf(sep);
        while (pos > -1) {
            cnt++;
            pos = str.indexOf(sep, pos + sepLen);
        }
        temp = new String[cnt];
        int i = 0;
        pos = str.indexOf(sep);
        int pre = 0;
        while (pos > -1) {
            temp[i] = str.substring(pre, pos);
            i++;
            pre = pos + sepLen;
            pos = str.indexOf(sep, pre);
        }
        return temp;
    }

    /**
     * Returns a copy of the data plus an eight-byte trailer, with every byte, trailer included,
     * XORed with xorKey; the length goes in big-endian. For 10 input bytes the result is 18 bytes.
     * Empty input makes the modulus zero and throws ArithmeticException.
     */
    public static byte[] encrypt(byte[] data) {
        int srcLen = data.length;
        byte[] ret = new byte[srcLen + 8];
        System.arraycopy(data, 0, ret, 0, srcLen);
        Random rand = new Random();
        byte[] rnd = new byte[3];
        for (int i = 0; i < 3; i++) {
            rnd[i] = (byte) rand.nextInt();
        }
        byte[] idx = null;
        // Trailer: three random indices, a checksum of the bytes at them, then the original length
        int maxIndex = Math.min(srcLen, 127);
        // Math.abs of a byte is at most 128, so each index is below min(srcLen, 127), fits a byte
        // and always points into the copied data, not the trailer.
        ret[srcLen] = (byte) (Math.abs(rnd[0]) % maxIndex);
        ret[srcLen + 1] = (byte) (Math.abs(rnd[1]) % maxIndex);
        ret[srcLen + 2] = (byte) (Math.abs(rnd[2]) % maxIndex);
        ret[srcLen + 3] = (byte) (ret[ret[srcLen]] + ret[ret[srcLen + 1]] + ret[ret[srcLen + 2]]);
        idx = intToBytes(srcLen);
        ret[srcLen + 4] = idx[0];
        ret[srcLen + 5] = idx[1];
        ret[srcLen + 6] = idx[2];
        ret[srcLen + 7] = idx[3];
        int dataLen = ret.length;
        for (int i2 = 0; i2 < dataLen; i2++) {
            byte[] bArr = ret;
            bArr[i2] = (byte) (bArr[i2] ^ xorKey);
        }
        return ret;
    }

    /**
     * Breaks text into lines no wider than maxWidth pixels; a line ends at a line feed or when the
     * next character would pass the width, and carriage returns are dropped. Null text or font, or
     * a width under one line height, yields an empty array. A character wider than maxWidth still
     * gets its own line, since the test runs after appending.
     */
    public static String[] wrapText(String text, int maxWidth, Font font) {
        if (text == null || font == null || maxWidth < font.getHeight()) {
            return new String[0];
        }
        int startIndex = 0;
        Vector linelist = new Vector();
        while (startIndex < text.length()) {
            StringBuffer line = new StringBuffer();
            while (startIndex < text.length()) {
                char ch = text.charAt(startIndex++);
                if (ch == 13) {
                    continue;
                }
                if (ch == 10) {
                    break;
                }
                line.append(ch);
                // Measures the line plus the next character: "abc" at 10 pixels per character with
                // maxWidth 25 ends the first line after "ab".
                if (startIndex >= text.length() || font.stringWidth(line.toString()) + font.charWidth(text.charAt(startIndex)) > maxWidth) {
                    break;
                }
            }
            linelist.addElement(line.toString());
        }
        String[] out = new String[linelist.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = (String) linelist.elementAt(i);
        }
        return out;
    }

    /**
     * Only the last decimal digit counts: 23 and 3 give the same color, while 0, a negative code
     * (negative remainder) or any digit without a case falls to the default.
     */
    public static int colorOf(int color) {
        switch (color % 10) {
            case 1:
                return 16777215;
            case 2:
                return 16776960;
            case 3:
                return 65535;
            case 4:
                return 13408767;
            case 5:
                return 10092288;
            case 6:
                return 16750848;
            case 7:
                return 16751103;
            case 8:
                return 13434879;
            case 9:
                return 16764108;
            default:
                return 10079487;
        }
    }

    /**
     * The border color is drawn at all eight neighbouring offsets first and the fill last, so the
     * fill sits on top with a one-pixel outline.
     */
    public static void drawOutlinedText(Graphics g, int dx, int dy, int anch, String str, int fillColor, int borderColor) {
        g.setColor(borderColor);
        g.drawString(str, dx - 1, dy - 1, anch);
        g.drawString(str, dx, dy - 1, anch);
        g.drawString(str, dx + 1, dy - 1, anch);
        g.drawString(str, dx - 1, dy, anch);
        g.drawString(str, dx + 1, dy, anch);
        g.drawString(str, dx - 1, dy + 1, anch);
        g.drawString(str, dx, dy + 1, anch);
        g.drawString(str, dx + 1, dy + 1, anch);
        g.setColor(fillColor);
        g.drawString(str, dx, dy, anch);
    }

    /**
     * Fills a triangle with its apex at (x, y) growing size pixels in one direction: type 1
     * downward, 2 to the right, 5 to the left, 6 upward; other types and a size of zero draw
     * nothing.
     */
    public static void drawWipe(Graphics g, int x, int y, int size, int type) {
        int i;
        switch (type) {
            case 1:
                for (i = 0; i < size; i++) {
                    g.drawLine(x - i, y + i, x + i, y + i);
                }
                return;
            case 2:
                for (i = 0; i < size; i++) {
                    g.drawLine(x + i, y - i, x + i, y + i);
                }
                return;
            case 5:
                for (i = 0; i < size; i++) {
                    g.drawLine(x - i, y - i, x - i, y + i);
                }
                return;
            case 6:
                for (i = 0; i < size; i++) {
                    g.drawLine(x - i, y - i, x + i, y - i);
                }
                return;
            default:
                return;
        }
    }

    /**
     * XORs in place with byteKey and returns the same array, so a second call restores the input;
     * null is returned as null.
     */
    public static byte[] decrypt(byte[] data) {
        if (data == null) {
            return null;
        }
        int int_count = data.length;
        for (int i = 0; i < int_count; i++) {
            data[i] = (byte) (data[i] ^ byteKey);
        }
        return data;
    }

    /**
     * Stores name, password and remember flag as records 1, 2 and 3; nothing is saved while either
     * name or password is empty.
     */
    public void saveRecord() {
        if (userName.equals("")) {
            return;
        }
        if (password.equals("")) {
            return;
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("com.netease.rj", true);
            // On an empty store the three adds get record ids 1, 2 and 3 in order, which the
            // setRecord branch and loadRecord rely on.
            if (rs.getNumRecords() == 0) {
                byte[] strArray = stringToBytes(userName);
                rs.addRecord(strArray, 0, strArray.length);
                if (rememberFlag == (byte) 1) {
                    strArray = stringToBytes(password);
                } else {
                    strArray = stringToBytes("");
                }
                rs.addRecord(strArray, 0, strArray.length);
                byte[] flagSave = new byte[]{rememberFlag};
                rs.addRecord(flagSave, 0, flagSave.length);
            } else {
                byte[] strArray2 = stringToBytes(userName);
                rs.setRecord(1, strArray2, 0, strArray2.length);
                if (rememberFlag == (byte) 1) {
                    strArray2 = stringToBytes(password);
                } else {
                    strArray2 = stringToBytes("");
                }
                rs.setRecord(2, strArray2, 0, strArray2.length);
                byte[] flagSave2 = new byte[]{rememberFlag};
                rs.setRecord(3, flagSave2, 0, flagSave2.length);
            }
            rs.closeRecordStore();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Reads back the three records saveRecord writes; an empty store leaves the current fields
     * unchanged, and the password is restored only when record 3 holds 1.
     */
    public void loadRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("com.netease.rj", true);
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return;
            }
            userName = bytesToString(rs.getRecord(1));
            rememberFlag = rs.getRecord(3)[0];
            if (rememberFlag == (byte) 1) {
                password = bytesToString(rs.getRecord(2));
            } else {
                password = "";
            }
            rs.closeRecordStore();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
