/*
 * Stand-in for JSR-205 javax.wireless.messaging.MessagePart: one part (content, MIME type, id,
 * file name) of a multipart message.
 */
package javax.wireless.messaging;

public class MessagePart {
    private final byte[] content;
    private final String mimeType, contentId, contentLocation;

    /**
     * This stub drops enc and never checks size. The JSR-205 class keeps the encoding for
     * getEncoding.
     */
    public MessagePart(byte[] contents, String mimeType, String contentId, String contentLocation, String enc)
            throws SizeExceededException {
        if (contents == null || mimeType == null || contentId == null) {
            throw new IllegalArgumentException("content, MIME type and content id are required");
        }
        this.content = contents.clone();
        this.mimeType = mimeType;
        this.contentId = contentId;
        this.contentLocation = contentLocation;
    }

    public byte[] getContent() {
        return content.clone();
    }

    public String getMIMEType() {
        return mimeType;
    }

    public String getContentID() {
        return contentId;
    }

    public String getContentLocation() {
        return contentLocation;
    }
}
