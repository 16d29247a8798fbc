package com.yandex.div.core.view2

import android.view.View
import com.yandex.div.core.state.DivStatePath

/**
 * A specialized version of [DivBinder] for views.
 */
public interface DivViewBinder<in TData, TView : View> {
  /**
   * Binds view with data.
   *
   * @param view the view to bind
   * @param data the element with the data
   * @param divView the view that will contain view
   */
  public fun bindView(view: TView, data: TData, divView: Div2View) {}

  /**
   * Binds view with data using Path.
   *
   * @param view the view to bind
   * @param data the element with the data
   * @param divView the view that will contain view
   * @param path div state path corresponding to the bound view
   */
  public fun bindView(
    view: TView,
    data: TData,
    divView: Div2View,
    path: DivStatePath
  ): Unit = bindView(view, data, divView)
}
