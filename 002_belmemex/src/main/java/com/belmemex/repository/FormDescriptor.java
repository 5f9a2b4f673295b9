/*
 * Describes one form that belongs to a class in a repository and keeps two texts for it: the XML
 * body (.xml) and the Java source (.java). Both are loaded lazily on first request from the
 * repository's directory, its jar or its class loader, depending on the repository's file type,
 * and then stay cached in fields. Renaming the form or its class rewrites names inside those
 * cached texts and in string resource keys, creates the target folder and hands the old file paths
 * to addTemporaryFile. save writes the type attribute to the element and, when the form is
 * modified and the repository writable, rewrites both files under model/forms/<class>/.
 */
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

public class FormDescriptor extends FullNamedDescriptor {

    private static final Log log = LogService.getLog(FormDescriptor.class);
    /**
     * Form kinds. load and save map them to the type attribute values designed, stripe and
     * embedded, and save writes any other number as designed.
     */
    public static final int DESIGNED = 0;
    public static final int STRIPE = 1;
    public static final int EMBEDDED = 2;

    private ClassDescriptor classDescriptor;
    /**
     * XML text of the form. It is null until getBody loads it or setBody sets it, and once
     * non-null it is never reread.
     */
    private StringBuffer body;
    /**
     * Java source of the form, cached by getSource the same way body is cached by getBody.
     */
    private StringBuffer source;
    private int type;

    /**
     * When true, the no-argument markModified does nothing; only that form of the method checks
     * this flag.
     */
    private boolean freezeModified = false;

    /**
     * Every new form starts as DESIGNED, and load replaces that only when the element carries a
     * type attribute.
     */
    public FormDescriptor(ClassDescriptor classDescriptor) {
        this.classDescriptor = classDescriptor;
        this.type = DESIGNED;
    }

    public ClassDescriptor getClassDescriptor() {
        return classDescriptor;
    }

    public RepositoryDescriptor getRepositoryDescriptor() {
        return classDescriptor.getRepositoryDescriptor();
    }

    /**
     * Returns the cached XML body and loads it on the first call. The path is built from the
     * current form and class names, so after a rename it looks under the new names. If the file
     * type matches none of the three branches, nothing is loaded and null is returned, which is
     * why callers test the result for null.
     */
    public StringBuffer getBody() throws RepositoryException {
        if (body == null) {
            // file type 1: directory, 0: jar, 2: class path
            if (getRepositoryDescriptor().getFileType() == RepositoryConstants.XML_TYPE) {
                try {
                    // Directory layout is <path>/model/forms/<class>/<form>.xml, for example
                    // model/forms/Customer/Main.xml.
                    FileInputStream fis = new FileInputStream(getRepositoryDescriptor().getPath() + "/" + "model" + "/" + "forms" + "/" + getClassDescriptor().getName() + "/" + getName() + ".xml");
                    try {
                        // The buffer is sized from available() and filled by one read. Bytes are
                        // decoded with the platform default charset, the same charset save uses
                        // when it encodes.
                        byte[] buffer = new byte[fis.available()];
                        fis.read(buffer);
                        body = new StringBuffer(new String(buffer));
                    } finally {
                        fis.close();
                    }
                } catch (Exception e) {
                    // An empty body is cached before throwing, so later calls return that empty
                    // text instead of failing again.
                    body = new StringBuffer();
                    throw RepositoryException.generate("ERROR_OPEN_FORM", new String[] { getName() }, e.getLocalizedMessage());
                }
            } else if (getRepositoryDescriptor().getFileType() == RepositoryConstants.JAR_TYPE) {
                JarLoader loader = new JarLoader(getRepositoryDescriptor().getFileName());
                try {
                    // The jar layout uses the repository name as a package path, so repository app
                    // gives app/forms/Customer/Main.xml. On failure body stays null, and the next
                    // call tries again.
                    body = new StringBuffer(new String(loader.getResource(getRepositoryDescriptor().getName().replace('.', '/') + "/" + "forms" + "/" + getClassDescriptor().getName() + "/" + getName() + ".xml")));
                } catch (IOException e) {
                    throw RepositoryException.generate("ERROR_OPEN_FORM", new String[] { getName() }, e.getLocalizedMessage());
                }
            } else if (getRepositoryDescriptor().getFileType() == RepositoryConstants.RUNTIME_TYPE) {
                // This uses the same resource path as the jar branch, looked up through the
                // repository's class loader; a null stream means the resource was not found.
                InputStream is = getRepositoryDescriptor().getClassLoader().getResourceAsStream(getRepositoryDescriptor().getName().replace('.', '/') + "/" + "forms" + "/" + getClassDescriptor().getName() + "/" + getName() + ".xml");
                try {
                    if (is == null) {
                        throw RepositoryException.generate("ERROR_OPEN_FORM", new String[] { getName() });
                    }
                    byte[] buffer = new byte[is.available()];
                    body = new StringBuffer();
                    // Reads chunks of the buffer's size and appends each one until read returns
                    // zero or -1.
                    int readed = is.read(buffer);
                    while (readed > 0) {
                        body.append(new String(buffer, 0, readed));
                        readed = is.read(buffer);
                    }
                    is.close();
                } catch (IOException e) {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ex) {}
                    }
                    throw RepositoryException.generate("ERROR_OPEN_FORM", new String[] { getName() }, e.getLocalizedMessage());
                }
            }
        }
        return body;
    }

    /**
     * Loads the Java source the same way getBody loads the XML, with .java in place of .xml in
     * each of the three paths.
     */
    public StringBuffer getSource() throws RepositoryException {
        if (source == null) {
            if (getRepositoryDescriptor().getFileType() == RepositoryConstants.XML_TYPE) {
                try {
                    FileInputStream fis = new FileInputStream(getRepositoryDescriptor().getPath() + "/" + "model" + "/" + "forms" + "/" + getClassDescriptor().getName() + "/" + getName() + ".java");
                    try {
                        byte[] buffer = new byte[fis.available()];
                        fis.read(buffer);
                        source = new StringBuffer(new String(buffer));
                    } finally {
                        fis.close();
                    }
                } catch (Exception e) {
                    // As in getBody, an empty source is cached on a directory read failure, so
                    // later calls return that empty text.
                    source = new StringBuffer("");
                    throw RepositoryException.generate("ERROR_OPEN_FORM", new String[] { getName() }, e.getLocalizedMessage());
                }
            } else if (getRepositoryDescriptor().getFileType() == RepositoryConstants.JAR_TYPE) {
                // Unlike the directory branch, a failed jar read leaves source null, so a later
                // call retries.
                JarLoader loader = new JarLoader(getRepositoryDescriptor().getFileName());
                try {
                    source = new StringBuffer(new String(loader.getResource(getRepositoryDescriptor().getName().replace('.', '/') + "/" + "forms" + "/" + getClassDescriptor().getName() + "/" + getName() + ".java")));
                } catch (IOException e) {
                    throw RepositoryException.generate("ERROR_OPEN_FORM", new String[] { getName() }, e.getLocalizedMessage());
                }
            } else if (getRepositoryDescriptor().getFileType() == RepositoryConstants.RUNTIME_TYPE) {
                InputStream is = getRepositoryDescriptor().getClassLoader().getResourceAsStream(getRepositoryDescriptor().getName().replace('.', '/') + "/" + "forms" + "/" + getClassDescriptor().getName() + "/" + getName() + ".java");
                try {
                    if (is == null) {
                        throw RepositoryException.generate("ERROR_OPEN_FORM", new String[] { getName() });
                    }
                    byte[] buffer = new byte[is.available()];
                    source = new StringBuffer();
                    int readed = is.read(buffer);
                    while (readed > 0) {
                        source.append(new String(buffer, 0, readed));
                        readed = is.read(buffer);
                    }
                    is.close();
                } catch (IOException e) {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ex) {}
                    }
                    throw RepositoryException.generate("ERROR_OPEN_FORM", new String[] { getName() }, e.getLocalizedMessage());
                }
            }
        }
        return source;
    }

    public String getTagName() {
        return "form";
    }

    public String getStringResourceTagName() {
        // For example, class Customer gives form_CUSTOMER, which doChangeName upper-cases again
        // into the key prefix S_FORM_CUSTOMER_.
        return getTagName() + "_" + getClassDescriptor().getName().toUpperCase();
    }

    public int getType() {
        return type;
    }

    /**
     * Called with the old and new name of the owning class. It renames the form's string key in
     * every language, for example S_FORM_CUSTOMER_MAIN to S_FORM_CLIENT_MAIN. For a writable
     * repository it then keeps the body in memory, rewrites the package line of the source,
     * creates the new class folder and hands the old .xml and .java paths to addTemporaryFile.
     * Failures in these steps are only logged at debug level, and the form is marked modified in
     * every case.
     */
    protected void changeClassName(String oldClassName, String newClassName) {
        LanguageDescriptor[] languages = getRepositoryDescriptor().getLanguages();
        for (int i = 0; i < languages.length; i++) {
            getRepositoryDescriptor().getStringResource(languages[i]).renameStringKey("S_" + getTagName().toUpperCase() + "_" + oldClassName.toUpperCase() + "_" + getName().toUpperCase(), "S_" + getTagName().toUpperCase() + "_" + newClassName.toUpperCase() + "_" + getName().toUpperCase());
        }
        if (!getRepositoryDescriptor().isReadOnly()) {
            try {
                // Keeps a non-null body in memory; a null result becomes an empty buffer, which
                // save then writes.
                if (getBody() == null) {
                    body = new StringBuffer();
                }
                new File(getRepositoryDescriptor().getPath() + "/" + "model" + "/" + "forms" + "/" + newClassName).mkdirs();
                getRepositoryDescriptor().addTemporaryFile(getRepositoryDescriptor().getPath() + "/" + "model" + "/" + "forms" + "/" + oldClassName + "/" + getName() + ".xml");
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Ranme form body failed. ", e);
                }
            }
            try {
                // For example, app.forms.Customer becomes app.forms.Client in the source's package
                // line.
                updatePackageDeclaration(getRepositoryDescriptor().getName() + "." + "forms" + "." + oldClassName, getRepositoryDescriptor().getName() + "." + "forms" + "." + newClassName);
                new File(getRepositoryDescriptor().getPath() + "/" + "model" + "/" + "forms" + "/" + newClassName).mkdirs();
                getRepositoryDescriptor().addTemporaryFile(getRepositoryDescriptor().getPath() + "/" + "model" + "/" + "forms" + "/" + oldClassName + "/" + getName() + ".java");
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Update package declaration failed. ", e);
                }
            }
        }
        markModified(this);
    }

    /**
     * Replaces each occurrence of "package <old>;" in the source with "package <new>;", for
     * example package app.forms.Customer; becomes package app.forms.Client;. If the source cannot
     * be loaded, it is replaced by an empty buffer. The form is marked modified even when nothing
     * matched.
     */
    public void updatePackageDeclaration(String oldPackage, String newPackage) {
        try {
            if (getSource() == null) {
                source = new StringBuffer();
            }
        } catch (Exception e) {
            source = new StringBuffer();
        }
        String result = source.toString().replaceAll("package " + oldPackage + ";", "package " + newPackage + ";");
        source = new StringBuffer(result);
        markModified(this);
    }

    /**
     * The current name is accepted unchanged. Any other name must pass
     * JavaLexicalStructure.checkValid and must not already name a form of the same class, or
     * FORM_EXIST is thrown with the name and the class name.
     */
    public void checkName(String name) throws RepositoryException {
        if (getName() != null && getName().equals(name)) {
            return;
        }
        JavaLexicalStructure.checkValid(name);
        if (getClassDescriptor().containsFormDescriptor(name)) {
            throw RepositoryException.generate("FORM_EXIST", new String[] { name, getClassDescriptor().getName() });
        }
    }

    /**
     * Each caption change marks the form modified so that save rewrites its files.
     */
    public void setCaption(String caption) throws RepositoryException {
        super.setCaption(caption);
        markModified(this);
    }

    public void setCaption(String caption, LanguageDescriptor lang) throws RepositoryException {
        super.setCaption(caption, lang);
        markModified(this);
    }

    /**
     * Runs the same checks as checkName, then renames. Setting the current name again returns
     * early and does not mark the form modified.
     */
    public void setName(String name) throws RepositoryException {
        if (getName() != null && getName().equals(name)) {
            return;
        }
        JavaLexicalStructure.checkValid(name);
        if (getClassDescriptor().containsFormDescriptor(name)) {
            throw RepositoryException.generate("FORM_EXIST", new String[] { name, getClassDescriptor().getName() });
        } else {
            String oldName = getName();
            // Body and source are loaded here while getName still returns the old name, because
            // their paths are built from it; after super.setName they would be looked up under the
            // new name. Load errors are ignored.
            if (oldName != null) {
                try {
                    getBody();
                } catch (Exception e) {}
                try {
                    getSource();
                } catch (Exception e) {}
            }
            super.setName(name);
            if (oldName != null) {
                // When a form gets its first name (old name null), only the name is set.
                // refreshFormName and the rewrite of the texts run only on a real rename.
                getClassDescriptor().refreshFormName(oldName);
                doChangeName(oldName, getName());
            }
        }
        markModified(this);
    }

    /**
     * For a writable repository, rewrites the cached texts of a renamed form. In the body, <form
     * name="Main" becomes <form name="Detail", and the key S_FORM_CUSTOMER_MAIN becomes
     * S_FORM_CUSTOMER_DETAIL. In the source, the old name is replaced only where it has a single
     * space on each side, so " Main " changes but "Main(" does not. It also creates the class
     * folder and passes the old .xml and .java paths to addTemporaryFile.
     */
    protected void doChangeName(String oldName, String newName) {
        if (!getRepositoryDescriptor().isReadOnly()) {
            try {
                if (getBody() == null) {
                    body = new StringBuffer();
                }
                String result = body.toString().replaceAll("<form name=\"" + oldName + "\"", "<form name=\"" + newName + "\"");
                result = result.replaceAll("S_" + getStringResourceTagName().toUpperCase() + "_" + oldName.toUpperCase(), "S_" + getStringResourceTagName().toUpperCase() + "_" + newName.toUpperCase());
                body = new StringBuffer(result);
                new File(getRepositoryDescriptor().getPath() + "/" + "model" + "/" + "forms" + "/" + getClassDescriptor().getName()).mkdirs();
                getRepositoryDescriptor().addTemporaryFile(getRepositoryDescriptor().getPath() + "/" + "model" + "/" + "forms" + "/" + getClassDescriptor().getName() + "/" + oldName + ".xml");
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Update body with new name failed. ", e);
                }
            }
            try {
                if (getSource() == null) {
                    source = new StringBuffer();
                }
                String result = source.toString().replaceAll(" " + oldName + " ", " " + newName + " ");
                source = new StringBuffer(result);
                try {
                    getRepositoryDescriptor().addTemporaryFile(getRepositoryDescriptor().getPath() + "/" + "model" + "/" + "forms" + "/" + getClassDescriptor().getName() + "/" + oldName + ".java");
                } catch (Exception e) {}
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Update source with new name failed. ", e);
                }
            }
        }
    }

    /**
     * Always marks the form modified, even when the text is unchanged, unlike setSource.
     */
    public void setBody(StringBuffer body) {
        this.body = body;
        markModified(this);
    }

    public void setSource(StringBuffer source) {
        // Marks the form modified only when there was no source yet or the text differs. A null
        // argument throws NullPointerException.
        if (this.source == null || !this.source.toString().equals(source.toString())) {
            this.source = source;
            markModified(this);
        }
    }

    public void setType(int type) {
        this.type = type;
        markModified(this);
    }

    /**
     * A type attribute of embedded or stripe maps to its constant, and any other value maps to
     * DESIGNED. Without the attribute the current type is kept.
     */
    protected void load(Element element) throws RepositoryException {
        super.load(element);
        if (element.hasAttribute("type")) {
            if (element.getAttribute("type").equals("embedded")) {
                type = EMBEDDED;
            } else if (element.getAttribute("type").equals("stripe")) {
                type = STRIPE;
            } else {
                type = DESIGNED;
            }
        }
    }

    /**
     * Writes the type attribute every time, but writes the .xml and .java files only when the form
     * is modified and the repository is writable. The body is written first, and a failure there
     * throws ERROR_SAVE_FORM before the source is written.
     */
    protected void save(Element element) throws RepositoryException {
        super.save(element);
        switch(getType()) {
        case FormDescriptor.STRIPE :
            element.setAttribute("type", "stripe");
            break;
        case FormDescriptor.EMBEDDED :
            element.setAttribute("type", "embedded");
            break;
        default :
            element.setAttribute("type", "designed");
        }
        if (isModified() && !getRepositoryDescriptor().isReadOnly()) {
            try {
                if (getBody() == null) {
                    body = new StringBuffer();
                }
                new File(getRepositoryDescriptor().getPath() + "/" + "model" + "/" + "forms" + "/" + getClassDescriptor().getName()).mkdirs();
                // File names use the current form name, for example model/forms/Customer/Main.xml.
                // The text is encoded with the platform default charset.
                FileOutputStream fos = new FileOutputStream(getRepositoryDescriptor().getPath() + "/" + "model" + "/" + "forms" + "/" + getClassDescriptor().getName() + "/" + getName() + ".xml");
                try {
                    fos.write(getBody().toString().getBytes());
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                throw RepositoryException.generate("ERROR_SAVE_FORM", new String[] { name }, e.getLocalizedMessage());
            }
            try {
                // a source that cannot be read is saved as empty
                StringBuffer buffer = null;
                try {
                    buffer = getSource();
                } catch (Exception e) {}
                if (buffer == null) {
                    source = new StringBuffer();
                }
                new File(getRepositoryDescriptor().getPath() + "/" + "model" + "/" + "forms" + "/" + getClassDescriptor().getName()).mkdirs();
                FileOutputStream fos = new FileOutputStream(getRepositoryDescriptor().getPath() + "/" + "model" + "/" + "forms" + "/" + getClassDescriptor().getName() + "/" + getName() + ".java");
                try {
                    fos.write(getSource().toString().getBytes());
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                throw RepositoryException.generate("ERROR_SAVE_FORM", new String[] { name }, e.getLocalizedMessage());
            }
        }
    }

    public void setFreezeModified(boolean freezeModified) {
        this.freezeModified = freezeModified;
    }

    /**
     * Forwards to the superclass's markModified(this) unless setFreezeModified(true) was called.
     */
    public void markModified() {
        if (!freezeModified) {
            super.markModified(this);
        }
    }

	/**
	 * Two forms are equal when their repository, class and form names join to the same string, for
	 * example app.Customer.Main. hashCode hashes that same string, so the two stay consistent.
	 * Renaming changes both results, so a form should not be renamed while it is a key in a
	 * hash-based collection.
	 */
	public boolean equals(Object obj) {
        if (obj instanceof FormDescriptor) {
            FormDescriptor fd = (FormDescriptor) obj;
        	if (((getRepositoryDescriptor().getName() + "." + getClassDescriptor().getName() + "." + getName()).equals(fd.getRepositoryDescriptor().getName() + "." + fd.getClassDescriptor().getName() + "." + fd.getName()))) {
        	    return true;
        	} else {
        	    return false;
        	}
        } else {
        	return false;
        }
	}

	public int hashCode() {
		return (getRepositoryDescriptor().getName() + "." + getClassDescriptor().getName() + "." + getName()).hashCode();
	}

    /**
     * Loads the compiled form class through the repository's class loader under the name
     * <repository>.forms.<class>.<form>, for example app.forms.Customer.Main. It returns null when
     * that class is not found.
     */
    public Class getFormClass() {
        String className = classDescriptor.getRepositoryDescriptor().getName() + '.' + "forms" + '.' + getClassDescriptor().getName() + '.' + getName();
        try {
            return classDescriptor.getRepositoryDescriptor().getClassLoader().loadClass(className);
        } catch (ClassNotFoundException e) {
            if (log.isDebugEnabled()) {
                log.debug("Get form class failed.", e);
            }
            return null;
        }
    }

}
