/*
 * Wizard with a single DeployModelMainPage that, on finish, passes the chosen package's bytes to
 * the global space adapter's updateDatabase inside the container's progress dialog and records a
 * statistic; a failure is reported through WorkplacePlugin and keeps the wizard open.
 */
package com.belmemex.workplace.ui;

import com.belmemex.workplace.services.IGlobalSpaceAdapter;
import com.belmemex.workplace.services.WPStatisticService;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.Wizard;

/**
 *  This wizard is used to deploy new business model in the database.
 */
public class DeployModelWizard extends Wizard {
	private IGlobalSpaceAdapter gsAdapter;
	private DeployModelMainPage page;

	public DeployModelWizard(IGlobalSpaceAdapter gsAdapter) {
		this.gsAdapter = gsAdapter;
		setWindowTitle(WorkplacePlugin.getResourceString("DeployModelWizard.title"));
		setNeedsProgressMonitor(true);
	}

	public void addPages() {
		page = new DeployModelMainPage(gsAdapter);
		addPage(page);
	}

	public boolean performFinish() {
		try {
			// Runs in the UI thread and cannot be cancelled; the statistic is recorded only if the
			// update returns normally.
			getContainer().run(false, false, performDeploy);
			// Statistic information
			WPStatisticService.getInstance().operate("Deploy business model");
			return true;
		} catch (Exception ex) {
			WorkplacePlugin.handleException(ex.getMessage(), ex, true);
			return false;
		}
	}

	/**
	 * Created with the wizard but reads page only when run, so addPages must already have created
	 * it.
	 */
	private IRunnableWithProgress performDeploy = new IRunnableWithProgress() {
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			// Two work units: one before the database update and one after it.
			monitor.beginTask(WorkplacePlugin.getResourceString("DeployModelWizard.progressMessage"), 2);
			monitor.worked(1);
			gsAdapter.updateDatabase(page.getModelBinary(), true);
			monitor.worked(1);
			monitor.done();
		}
	};
}
