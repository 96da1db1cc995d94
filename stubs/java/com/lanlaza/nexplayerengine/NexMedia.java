/*
 * Part of the stand-in for the native media engine (see NexPlayer): reads the content that the player
 * or the offline store is given and describes it. It understands HLS master and media playlists and
 * MP4 (ISO BMFF) files. Files are read from disk, URLs through java.net.URL with the player's HTTP
 * headers; only servers on this machine's loopback exist here.
 */
package com.lanlaza.nexplayerengine;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NexMedia {
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    /**
     * One video track: a variant of a master playlist, or the content itself.
     */
    static final class Track {
        int bandwidth;
        int width;
        int height;
        float frameRate;
        boolean iFrame;
        /**
         * Its media playlist; null when the content itself is the media.
         */
        URI uri;
        NexMedia media;
    }

    /**
     * An alternative audio or subtitle stream.
     */
    static final class Rendition {
        boolean audio;
        String name;
        String language;
        boolean isDefault;
    }

    static final class Segment {
        URI uri;
        int start;
        int duration;
    }

    final URI mBase;
    final byte[] mData;
    final ArrayList<Track> mTracks = new ArrayList<Track>();
    final ArrayList<Rendition> mRenditions = new ArrayList<Rendition>();
    final ArrayList<Segment> mSegments = new ArrayList<Segment>();
    /**
     * ms: the sum of the segments, or the MP4's own duration.
     */
    int mDuration;
    /**
     * False for a playlist without #EXT-X-ENDLIST, which is live.
     */
    boolean mEnded;
    /**
     * True when an #EXT-X-KEY or #EXT-X-SESSION-KEY has a METHOD other than NONE: it needs a licence.
     */
    boolean mKeyed;

    private NexMedia(URI base, byte[] data) {
        mBase = base;
        mData = data;
    }

    static URI toUri(String path) {
        return path.startsWith("http") ? URI.create(path) : new File(path).toURI();
    }

    /**
     * Each header is "Name: value".
     */
    static byte[] read(URI uri, List<String> headers) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return Files.readAllBytes(Paths.get(uri));
        }
        URLConnection connection = uri.toURL().openConnection();
        for (String header : headers) {
            int colon = header.indexOf(':');
            connection.setRequestProperty(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Reads length bytes from offset without moving the descriptor; a negative length reads to the
     * end. The descriptor stays open: it belongs to the caller.
     */
    @SuppressWarnings("resource")
    static byte[] read(FileDescriptor fd, long offset, long length) throws IOException {
        FileChannel channel = new FileInputStream(fd).getChannel();
        ByteBuffer buffer = ByteBuffer.allocate((int) (length < 0 ? channel.size() - offset : length));
        while (buffer.hasRemaining() && channel.read(buffer, offset + buffer.position()) > 0) {
        }
        return buffer.array();
    }

    /**
     * Null when the data is neither a playlist nor an MP4 file. base resolves the playlist's URIs and
     * may be null for content read from a descriptor.
     */
    static NexMedia parse(byte[] data, URI base) {
        NexMedia media = new NexMedia(base, data);
        String text = new String(data, StandardCharsets.UTF_8).replace("\uFEFF", "");
        if (text.startsWith("#EXTM3U")) {
            media.parsePlaylist(text);
        } else if (!media.parseMp4(ByteBuffer.wrap(data))) {
            return null;
        }
        if (media.mTracks.isEmpty()) {
            Track track = new Track();
            track.media = media;
            media.mTracks.add(track);
        }
        return media;
    }

    /**
     * The track's media playlist, read once.
     */
    NexMedia mediaOf(Track track, List<String> headers) throws IOException {
        // Read once and never reloaded, so a live playlist stops growing here, where an HLS player
        // refreshes it.
        if (track.media == null) {
            NexMedia media = parse(read(track.uri, headers), track.uri);
            if (media == null) {
                throw new IOException("Not a media playlist: " + track.uri);
            }
            track.media = media;
        }
        return track.media;
    }

    /**
     * The index of the segment that holds ms, or -1 before the first.
     */
    int segmentAt(long ms) {
        int index = -1;
        while (index + 1 < mSegments.size() && mSegments.get(index + 1).start <= ms) {
            index++;
        }
        return index;
    }

    private void parsePlaylist(String text) {
        HashMap<String, String> streamInf = null;
        float segmentSeconds = 0;
        for (String line : text.split("\\r?\\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                streamInf = attributes(line);
            } else if (line.startsWith("#EXT-X-I-FRAME-STREAM-INF:")) {
                HashMap<String, String> attributes = attributes(line);
                addTrack(attributes, resolve(attributes.get("URI")), true);
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                HashMap<String, String> attributes = attributes(line);
                String type = attributes.get("TYPE");
                if ("AUDIO".equals(type) || "SUBTITLES".equals(type)) {
                    Rendition rendition = new Rendition();
                    rendition.audio = "AUDIO".equals(type);
                    rendition.name = attributes.get("NAME");
                    rendition.language = attributes.get("LANGUAGE");
                    rendition.isDefault = "YES".equals(attributes.get("DEFAULT"));
                    mRenditions.add(rendition);
                }
            } else if (line.startsWith("#EXTINF:")) {
                segmentSeconds = Float.parseFloat(line.substring(8).split(",")[0].trim());
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                mEnded = true;
            } else if (line.startsWith("#EXT-X-KEY:") || line.startsWith("#EXT-X-SESSION-KEY:")) {
                mKeyed |= !"NONE".equals(attributes(line).get("METHOD"));
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                if (streamInf != null) {
                    addTrack(streamInf, resolve(line), false);
                    streamInf = null;
                } else {
                    Segment segment = new Segment();
                    segment.uri = resolve(line);
                    segment.start = mDuration;
                    segment.duration = Math.round(segmentSeconds * 1000);
                    mSegments.add(segment);
                    mDuration += segment.duration;
                }
            }
        }
    }

    private void addTrack(HashMap<String, String> attributes, URI uri, boolean iFrame) {
        Track track = new Track();
        track.bandwidth = Integer.parseInt(attributes.getOrDefault("BANDWIDTH", "0"));
        String[] resolution = attributes.getOrDefault("RESOLUTION", "0x0").split("x");
        track.width = Integer.parseInt(resolution[0]);
        track.height = Integer.parseInt(resolution[1]);
        track.frameRate = Float.parseFloat(attributes.getOrDefault("FRAME-RATE", "0"));
        track.iFrame = iFrame;
        track.uri = uri;
        mTracks.add(track);
    }

    private URI resolve(String reference) {
        return mBase == null ? URI.create(reference) : mBase.resolve(reference);
    }

    private static HashMap<String, String> attributes(String line) {
        HashMap<String, String> attributes = new HashMap<String, String>();
        Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (matcher.find()) {
            attributes.put(matcher.group(1), matcher.group(2).replace("\"", ""));
        }
        return attributes;
    }

    /**
     * An MP4 file's duration is moov/mvhd's duration over its timescale. Each moov/trak whose
     * mdia/hdlr is "vide" is a video track of its tkhd's width and height (16.16 fixed point) at the
     * file's mean bitrate; each "soun" trak is an audio stream.
     */
    private boolean parseMp4(ByteBuffer file) {
        ByteBuffer moov = box(file, "moov");
        ByteBuffer mvhd = moov == null ? null : box(moov, "mvhd");
        if (mvhd == null || mvhd.limit() < 20) {
            return false;
        }
        boolean version1 = mvhd.get(0) == 1;
        long timescale = mvhd.getInt(version1 ? 20 : 12) & 0xFFFFFFFFL;
        long duration = version1 ? mvhd.getLong(24) : mvhd.getInt(16) & 0xFFFFFFFFL;
        if (timescale == 0) {
            return false;
        }
        mDuration = (int) (duration * 1000 / timescale);
        mEnded = true;
        for (ByteBuffer trak : boxes(moov, "trak")) {
            ByteBuffer tkhd = box(trak, "tkhd");
            ByteBuffer mdia = box(trak, "mdia");
            ByteBuffer hdlr = mdia == null ? null : box(mdia, "hdlr");
            String handler = hdlr == null ? null : fourCC(hdlr, 8);
            if ("vide".equals(handler) && tkhd != null) {
                int size = tkhd.get(0) == 1 ? 88 : 76;
                Track track = new Track();
                track.width = tkhd.getInt(size) >>> 16;
                track.height = tkhd.getInt(size + 4) >>> 16;
                track.bandwidth = (int) (mData.length * 8000L / mDuration);
                track.media = this;
                mTracks.add(track);
            } else if ("soun".equals(handler)) {
                Rendition audio = new Rendition();
                audio.audio = true;
                audio.isDefault = true;
                mRenditions.add(audio);
            }
        }
        return true;
    }

    private static String fourCC(ByteBuffer buffer, int position) {
        byte[] name = new byte[4];
        buffer.get(position, name);
        return new String(name, StandardCharsets.ISO_8859_1);
    }

    /**
     * The payload of the first box of that type among parent's children, or null.
     */
    private static ByteBuffer box(ByteBuffer parent, String type) {
        List<ByteBuffer> boxes = boxes(parent, type);
        return boxes.isEmpty() ? null : boxes.get(0);
    }

    /**
     * The payloads of the boxes of that type among parent's children, up to the first malformed one.
     */
    private static List<ByteBuffer> boxes(ByteBuffer parent, String type) {
        List<ByteBuffer> boxes = new ArrayList<ByteBuffer>();
        int position = 0;
        while (position + 8 <= parent.limit()) {
            long size = parent.getInt(position) & 0xFFFFFFFFL;
            int header = 8;
            if (size == 1 && position + 16 <= parent.limit()) {
                size = parent.getLong(position + 8);
                header = 16;
            } else if (size == 0) {
                size = parent.limit() - position;
            }
            if (size < header || position + size > parent.limit()) {
                break;
            }
            if (type.equals(fourCC(parent, position + 4))) {
                boxes.add(parent.slice(position + header, (int) size - header));
            }
            position += size;
        }
        return boxes;
    }
}
