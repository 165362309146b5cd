package de.alnofen.documenthub.util;

/**
 * <p>Implementation of an algorithm to calculate transfer rates.</p>
 */
public class ProgressCalculationLR {

	/**
	 * Keeps up to 30 samples of (whole seconds since creation, bytes done) in a ring buffer. The
	 * rate is the least-squares slope in bytes per second.
	 */
	public static final int MIN_NUM_SAMPLES = 10;
	private static final int MAX_NUM_SAMPLES = 30;

	// Samples to do linear regression from
	private long[] timeStamp = new long[MAX_NUM_SAMPLES];
	private long[] bytes = new long[MAX_NUM_SAMPLES];

	private long startTime = now(); // When this object was created
	private int idx = 0;
	private int numSamples = 0; // Number of samples

	public static long now() {
		// Milliseconds from the monotonic clock, so wall-clock changes do not affect it.
		return System.nanoTime() / 1000000;
	}  	//now
	
	//Linear Regression Algorithm
	private double linearRegression() {
		// compute regression
		long sumT  = 0, sumB    = 0, sumTT = 0, sumTB = 0; // sums
		for (int i = 0; i < numSamples; i++) {
			long t = timeStamp[i];
			long b = bytes[i];
			sumT  += t;
			sumB  += b;
			sumTT += t*t;
			sumTB += t*b;
		}
		// Degenerate condition when sum(t*t) == sum(t)^2/n.
		// Comparing floating point to zero makes no sense.
		// The closer this number gets to 1.0, the more prone to floating point
		// truncation error.
		double denom = sumTT - (double)sumT*sumT/numSamples;
		// Timestamps 0 and 1 give denom = 1 - 1/2 = 0.5, so the rate is 0. Timestamps 0, 1 and 2
		// give 5 - 9/3 = 2. All samples within one second always give 0.
		if (denom < 1.0) return 0.0;
		// compute slope
		return (sumTB - (double)sumT*sumB/numSamples) / denom;
	}   //linearRegression

	public double getBandwidth(long bytesDone) {
		return getBandwidth(bytesDone, now());
	}
	
	/**
	 * Calculate Bandwidth (Transfer Rate).
	 * @param bytesDone	Number of bytes already transferred
	 * @param t	Current time in milliseconds
	 * @return Estimated Transfer rate in bytes per second
	 */
	public double getBandwidth(long bytesDone, long t) {
		// Truncated to whole seconds since creation. t must come from the same clock as now().
		timeStamp[idx] = (t - startTime) / 1000;
		bytes[idx] = bytesDone;
		idx++;
		// numSamples grows up to 30 and then stays there. idx wraps and overwrites the oldest
		// sample.
		if (idx > numSamples) {
			numSamples = idx;
		}
		if (idx == MAX_NUM_SAMPLES) idx = 0;
		return (numSamples > 0)? linearRegression() : 0;
	}

	/** @return Tell when this object was created */
	public long getStartTime() {
		return startTime;
	}   //getStartTime



}
