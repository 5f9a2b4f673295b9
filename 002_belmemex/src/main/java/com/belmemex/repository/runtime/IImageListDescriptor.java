package com.belmemex.repository.runtime;

/**
 * Read-only runtime view of the repository's image list.
 */
public interface IImageListDescriptor {

    public String getName();

    public IImageDescriptor[] getImages();

    public IImageDescriptor getImageDescriptor(String name);

    public IRepositoryDescriptor getRepositoryDescriptor();

}
