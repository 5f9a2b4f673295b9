/*
 * Shows, in a status-line label, how many bytes are still to be received and sent for a dynamic
 * space transfer. initProgressRoutines registers two TrafficUpdater routines with the adapter, one
 * for each direction. Each progress report reaches update, which stores the remaining byte count
 * in the item's inTraffic or outTraffic field and queues fillTraffic on the display thread. fill
 * and initProgressRoutines may run in either order, since both end in fillTraffic and it does
 * nothing until a live label exists.
 */
package com.belmemex.workplace.ui.bar;

import com.belmemex.models.base.DynamicSpace;
import com.belmemex.p2prs.progress.IProgressRoutine;
import com.belmemex.p2prs.progress.ProgressFilter;
import com.belmemex.p2prs.progress.ProgressInfo;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.WorkplacePerspectiveFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.util.BytesFormat;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.GC;
import org.eclipse.jface.action.StatusLineLayoutData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

public class TrafficContributionItem extends ContributionItem {
    private static final String ID = "TrafficItem";
    private static final int DEFAULT_CHAR_WIDTH = 20;
    private static final int IN_TRAFFIC = 0;
    private static final int OUT_TRAFFIC = 1;
    private CLabel trafficLabel;
    private long inTraffic;
    private long outTraffic;
    /**
     * Last non-zero total size seen for each direction, reused when a later report gives a total
     * size of 0.
     */
    private long inTrafficTotal;
    private long outTrafficTotal;
    /**
     * A value of -1 means the width is not measured yet; fill measures it once and reuses it on
     * later fills.
     */
    private int widthHint = -1;
    private IDynamicSpaceAdapter dsAdapter;
    private String text;
    private IProgressRoutine inRoutine;
    private IProgressRoutine outRoutine;

    public TrafficContributionItem() {
        super(ID);
        inTraffic = 0L;
        outTraffic = 0L;
    }

    // Initialize IProgressRoutines for DS transaction
    public void initProgressRoutines(IDynamicSpaceAdapter dsa) {
        // A null adapter, or routines that already exist, returns at once, so routines are
        // registered only once per item and any later adapter is ignored.
        if ((dsa == null) || (inRoutine != null) ||  (outRoutine != null))
            return;
        dsAdapter = dsa;
        if (dsAdapter != null) {
            final DynamicSpace ds = dsAdapter.getDynamicSpace();
            inRoutine = new TrafficUpdater(ds, IN_TRAFFIC);
            outRoutine = new TrafficUpdater(ds, OUT_TRAFFIC);
            dsAdapter.setProgressRoutines(inRoutine, outRoutine);
        }

        // Shows the current counts, which are zero before any report, if the label already exists.
        fillTraffic();
    }

    public void fill(Composite parent) {
        // Each fill makes a new label and draws it from the stored counts.
        trafficLabel = new CLabel(parent, SWT.SHADOW_IN);

        StatusLineLayoutData gd = new StatusLineLayoutData();

        if ( widthHint < 0 ) {
            GC gc = new GC(parent);
            gc.setFont(parent.getFont());
            // Room for twice 20 average characters, e.g. 7 px per character gives 7 * 20 * 2 = 280
            // px.
            widthHint = (gc.getFontMetrics().getAverageCharWidth() * DEFAULT_CHAR_WIDTH) * 2;
            gc.dispose();
        }
        gd.widthHint = widthHint;
        gd.heightHint = 24;
        trafficLabel.setLayoutData(gd);

        fillTraffic();
    }

    private void fillTraffic() {
        // With no live label the counts stay in the fields and appear on the next fill.
        if (trafficLabel == null || trafficLabel.isDisposed())
            return;
        
        String inTrafficTxt = BytesFormat.format(inTraffic);
        String outTrafficTxt = BytesFormat.format(outTraffic);
        String[] args = new String[] { inTrafficTxt, outTrafficTxt };

        String trafficTxt = WorkplacePlugin.getResourceString("DynamicSpaceViewControl.traffic.label")
                + " " + WorkplacePlugin.getResourceString("DynamicSpaceViewControl.traffic.value", args);
        trafficLabel.setText(trafficTxt);

        // Lays the parent out again after the text change.
        trafficLabel.getParent().layout();
    }

    private IDynamicSpaceAdapter getDSAdapter() {
        IDynamicSpaceAdapter dsa = null;
        // If any link in the chain is missing, the NullPointerException is swallowed and the empty
        // id sends control to the else branch.
        String perspId = "";      // in case there are not active windows
        try {
            perspId = PlatformUI.getWorkbench().
                                 getActiveWorkbenchWindow().getActivePage().getPerspective().getId();
        } catch (NullPointerException ex) {
        }
        if (perspId.equals(WorkplacePerspectiveFactory.ID)) {
            try {
                dsa = ToolBarActionSet.getCurrentDSAdapter();
            } catch (NullPointerException ex) {}
        } else {
            try {
                dsa = ToolBarActionSet.getSelectedSpace();
            } catch (NullPointerException ex) {}
        }
        
        return dsa;
    }
    
    /**
     * Turns the progress reports for one direction into a remaining-bytes count on the outer item.
     */
    private class TrafficUpdater implements IProgressRoutine {
        private ProgressFilter filter = null;
        private int trafficType;

        TrafficUpdater(DynamicSpace ds, int type) {
            filter = new ProgressFilter(ProgressFilter.TOTAL_TYPE, ProgressFilter.TOTAL_PROGRESS);
            this.trafficType = type;
        }

        public int update(ProgressInfo pi) {
            long totalSize = pi.getTotalSize();
            // With no total size and nothing transferred, nothing is updated. Otherwise the
            // remembered total is used, e.g. an earlier total of 1000 and 400 now transferred
            // leaves 600.
            if (totalSize == 0) {
                if (pi.getTotalBytesTransferred() <= 0) {
                    return getReturnStatus();
                }
                totalSize = (trafficType == IN_TRAFFIC) ? inTrafficTotal : outTrafficTotal;
            }
            else {
                if (trafficType == IN_TRAFFIC) {
                    inTrafficTotal = totalSize;
                }
                else {
                    outTrafficTotal = totalSize;
                }
            }

            // Remaining bytes = total - transferred, e.g. 5000 - 1200 = 3800 stored for this
            // direction.
            updateTraffic(totalSize - pi.getTotalBytesTransferred(), trafficType);

            // The label is a widget, so it is refreshed through asyncExec on the display thread
            // rather than inside this callback.
            PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (trafficLabel == null || trafficLabel.isDisposed()) {
                        return;
                    }
                     
                    fillTraffic();
                }
            });

            return getReturnStatus();
        }

        public ProgressFilter getFilter() {
            return filter;
        }

        public void updateTraffic(long traffic, int trafficType) {
            if (trafficType == IN_TRAFFIC) {
                inTraffic = traffic;
            } else {
                outTraffic = traffic;
            }
        }

        // PROGRESS_CONTINUE keeps the routine running, PROGRESS_QUIET aborts it once the label is gone
        private int getReturnStatus() {
            return ((trafficLabel != null && trafficLabel.isDisposed()) ? IProgressRoutine.PROGRESS_QUIET : IProgressRoutine.PROGRESS_CONTINUE);
        }
    }
}
