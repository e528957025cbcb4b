/*
 * Helpers for string arrays and lists: an emptiness test, and sorts that include a bubble sort
 * moving a second list in step with a list of Long keys.
 */
package com.quavotro.lib.utils.core;

import java.util.Collections;
import java.util.List;

import unnamed.ErrorReporter;

public class UtilArray {


 
//----------------------------------------------
// public
//----------------------------------------------

  public static boolean isEmpty (String[] array) {
    // True for null, for zero length, or when every element is empty under UtilString.isEmpty.
    boolean result = false;
    int emptyIndex = 0;
    if (null != array && 0 < array.length) {
      for (int i=0; i < array.length; i++) {
        if (UtilString.isEmpty (array[i])) {
          emptyIndex++;
        }
      }
      result = emptyIndex == array.length;
    } else {
      result = true;
    }
    return result;
  }


  /**
   * The raw list's elements must be mutually comparable; descending sorts by reverse natural
   * order.
   */
  public static void sort (List list, boolean descending) {
    if (descending) {
      Collections.sort (list, Collections.reverseOrder ());
    } else {
      Collections.sort (list);
    }
  }


  /**
   * Each pass walks from the end toward the start and swaps adjacent keys that are out of order,
   * along with the matching array2 entries; passes repeat until one swaps nothing. Ascending
   * [3,1,2] becomes [1,3,2] and then [1,2,3]. Lists that are null or shorter than two are left
   * alone, and unequal sizes are reported with nothing moved.
   */
  public static void sortBubble (List<Long> array1, List array2, boolean descending) {
    if ( (null != array1 && 2 <= array1.size ()) &&
         (null != array2 && 2 <= array2.size ())
       ) {
      if (array1.size () == array2.size ()) {

        boolean swapped;
        int i;
        do {
          swapped = false;
          for (i=array1.size () -1; i>0; i--) {
            if (descending && (array1.get (i) > array1.get (i -1))
              || !descending && (array1.get (i) < array1.get (i -1))
              ) {

              long t = array1.get (i -1);
              array1.set (i -1, array1.get (i));
              array1.set (i, t);

              Object t2 = array2.get (i -1);
              array2.set (i -1, array2.get (i));
              array2.set (i, t2);

              swapped = true;
            } //endif
          } //endfor
        } while (swapped);
      } else {
        ErrorReporter.report ("array.size() != array1.size()");
      }
    }
  }






}
