/*
 * Maps an access type name, either "TCP/IP" or "SSL/TLS", to a fixed set of implementation classes
 * and builds instances of them by reflection. Each public factory checks its arguments, looks the
 * name up with getTipoDeAcesso, fetches the matching constructor by exact parameter types and
 * wraps construction failures in its own exception type. Implementation and parameter classes are
 * loaded through carregarClasse and kept in package-visible static fields. The two access-type
 * constants fill those fields during class initialization, and the factories fill the rest on
 * first use. Connector and server creation are synchronized on the class; the NetUtil and proxy
 * factories are not.
 */
package com.fensaro.services.communication.access;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.ResourceBundle;

public final class GerenciadorDeAcesso {

    /**
     * Name matched exactly by getTipoDeAcesso, and what callers pass as tipoAcesso.
     */
    static public final String ACESSO_TCPIP = "TCP/IP";

    static public final String ACESSO_SSLTLS = "SSL/TLS";

    /**
     * Built during class initialization. Each ternary loads a class only if its cache field is
     * still null and then stores it, so the SSL type below finds NetUtilTCPIP and
     * AutenticacaoProxyTCPIP already loaded. A missing class here makes initialization of
     * GerenciadorDeAcesso itself fail.
     */
    private static final TipoDeAcesso TIPO_ACESSO_TCPIP =
        new TipoDeAcesso(
            GerenciadorDeAcesso.ACESSO_TCPIP,
            ((GerenciadorDeAcesso.cacheServidorTCPIP==null)?(GerenciadorDeAcesso.cacheServidorTCPIP=carregarClasse("com.fensaro.services.communication.access.tcpip.ServidorTCPIP")):GerenciadorDeAcesso.cacheServidorTCPIP),
            ((GerenciadorDeAcesso.cacheConectorTCPIP==null)?(GerenciadorDeAcesso.cacheConectorTCPIP=carregarClasse("com.fensaro.services.communication.access.tcpip.ConectorTCPIP")):GerenciadorDeAcesso.cacheConectorTCPIP),
            ((GerenciadorDeAcesso.cacheNetUtilTCPIP==null)?(GerenciadorDeAcesso.cacheNetUtilTCPIP=carregarClasse("com.fensaro.services.communication.access.tcpip.NetUtilTCPIP")):GerenciadorDeAcesso.cacheNetUtilTCPIP),
            ((GerenciadorDeAcesso.cacheAutenticacaoProxyTCPIP==null)?(GerenciadorDeAcesso.cacheAutenticacaoProxyTCPIP=carregarClasse("com.fensaro.services.communication.access.tcpip.AutenticacaoProxyTCPIP")):GerenciadorDeAcesso.cacheAutenticacaoProxyTCPIP)
        );

    /**
     * Uses the SSL server and connector, but the same NetUtil and proxy authentication classes as
     * TIPO_ACESSO_TCPIP.
     */
    private static final TipoDeAcesso TIPO_ACESSO_SSLTLS =
        new TipoDeAcesso(
            GerenciadorDeAcesso.ACESSO_SSLTLS,
            ((GerenciadorDeAcesso.cacheServidorSSL==null)?(GerenciadorDeAcesso.cacheServidorSSL=carregarClasse("com.fensaro.services.communication.access.ssl.ServidorSSL")):GerenciadorDeAcesso.cacheServidorSSL),
            ((GerenciadorDeAcesso.cacheConectorSSL==null)?(GerenciadorDeAcesso.cacheConectorSSL=carregarClasse("com.fensaro.services.communication.access.ssl.ConectorSSL")):GerenciadorDeAcesso.cacheConectorSSL),
            ((GerenciadorDeAcesso.cacheNetUtilTCPIP==null)?(GerenciadorDeAcesso.cacheNetUtilTCPIP=carregarClasse("com.fensaro.services.communication.access.tcpip.NetUtilTCPIP")):GerenciadorDeAcesso.cacheNetUtilTCPIP),
            ((GerenciadorDeAcesso.cacheAutenticacaoProxyTCPIP==null)?(GerenciadorDeAcesso.cacheAutenticacaoProxyTCPIP=carregarClasse("com.fensaro.services.communication.access.tcpip.AutenticacaoProxyTCPIP")):GerenciadorDeAcesso.cacheAutenticacaoProxyTCPIP)
        );

    /**
     * Sets the search order for getTipoDeAcesso and the order of names returned by
     * getTiposDeAcesso.
     */
    static private final TipoDeAcesso[] TIPOS_DE_ACESSO = {
        TIPO_ACESSO_TCPIP,
        TIPO_ACESSO_SSLTLS
    };

    // Classes carregadas sob demanda e guardadas para os usos seguintes
    static Class cacheServidorTCPIP;
    /**
     * None of these fields has an initializer, so the values assigned by the constant initializers
     * above survive class initialization. Adding "= null" would clear them afterwards and force
     * the classes to be loaded again.
     */
    static Class cacheConectorTCPIP;
    static Class cacheNetUtilTCPIP;
    static Class cacheAutenticacaoProxyTCPIP;
    static Class cacheServidorSSL;
    static Class cacheConectorSSL;
    static Class cacheServico;
    static Class cacheHashMap;
    static Class cacheTratadorDeConexoesDeEntrada;
    static Class cacheString;




    /**
     * Turns a missing class into NoClassDefFoundError, an Error, so the catch (Exception) blocks
     * of the factories do not wrap it and it reaches the caller as is.
     */
    static Class carregarClasse(String nomeClasse) {
        try {
            return Class.forName(nomeClasse);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    /**
     * Checks the type name and the remote service, then calls the connector class's public
     * (Servico, HashMap) constructor; params may be null and is passed on unchanged. Every
     * exception from lookup, construction or the cast, including one thrown inside the
     * constructor, becomes ExcecaoErroInstanciacaoConector. An unknown name gives COM006.
     */
    static public final synchronized Conector getInstanciaConector(
            String tipoAcesso,
            Servico remoto, HashMap params)
            throws ExcecaoParametroInvalido,  ExcecaoErroInstanciacaoConector {
        if(tipoAcesso==null) {
            throw new ExcecaoParametroInvalido("COM010");
        }
        if(remoto==null) {
            throw new ExcecaoParametroInvalido("COM009");
        }
        Conector instancia = null;
        TipoDeAcesso tipoRetorno = GerenciadorDeAcesso.getTipoDeAcesso(tipoAcesso);
        if(tipoRetorno!=null) {
            try {
            	// getConstructor needs the declared parameter types to match exactly, so a
            	// connector declaring Map instead of HashMap would fail here with
            	// NoSuchMethodException.
            	Constructor construtor = tipoRetorno.getClasseConector().getConstructor(
                    new Class[]{(((cacheServico==null)?(cacheServico=carregarClasse("com.fensaro.services.communication.Servico")):cacheServico)), (((cacheHashMap==null)?(cacheHashMap=carregarClasse("java.util.HashMap")):cacheHashMap))}
                );
                instancia = (Conector) construtor.newInstance(
                    (new Object[]{remoto, params})
                );
            }catch(Exception e) {
                throw new ExcecaoErroInstanciacaoConector(e);
            }
        } else {
            throw new ExcecaoParametroInvalido("COM006");
        }
        return instancia;
    }

    static public final synchronized Conector getInstanciaConector(
                                String tipoAcesso, Servico remoto)
                                throws  ExcecaoParametroInvalido,
                                        ExcecaoErroInstanciacaoConector {
        // Same as the three-argument form, with params null.
        return GerenciadorDeAcesso.getInstanciaConector(tipoAcesso, remoto, (HashMap) null);
    }

    /**
     * Scans every entry with a case-sensitive equals and keeps the last match. For example,
     * "TCP/IP" returns TIPO_ACESSO_TCPIP, while "tcp/ip" returns null, which the factories report
     * as COM006.
     */
    static private final TipoDeAcesso getTipoDeAcesso(String tipoAcesso) {
        if (tipoAcesso == null) {
            return null;
        }

        TipoDeAcesso tipoRetorno = null;

        for(int i=0;i<TIPOS_DE_ACESSO.length;i++) {
            if(TIPOS_DE_ACESSO[i].getNome().equals(tipoAcesso)) {
                tipoRetorno = TIPOS_DE_ACESSO[i];
            }
        }

        return tipoRetorno;
    }

    /**
     * Builds a new array on each call, here {"TCP/IP", "SSL/TLS"}, so callers can change it
     * without touching the table.
     */
    static public final String[] getTiposDeAcesso() {
        String[] lista = new String[TIPOS_DE_ACESSO.length];
        for(int i = 0; i< TIPOS_DE_ACESSO.length ; i++) {
            lista[i] = TIPOS_DE_ACESSO[i].getNome();
        }
        return lista;
    }

    static public final synchronized Servidor getInstanciaServidor(
            String tipoAcesso, Servico local, TratadorDeConexoesDeEntrada tratadorConexoes, int maxConexoes)
            throws ExcecaoParametroInvalido, ExcecaoErroInstanciacaoServidor {
        return GerenciadorDeAcesso.getInstanciaServidor(tipoAcesso, local, tratadorConexoes, maxConexoes, (HashMap) null);        
    }

    /**
     * Repeats the Servidor constructor checks so bad arguments fail before any reflection: a null
     * type gives COM010, a null service COM009, a null handler COM031, and maxConexoes below 1
     * (for example 0) COM037.
     */
    static public final synchronized Servidor getInstanciaServidor(
            String tipoAcesso, Servico local, TratadorDeConexoesDeEntrada tratadorConexoes, int maxConexoes, HashMap params)
            throws ExcecaoParametroInvalido,  ExcecaoErroInstanciacaoServidor {
        if(tipoAcesso==null) {
            throw new ExcecaoParametroInvalido("COM010");
        }
        if(local == null) {
            throw new ExcecaoParametroInvalido("COM009");
        }
        if(tratadorConexoes==null) {
            throw new ExcecaoParametroInvalido("COM031");
        }
        if(maxConexoes<1) {
            throw new ExcecaoParametroInvalido("COM037");
        }
        Servidor instancia = null;
        TipoDeAcesso tipoRetorno = GerenciadorDeAcesso.getTipoDeAcesso(tipoAcesso);
        if(tipoRetorno!=null) {
            try {
            	// Looks up the (Servico, TratadorDeConexoesDeEntrada, int, HashMap) constructor.
            	// int.class is needed because the limit is a primitive, and reflection unboxes the
            	// Integer passed below.
            	Constructor construtor = tipoRetorno.getClasseServidor().getConstructor(
                    new Class[]{
                        (((cacheServico==null)?(cacheServico=carregarClasse("com.fensaro.services.communication.Servico")):cacheServico)),
                        (((cacheTratadorDeConexoesDeEntrada==null)?(cacheTratadorDeConexoesDeEntrada=carregarClasse("com.fensaro.services.communication.access.TratadorDeConexoesDeEntrada")):cacheTratadorDeConexoesDeEntrada)),
                        int.class, 
                        (((cacheHashMap==null)?(cacheHashMap=carregarClasse("java.util.HashMap")):cacheHashMap))                        
                }
                );
                try {
                    instancia = (Servidor) construtor.newInstance(
                        new Object[]{
                            local,tratadorConexoes,new Integer(maxConexoes), params
                        }
                    );
                }catch(InvocationTargetException ex) {
                    // Takes the exception thrown inside the server constructor, so a parameter
                    // error raised there comes out as ExcecaoParametroInvalido rather than as the
                    // reflection wrapper. Any other cause is turned into
                    // ExcecaoErroInstanciacaoServidor.
                    Throwable t = ex.getTargetException();
                    if (t instanceof ExcecaoParametroInvalido) {
                        throw (ExcecaoParametroInvalido)t;
                    } else if (t instanceof ExcecaoErroInstanciacaoServidor){
                        throw (ExcecaoErroInstanciacaoServidor)t;
                    } else {
                        throw new ExcecaoErroInstanciacaoServidor(t);
                    }
                }
            }catch(ExcecaoParametroInvalido e) {
                // Lets parameter errors, including one unwrapped above, pass through before the
                // generic handler below can wrap them as ExcecaoErroInstanciacaoServidor.
                throw e;
            }catch(Exception e) {
                throw new ExcecaoErroInstanciacaoServidor(e);
            }
        } else {
            throw new ExcecaoParametroInvalido("COM006");
        }
        return instancia;
    }

    /**
     * Builds the helper through its public no-argument constructor; each call returns a new
     * instance.
     */
    static public final NetUtil getInstanciaNetUtil(String tipoAcesso)
        throws ExcecaoParametroInvalido,ExcecaoErroInstanciacaoNetUtil {
        if(tipoAcesso==null) {
            throw new ExcecaoParametroInvalido("COM010");
        }
        NetUtil retorno = null;
        TipoDeAcesso tipoRetorno = GerenciadorDeAcesso.getTipoDeAcesso(tipoAcesso);
        if(tipoRetorno!=null) {
            try {
            	Constructor construtor = tipoRetorno.getClasseNetUtil().getConstructor(new Class[]{});
                retorno = (NetUtil) construtor.newInstance(new Object[]{});
            } catch (Exception e){
                throw new ExcecaoErroInstanciacaoNetUtil(e);
            }
        } else {
            throw new ExcecaoParametroInvalido("COM006");
        }
        return retorno;
    }

    /**
     * A null user or password becomes an empty string before construction, so the proxy class
     * receives non-null credentials. The class must declare a (Servico, String, String)
     * constructor.
     */
    static public final AutenticacaoProxy getInstanciaAutenticacaoProxy(String tipoAcesso, Servico servico, String usuario, String senha)
        throws ExcecaoParametroInvalido, ExcecaoErroInstanciacaoAutenticacaoProxy {
        if(tipoAcesso==null) {
            throw new ExcecaoParametroInvalido("COM010");
        }
        if(servico==null) {
            throw new ExcecaoParametroInvalido("COM009");
        }
        if(usuario==null) {
            usuario="";
        }
        if(senha==null) {
            senha="";
        }
        AutenticacaoProxy retorno = null;
        TipoDeAcesso tipoRetorno = GerenciadorDeAcesso.getTipoDeAcesso(tipoAcesso);
        if(tipoRetorno!=null) {
            try {
            	Constructor construtor = tipoRetorno.getClasseAutenticacaoProxy().getConstructor(
                    new Class[]{
                        (((cacheServico==null)?(cacheServico=carregarClasse("com.fensaro.services.communication.Servico")):cacheServico)),
                        (((cacheString==null)?(cacheString=carregarClasse("java.lang.String")):cacheString)),
                        (((cacheString==null)?(cacheString=carregarClasse("java.lang.String")):cacheString))                        
                }
                );
                retorno = (AutenticacaoProxy) construtor.newInstance(new Object[]{servico, usuario, senha});
            }catch(Exception e) {
                throw new ExcecaoErroInstanciacaoAutenticacaoProxy(e);
            }
        } else {
            throw new ExcecaoParametroInvalido("COM006");
        }
        return retorno;
    }

    /**
     * Reads the access type from key PROXY-TYPE and the service id from PROXY-SERVICE of the named
     * resource bundle, then delegates to the four-argument form. A missing type key is wrapped
     * with COM010; a missing service key or a failing Servico constructor is wrapped with COM115.
     */
    static public final AutenticacaoProxy getInstanciaAutenticacaoProxy(String arquivoConfig, String usuario, String senha)
        throws ExcecaoParametroInvalido, ExcecaoErroInstanciacaoAutenticacaoProxy {
        if(arquivoConfig==null) {
            throw new ExcecaoParametroInvalido("COM114");
        }

        // getBundle sits outside the try blocks, so an absent bundle surfaces as the unchecked
        // MissingResourceException rather than one of the declared exceptions.
        ResourceBundle rb = ResourceBundle.getBundle(arquivoConfig);
        String acesso = null;
        String idServico = null;
        Servico servico = null;
        try {
            acesso = rb.getString("PROXY-TYPE");
        } catch(Exception e) {
            throw new ExcecaoErroInstanciacaoAutenticacaoProxy("COM010", e);
        }
        try {
            idServico = rb.getString("PROXY-SERVICE");
            servico = new Servico(idServico);
        } catch(Exception e) {
            throw new ExcecaoErroInstanciacaoAutenticacaoProxy("COM115",e);
        }
        return GerenciadorDeAcesso.getInstanciaAutenticacaoProxy(acesso, servico, usuario, senha);
    }


}
