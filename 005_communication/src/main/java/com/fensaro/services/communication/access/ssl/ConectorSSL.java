package com.fensaro.services.communication.access.ssl;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.tcpip.ConectorTCPIP;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;

import javax.net.ssl.SSLSocket;

/**
 * Conector SSL/TLS. Abre a conexao TCP como o {@link ConectorTCPIP} e a envolve
 * em uma sessao SSL/TLS montada com os parametros {@link ConstantesParametrosContextoSSL},
 * completando o handshake antes de liberar os fluxos.
 */
public class ConectorSSL extends ConectorTCPIP {

    public ConectorSSL(Servico remoto, HashMap params) throws ExcecaoParametroInvalido {
        super(remoto, params);
    }

    protected Socket criarSocket(String hostRemoto, int portaSvcRemoto, int timeout)
        throws UnknownHostException, IOException, Exception {
        return envolver(super.criarSocket(hostRemoto, portaSvcRemoto, timeout), hostRemoto, portaSvcRemoto, timeout);
    }

    private Socket envolver(Socket s, String hostRemoto, int porta, int timeout) throws Exception {
        try {
            SSLSocket ssl = (SSLSocket) ContextoSSL.criarContexto(params).getSocketFactory()
                .createSocket(s, hostRemoto, porta, true);
            ssl.setUseClientMode(true);
            // O handshake obedece ao timeout de conexao
            ssl.setSoTimeout((timeout <= 0 || timeout == TO_CONEXAO_LIVRE) ? 0 : timeout);
            ssl.startHandshake();
            return ssl;
        } catch (Exception e) {
            try { s.close(); } catch (Exception ec) {}
            throw e;
        }
    }
}
