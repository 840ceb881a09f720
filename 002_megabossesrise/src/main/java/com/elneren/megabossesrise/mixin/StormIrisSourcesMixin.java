/*
 * Routes Iris shader pack sources through StormShaderSources. Each include graph announces its
 * root path when it is constructed, and the text of every file Iris reads through readFile is
 * replaced by the adapted text.
 */
package com.elneren.megabossesrise.mixin;

import com.google.common.collect.ImmutableList;
import com.elneren.megabossesrise.client.StormShaderSources;

import java.nio.file.Path;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.shaderpack.include.IncludeGraph",
       remap = false)
public abstract class StormIrisSourcesMixin {
    /**
     * Runs at the very start of the constructor, before its body, so StormShaderSources has the
     * pack root and zip flag context before the graph does any work.
     */
    @Inject(method = "<init>(Ljava/nio/file/Path;Lcom/google/common/collect/ImmutableList;Z)V",
            at = @At("HEAD"), require = 1)
    private static void auditAtmosphere(Path root,
                                        ImmutableList<?> startingPaths,
                                        boolean isZip,
                                        CallbackInfo callback) {
        StormShaderSources.begin(root);
    }

    /**
     * Whatever readFile returns, on each of its return paths, is passed with its path to adapt,
     * and the result becomes the value Iris sees.
     */
    @Inject(method = "readFile", at = @At("RETURN"), cancellable = true,
            require = 1)
    private static void islandAtmosphere(Path path,
                                         CallbackInfoReturnable<String> callback) {
        callback.setReturnValue(
                StormShaderSources.adapt(path, callback.getReturnValue()));
    }
}
