package com.belrelia.updater.descriptor;

/**
 * Converts update.xml text to UpdateDescriptor and back.
 */
public interface UpdateDescriptorReader
{
	/**
	 * Retorna o descritor da aplicação
	 */
	public abstract UpdateDescriptor getUpdateDescriptor(String xml);
	
	/**
	 * Retorna o xml do descritor da aplicação
	 */
	public abstract String getXml(UpdateDescriptor updateDescriptor);

}
