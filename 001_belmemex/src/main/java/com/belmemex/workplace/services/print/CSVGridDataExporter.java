/*
 * Writes a list of grid rows to a text file, one line per row, in the charset and with the field
 * and text separators given to the constructor. exportToCSV creates the file if it is absent and
 * builds each line from the row's cell values in their map iteration order. It reports success as
 * a boolean rather than throwing.
 */
package com.belmemex.workplace.services.print;

import com.belmemex.workplace.ui.dialog.FieldSeparatorModel;
import com.belmemex.workplace.ui.dialog.TextSeparatorModel;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Provide grid data to CSV file format
 * 
 *
 */
public class CSVGridDataExporter implements ICSVGridDataExporter {
    
    /**
     * These initial values are always replaced, since the only constructor assigns all three
     * fields from its arguments.
     */
    private Character textSeparator = TextSeparatorModel.NONE.getCharacter();
    
    private Character fieldSeparator = FieldSeparatorModel.COMMA.getCharacter();
    
    private Charset charSet = Charset.defaultCharset();
    
    /**
     * Allows you to set the separators and encoding of the file
     * 
     * @param - charSet the encoding in which the document will be saved
     * @param - fieldSeparator determines the separation of fields
     * @param - textSeparator encloses each written line
     */
    public CSVGridDataExporter(Charset charSet, final Character fieldSeparator, final Character textSeparator) {
        this.charSet = charSet;
        this.fieldSeparator = fieldSeparator;
        this.textSeparator = textSeparator;
        
    }
    
    @Override
    public boolean exportToCSV(final List<IGridDataElement> collection, final File file) {
        boolean complete = false;
        if (collection != null && file != null) {
            if (!file.exists()) {
                try {
                    if (!file.createNewFile()) {
                        return complete;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    return complete;
                }
            }
            PrintWriter pw = null;
            try {
                // The result is set true up front, so only an error reported by checkError or a
                // thrown exception can turn it false.
                complete = true;
                pw = new PrintWriter(file, charSet.name());
                for (final IGridDataElement entity : collection) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(textSeparator);
                    for (String fieldValue : entity.getValues().values()) {
                        sb.append(fieldValue).append(fieldSeparator);
                    }
                    // Overwrites the trailing field separator with the text separator, so the text
                    // separator wraps the whole line, not each field. For example, values a and b
                    // with ',' and '"' give "a,b". A row with no values leaves only the opening
                    // separator, which is replaced by itself.
                    sb.setCharAt(sb.length() - 1, textSeparator);
                    //Добавите в файл рассчитанную строку
                    pw.println(sb.toString());
                }
                // checkError flushes the writer and reports whether any earlier println failed,
                // since PrintWriter itself does not throw on I/O errors.
                if (pw.checkError()) {
                    complete = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if (pw != null) {
                    pw.close();
                }
            }
        } else {
            return complete;
        }

        return complete;
    }
    
}
