/*
 * Checks the event a push message makes the app post to /api/1/event once the terms are accepted.
 * A message with no title gives push_no_op, one whose ftp icon link ends in a ClassCastException
 * gives push_error, and a normal message gives push_displayed. Messages are delivered through
 * PushTest.deliver, and notification 1337 is checked with PushTest.posted.
 */
package com.jallevex.apptray.dev.push;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jallevex.apptray.dev.Phone;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J15 after the terms are accepted: the tags of shown, skipped and failed messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTagsTest {

    @BeforeClass
    public static void server() throws Exception {
        Phone.startServer();
    }

    /** The event the app tagged under this name, once the stand-in has it. */
    private static String tagged(String name) {
        // Polls the recorded requests until a POST to /api/1/event carries event=name, then
        // returns the first recorded line with that event.
        Phone.runUntil(() -> Phone.server.requests().stream().anyMatch(line -> line.startsWith("POST /api/1/event ") && line.contains("event=" + name)));
        return Phone.server.requests().stream().filter(line -> line.contains("event=" + name)).findFirst().get();
    }

    @Test
    public void messagesAreTaggedShownSkippedOrFailed() {
        Tos.accept();
        PushTest.deliver("ClickType", "AppStore", "message", "no title", "AppID", "com.example.notes");
        assertTrue(tagged("push_no_op").contains("com.example.notes"));
        // A message with no title is tagged but posts no notification.
        assertNull(PushTest.posted(1337));

        PushTest.deliver("ClickType", "AppStore", "NotificationTitle", "Notes", "IconLink", "ftp://" + Phone.server.host() + "/icon.png");
        // The ftp icon link fails with a ClassCastException, which is tagged push_error, and again
        // nothing is posted.
        assertTrue(tagged("push_error").contains("ClassCastException"));
        assertNull(PushTest.posted(1337));

        PushTest.deliver("ClickType", "AppStore", "NotificationTitle", "Notes");
        tagged("push_displayed");
        assertNotNull(PushTest.posted(1337));
    }
}
