// Stands in for the support library's growing-array helper: append puts element at index
// currentSize, doubling the array when it is full.
package android.support.v7.content.res;

import java.lang.reflect.Array;

final class GrowingArrayUtils {
	static int[] append(int[] array, int currentSize, int element) {
		if (currentSize + 1 > array.length) {
			// This stub grows to exactly currentSize * 2; the support library grows to 8 when
			// currentSize is 4 or less.
			int[] grown = new int[currentSize * 2];
			System.arraycopy(array, 0, grown, 0, currentSize);
			array = grown;
		}
		array[currentSize] = element;
		return array;
	}

	@SuppressWarnings("unchecked")
	static <T> T[] append(T[] array, int currentSize, T element) {
		if (currentSize + 1 > array.length) {
			T[] grown = (T[]) Array.newInstance(array.getClass().getComponentType(), currentSize * 2);
			System.arraycopy(array, 0, grown, 0, currentSize);
			array = grown;
		}
		array[currentSize] = element;
		return array;
	}
}
