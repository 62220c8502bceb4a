/*
 * Builds a MultipartRequest whose only byte part is a small file of non-text bytes. It checks that
 * getBody writes the part's headers, then the bytes unchanged, then the closing boundary, using
 * the boundary that getBodyContentType announces.
 */
package com.fenratix.posfinance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultipartRequestTest {

    @Test
    public void bodyHoldsEachFilePartByteForByteThenTheClosingBoundary() throws Exception {
        // The zero, the carriage return, the line feed and the high bytes would not survive a text
        // re-encoding, so any such step in the body would show up.
        final byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, '\r', '\n', (byte) 0xff};
        MultipartRequest request = new MultipartRequest(Request.Method.POST, Config.URL, response -> { }, error -> { }) {
            @Override
            protected Map<String, DataPart> getByteData() {
                return Collections.singletonMap("avatar", new DataPart("me.png", image, "image/png"));
            }
        };
        String type = request.getBodyContentType();
        assertTrue(type.startsWith("multipart/form-data; boundary="));
        // The boundary is read back from the header instead of being assumed, so the test holds
        // however the request chooses it.
        String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length());
        // Both sides are decoded as ISO-8859-1, which maps each byte to one character, so
        // comparing the strings compares the bodies byte for byte.
        assertEquals("--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"avatar\"; filename=\"me.png\"\r\n"
                        + "Content-Type: image/png\r\n\r\n"
                        + new String(image, StandardCharsets.ISO_8859_1) + "\r\n"
                        + "--" + boundary + "--\r\n",
                new String(request.getBody(), StandardCharsets.ISO_8859_1));
    }
}
