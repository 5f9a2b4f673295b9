/*
 * Adapts a repository ImageListDescriptor, converting its images into image adapters in the same
 * order. Single lookups are wrapped by name and return null when no image has that name.
 */
package com.belmemex.repository.runtime;

import com.belmemex.repository.ImageDescriptor;
import com.belmemex.repository.ImageListDescriptor;
import com.belmemex.repository.RepositoryDescriptor;

public class IImageListDescriptorImpl implements IImageListDescriptor {

    ImageListDescriptor descriptor;

    IImageListDescriptorImpl(ImageListDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public String getName() {
        return descriptor.getName();
    }

    public IImageDescriptor[] getImages() {
        return IImageDescriptorImpl.convertArray(descriptor.getImages());
    }

    public IImageDescriptor getImageDescriptor(String name) {
        ImageDescriptor imageDescriptor = descriptor.getImageDescriptor(name);
        return imageDescriptor != null ? new IImageDescriptorImpl(imageDescriptor) : null;
    }

    public IRepositoryDescriptor getRepositoryDescriptor() {
        // A missing repository gives null rather than an adapter around null.
        RepositoryDescriptor desc = descriptor.getRepositoryDescriptor();
        return (desc != null) ? (new IRepositoryDescriptorImpl(desc)) : null;
    }
}
