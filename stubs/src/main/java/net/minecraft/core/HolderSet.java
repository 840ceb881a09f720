// Stand-in for Minecraft's HolderSet: an ordered set of registry holders, e.g. the members of a tag.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default int size() {
        return contents().size();
    }

    default Stream<Holder<T>> stream() {
        return contents().stream();
    }

    @Override
    default Iterator<Holder<T>> iterator() {
        return contents().iterator();
    }

    /** The same holder, or one under the same registry key. */
    default boolean contains(Holder<T> holder) {
        return contents().stream().anyMatch(member -> member == holder
                || member.unwrapKey().isPresent() && member.unwrapKey().equals(holder.unwrapKey()));
    }

    /** The holders of a tag. */
    record Named<T>(TagKey<T> key, List<Holder<T>> contents) implements HolderSet<T> {
        public Named {
            contents = List.copyOf(contents);
        }
    }
}
