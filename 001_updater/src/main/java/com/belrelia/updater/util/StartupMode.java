package com.belrelia.updater.util;

/**Enumerator para informar em qual "modo de início" estava esta nova versão do Updater.
 * <ul>
 * <li>SERVICE: Indica que o Updater foi executado como um serviço.</li>
 * <li>LIBRARY: Indica que o Updater foi executado como uma biblioteca dentro da aplicação que o está utilizando.</li>
 * <li>INSTALL_AND_EXIT: Indica que foi executado em modo de instalação e finalizou o processo</li>
 * <li>ORACLE_FORMS: Indica que foi executado dentro do Oracle Forms.</li>
 * </ul>
 */
public enum StartupMode {
	/**
	 * Declaration order fixes each constant's ordinal(), so reordering changes any ordinal that is
	 * stored or compared.
	 */
	SERVICE, LIBRARY, INSTALL_AND_EXIT, ORACLE_FORMS;
}
