// Stand-in for Minecraft's NbtOps: DynamicOps over NBT tags, so codecs can write and read NBT.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.List;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override public Tag empty() { return EndTag.INSTANCE; }

    @Override
    public Tag createNumeric(Number number) {
        // Picks the tag type from the boxed number's class, unlike Minecraft, which always creates
        // a DoubleTag here.
        if (number instanceof Integer i) return IntTag.valueOf(i);
        if (number instanceof Long l) return LongTag.valueOf(l);
        if (number instanceof Float f) return FloatTag.valueOf(f);
        if (number instanceof Byte b) return ByteTag.valueOf(b);
        if (number instanceof Short s) return ShortTag.valueOf(s);
        return DoubleTag.valueOf(number.doubleValue());
    }

    @Override public Tag createBoolean(boolean value) { return ByteTag.valueOf(value); }
    @Override public Tag createString(String value) { return StringTag.valueOf(value); }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number");
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string");
    }

    @Override
    public Tag createList(Stream<Tag> input) {
        List<Tag> values = input.toList();
        if (values.isEmpty()) return new ListTag();
        byte type = values.getFirst().getId();
        boolean same = values.stream().allMatch(t -> t.getId() == type);
        if (same && type == Tag.TAG_INT) return new IntArrayTag(values.stream().mapToInt(t -> ((NumericTag) t).getAsInt()).toArray());
        if (same && type == Tag.TAG_LONG) return new LongArrayTag(values.stream().mapToLong(t -> ((NumericTag) t).getAsLong()).toArray());
        if (same && type == Tag.TAG_BYTE) {
            byte[] data = new byte[values.size()];
            for (int i = 0; i < data.length; i++) data[i] = ((NumericTag) values.get(i)).getAsByte();
            return new ByteArrayTag(data);
        }
        ListTag list = new ListTag();
        for (Tag value : values) {
            if (same) list.add(value);
            else {
                // Mixed element types: each is wrapped in a compound under the empty key.
                CompoundTag wrapper = new CompoundTag();
                if (value instanceof CompoundTag c && !c.contains("")) wrapper = c;
                else wrapper.put("", value);
                list.add(wrapper);
            }
        }
        return list;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list) {
            if (list.getElementType() == Tag.TAG_COMPOUND) {
                return DataResult.success(list.stream().map(t -> {
                    CompoundTag c = (CompoundTag) t;
                    return c.size() == 1 && c.contains("") ? c.get("") : t;
                }));
            }
            return DataResult.success(list.stream());
        }
        if (input instanceof CollectionTag<?> collection) return DataResult.success(collection.stream().map(t -> (Tag) t));
        return DataResult.error(() -> "Not a list");
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag tag = new CompoundTag();
        map.forEach(p -> tag.put(p.getFirst().getAsString(), p.getSecond()));
        return tag;
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (input instanceof CompoundTag tag) {
            return DataResult.success(tag.getAllKeys().stream().map(k -> Pair.of((Tag) StringTag.valueOf(k), tag.get(k))));
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Stream<Pair<Tag, Tag>> entries) {
        if (!(map instanceof CompoundTag) && !(map instanceof EndTag)) {
            return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        }
        CompoundTag result = map instanceof CompoundTag old ? old.copy() : new CompoundTag();
        StringBuilder bad = new StringBuilder();
        entries.forEach(p -> {
            if (p.getFirst() instanceof StringTag key) result.put(key.getAsString(), p.getSecond());
            else bad.append(p.getFirst()).append(' ');
        });
        if (!bad.isEmpty()) return DataResult.error(() -> "Keys are not strings: " + bad, result);
        return DataResult.success(result);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (outOps == this) {
            @SuppressWarnings("unchecked") U same = (U) input;
            return same;
        }
        return switch (input) {
            case EndTag e -> outOps.empty();
            case ByteTag b -> outOps.createByte(b.getAsByte());
            case ShortTag s -> outOps.createShort(s.getAsShort());
            case IntTag i -> outOps.createInt(i.getAsInt());
            case LongTag l -> outOps.createLong(l.getAsLong());
            case FloatTag f -> outOps.createFloat(f.getAsFloat());
            case DoubleTag d -> outOps.createDouble(d.getAsDouble());
            case StringTag s -> outOps.createString(s.getAsString());
            case CompoundTag c -> convertMap(outOps, c);
            default -> convertList(outOps, input);
        };
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
