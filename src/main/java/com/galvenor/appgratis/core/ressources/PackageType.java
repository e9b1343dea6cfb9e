/*
 * Package kinds; each selects its own directory under the resource roots.
 */
package com.galvenor.appgratis.core.ressources;

public enum PackageType
{
    MODEL,
    SKIN,
    SCENARIO,
    STRING
}
