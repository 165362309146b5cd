/*
 * Reverses the escaping done by WSHeliosUTF8Encoder. format walks the name once and collects bytes
 * from consecutive ^hh escapes. It flushes them through appendBytes when an ordinary character or
 * the end of the name is reached. Each run is decoded as UTF-8 on its own, so escapes separated by
 * a plain character never join into one character.
 */
package de.alnofen.documenthub.util;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Turns a stored or wire name into its display name: each ^ with two hex digits becomes that
 * byte, and a run of such bytes is read as UTF-8. null, a real '/' and names without escapes pass
 * unchanged.
 */
public class WSHeliosUTF8Decoder {

    public String format(String name) {
        // With no '^' nothing can be escaped, and the same string object is returned.
        if (name == null || name.indexOf('^') < 0) {
            return name;
        }
        StringBuilder sb = new StringBuilder(name.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int i = 0;
        while (i < name.length()) {
            char c = name.charAt(i);
            // Both digits must exist and be ASCII hex; a '^' near the end or before other
            // characters is copied literally. Example: a^2fb yields the byte 0x2f, so the result
            // is a/b.
            if (c == '^' && i + 2 < name.length()
                    && isHex(name.charAt(i + 1)) && isHex(name.charAt(i + 2))) {
                bytes.write(Character.digit(name.charAt(i + 1), 16) << 4 | Character.digit(name.charAt(i + 2), 16));
                i += 3;
            } else {
                // Pending bytes are flushed before the literal, so their characters keep their
                // place in the output.
                appendBytes(bytes, sb);
                sb.append(c);
                i++;
            }
        }
        appendBytes(bytes, sb);
        return sb.toString();
    }

    private static boolean isHex(char c) {
        // Character.digit also accepts non-ASCII digits; the c < 0x80 test limits it to 0-9, a-f
        // and A-F.
        return Character.digit(c, 16) != -1 && c < 0x80;
    }

    /**
     * Invalid UTF-8 bytes are taken as ISO-8859-1 one by one; the valid sequences around them
     * still decode.
     */
    private static void appendBytes(ByteArrayOutputStream bytes, StringBuilder sb) {
        if (bytes.size() == 0) {
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(bytes.toByteArray());
        bytes.reset();
        // Each byte yields at most one char, either within a UTF-8 sequence or as a Latin-1
        // fallback, so one char per input byte is always enough room.
        CharBuffer out = CharBuffer.allocate(in.remaining());
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        while (in.hasRemaining()) {
            // On an error the decoder stops before the bad bytes; result.length() of them are
            // copied as ISO-8859-1 chars and decoding resumes after them. Example: the single byte
            // 0xff is malformed and is appended as U+00FF.
            CoderResult result = decoder.decode(in, out, true);
            if (result.isError()) {
                for (int i = 0; i < result.length(); i++) {
                    out.put((char) (in.get() & 0xff));
                }
            } else {
                break;
            }
        }
        out.flip();
        sb.append(out);
    }
}
