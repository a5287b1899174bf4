/*
 * Checks that the builder's limits appear in toString and that DEFAULT, which sets none, prints -1
 * for both.
 */
package app.http;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageConstraintsTest {

    @Test
    public void buildsConstraintsWithUnlimitedDefaults() {
        MessageConstraints set = MessageConstraints.builder().setMaxLineLength(8192).setMaxHeaderCount(100).build();
        assertEquals("[maxLineLength=8192, maxHeaderCount=100]", set.toString());
        assertEquals("[maxLineLength=-1, maxHeaderCount=-1]", MessageConstraints.DEFAULT.toString());
    }
}
