/*
 * Stand-in for JSR-205 javax.wireless.messaging.MultipartMessage (the members this program calls).
 */
package javax.wireless.messaging;

public interface MultipartMessage extends Message {
    void addMessagePart(MessagePart part) throws SizeExceededException;

    void setSubject(String subject);
}
