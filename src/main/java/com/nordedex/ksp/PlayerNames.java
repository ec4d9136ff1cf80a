/*
 * Lists the fifteen opponent names that the menu's opponent indices point into.
 */
package com.nordedex.ksp;

public final class PlayerNames {
    public static String[] names = {
        "Yogi", "Earl", "Tony", "Ben", "Stan", "Alex", "Phil", "Tony",
        "Dave", "Ian", "Jeff", "John", "Rod", "Pat", "Mika"
    };
}
