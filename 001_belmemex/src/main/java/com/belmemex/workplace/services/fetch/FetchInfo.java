/*
 * Serializable snapshot of a dynamic space and its global space, filled in a single constructor.
 * It copies the space name, id and description, the global space id and name, the owner
 * identifiers, and the deployment package's name and full contents. Because the package bytes are
 * copied into the object, a serialized FetchInfo carries the model without needing the original
 * stream.
 */
package com.belmemex.workplace.services.fetch;

import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.personal.GlobalSpaceInfo;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.repository.ObjectId;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class FetchInfo implements Serializable {
   private static final long serialVersionUID = 6185626561191328813L;
   private ObjectId domainId;
   private String name;
   private String description;

   private ObjectId globalSpaceId;
   private String globalSpaceName;
   private String globalSpaceDescription;

   private String modelFile;
   /**
    * Holds the whole deployment package in memory; its length equals the number of bytes read from
    * the package stream.
    */
   private byte[] modelBinary;

   public String ownerAccountId;
   public String ownerPeerId;
   public String ownerFullName;

   public FetchInfo(DynamicSpace space, GlobalSpaceInfo globalSpaceInfo) {
      name = space.getName();
      domainId = space.getId();
      description = space.getDescription();
      globalSpaceId = globalSpaceInfo.getId();
      globalSpaceName = globalSpaceInfo.getName();
      ownerPeerId = globalSpaceInfo.getOwnerPeerId();
      ownerAccountId = globalSpaceInfo.getOwnerAccountId();
      ownerFullName = globalSpaceInfo.getOwnerFullName();

      modelFile = globalSpaceInfo.getDeploymentPackage().getName();
      // The in-memory buffer grows as bytes are copied, so the whole package must fit in memory.
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      InputStream is = null;
      try {
         is = globalSpaceInfo.getDeploymentPackage().getInputStream();
         LongBinaryItem.copy(is, os);
      }
      catch (IOException e) {
         // A read failure aborts construction with an unchecked exception that wraps the
         // IOException, so callers need not declare IOException.
         throw new RuntimeException(e);
      }
      finally {
         // is stays null when getInputStream throws, hence the check. A close failure is ignored
         // because the copy has already finished or already failed.
         if (is != null) {
            try {
               is.close();
            }
            catch (IOException e) {
               // ignore this
            }
         }
      }
      // Reached only after a successful copy, so the array holds every byte the stream delivered.
      modelBinary = os.toByteArray();
   }
   
   /**
    * @return Returns the description.
    */
   public String getDescription() {
      return description;
   }

   /**
    * @return Returns the domainId.
    */
   public ObjectId getDomainId() {
      return domainId;
   }

   /**
    * @return Returns the name.
    */
   public String getName() {
      return name;
   }

   /**
    * @return Returns the globalSpaceDescription.
    */
   public String getGlobalSpaceDescription() {
      return globalSpaceDescription;
   }

   /**
    * @return Returns the globalSpaceId.
    */
   public ObjectId getGlobalSpaceId() {
      return globalSpaceId;
   }

   /**
    * @return Returns the globalSpaceName.
    */
   public String getGlobalSpaceName() {
      return globalSpaceName;
   }

   /**
    * @return Returns the modelBinary.
    */
   public byte[] getModelBinary() {
      return modelBinary;
   }

   /**
    * @return Returns the modelFile.
    */
   public String getModelFile() {
      return modelFile;
   }
   
   /**
    * @return Returns the ownerAccountId.
    */
   public String getOwnerAccountId() {
      return ownerAccountId;
   }
   
   /**
    * @return Returns the ownerFullName.
    */
   public String getOwnerFullName() {
      return ownerFullName;
   }
   
   /**
    * @return Returns the ownerPeerId.
    */
   public String getOwnerPeerId() {
      return ownerPeerId;
   }
}
