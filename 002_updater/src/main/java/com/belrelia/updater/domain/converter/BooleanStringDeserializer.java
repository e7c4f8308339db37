/*
 * Maps a JSON true/false token to the stored flag string: true becomes "S" and false becomes "N".
 */
package com.belrelia.updater.domain.converter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class BooleanStringDeserializer extends JsonDeserializer<String> {
	@Override
	public String deserialize(JsonParser jsonParser,
			DeserializationContext context) throws IOException,
			JsonProcessingException {
		// Jackson's getBooleanValue rejects tokens that are not booleans, so a JSON string such as
		// "S" fails here.
		Boolean json = jsonParser.getBooleanValue();
		return json ? "S" : "N";
	}

}
