/*
 * Builds AiToolModel annotation values in code; instances hold nothing, so each one is
 * interchangeable with any other.
 */
package unnamed;

import java.lang.annotation.Annotation;

public final class DefaultAiToolModel implements AiToolModel {
    
    @Override
    public final boolean equals(final Object o) {
        if (!(o instanceof AiToolModel))
            return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Zero matches an annotation hash summed over no elements and agrees with the type-only
        // equals above.
        return 0;
    }

    @Override
    public final String toString() {
        return "@com.wisecoders.dbschema.ai.tool.schema.AiToolModel()";
    }

    @Override
    public final Class<? extends Annotation> annotationType() {
        return AiToolModel.class;
    }
}
