/*
 * Sends a message by driving a remote web form in four steps: fetch a session cookie, post the
 * recipient to a client check, post the text to a calculation page, then GET the send page and
 * scan its reply for a success or error word. The session cookie and a fixed region cookie go on
 * every later request. The two POSTs go through postBCP, which writes raw HTTP over a socket
 * connector, either to the host or to the proxy's service; the first and last steps use
 * HttpURLConnection. A missing cookie, transport failure or non-success reply ends in
 * ExcecaoErroEnvioMensagemCelular.
 */
package com.fensaro.services.communication.cellular.bcp;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.AutenticacaoProxy;
import com.fensaro.services.communication.access.tcpip.ConectorTCPIP;
import com.fensaro.services.communication.cellular.EmissorMensagemCelular;
import com.fensaro.services.communication.cellular.ExcecaoErroEnvioMensagemCelular;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.util.log.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.StringTokenizer;

public class EmissorDigimemoWWW extends EmissorMensagemCelular {

	/**
	 * When reached through envia, the base checks have passed and the proxy is already active;
	 * these checks narrow the ranges further.
	 */
	protected void enviaMsg(int codAreaDestino, int foneDestino, String remetente, int codAreaRemetente,
			int foneRemetente, String assunto, String mensagem) throws ExcecaoErroEnvioMensagemCelular,
			ExcecaoParametroInvalido {

		// Verifica DDD destino
		if ((codAreaDestino < 10) || (codAreaDestino > 99)) {
			throw new ExcecaoParametroInvalido("COM101");
		}

		// Verifica telefone destino
		if (foneDestino < 90000000) {
			throw new ExcecaoParametroInvalido("COM102");
		}

		// Verifica DDD do remetente
		if ((codAreaRemetente != 0) && ((codAreaRemetente < 10) || (codAreaRemetente > 99))) {
			throw new ExcecaoParametroInvalido("COM101");
		}
		// Verifica telefone do remetente
		if ((foneRemetente != 0) && ((foneRemetente < 9000000) || (foneRemetente > 999999999))) {
			throw new ExcecaoParametroInvalido("COM102");
		}

		// Verifica mensagem
		if ((mensagem == null) || (mensagem.equals(""))) {
			throw new ExcecaoParametroInvalido("COM104");
		}

		URL url = null;
		HttpURLConnection httpCon = null;
		BufferedReader entrada = null;
		String linha = null, dados = null;
		// Region value sent as the Regiao cookie on every request, including the first, before a
		// session exists.
		String regiao = "1";

		// ------------------------------------------------------
		// 1 - Obtencao do "ID da sessao" no Digimemo
		// ------------------------------------------------------

		Logger.println("------> Obtendo ID da sessao");

		try {
			url = new URL("http://www.bcp.com.br");
		} catch (Exception ex) {
			throw new ExcecaoErroEnvioMensagemCelular("COM108", ex);
		}

		// Redirects are off for this connection only, so the first
		// response's own Set-Cookie is read rather than the redirect target's.
		try {
			httpCon = (HttpURLConnection) url.openConnection();
			httpCon.setInstanceFollowRedirects(false);
		} catch (Exception ex) {
			throw new ExcecaoErroEnvioMensagemCelular("COM108", ex);
		}
		if (proxy != null) {
			httpCon.setRequestProperty("Proxy-Authorization", proxy.getAutorizacao());
		}
		httpCon.setRequestProperty("User-Agent", "Mozilla/4.0");
		httpCon.setRequestProperty("Cookie", "Regiao=" + regiao);
		// getHeaderField connects and sends the request, so every header must be set before this
		// line; no Set-Cookie header gives null.
		String cookie = httpCon.getHeaderField("Set-Cookie");

		httpCon.disconnect();

		if (cookie == null) {
			throw new ExcecaoErroEnvioMensagemCelular("COM108");
		} else {
			String idSessao = null;
			// The cookie is split on ';' and the last field starting with the 12-character session
			// prefix is kept whole, name and value, to be echoed back verbatim.
			StringTokenizer fields = new StringTokenizer(cookie, ";");
			while (fields.hasMoreElements()) {
				linha = fields.nextToken();
				if ((linha.length() >= 12) && linha.substring(0, 12).equals("ASPSESSIONID")) {
					idSessao = linha;
				}
			}
			if (idSessao == null) {
				throw new ExcecaoErroEnvioMensagemCelular("COM108");
			} else {

				// Form values are encoded with the platform default encoding.
				String encoding = System.getProperty("file.encoding");

				// ------------------------------------------------------
				// 2 - Verificando cadastro do cliente no Digimemo
				// ------------------------------------------------------
				Logger.println("------> Verificando cliente (logon)");
				// An unsupported encoding is only logged; the post below still runs with whatever
				// dados holds.
				try {
					dados = "r=";
					dados += "&numeroa=" + URLEncoder.encode(String.valueOf(foneDestino), encoding);
					dados += "&ddd=" + URLEncoder.encode(String.valueOf(codAreaDestino), encoding);
				} catch (UnsupportedEncodingException ex) {
					Logger.println(ex);
				}

				// The reply is read and discarded; only a transport failure stops the send at this
				// step.
				postBCP("http://www.bcp.com.br/bcpdigimemo/verifica_cliente.asp",
						"http://www.bcp.com.br/bcpdigimemo/digimemo.asp", idSessao, regiao, dados);

				// ------------------------------------------------------
				// 3 - Calculando digitacoes/envio do Digimemo
				// ------------------------------------------------------
				Logger.println("------> Enviando mensagem para (" + codAreaDestino + ") " + foneDestino);
				// Text is cut to 130 characters and lentxt reports the room left: 100 characters
				// send whole with lentxt 30, 200 send the first 130 with lentxt 0.
				int tamMsg = (mensagem.length() > 130 ? 130 : mensagem.length());
				String msg = mensagem.substring(0, tamMsg);
				try {
					dados = "r=1";
					dados += "&ddd=" + URLEncoder.encode(String.valueOf(codAreaDestino), encoding);
					dados += "&lentxt=" + URLEncoder.encode("" + (130 - tamMsg), encoding);
					dados += "&texto=" + URLEncoder.encode(msg, encoding);
					dados += "&contato=";
					// Contact is added only for a positive sender number, with a positive area
					// code prepended as digits, e.g. 21 and 9876543 give 219876543.
					if (foneRemetente > 0) {
						if (codAreaRemetente > 0) {
							dados += URLEncoder.encode(String.valueOf(codAreaRemetente), encoding);
						}
						dados += URLEncoder.encode(String.valueOf(foneRemetente), encoding);
					}
					dados += "&senderb=";
					// Without a sender name the fixed value P2K is sent.
					if (remetente != null) {
						dados += URLEncoder.encode(remetente, encoding);
					} else {
						dados += URLEncoder.encode("P2K", encoding);
					}
				} catch (UnsupportedEncodingException ex) {
					Logger.println(ex);
				}

				postBCP("http://www.bcp.com.br/bcpdigimemo/calcula.asp",
						"http://www.bcp.com.br/bcpdigimemo/digiform.asp", idSessao, regiao, dados);

				// ------------------------------------------------------
				// 4 - Executando envio da mensagem (comando GET)
				// ------------------------------------------------------
				boolean sucesso = false;
				try {
					Logger.println("------> recebendo status do envio");

					// The GET carries the session and region cookies and the form page as referer,
					// as the two posts do.
					url = new URL("http://www.bcp.com.br/bcpdigimemo/envia.asp");
					httpCon = (HttpURLConnection) url.openConnection();
					httpCon.setUseCaches(false);
					if (proxy != null) {
						httpCon.setRequestProperty("Proxy-Authorization", proxy.getAutorizacao());
					}
					httpCon.setRequestProperty(
							"Accept",
							"image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/vnd.ms-powerpoint, application/vnd.ms-excel, application/msword, */*");
					httpCon.setRequestProperty("Referer", "http://www.bcp.com.br/bcpdigimemo/digiform.asp");
					httpCon.setRequestProperty("User-Agent", "Mozilla/4.0");
					httpCon.setRequestProperty("Proxy-Connection", "Keep-Alive");
					httpCon.setRequestProperty("Pragma", "no-cache");
					httpCon.setRequestProperty("Cookie", "Regiao=" + regiao + "; " + idSessao);

					entrada = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));

					while ((linha = entrada.readLine()) != null) {

						// Success is tested first, so a line with both words counts as success; a
						// reply with neither leaves sucesso false.
						if (linha.toUpperCase().indexOf("SUCESSO") != -1) {
							sucesso = true;
							break;
						} else if (linha.toUpperCase().indexOf("ERRO") != -1) {
							sucesso = false;
							break;
						}
					}

				} catch (Exception ex) {
					// Any I/O failure here, including the IOException getInputStream throws for an
					// HTTP error status, is reported as COM110.
					throw new ExcecaoErroEnvioMensagemCelular("COM110", ex);
				} finally {
					if (entrada != null) {
						try {
							entrada.close();
						} catch (Exception ex) {
						}
					}
					httpCon.disconnect();
				}

				// A reply without the success word ends in the same code as a transport failure.
				if (!sucesso) {
					throw new ExcecaoErroEnvioMensagemCelular("COM110");
				}
			}
		}
	}

	/**
	 * The single AutenticacaoProxy argument is the constructor signature the manager looks up
	 * reflectively.
	 */
	public EmissorDigimemoWWW(AutenticacaoProxy proxy) {
		super(proxy);
	}

	/**
	 * Writes one raw HTTP/1.1 POST over a ConectorTCPIP and reads the response until the closing
	 * body tag, discarding it; the connection is closed on both the normal and the failure path,
	 * and any failure becomes COM110.
	 */
	private void postBCP(String urlStr, String urlReferer, String idSessao, String regiao, String dados)
			throws ExcecaoErroEnvioMensagemCelular {

		ConectorTCPIP con = null;
		try {
			URL url = null;
			BufferedReader entrada = null;
			OutputStream saida = null;
			String linha = null;

			url = new URL(urlStr);

			Servico serv = null;

			// With a proxy the socket goes to the proxy's service, and the absolute URL in the
			// request line lets it forward the post; otherwise the host is resolved and the URL's
			// port used, falling back to 80 since getPort returns -1 when none is given.
			if (proxy != null) {
				serv = proxy.getServico();
			} else {
				String endereco = InetAddress.getByName(url.getHost()).getHostAddress();
				int porta = url.getPort();
				if ((porta < 1) || (porta > 65535)) {
					porta = 80;
				}
				serv = new Servico(endereco + ":" + porta);
			}

			con = new ConectorTCPIP(serv);

			con.abreConexao();

			saida = con.getFluxoSaida();

			linha = "POST " + urlStr + " HTTP/1.1\r\n";
			if (proxy != null) {
				linha += "Proxy-Authorization: " + proxy.getAutorizacao() + "\r\n";
			}
			linha += "Accept: image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/vnd.ms-powerpoint, application/vnd.ms-excel, application/msword, */*\r\n";
			linha += "Referer: " + urlReferer + "\r\n";
			linha += "User-Agent: Mozilla/4.0\r\n";
			linha += "Proxy-Connection: Keep-Alive\r\n";
			// Host is a fixed literal rather than taken from urlStr, so callers must post to that
			// same host.
			linha += "Host: www.bcp.com.br\r\n";
			linha += "Content-type: application/x-www-form-urlencoded\r\n";
			// Counting chars matches the byte count because URL-encoded form data is plain ASCII.
			linha += "Content-length: " + dados.length() + "\r\n";
			linha += "Pragma: no-cache\r\n";
			linha += "Cookie: Regiao=" + regiao + "; " + idSessao + "\r\n";
			linha += "\r\n";

			linha += dados + "\r\n";

			// getBytes uses the platform default charset.
			saida.write(linha.getBytes());
			saida.flush();

			entrada = new BufferedReader(new InputStreamReader(con.getFluxoEntrada()));

			// Reading stops at the first line with the closing body tag in any case, or at end of
			// stream, so the socket can be closed without waiting for the server to close it.
			while ((linha = entrada.readLine()) != null) {
				if (linha.toUpperCase().indexOf("</BODY>") >= 0) {
					break;
				}
			}

			con.fechaConexao();
		} catch (Exception ex) {
			// Close errors are swallowed so the original failure is the one reported.
			if (con != null) {
				try {
					con.fechaConexao();
				} catch (Exception e) {
				}
			}
			throw new ExcecaoErroEnvioMensagemCelular("COM110", ex);
		}
	}
}
