/*
 * Stand-in for the phone's SMS service. MicroEmulator looks up this class for the sms:// scheme;
 * the one in microemu-jsr-120 opens nothing, so every send fails. This one must come before that
 * jar on the classpath. It really takes the message and prints its address and text; nothing is
 * sent to a network and nothing is billed.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String addr) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        TextSms m = new TextSms();
        m.setAddress(addr);
        return m;
    }

    public int numberOfSegments(Message msg) {
        // Always one segment in this stub, whereas JSR 120 reports how many segments the message
        // would need.
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("receiving is not supported");
    }

    public void send(Message msg) throws IOException {
        if (address == null) {
            throw new IOException("connection is closed");
        }
        if (!(msg instanceof TextSms) || msg.getAddress() == null) {
            throw new IOException("no address");
        }
        System.out.println("SMS to " + msg.getAddress() + ": " + ((TextSms) msg).getPayloadText());
    }

    /**
     * The listener is dropped here, unlike JSR 120, which registers it for incoming messages.
     */
    public void setMessageListener(MessageListener l) {
    }

    public void close() {
        address = null;
    }
}
