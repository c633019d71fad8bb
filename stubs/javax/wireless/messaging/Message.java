/*
 * Stand-in for JSR-120 javax.wireless.messaging.Message (the members this program calls).
 */
package javax.wireless.messaging;

import java.util.Date;

public interface Message {
    String getAddress();

    void setAddress(String address);

    Date getTimestamp();
}
