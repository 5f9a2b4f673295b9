/*
 * Runs TechInfoPerspective.createInitialLayout against proxy layouts that record each view id
 * added and each ratio passed when a view or folder is placed. It then checks that three views
 * were added and that every ratio lies within RATIO_MIN..RATIO_MAX inclusive. Views added to a
 * folder are counted in the same list, but they are given no ratio.
 */
package com.belmemex.workplace.ui.techinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.junit.Test;

/**
 * The tech-info perspective's parts each get a share of the window: the 4.x layout gives a part
 * placed with a ratio outside IPageLayout's RATIO_MIN..RATIO_MAX no width at all.
 */
public class TechInfoPerspectiveTest {

    @Test
    public void everyPartGetsAShare() {
        List<Float> ratios = new ArrayList<Float>();
        List<String> views = new ArrayList<String>();
        // The folder proxy records only addView's first argument, the view id, and returns null
        // for every other call.
        IFolderLayout folder = (IFolderLayout) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IFolderLayout.class }, (proxy, method, args) -> {
                    if (method.getName().equals("addView")) {
                        views.add((String) args[0]);
                    }
                    return null;
                });
        IPageLayout layout = (IPageLayout) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IPageLayout.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getEditorArea":
                        // getEditorArea is answered with the standard editor area id, so the
                        // perspective can place its parts relative to that area.
                        return IPageLayout.ID_EDITOR_AREA;
                    case "addView":
                        views.add((String) args[0]);
                        // addView(id, relationship, ratio, refId) and createFolder take the same
                        // arguments, so the ratio is always at index 2.
                        ratios.add((Float) args[2]);
                        return null;
                    case "createFolder":
                        ratios.add((Float) args[2]);
                        return folder;
                    default:
                        return null;
                    }
                });

        new TechInfoPerspective().createInitialLayout(layout);

        assertEquals(3, views.size());
        // Each recorded ratio is unboxed and checked against both bounds inclusive; the message
        // names the value that fails.
        for (float ratio : ratios) {
            assertTrue("ratio " + ratio, ratio >= IPageLayout.RATIO_MIN && ratio <= IPageLayout.RATIO_MAX);
        }
    }
}
