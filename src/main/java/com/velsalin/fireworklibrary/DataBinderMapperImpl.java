/*
 * Maps layout resource ids to their generated data-binding classes. getDataBinder turns the layout
 * id into a small local code through a sparse table, checks that the root view's tag is the exact
 * tag string expected for that layout, and only then builds the binding. Layouts missing from the
 * table get null. collectDependencies returns the base-adapters mapper as this mapper's one
 * dependency.
 */
package com.velsalin.fireworklibrary;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.velsalin.fireworklibrary.databinding.FwActivityWebClientBinding;
import com.velsalin.fireworklibrary.databinding.FwFragmentDetailinfoBinding;
import com.velsalin.fireworklibrary.databinding.FwFragmentImaViewBinding;
import com.velsalin.fireworklibrary.databinding.FwPlaybackItemBinding;
import com.velsalin.fireworklibrary.databinding.FwPlaybackItemVideoFitBinding;
import com.velsalin.fireworklibrary.databinding.FwPlaybackItemVideoFullBleedBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local codes start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 stands for
   * "not a layout of this module".
   */
  private static final int LAYOUT_FWACTIVITYWEBCLIENT = 1;

  private static final int LAYOUT_FWFRAGMENTDETAILINFO = 2;

  private static final int LAYOUT_FWFRAGMENTIMAVIEW = 3;

  private static final int LAYOUT_FWPLAYBACKITEM = 4;

  private static final int LAYOUT_FWPLAYBACKITEMVIDEOFIT = 5;

  private static final int LAYOUT_FWPLAYBACKITEMVIDEOFULLBLEED = 6;

  /**
   * Keys are layout resource ids and values are the local codes above; the capacity of 6 matches
   * the six entries put in the static block.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(6);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fw_activity_web_client, LAYOUT_FWACTIVITYWEBCLIENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fw_fragment_detailinfo, LAYOUT_FWFRAGMENTDETAILINFO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fw_fragment_ima_view, LAYOUT_FWFRAGMENTIMAVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fw_playback_item, LAYOUT_FWPLAYBACKITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fw_playback_item_video_fit, LAYOUT_FWPLAYBACKITEMVIDEOFIT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fw_playback_item_video_full_bleed, LAYOUT_FWPLAYBACKITEMVIDEOFULLBLEED);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // A layout id that is not in the table yields 0, skips the whole check, and reaches the final
    // return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read before the switch, so a tagless view throws a RuntimeException for any
      // known layout, whichever one it is.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_FWACTIVITYWEBCLIENT: {
          // The tag must equal this string exactly; any other tag throws an
          // IllegalArgumentException that names the layout and the tag received.
          if ("layout/fw_activity_web_client_0".equals(tag)) {
            return new FwActivityWebClientBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fw_activity_web_client is invalid. Received: " + tag);
        }
        case  LAYOUT_FWFRAGMENTDETAILINFO: {
          if ("layout/fw_fragment_detailinfo_0".equals(tag)) {
            return new FwFragmentDetailinfoBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fw_fragment_detailinfo is invalid. Received: " + tag);
        }
        case  LAYOUT_FWFRAGMENTIMAVIEW: {
          if ("layout/fw_fragment_ima_view_0".equals(tag)) {
            return new FwFragmentImaViewBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fw_fragment_ima_view is invalid. Received: " + tag);
        }
        case  LAYOUT_FWPLAYBACKITEM: {
          if ("layout/fw_playback_item_0".equals(tag)) {
            return new FwPlaybackItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fw_playback_item is invalid. Received: " + tag);
        }
        case  LAYOUT_FWPLAYBACKITEMVIDEOFIT: {
          if ("layout/fw_playback_item_video_fit_0".equals(tag)) {
            return new FwPlaybackItemVideoFitBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fw_playback_item_video_fit is invalid. Received: " + tag);
        }
        case  LAYOUT_FWPLAYBACKITEMVIDEOFULLBLEED: {
          if ("layout/fw_playback_item_video_full_bleed_0".equals(tag)) {
            return new FwPlaybackItemVideoFullBleedBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fw_playback_item_video_full_bleed is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layout ids this mapper does not know.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before the table lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked. None of this module's layouts builds a binding from
      // a view array, so once a tag is present the method still returns null for every layout id.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }
}
