/*
 * Builds Kafka producers and consumers whose keys and values are plain strings, taking broker
 * addresses and tuning values from the platform's Kafka settings. It also checks whether a topic
 * exists by looking the name up in the topic metadata that a consumer fetches. Each factory call
 * returns a new client that the caller owns and must close, and nothing is cached or shared
 * between calls.
 */
package com.brilabex.queue.kafka;

import static org.apache.kafka.clients.CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.GROUP_ID_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.ACKS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.BATCH_SIZE_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.BUFFER_MEMORY_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.COMPRESSION_TYPE_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.LINGER_MS_CONFIG;

import com.brilabex.logging.LogUtilities;
import com.brilabex.system.configuration.PlatformSettings;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;

public class KafkaUtilities {
    private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(KafkaUtilities.class);
    
    
    /**
     * Copies six producer settings verbatim into the client properties, so their values must be
     * ones the Kafka client accepts. A null getter result makes Properties.put throw
     * NullPointerException, and an invalid value fails in the KafkaProducer constructor.
     */
    public static Producer<String, String> createProducer(PlatformSettings.KafkaSettings kafkaSettings) {        
        Properties properties = new Properties();
        properties.put(BOOTSTRAP_SERVERS_CONFIG, kafkaSettings.getBootstrapServers());
        properties.put(ACKS_CONFIG, kafkaSettings.getAcks());
        properties.put(COMPRESSION_TYPE_CONFIG, kafkaSettings.getCompressionType());
        properties.put(BATCH_SIZE_CONFIG, kafkaSettings.getBatchSize());
        properties.put(LINGER_MS_CONFIG, kafkaSettings.getLingerMs());
        properties.put(BUFFER_MEMORY_CONFIG, kafkaSettings.getBufferMemory());
        properties.put("key.serializer",StringSerializer.class.getName());
        properties.put("value.serializer", StringSerializer.class.getName());
        
        logger.debug("Creating kafka producer with properties: " + properties.toString());
        
        return new KafkaProducer<>(properties);
    }
    
    /**
     * Only the broker list and the consumer group come from the settings, so offset reset, auto
     * commit and every other consumer option stay at the Kafka client defaults.
     */
    public static Consumer<String, String> createConsumer(PlatformSettings.KafkaSettings kafkaSettings) {
        
        Properties properties = new Properties();
        properties.put(BOOTSTRAP_SERVERS_CONFIG, kafkaSettings.getBootstrapServers());
        
        properties.put(GROUP_ID_CONFIG, kafkaSettings.getConsumerGroup());
        
        properties.put("key.deserializer", StringDeserializer.class.getName());
        properties.put("value.deserializer", StringDeserializer.class.getName());
        
        logger.debug("Creating kafka consumer with properties: " + properties.toString());
        
        return new KafkaConsumer<>(properties);
    }

    /**
     * Returns a map from topic name to partitions, fetched from the cluster on each call, and
     * passes any error to the caller unchanged.
     */
    private static Map<String, List<PartitionInfo>> listTopics(Consumer<String, String> consumer) throws Exception {
        try {
            return consumer.listTopics();
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Membership is an exact, case-sensitive key lookup on the topic name in that freshly fetched
     * map.
     */
    public static boolean checkIfTopicExists(Consumer<String, String> consumer, String topicName) throws Exception {
        try{
            return listTopics(consumer).containsKey(topicName);
        }
        catch(Exception ex) {
            throw ex;
        }
    }

}
