/*
 * Constructs an AiToolModel annotation value directly; equality, hashing, text and type all give
 * constant answers with no per-instance state.
 */
package unnamed;

import java.lang.annotation.Annotation;

public final class AiToolModelLiteral implements AiToolModel {
    
    @Override
    public final boolean equals(final Object o) {
        if (!(o instanceof AiToolModel))
            return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Constant zero stays consistent with equals, which treats every AiToolModel as equal.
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
