/*
 * Clears one application cache entry on request. Clicking the clearcache control reads the
 * cachekey field from the form model at that moment and passes it to
 * ErCommonUtils.removeKeyFromAppCache. Clicks on any other control do nothing.
 */
package kd.fi.er.formplugin.trip.fieldmapping;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.utils.ErCommonUtils;

public class TripCleanCacheEdit extends AbstractFormPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{"clearcache"});
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control)evt.getSource()).getKey();
		IDataModel model = this.getModel();
		switch (key) {
			case "clearcache":
				String cachekey = (String) model.getValue("cachekey");
				ErCommonUtils.removeKeyFromAppCache(cachekey);
				break;
			default:
				break;
		}
	}
}
