/*
 * Tests that ReleasingEntity hands its ManagedConnection back once the body is finished, keeping
 * it when reuse is true and shutting it down otherwise, and that EofSensorInputStream tells its
 * StreamListener of eof, close or abort only once. The connection is a dynamic proxy that records
 * each method name, so one list holds the call order across all the entities created in a test.
 */
package net.jalvovia;

import static org.junit.Assert.assertEquals;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ReleasingEntityTest {

    /**
     * Shared by every proxy of this test, in call order.
     */
    private final List<String> calls = new ArrayList<>();

    /** The library's caller hands in the connection; this one records what it is told. */
    private ManagedConnection connection() {
        return (ManagedConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ManagedConnection.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    // Boolean methods such as isOpen answer true, so the entity sees an open
                    // connection; every other call returns null.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
    }

    private ReleasingEntity entity(boolean reuse) throws Exception {
        return new ReleasingEntity(new StringEntity("body"), connection(), reuse);
    }

    @Test
    public void handsTheConnectionBackOnceWhenTheContentIsDone() throws Exception {
        // With reuse, markReusable then release; without, shutdownConnection then release.
        entity(true).consumeContent();
        entity(false).writeTo(new ByteArrayOutputStream());
        InputStream eof = entity(true).getContent();
        // Reading to -1 releases the connection at eof, so the close after it adds no call.
        while (eof.read() != -1) { }
        eof.close();
        entity(false).getContent().close();
        // Closing before eof first asks isOpen, then keeps the connection because reuse is true.
        entity(true).getContent().close();
        ((EofSensorInputStream) entity(true).getContent()).abort();
        // Aborting reaches the connection as a single abort, with no release.
        assertEquals(List.of("markReusable", "release", "shutdownConnection", "release",
                "markReusable", "release", "shutdownConnection", "release",
                "isOpen", "markReusable", "release", "abort"), calls);
    }

    @Test
    public void sensorTellsEachEventOnce() throws Exception {
        List<String> events = new ArrayList<>();
        StreamListener listener = new StreamListener() {
            public boolean onClosed(InputStream wrapped) { events.add("closed"); return true; }
            public boolean onEof(InputStream wrapped) { events.add("eof"); return true; }
            public boolean onAbort(InputStream wrapped) { events.add("abort"); return true; }
        };
        // One zero byte: the first read gives 0, the next gives eof.
        EofSensorInputStream read = new EofSensorInputStream(new ByteArrayInputStream(new byte[1]), listener);
        assertEquals(0, read.read());
        assertEquals(-1, read.read());
        // A repeated -1 and the later close report nothing more.
        assertEquals(-1, read.read());
        read.close();
        EofSensorInputStream closed = new EofSensorInputStream(new ByteArrayInputStream(new byte[1]), listener);
        closed.close();
        // A second close reports nothing.
        closed.close();
        EofSensorInputStream aborted = new EofSensorInputStream(new ByteArrayInputStream(new byte[1]), listener);
        aborted.abort();
        // close after abort adds nothing.
        aborted.close();
        assertEquals(List.of("eof", "closed", "abort"), events);
    }
}
