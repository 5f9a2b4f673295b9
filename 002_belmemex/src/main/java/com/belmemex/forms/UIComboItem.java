package com.belmemex.forms;

/**
 * One choice of a combo: the enum value name that is stored and the caption that is shown.
 */
public class UIComboItem
{
  private String name;
  private String caption;

  public UIComboItem(String name, String caption)
  {
    this.name = name;
    this.caption = caption;
  }

  public String getName()
  {
    return this.name;
  }

  public String getCaption()
  {
    return this.caption;
  }

  /**
   * The name, so that an item can be found by the value it stands for.
   */
  public String toString()
  {
    return this.name;
  }
}
