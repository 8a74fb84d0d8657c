/*
 * Defines the permission name that guards the app's internal broadcasts.
 */
package cn.ralreza;

public final class Manifest
{
        public static final class permission
        {
            public static final String SERVICE = "cn.ralreza.SERVICE";
        }
}
