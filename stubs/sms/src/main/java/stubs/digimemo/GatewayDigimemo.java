/*
 * Stand-in for the BCP Digimemo web SMS gateway (http://www.bcp.com.br/bcpdigimemo, not reachable
 * here), as 005_communication's cellular.bcp.EmissorDigimemoWWW drives it. It listens on
 * loopback and is reached as the HTTP proxy named by AutenticacaoProxyTCPIP, so its requests come with
 * absolute URIs to www.bcp.com.br (no other host is served). Given credentials, every request must carry
 * them as Proxy-Authorization Basic (407 otherwise). The four steps, tied together by the session cookie:
 *   GET  /                                  opens a session (Set-Cookie ASPSESSIONID...)
 *   POST /bcpdigimemo/verifica_cliente.asp  ddd, numeroa: a mobile number (area code 10-99, 8 digits from 9)
 *   POST /bcpdigimemo/calcula.asp           ddd, lentxt, texto, contato, senderb: counts the characters
 *                                           (1 to 130, lentxt being what is left of the 130)
 *   GET  /bcpdigimemo/envia.asp             sends what calcula accepted: SUCESSO, or ERRO and the reason
 * It sends nothing: each message sent is one line of the record file (tab-separated key=value).
 *
 *   java -cp sms-stub.jar stubs.digimemo.GatewayDigimemo <port> <record file> [user:password]
 */
package stubs.digimemo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class GatewayDigimemo {

	static final String HOST = "www.bcp.com.br";
	static final int TAM_MAX_TEXTO = 130;

	private final ServerSocket servidor;
	private final File registro;
	/** "Basic ..." esperado em Proxy-Authorization, ou null para aceitar qualquer um. */
	private final String autorizacao;
	private final Map<String, Sessao> sessoes = new HashMap<String, Sessao>();
	private final Random aleatorio = new Random();

	/** Estado de uma sessao ASP: o cliente verificado, a mensagem calculada e o erro do passo anterior. */
	private static class Sessao {
		String ddd;
		String numero;
		String erro;
		String mensagem;
	}

	private static class Resposta {
		final int codigo;
		final String motivo;
		final String cabecalhos;
		final String texto;

		Resposta(int codigo, String motivo, String cabecalhos, String texto) {
			this.codigo = codigo;
			this.motivo = motivo;
			this.cabecalhos = cabecalhos;
			this.texto = texto;
		}
	}

	/**
	 * @param porta porta no loopback (0 escolhe uma livre)
	 * @param registro arquivo onde cada mensagem enviada e' acrescentada
	 * @param credenciais "usuario:senha" exigidos do proxy, ou null
	 */
	public GatewayDigimemo(int porta, File registro, String credenciais) throws IOException {
		this.registro = registro;
		this.autorizacao = credenciais == null ? null
				: "Basic " + Base64.getEncoder().encodeToString(credenciais.getBytes());
		this.servidor = new ServerSocket(porta, 50, InetAddress.getLoopbackAddress());
	}

	public int getPorta() {
		return servidor.getLocalPort();
	}

	/** Atende em uma thread daemon. */
	public void iniciar() {
		Thread t = new Thread("GatewayDigimemo") {
			public void run() {
				aceitar();
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public void fechar() throws IOException {
		servidor.close();
	}

	void aceitar() {
		while (!servidor.isClosed()) {
			try {
				final Socket s = servidor.accept();
				Thread t = new Thread("GatewayDigimemo-conexao") {
					public void run() {
						atender(s);
					}
				};
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// servidor fechado
			}
		}
	}

	private void atender(Socket s) {
		try {
			s.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				String linha = lerLinha(in);
				// Empty lines before a request line are skipped: the sender's POST ends its body with a
				// CRLF that Content-length does not count.
				while (linha != null && linha.length() == 0) {
					linha = lerLinha(in);
				}
				if (linha == null) {
					break;
				}
				Map<String, String> cab = new HashMap<String, String>();
				String h;
				while ((h = lerLinha(in)) != null && h.length() > 0) {
					int p = h.indexOf(':');
					if (p > 0) {
						cab.put(h.substring(0, p).trim().toLowerCase(), h.substring(p + 1).trim());
					}
				}
				String tam = cab.get("content-length");
				byte[] corpo = new byte[tam == null ? 0 : Integer.parseInt(tam)];
				for (int lido = 0, n; lido < corpo.length; lido += n) {
					if ((n = in.read(corpo, lido, corpo.length - lido)) < 0) {
						throw new EOFException();
					}
				}
				Resposta r = tratar(linha, cab, new String(corpo, "ISO-8859-1"));
				byte[] b = r.texto.getBytes("ISO-8859-1");
				String inicio = "HTTP/1.1 " + r.codigo + " " + r.motivo + "\r\n" + r.cabecalhos
						+ "Content-Type: text/html\r\nContent-Length: " + b.length + "\r\n\r\n";
				out.write(inicio.getBytes("ISO-8859-1"));
				out.write(b);
				out.flush();
				if ("close".equalsIgnoreCase(cab.get("connection")) || "close".equalsIgnoreCase(cab.get("proxy-connection"))) {
					break;
				}
			}
		} catch (Exception e) {
			// conexao encerrada
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private Resposta tratar(String linha, Map<String, String> cab, String corpo) throws IOException {
		String[] partes = linha.split(" ");
		URI uri;
		try {
			uri = new URI(partes.length == 3 ? partes[1] : "");
		} catch (URISyntaxException e) {
			uri = null;
		}
		if (uri == null || uri.getPath() == null) {
			return new Resposta(400, "Bad Request", "", pagina("Requisicao invalida"));
		}
		String host = uri.getHost() != null ? uri.getHost() : String.valueOf(cab.get("host")).replaceFirst(":.*", "");
		if (!HOST.equalsIgnoreCase(host)) {
			return new Resposta(502, "Bad Gateway", "", pagina("Somente " + HOST + " e' atendido"));
		}
		String credencial = cab.get("proxy-authorization");
		if (autorizacao != null && !autorizacao.equals(credencial)) {
			return new Resposta(407, "Proxy Authentication Required", "Proxy-Authenticate: Basic realm=\"proxy\"\r\n",
					pagina("Acesso negado pelo proxy"));
		}
		String metodo = partes[0];
		String caminho = uri.getPath().length() == 0 ? "/" : uri.getPath();
		Map<String, String> form = lerFormulario(corpo);

		if (metodo.equals("GET") && caminho.equals("/")) {
			return new Resposta(200, "OK", "Set-Cookie: " + novaSessao() + "; path=/\r\n", pagina("BCP"));
		}
		Sessao sessao;
		synchronized (sessoes) {
			sessao = sessoes.get(idSessao(cab.get("cookie")));
		}
		if (sessao == null) {
			return new Resposta(200, "OK", "", pagina("ERRO: sessao expirada"));
		}
		synchronized (sessao) {
			if (metodo.equals("POST") && caminho.equals("/bcpdigimemo/verifica_cliente.asp")) {
				return new Resposta(200, "OK", "", pagina(verificarCliente(sessao, form)));
			} else if (metodo.equals("POST") && caminho.equals("/bcpdigimemo/calcula.asp")) {
				return new Resposta(200, "OK", "", pagina(calcular(sessao, form)));
			} else if (metodo.equals("GET") && caminho.equals("/bcpdigimemo/envia.asp")) {
				return new Resposta(200, "OK", "", pagina(enviar(sessao, usuario(credencial))));
			}
		}
		return new Resposta(404, "Not Found", "", pagina("Pagina nao encontrada"));
	}

	private String verificarCliente(Sessao sessao, Map<String, String> form) {
		sessao.ddd = null;
		sessao.numero = null;
		sessao.mensagem = null;
		sessao.erro = null;
		String ddd = valor(form, "ddd");
		String numero = valor(form, "numeroa");
		if (!ddd.matches("[1-9][0-9]")) {
			sessao.erro = "DDD invalido: " + ddd;
		} else if (!numero.matches("9[0-9]{7}")) {
			sessao.erro = "numero de celular invalido: " + numero;
		} else {
			sessao.ddd = ddd;
			sessao.numero = numero;
			return "Cliente (" + ddd + ") " + numero;
		}
		return sessao.erro;
	}

	private String calcular(Sessao sessao, Map<String, String> form) {
		if (sessao.erro != null) {
			return sessao.erro;
		}
		String texto = valor(form, "texto");
		String lentxt = valor(form, "lentxt");
		if (sessao.numero == null) {
			sessao.erro = "cliente nao verificado";
		} else if (!valor(form, "ddd").equals(sessao.ddd)) {
			sessao.erro = "DDD difere do cliente verificado";
		} else if (texto.length() == 0 || texto.length() > TAM_MAX_TEXTO) {
			sessao.erro = "a mensagem deve ter de 1 a " + TAM_MAX_TEXTO + " caracteres";
		} else if (!lentxt.equals(String.valueOf(TAM_MAX_TEXTO - texto.length()))) {
			sessao.erro = "contagem de caracteres incorreta (lentxt=" + lentxt + ")";
		} else {
			sessao.mensagem = "ddd=" + sessao.ddd + "\tnumero=" + sessao.numero
					+ "\tcontato=" + limpar(valor(form, "contato")) + "\tremetente=" + limpar(valor(form, "senderb"))
					+ "\tcaracteres=" + texto.length() + "\ttexto=" + limpar(texto);
			return "Caracteres: " + texto.length() + " (restam " + lentxt + ")";
		}
		return sessao.erro;
	}

	private String enviar(Sessao sessao, String usuario) throws IOException {
		if (sessao.erro != null) {
			return "ERRO: " + sessao.erro;
		}
		if (sessao.mensagem == null) {
			return "ERRO: nenhuma mensagem calculada";
		}
		String linha = "proxy=" + usuario + "\t" + sessao.mensagem + "\n";
		synchronized (GatewayDigimemo.class) {
			FileOutputStream os = new FileOutputStream(registro, true);
			try {
				os.write(linha.getBytes("UTF-8"));
			} finally {
				os.close();
			}
		}
		sessao.mensagem = null;
		return "Mensagem enviada com SUCESSO para (" + sessao.ddd + ") " + sessao.numero;
	}

	private String novaSessao() {
		StringBuilder id = new StringBuilder("ASPSESSIONID");
		synchronized (sessoes) {
			for (int i = 0; i < 8 + 1 + 24; i++) {
				id.append(i == 8 ? '=' : (char) ('A' + aleatorio.nextInt(26)));
			}
			sessoes.put(id.toString(), new Sessao());
		}
		return id.toString();
	}

	/** O cookie ASPSESSIONID...=... entre os enviados, ou null. */
	private static String idSessao(String cookies) {
		if (cookies != null) {
			for (String c : cookies.split(";")) {
				if (c.trim().startsWith("ASPSESSIONID")) {
					return c.trim();
				}
			}
		}
		return null;
	}

	/** Usuario da credencial Basic, ou "-" sem credencial. */
	private static String usuario(String credencial) {
		if (credencial == null || !credencial.startsWith("Basic ")) {
			return "-";
		}
		String s = new String(Base64.getDecoder().decode(credencial.substring(6).trim()));
		return s.indexOf(':') >= 0 ? s.substring(0, s.indexOf(':')) : s;
	}

	/** Campos de um corpo x-www-form-urlencoded, decodificados com o charset padrao, como o emissor os codifica. */
	private static Map<String, String> lerFormulario(String corpo) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String par : corpo.split("&")) {
			int p = par.indexOf('=');
			if (p > 0) {
				form.put(par.substring(0, p), URLDecoder.decode(par.substring(p + 1), Charset.defaultCharset().name()));
			}
		}
		return form;
	}

	private static String valor(Map<String, String> form, String nome) {
		String v = form.get(nome);
		return v == null ? "" : v;
	}

	private static String limpar(String s) {
		return s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
	}

	private static String pagina(String texto) {
		return "<HTML><HEAD><TITLE>BCP Digimemo</TITLE></HEAD><BODY>\r\n" + texto + "\r\n</BODY></HTML>\r\n";
	}

	private static String lerLinha(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				return b.size() == 0 ? null : b.toString("ISO-8859-1");
			}
			if (c != '\r') {
				b.write(c);
			}
		}
		return b.toString("ISO-8859-1");
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("uso: GatewayDigimemo <porta> <arquivo de registro> [usuario:senha]");
			System.exit(2);
		}
		GatewayDigimemo g = new GatewayDigimemo(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? args[2] : null);
		System.out.println("Gateway Digimemo (stand-in) em 127.0.0.1:" + g.getPorta() + ", registro " + args[1]);
		g.aceitar();
	}
}
