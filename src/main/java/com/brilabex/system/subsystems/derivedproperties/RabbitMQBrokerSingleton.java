/*
 * Holds one lazily built RabbitMQBroker configured from the platform's property transform
 * settings, optionally with TLS client and trust stores, and routes sends through it with
 * throttled reconnection. sendMessage first calls safeStartBroker, which tries start only while
 * shouldReConnectAndSend is set, at most once per INTERVAL and not after close. The send result
 * then updates that flag, and the first success after it was set triggers one resend of all
 * property transform metadata. close marks shutdown until enableReconnection clears it.
 */
package com.brilabex.system.subsystems.derivedproperties;

import com.rabbitmq.client.ConnectionFactory;
import com.brilabex.analytics.ccc.io.serialization.Serializer;
import com.brilabex.system.configuration.PlatformSettings;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMQBrokerSingleton {
    private static final Logger LOGGER = LoggerFactory.getLogger(RabbitMQBrokerSingleton.class);

    /**
     * Milliseconds between connection attempts; startBroker skips any attempt made 10000 ms or
     * less after lastTry.
     */
    private static final int INTERVAL = 10000;
    private static PlatformSettings.PropertyTransformSettings settings;
    private static RabbitMQBroker broker;
    private static ReentrantLock condition = new ReentrantLock();

    private static volatile boolean isShuttingDown = false;
    /**
     * Starting at -1 makes the first check in startBroker pass, since the current time minus -1
     * exceeds INTERVAL.
     */
    private static volatile long lastTry = -1L;

    private static final AtomicBoolean shouldReConnectAndSend = new AtomicBoolean(true);

    private static final Object lock = new Object();



    private RabbitMQBrokerSingleton() {
    }

    public static RabbitMQBroker getInstance() {
        if (broker == null) {
            try {
                initInstance();
            } catch (GeneralSecurityException | IOException e) {
                LOGGER.error("Failed to initialize the broker client instance.", e);
                throw new RuntimeException(e);
            }
        }

        return broker;
    }

    /**
     * Synchronized with a second null check, so concurrent first callers of getInstance build only
     * one broker; settings load here, and a failure to load them is thrown unchecked.
     */
    private static synchronized void initInstance() throws GeneralSecurityException, IOException {
        if (broker == null) {
            initSettings();
            ConnectionFactory factory = new ConnectionFactory();
            factory.setHost(settings.getQueueHostName());
            factory.setPort(settings.getQueueHostPort());
            factory.setVirtualHost(settings.getQueueVHostName());
            factory.setAutomaticRecoveryEnabled(true);
            factory.setUsername(settings.getQueueHostUsername());
            factory.setPassword(settings.getQueueHostPassword());

            if (settings.isBrokerSslEnabled()) {
                // The client store is read as PKCS12 and supplies this client's key, while the
                // trust store is read as JKS and decides which server certificates are accepted.
                char[] clientKeyStorePassPhrase = settings.getBrokerSslClientStorePass().toCharArray();
                KeyStore clientKeyStore = KeyStore.getInstance("PKCS12");
                FileInputStream pckcs12In = new FileInputStream(settings.getBrokerSslClientStore());
                clientKeyStore.load(pckcs12In, clientKeyStorePassPhrase);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(clientKeyStore, clientKeyStorePassPhrase);

                char[] trustStorePassPhrase = settings.getBrokerSslServerTrustStorePass().toCharArray();
                KeyStore trustStore = KeyStore.getInstance("JKS");
                FileInputStream trustStoreIn = new FileInputStream(settings.getBrokerSslServerTrustStore());
                trustStore.load(trustStoreIn, trustStorePassPhrase);
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
                tmf.init(trustStore);

                //Tell the factory to use a context that has the client's and server's trust stores
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
                factory.useSslProtocol(sslContext);
            }
            factory.enableHostnameVerification();
            broker = new RabbitMQBroker(factory);
        }
    }

    public static boolean sendMessage(Object message, Serializer serializer, BrokerConfiguration config) throws IOException {
        safeStartBroker();
        boolean success = getInstance().sendMessage(message, serializer, config);
        checkSendingState(success);

        return success;
    }

    private static void checkSendingState(boolean success) {
        if (!success) {
            shouldReConnectAndSend.set(true);
        }else if(success && shouldReConnectAndSend.compareAndSet(true, false)){
            synchronized(lock){
                DerivedPropertyRouter.sendAllPropertyTransformMetadata();
            }

        }

    }

    public static void safeStartBroker() throws IOException {
        // While the flag is clear, sends go straight to the existing broker without any connection
        // attempt.
        if (shouldReConnectAndSend.get()) {
            try
            {
                startBroker();
            }catch(TimeoutException e) {
                LOGGER.error("Unexpected exception while starting connection", e);
            }
        }
    }

    public static void enableReconnection() {
        shouldReConnectAndSend.set(true);
        isShuttingDown = false;
    }

    public static void close() throws Exception {
        condition.lock();
        if (broker != null) {
            broker.close();
        }

        // Setting isShuttingDown under the same lock that startBroker takes means no connection
        // attempt can begin between the abort and the flag being set.
        isShuttingDown = true;
        condition.unlock();
    }

    private static void startBroker() throws IOException, TimeoutException {
        condition.lock();
        try {
            // Example: after a failed send sets the flag, a retry 4000 ms after lastTry does
            // nothing, while one at 12000 ms calls start and moves lastTry forward.
            if (!isShuttingDown && System.currentTimeMillis() - lastTry > (long)INTERVAL) {
                lastTry = System.currentTimeMillis();
                LOGGER.info("Attempting to establish connection to RabbitMQ...");
                getInstance().start();
            }
        } finally {
            condition.unlock();
        }
    }

    private static void initSettings() {
        try {
            settings = PlatformSettings.getInstance().getPropertyTransformSettings();
        } catch (Exception e) {
            throw new RuntimeException("Could not retrieve message queue settings", e);
        }
    }
}
