/*
 * Checks and reads deployment packages, which are JAR archives whose manifest must carry a
 * non-blank head model name. getModelInfo reads that name, with the version and provider headers,
 * into a ModelInfo, from either a file path or an open stream. toBytes drains a stream into a byte
 * array.
 */
package com.belmemex.repository;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

public class DeploymentPackageHelper 
{
  public static String MANIFEST_HEADMODELNAME_TAG    = "X-BelmemexHeadModelName";
  public static String MANIFEST_HEADMODELVERSION_TAG = "X-BelmemexHeadModelVersion";
  public static String MANIFEST_HEADMODELPROVIDER_TAG = "X-BelmemexHeadModelProvider";
  
  public static String[] EXTENSIONS = new String[]{"*.jar"};
  
  public static void validate(String packagePath) throws Exception 
  {
    try
    {
      JarFile jar = new JarFile(packagePath);
      try {
        String modelName = jar.getManifest().getMainAttributes().getValue(MANIFEST_HEADMODELNAME_TAG);
        if(modelName==null || modelName.trim().length()==0) {
          throw new Exception("Invalid depolyment package");
        }
      } finally {
        jar.close();
      }
    } catch (Exception e) {
      // Every failure, including the blank-name check above, reaches the caller wrapped in a plain
      // Exception with the original as its cause.
      throw new Exception(e);
    }
  }
  
  public static ModelInfo getModelInfo(String path) throws Exception
  { 
    // This overload closes the file stream whether parsing returns or throws.
    InputStream inputStream =new FileInputStream(path);
    try {
      return getModelInfo(inputStream);
    } finally {
      inputStream.close();
    }
  }
  
  public static ModelInfo getModelInfo(InputStream inputStream
  ) 
  {
    try {
      JarInputStream jar = new JarInputStream(inputStream);
      Manifest manifest = jar.getManifest();
      String modelName = manifest.getMainAttributes().getValue(MANIFEST_HEADMODELNAME_TAG);
      // A missing or whitespace-only name rejects the package, but version and provider may be
      // null.
      if(modelName==null || modelName.trim().length()==0) {
        throw new Exception("Invalid depolyment package");
      }
      return new ModelInfo(
          modelName,
          manifest.getMainAttributes().getValue(MANIFEST_HEADMODELVERSION_TAG),
          manifest.getMainAttributes().getValue(MANIFEST_HEADMODELPROVIDER_TAG)
        );
    } catch (Exception e) {
      throw new RuntimeException("Icorrect deployment package binary",e);
    }
  }

  public static byte[] toBytes(InputStream inputStream)
  {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int len;
      // The loop runs until read returns -1, so a 10,000-byte stream takes chunks of 4096, 4096
      // and 1808 bytes.
      while ((len = inputStream.read(buf)) != -1) {
        out.write(buf, 0, len);
      }
      byte[] bytes = out.toByteArray();
      inputStream.close();
      return bytes;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
