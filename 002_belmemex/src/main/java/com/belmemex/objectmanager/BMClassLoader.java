/*
 * Loads classes and resources from a jar held in a LongBinaryItem, falling back to the parent-side
 * ClassLoader behaviour when the jar has no matching entry. Both findClass and getResourceAsStream
 * go through findEntry, which opens a fresh stream from the binary and scans the whole jar on
 * every lookup, so nothing is cached between calls. Resources are looked up in the jar before
 * super.getResourceAsStream is tried.
 */
package com.belmemex.objectmanager;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.repository.LongBinaryItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class BMClassLoader extends ClassLoader {
  
  private static Log log = LogService.getLog(BMClassLoader.class);
  
  private LongBinaryItem jarBinary;
  
  /** 
   * Create new instance class loader for jar binary
   * @throw IllegalArgumentException in case invalid params
   * @param jarBinary assotiated binary
   * @param parentLoader for delegation
   */
  public BMClassLoader(LongBinaryItem jarBinary, ClassLoader parentLoader){
    super(parentLoader);
    if (jarBinary == null)
      throw new IllegalArgumentException();
    // Opening and closing one stream up front checks that the binary can be read; an IOException
    // is turned into IllegalArgumentException.
    try{
      jarBinary.getInputStream().close();
    }catch (IOException e){
      throw new IllegalArgumentException();
    }
    this.jarBinary = jarBinary;
  }

  @Override
  public Class findClass(String name) throws ClassNotFoundException {
    if (log.isDebugEnabled())
      log.debug("trying class: " + name);
    try{
      // A binary class name becomes a jar path, e.g. "a.b.C" is looked up as "a/b/C.class".
      byte[] bytecode = findEntry(name.replace('.', '/') + ".class");
      if (bytecode != null){
        if (log.isDebugEnabled())
          log.debug("found class: " + name);
        return defineClass(name, bytecode, 0, bytecode.length);
      }else{
        if (log.isDebugEnabled())
          log.debug("class not found: " + name);
        // With no entry in the jar, the base ClassLoader.findClass throws ClassNotFoundException.
        return super.findClass(name);
      }
    }catch (Exception e){
      log.error("findClass()", e);
    }
    // Any Exception from the lookup or defineClass is logged and ends here, in the same
    // ClassNotFoundException as a missing entry.
    return super.findClass(name);
  }

  @Override
  public InputStream getResourceAsStream(String name) {
    if (log.isDebugEnabled())
      log.debug("trying resource: " + name);
    byte[] bytecode = findEntry(name);
    if (bytecode != null){
      if (log.isDebugEnabled())
        log.debug("found resource: " + name);
      return new ByteArrayInputStream(bytecode);
    }else{
      if (log.isDebugEnabled())
        log.debug("resource not found: " + name);
      return super.getResourceAsStream(name);
    }
  }
  
  /** 
   * Find entry in jar binary
   * @param name entry name in jar
   * @return entry bytes, or null if not found
   */
  private byte[] findEntry(String name){
    byte[] buffer = null;
    try{
      InputStream jarIs = jarBinary.getInputStream();
      try{
        JarInputStream jar = new JarInputStream(jarIs);
        JarEntry entry = jar.getNextJarEntry(); 
        // The loop does not stop at a match, so the whole jar is read and, if the name occurs more
        // than once, the last entry's bytes win.
        while (entry != null){
          if (!entry.isDirectory() && entry.getName().equals(name))
            buffer = getEntryBytes(jar);
          entry = jar.getNextJarEntry(); 
        }
        return buffer;
      }finally{
        jarIs.close();
      }
    }catch (Exception e){
      // On failure the error is logged and any bytes already found are still returned, otherwise
      // null.
      log.error("findEntry", e);
    }
    return buffer;
  }
  
  /** 
   * Read bytes from stream
   * @throw IOException or RuntimeException
   * @param input stream to read
   * @return readed bytes
   */
  private byte[] getEntryBytes(InputStream input) throws IOException {
    byte[] buffer = new byte[1024*8];
    ByteArrayOutputStream output = new ByteArrayOutputStream(1024*2);
    int n = 0;
    // JarInputStream.read returns -1 at the end of the current entry, so only that entry's bytes
    // are collected.
    while ((n = input.read(buffer, 0, buffer.length))!= -1)
      output.write(buffer, 0, n);
    return output.toByteArray();
  }

}
