package com.fensaro.services.communication.cellular;

/**
 * Descreve um tipo de emissor de mensagens para celular e a classe que o implementa.
 */
class TipoDeEmissor {
    private String nome;
    private Class classeEmissor;

    TipoDeEmissor(String nome, Class classeEmissor) {
        this.nome = nome;
        this.classeEmissor = classeEmissor;
    }

    String getNome() {
        return nome;
    }

    Class getClasseEmissor() {
        return classeEmissor;
    }
}
