/*
 * Talks to the web server's REST services through HttpURLConnection: a JSON POST fetches new
 * package schedulings, a GET streams a package file to disk, and body-less POSTs report success or
 * error. Every call opens a fresh connection through open, which sets 30-second timeouts and the
 * Accept header. It then reads through checkedInput, which turns any non-2xx status into an
 * IOException. Each connection is disconnected in a finally block.
 */
package com.belrelia.updater.communication.rest;

import com.belrelia.updater.communication.rest.model.NewPackageResponse;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

/**
 * Cliente HTTP/JSON dos serviços REST do servidor web (modo Oracle Forms). As URLs completas vêm
 * da configuração. Respostas fora da faixa 2xx geram IOException.
 */
public class NetClient {

	private static final int TIMEOUT_MILLIS = 30 * 1000;

	/**
	 * Unknown JSON properties are ignored, so extra fields sent by the server do not break reading
	 * NewPackageResponse.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private NetClient() {
	}

	/** POST {"address": address} na URL; devolve os agendamentos de pacotes novos. */
	public static NewPackageResponse getNewPackageInfo(String url, String address) throws IOException {
		HttpURLConnection connection = open(url, "POST");
		try {
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			try {
				// The body is a single-key JSON object. The output stream is closed before the
				// response is read.
				MAPPER.writeValue(out, Collections.singletonMap("address", address));
			} finally {
				out.close();
			}
			InputStream in = checkedInput(connection, url);
			try {
				return MAPPER.readValue(in, NewPackageResponse.class);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/** GET da URL gravado em dir/fileName (o diretório é criado se preciso). */
	public static void downloadPackage(String url, String dir, String fileName) throws IOException {
		File directory = new File(dir);
		// An existing directory is reused. If mkdirs fails, including when the path names a
		// regular file, the method stops before any network call.
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Não foi possível criar o diretório '" + directory.getAbsolutePath() + "'!");
		}
		HttpURLConnection connection = open(url, "GET");
		try {
			InputStream in = checkedInput(connection, url);
			try {
				// REPLACE_EXISTING overwrites a previously downloaded file with the same name
				// instead of failing.
				Files.copy(in, new File(directory, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/** POST (sem corpo) informando o sucesso da atualização. */
	public static void finalizeSuccess(String url) throws IOException {
		post(url);
	}

	/** POST (sem corpo) informando o erro da atualização. */
	public static void finalizeError(String url) throws IOException {
		post(url);
	}

	private static void post(String url) throws IOException {
		HttpURLConnection connection = open(url, "POST");
		try {
			connection.setDoOutput(true);
			// Fixed-length mode with zero bytes sends an empty body. The response stream is opened
			// only so that checkedInput checks the status, and it is closed at once.
			connection.setFixedLengthStreamingMode(0);
			checkedInput(connection, url).close();
		} finally {
			connection.disconnect();
		}
	}

	private static HttpURLConnection open(String url, String method) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		connection.setRequestProperty("Accept", "application/json, application/octet-stream");
		return connection;
	}

	private static InputStream checkedInput(HttpURLConnection connection, String url) throws IOException {
		int code = connection.getResponseCode();
		// For example, 204 passes, while 304 or 500 throw. getResponseCode is what sends the
		// request and waits for the reply.
		if (code < 200 || code > 299) {
			throw new IOException("Resposta HTTP " + code + " (" + connection.getResponseMessage() + ") de '" + url + "'!");
		}
		return connection.getInputStream();
	}
}
