// Stand-in for Minecraft's Player: profile, inventory, abilities, the open menu and hands backed by the inventory.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity implements net.spell_engine.internals.casting.SpellCaster.Player {
    /** Players are never made by their type's factory. */
    public static final EntityType<Player> TYPE = EntityType.PLAYER;

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private int containerCounter;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;

    protected Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(TYPE, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED).add(Attributes.ENTITY_INTERACTION_RANGE);
    }

    public GameProfile getGameProfile() { return gameProfile; }

    public String getScoreboardName() { return gameProfile.getName(); }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    public Inventory getInventory() { return inventory; }

    /** The first supported ammo stack in the inventory. */
    @Override
    protected ItemStack findProjectile(java.util.function.Predicate<ItemStack> supported) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (supported.test(stack)) return stack;
        }
        return ItemStack.EMPTY;
    }

    public Abilities getAbilities() { return abilities; }

    public boolean isCreative() { return abilities.instabuild; }

    private final java.util.Map<net.minecraft.stats.Stat<?>, Integer> stats = new java.util.HashMap<>();

    public boolean hasInfiniteMaterials() { return abilities.instabuild; }

    public void awardStat(net.minecraft.stats.Stat<?> stat) { stats.merge(stat, 1, Integer::sum); }

    public int getStat(net.minecraft.stats.Stat<?> stat) { return stats.getOrDefault(stat, 0); }

    /** A melee hit with the held weapon: AttackEntityEvent may cancel it; critical when falling. */
    public void attack(net.minecraft.world.entity.Entity target) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.AttackEntityEvent(this, target)).isCanceled()) return;
        if (!target.isAttackable()) return;
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean vanillaCritical = fallDistance > 0.0F && !onGround() && target instanceof LivingEntity;
        var critical = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.CriticalHitEvent(this, target, 1.5F, vanillaCritical));
        if (critical.isCriticalHit()) damage *= critical.getDamageMultiplier();
        if (target.hurt(damageSources().playerAttack(this), damage)) setLastHurtMob(target);
    }

    public boolean isSpectator() { return false; }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.getIndex(), stack);
            default -> {
            }
        }
    }

    /** Spectators may not touch blocks, and in adventure mode players may not break or place them. */
    public boolean blockActionRestricted(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
                                         net.minecraft.world.level.GameType gameMode) {
        return gameMode == net.minecraft.world.level.GameType.SPECTATOR || gameMode == net.minecraft.world.level.GameType.ADVENTURE
                || !level.getWorldBorder().isWithinBounds(pos);
    }

    /**
     * A right-click on an entity: NeoForge's EntityInteractSpecific event at the point looked at, then EntityInteract
     * (a cancelled one answers with its result), then the entity's own interact.
     */
    public net.minecraft.world.InteractionResult interactOn(net.minecraft.world.entity.Entity target, net.minecraft.world.InteractionHand hand) {
        net.minecraft.world.phys.Vec3 eye = getEyePosition();
        net.minecraft.world.phys.Vec3 at = target.getBoundingBox().clip(eye, eye.add(getLookAngle().scale(entityInteractionRange())))
                .orElse(target.getBoundingBox().getCenter());
        var specific = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteractSpecific(this, hand, target, at.subtract(target.position())));
        if (specific.isCanceled()) return specific.getCancellationResult();
        var interact = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, target));
        if (interact.isCanceled()) return interact.getCancellationResult();
        return target.interact(this, hand);
    }

    private final net.minecraft.world.food.FoodData foodData = new net.minecraft.world.food.FoodData();

    public net.minecraft.world.food.FoodData getFoodData() { return foodData; }

    /** Sends a chat or action-bar line to this player; the server's player records it. */
    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public void sendSystemMessage(Component message) { displayClientMessage(message, false); }

    /** Opens the provider's menu on the server side (a client opens menus only when the server says so). */
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) null);
    }

    /** NeoForge: opens a menu whose client side is built from extra data written by the writer (null: none). */
    public OptionalInt openMenu(@Nullable MenuProvider provider, @Nullable Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null || level().isClientSide) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        RegistryFriendlyByteBuf buffer = null;
        if (extraDataWriter != null) {
            buffer = new RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), level().registryAccess());
            extraDataWriter.accept(buffer);
        }
        menuOpened(menu, provider.getDisplayName(), buffer);
        return OptionalInt.of(containerCounter);
    }

    /** A menu opened on the server; the server's player tells its client to show it. */
    protected void menuOpened(AbstractContainerMenu menu, Component title, @Nullable RegistryFriendlyByteBuf extraData) {
    }

    /** NeoForge: opens a menu whose extra data is the block position. */
    public OptionalInt openMenu(@Nullable MenuProvider provider, BlockPos pos) {
        return openMenu(provider, buffer -> buffer.writeBlockPos(pos));
    }

    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    public boolean hasContainerOpen() { return containerMenu != inventoryMenu; }

    @Nullable
    /** Drops the selected stack, or one item of it; false when there is nothing to drop. */
    public boolean drop(boolean wholeStack) {
        ItemStack selected = inventory.getSelected();
        if (selected.isEmpty()) return false;
        ItemStack dropped = wholeStack ? inventory.removeItemNoUpdate(inventory.selected) : inventory.removeItem(inventory.selected, 1);
        if (dropped.isEmpty()) return false;
        ItemEntity entity = thrown(dropped);
        // NeoForge's ItemTossEvent: a cancelled toss does not enter the level.
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.item.ItemTossEvent(entity, this)).isCanceled()) return false;
        level().addFreshEntity(entity);
        return true;
    }

    public ItemEntity drop(ItemStack stack, boolean randomly) {
        if (stack.isEmpty() || level() == null) return null;
        ItemEntity entity = thrown(stack);
        level().addFreshEntity(entity);
        return entity;
    }

    /** The item entity the player throws, not yet in the level. */
    private ItemEntity thrown(ItemStack stack) {
        ItemEntity entity = new ItemEntity(level(), getX(), getY() + 1.3, getZ(), stack);
        entity.setPickUpDelay(40);
        entity.setThrower(this);
        return entity;
    }

    public boolean addItem(ItemStack stack) { return inventory.add(stack); }

    public void giveExperienceLevels(int levels) { experienceLevel = Math.max(0, experienceLevel + levels); }

    private final net.minecraft.world.item.ItemCooldowns cooldowns = new net.minecraft.world.item.ItemCooldowns();
    private int score;
    private float exhaustion;

    public net.minecraft.world.item.ItemCooldowns getCooldowns() { return cooldowns; }

    /** Spell Engine gives every player a cast interactor (its mixin adds the interface to Player). */
    private final net.spell_engine.internals.casting.SpellCastInteractor spellCastInteractor = new net.spell_engine.internals.casting.SpellCastInteractor();

    @Override
    public net.spell_engine.internals.casting.SpellCastInteractor getInteractor() { return spellCastInteractor; }

    /** Ticks for a full attack swing: 20 divided by the attack speed. */
    public float getCurrentItemAttackStrengthDelay() { return (float) (1.0D / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0D); }

    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
    }

    /** A living player picks up the dropped items its body touches (its box grown a block sideways, half a block up and down). */
    @Override
    public void aiStep() {
        super.aiStep();
        if (!isAlive() || isSpectator()) return;
        for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1.0, 0.5, 1.0))) item.playerTouch(this);
    }

    public void causeFoodExhaustion(float amount) { if (!abilities.invulnerable) exhaustion += amount; }

    public float getExhaustion() { return exhaustion; }

    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }

    /** Saves the inventory and the experience with the entity. */
    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag()));
        tag.putInt("XpLevel", experienceLevel);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpTotal", totalExperience);
        tag.putInt("Score", score);
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (!tag.contains("Inventory")) return;
        inventory.load(tag.getList("Inventory", net.minecraft.nbt.Tag.TAG_COMPOUND));
        experienceLevel = tag.getInt("XpLevel");
        experienceProgress = tag.getFloat("XpP");
        totalExperience = tag.getInt("XpTotal");
        score = tag.getInt("Score");
    }

    public int getScore() { return score; }

    public void setScore(int score) { this.score = score; }

    public void setExperienceLevels(int levels) { experienceLevel = Math.max(0, levels); }

    /** Points to the next level: 7 + 2·level below 15, 37 + 5·(level − 15) to 30, then 112 + 9·(level − 30). */
    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    /** Adds points (as the posted XP change event leaves them, none when it is cancelled); full levels roll over into experienceLevel. */
    public void giveExperiencePoints(int points) {
        var change = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerXpEvent.XpChange(this, points));
        if (change.isCanceled()) return;
        points = change.getAmount();
        score += Math.max(0, points);
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = Math.max(0, totalExperience + points);
        while (experienceProgress < 0.0F) {
            float lost = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                experienceLevel--;
                experienceProgress = 1.0F + lost / getXpNeededForNextLevel();
            } else {
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    /** A dead player's inventory drops, unless the keepInventory rule keeps it, through LivingDropsEvent. */
    @Override
    protected void dropAllDeathLoot(net.minecraft.world.damagesource.DamageSource source) {
        java.util.List<ItemEntity> drops = new java.util.ArrayList<>();
        if (!level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) {
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                ItemStack stack = inventory.removeItemNoUpdate(slot);
                if (!stack.isEmpty()) drops.add(new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack));
            }
        }
        if (!net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingDropsEvent(this, source, drops)).isCanceled()) {
            drops.forEach(level()::addFreshEntity);
        }
    }

    /** A dead player stays in the level until respawn. */
    @Override
    protected void onDeathRemoval() {
    }
}
