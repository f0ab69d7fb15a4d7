package com.obdavik.tech.general.utils;

import java.util.ArrayList;

public class NumberService {

	/**
	 * The numbers from "from" to "to", both included.
	 */
	public static Integer[] range(int from, int to) {
		Integer[] numbers = new Integer[Math.max(0, to - from + 1)];
		for (int i = 0; i < numbers.length; i++) {
			numbers[i] = from + i;
		}
		return numbers;
	}

	/**
	 * A copy of the numbers without the given one.
	 */
	public static Integer[] removeNumber(Integer[] numbers, int number) {
		ArrayList<Integer> rest = new ArrayList<Integer>();
		for (Integer n : numbers) {
			if (n != number) {
				rest.add(n);
			}
		}
		return rest.toArray(new Integer[rest.size()]);
	}

	/**
	 * a modulo n, always from 0 to n-1, also for a negative a.
	 */
	public static int mod(int a, int n) {
		return ((a % n) + n) % n;
	}
}
