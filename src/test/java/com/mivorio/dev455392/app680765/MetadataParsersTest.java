/*
 * Checks two metadata parsers: ShoutcastInfo.parse on a comma-separated status page, and
 * StreamInfoTask.fromHeaders on stream header values, including input that gives no information or
 * cannot be read as numbers.
 */
package com.mivorio.dev455392.app680765;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataParsersTest {

    @Test
    public void statusPageKeepsCommasInTheSongTitleAndRefusesWhatIsNoStatusPage() {
        // Only the first six commas split fields, so the song title keeps its inner comma; the
        // fifth field gives uniqueListeners 5 and the sixth gives bitrate 128.
        ShoutcastInfo info = ShoutcastInfo.parse("<HTML><BODY>3,1,7,32,5,128,Tones, part one</BODY></HTML>");
        assertEquals("Tones, part one", info.getSongTitle());
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);

        assertNull(ShoutcastInfo.parse("<html><body>Not found</body></html>"));
        // A non-numeric value in a numeric field makes the whole page invalid, so parse returns
        // null.
        assertNull(ShoutcastInfo.parse("<html><body>3,1,x,32,5,128,Song</body></html>"));
        assertNull(ShoutcastInfo.parse(null));
    }

    @Test
    public void streamHeadersWithoutIcyFieldsGiveNoInformation() {
        // With no headers the shared empty() instance is returned itself, so assertSame holds.
        assertSame(ShoutcastInfo.empty(), StreamInfoTask.fromHeaders(null, null));
        ShoutcastInfo info = StreamInfoTask.fromHeaders("Mivorio Live", "64,64");
        assertEquals("Mivorio Live", info.getSongTitle());
        assertEquals(64, info.bitrate);
        // A bitrate that is not a number gives 0 and not an exception; "64,64" yields 64.
        assertEquals(0, StreamInfoTask.fromHeaders("Live", "fast").bitrate);
    }
}
