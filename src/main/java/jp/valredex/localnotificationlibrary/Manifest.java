package jp.valredex.localnotificationlibrary;

/** Manifest classes. Must be public and static to be referencable in other packages. */
public final class Manifest
{
    public static final class permission
    {
        /**
         * This must match the permission string in the app's own Manifest class.
         */
        public static final String C2D_MESSAGE =
            "jp.valredex.chocottolife.permission.C2D_MESSAGE";
    }
}
