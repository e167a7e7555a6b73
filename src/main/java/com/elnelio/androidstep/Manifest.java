/*
 * Holds one permission-name string as a compile-time constant for code in this package.
 */
package com.elnelio.androidstep;

public final class Manifest {
     public static final class permission {
        public static final String C2D_MESSAGE="jp.valredex.chocottolife.permission.C2D_MESSAGE";
     }
}
