package com.belmemex.repository;

import com.belmemex.repository.runtime.RepositoryRuntimeException;
import com.belmemex.repository.util.JavaLexicalStructure;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Категория
 * </p>
 * 
 * 
 */
public class ClassDescriptor extends UniqueDescriptor
{

  /**
   * Holds the parent's full name, not a reference. getParent looks it up in the repository on
   * every call, so the parent is only as current as that lookup.
   */
  private String parentName;
  private RepositoryDescriptor repositoryDescriptor;
  /**
   * Keyed by attribute name, so values come out sorted by name. refreshAttributeName must run
   * after an attribute is renamed to keep the key and the name equal.
   */
  private Map attributes = new TreeMap();
  /**
   * Keyed by form name. refreshFormName keeps the key in step after a rename.
   */
  private Map forms = new TreeMap();
  private ImageDescriptor icon8 = null;
  private ImageDescriptor icon16 = null;
  private ImageDescriptor icon32 = null;
  private ImageDescriptor icon_add = null;
  private boolean isSystem = false;
  private StringBuffer methods = new StringBuffer();

  /**
   * <p>
   * Создание категории
   * </p>
   * 
   * @param repositoryDescriptor -
   *          репозитарий-владелец
   */
  public ClassDescriptor(RepositoryDescriptor repositoryDescriptor)
  {
    this.repositoryDescriptor = repositoryDescriptor;
  }

  /**
   * <p>
   * Получить дескриптор репозитария
   * </p>
   * 
   * @return - дескриптор репозитария
   */
  public RepositoryDescriptor getRepositoryDescriptor()
  {
    return repositoryDescriptor;
  }

  /**
   * <p>
   * Получить дескриптор атрибута
   * </p>
   * 
   * @param name -
   *          имя атрибута
   * @return - дескриптор атбрибута
   */
  public AttributeDescriptor getAttributeDescriptor(String name)
  {
    return (AttributeDescriptor) attributes.get(name);
  }

  /**
   * <p>
   * Получить дескриптор атрибута
   * </p>
   * 
   * @param id -
   *          id атрибута
   * @return - дескриптор атрибута
   */
  public AttributeDescriptor getAttributeDescriptorById(String id)
  {
    AttributeDescriptor result = null;
    AttributeDescriptor[] list = getAttributes();
    for (int i = 0; i < list.length; i++)
    {
      // A linear scan over own attributes only. It returns null when no id matches, including when
      // id is null.
      if (list[i].getId().equals(id))
      {
        result = list[i];
        break;
      }
    }
    return result;
  }

  /**
   * <p>
   * Получить дескриптор атрибута включая атрибуты, наследуемые от родительской
   * категории
   * </p>
   * 
   * @param name -
   *          имя атрибута
   * @return - дескриптор атрибута
   */
  public AttributeDescriptor getAttributeDescriptorAll(String name)
  {
    // The class's own attribute shadows an inherited one with the same name. The recursion assumes
    // the parent chain has no cycle, and setParent only rejects the class itself.
    AttributeDescriptor result = null;
    if (containsAttributeDescriptor(name))
    {
      result = getAttributeDescriptor(name);
    } else if (getParent() != null)
    {
      result = getParent().getAttributeDescriptorAll(name);
    }
    return result;
  }

  public FormDescriptor getFormDescriptor(String name)
  {
    return (FormDescriptor) forms.get(name);
  }

  /**
   * <p>
   * Получить дескриптор формы включая формы, наследуемые от родительской
   * категории
   * </p>
   * 
   * @param name -
   *          имя формы
   * @return - дескриптор формы
   */
  public FormDescriptor getFormDescriptorAll(String name)
  {
    FormDescriptor result = null;
    if (containsFormDescriptor(name))
    {
      result = getFormDescriptor(name);
    } else if (getParent() != null)
    {
      result = getParent().getFormDescriptorAll(name);
    }
    return result;
  }

  /**
   * <p>
   * Получить таблицу форм категории
   * </p>
   * 
   * @return - таблица форм категории
   */
  public Map getFormsMap()
  {
    // Returns the live table. Changes made through it bypass markModified and the name-key rule
    // kept by refreshFormName.
    return forms;
  }

  private FormDescriptor[] convertToFormDescriptor(Object[] list)
  {
    FormDescriptor[] result = new FormDescriptor[list.length];
    for (int i = 0; i < list.length; i++)
    {
      result[i] = (FormDescriptor) list[i];
    }
    return result;
  }

  /**
   * <p>
   * Получить список форм категории
   * </p>
   * 
   * @return - список форм категории
   */
  public FormDescriptor[] getForms()
  {
    return convertToFormDescriptor(getFormsMap().values().toArray());
  }

  /**
   * <p>
   * Получить список форм категории включая формы, наследуемые от родительской
   * категории
   * </p>
   * 
   * @return - список форм категории
   */
  public FormDescriptor[] getFormsAll()
  {
    // Own forms come first, then inherited ones, with no removal of equal names. For example, 2
    // own and 3 inherited forms give an array of 5.
    FormDescriptor[] result;
    if (getParent() != null)
    {
      FormDescriptor[] a = getForms();
      FormDescriptor[] b = getParent().getFormsAll();
      result = new FormDescriptor[a.length + b.length];
      for (int i = 0; i < a.length; i++)
      {
        result[i] = a[i];
      }
      for (int i = 0; i < b.length; i++)
      {
        result[a.length + i] = b[i];
      }
    } else
    {
      result = getForms();
    }
    return result;
  }

  /**
   * <p>
   * Получить иконку размера 8х8
   * </p>
   * 
   * @return - иконка размера 8х8
   */
  public ImageDescriptor getIcon8()
  {
    return icon8;
  }

  /**
   * <p>
   * Получить иконку размера 16х16
   * </p>
   * 
   * @return - иконка размера 16х16
   */
  public ImageDescriptor getIcon16()
  {
    return icon16;
  }

  /**
   * <p>
   * Получить иконку размера 32х32
   * </p>
   * 
   * @return - иконка размера 32х32
   */
  public ImageDescriptor getIcon32()
  {
    return icon32;
  }

  /**
   * <p>
   * Получить иконку ADD
   * </p>
   * 
   * @return - иконка ADD
   */
  public ImageDescriptor getIcon_add()
  {
    return icon_add;
  }

  /**
   * <p>
   * Получить таблицу атрибутов категории
   * </p>
   * 
   * @return - таблица атрибутов ктегории
   */
  public Map getAttributesMap()
  {
    return attributes;
  }

  /**
   * <p>
   * Получить таблицу атрибутов категории включая атрибуты, наследуемые от
   * родительской категории
   * </p>
   * 
   * @return - таблица атрибутов ктегории
   */
  public Map getAttributesMapAll()
  {
    // Returns a new map, so callers can change it without touching this class's table.
    Map result = new TreeMap();
    if (getParent() != null)
    {
      result.putAll(getParent().getAttributesMapAll());
    }
    result.putAll(getAttributesMap());
    return result;
  }

  private AttributeDescriptor[] convertToAttributeDescriptor(Object[] list)
  {
    AttributeDescriptor[] result = new AttributeDescriptor[list.length];
    for (int i = 0; i < list.length; i++)
    {
      result[i] = (AttributeDescriptor) list[i];
    }
    return result;
  }

  /**
   * <p>
   * Получить список атрибутов категории
   * </p>
   * 
   * @return - список атрибутов категории
   */
  public AttributeDescriptor[] getAttributes()
  {
    return convertToAttributeDescriptor(getAttributesMap().values().toArray());
  }

  /**
   * <p>
   * Получить список атрибутов категории включая атрибуты, наследуемые от
   * родительской категории
   * </p>
   * 
   * @return - список атрибутов категории
   */
  public AttributeDescriptor[] getAttributesAll()
  {
    // Own attributes come first, then inherited ones, with no removal of equal names. For example,
    // 4 own and 2 inherited attributes give 6 entries.
    AttributeDescriptor[] result;
    if (getParent() != null)
    {
      AttributeDescriptor[] a = getAttributes();
      AttributeDescriptor[] b = getParent().getAttributesAll();
      result = new AttributeDescriptor[a.length + b.length];
      for (int i = 0; i < a.length; i++)
      {
        result[i] = a[i];
      }
      for (int i = 0; i < b.length; i++)
      {
        result[a.length + i] = b[i];
      }
    } else
    {
      result = getAttributes();
    }
    return result;
  }

  /**
   * <p>
   * Получить полное программное имя категории
   * </p>
   * 
   * @return - полное программное имя категории
   */
  public String getFullName()
  {
    return getRepositoryDescriptor().createFullName(getName());
  }

  /**
   * <p>
   * Получить имя программного пакета, в который входит категория
   * </p>
   * 
   * @return - имя программного пакета, в который входит категория
   */
  public String getPackageName()
  {
    return getRepositoryDescriptor().getPackageName();
  }

  /**
   * <p>
   * Получить дополнительные методы категории
   * </p>
   * 
   * @return - дополнительные методы категории
   */
  public StringBuffer getMethods()
  {
    return methods;
  }

  /**
   * <p>
   * Получить родительскую категорию
   * </p>
   * 
   * @return - родительская категория
   */
  public ClassDescriptor getParent()
  {
    // Resolves the stored full name. A null name, or one the repository cannot resolve, means no
    // parent.
    return getRepositoryDescriptor().getClassDescriptorAll(parentName);
  }

  public String getTagName()
  {
    return "class";
  }

  /**
   * Supplies the middle part of the tag-template resource key. Overriding it changes the key
   * prefix used by every get/setTagTemplate.
   */
  protected String getStringResourceTagName()
  {
    return "class";
  }

  /**
   * <p>
   * Получить шаблон текстового представления категории
   * </p>
   * 
   * @return - шаблон текстового представления категории
   */
  public String getTagTemplate()
  {
    String result = null;
    try
    {
      // The key is "S_TAG_" + tag name + "_" + class name, both in upper case. For example, class
      // "Order" gives "S_TAG_CLASS_ORDER". Any exception, such as a missing resource, yields null.
      result = getRepositoryDescriptor().getStringResource(getRepositoryDescriptor().getDefaultLanguage())
          .getString("S_TAG_"+getStringResourceTagName().toUpperCase()+"_"+getName().toUpperCase());
    } catch (Exception e)
    {
    }
    ;
    return result;
  }

  /**
   * <p>
   * Получить шаблон текстового представления категории на заданном языке
   * </p>
   * 
   * @param language -
   *          заданный язык
   * @return - шаблон текстового представления категории
   */
  public String getTagTemplate(LanguageDescriptor language)
  {
    String result = null;
    try
    {
      result = getRepositoryDescriptor().getStringResource(language)
          .getString("S_TAG_"+getStringResourceTagName().toUpperCase()+"_"+getName().toUpperCase());
    } catch (Exception e)
    {
    }
    ;
    return result;
  }

  /**
   * <p>
   * Получить шаблон текстового представления категории
   * </p>
   * 
   * @return - шаблон текстового представления категории
   */
  public String getDisplayedTagTemplate(LanguageDescriptor language)
  {
    String result = null;
    try
    {
      result = getRepositoryDescriptor().getStringResource(language)
          .getString("S_TAG_"+getStringResourceTagName().toUpperCase()+"_"+getName().toUpperCase());
    } catch (Exception e)
    {
    }
    ;
    // Falls back to the default-language template when the requested language has no text or only
    // blanks.
    if ((result == null) || (result.trim().equals("")))
    {
      result = getTagTemplate();
    }

    return result;
  }

  public List getRelationSource()
  {
    return getRepositoryDescriptor().getRelationsWithSpecifiedSourceClass(this);
  }

  public List getRelationTarget()
  {
    return getRepositoryDescriptor().getRelationsWithSpecifiedTargetClass(this);
  }

  public List getRelationSourceAll()
  {
    List result;
    // Ancestors' relations come first, then this class's own.
    if (getParent() != null)
    {
      result = getParent().getRelationSourceAll();
      result.addAll(getRelationSource());
    } else
    {
      result = getRelationSource();
    }
    return result;
  }

  public List getRelationTargetAll()
  {
    List result;
    if (getParent() != null)
    {
      result = getParent().getRelationTargetAll();
      result.addAll(getRelationTarget());
    } else
    {
      result = getRelationTarget();
    }
    return result;
  }

  /**
   * <p>
   * Является ли категория служебной
   * </p>
   * 
   * @return - является ли категория служебной
   */
  public boolean isSystem()
  {
    return isSystem;
  }

  /**
   * <p>
   * Проверяет, является ли раздаваемая категория расширением данной категории
   * </p>
   * 
   * @param clazz -
   *          проверяемая категория
   * @return - является ли раздаваемая категория расширением данной категории
   */
  public boolean isAssignableFrom(ClassDescriptor clazz)
  {
    // True when clazz is this class or has it somewhere up its parent chain. A null argument is
    // never assignable.
    if (clazz == null)
    {
      return false;
    }
    if (this.equals(clazz))
    {
      return true;
    }
    if (clazz.getParent() != null)
    {
      return isAssignableFrom(clazz.getParent());
    }
    return false;
  }

  /**
   * Runs the same validation as setName without changing anything. A clash with an existing
   * class's full name throws CLASS_EXIST with the name and the repository name.
   */
  public void checkName(String name) throws RepositoryException
  {
    if ((getName() != null) && (getName().equals(name)))
    {
      return;
    }
    JavaLexicalStructure.checkValid(name);
    getRepositoryDescriptor().checkName(name);
    if (getRepositoryDescriptor().containsClassDescriptor(getRepositoryDescriptor().createFullName(name)))
    {
      throw RepositoryException.generate("CLASS_EXIST", new String[]
      { name, getRepositoryDescriptor().getName() });
    }
  }

  /**
   * <p>
   * Существует ли атрибут с заданным именем
   * </p>
   * 
   * @param id -
   *          заданное имя
   * @return - существует ли атрибут с заданным именем
   */
  public boolean containsAttributeDescriptor(String id)
  {
    return attributes.containsKey(id);
  }

  /**
   * <p>
   * Существует ли атрибут с заданным именем в данной категории и во всех
   * родительских
   * </p>
   * 
   * @param id -
   *          заданное имя
   * @return - существует ли атрибут с заданным именем
   */
  public boolean containsAttributeDescriptorAll(String id)
  {
    boolean result = false;
    if (attributes.containsKey(id))
    {
      result = true;
    } else if ((getParent() != null) && (getParent().containsAttributeDescriptorAll(id)))
    {
      result = true;
    }
    return result;
  }

  /**
   * <p>
   * Существует ли форма с заданным именем
   * </p>
   * 
   * @param id -
   *          заданное имя
   * @return - существует ли форма с заданным именем
   */
  public boolean containsFormDescriptor(String id)
  {
    return forms.containsKey(id);
  }

  /**
   * <p>
   * Существует ли форма с заданным именем
   * </p>
   * 
   * @param id -
   *          заданное имя
   * @return - существует ли форма с заданным именем
   */
  public boolean containsFormDescriptorAll(String id)
  {
    boolean result = false;
    if (forms.containsKey(id))
    {
      result = true;
    } else if ((getParent() != null) && (getParent().containsFormDescriptorAll(id)))
    {
      result = true;
    }
    return result;
  }

  /**
   * <p>
   * Установить иконку размера 8х8
   * </p>
   * 
   * @param icon8 -
   *          иконка размера 8х8
   */
  public void setIcon8(ImageDescriptor icon8)
  {
    this.icon8 = icon8;
    markModified(this);
  }

  /**
   * <p>
   * Установить иконку размера 16х16
   * </p>
   * 
   * @param icon16 -
   *          иконка размера 16х16
   */
  public void setIcon16(ImageDescriptor icon16)
  {
    this.icon16 = icon16;
    markModified(this);
  }

  /**
   * <p>
   * Установить иконку размера 32х32
   * </p>
   * 
   * @param icon32 -
   *          иконка размера 32х32
   */
  public void setIcon32(ImageDescriptor icon32)
  {
    this.icon32 = icon32;
    markModified(this);
  }

  /**
   * <p>
   * Установить иконку ADD
   * </p>
   * 
   * @param icon_add -
   *          иконка ADD
   */
  public void setIcon_add(ImageDescriptor icon_add)
  {
    this.icon_add = icon_add;
    markModified(this);
  }
  

  public void setCaption(String caption) throws RepositoryException
  {
    super.setCaption(caption);
    markModified(this);
  }
  
  public void setCaption(String caption,LanguageDescriptor language) throws RepositoryException
  {
    super.setCaption(caption,language);
    markModified(this);
  }
  
  /**
   * <p>
   * Установить новое программное имя
   * </p>
   * 
   * @param name -
   *          новое программное имя
   * @exception RepositoryException -
   *              различные исключения, связанные с репозитарием
   */
  public void setName(String name) throws RepositoryException
  {
    // A name equal to the current one is accepted without any checks. Otherwise the name must pass
    // the lexical check, the repository check and the duplicate check before anything changes.
    if ((getName() != null) && (getName().equals(name)))
    {
      return;
    }

    JavaLexicalStructure.checkValid(name);
    getRepositoryDescriptor().checkName(name);
    if (getRepositoryDescriptor().containsClassDescriptor(getRepositoryDescriptor().createFullName(name)))
    {
      throw RepositoryException.generate("CLASS_EXIST", new String[]
      { name, getRepositoryDescriptor().getName() });
    }
    // Attributes and forms are told about the rename while the old name is still in force. The
    // first naming (old name null or empty) skips this step.
    String oldName = getName();
    if ((oldName != null) && (!oldName.equals("")))
    {
      Object[] A = attributes.values().toArray();
      for (int i = 0; i < A.length; i++)
      {
        ((AttributeDescriptor) A[i]).changeClassName(oldName, name);
      }
      A = forms.values().toArray();
      for (int i = 0; i < A.length; i++)
      {
        ((FormDescriptor) A[i]).changeClassName(oldName, name);
      }
    }
    // The name is changed before refreshClassName, so the repository can move this class from the
    // old key to the new one.
    super.setName(name);
    if (oldName != null)
    {
      getRepositoryDescriptor().refreshClassName(oldName);
    }
    markModified(this);
  }

  /**
   * <p>
   * Установить дополнительные методы категории
   * </p>
   * 
   * @param methods -
   *          дополнительные методы категории
   */
  public void setMethods(StringBuffer methods)
  {
    // A null argument becomes an empty buffer, so methods is never null after this call.
    if (methods != null)
    {
      this.methods = methods;
    } else
    {
      this.methods = new StringBuffer();
    }
    markModified(this);
  }

  /**
   * <p>
   * Установить родительскую категорию
   * </p>
   * 
   * @param clazz -
   *          родительская категория
   */
  public void setParent(ClassDescriptor clazz)
  {
    // A null argument, or a class with this class's own id, clears the parent. Otherwise the
    // parent's full name is stored.
    if ((clazz != null) && (!clazz.getId().equals(getId())))
    {
      parentName = clazz.getFullName();
    } else
    {
      parentName = null;
    }
    markModified(this);
  }

  /**
   * <p>
   * Установить шаблон текстового представления категории
   * </p>
   * 
   * @param template -
   *          шаблон текстового представления категории
   * @exception RepositoryException -
   *              различные исключения, связанные с репозитарием
   */
  public void setTagTemplate(String template) throws RepositoryException
  {
    // The key is built from the current name, so a template written here is found only while the
    // class keeps that name.
    getRepositoryDescriptor().getStringResource(getRepositoryDescriptor().getDefaultLanguage())
        .setString("S_TAG_"+getStringResourceTagName().toUpperCase()+"_"+getName().toUpperCase(), template);
    markModified(this);
  }

  /**
   * <p>
   * Установить шаблон текстового представления категории для заданного языка
   * </p>
   * 
   * @param template -
   *          шаблон текстового представления категории
   * @param language -
   *          заданный язык
   * @exception RepositoryException -
   *              различные исключения, связанные с репозитарием
   */
  public void setTagTemplate(String template, LanguageDescriptor language) throws RepositoryException
  {
    getRepositoryDescriptor().getStringResource(language)
        .setString("S_TAG_"+getStringResourceTagName().toUpperCase()+"_"+getName().toUpperCase(), template);
    markModified(this);
  }

  protected void load(Element source) throws RepositoryException
  {
    // The base data is loaded first. The attribute and form descriptors created below receive this
    // instance as their owner.
    super.load(source);
    if (source.getAttribute("icon8") != null)
    {
      icon8 = getRepositoryDescriptor().getRepositoryImageListDescriptor()
          .getImageDescriptor(source.getAttribute("icon8"));
    }
    if (source.getAttribute("icon16") != null)
    {
      icon16 = getRepositoryDescriptor().getRepositoryImageListDescriptor().getImageDescriptor(
          source.getAttribute("icon16"));
    }
    if (source.getAttribute("icon32") != null)
    {
      icon32 = getRepositoryDescriptor().getRepositoryImageListDescriptor().getImageDescriptor(
          source.getAttribute("icon32"));
    }
    if (source.getAttribute("icon_add") != null)
    {
      icon_add = getRepositoryDescriptor().getRepositoryImageListDescriptor().getImageDescriptor(
          source.getAttribute("icon_add"));
    }
    if (source.hasAttribute("parent-name"))
    {
      parentName = source.getAttribute("parent-name");
    }
    if (source.hasAttribute("issystem"))
    {
      isSystem = source.getAttribute("issystem").equalsIgnoreCase("true");
    }
    // Clearing first makes a repeated load replace the tables instead of merging into them. Each
    // entry is keyed by the name read from its element.
    attributes.clear();
    NodeList list = source.getElementsByTagName("attribute");
    for (int i = 0; i < list.getLength(); i++)
    {
      AttributeDescriptor attribute = new AttributeDescriptor(this);
      attribute.load((Element) list.item(i));
      attributes.put(attribute.getName(), attribute);
    }
    // Only the first methods element counts. Its first child must be a CDATA section, or loading
    // fails with INVALID_METHOD_DATA. An empty element gives an empty buffer. With no element, the
    // current methods are kept.
    list = source.getElementsByTagName("methods");
    if (list.getLength() > 0)
    {
      Node methodsNode = ((Element) list.item(0)).getFirstChild();
      if (methodsNode != null)
      {
        if (methodsNode.getNodeType() != Node.CDATA_SECTION_NODE)
        {
          throw RepositoryException.generate("INVALID_METHOD_DATA");
        }
        methods = new StringBuffer(methodsNode.getNodeValue());
      } else
      {
        methods = new StringBuffer();
      }
    }
    forms.clear();
    list = source.getElementsByTagName("form");
    for (int i = 0; i < list.getLength(); i++)
    {
      FormDescriptor form = new FormDescriptor(this);
      form.load((Element) list.item(i));
      forms.put(form.getName(), form);
    }
  }

  protected void save(Element destination) throws RepositoryException
  {
    super.save(destination);
    // Icons are stored by their image name and resolved again through the image list on load.
    if (icon8 != null)
    {
      destination.setAttribute("icon8", icon8.getName());
    }
    if (icon16 != null)
    {
      destination.setAttribute("icon16", icon16.getName());
    }
    if (icon32 != null)
    {
      destination.setAttribute("icon32", icon32.getName());
    }
    if (icon_add != null)
    {
      destination.setAttribute("icon_add", icon_add.getName());
    }
    // issystem is always written. On load it is read case-insensitively as "true".
    destination.setAttribute("issystem", (isSystem ? "true" : "false"));
    if (parentName != null)
    {
      destination.setAttribute("parent-name", parentName);
    }

    // TreeMap iteration writes attributes and forms in name order.
    Iterator iter = attributes.keySet().iterator();
    while (iter.hasNext())
    {
      AttributeDescriptor attribute = (AttributeDescriptor) attributes.get(iter.next());
      Element element = destination.getOwnerDocument().createElement("attribute");
      destination.appendChild(element);
      attribute.save(element);
    }
    // The methods element is written only when the text is not blank, and then as a CDATA section,
    // which load requires.
    if ((methods != null) && (methods.toString().trim().length() > 0))
    {
      Element element = destination.getOwnerDocument().createElement("methods");
      destination.appendChild(element);
      element.appendChild(destination.getOwnerDocument().createCDATASection(methods.toString()));
    }
    iter = forms.keySet().iterator();
    while (iter.hasNext())
    {
      FormDescriptor form = (FormDescriptor) forms.get(iter.next());
      Element element = destination.getOwnerDocument().createElement("form");
      destination.appendChild(element);
      form.save(element);
    }
  }

  /**
   * <p>
   * Добавить пустой атрибут
   * </p>
   * 
   * @return - дескриптор новго атрибута
   * @exception RepositoryException -
   *              различные исключения, связанные с репозитарием
   */
  public AttributeDescriptor addAttribute() throws RepositoryException
  {
    // Picks the lowest free "NewAttributeN" starting at 1. For example, with NewAttribute1 and
    // NewAttribute2 taken, it creates NewAttribute3. Inherited names are not checked.
    int N = 1;
    while (containsAttributeDescriptor(new String("NewAttribute" + (N))))
    {
      N++;
    }
    // New default attributes are STRING with size 255.
    return addAttribute(new String("NewAttribute" + (N)), TypeDescriptor.STRING, 255);
  }

  /**
   * <p>
   * Добавить атрибут с заданным именем и перечислимым типом данных
   * </p>
   * 
   * @param name -
   *          имя атрибута
   * @param type -
   *          перечислимый тип данных атрибута
   * @return - дескриптор новго атрибута
   * @exception RepositoryException -
   *              различные исключения, связанные с репозитарием
   */
  public AttributeDescriptor addAttribute(String name, EnumDescriptor type) throws RepositoryException
  {
    AttributeDescriptor result;
    result = new AttributeDescriptor(this);
    result.setName(name);
    result.setCaption(name);
    result.setEnum(type);
    // The caption starts equal to the name. The map entry is keyed by the name the descriptor
    // actually holds after setName.
    attributes.put(result.getName(), result);
    markModified(this);
    return result;
  }
  

  /**
   * <p>
   * Добавить атрибут с заданным именем и типом данных
   * </p>
   * 
   * @param name -
   *          имя атрибута
   * @param type -
   *          тип данных атрибута
   * @return - дескриптор новго атрибута
   * @exception RepositoryException -
   *              различные исключения, связанные с репозитарием
   */
  public AttributeDescriptor addAttribute(String name, TypeDescriptor type) throws RepositoryException
  {
    AttributeDescriptor result;
    result = new AttributeDescriptor(this);
    result.setName(name);
    result.setCaption(name);
    result.setType(type);
    attributes.put(result.getName(), result);
    markModified(this);
    return result;
  }

  /**
   * <p>
   * Добавить атрибут с заданным именем, типом данных и размером
   * </p>
   * 
   * @param name -
   *          имя атрибута
   * @param type -
   *          тип данных атрибута
   * @param size -
   *          размер атрибута
   * @return - дескриптор новго атрибута
   * @exception RepositoryException -
   *              различные исключения, связанные с репозитарием
   */
  public AttributeDescriptor addAttribute(String name, TypeDescriptor type, int size) throws RepositoryException
  {
    AttributeDescriptor result;
    result = new AttributeDescriptor(this);
    result.setName(name);
    result.setCaption(name);
    result.setType(type, size);
    attributes.put(result.getName(), result);
    markModified(this);
    return result;
  }

  /**
   * <p>
   * Добавить новую пустую форму
   * </p>
   * 
   * @return - дескриптор новой формы
   * @exception RepositoryException -
   *              различные исключения, связанные с репозитарием
   */
  public FormDescriptor addForm() throws RepositoryException
  {
    // Picks the lowest free "NewFormN" starting at 1, checking own forms only.
    int N = 1;
    while (containsFormDescriptor(new String("NewForm" + (N))))
    {
      N++;
    }
    return addForm(new String("NewForm" + (N)));
  }

  /**
   * <p>
   * Добавить новую форму с заданным именем
   * </p>
   * 
   * @param name -
   *          имя формы
   * @return - дескриптор новой формы
   * @exception RepositoryException -
   *              различные исключения, связанные с репозитарием
   */
  public FormDescriptor addForm(String name) throws RepositoryException
  {
    FormDescriptor result;
    result = new FormDescriptor(this);
    result.setName(name);
    result.setCaption(name);
    result.setType(FormDescriptor.DESIGNED);
    forms.put(result.getName(), result);
    markModified(this);
    return result;
  }

  /**
   * <p>
   * Удалить заданный атрибут
   * </p>
   * 
   * @param attribute -
   *          удаляемый атрибут
   */
  public void deleteAttribute(AttributeDescriptor attribute)
  {
    // Does nothing when the name is not in this class's own table, for example for an inherited
    // attribute.
    if (containsAttributeDescriptor(attribute.getName()))
    {
      attributes.remove(attribute.getName());
      attribute.dispose();
      markModified(this);
    }
  }

  /**
   * <p>
   * Удалить заданную форму
   * </p>
   * 
   * @param form -
   *          удаляемая форма
   */
  public void deleteForm(FormDescriptor form)
  {
    if (containsFormDescriptor(form.getName()))
    {
      forms.remove(form.getName());
      // Queues the form's generated .xml and .java under <path>/model/forms/<class name>/ as
      // temporary files. For example, path "/r", class "Order" and form "Edit" give
      // "/r/model/forms/Order/Edit.xml".
      getRepositoryDescriptor().addTemporaryFile(getRepositoryDescriptor().getPath() + "/" + "model"
          + "/" + "forms" + "/" + getName() + "/" + form.getName() + ".xml");
      getRepositoryDescriptor().addTemporaryFile(getRepositoryDescriptor().getPath() + "/" + "model"
          + "/" + "forms" + "/" + getName() + "/" + form.getName() + ".java");
      form.dispose();
      markModified(this);
    }
  }

  /**
   * <p>
   * Перестроить таблицу атрибутов после изменения имени атрибута
   * </p>
   * 
   * @param oldName -
   *          старое имя атрибута
   * @exception RepositoryException -
   *              различные исключения, связанные с репозитарием
   */
  public void refreshAttributeName(String oldName) throws RepositoryException
  {
    // Call this after the attribute has renamed itself. The entry is moved from the old key to the
    // new name, and an unknown old name is ignored.
    if (containsAttributeDescriptor(oldName))
    {
      AttributeDescriptor attr = getAttributeDescriptor(oldName);
      attributes.remove(oldName);
      attributes.put(attr.getName(), attr);
    }
  }

  /**
   * <p>
   * Перестроить таблицу форм после изменения имени формы
   * </p>
   * 
   * @param oldName -
   *          старое имя формы
   * @exception RepositoryException -
   *              различные исключения, связанные с репозитарием
   */
  @SuppressWarnings({ "unchecked" })
  public void refreshFormName(String oldName) throws RepositoryException
  {
    // Call this after the form has renamed itself. An unknown old name is ignored.
    if (containsFormDescriptor(oldName))
    {
      FormDescriptor form = getFormDescriptor(oldName);
      forms.remove(oldName);
      forms.put(form.getName(), form);
    }
  }

  /**
   * Children are disposed before the base class.
   */
  protected void dispose()
  {
    AttributeDescriptor[] A = getAttributes();
    for (int i = 0; i < A.length; i++)
    {
      A[i].dispose();
    }
    FormDescriptor[] F = getForms();
    for (int i = 0; i < F.length; i++)
    {
      F[i].dispose();
    }
    super.dispose();
  }

  public Class getJavaVoClass()
  {
    try
    {
      // Loads the generated value-object class, named by the full name plus "VO". A missing class
      // surfaces as an unchecked RepositoryRuntimeException.
      return repositoryDescriptor.getClassLoader().loadClass(getFullName() + "VO");
    } catch (ClassNotFoundException e)
    {
      throw new RepositoryRuntimeException(e.getMessage(), e);
    }
  }

  public Class getJavaClass()
  {
    try
    {
      // Loads the class by its full name through the repository's class loader. A missing class
      // becomes RepositoryRuntimeException.
      return repositoryDescriptor.getClassLoader().loadClass(getFullName());
    } catch (ClassNotFoundException e)
    {
      throw new RepositoryRuntimeException(e.getMessage(), e);
    }
  }

  /**
   * Получение имени родительской категории
   * 
   * @return - полное имя родительской категории
   */
  public String getParentName()
  {
    return parentName;
  }

}
