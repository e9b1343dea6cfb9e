/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package fr.elromex.freeapps365.activities;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="fr.elromex.freeapps365.activities.permission.C2D_MESSAGE";
    }
}
