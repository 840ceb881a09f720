/*
 * Turns a fixed set of display strings into Minecraft chat components, so that known text can be
 * shown through the game's translation system instead of as raw text. The one static method,
 * localize, compares its input against a table of exact literal strings: block and item names,
 * both as display names and as lower-case underscore ids, book page labels, Russian dialogue lines
 * and villager status messages. Each matched string becomes a translatable component with its own
 * key under the runtime.megabic.native prefix. Any other string comes back unchanged as a literal
 * component. The class holds no state, so calls can be made in any order.
 */
package com.elneren.megabic.habitat;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Declared final with only static members, so it is a namespace for the lookup and is never
 * subclassed or meant to be instanced.
 */
public final class NativeHabitatText {
    /**
     * The private constructor stops other code from creating instances, since all behaviour is in
     * the static localize method.
     */
    private NativeHabitatText() {}

    /**
     * Returns a MutableComponent in both branches, so callers can add styling or siblings to the
     * result whether or not a key was found. A null source throws NullPointerException, because a
     * switch over a String has no case null here. Matching is exact and case-sensitive. For
     * example, "Common Chest" yields a translatable component, while "Common chest" or "Common
     * Chest " with a trailing space falls through to the literal branch.
     */
    public static MutableComponent localize(String source) {
        // The switch expression has a value in every branch because default covers all unmatched
        // input, so the method never returns null for non-null input. Each case label must be
        // unique, or the code does not compile. Adding a string therefore means one new case with
        // its own key, and the same key must then exist in the language files.
        return switch (source) {
            // A translatable component stores only the key and is resolved against the active
            // language when it is rendered. If a language file lacks this key, Minecraft shows the
            // key text itself rather than the original source string.
            case "Alchemy Table" -> Component.translatable("runtime.megabic.native.7ee32289cddb");
            case "Common Barrel" -> Component.translatable("runtime.megabic.native.7b33d08dc25a");
            case "Common Chest" -> Component.translatable("runtime.megabic.native.92ae2a5da37a");
            // The numbered page labels, DGBPage1 to DGBPage8, each have a key of their own. A
            // label outside that range, such as DGBPage9, is returned as literal text.
            case "DGBPage1" -> Component.translatable("runtime.megabic.native.3d088da25e9c");
            case "DGBPage2" -> Component.translatable("runtime.megabic.native.844e0e457940");
            case "DGBPage3" -> Component.translatable("runtime.megabic.native.82b1c83aa7b8");
            case "DGBPage4" -> Component.translatable("runtime.megabic.native.29afdbbbf94d");
            case "DGBPage5" -> Component.translatable("runtime.megabic.native.eebfde0b6193");
            case "DGBPage6" -> Component.translatable("runtime.megabic.native.6f48adb70ad1");
            case "DGBPage7" -> Component.translatable("runtime.megabic.native.b91e7319122f");
            case "DGBPage8" -> Component.translatable("runtime.megabic.native.a523021f4d2a");
            case "Dark Ice" -> Component.translatable("runtime.megabic.native.ac448e8add03");
            case "Desert Guide Book" -> Component.translatable("runtime.megabic.native.e82d739b3ab9");
            case "Dragon Barrel" -> Component.translatable("runtime.megabic.native.39b06591c717");
            case "Dragon Chest" -> Component.translatable("runtime.megabic.native.86603352c0c3");
            case "Prison Door" -> Component.translatable("runtime.megabic.native.e1740b2d54a4");
            case "Puddle of intoxication" -> Component.translatable("runtime.megabic.native.a934622c236e");
            case "Puddle of stimulation" -> Component.translatable("runtime.megabic.native.dca8ba31dd6c");
            case "Rare Barrel" -> Component.translatable("runtime.megabic.native.fc958541f2f9");
            case "Rare Chest" -> Component.translatable("runtime.megabic.native.4192f8b15543");
            case "Red Sandstone Fatigue Trap" -> Component.translatable("runtime.megabic.native.7cac39ca1b83");
            case "Rusty Prison Door" -> Component.translatable("runtime.megabic.native.d46033165120");
            case "Sandstone Fatigue Trap" -> Component.translatable("runtime.megabic.native.586f022965f3");
            case "Stolmiasnika" -> Component.translatable("runtime.megabic.native.9c53c51ddcb8");
            // Short identifiers like this one are matched exactly as written, just like the longer
            // names.
            case "Y2" -> Component.translatable("runtime.megabic.native.bfd10cd32fa8");
            // The lower-case underscore forms are separate cases with keys that differ from their
            // title-case twins. "alchemy_table" and "Alchemy Table" give different components, so
            // a translation added for one does not cover the other.
            case "alchemy_table" -> Component.translatable("runtime.megabic.native.b5539378687c");
            case "dark_ice" -> Component.translatable("runtime.megabic.native.d37efaa81aa0");
            case "fel_soil_destructible" -> Component.translatable("runtime.megabic.native.2721b3c286cc");
            case "mstage_1" -> Component.translatable("runtime.megabic.native.1bf14a7677cd");
            case "prison_door" -> Component.translatable("runtime.megabic.native.8fcac6d087d1");
            // "puddleof_stimulation" and "puddleofintoxication" do not follow the same spelling
            // pattern, so each must be passed in exactly this form to match.
            case "puddleof_stimulation" -> Component.translatable("runtime.megabic.native.0a00923ca81c");
            case "puddleofintoxication" -> Component.translatable("runtime.megabic.native.454b58e22d02");
            case "red_sandstone_fatigue_trap" -> Component.translatable("runtime.megabic.native.35a8629e6b94");
            case "rusty_prison_door" -> Component.translatable("runtime.megabic.native.ea4750d3d8f6");
            case "sandstone_fatigue_trap" -> Component.translatable("runtime.megabic.native.c1f01fa2bd8d");
            case "sund_1" -> Component.translatable("runtime.megabic.native.f3642789669f");
            case "yiefpu_2" -> Component.translatable("runtime.megabic.native.0ce1724be8dd");
            // The label includes the legacy § formatting prefix, so only input that carries that
            // same prefix matches. Plain "Fel Soil" without it reaches the default branch.
            case "§aFel Soil" -> Component.translatable("runtime.megabic.native.241010f270f3");
            // Whole dialogue sentences are matched as one string, punctuation included. Any edit
            // to the wording, even a changed comma, makes the text fall back to a literal.
            case "Если у тебя есть амулет, то кинув его охотнику с копьём, он может стать вождём, но вождь может быть только один на поселение, запомни это если найдёшь эту редкую вещь." -> Component.translatable("runtime.megabic.native.b932bcf372c0");
            case "Есть добыча в виде мяса? Может шкуры или шерсть оленя? Делись с охотниками, они как никак защищают твою деревню от зомби, помогай поселению развиваться." -> Component.translatable("runtime.megabic.native.3433b5552bd5");
            case "Имеются слоты для хранения копьев." -> Component.translatable("runtime.megabic.native.b9cdfb37ca23");
            // Single-word role names are mapped on their own, separate from the longer sentences
            // that mention the same roles.
            case "Исследователь" -> Component.translatable("runtime.megabic.native.3e320c88b7fd");
            case "Итак, в общем знай, если у рыбака будет больше 80 очков добычи, то есть рыбы, то размести строительный блок для склада, там рыбак построит тебе склад." -> Component.translatable("runtime.megabic.native.9d2c879e96f5");
            case "Куст мандарина1" -> Component.translatable("runtime.megabic.native.c87254760b75");
            case "Не подпускай к поселению зомби, они могут нас заразить." -> Component.translatable("runtime.megabic.native.7deadba22bd2");
            case "Ну что, задание хочешь получить? Сделай тотем эскимосов, поставиви его где нибудь, ночью возле него будут собираться эскимосы и пережидать ночь, но не размещай в поселение больше двух тотемов." -> Component.translatable("runtime.megabic.native.cfcfebb68ee2");
            case "Привет путник, есть костная мука? Нет? Если есть давай мне, я тоже развиваю эту деревню, если я набееру у себя много костной муки и рядом будет старейшина, я сделаю его охотником." -> Component.translatable("runtime.megabic.native.a7a2af443eb4");
            case "Привет, я вождь этого поселения, ты можешь мне помочь. Да и не только мне. Каждый здесь имеет свою работу, рыбак рыбачит, охотник добывает и защищает поселение. Если хочешь кому нибудь дать что то, то не кидай кучей предметов, давай предметы по отдельности. Я так же умею строить, дай мне 32 блока снежных кирпечей и 5 угля, после размести строительный блок для иглу, я там построю иглу." -> Component.translatable("runtime.megabic.native.f796697ba7cc");
            case "Рыбак" -> Component.translatable("runtime.megabic.native.cffab50655ec");
            case "Синий подсумок" -> Component.translatable("runtime.megabic.native.51350fd54120");
            case "Старый сундук" -> Component.translatable("runtime.megabic.native.256fbfda1d34");
            // The status lines for the chief are matched one by one as fixed strings, not parsed.
            // The number inside each sentence belongs to the text and is never read as a value.
            case "У вождя более 32 блоков для строительства." -> Component.translatable("runtime.megabic.native.3ce7abaef19d");
            case "У вождя больше 10 кусков древесного угля." -> Component.translatable("runtime.megabic.native.fde93ff71d79");
            case "У вождя больше 200 очков припасов." -> Component.translatable("runtime.megabic.native.7d08dccae558");
            case "У вождя менее 5 древесного угля." -> Component.translatable("runtime.megabic.native.d08993d5e966");
            case "У вождя менее 5 очков припасов." -> Component.translatable("runtime.megabic.native.de1a129cdee3");
            case "У вождя нет блоков для строительства." -> Component.translatable("runtime.megabic.native.bbadb151c16b");
            // Each approximate count such as 10/25 or 20/25 is a separate case. A count the table
            // does not list, for example 30/25, has no key and is shown as literal text.
            case "У вождя примерно 10/25 очков припасов." -> Component.translatable("runtime.megabic.native.d3773209110d");
            case "У вождя примерно 10/32 блоков для строительства." -> Component.translatable("runtime.megabic.native.4ee2e0e6e245");
            case "У вождя примерно 10/5 древесного угля." -> Component.translatable("runtime.megabic.native.eba94488629a");
            case "У вождя примерно 110/25 очков припасов." -> Component.translatable("runtime.megabic.native.7965f298590d");
            case "У вождя примерно 130/25 очков припасов." -> Component.translatable("runtime.megabic.native.56ce7c0756b4");
            case "У вождя примерно 150/25 очков припасов." -> Component.translatable("runtime.megabic.native.a5c64830294b");
            case "У вождя примерно 170/25 очков припасов." -> Component.translatable("runtime.megabic.native.9782216acf9a");
            case "У вождя примерно 190/25 очков припасов." -> Component.translatable("runtime.megabic.native.6d30cbdb5101");
            case "У вождя примерно 20/25 очков припасов." -> Component.translatable("runtime.megabic.native.c802d7f87664");
            case "У вождя примерно 20/32 блоков для строительства." -> Component.translatable("runtime.megabic.native.b90967446143");
            case "У вождя примерно 30/32 блоков для строительства." -> Component.translatable("runtime.megabic.native.e622ef211a46");
            case "У вождя примерно 40/25 очков припасов." -> Component.translatable("runtime.megabic.native.7ed87735a811");
            case "У вождя примерно 60/25 очков припасов." -> Component.translatable("runtime.megabic.native.7e39536651bf");
            case "У вождя примерно 80/25 очков припасов." -> Component.translatable("runtime.megabic.native.60a263ac50bd");
            case "У вождя примерно 90/25 очков припасов." -> Component.translatable("runtime.megabic.native.2037042478d4");
            // The hunter status lines come in two families, one for loot amounts and one for
            // building blocks. Both step through fixed approximate values, so only these exact
            // amounts are translated.
            case "У охотника более 500 добычи." -> Component.translatable("runtime.megabic.native.bb7dde372076");
            case "У охотника нет блоков для строительства." -> Component.translatable("runtime.megabic.native.6cd3ea0c8401");
            case "У охотника нет добычи." -> Component.translatable("runtime.megabic.native.f32fe2e1b010");
            case "У охотника примерно 10 блоков для строительства." -> Component.translatable("runtime.megabic.native.930530c6076d");
            case "У охотника примерно 10 добычи." -> Component.translatable("runtime.megabic.native.6006a6d5410e");
            case "У охотника примерно 150 добычи." -> Component.translatable("runtime.megabic.native.9ffe26897822");
            case "У охотника примерно 20 добычи." -> Component.translatable("runtime.megabic.native.3f3699ee28aa");
            case "У охотника примерно 25 блоков для строительства." -> Component.translatable("runtime.megabic.native.9da61d46d8d7");
            case "У охотника примерно 250 добычи." -> Component.translatable("runtime.megabic.native.ea4cf4775457");
            case "У охотника примерно 30 добычи." -> Component.translatable("runtime.megabic.native.5f25cef1c580");
            case "У охотника примерно 35 блоков для строительства." -> Component.translatable("runtime.megabic.native.5b3910bc10cb");
            case "У охотника примерно 45 блоков для строительства." -> Component.translatable("runtime.megabic.native.e91acd64d05e");
            case "У охотника примерно 45 добычи." -> Component.translatable("runtime.megabic.native.18041bccd8d7");
            case "У охотника примерно 55 блоков для строительства." -> Component.translatable("runtime.megabic.native.ec406f7f0d23");
            case "У охотника примерно 65 блоков для строительства." -> Component.translatable("runtime.megabic.native.52224e9cd511");
            case "У охотника примерно 65 добычи." -> Component.translatable("runtime.megabic.native.f33a81f7280b");
            case "У охотника примерно 75 блоков для строительства." -> Component.translatable("runtime.megabic.native.680f597e27eb");
            case "У охотника примерно 85 блоков для строительства." -> Component.translatable("runtime.megabic.native.66f150b0a858");
            case "У охотника примерно 85 добычи." -> Component.translatable("runtime.megabic.native.0bc06fc740d3");
            case "У охотника примерно больше 100 блоков для строительства." -> Component.translatable("runtime.megabic.native.9ffd56d31d2d");
            // The fisherman lines use an x/80 form, and the numbers run in uneven steps, from 5/80
            // up to more than 1000/80. As with the other status lines, any value not listed here
            // falls through to a literal component.
            case "У рыбака более 1000/80 рыбы." -> Component.translatable("runtime.megabic.native.3b0a7f5c3ffd");
            case "У рыбака нет рыбы в данный момент." -> Component.translatable("runtime.megabic.native.e190be63c40d");
            case "У рыбака примерно 100/80 рыбы." -> Component.translatable("runtime.megabic.native.b67499a1cb00");
            case "У рыбака примерно 15/80 рыбы." -> Component.translatable("runtime.megabic.native.40a4d33671e9");
            case "У рыбака примерно 150/80 рыбы." -> Component.translatable("runtime.megabic.native.291febd439a8");
            case "У рыбака примерно 250/80 рыбы." -> Component.translatable("runtime.megabic.native.25fcce0f62c1");
            case "У рыбака примерно 30/80 рыбы." -> Component.translatable("runtime.megabic.native.695c4d3752e1");
            case "У рыбака примерно 350/80 рыбы." -> Component.translatable("runtime.megabic.native.a9040cfe6e71");
            case "У рыбака примерно 450/80 рыбы." -> Component.translatable("runtime.megabic.native.67a1135d4612");
            case "У рыбака примерно 5/80 рыбы." -> Component.translatable("runtime.megabic.native.d6893dd58eee");
            case "У рыбака примерно 50/80 рыбы." -> Component.translatable("runtime.megabic.native.959e61eb8a07");
            case "У рыбака примерно 550/80 рыбы." -> Component.translatable("runtime.megabic.native.7f2b3a0676fa");
            case "У рыбака примерно 60/80 рыбы." -> Component.translatable("runtime.megabic.native.d1c7c218c90f");
            case "У рыбака примерно 650/80 рыбы." -> Component.translatable("runtime.megabic.native.bf00f1012baf");
            case "У рыбака примерно 70/80 рыбы." -> Component.translatable("runtime.megabic.native.421fca6c950f");
            case "У рыбака примерно 750/80 рыбы." -> Component.translatable("runtime.megabic.native.ffd4be75ab01");
            case "У рыбака примерно 85/80 рыбы." -> Component.translatable("runtime.megabic.native.d12049c53f12");
            case "У рыбака примерно 850/80 рыбы." -> Component.translatable("runtime.megabic.native.c5d17eb32945");
            case "У рыбака примерно 950/80 рыбы." -> Component.translatable("runtime.megabic.native.23857f33b457");
            // This is the last mapped string. Cases are listed in string sort order, Latin before
            // Cyrillic, which keeps new entries easy to place. Order has no effect on matching
            // because each label is unique.
            case "Эскимос торговец" -> Component.translatable("runtime.megabic.native.5b07c2055a8d");
            // Unmatched input, including the empty string, is wrapped as a literal component.
            // Unknown names still show up as their raw text, not as a missing translation key.
            default -> Component.literal(source);
        };
    }
}
