/*
 * Resource provider inheriting all behaviour from RessourceProvider without any additions.
 */
package fr.elromex.freeapps365.activities;

import com.galvenor.appgratis.core.ressources.RessourceProvider;

public class AppRessourceProvider extends RessourceProvider {

}
