/*
 * Provides an AiToolModel annotation object as an ordinary final class with no fields.
 */
package unnamed;

import java.lang.annotation.Annotation;

public final class AiToolModelMarker implements AiToolModel {
    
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
        // Mirrors an annotation written with empty parentheses, matching the absence of element
        // methods in this class.
        return "@com.wisecoders.dbschema.ai.tool.schema.AiToolModel()";
    }

    @Override
    public final Class<? extends Annotation> annotationType() {
        return AiToolModel.class;
    }
}
