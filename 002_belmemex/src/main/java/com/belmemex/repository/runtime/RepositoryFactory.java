/*
 * Hands out repository runtime descriptors through a single, lazily created instance. Each
 * getRepository call builds and wraps a fresh descriptor via RepositoryDescriptor.create, so
 * repeated calls return distinct objects.
 */
package com.belmemex.repository.runtime;

import com.belmemex.repository.RepositoryDescriptor;
import com.belmemex.repository.RepositoryException;

import java.util.HashMap;
import java.util.Map;

public class RepositoryFactory {
	
    private static RepositoryFactory instance;
    private Map repositories = new HashMap();

    public IRepositoryDescriptor getRepository(ClassLoader cl, String repositoryName)
        throws RepositoryException
    {
        return new IRepositoryDescriptorImpl(RepositoryDescriptor.create(cl, repositoryName));
    }

    public IRepositoryDescriptor getRepository(String repositoryName)
        throws RepositoryException
    {
        // When no loader is given, the calling thread's context class loader is used.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return getRepository(cl, repositoryName);
    }

    private RepositoryFactory() {
    }

    public static RepositoryFactory getInstance()
    {
        if (instance == null)
            instance = new RepositoryFactory();
        return instance;
    }

}
