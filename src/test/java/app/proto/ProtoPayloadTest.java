/*
 * Checks ProtoPayload's protobuf bytes: no payload writes nothing, and an empty Payload writes tag
 * 0x0A (field 1, length-delimited) with length 0.
 */
package app.proto;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ProtoPayloadTest {

    @Test
    public void writesThePayloadAsField1() {
        assertArrayEquals(new byte[0], ProtoPayload.builder().build().toByteArray());
        assertArrayEquals(new byte[]{0x0A, 0x00}, ProtoPayload.builder().setPayload(new Payload()).build().toByteArray());
    }
}
