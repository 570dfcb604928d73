package com.mivorio.dev445584.app1024500;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Base of the track-info tasks. The screens keep the running one to cancel(true) it; a cancelled
 * task calls back nothing. The tag tasks read ID3 tags here: ID3v2.2 to 2.4 at the start of a file,
 * else ID3v1 in its last 128 bytes when the length is known.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    static final int TIMEOUT_MILLIS = 15000;

    /** The tags of the file that in reads from its start, or null when it carries no tag. */
    static TrackInfo readTags(InputStream in, long length) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        byte[] header = new byte[10];
        data.readFully(header);
        if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
            byte[] tag = new byte[syncsafe(header, 6)];
            data.readFully(tag);
            return readFrames(tag, header[3], (header[5] & 0x40) != 0);
        }
        if (length < 138) {
            return null;
        }
        for (long skip = length - 138; skip > 0; skip--) {
            skip -= data.skip(skip - 1);
            if (data.read() < 0) {
                throw new EOFException();
            }
        }
        byte[] v1 = new byte[128];
        data.readFully(v1);
        if (v1[0] != 'T' || v1[1] != 'A' || v1[2] != 'G') {
            return null;
        }
        TrackInfo info = new TrackInfo();
        info.title = text(v1, 3, 30, "ISO-8859-1");
        info.artist = text(v1, 33, 30, "ISO-8859-1");
        info.album = text(v1, 63, 30, "ISO-8859-1");
        info.year = text(v1, 93, 4, "ISO-8859-1");
        return info;
    }

    private static TrackInfo readFrames(byte[] tag, int version, boolean extendedHeader) {
        TrackInfo info = new TrackInfo();
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        int pos = !extendedHeader ? 0 : version == 3 ? 4 + int32(tag, 0) : syncsafe(tag, 0);
        while (pos >= 0 && pos + headerLength <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, idLength, Charset.forName("ISO-8859-1"));
            int size = version == 2 ? int32(tag, pos + 2) & 0xffffff
                    : version == 4 ? syncsafe(tag, pos + 4) : int32(tag, pos + 4);
            int start = pos + headerLength;
            if (size < 1 || start + size > tag.length) {
                break;
            }
            byte encoding = tag[start];
            String value = text(tag, start + 1, size - 1, encoding == 1 ? "UTF-16"
                    : encoding == 2 ? "UTF-16BE" : encoding == 3 ? "UTF-8" : "ISO-8859-1");
            if (id.equals("TIT2") || id.equals("TT2")) {
                info.title = value;
            } else if (id.equals("TPE1") || id.equals("TP1")) {
                info.artist = value;
            } else if (id.equals("TALB") || id.equals("TAL")) {
                info.album = value;
            } else if (id.equals("TYER") || id.equals("TYE") || id.equals("TDRC")) {
                // TDRC holds a date such as 2019-05-01, of which the year is kept.
                info.year = value != null && value.length() > 4 ? value.substring(0, 4) : value;
            } else if (id.equals("TCON") || id.equals("TCO")) {
                info.genre = value;
            }
            pos = start + size;
        }
        return info;
    }

    /** The text up to its first NUL, trimmed; null when empty. */
    private static String text(byte[] bytes, int start, int length, String charset) {
        String text = new String(bytes, start, length, Charset.forName(charset));
        int end = text.indexOf('\0');
        text = (end >= 0 ? text.substring(0, end) : text).trim();
        return text.isEmpty() ? null : text;
    }

    private static int int32(byte[] b, int pos) {
        return (b[pos] & 0xff) << 24 | (b[pos + 1] & 0xff) << 16 | (b[pos + 2] & 0xff) << 8 | (b[pos + 3] & 0xff);
    }

    private static int syncsafe(byte[] b, int pos) {
        return (b[pos] & 0x7f) << 21 | (b[pos + 1] & 0x7f) << 14 | (b[pos + 2] & 0x7f) << 7 | (b[pos + 3] & 0x7f);
    }
}
