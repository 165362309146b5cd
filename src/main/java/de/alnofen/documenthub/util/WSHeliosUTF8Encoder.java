/*
 * Escapes a name so that WSHeliosUTF8Decoder gives it back unchanged: each character is either
 * copied or written as ^ followed by its code in two hex digits.
 */
package de.alnofen.documenthub.util;

/**
 * Turns a display name into a stored or wire name: '/' becomes ^2f, control characters become ^
 * and two hex digits, and a '^' that would read as such an escape becomes ^5e. Everything else,
 * non-ASCII included, stays as it is.
 */
public class WSHeliosUTF8Encoder {

    public String format(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '/' || c < 0x20 || c == 0x7f
                    || (c == '^' && i + 2 < name.length() && isHex(name.charAt(i + 1)) && isHex(name.charAt(i + 2)))) {
                sb.append('^');
                // Only characters below 0x80 reach this branch, so two hex digits always suffice;
                // Character.forDigit writes them in lowercase.
                sb.append(Character.forDigit((c >> 4) & 0xf, 16));
                sb.append(Character.forDigit(c & 0xf, 16));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) != -1 && c < 0x80;
    }
}
