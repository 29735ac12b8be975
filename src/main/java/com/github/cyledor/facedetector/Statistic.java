/*
 * Computes the mean and population standard deviation of a float array; std reuses a supplied
 * mean.
 */
package com.github.cyledor.facedetector;

public class Statistic {
    public static float mean(float[] array) {
        float sum = 0;
        for (float b : array) {
            sum += b;
        }
        return sum / array.length;
    }

    public static float variance(float[] array, float mean) {
        float variance = 0;

        for (float b : array)
            variance += Math.pow(b - mean, 2);

        // Divides by n, not n-1: for {1,3}, the variance is 1 and the std is 1.
        return variance / array.length;
    }

    public static float std(float[] array, float mean) {
        float variance = variance(array, mean);
        return (float) Math.sqrt(variance);
    }
}
