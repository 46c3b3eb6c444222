/*
 * Registers itself for the sms scheme; each open gives a new send-only connection that prints each
 * sent message as one line on standard output.
 */
package sms;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stand-in for the phone's text-message network, which cannot be had here. MicroEmulator loads
 * it with --impl sms.SmsNetwork; it serves the sms scheme and delivers each message by writing
 * one line, "SMS to ADDRESS: TEXT", on standard output.
 */
public class SmsNetwork extends ConnectorAdapter implements ImplementationInitialization
{
    public void registerImplementation(Map parameters)
    {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {}

    public void notifyMIDletDestroyed() {}

    public Connection open(String name, int mode, boolean timeouts) throws IOException
    {
        return new SmsConnection();
    }

    static final class SmsConnection implements MessageConnection
    {
        public Message newMessage(String type)
        {
            return new Text();
        }

        public Message newMessage(String type, String address)
        {
            Message message = newMessage(type);
            message.setAddress(address);
            return message;
        }

        public void send(Message message) throws IOException
        {
            Text text = (Text) message;
            System.out.println("SMS to " + text.address + ": " + text.payload);
            System.out.flush();
        }

        /**
         * Fixed at 1 whatever the text's length, where a WMA connection counts the segments the
         * message needs.
         */
        public int numberOfSegments(Message message)
        {
            return 1;
        }

        public Message receive() throws IOException
        {
            throw new IOException("this network only sends");
        }

        public void setMessageListener(MessageListener listener) throws IOException
        {
            throw new IOException("this network only sends");
        }

        public void close() {}
    }

    static final class Text implements TextMessage
    {
        String address;
        String payload;

        public String getAddress() { return address; }
        public void setAddress(String address) { this.address = address; }
        public Date getTimestamp() { return null; }
        public String getPayloadText() { return payload; }
        public void setPayloadText(String text) { payload = text; }
    }
}
