/*
 * Turns fixed-format English messages from other mods into translatable components, looked up by
 * the name of the class that built them. rules() holds an ordered list of message templates for
 * each owner name. Each template compiles to a whole-string regular expression with one capture
 * group per variable gap. localize caches each owner's list in RULE_CACHE and tries the rules in
 * order. It returns a translatable component whose arguments are the captured gaps, or a literal
 * component with the text unchanged. For one owner, captured gaps are run back through the same
 * rules, up to a fixed depth.
 */
package com.elneren.megacore.text;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class NativeDynamicText {
    private NativeDynamicText() {
    }

    /**
     * One template: the translation key to emit, a regex that must match an entire message, and
     * the number of capture groups, which sets the length of the translation argument array.
     */
    private record Rule(String key, Pattern pattern, int arguments) {
        /**
         * Parts are the literal text between gaps, so n parts describe n-1 gaps. Each part is
         * quoted, so characters such as '(', '[' or '.' match themselves, and the parts are joined
         * with the lazy group (.*?). DOTALL lets a gap span line breaks. Example: parts "Could not
         * find ", " within search range" give one group, and "Could not find cave within search
         * range" yields "cave". A trailing empty part, as in "emitter count: ", "", leaves a gap
         * that runs to the end. A single part gives zero groups and matches only that exact text.
         */
        Rule(String key, String... parts) {
            this(key, Pattern.compile(String.join("(.*?)",
                    Arrays.stream(parts).map(Pattern::quote).toList()), Pattern.DOTALL),
                    parts.length - 1);
        }
    }

    /**
     * Builds a new list on each call, and an unknown name gets an empty list. Order within a list
     * matters because localize takes the first rule that matches. A more specific template must
     * come before a broader one that could match the same text, as the exact anchor-error link
     * message does before the general "BAD LINK: " rule.
     */
    private static List<Rule> rules(String owner) {
        return switch (owner) {
            // A template ending in an empty part captures everything after its last separator;
            // "type: ", " -> ", " - classpath: ", "" yields three arguments.
            case "weather2.command.CommandWeather2Client" -> List.of(
                    new Rule("native.megacore.dynamic.713cd6060f7f", "detailed particle info output to log file"),
                    new Rule("native.megacore.dynamic.dd888da74a9d", "outputting particle data:"),
                    new Rule("native.megacore.dynamic.e346c05e00da", "aborted due to large particle type list"),
                    new Rule("native.megacore.dynamic.27b1dd64c43b", "failed to get particles list"),
                    new Rule("native.megacore.dynamic.6aa7628cfc08", "ConfigParticle.Particle_engine_tick: ", ""),
                    new Rule("native.megacore.dynamic.68291f3e0014", "ConfigParticle.Particle_engine_render: ", ""),
                    new Rule("native.megacore.dynamic.3009673fe0f5", "total particle count: ", ""),
                    new Rule("native.megacore.dynamic.87156c849031", "emitter count: ", ""),
                    new Rule("native.megacore.dynamic.ff810d632412", "particle type count: ", ""),
                    new Rule("native.megacore.dynamic.9de52d1badf2", "type: ", " -> ", " - classpath: ", ""),
                    new Rule("native.megacore.dynamic.75ec104feefa", "Set weather2 to use vanilla particles?: ", ""),
                    new Rule("native.megacore.dynamic.e7e9f8ad984f", "Set weather2 particle effect rate to ", ""));
            case "weather2.command.WeatherCommand" -> List.of(
                    new Rule("native.megacore.dynamic.b8b2dbb9bd8c", "Server precipitation amount set to ", ""),
                    new Rule("native.megacore.dynamic.c602ed63b392", "Set wind speed for clouds to ", ""),
                    new Rule("native.megacore.dynamic.5678df796dda", "Set wind angle for clouds to ", ""),
                    new Rule("native.megacore.dynamic.09a0366edfcd", "Likelyhood of storms to spawn here within 1024 blocks: ", ""));
            // The " (", " blocks away)" rule begins with a space and a parenthesis, so it matches
            // only a message that is exactly that fragment, not a longer sentence containing it.
            case "com.github.alexmodguy.alexscaves.server.command.ACCommands" -> List.of(
                    new Rule("native.megacore.dynamic.d6ff18305d87", "Unknown Alex's Caves biome: ", ""),
                    new Rule("native.megacore.dynamic.a6b423395647", "Available biomes: ", ""),
                    new Rule("native.megacore.dynamic.262787384e4f", "Could not find ", " within search range"),
                    new Rule("native.megacore.dynamic.b4e0d823d918", "Found ", " at "),
                    new Rule("native.megacore.dynamic.dc5e26fca75e", " (", " blocks away)"),
                    new Rule("native.megacore.dynamic.ae433454a505", "Searching for ", "..."));
            case "net.oxcodsnet.roadarchitect.client.gui.CacheDebugOverlayRenderer" -> List.of(
                    new Rule("native.megacore.dynamic.6f8f67f5878c", "RoadArchitect cache (", ")"),
                    new Rule("native.megacore.dynamic.674c03cca742", "  runtime: ", ""),
                    new Rule("native.megacore.dynamic.43820c75b8b6", "  snapshots: ", ""),
                    new Rule("native.megacore.dynamic.896b0a423848", "  pages: ", ""),
                    new Rule("native.megacore.dynamic.83a3df427fd1", "  prefill: ", " limit=", ""));
            // An empty first part makes the leading text the argument: "3 events are frozen" gives
            // "3".
            case "team.lodestar.lodestone.command.ListActiveWorldEventsCommand$ActiveWorldEventReport" -> List.of(
                    new Rule("native.megacore.dynamic.949d8685c09a", "There are ", " active World Events"),
                    new Rule("native.megacore.dynamic.b0680a4dd651", "", " events are frozen"));
            case "net.irisshaders.iris.gui.debug.DebugTextWidget" -> List.of(
                    new Rule("native.megacore.dynamic.f374b94017eb", "Shader compile error in ", ": "));
            // The argument is whatever precedes " (Development Environment)", since the first part
            // is empty.
            case "net.irisshaders.iris.Iris" -> List.of(
                    new Rule("native.megacore.dynamic.d4174df70f89", "", " (Development Environment)"));
            // The crash rule's prefix ends in a line break, and DOTALL lets its gap hold a
            // multi-line remainder.
            case "mezz.jei.common.gui.JeiTooltip" -> List.of(
                    new Rule("native.megacore.dynamic.bc8ddf69447f", "Crashed when rendering tooltip:\n", ""),
                    new Rule("native.megacore.dynamic.8b30d1bab16a", "• has subtypes: ", ""),
                    new Rule("native.megacore.dynamic.eda50e4a80fe", "• json crashed: ", ""),
                    new Rule("native.megacore.dynamic.5eac0ba1ba1e", "• extra info: ", ""));
            case "journeymap.client.event.handlers.ChatEventHandler" -> List.of(
                    new Rule("native.megacore.dynamic.b63cb7f244dc", "Available sub commands are: ", ""));
            case "journeymap.client.ui.dialog.import_export.ImportPopup" -> List.of(
                    new Rule("native.megacore.dynamic.bdae47618a3d", "JourneyMap data imported from ", ""),
                    new Rule("native.megacore.dynamic.77c5be030d48", "Error importing JourneyMap data: ", ""));
            case "journeymap.client.ui.waypointmanager.ExportWaypointsPopup" -> List.of(
                    new Rule("native.megacore.dynamic.04bd86617eb8", "Waypoints exported to ", ""),
                    new Rule("native.megacore.dynamic.fa1758dc9e31", "Waypoint export failed: ", ""));
            case "journeymap.common.network.packets.CommonPacket" -> List.of(
                    new Rule("native.megacore.dynamic.790ddbb47831",
                            "Journeymap Version Mismatch need at least ", " or higher. Current ", " version attempt -> unknown"));
            case "journeymap.common.network.packets.HandshakePacket" -> List.of(
                    new Rule("native.megacore.dynamic.cdde64324b07",
                            "Journeymap Version Mismatch need at least ", " or higher. Current ", " version attempt -> ", ""),
                    new Rule("native.megacore.dynamic.9e19913b3770",
                            "Error: Likely due to version mismatch ", " is running:", " Exception:", ""));
            case "fuzs.puzzleslib.api.resources.v1.PackResourcesHelper" -> List.of(
                    new Rule("native.megacore.dynamic.fce7d4d99e10", "Generated ", " Pack"),
                    new Rule("native.megacore.dynamic.d2d3536e721e", "Resources (", ")"),
                    new Rule("native.megacore.dynamic.48af60e3efff", "Resources for ", ""));
            // Most templates here have one part and so take no arguments. The three "Behavior"
            // rules put the gap between "Behavior" and a fixed ending. The rules that start with
            // an empty part capture whatever comes before the fixed footer. For this owner,
            // localize translates each captured gap again.
            case "yesman.epicfight.client.gui.datapack.screen.MessageScreen" -> List.of(
                    new Rule("native.megacore.dynamic.1b3d050c509a", "Define a weight value"),
                    new Rule("native.megacore.dynamic.7a2baecc85dd", "Cooldown can't be a negative value"),
                    new Rule("native.megacore.dynamic.1831a1117e7a", "Define interceptability"),
                    new Rule("native.megacore.dynamic.cae716be79f9", "Define looping"),
                    new Rule("native.megacore.dynamic.4e0b8de332f0", "Define at least one behavior"),
                    new Rule("native.megacore.dynamic.a0df805fe4de", "Do you want to quit without saving changes?"),
                    new Rule("native.megacore.dynamic.001d64a58edf", "Save Failed"),
                    new Rule("native.megacore.dynamic.a86201e0a912", "movement set", ""),
                    new Rule("native.megacore.dynamic.95afaa9bb656", "Behavior", ": No animation defined."),
                    new Rule("native.megacore.dynamic.71e6b1ca60d8", "Behavior", ": Define at least one condition"),
                    new Rule("native.megacore.dynamic.81f3f6b1ae2c", "Behavior", ": Condition not specified"),
                    new Rule("native.megacore.dynamic.9b72ac2d77fe", "Failed to save ", ": ", ""),
                    new Rule("native.megacore.dynamic.c0102a1b153f", "Invalid entity type"),
                    new Rule("native.megacore.dynamic.bb9acb53ba78", "Define model and armature first."),
                    new Rule("native.megacore.dynamic.f3023fba9f92", "The model requires ", " joints, but the armature only has ", ". ", ""),
                    new Rule("native.megacore.dynamic.fc9d86d8f1a4", "Failed to export mobpatch ", " :\n", ""),
                    new Rule("native.megacore.dynamic.785a65270831", "Failded to export ", ". ", ""),
                    new Rule("native.megacore.dynamic.477b8f4b91fe", "Failed to import ", ": ", ""),
                    new Rule("native.megacore.dynamic.f2edb970654c", "Failed to export weapon type ", " :\n", ""),
                    new Rule("native.megacore.dynamic.2ec4735830f4", "Failed to deserialize weapon type from datapack.", ": ", ""),
                    new Rule("native.megacore.dynamic.b0b1d99ea4f5", "Invalid datapack"),
                    new Rule("native.megacore.dynamic.2c6b0a83fbc0", "Pack version is not matching in "),
                    new Rule("native.megacore.dynamic.c260d8d0e008", "Failed to export datapack"),
                    new Rule("native.megacore.dynamic.06305e37fe9f", "Enter the mod id"),
                    new Rule("native.megacore.dynamic.5ad2c2a3b008", "Please drop only one file"),
                    new Rule("native.megacore.dynamic.b0af347280fd", "The current entries will be removed if you import the new data pack. Do you want to proceed?"),
                    new Rule("native.megacore.dynamic.3549211e78a5", "Would you like to load the previous pack?"),
                    new Rule("native.megacore.dynamic.7528430dbc00", "Enter the pack title"),
                    new Rule("native.megacore.dynamic.70bb1be1a2ed", "Failed to import these items"),
                    new Rule("native.megacore.dynamic.3974090b9de1", "Duplicated animation path."),
                    new Rule("native.megacore.dynamic.8c0da306780d", "Failed to import the animations"),
                    new Rule("native.megacore.dynamic.6d8b6b9b2f50", "Select an item from the list"),
                    new Rule("native.megacore.dynamic.35927cca3481", "Awaiting for response..."),
                    new Rule("native.megacore.dynamic.d2df0ed2655e", "Failed in Discord authentication"),
                    new Rule("native.megacore.dynamic.5fec11a62055", "Session timed out! Please try it later."),
                    new Rule("native.megacore.dynamic.b1d486c22fc9", "Successfully signed out!"),
                    new Rule("native.megacore.dynamic.49ef3288a9b6", "Successfully saved!"),
                    new Rule("native.megacore.dynamic.26fc97be887a", "Do you want to sign out?"),
                    new Rule("native.megacore.dynamic.1c6752e9e270", "Can't find your account in Epic Fight discord server. Please join our Discord server to identify your account.\nOfficial Discord Server: https://discord.com/invite/NbAJwj8RHg"),
                    new Rule("native.megacore.dynamic.53ff4f458cb6", "Access denied."),
                    new Rule("native.megacore.dynamic.8250a394f64e", "Connection failed"),
                    new Rule("native.megacore.dynamic.2eddba299a58", "Failed to verify your Minecraft account"),
                    new Rule("native.megacore.dynamic.d9fd83f0932c", "You may use cracked or unofficial launcher, please use official launcher to connect your Minecraft account."),
                    new Rule("native.megacore.dynamic.f3ee7b61f2f1", "Verifying code expired!"),
                    new Rule("native.megacore.dynamic.27408b05b7ad", "Invalid verifying code!"),
                    new Rule("native.megacore.dynamic.0665cbff92bf", "Please try again"),
                    new Rule("native.megacore.dynamic.984754b98391", "Enter the 6-characters verifying code"),
                    new Rule("native.megacore.dynamic.ef56d0fd46c4", "Sign up/in first before setting up cosmetics"),
                    new Rule("native.megacore.dynamic.84743c3e7ff7", "", "\nPlease contact our developer team to get any supports.\nOfficial Discord Server: https://discord.com/invite/NbAJwj8RHg"),
                    new Rule("native.megacore.dynamic.7e17aafe0c9b", "", "\n\nPlease report the issue to the link below\nGithub Issue Trakcer: https://github.com/example-dev/epicfightmod/issues"),
                    new Rule("native.megacore.dynamic.dd64b4c3d676", "", ": ", "\n\nPlease report the issue to the link below\nGithub Issue Trakcer: https://github.com/example-dev/epicfightmod/issues"),
                    new Rule("native.megacore.dynamic.61fce874c431", "", "\n\nPlease try later\nIf the problem persists, please contact us by the links below:\nOfficial Discord Server: https://discord.com/invite/NbAJwj8RHg\nGithub Issue Trakcer: https://github.com/example-dev/epicfightmod/issues"));
            // With several gaps, earlier lazy groups take the shortest text that still lets the
            // rest match. Example for "Set ", " to ", " in ", "": "Set a to b to c in d" gives
            // "a", "b to c" and "d". The first group stops at the first " to ", and the second
            // grows until " in " can follow.
            case "com.corosus.coroutil.command.CommandCoroConfig" -> List.of(
                    new Rule("native.megacore.dynamic.9f91f85e8534", "Invalid setting to use for ", ""),
                    new Rule("native.megacore.dynamic.716853bc1608", "Set ", " to ", " in ", ""),
                    new Rule("native.megacore.dynamic.17108317d577", "", " = ", " in ", ""),
                    new Rule("native.megacore.dynamic.86bfd185068f", "Reloading all ", " configs from disk"));
            // These templates share the prefix "The block at " and are told apart by their fixed
            // endings, which must close the message.
            case "noobanidus.mods.lootr.common.command.CommandLootr" -> List.of(
                    new Rule("native.megacore.dynamic.fe92e6f8f7ac", "The block at ", " is already a Lootr container."),
                    new Rule("native.megacore.dynamic.47b3a18fafdf", "The block at ", " doesn't have a block entity."),
                    new Rule("native.megacore.dynamic.5df228d9c0e0", "The block at ", " has a loot table."),
                    new Rule("native.megacore.dynamic.9975cf9a6df1", "Could not obtain inventory of block at ", "."),
                    new Rule("native.megacore.dynamic.def8940c1f6c", "The block at ", " has an empty inventory, cannot convert."),
                    new Rule("native.megacore.dynamic.e2d582acc394", "The block at ", " has no eligible replacement block state."),
                    new Rule("native.megacore.dynamic.10428e0e69af", "The block at ", " was converted, but the inventory could not be transferred."),
                    new Rule("native.megacore.dynamic.86820dbac1dc", "The block at ", " did not successfully convert."),
                    new Rule("native.megacore.dynamic.aedc24acef74", "Unable to convert chest at '", "', BlockState is not a Lootr Inventory block."),
                    new Rule("native.megacore.dynamic.3b1eaec198ea", "Forcing BlockEntity[", "] at ", " to be added to the queue."),
                    new Rule("native.megacore.dynamic.38f3495257a4", "Chunk at ", ", ", " is not loaded somehow!"),
                    new Rule("native.megacore.dynamic.d4b38b5a163b", "Going to asynchronously cull ", " inventories."),
                    new Rule("native.megacore.dynamic.1368e822b60c", "Cleared stored inventories for ", ""),
                    new Rule("native.megacore.dynamic.f16fc3be0573", "No stored inventories for ", " to clear"),
                    new Rule("native.megacore.dynamic.fb19b03d1031", "No Lootr block entity exists at location: ", ""),
                    new Rule("native.megacore.dynamic.6fc4aba4b188", "UUID: ", ", user profile: ", ""),
                    new Rule("native.megacore.dynamic.5fd476d91697", "BlockEntity at location ", " has ", " openers. UUIDs as follows:"),
                    new Rule("native.megacore.dynamic.9a2c4a65bd5f", "Container with ID ", " has been set to decay with a delay of ", ""),
                    new Rule("native.megacore.dynamic.054a55c04ff3", "Container with ID ", " has been set to refresh with a delay of ", ""),
                    new Rule("native.megacore.dynamic.21e6b395201a", "Invalid UUID: ", ""),
                    new Rule("native.megacore.dynamic.7d4eee0f8b7f", "No stored inventory for ", " found."),
                    new Rule("native.megacore.dynamic.8474771223f7", "Invalid player name: ", ", profile not found in the cache."));
            // The progress rule has six gaps; a message matches only if every literal separator
            // appears in this order.
            case "noobanidus.mods.lootr.common.command.CustomConvertJob" -> List.of(
                    new Rule("native.megacore.dynamic.6be0125e7716", "Conversion failed: ", ""),
                    new Rule("native.megacore.dynamic.d5fae2a016e7", "Conversion complete. processed=", " converted=", " skipped=", ""),
                    new Rule("native.megacore.dynamic.023076ba6521", "Progress: ", "/", " converted=", " chunks, skipped=", " empty chunks, converted a total of ", " block entities to custom inventories."));
            // The first rule is exact text, and the other two capture whatever precedes the "%"
            // sign, e.g. "12" from "12% from randomly trying once a day".
            case "weather2.block.ForecastBlock" -> List.of(
                    new Rule("native.megacore.dynamic.441103c74099", "Chance of a deadly storm here every:"),
                    new Rule("native.megacore.dynamic.f2196092dbf1", "", "% from nearby biome temperature differences"),
                    new Rule("native.megacore.dynamic.8f40517a2a99", "", "% from randomly trying once a day"));
            case "team.creative.creativecore.common.util.text.TextBuilder" -> List.of(
                    new Rule("native.megacore.dynamic.5f2547485b11", "reset to default"));
            case "vazkii.patchouli.common.item.ItemModBook" -> List.of(
                    new Rule("native.megacore.dynamic.b30abe8cb89c", "Book ID: ", ""));
            case "vazkii.patchouli.client.book.text.BookTextParser" -> List.of(
                    new Rule("native.megacore.dynamic.530e2c5abedc", "INVALID COMMAND (must begin with /)"),
                    new Rule("native.megacore.dynamic.4cdabdcc3ce6", "BAD LINK: Cannot specify anchor when linking to a category"),
                    new Rule("native.megacore.dynamic.4c8289284619", "[MISSING FUNCTION: ", "]"),
                    new Rule("native.megacore.dynamic.f85cb4b68d57", " (INVALID ANCHOR:", ")"),
                    new Rule("native.megacore.dynamic.14fda15f1cac", "BAD LINK: ", ""));
            // An owner without templates gets an empty list, so localize falls through to a
            // literal component.
            default -> List.of();
        };
    }

    /**
     * Template lists keyed by owner name, built and compiled on first use and then reused. Calls
     * from several threads can share the ConcurrentHashMap, and a null owner throws
     * NullPointerException. Names without templates are cached too, as empty lists, so the map
     * gains an entry for each distinct owner passed in.
     */
    private static final Map<String, List<Rule>> RULE_CACHE = new ConcurrentHashMap<>();

    /**
     * Starts at nesting depth 0. The result is never null: translatable on a match, otherwise a
     * literal component holding the source text.
     */
    public static MutableComponent localize(String owner, String source) {
        return localize(owner, source, 0);
    }

    private static MutableComponent localize(String owner, String source, int depth) {
        // computeIfAbsent compiles the owner's rules only on first use, and the loop stops at the
        // first rule whose pattern matches.
        for (var rule : RULE_CACHE.computeIfAbsent(owner, NativeDynamicText::rules)) {
            var match = rule.pattern.matcher(source);
            // matches() needs the whole message to fit the template, not just a substring. A
            // message with extra leading or trailing text stays literal unless the template starts
            // or ends with an empty part.
            if (match.matches()) {
                // One slot per capture group; with zero groups the key is emitted without
                // arguments.
                var arguments = new Object[rule.arguments];
                for (int i = 0; i < arguments.length; i++) {
                    // Each group of this pattern shape takes part in every full match, so it is
                    // not null, though it may be empty.
                    var argument = match.group(i + 1);
                    // Only for the message-screen owner are pieces localized again, so nested
                    // messages translate too and unmatched pieces become literal components
                    // instead of plain strings. The depth cap of 4 and the rule that a piece must
                    // be strictly shorter than its message bound the recursion. Example: "Failed
                    // to save x: Save Failed" gives a literal "x" and a translatable from the
                    // exact "Save Failed" rule.
                    arguments[i] = owner.equals("yesman.epicfight.client.gui.datapack.screen.MessageScreen")
                            && depth < 4 && argument.length() < source.length()
                            ? localize(owner, argument, depth + 1) : argument;
                }
                // The captured pieces fill the key's format placeholders in order.
                return Component.translatable(rule.key, arguments);
            }
        }
        // Reached when no template matched or the owner has none.
        return Component.literal(source);
    }
}
