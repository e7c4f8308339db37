package com.fensaro.services.communication.access.ssl;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.ExcecaoErroInstanciacaoServidor;
import com.fensaro.services.communication.access.TratadorDeConexoesDeEntrada;
import com.fensaro.services.communication.access.tcpip.ServidorTCPIP;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;

/**
 * Servidor de conexoes SSL/TLS. Funciona como o {@link ServidorTCPIP}, mas o socket
 * servidor e' criado pelo contexto SSL montado com os parametros
 * {@link ConstantesParametrosContextoSSL} (o key store e' obrigatorio no servidor).
 */
public class ServidorSSL extends ServidorTCPIP {

    public ServidorSSL(Servico local, TratadorDeConexoesDeEntrada tratador, int maxConexoes, HashMap params)
        throws ExcecaoParametroInvalido, ExcecaoErroInstanciacaoServidor {
        super(local, tratador, maxConexoes, params);
    }

    protected ServerSocket criarServerSocket(int portaLocal, int maxConexoes) throws IOException, Exception {
        return ContextoSSL.criarContexto(params).getServerSocketFactory().createServerSocket(portaLocal, maxConexoes);
    }
}
