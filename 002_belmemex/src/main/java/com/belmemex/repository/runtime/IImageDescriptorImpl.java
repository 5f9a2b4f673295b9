/*
 * Adapts a repository ImageDescriptor to the runtime interface, delegating the name and image
 * bytes. The image list and repository are wrapped in new adapters, or null is returned when the
 * wrapped descriptor has none. The constructor and field are package-private, so adapters are
 * created within this package, as the class and image list adapters do.
 */
package com.belmemex.repository.runtime;

import com.belmemex.repository.ImageDescriptor;
import com.belmemex.repository.ImageListDescriptor;
import com.belmemex.repository.RepositoryDescriptor;

public class IImageDescriptorImpl implements IImageDescriptor {

    ImageDescriptor descriptor;

    IImageDescriptorImpl(ImageDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public String getName() {
        return descriptor.getName();
    }

    public IImageListDescriptor getImageListDescriptor() {
        ImageListDescriptor imageListDescriptor = descriptor.getImageListDescriptor();
        return imageListDescriptor != null ? new IImageListDescriptorImpl(imageListDescriptor) : null;
    }

    public byte[] getImage() {
        return descriptor.getImage();
    }

    static IImageDescriptor[] convertArray(ImageDescriptor[] imageDescriptors) {
        IImageDescriptor[] out = new IImageDescriptor[imageDescriptors.length];
        for(int i=0; i<imageDescriptors.length; i++) {
            out[i] = new IImageDescriptorImpl(imageDescriptors[i]);
        }
        return out;
    }

    public IRepositoryDescriptor getRepositoryDescriptor() {
        RepositoryDescriptor desc = descriptor.getRepositoryDescriptor();
        return (desc != null) ? (new IRepositoryDescriptorImpl(desc)) : null;
    }

}
