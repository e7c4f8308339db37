/*
 * JPA converter that stores a Version as its toString text, with null passing through unchanged in
 * both directions.
 */
package com.belrelia.updater.domain.converter;

import com.belrelia.updater.api.Version;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

@Converter
public class VersionConverter implements AttributeConverter<Version, String> {

	@Override
	public String convertToDatabaseColumn(Version value) {

		return value != null ? value.toString() : null;
	}

	@Override
	public Version convertToEntityAttribute(String value) {
		// The stored text must be parseable by new Version(String) for the round trip to work.
		return value != null ? new Version(value) : null;
	}

}
