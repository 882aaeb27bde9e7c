/*
 * Performs one blocking HTTP request and returns the whole response body as bytes, or null on a
 * non-200 status, an IOException or an Error. send opens the connection through openConnection,
 * writes the request body when one is given, reads the response and ends in close from its finally
 * block. The connection and both streams live in static fields, so all HttpClient instances share
 * them, and close resets them to null after each request.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpClient {

    private static HttpConnection conn;

    private static DataInputStream dis;

    private static OutputStream os;

    /**
     * Reads exactly the reported length when it is positive, stopping early at end of stream;
     * otherwise reads until end of stream.
     */
    public byte[] send(String url, String method, byte[] requestData) {
        byte[] data = null;

        System.gc();
        try {
            //打开链接
            openConnection(url, method);
            if (requestData != null) {
                //写入数据
                os = conn.openOutputStream();
                os.write(requestData);
            }
            //读取返回信息
            dis = conn.openDataInputStream();
            // getLength gives -1 when the server sends no length, which leads to the unbounded
            // read branch.
            int max = (int) conn.getLength();
            if (conn.getResponseCode() == 200) {
                int index = 0;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (max > 0) {//如果知道数据大小
                    int ch;
                    while (index < max) {
                        if ((ch = dis.read()) != -1) {
                            baos.write(ch);
                        } else {
                            break;
                        }
                        index++;
                    }
                } else { //没有指定长度,一边读一边加长。
                    int ch;
                    while ((ch = dis.read()) != -1) {
                        baos.write(ch);
                    }
                }
                data = baos.toByteArray();
                baos.close();
                baos = null;
            } else {
                // Turning a bad status into an IOException sends it to the same null result as a
                // network failure, so a 404 also returns null.
                throw new IOException(String.valueOf(conn.getResponseCode()));
            }
        } catch (IOException e) {
            data = null;
        } catch (Error err) {
            data = null;
        } finally {
            close();
        }

        return data;
    }

    private void openConnection(String url, String method) throws IOException {
        // With connectionMode 0 the URL is opened as given. Otherwise the request goes to a fixed
        // gateway, with the real host in X-Online-Host, always as POST.
        if (MainApp.connectionMode == 0) {
            // The third argument asks the connection to throw timeout exceptions.
            conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            conn.setRequestMethod(method);

        } else {
            String path = null;
            String host = null;
            int num = url.indexOf("/", 7);
            path = url.substring(num + 1);//主机名之后的路径
            host = url.substring(7, num);//主机名
            conn = (HttpConnection) Connector.open("http://10.0.0.172:80/" + path, Connector.READ_WRITE);
            conn.setRequestProperty("X-Online-Host", host);//放入真实主机地址
            conn.setRequestMethod("POST");
        }

    }

    /**
     * Closes the connection and its streams.
     */
    public void close() {
        // Close failures are swallowed and the finally block clears all three fields, so the next
        // send starts from nulls even if a close threw.
        try {
            if (conn != null) {
                conn.close();
            }
            if (dis != null) {
                dis.close();
            }
            if (os != null) {
                os.close();
            }
        } catch (Exception e) {

        } finally {
            conn = null;
            dis = null;
            os = null;
        }
    }
}
