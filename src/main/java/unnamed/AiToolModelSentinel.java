/*
 * Gives a stateless AiToolModel annotation instance created with new.
 */
package unnamed;

import java.lang.annotation.Annotation;

public final class AiToolModelSentinel implements AiToolModel {
    
    @Override
    public final boolean equals(final Object o) {
        // instanceof also rejects null, so equals(null) returns false; any other AiToolModel,
        // including ones of other classes, yields true.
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
