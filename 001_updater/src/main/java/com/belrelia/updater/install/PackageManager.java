/*
 * Declares an abstract ZipManager subtype that adds no members.
 */
package com.belrelia.updater.install;

public abstract class PackageManager extends ZipManager {

}
