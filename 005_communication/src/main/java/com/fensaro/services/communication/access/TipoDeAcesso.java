/*
 * Holds a name and four Class references, set once by the package-private constructor and read
 * back through matching getters; with no setters, an instance never changes after it is built.
 */
package com.fensaro.services.communication.access;

/**
 * Descreve um tipo de acesso e as classes que o implementam.
 */
class TipoDeAcesso {
    private String nome;
    private Class classeServidor;
    private Class classeConector;
    private Class classeNetUtil;
    private Class classeAutenticacaoProxy;

    /**
     * Nothing is checked here: each argument, null included, is stored as given and returned
     * unchanged by its getter.
     */
    TipoDeAcesso(String nome, Class classeServidor, Class classeConector, Class classeNetUtil, Class classeAutenticacaoProxy) {
        this.nome = nome;
        this.classeServidor = classeServidor;
        this.classeConector = classeConector;
        this.classeNetUtil = classeNetUtil;
        this.classeAutenticacaoProxy = classeAutenticacaoProxy;
    }

    String getNome() {
        return nome;
    }

    Class getClasseServidor() {
        return classeServidor;
    }

    Class getClasseConector() {
        return classeConector;
    }

    Class getClasseNetUtil() {
        return classeNetUtil;
    }

    Class getClasseAutenticacaoProxy() {
        return classeAutenticacaoProxy;
    }
}
