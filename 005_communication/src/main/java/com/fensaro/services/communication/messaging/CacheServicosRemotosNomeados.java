/*
 * Keeps process-wide caches of named remote services, one set for the outgoing direction
 * (SENTIDO_SAINTE) and one for the incoming direction (SENTIDO_ENTRANTE). Each set is indexed by
 * service name and by the service key string from toStrChave(), and both maps of a set are guarded
 * by one lock per direction. atualizar stores a service under its name when its key changed, keeps
 * the key index in step and notifies registered listeners with the old and new entries. Lookups by
 * name, or by a plain Servico through promoverSvcParaSvcNom, read the same maps.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.ServicoNomeado;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.log.Logger;

import java.util.HashMap;
import java.util.Vector;

final class CacheServicosRemotosNomeados implements ConstantesLocais {
   /**
    * Class object for this type, loaded on first use by carregarClasse and used only to build
    * logSrc.
    */
   static Class classeCacheServicosRemotosNomeados;
   /**
    * Simple class name used as the prefix of every log line written here.
    */
   private static String logSrc = ClassUtil.obterNomeSimplesClasse((classeCacheServicosRemotosNomeados == null?(classeCacheServicosRemotosNomeados = carregarClasse("com.fensaro.services.communication.messaging.CacheServicosRemotosNomeados")):classeCacheServicosRemotosNomeados));
   /**
    * Outgoing services by getNomeServico(); holds at most one entry per name.
    */
   private static HashMap listaSvcsNomIdentSaintesPorNome = new HashMap();
   /**
    * Outgoing services by toStrChave(); kept in step with the name map by atualizar.
    */
   private static HashMap listaSvcsNomIdentSaintesPorSvc = new HashMap();
   /**
    * HashMap is not synchronized, so every read and write of both outgoing maps goes through this
    * lock.
    */
   private static Object lockSaintes = new Object();
   private static HashMap listaSvcsNomIdentEntrantesPorNome = new HashMap();
   private static HashMap listaSvcsNomIdentEntrantesPorSvc = new HashMap();
   private static Object lockEntrantes = new Object();
   /**
    * Registered OuvinteCacheServicosRemotosNomeados instances, notified in registration order.
    */
   private static Vector ouvintes = new Vector();

   /**
    * obtem o SvcNomIdent de nome 'nomeServico' na lista indicada por
    * 'sentido'
    */
   static ServicoNomeado obterSvcNomIdentNome(String nomeServico, int sentido) {
      HashMap mapaNome = null;
      Object lock = null;
      // Any value other than SENTIDO_ENTRANTE, including an invalid one, selects the outgoing
      // maps.
      if (sentido == SENTIDO_ENTRANTE) {
         mapaNome = listaSvcsNomIdentEntrantesPorNome;
         lock = lockEntrantes;
      } else { // default: sainte
         mapaNome = listaSvcsNomIdentSaintesPorNome;
         lock = lockSaintes;
      }

      synchronized (lock) {
         return (ServicoNomeado)mapaNome.get(nomeServico);
      }
   }

   /**
    * obtem o SvcNomIdent do servico 'servico' na lista indicada
    * por 'sentido', ou null se nao houver
    */
   private static ServicoNomeado obterSvcNomIdentSvc(Servico servico, int sentido) {
      HashMap mapaNome = null;
      HashMap mapaSvc = null;
      Object lock = null;
      if (sentido == SENTIDO_ENTRANTE) {
         mapaNome = listaSvcsNomIdentEntrantesPorNome;
         mapaSvc = listaSvcsNomIdentEntrantesPorSvc;
         lock = lockEntrantes;
      } else { // default: sainte
         mapaNome = listaSvcsNomIdentSaintesPorNome;
         mapaSvc = listaSvcsNomIdentSaintesPorSvc;
         lock = lockSaintes;
      }

      synchronized (lock) {
          // A named service is looked up by its name, so it finds the current entry for that name
          // even if the keys differ.
          if(servico instanceof ServicoNomeado ){
              return (ServicoNomeado)mapaNome.get(((ServicoNomeado)servico).getNomeServico());
          }else{
            // A plain Servico matches only when its toString() equals the toStrChave() of a cached
            // entry, because the key map is filled with toStrChave().
            return (ServicoNomeado)mapaSvc.get(servico.toString());
          }
       }
   }

   /**
    * Updates each element in order, taking the lock once per element, so listeners get one call
    * per changed entry; a null array or element throws NullPointerException.
    */
   static void atualizar(ServicoNomeado[] servicos, int sentido) {
      for (int i = 0; i < servicos.length; i++) {
         atualizar(servicos[i], sentido);
      }
   }

   /**
    * atualiza a lista de servicos indicada por 'sentido' com 'servico',
    * notificando a mudanca para os ouvintes
    */
   static void atualizar(ServicoNomeado servico, int sentido) {
      String msgDebug = logSrc + "::atualizar() -> ";

      /* ignora servico 'nao identificado' */
      if (servico.getHost().getEndereco().equals("") || servico.getIdentificadorServico().equals("") || servico.getNomeServico().equals("")) {
         Logger.println(
                  msgDebug
                  + "ignorando servico "
                  + sentidoToStr(sentido)
                  + " nao identificado: "
                  + servico.toString());
         // Services with an empty host address, identifier or name are never cached and no
         // listener is notified.
         return;
      }

      HashMap mapaNome = null;
      HashMap mapaSvc = null;
      Object lock = null;
      if (sentido == SENTIDO_ENTRANTE) {
         mapaNome = listaSvcsNomIdentEntrantesPorNome;
         mapaSvc = listaSvcsNomIdentEntrantesPorSvc;
         lock = lockEntrantes;
      } else { // default: sainte
         mapaNome = listaSvcsNomIdentSaintesPorNome;
         mapaSvc = listaSvcsNomIdentSaintesPorSvc;
         lock = lockSaintes;
      }

      synchronized (lock) {
         // ant is the entry currently cached under this name, or null the first time the name is
         // seen.
         ServicoNomeado ant = (ServicoNomeado)mapaNome.get(servico.getNomeServico());

         // se chave identica(=mesmo serv.), nao altera
         if ((ant != null) && (ant.toStrChave().equals(servico.toStrChave())))
            return;

         Logger.println(
            msgDebug
            + "atualizando cache "
            + sentidoToStr(sentido)
            + " por nome com "
            + servico.toStrLog());

         mapaNome.put(servico.getNomeServico(), servico);

         if (ant != null) {
            Logger.println(
               msgDebug
               + "removendo "
               + servico.toStrLog()
               + " do cache "
               + sentidoToStr(sentido)
               + " por svc");

            // Drops the old key so the key map keeps one entry per name. Example: name X cached
            // with key k1 and updated with key k2 leaves X mapped to the new service and only k2
            // in the key map.
            mapaSvc.remove(ant.toStrChave());
         }

         mapaSvc.put(servico.toStrChave(), servico);

         // notificar a mudanca do mapeamento!
         synchronized (ouvintes) {
            // Listeners run while the direction lock is held; Java locks are reentrant, so a
            // listener may call the lookups here on the same thread.
            for (int i = 0; i < ouvintes.size(); i++) {
               OuvinteCacheServicosRemotosNomeados ouvinte = (OuvinteCacheServicosRemotosNomeados)ouvintes.get(i);
               try {
                  ouvinte.notificacaoMudancaServicoRemotoNomeado(ant, servico, sentido);
               } catch (Throwable t) {
                  Logger.println("erro chamando ouvinte!");
                  Logger.println(t);
               }
            }
         }
      } // synchronized
   }

   /**
    * inclui ouvinte
    */
   static void incluirOuvinte(OuvinteCacheServicosRemotosNomeados ouvinte) {
      synchronized (ouvintes) {
         // Vector.add allows duplicates, so a listener registered twice is notified twice.
         ouvintes.add(ouvinte);
      }
   }

   /**
    * remove ouvinte
    */
   static void removerOuvinte(OuvinteCacheServicosRemotosNomeados ouvinte) {
      synchronized (ouvintes) {
         // Vector.remove(Object) drops only the first entry equal to the argument.
         ouvintes.remove(ouvinte);
      }
   }

   /**
    * Text used only in log messages; unknown values give "???".
    */
   private static String sentidoToStr(int sentido) {
      switch (sentido) {
         case SENTIDO_SAINTE :
            return "sainte";
         case SENTIDO_ENTRANTE :
            return "entrante";
         default :
            return "???";
      }
   }

   /**
    * se houver, retorna um 'ServicoNomeado' correspondendo
    * ao 'servico' recebido.
    */
   static Servico promoverSvcParaSvcNom(Servico servico, int sentido) {
      // Null gives null, and a ServicoNomeado is returned unchanged. A plain Servico with no match
      // in the cache is returned as given.
      if (servico == null) return null;
      else if (servico instanceof ServicoNomeado) return (ServicoNomeado)servico;
      else {
         ServicoNomeado svcNom = obterSvcNomIdentSvc(servico, sentido);
         if (svcNom != null) {
            Logger.println(
               logSrc
               + "::promoverSvcParaSvcNom() -> servico '"
               + servico.toString()
               + "' promovido para '"
               + svcNom.toString()
               + "'");
            return svcNom;
         } else
            return servico;
      }
   }

   /**
    * Turns the checked ClassNotFoundException into NoClassDefFoundError, so this method can be
    * called from a static field initializer.
    */
   static Class carregarClasse(String nomeClasse) {
      try {
         return Class.forName(nomeClasse);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
