/*
 * Kinds of statistic metric, persisted and restored by constant name.
 */
package com.brilabex.metrics;

/**
 * Renaming a constant breaks valueOf on previously persisted statistic JSON.
 */
public enum StatisticType {
	Uniform,
	ExponentialDecay,
	LastN;
}
