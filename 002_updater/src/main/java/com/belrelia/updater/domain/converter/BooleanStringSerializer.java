/*
 * Writes an "S"/"N" flag string back out as a JSON boolean, the reverse of
 * BooleanStringDeserializer.
 */
package com.belrelia.updater.domain.converter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class BooleanStringSerializer extends JsonSerializer<String> {

	@Override
	public void serialize(String obj, JsonGenerator jsonGenerator,
			SerializerProvider serializerProvider) throws IOException,
			JsonProcessingException {
		// Only an exact, case-sensitive "S" yields true; "s", "N" or any other text yields false,
		// and a null flag writes nothing.
		if (obj != null)
			jsonGenerator.writeBoolean(obj.toString().equals("S"));
	}

}
