package com.fensaro.services.communication.util;

/**
 * Utilitarios para classes.
 */
public final class ClassUtil {

    private ClassUtil() {
    }

    /**
     * Obtem o nome da classe sem o pacote (ex.: "a.b.Classe" -> "Classe", "a.b.Ext$Int" -> "Ext$Int").
     * @param classe Classe; se nula retorna "null".
     */
    public static String obterNomeSimplesClasse(Class classe) {
        if (classe == null) {
            return "null";
        }
        String nome = classe.getName();
        return nome.substring(nome.lastIndexOf('.') + 1);
    }

    /**
     * Obtem o nome da classe do objeto sem o pacote.
     * @param objeto Objeto; se nulo retorna "null".
     */
    public static String obterNomeSimplesClasse(Object objeto) {
        if (objeto == null) {
            return "null";
        }
        if (objeto instanceof Class) {
            return obterNomeSimplesClasse((Class) objeto);
        }
        return obterNomeSimplesClasse(objeto.getClass());
    }
}
