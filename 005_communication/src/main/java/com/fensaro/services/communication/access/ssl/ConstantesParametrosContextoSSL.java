package com.fensaro.services.communication.access.ssl;

/**
 * Nomes dos parametros do contexto SSL/TLS, passados no mapa de parametros do
 * servidor e do conector (ver ControladorDeMensagens.getParametrosTipoAcesso).
 */
public interface ConstantesParametrosContextoSSL {
    /** Arquivo do key store (certificado e chave privada locais). */
    String PARAM_SSL_ARQUIVO_KEYSTORE = "SSL.arquivoKeyStore";
    /** Senha do key store. */
    String PARAM_SSL_CHAVE_KEYSTORE = "SSL.chaveKeyStore";
    /** Tipo do key store (ex.: JKS, PKCS12). */
    String PARAM_SSL_TIPO_KEYSTORE = "SSL.tipoKeyStore";
    /** Arquivo do trust store (certificados confiaveis). */
    String PARAM_SSL_ARQUIVO_TRUSTSTORE = "SSL.arquivoTrustStore";
    /** Senha do trust store. */
    String PARAM_SSL_CHAVE_TRUSTSTORE = "SSL.chaveTrustStore";
    /** Tipo do trust store. */
    String PARAM_SSL_TIPO_TRUSTSTORE = "SSL.tipoTrustStore";
    /** Protocolo do contexto SSL (ex.: TLS, TLSv1.2). */
    String PARAM_SSL_PROTOCOLO = "SSL.protocolo";
}
