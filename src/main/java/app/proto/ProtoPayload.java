/*
 * Immutable protobuf message with a single Payload field, built through its Builder and serialized
 * by toByteArray. The ProtoField tag marks getPayload as field 1, and toByteArray hands the object
 * to Firebase messaging's ProtoEncoderDoNotUse encoder.
 */
package app.proto;

import protobuf.ProtoField;

public final class ProtoPayload {
    private static final ProtoPayload DEFAULT = new Builder().build();
    private final Payload payload;

    ProtoPayload(Payload payload) {
        this.payload = payload;
    }


    public static Builder builder() {
        return new Builder();
    }

    @ProtoField(tag = 1)
    public Payload getPayload() {
        return payload;
    }

    public final static class Builder {
        private Payload payload = null;

        Builder() {}

        /**
         * Payload stays null unless setPayload was called.
         */
        public ProtoPayload build() {
            return new ProtoPayload(payload);
        }

        public Builder setPayload(Payload payload) {
            this.payload = payload;
            return this;
        }
    }

    public byte[] toByteArray() {return com.google.firebase.messaging.ProtoEncoderDoNotUse.encode(this);}
}
