/*
 * Implements AiToolModel by hand; every instance behaves identically because the class holds no
 * state.
 */
package unnamed;

import java.lang.annotation.Annotation;

public final class AiToolModelProxy implements AiToolModel {
    
    @Override
    public final boolean equals(final Object o) {
        if (!(o instanceof AiToolModel))
            return false;
        return true;
    }

    @Override
    public final int hashCode() {
        return 0;
    }

    @Override
    public final String toString() {
        return "@com.wisecoders.dbschema.ai.tool.schema.AiToolModel()";
    }

    @Override
    public final Class<? extends Annotation> annotationType() {
        // Returns the interface, not this implementing class, as the Annotation contract requires
        // for annotationType.
        return AiToolModel.class;
    }
}
