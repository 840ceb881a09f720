/*
 * One stat bonus of a talent, with its amount held to 1..100, built directly or read from a JSON
 * object's "stat" and "amount" fields.
 */
package com.elneren.megacore.skills;

import com.google.gson.JsonObject;

import net.minecraft.util.GsonHelper;

public record ClassTalentEffect(ClassTalentStat stat, int amount) {
    public ClassTalentEffect {
        if (amount <= 0 || amount > 100) {
            throw new IllegalArgumentException("Class talent effect amount must be within 1..100");
        }
    }

    /**
     * GsonHelper throws if either field is missing or of the wrong type; the constructor then
     * applies the range check.
     */
    public static ClassTalentEffect fromJson(final JsonObject object) {
        return new ClassTalentEffect(
                ClassTalentStat.fromId(GsonHelper.getAsString(object, "stat")),
                GsonHelper.getAsInt(object, "amount")
        );
    }
}
