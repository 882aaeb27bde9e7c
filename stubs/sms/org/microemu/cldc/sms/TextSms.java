/*
 * Stand-in message class for the SMS stand-in Connection: a plain text message.
 */
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

public class TextSms implements TextMessage {

    private String address;
    private String text;
    private Date timestamp;

    public String getAddress() {
        return address;
    }

    public void setAddress(String addr) {
        address = addr;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getPayloadText() {
        return text;
    }

    public void setPayloadText(String data) {
        text = data;
        // In this stub, setting the text also stamps the current time; JSR 120 defines the
        // timestamp as the time the message was sent.
        timestamp = new Date();
    }
}
