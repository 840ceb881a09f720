// Stand-in for Alex's Caves' BiomeGenerationNoiseCondition: named by class literal only (its test is a string target).
package com.github.alexmodguy.alexscaves.server.config;

public class BiomeGenerationNoiseCondition {
}
