// Stand-in for DataFixerUpper's App: a value of type A inside the container kind F.
package com.mojang.datafixers.kinds;

public interface App<F extends K1, A> {
}
