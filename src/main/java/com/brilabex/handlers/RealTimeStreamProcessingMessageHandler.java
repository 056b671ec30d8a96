/*
 * Publishes property updates as JSON events to a Kafka topic, gated by a license feature and
 * configured from the real-time stream processor settings. The constructor checks the license and
 * bootstrap servers and registers three send counters. initialize must then succeed before
 * sendEvent sends anything; until then sends return false. initialize uses a short-lived consumer
 * only to confirm that the producer topic exists, then creates the producer, and unititialize
 * closes the clients and clears the flag. Delivery results arrive asynchronously and update the
 * success or failure counter, with failure logging rate-limited.
 */
package com.brilabex.handlers;

import com.codahale.metrics.Counter;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.queue.kafka.KafkaUtilities;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.subsystems.licensing.LicensingException;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.types.primitives.structs.VTQ;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.json.JSONObject;
import org.slf4j.Logger;

public class RealTimeStreamProcessingMessageHandler 
{
    private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(RealTimeStreamProcessingMessageHandler.class);
    private boolean isInitialized = false;

    private Producer<String,String> kafkaProducer;
    private Consumer<String,String> kafkaConsumer;
    private String producerTopic;
    private PlatformSettings.KafkaSettings kafkaSettings;
    private String plant, tenant, tag;

    /**
     * Time in milliseconds of the last logged asynchronous send failure; it is read and written
     * only inside the delivery callback, under the kafkaProducer lock.
     */
    private long lastSendMessageErrorLogTime = 0;

    private Counter sendCounter;
    private Counter sendSuccessCounter;
    private Counter sendFailedCounter;


    /**
     * Minimum gap between logged send failures; failures inside this window still increment the
     * failed counter but are not logged.
     */
    private static final int TIME_BETWEEN_SEND_ERROR_LOG_MESSAGES_MS = 1000;


    public RealTimeStreamProcessingMessageHandler() throws Exception
    {
        // The license is checked before any settings are read, so an unlicensed install fails here
        // with a LicensingException and registers no counters.
        if (!LicensingSubsystem.getSubsystemInstance().isFeatureLicensed("twx_realtime_data_sub"))
            throw new LicensingException("Real time stream processor feature is not licensed. This feature will not be enabled.");

        PlatformSettings.RealTimeStreamProcessorSettings realTimeStreamProcessorSettings = PlatformSettings.getInstance().getRealTimeStreamProcessorSettings();
        
        this.kafkaSettings = realTimeStreamProcessorSettings.getKafkaSettings();
        this.plant = realTimeStreamProcessorSettings.getPlant();
        this.tenant = realTimeStreamProcessorSettings.getTenant();
        this.tag = realTimeStreamProcessorSettings.getTag();

        // Only a null bootstrap server setting is rejected; the plant, tenant and tag values are
        // taken as they are.
        if (kafkaSettings.getBootstrapServers() == null)
            throw new Exception("Kafka bootstrap server is not specified for realtime stream processing. This feature will not be enabled.");

        this.sendCounter = MetricsStateManager.addOrGetCounter(MetricInfo.REALTIME_PROCESSING_SEND_COUNT);
        this.sendSuccessCounter = MetricsStateManager.addOrGetCounter(MetricInfo.REALTIME_PROCESSING_SEND_SUCCESS_COUNT);
        this.sendFailedCounter = MetricsStateManager.addOrGetCounter(MetricInfo.REALTIME_PROCESSING_SEND_FAILED_COUNT);
    }


    public void initialize()
    {
        // Once a call has succeeded, later calls return at once; a failed call leaves the flag
        // false, so initialize can be called again.
        if (isInitialized)
            return;

        try 
        {
            logger.info("Initializing real time stream processor");

            kafkaConsumer = KafkaUtilities.createConsumer(kafkaSettings);
            producerTopic = kafkaSettings.getProducerTopic();

            // The consumer exists only for this topic check; the producer is created only when the
            // topic is found.
            boolean topicExists = KafkaUtilities.checkIfTopicExists(kafkaConsumer, producerTopic); 

            if (!topicExists)
            {
                logger.error("Producer Topic {} is not available. real time stream processing feature will not be enabled", producerTopic);
                kafkaConsumer.close();
                return;
            }
            
            kafkaProducer = KafkaUtilities.createProducer(kafkaSettings);
            
            isInitialized = true;
            logger.info("Realtime stream processor initialized");
        }
        catch (Exception ex)
        {
            // On any exception the producer is closed if it was already created, and isInitialized
            // stays false, so sendEvent keeps returning false.
            if (kafkaProducer != null)
                kafkaProducer.close();

            logger.error("Unable to connect to real time stream processor.", ex);
        }
        finally 
        {
            // The consumer is closed on every path, including success, because nothing after the
            // topic check uses it.
            if (kafkaConsumer != null)
                kafkaConsumer.close();
        }
    }


    public void unititialize()
    {
        if (kafkaProducer != null)
            kafkaProducer.close();

        if (kafkaConsumer != null)
            kafkaConsumer.close();
        
        isInitialized = false;
    }

    public boolean isInitialized()
    {
        return isInitialized;
    }

    public boolean sendEvent(String key, String event) throws Exception
    {
        // A send before a successful initialize returns false and is not counted.
        if (!isInitialized)
        {
            logger.trace("Cannot send message because RealTimeStreamProcessingMessageHandler is not initialized");
            return false;
        }
        
        try 
        {
            sendCounter.inc();

            // The send is asynchronous, so returning true only means the record was handed to the
            // producer; the callback later counts it as a success or a failure.
            kafkaProducer.send(new ProducerRecord<>(producerTopic, key,  event), new Callback() { 
                    
                public void onCompletion(RecordMetadata metadata, Exception exception) {
                    if(exception!=null)
                    {
                        sendFailedCounter.inc();
                        synchronized (kafkaProducer) {
                            long currentTime = System.currentTimeMillis();

                            // Example: a failure logged at 5000 ms sets the mark to 5000; a
                            // failure at 5800 or at exactly 6000 is only counted, while one at
                            // 6001 is logged and moves the mark.
                            if (currentTime > lastSendMessageErrorLogTime + TIME_BETWEEN_SEND_ERROR_LOG_MESSAGES_MS)
                            {
                                logger.error("Error sending message to kafka. {}", exception.getMessage(), exception);
                                lastSendMessageErrorLogTime = currentTime;
                            }
                        }
                    }
                    else 
                    {
                        sendSuccessCounter.inc(); 
                    }
                }
            });

            return true;
        }
        catch (Exception ex) 
        {
            // A failure thrown by send itself is counted here and rethrown; sendCounter was
            // already incremented before the call.
            sendFailedCounter.inc();
            logger.error("Error sending message to kafka. {}", ex.getMessage(), ex);
            throw ex;
        }
    }

    public void sendEvent(String thingName, String propertyName,  VTQ vtq) throws Exception
    {
        // propertyName fills both data_item_id and data_item_name, and the configured plant,
        // tenant and tag are added to every event.
        JSONObject jsonEvent = new JSONObject();
        jsonEvent.put("device_uuid", thingName);
        jsonEvent.put("data_item_id", propertyName);
        jsonEvent.put("data_item_name", propertyName);
        jsonEvent.put("value_event", vtq.getValue().getValue());
        jsonEvent.put("timestamp", vtq.getTime().toString());
        jsonEvent.put("plant", plant);
        jsonEvent.put("tenant", tenant);
        jsonEvent.put("tag", tag);

        // thingName is used as the record key, so every event from one thing carries the same key.
        sendEvent(thingName, jsonEvent.toString());
    }
}
