// Stand-in for Minecraft's NbtAccounterException: thrown when binary NBT exceeds its byte or depth cap.
package net.minecraft.nbt;

public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) {
        super(message);
    }
}
