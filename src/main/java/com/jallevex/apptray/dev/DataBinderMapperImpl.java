/*
 * Answers data binding lookups for this package and names two further mappers to consult. Lookups
 * check only that the root view is tagged when its layout id maps to a positive value, then return
 * null.
 */
package com.jallevex.apptray.dev;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import c.l.d_2;
import c.l.e_2;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends c.l.d_2 {
  public DataBinderMapperImpl() {
  }

  public static final SparseIntArray layoutIds;

  static {
    layoutIds = new SparseIntArray(0);
  }

  @Override
  public ViewDataBinding b(e_2 component, View view, int layoutId) {
    // SparseIntArray.get yields 0 for a missing key, so untagged views pass for unmapped ids.
    if (layoutIds.get(layoutId) > 0) {
      if (view.getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding c(e_2 component, View[] views, int layoutId) {

    // Guards views[0] below against an empty array.
    if(views == null || views.length == 0) {
      return null;
    }

    if (layoutIds.get(layoutId) > 0) {
      if (views[0].getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public List<d_2> a() {
    ArrayList<d_2> result = new ArrayList<d_2>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.velsalin.fireworklibrary.DataBinderMapperImpl());
    return result;
  }
}
