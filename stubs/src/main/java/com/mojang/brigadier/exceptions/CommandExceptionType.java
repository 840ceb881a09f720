// Stand-in for Brigadier's CommandExceptionType: marker for the kind of a command error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
