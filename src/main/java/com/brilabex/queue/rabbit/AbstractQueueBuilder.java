/*
 * Collects a queue name and three declaration flags for a RabbitMQ queue through chained setters
 * that each return the builder, and leaves construction to a subclass's build method.
 */
package com.brilabex.queue.rabbit;

import com.brilabex.queue.QueueAbstractSettings;

public abstract class AbstractQueueBuilder<RT extends AbstractRabbitQueue> {
    
    protected QueueAbstractSettings settings;
    
    protected String name;
    /**
     * All three flags default to false, so the queue is neither durable, exclusive nor
     * auto-deleted unless a setter changes it.
     */
    protected boolean durable = false;
    protected boolean autoDestroy = false;
    protected boolean exclusive = false;
    
    public AbstractQueueBuilder(QueueAbstractSettings settings) {
        this.settings = settings;
    }
    
    public AbstractQueueBuilder<RT> name(String name) {
        this.name = name;
        return this;
    }
    
    public AbstractQueueBuilder<RT> durable(boolean enabled) {
        this.durable = enabled;
        return this;
    }
    
    public AbstractQueueBuilder<RT> destroyOnClose(boolean enabled) {
        this.autoDestroy = enabled;
        return this;
    }
    
    public AbstractQueueBuilder<RT> exclusive(boolean enabled) {
        this.exclusive = enabled;
        return this;
    }
    
    public abstract RT build();
}
