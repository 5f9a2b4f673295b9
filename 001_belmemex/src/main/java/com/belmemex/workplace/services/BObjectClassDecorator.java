/*
 * Supplies display data for BObject instances: a class caption, 16- and 32-pixel class icons, and
 * attribute values turned into readable strings. Icons are decoded from the byte arrays held in
 * the class descriptor and kept in one static map shared by every instance, so an image is built
 * once per class and size until dispose frees all of them. Attribute rendering turns enum values
 * into captions, account ids into user full names, dates into formatted text and sizes into
 * byte-formatted strings, and otherwise falls back to toString or an empty string.
 */
package com.belmemex.workplace.services;

import com.belmemex.forms.swt.SWTStringResource;
import com.belmemex.forms.swt.util.ByteImageDescriptor;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.User;
import com.belmemex.objectmanager.IEnumValue;
import com.belmemex.objectmanager.OmRuntimeException;
import com.belmemex.repository.TypeDescriptor;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.repository.runtime.IImageDescriptor;
import com.belmemex.workplace.util.BytesFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;

/**
 * Implements IClassDecorator for underlying BObject class.
 * 
 */
public class BObjectClassDecorator implements IClassDecorator {
  /** The map of class images key : value where key is a BObject class, value is an Image. */
  private static Map<String, Image> classImages = new HashMap<String, Image>();

  /*
   * (non-Javadoc)
   * @see
   * com.belmemex.workplace.services.IClassDecorator#getResourceType(com.belmemex
   * .models.base.BObject)
   */
  @Override
  public String getResourceType(BObject currentReference) {
    // The caption comes from the resource factory of the object's connection, looked up by the
    // object's class descriptor.
    return currentReference.getConnection().getResourceFactory()
        .getCaption(currentReference.getClassDescriptor());
  }

  /*
   * (non-Javadoc)
   * @see
   * com.belmemex.workplace.services.IClassDecorator#getResourceImage(com.
   * belmemex.models.base.BObject)
   */
  @Override
  public Image getResourceImage(BObject currentReference) {
    Image image = null;
    // The static cache is keyed by the class full name (with a suffix for 32-pixel images) and
    // shared by all instances. Images are created once per class and freed only by dispose.
    if (classImages.containsKey(currentReference.getClassDescriptor()
        .getFullName())
        && (classImages.get(currentReference.getClassDescriptor().getFullName()) instanceof Image)) {
      image = classImages.get(currentReference.getClassDescriptor()
          .getFullName());
    } else {
      // On a cache miss the 16-pixel icon bytes are decoded; a missing or empty byte array leaves
      // the result null and stores nothing, so the next call for that class tries again.
      IImageDescriptor iconDescriptor = currentReference
          .getClassDescriptor().getIcon16();
      if (iconDescriptor != null && iconDescriptor.getImage() != null
          && iconDescriptor.getImage().length > 0) {
        ByteImageDescriptor byteImageDescriptor = new ByteImageDescriptor(
            iconDescriptor.getImage());
        image = byteImageDescriptor.createImage();
        classImages.put(currentReference.getClassDescriptor().getFullName(),
            image);
      }
    }
    return image;
  }

  /*
   * (non-Javadoc)
   * @see
   * com.belmemex.workplace.services.IClassDecorator#getResourceImage32(com.
   * belmemex.models.base.BObject)
   */
  @Override
  public Image getResourceImage32(BObject currentReference) {
    Image image = null;
    // The "#32" suffix keeps the larger icon apart from the 16-pixel one, which is stored under
    // the bare full name; for a class named X the two keys are X and X#32.
    if (classImages.containsKey(currentReference.getClassDescriptor()
        .getFullName() + "#32")
        && (classImages.get(currentReference.getClassDescriptor().getFullName() + "#32") instanceof Image)) {
      image = classImages.get(currentReference.getClassDescriptor()
          .getFullName() + "#32");
    } else {
      // On a cache miss the 32-pixel icon is decoded and stored under the class full name with a
      // size suffix.
      IImageDescriptor iconDescriptor = currentReference
          .getClassDescriptor().getIcon32();
      if (iconDescriptor != null && iconDescriptor.getImage() != null
          && iconDescriptor.getImage().length > 0) {
        ByteImageDescriptor byteImageDescriptor = new ByteImageDescriptor(
            iconDescriptor.getImage());
        image = byteImageDescriptor.createImage();
        classImages.put(currentReference.getClassDescriptor().getFullName() + "#32",
            image);
      }
    }
    return image;
  }

  /*
   * (non-Javadoc)
   * @see com.belmemex.workplace.services.IClassDecorator#dispose()
   */
  @Override
  public void dispose() {
    // Values are copied to an array before the loop, and the map is cleared only after every image
    // has been released. Images already disposed elsewhere are skipped so dispose is not called on
    // them twice. After this, both image getters rebuild their images on demand.
    Object[] values = classImages.values().toArray();
    for (int i = 0; i < values.length; i++) {
      if (values[i] instanceof Image
          && !((Image) values[i]).isDisposed()) {
        ((Image) values[i]).dispose();
      }
    }
    classImages.clear();
  }

  /*
   * (non-Javadoc)
   * @see
   * com.belmemex.workplace.services.IClassDecorator#getPropertyValue(java.lang
   * .String, com.belmemex.models.base.BObject)
   */
  @Override
  public String getPropertyValue(String attrName, BObject currentReference) {
    Object attrValue = null;

    try {
      // A missing attribute is shown as an empty string; the lookup failure is printed and not
      // rethrown.
      attrValue = currentReference.getProperty(attrName);
    } catch (OmRuntimeException ng) {
      System.out.println("Couldn't find attribute " + attrName + " in object"
          + currentReference.toString());
      return "";
    }

    IAttributeDescriptor attrDescr = currentReference.getClassDescriptor()
        .getAttributeDescriptor(attrName);
    String retVal = "";

    // Enum values are swapped for the caption of their value descriptor before any other check, so
    // the later steps and the final toString see the caption.
    if (attrDescr.getType().equals(TypeDescriptor.ENUM)
        && attrValue instanceof IEnumValue) {
      attrValue = attrDescr.getEnum()
          .getEnumValueDescriptor(((IEnumValue) attrValue).getName())
          .getCaption();
    }
    // For a username attribute the stored value is an account id: "-1" yields the "none" message,
    // an id found among the users of the object's dynamic spaces yields that user's full name, and
    // anything else, including null, yields the "unknown" message. Every space and user is scanned
    // without stopping, so when several users match, the last one found wins.
    if (attrDescr.getType().equals(TypeDescriptor.USERNAME)) {
      String aRetVal = SWTStringResource.getMessage("SWTAssignedTo.text.unknown");
      if (attrValue != null) {
        String uid = attrValue.toString();
        if (uid.equals("-1")) {
          return SWTStringResource.getMessage("SWTAssignedTo.text.none");
        } else {
          Collection dspaces = currentReference.getDynamicSpaces();
          Iterator iter = dspaces.iterator();
          while (iter.hasNext()) {
            DynamicSpace dspace = (DynamicSpace) iter.next();
            Collection<User> users = dspace.getUsers();
            for (User user : users) {
              if (user.getAccountId().equals(uid)) {
                aRetVal = user.getFullName();
              }
            }
          }
        }
      }
      retVal = aRetVal;
      return retVal;
    }
    // Dates are rendered by the shared formatter rather than by Date.toString.
    if (attrValue instanceof Date) {
      return BelmemexDateFormatter.getFormattedDate((Date) attrValue)
          .toString();
    }
    // The size attribute is picked by name, not by type, and formatted as a byte count; a null
    // size becomes an empty string.
    if (attrName.equals("size")) {
      if (attrValue == null)
        attrValue = "";
      else
        attrValue = BytesFormat.format(((Integer) attrValue).intValue());
    }
    if (attrValue == null)
      retVal = "";
    else
      retVal = attrValue.toString();
    return retVal;
  }

  /*
   * (non-Javadoc)
   * @see com.belmemex.workplace.services.IClassDecorator#getForegroundColor()
   */
  @Override
  public Color getForegroundColor() {
    return null;
  }

  /*
   * (non-Javadoc)
   * @see com.belmemex.workplace.services.IClassDecorator#getCursor()
   */
  @Override
  public Cursor getCursor() {
    return null;
  }

  /*
   * (non-Javadoc)
   * @see
   * com.belmemex.workplace.services.IClassDecorator#getReadableStringProperty
   * (com.belmemex.repository.runtime.IAttributeDescriptor, java.lang.String,
   * com.belmemex.models.base.BObject)
   */
  public String getReadableStringProperty(IAttributeDescriptor attrDescr,
      String attrValue, BObject currentReference) {
    // Works from a value already held as text instead of reading it from the object. Any exception
    // thrown in the branches below, for example parseInt on a non-numeric size, is printed by the
    // outer catch and leaves the empty string as the result.
    String retVal = "";
    try {
      TypeDescriptor attrType = attrDescr.getType();
      if (attrType.equals(TypeDescriptor.ENUM)) {
        // The text is taken as the enum value's name and replaced by that value's caption.
        retVal = attrDescr.getEnum().getEnumValueDescriptor(attrValue)
            .getCaption();
      } else if (attrType.equals(TypeDescriptor.USERNAME)) {
        // Same account-id lookup as in getPropertyValue: "-1" gives the "none" message, a matching
        // user gives the full name, anything else gives "unknown".
        String aRetVal = SWTStringResource
            .getMessage("SWTAssignedTo.text.unknown");
        if (attrValue != null) {
          String uid = attrValue.toString();
          if (uid.equals("-1")) {
            return SWTStringResource.getMessage("SWTAssignedTo.text.none");
          } else {
            Collection dspaces = currentReference.getDynamicSpaces();
            Iterator iter = dspaces.iterator();
            while (iter.hasNext()) {
              DynamicSpace dspace = (DynamicSpace) iter.next();
              Collection<User> users = dspace.getUsers();
              for (User user : users) {
                if (user.getAccountId().equals(uid)) {
                  aRetVal = user.getFullName();
                }
              }
            }
          }
        }
        retVal = aRetVal;
      } else if (attrDescr.getName().equals("size")) {
        Integer aval = Integer.valueOf(Integer.parseInt(attrValue));
        retVal = BytesFormat.format(aval.intValue());
      } else if (attrType.equals(TypeDescriptor.DATE)
          || attrType.equals(TypeDescriptor.DATETIME)) {
        // Date text is first parsed in the form Date.toString produces, using a US locale; if that
        // fails, the "yyyy-MM-dd HH:mm:ss" form is tried, and a failure there drops to the outer
        // catch.
        String oldPattern = "EEE MMM dd HH:mm:ss zzz yyyy";
        try {
          retVal = BelmemexDateFormatter.getFormattedDate(new SimpleDateFormat(
              oldPattern, Locale.US).parse(attrValue));
        } catch (ParseException e1) {
          e1.printStackTrace();
          retVal = BelmemexDateFormatter.getFormattedDate(new SimpleDateFormat(
              "yyyy-MM-dd HH:mm:ss", Locale.US).parse(attrValue));
        }
      }
    } catch (Exception e) {
      System.out.println("Could not prepare readable result\n" + e);
    }
    // Attribute types that no branch above handles, such as plain strings, come back as an empty
    // string rather than the input text.
    return retVal;
  }
}
