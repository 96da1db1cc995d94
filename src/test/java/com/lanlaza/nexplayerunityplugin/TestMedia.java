/*
 * Builds the small inputs the tests play and writes them to disk. write() saves bytes or UTF-8
 * text under a folder. mp4() lays out a fixed box structure in a zero-filled buffer.
 * mediaPlaylist() and id3() with text() produce an HLS playlist and ID3v2.3 tag bytes. serve() and
 * url() then expose such files over HTTP on loopback, so a test can open the same files by URL
 * instead of by path.
 */
package com.lanlaza.nexplayerunityplugin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

/**
 * Media that the tests write: MP4 files, HLS playlists, ID3 tags, and a server on loopback.
 */
final class TestMedia {
    static File write(File dir, String name, byte[] data) throws IOException {
        File file = new File(dir, name);
        // This lets names with subfolders, such as "a/seg0.ts", work. Its result is ignored, so a
        // folder that can't be made only shows up when Files.write throws.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    static File write(File dir, String name, String text) throws IOException {
        return write(dir, name, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * ftyp, then moov holding a version 0 mvhd with a timescale of 1000 and a trak per handler:
     * "vide" (a 640x480 tkhd) or "soun".
     */
    static byte[] mp4(int durationMs, String... handlers) {
        // The sizes are a 16-byte ftyp, an 8-byte moov header, a 108-byte mvhd and 140 bytes per
        // trak. For mp4(1000, "vide", "soun") that is 16 + 8 + 108 + 280 = 412 bytes.
        // ByteBuffer.allocate zero-fills, so every field skipped by position() below reads as
        // zero.
        ByteBuffer file = ByteBuffer.allocate(16 + 8 + 108 + 140 * handlers.length);
        // The box holds the size, the type, the major brand "isom" and a minor version of 0, with
        // no compatible brands.
        file.putInt(16).put(ascii("ftypisom")).putInt(0);
        file.putInt(8 + 108 + 140 * handlers.length).put(ascii("moov"));
        // The mvhd header, its version and flags, and its creation and modification times, all
        // zero.
        file.putInt(108).put(ascii("mvhd")).putInt(0).putInt(0).putInt(0);
        // With a timescale of 1000 the duration counts milliseconds. The jump to offset 132 leaves
        // the last 80 bytes of the 108-byte mvhd zero.
        file.putInt(1000).putInt(durationMs).position(16 + 8 + 108);
        for (String handler : handlers) {
            file.putInt(140).put(ascii("trak"));
            // The tkhd is 92 bytes: the 8-byte header, 76 zero bytes skipped, then width and
            // height. These last 8 bytes are 16.16 fixed point, so 640 is written as 640 << 16.
            file.putInt(92).put(ascii("tkhd")).position(file.position() + 76);
            file.putInt(640 << 16).putInt(480 << 16);
            // The 40-byte mdia holds a 32-byte hdlr: header, zero version and flags, zero
            // pre_defined, then the handler type. The handler must be exactly four characters, or
            // the boxes after it no longer sit at their declared sizes.
            file.putInt(40).put(ascii("mdia")).putInt(32).put(ascii("hdlr")).putInt(0).putInt(0).put(ascii(handler));
            file.position(file.position() + 12);
        }
        return file.array();
    }

    /**
     * ISO-8859-1 turns each char below 256 into one byte, so a four-character box type stays four
     * bytes.
     */
    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * A media playlist of segments seg0.ts, seg1.ts, ... of segmentMs each; live without the end
     * tag.
     */
    static String mediaPlaylist(int segments, int segmentMs, boolean ended, String extraTags) {
        // TARGETDURATION is always 2, whatever segmentMs is. extraTags is put in as given, so a
        // non-empty value must end with a newline. For example, mediaPlaylist(2, 500, true, "")
        // gives two "#EXTINF:0.5," entries for seg0.ts and seg1.ts, then the end tag.
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n" + extraTags);
        for (int i = 0; i < segments; i++) {
            // Float division prints the length in seconds: 500 gives "0.5" and 2000 gives "2.0".
            playlist.append("#EXTINF:").append(segmentMs / 1000f).append(",\nseg").append(i).append(".ts\n");
        }
        return playlist.append(ended ? "#EXT-X-ENDLIST\n" : "").toString();
    }

    /**
     * An ID3v2.3 tag; each frame is its ID and its payload.
     */
    static byte[] id3(Object... idAndPayload) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // The arguments alternate a String ID and a byte[] payload. An odd count throws
        // ArrayIndexOutOfBoundsException, and swapped types throw ClassCastException.
        for (int i = 0; i < idAndPayload.length; i += 2) {
            byte[] payload = (byte[]) idAndPayload[i + 1];
            frames.writeBytes(((String) idAndPayload[i]).getBytes(StandardCharsets.ISO_8859_1));
            // In the frame header, putInt fills the first 4 of the 6 bytes with the big-endian
            // size, and the 2 flag bytes stay zero. In ID3v2.3 the frame size is a plain integer,
            // not syncsafe.
            frames.writeBytes(ByteBuffer.allocate(6).putInt(payload.length).array());
            frames.writeBytes(payload);
        }
        int size = frames.size();
        // The tag size is syncsafe, 7 bits per byte. For example, 300 frame bytes give 0, 0, 2,
        // 44, since 300 = 2 * 128 + 44. Only sizes below 2^28 fit.
        byte[] header = {'I', 'D', '3', 3, 0, 0,
                (byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F), (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F)};
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.writeBytes(header);
        tag.writeBytes(frames.toByteArray());
        return tag.toByteArray();
    }

    /**
     * A text frame's payload: the ID3 encoding byte, then the text in that encoding.
     */
    static byte[] text(int encoding, String text) {
        // The index is the ID3 encoding byte: 0 is Latin-1, 1 is UTF-16, which Java writes with a
        // big-endian byte-order mark, 2 is UTF-16BE and 3 is UTF-8. Any other value throws
        // ArrayIndexOutOfBoundsException.
        String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(encoding);
        payload.writeBytes(text.getBytes(java.nio.charset.Charset.forName(charsets[encoding])));
        return payload.toByteArray();
    }

    /**
     * Serves the files under root on loopback; each request goes to onRequest first.
     */
    static HttpServer serve(File root, Consumer<HttpExchange> onRequest) throws IOException {
        // Port 0 makes the system pick a free port, which url() reads back. A backlog of 0 means
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // No executor is set, so this callback and the file read run on the server's own
            // thread, not the test's. A callback that blocks holds up every later request.
            onRequest.accept(exchange);
            File file = new File(root, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A length of -1 sends no body, whereas 0 would mean chunked. So a missing file gives
            // a 404 with no body, and an empty file gives a 200 with no body.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        // A slash is added before path, so path should not start with one.
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/" + path;
    }
}
