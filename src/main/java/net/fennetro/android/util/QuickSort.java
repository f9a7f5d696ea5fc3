package net.fennetro.android.util;

import org.apache.commons.lang3.ArrayUtils;

/**
 * QuickSort algorithm to sort an array in an efficient way.
 */
public class QuickSort {
  /**
   * Sort state is kept in fields, so the public methods are synchronized and one instance sorts
   * one array at a time. The array is sorted in place.
   */
  private Object[] numbers;
  private int number;
  private ObjectValueInterface iface;

  public interface ObjectValueInterface {
	  int getObjectValue(Object object);
  }

  /**
   * Sort the array, the smallest element first
   * @param importance a object to fetch the sortable value from the object array
   */
  public synchronized void sortLowToHigh(final Object[] inputNumbers, ObjectValueInterface importance) {
	  // A null or empty array returns before any field is changed.
	  if (inputNumbers == null || inputNumbers.length == 0) {
		  return;
	  }
	  this.iface = importance;
	  this.numbers = inputNumbers;
	  this.number = inputNumbers.length;
	  quicksortLowToHigh(0, this.number - 1);
  }

  private void quicksortLowToHigh(int minn, int maxn) {
    // The middle element is the pivot. minn + (maxn - minn) / 2 cannot overflow the way (minn +
    // maxn) / 2 can. For example, minn 3 and maxn 8 give index 5.
    int pivot = this.iface.getObjectValue(numbers[minn + (maxn - minn) / 2]);
    // split into two areas
    int left = minn, right = maxn;
    // The inner scans stop at any value equal to the pivot, so they never leave the range. When
    // the loop ends, right < left and the two parts are sorted separately.
    while (left <= right) {
      while (this.iface.getObjectValue(numbers[left]) < pivot) { // search to higher values of the left area
        left++;
      }
      while (this.iface.getObjectValue(numbers[right]) > pivot) { // search to smaller values of the right area
        right--;
      }
      if (left <= right) { // exchange
        exchange(left, right);
        left++;
        right--;
      }
    }
    if (minn < right) { // recursive call for the areas
      quicksortLowToHigh(minn, right);
    }
    if (left < maxn) {
      quicksortLowToHigh(left, maxn);
    }
  }

  /**
   * Sort the array, the biggest element first
   * @param importance a object to fetch the sortable value from the object array
   */
  public synchronized void sortHighToLow(final Object[] inputNumbers, ObjectValueInterface importance) {
	  if (inputNumbers == null || inputNumbers.length == 0) {
		  return;
	  }
	  this.iface = importance;
	  this.numbers = inputNumbers;
	  this.number = inputNumbers.length;

	  // repeat the same quicksort like from low to high, but reverse the
	  // result array afterwards
	  quicksortLowToHigh(0, this.number - 1);
	  // The result is reversed, so equal values keep no particular order.
	  ArrayUtils.reverse(this.numbers);
  }

  /**
   * Helper: simply exchange to array elements
   */
  private void exchange(int i, int j) {
		final Object[] n = numbers;
	    final Object h = n[i];
	    n[i] = n[j];
	    n[j] = h;
  }
}
