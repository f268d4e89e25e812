/*
 * Binds the entry project plugin to the tripentry entry, taking mpmbizopreg from tripmpmbizopreg.
 */
package kd.fi.er.formplugin.project;

/**
 * 行程字段设置插件
 * 
 */
public class TripEntryProjectPlugin extends AbstractEntryProjectPlugin {
	@Override
	protected String getEntryNumOfProject() {
		return "tripentry";
	}

	@Override
	protected String getEntryMpmbizopregName() {
		return "tripmpmbizopreg";
	}
}
