// Stand-in for JEI's ITypedIngredient: an ingredient with its type.
package mezz.jei.api.ingredients;

import java.util.Optional;

public interface ITypedIngredient<T> {
    T getIngredient();

    IIngredientType<T> getType();

    /** The ingredient when it has the given type. */
    default <V> Optional<V> getIngredient(IIngredientType<V> type) {
        return type.getIngredientClass().isInstance(getIngredient())
            ? Optional.of(type.getIngredientClass().cast(getIngredient())) : Optional.empty();
    }
}
