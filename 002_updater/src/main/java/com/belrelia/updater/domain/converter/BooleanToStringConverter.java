/*
 * JPA converter that stores a Boolean attribute as an "S"/"N" column and reads it back.
 */
package com.belrelia.updater.domain.converter;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

@Converter
public class BooleanToStringConverter implements
		AttributeConverter<Boolean, String> {

	@Override
	public String convertToDatabaseColumn(Boolean value) {
		// Null is stored as "N", so this converter never writes null.
		if (value == null)
			return "N";
		if (value)
			return "S";
		else
			return "N";
	}

	@Override
	public Boolean convertToEntityAttribute(String value) {
		if (value == null)
			return false;
		// Reading ignores case, so "s" and "S" both give true; null or any other text gives false.
		if (value.toLowerCase().equals("s"))
			return true;
		else
			return false;
	}

}
