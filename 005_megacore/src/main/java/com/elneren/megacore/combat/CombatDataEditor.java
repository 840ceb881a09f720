/*
 * Lets an operator load and save combat JSON files kept in a "megacore_editor" folder under the
 * world's datapacks directory. request checks the requested path and reads the current text, from
 * the pack file if it exists or else from the merged server resources. It hashes that text into a
 * revision string. A load replies with the text and revision. A save must send back the matching
 * revision, then its JSON is validated, pretty-printed and written through a temporary file, with
 * the old file kept as a .bak copy. Any failure is logged and returned to the client as a message
 * with empty text and revision.
 */
package com.elneren.megacore.combat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elneren.megacore.MegaCore;
import com.elneren.megacore.network.CombatEditorPayload;
import com.elneren.megacore.spell.SpellDefinition;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.network.PacketDistributor;

/** Operator-only ownership boundary for editing merged combat JSON in the world datapack role. */
public final class CombatDataEditor {
    private CombatDataEditor() {}

    public static void request(ServerPlayer player, CombatEditorPayload packet) {
        // Players below permission level 2 are ignored silently and get no reply packet.
        if (!player.hasPermissions(2)) return;
        try {
            String relative = packet.file().getPath();
            // Only the five listed top-level folders are allowed, followed by lowercase letters,
            // digits, underscore, slash or hyphen. "owned_spells/fire/bolt" passes, while
            // "Owned_spells/x" or "owned_spells/a.b" fail.
            if (!relative.matches("(owned_spells|owned_combat_skills|owned_weapon_profiles|owned_mob_combat|owned_spell_assignments)/[a-z0-9_/-]+")
                    || relative.contains("..")) throw new IllegalArgumentException("Unsupported combat data path");
            // Making the root absolute and normalized lets the later startsWith checks compare
            // paths in the same form.
            Path root = player.server.getWorldPath(LevelResource.DATAPACK_DIR).resolve("megacore_editor").toAbsolutePath().normalize();
            // The namespace is not covered by the regex, so the normalized result is checked
            // against the root on the next line.
            Path file = root.resolve("data").resolve(packet.file().getNamespace()).resolve(relative + ".json").normalize();
            if (!file.startsWith(root)) throw new IllegalArgumentException("Path outside editor pack");
            // Walks from the target file up to and including the root, rejecting a symbolic link
            // at any step; paths that don't exist yet are not links and pass.
            for (Path cursor = file; cursor != null && cursor.startsWith(root); cursor = cursor.getParent()) {
                if (Files.isSymbolicLink(cursor)) throw new IllegalArgumentException("Editor path must not be a symbolic link");
            }
            String current = read(player, file, packet.file());
            // The revision is the SHA-256 hex of the exact text the client receives. This holds
            // even when that text came from a resource or the "{}" default.
            String currentRevision = hash(current);
            // A load request replies with save=false, the current text, its revision and an empty
            // message, and writes nothing.
            if (!packet.save()) {
                PacketDistributor.sendToPlayer(player, new CombatEditorPayload(false, packet.file(), current, currentRevision, ""));
                return;
            }
            // If the file changed since the client loaded it, the hashes differ and the save is
            // refused. This includes the pack file being created by another save after this client
            // loaded the resource text.
            if (!currentRevision.equals(packet.revision())) throw new IllegalArgumentException("File changed since loading; reload it before saving");
            // getAsJsonObject throws for valid JSON that is not an object, such as an array, and
            // the catch below turns that into an error reply.
            JsonObject json = JsonParser.parseString(packet.text()).getAsJsonObject();
            // Only spell files get checked by their parser, which aborts the save by throwing. The
            // id drops the folder prefix, so "owned_spells/fire/bolt" is parsed as path
            // "fire/bolt".
            if (relative.startsWith("owned_spells/")) SpellDefinition.parse(
                    ResourceLocation.fromNamespaceAndPath(packet.file().getNamespace(), relative.substring("owned_spells/".length())), json);
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            // The stored form is always Gson's pretty-printed output plus the platform line
            // separator. The client's own formatting is not kept.
            String canonical = gson.toJson(json) + System.lineSeparator();
            // The limit counts Java characters, not bytes: 262144 characters.
            if (canonical.length() > 256 * 1024) throw new IllegalArgumentException("Formatted data exceeds editor size");
            Files.createDirectories(file.getParent());
            Path mcmeta = root.resolve("pack.mcmeta");
            // pack.mcmeta is written only when missing, using the running server's data pack
            // format; an existing one is left untouched.
            if (!Files.exists(mcmeta)) Files.writeString(mcmeta, gson.toJson(Map.of("pack", Map.of("pack_format",
                    SharedConstants.getCurrentVersion().getPackVersion(PackType.SERVER_DATA), "description", "Owned combat editor overrides"))));
            // The backup is replaced on every save, so it holds only the version before the latest
            // save.
            if (Files.exists(file)) Files.copy(file, file.resolveSibling(file.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
            // The temporary file sits beside the target so the move stays within one directory and
            // can usually be atomic.
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temporary, canonical);
            try {
                // If an atomic move is not supported, it falls back to a plain replacing move.
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
            // The reply carries the canonical text and its hash, so the client's next save
            // compares against what was actually written.
            PacketDistributor.sendToPlayer(player, new CombatEditorPayload(true, packet.file(), canonical, hash(canonical),
                    "message.megacore.combat_editor.saved"));
        } catch (Exception error) {
            MegaCore.LOGGER.warn("Combat data editor {} {}: {}", player.getUUID(), packet.file(), error.getMessage());
            // String.valueOf turns a null exception message into "null". It is then cut to at most
            // 2048 characters.
            String message = String.valueOf(error.getMessage());
            // On failure the save flag is echoed back, with text and revision left blank.
            PacketDistributor.sendToPlayer(player, new CombatEditorPayload(packet.save(), packet.file(), "", "",
                    message.substring(0, Math.min(2048, message.length()))));
        }
    }

    private static String read(ServerPlayer player, Path file, ResourceLocation id) throws IOException {
        if (Files.exists(file)) {
            // Pack files may be up to 1 MiB on disk, measured in bytes, unlike the 256K-character
            // limit for resources below.
            if (Files.size(file) > 1024 * 1024) throw new IllegalArgumentException("Editor file too large");
            return Files.readString(file);
        }
        // Falls back to the merged resource view across all loaded packs, appending ".json" to the
        // requested id.
        var resource = player.server.getResourceManager().getResource(
                ResourceLocation.fromNamespaceAndPath(id.getNamespace(), id.getPath() + ".json"));
        // A file found in no pack starts as an empty JSON object, and its revision is the hash of
        // "{}\n".
        if (resource.isEmpty()) return "{}\n";
        try (var reader = resource.get().openAsReader()) {
            // One spare character detects resources larger than the editor limit.
            char[] buffer = new char[256 * 1024 + 1];
            int count = 0;
            // Reads until the buffer is full or read returns -1, so count ends at most at 262145.
            for (int read; count < buffer.length && (read = reader.read(buffer, count, buffer.length - count)) > 0; count += read) {}
            // Exactly 262144 characters is accepted; filling the spare slot means the resource is
            // longer and is rejected.
            if (count > 256 * 1024) throw new IllegalArgumentException("Editor resource too large");
            return new String(buffer, 0, count);
        }
    }

    private static String hash(String text) throws NoSuchAlgorithmException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
