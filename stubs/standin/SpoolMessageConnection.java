/*
 * Stand-in for a phone's SMS/MMS network behind the JSR-120/205 MessageConnection: a loopback
 * "network" in a spool folder that every JVM naming it shares.
 *
 * System properties: wireless.messaging.spool (the folder; default <java.io.tmpdir>/wireless-spool)
 * and wireless.messaging.number (this phone's own number; default 5550000).
 * Layout:
 *   <spool>/<to>/sms/<port>/<millis>-<id>.sms  a text message: header lines "From: sms://<sender>",
 *       "To: ...", "Date: <millis>", an empty line, then the text (UTF-8).
 *   <spool>/<to>/mms/<appId>/<millis>-<id>/    a multipart message: message.txt (From, To, Subject,
 *       Date, one "Part: <file> <MIME type> <content id>" line a part) and one file a part.
 * <to> is the number or e-mail address, <port>/<appId> "inbox" when the URL has none; characters
 * other than letters, digits and +-.@_ (and a leading dot) become _. A receiver on sms://:PORT
 * takes, reads and deletes the oldest file of <spool>/<own number>/sms/PORT/. A file dropped in by
 * hand needs no header (then the sender is unknown); write it elsewhere, then move it in.
 */
package standin;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

public final class SpoolMessageConnection implements MessageConnection {

    private final String scheme, host, port; // host null: a receiving (server) connection
    private volatile boolean closed;

    private SpoolMessageConnection(String[] url) {
        scheme = url[0];
        host = url[1];
        port = url[2];
    }

    public static Connection open(String url) {
        String[] u = parse(url);
        if (u[1] == null && u[2] == null) {
            throw new IllegalArgumentException("no address and no port: " + url);
        }
        return new SpoolMessageConnection(u);
    }

    /** scheme://host:port -> {scheme, host or null, port or null} */
    private static String[] parse(String url) {
        int s = url.indexOf("://");
        if (s < 0) {
            throw new IllegalArgumentException("not a messaging URL: " + url);
        }
        String rest = url.substring(s + 3);
        int p = rest.indexOf(':');
        String host = p < 0 ? rest : rest.substring(0, p);
        return new String[]{url.substring(0, s), host.isEmpty() ? null : host, p < 0 ? null : rest.substring(p + 1)};
    }

    private static Path spool() {
        return Paths.get(System.getProperty("wireless.messaging.spool",
                Paths.get(System.getProperty("java.io.tmpdir"), "wireless-spool").toString()));
    }

    private static String ownNumber() {
        return System.getProperty("wireless.messaging.number", "5550000");
    }

    private static String folder(String name) {
        return name == null || name.isEmpty() ? "inbox" : name.replaceAll("^\\.|[^A-Za-z0-9+.@_-]", "_");
    }

    private static String newName() {
        return System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    public Message newMessage(String type) {
        return newMessage(type, host == null ? null : scheme + "://" + host + (port == null ? "" : ":" + port));
    }

    public Message newMessage(String type, String address) {
        if (TEXT_MESSAGE.equals(type)) {
            return new Text(address, null);
        } else if (MULTIPART_MESSAGE.equals(type)) {
            return new Multipart(address);
        }
        throw new IllegalArgumentException("message type not supported: " + type);
    }

    public void send(Message msg) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        String address = msg.getAddress();
        String[] to = parse(address == null ? "" : address);
        if (to[1] == null) {
            throw new IllegalArgumentException("no recipient: " + address);
        }
        boolean text = msg instanceof Text;
        if (!to[0].equals(text ? "sms" : "mms")) {
            throw new IllegalArgumentException("wrong address for this message: " + address);
        }
        Path inbox = spool().resolve(folder(to[1])).resolve(to[0]).resolve(folder(to[2]));
        Files.createDirectories(inbox);
        Path tmp = spool().resolve(".tmp-" + UUID.randomUUID());
        StringBuilder head = new StringBuilder("From: ").append(to[0]).append("://").append(ownNumber())
                .append("\nTo: ").append(address).append("\nDate: ").append(System.currentTimeMillis()).append('\n');
        String name = newName();
        if (text) {
            String body = ((Text) msg).text;
            Files.write(tmp, (head + "\n" + (body == null ? "" : body)).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp, inbox.resolve(name + ".sms"), StandardCopyOption.ATOMIC_MOVE);
        } else {
            Multipart m = (Multipart) msg;
            Files.createDirectories(tmp);
            head.append("Subject: ").append(m.subject).append('\n');
            for (int i = 0; i < m.parts.size(); i++) {
                MessagePart part = m.parts.get(i);
                String file = part.getContentLocation() == null ? "part" + i : folder(part.getContentLocation());
                Files.write(tmp.resolve(file), part.getContent());
                head.append("Part: ").append(file).append(' ').append(part.getMIMEType()).append(' ')
                        .append(part.getContentID()).append('\n');
            }
            Files.write(tmp.resolve("message.txt"), head.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp, inbox.resolve(name), StandardCopyOption.ATOMIC_MOVE);
        }
    }

    /** Blocks until a text message arrives in this phone's inbox for the port, or close(). */
    public Message receive() throws IOException {
        if (host != null) {
            throw new IOException("not a receiving connection");
        }
        Path inbox = spool().resolve(folder(ownNumber())).resolve(scheme).resolve(folder(port));
        Files.createDirectories(inbox);
        while (!closed) {
            String[] names = inbox.toFile().list();
            names = names == null ? new String[0] : names;
            Arrays.sort(names);
            for (String n : names) {
                if (n.startsWith(".") || !Files.isRegularFile(inbox.resolve(n))) {
                    continue;
                }
                Path taken = spool().resolve(".taken-" + UUID.randomUUID());
                try {
                    Files.move(inbox.resolve(n), taken, StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException e) {
                    continue; // another receiver took it
                }
                try {
                    return read(new String(Files.readAllBytes(taken), StandardCharsets.UTF_8));
                } finally {
                    Files.deleteIfExists(taken);
                }
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new InterruptedIOException("interrupted");
            }
        }
        throw new InterruptedIOException("connection closed");
    }

    private static Text read(String s) {
        s = s.replace("\r\n", "\n");
        int b = s.indexOf("\n\n");
        Text t = new Text(null, b < 0 ? s : s.substring(b + 2));
        for (String line : b < 0 ? new String[0] : s.substring(0, b).split("\n")) {
            if (line.startsWith("From: ")) {
                t.address = line.substring(6).trim();
            } else if (line.startsWith("Date: ")) {
                t.time = new Date(Long.parseLong(line.substring(6).trim()));
            }
        }
        return t;
    }

    public void close() {
        closed = true;
    }

    private static class Base implements Message {
        String address;
        Date time;

        public String getAddress() {
            return address;
        }

        public void setAddress(String a) {
            address = a;
        }

        public Date getTimestamp() {
            return time;
        }
    }

    private static final class Text extends Base implements TextMessage {
        String text;

        Text(String address, String text) {
            this.address = address;
            this.text = text;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String t) {
            text = t;
        }
    }

    private static final class Multipart extends Base implements MultipartMessage {
        final List<MessagePart> parts = new ArrayList<>();
        String subject;

        Multipart(String address) {
            this.address = address;
        }

        public void addMessagePart(MessagePart part) {
            parts.add(part);
        }

        public void setSubject(String s) {
            subject = s;
        }
    }
}
