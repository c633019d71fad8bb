/*
 * Stand-in for JSR-205 javax.wireless.messaging.SizeExceededException.
 */
package javax.wireless.messaging;

import java.io.IOException;

public class SizeExceededException extends IOException {
    public SizeExceededException(String reason) {
        super(reason);
    }
}
