/*
 * Stand-in for JSR-120/205 javax.wireless.messaging.MessageConnection (the members this program
 * calls); multime.io.FakeConnector opens standin.SpoolMessageConnection for sms: and mms: URLs.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";
    String MULTIPART_MESSAGE = "multipart";

    Message newMessage(String type);

    Message newMessage(String type, String address);

    void send(Message msg) throws IOException;

    Message receive() throws IOException;
}
