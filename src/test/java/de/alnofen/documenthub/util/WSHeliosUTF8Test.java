/*
 * Tests of WSHeliosUTF8Encoder and WSHeliosUTF8Decoder: the encoder writes a slash in a display
 * name as ^2f, and decoding must give back every sample name unchanged. The decoder must also read
 * stored escapes, leave plain text alone and pass null through.
 */
package de.alnofen.documenthub.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WSHeliosUTF8Test {
    private final WSHeliosUTF8Encoder encoder = new WSHeliosUTF8Encoder();
    private final WSHeliosUTF8Decoder decoder = new WSHeliosUTF8Decoder();

    @Test
    public void displayNamesSurviveTheStoredForm() {
        assertEquals("Q1^2fQ2 ä:b.pdf", encoder.format("Q1/Q2 ä:b.pdf"));
        // The samples include a literal caret, a caret not followed by two hex digits, an escape
        // cut short at the end, control characters, and a character outside the BMP; each must
        // survive the round trip.
        for (String name : new String[]{"Q1/Q2 ä:b.pdf", "x^2fy", "a^b", "tab\tnew\nline", "end^4", "€/😀"}) {
            assertEquals(name, decoder.format(encoder.format(name)));
        }
    }

    @Test
    public void decoderReadsWireNamesAndPassesTheRest() {
        assertEquals("a/b.txt", decoder.format("a^2fb.txt"));
        assertEquals("ä.txt", decoder.format("^c3^a4.txt"));
        // Upper-case hex after the caret is accepted as well as lower-case.
        assertEquals("x:y", decoder.format("x^3Ay"));
        assertEquals("ÿ", decoder.format("^ff"));
        assertEquals("Reports/2024", decoder.format("Reports/2024"));
        assertEquals("plain name.txt", decoder.format("plain name.txt"));
        assertNull(decoder.format(null));
    }
}
