package com.brilabex.communications.client.things.properties;

import com.brilabex.types.constants.DataChangeType;

/**
 * The Class PropertySubscription.
 */
public final class PropertySubscription
{
  /** The threshold value for new subscriptions */
  private Double _threshold;

  /** The dataChangeType for new subscriptions */
  private DataChangeType _type;

  /**
   * Instantiates a new property subscription.
   *
   * @param threshold threshold condition to limit property pushes
   * @param type subscription type name; falls back to ALWAYS if it cannot be converted
   */
  public PropertySubscription(Double threshold, String type) 
  {
    _threshold = threshold;
    
    // Enum.valueOf is case-sensitive and throws on a null or unknown name. Both cases are caught,
    // so any unmatched type becomes ALWAYS.
    try {
      _type = DataChangeType.valueOf(type);
    } catch (Exception eConvert) {
      _type = DataChangeType.ALWAYS;
    }
    
  }
  
   /** 
    * Get the subscription DataChangeType
    * 
    * @return The DataChangeType for this Property Subscription
    */
  public DataChangeType getDataChangeType()
  {
    return(_type);
  }
   
  /** 
   * Get the subscription DataChangeThreshold value
   * 
   * @return The threshold for this Property Subscription 
   */
 public Double getDataChangeThreshold()
 {
   return(_threshold);
 }
  
}
