/*
 * Base class for the server implementations that GerenciadorDeAcesso builds by reflection through
 * the four-argument constructor. It validates and stores the local service, the
 * incoming-connection handler, the connection limit and an optional parameter map, and it keeps a
 * stop flag that subclasses can read.
 */
package com.fensaro.services.communication.access;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.util.HashMap;

public abstract class Servidor {

    protected Servico servicoLocal = null;

    /**
     * Both constructors replace this default with the validated argument.
     */
    protected int maxConexoes = 100;

    protected boolean servidorFinalizado = false;
    
    protected HashMap params = null;

    protected TratadorDeConexoesDeEntrada tratadorConexoes = null;

    public Servidor(Servico local,TratadorDeConexoesDeEntrada tratador, int maxConexoes)
    	throws ExcecaoParametroInvalido,ExcecaoErroInstanciacaoServidor {
    	this(local,tratador,maxConexoes,(HashMap)null);
    }

    public Servidor(Servico local,TratadorDeConexoesDeEntrada tratador, int maxConexoes, HashMap params)
            throws ExcecaoParametroInvalido,ExcecaoErroInstanciacaoServidor {
        if(local==null) {
            throw new ExcecaoParametroInvalido("COM009");
        }
        if(tratador==null) {
            throw new ExcecaoParametroInvalido("COM031");
        }
        if(maxConexoes<1) {
            throw new ExcecaoParametroInvalido("COM037");
        }
        // A null map becomes a new empty HashMap, so params is never null after construction and
        // subclasses can read it without checking.
        if(params==null) {
            params = new HashMap();
        }
        this.servicoLocal = local;
        this.tratadorConexoes = tratador;
        this.maxConexoes = maxConexoes;
        this.params = params;
    }
    
    /**
     * Only sets the flag; it closes nothing by itself.
     */
    public void finalizarServidor() {
        servidorFinalizado = true;
    }

    public int getMaxConexoes() {
        return this.maxConexoes;
    }
    
    public void setServicoLocal(Servico svc)
        throws ExcecaoParametroInvalido {
        if(svc==null) {
            throw new ExcecaoParametroInvalido("COM009");
        }
        
        // A service may replace the current one only if it has the same key string; otherwise the
        // method throws COM038. servicoLocal is non-null here because both the constructor and
        // this setter reject null.
        String chaveOri = this.servicoLocal.toStrChave();
        String chaveNova = svc.toStrChave();
        if(!chaveOri.equals(chaveNova)) {
            throw new ExcecaoParametroInvalido("COM038");
        }
        this.servicoLocal = svc;
    }
    
    public Servico getServicoLocal() {
        return this.servicoLocal;
    }
}
