/*
 * Builds a new SSLContext on each call from a raw map of string-keyed settings. criarContexto
 * reads the protocol and store entries through texto and senha, loads each store file with
 * carregar, and initialises the context with whichever managers were built.
 */
package com.fensaro.services.communication.access.ssl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.HashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Monta o contexto SSL/TLS a partir dos parametros {@link ConstantesParametrosContextoSSL}.
 * Sem key store o lado local nao apresenta certificado; sem trust store usa os
 * certificados confiaveis padrao da JVM; sem protocolo usa "TLS".
 */
final class ContextoSSL implements ConstantesParametrosContextoSSL {

    private ContextoSSL() {
    }

    static SSLContext criarContexto(HashMap params) throws Exception {
        // A null map is treated as empty, so every setting falls back to its default.
        if (params == null) {
            params = new HashMap();
        }
        String protocolo = texto(params, PARAM_SSL_PROTOCOLO);
        SSLContext ctx = SSLContext.getInstance(protocolo == null ? "TLS" : protocolo);

        KeyManager[] kms = null;
        String arqKs = texto(params, PARAM_SSL_ARQUIVO_KEYSTORE);
        if (arqKs != null) {
            // One password both opens the key store file and unlocks its private keys in kmf.init.
            char[] senha = senha(params, PARAM_SSL_CHAVE_KEYSTORE);
            KeyStore ks = carregar(arqKs, senha, texto(params, PARAM_SSL_TIPO_KEYSTORE));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, senha);
            kms = kmf.getKeyManagers();
        }

        TrustManager[] tms = null;
        String arqTs = texto(params, PARAM_SSL_ARQUIVO_TRUSTSTORE);
        if (arqTs != null) {
            KeyStore ts = carregar(arqTs, senha(params, PARAM_SSL_CHAVE_TRUSTSTORE), texto(params, PARAM_SSL_TIPO_TRUSTSTORE));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ts);
            tms = tmf.getTrustManagers();
        }

        // Null manager arrays and a null SecureRandom make SSLContext use the JVM defaults for the
        // missing parts.
        ctx.init(kms, tms, null);
        return ctx;
    }

    private static KeyStore carregar(String arquivo, char[] senha, String tipo) throws Exception {
        KeyStore ks = KeyStore.getInstance(tipo == null ? KeyStore.getDefaultType() : tipo);
        InputStream in = new FileInputStream(arquivo);
        try {
            ks.load(in, senha);
        } finally {
            in.close();
        }
        return ks;
    }

    private static String texto(HashMap params, String nome) {
        Object v = params.get(nome);
        // Blank values count as absent, so a protocol of "  " yields "TLS", while " TLSv1.2 " is
        // trimmed to "TLSv1.2".
        if (v == null || v.toString().trim().length() == 0) {
            return null;
        }
        return v.toString().trim();
    }

    private static char[] senha(HashMap params, String nome) {
        Object v = params.get(nome);
        // Unlike texto, the value is not trimmed, so surrounding spaces stay part of the password;
        // an absent entry yields null.
        return (v == null) ? null : v.toString().toCharArray();
    }
}
