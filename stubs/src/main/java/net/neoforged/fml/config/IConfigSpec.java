// Stand-in for FML's IConfigSpec: what a mod config spec is to the loader.
package net.neoforged.fml.config;

public interface IConfigSpec {
}
