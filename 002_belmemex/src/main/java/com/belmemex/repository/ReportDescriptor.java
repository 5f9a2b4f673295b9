package com.belmemex.repository;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.repository.util.JarLoader;
import com.belmemex.repository.util.JavaLexicalStructure;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * The ReportDescriptor class describing the report in the metadata storage.
 * 
 */
public class ReportDescriptor extends FullNamedDescriptor {

  /**
   * Used only for the debug messages logged when doChangeName fails.
   */
  private static final Log log = LogService.getLog(ReportDescriptor.class);
  /**
   * Xml code of the report source file.
   */
  private StringBuffer source;
  /**
   * Java code of the report source file.
   */
  private StringBuffer javaSource;
  /**
   * The descriptor of the repository in which the descriptor of the current
   * report is included.
   */
  private RepositoryDescriptor repositoryDescriptor;

  /**
   * Base constructor.
   * 
   * @param repositoryDescriptor
   *            The repository descriptor instance.
   */
  public ReportDescriptor(RepositoryDescriptor repositoryDescriptor) {
    super();
    this.repositoryDescriptor = repositoryDescriptor;
  }

  /**
   * Returns the report repository descriptor instance.
   * 
   * @return The report repository descriptor instance.
   */
  public RepositoryDescriptor getRepositoryDescriptor() {
    return this.repositoryDescriptor;
  }

  /**
   * Returns xml source code of the report.
   * 
   * @return The xml source code of the report.
   * @throws RepositoryException
   */
  public StringBuffer getSource() throws RepositoryException {
    // Loaded lazily and cached, so later calls return the cached buffer without reading again. A
    // file type other than the three below leaves the source null, and null is returned.
    if (this.source == null) {
      if (getRepositoryDescriptor().getFileType() == RepositoryConstants.XML_TYPE) {
        FileInputStream in = null;
        try {
          // The path is built from the current name. For example, path "/p" and name "Sales" give
          // "/p/model/reports/Sales.xml".
          in = new FileInputStream(getRepositoryDescriptor().getPath() + "/" + RepositoryConstants.MODEL_DIR
              + "/" + RepositoryConstants.REPORTS_DIR + "/" + getName() + RepositoryConstants.XML_FILE_EXTENSION);
          byte[] bb = new byte[in.available()];
          in.read(bb);
          // The bytes are decoded with the platform default charset, the same charset save uses to
          // encode them.
          this.source = new StringBuffer(new String(bb));
          in.close();
        } catch (Exception e) {
          if (in != null) {
            try {
              in.close();
            } catch (IOException ce) {
            }
          }
          // Nothing is cached before throwing, so a later call retries the read.
          this.source = null;
          throw RepositoryException.generate("ERROR_OPEN_REPORT", new String[] { this.getName() }, e.getLocalizedMessage());
        }
      } else if (getRepositoryDescriptor().getFileType() == RepositoryConstants.JAR_TYPE) {
        // Inside a JAR the entry has no model directory, and the repository name keeps its dots.
        // For example, repository "a.b" gives "a.b/reports/Sales.xml", while the runtime branch
        // below gives "a/b/reports/Sales.xml".
        JarLoader jar = new JarLoader(getRepositoryDescriptor().getFileName());
        try {
          this.source = new StringBuffer(new String(jar.getResource(getRepositoryDescriptor().getName() + "/" + RepositoryConstants.REPORTS_DIR
              + "/" + getName() + RepositoryConstants.XML_FILE_EXTENSION)));
        } catch (IOException e) {
          // The source stays null here, so the next call tries the JAR again.
          throw RepositoryException.generate("ERROR_OPEN_REPORT", new String[] { this.getName() }, e.getLocalizedMessage());
        }
      } else if (getRepositoryDescriptor().getFileType() == RepositoryConstants.RUNTIME_TYPE) {

        // read report source code from class loader
        InputStream in = getRepositoryDescriptor().getClassLoader().getResourceAsStream(getRepositoryDescriptor().getName().replace('.', '/') + "/" + RepositoryConstants.REPORTS_DIR
            + "/" + getName() + RepositoryConstants.XML_FILE_EXTENSION);

        try {
          if (in == null) {
            // A missing resource raises the same key as a read failure, but with no detail
            // message.
            throw RepositoryException.generate("ERROR_OPEN_REPORT", new String[] { this.getName() });
          }
          byte[] bb = new byte[in.available()];
          // The buffer is cached before reading, so an IOException part way through leaves the
          // partly read text cached.
          this.source = new StringBuffer();
          int len = in.read(bb);
          // Reads chunk by chunk until read reports no more bytes.
          while (len > 0) {
            this.source.append(new String(bb, 0, len));
            len = in.read(bb);
          }
          in.close();
        } catch (IOException e) {
          if (in != null) {
            try {
              in.close();
            } catch (IOException ce) {
            }
          }
          throw RepositoryException.generate("ERROR_OPEN_REPORT", new String[] { this.getName() }, e.getLocalizedMessage());
        }
      }
    }
    return this.source;
  }

  /**
   * Returns java source code for the report.
   * 
   * @return The java source code of the report.
   * @throws RepositoryException
   */
  public StringBuffer getJavaSource() throws RepositoryException {
    // Follows the same lookup, caching and failure rules as getSource, but for the ".java" file.
    if (this.javaSource == null) {
      if (getRepositoryDescriptor().getFileType() == RepositoryConstants.XML_TYPE) {
        FileInputStream in = null;
        try {
          in = new FileInputStream(getRepositoryDescriptor().getPath() + "/" + RepositoryConstants.MODEL_DIR
              + "/" + RepositoryConstants.REPORTS_DIR + "/" + getName() + RepositoryConstants.JAVA_FILE_EXTENSION);
          byte[] bb = new byte[in.available()];
          in.read(bb);
          this.javaSource = new StringBuffer(new String(bb));
          in.close();
        } catch (Exception e) {
          if (in != null) {
            try {
              in.close();
            } catch (IOException ce) {
            }
          }
          this.javaSource = null;
          throw RepositoryException.generate("ERROR_OPEN_REPORT", new String[] { this.getName() }, e.getLocalizedMessage());
        }
      } else if (getRepositoryDescriptor().getFileType() == RepositoryConstants.JAR_TYPE) {
        JarLoader jar = new JarLoader(getRepositoryDescriptor().getFileName());
        try {
          this.javaSource = new StringBuffer(new String(jar.getResource(getRepositoryDescriptor().getName() + "/" + RepositoryConstants.REPORTS_DIR
              + "/" + getName() + RepositoryConstants.JAVA_FILE_EXTENSION)));
        } catch (IOException e) {
          throw RepositoryException.generate("ERROR_OPEN_REPORT", new String[] { this.getName() }, e.getLocalizedMessage());
        }
      } else if (getRepositoryDescriptor().getFileType() == RepositoryConstants.RUNTIME_TYPE) {

        // read report java source code from class loader
        InputStream in = getRepositoryDescriptor().getClassLoader().getResourceAsStream(getRepositoryDescriptor().getName().replace('.', '/') + "/" + RepositoryConstants.REPORTS_DIR
            + "/" + getName() + RepositoryConstants.JAVA_FILE_EXTENSION);

        try {
          if (in == null) {
            throw RepositoryException.generate("ERROR_OPEN_REPORT", new String[] { this.getName() });
          }
          byte[] bb = new byte[in.available()];
          this.javaSource = new StringBuffer();
          int len = in.read(bb);
          while (len > 0) {
            this.javaSource.append(new String(bb, 0, len));
            len = in.read(bb);
          }
          in.close();
        } catch (IOException e) {
          if (in != null) {
            try {
              in.close();
            } catch (IOException ce) {
            }
          }
          throw RepositoryException.generate("ERROR_OPEN_REPORT", new String[] { this.getName() }, e.getLocalizedMessage());
        }
      }
    }
    return this.javaSource;
  }

  /**
   * Returns full report name.
   * 
   * @return The full report name.
   */
  public String getFullName() {
    // For example, repository "a.b" and report "Sales" give "a.b.reports.Sales".
    return getRepositoryDescriptor().getName() + '.' + RepositoryConstants.REPORTS_DIR + '.' + getName();
  }

  /**
   * Returns tag name of xml file part describing the report.
   * 
   * @return The tag name of xml file part describing the report.
   */
  public String getTagName() {
    return RepositoryConstants.TAG_REPORT;
  }

  /**
   * Returns report string resource tag name.
   * 
   * @return The report string resource tag name.
   */
  protected String getStringResourceTagName() {
    return RepositoryConstants.TAG_REPORT;
  }

  /**
   * Checks names.
   * 
   * @param newName
   *            The new report name.
   * @throws RepositoryException
   */
  public void checkName(String newName) throws RepositoryException {
    // if the name does not change
    if ((getName() != null) && getName().equals(newName))
      return;

    // Runs the same checks as setName without changing anything.
    JavaLexicalStructure.checkValid(newName);

    // Uniqueness is checked on the full name within this repository.
    if (getRepositoryDescriptor().containsReportDescriptor(getRepositoryDescriptor().createFullName("reports." + newName)))
      throw RepositoryException.generate("REPORT_EXIST", new String[] { newName, getRepositoryDescriptor().getName() });
  }

  /**
   * Sets/changes the caption in default (system) language.
   * 
   * @param caption
   *            The report caption.
   */
  public void setCaption(String caption) throws RepositoryException {
    super.setCaption(caption);
    markModified(this);
  }

  /**
   * Sets/changes the caption for the report in the specified language.
   * 
   * @param caption
   *            The report caption.
   * @param language
   *            The language.
   */
  public void setCaption(String caption, LanguageDescriptor language) throws RepositoryException {
    super.setCaption(caption, language);
    markModified(this);
  }

  /**
   * Sets a new name of the report.
   * 
   * @param newName
   *            The new name.
   * @throws RepositoryException
   *             Thrown in case a report with such a name already exist, or its
   *             sources cannot be read.
   */
  public void setName(String newName) throws RepositoryException {

    // if the name does not change
    if ((getName() != null) && getName().equals(newName))
      return;

    JavaLexicalStructure.checkValid(newName);

    if (getRepositoryDescriptor().containsReportDescriptor(getRepositoryDescriptor().createFullName("reports." + newName)))
      throw RepositoryException.generate("REPORT_EXIST", new String[] { newName, getRepositoryDescriptor().getName() });

    // Both sources must be loaded before super.setName, because the lookups build their paths from
    // getName(). A load error stops the rename, so the old files are not dropped unread.
    String oldName = getName();

    // load xml source and java source of the report for old name
    if (oldName != null) {
      getSource();
      getJavaSource();
    }

    super.setName(newName);

    // unregister old name
    if (oldName != null) {
      // The first naming, with no old name, skips re-registration and file handling.
      getRepositoryDescriptor().refreshReportName(oldName);
      doChangeName(oldName, getName());
    }

    markModified(this);
  }

  /**
   * Sets the xml source code for the report.
   * 
   * @param source
   *            The xml source code for the report.
   */
  public void setSource(StringBuffer source) {
    // The new buffer replaces the cached one and is written on the next save.
    this.source = source;
    markModified(this);
  }

  /**
   * Sets the java source code for the report.
   * 
   * @param javaSource
   *            The java source code for the report.
   */
  public void setJavaSource(StringBuffer javaSource) {
    this.javaSource = javaSource;
    markModified(this);
  }

  /**
   * Loads a report descriptor and additional properties from the xml file
   * description part.
   * 
   * @param element
   *            The xml part that describes the report.
   */
  protected void load(Element element) throws RepositoryException {
    super.load(element);
  }

  /**
   * Saves the report descriptor and additional properties from the xml file
   * description part.
   * 
   * @param element
   *            The xml part that describes the report.
   * @throws RepositoryException
   */
  protected void save(Element element) throws RepositoryException {
    super.save(element);

    // getSource and getJavaSource load anything not yet cached, so an unchanged source is
    // rewritten as it was. Files are always written under getPath()/model/reports.
    if (isModified() && (!getRepositoryDescriptor().isReadOnly())) {
      FileOutputStream out = null;
      try {
        if (getSource() == null)
          this.source = new StringBuffer();
        File file = new File(getRepositoryDescriptor().getPath() + "/" + RepositoryConstants.MODEL_DIR + "/"
            + RepositoryConstants.REPORTS_DIR);
        file.mkdirs();
        out = new FileOutputStream(getRepositoryDescriptor().getPath() + "/" + RepositoryConstants.MODEL_DIR + "/"
            + RepositoryConstants.REPORTS_DIR + "/" + getName() + RepositoryConstants.XML_FILE_EXTENSION);
        out.write(getSource().toString().getBytes());
        out.close();
      } catch (Exception e) {
        if (out != null) {
          try {
            out.close();
          } catch (IOException ce) {
          }
        }
        throw RepositoryException.generate("ERROR_SAVE_REPORT", new String[] { this.getName() }, e.getLocalizedMessage());
      }
      // If the XML write fails the method throws, and the java file is not written.
      out = null;
      try {
        if (getJavaSource() == null)
          this.javaSource = new StringBuffer();
        File file = new File(getRepositoryDescriptor().getPath() + "/" + RepositoryConstants.MODEL_DIR + "/"
            + RepositoryConstants.REPORTS_DIR);
        file.mkdirs();
        out = new FileOutputStream(getRepositoryDescriptor().getPath() + "/" + RepositoryConstants.MODEL_DIR + "/"
            + RepositoryConstants.REPORTS_DIR + "/" + getName() + RepositoryConstants.JAVA_FILE_EXTENSION);
        out.write(getJavaSource().toString().getBytes());
        out.close();
      } catch (Exception e) {
        if (out != null) {
          try {
            out.close();
          } catch (IOException ce) {
          }
        }
        throw RepositoryException.generate("ERROR_SAVE_REPORT", new String[] { this.getName() }, e.getLocalizedMessage());
      }
    }
  }

  /**
   * Called from setName after the rename. Errors are only logged at debug level, so the rename
   * itself still stands.
   */
  protected void doChangeName(String oldName, String newName) {
    if (!getRepositoryDescriptor().isReadOnly()) {
      try {
        if (getSource() == null)
          this.source = new StringBuffer();
        // The XML text is copied unchanged; no name inside it is replaced.
        String str = this.source.toString();
        this.source = new StringBuffer(str);
        File file = new File(getRepositoryDescriptor().getPath() + "/" + RepositoryConstants.MODEL_DIR + "/"
            + RepositoryConstants.REPORTS_DIR);
        file.mkdirs();
        // The old-name files are handed to the repository as temporary files, and save writes the
        // sources under the new name.
        getRepositoryDescriptor().addTemporaryFile(getRepositoryDescriptor().getPath() + "/" + RepositoryConstants.MODEL_DIR + "/"
            + RepositoryConstants.REPORTS_DIR + "/" + oldName + RepositoryConstants.XML_FILE_EXTENSION);
      } catch (Exception e) {
        if (log.isDebugEnabled())
          log.debug("The changing of report source file name failed.", e);
      }
      try {
        if (getJavaSource() == null)
          this.javaSource = new StringBuffer();
        String str = this.javaSource.toString();
        // Replaces the name only where a single space stands on each side. For example, " Old
        // extends" becomes " New extends", but "Old(" or "Old{" are left as they are.
        str = str.replaceAll(" " + oldName + " ", " " + newName + " ");
        this.javaSource = new StringBuffer(str);
        this.javaSource = new StringBuffer(str);
        File file = new File(getRepositoryDescriptor().getPath() + "/" + RepositoryConstants.MODEL_DIR + "/"
            + RepositoryConstants.REPORTS_DIR);
        file.mkdirs();
        getRepositoryDescriptor().addTemporaryFile(getRepositoryDescriptor().getPath() + "/" + RepositoryConstants.MODEL_DIR + "/"
            + RepositoryConstants.REPORTS_DIR + "/" + oldName + RepositoryConstants.JAVA_FILE_EXTENSION);
      } catch (Exception e) {
        if (log.isDebugEnabled())
          log.debug("The changing of report java source file name failed.", e);
      }
    }
  }

  /**
   * Rewrites only the exact text "package old;". For example, "package a.b;" becomes "package
   * c.d;".
   */
  public void updatePackageDeclaration(String oldPackage, String newPackage) {
    // change java source code
    try {
      if (getJavaSource() == null)
        this.javaSource = new StringBuffer();
    } catch (Exception e) {
      // A load failure is treated as empty java source. The descriptor is marked modified in
      // either case.
      this.javaSource = new StringBuffer();
    }
    String str = this.javaSource.toString();
    str = str.replaceAll("package " + oldPackage + ";", "package " + newPackage + ";");
    this.javaSource = new StringBuffer(str);
    markModified(this);
  }
}
