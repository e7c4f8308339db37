package com.belrelia.updater.api;

/**
 * Classe para atualização de sistemas desktop.
 * 
 *
 */
public abstract class CustomUpdater extends Updater {


}
