package app.proto;

/** The message ProtoPayload carries at tag 1; it has no fields, so it encodes as zero bytes. */
public final class Payload {}
