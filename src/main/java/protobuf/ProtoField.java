/*
 * Kept at runtime and allowed only on methods, so code can read each method's tag by reflection.
 */
package protobuf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a message getter as the protobuf field with the given tag. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ProtoField {
    int tag();
}
