/*
 * Reads a JSON value as a Version by handing its text to the Version string constructor.
 */
package com.belrelia.updater.domain.converter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.belrelia.updater.api.Version;

import java.io.IOException;

public class VersionDeserializer extends JsonDeserializer<Version> {
	@Override
	public Version deserialize(JsonParser jsonParser,
			DeserializationContext context) throws IOException,
			JsonProcessingException {
		// getText returns the text of any token, so checking the format and rejecting bad input
		// are left to the Version constructor.
		String json = jsonParser.getText();
		return new Version(json);
	}

}
