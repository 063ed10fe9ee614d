package com.dorsalor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MimeTypeTest {

    private static Header[] type(String value) {
        return new Header[]{new BasicHeader("Date", "x"), new BasicHeader("content-type", value)};
    }

    @Test
    public void mimeAndExtensionFromContentType() {
        assertEquals("image/png", MimeType.getMime(type("image/png; charset=binary")));
        assertEquals("png", MimeType.getExtensao(type("image/png; q=1")));
        assertEquals("jpg", MimeType.getExtensao(type("image/jpeg")));
        assertEquals("jpg", MimeType.getExtensao(type("image/jpg")));
        assertEquals("jpg", MimeType.getExtensao(type("image/jpe")));
        assertEquals("json", MimeType.getExtensao(type("application/json; charset=utf-8")));
        assertEquals("mp3", MimeType.getExtensao(type("audio/mpeg")));
        assertEquals("mp4", MimeType.getExtensao(type("video/mp4")));
        assertNull(MimeType.getExtensao(type("text/html")));

        assertEquals("a1b2.png", MimeType.getFileExtensao("a1b2.tmp", type("image/png")));
        assertEquals("a1b2.jpg", MimeType.getFileExtensao("a1b2", type("image/jpg")));
        assertEquals("a1b2.json", MimeType.getFileExtensao("a1b2.x", type("application/json")));
        assertEquals("a1b2.mp3", MimeType.getFileExtensao("a1b2", type("audio/mpeg")));
        assertNull(MimeType.getFileExtensao("a1b2", type("text/html")));
    }

    @Test
    public void noContentTypeHeaderGivesNothing() {
        Header[] none = {new BasicHeader("Last-Modified", "Tue, 05 Mar 2024 10:00:00 GMT")};
        assertNull(MimeType.getMime(none));
        assertNull(MimeType.getExtensao(none));
        assertNull(MimeType.getFileExtensao("a", none));
        assertNull(MimeType.getMime(new Header[0]));
        assertEquals("Tue, 05 Mar 2024 10:00:00 GMT", MimeType.getLastModified(none));
        assertNull(MimeType.getLastModified(type("image/png")));
    }
}
