/*
 * Writes a Version to JSON as a string in its toString form, which VersionDeserializer reads back.
 */
package com.belrelia.updater.domain.converter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.belrelia.updater.api.Version;

import java.io.IOException;

public class VersionSerializer extends JsonSerializer<Version> {

	@Override
	public void serialize(Version obj, JsonGenerator jsonGenerator,
			SerializerProvider serializerProvider) throws IOException,
			JsonProcessingException {
		// A null version produces no output; a non-null one relies on toString giving text that
		// new Version(String) can parse.
		if (obj != null)
			jsonGenerator.writeString(obj.toString());
	}

}
