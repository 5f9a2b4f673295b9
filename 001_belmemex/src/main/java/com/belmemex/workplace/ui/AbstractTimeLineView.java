package com.belmemex.workplace.ui;

import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.models.base.User;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.objectnavigator.AbstractMainPane;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * 
 *         Abstract wrapper of the time line view in the user desktop
 */
public abstract class AbstractTimeLineView extends Composite
{

    /**
     * {@link IDynamicSpaceAdapter} instance which is a wrapper of the
     * corresponding dynamic space object
     */
    private IDynamicSpaceAdapter dsAdapter;

    /**
     * {@link AbstractMainPane} instance which contains this time line view
     */
    private AbstractMainPane mainPane;

    /**
     * Gets the abstract main pane
     * 
     * @return the AbstractMainPane instance
     */
    public AbstractMainPane getMainPane()
    {
        return mainPane;
    }

    AbstractTimeLineView(Composite parent, IDynamicSpaceAdapter dsAdapter,
            AbstractMainPane mainPane)
    {
        super(parent, SWT.NONE);
        this.dsAdapter = dsAdapter;
        this.mainPane = mainPane;

    }

    /**
     * Factory method which creates an instance of the AbstractTimeLineView. The
     * returned value is a MainTimeLineView
     * 
     * @param parent
     *            the parent composite
     * @param dsAdapter
     *            the corresponding dynamic space adapter
     * @param mainPane
     *            AbstractMainPane instance
     * @return newly created AbstractTimeLineView instance
     */
    public static AbstractTimeLineView create(Composite parent,
            IDynamicSpaceAdapter dsAdapter, AbstractMainPane mainPane)
    {
        // Always returns a MainTimeLineView, so callers see only the abstract type and need not
        // know the concrete class.
        return new MainTimeLineView(parent, dsAdapter, mainPane);
    }

    /**
     * Return the dynamicspace adapter
     * 
     * @return {@link IDynamicSpaceAdapter} instance
     */
    public IDynamicSpaceAdapter getDynamicSpaceAdapter()
    {
        return dsAdapter;
    }

    /**
     * update the time line view from the business object
     * 
     * @param object
     */
    public abstract void updateFromObject(BObject object);

    /**
     * update the time line view by inserting new bobject
     * 
     * @param object
     *            {@link BObject} instance
     */
    public abstract void insertObject(BObject object);

    /**
     * update the time line view by deleting object
     * 
     * @param object
     *            {@link BObject} instance
     */
    public abstract void deleteObject(BObject object);

    /**
     * update the time line view from the user
     * 
     * @param user
     *            {@link User} instance
     */
    public abstract void updateFromUser(User user);

    /**
     * update the time line view from the folder
     * 
     * @param folder
     *            {@link Folder} instance
     */
    public abstract void updateFromFolder(Folder folder);

}
