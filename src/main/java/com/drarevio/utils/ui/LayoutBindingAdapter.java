/*
 * A SimpleAdapter whose getView fills each row itself from the same data, from keys and to view
 * ids, so ImageViews can also take a Bitmap value. A row view is inflated only when none is passed
 * in for reuse. Each from key is looked up in the row's map and bound to the view with the
 * matching to id, and any ViewBinder set on the adapter is tried first.
 */
package com.drarevio.utils.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public final class LayoutBindingAdapter extends SimpleAdapter {
  LayoutInflater inflater;
  List<? extends Map<String, ?>> data;
  int layoutResource;
  String[] from;
  int[] to;
  Context context;



  public LayoutBindingAdapter(Context context,
                            List<? extends Map<String, ?>> data,
                            int resource, String[] from, int[] to) {
    super(context, data, resource, from, to);
    this.layoutResource = resource;
    this.data = data;
    this.from = from;
    this.to = to;
    this.context = context;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (convertView == null) {
      convertView = inflater.inflate(layoutResource, parent, false);
    } 

    Map<String, ?> dataSet = data.get(position);

    // A null map returns the view unfilled, so a reused view keeps its previous row's values.
    if (dataSet == null) {
      return convertView;
    }

    final ViewBinder binder = super.getViewBinder();
    final int[] to = this.to;
    // from and to are paired by index, so from needs at least as many entries as to.
    final int count = to.length;
    final String[] from = this.from;

    for (int i = 0; i < count; i++) {
      final View v = convertView.findViewById(to[i]);
      // Ids that are not in the row layout are skipped.
      if (v == null) {
        continue;
      }
      final Object data = dataSet.get(from[i]);
      String text = data == null ? "" : data.toString();
      if (text == null) {
        text = "";
      }

      boolean bound = false;
      if (binder != null) {
        bound = binder.setViewValue(v, data, text);
      }

      // Fallback order is Checkable first (a Boolean sets the check, otherwise text if the view is
      // also a TextView), then TextView, then ImageView.
      if (!bound) {
        if (v instanceof Checkable) {
          if (data instanceof Boolean) {
            ((Checkable) v).setChecked((Boolean) data);
          } else if (v instanceof TextView) {
            setViewText((TextView) v, text);
          } else {
            throw new IllegalStateException(v.getClass().getName() +
                " should be bound to a Boolean, not a " +
                (data == null ? "<unknown type>" : data.getClass()));
          }
        } else if (v instanceof TextView) {
          setViewText((TextView) v, text);
        } else if (v instanceof ImageView) {
          if (data instanceof Integer) {
            setViewImage((ImageView) v, (Integer) data);
          } else if (data instanceof Bitmap) {
            ((ImageView)v).setImageBitmap((Bitmap)data);
          } else {
            // Any other value goes to SimpleAdapter's string form, which treats the text as a
            // resource id or else an image URI.
            setViewImage((ImageView) v, text);
          }
        } else {
          throw new IllegalStateException(v.getClass().getName() + " is not a " +
              " view that can be bounds by this SimpleAdapter");
        }
      }
    }
    return convertView;
  }


}
