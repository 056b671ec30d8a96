/*
 * Holds the training-data window, cycle counts, a correlation figure and a watcher status string
 * for an anomaly alert.
 */
package com.brilabex.system.subsystems.alerts.anomalyalert;

import org.joda.time.DateTime;

public class AnomalyAlertTrainingStatistics {
    /**
     * The start and stop times bound the period over which training data was collected.
     */
    private DateTime trainingDataCollectionStartTime ;
    private DateTime trainingDataCollectionStopTime;
    /**
     * The cycle counts are boxed Doubles rather than integers, so they may hold null when unset.
     */
    private Double numberOfTrainingCycles;
    private Double numberOfValidationCycles;
    /**
     * Stored as given, with no range check on the correlation value.
     */
    private Double pearsonsCorrelation;
    /**
     * A free-form string, not tied to either status enum.
     */
    private String watcherStatus;
    
    public DateTime getTrainingDataCollectionStartTime() {
        return trainingDataCollectionStartTime;
    }
    public void setTrainingDataCollectionStartTime(DateTime trainingDataCollectionStartTime) {
        this.trainingDataCollectionStartTime = trainingDataCollectionStartTime;
    }
    public DateTime getTrainingDataCollectionStopTime() {
        return trainingDataCollectionStopTime;
    }
    public void setTrainingDataCollectionStopTime(DateTime trainingDataCollectionStopTime) {
        this.trainingDataCollectionStopTime = trainingDataCollectionStopTime;
    }
    public Double getNumberOfTrainingCycles() {
        return numberOfTrainingCycles;
    }
    public void setNumberOfTrainingCycles(Double numberOfTrainingCycles) {
        this.numberOfTrainingCycles = numberOfTrainingCycles;
    }
    public Double getNumberOfValidationCycles() {
        return numberOfValidationCycles;
    }
    public void setNumberOfValidationCycles(Double numberOfValidationCycles) {
        this.numberOfValidationCycles = numberOfValidationCycles;
    }
    public Double getPearsonsCorrelation() {
        return pearsonsCorrelation;
    }
    public void setPearsonsCorrelation(Double pearsonsCorrelation) {
        this.pearsonsCorrelation = pearsonsCorrelation;
    }
    public String getWatcherStatus() {
        return watcherStatus;
    }
    public void setWatcherStatus(String watcherStatus) {
        this.watcherStatus = watcherStatus;
    }
    
    /**
     * Lists every field in declaration order, and any unset field is printed as null.
     */
    @Override
    public String toString() {
        return "AnomalyAlertTrainingStatistics [trainingDataCollectionStartTime="
                + trainingDataCollectionStartTime + ", trainingDataCollectionStopTime="
                + trainingDataCollectionStopTime + ", numberOfTrainingCycles=" + numberOfTrainingCycles
                + ", numberOfValidationCycles=" + numberOfValidationCycles + ", pearsonsCorrelation="
                + pearsonsCorrelation + ", watcherStatus=" + watcherStatus + "]";
    }
    

}
