/*
 * Mutable per-cell record; BaseCellAdapter reads its cell id to resolve view types. Only the span
 * setter enforces a rule, and every other accessor stores and returns values as given.
 */
package com.valdanor.pinduoduo.lego.v8.list;

import com.valdanor.el.v8.core.ExpressionFunction;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.lego.v8.node.Node;

public class CellData {
  private String cellId;
  /**
   * Protected, so subclasses reach it directly as well as through the accessors.
   */
  protected Node node;
  private String templateName;
  private Parser.Node loadNode;
  private ExpressionFunction runtime;
  private Parser.Node propsNode;
  private Parser.Node eventsNode;
  /**
   * Defaults to one span; the setter only accepts values above one.
   */
  private int spanSize = 1;
  private String scriptName;

  public String getCellId() {
    return cellId;
  }

  public void setCellId(String cellId) {
    this.cellId = cellId;
  }

  public Node getNode() {
    return node;
  }

  public void setNode(Node node) {
    this.node = node;
  }

  public String getTemplateName() {
    return templateName;
  }

  public void setTemplateName(String templateName) {
    this.templateName = templateName;
  }

  public Parser.Node getLoadNode() {
    return loadNode;
  }

  public ExpressionFunction getRuntime() {
    return runtime;
  }

  public Parser.Node getPropsNode() {
    return propsNode;
  }

  public void setPropsNode(Parser.Node propsNode) {
    this.propsNode = propsNode;
  }

  public Parser.Node getEventsNode() {
    return eventsNode;
  }

  public void setEventsNode(Parser.Node eventsNode) {
    this.eventsNode = eventsNode;
  }

  public int getSpanSize() {
    return spanSize;
  }

  public void setSpanSize(int spanSize) {
    // Values of one or less are ignored, so after setSpanSize(3) a later setSpanSize(0) keeps 3.
    if (spanSize > 1) {
      this.spanSize = spanSize;
    }
  }

  public String getScriptName() {
    return scriptName;
  }

  public void setScriptName(String scriptName) {
    this.scriptName = scriptName;
  }
}
