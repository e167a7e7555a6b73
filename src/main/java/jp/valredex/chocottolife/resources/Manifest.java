package jp.valredex.chocottolife.resources;

/** Manifest classes. Must be public and static to be referencable in other packages. */
public final class Manifest
{
    public static final class permission
    {
        /**
         * Apps declaring this permission string share it across packages, so its value must stay
         * unchanged.
         */
        public static final String C2D_MESSAGE =
            "jp.valredex.chocottolife.permission.C2D_MESSAGE";
    }
}
