/*
 * Acts as an SMS network for the tests. accept registers one shared instance with the emulator's
 * ImplFactory for the sms scheme, so each sms connection the game opens comes from open below, and
 * its send appends address and text to sent. Both the list and the registration are static. A test
 * clears sent itself and must pair accept with close.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * A test's own SMS centre: between accept() and close(), "sms://" connections send into the list
 * sent ("address|text"), so payment prompts are paid. Otherwise every send fails.
 */
public class SmsCenter implements ConnectorDelegate {
    /**
     * Shared by all tests and never cleared here; RulesTest empties it before counting.
     */
    public static final Vector sent = new Vector();

    /**
     * Kept as one instance so close unregisters the very object accept registered.
     */
    private static final SmsCenter center = new SmsCenter();

    public static void accept() {
        ImplFactory.registerGCF("sms", center);
    }

    public static void close() {
        ImplFactory.unregistedGCF("sms", center);
    }

    /**
     * name is the whole connection string, and newMessage(type) uses it as the address, so each
     * entry in sent begins with the URL the game opened.
     */
    public Connection open(final String name) {
        return new MessageConnection() {
            public Message newMessage(String type) {
                return newMessage(type, name);
            }

            public Message newMessage(String type, final String address) {
                return new TextMessage() {
                    String text;

                    public void setPayloadText(String data) {
                        text = data;
                    }

                    public String getPayloadText() {
                        return text;
                    }

                    public String getAddress() {
                        return address;
                    }

                    // Ignored: the address stays the one fixed when the message was made.
                    public void setAddress(String addr) {
                    }

                    public Date getTimestamp() {
                        return null;
                    }
                };
            }

            // Assumes a TextMessage, the only kind newMessage here makes.
            public void send(Message msg) {
                sent.addElement(msg.getAddress() + "|" + ((TextMessage) msg).getPayloadText());
            }

            // Nothing is ever received: receive gives null, listeners are dropped and every
            // message counts as one segment.
            public Message receive() {
                return null;
            }

            public void setMessageListener(MessageListener l) {
            }

            public int numberOfSegments(Message msg) {
                return 1;
            }

            public void close() {
            }
        };
    }

    /**
     * Mode and timeouts make no difference.
     */
    public Connection open(String name, int mode) {
        return open(name);
    }

    public Connection open(String name, int mode, boolean timeouts) {
        return open(name);
    }

    /**
     * Stream access is not offered, and all four stream openers give null.
     */
    public DataInputStream openDataInputStream(String name) {
        return null;
    }

    public DataOutputStream openDataOutputStream(String name) {
        return null;
    }

    public InputStream openInputStream(String name) {
        return null;
    }

    public OutputStream openOutputStream(String name) {
        return null;
    }
}
