package com.fensaro.services.communication.messaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * ObjectInputStream que resolve as classes pelo ClassLoader do tratador registrado para a
 * mensagem (ex.: classes de uma aplicacao web), e na falta deste pelo mecanismo padrao.
 */
class ObjectInputStreamClassLoader extends ObjectInputStream {

    public ObjectInputStreamClassLoader(InputStream in) throws IOException {
        super(in);
    }

    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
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
