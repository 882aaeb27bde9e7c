/**
 * <p>
 * 数据通讯包，包含代码与数据。
 *
 */
 
public class Packet {
    public int code;
    /**
     * The constructor keeps the given array itself, not a copy.
     */
    public byte[] payload;
    
    public Packet(int code, byte[] payload) {
        this.code = code;
        this.payload = payload;
    }
}
