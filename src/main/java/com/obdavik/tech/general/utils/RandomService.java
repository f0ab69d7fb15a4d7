package com.obdavik.tech.general.utils;

import java.util.Random;

public class RandomService {

	private static Random s_random = new Random();

	/**
	 * A random number from min to max, both included.
	 */
	public static int rand(int min, int max) {
		return min + s_random.nextInt(max - min + 1);
	}

	/**
	 * Shuffles the array in place.
	 */
	public static <T> void shuffle(T[] array) {
		for (int i = array.length - 1; i > 0; i--) {
			int j = s_random.nextInt(i + 1);
			T t = array[i];
			array[i] = array[j];
			array[j] = t;
		}
	}
}
