/*
 * Plain holder for a pricing mode's code, type and name.
 */
package com.selnolix.whiteboard.data;

public class PriceMode {
  public String code;  //定价模式编码
  public String type;
  public String name;

  public PriceMode() {
  }
}
