package com.belmemex.workplace.ui.tableviewer.reflect;

import com.belmemex.workplace.services.BelmemexDateFormatter;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import org.eclipse.jface.viewers.TableViewer;

/**
 * Formats the text representation of a value for column if the value is a Date or Number, and joins the
 * formatted items of a Collection with commas. Uses default text representation if the value is an other type.
 * 
 */
public class FormattedReflectObjectTableLabelProvider extends ReflectObjectTableLabelProvider {

	public FormattedReflectObjectTableLabelProvider(TableViewer tableViewer) {

		super(tableViewer);
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	String getTextFromObject(Object fieldValue) {
		String result = "";
		if (fieldValue instanceof Date) {
			Date fieldValueDate = (Date) fieldValue;
			result = BelmemexDateFormatter.getFormattedDate(fieldValueDate);
		} else if (fieldValue instanceof Number) {
			Locale locale = BelmemexDateFormatter.getOSLocale();
			result = NumberFormat.getInstance(locale).format(fieldValue);

		} else if (fieldValue instanceof Collection) {
			Collection<?> collection = (Collection<?>) fieldValue;
			StringBuilder sb = new StringBuilder();
			for (Object item : collection) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(item == null ? "" : getTextFromObject(item));
			}
			result = sb.toString();
		} else {
			result = super.getTextFromObject(fieldValue);
		}
		return result;
	}
}
