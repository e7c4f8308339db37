/*
 * Builds RESTEasy validation exceptions whose responses are negotiated as JSON. They come either
 * from a set of bean-validation violations or from a single message and code turned into one
 * violation.
 */
package com.belrelia.updater.exception;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.api.validation.ConstraintType;
import org.jboss.resteasy.plugins.validation.ResteasyViolationExceptionImpl;

@SuppressWarnings("deprecation")
public class ViolationApplicationException extends ResteasyViolationExceptionImpl {

	private static final long serialVersionUID = 6660774419218246841L;

	public ViolationApplicationException(
			Set<? extends ConstraintViolation<?>> violations) {
		super(violations, Arrays.asList(MediaType.APPLICATION_JSON_TYPE));
	}
	
	public ViolationApplicationException(String message, String code) {
		// Starts with no violations and adds one below by building its text form and parsing it
		// with convertFromString from the superclass.
		super(new HashSet<ConstraintViolation<?>>());
		setAccept(Arrays.asList(MediaType.APPLICATION_JSON_TYPE));
        // The text holds, in order, the constraint type PARAMETER, an empty path, the message and
        // then the code. Each is padded by spaces and ended with a newline, and a blank line
        // closes the record.
        StringBuilder str = new StringBuilder()
        		.append(" ")
        			.append(ConstraintType.Type.PARAMETER)
        		.append(" ")
        			.append("\n")
        		.append(" ")
        			.append("")
        		.append(" ")
        			.append("\n")
        		.append(" ")
        			.append(message)
        		.append(" ")
        			.append("\n")
        		.append(" ")
        			.append(code)
        		.append(" ")
        			.append("\n")
        			.append("\n");        		       		        
        checkSuppressPath();
        convertFromString(str.toString());		
	}
}
