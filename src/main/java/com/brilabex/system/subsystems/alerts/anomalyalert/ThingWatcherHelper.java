package com.brilabex.system.subsystems.alerts.anomalyalert;

import com.brilabex.analytics.thingwatcher.DurationUnit;
import com.brilabex.analytics.thingwatcher.ThingState;
import com.brilabex.analytics.thingwatcher.ThingWatcher;
import com.brilabex.analytics.thingwatcher.ThingWatcherBuilder;
import com.brilabex.analytics.thingwatcher.ThingWatcherServiceFunctions;
import com.brilabex.analytics.thingwatcher.exceptions.ThingWatcherConfigurationException;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.logging.LogUtilities;

import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * This class constructs {@link ThingWatcher} with a valid configuration
 *
 */
public class ThingWatcherHelper {
	
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ThingWatcherHelper.class);
	/**
	 * Creates a instance of {@link ThingWatcher} 
	 * @param thingwatcherId id of the ThingWatcher for the anomaly alert.
	 * @param certainty certainty used by the ThingWatcher.
	 * @param trainingDataDuration minimum data collection time in milliseconds.
	 * @param twServiceFunctions for the handler functions for get/set attribute etc.
	 * @param consumer which is called with the detected thing state.
	 * @return the thingwatcher instance.
	 * @throws ThingWatcherConfigurationException thrown when the configuration of the ThingWatcher is invalid.
	 * @throws InvalidRequestException thrown when the ThingWatcher cannot be built.
	 */
	public static ThingWatcher createThingWatcherInstance(String thingwatcherId, double certainty, int trainingDataDuration, ThingWatcherServiceFunctions twServiceFunctions, Consumer<ThingState> consumer) 
			throws ThingWatcherConfigurationException, InvalidRequestException {
		// Guard avoids building the formatted message when debug logging is off.
		if(_logger.isDebugEnabled()) {
			_logger.debug(String.format("ThingWatcher instance created for anomalyAlert:: [%s]", thingwatcherId));
		}
		// The duration is always read as milliseconds; a value such as 60000 means one minute of
		// training data.
		return new ThingWatcherBuilder()
				.thingID(thingwatcherId)
				.consumer(consumer)
	            .certainty(certainty)
	            .serviceFunctions(twServiceFunctions)
	            .minimumDataCollectionTime(trainingDataDuration)
	            .minimumDataCollectionTimeUnit(DurationUnit.MILLISECOND)
	            .getThingWatcher();
	}
}
