/*
 * Base for components whose view is tuned by subclass code. The final applyAttribute runs the
 * shared attribute handling first, then passes the style's customProperties JSON to the subclass
 * and logs how long that step took. Subclasses also answer named actions with parsed parameters
 * through onDomAction, and their factories expose the component class.
 */
package com.valdanor.pinduoduo.lego.v8.component;

import android.view.View;

import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.style.IntSet;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;

import java.util.List;

import org.json.JSONObject;

public abstract class BaseCustomComponent<T extends View> extends BaseComponent<T> {

  private static final String TAG2 = "BaseCustomComponent";

  public BaseCustomComponent(LegoContext legoContext, Node node) {
    super(legoContext, node);
  }


  /**
   * Declared final so every subclass keeps the same order: base attributes first, then custom
   * properties, with the elapsed milliseconds logged around the custom step only.
   */
  @Override
  public final void applyAttribute(StyleState styleState, IntSet keySet) {
    super.applyAttribute(styleState, keySet);
    LegoLog.info(TAG2, "applyCustomProperty %s", this.getClass().getSimpleName());
    long startTime = System.currentTimeMillis();
    applyCustomProperty(styleState.customProperties, styleState);
    LegoLog.info(TAG2, "applyCustomProperty %s, cost %s", this.getClass().getSimpleName(), System.currentTimeMillis() - startTime);

  }


  public abstract Parser.Node onDomAction(String action, List<Parser.Node> params);

  /**
   * 设置自定义属性
   */
  protected abstract void applyCustomProperty(JSONObject jsonObject, StyleState styleState);

  public interface CustomComponentFactory extends ComponentFactory {

    Class<?> getComponentClass();
  }

}
