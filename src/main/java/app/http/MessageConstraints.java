/*
 * Holds two immutable int limits, a maximum line length and a maximum header count. Instances come
 * from the nested Builder, because the constructor is package-private. build() copies the
 * builder's current values into a new instance, so later setter calls leave already built
 * instances unchanged. DEFAULT is built with no setters called, so both of its limits are -1.
 */
package app.http;

public class MessageConstraints implements Cloneable {

    public static final MessageConstraints DEFAULT = new Builder()
            .build();

    public static Builder builder() {
        return new Builder();
    }

    private final int maxLineLength;
    private final int maxHeaderCount;

    MessageConstraints(
            final int maxLineLength,
            final int maxHeaderCount) {
        super();
        this.maxLineLength = maxLineLength;
        this.maxHeaderCount = maxHeaderCount;
    }

    public int getMaxLineLength() {
        return maxLineLength;
    }

    public int getMaxHeaderCount() {
        return maxHeaderCount;
    }

    /**
     * The field-by-field copy from Object.clone is complete here, since both fields are primitive
     * finals.
     */
    @Override
    protected MessageConstraints clone() throws CloneNotSupportedException {
        return (MessageConstraints) super.clone();
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("maxLineLength=").append(maxLineLength);
        builder.append(", maxHeaderCount=").append(maxHeaderCount);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Mutable and unsynchronized; each setter returns this same builder so calls can be chained
     * before build().
     */
    public static class Builder {

        private int maxLineLength;
        private int maxHeaderCount;

        Builder() {
            // -1 is the value a limit keeps when its setter is never called, as in DEFAULT.
            this.maxLineLength = -1;
            this.maxHeaderCount = -1;
        }

        public Builder setMaxLineLength(int maxLineLength) {
            this.maxLineLength = maxLineLength;
            return this;
        }

        public Builder setMaxHeaderCount(int maxHeaderCount) {
            this.maxHeaderCount = maxHeaderCount;
            return this;
        }

        public MessageConstraints build() {
            return new MessageConstraints(
                    maxLineLength,
                    maxHeaderCount);
        }

    }

}
