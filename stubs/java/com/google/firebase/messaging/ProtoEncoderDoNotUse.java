/* Stand-in for the protobuf encoder bundled with Firebase messaging: writes a message's @ProtoField getters as protobuf fields. */
package com.google.firebase.messaging;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import protobuf.ProtoField;

public class ProtoEncoderDoNotUse {

    /**
     * Encodes the message's public getters annotated @ProtoField in tag order, skipping nulls:
     * int/long/boolean as varints, String as UTF-8 and any other object as a nested message,
     * both length-delimited.
     */
    public static byte[] encode(Object message) {
        List<Method> getters = new ArrayList<>();
        for (Method m : message.getClass().getMethods()) {
            if (m.isAnnotationPresent(ProtoField.class) && m.getParameterCount() == 0) {
                getters.add(m);
            }
        }
        getters.sort(Comparator.comparingInt(m -> m.getAnnotation(ProtoField.class).tag()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Method m : getters) {
            int tag = m.getAnnotation(ProtoField.class).tag();
            Object value;
            try {
                value = m.invoke(message);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot read field " + tag, e);
            }
            if (value == null) {
                continue;
            }
            if (value instanceof Integer || value instanceof Long) {
                varint(out, tag << 3);
                varint(out, ((Number) value).longValue());
            } else if (value instanceof Boolean) {
                varint(out, tag << 3);
                varint(out, (Boolean) value ? 1 : 0);
            } else {
                byte[] bytes = value instanceof String
                        ? ((String) value).getBytes(StandardCharsets.UTF_8) : encode(value);
                varint(out, tag << 3 | 2);
                varint(out, bytes.length);
                out.write(bytes, 0, bytes.length);
            }
        }
        return out.toByteArray();
    }

    private static void varint(ByteArrayOutputStream out, long v) {
        while ((v & ~0x7FL) != 0) {
            out.write((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.write((int) v);
    }
}
