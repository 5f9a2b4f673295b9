package com.belmemex.repository.runtime;

/**
 * Read-only runtime view of an image of the repository's image list.
 */
public interface IImageDescriptor {

    public String getName();

    public IImageListDescriptor getImageListDescriptor();

    public byte[] getImage();

    public IRepositoryDescriptor getRepositoryDescriptor();

}
