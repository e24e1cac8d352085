/*
 * Implements the AiToolModel annotation type directly with constant equals, hashCode, toString and
 * annotationType results.
 */
package unnamed;

import java.lang.annotation.Annotation;

public final class AiToolModelStub implements AiToolModel {
    
    @Override
    public final boolean equals(final Object o) {
        if (!(o instanceof AiToolModel))
            return false;
        // Type alone decides equality, as there are no element values to compare.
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
