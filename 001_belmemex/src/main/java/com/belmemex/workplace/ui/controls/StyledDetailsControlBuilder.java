/*
 * Shows provider details in a StyledText with a context menu of copy and select-all actions, and
 * puts a bullet on the value lines of key/value details so they sit indented below their key. Each
 * rebuild clears styles and text, then appends one block per provider while counting line numbers.
 * After each append it sets bullets on the recorded line ranges. The widget and its menu are made
 * once and reused until disposed.
 */
package com.belmemex.workplace.ui.controls;

import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;
import com.belmemex.workplace.ui.actions.CopySelectedStyledTextContentAction;
import com.belmemex.workplace.ui.actions.SelectAllStyledTextAction;
import com.belmemex.workplace.ui.tableviewer.IDetailsProvider;
import com.belmemex.workplace.ui.tableviewer.IKeyValueObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

/**
 *  Variant of {@link DetailsControlBuilder} that shows the details in a {@link StyledText},
 *  with the lines of key/value details indented by a bullet.
 */ 
public class StyledDetailsControlBuilder extends DetailsControlBuilder{
	
	private StyledText detailControl;
	private List<IAction> actionList;
	
	@Override
	protected void rebuildDetailsArea(Composite parent, Collection<? extends IDetailsProvider> detailsProviders){
		if ((detailControl == null) || detailControl.isDisposed()){
			int style = SWT.BORDER | SWT.V_SCROLL | SWT.WRAP; 
			detailControl = new StyledText(parent, style);
			final MenuManager menuMgr = new MenuManager();
			actionList = new ArrayList<IAction>();
			actionList.add(new CopySelectedStyledTextContentAction(detailControl));
			actionList.add(new SelectAllStyledTextAction(detailControl));			
			menuMgr.addMenuListener(new IMenuListener() {
				public void menuAboutToShow(IMenuManager manager) {
					// The menu is refilled each time it opens, so it lists only the actions
					// enabled at that moment.
					menuMgr.removeAll();
					for(IAction action : actionList){
						if (action.isEnabled() == true ){
							menuMgr.add(action);
						}
					}					
				}
			});
			Menu menu = menuMgr.createContextMenu(detailControl);
			detailControl.setMenu(menu);
		}
		
		/**
		 * The bullet indents the value lines of key/value details; its color is taken from the display.
		 */
		detailControl.setStyleRanges(new StyleRange[0]);
		detailControl.setText("");
		if ((detailsProviders != null) && (detailsProviders.isEmpty() == false)){			
			StyleRange lsr = new StyleRange();
			// The width of 40 in the glyph metrics is the bullet's indent in pixels.
			lsr.metrics = new GlyphMetrics(0, 0, 40);

    
			lsr.foreground = parent.getDisplay().getSystemColor(SWT.COLOR_RED);
			Bullet bullet = new Bullet(lsr);
			// index is the line number the next appended line will get; every appended line,
			// separator included, raises it by one.
			int index = 0;
			Map<Integer, Integer> innerLineMap = new TreeMap<Integer, Integer>();
			for(IDetailsProvider dp : detailsProviders){
				Collection<?> details = dp.getDetails();
				StringBuilder sb = new StringBuilder();
				if (detailControl.getText().length() > 0){
					sb.append(SEPARATOR_TEXT);
					index++;
				}
				for(Object detail : details){
					if (detail instanceof IKeyValueObject){
						IKeyValueObject keyValObj = (IKeyValueObject)detail;
						sb.append(keyValObj.getKey()).append(":\t");
						String[] lines = keyValObj.getValue().split("\n");
						sb.append("\n");
						index++;
						innerLineMap.put(index, lines.length);
						for(String line: lines){
							sb.append(line).append("\n");
							index++;
						}
					}else{
						sb.append(detail).append("\n");
						index++;
						
					}
				}
				detailControl.append(sb.toString());
				// Bullets are set after the append because setLineBullet needs the lines to exist.
				// The map holds every range recorded so far, including those from earlier
				// providers.
				for(Map.Entry<Integer, Integer> e : innerLineMap.entrySet()){
					detailControl.setLineBullet(e.getKey(), e.getValue(), bullet);
				}
			}
		}else{
			// The empty message is looked up under DetailsControlBuilder's name, so it shares that
			// bundle key with the base class.
			IBundlePropertiesGetter getter = new DefaultBundlePropertiesGetter(DetailsControlBuilder.class.getName());
			detailControl.setText(getter.getBundleProperty("empty.text"));
		}
		parent.layout(true);
	}


}
