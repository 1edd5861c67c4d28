/*
 * Sorts a Vector in place between inclusive indices l and r, using the caller's Comparator: it
 * partitions around the middle element's value, then recurses on each side.
 */
package com.ibm.pvcws.internal.util;

import com.ibm.pvcws.internal.trace.Messages;

import java.util.Vector;

public class QuickSort {
  public static void sort(Vector v, int l, int r, Comparator comp) 
    throws IllegalArgumentException 
  {
    if (v == null || v.size() == 0) return;
    // Both bounds must be valid indices, or it throws.
    if (l < 0 || l >= v.size() || r < 0 || r >= v.size()) {
      throw new IllegalArgumentException(Messages.getString("QuickSort.index_out_of_range"));
    }

    int i=l,j=r;
    Object w=null;
    Object x=v.elementAt( (l+r)/2 );
    for(;;) {
      // The pivot value halts both scans, so they stay within l..r.
      while ( comp.compareTo(v.elementAt(i),x)<0){
        i++;
      }
      while ( comp.compareTo(x,v.elementAt(j))<0){
        j--;
      }
      // Elements equal to the pivot are also swapped, which keeps the partitions balanced.
      if (i<=j) {
        w=v.elementAt(i);
        v.setElementAt(v.elementAt(j),i);
        v.setElementAt(w,j);
        i++;j--;
      }
      if (i>j) break;
    }
    /* once the indices have crossed, sort both partitions */
    if (l<j) sort(v,l,j,comp);
    if (i<r) sort(v,i,r,comp);
  }
}
