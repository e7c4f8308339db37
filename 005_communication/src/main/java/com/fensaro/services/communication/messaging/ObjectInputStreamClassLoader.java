package com.fensaro.services.communication.messaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.regex.Pattern;

/**
 * ObjectInputStream que resolve as classes pelo ClassLoader do tratador registrado para a
 * mensagem (ex.: classes de uma aplicacao web), e na falta deste pelo mecanismo padrao.
 * So' sao lidas as classes de {@link #CLASSES_PERMITIDAS} e vetores delas ou de primitivos.
 */
class ObjectInputStreamClassLoader extends ObjectInputStream {

    /** Classes que as mensagens usam: as da plataforma (inclusive datas) e as dos sistemas que trocam mensagens. */
    private static final Pattern CLASSES_PERMITIDAS = Pattern.compile(
            "java\\.(lang|util|math)\\.[^.]+|sun\\.util\\.calendar\\.[^.]+|com\\.(fensaro|belrelia)\\..+");

    public ObjectInputStreamClassLoader(InputStream in) throws IOException {
        super(in);
    }

    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String nome = desc.getName();
        if (!nome.matches("\\[+[ZBCSIJFD]") && !CLASSES_PERMITIDAS.matcher(nome.replaceFirst("^\\[+L(.*);$", "$1")).matches()) {
            throw new InvalidClassException(nome, "classe nao permitida em mensagens");
        }
        ClassLoader cl = null;
        try {
            cl = ControladorDeMensagens.obterClassLoaderTratadadorMensagem(desc.getName());
        } catch (Throwable t) {
        }
        if (cl != null) {
            try {
                return Class.forName(desc.getName(), false, cl);
            } catch (ClassNotFoundException e) {
            }
        }
        try {
            return super.resolveClass(desc);
        } catch (ClassNotFoundException e) {
            // Tenta ainda o ClassLoader de contexto da thread
            ClassLoader ctx = Thread.currentThread().getContextClassLoader();
            if (ctx == null) {
                throw e;
            }
            return Class.forName(desc.getName(), false, ctx);
        }
    }
}
