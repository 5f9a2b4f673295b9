/*
 * Resolves a display caption from up to three sources, where each later source overrides the
 * earlier ones: the raw caption text, a repository resource string keyed by that text, and the
 * caption of a source attribute. Each lookup uses the language descriptor when one is set. A
 * lookup that throws or returns an empty string leaves the previous result in place.
 */
package com.belmemex.forms;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.forms.util.LoadNodeUtil;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.repository.runtime.ILanguageDescriptor;
import com.belmemex.repository.runtime.IRepositoryDescriptor;

public class MLCaption
{
  private static final Log log = LogService.getLog(MLCaption.class);
  private String caption;
  private IRepositoryDescriptor rd;
  private ILanguageDescriptor lang;
  private IAttributeDescriptor attr;

  public void setCaption(String caption)
  {
    this.caption = caption;
  }

  /**
   * Example: caption "lblName" with repository resource "Name" and attribute caption "Full name"
   * yields "Full name". With neither source set it yields "lblName", and a null caption with no
   * sources yields an empty string.
   */
  public String getCaption() {
    String res = this.caption;
    if (res == null) res = "";

    if (rd != null) {
      try
      {
        String resourcesElem = this.caption;
        String resourcesStr;
        if (lang != null)
          resourcesStr = rd.getResourceString(this.caption, lang);
        else {
          resourcesStr = rd.getResourceString(this.caption);
        }

        if (!LoadNodeUtil.isEmptyString(resourcesStr)) res = resourcesStr;

      }
      catch (Exception e)
      {
        log.error("getCaption()",e);
      }
    }

    if (attr != null) {
      try {
        String sCaption;
        if (lang != null)
          sCaption = attr.getCaption(lang);
        else {
          sCaption = attr.getCaption();
        }

        if (!LoadNodeUtil.isEmptyString(sCaption)) res = sCaption;

      }
      catch (Exception e)
      {
        log.error("getCaption()", e);
      }
    }
    return res;
  }

  public void setRepositoryDescriptor(IRepositoryDescriptor rd)
  {
    this.rd = rd;
  }

  public void setLanguaugeDescriptor(ILanguageDescriptor lang) {
    this.lang = lang;
  }

  public void setSourceAttribute(IAttributeDescriptor attr)
  {
    this.attr = attr;
  }

  public String toString()
  {
    return getCaption();
  }
}
