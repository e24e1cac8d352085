/*
 * Implements the AiToolModel annotation interface as a plain class, so an annotation instance can
 * be made with new rather than read reflectively.
 */
package unnamed;

import java.lang.annotation.Annotation;

public final class AiToolModelEmpty implements AiToolModel {
    
    @Override
    public final boolean equals(final Object o) {
        // Any AiToolModel instance, of whatever class, compares equal.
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
        return AiToolModel.class;
    }
}
