/*
 * Lazily creates one shared fork-join pool through the platform pool manager and hands it to the
 * anomaly code. Calling the private constructor fills the static pool field as a side effect, and
 * the constructed object itself is discarded.
 */
package com.brilabex.system.subsystems.alerts.anomalyalert;

import com.brilabex.security.context.SecurityContext;
import com.brilabex.utils.InheritableForkJoinPoolManager;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.concurrent.ForkJoinPool;

public class ForkJoinPoolSingleton {
   private static ForkJoinPool pool;

   public static ForkJoinPool getInstance() {
       if (pool == null) {
           synchronized (ForkJoinPoolSingleton.class) {
               if (pool == null) {
                   new ForkJoinPoolSingleton();
               }
           }
       }
       return pool;
   }

   private ForkJoinPoolSingleton() {
       // The pool is created under a superuser context on the calling thread. The finally clears
       // that context, so the caller never keeps it, even when creation throws.
       ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
       try {
           InheritableForkJoinPoolManager.createForkJoinPool();
           pool = InheritableForkJoinPoolManager.getForkJoinPool();
       } finally {
           ThreadLocalContext.clearSecurityContext();
       }
   }
}
