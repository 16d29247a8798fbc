package com.yandex.div.core.extension

import android.view.View
import com.yandex.div.core.view2.Div2View
import com.yandex.div.json.expressions.ExpressionResolver
import com.yandex.div2.DivBase

/**
 * Extension for the div. Can be used to add additional divs' processing logic.
 *
 * ```
 * DivConfiguration.Builder(...)
 *     .extension(DivExtension(MyCustomDivExtensionHandler(),
 *                             id = "my_custom_div_extension"))
 *     .build();
 * ```
 */
public interface DivExtensionHandler {

  /**
   * This method is called right before binding the divs. Can be used to process any additional
   * binding logic.
   *
   * @param divView - div view in which the div is rendered.
   * @param view - view bound to a specified div.
   * @param div - div with an extension that matches the [id] from [DivExtension].
   */
  public fun beforeBindView(
    divView: Div2View,
    view: View,
    div: DivBase
  ) {
  }

  /**
   * This method is called right before binding the divs. Can be used to process any additional
   * data preprocessing logic.
   *
   * @param div - div with an extension that matches the [id] from [DivExtension].
   * @param expressionResolver - expression processor
   */
  public fun preprocess(
    div: DivBase,
    expressionResolver: ExpressionResolver
  ) {
  }
}
